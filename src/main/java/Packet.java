// A protocol message: builds a request line for the server and holds a parsed reply line.
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class Packet {

    /** Local label of the request; for a received packet, the tag of the request it answered. */
    public String tag;

    /** Command name (LOGON, ACK, PRESSCARD ...). */
    public String command = "";

    /** The raw received line ("" for an empty reply, and for outgoing packets). */
    public String rawData = "";

    private String module = "";

    private String[] params;

    public Packet(String tag, int paramCount) {
        this.tag = tag == null ? "" : tag;
        this.params = new String[paramCount < 0 ? 0 : paramCount];
        for (int i = 0; i < this.params.length; i++) {
            this.params[i] = "";
        }
    }

    public Packet setModule(String module) {
        this.module = module == null ? "" : module;
        return this;
    }

    public Packet setCommand(String command) {
        this.command = command == null ? "" : command;
        return this;
    }

    public Packet setParam(int index, String value) {
        params[index] = value == null ? "" : value;
        return this;
    }

    /** Queues the packet on the connection. */
    public void send() {
        if (Gamelet.core != null && Gamelet.core.connection != null) {
            Gamelet.core.connection.enqueue(this);
        }
    }

    /** Puts the packet at the head of the queue and sends it at once. */
    public void sendImmediately() {
        if (Gamelet.core != null && Gamelet.core.connection != null) {
            Gamelet.core.connection.sendNow(this);
        }
    }

    /** The request line: MODULE,COMMAND,p0,...,p(n-1). */
    public String toLine() {
        StringBuffer sb = new StringBuffer();
        sb.append(module).append(',').append(command);
        for (int i = 0; i < params.length; i++) {
            sb.append(',').append(params[i]);
        }
        return sb.toString();
    }

    public String getString(int index) {
        if (index < 0 || index >= params.length || params[index] == null) {
            return "";
        }
        return params[index];
    }

    /** Param as an int, -1 when absent or not a number. */
    public int getInt(int index) {
        String s = getString(index).trim();
        if (s.length() == 0) {
            return -1;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Signed param (a leading '+' is allowed), 0 when absent or bad. */
    public int getValue(int index) {
        String s = getString(index).trim();
        if (s.startsWith("+")) {
            s = s.substring(1);
        }
        if (s.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Percent-encodes the UTF-8 bytes of s: all but [A-Za-z0-9] and -_.* become %XX. */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        byte[] bytes = utf8(s);
        StringBuffer sb = new StringBuffer(bytes.length);
        String hex = "0123456789ABCDEF";
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else {
                sb.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 15));
            }
        }
        return sb.toString();
    }

    /** Parses one response line; TOPSCORERE gives a Dialog. */
    public static Packet parse(String tag, String line) {
        if (line == null) {
            line = "";
        }
        Vector fields = new Vector();
        if (line.length() > 0) {
            int start = 0;
            while (true) {
                int comma = line.indexOf(',', start);
                if (comma < 0) {
                    fields.addElement(decode(line.substring(start)));
                    break;
                }
                fields.addElement(decode(line.substring(start, comma)));
                start = comma + 1;
            }
        }
        String module = fields.size() > 0 ? (String) fields.elementAt(0) : "";
        String command = fields.size() > 1 ? (String) fields.elementAt(1) : "";
        int count = fields.size() > 2 ? fields.size() - 2 : 0;
        Packet packet = "TOPSCORERE".equals(command) ? new Dialog(tag, count) : new Packet(tag, count);
        packet.setModule(module).setCommand(command);
        for (int i = 0; i < count; i++) {
            packet.params[i] = (String) fields.elementAt(i + 2);
        }
        packet.rawData = line;
        return packet;
    }

    private static String decode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        int i = 0;
        while (i < s.length()) {
            int hi;
            int lo;
            if (s.charAt(i) == '%' && i + 2 < s.length()
                    && (hi = Character.digit(s.charAt(i + 1), 16)) >= 0
                    && (lo = Character.digit(s.charAt(i + 2), 16)) >= 0) {
                out.write((hi << 4) | lo);
                i += 3;
            } else {
                // copy the plain text up to the next '%' as UTF-8
                int next = s.indexOf('%', i + 1);
                if (next < 0) {
                    next = s.length();
                }
                byte[] b = utf8(s.substring(i, next));
                out.write(b, 0, b.length);
                i = next;
            }
        }
        try {
            return new String(out.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(out.toByteArray());
        }
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }
}
