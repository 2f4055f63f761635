import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

/**
 * 棋牌游戏客户端的主画布，负责处理大厅、房间和牌局中的服务消息。
 */
public final class TableCanvas extends Canvas implements CommandListener, Runnable {
    /** 传给 setState2 的界面阶段：开局。 */
    protected static final int IDLE = 1;
    /** 传给 setState2 的界面阶段：可以执行动作。 */
    protected static final int ACT = 2;

    /** 当前行动玩家的位置标记，对应 gamelet.cache。 */
    public static final byte MODE_CACHE = 0;
    /** 当前行动玩家的位置标记，对应 gamelet.backup。 */
    public static final byte MODE_BACKUP = 1;
    /** 当前行动玩家的位置标记，对应 gamelet.settings（本家）。 */
    public static final byte MODE_SETTINGS = 2;
    /** 当前行动玩家的位置标记，对应 gamelet.aux。 */
    public static final byte MODE_SETTINGS_AUX = 3;

    public static boolean enabled = false;
    /** 单张卡牌图片的宽度（像素）。 */
    public int cardSpacingX = 9;
    /** 单张卡牌图片的高度（像素）。 */
    public int cardHeight = 16;
    public int lineHeight = 22;
    public int baseY = 21;
    public int selectedIndex = 1;
    public int pageSize = 8;
    /** 按功能图片高度算出的箭头偏移量。 */
    public int arrowOffset = 21;
    public int pageCount2 = 0;
    public int dealerSeat2 = 0;
    public int currentSeat = 0;
    public String[] cardNames = null;
    public int fontSize = 4;
    public int pageCount3 = 0;
    public int cursorPos = 0;
    public Object lock = new Object();
    public Dialog dialog = null;
    public volatile int busyCount = 0;
    public volatile int editField = 0;
    public Vector eventQueue = new Vector(32);
    private Thread worker;
    /** 上一次处理过的剩余牌数。 */
    private int lastState = 0;
    public Form form = null;
    public static volatile boolean busy = false;
    public boolean cancelRequested = false;
    public Player player = null;
    public Gamelet gamelet = null;
    public Connection connection = new Connection(false, this);
    public Graphics graphics = null;
    /** 当前可选的列表项目。 */
    public String[] choices = null;
    public byte[] cardData = null;
    /** 圈风序号，用于在“ 东南西北”中取字。 */
    public int roundWind = 0;
    public int dealerSeat = 0;
    /** 圈风与本家门风组成的文字。 */
    public String directionLabel = null;
    public volatile boolean firstRun = true;
    /** 剩余牌数。 */
    public int cardsLeft;
    /** 自己手里的牌。 */
    public byte[] dataA = null;
    /** 发牌时从手牌中分出的其余牌。 */
    public byte[] dataB = null;
    public volatile int byteCursor = 0;
    /** 其他玩家打出的牌。 */
    private byte[] dataC = null;
    private byte[][] cardTable = (byte[][]) null;
    /** 可吃牌的方式。 */
    private byte[] dataD = null;
    public byte mode = 0;
    private volatile int leftKey = -1;
    private volatile int lastTargetState = -1;
    private volatile int bidCardA = -1;
    private volatile int bidCardB = -1;
    private volatile int fireKey = -1;
    private volatile int midCol = -1;
    private volatile int backKey = -1;
    private volatile int botCol = -1;
    private volatile boolean flagA = false;
    private volatile boolean flagB = false;
    private volatile boolean chiPending = false;
    private volatile boolean flagD = false;
    private volatile boolean flagE = false;
    private volatile boolean flagF = false;
    private volatile boolean flagG = false;
    private volatile boolean flagH = false;
    private volatile boolean flagI = false;
    private int actionCode = 0;
    private String lastSuit;
    private String lastPlayerName;
    /** 卡牌图片。 */
    public Image cardImage = null;
    /** 箭头图片。 */
    public Image arrowImage = null;
    /** 动作图片。 */
    public Image actionImage = null;
    /** 功能图片。 */
    public Image functionImage = null;
    /** 头像图片。 */
    public Image headImage = null;
    /** 砖块背景图片。 */
    public Image backgroundTile = null;
    private String bottomText;
    private String bottomCaption;
    private String labelA;
    private String labelB;
    private String eastText;
    private int dataIndexA;
    private int dataIndexB;
    private int anchor;
    private String extraA;
    private String extraB;
    private String eastLabel;
    public String chatText = null;
    public String title = null;

    /** 显示服务暂不可用的提示。 */
    private void showServiceClosed() {
        if (busy && form != null) {
            Gamelet.clearForm(form);
            form.append(new StringItem("对不起，您现在暂时不能使用本服务!", null));
        }
    }

    /** 处理登录失败的服务消息。 */
    private void handleLoginReply(Packet packet) {
        setState(30);
        connection.disconnect();
        String msg = " 拒绝登陆!";
        switch (packet.getInt(0)) {
        case 1:
            msg = " 重复登陆游戏服务器!";
            break;
        case 2:
            msg = " 用户认证失败!";
            break;
        case 4:
            msg = " 当前游戏用户太多!";
            break;
        case 6:
            msg = " 无效用户名或密码!";
            break;
        case 7:
            msg = " 密码错误!";
            break;
        case 8:
            msg = " 尚未成功订购此游戏!請到 http://shop.example/game/online.jsp 上订购。";
            break;
        default:
            break;
        }
        tryLogon(true);
        setState(0);
        gamelet.showAlert("登陆失败", msg, this);
    }

    /** 处理进入游戏房间失败的服务消息。 */
    private void handleJoinRoomReply(Packet packet) {
        firstRun = false;
        String msg = "进入房间失败,请选择其他房间!";
        switch (packet.getInt(0)) {
        case 1:
            msg = "房间已满,请选择其它房间!";
            break;
        case 4:
            msg = "无法进入VIP房间!";
            break;
        case 10:
        case 15:
            msg = "积分太低,无法进入高分房!";
            break;
        case 18:
            msg = "财富不足,无法进入财富区!";
            break;
        default:
            break;
        }
        setState(8);
        gamelet.showAlert("失败", msg, this);
    }

    /** 处理用户信息。 */
    private void handleUserInfo(Packet packet) {
        gamelet.settings.userInfo = packet.getString(10);
        gamelet.settings.userName = packet.getString(0);
        if (getPendingCommand() == 83) {
            connection.disconnect();
            setPendingTask(7);
        } else if (getPendingCommand() == 98) {
            // 注册过程中不切换界面。
        } else {
            setState(85);
        }
    }

    /** 处理房间列表服务消息。 */
    private void handleRoomList(Packet packet) {
        choices = null;
        int count = packet.getInt(0);
        choices = new String[count + 1];
        for (int i = 0; i < count; i++) {
            StringBuffer buffer = new StringBuffer(128);
            int paren;
            // 房间名只取左括号之前的部分。
            if ((paren = packet.getString(5 * i + 1).indexOf(40)) == -1) {
                buffer.append(packet.getString(5 * i + 1));
            } else {
                buffer.append(packet.getString(5 * i + 1).substring(0, paren));
            }
            buffer.append("  (");
            buffer.append(packet.getInt(5 * i + 4));
            buffer.append("/");
            buffer.append(packet.getInt(5 * i + 5));
            buffer.append(")");
            choices[i] = buffer.toString();
        }
        choices[count] = "返回";
        gamelet.settings.roomIndex = 0;
        if (getPendingCommand() == 98) {
            showRegisterSuccess(gamelet.settings.userName, gamelet.settings.password);
        } else {
            setState(8);
        }
        Gamelet.saveConfig();
    }

    /**
     * 显示房间信息。
     * @param packet 信息包。
     */
    private void showRoomInfo(Packet packet) {
        int i = 1;
        if (packet.getString(3).length() > 0) {
            i += 3;
        }
        if (packet.getInt(2) == 8) {
            i += 5;
        }
        String[] lines = new String[i];
        int pos = 0;
        if (packet.getString(3).length() > 0) {
            lines[pos++] = "游戏规则";
            lines[pos++] = packet.getString(3);
            lines[pos++] = "";
        }
        if (packet.getInt(2) == 8) {
            lines[pos++] = "生命值：" + packet.getInt(4);
            lines[pos++] = "剩余生命值：" + packet.getInt(5);
            lines[pos++] = "生命值类型：" + packet.getInt(6);
            lines[pos++] = "房主：" + packet.getString(7);
            lines[pos++] = "";
        }
        lines[pos] = packet.getString(10);
        title = "房间信息";
        showText(lines);
        setState(31);
    }

    /** 处理各座位的牌数据。 */
    private void handleCardData(Packet packet) {
        int count = packet.getInt(1);
        cardData = new byte[count];
        for (int i = 0; i < count; i++) {
            cardData[i] = countNonZeroChars(packet.getString(2 + i));
        }
        setBusy(false);
        setState(9);
    }

    /**
     * 处理单个座位的牌数据更新。
     * @param packet 信息包。
     */
    public final void handleCardPick(Packet packet) {
        if (getPendingCommand() == 14) {
            chatText = packet.getString(2);
            if (chatText == null) {
                chatText = "0000";
                return;
            }
            if (chatText.length() < 4) {
                chatText = chatText + "0000";
                return;
            }
        } else {
            String cardStr = packet.getString(2);
            cardData[gamelet.settings.deskIndex] = countNonZeroChars(cardStr);
            if (cardStr.equals("2222")) {
                firstRun = true;
            }
        }
    }

    /**
     * 统计字符串中不为 '0' 的字符数，不足4位时先补 "0000"。
     * @param cardStr 卡牌串。
     * @return 非零字符的数目。
     */
    public final byte countNonZeroChars(String cardStr) {
        if (cardStr.length() < 4) {
            cardStr = cardStr + "0000";
        }
        byte count = 0;
        for (int i = 0; i < cardStr.length(); i++) {
            if (cardStr.charAt(i) != 48) {
                count++;
            }
        }
        return count;
    }

    /** 处理玩家列表服务消息，每个玩家占13项。 */
    public final void handlePlayerList(Packet packet) {
        firstRun = false;
        for (int i = 0; i < packet.getInt(2); i++) {
            Player2 entry = seatFor(packet.getString(3 + i * 13 + 1));
            packet.getInt(3 + i * 13 + 11);
            entry.score = packet.getInt(3 + i * 13 + 7);
            entry.wealth = packet.getInt(3 + i * 13 + 9);
            packet.getInt(3 + i * 13 + 10);
            packet.getInt(3 + i * 13 + 8);
            entry.state = packet.getInt(3 + i * 13 + 3);
            entry.region = packet.getString(3 + i * 13 + 12);
        }
        Gamelet.saveConfig();
        buildScoreboard();
    }

    /** 处理入座信息。 */
    public final void handleDeskEntered(Packet packet) {
        setState(91);
        packet.getInt(5);
        packet.getInt(6);
        roundWind = packet.getInt(3);
        dealerSeat = packet.getInt(4);
        packet.getInt(7);
        packet.getInt(2);
        dealerSeat = 1;
        resetState();
        buildScoreboard();
        // 请求桌面信息。
        new Packet("sending.desk", 3).setService("LOBBY").setCommand("DESK").setParam(0, gamelet.settings.userName).setParam(1, String.valueOf(gamelet.settings.roomIndex + 1)).setParam(2, String.valueOf(gamelet.settings.deskIndex + 1)).send();
    }

    /**
     * 处理游戏桌上四位玩家的信息。
     * @param packet 信息包。
     */
    public final void handleSeatInfo(Packet packet) {
        Player2[] players;
        (players = seatOrder(packet))[0].userName = packet.getString(0);
        players[0].nickname = packet.getString(1);
        players[0].ready = !packet.getString(2).equals("false");
        players[0].points = packet.getInt(3);
        players[0].level = packet.getInt(16);
        players[1].userName = packet.getString(4);
        players[1].nickname = packet.getString(5);
        players[1].ready = !packet.getString(6).equals("false");
        players[1].points = packet.getInt(7);
        players[1].level = packet.getInt(17);
        players[2].userName = packet.getString(8);
        players[2].ready = !packet.getString(10).equals("false");
        players[2].nickname = packet.getString(9);
        players[2].points = packet.getInt(11);
        players[2].level = packet.getInt(18);
        players[3].userName = packet.getString(12);
        players[3].ready = !packet.getString(14).equals("false");
        players[3].nickname = packet.getString(13);
        players[3].points = packet.getInt(15);
        players[3].level = packet.getInt(19);
        Gamelet.saveConfig();
        buildScoreboard();
    }

    /** 按本家在信息包中的位置排列四位玩家。 */
    public final Player2[] seatOrder(Packet packet) {
        Player2[] players = new Player2[4];
        if (gamelet.settings.userName.equals(packet.getString(0))) {
            players[0] = gamelet.settings;
            players[1] = gamelet.aux;
            players[2] = gamelet.backup;
            players[3] = gamelet.cache;
        } else if (gamelet.settings.userName.equals(packet.getString(4))) {
            players[0] = gamelet.cache;
            players[1] = gamelet.settings;
            players[2] = gamelet.aux;
            players[3] = gamelet.backup;
        } else if (gamelet.settings.userName.equals(packet.getString(8))) {
            players[0] = gamelet.backup;
            players[1] = gamelet.cache;
            players[2] = gamelet.settings;
            players[3] = gamelet.aux;
        } else if (gamelet.settings.userName.equals(packet.getString(12))) {
            players[0] = gamelet.aux;
            players[1] = gamelet.backup;
            players[2] = gamelet.cache;
            players[3] = gamelet.settings;
        }
        return players;
    }

    /** 处理游戏开始的发牌信息。 */
    public final void handleDealCards(Packet packet) {
        if (cardImage == null) {
            Image image = Gamelet.loadImage("/card.png");
            // 从图片推算卡牌的尺寸。
            cardSpacingX = image.getWidth() / 9;
            cardHeight = image.getHeight() >> 2;
            cardImage = image;
        }
        if (arrowImage == null) {
            arrowImage = Gamelet.loadImage("/arrow.png");
        }
        if (functionImage == null) {
            functionImage = Gamelet.loadImage("/function.png");
        }
        if (actionImage == null) {
            actionImage = Gamelet.loadImage("/action.png");
        }
        if (headImage == null) {
            headImage = Gamelet.loadImage("/head.png");
        }
        if (backgroundTile == null) {
            backgroundTile = Gamelet.loadImage("/brick.png");
        }
        arrowOffset = Math.max(2, functionImage.getHeight() >> 1) + 2;
        String cardStr = packet.getString(1);
        // 先行动的玩家。
        String sideName = packet.getString(3);
        // 该玩家摸到的牌。
        String seatName = packet.getString(4);
        gamelet.settings.wind = packet.getInt(2);
        dataA = CardCipher.parseCards(cardStr);
        String tileStr = " 东南西北";
        directionLabel = tileStr.substring(roundWind, roundWind + 1) + tileStr.substring(gamelet.settings.wind, gamelet.settings.wind + 1);
        CardCipher.sort(dataA);
        // 分到 dataB 中的牌数。
        int idx = 0;
        int prefixLen;
        if ((prefixLen = CardCipher.splitIndex(dataA)) > 0) {
            byte[] head = new byte[prefixLen];
            System.arraycopy(dataA, 0, head, 0, prefixLen);
            dataB = new byte[dataA.length - prefixLen];
            for (int src = prefixLen; src < dataA.length; src++) {
                dataB[idx++] = dataA[src];
            }
            dataA = head;
        }
        if (sideName.equals(gamelet.settings.userName)) {
            mode = MODE_SETTINGS;
        } else if (sideName.equals(gamelet.aux.userName)) {
            mode = MODE_SETTINGS_AUX;
        } else if (sideName.equals(gamelet.backup.userName)) {
            mode = MODE_BACKUP;
        } else if (sideName.equals(gamelet.cache.userName)) {
            mode = MODE_CACHE;
        } else {
            mode = -1;
        }
        setState2(IDLE);
        if (mode == MODE_SETTINGS) {
            byte key = CardCipher.parseCard(seatName);
            flagI = CardCipher.canWin(dataA, key);
            flagD = CardCipher.canConcealedKong(dataA, key);
            dataA = CardCipher.addCard(dataA, key);
            CardCipher.sort(dataA);
            if (!flagD && !flagI) {
                byte code;
                if ((code = CardCipher.findConcealedKong(dataA)) != 0) {
                    lastSuit = CardCipher.cardToString(code);
                    flagD = true;
                }
            } else {
                lastSuit = seatName;
            }
            cardsLeft = 90 - idx;
            byteCursor = dataA.length;
            startTimer();
            if (flagI || flagD) {
                setState(10);
            } else {
                setState(11);
            }
        } else {
            cardsLeft = 91 - idx;
            byteCursor = 0;
            setState(10);
        }
        playEventSound(0);
    }

    /** 处理出牌与摸牌的服务消息。 */
    private void handleBetTurn(Packet packet) {
        if (actionCode == 9) {
            Alert alert;
            (alert = new Alert("")).setString("您胡牌的番数不够！");
            alert.setTimeout(3000);
            showDisplay(alert);
            actionCode = 0;
        }
        startCountdown(5000L, 0);
        // 打出的牌。
        String r = packet.getString(2);
        // 出牌的玩家。
        String sideName = packet.getString(1);
        cardsLeft = packet.getInt(5);
        if (sideName.equals(labelA)) {
            labelA = null;
            dataIndexA = 0;
            extraA = null;
        }
        if (sideName.equals(labelB)) {
            labelB = null;
            dataIndexB = 0;
            extraB = null;
        }
        if (sideName.equals(eastText)) {
            eastText = null;
            anchor = 0;
            eastLabel = null;
        }
        // 摸牌的玩家。
        String seatName = packet.getString(3);
        // 摸到的牌。
        String tileStr = packet.getString(4);
        if (r != null && r.length() == 2) {
            byte key = CardCipher.parseCard(r);
            if (!gamelet.settings.userName.equals(sideName)) {
                playEventSound(-1);
                dataC = CardCipher.addCard(dataC, key);
            }
        }
        if (seatName.equals(gamelet.settings.userName)) {
            // 剩余牌数没有减少，说明是重复的消息。
            if (cardsLeft >= lastState) {
                return;
            }
            lastState = cardsLeft;
            if (tileStr != null && tileStr.length() == 2) {
                mode = MODE_SETTINGS;
                lastSuit = tileStr;
                byte key;
                // 花牌：短暂显示后移出手牌并补牌。
                if ((key = CardCipher.parseCard(tileStr)) > 50) {
                    dataB = CardCipher.addCard(dataB, key);
                    dataA = CardCipher.addCard(dataA, key);
                    byteCursor = dataA.length;
                    repaint();
                    mode = -1;
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ex) {
                    }
                    mode = MODE_SETTINGS;
                    dataA = CardCipher.removeCard(dataA, key);
                    actionCode = 44;
                    endTurn(null, 1);
                    return;
                }
                flagI = CardCipher.canWin(dataA, key);
                chiPending = CardCipher.canAddedKong(cardTable, key);
                flagD = CardCipher.canConcealedKong(dataA, key);
                dataA = CardCipher.addCard(dataA, key);
                if (byteCursor < 1 || byteCursor > dataA.length) {
                    byteCursor = dataA.length;
                }
                if (!chiPending && !flagD) {
                    byte code;
                    if ((code = CardCipher.findConcealedKong(dataA)) != 0) {
                        lastSuit = CardCipher.cardToString(code);
                        flagD = true;
                    } else {
                        byte code2;
                        if ((code2 = CardCipher.findAddedKong(cardTable, dataA)) != 0) {
                            lastSuit = CardCipher.cardToString(code2);
                            chiPending = true;
                        }
                    }
                }
            } else if (cancelRequested) {
                cancelRequested = false;
                return;
            }
            if (!flagD && !chiPending && !flagI) {
                if (!isTimerRunning()) {
                    startTimer();
                }
                setState(11);
            } else {
                mode = -1;
                setState2(ACT);
                if (!isTimerRunning()) {
                    startTimer();
                }
                setState(10);
            }
        } else if (seatName.equals(gamelet.aux.userName)) {
            mode = MODE_SETTINGS_AUX;
            setState(10);
        } else if (seatName.equals(gamelet.backup.userName)) {
            mode = MODE_BACKUP;
            setState(10);
        } else if (seatName.equals(gamelet.cache.userName)) {
            mode = MODE_CACHE;
            setState(10);
        } else {
            mode = -1;
            setState(10);
        }
        if (mode != MODE_SETTINGS) {
            clearTimerRunning();
        }
    }

    /** task 为0时清除底部提示，否则交给待处理任务。 */
    private void startCountdown(long timeout, int task) {
        if (task == 0) {
            bottomCaption = null;
            bottomText = null;
            repaint();
            return;
        }
        setPendingTask(task);
    }

    /** 处理可执行动作（吃、碰、杠、胡）的提示服务消息。 */
    private void handleSpecialCards(Packet packet) {
        startCountdown(5000L, 0);
        String cardStr = packet.getString(2);
        lastPlayerName = packet.getString(1);
        if (cardStr != null && cardStr.length() == 2) {
            byte key = CardCipher.parseCard(cardStr);
            lastSuit = cardStr;
            if (packet.getString(6).equals("1")) {
                actionCode = 2;
                dataD = CardCipher.chowOptions(dataA, key);
                backKey = -1;
                fireKey = -1;
                bidCardA = -1;
                botCol = -1;
                midCol = -1;
                bidCardB = -1;
                // 记录每种吃法需要的两张手牌的位置。
                for (int i = 0; i < dataD.length; i++) {
                    if (dataD[i] == 10) {
                        flagH = true;
                        backKey = CardCipher.indexOf(dataA, (byte)(key + 1));
                        botCol = CardCipher.indexOf(dataA, (byte)(key + 2));
                        leftKey = backKey;
                        lastTargetState = botCol;
                        continue;
                    }
                    if (dataD[i] == 11) {
                        flagG = true;
                        fireKey = CardCipher.indexOf(dataA, (byte)(key - 1));
                        midCol = CardCipher.indexOf(dataA, (byte)(key + 1));
                        leftKey = fireKey;
                        lastTargetState = midCol;
                        continue;
                    }
                    if (dataD[i] == 12) {
                        flagF = true;
                        bidCardA = CardCipher.indexOf(dataA, (byte)(key - 2));
                        bidCardB = CardCipher.indexOf(dataA, (byte)(key - 1));
                        leftKey = bidCardA;
                        lastTargetState = bidCardB;
                    }
                }
            }
            if (packet.getString(5).equals("1")) {
                flagA = true;
            }
            if (packet.getString(4).equals("1")) {
                flagB = true;
            }
            flagE = packet.getString(3).equals("1");
        }
        if (flagH || flagG || flagF || flagA || flagB || flagE) {
            setState2(ACT);
            if (flagA) {
                actionCode = 3;
            }
            if (flagB) {
                actionCode = 41;
            }
            if (flagE) {
                actionCode = 1;
            }
            if (!isTimerRunning()) {
                startTimer();
            }
        }
        repaint();
    }
}
