import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/**
 * Play at the table, against the stand-in server: each test registers, enters room 1 and sits at a
 * free desk (seat 1, the dealer; robots fill seats 2-4 = 下家, 对家, 上家). Most tests choose the deal first: the
 * stand-in shuffles its wall with the Random `shuffle`; {@link Rigged} makes that shuffle lay a chosen wall, so the
 * play that follows (robots included, by the stand-in's rules) is known, as with a seed.
 */
public class TableJobsTest {
    static final int LS = GameDriver.LEFT_SOFT, RS = GameDriver.RIGHT_SOFT, FIRE = GameDriver.FIRE;
    /** Deals are {user's 14 (the 14th last), 下家 13, 对家 13, 上家 13, draws from the front, from the back}.
     *  QUIET: nobody can claim; the user is dealt the flower 52 (replaced by 38), draws the flower 51 (replaced
     *  by 39), then 38; the robots discard 43, 44, 43, then 44, 43, 44. */
    static final String[] QUIET = {"4141414242454546464747523919", "11121314151621222331323343",
        "11121324252627282934353644", "14151621222324252634353643", "1737185144434438", "3839"};
    /** The user discards 39 and self-draws 42: 字一色, 碰碰胡, three 箭刻 ... 8 fan rows, 17 fan. */
    static final String[] SELF_WIN = {"4141414545454646464747474239", QUIET[1], QUIET[2], QUIET[3], "17371842", ""};

    Gamelet game;
    String uid;

    @After
    public void end() throws Exception {
        if (game != null && Gamelet.core != null) {
            Gamelet.core.setState(0); // ends the worker's waits (tasks 2, 3, 12) at once, so that stop is quick
            java.lang.reflect.Method wake = TableCanvas.class.getDeclaredMethod("wakeWaiters");
            wake.setAccessible(true);
            // The wake is repeated three times, 30 ms apart, so a wait entered just after one wake
            // is also ended.
            for (int i = 0; i < 3; i++, Thread.sleep(30)) wake.invoke(Gamelet.core);
        }
        GameDriver.stop(game);
        synchronized (StandInServer.L) {
            // Puts back the Random under any Rigged, used or not, so later tests shuffle at
            // random.
            if (StandInServer.shuffle instanceof Rigged) StandInServer.shuffle = ((Rigged) StandInServer.shuffle).after;
            StandInServer.Account a = uid == null ? null : StandInServer.ACCOUNTS.get(uid);
            if (a != null) StandInServer.standUp(a); // frees the desk
            StandInServer.ACCOUNTS.remove(uid); // and leaves the rankings to the other tests
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Makes Collections.shuffle lay a chosen wall once, then goes on as the Random it replaced. */
    static final class Rigged extends Random {
        /**
         * Swap targets for Collections.shuffle, one per nextInt call, highest position first.
         */
        final int[] seq;
        final Random after;
        int k;

        Rigged(int[] seq, Random after) {
            this.seq = seq;
            this.after = after;
        }

        @Override
        public int nextInt(int bound) {
            // Each seq entry is returned once, and rig() keeps every entry below its bound. After
            // the last entry, calls go to after.
            return seq != null && k < seq.length ? seq[k++] : after.nextInt(bound);
        }
    }

    static List<Integer> tiles(String s) {
        List<Integer> r = new ArrayList<>();
        // Two digits per tile, and an odd trailing digit is ignored: "4142" → [41, 42].
        for (int i = 0; i + 1 < s.length(); i += 2) r.add(Integer.parseInt(s.substring(i, i + 2)));
        return r;
    }

    static void rig(String[] d) {
        List<Integer> all = new ArrayList<>(); // the stand-in's wall before its shuffle
        // Suits 1-3 with ranks 1-9 give four of each, 108 tiles; honours 41-47 four of each, 28;
        // flowers 51-58 one each, 8. That makes 144 in all.
        for (int s = 1; s <= 3; s++) for (int r = 1; r <= 9; r++) for (int k = 0; k < 4; k++) all.add(s * 10 + r);
        for (int t = 41; t <= 47; t++) for (int k = 0; k < 4; k++) all.add(t);
        for (int t = 51; t <= 58; t++) all.add(t);
        // Wall order: the user's first 13, then 下家, 对家 and 上家 with 13 each, then the user's 14th,
        // then the front draws.
        List<Integer> user = tiles(d[0]), wall = new ArrayList<>(user.subList(0, 13)), back = tiles(d[5]);
        for (int i = 1; i <= 3; i++) wall.addAll(tiles(d[i]));
        wall.add(user.get(13));
        wall.addAll(tiles(d[4]));
        // Back draws come off the end of the wall, so they are appended reversed: "3839" leaves 38
        // last, and 38 is drawn first.
        Collections.reverse(back);
        List<Integer> rest = new ArrayList<>(all);
        // Every named tile must exist in the set; naming a tile five times fails here.
        for (Integer t : wall) assertTrue("tile " + t, rest.remove(t));
        for (Integer t : back) assertTrue("tile " + t, rest.remove(t));
        // Unnamed tiles fill the middle in their unshuffled order.
        wall.addAll(rest);
        wall.addAll(back);
        // 143 entries for 144 tiles: shuffle swaps position i-1 with nextInt(i) for i from 144
        // down to 2.
        int[] seq = new int[all.size() - 1]; // Collections.shuffle: for i = n..2, swap(i-1, nextInt(i))
        for (int i = all.size(), n = 0; i > 1; i--) {
            // Positions i and above are already fixed. Searching down from i-1 finds a copy of the
            // wanted tile among the unplaced ones, at an index nextInt(i) can return.
            int j = i - 1;
            while (!all.get(j).equals(wall.get(i - 1))) j--;
            seq[n++] = j;
            // Replays the swap so the next search sees the list exactly as shuffle will.
            Collections.swap(all, i - 1, j);
        }
        synchronized (StandInServer.L) {
            Random now = StandInServer.shuffle;
            // A leftover Rigged is unwrapped so that Rigged objects never nest.
            StandInServer.shuffle = new Rigged(seq, now instanceof Rigged ? ((Rigged) now).after : now);
        }
    }

    /** Registers, enters room 1 and moves to a free desk (state 9, not seated). */
    void toDesks(String id) throws Exception {
        GameDriver.server();
        GameDriver.clearStore(id);
        game = GameDriver.start(id);
        GameDriver.keys(GameDriver.DOWN, 3);
        k(FIRE); // 声音 off: this machine has no MIDI device
        GameDriver.keys(GameDriver.UP, 3);
        assertFalse(game.soundOn);
        uid = GameDriver.registerToRooms("pw1234");
        k(FIRE);
        GameDriver.waitState(9);
        byte[] seated = (byte[]) f("deskSeatCounts");
        // Takes the first desk with nobody seated; RIGHT then moves one desk per press from desk
        // 0.
        int free = 0;
        while (seated[free] != 0) free++;
        GameDriver.keys(GameDriver.RIGHT, free);
    }

    /** Sits down (坐下) with this deal and waits for it (state 10 or 11). */
    void sit(String id, String[] deal) throws Exception {
        toDesks(id);
        // Rigged after reaching the desks and just before 坐下, so the shuffle for this hand uses
        // it.
        rig(deal);
        k(FIRE);
        waitTable();
    }

    static void waitTable() throws Exception {
        GameDriver.waitFor(() -> state() == 10 || state() == 11, 15000);
    }

    static void k(int code) throws Exception {
        GameDriver.key(code);
    }

    static void until(GameDriver.Cond c) throws Exception {
        GameDriver.waitFor(c, 10000);
    }

    static Object f(String name) throws Exception {
        return GameDriver.field(name);
    }

    static int i(String name) throws Exception {
        return ((Number) f(name)).intValue();
    }

    static boolean b(String name) throws Exception {
        return (Boolean) f(name);
    }

    static int state() {
        return Gamelet.core.getState();
    }

    static int overlay() throws Exception {
        return i("tableMode");
    }

    static byte[] hand() throws Exception {
        return (byte[]) f("handCards");
    }

    static List<Integer> list(Object bytes) {
        List<Integer> r = new ArrayList<>();
        for (byte x : (byte[]) bytes) r.add((int) x);
        return r;
    }

    static int cursorTile() throws Exception {
        int c = i("handCursor");
        // handCursor is 1-based; 0 selects no tile and reads as tile 0.
        return c < 1 ? 0 : hand()[c - 1];
    }

    /** Moves the hand cursor (right key) to this tile. */
    static void select(int tile) throws Exception {
        // At most 20 presses, which is more than one pass over 14 tiles plus the empty position.
        for (int n = 0; n < 20 && cursorTile() != tile; n++) k(GameDriver.RIGHT);
        assertEquals(tile, cursorTile());
    }

    static void discard(int tile) throws Exception {
        select(tile);
        k(FIRE);
    }

    static void waitOffer() throws Exception {
        until(() -> overlay() == 2 && state() == 10);
    }

    static void waitOwnTurn() throws Exception {
        until(() -> state() == 11 && overlay() == 1);
    }

    /** The user's concealed tiles as the stand-in holds them, sorted (what it received). */
    String serverHand() {
        synchronized (StandInServer.L) {
            // Read under StandInServer.L, like every other access to the server's tables here.
            List<Integer> h = new ArrayList<>(StandInServer.ACCOUNTS.get(uid).desk.human().hand);
            Collections.sort(h);
            return h.toString();
        }
    }

    /** Skips the turn countdown to its last second. */
    static void expire() throws Exception {
        java.lang.reflect.Field e = TableCanvas.class.getDeclaredField("elapsed");
        e.setAccessible(true);
        e.setInt(Gamelet.core, 20);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void readyShowsSeatsThenTheNextHandIsDealt() throws Exception {
        winFirstHand("tj12");
        k(LS);
        synchronized (StandInServer.L) { // the stand-in answers READY only after this block
            k(LS); // 继续
            assertEquals(14, state());
            // The ready marks stay absent until SEATINFO arrives.
            assertTrue(GameDriver.painted().contains("开始新游戏") && !GameDriver.painted().contains("就绪"));
        }
        until(() -> "2222".equals(f("seatStates"))); // SEATINFO
        assertEquals(4, Collections.frequency(GameDriver.painted(), "就绪"));
        waitTable(); // GAMESTART, DESK, PLAYERINFO/DESKUSERINFO, MAKECARD
        assertEquals(0, ((byte[]) f("discardPile")).length);
        assertEquals(0, ((byte[][]) f("melds")).length);
        assertEquals(14, hand().length); // the winner deals again
        assertEquals(2, i("turnSeat"));
    }

    @Test
    public void playAHandCursorDiscardsFlowersAndCountdown() throws Exception {
        sit("tj13", QUIET);
        assertEquals(11, state());
        assertEquals(Arrays.asList(52), list(f("flowerCards"))); // dealt flower put aside
        assertEquals(14, hand().length);
        assertTrue(GameDriver.painted().containsAll(Arrays.asList("出牌", "花X1")));
        int left = i("cardsLeft");
        // The cursor starts on the last tile. RIGHT past it selects nothing (0), and RIGHT again
        // selects the first tile, 19.
        k(GameDriver.RIGHT); // past the last tile: nothing selected, fire does nothing
        assertEquals(0, i("handCursor"));
        k(FIRE);
        assertEquals(11, state());
        k(GameDriver.RIGHT);
        assertEquals(19, cursorTile());
        // LEFT from the first tile passes 0 and wraps to the last tile, 47.
        k(GameDriver.LEFT);
        k(GameDriver.LEFT);
        assertEquals(47, cursorTile());
        discard(19);
        assertEquals(10, state());
        assertEquals(13, hand().length);
        assertEquals(Arrays.asList(19), list(f("discardPile")));
        waitOwnTurn(); // others' draws and discards; the user draws the flower 51, put aside and replaced by 39
        // The robots discard 43, 44, 43 as QUIET lays out.
        assertEquals(Arrays.asList(19, 43, 44, 43), list(f("discardPile")));
        assertEquals(Arrays.asList(52, 51), list(f("flowerCards")));
        assertEquals(39, cursorTile());
        assertTrue(i("cardsLeft") < left);
        assertEquals("[38, 39, 39, 41, 41, 41, 42, 42, 45, 45, 46, 46, 47, 47]", serverHand());
        k(RS); // 出牌
        assertEquals(10, state());
        // Waits until the server holds a single 39, which shows the discard reached it.
        until(() -> serverHand().indexOf("39") == serverHand().lastIndexOf("39"));
        waitOwnTurn(); // draws 38 and lets the 20 s run out
        assertEquals(38, cursorTile());
        long t = System.currentTimeMillis();
        until(() -> i("elapsed") > 0);
        assertTrue(GameDriver.painted().stream().anyMatch(x -> x.matches("- 1?[0-9] -"))); // the seconds left
        // No key is pressed, so the countdown discards by itself; more than 17 s must pass first.
        GameDriver.waitFor(() -> state() == 10, 25000);
        assertTrue(System.currentTimeMillis() - t > 17000);
        // 38 is last in the pile: the tile just drawn is the one discarded when time ran out.
        assertEquals(Arrays.asList(19, 43, 44, 43, 39, 44, 43, 44, 38), list(f("discardPile")));
        assertEquals(13, hand().length);
        until(() -> serverHand().equals("[38, 39, 41, 41, 41, 42, 42, 45, 45, 46, 46, 47, 47]"));
    }

    @Test
    public void claimsChowWaysPassPongAndWinOnDiscard() throws Exception {
        sit("tj14", new String[] {"4545464623242627313233443947", "45251213141617183435364242",
            "46111213151617193536374141", "47472517181921222829323334", "424119", ""});
        discard(47); // 上家 pongs it (ACTION), then discards 25
        waitOffer();
        assertEquals(Arrays.asList(47, 47, 47), list(((byte[][]) f("previousMelds"))[0]));
        assertEquals(32, i("lastClaim")); // 上家's pong icon
        assertFalse(list(f("discardPile")).contains(47));
        assertEquals("25", f("claimTile"));
        // 25 can join 23 24, 24 26 or 26 27.
        assertTrue(b("chowOptionOne") && b("chowOptionTwo") && b("chowOptionThree"));
        byte[] h = hand();
        assertEquals(23, h[i("pickFirst")]); // 23-24
        k(GameDriver.LEFT);
        assertEquals(24, h[i("pickFirst")]); // 24-26
        k(GameDriver.RIGHT);
        k(GameDriver.RIGHT);
        assertEquals(Arrays.asList(26, 27), Arrays.asList((int) h[i("pickFirst")], (int) h[i("pickSecond")]));
        // '1' takes the chosen chow, 26 27.
        k('1');
        assertEquals(11, state());
        assertEquals(Arrays.asList(25, 26, 27), list(((byte[][]) f("melds"))[0]));
        discard(44);
        waitOffer(); // 下家 discards 45: pong offered
        assertEquals("45", f("claimTile"));
        assertTrue(b("canPong") && GameDriver.painted().contains("放弃"));
        k(RS); // pass
        assertEquals(1, overlay());
        assertFalse(b("canPong"));
        until(() -> "46".equals(f("claimTile")) && overlay() == 2); // 对家 discards 46
        // '2' takes the pong.
        k('2');
        assertEquals(11, state());
        assertEquals(Arrays.asList(46, 46, 46), list(((byte[][]) f("melds"))[1]));
        assertFalse(list(hand()).contains(46));
        // 14 − 47 − 26, 27 − 44 − 46, 46 = 8 tiles, before the next discard.
        until(() -> serverHand().equals("[23, 24, 31, 32, 33, 39, 45, 45]"));
        discard(39);
        until(() -> overlay() == 2 && b("canWin")); // 下家 discards 25: win
        // '4' wins on 下家's 25, which completes 23 24 25.
        k('4');
        GameDriver.waitState(12);
        assertEquals(2, i("resultType"));
        assertEquals(game.settings.nickname + "胡牌", f("winnerText"));
        assertEquals(game.nextPlayer.nickname + "放炮", f("loserText"));
        assertEquals(25, i("winningTile"));
        assertEquals("[23, 24, 31, 32, 33, 45, 45]", list(f("winningHand")).toString());
    }

    /** Plays SELF_WIN to the result screen: discard 39, self-draw 42, win by key 4. */
    void winFirstHand(String id) throws Exception {
        sit(id, SELF_WIN);
        discard(39);
        waitOffer();
        assertTrue(b("canSelfDrawWin"));
        k('4');
        GameDriver.waitState(12);
    }

    @Test
    public void resultFansThenScoreTableAndStandUp() throws Exception {
        winFirstHand("tj15");
        assertEquals(1, i("resultType"));
        String[][] rows = (String[][]) f("fanRows");
        assertEquals(8, rows.length);
        assertTrue(GameDriver.painted().containsAll(Arrays.asList(game.settings.nickname + " 自摸", "共17番", "字一色", "8番")));
        int pages = i("fanPageCount");
        assertEquals((8 + i("fanRowsPerPage") - 1) / i("fanRowsPerPage"), pages); // 9 rows a page here: 1 page
        k(GameDriver.DOWN);
        // 1 % pages: with a single page, DOWN stays on page 0.
        assertEquals(1 % pages, i("fanPage"));
        k(GameDriver.UP);
        k(GameDriver.UP);
        // UP wraps from page 0 to the last page.
        assertEquals(pages - 1, i("fanPage"));
        k(LS); // 继续
        assertEquals(13, state());
        assertTrue(GameDriver.painted().containsAll(Arrays.asList("成绩榜", "510", "-170")));
        k(RS); // 返回: stand up
        GameDriver.waitState(9);
        assertFalse(b("seated"));
        synchronized (StandInServer.L) {
            assertNull(StandInServer.ACCOUNTS.get(uid).desk);
        }
    }

    /** A drawn hand (流局) has no fan rows: up and down on its result leave the keys working. The dealer did not
     *  win, so the next seat (下家) deals the next hand. */
    @Test
    public void drawnHandResultKeysThenTheNextSeatDeals() throws Exception {
        sit("tjd", QUIET);
        synchronized (StandInServer.L) { // the wall runs out
            StandInServer.drawnGame(StandInServer.ACCOUNTS.get(uid).desk.game);
        }
        GameDriver.waitState(12);
        assertTrue(GameDriver.painted().contains("流局"));
        k(GameDriver.DOWN);
        k(GameDriver.UP);
        k(LS); // 继续
        assertEquals(13, state());
        k(LS); // 继续
        waitTable();
        assertEquals(2, i("dealerSeat"));
        assertTrue(Arrays.asList((String[]) f("infoLines")).contains("下家(庄家)"));
    }

    @Test
    public void tableMenuViews() throws Exception {
        sit("tj16", QUIET);
        k(LS); // 选项
        assertEquals(3, overlay());
        assertTrue(GameDriver.painted().containsAll(Arrays.asList("看已出牌", "看各家牌", "玩家信息")));
        k(GameDriver.UP);
        assertEquals(4, i("tableMenuIndex")); // wraps to 声音
        k(GameDriver.DOWN);
        k(FIRE); // 看已出牌
        assertEquals(4, overlay());
        assertTrue(GameDriver.painted().contains("剩余: " + i("cardsLeft")));
        k(RS);
        assertEquals(1, overlay());
        menu(1); // 看各家牌
        assertEquals(5, overlay());
        assertTrue(GameDriver.painted().contains("本家(庄家)"));
        int pages = i("meldPageCount");
        k(GameDriver.DOWN);
        // 1 % pages also covers a single page here.
        assertEquals(1 % pages, i("meldPage"));
        k(RS);
        menu(2); // 玩家信息
        assertEquals(6, overlay());
        String info = String.join("\n", (String[]) f("displayLines"));
        assertTrue(info, info.contains(uid) && info.contains(game.nextPlayer.nickname));
        assertTrue(i("pageTotal") > 1);
        k(GameDriver.DOWN);
        assertEquals(1, i("currentPage"));
        k(RS);
        menu(3); // 聊天
        assertEquals(7, overlay());
        k(RS);
        assertEquals(1, overlay());
        boolean sound = game.soundOn;
        menu(4); // 声音
        // Item 4 toggles sound and closes the menu.
        assertEquals(!sound, game.soundOn);
        assertEquals(1, overlay());
        menu(4);
        assertEquals(sound, game.soundOn);
        assertEquals(11, state());
    }

    static void menu(int item) throws Exception {
        k(LS);
        while (i("tableMenuIndex") != item) k(GameDriver.DOWN);
        k(FIRE);
    }

    @Test
    public void chatLinesOwnTextBubblesAndStatus() throws Exception {
        sit("tj17", QUIET);
        menu(3);
        String[] lines = (String[]) f("chatMessages");
        assertEquals(10, lines.length);
        k(GameDriver.DOWN);
        // Sends the preset line at index 1.
        k(FIRE);
        assertEquals(1, overlay());
        assertEquals(lines[1], f("selfChatText")); // the own bubble
        until(() -> f("leftChatText") != null); // a robot (上家) answers in its bubble for 3 s
        assertEquals(game.previousPlayer.userId, f("leftChatName"));
        assertTrue(GameDriver.painted().contains(f("leftChatText")));
        until(() -> f("leftChatText") == null);
        menu(3);
        k(LS); // 自写
        GameDriver.waitScreen(Form.class);
        GameDriver.type(0, "大家好");
        GameDriver.command("确定");
        until(() -> Gamelet.getCurrentScreen() == Gamelet.core);
        assertEquals("its release discards nothing", 14, hand().length);
        assertEquals("大家好", f("selfChatText"));
        assertEquals("大家好", ((String[]) f("chatMessages"))[0]); // the own last lines come first
        assertEquals("大家好", game.records[0]);
        // expstate sets another seat's status: 1 shows 通话中, 2 shows 断线, 0 clears it.
        GameDriver.admin("/admin/expstate?uid=" + uid + "&who=" + game.nextPlayer.userId + "&state=1");
        GameDriver.admin("/admin/expstate?uid=" + uid + "&who=" + game.oppositePlayer.userId + "&state=2");
        until(() -> "通话中".equals(f("rightStatusText")) && "断线".equals(f("oppositeStatusText")));
        assertTrue(GameDriver.painted().containsAll(Arrays.asList("大家好", "通话中", "断线")));
        GameDriver.admin("/admin/expstate?uid=" + uid + "&who=" + game.nextPlayer.userId + "&state=0");
        until(() -> f("rightStatusText") == null);
        assertFalse(GameDriver.painted().contains("通话中"));
        discard(19);
        until(() -> f("oppositeStatusText") == null); // 对家 plays again: its status is cleared
    }

    @Test
    public void aLongPauseOnTheScoreTableStandsUp() throws Exception {
        winFirstHand("tj21");
        k(LS);
        assertEquals(13, state());
        long t = System.currentTimeMillis();
        GameDriver.waitFor(() -> state() == 9, 20000);
        // The score table waits more than 13 s before standing up on its own.
        assertTrue(System.currentTimeMillis() - t > 13000);
        assertFalse(b("seated"));
        synchronized (StandInServer.L) {
            assertNull(StandInServer.ACCOUNTS.get(uid).desk);
        }
    }

    // ------------------------------------------------------------------ rules behind the jobs

    /** Kongs: exposed on a discard; a declined concealed kong offered again at the next draw; concealed; added. */
    @Test
    public void kongsExposedConcealedAfterDeclineAndAdded() throws Exception {
        // The back draws "294638" come off as 29, 46, 38, one replacement after each kong.
        sit("tjk", new String[] {"4545454141414646424247473938", "11121314151621222331323345",
            "11121324252627282934353646", "14151621222324252634353618", "37431943444441434443" + "39", "294638"});
        discard(39);
        waitOffer(); // 下家 discards 45: kong and pong offered
        assertTrue(b("canExposedKong") && b("canPong"));
        // '3' takes the exposed kong.
        k('3');
        waitOwnTurn(); // replacement 29 from the back
        assertEquals(Arrays.asList(45, 45, 45, 45), list(((byte[][]) f("melds"))[0]));
        assertEquals("[29, 38, 41, 41, 41, 42, 42, 46, 46, 47, 47]", serverHand());
        discard(29);
        until(() -> "46".equals(f("claimTile")) && overlay() == 2); // 对家 discards 46
        k('2');
        discard(47);
        waitOffer(); // the user draws the fourth 41
        assertTrue(b("canConcealedKong"));
        k(RS); // decline: discard instead
        assertEquals(11, state());
        assertEquals(1, overlay());
        assertFalse(b("canConcealedKong"));
        discard(38);
        waitOffer(); // next draw 39: the four 41 offered again
        assertEquals("41", f("claimTile"));
        k('3');
        assertEquals(Arrays.asList(48, 48, 48, 41), list(((byte[][]) f("melds"))[2]));
        waitOffer(); // replacement 46: added kong
        assertTrue(b("canAddedKong"));
        k('3');
        assertEquals(Arrays.asList(46, 46, 46, 46), list(((byte[][]) f("melds"))[1]));
        waitOwnTurn(); // replacement 38
        assertEquals("[38, 39, 42, 42, 47]", serverHand());
        // The client's own hand, sorted, must match what the server holds.
        List<Integer> mine = list(hand());
        Collections.sort(mine);
        assertEquals("[38, 39, 42, 42, 47]", mine.toString());
    }

    /** The turn countdown (its first 19 s skipped): a kong dealt with the hand is declined, then the tile
     *  discarded; a claim offer is passed. */
    @Test
    public void countdownDeclinesDiscardsAndPasses() throws Exception {
        sit("tjc", new String[] {"4141414242454546464747383941", "11121314151621222331323342", QUIET[2], QUIET[3],
            QUIET[4], "39"});
        assertTrue(b("canConcealedKong")); // the fourth 41 dealt
        // expire() is used only once the countdown has started counting.
        until(() -> i("elapsed") >= 1);
        expire();
        // Running out first declines the offered kong; the second expire() then discards.
        until(() -> !b("canConcealedKong"));
        assertEquals(2, i("turnSeat"));
        expire();
        until(() -> hand().length == 13);
        assertEquals(Arrays.asList(47), list(f("discardPile")));
        waitOffer(); // 下家 discards 42: pong offered
        assertTrue(b("canPong"));
        expire();
        until(() -> !b("canPong"));
        waitOffer(); // passed: play went on to the user's draw (flower 51, replaced by 39): the kong again
        assertEquals("41", f("claimTile"));
        assertEquals("[38, 39, 39, 41, 41, 41, 41, 42, 42, 45, 45, 46, 46, 47]", serverHand());
    }

    /** READY refused (the seat was dropped meanwhile): its alert, then back to the main menu. */
    @Test
    public void readyRefusedShowsItsAlertAndLeaves() throws Exception {
        winFirstHand("tjr");
        k(LS);
        synchronized (StandInServer.L) {
            // The seat is dropped under L before 继续, so READY finds no seat.
            StandInServer.standUp(StandInServer.ACCOUNTS.get(uid));
        }
        k(LS); // 继续
        GameDriver.waitScreen(Form.class);
        String alert = ((Form) Gamelet.getCurrentScreen()).get(0).getLabel();
        assertTrue(alert, alert.contains("长时间未开新局"));
        GameDriver.waitFor(() -> state() == 0, 6000);
    }
}
