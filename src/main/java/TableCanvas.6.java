import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

public final class TableCanvas extends Canvas implements CommandListener, Runnable {
    public static boolean initialized = false;

    public int lineHeight = 22;
    public int baseY = 21;
    public int selectedIndex = 1;
    public byte cardIndex = 0;
    public byte phaseCode = 6;
    public int pageSize = 8;
    public int arrowOffset = 21;
    public volatile String[] options = null;
    public int pageCount2 = 0;
    public int dealerSeat2 = 0;
    public int currentSeat = 0;
    public String[] deskNames = null;
    public String[] cardNames = null;
    public int fontSize = 4;
    public int pageCount3 = 0;
    public int cursorPos = 0;
    public Object lock = new Object();
    public Dialog dialog = null;
    public volatile int busyCount = 0;
    public volatile int editField = 0;
    public int contentWidth = getWidth() - 11;
    public int selectedIndex2 = -1;
    public int symbolCharWidth = -1;
    public int lowerCharWidth = -1;
    public int upperCharWidth = -1;
    public int digitCharWidth = -1;
    public int itemOffset = 0;
    public volatile String[] messages = null;
    public String[] messageTexts = null;
    private Thread worker;
    private Object sendLock = new Object();
    private Object recvLock = new Object();
    private int nakCount = 0;
    private int lastState = 0;
    public Packet packet = null;
    public Form form = null;
    public static volatile boolean busy = false;
    public int actionIndex = 0;
    private TimerTask heartbeatTask = null;
    public Player player = null;
    public Gamelet gamelet = null;
    public Connection connection = new Connection(false, this);
    public volatile boolean connected2 = false;
    public Graphics graphics = null;
    public int commandCode = 0;
    public TextField inputField = null;
    public String[] choices = null;
    public byte[] cardData = null;
    private volatile int statusValue = 0;
    public volatile boolean firstRun = true;
    private volatile int leftKey = -1;
    private volatile int lastTargetState = -1;
    private volatile int bidCardA = -1;
    private volatile int bidCardB = -1;
    private volatile int fireKey = -1;
    private volatile int midCol = -1;
    private volatile int backKey = -1;
    private volatile int botCol = -1;
    private int actionCode = 0;
    private int bidValue;
    private int elapsed = 0;
    public Image backgroundImage = null;
    public Image headImage = null;
    private String hostName;
    private String lastLine2;
    private String address;
    private String infoLine2;
    private String headerText;
    private String headerCaption;
    private String bottomText;
    private String bottomCaption;
    private int dataIndexA;
    private int dataIndexB;
    public String chatText = null;

    public final int countTextLines(final String s, final int n, final boolean b) {
        // Average glyph widths per character class, measured once.
        if (this.selectedIndex2 == -1) {
            final String s2 = "\u5927\u6f22\u6c11\u65cf\u842c\u6b72\u4e00\u7d71\u5730\u7403";
            final String s3 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            final String s4 = "abcdefghijklmnopqrstuvwxyz";
            final String s5 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            final String s6 = "0123456789";
            this.selectedIndex2 = this.measureText(s2) * 100 / s2.length() / 100;
            this.symbolCharWidth = this.measureText(s3) * 100 / s3.length() / 100;
            if (this.measureText(s3) % s3.length() > 0) {
                ++this.symbolCharWidth;
            }
            this.lowerCharWidth = this.measureText(s4) * 100 / s4.length() / 100;
            if (this.measureText(s4) % s4.length() > 0) {
                ++this.lowerCharWidth;
            }
            this.upperCharWidth = this.measureText(s5) * 100 / s5.length() / 100;
            if (this.measureText(s5) % s5.length() > 0) {
                ++this.upperCharWidth;
            }
            this.digitCharWidth = this.measureText(s6) * 100 / s6.length() / 100;
            if (this.measureText(s6) % s6.length() > 0) {
                ++this.digitCharWidth;
            }
        }
        if (s == null) {
            return 0;
        }
        if (s.length() == 0) {
            return 1;
        }
        int n2 = 0;
        int n3 = 0;
        for (int i = 0; i < s.length(); ++i) {
            int n5;
            if ((n5 = s.charAt(i)) > 128) {
                n3 += this.selectedIndex2;
            }
            else if (n5 != 10) {
                if (n5 >= 97 && n5 <= 122) {
                    n3 += this.lowerCharWidth;
                }
                else if (n5 >= 65 && n5 <= 90) {
                    n3 += this.upperCharWidth;
                }
                else if (n5 >= 48 && n5 <= 57) {
                    n3 += this.digitCharWidth;
                }
                else {
                    n3 += this.symbolCharWidth;
                }
            }
            if (n3 >= n || n5 == 10) {
                ++n2;
                if (n3 == n) {
                    if (i < s.length() - 2 && s.charAt(i + 1) == '\n') {
                        ++i;
                    }
                }
                else if (n3 > n) {
                    --i;
                }
                n3 = 0;
            }
        }
        if (n3 > 0) {
            ++n2;
        }
        if (!b && s.charAt(s.length() - 1) == '\n') {
            ++n2;
        }
        return n2;
    }

    public final void showWaiting() {
        this.setState(13);
        this.setPendingTask(3);
    }

    public final void returnToIdle() {
        this.connection.cancel();
        this.firstRun = true;
        this.setState(93);
        this.setPendingTask(9);
    }

    public final boolean tryLogon(final boolean b) {
        this.connection.cancel();
        try {
            Thread.sleep(2000L);
        }
        catch (InterruptedException obj) {
            obj.printStackTrace();
        }
        return LogonHelper.logon(this.gamelet.settings.userId, "1006", b);
    }

    public final void sendReady() {
        this.chatText = "0000";
        this.setState(14);
        this.setPendingTask(12);
        new Packet("sending.ready", 2).setModule("LOBBY").setCommand("READY").setParam(0, this.gamelet.settings.userId).setParam(1, "1006").send();
    }

    public final void showMessages() {
        this.setState2(7);
        if (this.messages == null) {
            this.buildMessages();
        }
        this.showDisplay(this);
        this.repaint();
    }

    public final void buildMessages() {
        final String[] messages = new String[this.gamelet.recordCount + 10];
        int n = 0;
        for (int i = 0; i < this.gamelet.recordCount; ++i) {
            messages[n++] = this.gamelet.records[i];
        }
        messages[n++] = "\u5176\u5b9e\u51fa\u724c\u8fd8\u662f\u8981\u659f\u914c\u7684\uff0c\u4e0d\u80fd\u4e00\u5473\u8bb2\u6c42\u5feb\u561b";
        messages[n++] = "\u592a\u5389\u5bb3\u4e86\uff0c\u4e00\u4e0b\u5c31\u8d5a\u4e86\u6211\u4eec\u8fd9\u4e48\u591a\u756a";
        messages[n++] = "\u5728\u4e0b\u5bf9\u5404\u4f4d\u7684\u666f\u4ef0\u72b9\u5982\u6ed4\u6ed4\u6c5f\u6c34\uff0c\u7ef5\u7ef5\u4e0d\u7edd";
        messages[n++] = "\u521d\u6765\u4e4d\u5230\uff0c\u5404\u4f4d\uff0c\u5c0f\u751f\u6709\u793c\u4e86";
        messages[n++] = "GG\u8fd8\u662fMM\u554a?\u6211\u4eec\u4ea4\u4e2a\u670b\u53cb\u5427";
        messages[n++] = "\u8fd9\u79cd\u5c0f\u80e1\u4e5f\u8981\u554a\uff0c\u771f\u670d\u4e86\u4f60";
        messages[n++] = "\u76f8\u9022\u662f\u7f18\uff0c\u6211\u4eec\u53c8\u4f55\u5fc5\u6297\u62d2\u5462\uff0c\u5927\u5bb6\u804a\u804a\u5427";
        messages[n++] = "\u9752\u5c71\u4e0d\u6539\uff0c\u7eff\u6c34\u957f\u6d41\uff0c\u5404\u4f4d\u540e\u4f1a\u6709\u671f\u4e86";
        messages[n++] = "\u6211\u7b49\u7684\u82b1\u513f\u90fd\u8c22\u4e86\uff0c\u8001\u5144\uff0c\u62dc\u6258\u5feb\u70b9\u4e86";
        messages[n] = "\u6211\u8d70\u4e86\uff0c\u6211\u4f1a\u60f3\u5ff5\u5927\u5bb6\u7684\uff0c88";
        this.messages = messages;
        this.messageTexts = new String[this.messages.length];
        // Truncate each message to fit the screen width, appending an ellipsis.
        for (int j = 0; j < this.messages.length; ++j) {
            final String s;
            final int n2 = this.measureText(s = this.messages[j]) * 100 / s.length();
            final int n3 = (this.getWidth() - 5) * 100 / n2;
            this.messageTexts[j] = ((s.length() <= n3) ? s : s.substring(0, n3 - 1));
            if (s.length() > n3) {
                final StringBuffer sb = new StringBuffer();
                final String[] messageTexts = this.messageTexts;
                final int n4 = j;
                messageTexts[n4] = sb.append(messageTexts[n4]).append("...").toString();
            }
        }
    }

    public final void showCustomMessageForm() {
        this.inputField = new TextField("\u4fe1\u606f\u5167\u5bb9\uff1a", "", 19, 0);
        final Form form = new Form("\u81ea\u7f16\u4fe1\u606f");
        form.append(this.inputField);
        form.addCommand(new Command("\u786e\u5b9a", 4, 22));
        form.addCommand(new Command("\u8fd4\u56de", 2, 23));
        form.setCommandListener(this);
        this.showDisplay(form);
    }

    public final void sendChatText(final String text) {
        final String trim;
        if ((trim = text.trim()) != null && trim.length() > 0) {
            new Packet("sending.chat", 2).setModule("MJ").setCommand("CHAT").setParam(0, this.gamelet.settings.userId).setParam(1, Packet.encode(trim)).send();
            this.bottomCaption = this.gamelet.settings.userId;
            this.bottomText = trim;
        }
        this.setState2(1);
        this.repaint();
    }

    public final void sendLeave() {
        TableCanvas.initialized = true;
        this.setState(89);
        new Packet("sending.leave", 2).setModule("LOBBY").setCommand("LEAVE").setParam(0, this.gamelet.settings.userId).setParam(1, String.valueOf(this.gamelet.settings.roomIndex + 1)).send();
    }

    public final void sendSit() {
        TableCanvas.initialized = false;
        this.setState(87);
        new Packet("sending.sit", 4).setModule("LOBBY").setCommand("SIT").setParam(0, this.gamelet.settings.userId).setParam(1, String.valueOf(this.gamelet.settings.roomIndex + 1)).setParam(2, String.valueOf(this.gamelet.settings.deskIndex + 1)).setParam(3, "1").send();
    }

    public final void sendUp() {
        this.setState(88);
        new Packet("sending.up", 4).setModule("LOBBY").setCommand("UP").setParam(0, this.gamelet.settings.userId).setParam(1, String.valueOf(this.gamelet.settings.roomIndex + 1)).setParam(2, String.valueOf(this.gamelet.settings.deskIndex + 1)).setParam(3, String.valueOf(this.gamelet.settings.seatNumber)).send();
    }

    private void setPendingTask(final int commandCode) {
        if (commandCode != 5) {
            this.wakeWaiters();
        }
        synchronized (this.sendLock) {
            this.commandCode = commandCode;
            if (this.worker == null) {
                (this.worker = new Thread(this)).start();
            }
            this.sendLock.notifyAll();
        }
    }

    public final void stopWorker() {
        this.connection.stop();
        this.stopTimer();
        synchronized (this.sendLock) {
            this.worker = null;
            this.sendLock.notifyAll();
        }
    }

    public final void run() {
        while (this.worker != null) {
            synchronized (this.sendLock) {
                if (this.processState()) {
                    try {
                        this.sendLock.wait();
                    }
                    catch (InterruptedException obj) {
                        obj.printStackTrace();
                    }
                }
            }
        }
    }

    private void waitFor(final long n) {
        synchronized (this.recvLock) {
            try {
                this.recvLock.wait(n);
            }
            catch (InterruptedException obj) {
                obj.printStackTrace();
            }
        }
    }

    private void wakeWaiters() {
        synchronized (this.recvLock) {
            this.recvLock.notifyAll();
        }
    }

    // Runs the task selected by commandCode; returns true when the worker should wait for the next one.
    private boolean processState() {
        if (this.commandCode == -1) {
            this.sendLogon(5);
        }
        else if (this.commandCode == 0) {
            for (int i = 0; i < this.selectedIndex; ++i) {
                this.waitFor(1500L);
                final int pendingCommand = this.getPendingCommand();
                if (i < this.selectedIndex - 1 && pendingCommand == -1 - i) {
                    this.backgroundImage = Gamelet.loadImage(new StringBuffer().append("/logo").append(i + 2).append(".png").toString());
                    this.setState(-1 - i - 1);
                }
            }
            if (this.getPendingCommand() == -1 - this.selectedIndex + 1) {
                this.resetLogo();
                return false;
            }
        }
        else if (this.commandCode == 1) {
            this.sendLogon(8);
        }
        else if (this.commandCode == 2) {
            this.waitFor(15000L);
            if (this.getPendingCommand() == 12) {
                this.showWaiting();
                return false;
            }
        }
        else if (this.commandCode == 3) {
            this.waitFor(15000L);
            if (this.getPendingCommand() == 13) {
                this.sendUp();
            }
        }
        else if (this.commandCode == 5) {
            this.waitFor(5000L);
            TableCanvas.busy = false;
            final Displayable currentScreen = Gamelet.getCurrentScreen();
            if (this.form != null && currentScreen.equals(this.form)) {
                Gamelet.switchScreen(this);
            }
            if (this.getPendingCommand() == 13) {
                this.setPendingTask(3);
                return false;
            }
        }
        else if (this.commandCode == 6) {
            final String d = this.packet.getParam(0);
            final String d2 = this.packet.getParam(1);
            final String d3 = this.packet.getParam(2);
            final String d4 = this.packet.getParam(3);
            final String d5 = this.packet.getParam(4);
            final int controlValue = this.packet.getIntParam(6);
            new Packet("sending.control", 11).setModule("LOBBY").setCommand("CTRL").setParam(0, d).setParam(1, d2).setParam(2, d3).setParam(3, d4).setParam(4, d5).setParam(6, String.valueOf(controlValue)).setParam(7, String.valueOf(this.actionIndex)).setParam(8, "1").send();
            this.handleNextAction();
        }
        else if (this.commandCode == 9) {
            this.tryLogon(false);
            this.setState(0);
            this.firstRun = false;
        }
        else if (this.commandCode == 10) {
            this.submitTopScore();
        }
        else if (this.commandCode == 11) {
            this.requestNoticeList();
        }
        else if (this.commandCode == 12) {
            this.waitFor(60000L);
            if (this.getPendingCommand() == 14) {
                this.sendUp();
                this.gamelet.showAlert("\u7b49\u5f85\u8d85\u65f6", "\u7b49\u5f85\u8d85\u65f6, \u8bf7\u91cd\u65b0\u9009\u62e9\u5ea7\u4f4d\u6e38\u620f", this);
            }
        }
        else if (this.commandCode == 13) {
            this.waitFor(3000L);
            this.infoLine2 = null;
            this.address = null;
            this.repaint();
        }
        else if (this.commandCode == 14) {
            this.waitFor(3000L);
            this.headerCaption = null;
            this.headerText = null;
            this.repaint();
        }
        else if (this.commandCode == 15) {
            this.waitFor(3000L);
            this.lastLine2 = null;
            this.hostName = null;
            this.repaint();
        }
        else if (this.commandCode == 16) {
            this.waitFor(3000L);
            this.bidValue = 0;
            this.repaint();
        }
        return true;
    }

    public final void sendLogon(final int n) {
        this.headImage = null;
        final Packet packet = new Packet("sending.logon", 8).setModule("LOBBY").setCommand("LOGON").setParam(0, String.valueOf(8)).setParam(2, this.gamelet.settings.password).setParam(3, Gamelet.vendor).setParam(4, "MOTOA668").setParam(5, "1006").setParam(6, "1.0.6");
        if (n == 5) {
            packet.setParam(1, this.gamelet.settings.sessionId);
        }
        else {
            packet.setParam(1, this.gamelet.settings.userId);
        }
        packet.sendImmediately();
    }

    public final void resetLogo() {
        this.backgroundImage = null;
        this.setState(0);
    }

    private boolean hasLoginInfo() {
        if (this.gamelet.settings.userId.length() <= 0 || this.gamelet.settings.password.length() <= 0) {
            return false;
        }
        return true;
    }

    public final boolean isAvailable() {
        return true;
    }

    public final void sendUpdate() {
        if (this.gamelet.settings.password.length() == 0) {
            return;
        }
        new Packet("sending.update", 15).setModule("LOBBY").setCommand("UPDATE").setParam(0, this.gamelet.settings.userId).setParam(1, String.valueOf(8)).setParam(3, this.gamelet.settings.sessionId).setParam(4, Packet.encode(this.gamelet.settings.description)).setParam(6, this.gamelet.settings.password).setParam(8, String.valueOf(this.gamelet.settings.enabledFlag ? "1" : "0")).setParam(9, String.valueOf(this.gamelet.settings.profileCode)).setParam(14, "1006").send();
    }

    public final void sendEnter() {
        this.setBusy(false);
        this.gamelet.settings.deskIndex = 0;
        this.setState(86);
        new Packet("sending.enter", 2).setModule("LOBBY").setCommand("ENTER").setParam(0, this.gamelet.settings.userId).setParam(1, String.valueOf(this.gamelet.settings.roomIndex + 1)).send();
    }

    public final void sendRoomDetail() {
        if (this.gamelet.settings.roomIndex + 1 == this.choices.length) {
            return;
        }
        this.setState(94);
        new Packet("sending.room.detail", 3).setModule("SERVICE").setCommand("ROOMDETAIL").setParam(0, String.valueOf(this.gamelet.settings.roomIndex + 1)).send();
    }

    public final void handlePacket(final Packet packet) {
        try {
            if ("ACK".equals(packet.command)) {
                switch (this.getPendingCommand()) {
                    case 87: {
                        this.setBusy(true);
                        this.gamelet.settings.seatNumber = Integer.parseInt(packet.getParam(0));
                        this.setState(9);
                        break;
                    }
                    case 89: {
                        this.setState(8);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else if ("NAK".equals(packet.command)) {
                int errorCode;
                if ((errorCode = packet.getIntParam(0)) == 20) {
                    this.showServiceClosed();
                }
                else {
                    switch (this.getPendingCommand()) {
                        case 81:
                        case 83:
                        case 84: {
                            this.handleLoginReply(packet);
                            break;
                        }
                        case 86: {
                            this.handleJoinRoomReply(packet);
                            break;
                        }
                        case 87: {
                            this.cardData[this.gamelet.settings.deskIndex] = this.countNonZeroChars(packet.getParam(2));
                            this.setState(9);
                            if (errorCode == 20) {
                                this.showServiceClosed();
                                break;
                            }
                            this.gamelet.showAlert("\u5931\u8d25", "\u76ee\u6807\u4f4d\u7f6e\u5df2\u7531\u4ed6\u4eba\u5c31\u5ea7\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u5ea7\u4f4d!", this);
                            break;
                        }
                        case 88:
                        case 89: {
                            this.setState(9);
                            break;
                        }
                        case 94: {
                            this.setState(8);
                            break;
                        }
                        case 14: {
                            if (errorCode == 20) {
                                this.showServiceClosed();
                            }
                            else {
                                this.gamelet.showAlert("\u5931\u8d25", "\u7531\u4e8e\u957f\u65f6\u95f4\u672a\u5f00\u65b0\u5c40,\u7cfb\u7edf\u8bf7\u60a8\u79bb\u5f00\u672c\u684c\u6e38\u620f!", this);
                            }
                            this.returnToIdle();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            else if ("PROFILE".equals(packet.command)) {
                this.handleUserInfo(packet);
            }
            else if ("ROOMINFO".equals(packet.command)) {
                this.handleRoomList(packet);
            }
            else if ("ROOMDETAILINFO".equals(packet.command)) {
                this.showRoomInfo(packet);
            }
            else if ("DESKINFO".equals(packet.command)) {
                this.handleCardData(packet);
            }
            else if ("SEATINFO".equals(packet.command)) {
                this.handleCardPick(packet);
            }
            else if ("GAMESTART".equals(packet.command)) {
                this.firstRun = false;
                this.handleDeskEntered(packet);
            }
            else if ("DESKUSERINFO".equals(packet.command)) {
                this.handlePlayerList(packet);
            }
            else if ("PLAYERINFO".equals(packet.command)) {
                if (this.getPendingCommand() == 91) {
                    this.handleSeatInfo(packet);
                }
            }
            else if ("MAKECARD".equals(packet.command)) {
                if (this.getPendingCommand() == 91) {
                    this.handleDealCards(packet);
                }
            }
            else if ("PRESSCARD".equals(packet.command)) {
                if (this.getPendingCommand() == 10) {
                    this.handleBetTurn(packet);
                }
            }
            else if ("ACTION".equals(packet.command)) {
                if (this.getPendingCommand() == 10) {
                    this.handleTileEvent(packet);
                }
            }
            else if ("QUERY".equals(packet.command)) {
                if (this.getPendingCommand() == 10) {
                    this.handleSpecialCards(packet);
                }
            }
            else if ("POLICY".equals(packet.command)) {
                if (this.getPendingCommand() == 10 || this.getPendingCommand() == 11) {
                    this.onRoomInfo(packet);
                }
            }
            else if ("GAMEOVER".equals(packet.command)) {
                if (this.getPendingCommand() == 92) {
                    this.readSeats(packet);
                    this.setState(12);
                    this.setPendingTask(2);
                }
            }
            else if ("EXPSTATE".equals(packet.command)) {
                if (this.getPendingCommand() == 10 || this.getPendingCommand() == 11) {
                    this.handleStatus(packet);
                }
            }
            else if ("CHAT".equals(packet.command)) {
                if (this.getPendingCommand() == 10 || this.getPendingCommand() == 11) {
                    this.handleSeatEvent(packet);
                }
            }
            else if ("CTRL".equals(packet.command)) {
                TableCanvas.busy = true;
                new NoticeCanvas(this.gamelet, packet);
            }
            else if ("TOPSCORERE".equals(packet.command)) {
                this.loadRanking((Dialog)packet);
            }
            else if ("NTLISTRE".equals(packet.command)) {
                this.connection.cancel();
                this.onNoticeList(packet);
            }
            else if ("NTINFORE".equals(packet.command)) {
                this.connection.cancel();
                this.onNoticeInfo(packet);
            }
            if (packet.tag.equals("sending.logon")) {
                if (this.getPendingCommand() == 81) {
                    this.setState(84);
                }
                this.connection.onLoggedOn();
            }
            else if (packet.tag.equals(this.connection.pendingTag)) {
                this.connection.onReply();
            }
            this.repaint();
            if (!TableCanvas.busy) {
                final Displayable currentScreen = Gamelet.getCurrentScreen();
                if (this.form != null && currentScreen.equals(this.form)) {
                    this.showDisplay(this);
                }
            }
            if (packet.rawData.toLowerCase().equals("error,0")) {
                this.gamelet.showPrompt("\u670d\u52a1\u5668\u7e41\u5fd9, \u8bf7\u9000\u51fa\uff01");
                this.connection.cancel();
            }
            // Too many empty replies in a row means the server is not answering.
            if (packet.rawData.equals("")) {
                ++this.nakCount;
                if (this.nakCount > 3) {
                    this.gamelet.showPrompt("\u670d\u52a1\u5668\u7e41\u5fd9, \u8bf7\u9000\u51fa\uff01");
                    this.connection.cancel();
                }
            }
            else {
                this.nakCount = 0;
            }
        }
        catch (Throwable t) {
            this.connected2 = false;
            this.showError(new StringBuffer().append("comingMessage, exception thrown: ").append(t.getClass().getName()).append(", ").append(t.getMessage()).toString());
        }
    }
}
