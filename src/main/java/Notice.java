// A bulletin-board notice, stored in the RMS record store "notices".
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds one notice's text fields and read flag, with chained setters for building it, and converts
 * it to and from a byte record. toBytes writes the five strings with writeUTF and then the flag,
 * and fromBytes reads them back in that same order, so the two must change together. recordId is
 * not encoded, so the caller sets it after decoding.
 */
public class Notice {

    public String id = "";
    public String source = "";
    public String time = "";
    public String title = "";
    public String content = "";
    public boolean read;
    public int recordId;

    public Notice setId(String id) {
        this.id = id;
        return this;
    }

    public Notice setSource(String source) {
        this.source = source;
        return this;
    }

    public Notice setTime(String time) {
        this.time = time;
        return this;
    }

    public Notice setTitle(String title) {
        this.title = title;
        return this;
    }

    public Notice setRead(boolean read) {
        this.read = read;
        return this;
    }

    public Notice setRecordId(int recordId) {
        this.recordId = recordId;
        return this;
    }

    /**
     * Returns void, unlike the other setters, so it cannot end a chain.
     */
    public void setContent(String content) {
        this.content = content;
    }

    /** Decodes a record written by toBytes (fields that cannot be read stay ""). */
    public static Notice fromBytes(byte[] data) {
        Notice notice = new Notice();
        // Null data gives all fields "" and read false.
        if (data == null) {
            return notice;
        }
        // A truncated record keeps the fields read before the failure; if only id and source
        // decode, the rest stay "" and read stays false.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            notice.id = in.readUTF();
            notice.source = in.readUTF();
            notice.time = in.readUTF();
            notice.title = in.readUTF();
            notice.content = in.readUTF();
            notice.read = in.readBoolean();
            in.close();
        } catch (IOException e) {
        }
        return notice;
    }

    /** Encodes id, source, time, title, content and read. */
    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            // Null fields are written as "" because writeUTF cannot take null.
            out.writeUTF(id == null ? "" : id);
            out.writeUTF(source == null ? "" : source);
            out.writeUTF(time == null ? "" : time);
            out.writeUTF(title == null ? "" : title);
            // A string over 65535 encoded bytes makes writeUTF throw; the catch swallows it, so
            // the array holds only the fields before it.
            out.writeUTF(content == null ? "" : content);
            out.writeBoolean(read);
            out.close();
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }
}
