/*
 * Exercises Connection and Packet end to end against a local com.sun HttpServer. serveAndLogin
 * starts a fresh server that records each request body and raw query, starts the game with JAD
 * properties pointing at it, and steps through the logon screens until the prompt form shows. The
 * tests then check the busy prompt and its single exit command, and what went over the wire. The
 * @After method stops the game and server and clears the record store that serveAndLogin used.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

/** The transport's error paths (服务器繁忙) and what Connection puts on the wire. */
public class ConnectionTest {
    Gamelet game;
    HttpServer http;
    /**
     * Record store id to clear after the test; null until serveAndLogin runs.
     */
    String store;
    /**
     * Filled on the server's thread, so every access goes through a lock on bodies.
     */
    final List<String> bodies = new ArrayList<>(), queries = new ArrayList<>();

    @After
    public void end() throws Exception {
        GameDriver.stop(game);
        if (http != null) {
            http.stop(0);
        }
        if (store != null) {
            GameDriver.clearStore(store);
        }
    }

    /** A throwaway server: the n-th request gets replies[n-1] (the last one repeats); then the client logs in. */
    private void serveAndLogin(String id, String... replies) throws Exception {
        // A second call within one test (conn2) must start from a stopped game and server, or the
        // old client would keep polling the old port.
        GameDriver.stop(game);
        if (http != null) {
            http.stop(0);
        }
        bodies.clear();
        queries.clear();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            int n;
            // Adding and counting under one lock makes n this request's 1-based position even when
            // requests overlap.
            synchronized (bodies) {
                bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                queries.add(ex.getRequestURI().getRawQuery());
                n = bodies.size();
            }
            // The last reply repeats: with five replies, requests 5 to 8 all get replies[4], the
            // empty body.
            byte[] b = replies[Math.min(n, replies.length) - 1].getBytes(StandardCharsets.UTF_8);
            // For HttpExchange, -1 means no body at all, while 0 would mean a chunked body of any
            // length.
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/x";
        GameDriver.clearStore(id);
        store = id;
        game = GameDriver.start(id, "Server-URL: " + url, "User-UID: 10001", "User-PWD: x9");
        assertEquals("the later JAD line wins", url, game.getAppProperty("Server-URL"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.waitState(38);
        GameDriver.waitScreen(Form.class);
        GameDriver.command("确定");
        GameDriver.waitFor(() -> Gamelet.getCurrentScreen() == game.promptForm, 15000);
    }

    private void assertBusyPromptWithOnlyExit() {
        assertTrue(LobbyJobsTest.labels(game.promptForm).contains("服务器繁忙"));
        Vector v = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI();
        assertEquals(1, v.size());
        assertEquals("退出", ((CommandUI) v.elementAt(0)).getCommand().getLabel());
    }

    @Test
    public void emptyRepliesFourInARowOrError0GiveBusyPromptWithOnlyExit() throws Exception {
        // LOGON and 2 polls empty, a NOP breaks the run, then 4 empty polls: the prompt comes with the 8th reply
        serveAndLogin("conn1", "", "", "", "LOBBY,NOP", "");
        assertBusyPromptWithOnlyExit();
        // 1.5 s is longer than the 1000 ms poll period, so a poll after the prompt would show up
        // as a ninth body.
        Thread.sleep(1500);
        assertEquals("requests until the prompt, none after", 8, bodies.size());
        Packet logon = Packet.parse("t", bodies.get(0));
        assertEquals("LOGON", logon.command);
        assertEquals("8,10001,x9", logon.getString(0) + "," + logon.getString(1) + "," + logon.getString(2));
        assertEquals("uid=10001", queries.get(0));
        assertEquals("LOBBY,POLL", bodies.get(1));

        serveAndLogin("conn2", "error,0");
        assertBusyPromptWithOnlyExit();
        assertEquals(1, bodies.size());
    }

    @Test
    public void packetRoundTripKeepsFreeTextAndEmptyParams() {
        String text = "雀友, 100% a+b";
        Packet p = new Packet("t", 4).setModule("MJ").setCommand("CHAT").setParam(1, Packet.encode(text));
        String line = p.toLine();
        // The empty param 0 gives ",," after CHAT, the empty params 2 and 3 give the trailing
        // ",,", and the comma inside the text is percent-encoded so it cannot split a field.
        assertTrue(line, line.startsWith("MJ,CHAT,,%E9%9B%80") && line.endsWith(",,"));
        Packet q = Packet.parse("t", line);
        assertEquals("CHAT", q.command);
        assertEquals(text, q.getString(1));
        assertEquals("", q.getString(3));
    }
}
