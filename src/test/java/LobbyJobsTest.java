import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

/** The lobby and the profile UPDATE, against the stand-in server, keyed as a user keys them. */
public class LobbyJobsTest {
    static final int FIRE = GameDriver.FIRE, DOWN = GameDriver.DOWN, UP = GameDriver.UP;
    static final int LEFT_SOFT = GameDriver.LEFT_SOFT, RIGHT_SOFT = GameDriver.RIGHT_SOFT;
    Gamelet game;
    /**
     * The id whose RMS folder end clears; GameDriver.stop returns at once when game is null.
     */
    String store;

    @After
    public void end() throws Exception {
        GameDriver.stop(game);
        if (store != null) {
            GameDriver.clearStore(store);
        }
    }

    /** Starts the MIDlet with an empty RMS folder of its own. */
    private Gamelet fresh(String id, String... jad) throws Exception {
        // The server must be running before start, because start rewrites the JAD's Server-URL
        // only once the port is known.
        GameDriver.server();
        GameDriver.clearStore(store = id);
        return game = GameDriver.start(store, jad);
    }

    /** One protocol line posted straight to the stand-in (no uid: nobody's queue is touched). */
    private static Packet post(String line) throws Exception {
        // The line is sent as the request body; only the first line of the reply is parsed, under
        // the tag "test".
        HttpURLConnection c = (HttpURLConnection) new URL(GameDriver.server() + "/game").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(line.getBytes("UTF-8"));
        String body = new String(c.getInputStream().readAllBytes(), "UTF-8");
        return Packet.parse("test", body.split("\n")[0]);
    }

    private static String text() throws Exception {
        // Joined with newlines, so startsWith sees the first display line on its own.
        return String.join("\n", (String[]) GameDriver.field("displayLines"));
    }

    /** The labels and texts of a Form's items (an alert's message is its StringItem's label). */
    static String labels(Form f) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            javax.microedition.lcdui.Item it = f.get(i);
            // An alert's message sits in a StringItem's label, so both label and text are
            // appended; items of other kinds add only their label.
            sb.append(it.getLabel()).append(it instanceof StringItem ? ((StringItem) it).getText() : "").append('\n');
        }
        return sb.toString();
    }

    private static int state() {
        return Gamelet.core.getState();
    }

    /** Waits for the alert holding this text, checks the state under it, and dismisses it with 确定. */
    private static void alert(String expect, int state) throws Exception {
        // Polls for up to 10 seconds, since the alert appears only after the server answers.
        GameDriver.waitFor(() -> {
            Displayable d = Gamelet.getCurrentScreen();
            return d instanceof Form && labels((Form) d).contains(expect);
        }, 10000);
        // The canvas state under the alert shows which screen the refusal returns to.
        assertEquals(state, state());
        GameDriver.command("确定");
        GameDriver.waitFor(() -> Gamelet.getCurrentScreen() == Gamelet.core, 3000);
        // A refusal must not stop the worker.
        assertNotNull("the MIDlet runs on", GameDriver.field("worker"));
    }

    /** From the main menu (cursor on 开始新游戏): fills the login form and sends it. */
    private static void login(String id, String pw) throws Exception {
        // FIRE on 开始新游戏 opens state 38, a Form whose first two text fields are the id and the
        // password.
        GameDriver.key(FIRE);
        GameDriver.waitState(38);
        GameDriver.waitScreen(Form.class);
        GameDriver.type(0, id);
        GameDriver.type(1, pw);
        GameDriver.command("确定");
    }

    /** From the main menu: 注册新用户 with this password, up to the result screen (state 39); returns the 蛙号. */
    private String register(String pw) throws Exception {
        // DOWN moves to 注册新用户. State 98 is its password form and state 39 the result screen, where
        // settings.userId holds the id that came back.
        GameDriver.key(DOWN);
        GameDriver.key(FIRE);
        GameDriver.waitState(98);
        GameDriver.waitScreen(Form.class);
        GameDriver.type(0, pw);
        GameDriver.command("注册");
        GameDriver.waitState(39);
        return game.settings.userId;
    }

    @Test
    public void loginPrefilledRefusalsThenRoomList() throws Exception {
        // Registers through the protocol directly; field 0 of the answer is the new id. With no
        // subscribe call yet, the logins below are refused.
        String id = post("LOBBY,LOGON,8,register,pw7").getString(0); // an account nobody subscribed
        // The JAD lines User-UID and User-PWD prefill the login form, as the first formText check
        // shows.
        fresh("lobby7", "User-UID: " + id, "User-PWD: bad7");
        GameDriver.key(FIRE);
        GameDriver.waitState(38);
        GameDriver.waitScreen(Form.class);
        String form = GameDriver.formText(Gamelet.getCurrentScreen());
        assertTrue(form, form.startsWith("蛙号" + id + "\n密码bad7\n"));
        // Empties the second text field, the password, before sending.
        GameDriver.type(1, "");
        GameDriver.command("确定");
        assertEquals("an empty field keeps the form", 38, state());
        assertTrue(Gamelet.getCurrentScreen() instanceof Form);
        GameDriver.command("返回");
        GameDriver.waitState(0);
        // Three refusals in turn: a wrong password, an unknown id, then the right password on an
        // account that is not subscribed. Each alert leaves state 0.
        login(id, "bad7");
        alert("密码错误", 0);
        login("99999", "pw7");
        alert("无效用户名或密码", 0);
        login(id, "pw7");
        alert("尚未成功订购此游戏", 0);
        // After the admin subscribe call, the same login reaches the room list, whose last entry
        // is 返回.
        GameDriver.admin("/admin/subscribe?uid=" + id);
        login(id, "pw7");
        GameDriver.waitState(8);
        assertEquals("返回", ((String[]) GameDriver.field("roomNames"))[3]);
        GameDriver.stop(game);
        game = GameDriver.start(store); // no JAD values now: the saved ones fill the form
        GameDriver.key(FIRE);
        GameDriver.waitState(38);
        GameDriver.waitScreen(Form.class);
        form = GameDriver.formText(Gamelet.getCurrentScreen());
        assertTrue(form, form.startsWith("蛙号" + id + "\n密码pw7\n"));
    }

    @Test
    public void registerBadPasswordHintThenNewIdAndRoomList() throws Exception {
        fresh("lobby8");
        GameDriver.key(DOWN);
        GameDriver.key(FIRE);
        GameDriver.waitState(98);
        GameDriver.waitScreen(Form.class);
        // A password containing '#' leads to state 40 with the illegal-character hint instead of
        // the result screen.
        GameDriver.type(0, "ab#1");
        GameDriver.command("注册");
        GameDriver.waitState(40);
        assertTrue(text().contains("密码中包含非法字符"));
        GameDriver.key(RIGHT_SOFT);
        GameDriver.waitState(0);
        // UP first, because register starts with its own DOWN from entry 0.
        GameDriver.key(UP);
        String id = register("ab12");
        assertTrue(id, id.matches("\\d+"));
        assertTrue(text(), text().contains("蛙号是 " + id) && text().contains("密码是 ab12"));
        assertTrue("the server keeps the account with that password (not subscribed yet)",
            post("LOBBY,LOGON,8," + id + ",ab12").rawData.startsWith("LOBBY,NAK,8,"));
        GameDriver.key(LEFT_SOFT);
        GameDriver.waitState(8);
    }

    @Test
    public void roomListInfoAndBackToMenu() throws Exception {
        fresh("lobby9");
        GameDriver.registerToRooms("pw9");
        // Four entries: three rooms with their counts and limits, then 返回. 高手房 is expected full at
        // 8/8.
        String[] rooms = (String[]) GameDriver.field("roomNames");
        assertEquals(4, rooms.length);
        assertTrue(rooms[0], rooms[0].matches("新手房  \\(\\d+/100\\)"));
        assertTrue(rooms[1], rooms[1].matches("休闲房  \\(\\d+/60\\)"));
        assertEquals("高手房  (8/8)", rooms[2]);
        assertEquals("返回", rooms[3]);
        GameDriver.key(DOWN);
        // RIGHT_SOFT on the room list opens the info page (state 31) for the room under the
        // cursor.
        GameDriver.key(RIGHT_SOFT); // 房间信息
        GameDriver.waitState(31);
        assertTrue(text(), text().startsWith("游戏规则") && text().contains("休闲房(2)：4张桌，可容纳60人"));
        GameDriver.key(RIGHT_SOFT);
        GameDriver.waitState(8);
        // Two more DOWNs from 休闲房 reach 返回 at index 3.
        GameDriver.keys(DOWN, 2);
        GameDriver.key(FIRE); // 返回
        GameDriver.waitState(0);
    }

    @Test
    public void enterRoomRefusalsThenDeskGrid() throws Exception {
        fresh("lobby10");
        String id = register("pw10");
        // LEFT_SOFT on the result screen goes on to the room list.
        GameDriver.key(LEFT_SOFT);
        GameDriver.waitState(8);
        GameDriver.key(FIRE); // not subscribed: NAK 8
        alert("进入房间失败", 8);
        GameDriver.admin("/admin/subscribe?uid=" + id);
        // Two DOWNs after subscribing reach 高手房; the later two UPs go back to 新手房, whose desk grid
        // is state 9.
        GameDriver.keys(DOWN, 2);
        GameDriver.key(FIRE); // 高手房 is full: NAK 1
        alert("房间已满", 8);
        GameDriver.keys(UP, 2);
        GameDriver.key(FIRE);
        GameDriver.waitState(9);
        // deskSeatCounts holds one seat count per desk, six for 新手房.
        byte[] desks = (byte[]) GameDriver.field("deskSeatCounts");
        assertEquals(6, desks.length);
        assertEquals("desk 3 of 新手房 is full", 4, desks[2]);
        assertEquals(0, game.settings.roomIndex);
    }

    @Test
    public void sitTakenSeatChangeRoomSitAndStandUp() throws Exception {
        fresh("lobby11");
        GameDriver.registerToRooms("pw11");
        GameDriver.key(FIRE);
        GameDriver.waitState(9);
        GameDriver.key(DOWN); // desk 3, full
        GameDriver.key(FIRE);
        // A seat at a full desk is refused and seated stays false.
        alert("目标位置已由他人就座", 9);
        assertEquals(false, GameDriver.field("seated"));
        GameDriver.key(RIGHT_SOFT); // 换房间
        GameDriver.waitState(8);
        GameDriver.key(DOWN);
        GameDriver.key(FIRE);
        GameDriver.waitState(9);
        // In 休闲房, RIGHT then DOWN lands on desk index 3, the fourth desk.
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(DOWN);
        assertEquals(3, game.settings.deskIndex);
        GameDriver.key(FIRE); // 坐下 at desk 4 of 休闲房
        // Waits for both state 9 and seated true, because the seat is taken only after the server
        // answers.
        GameDriver.waitFor(() -> state() == 9 && Boolean.TRUE.equals(GameDriver.field("seated")), 5000);
        assertEquals(1, game.settings.seatNumber);
        assertTrue(((byte[]) GameDriver.field("deskSeatCounts"))[3] > 0);
        GameDriver.key(LEFT_SOFT); // 起身
        GameDriver.waitFor(() -> state() == 9 && Boolean.FALSE.equals(GameDriver.field("seated")), 5000);
        // Standing up brings that desk's count back to 0.
        assertEquals(0, ((byte[]) GameDriver.field("deskSeatCounts"))[3]);
    }

    @Test
    public void changedNicknameReachesServer() throws Exception {
        fresh("lobby4");
        String id = register("pw4");
        GameDriver.key(RIGHT_SOFT); // 返回 to the main menu
        // The keys below are pressed only after inputLocked has cleared on the main menu.
        GameDriver.waitFor(() -> state() == 0 && !Gamelet.core.inputLocked, 8000);
        GameDriver.key(DOWN);
        GameDriver.key(FIRE); // 个人设置
        GameDriver.waitState(1);
        GameDriver.key(FIRE); // 昵称
        GameDriver.waitScreen(Form.class);
        // The nickname holds a comma and a percent sign, which must travel escaped in the
        // comma-separated UPDATE line.
        GameDriver.type(0, "雀友,A%b");
        GameDriver.command("确定");
        GameDriver.waitState(1);
        GameDriver.key(RIGHT_SOFT);
        GameDriver.waitState(0);
        // Polls TOPSCORE for this id until field 4 of the reply, the caller's own nickname,
        // decodes to the new name.
        GameDriver.waitFor(() -> "雀友,A%b".equals(post("SERVICE,TOPSCORE,1,,,," + id).getString(4)), 5000);
    }
}
