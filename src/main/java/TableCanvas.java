import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

public final class TableCanvas extends Canvas implements CommandListener, Runnable {
    public static boolean globalFlag = false;
    public int cardSpacingX = 9;
    public int cardHeight = 16;
    public int lineHeight = 22;
    public int baseY = 21;
    public int rankType = 1;
    public byte cardIndex = 0;
    public byte animationPhase = 0;
    public byte phaseCode = 6;
    public int pageSize = 8;
    public int arrowOffset = 21;
    public volatile String[] infoLines = null;
    public int pageIndex = 0;
    public String[] menuItems = null;
    public String[] menuValues = null;
    public volatile int stateValue = 1;
    public int scrollOffset = 0;
    public int tickCount = 0;
    public int frameCount = 0;
    public int menuIndex = 0;
    public String[] roomNames = null;
    public String[] tableNames = null;
    public int fontSize = 4;
    public int currentSeat = 0;
    public int turnIndex = 0;
    public Object lock = new Object();
    public Dialog dialog = null;
    public int dialogResult = 0;
    public String[] choices = null;
    public volatile int requestState = 0;
    public volatile boolean busy = false;
    public volatile int sendCount = 0;
    public Vector eventQueue = new Vector(32);
    public int contentWidth = getWidth() - 11;
    public int upperCharWidth = -1;
    public int lowerCharWidth = -1;
    public int digitCharWidth = -1;
    public int symbolCharWidth = -1;
    public int spaceCharWidth = -1;
    public int chatIndex = 0;
    public volatile String[] chatMessages = null;
    public String[] chatLines = null;
    private Thread worker;
    private Object sendLock = new Object();
    private Object recvLock = new Object();
    private int pendingAcks = 0;
    private int fadeLevel = 0;
    public Packet packet = null;
    public Form form = null;
    public static volatile boolean suspended = false;
    public int actionCode = 0;
    public boolean connected = false;
    private Object timerLock = new Object();
    private TimerTask heartbeatTask = null;
    public boolean timerRunning = false;
    public Player soundPlayer = null;
    public Gamelet gamelet = null;
    public Connection connection = new Connection(false, this);
    public volatile boolean sending = false;
    public volatile boolean receiving = false;
    public Graphics graphics = null;
    public volatile int targetState = -1;
    public int commandCode = 0;
    public volatile int pressedKey = 0;
    public volatile int repeatCount = 0;
    public volatile int waitTicks = 0;
    public volatile int holdTicks = 0;
    public TextField inputField = null;
    private TextField passwordField = null;
    public Command backCommand = new Command("\u8fd4\u56de", 2, 1);
    public Command okCommand = new Command("\u786e\u5b9a", 4, 1);
    public Command registerCommand = new Command("\u6ce8\u518c", 4, 1);
    public String[] buttonLabels = null;
    public byte[] recvBuffer = null;
    private boolean initialized = false;
    public int roundNumber = 0;
    public int dealerSeat = 0;
    public String userName = null;
    private volatile int retryCount = 0;
    public volatile boolean firstRun = true;
    public int screenMode;
    public byte[] handCards = null;
    public byte[] discardCards = null;
    public volatile int selectedCard = 0;
    private volatile boolean dirty = false;
    private byte[] meldCards = null;
    private byte[][] cardTableA = null;
    private byte[] drawnCards = null;
    private byte[][] cardTableB = null;
    private byte[][] cardTableC = null;
    private byte[][] cardTableD = null;
    public byte selectedTile = 0;
    private volatile int chiStart = -1;
    private volatile int chiEnd = -1;
    private volatile int pengStart = -1;
    private volatile int pengEnd = -1;
    private volatile int gangStart = -1;
    private volatile int gangEnd = -1;
    private volatile int huStart = -1;
    private volatile int huEnd = -1;
    private volatile boolean canChi = false;
    private volatile boolean canPeng = false;
    private volatile boolean canGang = false;
    private volatile boolean canHu = false;
    private volatile boolean canTing = false;
    private volatile boolean showChi = false;
    private volatile boolean showPeng = false;
    private volatile boolean showGang = false;
    private volatile boolean showHu = false;
    private int messageTicks = 0;
    private String statusText;
    private String infoText;
    private String noticeText;
    private int noticeTicks;
    private int scrollX = 0;
    public Image image = null;
    public Image headImage = null;
    public Image imageIcon = null;
    public Image functionImage = null;
    public Image cardImage = null;
    public Image arrowImage = null;
    public Image actionImage = null;
    public Image backgroundTile = null;
    public Image deskImage = null;
    public Image deskHighlightImage = null;
    public Image frogImage = null;
    private String selfName;
    private String selfScore;
    private String rightName;
    private String rightScore;
    private String oppositeName;
    private String oppositeScore;
    private String leftName;
    private String leftScore;
    private String resultTitle;
    private String resultText;
    private String resultNote;
    private int fanCount;
    private int baseScore;
    private int totalScore;
    private String winnerName;
    private String loserName;
    private String winType;
    public int loginState = 0;
    public String password = null;
    public String serverAddress = null;
    public byte[] sendBuffer = null;
    public byte[] dataBuffer = null;
    public byte gameMode = 0;
    public String roomName = null;
    public String[][] rows = null;
    public byte levelCode = 0;
    public byte pageCount = 0;
    public byte kindCode = 0;
    public String lastMessage = null;
    public String[] seatNames = {"\u672c\u5bb6", "\u4e0b\u5bb6", "\u5bf9\u5bb6", "\u4e0a\u5bb6"};
    public Player2[] players = null;
    public byte windCode = 0;
    public boolean autoPlay = false;
    public String hintText = null;
    public String[] pageLines = null;
    public String title = null;
    public int pageNumber = 0;
    public int pageTotal = 0;
    public int cursor = 0;
    public Font font = null;
    private Object paintLock = new Object();

    public TableCanvas() {
        setFullScreenMode(true);
    }

    public final void initLayout() {
        lineHeight = Math.abs(lineHeight);
        baseY = Math.abs(baseY);
        gamelet = Gamelet.instance;
        players = new Player2[]{gamelet.settings, gamelet.aux, gamelet.backup, gamelet.cache};
        image = Gamelet.loadImage("/logo1.png");
    }

    public final TableCanvas initScreen() {
        initLayout();
        font = Font.getFont(0, 0, 0);
        // Number of text lines that fit between the top and bottom bars
        cursor = (getHeight() - (font.getHeight() << 1)) / font.getHeight();
        setState(-1);
        showDisplay((Displayable) this);
        setPendingTask(0);
        firstRun = false;
        return this;
    }

    public final void resetState() {
        clearTimerRunning();
        fadeLevel = 255;
        noticeTicks = 0;
        messageTicks = 0;
        selfScore = null;
        selfName = null;
        rightScore = null;
        rightName = null;
        oppositeScore = null;
        oppositeName = null;
        leftScore = null;
        leftName = null;
        handCards = new byte[0];
        discardCards = new byte[0];
        meldCards = new byte[0];
        cardTableA = new byte[0][];
        cardTableB = new byte[0][];
        cardTableC = new byte[0][];
        cardTableD = new byte[0][];
        resultTitle = null;
        resultText = null;
        resultNote = null;
        fanCount = 0;
        baseScore = 0;
        totalScore = 0;
        winnerName = null;
        loserName = null;
        winType = null;
        canChi = false;
        canPeng = false;
        canGang = false;
        canHu = false;
        canTing = false;
        showGang = false;
        showPeng = false;
        showChi = false;
        showHu = false;
        chiStart = -1;
        chiEnd = -1;
        huStart = -1;
        huEnd = -1;
        gangStart = -1;
        gangEnd = -1;
        pengStart = -1;
        pengEnd = -1;
        setState2(1);
        selectedTile = -1;
        selectedCard = 0;
        statusText = null;
        waitTicks = 0;
        turnIndex = 0;
        chatIndex = 0;
    }

    public final void buildScoreboard() {
        int rowHeight = getFontHeight();
        int visibleRows = (getHeight() - (rowHeight << 1)) / rowHeight;
        // Each player's block takes 9 lines; blank lines pad the rest of a page
        int playersPerPage = visibleRows / 9;
        int padding = visibleRows - 9 * playersPerPage;
        int lineCount = 36;
        if (playersPerPage == 0) {
            padding = 0;
        } else {
            lineCount = 36 + 4 / playersPerPage * padding;
        }
        infoLines = new String[lineCount];
        int index = 0;
        // Dealer's position relative to the local player
        int dealer = (dealerSeat - gamelet.settings.seat + 4) % 4;
        for (int seat = 0; seat < players.length; seat++) {
            infoLines[index++] = "-------------------------------------------";
            if (seat == dealer) {
                infoLines[index++] = seatNames[seat] + "(\u5e84\u5bb6)";
            } else {
                infoLines[index++] = seatNames[seat];
            }
            infoLines[index++] =
                "\u7528\u6237\u53f7:" + players[seat].user
                    + (players[seat].isMale ? "(\u7537)" : "(\u5973)");
            infoLines[index++] = "\u6635    \u79f0:" + players[seat].nickName;
            infoLines[index++] =
                "\u79ef    \u5206:" + players[seat].score + "/" + players[seat].getMaxScore();
            infoLines[index++] = "\u8d22    \u5bcc:" + players[seat].coins;
            infoLines[index++] = null;
            infoLines[index++] = null;
            infoLines[index++] = "\u603b\u5c40\u6570:" + players[seat].count;
            if (players[seat].count == 0) {
                infoLines[index - 3] = "\u65ad\u7ebf\u7387:0%";
                infoLines[index - 2] = "\u5e73\u5747\u5206:0";
            } else {
                infoLines[index - 3] = "\u65ad\u7ebf\u7387:"
                    + players[seat].errorCount * 100 / players[seat].count + "%";
                infoLines[index - 2] = "\u5e73\u5747\u5206:" + (players[seat].score / players[seat].count);
            }
            for (int pad = 0; pad < padding && (seat + 1) % playersPerPage == 0; pad++) {
                infoLines[index++] = "";
            }
        }
    }

    public final void showUserInfo() {
        title = "\u7528\u6237\u4fe1\u606f";
        pageLines = infoLines;
        computePages();
        setState2(6);
        repaint();
    }

    public final void drawMessageList() {
        int rowStep = font.getHeight() + 5;
        int rowsPerPage = (getHeight() - (font.getHeight() << 1)) / rowStep;
        if (getHeight() - (font.getHeight() << 1) - rowStep * rowsPerPage > font.getHeight()) {
            rowsPerPage++;
        }
        int page = chatIndex / rowsPerPage;
        int first = page * rowsPerPage;
        int last = Math.min((page + 1) * rowsPerPage, chatMessages.length);
        int pages = chatMessages.length / rowsPerPage;
        if (chatMessages.length % rowsPerPage > 0) {
            pages++;
        }
        String pageLabel = null;
        if (pages > 1) {
            pageLabel = (page + 1) + "/" + pages;
        }
        drawBottomBar("\u804a\u5929", "\u81ea\u5199", "\u8fd4\u56de", pageLabel);
        int topMargin = Math.min(font.getHeight(), getHeight() - (font.getHeight() << 1)
            - rowsPerPage * rowStep + 5 >> 1);
        int y = font.getHeight() + topMargin;
        for (int line = first; line < last; line++) {
            int color = 0;
            if (line == chatIndex) {
                color = 0xffffff;
            }
            drawText(chatLines[line], 5, y, 20, color);
            y += rowStep;
        }
    }

    public final void drawOutlineRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    public final void fillBox(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public final void drawText(String text, int x, int y, int anchor, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode);
    }
}
