import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class TableCanvas extends Canvas implements CommandListener,
        Runnable {

    public static boolean globalFlag = false;

    public int baseSize = 22;

    public byte animationPhase = 0;

    public volatile int gameMode = 1;

    public Object lock = new Object();

    public int score = 0;

    public String[] displayLines = null;

    public volatile int busyCount = 0;

    public volatile boolean connected = false;

    public volatile int editField = 0;

    public Vector eventQueue = new Vector(32);

    public int contentWidth = getWidth() - 11;

    // Character widths used for line wrapping, by character class.
    public int wideCharWidth = -1;

    public int otherCharWidth = -1;

    public int lowerCharWidth = -1;

    public int upperCharWidth = -1;

    public int digitCharWidth = -1;

    public int counter = 0;

    private Thread thread;

    public Packet packet = null;

    public Form form = null;

    public int option = 0;

    public Gamelet gamelet = null;

    public Connection connection = new Connection(false, this);

    public Graphics graphics = null;

    public volatile int pendingAction = -1;

    public int offset = 0;

    public volatile int buttonFocus = 0;

    public volatile int selectedIndex = 0;

    public volatile int scrollOffset = 0;

    public volatile int tickCount = 0;

    public int cursor = 0;

    public int cursorRow = 0;

    public int cardsLeft2;

    public volatile int waitCount = 0;

    public Image arrowImage = null;

    public int imageIndex = 0;

    public String[] textLines = null;

    public String title = null;

    public int pageIndex = 0;

    public int pageTotal = 0;

    public int linesPerPage = 0;

    public final void sendHighScore() {
        setState(95);
        int mode = 1;
        switch (gameMode) {
            case 1:
            case 2:
                mode = gameMode;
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
        new Packet("sending.high.score", 8).setType("SERVICE").setCommand("TOPSCORE")
                .setParam(0, String.valueOf(mode)).setParam(1, String.valueOf(score))
                .setParam(2, "11").setParam(3, "1006").setParam(4, gamelet.settings.userId)
                .setParam(5, gamelet.settings.sessionKey).send();
        connection.wakeUp();
    }

    public final void requestNoticeList() {
        new Packet("sending.notice.list", 12).setType("SERVICE").setCommand("NTLIST")
                .setParam(0, "0").setParam(1, gamelet.settings.userId).setParam(2, "1006").setParam(3, "1")
                .setParam(4, "0").setParam(5, "0").setParam(6, Gamelet.vendor).setParam(7, "MOTOA668")
                .setParam(8, "1.0.6").setParam(9, gamelet.settings.sessionKey).send();

        connection.wakeUp();
    }

    public final void requestNoticeInfo() {
        setState(97);
        Notice notice = (Notice) eventQueue.elementAt(busyCount);
        new Packet("sending.notice.info", 6).setType("SERVICE").setCommand("NTINFO").setParam(0,
                "0").setParam(1, notice.id).setParam(2, "0").setParam(3, "1").sendNow();
        connection.wakeUp();
    }

    public final void onNoticeList(Packet packet) {
        int count;
        if ((count = packet.getInt(0)) < 0) {
            setState(0);
            gamelet.showAlert("\u5f02\u5e38",
                    "\u7f51\u7edc\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5!", this);
            return;
        }
        Vector incoming = new Vector();
        for (int index = 0; index < count; index++) {
            incoming.addElement(new Notice()
                    .setId(packet.getString(index * 5 + 1).trim())
                    .setSource(packet.getString(index * 5 + 2).trim())
                    .setTime(packet.getString(index * 5 + 3).trim())
                    .setTitle(packet.getString(index * 5 + 4).trim()).setRead(false));
        }
        eventQueue.removeAllElements();
        loadNotices();
        // Drop incoming notices that are already stored locally.
        for (int index = 0; index < eventQueue.size(); index++) {
            for (int other = 0; other < incoming.size(); other++) {
                Notice fresh = (Notice) incoming.elementAt(other);
                Notice existing = (Notice) eventQueue.elementAt(index);
                if (fresh.id.equals(existing.id)) {
                    incoming.removeElement(incoming.elementAt(other));
                    other--;
                }
            }
        }
        for (int index = 0; index < incoming.size(); index++) {
            eventQueue.insertElementAt(incoming.elementAt(index), 0);
        }
        incoming.removeAllElements();
        eventQueue.setSize(Math.min(eventQueue.size(), 10));
        saveNotices();
        showNoticeList();
    }

    public final void showNoticeList() {
        if (eventQueue.size() == 0) {
            setState(0);
            gamelet.showAlert("\u65e0\u516c\u544a",
                    "\u6682\u65e0\u516c\u544a\u4fe1\u606f\u3002", this);
            return;
        }
        displayLines = new String[eventQueue.size()];
        for (int i = 0; i < displayLines.length; i++) {
            Notice notice = (Notice) eventQueue.elementAt(i);
            String s = notice.title;
            // Estimate how many characters fit on one row from the average character width.
            int averageWidth = stringWidth2(s) * 100 / s.length();
            int maxChars = (getWidth() - arrowImage.getWidth() / 4) * 100 / averageWidth;
            displayLines[i] = s.length() <= maxChars ? s : s.substring(0, maxChars - 3);
            if (notice.read) {
                StringBuffer strbuf = new StringBuffer();
                displayLines[i] = strbuf.append(displayLines[i]).append(
                        s.length() <= maxChars ? "(\u5df2\u8bfb)" : "...(\u5df2\u8bfb)")
                        .toString();
            } else {
                StringBuffer strbuf = new StringBuffer();
                displayLines[i] = strbuf.append(displayLines[i]).append(
                        s.length() <= maxChars ? "(\u672a\u8bfb)" : "...(\u672a\u8bfb)")
                        .toString();
            }
        }
        busyCount = 0;
        connected = false;
        setState(35);
    }

    public final void showNoticeMenu() {
        String ok = "\u66f4\u591a";
        String cancel = "\u9009\u9879";
        if (connected) {
            cancel = "\u786e\u8ba4";
            ok = "\u53d6\u6d88";
        }
        showListPaged("\u516c\u544a", displayLines, busyCount, cancel, ok,
                false, true, true, true);
        if (connected) {
            showDetailMenu();
        }
    }

    public final void showNoticeHeader() {
        title = "\u516c\u544a";
        Notice n = (Notice) eventQueue.elementAt(busyCount);
        String c = "\u6807\u9898: " + n.title;
        String b = "\u6765\u6e90: " + n.source;
        String d = "\u65f6\u95f4: " + n.time;
        showText(new String[] { c, b, d });
        setState(37);
    }

    private void showDetailMenu() {
        drawMenu(new String[] { "\u9605    \u8bfb", "\u5220    \u9664",
                "\u8fd4    \u56de" }, editField);
    }

    public final void onDetailMenuSelected() {
        switch (editField) {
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
        connected = false;
        repaint();
    }

    public final void deleteSelectedNotice() {
        deleteRecord2("notices", ((Notice) eventQueue.elementAt(busyCount)).recordId);
        eventQueue.removeElementAt(busyCount);
        if (busyCount >= eventQueue.size()) {
            busyCount--;
        }
        showNoticeList();
    }

    public final void onNoticeInfo(Packet packet) {
        Notice notice = (Notice) eventQueue.elementAt(busyCount);
        notice.setContent(packet.getString(6));
        showNoticeContent();
    }

    public final void showNoticeContent() {
        title = "\u516c\u544a";
        Notice n = (Notice) eventQueue.elementAt(busyCount);
        String c = "\u6807\u9898: " + n.title;
        String b = "\u6765\u6e90: " + n.source;
        String d = "\u65f6\u95f4: " + n.time;
        showText(new String[] { c, b, d, "\u5185\u5bb9: ", n.content });
        setState(36);
    }

    public final void markSelectedRead() {
        Notice notice = (Notice) eventQueue.elementAt(busyCount);
        notice.setRead(true);
        saveNotices();
        showNoticeList();
    }

    public final void loadNotices() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("notices", true)).getNumRecords() <= 0) {
                return;
            }
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                eventQueue.addElement(Notice.fromBytes(store.getRecord(recordId)).setRecordId(recordId));
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void saveNotices() {
        RecordStore store = null;
        try {
            try {
                RecordStore.deleteRecordStore("notices");
            } catch (Throwable e) {
            }
            // Read notices are moved behind the unread ones.
            Vector readNotices = new Vector(eventQueue.size());
            for (int i = 0; i < eventQueue.size(); i++) {
                Notice notice;
                if ((notice = (Notice) eventQueue.elementAt(i)).read) {
                    eventQueue.removeElementAt(i);
                    i--;
                    readNotices.addElement(notice);
                }
            }
            for (int i = 0; i < readNotices.size(); i++) {
                eventQueue.addElement(readNotices.elementAt(i));
            }
            store = RecordStore.openRecordStore("notices", true);
            for (int i = 0; i < eventQueue.size(); i++) {
                Notice notice = (Notice) eventQueue.elementAt(i);
                byte[] bytes = notice.toBytes();
                notice.setRecordId(store.addRecord(bytes, 0, bytes.length));
            }
            store.closeRecordStore();
        } catch (RecordStoreFullException e) {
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

    public static final void deleteRecord2(String recordName, int recordId) {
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

    public final void showPersonalInfo() {
        Gamelet.loadConfig();
        title = "\u4e2a\u4eba\u4fe1\u606f";
        String[] str = new String[] {
                "\u60a8\u7684ID\uff1a" + gamelet.settings.userId,
                "\u60a8\u7684\u5bc6\u7801\uff1a" + gamelet.settings.password, "",
                "\u8bf7\u4fdd\u7ba1\u597d\u60a8\u7684\u5bc6\u7801\uff0c\u4ee5\u4fbf\u5728\u5176\u4ed6\u4e2a\u6027\u5316\u670d\u52a1\u4e2d\u4f7f\u7528" };

        showText(str);
        setState(5);
    }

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

    public final void showAbout() {
        title = "\u5173\u4e8e\u4fe1\u606f";
        showText(new String[] { "\u7248\u6743\u6240\u6709:", "\u793a\u4f8b\u5de5\u4f5c\u5ba4", "",
                "\u7248 \u672c: 1.0.6", "\u5ba2\u670d\u7535\u8bdd: 0000\uff0d00000000",
                "\u90ae \u7bb1: support@mail.example" });
        setState(7);
    }

    public final void showText(String[] lines) {
        textLines = wrapLines(lines, contentWidth);
        layoutPages();
    }

    private int fontHeight() {
        return graphics.getFont().getHeight();
    }

    public final void layoutPages() {
        int lineHeight = fontHeight();
        // Two line heights are reserved for the title and soft-key bars.
        linesPerPage = (getHeight() - (lineHeight << 1)) / lineHeight;
        pageIndex = 0;
        pageTotal = textLines.length / linesPerPage;
        if (textLines.length % linesPerPage != 0) {
            pageTotal++;
        }
    }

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
            total += countLines(lines[i], width, i == lines.length - 1);
        }
        return total;
    }

    // Splits one string into rows no wider than width; a trailing newline on a
    // line that is not the last one adds an empty row.
    public final String[] wrapLine(String s, int width, boolean isLast) {
        int count;
        String[] result = new String[count = countLines(s, width, isLast)];
        if (count == 1) {
            result[0] = s;
            return result;
        }
        int start = 0;
        int lineWidth = 0;
        int row = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch;
            if ((ch = s.charAt(i)) > '\u0080') {
                lineWidth += wideCharWidth;
            } else if (ch != '\n') {
                if (ch >= 'a' && ch <= 'z') {
                    lineWidth += lowerCharWidth;
                } else if (ch >= 'A' && ch <= 'Z') {
                    lineWidth += upperCharWidth;
                } else if (ch >= '0' && ch <= '9') {
                    lineWidth += digitCharWidth;
                } else {
                    lineWidth += otherCharWidth;
                }
            }
            if (lineWidth >= width || ch == '\n') {
                if (lineWidth > width) {
                    i--;
                }
                if (ch == '\n') {
                    result[row] = s.substring(start, i);
                } else {
                    result[row] = s.substring(start, i + 1);
                }
                if (lineWidth == width && i < s.length() - 2 && s.charAt(i + 1) == '\n') {
                    i++;
                }
                row++;
                lineWidth = 0;
                start = i + 1;
            }
        }
        if (lineWidth > 0) {
            result[row++] = s.substring(start);
        }
        if (!isLast && s.charAt(s.length() - 1) == '\n') {
            result[row] = "";
        }
        return result;
    }

    public final int countTextLines(String s, int width) {
        return countLines(s, width, true);
    }

}
