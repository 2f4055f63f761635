// HTTP transport: one network thread that posts queued requests (or LOBBY,POLL) and hands each reply line to the canvas.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Connection {

    /** Tag of the request that still awaits its reply (null when none). */
    public String pendingTag;

    private static final long POLL_PERIOD = 1000L;

    private final TableCanvas canvas;
    private final Vector queue = new Vector();
    private Thread thread;
    private boolean loggedOn;   // a session exists: poll
    private boolean suspended;  // polling paused by cancel() until the next send
    private boolean wake;       // poll at once
    private volatile boolean closed;
    private int generation;     // bumped by cancel(): a reply of an older generation is dropped
    private int replyCount;     // bodies delivered so far
    private int disconnectedAt = -1;
    private long nextPoll;

    public Connection(boolean option, TableCanvas canvas) {
        this.canvas = canvas;
    }

    /** End of the logon exchange: clear pending state and poll for pushed events. */
    public synchronized void onLoggedOn() {
        pendingTag = null;
        if (disconnectedAt == replyCount) {
            return; // disconnect() was called for this very reply (login refused)
        }
        loggedOn = true;
        suspended = false;
        start();
        notifyAll();
    }

    public synchronized void onReply() {
        pendingTag = null;
    }

    /** Send or poll now instead of waiting for the next tick. */
    public synchronized void wakeUp() {
        wake = true;
        start();
        notifyAll();
    }

    /** Abandons the request in flight (what is queued still goes out); no polling until the next send. */
    public synchronized void cancel() {
        pendingTag = null;
        generation++;
        suspended = true;
        wake = false;
        notifyAll();
    }

    /** Clears request state after a one-shot reply; polling goes on as before. */
    public synchronized void reset() {
        queue.removeAllElements();
        pendingTag = null;
        generation++;
        notifyAll();
    }

    /** Forgets the logged-on session: no more polling. */
    public synchronized void disconnect() {
        loggedOn = false;
        pendingTag = null;
        disconnectedAt = replyCount;
        notifyAll();
    }

    /** Closes for good: nothing is sent any more. */
    public synchronized void close() {
        closed = true;
        loggedOn = false;
        queue.removeAllElements();
        pendingTag = null;
        generation++;
        thread = null;
        notifyAll();
    }

    /** Stops the network thread (a later send starts a new one). */
    public synchronized void stop() {
        thread = null;
        notifyAll();
    }

    public synchronized void enqueue(Packet packet) {
        if (closed || packet == null) {
            return;
        }
        queue.addElement(packet);
        suspended = false;
        start();
        notifyAll();
    }

    /** Puts the packet first in the queue and wakes the thread. */
    public synchronized void sendNow(Packet packet) {
        if (closed || packet == null) {
            return;
        }
        queue.insertElementAt(packet, 0);
        suspended = false;
        wake = true;
        start();
        notifyAll();
    }

    private void start() {
        if (thread == null && !closed) {
            thread = new Thread(new Runnable() {
                public void run() {
                    loop();
                }
            });
            thread.start();
        }
    }

    private void loop() {
        Thread me = Thread.currentThread();
        while (true) {
            Packet request;
            int gen;
            synchronized (this) {
                while (true) {
                    if (closed || thread != me) {
                        return;
                    }
                    if (queue.size() > 0) {
                        request = (Packet) queue.elementAt(0);
                        queue.removeElementAt(0);
                        pendingTag = request.tag;
                        break;
                    }
                    boolean polling = loggedOn && !suspended;
                    long now = System.currentTimeMillis();
                    if (polling && (wake || now >= nextPoll)) {
                        request = new Packet("polling", 0).setModule("LOBBY").setCommand("POLL");
                        break;
                    }
                    wake = false;
                    try {
                        wait(polling ? nextPoll - now : 0L);
                    } catch (InterruptedException e) {
                    }
                }
                wake = false;
                gen = generation;
            }
            String body;
            try {
                body = exchange(request.toLine());
            } catch (Exception e) {
                body = null; // delivered as an empty packet
            }
            synchronized (this) {
                if (gen != generation || closed || thread != me) {
                    continue; // cancelled while in flight
                }
                replyCount++;
            }
            deliver(request.tag, body);
            synchronized (this) {
                nextPoll = System.currentTimeMillis() + POLL_PERIOD;
            }
        }
    }

    /** Hands every line of the body to the canvas; an empty body or an error gives one empty packet. */
    private void deliver(String tag, String body) {
        boolean any = false;
        if (body != null) {
            int start = 0;
            while (start < body.length() && !closed) {
                int end = body.indexOf('\n', start);
                if (end < 0) {
                    end = body.length();
                }
                String line = body.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                start = end + 1;
                if (line.length() > 0) {
                    any = true;
                    handle(Packet.parse(tag, line));
                }
            }
        }
        if (!any && !closed) {
            handle(Packet.parse(tag, ""));
        }
    }

    private void handle(Packet packet) {
        try {
            canvas.handlePacket(packet);
        } catch (Throwable t) {
        }
    }

    /** One POST; returns the whole UTF-8 body. */
    private String exchange(String line) throws IOException {
        String url = Gamelet.instance == null ? null : Gamelet.instance.getAppProperty("Server-URL");
        if (url == null || url.length() == 0) {
            throw new IOException("no Server-URL");
        }
        String uid = null;
        if (Gamelet.instance.settings != null) {
            uid = Gamelet.instance.settings.userId;
        }
        url = new StringBuffer(url).append(url.indexOf('?') < 0 ? "?uid=" : "&uid=")
                .append(Packet.encode(uid == null ? "" : uid)).toString();
        byte[] data = Packet.utf8(line);
        HttpConnection http = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            http = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            http.setRequestProperty("Content-Length", String.valueOf(data.length));
            out = http.openOutputStream();
            out.write(data);
            out.close();
            out = null;
            int code = http.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException(new StringBuffer("HTTP ").append(String.valueOf(code)).toString());
            }
            in = http.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            try {
                return new String(body.toByteArray(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String(body.toByteArray());
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (http != null) {
                try {
                    http.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
