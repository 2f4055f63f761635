/*
 * Runs the whole interface of a four-player mahjong-style client on one full-screen Canvas, with
 * the integer screen state in currentState tying key input, painting, server replies and
 * background jobs together. Keys go from keyPressed/keyReleased into handleKey, which switches on
 * getState() and then changes state, moves a selection or sends a Packet. Server replies enter
 * through handlePacket, which updates hand, meld, seat and player fields and moves the state on;
 * paint then draws whatever that state selects, and during play tableMode picks the table view or
 * one of its overlays. Timed jobs (splash, timeouts, clearing bubbles) run one at a time on a
 * worker thread fed by postTask, while a java.util.Timer drives the 20-second turn countdown
 * through tick. textWidth and every text-wrapping method read the Graphics that paint stores, so
 * they work only once the canvas has been painted at least once.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class TableCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * Static, so every instance shares one value. sendLeave sets it to true and sendSit sets it
     * back to false before their requests are sent.
     */
    public static boolean leavingRoom = false;
    /**
     * Width of one tile cell, and also the horizontal step between neighbouring tiles. The default
     * holds only until handleDealCards measures card.png as nine columns wide, so all table layout
     * depends on that first deal.
     */
    public int cardSpacingX = 9;
    /**
     * Height of one tile cell. handleDealCards replaces the default with a quarter of card.png's
     * height, because that image holds four rows of tiles.
     */
    public int cardHeight = 16;
    /**
     * Key code of the left soft key. It is only ever compared with Math.abs(keyCode), so devices
     * that report negative soft-key codes still match; initLayout stores the absolute value.
     */
    public int leftSoftKey = 22;
    public int rightSoftKey = 21;
    /**
     * Number of splash images logo1..logoN. Task 0 shows each one for about 1.5 seconds, moving
     * the state from -1 to -2 and onwards while no key has been pressed.
     */
    public int logoCount = 1;
    /**
     * Width of one desk cell in the desk grid. It stays zero until drawSeats computes it the first
     * time it loads desk.png.
     */
    public byte deskCellWidth = 0;
    public byte deskCellHeight = 0;
    /**
     * Desks shown per page. It is always even, because drawSeats lays desks out in two columns;
     * the initial 6 is replaced on the first draw.
     */
    public byte desksPerPage = 6;
    /**
     * Number of rows last used by showListPaged. It is recomputed on every list draw, so it
     * describes the list currently on screen.
     */
    public int rowCount = 8;
    /**
     * Vertical gap kept below the hand for the action icon strip. handleDealCards sets it to
     * max(2, half the function image height) + 2, so its value depends on that image.
     */
    public int arrowOffset = 21;
    /**
     * Player information lines for the table's info page. buildPlayerInfo rebuilds them whenever
     * player data arrives, and showUserInfo pages through them.
     */
    public volatile String[] infoLines = null;
    /**
     * Entry count of the main menu. showMainMenu fills mainMenuOptions with the keys handleKey
     * compares and menuLabels with the texts that are drawn.
     */
    public int mainMenuCount = 0;
    public String[] mainMenuOptions = null;
    public String[] menuLabels = null;
    /**
     * Selected ranking board, 1 to 4. It serves as index + 1 into the board titles and as the
     * selected row of the ranking menu, whose row 0 is blank.
     */
    public volatile int scoreTab = 1;
    /**
     * Page of the ranking table now shown. loadRanking resets it and sets the page size and page
     * count next to it.
     */
    public int rankingPage = 0;
    public int rankingPageCount = 0;
    public int rankingPageSize = 0;
    /**
     * Table menu size, keys and labels, built once by drawMenuPanel. selectTableMenuItem depends
     * on the order of the keys.
     */
    public int tableMenuCount = 0;
    public String[] tableMenuOptions = null;
    public String[] tableMenuLabels = null;
    /**
     * Length of the menu drawn last. drawMenu updates it, and handleKey wraps tableMenuIndex with
     * it, so it is only right once that menu has been painted.
     */
    public int menuLength = 4;
    /**
     * Page count of the per-seat meld view. drawSeatDetails recomputes it on every draw, and
     * handleKey wraps meldPage with it.
     */
    public int meldPageCount = 0;
    public int meldPage = 0;
    /**
     * Monitor guarding currentState. The key thread, the packet handler and the worker thread all
     * read and change the state.
     */
    public Object lock = new Object();
    /**
     * Ranking data taken from the last ranking reply. drawRanking and buildRankingLines read it,
     * and a null or empty value shows the no-data page.
     */
    public Dialog dialog = null;
    public int rankingIndex = 0;
    /**
     * Display strings for the notice list, one per element of notices. showNoticeList builds them
     * with read or unread markers appended.
     */
    public String[] entries = null;
    /**
     * Selected notice. onNoticeInfo and markSelectedRead assume it still points at the notice for
     * which the request was made.
     */
    public volatile int entryIndex = 0;
    /**
     * Whether the read/delete/back submenu is open over the notice list. submenuIndex picks one of
     * its three rows.
     */
    public volatile boolean submenuOpen = false;
    public volatile int submenuIndex = 0;
    /**
     * Notice objects, newest unread first. onNoticeList keeps at most ten of them, and saveNotices
     * stores them in the record store named notices.
     */
    public Vector notices = new Vector(32);
    /**
     * Width used for text wrapping and chat bubbles: the screen width less 11 pixels, fixed when
     * the canvas is constructed.
     */
    public int contentWidth = getWidth() - 11;
    /**
     * Average pixel widths of wide, symbol, lowercase, uppercase and digit characters. Each is -1
     * until countTextLines measures them all on its first call.
     */
    public int wideCharWidth = -1;
    public int symbolCharWidth = -1;
    public int lowerCharWidth = -1;
    public int upperCharWidth = -1;
    public int digitCharWidth = -1;
    /**
     * Selected row in the chat phrase list. chatMessages holds the full phrases that are sent, and
     * messageTexts the same phrases cut to fit one screen row.
     */
    public int chatIndex = 0;
    public volatile String[] chatMessages = null;
    public String[] messageTexts = null;
    /**
     * Worker thread that runs posted tasks. It is null before the first postTask and after
     * stopWorker, and run() ends once it is null.
     */
    private Thread worker;
    /**
     * Held by the worker while a task runs, and notified by postTask. waitLock only carries the
     * timed waits inside tasks, so postTask can cut them short.
     */
    private Object taskLock = new Object();
    private Object waitLock = new Object();
    /**
     * Number of consecutive packets with empty raw data. handlePacket shows the server-busy prompt
     * once it goes above three.
     */
    private int nakCount = 0;
    /**
     * Cards-left count at the last draw accepted for the local player. handleTurn drops a draw
     * whose count is not lower, treating it as a repeated message.
     */
    private int lastCardsLeft = 0;
    /**
     * Control packet read by task 6, finishCtrlForm and applyStoredCtrlAction. Its field 2 decides
     * whether the answer goes back to the server, and field 6 which action follows.
     */
    public Packet packet = null;
    /**
     * Form compared with the current screen by task 5, handlePacket and applyStoredCtrlAction to
     * decide whether this canvas should be brought back.
     */
    public Form form = null;
    /**
     * While true, showDisplay ignores every screen switch, so a server control dialog stays
     * visible. A CTRL packet sets it; finishCtrlForm, task 5 and the chat form clear it.
     */
    public static volatile boolean busy = false;
    /**
     * Priority of the command chosen on the control form. Task 6 echoes it to the server as
     * parameter 7.
     */
    public int ctrlAnswer = 0;
    /**
     * Whether countdown ticks count. It is guarded by timerLock, because the Timer thread reads it
     * while key and packet threads set it.
     */
    public boolean timerRunning = false;
    private Object timerLock = new Object();
    /**
     * The single repeating countdown task. It is created on the first startCountdown and reused
     * afterwards.
     */
    private TimerTask countdownTask = null;
    /**
     * Set after a successful chow or pong. The next turn packet for the local player that carries
     * no drawn tile is then skipped once.
     */
    public boolean justClaimed = false;
    public Player soundPlayer = null;
    public Gamelet gamelet = null;
    public Connection connection = new Connection(false, this);
    /**
     * True while paint runs. A paint that finds it already set clears it and draws nothing, and
     * handlePacket clears it after an exception.
     */
    public volatile boolean painting = false;
    /**
     * Re-entry guard for handleKey, so one key is handled fully before the next is looked at.
     */
    public volatile boolean handlingKey = false;
    /**
     * Key code of the last press seen by this canvas. keyReleased acts only when the released key
     * matches it.
     */
    private int pressedKey = 0;
    /**
     * Graphics of the current paint call. Every drawing helper and text measurement uses it, so
     * they fail before the first paint.
     */
    public Graphics graphics = null;
    /**
     * Screen state: negative values for the splash, 0 for the main menu, small values for menus
     * and the table, values from 80 up for waiting screens. It is read through getState and
     * written through setState.
     */
    public volatile int currentState = -1;
    /**
     * Job number that the worker's next runTask call performs. postTask overwrites it, so a task
     * that has not started yet is replaced by a newer one.
     */
    public int taskCode = 0;
    /**
     * Selected row of the main menu. handleKey wraps it within mainMenuCount; configIndex and
     * tableMenuIndex do the same for their menus.
     */
    public volatile int mainMenuIndex = 0;
    public volatile int configIndex = 0;
    public volatile int tableMenuIndex = 0;
    /**
     * Gender highlighted on the gender screen: 1 for male, 0 for female, matching settings.isMale.
     */
    public volatile int genderChoice = 0;
    /**
     * Text field of whichever form is showing: login id, registration password, nickname or chat
     * text. commandAction reads it according to the state.
     */
    public TextField inputField = null;
    private TextField passwordField = null;
    /**
     * Commands shared by the login, registration and nickname forms. commandAction tells them
     * apart by object identity, not by label or priority.
     */
    public Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
    public Command okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
    public Command registerCommand = new Command("\u6ce8\u518c", Command.OK, 1);
    /**
     * Room labels from the last room list, plus one final back entry. handleKey and sendRoomDetail
     * treat that last index specially.
     */
    public String[] roomNames = null;
    /**
     * Occupied seat count of each desk in the current room, derived from each desk's seat string
     * by countNonZeroChars.
     */
    public byte[] deskSeatCounts = null;
    /**
     * Whether the local player sits at a desk. It is guarded by seatedLock and read by handleKey
     * and drawSeats.
     */
    private boolean seated = false;
    /**
     * Round wind from the game start packet. handleDealCards combines it with the seat wind into
     * windLabel, which the table and meld views show.
     */
    public int roundWind = 0;
    public int dealerSeat = 0;
    public String windLabel = null;
    /**
     * Table overlay: IDLE and ACT show the plain table, 3 adds the options menu, 4 the discard
     * pool, 5 all melds, 6 paged text, 7 the chat list. Change it only through setTableMode.
     */
    private volatile int tableMode = 0;
    /**
     * While true, handleKey ignores every key. It starts true, initScreen and the GAMESTART and
     * desk handlers clear it, and a relogon or a full desk sets it.
     */
    public volatile boolean inputLocked = true;
    public int cardsLeft;
    /**
     * Local hand as tile codes. It is sorted after each discard and deal, but a newly drawn tile
     * is appended at the end.
     */
    public byte[] handCards = null;
    public byte[] flowerCards = null;
    /**
     * 1-based position of the selected hand tile, 0 for none. Values run 0..handCards.length, and
     * discardSelected falls back to the last tile.
     */
    public volatile int handCursor = 0;
    /**
     * True while discardSelected runs, so table keys are ignored until the discard has been sent.
     */
    private volatile boolean discarding = false;
    private byte[] discardPile = null;
    /**
     * Local melds, one row per meld: three tiles, or four for a kong. A concealed kong is stored
     * as three 48 codes followed by the tile.
     */
    private byte[][] melds = null;
    /**
     * Chow kinds possible for the last claimable discard: 10, 11 or 12, as returned for the
     * current hand.
     */
    private byte[] chowTypes = null;
    /**
     * Melds of the opposite player, built from ACTION packets in the same row form as melds;
     * previousMelds and nextMelds hold the other two sides.
     */
    private byte[][] oppositeMelds = null;
    private byte[][] previousMelds = null;
    private byte[][] nextMelds = null;
    /**
     * Seat whose turn it is: one of the SEAT_ constants, or -1 for none. It also selects the frame
     * of the turn arrow.
     */
    public byte turnSeat = 0;
    /**
     * Hand index of the first tile of the chow being proposed; pickSecond holds the second. Both
     * are -1 when no chow is being chosen.
     */
    private volatile int pickFirst = -1;
    private volatile int pickSecond = -1;
    /**
     * Hand index of the first tile for chow kind one, filled by handleClaimQuery; it is -1 when
     * that kind is not possible. Kind one needs the two tiles below the discard, kind two one on
     * each side, kind three the two above.
     */
    private volatile int pairOneFirst = -1;
    private volatile int pairOneSecond = -1;
    private volatile int pairTwoFirst = -1;
    private volatile int pairTwoSecond = -1;
    private volatile int pairThreeFirst = -1;
    private volatile int pairThreeSecond = -1;
    /**
     * Actions available right now. ACT mode and the claim icons follow them, and sendAction and
     * discardSelected clear them all.
     */
    private volatile boolean canPong = false;
    private volatile boolean canExposedKong = false;
    private volatile boolean canAddedKong = false;
    private volatile boolean canConcealedKong = false;
    private volatile boolean canWin = false;
    private volatile boolean chowOptionOne = false;
    private volatile boolean chowOptionTwo = false;
    private volatile boolean chowOptionThree = false;
    private volatile boolean canSelfDrawWin = false;
    /**
     * Action code sent with ACTION packets: 1 win on a discard, 2 chow, 3 pong, 41 exposed kong,
     * 42 added kong, 43 concealed kong, 9 self-drawn win, 44 flower replacement.
     */
    private int actionCode = 0;
    /**
     * Tile text that the pending action is about. discarderName names who discarded it, and
     * claimText is the tile string sent as the action detail.
     */
    private String claimTile;
    private String discarderName;
    private String claimText;
    /**
     * Claim icon to show. The tens digit is the seat (1 next, 2 opposite, 3 previous) and the
     * units digit the icon; 0 hides it.
     */
    private int lastClaim;
    /**
     * Seconds counted by the countdown, -1 when stopped. The HUD shows 20 minus it, and tick acts
     * once it passes 19.
     */
    private int elapsed = 0;
    public Image splashImage = null;
    /**
     * Tile sprite sheet, loaded by handleDealCards. The other images are loaded lazily on first
     * use, and table drawing needs the ones loaded there.
     */
    public Image cardImage = null;
    public Image arrowImage = null;
    public Image actionImage = null;
    public Image functionImage = null;
    public Image headImage = null;
    public Image deskImage = null;
    public Image lightImage = null;
    public Image frogImage = null;
    public Image deskHighlightImage = null;
    public Image backgroundTile = null;
    /**
     * Chat bubble text from the previous player; leftChatName holds the sender. Right belongs to
     * the next player and opposite to the player across, as handleChat assigns them.
     */
    private String leftChatText;
    private String leftChatName;
    private String rightChatText;
    private String rightChatName;
    private String oppositeChatText;
    private String oppositeChatName;
    private String selfChatText;
    private String selfChatName;
    /**
     * Name of the previous player while a connection status is shown. handlePlayerStatus sets it,
     * and handleTurn clears it when that player discards.
     */
    private String leftStatusName;
    private String rightStatusName;
    private String oppositeStatusName;
    private int leftStatus;
    private int rightStatus;
    private int oppositeStatus;
    private String leftStatusText;
    private String rightStatusText;
    private String oppositeStatusText;
    /**
     * Result type from the POLICY packet: 1 self-drawn win, 2 win on a discard, 3 hand ended with
     * no winner, 4 disconnect.
     */
    public int resultType = 0;
    public String winnerText = null;
    public String loserText = null;
    public byte[] winningHand = null;
    public byte[] winningMelds = null;
    public byte winningTile = 0;
    public String fanText = null;
    /**
     * Fan rows as name/value pairs. They are paged by fanRowsPerPage rows into fanPageCount pages,
     * and fanPage is the one shown.
     */
    public String[][] fanRows = null;
    public byte fanPage = 0;
    public byte fanPageCount = 1;
    public byte fanRowsPerPage = 0;
    /**
     * Ready states, one character per seat, read through getSeatOrder: '2' ready, '1' waiting for
     * a new player.
     */
    public String seatStates = null;
    /**
     * Seat labels in the same order as players: self, next, opposite, previous.
     */
    public String[] seatNames = {"\u672c\u5bb6", "\u4e0b\u5bb6", "\u5bf9\u5bb6", "\u4e0a\u5bb6"};
    /**
     * Local, next, opposite and previous players, in the order every four-seat view indexes them.
     */
    public Player2[] players = null;
    /**
     * Profile style captured on entering settings; savedIsMale and savedNickname capture the rest,
     * so leaving can tell whether anything changed.
     */
    public byte savedStyle = 0;
    public boolean savedIsMale = false;
    public String savedNickname = null;
    /**
     * Lines of the paged text screens. title, currentPage, pageTotal and linesPerPage go with
     * them, and layoutPages recomputes the page fields.
     */
    public String[] displayLines = null;
    public String title = null;
    public int currentPage = 0;
    public int pageTotal = 0;
    public int linesPerPage = 0;
    public Font font = null;
    private Object seatedLock = new Object();

    /**
     * Full screen mode, because the canvas draws its own title and soft-key bars.
     */
    public TableCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Stores absolute soft-key codes, binds players to the shared Gamelet and loads the first
     * splash image. It must run before any painting.
     */
    public final void initLayout() {
        leftSoftKey = Math.abs(leftSoftKey);
        rightSoftKey = Math.abs(rightSoftKey);
        gamelet = Gamelet.instance;
        // This order matches seatNames and every four-seat view in this class.
        players = new Player2[]{gamelet.settings, gamelet.nextPlayer, gamelet.oppositePlayer, gamelet.previousPlayer};
        splashImage = Gamelet.loadImage("/logo1.png");
    }

    /**
     * Startup sequence: layout and font first, since line counts need the font. Then the splash
     * state, this canvas on screen, and task 0 to step through the logos; keys are accepted only
     * after that.
     */
    public final TableCanvas initScreen() {
        initLayout();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Number of text lines that fit between the top and bottom bars
        linesPerPage = (getHeight() - (font.getHeight() << 1)) / font.getHeight();
        setState(-1);
        showDisplay(this);
        // Task 0 runs on the worker, so the splash timing never blocks the caller.
        postTask(0);
        inputLocked = false;
        return this;
    }

    /**
     * Clears every per-hand value before a new deal: bubbles, tiles, melds, statuses, action flags
     * and chow indexes. The countdown is stopped first so no tick acts on stale data.
     */
    public final void resetHand() {
        clearTimerRunning();
        // 255 is above any count the deal sets (at most 91), so the first draw of a hand is never
        // taken as a repeat.
        lastCardsLeft = 255;
        lastClaim = 0;
        actionCode = 0;
        leftChatName = null;
        leftChatText = null;
        rightChatName = null;
        rightChatText = null;
        oppositeChatName = null;
        oppositeChatText = null;
        selfChatName = null;
        selfChatText = null;
        handCards = new byte[0];
        flowerCards = new byte[0];
        discardPile = new byte[0];
        melds = new byte[0][];
        oppositeMelds = new byte[0][];
        previousMelds = new byte[0][];
        nextMelds = new byte[0][];
        leftStatusName = null;
        rightStatusName = null;
        oppositeStatusName = null;
        leftStatus = 0;
        rightStatus = 0;
        oppositeStatus = 0;
        leftStatusText = null;
        rightStatusText = null;
        oppositeStatusText = null;
        canPong = false;
        canExposedKong = false;
        canAddedKong = false;
        canConcealedKong = false;
        canWin = false;
        chowOptionThree = false;
        chowOptionTwo = false;
        chowOptionOne = false;
        canSelfDrawWin = false;
        pickFirst = -1;
        pickSecond = -1;
        pairThreeFirst = -1;
        pairThreeSecond = -1;
        pairTwoFirst = -1;
        pairTwoSecond = -1;
        pairOneFirst = -1;
        pairOneSecond = -1;
        setTableMode(IDLE);
        // -1 hides the turn arrow until the deal names the first player.
        turnSeat = -1;
        handCursor = 0;
        claimTile = null;
        tableMenuIndex = 0;
        meldPage = 0;
        chatIndex = 0;
    }

    /**
     * Builds nine lines for each of the four players and pads pages with blank lines, so each page
     * starts with a new player block.
     */
    public final void buildPlayerInfo() {
        int rowHeight = fontHeight();
        int visibleRows = (getHeight() - (rowHeight << 1)) / rowHeight;
        // Each player's block takes 9 lines; blank lines pad the rest of a page
        int playersPerPage = visibleRows / 9;
        // Example: 20 visible rows fit two players per page with 2 rows to spare. lineCount is
        // then 36 + 4/2*2 = 40, with two blank lines after seats 1 and 3.
        int padding = visibleRows - 9 * playersPerPage;
        int lineCount = 36;
        // With fewer than nine rows no padding is added. The pad loop then stops on pad < 0 before
        // it evaluates the modulo, so it never divides by zero.
        if (playersPerPage == 0) {
            padding = 0;
        } else {
            lineCount = 36 + 4 / playersPerPage * padding;
        }
        infoLines = new String[lineCount];
        int index = 0;
        // Dealer's position relative to the local player
        int dealer = (dealerSeat - gamelet.settings.seatNumber + 4) % 4;
        for (int seat = 0; seat < players.length; seat++) {
            infoLines[index++] = "-------------------------------------------";
            if (seat == dealer) {
                infoLines[index++] = seatNames[seat] + "(\u5e84\u5bb6)";
            } else {
                infoLines[index++] = seatNames[seat];
            }
            infoLines[index++] =
                "\u7528\u6237\u53f7:" + players[seat].userId
                    + (players[seat].isMale ? "(\u7537)" : "(\u5973)");
            infoLines[index++] = "\u6635    \u79f0:" + players[seat].nickname;
            infoLines[index++] =
                "\u79ef    \u5206:" + players[seat].score + "/" + players[seat].getMaxScore();
            infoLines[index++] = "\u8d22    \u5bcc:" + players[seat].wealth;
            // Two placeholders, filled once gamesPlayed is known. After the next line, index-3 and
            // index-2 point back at them.
            infoLines[index++] = null;
            infoLines[index++] = null;
            infoLines[index++] = "\u603b\u5c40\u6570:" + players[seat].gamesPlayed;
            // No games played would divide by zero, so fixed zero values are shown instead.
            if (players[seat].gamesPlayed == 0) {
                infoLines[index - 3] = "\u65ad\u7ebf\u7387:0%";
                infoLines[index - 2] = "\u5e73\u5747\u5206:0";
            } else {
                infoLines[index - 3] = "\u65ad\u7ebf\u7387:"
                    + players[seat].disconnects * 100 / players[seat].gamesPlayed + "%";
                infoLines[index - 2] = "\u5e73\u5747\u5206:" + (players[seat].score / players[seat].gamesPlayed);
            }
            // Blank lines follow only every playersPerPage-th player, for example after seats 1
            // and 3 with two players per page.
            for (int pad = 0; pad < padding && (seat + 1) % playersPerPage == 0; pad++) {
                infoLines[index++] = "";
            }
        }
    }

    /**
     * Shows the prebuilt info lines as a paged overlay in table mode 6. Up and down page through
     * them.
     */
    public final void showUserInfo() {
        title = "\u7528\u6237\u4fe1\u606f";
        displayLines = infoLines;
        layoutPages();
        setTableMode(6);
        repaint();
    }

    /**
     * Draws one page of chat phrases with rows spaced one font height plus 5 apart; the selected
     * phrase is drawn in white. chatMessages must already be built.
     */
    public final void drawMessageList() {
        int rowStep = font.getHeight() + 5;
        int rowsPerPage = (getHeight() - (font.getHeight() << 1)) / rowStep;
        // A leftover taller than one font height adds one more row, because the last row needs no
        // trailing gap.
        if (getHeight() - (font.getHeight() << 1) - rowStep * rowsPerPage > font.getHeight()) {
            rowsPerPage++;
        }
        // Page holding the selection: with 8 rows per page, chatIndex 10 is on page 1, rows 8..15.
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
        // Top margin centres the rows in the leftover space, capped at one font height.
        int topMargin = Math.min(font.getHeight(), getHeight() - (font.getHeight() << 1)
            - rowsPerPage * rowStep + 5 >> 1);
        int y = font.getHeight() + topMargin;
        for (int line = first; line < last; line++) {
            int color = 0;
            if (line == chatIndex) {
                color = 0xffffff;
            }
            // Draws messageTexts rather than chatMessages, so long phrases appear cut with an
            // ellipsis.
            drawText(messageTexts[line], 5, y, Graphics.TOP | Graphics.LEFT, color);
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

    // 只处理本画面收到过按下的键：表单命令的软键松开时不再处理一次
    public final void keyPressed(int keyCode) {
        pressedKey = keyCode;
    }

    /**
     * A release runs handleKey only if this canvas saw the matching press. pressedKey is cleared
     * first, so a repeated release does nothing.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == pressedKey) {
            pressedKey = 0;
            handleKey(keyCode);
        }
    }


    // 按键分发：按当前界面状态处理方向键、数字键和左右软键
    public final void handleKey(int keyCode) {
        // Keys arriving while another is being handled, or while input is locked, are dropped, not
        // queued.
        if (!handlingKey && !inputLocked) {
            handlingKey = true;
            // 99999 matches no game action, so soft keys, which skip getGameAction, can never be
            // read as FIRE or arrows.
            int gameAction = 99999;
            if (Math.abs(keyCode) != leftSoftKey && Math.abs(keyCode) != rightSoftKey) {
                try {
                    // getGameAction throws IllegalArgumentException for codes that are not valid
                    // key codes; the sentinel then stays in place.
                    gameAction = getGameAction(keyCode);
                } catch (Throwable e) {}
            }
            // Soft keys may be reported negative, so every key comparison below uses the absolute
            // value.
            int key = Math.abs(keyCode);
            switch (getState()) {
                // Paged text screens: up and down turn pages with wrap-around, and right or #
                // leaves to the screen that opened the text.
                case -100:
                case 5:
                case 6:
                case 7:
                case 31:
                case 34:
                case 36:
                case 37:
                case 40:
                    // The nested tests read inside out: the innermost branch is right or #, the
                    // code after the middle block is down, and the code after the outer block is
                    // up.
                    if (gameAction != Canvas.UP && key != Canvas.KEY_NUM2) {
                        if (gameAction != Canvas.DOWN && key != Canvas.KEY_NUM8) {
                            if (key != rightSoftKey && key != Canvas.KEY_POUND) {
                                break;
                            }
                            displayLines = null;
                            title = null;
                            if (getState() == 31) {
                                setState(8);
                                break;
                            }
                            if (getState() == 5) {
                                setState(1);
                                break;
                            }
                            if (getState() == 34) {
                                setState(33);
                                break;
                            }
                            if (getState() == 37) {
                                setState(35);
                                break;
                            }
                            // Leaving a notice's content marks it read and returns to the notice
                            // list.
                            if (getState() == 36) {
                                markSelectedRead();
                                break;
                            }
                            // Back from the error screen ends the application.
                            if (getState() == -100) {
                                Gamelet.shutdown();
                                break;
                            }
                            setState(0);
                            break;
                        }
                        // Wraps to the first page: with 3 pages, page 2 goes to 0.
                        currentPage = (currentPage + 1) % pageTotal;
                        repaint();
                        break;
                    }
                    // Adding pageTotal before subtracting keeps the result non-negative.
                    currentPage = (currentPage + pageTotal - 1) % pageTotal;
                    repaint();
                    break;
                // Any key skips the splash and opens the main menu at once.
                case -3:
                case -2:
                case -1:
                    endSplash();
                    break;
                // Main menu: arrows move with wrap-around, FIRE, left or * opens the selected
                // item, and right or # quits.
                case 0:
                    if (gameAction != Canvas.UP && key != Canvas.KEY_NUM2) {
                        if (gameAction != Canvas.DOWN && key != Canvas.KEY_NUM8) {
                            if (gameAction != Canvas.FIRE && key != leftSoftKey && key != Canvas.KEY_STAR) {
                                if (key != rightSoftKey && key != Canvas.KEY_POUND) {
                                    break;
                                }
                                Gamelet.shutdown();
                                break;
                            }
                            // An index outside the menu yields the empty key, which matches none
                            // of the tests below.
                            String item = "";
                            if (mainMenuIndex >= 0 && mainMenuIndex < mainMenuCount) {
                                item = mainMenuOptions[mainMenuIndex];
                            }
                            if (item.equals("start")) {
                                showLoginForm();
                                break;
                            }
                            if (item.equals("register")) {
                                showRegisterForm();
                                break;
                            }
                            if (item.equals("conf")) {
                                // Snapshot the current profile, so leaving settings can tell
                                // whether an update must be sent.
                                if (isAvailable()) {
                                    savedStyle = gamelet.headIndex;
                                    savedIsMale = gamelet.settings.isMale;
                                    savedNickname = gamelet.settings.nickname;
                                    setState(1);
                                }
                                break;
                            }
                            if (item.equals("music")) {
                                gamelet.setSoundOn(!gamelet.soundOn);
                                repaint();
                                break;
                            }
                            if (item.equals("notice")) {
                                // State 96 shows a waiting text while the worker sends the notice
                                // list request.
                                if (isAvailable()) {
                                    setState(96);
                                    postTask(11);
                                }
                                break;
                            }
                            if (item.equals("highScore")) {
                                if (isAvailable()) {
                                    setState(32);
                                }
                                break;
                            }
                            if (item.equals("help")) {
                                showHelp();
                                break;
                            }
                            if (item.equals("about")) {
                                showAbout();
                            }
                            break;
                        }
                        mainMenuIndex = (mainMenuIndex + 1) % mainMenuCount;
                        repaint();
                        break;
                    }
                    mainMenuIndex = (mainMenuIndex + mainMenuCount - 1) % mainMenuCount;
                    repaint();
                    break;
                // Profile menu with four rows: nickname, gender, head picture and personal
                // information.
                case 1:
                    if (gameAction != Canvas.UP && key != Canvas.KEY_NUM2) {
                        if (gameAction != Canvas.DOWN && key != Canvas.KEY_NUM8) {
                            if (gameAction != Canvas.FIRE && key != leftSoftKey && key != Canvas.KEY_STAR) {
                                if (key != rightSoftKey && key != Canvas.KEY_POUND) {
                                    break;
                                }
                                // 设置有改动时先应用再保存
                                if (gamelet.settings.style != savedStyle || !gamelet.settings.nickname.equals(savedNickname) || gamelet.settings.isMale != savedIsMale) {
                                    // Send the new profile to the server, then save it locally.
                                    sendUpdate();
                                    Gamelet.saveConfig();
                                }
                                setState(0);
                                break;
                            }
                            if (configIndex == 0) {
                                showNicknameForm();
                                break;
                            }
                            if (configIndex == 1) {
                                // Preselects the stored gender on the gender screen.
                                genderChoice = gamelet.settings.isMale ? 1 : 0;
                                setState(3);
                                break;
                            }
                            if (configIndex == 2) {
                                // The preview starts from the stored style; cancelling restores it
                                // and confirming copies it back.
                                gamelet.headIndex = (byte) gamelet.settings.style;
                                setState(4);
                                repaint();
                                break;
                            }
                            if (configIndex == 3) {
                                showPersonalInfo();
                            }
                            break;
                        }
                        configIndex = (configIndex + 1) % 4;
                        repaint();
                        break;
                    }
                    // +3 mod 4 steps one row up, so row 0 goes to row 3.
                    configIndex = (configIndex + 3) % 4;
                    repaint();
                    break;
                // Two-choice gender screen: any vertical key toggles, confirm stores the choice,
                // right or # cancels.
                case 3:
                    if (key != leftSoftKey && key != Canvas.KEY_STAR && gameAction != Canvas.FIRE) {
                        if (key != rightSoftKey && key != Canvas.KEY_POUND) {
                            if (gameAction != Canvas.UP && key != Canvas.KEY_NUM2 && gameAction != Canvas.DOWN && key != Canvas.KEY_NUM8) {
                                break;
                            }
                            genderChoice = (genderChoice + 1) % 2;
                            repaint();
                            break;
                        }
                        setState(1);
                        break;
                    }
                    // genderChoice 1 means male.
                    gamelet.settings.isMale = genderChoice == 1;
                    setState(1);
                    break;
                case 4:
                    // 0..7 排成两行，每行四个
                    if (key != leftSoftKey && key != Canvas.KEY_STAR && gameAction != Canvas.FIRE) {
                        if (key != rightSoftKey && key != Canvas.KEY_POUND) {
                            if (gameAction != Canvas.UP && key != Canvas.KEY_NUM2) {
                                if (gameAction != Canvas.DOWN && key != Canvas.KEY_NUM8) {
                                    if (gameAction != Canvas.LEFT && key != Canvas.KEY_NUM4) {
                                        // Right stops at the last picture, 7; nothing in this grid
                                        // wraps.
                                        if (gameAction != Canvas.RIGHT && key != Canvas.KEY_NUM6 || gamelet.headIndex >= 7) {
                                            break;
                                        }
                                        gamelet.headIndex++;
                                        repaint();
                                        break;
                                    }
                                    // Left stops at picture 0.
                                    if (gamelet.headIndex > 0) {
                                        gamelet.headIndex--;
                                        repaint();
                                    }
                                    break;
                                }
                                // Down works only from the top row: picture 2 becomes 6.
                                if (gamelet.headIndex <= 3) {
                                    gamelet.headIndex += 4;
                                    repaint();
                                }
                                break;
                            }
                            // Up works only from the bottom row: picture 5 becomes 1.
                            if (gamelet.headIndex >= 4) {
                                gamelet.headIndex -= 4;
                                repaint();
                            }
                            break;
                        }
                        // Cancel restores the preview from the stored style before returning to
                        // the profile menu.
                        gamelet.headIndex = (byte) gamelet.settings.style;
                        setState(1);
                        break;
                    }
                    // Confirm stores the previewed picture in the profile; it is sent to the
                    // server when settings are left.
                    gamelet.settings.style = gamelet.headIndex;
                    setState(1);
                    break;
                // Room list: arrows wrap through the rooms and the back entry, confirm enters the
                // room or goes back, right asks for room details.
                case 8:
                    if (key != leftSoftKey && key != Canvas.KEY_STAR && gameAction != Canvas.FIRE) {
                        if (key != rightSoftKey && key != Canvas.KEY_POUND) {
                            if (gameAction != Canvas.UP && key != Canvas.KEY_NUM2) {
                                if (gameAction != Canvas.DOWN && key != Canvas.KEY_NUM8) {
                                    break;
                                }
                                gamelet.settings.roomIndex = (gamelet.settings.roomIndex + 1) % roomNames.length;
                                repaint();
                                break;
                            }
                            gamelet.settings.roomIndex = (gamelet.settings.roomIndex + roomNames.length - 1) % roomNames.length;
                            repaint();
                            break;
                        }
                        sendRoomDetail();
                        break;
                    }
                    // The last entry is the back item added by handleRoomList, not a room.
                    if (gamelet.settings.roomIndex == roomNames.length - 1) {
                        returnToMainMenu();
                        break;
                    }
                    sendEnter();
                    break;
                // Desk grid. While standing, arrows move the selection, confirm sits and right
                // leaves the room; while seated, only left or * (stand up) does anything.
                case 9:
                    // 两列网格：上下移动两格，左右移动一格
                    if (!isSeated() && (key == rightSoftKey || key == Canvas.KEY_POUND)) {
                        sendLeave();
                        break;
                    }
                    if (!isSeated() && (key == leftSoftKey || key == Canvas.KEY_STAR || gameAction == Canvas.FIRE)) {
                        sendSit();
                        break;
                    }
                    if (isSeated() && (key == leftSoftKey || key == Canvas.KEY_STAR)) {
                        sendUp();
                        break;
                    }
                    if (!isSeated() && (gameAction == Canvas.UP || key == Canvas.KEY_NUM2)) {
                        // Up moves two desks back, staying in the same column, and stops at the
                        // top row.
                        if (gamelet.settings.deskIndex >= 2) {
                            gamelet.settings.deskIndex -= 2;
                            repaint();
                        }
                        break;
                    }
                    if (!isSeated() && (gameAction == Canvas.DOWN || key == Canvas.KEY_NUM8)) {
                        // Down moves two desks on, unless that would pass the last desk.
                        if (gamelet.settings.deskIndex < deskSeatCounts.length - 2) {
                            gamelet.settings.deskIndex += 2;
                            repaint();
                        }
                        break;
                    }
                    if (!isSeated() && (gameAction == Canvas.LEFT || key == Canvas.KEY_NUM4)) {
                        // Left and right wrap over the whole list: left from desk 0 goes to the
                        // last desk, and right from the last desk to desk 0.
                        if (gamelet.settings.deskIndex >= 1) {
                            gamelet.settings.deskIndex--;
                        } else {
                            gamelet.settings.deskIndex = deskSeatCounts.length - 1;
                        }
                        repaint();
                        break;
                    }
                    if (!isSeated() && (gameAction == Canvas.RIGHT || key == Canvas.KEY_NUM6)) {
                        if (gamelet.settings.deskIndex < deskSeatCounts.length - 1) {
                            gamelet.settings.deskIndex++;
                        } else {
                            gamelet.settings.deskIndex = 0;
                        }
                        repaint();
                    }
                    break;
                // Table keys: 1 chow, 2 pong, 3 kong, 4 win, arrows move, FIRE acts on the current
                // overlay, left soft key opens or confirms, right soft key discards or passes.
                case 10:
                case 11:
                    {
                        // Keys are dropped while a discard is being sent.
                        if (discarding) {
                            break;
                        }
                        // 数字键 1..4 对应各类声明，其余为选牌与菜单操作
                        if (!chowOptionThree && !chowOptionTwo && !chowOptionOne || key != Canvas.KEY_NUM1) {
                            // Pong: two copies of the claimed tile leave the hand and a three-tile
                            // meld is added; the third tile is the discard itself.
                            if (canPong && key == Canvas.KEY_NUM2) {
                                if (canPong) {
                                    actionCode = 3;
                                    claimText = new StringBuffer().append(claimTile).append(claimTile).append(claimTile).toString();
                                    handCards = CardCipher.removeCard(handCards, CardCipher.parseCard(claimTile));
                                    handCards = CardCipher.removeCard(handCards, CardCipher.parseCard(claimTile));
                                    melds = CardCipher.addRow(melds, CardCipher.parseCards(claimText));
                                    sendAction(claimText, 1);
                                }
                                break;
                            }
                            // Key 3 with any kong option skips this block and reaches the kong
                            // code after it.
                            if (!canExposedKong && !canConcealedKong && !canAddedKong || key != Canvas.KEY_NUM3) {
                                // Key 4 with a win option skips to the win code after this block.
                                if (!canWin && !canSelfDrawWin || key != Canvas.KEY_NUM4) {
                                    // Right soft key or # goes to the pass/discard switch after
                                    // this block.
                                    if (key != rightSoftKey && key != Canvas.KEY_POUND) {
                                        // Left soft key or * goes to the menu switch after this
                                        // block.
                                        if (key != leftSoftKey && key != Canvas.KEY_STAR) {
                                            if (gameAction == Canvas.FIRE) {
                                                // FIRE discards only when the table is idle, it is
                                                // the local turn and a tile is selected.
                                                if (tableMode == IDLE && turnSeat == SEAT_SELF && handCursor != 0) {
                                                    discardSelected();
                                                    break;
                                                }
                                                if (tableMode == 3) {
                                                    selectTableMenuItem();
                                                    break;
                                                }
                                                if (tableMode == 7) {
                                                    // FIRE in the chat list sends the selected phrase in
                                                    // full.
                                                    sendChatText(chatMessages[chatIndex]);
                                                }
                                                break;
                                            }
                                            // Left: without a chow choice the cursor moves through
                                            // 0..length with wrap-around, 0 meaning no tile. With
                                            // a choice it cycles through the available chow kinds
                                            // instead.
                                            if (tableMode <= 2 && (gameAction == Canvas.LEFT || key == Canvas.KEY_NUM4)) {
                                                if (!chowOptionThree && !chowOptionTwo && !chowOptionOne) {
                                                    // Example: with 14 tiles, cursor 0 goes to 14, the
                                                    // last tile.
                                                    handCursor--;
                                                    if (handCursor < 0) {
                                                        handCursor = handCards.length;
                                                    }
                                                } else if (pickFirst == pairThreeFirst) {
                                                    if (chowOptionOne) {
                                                        pickFirst = pairOneFirst;
                                                        pickSecond = pairOneSecond;
                                                    } else if (chowOptionTwo) {
                                                        pickFirst = pairTwoFirst;
                                                        pickSecond = pairTwoSecond;
                                                    }
                                                } else if (pickFirst == pairTwoFirst) {
                                                    if (chowOptionThree) {
                                                        pickFirst = pairThreeFirst;
                                                        pickSecond = pairThreeSecond;
                                                    } else if (chowOptionOne) {
                                                        pickFirst = pairOneFirst;
                                                        pickSecond = pairOneSecond;
                                                    }
                                                } else if (pickFirst == pairOneFirst) {
                                                    if (chowOptionTwo) {
                                                        pickFirst = pairTwoFirst;
                                                        pickSecond = pairTwoSecond;
                                                    } else if (chowOptionThree) {
                                                        pickFirst = pairThreeFirst;
                                                        pickSecond = pairThreeSecond;
                                                    }
                                                }
                                                repaint();
                                                break;
                                            }
                                            // Right mirrors left: a cursor past the last tile
                                            // returns to 0, and chow kinds cycle three, two, one.
                                            if (tableMode <= 2 && (gameAction == Canvas.RIGHT || key == Canvas.KEY_NUM6)) {
                                                if (!chowOptionThree && !chowOptionTwo && !chowOptionOne) {
                                                    handCursor++;
                                                    if (handCursor > handCards.length) {
                                                        handCursor = 0;
                                                    }
                                                } else if (pickFirst == pairThreeFirst) {
                                                    if (chowOptionTwo) {
                                                        pickFirst = pairTwoFirst;
                                                        pickSecond = pairTwoSecond;
                                                    } else if (chowOptionOne) {
                                                        pickFirst = pairOneFirst;
                                                        pickSecond = pairOneSecond;
                                                    }
                                                } else if (pickFirst == pairTwoFirst) {
                                                    if (chowOptionOne) {
                                                        pickFirst = pairOneFirst;
                                                        pickSecond = pairOneSecond;
                                                    } else if (chowOptionThree) {
                                                        pickFirst = pairThreeFirst;
                                                        pickSecond = pairThreeSecond;
                                                    }
                                                } else if (pickFirst == pairOneFirst) {
                                                    if (chowOptionThree) {
                                                        pickFirst = pairThreeFirst;
                                                        pickSecond = pairThreeSecond;
                                                    } else if (chowOptionTwo) {
                                                        pickFirst = pairTwoFirst;
                                                        pickSecond = pairTwoSecond;
                                                    }
                                                }
                                                repaint();
                                                break;
                                            }
                                            // Up and down act per overlay: menu row, meld page,
                                            // text page or chat phrase, each wrapping around.
                                            if (gameAction != Canvas.DOWN && key != Canvas.KEY_NUM8) {
                                                if (gameAction != Canvas.UP && key != Canvas.KEY_NUM2) {
                                                    break;
                                                }
                                                if (tableMode == 3) {
                                                    // Adding menuLength - 1 steps back one row without
                                                    // going negative.
                                                    tableMenuIndex = (byte) ((tableMenuIndex + menuLength - 1) % menuLength);
                                                    repaint();
                                                    break;
                                                }
                                                if (tableMode == 5) {
                                                    meldPage = (meldPage + meldPageCount - 1) % meldPageCount;
                                                    repaint();
                                                    break;
                                                }
                                                if (tableMode == 6) {
                                                    currentPage = (currentPage + pageTotal - 1) % pageTotal;
                                                    repaint();
                                                    break;
                                                }
                                                if (tableMode == 7) {
                                                    chatIndex = (chatIndex + chatMessages.length - 1) % chatMessages.length;
                                                    repaint();
                                                }
                                                break;
                                            }
                                            if (tableMode == 3) {
                                                tableMenuIndex = (byte) ((tableMenuIndex + 1) % menuLength);
                                                repaint();
                                                break;
                                            }
                                            if (tableMode == 5) {
                                                meldPage = (meldPage + 1) % meldPageCount;
                                                repaint();
                                                break;
                                            }
                                            if (tableMode == 6) {
                                                currentPage = (currentPage + 1) % pageTotal;
                                                repaint();
                                                break;
                                            }
                                            if (tableMode == 7) {
                                                chatIndex = (chatIndex + 1) % chatMessages.length;
                                                repaint();
                                            }
                                            break;
                                        }
                                        // Left soft key: open the table menu, confirm a menu item,
                                        // or in the chat list open the custom message form.
                                        switch (tableMode) {
                                            case IDLE:
                                                setTableMode(3);
                                                repaint();
                                                break;
                                            case 3:
                                                selectTableMenuItem();
                                                break;
                                            case 7:
                                                // Cleared so that showDisplay does not ignore the
                                                // switch to the chat form.
                                                busy = false;
                                                showCustomMessageForm();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // Right soft key: discard the selected tile, pass on a claim,
                                    // or close an overlay.
                                    switch (tableMode) {
                                        case IDLE:
                                            if (turnSeat == SEAT_SELF && handCursor != 0) {
                                                discardSelected();
                                            }
                                            break;
                                        case ACT:
                                            // Without own-draw options this is a claim on someone
                                            // else's discard, so it is passed.
                                            if (!canConcealedKong && !canAddedKong && !canSelfDrawWin) {
                                                sendAction(null, 0);
                                                break;
                                            }
                                            // Declining a concealed kong, added kong or self-drawn
                                            // win still leaves the local player to discard, so the
                                            // countdown restarts from -1 in state 11.
                                            setState(11);
                                            turnSeat = SEAT_SELF;
                                            elapsed = -1;
                                            canConcealedKong = false;
                                            canAddedKong = false;
                                            canSelfDrawWin = false;
                                            setTableMode(IDLE);
                                            startCountdown();
                                            repaint();
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                            // Closing an overlay returns to ACT while any action
                                            // is still open, otherwise to IDLE.
                                            if (!chowOptionThree && !chowOptionTwo && !chowOptionOne && !canPong && !canExposedKong && !canConcealedKong && !canAddedKong && !canWin && !canSelfDrawWin) {
                                                setTableMode(IDLE);
                                            } else {
                                                setTableMode(ACT);
                                            }
                                            // Brings the canvas back in case a form had replaced
                                            // it.
                                            showDisplay(this);
                                            repaint();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // Key 4: a win on the discard is checked before a self-drawn win.
                                if (canWin) {
                                    actionCode = 1;
                                    sendAction(claimText, 1);
                                    break;
                                }
                                if (canSelfDrawWin) {
                                    actionCode = 9;
                                    sendAction(claimText, 1);
                                }
                                break;
                            }
                            if (!canExposedKong && !canConcealedKong && !canAddedKong) {
                                break;
                            }
                            // A kong always uses claimTile, which handleClaimQuery, handleTurn or
                            // handleDealCards set to the tile concerned.
                            byte tile = CardCipher.parseCard(claimTile);
                            claimText = new StringBuffer().append(claimTile).append(claimTile).append(claimTile).append(claimTile).toString();
                            byte[] meld = CardCipher.parseCards(claimText);
                            // An exposed kong takes three hand tiles plus the discard; a concealed
                            // kong takes all four from the hand; an added kong takes one tile and
                            // extends an existing meld.
                            if (canExposedKong) {
                                actionCode = 41;
                                handCards = CardCipher.removeCard(handCards, tile);
                                handCards = CardCipher.removeCard(handCards, tile);
                                handCards = CardCipher.removeCard(handCards, tile);
                                melds = CardCipher.addRow(melds, meld);
                            } else if (canConcealedKong) {
                                actionCode = 43;
                                handCards = CardCipher.removeCard(handCards, tile);
                                handCards = CardCipher.removeCard(handCards, tile);
                                handCards = CardCipher.removeCard(handCards, tile);
                                handCards = CardCipher.removeCard(handCards, tile);
                                // Concealed kong row: three 48 codes, then the tile, the same form
                                // handleClaimAction builds for other players.
                                byte[] hiddenMeld = {48, 48, 48, tile};
                                melds = CardCipher.addRow(melds, hiddenMeld);
                            } else if (canAddedKong) {
                                actionCode = 42;
                                handCards = CardCipher.removeCard(handCards, tile);
                                melds = CardCipher.extendMeld(melds, tile);
                            }
                            sendAction(claimText, 1);
                            break;
                        }
                        // A chow needs both picked tiles; otherwise key 1 does nothing.
                        if (!chowOptionThree && !chowOptionTwo && !chowOptionOne || pickFirst == -1 || pickSecond == -1) {
                            break;
                        }
                        actionCode = 2;
                        // The tiles are read before removal, because removing one shifts the
                        // indexes of the others.
                        byte first = handCards[pickFirst];
                        byte second = handCards[pickSecond];
                        // claimText is the discard followed by the two hand tiles. The meld is
                        // sorted for display, so codes 25, 23, 24 become 23, 24, 25.
                        claimText = new StringBuffer().append(claimTile).append(CardCipher.cardToString(first)).append(CardCipher.cardToString(second)).toString();
                        byte[] meld = CardCipher.parseCards(claimText);
                        CardCipher.sort(meld);
                        handCards = CardCipher.removeCard(handCards, first);
                        handCards = CardCipher.removeCard(handCards, second);
                        melds = CardCipher.addRow(melds, meld);
                        sendAction(claimText, 1);
                        break;
                    }
                // Result screen: up and down page through the fan list, and left or * goes on to
                // the round scores.
                case 12:
                    if (gameAction != Canvas.UP && key != Canvas.KEY_NUM2) {
                        if (gameAction != Canvas.DOWN && key != Canvas.KEY_NUM8) {
                            if (key != leftSoftKey && key != Canvas.KEY_STAR) {
                                break;
                            }
                            showRoundScores();
                            break;
                        }
                        fanPage = (byte) ((fanPage + 1) % fanPageCount);
                        repaint();
                        break;
                    }
                    fanPage = (byte) ((fanPage + fanPageCount - 1) % fanPageCount);
                    repaint();
                    break;
                // Round scores: left or * gets ready for the next hand, and right or # stands up
                // from the desk.
                case 13:
                    if (key != rightSoftKey && key != Canvas.KEY_POUND) {
                        if (key != leftSoftKey && key != Canvas.KEY_STAR) {
                            break;
                        }
                        sendReady();
                        break;
                    }
                    sendUp();
                    break;
                case 32:
                    // 高分榜共四页，循环切换
                    if (gameAction != Canvas.UP && key != Canvas.KEY_NUM2) {
                        if (gameAction != Canvas.DOWN && key != Canvas.KEY_NUM8) {
                            if (gameAction != Canvas.FIRE && key != leftSoftKey && key != Canvas.KEY_STAR) {
                                if (key != rightSoftKey && key != Canvas.KEY_POUND) {
                                    break;
                                }
                                setState(0);
                                break;
                            }
                            // The ranking request is posted to the worker rather than sent from
                            // the key thread.
                            postTask(10);
                            break;
                        }
                        // Boards cycle 1 to 4, with wrap-around both ways.
                        scoreTab++;
                        if (scoreTab == 5) {
                            scoreTab = 1;
                        }
                        repaint();
                        break;
                    }
                    scoreTab--;
                    if (scoreTab == 0) {
                        scoreTab = 4;
                    }
                    repaint();
                    break;
                // Ranking table: right goes back to the board menu, left shows details when data
                // exists, and arrows turn pages.
                case 33:
                    if (key != rightSoftKey && key != Canvas.KEY_POUND) {
                        if (key != leftSoftKey && key != Canvas.KEY_STAR) {
                            if (gameAction != Canvas.UP && key != Canvas.KEY_NUM2) {
                                if (gameAction != Canvas.DOWN && key != Canvas.KEY_NUM8) {
                                    break;
                                }
                                rankingPage = (rankingPage + 1) % rankingPageCount;
                                repaint();
                                break;
                            }
                            rankingPage = (rankingPage + rankingPageCount - 1) % rankingPageCount;
                            repaint();
                            break;
                        }
                        if (dialog != null && dialog.hasData()) {
                            buildRankingLines();
                        }
                        break;
                    }
                    setState(32);
                    break;
                // Notice list: left opens the submenu or runs its row, right closes the submenu or
                // shows the notice header. FIRE reads the notice or runs the row, and arrows move
                // in the open submenu or in the list.
                case 35:
                    if (key != leftSoftKey && key != Canvas.KEY_STAR) {
                        if (key != rightSoftKey && key != Canvas.KEY_POUND) {
                            if (gameAction != Canvas.UP && key != Canvas.KEY_NUM2) {
                                if (gameAction != Canvas.DOWN && key != Canvas.KEY_NUM8) {
                                    if (gameAction == Canvas.FIRE) {
                                        if (submenuOpen) {
                                            onNoticeActionSelected();
                                            break;
                                        }
                                        requestNoticeInfo();
                                    }
                                    break;
                                }
                                if (submenuOpen) {
                                    // The submenu has three rows, so +2 mod 3 steps up.
                                    this.submenuIndex = (this.submenuIndex + 1) % 3;
                                } else {
                                    entryIndex = (entryIndex + 1) % entries.length;
                                }
                                repaint();
                                break;
                            }
                            if (submenuOpen) {
                                this.submenuIndex = (this.submenuIndex + 2) % 3;
                            } else {
                                entryIndex = (entryIndex + entries.length - 1) % entries.length;
                            }
                            repaint();
                            break;
                        }
                        if (submenuOpen) {
                            submenuOpen = false;
                            repaint();
                            break;
                        }
                        showNoticeHeader();
                        break;
                    }
                    if (submenuOpen) {
                        onNoticeActionSelected();
                        break;
                    }
                    submenuOpen = true;
                    repaint();
                    break;
                // Registration result page: left or * opens the room list, right or # relogs on
                // through task 9, and down turns pages.
                case 39:
                    if (key != leftSoftKey && key != Canvas.KEY_STAR) {
                        if (key != rightSoftKey && key != Canvas.KEY_POUND) {
                            if (gameAction != Canvas.DOWN && key != Canvas.KEY_NUM8) {
                                break;
                            }
                            currentPage = (currentPage + 1) % pageTotal;
                            repaint();
                            break;
                        }
                        inputLocked = true;
                        postTask(9);
                        break;
                    }
                    setState(8);
                    break;
                default:
                    break;
            }
            // Runs after every key that passed the guard, letting the next key in.
            handlingKey = false;
            return;
        }
    }


    // 执行牌桌菜单中选中的一项
    public final void selectTableMenuItem() {
        // Maps the selected table menu row to its action. Rows 0 and 1 map to overlays 4 and 5 by
        // index + 4, so their order in tableMenuOptions must stay fixed.
        String item = "";
        if (tableMenuIndex >= 0 && tableMenuIndex < tableMenuCount) {
            item = tableMenuOptions[tableMenuIndex];
        }
        if (!item.equals("showHistory") && !item.equals("showAllMeldCard")) {
            if (item.equals("showPlayerInfo")) {
                showUserInfo();
                return;
            }
            if (item.equals("chat")) {
                showMessages();
                return;
            }
            if (item.equals("music")) {
                gamelet.setSoundOn(!gamelet.soundOn);
                // Turning sound off also stops a sound that is already playing.
                if (!gamelet.soundOn) {
                    stopSound();
                }
                setTableMode(IDLE);
                repaint();
            }
            return;
        }
        setTableMode(tableMenuIndex + 4);
        repaint();
    }


	/**
	 * Draws the current ranking board as three columns (rank, user id, score or wealth), one page
	 * at a time, with the local player's row in red near the bottom.
	 */
	public final void drawRanking() {
		Dialog dialog = this.dialog;
		// 0:积分榜 1:财富榜 2:赛段榜 3:比赛总排行
		String[] titles = { "积分排行榜", "财富排行榜", "赛段排行榜", "比赛总排行" };
		// scoreTab runs 1 to 4, hence the -1.
		String boardTitle = titles[this.scoreTab - 1];
		String col3 = "积分";
		if (this.scoreTab == 2) {
			col3 = "财富";
		}
		if (dialog != null && dialog.hasData()) {
			String pageNumber = null;
			if (this.rankingPageCount > 1)
				pageNumber = new StringBuffer().append(this.rankingPage + 1)
						.append("/").append(this.rankingPageCount).toString();
			this.drawBottomBar(boardTitle, "详细信息", "返回", pageNumber);
			// Three equal columns: col3_x starts the second column, and col3_x + col2 the third.
			int col2 = this.getWidth() / 3;
			int col3_x = col2;
			int defaultFontHeight = this.font.getHeight();
			// Two one-pixel rules under the title, then the header band, with a shadowed divider
			// before the second and third columns.
			this.graphics.setColor(0xbd7415);
			this.graphics.drawLine(0, defaultFontHeight, getWidth(),
					defaultFontHeight);
			defaultFontHeight++;
			this.graphics.setColor(0xffffff);
			this.graphics.drawLine(0, defaultFontHeight, getWidth(),
					defaultFontHeight);
			defaultFontHeight++;
			this.fillBox(0, defaultFontHeight, getWidth(),
					this.font.getHeight() + 1, 0xfb915d);
			this.graphics.setColor(0xa63a05);
			this.graphics.drawLine(col2, defaultFontHeight, col2,
					defaultFontHeight + this.font.getHeight());
			this.graphics.setColor(0xffffff);
			this.graphics.drawLine(col2 + 1, defaultFontHeight, col2 + 1,
					defaultFontHeight + this.font.getHeight());
			this.graphics.setColor(0xa63a05);
			this.graphics.drawLine(col2 << 1, defaultFontHeight, col2 << 1,
					defaultFontHeight + this.font.getHeight());
			this.graphics.setColor(0xffffff);
			this.graphics.drawLine((col2 << 1) + 1, defaultFontHeight,
					(col2 << 1) + 1, defaultFontHeight + this.font.getHeight());
			defaultFontHeight++;
			drawText("名次", col2 - textWidth("名次") >> 1, defaultFontHeight,
					Graphics.TOP | Graphics.LEFT, 0x000000);
			drawText("用户ID", col2 + (col2 - textWidth("用户ID") >> 1),
					defaultFontHeight, Graphics.TOP | Graphics.LEFT, 0x000000);
			drawText(col3, (col2 << 1) + (col2 - textWidth(col3) >> 1),
					defaultFontHeight, Graphics.TOP | Graphics.LEFT, 0x000000);
			// First and past-last ranks of this page. With firstRank 1, page size 8 and page 1,
			// this page shows ranks 9 up to but excluding min(1 + count, 17).
			int sstartNo = dialog.firstRank() + this.rankingPage * this.rankingPageSize;
			int endNo = Math.min(dialog.firstRank() + dialog.count(), sstartNo
					+ this.rankingPageSize);
			defaultFontHeight++;
			for (int i = sstartNo; i < endNo; i++) {
				defaultFontHeight += this.font.getHeight();
				drawText(String.valueOf(i), 5, defaultFontHeight, Graphics.TOP | Graphics.LEFT, 0x000000);
				drawText(dialog.getUserId(i), col3_x, defaultFontHeight, Graphics.TOP | Graphics.LEFT,
						0x000000);
				// Anchor 20 is TOP | LEFT (16 + 4).
				drawText(String.valueOf(dialog.getScore(i)), col3_x + col2,
						defaultFontHeight, 20, 0x000000);
			}
			// The local row sits two font heights above the bottom edge on every page.
			if (dialog.hasOwnEntry()) {
				defaultFontHeight = getHeight() - (this.font.getHeight() << 1);
				drawText(String.valueOf(dialog.getOwnRank()), 5, defaultFontHeight,
						Graphics.TOP | Graphics.LEFT, 0xff0000);
				drawText("本家", col3_x, defaultFontHeight, Graphics.TOP | Graphics.LEFT, 0xff0000);
				drawText(String.valueOf(dialog.getOwnScore()), col3_x + col2,
						defaultFontHeight, 20, 0xff0000);
			}
		} else {
			this.drawBottomBar(boardTitle, null, "返回", null);
			String noDataStr = "无排行数据";
			drawText(noDataStr, getWidth() - this.font.stringWidth(noDataStr)
					>> 1, getHeight() - this.font.getHeight() >> 1, Graphics.TOP | Graphics.LEFT, 0x000000);
		}
	}


	// 显示房间信息
	public final void showRoomList() {
		// Shows the rooms in the banded list style; the selection lives in settings.roomIndex.
		this.showList("房间列表", this.roomNames, this.gamelet.settings.roomIndex, "确认", "房间信息", false, false,
				false);
	}


	/**
	 * Draws one page of desks in two columns, with a frog per occupied seat, a highlight on the
	 * selected desk, a light when seated, a page scrollbar and the room number.
	 */
	public final void drawSeats()
	{
		// Desk images and grid size are computed once, on the first draw.
		if (this.deskImage == null) {
			Image image = Gamelet.loadImage("/desk.png");
			this.deskHighlightImage = Gamelet.loadImage("/desk1.png");
			this.frogImage = Gamelet.loadImage("/frog.png");
			this.lightImage = Gamelet.loadImage("/light.png");
			// Rows of desks that fit above the bottom bar, doubled for two columns: 192 pixels of
			// space and a 48-pixel desk give 4 rows, 8 desks.
			this.desksPerPage = (byte)((this.getHeight() - this.font.getHeight()) / image.getHeight() << 1);
			// A desk taller than the space still gets one row of two.
			if (this.desksPerPage == 0) {
				this.desksPerPage = 2;
			}
			// Two columns in the width left of the 4-pixel scrollbar.
			this.deskCellWidth = (byte)((this.getWidth() - 4) / 2);
			this.deskCellHeight = (byte)((this.getHeight() - this.font.getHeight()) / (this.desksPerPage / 2));
			this.deskImage = image;
		}

		if (this.isSeated()) {
			this.drawBottomBar(null, "起身", null, null);
		} else {
			this.drawBottomBar(null, "坐下", "换房间", null);
		}

		// These offsets centre the desk image inside its cell.
		int offsetX = this.deskCellWidth - this.deskImage.getWidth() >> 1;
		int offsetY = this.deskCellHeight - this.deskImage.getHeight() >> 1;
		// Page holding the selected desk, and the first and past-last desks on it.
		int page = this.gamelet.settings.deskIndex / this.desksPerPage;
		int desk = page * this.desksPerPage;
		int end = Math.min((page + 1) * this.desksPerPage, this.deskSeatCounts.length);
		int slot = 0;
		// 桌子四个座位上人像的偏移
		byte[][] seatOffsets = new byte[][]{{5, 20}, {22, 5}, {38, 20}, {22, 36}};

		for(; desk < end; ++desk) {
			int drawn = 0;
			// slot counts desks drawn on this page: even slots go left, odd slots right.
			int x = slot % 2 * this.deskCellWidth + offsetX;
			int y = slot / 2 * this.deskCellHeight + offsetY;
			this.graphics.drawImage(this.deskImage, x, y, 0);
			// Desk number, 1-based, in white near the image's lower-left corner.
			this.drawText(String.valueOf(desk + 1), x + 3, y + this.deskImage.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT, 16777215);

			// seatOffsets has four entries, so each seat count is expected to be 0 to 4.
			for (byte seat = 0; seat < this.deskSeatCounts[desk]; ++seat) {
				this.graphics.drawImage(this.frogImage, x + seatOffsets[seat][0], y + seatOffsets[seat][1], Graphics.TOP | Graphics.LEFT);
			}

			++slot;
		}

		// Row and column of the selected desk within its page.
		int selectedRow = this.gamelet.settings.deskIndex % this.desksPerPage / 2;
		int selectedCol = this.gamelet.settings.deskIndex % 2;
		this.graphics.drawImage(this.deskHighlightImage, selectedCol * this.deskCellWidth + offsetX, selectedRow * this.deskCellHeight + offsetY, Graphics.TOP | Graphics.LEFT);
		if (this.isSeated()) {
			// The light is centred on the selected desk while seated there.
			this.graphics.drawImage(this.lightImage, selectedCol * this.deskCellWidth + offsetX + (this.deskImage.getWidth() - this.lightImage.getWidth() >> 1), selectedRow * this.deskCellHeight + offsetY + (this.deskImage.getHeight() - this.lightImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}

		// Pages rounded up: 10 desks at 8 per page give 2 pages.
		int pages = this.deskSeatCounts.length % this.desksPerPage == 0 ? this.deskSeatCounts.length / this.desksPerPage : this.deskSeatCounts.length / this.desksPerPage + 1;
		int viewHeight = this.deskCellHeight * (this.desksPerPage >> 1);
		// The scrollbar thumb is the view height divided by the page count, moved down one thumb
		// per page.
		int thumbHeight = viewHeight / pages;
		int thumbY = thumbHeight * page;
		int barX = this.getWidth() - 4;
		this.fillBox(barX, 0, 4, this.getHeight() - this.font.getHeight(), 16763904);
		this.fillBox(barX, thumbY, 4, thumbHeight, 13369344);
		String roomLabel = new StringBuffer().append("房间").append(this.gamelet.settings.roomIndex + 1).toString();
		this.drawText(roomLabel, this.getWidth() - this.textWidth(roomLabel) >> 1, this.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT, 13369344);
	}


	/**
	 * Picks the table view by tableMode: the pool, the per-seat melds, paged text and the chat
	 * list replace the table; other modes draw the table, with the menu on top in mode 3.
	 */
	public final void paintScreen() {
		if (this.tableMode == 4) {
			// 显示牌池
			drawPool();
		} else if (this.tableMode == 5) {
			// 显示牌局数据
			drawSeatDetails();
		} else if (this.tableMode == 6) {
			String pageNumber = null;
			if (this.pageTotal > 1)
				pageNumber = new StringBuffer()
						.append(this.currentPage + 1).append("/")
						.append(this.pageTotal).toString();
			this.drawBottomBar(this.title, null, "返回", pageNumber);
			drawPagedList();
		} else if (this.tableMode == 7) {
			drawMessageList();
		} else {
			// Layers from back to front: background and heads, recent discards, hand, HUD,
			// bubbles, action icons.
			drawTable();
			drawRecentDiscards();
			drawHand();
			drawHud();
			drawChatBubbles();
			drawClaimIcons();
			if (this.tableMode == 3)
				// 显示菜单
				drawMenuPanel();
		}
	}



	/**
	 * Draws the soft-key labels for the mode, the tiled background, the four seat labels and the
	 * four heads.
	 */
	public final void drawTable() {
		String col1 = null;
		String col2 = null;
		switch (this.tableMode) {
			case IDLE:
				col1 = "选项";
				// The discard label shows only on the local turn in discard state 11.
				if (this.getState() == 11 && this.turnSeat == SEAT_SELF)
					col2 = "出牌";
				break;
			case ACT:
				col2 = "放弃";
				break;
			case 3:
				col1 = "确认";
				col2 = "取消";
				break;
		}
		this.drawBottomBar(null, col1, col2, null);
		// The clip keeps the tiled background out of the bottom bar.
		this.graphics.setClip(0, 0, getWidth(), getHeight()
				- this.graphics.getFont().getHeight());
		int tileX = 0;
		int tileY = 0;
		// Tiles backgroundTile row by row until the screen is covered. backgroundTile must already
		// be loaded, which handleDealCards does.
		do {
			this.graphics.drawImage(this.backgroundTile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
			tileX += this.backgroundTile.getWidth();
			if (tileX >= getWidth()) {
				tileX = 0;
				tileY += this.backgroundTile.getHeight();
			}
		} while (tileY < getHeight());
		this.graphics.setClip(0, 0, getWidth(), getHeight());
		int headSize = this.headImage.getHeight();
		this.arrowImage.getHeight();
		int labelWidth = textWidth(this.seatNames[0]);
		// Vertical position of the side heads, centred in the space between the top head and the
		// hand area.
		int sideY = headSize
				+ (getHeight() - this.arrowOffset - this.cardHeight - 5 - (headSize << 1)
						- this.font.getHeight() - headSize >> 1);
		// Head positions in player order: self above the hand, next at the right edge, opposite at
		// the top, previous at the left edge.
		int[][] headPositions = {
				{
						(getWidth() - headSize - labelWidth >> 1) + labelWidth,
						getHeight() - this.arrowOffset - this.cardHeight - 5
								- headSize },
				{ getWidth() - headSize, sideY + this.font.getHeight() },
				{ (getWidth() - headSize - labelWidth >> 1) + labelWidth, 0 },
				{ 0, sideY + this.font.getHeight() } };
		// Wind label box drawn to the left of the local head.
		drawOutlineRect(getWidth() - headSize - labelWidth >> 1, getHeight() - this.arrowOffset
				- this.cardHeight - 5 - this.graphics.getFont().getHeight(),
				labelWidth, this.graphics.getFont().getHeight(), 255);
		fillBox(getWidth() - headSize - labelWidth >> 1, getHeight() - this.arrowOffset
				- this.cardHeight - 5 - this.graphics.getFont().getHeight(), labelWidth,
				this.graphics.getFont().getHeight(), 16750848);
		drawText(this.windLabel, getWidth() - headSize - labelWidth >> 1, getHeight()
				- this.arrowOffset - this.cardHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0);
		drawOutlineRect(getWidth() - labelWidth, headPositions[1][1] - this.font.getHeight(), labelWidth, this.font.getHeight(), 255);
		fillBox(getWidth() - labelWidth, headPositions[1][1]
				- this.font.getHeight(), labelWidth, this.font.getHeight(), 16750848);
		drawText(this.seatNames[1], getWidth(), headPositions[1][1]
				- this.font.getHeight(), Graphics.TOP | Graphics.RIGHT, 0);
		drawOutlineRect(getWidth() - headSize - labelWidth >> 1, 0, labelWidth, this.font.getHeight(),
				255);
		fillBox(getWidth() - headSize - labelWidth >> 1, 0, labelWidth, this.font.getHeight(), 16750848);
		drawText(this.seatNames[2], getWidth() - headSize - labelWidth >> 1, 0, Graphics.TOP | Graphics.LEFT, 0);
		drawOutlineRect(0, headPositions[3][1] - this.font.getHeight(), labelWidth, this.font.getHeight(), 255);
		fillBox(0, headPositions[3][1]
				- this.font.getHeight(), labelWidth, this.font.getHeight(), 16750848);
		drawText(this.seatNames[3], 0, headPositions[3][1]
				- this.font.getHeight(), Graphics.TOP | Graphics.LEFT, 0);
		// The local head uses the chosen picture. Others use their seat index, plus 4 when not
		// ready, so opposite not ready uses frame 6.
		int headFrame = this.gamelet.headIndex;
		for (int seat = 0; seat < this.players.length; seat++) {
			if (seat > 0)
				headFrame = seat + (this.players[seat].ready ? 0 : 4);
			// Clip to one head cell and shift the strip so that frame headFrame lands in it.
			this.graphics.setClip(headPositions[seat][0], headPositions[seat][1], headSize, headSize);
			this.graphics.drawImage(this.headImage, headPositions[seat][0] - headFrame * headSize,
					headPositions[seat][1], Graphics.TOP | Graphics.LEFT);
		}
		this.graphics.setClip(0, 0, getWidth(), getHeight());
	}


	/**
	 * Builds the table menu once, and refreshes the sound label on every draw.
	 */
	private void drawMenuPanel() {
		if (this.tableMenuOptions == null) {
			// The count ends at five entries.
			this.tableMenuCount = 6;
			this.tableMenuCount--;
			this.tableMenuOptions = new String[this.tableMenuCount];
			this.tableMenuLabels = new String[this.tableMenuCount];
			int i = 0;
			this.tableMenuOptions[i] = "showHistory";
			this.tableMenuLabels[(i++)] = "看已出牌";
			this.tableMenuOptions[i] = "showAllMeldCard";
			this.tableMenuLabels[(i++)] = "看各家牌";
			this.tableMenuOptions[i] = "showPlayerInfo";
			this.tableMenuLabels[(i++)] = "玩家信息";
			this.tableMenuOptions[i] = "chat";
			this.tableMenuLabels[(i++)] = "聊       天";
			this.tableMenuOptions[i] = "music";
			this.tableMenuLabels[(i++)] = null;
		}
		// Entry 4 is the sound toggle, relabelled each time to show the current setting.
		this.tableMenuLabels[4] = this.gamelet.soundOn ? "声音 / 开" : "声音 / 关";
		drawMenu(this.tableMenuLabels, this.tableMenuIndex);
	}


	/**
	 * Draws a bevelled menu just above the bottom bar, and records its length for key navigation.
	 */
	private void drawMenu(String[] items, int selected) {
		this.menuLength = items.length;
		// Width from the first item plus 30, capped at the screen width less 5.
		int menuWidth = Math.min(getWidth() - 5, textWidth(items[0]) + 30);
		// Each row is one font height plus 2, with 2 pixels extra for the frame.
		int menuHeight = ((this.graphics.getFont().getHeight() + 2) * items.length) + 2;
		int top = getHeight() - this.graphics.getFont().getHeight() - 2 - menuHeight;
		int color = 0;
		fillBox(1, top, menuWidth, menuHeight, 229342);
		this.graphics.setColor(16777215);
		this.graphics.drawLine(1, top, 1, top + menuHeight);
		this.graphics.drawLine(1, top, 1 + menuWidth, top);
		this.graphics.drawLine(3, top + menuHeight - 1, 1 + menuWidth - 1, top + menuHeight - 1);
		this.graphics.drawLine(1 + menuWidth - 1, top + 1, 1 + menuWidth - 1, top + menuHeight - 1);
		this.graphics.setColor(0);
		this.graphics.drawLine(2, top + 1, 2, top + menuHeight - 1);
		this.graphics.drawLine(2, top + 1, 1 + menuWidth - 1, top + 1);
		this.graphics.drawLine(1, top + menuHeight, 1 + menuWidth, top + menuHeight);
		this.graphics.drawLine(1 + menuWidth, top, 1 + menuWidth, top + menuHeight);
		int itemY = top + 2;
		// White bar behind the selected row; its text is then drawn black and the others white.
		fillBox(6, itemY + ((2 + this.graphics.getFont().getHeight()) * selected) + 2, menuWidth - 8, this.graphics.getFont().getHeight(), 16777215);
		for (int j = 0; j < items.length; j++) {
			if (j == selected) {
				color = 0;
			} else {
				color = 16777215;
			}
			// A double separator line above every row but the first.
			if (j > 0) {
				this.graphics.setColor(0);
				this.graphics.drawLine(3, itemY, 1 + menuWidth - 2, itemY);
				this.graphics.setColor(16777215);
				this.graphics.drawLine(3, itemY + 1, 1 + menuWidth - 2, itemY + 1);
			}
			drawText(items[j], 16, itemY + 2, Graphics.TOP | Graphics.LEFT, color);
			itemY += 2 + this.graphics.getFont().getHeight();
		}
	}


	/**
	 * Draws the latest discards, up to eight in two rows of four, with the turn arrow between the
	 * rows.
	 */
	private void drawRecentDiscards() {
		int arrowHeight = this.arrowImage.getHeight();
		int startX = getWidth() - (this.cardSpacingX << 2)
				>> 1;
		int startY = this.headImage.getHeight()
				+ (getHeight() - this.arrowOffset - this.cardHeight
						- 5 - (this.headImage.getHeight() << 1) - (this.cardHeight << 1) - arrowHeight >> 1);
		if (this.discardPile != null && this.discardPile.length > 0) {
			int first = 0;
			// Start of the last block of eight: 13 discards start at 8 and show 5; 16 start at 8
			// and show 8; with eight or fewer, all show.
			if (this.discardPile.length > 8) {
				if (this.discardPile.length % 8 == 0) {
					first = this.discardPile.length - 8;
				} else {
					first = this.discardPile.length / 8 * 8;
				}
			}
			for (int i = first; i < this.discardPile.length; i++) {
				int x = startX + (i - first) % 4
						* this.cardSpacingX;
				int y = startY;
				// Tiles 5 to 8 of the block go on the second row, below the arrow's space.
				if (i - first > 3) {
					y += this.cardHeight + arrowHeight;
				}
				drawCard(this.discardPile[i], x, y, 4);
			}
		}
		if (this.turnSeat == -1) {
			return;
		}
		// The arrow image holds four frames side by side; the clip shows frame turnSeat.
		int frameWidth = this.arrowImage.getWidth()
				>> 2;
		int arrowX = getWidth() - frameWidth >> 1;
		int arrowY = startY + this.cardHeight;
		this.graphics.setClip(arrowX, arrowY, frameWidth, arrowHeight);
		this.graphics.drawImage(this.arrowImage, arrowX - frameWidth * this.turnSeat, arrowY, Graphics.TOP | Graphics.LEFT);
		this.graphics.setClip(0, 0, getWidth(), getHeight());
	}


	/**
	 * Draws the local melds from the left edge, then the hand 2 pixels after them, lifting
	 * selected tiles.
	 */
	private void drawHand() {
		int handY = getHeight() - this.cardHeight - this.arrowOffset;
		int meldEnd = drawMelds(this.melds, 0, handY);
		meldEnd += 2;
		if (this.handCards != null && this.handCards.length != 0) {
			int offsetY = 0;
			int cardX = meldEnd + 0;
			for (int i = 0; i < this.handCards.length; i++) {
				offsetY = 0;
				// Normal mode lifts the selected tile 5 pixels; handCursor is 1-based, hence i +
				// 1.
				if (!this.chowOptionThree && !this.chowOptionTwo && !this.chowOptionOne) {
					if (i + 1 == this.handCursor) {
						offsetY = -5;
					}
				} else if (this.pickFirst != i && this.pickSecond != i) {
					if ((i == this.pairThreeFirst) || (i == this.pairTwoFirst)
							|| (i == this.pairOneFirst) || (i == this.pairThreeSecond)
							|| (i == this.pairTwoSecond) || (i == this.pairOneSecond))
						offsetY = -3;
				} else {
					offsetY = -5;
				}
				drawCard(this.handCards[i], cardX, handY + offsetY, 0);
				cardX += this.cardSpacingX;
			}
		}
	}


	/**
	 * Draws the whole discard pile in rows that fit the screen width, with the cards left in the
	 * footer.
	 */
	public final void drawPool() {
		drawBottomBar("牌池", null, "返回", new StringBuffer().append("剩余: ")
				.append(this.cardsLeft).toString());
		// Example: 176 pixels with 9-pixel tiles fits 19 per row, so 40 discards need 3 rows.
		int perRow = getWidth() / this.cardSpacingX;
		int rows = this.discardPile.length / perRow;
		if (this.discardPile.length % perRow != 0)
			rows++;
		int y = this.graphics.getFont().getHeight() + 1;
		int index = 0;
		for (int i = 0; i < rows; i++) {
			int x = 0;
			for (int col = 0; (index < this.discardPile.length) && (col < perRow); col++) {
				drawCard(this.discardPile[(index++)], x, y, 4);
				x += this.cardSpacingX;
			}
			y += this.cardHeight + 1;
		}
	}


	/**
	 * Lists each seat's label and melds, paged when the four seat rows do not fit on one screen.
	 */
	public final void drawSeatDetails() // 显示牌局数据
	{
		int rowHeight = this.graphics.getFont().getHeight() + this.cardHeight + 5;
		int areaHeight = this.getHeight() - (this.font.getHeight() << 1);
		// Example: a 208-pixel screen with a 16-pixel font and tiles gives 37-pixel rows and 176
		// pixels of space, so 4 rows fit on one page.
		int perPage = areaHeight / rowHeight;
		// Pages rounded up for four seats: 3 rows per page give 2 pages.
		this.meldPageCount = 4 / perPage;
		if (4 % perPage > 0)
			this.meldPageCount += 1;
		String str0 = null;
		if (this.meldPageCount > 1)
			str0 = new StringBuffer().append(this.meldPage + 1).append("/")
					.append(this.meldPageCount).toString();
		this.drawBottomBar(new StringBuffer().append("方位: ")
				.append(this.windLabel).toString(), null, "返回", str0);

		int margin = Math.min((areaHeight - rowHeight * perPage) >> 1, 5);
		int y = this.font.getHeight() + margin;
		int first = this.meldPage * perPage;
		int last = Math.min(first + perPage, 4);

		String str1 = "(庄家)";
		int dealer = (this.dealerSeat - this.gamelet.settings.seatNumber + 4) % 4;
		// Meld arrays in seatNames order, so seat indexes line up with the labels.
		byte[][][] melds = { this.melds, this.nextMelds,
				this.oppositeMelds, this.previousMelds };
		for (int seat = first; seat < last; seat++) {
			if (seat == dealer)
				this.drawText(
						new StringBuffer().append(this.seatNames[seat])
								.append(str1).toString(), 0, y, Graphics.TOP | Graphics.LEFT, 0);
			else
				this.drawText(this.seatNames[seat], 0, y, Graphics.TOP | Graphics.LEFT, 0);
			this.drawMelds(melds[seat], 0, y
					+ this.font.getHeight());
			y += rowHeight;
		}
	}


	// 绘制一家的组牌,返回绘制结束后的横坐标
	public final int drawMelds(byte[][] melds, int x,
			int y)
	{
		// Draws the first three tiles of each meld side by side, with a fourth tile 2 pixels
		// higher on top of the middle one. Returns the x after the last meld.
		byte perGroup = 3;
		for (int j = 0; j < melds.length; j++) {
			for (int k = 0; k < perGroup; k++) {
				drawCard(melds[j][k], x, y, 4);
				x += this.cardSpacingX;
			}
			if (melds[j].length == 4) {
				// After three steps x is past the meld, so x - 2 * spacing is the middle tile.
				drawCard(melds[j][3], x
						- (this.cardSpacingX << 1), y - 2, 4);
			}
			x += 0;
		}
		return x;
	}


  /**
   * Draws the flower count, the cards left, and the countdown while it runs.
   */
  private void drawHud() {
    if (flowerCards != null && flowerCards.length > 0) {
      String cnt = new StringBuffer(3).append("花X")
          .append(String.valueOf(flowerCards.length)).toString();
      drawText(cnt, getWidth() - textWidth(cnt),
               getHeight() - arrowOffset - cardHeight -
               graphics.getFont().getHeight() - 2, Graphics.TOP | Graphics.LEFT,
               0xff0000);
    }
    int yy = getHeight() - arrowOffset - cardHeight -
        graphics.getFont().getHeight() - 5;
    drawText(String.valueOf(cardsLeft), 2, yy, Graphics.TOP | Graphics.LEFT,
             0xffffff);
    // elapsed 5 shows '- 15 -' on a green box.
    if (elapsed > 0) {
      String time = new StringBuffer(8).append("- ")
          .append(String.valueOf(20 - elapsed)).append(" -").toString();
      fillBox(0, yy, textWidth(time), graphics.getFont().getHeight(), 0x00ff00);
      drawText(time, 0, yy, Graphics.TOP | Graphics.LEFT, 0);
    }
  }


  /**
   * 绘制底部功能图标和指定座位的动作图标。
   */
  public final void drawClaimIcons() {
    // Draws the four action icons (chow, pong, kong, win), lit when available, and the icon of the
    // last claim by another player.
    int w = functionImage.getWidth() >> 2;
    int h = functionImage.getHeight() >> 1;
    int FULL_SCREEN_X = (getWidth() - functionImage.getWidth()) >> 1;
    int FULL_SCREEN_Y = getHeight() - (functionImage.getHeight() >> 1);
    int[] xs = {
        FULL_SCREEN_X, FULL_SCREEN_X + w,
        FULL_SCREEN_X + 2 * w, FULL_SCREEN_X + 3 * w
    };
    int[] xv = {0, -w, -2 * w, -3 * w};
    int[] yns = {-h, -h, -h, -h};
    // A zero offset marks a slot as available and selects the image's first row for it.
    if (chowOptionThree || chowOptionTwo || chowOptionOne) {
      yns[0] = 0;
    }
    if (canPong) {
      yns[1] = 0;
    }
    if (canConcealedKong || canExposedKong || canAddedKong) {
      yns[2] = 0;
    }
    if (canSelfDrawWin || canWin) {
      yns[3] = 0;
    }
    // The image has two rows of four icons. Its second row is drawn for all four slots first, then
    // its first row over each slot whose action is available.
    graphics.setClip(FULL_SCREEN_X, FULL_SCREEN_Y, functionImage.getWidth(), h);
    graphics.drawImage(functionImage, FULL_SCREEN_X, FULL_SCREEN_Y - h,
                       Graphics.TOP | Graphics.LEFT);
    for (int l = 0; l < xs.length; l++) {
      if (yns[l] != 0) {
        continue;
      }
      // For each lit slot, clip to its cell and shift the image left by the slot index, so that
      // column lands in the cell.
      graphics.setClip(xs[l], FULL_SCREEN_Y, w, h);
      graphics.drawImage(functionImage, xs[l] + xv[l], FULL_SCREEN_Y + yns[l],
                         Graphics.TOP | Graphics.LEFT);
    }
    graphics.setClip(0, 0, getWidth(), getHeight());
    // Values below 10 have no seat digit, so nothing more is drawn.
    if (lastClaim < 10) {
      return;
    }
    // 十位是座位方向，个位是图标序号
    int bz = lastClaim / 10, val = lastClaim % 10, xxx = 0, yyy = 0;
    // Seat 1 (next) goes at the right edge, 2 (opposite) at the top centre, 3 (previous) at the
    // left edge, each in a 27-pixel cell.
    if (bz == 1) {
      xxx = getWidth() - 27;
      yyy = (getHeight() >> 1) - 27;
    } else if (bz == 2) {
      xxx = (getWidth() - 27) >> 1;
    } else if (bz == 3) {
      yyy = (getHeight() >> 1) - 27;
    }
    graphics.setClip(xxx, yyy, 27, 27);
    int xxxv = 0;
    // Icon digit 0 uses column 3, 1 column 2, 2 column 1, anything else column 0. For example,
    // lastClaim 22 shows column 1 at the top centre.
    if (val == 0) {
      xxxv = -27 * 3;
    }
    else if (val == 1) {
      xxxv = -27 * 2;
    }
    else if (val == 2) {
      xxxv = -27;
    }
    graphics.drawImage(actionImage, xxx + xxxv, yyy, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, getWidth(), getHeight());
  }


  /**
   * Draws the hand result: a disconnect or no-winner message, or for a win the winner, hand,
   * winning tile, melds, the discarder and one page of fan rows.
   */
  public final void drawResult() {
    if (resultType == 4) {
      drawBottomBar("本局统计", "继续", null, null);
      drawText(loserText, (getWidth() - textWidth(loserText)) >> 1,
               (getHeight() - graphics.getFont().getHeight()) >> 1,
               Graphics.TOP | Graphics.LEFT, 0xcc0000);
      return;
    }
    else if (resultType == 3) {
      drawBottomBar("本局统计", "继续", null, null);
      drawText("流局", (getWidth() - textWidth("流局")) >> 1,
               (getHeight() - graphics.getFont().getHeight()) >> 1,
               Graphics.TOP | Graphics.LEFT, 0xcc0000);
      return;
    }
    else if (resultType == 2 || resultType == 1) {
      // Fan rows of the current page: at 6 rows per page, page 1 shows rows 6 to 11.
      int start = fanPage * fanRowsPerPage,
          end = Math.min(start + fanRowsPerPage, fanRows.length);
      String ld = null;
      if (fanPageCount > 1) {
        ld = new StringBuffer().append(fanPage + 1).append("/").append(fanPageCount).toString();
      }
      drawBottomBar("本局统计", "继续", fanText, ld);
      int th = fontHeight();
      int yo = th;
      int xz = 0;
      drawText(winnerText, getWidth(), yo, Graphics.TOP | Graphics.RIGHT,
               0xffffff);
      yo += th + 1;
      for (int l = 0; l < winningHand.length; l++) {
        // 连续四张相同的牌时，第四张叠放在前面的牌上
        if (l >= 3 && winningHand[l] ==
            winningHand[l - 1] && winningHand[l] == winningHand[l - 2] &&
            winningHand[l] == winningHand[l - 3]) {
          // The fourth of four equal tiles is drawn over the tile two steps back and does not
          // advance x.
          drawCard(winningHand[l], xz - (cardSpacingX << 1), yo, Graphics.LEFT);
          continue;
        }
        drawCard(winningHand[l], xz, yo, Graphics.LEFT);
        xz += cardSpacingX;
      }
      // The winning tile sits 2 pixels after the hand.
      drawCard(winningTile, xz + 2, yo, Graphics.LEFT);
      yo += cardHeight;
      xz = 0;
      for (int l = 0; l < winningMelds.length; l++) {
        drawCard(winningMelds[l], xz, yo, 0);
        xz += cardSpacingX;
      }
      yo += cardHeight;
      drawText(loserText, getWidth(), yo, Graphics.TOP | Graphics.RIGHT,
               0xffffff);
      yo += 1 + th;
      for (int l = start; l < end; l++, yo += th) {
        drawText(fanRows[l][0], 0, yo, Graphics.TOP | Graphics.LEFT, 0xcc0000);
        drawText(fanRows[l][1], getWidth(), yo, Graphics.TOP | Graphics.RIGHT,
                 0xcc0000);
      }
    }
  }


  /**
   * Draws one tile from the shared card image with its top-left corner at x, y.
   */
  public final void drawCard(byte card, int x, int y, int t) {
    drawCardOn(cardImage, card, x, y, t, 0);
  }


  public final void drawCardOn(Image image, byte card, int x, int y, int t, int option) {
    // 十位是行，个位是列；第五行的牌放在第四行第九列
    int xx = card / 10 - 1, yy = card % 10 - 1;
    // Code 23 picks row 1, column 2. Any code in the fifth decade uses row 3, column 8 instead,
    // because the image has only four rows.
    if (xx == 4) {
      xx = 3;
      yy = 8;
    }
    int w = cardSpacingX, h = cardHeight;
    // Clip to one cell and shift the image so that the wanted cell lands in it.
    graphics.setClip(x, y, w, h);
    graphics.drawImage(image, x - yy * w, y - xx * h, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, getWidth(), getHeight());
  }


  /**
   * Round scores table under the title bar.
   */
  private void drawRoundScores() {
    drawBottomBar("成绩榜", "继续", "返回", null);
    drawScoreTable(graphics.getFont().getHeight());
  }


  /**
   * Draws a three-column table (player, this round, total) starting at yo, one row per seat in
   * seatNames order.
   */
  public final void drawScoreTable(int yo) {
    int w = getWidth() / 3;
    graphics.setColor(0xbd7415);
    graphics.drawLine(0, yo, getWidth(), yo);
    yo++;
    graphics.setColor(0xffffff);
    graphics.drawLine(0, yo, getWidth(), yo);
    yo++;
    int th = fontHeight();
    fillBox(0, yo, getWidth(), th + 1, 0xfb915d);
    graphics.setColor(0xa63a05);
    graphics.drawLine(w, yo, w, yo + th);
    graphics.setColor(0xffffff);
    graphics.drawLine(w + 1, yo, w + 1, yo + th);
    graphics.setColor(0xa63a05);
    graphics.drawLine(w << 1, yo, w << 1, yo + th);
    graphics.setColor(0xffffff);
    graphics.drawLine((w << 1) + 1, yo, (w << 1) + 1, yo + th);
    yo++;
    drawText("玩家", w - (textWidth("玩家")) >> 1, yo,
             Graphics.TOP | Graphics.LEFT, 0);
    drawText("本局", w + (w - (textWidth("本局")) >> 1), yo,
             Graphics.TOP | Graphics.LEFT, 0);
    drawText("总分", (w << 1) + (w - (textWidth("总分")) >> 1), yo,
             Graphics.TOP | Graphics.LEFT, 0);
    yo++;
    int sx = 0;
    for (int l = 0; l < players.length; l++) {
      yo += th;
      drawText(seatNames[l], sx, yo, Graphics.TOP | Graphics.LEFT, 0);
      sx += w;
      drawText(String.valueOf(players[l].roundScore), sx, yo,
               Graphics.TOP | Graphics.LEFT, 0);
      sx += w;
      drawText(String.valueOf(players[l].totalScore), sx, yo,
               Graphics.TOP | Graphics.LEFT, 0);
      sx = 0;
    }
  }


  /**
   * Lists each seat with its ready text; the rows are spaced evenly and centred vertically.
   */
  public final void drawReadyStatus() {
    drawBottomBar("开始新游戏", null, null, null);
    // Row gap: a quarter of the space between the bars, but no more than two font heights plus 5.
    int gapV = Math.min((getHeight() - (font.getHeight() << 1)) >> 2,
                        (graphics.getFont().getHeight() << 1) + 5);
    int ol[] = getSeatOrder();
    int yyy = font.getHeight() +
        Math.max(0, ((getHeight() - (font.getHeight() << 1) -
                      (gapV << 2) + gapV) - font.getHeight()) >> 1);
    for (int l = 0; l < seatNames.length; l++) {
      drawText(seatNames[l], 0, yyy, Graphics.TOP | Graphics.LEFT, 0);
      // ol turns a display row into a character index of seatStates.
      drawText(seatStateText(seatStates.charAt(ol[l])), getWidth(), yyy,
               Graphics.TOP | Graphics.RIGHT, 0);
      yyy += gapV;
    }
  }


  /**
   * Maps self, next, opposite and previous to positions in the ready string by rotating by
   * seatNumber, so seatNumber 3 gives 2, 3, 0, 1. Any value other than 1 to 3 is treated as 4.
   */
  public final int[] getSeatOrder() {
    int[] ol = new int[4];
    if (gamelet.settings.seatNumber ==
        1) {
      ol[0] = 0;
      ol[1] = 1;
      ol[2] = 2;
      ol[3] = 3;
    }
    else if (gamelet.settings.seatNumber ==
             2) {
      ol[0] = 1;
      ol[1] = 2;
      ol[2] = 3;
      ol[3] = 0;
    }
    else if (gamelet.settings.seatNumber ==
             3) {
      ol[0] = 2;
      ol[1] = 3;
      ol[2] = 0;
      ol[3] = 1;
    }
    else {
      ol[0] = 3;
      ol[1] = 0;
      ol[2] = 1;
      ol[3] = 2;
    }
    return ol;
  }


  /**
   * '2' means ready, '1' waiting for a player; anything else shows nothing.
   */
  public final String seatStateText(char c) {
    String m = "";
    if (c == '2') {
      m = "就绪";
    }
    else if (c == '1') {
      m =
          "等待新玩家";
    }
    return m;
  }


  /**
   * Places the chat bubbles: opposite at the top, self just above the hand, left below the
   * opposite bubble, right above the self bubble; connection statuses follow.
   */
  public final void drawChatBubbles() {
    // th is the head plus label height, bh the top of the hand area, center the space left between
    // the side heads.
    int th = headImage.getHeight() + graphics.getFont().getHeight(), bh =
        getHeight() -
        arrowOffset - cardHeight - 2, center = getHeight() - th - (font.getHeight() << 1) -
                                               (getHeight() - bh);
    int topMaxH;
    if (leftChatText != null) {
      topMaxH = 0;
      if (oppositeChatText != null) {
        topMaxH = countTextLines(oppositeChatText, contentWidth) *
            font.getHeight();
      }
      int h = countTextLines(leftChatText, contentWidth) *
          font.getHeight() + 2;
      // Left bubble: 20 pixels under the opposite bubble's text, or centred if that would be
      // higher.
      int y = Math.min(topMaxH + 20, th + ((center - h) >> 1));
      drawWrappedText(leftChatText, 0, y, contentWidth, h, 3);
    }
    if (rightChatText != null) {
      int bombMaxH = 0;
      if (selfChatText != null) {
        bombMaxH = countTextLines(selfChatText, contentWidth) *
            font.getHeight();
      }
      int h = countTextLines(rightChatText, contentWidth) *
          font.getHeight() + 2;
      // Right bubble: 10 pixels above the self bubble, or centred if that would be lower.
      int y = Math.max(bh - bombMaxH - h - 10, bh - ((center - h) >> 1) - h);
      drawWrappedText(rightChatText, getWidth() - contentWidth, y, contentWidth, h, 1);
    }
    if (selfChatText != null) {
      int h = countTextLines(selfChatText, contentWidth) *
          font.getHeight() + 2;
      int y = bh - h;
      drawWrappedText(selfChatText, 0, y, getWidth(), h, 2);
    }
    if (oppositeChatText != null) {
      int h = countTextLines(oppositeChatText, contentWidth) *
          font.getHeight() + 2;
      int y = 0;
      drawWrappedText(oppositeChatText, 0, y, getWidth(), h, 4);
    }
    // The statuses of all three sides are drawn together when any side has one; drawWrappedText
    // skips sides with no text.
    if (leftStatusName != null && leftStatus != 0 && leftStatusText != null || rightStatusName != null&& rightStatus != 0 && rightStatusText != null || oppositeStatusName != null && oppositeStatus != 0 && oppositeStatusText != null) {
      drawWrappedText(rightStatusText,
                      getWidth() - textWidth(rightStatusText), getHeight() - 50,
                      textWidth(rightStatusText), graphics.getFont().getHeight(), 1);
      drawWrappedText(leftStatusText, 0, getHeight() - 80, textWidth(leftStatusText),
                      graphics.getFont().getHeight(), 3);
      drawWrappedText(oppositeStatusText, getWidth() - textWidth(oppositeStatusText), 0,
                      textWidth(oppositeStatusText), graphics.getFont().
                      getHeight(), 4);
      if (leftChatName != null && leftChatText != null || rightChatName != null && rightChatText != null ||
          oppositeChatName != null && oppositeChatText != null || selfChatName != null &&
          selfChatText != null) {
        return;
      }
    }
  }


  /**
   * Width in the current Graphics font; null or empty text gives 0.
   */
  public final int textWidth(String s) {
    if (s == null || s.length() == 0) {
      return 0;
    }
    return graphics.getFont().stringWidth(s);
  }


  /**
   * 按字符平均宽度估算每行字数，在方框中分行绘制文字。
   * xh 为 1 靠右、2 或 4 居中、3 靠左，只对单行文字有效。
   */
  public final void drawWrappedText(String s, int x, int y, int w, int h,
                                 int align) {
    // Empty text draws nothing, which also avoids dividing by its length below.
    if (s == null || s.length() == 0) {
      return;
    }
    // cw is the average character width times 100, and ml the characters per row. A 20-character,
    // 240-pixel text gives cw 1200; a 100-pixel box then gives ml 8, 3 lines and mx 24.
    int wid = textWidth(s), cw = wid * 100 /
        (s.length()), ml = w * 100 / cw,
        lines = s.length() / ml, start = 0, end = 0;
    if (s.length() % ml != 0) {
      lines++;
    }
    int mx = ml * lines;
    // A single line shrinks the box to the text, places it by align, then centres it vertically in
    // h.
    if (lines == 1) {
      if (align == 1) {
        x = getWidth() - (wid);
        w = wid;
      }
      else if (align == 2 || align == 4) {
        x += (w - textWidth(s)) >> 1;
        w = textWidth(s);
      }
      else if (align == 3) {
        x = 0;
        w = textWidth(s);
      }
      y += ((h - graphics.getFont().getHeight())) >> 1;
        h = font.getHeight();
    } else {
      // Several lines shrink the box height when they need less than h, keeping the box centred.
      if (graphics.getFont().getHeight() *lines < h) {
        y += (h - graphics.getFont().getHeight() * lines) >> 1;
        h = graphics.getFont().getHeight() * lines;
      }
    }
    fillBox(x, y, w, h, 0xddcc00);
    graphics.setColor(0x884411);
    graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
    start = 0;
    end = Math.min(s.length(), ml);
    // Rows of ml characters; end is clamped to the text length and to mx.
    for (int l = 0; start < s.length() && end <= s.length() && l < lines; l++) {
      drawText(s.substring(start, end), x, y,
               (Graphics.TOP | Graphics.LEFT), 0);
      start += ml;
      end = Math.min(Math.min(end + ml, s.length()), mx);
      y += graphics.getFont().getHeight();
    }
  }


  /**
   * 当前所有想要做的事。
   */
  public final int getState() {
    synchronized (lock) {
      return currentState;
    }
  }


  /**
   * 当前所有做的事情制定。
   * @param state int
   */
  public final void setState(int state) {
    // Writes under the lock, but runs the screen switch and repaint outside it.
    synchronized (lock) {
      currentState = state;
    }
    switch (state) {
      // Menu and registration states bring this canvas to the front unless a control dialog is up.
      case 0:
        splashImage = null;
        // 继续执行下面的分支
      case 1:
      case 2:
      case 3:
      case 4:
      case 39:
        if (!busy) {
          showDisplay(this);
        }
    }
    switch (state) {
      // Room, desk and table states do the same.
      case 8:
      case 9:
      case 10:
      case 11:
        if (!busy) {
          showDisplay(this);
        }
    }
    repaint();
  }


  /**
   * While busy every switch is ignored, so a control dialog is not covered.
   */
  public final void showDisplay(Displayable v) {
    if (busy) {
      return;
    }
    Gamelet.switchScreen(v);
  }


  /**
   * Builds the detail text for the ranking board: the local entry first if present, then each
   * rank, six lines each, padded so each page starts with a new entry.
   */
  public final void buildRankingLines() {
    Dialog ld = dialog;
    title =
        new String[] {"积分排行榜", "财富排行榜", "赛段排行榜", "比赛总排行"}[scoreTab - 1];
    String sx = "积   分: ";
    if (scoreTab == 2) {
      sx = "财   富: ";
    }
    int y = font.getHeight();
    // pcv lines fit between the bars, giving fct entries per page and gallerySize spare lines per
    // page.
    int pcv = (getHeight() - (y << 1)) / y;
    int fct = pcv / 6;
    int gallerySize = pcv - (6 * fct);
    int fca1 = 0;
    if (ld.hasOwnEntry()) {
      fca1 = 1;
    }
    int c = fca1 + ld.count();
    // Size: six lines per entry plus padding after each full page. With 14 lines per page (fct 2,
    // gallerySize 2), 11 entries need 66 + 5 * 2 = 76 lines.
    int fca = c * 6;
    if (fct == 0) {
      gallerySize = 0;
    }
    else {
      fca += (c / fct) * gallerySize;
    }
    // The counter is 1-based, so padding follows every fct-th entry. With fct 0, gallerySize is 0
    // and the pad loops stop before the modulo.
    fca1 = 1;
    displayLines = new String[fca];
    int ydel = 0;
    if (ld.hasOwnEntry()) {
      displayLines[ydel++] = "-------------------------------------------";
      displayLines[ydel++] = "本   家";
      displayLines[ydel++] = "排   名: " + ld.getOwnRank();
      displayLines[ydel++] = "昵   称: " + ld.getNickname();
      displayLines[ydel++] = "等   级: " + ld.getLevel();
      displayLines[ydel++] = sx + ld.getOwnScore();
      for (int l = 0; l < gallerySize && (fca1 % fct) == 0; l++) {
        displayLines[ydel++] = ("");
      }
      fca1++;
    }
    for (int l = ld.firstRank(), mx = l +
         ld.count(); l < mx; l++, fca1++) {
      displayLines[ydel++] = "-------------------------------------------";
      displayLines[ydel++] = "排   名: " + l;
      displayLines[ydel++] = "用户号: " + ld.getUserId(l);
      displayLines[ydel++] = "昵   称: " + ld.getNickname(l);
      displayLines[ydel++] = "等   级: " + ld.getLevel(l);
      displayLines[ydel++] = sx + ld.getScore(l);
      // 每满一屏补齐空行
      for (int ll = 0; ll < gallerySize && (fca1 % fct) == 0; ll++) {
        displayLines[ydel++] = ("");
      }
    }
    layoutPages();
    // State 34 shows these lines as paged text.
    setState(34);
  }


  /**
   * Sets the ranking paging, selects the board data from the reply, shows the table and resets the
   * connection.
   */
  public final void loadRanking(Dialog ld) {
    // Rows left between four font heights: 208 pixels with a 16-pixel font give 9 rows.
    rankingPageSize =
        (getHeight() - (font.getHeight() << 2)) / font.getHeight();
    // Page count for ten entries: 9 rows per page give 2 pages.
    rankingPageCount = 10 /
        rankingPageSize;
    if (10 %
        rankingPageSize > 0) {
      rankingPageCount++;
    }
    rankingPage = 0;
    dialog = ld.rankingAt(rankingIndex);
    setState(33);
    connection.reset();
  }


    /**
     * Requests the selected board: tabs 1 and 2 send their own number, tab 3 sends 6 and tab 4
     * sends 5.
     */
    public final void sendHighScore() {
        setState(95);
        int mode = 1;
        switch (scoreTab) {
            case 1:
            case 2:
                mode = scoreTab;
                break;
            case 3:
                mode = 6;
                break;
            case 4:
                mode = 5;
                break;
            default:
                break;
        }
        new Packet("sending.high.score", 8).setModule("SERVICE").setCommand("TOPSCORE")
                .setParam(0, String.valueOf(mode)).setParam(1, String.valueOf(rankingIndex))
                .setParam(2, "11").setParam(3, "1006").setParam(4, gamelet.settings.userId)
                .setParam(5, gamelet.settings.sessionKey).send();
        // Wakes the connection so the queued request goes out.
        connection.wakeUp();
    }


    public final void requestNoticeList() {
        new Packet("sending.notice.list", 12).setModule("SERVICE").setCommand("NTLIST")
                .setParam(0, "0").setParam(1, gamelet.settings.userId).setParam(2, "1006").setParam(3, "1")
                .setParam(4, "0").setParam(5, "0").setParam(6, Gamelet.vendor).setParam(7, "MOTOA668")
                .setParam(8, "1.0.6").setParam(9, gamelet.settings.sessionKey).send();

        connection.wakeUp();
    }


    /**
     * Asks for the selected notice's content; state 97 shows the waiting text until the reply.
     */
    public final void requestNoticeInfo() {
        setState(97);
        Notice notice = (Notice) notices.elementAt(entryIndex);
        new Packet("sending.notice.info", 6).setModule("SERVICE").setCommand("NTINFO").setParam(0,
                "0").setParam(1, notice.id).setParam(2, "0").setParam(3, "1").sendImmediately();
        connection.wakeUp();
    }


    /**
     * Merges the server's notice list with the stored notices: new ones go first, known ids keep
     * their stored copy, and at most ten are kept and saved.
     */
    public final void onNoticeList(Packet packet) {
        int count = packet.getInt(0);
        // A negative count is treated as a server error.
        if (count < 0) {
            setState(0);
            gamelet.showAlert("\u5f02\u5e38",
                    "\u7f51\u7edc\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5!", this);
            return;
        }
        Vector incoming = new Vector();
        for (int index = 0; index < count; index++) {
            // Each notice uses five fields from field 1: id, source, time and title at offsets 1
            // to 4, so notice 2 reads fields 11 to 14.
            incoming.addElement(new Notice()
                    .setId(packet.getString(index * 5 + 1).trim())
                    .setSource(packet.getString(index * 5 + 2).trim())
                    .setTime(packet.getString(index * 5 + 3).trim())
                    .setTitle(packet.getString(index * 5 + 4).trim()).setRead(false));
        }
        notices.removeAllElements();
        // Stored notices are reloaded so their read flags and content win over the fresh copies.
        loadNotices();
        // Drop incoming notices that are already stored locally.
        for (int index = 0; index < notices.size(); index++) {
            for (int other = 0; other < incoming.size(); other++) {
                Notice fresh = (Notice) incoming.elementAt(other);
                Notice existing = (Notice) notices.elementAt(index);
                if (fresh.id.equals(existing.id)) {
                    // After a removal, step back so the element shifted into this slot is checked
                    // as well.
                    incoming.removeElement(incoming.elementAt(other));
                    other--;
                }
            }
        }
        for (int index = 0; index < incoming.size(); index++) {
            // Inserting each at index 0 puts the last incoming notice first.
            notices.insertElementAt(incoming.elementAt(index), 0);
        }
        incoming.removeAllElements();
        // Trimming drops entries from the end of the list.
        notices.setSize(Math.min(notices.size(), 10));
        saveNotices();
        showNoticeList();
    }


    /**
     * Builds one display line per notice, cut to fit beside the arrow and marked read or unread,
     * then shows the list from the top.
     */
    public final void showNoticeList() {
        if (notices.size() == 0) {
            setState(0);
            gamelet.showAlert("\u65e0\u516c\u544a",
                    "\u6682\u65e0\u516c\u544a\u4fe1\u606f\u3002", this);
            return;
        }
        entries = new String[notices.size()];
        for (int i = 0; i < entries.length; i++) {
            Notice notice = (Notice) notices.elementAt(i);
            String s = notice.title;
            // Estimate how many characters fit on one row from the average character width.
            int averageWidth = textWidth(s) * 100 / s.length();
            // Characters that fit left of one arrow frame. A 240-pixel, 20-character title
            // averages 1200; 166 pixels fit 13, so it is cut to 10 characters plus '...'.
            // showListPaged loads arrowImage when the main menu is drawn.
            int maxChars = (getWidth() - arrowImage.getWidth() / 4) * 100 / averageWidth;
            entries[i] = s.length() <= maxChars ? s : s.substring(0, maxChars - 3);
            if (notice.read) {
                StringBuffer strbuf = new StringBuffer();
                entries[i] = strbuf.append(entries[i]).append(
                        s.length() <= maxChars ? "(\u5df2\u8bfb)" : "...(\u5df2\u8bfb)")
                        .toString();
            } else {
                StringBuffer strbuf = new StringBuffer();
                entries[i] = strbuf.append(entries[i]).append(
                        s.length() <= maxChars ? "(\u672a\u8bfb)" : "...(\u672a\u8bfb)")
                        .toString();
            }
        }
        entryIndex = 0;
        submenuOpen = false;
        setState(35);
    }


    /**
     * Draws the notice list with the selection in red, and the action submenu on top when it is
     * open.
     */
    public final void drawNoticeList() {
        String ok = "\u66f4\u591a";
        String cancel = "\u9009\u9879";
        if (submenuOpen) {
            cancel = "\u786e\u8ba4";
            ok = "\u53d6\u6d88";
        }
        showListPaged("\u516c\u544a", entries, entryIndex, cancel, ok,
                false, true, true, true);
        if (submenuOpen) {
            drawNoticeActions();
        }
    }


    /**
     * Shows title, source and time as paged text in state 37; right or # returns to the list.
     */
    public final void showNoticeHeader() {
        title = "\u516c\u544a";
        Notice n = (Notice) notices.elementAt(entryIndex);
        String c = "\u6807\u9898: " + n.title;
        String b = "\u6765\u6e90: " + n.source;
        String d = "\u65f6\u95f4: " + n.time;
        showText(new String[] { c, b, d });
        setState(37);
    }


    /**
     * Three fixed rows: read, delete, back.
     */
    private void drawNoticeActions() {
        drawMenu(new String[] { "\u9605    \u8bfb", "\u5220    \u9664",
                "\u8fd4    \u56de" }, submenuIndex);
    }


    /**
     * Runs the submenu row: 0 requests the content, 1 deletes, 2 returns to the main menu. The
     * submenu closes in every case.
     */
    public final void onNoticeActionSelected() {
        switch (submenuIndex) {
            case 0:
                requestNoticeInfo();
                break;
            case 1:
                deleteSelectedNotice();
                break;
            case 2:
                setState(0);
                break;
            default:
                break;
        }
        submenuOpen = false;
        repaint();
    }


    /**
     * Deletes the selected notice from the store and the list; showNoticeList then resets the
     * selection to the top while notices remain.
     */
    public final void deleteSelectedNotice() {
        deleteRecord("notices", ((Notice) notices.elementAt(entryIndex)).recordId);
        notices.removeElementAt(entryIndex);
        if (entryIndex >= notices.size()) {
            entryIndex--;
        }
        showNoticeList();
    }


    /**
     * The content arrives in field 6 and is stored on the notice still selected.
     */
    public final void onNoticeInfo(Packet packet) {
        Notice notice = (Notice) notices.elementAt(entryIndex);
        notice.setContent(packet.getString(6));
        showNoticeContent();
    }


    /**
     * Shows the notice with its content in state 36; leaving it marks the notice read.
     */
    public final void showNoticeContent() {
        title = "\u516c\u544a";
        Notice n = (Notice) notices.elementAt(entryIndex);
        String c = "\u6807\u9898: " + n.title;
        String b = "\u6765\u6e90: " + n.source;
        String d = "\u65f6\u95f4: " + n.time;
        showText(new String[] { c, b, d, "\u5185\u5bb9: ", n.content });
        setState(36);
    }


    /**
     * Marks the notice read and saves; saving moves read notices behind unread ones.
     */
    public final void markSelectedRead() {
        Notice notice = (Notice) notices.elementAt(entryIndex);
        notice.setRead(true);
        saveNotices();
        showNoticeList();
    }


    /**
     * Appends stored notices to the list in record-id order; any failure keeps what was read so
     * far.
     */
    public final void loadNotices() {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("notices", true)).getNumRecords() <= 0) {
                return;
            }
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                int at = notices.size(); // keep the saved order (the enumeration's order is unspecified)
                // Insertion by record id, which rises in the order saveNotices added the records.
                while (at > 0 && ((Notice) notices.elementAt(at - 1)).recordId > recordId) {
                    at--;
                }
                notices.insertElementAt(Notice.fromBytes(store.getRecord(recordId)).setRecordId(recordId), at);
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Throwable e) {
                }
            }
        }
    }


    /**
     * Rewrites the store from scratch: read notices move behind unread ones in their existing
     * order, and every notice gets its new record id.
     */
    public final void saveNotices() {
        RecordStore store = null;
        try {
            try {
                // Deleting first means the records on disk are replaced wholesale.
                RecordStore.deleteRecordStore("notices");
            } catch (Throwable e) {
            }
            // Read notices are moved behind the unread ones.
            Vector readNotices = new Vector(notices.size());
            for (int i = 0; i < notices.size(); i++) {
                Notice notice = (Notice) notices.elementAt(i);
                if (notice.read) {
                    // Step back after a removal so the next element is not skipped.
                    notices.removeElementAt(i);
                    i--;
                    readNotices.addElement(notice);
                }
            }
            for (int i = 0; i < readNotices.size(); i++) {
                notices.addElement(readNotices.elementAt(i));
            }
            store = RecordStore.openRecordStore("notices", true);
            for (int i = 0; i < notices.size(); i++) {
                Notice notice = (Notice) notices.elementAt(i);
                byte[] bytes = notice.toBytes();
                notice.setRecordId(store.addRecord(bytes, 0, bytes.length));
            }
        } catch (RecordStoreFullException e) {
            // A full store shows a warning; other errors are ignored.
            gamelet.showAlert("\u8b66\u544a",
                    "\u5b58\u50a8\u7a7a\u95f4\u5df2\u6162\uff0c \u672a\u80fd\u5b58\u50a8\u516c\u544a\u4fe1\u606f\u3002",
                    this);
            return;
        } catch (Throwable e) {
            return;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Throwable e) {
                }
            }
        }
    }


    /**
     * Deletes one record and ignores every error.
     */
    public static final void deleteRecord(String recordName, int recordId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            rs.deleteRecord(recordId);
        } catch (Throwable e) {
            return;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Throwable e) {
                }
            }
        }
    }


    /**
     * Shows the user's id and password as paged text in state 5; right returns to the profile
     * menu.
     */
    public final void showPersonalInfo() {
        title = "\u4e2a\u4eba\u4fe1\u606f";
        String[] str = new String[] {
                "\u60a8\u7684ID\uff1a" + gamelet.settings.userId,
                "\u60a8\u7684\u5bc6\u7801\uff1a" + gamelet.settings.password, "",
                "\u8bf7\u4fdd\u7ba1\u597d\u60a8\u7684\u5bc6\u7801\uff0c\u4ee5\u4fbf\u5728\u5176\u4ed6\u4e2a\u6027\u5316\u670d\u52a1\u4e2d\u4f7f\u7528" };

        showText(str);
        setState(5);
    }


    /**
     * Help text as paged text in state 6.
     */
    public final void showHelp() {
        title = "\u5e2e  \u52a9";
        String[] str = new String[] {
                "1. \u6e38\u620f\u73a9\u6cd5",
                "\u51fa\u724c\uff1a\u79fb\u52a8\u5de6\u53f3\u952e\u9009\u62e9\u8981\u51fa\u7684\u724c.\n",
                "\u5403\u724c:\u5f53\u53ef\u4ee5\u5403\u724c\uff0c\u5403\u724c\u6807\u8bb0\u4f1a\u53d8\u4eae\uff0c\u6309\u6570\u5b57\u952e1\u5c31\u53ef\u4ee5\u5403\u724c\n",
                "\u78b0\u724c:\u5f53\u53ef\u4ee5\u78b0\u724c\uff0c\u78b0\u724c\u6807\u8bb0\u4f1a\u53d8\u4eae\uff0c\u6309\u6570\u5b57\u952e2\u5c31\u53ef\u4ee5\u78b0\u724c\n",
                "\u6760\u724c:\u5f53\u53ef\u4ee5\u6760\u724c\uff0c\u6760\u724c\u6807\u8bb0\u4f1a\u53d8\u4eae\uff0c\u6309\u6570\u5b57\u952e3\u5c31\u53ef\u4ee5\u6760\u724c\n",
                "\u80e1\u724c:\u5f53\u53ef\u4ee5\u80e1\u724c\uff0c\u80e1\u724c\u6807\u8bb0\u4f1a\u53d8\u4eae\uff0c\u6309\u6570\u5b57\u952e4\u5c31\u53ef\u4ee5\u80e1\u724c\n",
                "\u653e\u5f03\uff1a\u5f53\u53ef\u4ee5\u5403\u3001\u78b0\u3001\u6760\u3001\u80e1\u724c\u65f6\uff0c\u53ef\u4ee5\u6309\u53f3\u8f6f\u952e\u653e\u5f03\n",
                "\u804a\u5929\uff1a\u6309\u201c\u9009\u9879\u201d\u952e\uff0c\u9009\u62e9\u201c\u804a\u5929\u201d\u5c31\u53ef\u4ee5\u8fdb\u5165\u804a\u5929\u754c\u9762\n",
                "\u67e5\u770b\u73a9\u5bb6\u4fe1\u606f\uff1a\u6309\u201c\u9009\u9879\u201d\u952e\uff0c\u9009\u62e9\u201c\u73a9\u5bb6\u4fe1\u606f\u201d\u5c31\u53ef\u4ee5\u67e5\u770b\u672c\u684c\u73a9\u5bb6\u7684\u4fe1\u606f\n",
                "\u67e5\u770b\u5df2\u51fa\u724c\uff1a\u6309\u201c\u9009\u9879\u201d\u952e\uff0c\u9009\u62e9\u201c\u770b\u5df2\u51fa\u724c\u201d\u5c31\u53ef\u4ee5\u67e5\u770b\u6240\u6709\u5df2\u7ecf\u51fa\u8fc7\u7684\u724c\n",
                "\u67e5\u770b\u5404\u5bb6\u724c\uff1a\u6309\u201c\u9009\u9879\u201d\u952e\uff0c\u9009\u62e9\u201c\u770b\u5404\u5bb6\u724c\u201d\u5c31\u53ef\u4ee5\u67e5\u770b\u5404\u5bb6\u5df2\u7ecf\u51fa\u8fc7\u7684\u724c\n",
                "\u65b0\u4e00\u5c40\uff1a\u6bcf\u5c40\u6e38\u620f\u7ed3\u675f\u540e\uff0c\u6309\u201c\u7ee7\u7eed\u201d\u952e\n",
                "\u9000\u51fa\uff1a\u6bcf\u5c40\u6e38\u620f\u7ed3\u675f\u540e\uff0c\u6309\u201c\u8fd4\u56de\u201d\u952e\n\n",
                "2. \u8d22\u5bcc\u533a\u4ecb\u7ecd",
                "\u8d22\u5bcc\u533a\u8f93\u8d62\u53ea\u8ba1\u8d22\u5bcc\uff0c\u91c7\u7528\u63a8\u5012\u80e1\u6e38\u620f\u89c4\u5219\uff01\n",
                "\u8d22\u5bcc\u89c4\u5219\uff1a",
                "\u6bcf\u5c40\u6e38\u620f\uff0c1\u756a\u8d77\u80e1\uff0c15\u756a\u5c01\u98761\uff0d4\u756a\u80e1\uff0c\u5219100\u4e2awa\u5e015\uff0d10\u756a\u80e1\uff0c\u5219200\u4e2awa\u5e0111\uff0d14\u756a\u80e1\uff0c\u5219300\u4e2awa\u5e0115\u756a\u53ca\u4ee5\u4e0a\u80e1\uff0c\u5219400\u4e2awa\u5e01\n",
                "", "3. \u5206\u6570\u7ea7\u522b\u5bf9\u7167\u8868", "\u96c0  \u5c4e - \u5c0f\u4e8e100",
                "\u96c0  \u86cb - 100 ~ 499", "\u96c0  \u4ed4 - 500 ~  1999",
                "\u96c0\u5e08\u5f1f - 2000 ~ 3999", "\u96c0\u5e08\u5144 - 4000 ~ 7999",
                "\u96c0\u5e08\u53d4 - 8000 ~ 11999", "\u96c0\u5e08\u7236 - 12000 ~ 19999",
                "\u96c0  \u7cbe - 20000 ~ 29999", "\u96c0  \u738b - 30000 ~  49999",
                "\u96c0  \u795e - 50000 ~  99999", "\u8d4c  \u96c0 - 100000 ~ 199999",
                "\u8d4c  \u9738 - 200000 ~ 499999", "\u8d4c  \u738b - 500000 ~ 999999",
                "\u8d4c  \u5723 - 1000000 ~ 1999999", "\u8d4c  \u4ed9 - 2000000 ~ 4999999",
                "\u8d4c  \u795e - 5000000 ~ 9999999", "\u8d22\u795e\u7237 - 10000000 ~ " };
        showText(str);
        setState(6);
    }


    /**
     * Shows the assigned id and password after registration in state 39.
     */
    private void showRegisterSuccess(String account, String password) {
        showText(new String[] {
                "\u6ce8\u518c\u6210\u529f!",
                "\u4f60\u7684\u86d9\u53f7\u662f " + account,
                "\u5bc6\u7801\u662f " + password,
                "\u8bf7\u7262\u8bb0\u60a8\u7684\u86d9\u53f7\u548c\u5bc6\u7801!",
                "--",
                "\u6309\u201c\u786e\u5b9a\u201d\u767b\u5f55\u6e38\u620f!" });
        setState(39);
    }


    /**
     * About text as paged text in state 7.
     */
    public final void showAbout() {
        title = "\u5173\u4e8e\u4fe1\u606f";
        showText(new String[] { "\u7248\u6743\u6240\u6709:", "\u793a\u4f8b\u5de5\u4f5c\u5ba4", "",
                "\u7248 \u672c: 1.0.6", "\u5ba2\u670d\u7535\u8bdd: 0000\uff0d00000000",
                "\u90ae \u7bb1: support@mail.example" });
        setState(7);
    }


    /**
     * Wraps the lines to contentWidth and restarts paging at page 0.
     */
    public final void showText(String[] lines) {
        displayLines = wrapLines(lines, contentWidth);
        layoutPages();
    }


    /**
     * Height of the font set on the current Graphics; paint sets that font to this.font.
     */
    private int fontHeight() {
        return graphics.getFont().getHeight();
    }


    public final void layoutPages() {
        int lineHeight = fontHeight();
        // Two line heights are reserved for the title and soft-key bars.
        linesPerPage = (getHeight() - (lineHeight << 1)) / lineHeight;
        currentPage = 0;
        // Pages rounded up: 40 lines at 11 per page give 4 pages; no lines give 0.
        pageTotal = displayLines.length / linesPerPage;
        if (displayLines.length % linesPerPage != 0) {
            pageTotal++;
        }
    }


    /**
     * Counts first to size the array, then fills it; both passes use the same isLast rule, so the
     * sizes agree.
     */
    public final String[] wrapLines(String[] lines, int width) {
        String[] result = new String[countWrappedLines(lines, width)];
        int pos = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] wrapped = wrapLine(lines[i], width, i == lines.length - 1);
            for (int j = 0; j < wrapped.length; j++) {
                result[pos++] = wrapped[j];
            }
        }
        return result;
    }


    public final int countWrappedLines(String[] lines, int width) {
        if (lines == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < lines.length; i++) {
            total += countTextLines(lines[i], width, i == lines.length - 1);
        }
        return total;
    }


    // Splits one string into rows no wider than width; a trailing newline on a
    // line that is not the last one adds an empty row.
    public final String[] wrapLine(String s, int width, boolean isLast) {
        // A string that fits one row is kept as it is.
        int count = countTextLines(s, width, isLast);
        String[] result = new String[count];
        if (count == 1) {
            result[0] = s;
            return result;
        }
        int start = 0;
        int lineWidth = 0;
        int row = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Same width classes as countTextLines, so the counted and the filled rows agree.
            if (ch > '\u0080') {
                lineWidth += wideCharWidth;
            } else if (ch != '\n') {
                if (ch >= 'a' && ch <= 'z') {
                    lineWidth += lowerCharWidth;
                } else if (ch >= 'A' && ch <= 'Z') {
                    lineWidth += upperCharWidth;
                } else if (ch >= '0' && ch <= '9') {
                    lineWidth += digitCharWidth;
                } else {
                    lineWidth += symbolCharWidth;
                }
            }
            // A row ends when full or at a newline. On overflow it steps back so that character
            // starts the next row; width 30 with 12-pixel characters puts two per row.
            if (lineWidth >= width || ch == '\n') {
                if (lineWidth > width) {
                    i--;
                }
                // A newline ends the row without being included in it.
                if (ch == '\n') {
                    result[row] = s.substring(start, i);
                } else {
                    result[row] = s.substring(start, i + 1);
                }
                // An exact fit followed by a newline consumes the newline, so no empty row
                // appears.
                if (lineWidth == width && i < s.length() - 2 && s.charAt(i + 1) == '\n') {
                    i++;
                }
                row++;
                lineWidth = 0;
                start = i + 1;
            }
        }
        // The remaining characters form the last row.
        if (lineWidth > 0) {
            result[row++] = s.substring(start);
        }
        // A non-last line ending in a newline gets an empty row as spacing.
        if (!isLast && s.charAt(s.length() - 1) == '\n') {
            result[row] = "";
        }
        return result;
    }


    /**
     * Counts rows as for a last line, where a trailing newline adds nothing.
     */
    public final int countTextLines(String s, int width) {
        return countTextLines(s, width, true);
    }


    public final int countTextLines(final String s, final int width, final boolean isLast) {
        // Average glyph widths per character class, measured once.
        if (this.wideCharWidth == -1) {
            // Sample strings for each width class; the wide class covers every code above 128.
            final String wideSample = "\u5927\u6f22\u6c11\u65cf\u842c\u6b72\u4e00\u7d71\u5730\u7403";
            final String alnumSample = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            final String lowerSample = "abcdefghijklmnopqrstuvwxyz";
            final String upperSample = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            final String digitSample = "0123456789";
            // The wide width is rounded down; the others are rounded up when the total does not
            // divide evenly, so 150 pixels for 26 lowercase letters give 6.
            this.wideCharWidth = this.textWidth(wideSample) * 100 / wideSample.length() / 100;
            this.symbolCharWidth = this.textWidth(alnumSample) * 100 / alnumSample.length() / 100;
            if (this.textWidth(alnumSample) % alnumSample.length() > 0) {
                ++this.symbolCharWidth;
            }
            this.lowerCharWidth = this.textWidth(lowerSample) * 100 / lowerSample.length() / 100;
            if (this.textWidth(lowerSample) % lowerSample.length() > 0) {
                ++this.lowerCharWidth;
            }
            this.upperCharWidth = this.textWidth(upperSample) * 100 / upperSample.length() / 100;
            if (this.textWidth(upperSample) % upperSample.length() > 0) {
                ++this.upperCharWidth;
            }
            this.digitCharWidth = this.textWidth(digitSample) * 100 / digitSample.length() / 100;
            if (this.textWidth(digitSample) % digitSample.length() > 0) {
                ++this.digitCharWidth;
            }
        }
        // null counts as no rows, an empty string as one.
        if (s == null) {
            return 0;
        }
        if (s.length() == 0) {
            return 1;
        }
        int lines = 0;
        int lineWidth = 0;
        for (int i = 0; i < s.length(); ++i) {
            int ch = s.charAt(i);
            if (ch > 128) {
                lineWidth += this.wideCharWidth;
            }
            else if (ch != 10) {
                if (ch >= 97 && ch <= 122) {
                    lineWidth += this.lowerCharWidth;
                }
                else if (ch >= 65 && ch <= 90) {
                    lineWidth += this.upperCharWidth;
                }
                else if (ch >= 48 && ch <= 57) {
                    lineWidth += this.digitCharWidth;
                }
                else {
                    lineWidth += this.symbolCharWidth;
                }
            }
            // Same break rules as wrapLine: full or newline ends a row, an exact fit before a
            // newline consumes it, overflow steps back one character.
            if (lineWidth >= width || ch == 10) {
                ++lines;
                if (lineWidth == width) {
                    if (i < s.length() - 2 && s.charAt(i + 1) == '\n') {
                        ++i;
                    }
                }
                else if (lineWidth > width) {
                    --i;
                }
                lineWidth = 0;
            }
        }
        if (lineWidth > 0) {
            ++lines;
        }
        // A trailing newline on a non-last line adds an empty row.
        if (!isLast && s.charAt(s.length() - 1) == '\n') {
            ++lines;
        }
        return lines;
    }


    /**
     * State 13 shows the scores; task 3 stands up automatically if nothing happens in 15 seconds.
     */
    public final void showRoundScores() {
        this.setState(13);
        this.postTask(3);
    }


    /**
     * Cancels the connection, locks input and lets the worker relog on before it shows the main
     * menu.
     */
    public final void returnToMainMenu() {
        this.connection.cancel();
        this.inputLocked = true;
        this.setState(93);
        this.postTask(9);
    }


    /**
     * Cancels the connection and waits 2 seconds on the calling thread before logging on again
     * with the stored user id.
     */
    public final boolean tryLogon(final boolean retry) {
        this.connection.cancel();
        try {
            Thread.sleep(2000L);
        }
        catch (InterruptedException obj) {
            obj.printStackTrace();
        }
        return LogonHelper.logon(this.gamelet.settings.userId, "1006", retry);
    }


    /**
     * Clears the ready string, waits in state 14 and sends READY; task 12 stands up if no game
     * starts within 60 seconds.
     */
    public final void sendReady() {
        this.seatStates = "0000";
        this.setState(14);
        this.postTask(12);
        new Packet("sending.ready", 2).setModule("LOBBY").setCommand("READY").setParam(0, this.gamelet.settings.userId).setParam(1, "1006").send();
    }


    /**
     * Opens the chat list overlay, building the phrases on first use.
     */
    public final void showMessages() {
        this.setTableMode(7);
        if (this.chatMessages == null) {
            this.buildMessages();
        }
        this.showDisplay(this);
        this.repaint();
    }


    /**
     * Puts the saved personal phrases first, then ten fixed ones, and makes a truncated copy of
     * each for display.
     */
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
        // The last fixed phrase fills the final slot, recordCount + 9.
        messages[n] = "\u6211\u8d70\u4e86\uff0c\u6211\u4f1a\u60f3\u5ff5\u5927\u5bb6\u7684\uff0c88";
        this.chatMessages = messages;
        this.messageTexts = new String[this.chatMessages.length];
        // Truncate each message to fit the screen width, appending an ellipsis.
        for (int j = 0; j < this.chatMessages.length; ++j) {
            final String s = this.chatMessages[j];
            final int averageWidth = this.textWidth(s) * 100 / s.length();
            // Characters that fit the width less 5, from the average width; a longer phrase is cut
            // one character short and gets '...'.
            final int maxChars = (this.getWidth() - 5) * 100 / averageWidth;
            this.messageTexts[j] = ((s.length() <= maxChars) ? s : s.substring(0, maxChars - 1));
            if (s.length() > maxChars) {
                this.messageTexts[j] = new StringBuffer().append(this.messageTexts[j]).append("...").toString();
            }
        }
    }


    /**
     * Custom message form; commandAction tells its commands apart by priority, 22 for send and 23
     * for back.
     */
    public final void showCustomMessageForm() {
        this.inputField = new TextField("\u4fe1\u606f\u5167\u5bb9\uff1a", "", 19, TextField.ANY);
        final Form form = new Form("\u81ea\u7f16\u4fe1\u606f");
        form.append(this.inputField);
        form.addCommand(new Command("\u786e\u5b9a", Command.OK, 22));
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 23));
        form.setCommandListener(this);
        this.showDisplay(form);
    }


    /**
     * Sends the trimmed text and shows it in the local bubble; empty text is not sent. In both
     * cases the chat overlay closes.
     */
    public final void sendChatText(final String text) {
        final String trim = text.trim();
        if (trim != null && trim.length() > 0) {
            new Packet("sending.chat", 2).setModule("MJ").setCommand("CHAT").setParam(0, this.gamelet.settings.userId).setParam(1, Packet.encode(trim)).send();
            this.selfChatName = this.gamelet.settings.userId;
            this.selfChatText = trim;
        }
        // Leaving mode 7 brings this canvas back over the form.
        this.setTableMode(IDLE);
        this.repaint();
    }


    /**
     * Requests leaving the room, numbered from 1; state 89 waits for the reply.
     */
    public final void sendLeave() {
        TableCanvas.leavingRoom = true;
        this.setState(89);
        new Packet("sending.leave", 2).setModule("LOBBY").setCommand("LEAVE").setParam(0, this.gamelet.settings.userId).setParam(1, String.valueOf(this.gamelet.settings.roomIndex + 1)).send();
    }


    /**
     * Requests the selected desk, numbered from 1; state 87 waits for ACK or NAK.
     */
    public final void sendSit() {
        TableCanvas.leavingRoom = false;
        this.setState(87);
        new Packet("sending.sit", 4).setModule("LOBBY").setCommand("SIT").setParam(0, this.gamelet.settings.userId).setParam(1, String.valueOf(this.gamelet.settings.roomIndex + 1)).setParam(2, String.valueOf(this.gamelet.settings.deskIndex + 1)).setParam(3, "1").send();
    }


    /**
     * Requests standing up from the desk; state 88 waits for the reply.
     */
    public final void sendUp() {
        this.setState(88);
        new Packet("sending.up", 4).setModule("LOBBY").setCommand("UP").setParam(0, this.gamelet.settings.userId).setParam(1, String.valueOf(this.gamelet.settings.roomIndex + 1)).setParam(2, String.valueOf(this.gamelet.settings.deskIndex + 1)).setParam(3, String.valueOf(this.gamelet.settings.seatNumber)).send();
    }


    /**
     * Sets the worker's next task. The worker holds taskLock while a task runs, so any timed wait
     * is woken first to let that task end and free the lock. Task 5 does not wake it, so posting
     * task 5 waits until the current task finishes.
     */
    private void postTask(final int task) {
        if (task != 5) {
            this.wakeWaiters();
        }
        synchronized (this.taskLock) {
            this.taskCode = task;
            // The worker thread is started on the first post.
            if (this.worker == null) {
                (this.worker = new Thread(this)).start();
            }
            this.taskLock.notifyAll();
        }
    }


    /**
     * Stops the connection and the countdown, and lets the worker loop end.
     */
    public final void stopWorker() {
        this.connection.stop();
        this.cancelCountdown();
        synchronized (this.taskLock) {
            this.worker = null;
            this.taskLock.notifyAll();
        }
    }


    /**
     * Runs the current task under taskLock. After true the worker waits for the next post; after
     * false it runs taskCode again at once, which is how a task posted from inside a task runs
     * next.
     */
    public final void run() {
        while (this.worker != null) {
            synchronized (this.taskLock) {
                if (this.runTask()) {
                    try {
                        this.taskLock.wait();
                    }
                    catch (InterruptedException obj) {
                        obj.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Timed wait that wakeWaiters, called from postTask, can end early.
     */
    private void waitFor(final long millis) {
        synchronized (this.waitLock) {
            try {
                this.waitLock.wait(millis);
            }
            catch (InterruptedException obj) {
                obj.printStackTrace();
            }
        }
    }


    private void wakeWaiters() {
        synchronized (this.waitLock) {
            this.waitLock.notifyAll();
        }
    }


    // Runs the task selected by taskCode; returns true when the worker should wait for the next one.
    private boolean runTask() {
        // Task -1: registration logon with the session id.
        if (this.taskCode == -1) {
            this.sendLogon(5);
        }
        else if (this.taskCode == 0) {
            // Task 0 steps the splash: every 1.5 seconds, if still on logo i, it loads the next
            // logo and advances the state. A key that left the splash makes these checks fail.
            for (int i = 0; i < this.logoCount; ++i) {
                this.waitFor(1500L);
                final int state = this.getState();
                if (i < this.logoCount - 1 && state == -1 - i) {
                    this.splashImage = Gamelet.loadImage(new StringBuffer().append("/logo").append(i + 2).append(".png").toString());
                    this.setState(-1 - i - 1);
                }
            }
            // Still on the last logo, so the splash ends. Returning false runs task 0 again at
            // once; with the state now 0 that pass only waits and returns true.
            if (this.getState() == -1 - this.logoCount + 1) {
                this.endSplash();
                return false;
            }
        }
        else if (this.taskCode == 1) {
            this.sendLogon(8);
        }
        else if (this.taskCode == 2) {
            // Tasks 2 and 3 wait 15 seconds on the result and score screens; task 2 returns false
            // so the task 3 it posts runs next.
            this.waitFor(15000L);
            if (this.getState() == 12) {
                this.showRoundScores();
                return false;
            }
        }
        else if (this.taskCode == 3) {
            this.waitFor(15000L);
            if (this.getState() == 13) {
                this.sendUp();
            }
        }
        else if (this.taskCode == 5) {
            // Task 5: after 5 seconds it clears busy and returns from the form; if the scores are
            // showing, it restarts their timeout.
            this.waitFor(5000L);
            TableCanvas.busy = false;
            final Displayable currentScreen = Gamelet.getCurrentScreen();
            if (this.form != null && currentScreen.equals(this.form)) {
                Gamelet.switchScreen(this);
            }
            if (this.getState() == 13) {
                this.postTask(3);
                return false;
            }
        }
        else if (this.taskCode == 6) {
            // Echoes fields 0 to 4 and 6 of the control packet, together with the user's answer.
            new Packet("sending.control", 11).setModule("LOBBY").setCommand("CTRL").setParam(0, this.packet.getString(0)).setParam(1, this.packet.getString(1)).setParam(2, this.packet.getString(2)).setParam(3, this.packet.getString(3)).setParam(4, this.packet.getString(4)).setParam(6, String.valueOf(this.packet.getInt(6))).setParam(7, String.valueOf(this.ctrlAnswer)).setParam(8, "1").send();
            this.applyStoredCtrlAction();
        }
        else if (this.taskCode == 9) {
            // Task 9: relog on, then show the main menu and unlock input.
            this.tryLogon(false);
            this.setState(0);
            this.inputLocked = false;
        }
        else if (this.taskCode == 10) {
            this.sendHighScore();
        }
        else if (this.taskCode == 11) {
            this.requestNoticeList();
        }
        else if (this.taskCode == 12) {
            // Task 12: 60-second timeout while waiting for the game to start.
            this.waitFor(60000L);
            if (this.getState() == 14) {
                this.sendUp();
                this.gamelet.showAlert("\u7b49\u5f85\u8d85\u65f6", "\u7b49\u5f85\u8d85\u65f6, \u8bf7\u91cd\u65b0\u9009\u62e9\u5ea7\u4f4d\u6e38\u620f", this);
            }
        }
        else if (this.taskCode == 13) {
            // Tasks 13 to 15 clear the next, opposite and previous player's bubble after 3
            // seconds; task 16 clears the claim icon.
            this.waitFor(3000L);
            this.rightChatName = null;
            this.rightChatText = null;
            this.repaint();
        }
        else if (this.taskCode == 14) {
            this.waitFor(3000L);
            this.oppositeChatName = null;
            this.oppositeChatText = null;
            this.repaint();
        }
        else if (this.taskCode == 15) {
            this.waitFor(3000L);
            this.leftChatName = null;
            this.leftChatText = null;
            this.repaint();
        }
        else if (this.taskCode == 16) {
            this.waitFor(3000L);
            this.lastClaim = 0;
            this.repaint();
        }
        return true;
    }


    /**
     * Sends LOGON with the password: type 5 identifies by session id, other types by user id.
     * headImage is dropped so it is loaded again.
     */
    public final void sendLogon(final int logonType) {
        this.headImage = null;
        final Packet packet = new Packet("sending.logon", 8).setModule("LOBBY").setCommand("LOGON").setParam(0, String.valueOf(8)).setParam(2, this.gamelet.settings.password).setParam(3, Gamelet.vendor).setParam(4, "MOTOA668").setParam(5, "1006").setParam(6, "1.0.6");
        if (logonType == 5) {
            packet.setParam(1, this.gamelet.settings.sessionId);
        }
        else {
            packet.setParam(1, this.gamelet.settings.userId);
        }
        packet.sendImmediately();
    }


    public final void endSplash() {
        this.splashImage = null;
        this.setState(0);
    }


    /**
     * Both the id and the password must be non-empty.
     */
    private boolean hasLoginInfo() {
        if (this.gamelet.settings.userId.length() <= 0 || this.gamelet.settings.password.length() <= 0) {
            return false;
        }
        return true;
    }


    /**
     * Always returns true, so every check on it in handleKey passes.
     */
    public final boolean isAvailable() {
        return true;
    }


    /**
     * Sends the profile only when a password is known; the nickname is encoded, and gender is '1'
     * for male.
     */
    public final void sendUpdate() {
        if (this.gamelet.settings.password.length() == 0) {
            return;
        }
        new Packet("sending.update", 15).setModule("LOBBY").setCommand("UPDATE").setParam(0, this.gamelet.settings.userId).setParam(1, String.valueOf(8)).setParam(3, this.gamelet.settings.sessionId).setParam(4, Packet.encode(this.gamelet.settings.nickname)).setParam(6, this.gamelet.settings.password).setParam(8, String.valueOf(this.gamelet.settings.isMale ? "1" : "0")).setParam(9, String.valueOf(this.gamelet.settings.style)).setParam(14, "1006").send();
    }


    /**
     * The seated flag is cleared and desk 0 selected before entering; state 86 waits for the
     * reply.
     */
    public final void sendEnter() {
        this.setSeated(false);
        this.gamelet.settings.deskIndex = 0;
        this.setState(86);
        new Packet("sending.enter", 2).setModule("LOBBY").setCommand("ENTER").setParam(0, this.gamelet.settings.userId).setParam(1, String.valueOf(this.gamelet.settings.roomIndex + 1)).send();
    }


    public final void sendRoomDetail() {
        // The back entry has no room to describe.
        if (this.gamelet.settings.roomIndex + 1 == this.roomNames.length) {
            return;
        }
        this.setState(94);
        new Packet("sending.room.detail", 3).setModule("SERVICE").setCommand("ROOMDETAIL").setParam(0, String.valueOf(this.gamelet.settings.roomIndex + 1)).send();
    }


    /**
     * Dispatches a server packet by command, then completes logon or pending replies, switches
     * back from a form and watches for busy replies. Most handlers check the state, so a late
     * reply for a screen already left is ignored.
     */
    public final void handlePacket(final Packet packet) {
        try {
            if ("ACK".equals(packet.command)) {
                switch (this.getState()) {
                    // ACK to a sit request carries the seat number; ACK to a leave request returns
                    // to the room list.
                    case 87: {
                        this.setSeated(true);
                        this.gamelet.settings.seatNumber = Integer.parseInt(packet.getString(0));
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
                int errorCode = packet.getInt(0);
                // Error 20 shows the service-closed text whatever the state.
                if (errorCode == 20) {
                    this.showServiceClosed();
                }
                else {
                    switch (this.getState()) {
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
                            // A failed sit refreshes that desk's seat count from field 2 before
                            // showing the desks again.
                            this.deskSeatCounts[this.gamelet.settings.deskIndex] = this.countNonZeroChars(packet.getString(2));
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
                        // NAK while waiting for the game to start sends the player back to the
                        // main menu.
                        case 14: {
                            if (errorCode == 20) {
                                this.showServiceClosed();
                            }
                            else {
                                this.gamelet.showAlert("\u5931\u8d25", "\u7531\u4e8e\u957f\u65f6\u95f4\u672a\u5f00\u65b0\u5c40,\u7cfb\u7edf\u8bf7\u60a8\u79bb\u5f00\u672c\u684c\u6e38\u620f!", this);
                            }
                            this.returnToMainMenu();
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
                this.handleDeskInfo(packet);
            }
            else if ("SEATINFO".equals(packet.command)) {
                this.handleSeatInfo(packet);
            }
            else if ("GAMESTART".equals(packet.command)) {
                this.inputLocked = false;
                this.handleGameStart(packet);
            }
            else if ("DESKUSERINFO".equals(packet.command)) {
                this.handlePlayerList(packet);
            }
            else if ("PLAYERINFO".equals(packet.command)) {
                if (this.getState() == 91) {
                    this.handlePlayerInfo(packet);
                }
            }
            else if ("MAKECARD".equals(packet.command)) {
                if (this.getState() == 91) {
                    this.handleDealCards(packet);
                }
            }
            else if ("PRESSCARD".equals(packet.command)) {
                if (this.getState() == 10) {
                    this.handleTurn(packet);
                }
            }
            else if ("ACTION".equals(packet.command)) {
                if (this.getState() == 10) {
                    this.handleClaimAction(packet);
                }
            }
            else if ("QUERY".equals(packet.command)) {
                if (this.getState() == 10) {
                    this.handleClaimQuery(packet);
                }
            }
            else if ("POLICY".equals(packet.command)) {
                if (this.getState() == 10 || this.getState() == 11) {
                    this.showResult(packet);
                }
            }
            else if ("GAMEOVER".equals(packet.command)) {
                if (this.getState() == 92) {
                    this.updateScores(packet);
                    this.setState(12);
                    this.postTask(2);
                }
            }
            else if ("EXPSTATE".equals(packet.command)) {
                if (this.getState() == 10 || this.getState() == 11) {
                    this.handlePlayerStatus(packet);
                }
            }
            else if ("CHAT".equals(packet.command)) {
                if (this.getState() == 10 || this.getState() == 11) {
                    this.handleChat(packet);
                }
            }
            else if ("CTRL".equals(packet.command)) {
                // busy keeps other screens from covering the control dialog.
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
            // A logon reply moves state 81 to 84; a reply matching the pending tag completes the
            // pending request.
            if (packet.tag.equals("sending.logon")) {
                if (this.getState() == 81) {
                    this.setState(84);
                }
                this.connection.onLoggedOn();
            }
            else if (packet.tag.equals(this.connection.pendingTag)) {
                this.connection.onReply();
            }
            this.repaint();
            // Returns from a form to this canvas unless a control dialog is up.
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
                // Four empty packets in a row show the busy prompt; any other packet resets the
                // count.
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
            // Any failure shows the error screen; painting is cleared so paint can draw it.
            this.painting = false;
            this.showError(new StringBuffer().append("comingMessage, exception thrown: ").append(t.getClass().getName()).append(", ").append(t.getMessage()).toString());
        }
    }

    /** 传给 setTableMode 的界面阶段：开局。 */
    protected static final int IDLE = 1;

    /** 传给 setTableMode 的界面阶段：可以执行动作。 */
    protected static final int ACT = 2;


    /** 当前行动玩家的位置标记，对应 gamelet.previousPlayer。 */
    public static final byte SEAT_PREVIOUS = 0;

    /** 当前行动玩家的位置标记，对应 gamelet.oppositePlayer。 */
    public static final byte SEAT_OPPOSITE = 1;

    /** 当前行动玩家的位置标记，对应 gamelet.settings（本家）。 */
    public static final byte SEAT_SELF = 2;

    /** 当前行动玩家的位置标记，对应 gamelet.nextPlayer。 */
    public static final byte SEAT_NEXT = 3;


    /** 显示服务暂不可用的提示。 */
    private void showServiceClosed() {
        // Writes to the control form only while it is up.
        if (busy && form != null) {
            Gamelet.clearForm(form);
            form.append(new StringItem("对不起，您现在暂时不能使用本服务!", null));
        }
    }


    /** 处理登录失败的服务消息。 */
    private void handleLoginReply(Packet packet) {
        // Drops the connection, picks a message by error code, relogs on and returns to the main
        // menu with an alert.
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
        // This thread blocks for 2 seconds inside tryLogon.
        tryLogon(true);
        setState(0);
        gamelet.showAlert("登陆失败", msg, this);
    }


    /** 处理进入游戏房间失败的服务消息。 */
    private void handleJoinRoomReply(Packet packet) {
        // Unlocks input and returns to the room list with a message chosen by error code.
        inputLocked = false;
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
        // Stores the key from field 10 and the id from field 0. During logon (83) it drops the
        // connection and posts task 7; during registration (98) it keeps the screen; otherwise it
        // waits for the room list (85).
        gamelet.settings.sessionKey = packet.getString(10);
        gamelet.settings.userId = packet.getString(0);
        if (getState() == 83) {
            connection.disconnect();
            postTask(7);
        } else if (getState() == 98) {
            // 注册过程中不切换界面。
        } else {
            setState(85);
        }
    }


    /** 处理房间列表服务消息。 */
    private void handleRoomList(Packet packet) {
        // Builds the room labels from five fields per room starting at field 1 (name, then players
        // and capacity at offsets 4 and 5), plus a back entry.
        roomNames = null;
        int count = packet.getInt(0);
        roomNames = new String[count + 1];
        for (int i = 0; i < count; i++) {
            StringBuffer buffer = new StringBuffer(128);
            // The name is cut before the first '(' (code 40), so 'abc(x)' with 12 of 100 shows
            // 'abc  (12/100)'.
            int paren = packet.getString(5 * i + 1).indexOf(40);
            // 房间名只取左括号之前的部分。
            if (paren == -1) {
                buffer.append(packet.getString(5 * i + 1));
            } else {
                buffer.append(packet.getString(5 * i + 1).substring(0, paren));
            }
            buffer.append("  (");
            buffer.append(packet.getInt(5 * i + 4));
            buffer.append("/");
            buffer.append(packet.getInt(5 * i + 5));
            buffer.append(")");
            roomNames[i] = buffer.toString();
        }
        roomNames[count] = "返回";
        gamelet.settings.roomIndex = 0;
        // During registration the result page follows; otherwise the room list.
        if (getState() == 98) {
            showRegisterSuccess(gamelet.settings.userId, gamelet.settings.password);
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
        // Counts the lines before filling them: 1 always, 3 more when rules exist, 5 more for type
        // 8, so both give 9.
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
    private void handleDeskInfo(Packet packet) {
        // Field 1 is the desk count, and fields 2 onwards are the seat strings, one per desk.
        int count = packet.getInt(1);
        deskSeatCounts = new byte[count];
        for (int i = 0; i < count; i++) {
            deskSeatCounts[i] = countNonZeroChars(packet.getString(2 + i));
        }
        setSeated(false);
        setState(9);
    }


    /**
     * 处理单个座位的牌数据更新。
     * @param packet 信息包。
     */
    public final void handleSeatInfo(Packet packet) {
        // While waiting for the game to start, the string holds each seat's ready state; otherwise
        // it updates the current desk's count.
        if (getState() == 14) {
            seatStates = packet.getString(2);
            if (seatStates == null) {
                seatStates = "0000";
                return;
            }
            // Short strings are padded so getSeatOrder's indexes exist.
            if (seatStates.length() < 4) {
                seatStates = seatStates + "0000";
                return;
            }
        } else {
            String cardStr = packet.getString(2);
            deskSeatCounts[gamelet.settings.deskIndex] = countNonZeroChars(cardStr);
            // A full desk locks input until GAMESTART unlocks it.
            if (cardStr.equals("2222")) {
                inputLocked = true;
            }
        }
    }


    /**
     * 统计字符串中不为 '0' 的字符数，不足4位时先补 "0000"。
     * @param cardStr 卡牌串。
     * @return 非零字符的数目。
     */
    public final byte countNonZeroChars(String cardStr) {
        // Padding adds only '0' characters, so it never changes the count: '201' gives 2.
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
        // Updates each listed player from 13 fields starting at field 3; findPlayer falls back to
        // the local player for an id not at the table.
        inputLocked = false;
        for (int i = 0; i < packet.getInt(2); i++) {
            Player2 entry = findPlayer(packet.getString(3 + i * 13 + 1));
            packet.getInt(3 + i * 13 + 11);
            entry.score = packet.getInt(3 + i * 13 + 7);
            entry.wealth = packet.getInt(3 + i * 13 + 9);
            packet.getInt(3 + i * 13 + 10);
            packet.getInt(3 + i * 13 + 8);
            entry.state = packet.getInt(3 + i * 13 + 3);
            entry.region = packet.getString(3 + i * 13 + 12);
        }
        Gamelet.saveConfig();
        buildPlayerInfo();
    }


    /** 处理入座信息。 */
    public final void handleGameStart(Packet packet) {
        // State 91 waits for the deal; the wind and dealer are kept, the hand is reset and the
        // desk information is requested.
        setState(91);
        packet.getInt(5);
        packet.getInt(6);
        roundWind = packet.getInt(3);
        dealerSeat = packet.getInt(4);
        packet.getInt(7);
        packet.getInt(2);
        resetHand();
        buildPlayerInfo();
        // 请求桌面信息。
        new Packet("sending.desk", 3).setModule("LOBBY").setCommand("DESK").setParam(0, gamelet.settings.userId).setParam(1, String.valueOf(gamelet.settings.roomIndex + 1)).setParam(2, String.valueOf(gamelet.settings.deskIndex + 1)).send();
    }


    /**
     * 处理游戏桌上四位玩家的信息。
     * @param packet 信息包。
     */
    public final void handlePlayerInfo(Packet packet) {
        // Fills four players from four fields each (id, nickname, ready, points) starting at 0, 4,
        // 8 and 12, with levels in fields 16 to 19; anything but 'false' counts as ready.
        Player2[] players = seatOrder(packet);
        players[0].userId = packet.getString(0);
        players[0].nickname = packet.getString(1);
        players[0].ready = !packet.getString(2).equals("false");
        players[0].points = packet.getInt(3);
        players[0].level = packet.getInt(16);
        players[1].userId = packet.getString(4);
        players[1].nickname = packet.getString(5);
        players[1].ready = !packet.getString(6).equals("false");
        players[1].points = packet.getInt(7);
        players[1].level = packet.getInt(17);
        players[2].userId = packet.getString(8);
        players[2].ready = !packet.getString(10).equals("false");
        players[2].nickname = packet.getString(9);
        players[2].points = packet.getInt(11);
        players[2].level = packet.getInt(18);
        players[3].userId = packet.getString(12);
        players[3].ready = !packet.getString(14).equals("false");
        players[3].nickname = packet.getString(13);
        players[3].points = packet.getInt(15);
        players[3].level = packet.getInt(19);
        Gamelet.saveConfig();
        buildPlayerInfo();
    }


    /** 按本家在信息包中的位置排列四位玩家。 */
    public final Player2[] seatOrder(Packet packet) {
        // Packet slots follow turn order: if the local user is in slot 1, slot 0 is previous, slot
        // 2 next and slot 3 opposite.
        Player2[] players = new Player2[4];
        if (gamelet.settings.userId.equals(packet.getString(0))) {
            players[0] = gamelet.settings;
            players[1] = gamelet.nextPlayer;
            players[2] = gamelet.oppositePlayer;
            players[3] = gamelet.previousPlayer;
        } else if (gamelet.settings.userId.equals(packet.getString(4))) {
            players[0] = gamelet.previousPlayer;
            players[1] = gamelet.settings;
            players[2] = gamelet.nextPlayer;
            players[3] = gamelet.oppositePlayer;
        } else if (gamelet.settings.userId.equals(packet.getString(8))) {
            players[0] = gamelet.oppositePlayer;
            players[1] = gamelet.previousPlayer;
            players[2] = gamelet.settings;
            players[3] = gamelet.nextPlayer;
        } else if (gamelet.settings.userId.equals(packet.getString(12))) {
            players[0] = gamelet.nextPlayer;
            players[1] = gamelet.oppositePlayer;
            players[2] = gamelet.previousPlayer;
            players[3] = gamelet.settings;
        }
        return players;
    }


    /** 处理游戏开始的发牌信息。 */
    public final void handleDealCards(Packet packet) {
        // Sets up the table for a new hand: loads the table images on first use, splits flowers
        // off the hand, finds the first player and, if that is the local player, checks for a
        // self-drawn win and kongs.
        if (cardImage == null) {
            Image image = Gamelet.loadImage("/card.png");
            // 从图片推算卡牌的尺寸。
            cardSpacingX = image.getWidth() / 9;
            // card.png holds nine columns by four rows of tiles.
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
        handCards = CardCipher.parseCards(cardStr);
        String tileStr = " 东南西北";
        // ' 东南西北' has a space at index 0, so the round wind and the seat wind index it directly.
        windLabel = tileStr.substring(roundWind, roundWind + 1) + tileStr.substring(gamelet.settings.wind, gamelet.settings.wind + 1);
        CardCipher.sort(handCards);
        // 分到 flowerCards 中的牌数。
        int idx = 0;
        // Tiles from splitIndex on are flowers and move to flowerCards; idx counts them.
        int prefixLen = CardCipher.splitIndex(handCards);
        if (prefixLen > 0) {
            byte[] head = new byte[prefixLen];
            System.arraycopy(handCards, 0, head, 0, prefixLen);
            flowerCards = new byte[handCards.length - prefixLen];
            for (int src = prefixLen; src < handCards.length; src++) {
                flowerCards[idx++] = handCards[src];
            }
            handCards = head;
        }
        if (sideName.equals(gamelet.settings.userId)) {
            turnSeat = SEAT_SELF;
        } else if (sideName.equals(gamelet.nextPlayer.userId)) {
            turnSeat = SEAT_NEXT;
        } else if (sideName.equals(gamelet.oppositePlayer.userId)) {
            turnSeat = SEAT_OPPOSITE;
        } else if (sideName.equals(gamelet.previousPlayer.userId)) {
            turnSeat = SEAT_PREVIOUS;
        } else {
            turnSeat = -1;
        }
        setTableMode(IDLE);
        // First player: the checks run before the drawn tile is added; otherwise a kong elsewhere
        // in the hand is searched, and claimTile names the tile concerned.
        if (turnSeat == SEAT_SELF) {
            byte key = CardCipher.parseCard(seatName);
            canSelfDrawWin = CardCipher.canWin(handCards, key);
            canConcealedKong = CardCipher.canConcealedKong(handCards, key);
            handCards = CardCipher.addCard(handCards, key);
            CardCipher.sort(handCards);
            if (!canConcealedKong && !canSelfDrawWin) {
                byte code = CardCipher.findConcealedKong(handCards);
                if (code != 0) {
                    claimTile = CardCipher.cardToString(code);
                    canConcealedKong = true;
                }
            } else {
                claimTile = seatName;
            }
            // Cards left: the first player's extra tile leaves 90 minus flowers, so 2 flowers give
            // 88; other players get 91 minus flowers.
            cardsLeft = 90 - idx;
            handCursor = handCards.length;
            startCountdown();
            // State 10 when an option must be decided first, 11 to discard.
            if (canSelfDrawWin || canConcealedKong) {
                setState(10);
            } else {
                setState(11);
            }
        } else {
            cardsLeft = 91 - idx;
            handCursor = 0;
            setState(10);
        }
        playEventSound(0);
    }


    /** 处理出牌与摸牌的服务消息。 */
    private void handleTurn(Packet packet) {
        // A pending self-drawn win (9) that turns into a new turn shows an alert, and the code is
        // cleared.
        if (actionCode == 9) {
            Alert alert = new Alert("");
            alert.setString("您胡牌的番数不够！");
            alert.setTimeout(3000);
            showDisplay(alert);
            actionCode = 0;
        }
        // Task 0 clears the local bubble at once.
        scheduleClear(5000L, 0);
        // 打出的牌。
        String r = packet.getString(2);
        // 出牌的玩家。
        String sideName = packet.getString(1);
        cardsLeft = packet.getInt(5);
        // The discarding player's status text is cleared.
        if (sideName.equals(leftStatusName)) {
            leftStatusName = null;
            leftStatus = 0;
            leftStatusText = null;
        }
        if (sideName.equals(rightStatusName)) {
            rightStatusName = null;
            rightStatus = 0;
            rightStatusText = null;
        }
        if (sideName.equals(oppositeStatusName)) {
            oppositeStatusName = null;
            oppositeStatus = 0;
            oppositeStatusText = null;
        }
        // 摸牌的玩家。
        String seatName = packet.getString(3);
        // 摸到的牌。
        String tileStr = packet.getString(4);
        // Other players' discards join the pile here; discardSelected already added the local
        // discard.
        if (r != null && r.length() == 2) {
            byte key = CardCipher.parseCard(r);
            if (!gamelet.settings.userId.equals(sideName)) {
                playEventSound(-1);
                discardPile = CardCipher.addCard(discardPile, key);
            }
        }
        if (seatName.equals(gamelet.settings.userId)) {
            // 剩余牌数没有减少，说明是重复的消息。
            if (cardsLeft >= lastCardsLeft) {
                return;
            }
            lastCardsLeft = cardsLeft;
            if (tileStr != null && tileStr.length() == 2) {
                turnSeat = SEAT_SELF;
                claimTile = tileStr;
                byte key = CardCipher.parseCard(tileStr);
                // 花牌：短暂显示后移出手牌并补牌。
                if (key > 50) {
                    flowerCards = CardCipher.addCard(flowerCards, key);
                    handCards = CardCipher.addCard(handCards, key);
                    handCursor = handCards.length;
                    repaint();
                    turnSeat = -1;
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ex) {
                    }
                    turnSeat = SEAT_SELF;
                    handCards = CardCipher.removeCard(handCards, key);
                    actionCode = 44;
                    sendAction(null, 1);
                    return;
                }
                // These checks use the hand before the new tile is added.
                canSelfDrawWin = CardCipher.canWin(handCards, key);
                canAddedKong = CardCipher.canAddedKong(melds, key);
                canConcealedKong = CardCipher.canConcealedKong(handCards, key);
                handCards = CardCipher.addCard(handCards, key);
                // The cursor stays where it is unless out of range, in which case it moves to the
                // last tile.
                if (handCursor < 1 || handCursor > handCards.length) {
                    handCursor = handCards.length;
                }
                // Without a kong on the new tile, look for one elsewhere in the hand or melds.
                if (!canAddedKong && !canConcealedKong) {
                    byte code = CardCipher.findConcealedKong(handCards);
                    if (code != 0) {
                        claimTile = CardCipher.cardToString(code);
                        canConcealedKong = true;
                    } else {
                        byte code2 = CardCipher.findAddedKong(melds, handCards);
                        if (code2 != 0) {
                            claimTile = CardCipher.cardToString(code2);
                            canAddedKong = true;
                        }
                    }
                }
            } else if (justClaimed) {
                justClaimed = false;
                return;
            }
            // No option: discard in state 11. Otherwise ACT in state 10, with the arrow hidden.
            if (!canConcealedKong && !canAddedKong && !canSelfDrawWin) {
                if (!isTimerRunning()) {
                    startCountdown();
                }
                setState(11);
            } else {
                turnSeat = -1;
                setTableMode(ACT);
                if (!isTimerRunning()) {
                    startCountdown();
                }
                setState(10);
            }
        } else if (seatName.equals(gamelet.nextPlayer.userId)) {
            turnSeat = SEAT_NEXT;
            setState(10);
        } else if (seatName.equals(gamelet.oppositePlayer.userId)) {
            turnSeat = SEAT_OPPOSITE;
            setState(10);
        } else if (seatName.equals(gamelet.previousPlayer.userId)) {
            turnSeat = SEAT_PREVIOUS;
            setState(10);
        } else {
            turnSeat = -1;
            setState(10);
        }
        if (turnSeat != SEAT_SELF) {
            clearTimerRunning();
        }
    }


    /** task 为0时清除底部提示，否则交给待处理任务。 */
    private void scheduleClear(long timeout, int task) {
        // Task 0 clears the local bubble now; other tasks go to the worker, which waits its own 3
        // seconds.
        if (task == 0) {
            selfChatName = null;
            selfChatText = null;
            repaint();
            return;
        }
        postTask(task);
    }


    /** 处理可执行动作（吃、碰、杠、胡）的提示服务消息。 */
    private void handleClaimQuery(Packet packet) {
        // Sets the options for a discard from fields 1 discarder, 2 tile, 3 win, 4 kong, 5 pong
        // and 6 chow, each '1' when possible.
        scheduleClear(5000L, 0);
        String cardStr = packet.getString(2);
        discarderName = packet.getString(1);
        if (cardStr != null && cardStr.length() == 2) {
            byte key = CardCipher.parseCard(cardStr);
            claimTile = cardStr;
            if (packet.getString(6).equals("1")) {
                actionCode = 2;
                chowTypes = CardCipher.chowOptions(handCards, key);
                pairThreeFirst = -1;
                pairTwoFirst = -1;
                pairOneFirst = -1;
                pairThreeSecond = -1;
                pairTwoSecond = -1;
                pairOneSecond = -1;
                // 记录每种吃法需要的两张手牌的位置。
                for (int i = 0; i < chowTypes.length; i++) {
                    if (chowTypes[i] == 10) {
                        chowOptionThree = true;
                        pairThreeFirst = CardCipher.indexOf(handCards, (byte)(key + 1));
                        pairThreeSecond = CardCipher.indexOf(handCards, (byte)(key + 2));
                        pickFirst = pairThreeFirst;
                        pickSecond = pairThreeSecond;
                        continue;
                    }
                    if (chowTypes[i] == 11) {
                        chowOptionTwo = true;
                        pairTwoFirst = CardCipher.indexOf(handCards, (byte)(key - 1));
                        pairTwoSecond = CardCipher.indexOf(handCards, (byte)(key + 1));
                        pickFirst = pairTwoFirst;
                        pickSecond = pairTwoSecond;
                        continue;
                    }
                    if (chowTypes[i] == 12) {
                        chowOptionOne = true;
                        pairOneFirst = CardCipher.indexOf(handCards, (byte)(key - 2));
                        pairOneSecond = CardCipher.indexOf(handCards, (byte)(key - 1));
                        pickFirst = pairOneFirst;
                        pickSecond = pairOneSecond;
                    }
                }
            }
            if (packet.getString(5).equals("1")) {
                canPong = true;
            }
            if (packet.getString(4).equals("1")) {
                canExposedKong = true;
            }
            canWin = packet.getString(3).equals("1");
        }
        // The action code follows the priority win, kong, pong, chow, because later lines override
        // earlier ones.
        if (chowOptionThree || chowOptionTwo || chowOptionOne || canPong || canExposedKong || canWin) {
            setTableMode(ACT);
            if (canPong) {
                actionCode = 3;
            }
            if (canExposedKong) {
                actionCode = 41;
            }
            if (canWin) {
                actionCode = 1;
            }
            if (!isTimerRunning()) {
                startCountdown();
            }
        }
        repaint();
    }


    /**
     * 处理牌桌事件（服务端广播的胡 / 吃 / 碰 / 杠通知）。
     */
    private void handleClaimAction(Packet packet) {
        // Records another player's claim from fields 0 name, 1 action, 3 tile and 5 tiles; task 16
        // clears the icon after 3 seconds.
        scheduleClear(5000L, 16);
        String name = packet.getString(0);
        String tileText = packet.getString(3);
        String tilesText = packet.getString(5);
        int action = packet.getInt(1);
        byte tile = CardCipher.parseCard(tileText);
        byte[] tiles = CardCipher.parseCards(tilesText);
        if (action == 43) {
            // Concealed kong: three 48 codes, then the tile.
            byte[] kong = CardCipher.addCard(new byte[]{48, 48, 48}, CardCipher.parseCard(tilesText));
            if (name.equals(gamelet.nextPlayer.userId)) {
                lastClaim = 11;
                nextMelds = CardCipher.addRow(nextMelds, kong);
            } else if (name.equals(gamelet.oppositePlayer.userId)) {
                lastClaim = 21;
                oppositeMelds = CardCipher.addRow(oppositeMelds, kong);
            } else if (name.equals(gamelet.previousPlayer.userId)) {
                lastClaim = 31;
                previousMelds = CardCipher.addRow(previousMelds, kong);
            }
        } else if (action == 42) {
            if (name.equals(gamelet.nextPlayer.userId)) {
                lastClaim = 11;
                nextMelds = CardCipher.extendMeld(nextMelds, tile);
            } else if (name.equals(gamelet.oppositePlayer.userId)) {
                lastClaim = 21;
                oppositeMelds = CardCipher.extendMeld(oppositeMelds, tile);
            } else if (name.equals(gamelet.previousPlayer.userId)) {
                lastClaim = 31;
                previousMelds = CardCipher.extendMeld(previousMelds, tile);
            }
        } else if (action != 1 && action != 9) {
            if (action != 44) {
                discardPile = CardCipher.removeLast(discardPile);
                CardCipher.sort(tiles);
                if (name.equals(gamelet.nextPlayer.userId)) {
                    if (action == 2) {
                        lastClaim = 13;
                    } else if (action == 3) {
                        lastClaim = 12;
                    } else {
                        lastClaim = 11;
                    }
                    nextMelds = CardCipher.addRow(nextMelds, tiles);
                } else if (name.equals(gamelet.oppositePlayer.userId)) {
                    if (action == 2) {
                        lastClaim = 23;
                    } else if (action == 3) {
                        lastClaim = 22;
                    } else {
                        lastClaim = 21;
                    }
                    oppositeMelds = CardCipher.addRow(oppositeMelds, tiles);
                } else if (name.equals(gamelet.previousPlayer.userId)) {
                    if (action == 2) {
                        lastClaim = 33;
                    } else if (action == 3) {
                        lastClaim = 32;
                    } else {
                        lastClaim = 31;
                    }
                    previousMelds = CardCipher.addRow(previousMelds, tiles);
                }
            }
        } else {
            // A win on a discard that names a tile removes it from the pile.
            if (action == 1 && tile != 0) {
                discardPile = CardCipher.removeLast(discardPile);
            }
            if (name.equals(gamelet.nextPlayer.userId)) {
                lastClaim = 10;
            } else if (name.equals(gamelet.oppositePlayer.userId)) {
                lastClaim = 20;
            } else if (name.equals(gamelet.previousPlayer.userId)) {
                lastClaim = 30;
            }
        }
        playEventSound(action);
    }


    /**
     * 处理玩家状态变化（在线 / 通话中 / 断线）。
     */
    private void handlePlayerStatus(Packet packet) {
        // Status 1 and 2 get a label; 0 clears that side.
        String name = packet.getString(0);
        int status = packet.getInt(1);
        if (name.equals(gamelet.previousPlayer.userId)) {
            leftStatusName = name;
            leftStatus = status;
            if (leftStatus == 1) {
                leftStatusText = "\u901a\u8bdd\u4e2d";
                return;
            }
            if (leftStatus == 2) {
                leftStatusText = "\u65ad\u7ebf";
                return;
            }
            if (leftStatus == 0) {
                leftStatusText = null;
                leftStatusName = null;
                return;
            }
        } else if (name.equals(gamelet.nextPlayer.userId)) {
            rightStatusName = name;
            rightStatus = status;
            if (rightStatus == 1) {
                rightStatusText = "\u901a\u8bdd\u4e2d";
                return;
            }
            if (rightStatus == 2) {
                rightStatusText = "\u65ad\u7ebf";
                return;
            }
            if (rightStatus == 0) {
                rightStatusText = null;
                rightStatusName = null;
                return;
            }
        } else if (name.equals(gamelet.oppositePlayer.userId)) {
            oppositeStatusName = name;
            oppositeStatus = status;
            if (oppositeStatus == 1) {
                oppositeStatusText = "\u901a\u8bdd\u4e2d";
                return;
            }
            if (oppositeStatus == 2) {
                oppositeStatusText = "\u65ad\u7ebf";
                return;
            }
            if (oppositeStatus == 0) {
                oppositeStatusText = null;
                oppositeStatusName = null;
            }
        }
    }


    /**
     * 记录某家发来的文字并短时显示。
     */
    private void handleChat(Packet packet) {
        // Shows the text on the sender's side and posts the matching clear task (15 left, 13
        // right, 14 opposite); the local bubble is cleared on the next turn instead.
        String name = packet.getString(0);
        String text = packet.getString(1);
        if (name.equals(gamelet.previousPlayer.userId)) {
            leftChatName = name;
            leftChatText = text;
            scheduleClear(3000L, 15);
            return;
        }
        if (name.equals(gamelet.nextPlayer.userId)) {
            rightChatName = name;
            rightChatText = text;
            scheduleClear(3000L, 13);
            return;
        }
        if (name.equals(gamelet.oppositePlayer.userId)) {
            oppositeChatName = name;
            oppositeChatText = text;
            scheduleClear(3000L, 14);
            return;
        }
        if (name.equals(gamelet.settings.userId)) {
            selfChatName = name;
            selfChatText = text;
        }
    }


    /**
     * 显示一局的结果（胡牌、自摸或断线），并按屏幕高度为番数列表分页。
     */
    public final void showResult(Packet packet) {
        // Enters state 92 and reads the result fields.
        setState(92);
        showDisplay(this);
        resultType = packet.getInt(0);
        if (resultType == 4) {
            loserText = new StringBuffer().append(findPlayer(packet.getString(2)).nickname).append(" \u65ad\u7ebf").toString();
            return;
        }
        if (resultType == 2 || resultType == 1) {
            winnerText = findPlayer(packet.getString(1)).nickname;
            // Names are cut to 9 characters to fit the line.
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
            winningHand = CardCipher.parseCards(packet.getString(3));
            winningMelds = CardCipher.parseCards(packet.getString(6));
            winningTile = CardCipher.parseCard(packet.getString(4));
            fanText = new StringBuffer().append("\u5171").append(packet.getString(5)).append("\u756a").toString();
            int count = packet.getInt(7);
            fanRows = new String[count][2];
            for (int index = 0; index < count; index++) {
                // Rows use four fields each from field 8: name at 8 + 4i and value at 11 + 4i, so
                // row 2 uses fields 16 and 19.
                fanRows[index][0] = packet.getString((index << 2) + 8);
                fanRows[index][1] = new StringBuffer().append(packet.getInt((index << 2) + 11)).append("\u756a").toString();
            }
            int height = font.getHeight();
            // Space left after four text lines, two tile rows and 6 pixels. A 208-pixel screen
            // with 16-pixel font and tiles leaves 106, so 6 rows per page, and 8 rows need 2
            // pages.
            int space = getHeight() - height * 4 - cardHeight * 2 - 6;
            fanRowsPerPage = (byte) (space / height);
            fanRowsPerPage = fanRowsPerPage <= 0 ? 1 : fanRowsPerPage;
            fanPageCount = (byte) (count / fanRowsPerPage);
            if (count % fanRowsPerPage > 0) {
                fanPageCount++;
            }
            fanPageCount = fanPageCount <= 0 ? 1 : fanPageCount;
            fanPage = 0;
        }
    }


    /**
     * Four blocks of four fields: id, state, round score, total.
     */
    private void updateScores(Packet packet) {
        Player2 first = findPlayer(packet.getString(0));
        first.totalScore = packet.getInt(3);
        first.roundScore = packet.getValue(2);
        first.state = packet.getInt(1);
        Player2 second = findPlayer(packet.getString(4));
        second.totalScore = packet.getInt(7);
        second.roundScore = packet.getValue(6);
        second.state = packet.getInt(5);
        Player2 third = findPlayer(packet.getString(8));
        third.totalScore = packet.getInt(11);
        third.roundScore = packet.getValue(10);
        third.state = packet.getInt(9);
        Player2 fourth = findPlayer(packet.getString(12));
        fourth.totalScore = packet.getInt(15);
        fourth.roundScore = packet.getValue(14);
        fourth.state = packet.getInt(13);
    }


    /**
     * Stores the answer; field 2 equal to '2' sends it back via task 6, otherwise the action is
     * applied directly.
     */
    public final void finishCtrlForm(int choice) {
        busy = false;
        ctrlAnswer = choice;
        if (packet.getString(2).equals("2")) {
            postTask(6);
            return;
        }
        applyStoredCtrlAction();
    }


    /**
     * Step 0 and 7 do nothing, 1 exits, 2 and 4 open the room list, 3 the main menu, 5 the desk
     * list, and 6 leaves the room.
     */
    public final void applyCtrlAction(byte step) {
        switch (step) {
            case 0:
            case 7:
                return;
            case 1:
                {
                    connection.close();
                    Gamelet.shutdown();
                    return;
                }
            case 2:
            case 4:
                seated = false;
                showDisplay(this);
                setState(8);
                return;
            case 3:
                seated = false;
                showDisplay(this);
                returnToMainMenu();
                return;
            case 5:
                seated = false;
                showDisplay(this);
                setState(9);
                return;
            case 6:
                showDisplay(this);
                sendLeave();
                break;
            default:
                break;
        }
    }


    /**
     * Same actions as applyCtrlAction, chosen by field 6; 0 and 7 just return from the control
     * form.
     */
    public final void applyStoredCtrlAction() {
        switch (packet.getInt(6)) {
            case 0:
            case 7:
                {
                    if (Gamelet.getCurrentScreen().equals(form)) {
                        showDisplay(this);
                        return;
                    }
                    break;
                }
            case 1:
                {
                    connection.close();
                    Gamelet.shutdown();
                    return;
                }
            case 2:
            case 4:
                setSeated(false);
                showDisplay(this);
                setState(8);
                return;
            case 3:
                showDisplay(this);
                returnToMainMenu();
                return;
            case 5:
                showDisplay(this);
                setState(9);
                return;
            case 6:
                showDisplay(this);
                sendLeave();
                break;
            default:
                break;
        }
    }


    /**
     * 按名字找座位，找不到时返回自家。
     */
    private Player2 findPlayer(String name) {
        Player2 seat = gamelet.settings;
        if (name.equals(gamelet.nextPlayer.userId)) {
            seat = gamelet.nextPlayer;
        } else if (name.equals(gamelet.oppositePlayer.userId)) {
            seat = gamelet.oppositePlayer;
        } else if (name.equals(gamelet.previousPlayer.userId)) {
            seat = gamelet.previousPlayer;
        }
        return seat;
    }


    public final void cancelCountdown() {
        // Stops the repeating countdown task.
        if (countdownTask != null) {
            countdownTask.cancel();
        }
    }


    /**
     * Creates the one-second task on first use and marks the countdown running. elapsed is not
     * reset here, so callers set it to -1 first for a full 20 seconds.
     */
    public final void startCountdown() {
        if (countdownTask == null) {
            // 每秒推进一次倒计时
            countdownTask = new TimerTask() {
                public final void run() {
                    if (isTimerRunning()) {
                        tick();
                    }
                }
            };
            new Timer().schedule(countdownTask, 0L, 1000L);
        }
        setTimerRunning();
    }


    private void setTimerRunning() {
        synchronized (timerLock) {
            timerRunning = true;
        }
    }


    /**
     * Stopping also resets elapsed, which hides the HUD countdown.
     */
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
        // A claim on someone else's discard is passed once elapsed passes 19; otherwise the
        // time-outs below apply and the counter advances.
        if (!chowOptionThree && !chowOptionTwo && !chowOptionOne && !canWin && !canPong && !canExposedKong || elapsed <= 19) {
            // Own-draw options time out first: they are dropped and the countdown restarts for the
            // discard.
            if ((canConcealedKong || canAddedKong || canSelfDrawWin) && elapsed > 19) {
                elapsed = -1;
                canConcealedKong = false;
                canAddedKong = false;
                canSelfDrawWin = false;
                turnSeat = SEAT_SELF;
                setTableMode(IDLE);
                startCountdown();
            }
            // Discard time-out: the selected tile, or else the last one, is played.
            if (turnSeat == SEAT_SELF && elapsed > 19) {
                discardSelected();
                elapsed = -1;
                return false;
            }
            // From -1 the counter reaches 20 on the 21st tick, when the HUD shows 0, and the 22nd
            // tick acts.
            elapsed++;
            repaint();
            return true;
        }
        sendAction(null, 0);
        elapsed = -1;
        chowOptionThree = false;
        chowOptionTwo = false;
        chowOptionOne = false;
        canPong = false;
        canExposedKong = false;
        canWin = false;
        return false;
    }


    /**
     * 把所选动作的结果发给服务端。
     */
    private void sendAction(String detail, int result) {
        // Acts only while at the table.
        if (getState() != 11 && getState() != 10) {
            return;
        }
        clearTimerRunning();
        elapsed = -1;
        canExposedKong = false;
        canAddedKong = false;
        canConcealedKong = false;
        canWin = false;
        canSelfDrawWin = false;
        canPong = false;
        chowOptionThree = false;
        chowOptionTwo = false;
        chowOptionOne = false;
        pickFirst = -1;
        pickSecond = -1;
        pairThreeFirst = -1;
        pairThreeSecond = -1;
        pairTwoFirst = -1;
        pairTwoSecond = -1;
        pairOneFirst = -1;
        pairOneSecond = -1;
        setTableMode(IDLE);
        // A successful chow or pong leaves the local player to discard, so the countdown restarts
        // in state 11 and justClaimed skips the following empty turn packet.
        if (actionCode != 3 && actionCode != 2 || result != 1) {
            turnSeat = -1;
        } else {
            justClaimed = true;
            turnSeat = SEAT_SELF;
            startCountdown();
            setState(11);
        }
        handCursor = 0;
        // Sent with user, action code, result, tile, discarder and detail, and only when a tile is
        // known.
        if (claimTile != null) {
            new Packet("sending.action", 6).setModule("MJ").setCommand("ACTION").setParam(0, gamelet.settings.userId).setParam(1, String.valueOf(actionCode))
                    .setParam(2, String.valueOf(result)).setParam(3, claimTile).setParam(4, discarderName).setParam(5, detail).send();
        }
        if (result == 1) {
            playEventSound(actionCode);
            // Chow, pong and exposed kong take the last discard off the pile, and the cursor moves
            // to the last tile.
            if (actionCode == 3 || actionCode == 2 || actionCode == 41) {
                discardPile = CardCipher.removeLast(discardPile);
                handCursor = handCards.length;
            }
        } else {
            // -2 matches no sound, so passing is silent.
            playEventSound(-2);
        }
        repaint();
    }


    /**
     * 打出所选的牌，未选或越界时打出最后一张。
     */
    private synchronized void discardSelected() {
        if (getState() != 11 && getState() != 10 || turnSeat != SEAT_SELF) {
            return;
        }
        clearTimerRunning();
        discarding = true;
        turnSeat = -1;
        // No selection, or one out of range, plays the last tile.
        if (handCursor < 1 || handCursor > handCards.length) {
            handCursor = handCards.length;
        }
        byte tile = handCards[handCursor - 1];
        handCards = CardCipher.removeCard(handCards, tile);
        discardPile = CardCipher.addCard(discardPile, tile);
        CardCipher.sort(handCards);
        playEventSound(-1);
        handCursor = 0;
        chowTypes = new byte[0];
        elapsed = -1;
        canPong = false;
        canExposedKong = false;
        canAddedKong = false;
        canConcealedKong = false;
        canWin = false;
        chowOptionThree = false;
        chowOptionTwo = false;
        chowOptionOne = false;
        canSelfDrawWin = false;
        // State 10, so keys no longer act as discard.
        if (getState() == 11) {
            setState(10);
        }
        new Packet("sending.playCard", 2).setModule("MJ").setCommand("PLAYCARD").setParam(0, gamelet.settings.userId).setParam(1, CardCipher.cardToString(tile)).send();
        discarding = false;
    }


    /**
     * Leaving chat mode for a lower mode brings this canvas back over a chat form.
     */
    private void setTableMode(int value) {
        int previous = tableMode;
        tableMode = value;
        if (previous == 7 && value < 7) {
            showDisplay(this);
        }
    }


    public final void stopSound() {
        if (soundPlayer != null) {
            soundPlayer.close();
            soundPlayer = null;
        }
    }


    /**
     * The content type is chosen from the file extension; any failure propagates to the caller.
     */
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
        // Fallbacks: play.wav to play.mid, and paths ending in hu.wav to win.mid. Neither fallback
        // name matches a fallback again, so the recursion ends.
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


    /**
     * Kongs 41 to 43 share one sound; 2 is chow, 3 pong, 1 and 9 win, 0 start, -1 discard;
     * anything else is silent.
     */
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


    private boolean isSeated() {
        boolean value;
        synchronized (seatedLock) {
            value = this.seated;
        }
        return value;
    }


    private void setSeated(boolean seated) {
        synchronized (seatedLock) {
            this.seated = seated;
        }
    }


    /**
     * Accepts only ASCII digits and letters: 'ab12' passes, 'a_b' fails because '_' (95) lies
     * between 'Z' and 'a'.
     */
    private boolean isValidPassword(String pw) {
        if (pw == null || pw.length() == 0) {
            return false;
        }
        int length = pw.length();
        for (int i = 0; i < length; i++) {
            char ch = pw.charAt(i);
            if (ch < '0' || (ch > 'Z' && ch < 'a')
                    || (ch > '9' && ch < 'A') || ch > 'z') {
                return false;
            }
        }
        return true;
    }


    /**
     * Handles form commands by state; while a control dialog is up (busy), the command's priority
     * is afterwards passed on as the answer.
     */
    public final void commandAction(Command command, Displayable displayable) {
        int priority = command.getPriority();
        switch (this.getState()) {
            case 2:  //昵称
                if (command == this.okCommand) {
                    this.gamelet.settings.nickname = this.inputField.getString();
                    //最多10个字符，汉字按2个计
                    int len = 0;
                    // Example: four wide characters then three ASCII ones reach 11 at index 6, so
                    // the nickname keeps 6 characters and the loop ends.
                    for (int i = 0; i < this.gamelet.settings.nickname.length(); i++) {
                        len++;
                        if (this.gamelet.settings.nickname.charAt(i) > 127) {
                            len++;
                        }
                        if (len > 10) {
                            this.gamelet.settings.nickname = this.gamelet.settings.nickname.substring(0, i);
                        }
                    }
                }
                // 继续执行下一分支，回到个人设置
            case 4:
                this.setState(1);
                break;
            case 6:
            case 7:
                this.setState(0);
                break;
            case 10:  //聊天信息
            case 11:
                if (this.tableMode == 7) {
                    // Sending stores the text as the newest phrase: older ones shift down, the
                    // count grows up to the array size, then the list is saved and rebuilt.
                    if (priority == 22) {
                        String text = this.inputField.getString();
                        this.sendChatText(this.inputField.getString());
                        this.inputField = null;
                        //聊天记录
                        if (text != null && text.length() > 0) {
                            int i0 = this.gamelet.records.length - 1;
                            for (; i0 > 0; i0--) {
                                this.gamelet.records[i0] = this.gamelet.records[i0 - 1];
                            }

                            this.gamelet.records[0] = text;
                            if (this.gamelet.recordCount < this.gamelet.records.length) {
                                this.gamelet.recordCount++;
                            }

                            Gamelet.saveConfig();

                            this.buildMessages();
                        }

                    } else if (priority == 23) {
                        this.showMessages();
                    }
                }
                break;
            case 38:  //登录
                // Logon starts only with both fields filled; otherwise the form stays.
                if (command == this.okCommand) {
                    this.gamelet.settings.userId = this.inputField.getString();
                    this.gamelet.settings.password = this.passwordField.getString();
                    if (this.hasLoginInfo()) {
                        this.showDisplay(this);
                        this.setState(81);
                        this.postTask(1);
                    }
                } else if (command == this.backCommand) {
                    this.setState(0);
                }
                break;
            case 98: //注册新用户
                if (command == this.registerCommand) {
                    // Registration logs on with session id 'register' through task -1; an invalid
                    // password shows a hint in state 40.
                    this.gamelet.settings.sessionId = "register";
                    String pw = this.inputField.getString();
                    if (pw.length() == 0) {
                        return;
                    }
                    if (this.isValidPassword(pw)) {
                        this.gamelet.settings.password = pw;
                        this.postTask(-1);
                        this.showDisplay(this);
                    } else {
                        this.title = "输入提示";
                        this.showText(new String[] {" ", "密码中包含非法字符!!"});
                        this.setState(40);
                        this.showDisplay(this);
                        return;
                    }
                } else if (command == this.backCommand) {
                    this.setState(0);
                }
                break;
            default:
                break;
        }
        // The chosen command's priority is the answer to the control dialog.
        if (busy) {
            this.finishCtrlForm(priority);
        }
    }


    /**
     * Shows the message as paged text in state -100; right ends the application.
     */
    public final void showError(String message) {
        this.title = "Exception";
        this.showText(new String[] {message});
        this.setState(-100);
    }



    /**
     * Stores the Graphics for the helpers, clears the screen, draws the state's screen, and
     * overlays a waiting text for states from 80 up.
     */
    public final void paint(Graphics graphics) {
        try {
            // A call that finds the flag set clears it and draws nothing.
            if (this.painting) {
                this.painting = false;
                return;
            }

            this.painting = true;
            this.graphics = graphics;
            this.graphics.setFont(this.font);
            switch (this.getState()) {
                case -3: //启动界面
                case -2:
                case -1:
                    // White behind the splash, black everywhere else.
                    this.fillBox(0, 0, this.getWidth(), this.getHeight(), 0x00FFFFFF);
                    break;
                default:
                    this.fillBox(0, 0, this.getWidth(), this.getHeight(), 0x00000000);
                    break;
            }

            switch (this.getState()) {
                case -100:
                case 5:
                case 6:
                case 7:
                case 31:
                case 34:
                case 36:
                case 37:
                case 40: {
                    String numLeft = null;
                    if (this.pageTotal > 1) {
                        numLeft = new StringBuffer().append(this.currentPage + 1).append("/").append(this.pageTotal).toString();
                    }
                    this.drawBottomBar(this.title, null, "返回", numLeft);
                    this.drawPagedList();
                    break;
                }
                case -3: //启动界面
                case -2:
                case -1:
                    this.graphics.drawImage(
                            this.splashImage,
                            this.getWidth() - this.splashImage.getWidth() >> 1, this.getHeight() - this.splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    break;
                case 0:
                    this.showMainMenu();
                    break;
                case 1:
                    this.showProfileMenu();
                    break;
                case 3:  //性别
                    this.drawGenderSelect();
                    break;
                case 4:  //头像
                    this.drawHeadSelect();
                    break;
                case 8:
                    this.showRoomList();
                    break;
                case 9:
                    this.drawSeats();
                    break;
                case 10:  //聊天信息
                case 11:
                    this.paintScreen();
                    break;
                case 12:
                    this.drawResult();
                    break;
                case 13:
                    this.drawRoundScores();
                    break;
                case 14:
                    this.drawReadyStatus();
                    break;
                case 32:
                    this.showRankingMenu();
                    break;
                case 33:
                    this.drawRanking();
                    break;
                case 35:
                    this.drawNoticeList();
                    break;
                case 39: {
                    String numLeft = null;
                    if (this.pageTotal > 1) {
                        numLeft = new StringBuffer().append(this.currentPage + 1).append("/").append(this.pageTotal).toString();
                    }
                    this.drawBottomBar("注册结果", "确定", "返回", numLeft);
                    this.drawPagedList();
                    break;
                }
                default:
                    break;
            }

            // Waiting states draw a centred message over the screen.
            if (this.getState() >= 80) {
                String message = "请稍候...";
                if (this.getState() == 98) {
                    message = "正在获取蛙号...";
                } else if (this.getState() == 81) {
                    message = "准备登陆...";
                } else if (this.getState() == 83) {
                    message = "注册新用户...";
                } else if (this.getState() == 84) {
                    message = "登陆中...";
                } else if (this.getState() == 85) {
                    message = "读取房间列表...";
                } else if (this.getState() == 94) {
                    message = "读取房间信息...";
                } else if (this.getState() == 86) {
                    message = "正在进入房间...";
                } else if (this.getState() == 87) {
                    message = "正在坐下...";
                } else if (this.getState() == 88) {
                    message = "正在起身...";
                } else if (this.getState() == 90) {
                    message = "刷新房间...";
                } else if (this.getState() == 89) {
                    message = "离开房间...";
                } else if (this.getState() == 91) {
                    message = "等待发牌...";
                } else if (this.getState() == 92) {
                    message = "等待算番...";
                } else if (this.getState() == 93) {
                    message = "返回主菜单...";
                } else if (this.getState() == 95) {
                    message = "读取排行榜...";
                } else if (this.getState() == 96) {
                    message = "读取公告列表...";
                } else if (this.getState() == 97) {
                    message = "读取公告内容...";
                }

                this.drawText(message, this.getWidth() - this.textWidth(message) >> 1, this.getHeight() - this.graphics.getFont().getHeight() >> 1, Graphics.TOP | Graphics.LEFT, 16777215);
            }

            // Resets any translation left behind by the helpers.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        } catch (Throwable exception0) {
            this.painting = false;
            this.showError("paint, exception thrown: " + exception0.getClass().getName() + ", " + exception0.getMessage());
            return;
        }

        this.painting = false;
    }


    /**
     * Builds the main menu keys and labels once; label 3 shows the sound setting.
     */
    public final void showMainMenu() {
        if (this.mainMenuOptions == null) {
            this.mainMenuCount = 8;
            this.mainMenuOptions = new String[this.mainMenuCount];
            this.menuLabels = new String[this.mainMenuCount];
            int i = 0;
            this.mainMenuOptions[i] = "start"; this.menuLabels[i++] = "开始新游戏";
            this.mainMenuOptions[i] = "register"; this.menuLabels[i++] = "注册新用户";
            this.mainMenuOptions[i] = "conf"; this.menuLabels[i++] = "个人设置";
            this.mainMenuOptions[i] = "music"; this.menuLabels[i++] = null;
            this.mainMenuOptions[i] = "notice"; this.menuLabels[i++] = "公  告  栏";
            this.mainMenuOptions[i] = "highScore"; this.menuLabels[i++] = "龙  虎  榜";
            this.mainMenuOptions[i] = "help"; this.menuLabels[i++] = "帮        助";
            this.mainMenuOptions[i] = "about"; this.menuLabels[i++] = "关        于";
        }
        this.menuLabels[3] = ((this.gamelet.soundOn) ? ("声音 / 开") : ("声音 / 关"));
        this.showList(null, this.menuLabels, this.mainMenuIndex, "确定", "退出",
                true, false, false);
    }


    public final void showProfileMenu() {
        this.showList(null, new String[] {"昵        称", "性        别", "头        像", "个人信息"},
                this.configIndex,
                "确定", "返回", true, false, false);
    }


    /**
     * Row 0 is blank, so scoreTab 1 to 4 selects rows 1 to 4.
     */
    public final void showRankingMenu() {
        this.showList("龙  虎  榜", new String[] {"", "积分排行榜", "财富排行榜", "赛段排行榜", "比赛总排行"}, this.scoreTab, "确定", "返回", true, false, false);
    }


    // 分行彩色背景，最后一行填满剩余高度
    public final void drawBandedFrame(String topLabel, String leftLabel, String rightLabel, String centerLabel, int rows) {
        // Eight band colours repeat, and the last row fills the rest: 208 pixels and 9 rows give
        // 23-pixel rows and a 24-pixel last row.
        int[] tmpColor = {16703593, 16486749, 2730491, 10743633, 13536511, 16486749, 16703593, 16763904};
        int rowHeight = this.getHeight() / rows;
        int y = 0, i = 0;
        for (; i < rows; i++, y++) {
            if (y == tmpColor.length) y = 0;
            if (i == (rows - 1)) {
                fillBox(0, i*rowHeight, this.getWidth(), (this.getHeight() - i*rowHeight), tmpColor[y]);
            } else {
                fillBox(0, i*rowHeight, this.getWidth(), rowHeight, tmpColor[y]);
                this.graphics.setColor(0x000000);
                this.graphics.drawLine(0, (i*rowHeight + rowHeight - 2), this.getWidth(), (i*rowHeight + rowHeight - 2));
                this.graphics.setColor(0x00FFFFFF);
                this.graphics.drawLine(0, (i*rowHeight + rowHeight - 1), this.getWidth(), (i*rowHeight + rowHeight - 1));
            }
        }
        this.drawSoftKeys(topLabel, leftLabel, rightLabel, centerLabel);
    }


    /*
        @Param heads 列表标题 无则传null
        @Param options 列表项
        @Param sltIdx 列表项当前索引
        @Param leftKey 左软键文字
        @Param rightKey 右软键文字
        @Param centered 列表项水平居中
        @Param barStyle true为底部色条风格 false为分行彩色背景
        @Param fitToFont 行数按字体高度计算
    */
    public final void showList(String heads, String[] options, int sltIdx, String leftKey, String rightKey,
                               boolean centered, boolean barStyle, boolean fitToFont) {
        this.showListPaged(heads, options, sltIdx, leftKey, rightKey, centered, barStyle, fitToFont, false);
    }


    // 列出分页，highlight 为 true 时选中项用红色
    public final void showListPaged(String heads, String[] options, int sltIdx, String leftKey, String rightKey,
                                    boolean centered, boolean barStyle, boolean fitToFont, boolean highlight) {
        // Bar style takes the row count from the font and puts the labels in the bar; otherwise
        // banded rows are used, counted by font or with at least 9.
        int lineHeight = this.font.getHeight();
        if (barStyle) {
            this.drawBottomBar(heads, leftKey, rightKey, null);
            this.rowCount = this.getHeight() / this.font.getHeight();
        } else {
            if (fitToFont) {
                this.rowCount = this.getHeight() / lineHeight;
            } else {
                this.rowCount = Math.max(9, options.length);
            }
            this.drawBandedFrame(heads, leftKey, rightKey, null, this.rowCount);
            lineHeight = this.getHeight() / this.rowCount;
        }
        // Rows per page: one row less for the bottom bar, and one less again for a title.
        int rem = this.rowCount - 1;//每页行数
        int i0 = 0;//标题
        if (heads != null) {
            i0 = 1;
            rem--;
        }
        int pages = options.length / rem;//总页数
        if (options.length % rem > 0) {
            pages++;
        }
        if (pages > 1) {
            // Current page, 1-based: rem 7 and selection 9 give 10/7 + 1 = 2.
            int j = (sltIdx + 1) / rem;//当前页码
            if ((sltIdx + 1) % rem > 0) {
                j++;
            }
            this.drawSoftKeys(null, null, null, new StringBuffer().append(j).append("/").append(pages).toString());
        }
        // The page starts at the selection rounded down to a multiple of rem, so 9 gives 7.
        int i = sltIdx % rem;
        int end = Math.min(sltIdx + (rem - i), options.length);
        int sx = sltIdx - i;
        for (int x, y, i5 = sx; i5 < end; i5++) {
            x = (centered) ? (this.getWidth() - this.textWidth(options[i5])) >> 1 : 0;
            y = i0 * lineHeight;
            String text = options[i5];
            if (i5 == sltIdx && highlight) {
                this.drawText(text, x, y + ((lineHeight - this.graphics.getFont().getHeight()) >> 1), Graphics.TOP | Graphics.LEFT, 0x00CC0000);
            } else {
                this.drawText(text, x, y + ((lineHeight - this.graphics.getFont().getHeight()) >> 1), Graphics.TOP | Graphics.LEFT, 0x00000000);
            }
            i0++;
        }

        // A title row shifts the arrow down one row.
        if (heads != null) {
            sltIdx++;
        }

        int r = sltIdx - sx;
        if (this.arrowImage == null) {
            this.arrowImage = Gamelet.loadImage("/arrow.png");
        }
        // The arrow image extends past the right edge, so only its first frame shows.
        this.graphics.drawImage(this.arrowImage, this.getWidth() - (this.arrowImage.getWidth() >> 2),
                lineHeight * r + ((lineHeight - this.arrowImage.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Draws the title centred at the top, the soft-key labels in the bottom corners and the centre
     * text in red.
     */
    public final void drawSoftKeys(String title, String leftKey, String rightKey, String centerText) {
        int width = this.getWidth();
        int x, y;
        if (title != null) {
            y = 0;
            x = (width - this.textWidth(title)) >> 1;
            this.drawText(title, x, y, Graphics.TOP | Graphics.LEFT, 0x00000000);//居上
        }
        y = this.getHeight() - 1;
        if (leftKey != null) {
            x = 0;
            this.drawText(leftKey, x, y, Graphics.BOTTOM | Graphics.LEFT, 0x00000000);//居左
        }
        if (rightKey != null) {//居右
            this.drawText(rightKey, width, y, Graphics.BOTTOM | Graphics.RIGHT, 0x00000000);
        }
        if (centerText != null) {//居中
            x = this.font.stringWidth(centerText);
            x = (width - x) >> 1;
            this.drawText(centerText, x, y, Graphics.BOTTOM | Graphics.LEFT, 0xCC0000);
        }
    }


    // 选择头像
    public final void drawHeadSelect() {

        // Draws eight 18-pixel heads in two rows of four, 26 pixels apart, and a frame around the
        // chosen one.
        this.drawBottomBar("请选择您的头像", "确定", "取消", null);

        if (this.headImage == null) {
            this.headImage = Gamelet.loadImage("/head.png");
        }
        int x = 0, y = 0;
        // 96 is four heads of 18 pixels plus three gaps of 8.
        int x_c = (getWidth() - 72 - 24) >> 1; //头像x坐标 居中显示
        int y_c = (getHeight() - (this.headImage.getHeight() << 1) - 10) >> 1; //头像y坐标 居中显示

        int x_n = x_c, y_n = y_c;
        for (int i = 0; i < 8; i++) {
            this.graphics.setClip(x_n, y_n, 18, 18);
            this.graphics.drawImage(this.headImage, x_n - i*18, y_n, Graphics.TOP | Graphics.LEFT);
            x_n += 26;
            if (i == 3) {//第一行绘制完毕
                x_n = x_c;
                y_n = y_n + 18 + 10; //第二行
            }
        }
        this.graphics.setClip(0, 0, this.getWidth(), this.getHeight());

        //头像选择框
        x = x_c + this.gamelet.headIndex%4 * 26 - 1;
        y = y_c + this.gamelet.headIndex/4 * 28 - 2;
        this.graphics.setColor(0xFFCC00);
        this.graphics.drawRect(x, y, 20, 20);
    }


    // 选择性别
    public final void drawGenderSelect() {
        // Highlights genderChoice's row in blue: 0 the top row, 1 the bottom row.
        this.drawBottomBar("请选择您的性别", "确定", "取消", null);

        int width = (this.getWidth() >> 1);
        int height = this.font.getHeight();
        int x = (this.getWidth() >> 2);
        int y = ((this.getHeight() - 3 * height) >> 1);
        this.fillBox(2, y + 2 * height * this.genderChoice, this.getWidth() - 4, height + 2, 0x0000ff);
        this.fillBox(x, y, width, height + 2, 0xFB915D); //女方框
        this.fillBox(x, y + 2 * height, width, height + 2, 0xFB915D); //男方框
        String femaleLabel = "女", maleLabel = "男";
        this.drawText(femaleLabel, (this.getWidth() - this.font.stringWidth(femaleLabel)) >> 1,
                y + 1, Graphics.TOP | Graphics.LEFT, 0x00000000);
        this.drawText(maleLabel, (this.getWidth() - this.font.stringWidth(maleLabel)) >> 1,
                y + 2 * height + 1, Graphics.TOP | Graphics.LEFT, 0x00000000);
    }


    /**
     * Yellow bar at the bottom; a title adds a top band and shortens the body fill.
     */
    public final void drawBottomBar(String title, String leftKey, String rightKey, String centerText) {
        this.fillBox(0, this.getHeight() - this.graphics.getFont().getHeight(), this.getWidth(), this.graphics.getFont().getHeight(), 0xFFCC00);

        int i =  this.getHeight() - this.graphics.getFont().getHeight();
        int k = 0;
        if ( title != null)
        {
            i = i- this.graphics.getFont().getHeight();
            k = this.graphics.getFont().getHeight();
            this.fillBox(0,0,this.getWidth(),this.graphics.getFont().getHeight(),16703593);
        }

        this.fillBox(0, k, this.getWidth(), i, 6854141);
        this.drawSoftKeys(title, leftKey, rightKey, centerText);
    }


    /**
     * Resets the clip and translation before drawing the bar.
     */
    public final void drawTwoKeyBar(String leftKey, String rightKey) {
        this.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
        int i = this.graphics.getFont().getHeight();
        this.fillBox(0, this.getHeight() - i, this.getWidth(), i, 0xFFCC00);
        this.drawSoftKeys(null, leftKey, rightKey, null);
    }


    /**
     * Draws the lines of currentPage below the top bar.
     */
    public final void drawPagedList() {
        int start = this.currentPage * this.linesPerPage;
        int end = Math.min(this.displayLines.length, start + this.linesPerPage);
        int y = this.graphics.getFont().getHeight();
        for (int i0 = start; i0 < end; i0++) {
            // 书写位置
            drawText(displayLines[i0], 2, y, Graphics.TOP | Graphics.LEFT, 0x00000000);
            y += this.fontHeight();
        }
    }


    /**
     * Fills an empty id and password from application properties before showing the login form in
     * state 38.
     */
    private void showLoginForm() {
        Gamelet.loadConfig();
        Form form = new Form("用户确认");
        // 从应用属性中取蛙号密码
        if (this.gamelet.settings.userId.length() == 0) {
            String uid = this.gamelet.getAppProperty("User-UID");
            if (uid != null) {
                this.gamelet.settings.userId = uid;
            }
        }

        if (this.gamelet.settings.password.length() == 0) {
            String pwd = this.gamelet.getAppProperty("User-PWD");
            if (pwd != null) {
                this.gamelet.settings.password = pwd;
            }
        }
        this.inputField = new TextField("蛙号", this.gamelet.settings.userId, 10, TextField.ANY);
        form.append(this.inputField);

        this.passwordField = new TextField("密码", this.gamelet.settings.password, 10, TextField.ANY);
        form.append(this.passwordField);
        form.append("新用户请返回主菜单选择\'注册新用户\'!");
        form.addCommand(this.okCommand);
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        this.setState(38);
        this.showDisplay(form);
    }


    /**
     * Registration form in state 98; a valid password starts logon through task -1.
     */
    private void showRegisterForm() {
        this.inputField = new TextField("请设置密码", "", 10, TextField.ANY);
        Form form = new Form("注册新用户");
        form.append("系统将自动为您分配一个蛙号。");
        form.append(this.inputField);
        form.append("密码请使用数字或字母，建议不少于6位!");
        form.addCommand(this.registerCommand);
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        this.setState(98);
        this.showDisplay(form);
    }


    // 设置别名
    public final void showNicknameForm() {
        // Nickname form in state 2; commandAction cuts the result to 10 width units.
        this.inputField = new TextField("请输入新的昵称(少于10个字符或５个汉字)：", this.gamelet.settings.nickname, 8, TextField.ANY);
        Form form = new Form("设置别名");
        form.append(this.inputField);
        form.addCommand(this.okCommand);
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        this.setState(2);
        this.showDisplay(form);
    }
}
