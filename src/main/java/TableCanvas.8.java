import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 麻将牌桌画面。
 */
public final class TableCanvas extends Canvas implements CommandListener, Runnable {
    public static boolean started = false;
    public int tileHeight = 16;
    public int cellWidth = 22;
    public int cellHeight = 21;
    public int gap = 1;
    public int padding = 8;
    public int rowHeight = 21;
    public String[] menuItems = null;
    public String[] labels = null;
    public String[] hints = null;
    public Panel panel = null;
    public String[] options = null;
    public volatile int offsetX = 0;
    public volatile int offsetY = 0;
    public int rightEdge = getWidth() - 11;
    public int focusIndex = -1;
    private int frame = 0;
    public Packet lastPacket = null;
    public Form form = null;
    public static volatile boolean dialogActive = false;
    public int dialogChoice = 0;
    public boolean timerRunning = false;
    private Object timerLock = new Object();
    private TimerTask heartbeatTask = null;
    public boolean claimed = false;
    public Player soundPlayer = null;
    public Gamelet gamelet = null;
    public Session session = new Session(false, this);
    public Graphics bufferGraphics = null;
    private boolean pending = false;
    private volatile int overlay = 0;
    public byte[] hand = null;
    public volatile int selectedTile = 0;
    /** 出牌包正在发送。 */
    private volatile boolean sending = false;
    /** 出过的牌。 */
    private byte[] discardPile = null;
    private byte[] selection = null;
    private byte[][] cardTableB = (byte[][]) null;
    private byte[][] cardTableC = (byte[][]) null;
    private byte[][] cardTableD = (byte[][]) null;
    public byte turnPhase = 0;
    private volatile int optionSlot0 = -1;
    private volatile int optionSlot1 = -1;
    private volatile int optionSlot2 = -1;
    private volatile int optionSlot3 = -1;
    private volatile int optionSlot4 = -1;
    private volatile int optionSlot5 = -1;
    private volatile int optionSlot6 = -1;
    private volatile int optionSlot7 = -1;
    private volatile boolean flag1 = false;
    private volatile boolean flag2 = false;
    private volatile boolean flag3 = false;
    private volatile boolean flag4 = false;
    private volatile boolean flag5 = false;
    private volatile boolean flag6 = false;
    private volatile boolean flag7 = false;
    private volatile boolean flag8 = false;
    private volatile boolean flag9 = false;
    private int pendingAction = 0;
    private String actionTile;
    private String actionDetail;
    /** 座位 ×10 + 动作（0 胡、1 杠、2 碰、3 吃）。 */
    private int lastClaim;
    /** 本家出牌倒计时计数器（超过 19 时触发超时处理）。 */
    private int elapsed = 0;
    private String settings2Notice;
    private String settings2NoticeName;
    private String player2Notice;
    private String player2NoticeName;
    private String settingsNotice;
    private String settingsNoticeName;
    private String playerNotice;
    private String playerNoticeName;
    private String settings2StatusName;
    private String player2StatusName;
    private String settingsStatusName;
    private int settings2Status;
    private int player2Status;
    private int settingsStatus;
    private String settings2StatusText;
    private String player2StatusText;
    private String settingsStatusText;
    public int resultType = 0;
    public String winnerText = null;
    public String loserText = null;
    public byte[] winningHand = null;
    public byte[] winningMelds = null;
    public byte winningTile = 0;
    public String fanText = null;
    public String[][] fanList = (String[][]) null;
    public byte fanPage = 0;
    public byte fanPageCount = 0;
    public byte fanRowsPerPage = 0;
    private Object pendingLock = new Object();

    /**
     * 处理牌桌事件（服务端广播的胡 / 吃 / 碰 / 杠通知）。
     */
    private void handleTileEvent(Packet packet) {
        startTimer(5000L, 16);
        String name = packet.getString(0);
        String tileText = packet.getString(3);
        String tilesText = packet.getString(5);
        int action = packet.getInt(1);
        byte tile = CardCipher.toByte(tileText);
        byte[] tiles = CardCipher.toBytes(tilesText);
        if (action == 43) {
            byte[] kong = CardCipher.appendCard(new byte[]{48, 48, 48}, CardCipher.toByte(tilesText));
            if (name.equals(gamelet.player2.name)) {
                lastClaim = 11;
                cardTableD = CardCipher.addRow(cardTableD, kong);
            } else if (name.equals(gamelet.settings.name)) {
                lastClaim = 21;
                cardTableB = CardCipher.addRow(cardTableB, kong);
            } else if (name.equals(gamelet.settings2.name)) {
                lastClaim = 31;
                cardTableC = CardCipher.addRow(cardTableC, kong);
            }
        } else if (action == 42) {
            if (name.equals(gamelet.player2.name)) {
                lastClaim = 11;
                cardTableD = CardCipher.removeRow(cardTableD, tile);
            } else if (name.equals(gamelet.settings.name)) {
                lastClaim = 21;
                cardTableB = CardCipher.removeRow(cardTableB, tile);
            } else if (name.equals(gamelet.settings2.name)) {
                lastClaim = 31;
                cardTableC = CardCipher.removeRow(cardTableC, tile);
            }
        } else if (action != 1 && action != 9) {
            if (action != 44) {
                discardPile = CardCipher.compact(discardPile);
                CardCipher.sortCards(tiles);
                if (name.equals(gamelet.player2.name)) {
                    if (action == 2) {
                        lastClaim = 13;
                    } else if (action == 3) {
                        lastClaim = 12;
                    } else {
                        lastClaim = 11;
                    }
                    cardTableD = CardCipher.addRow(cardTableD, tiles);
                } else if (name.equals(gamelet.settings.name)) {
                    if (action == 2) {
                        lastClaim = 23;
                    } else if (action == 3) {
                        lastClaim = 22;
                    } else {
                        lastClaim = 21;
                    }
                    cardTableB = CardCipher.addRow(cardTableB, tiles);
                } else if (name.equals(gamelet.settings2.name)) {
                    if (action == 2) {
                        lastClaim = 33;
                    } else if (action == 3) {
                        lastClaim = 32;
                    } else {
                        lastClaim = 31;
                    }
                    cardTableC = CardCipher.addRow(cardTableC, tiles);
                }
            }
        } else {
            if (action == 1 && tile != 0) {
                discardPile = CardCipher.compact(discardPile);
            }
            if (name.equals(gamelet.player2.name)) {
                lastClaim = 10;
            } else if (name.equals(gamelet.settings.name)) {
                lastClaim = 20;
            } else if (name.equals(gamelet.settings2.name)) {
                lastClaim = 30;
            }
        }
        playEventSound(action);
    }

    /**
     * 处理玩家状态变化（在线 / 通话中 / 断线）。
     */
    private void handleStatus(Packet packet) {
        String name = packet.getString(0);
        int status = packet.getInt(1);
        if (name.equals(gamelet.settings2.name)) {
            settings2StatusName = name;
            settings2Status = status;
            if (settings2Status == 1) {
                settings2StatusText = "\u901a\u8bdd\u4e2d";
                return;
            }
            if (settings2Status == 2) {
                settings2StatusText = "\u65ad\u7ebf";
                return;
            }
            if (settings2Status == 0) {
                settings2StatusText = null;
                settings2StatusName = null;
                return;
            }
        } else if (name.equals(gamelet.player2.name)) {
            player2StatusName = name;
            player2Status = status;
            if (player2Status == 1) {
                player2StatusText = "\u901a\u8bdd\u4e2d";
                return;
            }
            if (player2Status == 2) {
                player2StatusText = "\u65ad\u7ebf";
                return;
            }
            if (player2Status == 0) {
                player2StatusText = null;
                player2StatusName = null;
                return;
            }
        } else if (name.equals(gamelet.settings.name)) {
            settingsStatusName = name;
            settingsStatus = status;
            if (settingsStatus == 1) {
                settingsStatusText = "\u901a\u8bdd\u4e2d";
                return;
            }
            if (settingsStatus == 2) {
                settingsStatusText = "\u65ad\u7ebf";
                return;
            }
            if (settingsStatus == 0) {
                settingsStatusText = null;
                settingsStatusName = null;
            }
        }
    }

    /**
     * 记录某家发来的文字并短时显示。
     */
    private void handleSeatEvent(Packet packet) {
        String name = packet.getString(0);
        String text = packet.getString(1);
        if (name.equals(gamelet.settings2.name)) {
            settings2NoticeName = name;
            settings2Notice = text;
            startTimer(3000L, 15);
            return;
        }
        if (name.equals(gamelet.player2.name)) {
            player2NoticeName = name;
            player2Notice = text;
            startTimer(3000L, 13);
            return;
        }
        if (name.equals(gamelet.settings.name)) {
            settingsNoticeName = name;
            settingsNotice = text;
            startTimer(3000L, 14);
            return;
        }
        if (name.equals(gamelet.player.name)) {
            playerNoticeName = name;
            playerNotice = text;
        }
    }

    /**
     * 显示一局的结果（胡牌、自摸或断线），并按屏幕高度为番数列表分页。
     */
    public final void showResult(Packet packet) {
        showScene(92);
        setDisplay(this);
        resultType = packet.getInt(0);
        if (resultType == 4) {
            loserText = new StringBuffer().append(findPlayer(packet.getString(2)).nickname).append(" \u65ad\u7ebf").toString();
            return;
        }
        if (resultType == 2 || resultType == 1) {
            winnerText = findPlayer(packet.getString(1)).nickname;
            if (winnerText.length() > 9) {
                winnerText = winnerText.substring(0, 9);
            }
            if (resultType == 2) {
                winnerText = new StringBuffer().append(winnerText).append("\u80e1\u724c").toString();
                loserText = findPlayer(packet.getString(2)).nickname;
                if (loserText.length() > 9) {
                    loserText = loserText.substring(0, 9);
                }
                loserText = new StringBuffer().append(loserText).append("\u653e\u70ae").toString();
            } else {
                winnerText = new StringBuffer().append(winnerText).append(" \u81ea\u6478").toString();
                loserText = "";
            }
            winningHand = CardCipher.toBytes(packet.getString(3));
            winningMelds = CardCipher.toBytes(packet.getString(6));
            winningTile = CardCipher.toByte(packet.getString(4));
            fanText = new StringBuffer().append("\u5171").append(packet.getString(5)).append("\u756a").toString();
            int count = packet.getInt(7);
            fanList = new String[count][2];
            for (int index = 0; index < count; index++) {
                fanList[index][0] = packet.getString((index << 2) + 8);
                fanList[index][1] = new StringBuffer().append(packet.getInt((index << 2) + 11)).append("\u756a").toString();
            }
            int height = Font.getFont(0, 0, 8).getHeight();
            int space = getHeight() - height * 4 - tileHeight * 2 - 6;
            fanRowsPerPage = (byte) (space / height);
            fanRowsPerPage = fanRowsPerPage <= 0 ? (byte) 1 : fanRowsPerPage;
            fanPageCount = (byte) (count / fanRowsPerPage);
            if (count % fanRowsPerPage > 0) {
                fanPageCount++;
            }
            fanPage = 0;
        }
    }

    private void updateScores(Packet packet) {
        Seat first = findPlayer(packet.getString(0));
        first.rank = packet.getInt(3);
        first.score = packet.getValue(2);
        first.state = packet.getInt(1);
        Seat second = findPlayer(packet.getString(4));
        second.rank = packet.getInt(7);
        second.score = packet.getValue(6);
        second.state = packet.getInt(5);
        Seat third = findPlayer(packet.getString(8));
        third.rank = packet.getInt(11);
        third.score = packet.getValue(10);
        third.state = packet.getInt(9);
        Seat fourth = findPlayer(packet.getString(12));
        fourth.rank = packet.getInt(15);
        fourth.score = packet.getValue(14);
        fourth.state = packet.getInt(13);
    }

    public final void finishDialog(int choice) {
        dialogActive = false;
        dialogChoice = choice;
        if (lastPacket.getString(2).equals("2")) {
            showPrompt(6);
            return;
        }
        applyNextStep();
    }

    public final void applyStep(byte step) {
        switch (step) {
            case 0:
            case 7:
                return;
            case 1:
                {
                    session.close();
                    Gamelet.quit();
                    return;
                }
            case 2:
            case 4:
                pending = false;
                setDisplay(this);
                showScene(8);
                return;
            case 3:
                pending = false;
                setDisplay(this);
                resumeTable();
                return;
            case 5:
                pending = false;
                setDisplay(this);
                showScene(9);
                return;
            case 6:
                setDisplay(this);
                leaveRoom();
                break;
            default:
                break;
        }
    }

    public final void applyNextStep() {
        switch (lastPacket.getInt(6)) {
            case 0:
            case 7:
                {
                    if (Gamelet.getCurrent().equals(form)) {
                        setDisplay(this);
                        return;
                    }
                    break;
                }
            case 1:
                {
                    session.close();
                    Gamelet.quit();
                    return;
                }
            case 2:
            case 4:
                setPending(false);
                setDisplay(this);
                showScene(8);
                return;
            case 3:
                setDisplay(this);
                resumeTable();
                return;
            case 5:
                setDisplay(this);
                showScene(9);
                return;
            case 6:
                setDisplay(this);
                leaveRoom();
                break;
            default:
                break;
        }
    }

    /**
     * 按名字找座位，找不到时返回自家。
     */
    private Seat findPlayer(String name) {
        Seat seat = gamelet.player;
        if (name.equals(gamelet.player2.name)) {
            seat = gamelet.player2;
        } else if (name.equals(gamelet.settings.name)) {
            seat = gamelet.settings;
        } else if (name.equals(gamelet.settings2.name)) {
            seat = gamelet.settings2;
        }
        return seat;
    }

    public final void cancelCountdown() {
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
        }
    }

    public final void startCountdown() {
        if (heartbeatTask == null) {
            // 每秒推进一次倒计时
            heartbeatTask = new TimerTask() {
                public final void run() {
                    if (isTimerRunning()) {
                        tick();
                    }
                }
            };
            new Timer().schedule(heartbeatTask, 0L, 1000L);
        }
        setTimerRunning();
    }

    private void setTimerRunning() {
        synchronized (timerLock) {
            timerRunning = true;
        }
    }

    private void clearTimerRunning() {
        synchronized (timerLock) {
            timerRunning = false;
            elapsed = -1;
        }
    }

    private boolean isTimerRunning() {
        boolean running;
        synchronized (timerLock) {
            running = this.timerRunning;
        }
        return running;
    }

    /**
     * 倒计时走一格；超时后放弃待选动作或自动出牌。
     * @return 倒计时是否继续
     */
    public final boolean tick() {
        if (!flag8 && !flag7 && !flag6 && !flag5 && !flag1 && !flag2 || elapsed <= 19) {
            if ((flag4 || flag3 || flag9) && elapsed > 19) {
                elapsed = -1;
                flag4 = false;
                flag3 = false;
                flag9 = false;
                turnPhase = 2;
                setOverlay(1);
                startCountdown();
            }
            if (turnPhase == 2 && elapsed > 19) {
                autoDiscard();
                elapsed = -1;
                return false;
            }
            elapsed++;
            repaint();
            return true;
        }
        sendAction(null, 0);
        elapsed = -1;
        flag8 = false;
        flag7 = false;
        flag6 = false;
        flag1 = false;
        flag2 = false;
        flag5 = false;
        return false;
    }

    /**
     * 把所选动作的结果发给服务端。
     */
    private void sendAction(String detail, int result) {
        if (getMode() != 11 && getMode() != 10) {
            return;
        }
        clearTimerRunning();
        elapsed = -1;
        flag2 = false;
        flag3 = false;
        flag4 = false;
        flag5 = false;
        flag9 = false;
        flag1 = false;
        flag8 = false;
        flag7 = false;
        flag6 = false;
        optionSlot0 = -1;
        optionSlot1 = -1;
        optionSlot6 = -1;
        optionSlot7 = -1;
        optionSlot4 = -1;
        optionSlot5 = -1;
        optionSlot2 = -1;
        optionSlot3 = -1;
        setOverlay(1);
        if (pendingAction != 3 && pendingAction != 2 || result != 1) {
            turnPhase = -1;
        } else {
            claimed = true;
            turnPhase = 2;
            startCountdown();
            showScene(11);
        }
        selectedTile = 0;
        if (actionTile != null) {
            new Packet("sending.action", 6).setGame("MJ").setCommand("ACTION").put(0, gamelet.player.name).put(1, String.valueOf(pendingAction))
                    .put(2, String.valueOf(result)).put(3, actionTile).put(4, actionDetail).put(5, detail).send();
        }
        if (result == 1) {
            playEventSound(pendingAction);
            if (pendingAction == 3 || pendingAction == 2 || pendingAction == 41) {
                discardPile = CardCipher.compact(discardPile);
                selectedTile = hand.length;
            }
        } else {
            playEventSound(-2);
        }
        repaint();
    }

    /**
     * 打出所选的牌，未选或越界时打出最后一张。
     */
    private void autoDiscard() {
        if (getMode() != 11 && getMode() != 10) {
            return;
        }
        clearTimerRunning();
        sending = true;
        turnPhase = -1;
        if (selectedTile < 1 || selectedTile > hand.length) {
            selectedTile = hand.length;
        }
        byte tile = hand[selectedTile - 1];
        hand = CardCipher.removeCard(hand, tile);
        discardPile = CardCipher.appendCard(discardPile, tile);
        CardCipher.sortCards(hand);
        playEventSound(-1);
        selectedTile = 0;
        selection = new byte[0];
        elapsed = -1;
        flag1 = false;
        flag2 = false;
        flag3 = false;
        flag4 = false;
        flag5 = false;
        flag8 = false;
        flag7 = false;
        flag6 = false;
        flag9 = false;
        if (getMode() == 11) {
            showScene(10);
        }
        new Packet("sending.playCard", 2).setGame("MJ").setCommand("PLAYCARD").put(0, gamelet.player.name).put(1, CardCipher.toText(tile)).send();
        sending = false;
    }

    private void setOverlay(int value) {
        int previous = overlay;
        overlay = value;
        if (previous == 7 && value < 7) {
            setDisplay(this);
        }
    }

    public final void stopSound() {
        if (soundPlayer != null) {
            soundPlayer.close();
            soundPlayer = null;
        }
    }

    private void playSound(String path) throws Throwable {
        stopSound();
        String type = "";
        if (path.endsWith("wav")) {
            type = "audio/x-wav";
        } else if (path.endsWith("mid")) {
            type = "audio/midi";
        }
        soundPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), type);
        soundPlayer.realize();
        VolumeControl control = (VolumeControl) soundPlayer.getControl("VolumeControl");
        control.setMute(false);
        control.setLevel(100);
        soundPlayer.start();
    }

    /**
     * 播放音效，失败时对部分 wav 改用 midi。
     */
    private void playSoundSafely(String path) {
        try {
            playSound(path);
            return;
        } catch (Throwable e) {
            if (path.equals("/play.wav")) {
                playSoundSafely("/play.mid");
                return;
            }
            if (path.endsWith("hu.wav")) {
                playSoundSafely("/win.mid");
            }
            return;
        }
    }

    private void playEventSound(int action) {
        if (!gamelet.soundOn) {
            return;
        }
        if (action != 41 && action != 43 && action != 42) {
            if (action == 2) {
                playSoundSafely("/mchi.wav");
                return;
            }
            if (action == 3) {
                playSoundSafely("/mpeng.wav");
                return;
            }
            if (action != 1 && action != 9) {
                if (action == 0) {
                    playSoundSafely("/start.mid");
                    return;
                }
                if (action == -1) {
                    playSoundSafely("/play.wav");
                }
                return;
            }
            playSoundSafely("/win.mid");
            return;
        }
        playSoundSafely("/mgang.wav");
    }

    private boolean isPending() {
        boolean value;
        synchronized (pendingLock) {
            value = this.pending;
        }
        return value;
    }

    private void setPending(boolean pending) {
        synchronized (pendingLock) {
            this.pending = pending;
        }
    }
}
