/*
 * Drives the MIDlet through GameDriver with key codes and soft-key commands, then checks its state
 * number, menu labels and canvas fields after each step; no server is involved. Each test gives
 * the MIDlet its own RMS store id. home clears that store the first time an id is used in a test,
 * and the @After method stops a MIDlet that is still running and clears every id used. Some tests
 * restart on the same id to check that RMS data survives, which works because home clears an id
 * only once per test.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** What the MIDlet does without a server: driven through the running MIDlet with the user's keys. */
public class JobsTest {
    /**
     * The running MIDlet, set by fresh and restart. end stops it only while MicroEmulator still
     * holds its context, because tests that end it themselves leave none.
     */
    Gamelet game;
    /**
     * Store ids used in this test. It is a set, so an id that comes up again is neither cleared
     * twice nor left behind by end.
     */
    final java.util.Set<String> stores = new java.util.HashSet<>();

    @After
    public void end() throws Exception {
        if (game != null && MIDletBridge.getMIDletContext(game) != null) {
            GameDriver.stop(game);
        }
        for (String id : stores) {
            GameDriver.clearStore(id);
        }
    }

    /** The store of this id starts empty the first time in a test. */
    private String home(String id) throws Exception {
        // add returns false for an id already seen in this test, so a restart keeps the RMS data
        // that the first run wrote.
        if (stores.add(id)) {
            GameDriver.clearStore(id);
        }
        return id;
    }

    private Gamelet fresh(String id) throws Exception {
        return game = GameDriver.start(home(id));
    }

    private Gamelet restart(String id) throws Exception {
        // The old MIDlet is destroyed first, so the new Headless start does not run beside it.
        GameDriver.stop(game);
        return game = GameDriver.start(home(id));
    }

    private static String text() throws Exception {
        // Joins displayLines with no separator, so a phrase is still found when it is split across
        // two display lines.
        return String.join("", (String[]) GameDriver.field("displayLines"));
    }

    private static void waitLabel(String label) throws Exception {
        // menuLabels[3] is the sound entry. It is polled for up to 3 seconds rather than asserted
        // once after the key.
        GameDriver.waitFor(() -> label.equals(Gamelet.core.menuLabels[3]), 3000);
    }

    /** Presses a key that ends the MIDlet (its event thread may be gone afterwards, so no sync). */
    private void pressAndExpectEnd(int code) throws Exception {
        // The DisplayAccess is taken before the press, because the key ends the MIDlet.
        org.microemu.DisplayAccess a = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
        a.keyPressed(code);
        a.keyReleased(code);
        expectEnd();
    }

    private void expectEnd() throws Exception {
        // A final local for the lambda. A null context means MicroEmulator ended the MIDlet, and
        // the worker field must then be null too.
        final Gamelet g = game;
        GameDriver.waitFor(() -> MIDletBridge.getMIDletContext(g) == null, 8000);
        assertNull("worker stopped", GameDriver.field("worker"));
    }

    @Test
    public void splashThenMainMenuByTimerOrKey() throws Exception {
        // Started without GameDriver.start, which waits for the main menu, because the splash
        // state -1 must still be visible here. Both statics are reset so the wait below sees only
        // the new instance.
        Gamelet.instance = null;
        Gamelet.core = null;
        Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/default/moto.xml",
            "--rms", "file", "--id", home("j1"), "--propertiesjad", "src/main/jad/mahjong.jad", "Gamelet"});
        GameDriver.waitFor(() -> Gamelet.instance != null && Gamelet.core != null
            && Gamelet.getCurrentScreen() != null, 5000);
        game = Gamelet.instance;
        assertEquals(-1, Gamelet.core.getState());
        assertSame(Gamelet.core, Gamelet.getCurrentScreen());
        assertNotNull("splash image", GameDriver.field("splashImage"));
        // Any key, here '5', leaves the splash at once and drops its image.
        GameDriver.key('5');
        assertEquals(0, Gamelet.core.getState());
        assertNull("splash dropped", GameDriver.field("splashImage"));
        // With no key pressed, start returns only at the main menu, which the worker's timer
        // reaches no sooner than one second after launch.
        long t = System.currentTimeMillis();
        restart("j1"); // no key: the worker's timer leads to the menu
        assertTrue(System.currentTimeMillis() - t >= 1000);
    }

    @Test
    public void mainMenuMovesAndExit() throws Exception {
        fresh("j2");
        assertEquals(Arrays.asList("开始新游戏", "注册新用户", "个人设置", "声音 / 开", "公  告  栏", "龙  虎  榜",
            "帮        助", "关        于"), Arrays.asList(Gamelet.core.menuLabels));
        // Alternates DOWN and the '8' key. Eight steps over the eight entries wrap the index back
        // round, e.g. step 8 gives 8 % 8 = 0.
        for (int i = 1; i <= 8; i++) {
            GameDriver.key(i % 2 == 0 ? '8' : GameDriver.DOWN);
            assertEquals(i % 8, GameDriver.field("mainMenuIndex"));
        }
        // From 0, UP wraps to 7 and '2' moves up once more, to 6.
        GameDriver.key(GameDriver.UP);
        GameDriver.key('2');
        assertEquals(6, GameDriver.field("mainMenuIndex"));
        // The right soft key on the main menu ends the MIDlet.
        pressAndExpectEnd(GameDriver.RIGHT_SOFT);
    }

    @Test
    public void helpAndAboutPageAndGoBack() throws Exception {
        fresh("j3");
        // Two UPs from entry 0 wrap to 6, the help entry.
        GameDriver.keys(GameDriver.UP, 2);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitState(6);
        assertTrue(text().contains("游戏玩法"));
        int pages = (Integer) GameDriver.field("pageTotal");
        assertTrue(pages > 1);
        GameDriver.key(GameDriver.DOWN);
        assertEquals(1, GameDriver.field("currentPage"));
        // Two UPs from page 1 wrap round: 1 → 0 → pages − 1.
        GameDriver.keys(GameDriver.UP, 2);
        assertEquals(pages - 1, GameDriver.field("currentPage"));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(0);
        // DOWN from help (6) reaches about (7); '#' leaves that page as well as RIGHT_SOFT does.
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitState(7);
        assertTrue(text().contains("1.0.6"));
        GameDriver.key('#');
        GameDriver.waitState(0);
    }

    @Test
    public void personalSettingsSavedAndBackAfterRestart() throws Exception {
        fresh("j4");
        // An id and password are written straight into settings and saved, so the personal-info
        // page and the restart have values to show.
        game.settings.userId = "80001234";
        game.settings.password = "abc123";
        Gamelet.saveConfig(); // as a past login left them
        GameDriver.keys(GameDriver.DOWN, 2);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitState(1);
        GameDriver.key(GameDriver.FIRE); // 昵称
        GameDriver.waitScreen(javax.microedition.lcdui.Form.class);
        // 返回 on the nickname form goes back to the settings list; the next FIRE opens the form
        // again, this time checked as state 2.
        GameDriver.command("返回");
        assertSame("back on the list", Gamelet.core, Gamelet.getCurrentScreen());
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitState(2);
        GameDriver.waitScreen(javax.microedition.lcdui.Form.class);
        GameDriver.type(0, "ab一二三四五"); // 12 half-width characters
        GameDriver.command("确定");
        GameDriver.waitState(1);
        // The stored nickname keeps 2 + 4×2 = 10 half-width units and drops the last wide
        // character.
        assertEquals("ab一二三四", game.settings.nickname);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE); // 性别
        GameDriver.waitState(3);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitState(1);
        assertTrue(game.settings.isMale);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE); // 头像: 0-3 on top, 4-7 below
        GameDriver.waitState(4);
        // Nine RIGHTs from head 0 run across the row break and stop at 7 instead of wrapping.
        GameDriver.keys(GameDriver.RIGHT, 9);
        assertEquals(7, game.headIndex);
        // UP from 7 goes to 3 in the top row, and the second UP stays there.
        GameDriver.keys(GameDriver.UP, 2);
        assertEquals(3, game.headIndex);
        // LEFT to 2, DOWN to 6, then UP back to 2, which FIRE confirms as style 2.
        GameDriver.key(GameDriver.LEFT);
        GameDriver.key(GameDriver.DOWN);
        assertEquals(6, game.headIndex);
        GameDriver.key(GameDriver.UP);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitState(1);
        assertEquals(2, game.settings.style);
        // Reopens the head grid and moves off 2 before cancelling.
        GameDriver.key(GameDriver.FIRE);
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.RIGHT_SOFT); // 取消: the confirmed head again, and saved as it
        assertEquals(2, game.headIndex);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE); // 个人信息
        GameDriver.waitState(5);
        assertTrue(text(), text().contains("80001234") && text().contains("abc123"));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(1);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(0);
        // A restart on the same id reads the saved fields back from RMS.
        restart("j4");
        assertEquals("ab一二三四", game.settings.nickname);
        assertTrue("gender kept", game.settings.isMale);
        assertEquals(2, game.settings.style);
        assertEquals("80001234", game.settings.userId);
    }

    @Test
    public void soundToggleSavedAndRemembered() throws Exception {
        fresh("j5");
        // Three DOWNs reach the sound entry. FIRE toggles it, and '*' toggles it as well.
        GameDriver.keys(GameDriver.DOWN, 3);
        GameDriver.key(GameDriver.FIRE);
        waitLabel("声音 / 关");
        GameDriver.key(GameDriver.FIRE);
        waitLabel("声音 / 开");
        GameDriver.key('*');
        waitLabel("声音 / 关");
        // After the restart, the off setting is read from RMS into both soundOn and the menu
        // label.
        restart("j5");
        assertFalse(game.soundOn);
        waitLabel("声音 / 关");
    }

    @Test
    public void exitFromPromptAndFromErrorScreen() throws Exception {
        fresh("j6");
        // showPrompt shows promptForm, whose first item's label carries the message; its 退出
        // command ends the MIDlet.
        game.showPrompt("服务器繁忙");
        GameDriver.waitFor(() -> Gamelet.getCurrentScreen() == game.promptForm, 3000);
        assertEquals("服务器繁忙", game.promptForm.get(0).getLabel());
        GameDriver.command("退出");
        expectEnd();
        // A second store id is used because the previous MIDlet has ended. showError puts the
        // canvas in state -100 with the message as its text.
        fresh("j6b");
        Gamelet.core.showError("x");
        assertEquals(-100, Gamelet.core.getState());
        assertEquals("x", text().trim());
        pressAndExpectEnd(GameDriver.RIGHT_SOFT);
    }
}
