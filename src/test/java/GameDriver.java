import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SESoftButton;

/** Test helper: runs the MIDlet Gamelet in MicroEmulator's Headless host and drives it like a user. */
public final class GameDriver {
    /**
     * The two soft-key codes only select SOFT1 or SOFT2 in key(). They are never sent as key codes
     * themselves.
     */
    public static final int LEFT_SOFT = -22;
    public static final int RIGHT_SOFT = -21;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;

    public interface Cond {
        boolean ok() throws Exception;
    }

    private static int serverPort = -1;

    private GameDriver() {
    }

    /** Starts the stand-in server once in this JVM, on a free port, with robots that play at once. */
    public static synchronized String server() throws Exception {
        if (serverPort < 0) {
            java.net.ServerSocket s = new java.net.ServerSocket(0);
            serverPort = s.getLocalPort();
            s.close();
            System.setProperty("standin.delay", "0");
            System.setProperty("standin.quiet", "true");
            StandInServer.main(new String[] {String.valueOf(serverPort), "7"});
        }
        return "http://127.0.0.1:" + serverPort;
    }

    /** Calls one of the stand-in server's admin URLs (e.g. "/admin/subscribe?uid=10001"); returns its answer. */
    public static String admin(String pathAndQuery) throws Exception {
        java.io.InputStream in = new java.net.URL(server() + pathAndQuery).openStream();
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /** Starts the MIDlet with the JAD's properties (and the given extra ones); waits for the main menu. */
    public static Gamelet start(String id, String... extraProperties) throws Exception {
        File jad = File.createTempFile("mahjong", ".jad");
        jad.deleteOnExit();
        String base = new String(java.nio.file.Files.readAllBytes(new File("src/main/jad/mahjong.jad").toPath()), "UTF-8");
        if (serverPort > 0) {
            base = base.replaceAll("Server-URL: .*", "Server-URL: " + server() + "/game");
        }
        StringBuilder text = new StringBuilder(base);
        for (String p : extraProperties) {
            text.append(p).append('\n');
        }
        java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        // Cleared so the wait below cannot be satisfied by the previous MIDlet.
        Gamelet.instance = null;
        // MicroEmulator keeps the RMS folder of its first start in this JVM: make it take this id's folder.
        Field home = org.microemu.app.Config.class.getDeclaredField("meHome");
        home.setAccessible(true);
        home.set(null, null);
        Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/default/moto.xml",
            "--rms", "file", "--id", storeId(id), "--propertiesjad", jad.getAbsolutePath(), "Gamelet"});
        waitFor(new Cond() {
            public boolean ok() {
                // State 0 with the canvas on screen is the main menu, past the splash.
                return Gamelet.instance != null && Gamelet.core != null && Gamelet.core.getState() == 0
                    && Gamelet.getCurrentScreen() == Gamelet.core;
            }
        }, 10000);
        return Gamelet.instance;
    }

    /** From the main menu: registers a new account (注册新用户), subscribes it at the stand-in server and
     *  goes on to the room list (state 8); returns the new 蛙号. */
    public static String registerToRooms(String password) throws Exception {
        key(DOWN);
        key(FIRE);
        waitState(98);
        waitScreen(Form.class);
        type(0, password);
        command("注册");
        waitState(39);
        String id = Gamelet.instance.settings.userId;
        admin("/admin/subscribe?uid=" + id);
        key(LEFT_SOFT);
        waitState(8);
        return id;
    }

    /** Forgets what an earlier run kept in RMS under this id. */
    public static void clearStore(String id) {
        File dir = new File(System.getProperty("user.home") + "/.microemulator/" + storeId(id));
        deleteTree(dir);
    }

    /** The RMS folder's name: runs of the tests may overlap, so each JVM has its own. */
    private static String storeId(String id) {
        // Appending the process id keeps concurrent test JVMs out of each other's RMS folders.
        return id + "-" + ProcessHandle.current().pid();
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        // Children go first because File.delete does not remove a directory that still has
        // entries.
        f.delete();
    }

    /** Ends the MIDlet without waiting for Gamelet.shutdown()'s pause. */
    public static void stop(Gamelet m) {
        if (m == null) {
            return;
        }
        try {
            // core may be null or its worker already stopped. Any failure is ignored so destroyApp
            // still runs.
            Gamelet.core.stopWorker();
        } catch (Throwable e) {
        }
        org.microemu.MIDletAccess a = MIDletBridge.getMIDletAccess(m);
        if (a != null) {
            try {
                a.destroyApp(true);
            } catch (Throwable e) {
            }
        }
    }

    public static void waitFor(Cond c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so one that holds is never reported as a
        // timeout. Exceptions from ok() propagate.
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + Gamelet.core.getState() + ", screen "
                    + Gamelet.getCurrentScreen());
            }
            Thread.sleep(20);
        }
    }

    public static void waitState(final int state) throws Exception {
        waitFor(new Cond() {
            public boolean ok() {
                return Gamelet.core.getState() == state;
            }
        }, 15000);
    }

    public static void waitScreen(final Class<?> type) throws Exception {
        waitFor(new Cond() {
            public boolean ok() {
                return type.isInstance(Gamelet.getCurrentScreen());
            }
        }, 15000);
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Runs after everything queued so far on the MIDlet's event thread. */
    public static void sync() throws InterruptedException {
        final CountDownLatch l = new CountDownLatch(1);
        // callSerially runs in order after queued events, so the latch opening means those events
        // are done.
        Display.getDisplay(Gamelet.instance).callSerially(new Runnable() {
            public void run() {
                l.countDown();
            }
        });
        if (!l.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread stuck");
        }
    }

    /** Presses and releases a key, as the handset delivers it; the soft keys through the device. */
    public static void key(int code) throws InterruptedException {
        if (code == LEFT_SOFT || code == RIGHT_SOFT) {
            press(code == LEFT_SOFT ? "SOFT1" : "SOFT2", null);
            return;
        }
        access().keyPressed(code);
        access().keyReleased(code);
        sync();
    }

    public static void keys(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Fires the command with this label on the current screen by pressing and releasing its soft key. */
    public static void command(String label) throws InterruptedException {
        press(null, label);
    }

    /** Presses and releases the device's soft key of this name, or the one that holds the command with this label,
     *  through MicroEmulator's input method: a command fires on the press, and the release, 50 ms later, goes to
     *  the screen shown then, with the key code the device file gives. */
    private static void press(String name, String label) throws InterruptedException {
        for (Object o : DeviceFactory.getDevice().getSoftButtons()) {
            J2SESoftButton b = (J2SESoftButton) o;
            // && binds tighter than ||. For a command the name is null and equals(null) is false,
            // so only the label is matched.
            if (b.getName().equals(name) || b.getCommand() != null && b.getCommand().getLabel().equals(label)) {
                J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
                input.buttonPressed(b, '\0');
                input.buttonReleased(b, '\0');
                // Longer than the 50 ms release delay, so the release has reached its screen
                // before syncing.
                Thread.sleep(100);
                if (MIDletBridge.getMIDletContext(Gamelet.instance) != null) { // not ended by the command
                    sync();
                }
                return;
            }
        }
        throw new AssertionError("no soft key " + (label == null ? name : label));
    }

    /** The text of a Form's items, one line each. */
    public static String formText(Displayable d) {
        StringBuilder sb = new StringBuilder();
        Form f = (Form) d;
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            if (item instanceof StringItem) {
                sb.append(((StringItem) item).getText());
            } else if (item instanceof TextField) {
                sb.append(item.getLabel()).append(((TextField) item).getString());
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Types into the index-th text field of the current Form. */
    public static void type(int index, String text) {
        Form f = (Form) Gamelet.getCurrentScreen();
        int n = 0;
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof TextField) {
                if (n++ == index) {
                    ((TextField) f.get(i)).setString(text);
                    return;
                }
            }
        }
        throw new AssertionError("no text field " + index);
    }

    /** The strings the current screen draws when it is painted now (on the MIDlet's event thread). */
    public static java.util.List<String> painted() throws Exception {
        final java.util.List<String> out = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
        org.microemu.device.j2se.J2SEMutableImage img =
            (org.microemu.device.j2se.J2SEMutableImage) javax.microedition.lcdui.Image.createImage(176, 220);
        java.awt.Graphics2D g2 = ((java.awt.image.BufferedImage) img.getImage()).createGraphics();
        g2.setClip(0, 0, 176, 220);
        final javax.microedition.lcdui.Graphics g = new org.microemu.device.j2se.J2SEDisplayGraphics(g2, img) {
            @Override
            public void drawString(String text, int x, int y, int anchor) {
                out.add(text);
            }
        };
        Display.getDisplay(Gamelet.instance).callSerially(new Runnable() {
            public void run() {
                access().paint(g);
            }
        });
        // The paint was queued first, so sync returns only after it ran and the list is complete.
        sync();
        return out;
    }

    /** Reads a field of the canvas (most are private to it). */
    public static Object field(String name) throws Exception {
        Field f = TableCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Gamelet.core);
    }
}
