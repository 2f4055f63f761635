import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public final class NoticeCanvas
        extends Canvas
        implements CommandListener {
    private Gamelet gamelet;
    private volatile boolean cancelled = false;
    private int[][] gradientColors = {{0, 200, 255}, {92, 231, 255}, {140, 237, 255}, {178, 245, 255}, {217, 255, 255},
            {240, 255, 255}, {255, 255, 255}};
    private int scrollY = 20;
    private Font bodyFont;
    private Font titleFont;
    private Font currentFont;
    private final int[] lineColor = {250, 200, 200};
    private final int[] titleColor = {250, 200, 200};
    private final int[] textColor = {185, 255, 180};
    public String message = "";
    private int baseY = 0;
    private byte mode = 1;
    public Packet data;
    public String kind = "";
    public byte actionCode = 0;
    public byte subType = 0;
    public String tag = "";
    public String sourceId = "";
    public String targetId = "";
    public int answer = 0;
    public Command okCommand = new Command("確定", Command.OK, 1);
    public Command exitCommand = new Command("退出", Command.CANCEL, 2);
    private byte paintState;
    private int contentHeight;
    private int marginLeft;
    private int marginRight;
    private int padding;
    private int bottomMargin;
    private int offsetX;
    private int offsetY;
    private boolean hasUrl;
    private String url;
    public Timer timer;
    public int cursorX;
    public int cursorY;

    public NoticeCanvas(Gamelet gamelet, Packet packet) {
        new Command("同意", Command.OK, 1);
        new Command("拒絕", Command.CANCEL, 2);
        this.paintState = 0;
        this.contentHeight = 15;
        this.marginLeft = 5;
        this.marginRight = 20;
        this.padding = 5;
        this.bottomMargin = 20;
        this.offsetX = 0;
        this.offsetY = 15;
        this.hasUrl = false;
        this.url = null;

        this.timer = null;
        this.cursorX = 0;
        this.cursorY = 0;
        this.gamelet = gamelet;
        this.data = packet;
        if (packet == null) {
            returnToGame();
            return;
        }
        String messageKind = packet.getString(2);
        if (
                ((!messageKind.equals("1")) && (!messageKind.equals("2")))) {
            returnToGame();
            return;
        }
        Display.getDisplay(this.gamelet).setCurrent(this);
        initLayout();
        reloadData();
    }

    private void setPaintState(byte state) {
        this.paintState = state;
        repaint();
    }

    public final void initLayout() {
        this.bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.currentFont = this.bodyFont;
        this.baseY = (getHeight() - 10);
        this.contentHeight = 0;
        this.padding = 5;
        this.marginLeft = 5;
        this.marginRight = (5 + this.currentFont.stringWidth("一二三四五六七八九零") / 10);
        this.offsetX = 5;
        this.offsetY = (this.titleFont.getHeight() + this.padding * 2);
    }

    public final void reloadData() {
        loadMessage(this.data);
    }

    public final void showMainPage() {
        setFullScreenMode(true);
        if ((this.url != null) && (this.hasUrl)) {
            this.mode = 2;
            setPaintState((byte) 2);
            scheduleTask(1);
        } else {
            this.mode = 1;
            setPaintState((byte) 1);
            scheduleTask(1);
            scheduleTask(2);
        }
        this.currentFont = this.bodyFont;
        this.contentHeight = measureTextHeight(this.message, this.currentFont);
    }

    public final void showConfirmPage() {
        setFullScreenMode(true);
        this.mode = 2;
        this.currentFont = this.bodyFont;
        this.contentHeight = measureTextHeight(this.message, this.currentFont);
        setPaintState((byte) 2);
    }

    public final void loadMessage(Packet packet) {
        this.message = packet.getString(5);

        this.actionCode = ((byte) packet.getInt(6));
        this.kind = packet.getString(2);
        this.subType = Byte.parseByte(packet.getString(3));
        this.tag = packet.getString(4);
        this.sourceId = packet.getString(0);
        this.targetId = packet.getString(1);
        // A link is embedded in the message as ",http...,"
        int i = this.message.indexOf(",http");
        int j = this.message.indexOf(",", i + 1);
        if ((i >= 0) && (j > 0) && (j > i)) {
            this.hasUrl = true;
            this.url = this.message.substring(i + 1, j);
        }
        if (this.kind.equals("1")) {
            showMainPage();
        } else if (this.kind.equals("2")) {
            showConfirmPage();
        } else {
            showMainPage();
        }
        repaint();
    }

    public final void showLinkForm(String link) {
        Form form = new Form("系統消息");
        form.append("感謝您對藍海娛樂城的支持,是否瀏覽下列網站:");
        form.append("\n");
        form.append(link);
        form.addCommand(this.okCommand);
        form.addCommand(this.exitCommand);
        Display.getDisplay(this.gamelet).setCurrent(form);
        form.setCommandListener(new CommandListener() {
            private final NoticeCanvas owner = NoticeCanvas.this;

            public final void commandAction(Command command, Displayable displayable) {
                if (command == this.owner.okCommand) {
                    this.owner.scheduleTask(4);
                }
                this.owner.returnToGame();
            }
        });
    }

    private int measureTextHeight(String text, Font font) {
        int maxWidth = getWidth() - this.marginLeft - this.marginRight;
        int height = font.getHeight();
        int lineWidth = 0;
        for (int m = 0; m < text.length(); m++) {
            if (lineWidth + font.charWidth(text.charAt(m)) > maxWidth) {
                height += font.getHeight();
                lineWidth = 0;
                m--;
            } else {
                lineWidth += font.charWidth(text.charAt(m));
            }
        }
        return height;
    }

    public final void cancelTimer() {
        this.cancelled = true;
        try {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
        } catch (Exception ignored) {
        }
    }

    // Step 1 closes the notice, step 2 advances the scrolling text; other steps do nothing.
    public final void scheduleTask(int step) {
        if (this.timer == null) {
            this.timer = new Timer();
        }
        if (step == 2) {
            this.timer.schedule(new TimerTask() {
                public byte step;
                private final NoticeCanvas owner;

                {
                    this.owner = NoticeCanvas.this;
                    this.step = 2;
                }

                public final void run() {
                    if (this.step == 1) {
                        if (!NoticeCanvas.isCancelled(this.owner)) {
                            if (this.owner.kind.equals("2")) {
                                this.owner.answer = 2;
                            }
                            if (
                                    (this.owner.kind.equals("1")) && (NoticeCanvas.getUrl(this.owner) != null) &&
                                            (NoticeCanvas.hasUrl(this.owner))) {
                                this.owner.showLinkForm(NoticeCanvas.getUrl(this.owner));
                                return;
                            }
                            this.owner.returnToGame();
                        }
                    } else if (this.step == 2) {
                        NoticeCanvas.advanceScrollY(this.owner);
                        this.owner.repaint();
                    }
                }
            }, 300L, 300L);
        } else if (step == 1) {
            this.timer.schedule(new TimerTask() {
                public byte step;
                private final NoticeCanvas owner;

                {
                    this.owner = NoticeCanvas.this;
                    this.step = 1;
                }

                public final void run() {
                    if (this.step == 1) {
                        if (!NoticeCanvas.isCancelled(this.owner)) {
                            if (this.owner.kind.equals("2")) {
                                this.owner.answer = 2;
                            }
                            if (
                                    (this.owner.kind.equals("1")) && (NoticeCanvas.getUrl(this.owner) != null) &&
                                            (NoticeCanvas.hasUrl(this.owner))) {
                                this.owner.showLinkForm(NoticeCanvas.getUrl(this.owner));
                                return;
                            }
                            this.owner.returnToGame();
                        }
                    } else if (this.step == 2) {
                        NoticeCanvas.advanceScrollY(this.owner);
                        this.owner.repaint();
                    }
                }
            }, 60000L);
        } else if (step == 3) {
            this.timer.schedule(new TimerTask() {
                public byte step;
                private final NoticeCanvas owner;

                {
                    this.owner = NoticeCanvas.this;
                    this.step = 3;
                }

                public final void run() {
                    if (this.step == 1) {
                        if (!NoticeCanvas.isCancelled(this.owner)) {
                            if (this.owner.kind.equals("2")) {
                                this.owner.answer = 2;
                            }
                            if (
                                    (this.owner.kind.equals("1")) && (NoticeCanvas.getUrl(this.owner) != null) &&
                                            (NoticeCanvas.hasUrl(this.owner))) {
                                this.owner.showLinkForm(NoticeCanvas.getUrl(this.owner));
                                return;
                            }
                            this.owner.returnToGame();
                        }
                    } else if (this.step == 2) {
                        NoticeCanvas.advanceScrollY(this.owner);
                        this.owner.repaint();
                    }
                }
            }, 15000L);
        } else if (step == 4) {
            this.timer.schedule(new TimerTask() {
                public byte step;
                private final NoticeCanvas owner;

                {
                    this.owner = NoticeCanvas.this;
                    this.step = 4;
                }

                public final void run() {
                    if (this.step == 1) {
                        if (!NoticeCanvas.isCancelled(this.owner)) {
                            if (this.owner.kind.equals("2")) {
                                this.owner.answer = 2;
                            }
                            if (
                                    (this.owner.kind.equals("1")) && (NoticeCanvas.getUrl(this.owner) != null) &&
                                            (NoticeCanvas.hasUrl(this.owner))) {
                                this.owner.showLinkForm(NoticeCanvas.getUrl(this.owner));
                                return;
                            }
                            this.owner.returnToGame();
                        }
                    } else if (this.step == 2) {
                        NoticeCanvas.advanceScrollY(this.owner);
                        this.owner.repaint();
                    }
                }
            }, 500L);
        } else if (step == 5) {
            this.timer.schedule(new TimerTask() {
                public byte step;
                private final NoticeCanvas owner;

                {
                    this.owner = NoticeCanvas.this;
                    this.step = 5;
                }

                public final void run() {
                    if (this.step == 1) {
                        if (!NoticeCanvas.isCancelled(this.owner)) {
                            if (this.owner.kind.equals("2")) {
                                this.owner.answer = 2;
                            }
                            if (
                                    (this.owner.kind.equals("1")) && (NoticeCanvas.getUrl(this.owner) != null) &&
                                            (NoticeCanvas.hasUrl(this.owner))) {
                                this.owner.showLinkForm(NoticeCanvas.getUrl(this.owner));
                                return;
                            }
                            this.owner.returnToGame();
                        }
                    } else if (this.step == 2) {
                        NoticeCanvas.advanceScrollY(this.owner);
                        this.owner.repaint();
                    }
                }
            }, 500L);
        }
    }

    public final int getWidth() {
        if (Gamelet.core != null) {
            return Gamelet.core.getWidth();
        }
        return super.getWidth();
    }

    public final int getHeight() {
        if (Gamelet.core != null) {
            return Gamelet.core.getHeight();
        }
        return super.getHeight();
    }

    private void paintBackground(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        if (this.kind.equals("1")) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(
                    255 - this.gradientColors[0][0], 255 - this.gradientColors[0][1],
                    255 - this.gradientColors[0][2]);
            g.fillRect(0, 0, getWidth(), 30);
            for (int i = 1; i < this.gradientColors.length; i++) {
                g.setColor(
                        255 - this.gradientColors[i][0], 255 - this.gradientColors[i][1],
                        255 - this.gradientColors[i][2]);
                g.fillRect(0, 30 + (i - 1) * 10, getWidth(), 10);
            }
        } else if (this.kind.equals("2")) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(
                    255 - this.gradientColors[0][0], 255 - this.gradientColors[0][1],
                    255 - this.gradientColors[0][2]);
            g.fillRect(0, 0, getWidth(), 30);
            for (int i = 1; i < this.gradientColors.length; i++) {
                g.setColor(
                        255 - this.gradientColors[i][0], 255 - this.gradientColors[i][1],
                        255 - this.gradientColors[i][2]);
                g.fillRect(0, 30 + (i - 1) * 10, getWidth(), 10);
            }
        }
    }

    private void drawTickerText(Graphics g, String text) {
        if ((text == null) || (text.length() <= 0)) {
            return;
        }
        g.setColor(this.textColor[0], this.textColor[1], this.textColor[2]);
        this.currentFont = this.bodyFont;
        this.cursorX = this.marginLeft;
        this.cursorY = this.baseY - this.scrollY * 3;
        for (int i = 0; i < text.length(); i++) {
            g.drawChar(text.charAt(i), this.cursorX, this.cursorY, Graphics.TOP | Graphics.LEFT);
            int charWidth = this.currentFont.charWidth(text.charAt(i));
            if (charWidth > getWidth() - this.marginRight - this.cursorX) {
                this.cursorY += (this.currentFont.getHeight() + 2);
                this.cursorX = this.marginLeft;
            } else {
                this.cursorX += charWidth;
            }
            // Restart the scroll once the last character has left the screen
            if ((i == text.length() - 1) && (this.cursorY < 0 - this.currentFont.getHeight() - 10)) {
                this.scrollY = 0;
            }
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    private void drawMessagePage(Graphics g, String text) {
        if ((text == null) || (text.length() <= 0)) {
            return;
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        drawTitleBar(g);
        if (
                getHeight() - this.titleFont.getHeight() - this.padding * 3 -
                        this.offsetY - this.bottomMargin < this.contentHeight + this.currentFont.getHeight()) {
            drawDownArrow(g);
        }
        if (this.offsetY < this.titleFont.getHeight() + this.padding * 2) {
            drawUpArrow(g);
        }
        this.currentFont = this.bodyFont;
        g.setFont(this.currentFont);
        int y = 0;
        int x = this.marginLeft;
        g.setColor(this.textColor[0], this.textColor[1], this.textColor[2]);
        g.setClip(0, this.titleFont.getHeight() + this.padding * 2, getWidth(), getHeight() - this.titleFont.getHeight() - this.padding * 2 - this.bottomMargin);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(this.offsetX, this.offsetY);
        for (int k = 0; k < text.length(); k++) {
            if (x > getWidth() - this.marginRight) {
                x = this.marginLeft;
                y += this.currentFont.getHeight();
            }
            g.drawChar(text.charAt(k), x, y, Graphics.TOP | Graphics.LEFT);
            x += this.currentFont.charWidth(text.charAt(k));
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
    }

    private void drawTitleBar(Graphics g) {
        g.setColor(this.titleColor[0], this.titleColor[1], this.titleColor[2]);
        g.setFont(this.titleFont);
        this.currentFont = this.titleFont;
        g.drawString("系統消息", getWidth() - this.currentFont.stringWidth("系統消息") >> 1, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(this.lineColor[0], this.lineColor[1], this.lineColor[2]);
        g.drawLine(
                this.marginLeft, this.currentFont.getHeight() + this.padding,
                getWidth() - this.marginLeft, this.currentFont.getHeight() + this.padding);
        g.drawLine(
                this.marginLeft, getHeight() - this.bottomMargin, getWidth() - this.marginLeft,
                getHeight() - this.bottomMargin);
    }

    private void drawUpArrow(Graphics g) {
        int x = getWidth() - 10 - 5;
        int y = this.titleFont.getHeight() - 2;
        g.setColor(this.titleColor[0], this.titleColor[1], this.titleColor[2]);
        g.drawLine(x, y, x + 5, y - 10);
        g.drawLine(x + 5, y - 10, x + 10, y);
        g.drawLine(x, y, x + 10, y);
    }

    private void drawDownArrow(Graphics g) {
        int x = getWidth() - 10 - 4 - 5;
        int y = this.titleFont.getHeight() - 2;
        g.setColor(this.titleColor[0], this.titleColor[1], this.titleColor[2]);
        g.drawLine(x, y, x - 5, y - 10);
        g.drawLine(x, y, x + 5, y - 10);
        g.drawLine(x - 5, y - 10, x + 5, y - 10);
    }

    public final void paint(Graphics g) {
        if ((this.data == null) || (this.message == null)) {
            return;
        }
        paintBackground(g);
        switch (this.paintState) {
            case 0:
                return;
            case 1:
            case 2:
                Gamelet.core.graphics = g;
                if (this.mode == 1) {
                    drawTickerText(g, this.message);
                    if (this.kind.equals("1")) {
                        setSoftKeys("确定", null);
                    } else if (this.kind.equals("2")) {
                        setSoftKeys("确定", null);
                        setSoftKeys("确定", "拒绝");
                    }
                } else if (this.mode == 2) {
                    drawMessagePage(g, this.message);
                    if (this.kind.equals("1")) {
                        setSoftKeys("确定", null);
                        if ((this.url != null) && (this.hasUrl)) {
                            setSoftKeys("返回", null);
                        }
                    } else if (this.kind.equals("2")) {
                        setSoftKeys("确定", null);
                        setSoftKeys("确定", "拒绝");
                    }
                }
                break;
        }
    }

    private void setSoftKeys(String left, String right) {
        Gamelet.core.drawTwoKeyBar(left, right);
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode);
    }

    public final void handleKey(int keyCode) {
        int gameAction = 99999;
        try {
            if ((Math.abs(keyCode) != Gamelet.core.leftSoftKey) && (Math.abs(keyCode) != Gamelet.core.rightSoftKey)) {
                gameAction = getGameAction(keyCode);
            }
        } catch (Exception ignored) {
        }
        int key = Math.abs(keyCode);
        Gamelet.core.leftSoftKey = Math.abs(Gamelet.core.leftSoftKey);
        Gamelet.core.rightSoftKey = Math.abs(Gamelet.core.rightSoftKey);
        // Left soft key, '1' or '*' accepts; right soft key, '3' or '#' declines
        if (
                (Math.abs(key) == Math.abs(Gamelet.core.leftSoftKey)) ||
                        (key == Canvas.KEY_NUM1) ||
                        (key == '*')) {
            if (this.kind.equals("1")) {
                if ((this.url != null) && (this.hasUrl)) {
                    showLinkForm(this.url);
                } else {
                    returnToGame();
                }
            } else if (this.kind.equals("2")) {
                this.answer = 1;
                if ((this.url != null) && (this.hasUrl)) {
                    showLinkForm(this.url);
                } else {
                    returnToGame();
                }
            }
        } else if (
                (Math.abs(key) == Math.abs(Gamelet.core.rightSoftKey)) ||
                        (key == Canvas.KEY_NUM3) ||
                        (key == '#')) {
            if (this.kind.equals("1")) {
                if ((this.url != null) && (this.hasUrl)) {
                    showLinkForm(this.url);
                }
            } else if (this.kind.equals("2")) {
                this.answer = 2;
                if ((this.url != null) && (this.hasUrl)) {
                    showLinkForm(this.url);
                } else {
                    returnToGame();
                }
            }
        }
        switch (gameAction) {
            case Canvas.UP:
                if (this.mode == 1) {
                    this.scrollY -= 3;
                } else if (this.mode == 2) {
                    this.offsetY += 5;
                    if (this.offsetY > this.titleFont.getHeight() + this.padding * 2) {
                        this.offsetY = (this.titleFont.getHeight() + this.padding * 2);
                    }
                }
                break;
            case Canvas.DOWN:
                if (this.mode == 1) {
                    this.scrollY += 3;
                } else if (this.mode == 2) {
                    if (
                            getHeight() - this.titleFont.getHeight() - this.padding * 2 -
                                    this.bottomMargin - this.offsetY < this.contentHeight + 2 *
                                    this.currentFont.getHeight()) {
                        this.offsetY -= 10;
                    }
                }
                break;
        }
        repaint();
    }

    public final void returnToGame() {
        cancelTimer();
        TableCanvas.busy = false;
        if (this.kind.equals("2")) {
            Gamelet.core.applyCtrlAction(this.actionCode);
            sendControl(this.answer);
        }
        Display.getDisplay(this.gamelet).setCurrent(Gamelet.core);
    }

    public final void sendControl(int result) {
        new Packet("sending.control", 11).setModule("LOBBY").setCommand("CTRL").setParam(0, this.sourceId).setParam(1, this.targetId)
                .setParam(2, this.kind).setParam(3, String.valueOf(this.subType)).setParam(4, this.tag).setParam(5, "")
                .setParam(6, String.valueOf(this.actionCode)).setParam(7, String.valueOf(result)).setParam(8, "1").send();
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    public static final boolean isCancelled(NoticeCanvas canvas) {
        return canvas.cancelled;
    }

    public static final String getUrl(NoticeCanvas canvas) {
        return canvas.url;
    }

    public static final boolean hasUrl(NoticeCanvas canvas) {
        return canvas.hasUrl;
    }

    public static final int advanceScrollY(NoticeCanvas canvas) {
        return canvas.scrollY++;
    }
}
