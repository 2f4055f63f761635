/*
 * Exercises the game's notice board, rankings and server-sent CTRL messages by pressing keys
 * through GameDriver against the test server started by GameDriver.server(). Results are read back
 * from the running game: named fields through GameDriver.field, the strings the canvas paints, and
 * the replies the server records for a user id. The field game holds the running MIDlet of each
 * test, and end stops it afterwards. States 35/36/37 are the notice list, reading and header
 * screens; 32/33/34 are the ranking kinds, the ranking and its details.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The notice board, rankings and server-pushed CTRL against the stand-in server, with the user's keys. */
public class ServiceJobsTest {
    Gamelet game;

    @After
    public void end() {
        // Stops only a game that was set and still has a MIDlet context in MIDletBridge, so a test
        // that never started one is skipped.
        if (game != null && MIDletBridge.getMIDletContext(game) != null) {
            GameDriver.stop(game);
        }
    }

    /**
     * The server comes first and the store for this id is cleared before start, so each test
     * begins with no saved notices or login; the game is also kept in the field for end.
     */
    private Gamelet fresh(String id) throws Exception {
        GameDriver.server();
        GameDriver.clearStore(id);
        return game = GameDriver.start(id);
    }

    /** Main menu item (0-based) chosen with down and fire. */
    private static void menu(int item) throws Exception {
        // The loop has no step limit, so item must be an index the down key reaches.
        while ((Integer) GameDriver.field("mainMenuIndex") != item) {
            GameDriver.key(GameDriver.DOWN);
        }
        GameDriver.key(GameDriver.FIRE);
    }

    private static List<String> entries() throws Exception {
        return Arrays.asList((String[]) GameDriver.field("entries"));
    }

    private static String text() throws Exception {
        // Lines are joined with no separator, so a phrase wrapped over two display lines still
        // matches contains.
        return String.join("", (String[]) GameDriver.field("displayLines"));
    }

    /** The strings the canvas draws when painted now, each followed by '|'. */
    private static String painted() throws Exception {
        // The trailing '|' lets a check end on the last drawn string, as "本家|0|" does when 0 is
        // drawn last.
        return String.join("|", GameDriver.painted()) + "|";
    }

    @Test
    public void noticeBoardReadHeaderDeleteKeptAcrossRestarts() throws Exception {
        fresh("s18");
        assertEquals("not logged in: the SERVICE requests go with an empty uid", "", game.settings.userId);
        menu(4);
        GameDriver.waitState(35);
        assertEquals(Arrays.asList("服务器维护通知(未读)", "新手房开放(未读)", "欢迎来到麻将在线(未读)"), entries());
        GameDriver.key(GameDriver.FIRE); // 阅读 by fire
        GameDriver.waitState(36);
        assertTrue(text(), text().contains("本周四凌晨2点至4点服务器例行维护"));
        // Back from reading turns the entry to (已读) and moves it below the unread ones, as the
        // next assert shows.
        GameDriver.key(GameDriver.RIGHT_SOFT); // back marks it read; read ones last
        GameDriver.waitState(35);
        assertEquals(Arrays.asList("新手房开放(未读)", "欢迎来到麻将在线(未读)", "服务器维护通知(已读)"), entries());
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.RIGHT_SOFT); // 更多: the header
        GameDriver.waitState(37);
        assertTrue(text(), text().contains("标题: 欢迎来到麻将在线") && text().contains("来源: 系统")
            && text().contains("时间: 2006-05-01"));
        // '#' leaves the header screen for the list, state 35.
        GameDriver.key('#');
        GameDriver.waitState(35);
        GameDriver.key(GameDriver.LEFT_SOFT); // 选项, then 阅读 confirmed
        assertTrue((Boolean) GameDriver.field("submenuOpen"));
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.waitState(36);
        assertTrue(text(), text().contains("新用户请先到新手房熟悉规则"));
        GameDriver.key('#');
        GameDriver.waitState(35);
        assertEquals(Arrays.asList("新手房开放(未读)", "欢迎来到麻将在线(已读)", "服务器维护通知(已读)"), entries());
        // Left soft opens the options, down moves to 删除 and left soft confirms it.
        GameDriver.key(GameDriver.LEFT_SOFT); // 选项, 删除 the first one
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertEquals(Arrays.asList("欢迎来到麻将在线(已读)", "服务器维护通知(已读)"), entries());
        GameDriver.stop(game);
        // Started again without clearStore, so the record store kept by the first run is read
        // back.
        game = GameDriver.start("s18");
        menu(4);
        GameDriver.waitState(35);
        // the read marks are kept; the deleted one is new again because the server still lists it
        assertEquals(Arrays.asList("新手房开放(未读)", "欢迎来到麻将在线(已读)", "服务器维护通知(已读)"), entries());
    }

    private static void keep(RecordStore rs, String id, String title, boolean read) throws Exception {
        // Each call adds one record whose source and time are fixed; only the id, title and read
        // mark vary.
        byte[] b = new Notice().setId(id).setSource("s").setTime("t").setTitle(title).setRead(read).toBytes();
        rs.addRecord(b, 0, b.length);
    }

    @Test
    public void noticeMergeKeepsTenReadLastReadMarksAndDeletions() throws Exception {
        fresh("s18m");
        // The store is filled while the game runs but before the notice screen is opened, so the
        // merge sees these records.
        RecordStore rs = RecordStore.openRecordStore("notices", true);
        for (int i = 1; i <= 5; i++) {
            keep(rs, "U" + i, "U" + i, false);
        }
        keep(rs, "N1002", "新手房开放", true); // also on the server's list
        for (int i = 1; i <= 4; i++) {
            keep(rs, "R" + i, "R" + i, true);
        }
        rs.closeRecordStore();
        // Worked count: 5 unread plus 5 read (N1002, R1 to R4) are kept; the server's three
        // notices include N1002, so two are new, making 12; the expected list drops R3 and R4.
        menu(4); // 10 kept + 2 new from the server: the two oldest read ones go
        GameDriver.waitState(35);
        assertEquals(Arrays.asList("服务器维护通知(未读)", "欢迎来到麻将在线(未读)", "U1(未读)", "U2(未读)", "U3(未读)",
            "U4(未读)", "U5(未读)", "新手房开放(已读)", "R1(已读)", "R2(已读)"), entries());
        // Two downs move from the first entry to U1, the third.
        GameDriver.keys(GameDriver.DOWN, 2); // U1: 选项, 删除
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertEquals(9, entries().size());
        GameDriver.key(GameDriver.LEFT_SOFT); // 选项, 返回 to the menu
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.LEFT_SOFT);
        // Back at the main menu, state 0, so opening the notices again merges once more.
        GameDriver.waitState(0);
        menu(4);
        GameDriver.waitState(35);
        // U1 stays deleted here because the server does not list it, unlike the first test, where
        // a listed notice came back.
        assertEquals(Arrays.asList("服务器维护通知(未读)", "欢迎来到麻将在线(未读)", "U2(未读)", "U3(未读)",
            "U4(未读)", "U5(未读)", "新手房开放(已读)", "R1(已读)", "R2(已读)"), entries());
    }

    @Test
    public void rankingsKindsOwnLinePagesDetailAndEmpty() throws Exception {
        fresh("s19");
        for (int i = 0; i < 3; i++) {
            // Each call registers one more account, so the detail screen has enough players to
            // need several pages.
            StandInServer.game("", "LOBBY,LOGON,,register,pw"); // more players: the details take pages
        }
        String id = GameDriver.registerToRooms("pw19");
        GameDriver.key(GameDriver.UP); // the 返回 row of the room list
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitState(0);
        menu(5);
        GameDriver.waitState(32);
        // The asserts trace scoreTab: up gives 4, two downs give 2 and key '2' gives 1, which fire
        // opens as 积分排行榜.
        GameDriver.key(GameDriver.UP);
        assertEquals(4, Gamelet.core.scoreTab);
        GameDriver.keys(GameDriver.DOWN, 2);
        assertEquals(2, Gamelet.core.scoreTab);
        GameDriver.key('2');
        assertEquals(1, Gamelet.core.scoreTab);
        GameDriver.key(GameDriver.FIRE); // 积分排行榜
        GameDriver.waitState(33);
        String s = painted();
        // The user's own line is painted as 本家 with a score of 0.
        assertTrue(s, s.contains("积分排行榜") && s.contains("详细信息") && s.contains("名次|用户ID|积分|1|") && s.contains("本家|0|"));
        GameDriver.key(GameDriver.LEFT_SOFT); // 详细信息
        GameDriver.waitState(34);
        assertTrue(text(), text().contains("本   家") && text().contains("用户号: ")
            && text().contains("昵   称: 玩家" + id));
        int pages = (Integer) GameDriver.field("pageTotal");
        assertTrue(pages > 1);
        // Up on the first page wraps to the last one, pageTotal minus 1.
        GameDriver.key(GameDriver.UP);
        assertEquals(pages - 1, GameDriver.field("currentPage"));
        // Each right soft goes back one screen: details 34, ranking 33, kinds 32.
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(33);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(32);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.LEFT_SOFT); // 财富排行榜
        GameDriver.waitState(33);
        s = painted();
        assertTrue(s, s.contains("财富排行榜") && s.contains("|财富|") && s.contains("本家|1000|"));
        GameDriver.key('#');
        GameDriver.waitState(32);
        GameDriver.keys(GameDriver.DOWN, 2);
        GameDriver.key('*'); // 比赛总排行: always empty at the stand-in
        GameDriver.waitState(33);
        s = painted();
        // With no data the ranking paints 无排行数据 and no 详细信息 key, and left soft then leaves the
        // state at 33.
        assertTrue(s, s.contains("比赛总排行") && s.contains("无排行数据") && !s.contains("详细信息"));
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertEquals(33, Gamelet.core.getState());
    }

    /** Waits for the pushed message's screen, laid out (its paint state set after the text is parsed). */
    private static NoticeCanvas waitNotice() throws Exception {
        // paintState is private, so it is read through reflection; the wait gives up after 5
        // seconds.
        java.lang.reflect.Field f = NoticeCanvas.class.getDeclaredField("paintState");
        f.setAccessible(true);
        GameDriver.waitFor(() -> Gamelet.getCurrentScreen() instanceof NoticeCanvas
            && (Byte) f.get(Gamelet.getCurrentScreen()) != 0, 5000);
        return (NoticeCanvas) Gamelet.getCurrentScreen();
    }

    private static int scrollY(NoticeCanvas n) throws Exception {
        java.lang.reflect.Field f = NoticeCanvas.class.getDeclaredField("scrollY");
        f.setAccessible(true);
        return f.getInt(n);
    }

    /**
     * The server's record of the user's answers; the test expects an empty string when nothing was
     * answered.
     */
    private static String replies(String id) throws Exception {
        return GameDriver.admin("/admin/replies?uid=" + id);
    }

    @Test
    public void serverPushedMessagesShownAnsweredAndApplied() throws Exception {
        fresh("s20");
        String id = GameDriver.registerToRooms("pw20");
        // The text is URL-encoded because it is Chinese and goes in a query string.
        GameDriver.admin("/admin/ctrl?uid=" + id + "&kind=1&text=" + java.net.URLEncoder.encode("今晚八点比赛", "UTF-8"));
        NoticeCanvas n = waitNotice();
        assertEquals("今晚八点比赛", n.message);
        // TableCanvas.busy is set while the message shows and is cleared after it closes, as
        // checked later.
        assertTrue(TableCanvas.busy);
        int y = scrollY(n);
        // The scroll position must grow by 3 within 3 seconds while no key is pressed.
        GameDriver.waitFor(() -> scrollY(n) >= y + 3, 3000); // the text goes on scrolling
        GameDriver.key('5'); // not a closing key
        assertSame(n, Gamelet.getCurrentScreen());
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> Gamelet.getCurrentScreen() == Gamelet.core, 3000);
        // Closing returns to the core canvas in state 8, the room list that registerToRooms left.
        assertEquals(8, Gamelet.core.getState());
        GameDriver.admin("/admin/ctrl?uid=" + id + "&kind=1&text="
            + java.net.URLEncoder.encode("详见,http://example.com/a,谢谢", "UTF-8"));
        waitNotice();
        // On a message that holds a link, '*' opens a Form showing it; 退出 returns to the core
        // canvas.
        GameDriver.key('*');
        GameDriver.waitScreen(Form.class);
        assertTrue(GameDriver.formText(Gamelet.getCurrentScreen()).contains("http://example.com/a"));
        GameDriver.command("退出");
        GameDriver.waitFor(() -> Gamelet.getCurrentScreen() == Gamelet.core, 3000);
        assertFalse(TableCanvas.busy);
        assertEquals("kind 1 is not answered", "", replies(id));
        GameDriver.key(GameDriver.FIRE); // into room 1: the desk grid
        GameDriver.waitState(9);
        // A kind 2 message is answered: '#' declines (choice=2) and the state stays 9; left soft
        // or '1' accepts (choice=1), and code 2 leads to the room list, state 8, while code 3
        // leads to the main menu, state 0.
        GameDriver.admin("/admin/ctrl?uid=" + id + "&kind=2&text=x&code=0");
        waitNotice();
        GameDriver.key('#'); // decline
        GameDriver.waitFor(() -> replies(id).contains("kind=2 code=0 choice=2"), 5000);
        assertEquals(9, Gamelet.core.getState());
        GameDriver.admin("/admin/ctrl?uid=" + id + "&kind=2&text=y&code=2");
        waitNotice();
        GameDriver.key(GameDriver.LEFT_SOFT); // accept: code 2 = the room list
        GameDriver.waitState(8);
        GameDriver.waitFor(() -> replies(id).contains("code=2 choice=1"), 5000);
        GameDriver.admin("/admin/ctrl?uid=" + id + "&kind=2&text=z&code=3");
        waitNotice();
        GameDriver.key('1'); // accept: code 3 = back to the main menu
        GameDriver.waitState(0);
        GameDriver.waitFor(() -> Gamelet.getCurrentScreen() == Gamelet.core, 3000);
        GameDriver.waitFor(() -> replies(id).contains("code=3 choice=1"), 5000);
    }
}
