import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TableCanvas extends Canvas implements CommandListener, Runnable {

  public static boolean globalFlag = false;

  /** 单张牌的宽度 */
  public int cardSpacingX = 9;

  /** 单张牌的高度 */
  public int cardHeight = 16;

  public int largeCardWidth = 22;

  public int largeCardHeight = 21;

  public byte mode = 0;

  public int arrowOffset = 21;

  public volatile String[] textLines = null;

  public volatile int rankType = 1;

  public int tickCount = 0;

  public int contentWidth = getWidth() - 11;

  public int selectedIndex = -1;

  public int focusIndex = -1;

  public int markIndex = -1;

  public int lastIndex = -1;

  public int targetIndex = -1;

  public Entry currentEntry = null;

  public static volatile boolean busy = false;

  /** 通道主体对象 */
  public Gamelet gamelet = null;

  public Graphics graphics = null;

  public int cardsLeft2;

  public byte[] dataB = null;

  private volatile boolean flagA = false;
  private volatile boolean flagB = false;
  private volatile boolean chiPending = false;
  private volatile boolean flagD = false;
  private volatile boolean flagE = false;
  private volatile boolean flagF = false;
  private volatile boolean flagG = false;
  private volatile boolean flagH = false;
  private volatile boolean flagI = false;

  private int bidValue;

  private int elapsed = 0;

  public Image backgroundImage = null;
  public Image cardImage = null;
  public Image actionImage = null;
  public Image functionImage = null;
  public Image headImage = null;

  private String hostName;
  private String lastLine2;
  private String address;
  private String infoLine2;
  private String headerText;
  private String headerCaption;
  private String bottomText;
  private String bottomCaption;
  private String labelA;
  private String labelB;
  private String eastText;
  private int dataIndexA;
  private int dataIndexB;
  private int anchor;
  private String extraA;
  private String extraB;
  private String eastLabel;

  public int boxStart = 0;
  public String lastMessage = null;
  public String lastReply = null;
  public byte[] bytesA = null;
  public byte[] bytesB = null;
  public byte jokerCard = 0;
  public String currentText = null;
  public String[][] rows = null;
  public byte levelCode = 0;
  public byte pageCount = 0;
  public byte kindCode = 0;
  public String chatText = null;
  public String[] seatNames = {"本家", "下家", "对家", "上家"};
  public Player2[] players = null;
  public String[] displayLines = null;
  public String title = null;
  public int lineOffset = 0;
  public Font font = null;

  private void drawHud() {
    if (dataB != null && dataB.length > 0) {
      String cnt = new StringBuffer(3).append("花X")
          .append(String.valueOf(dataB.length)).toString();
      drawText(cnt, getWidth() - stringWidth2(cnt),
               getHeight() - arrowOffset - cardHeight -
               graphics.getFont().getHeight() - 2, Graphics.TOP | Graphics.LEFT,
               0xff0000);
    }
    int yy = getHeight() - arrowOffset - cardHeight -
        graphics.getFont().getHeight() - 5;
    drawText(String.valueOf(cardsLeft2), 2, yy, Graphics.TOP | Graphics.LEFT,
             0xffffff);
    if (elapsed > 0) {
      String time = new StringBuffer(8).append("- ")
          .append(String.valueOf(20 - elapsed)).append(" -").toString();
      fillBox(0, yy, stringWidth2(time), graphics.getFont().getHeight(), 0x00ff00);
      drawText(time, 0, yy, Graphics.TOP | Graphics.LEFT, 0);
    }
  }

  /**
   * 绘制底部功能图标和指定座位的动作图标。
   */
  public final void drawSeats2() {
    int w = functionImage.getWidth() >> 2;
    int h = functionImage.getHeight() >> 1;
    int FULL_SCREEN_X = (getWidth() - functionImage.getWidth()) >> 1;
    int FULL_SCREEN_Y = getHeight() - (functionImage.getHeight() >> 1);
    int[] xs = {
        FULL_SCREEN_X, FULL_SCREEN_X + w,
        FULL_SCREEN_X + 2 * w, FULL_SCREEN_X + 3 * w
    };
    int[] xv = {0, -w, -2 * w, -3 * w};
    int[] yns = {-h, -h, -h, -h};
    if (flagH || flagG || flagF) {
      yns[0] = 0;
    }
    if (flagA) {
      yns[1] = 0;
    }
    if (flagD || flagB || chiPending) {
      yns[2] = 0;
    }
    if (flagI || flagE) {
      yns[3] = 0;
    }
    graphics.setClip(FULL_SCREEN_X, FULL_SCREEN_Y, functionImage.getWidth(), h);
    graphics.drawImage(functionImage, FULL_SCREEN_X, FULL_SCREEN_Y - h,
                       Graphics.TOP | Graphics.LEFT);
    for (int l = 0; l < xs.length; l++) {
      if (yns[l] != 0) {
        continue;
      }
      graphics.setClip(xs[l], FULL_SCREEN_Y, w, h);
      graphics.drawImage(functionImage, xs[l] + xv[l], FULL_SCREEN_Y + yns[l],
                         Graphics.TOP | Graphics.LEFT);
    }
    graphics.setClip(0, 0, getWidth(), getHeight());
    if (bidValue < 10) {
      return;
    }
    // 十位是座位方向，个位是图标序号
    int bz = bidValue / 10, val = bidValue % 10, xxx = 0, yyy = 0;
    if (bz == 1) {
      xxx = getWidth() - 27;
      yyy = (getHeight() >> 1) - 27;
    } else if (bz == 2) {
      xxx = (getWidth() - 27) >> 1;
    } else if (bz == 3) {
      yyy = (getHeight() >> 1) - 27;
    }
    graphics.setClip(xxx, yyy, 27, 27);
    int xxxv = 0;
    if (val == 0) {
      xxxv = -27 * 3;
    }
    else if (val == 1) {
      xxxv = -27 * 2;
    }
    else if (val == 2) {
      xxxv = -27;
    }
    graphics.drawImage(actionImage, xxx + xxxv, yyy, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, getWidth(), getHeight());
  }

  public final void drawResult() {
    if (boxStart == 4) {
      drawBottomBar("本局统计", "继续", null, null);
      drawText(lastReply, (getWidth() - stringWidth2(lastReply)) >> 1,
               (getHeight() - graphics.getFont().getHeight()) >> 1,
               Graphics.TOP | Graphics.LEFT, 0xcc0000);
      return;
    }
    else if (boxStart == 3) {
      drawBottomBar("本局统计", "继续", null, null);
      drawText("流局", (getWidth() - stringWidth2("流局")) >> 1,
               (getHeight() - graphics.getFont().getHeight()) >> 1,
               Graphics.TOP | Graphics.LEFT, 0xcc0000);
      return;
    }
    else if (boxStart == 2 || boxStart == 1) {
      int start = levelCode * kindCode,
          end = Math.min(start + kindCode, rows.length);
      String ld = null;
      if (pageCount > 1) {
        ld = new StringBuffer().append(levelCode + 1).append("/").append(pageCount).toString();
      }
      drawBottomBar("本局统计", "继续", currentText, ld);
      int th = getFontHeight();
      int yo = th;
      int xz = 0;
      drawText(lastMessage, getWidth(), yo, Graphics.TOP | Graphics.RIGHT,
               0xffffff);
      yo += th + 1;
      for (int l = 0; l < bytesA.length; l++) {
        // 连续四张相同的牌时，第四张叠放在前面的牌上
        if (l >= 3 && bytesA[l] ==
            bytesA[l - 1] && bytesA[l] == bytesA[l - 2] &&
            bytesA[l] == bytesA[l - 3]) {
          drawCard(bytesA[l], xz - (cardSpacingX << 1), yo, Graphics.LEFT);
          continue;
        }
        drawCard(bytesA[l], xz, yo, Graphics.LEFT);
        xz += cardSpacingX;
      }
      drawCard(jokerCard, xz + 2, yo, Graphics.LEFT);
      yo += cardHeight;
      xz = 0;
      for (int l = 0; l < bytesB.length; l++) {
        drawCard(bytesB[l], xz, yo, 0);
        xz += cardSpacingX;
      }
      yo += cardHeight;
      drawText(lastReply, getWidth(), yo, Graphics.TOP | Graphics.RIGHT,
               0xffffff);
      yo += 1 + th;
      for (int l = start; l < end; l++, yo += th) {
        drawText(rows[l][0], 0, yo, Graphics.TOP | Graphics.LEFT, 0xcc0000);
        drawText(rows[l][1], getWidth(), yo, Graphics.TOP | Graphics.RIGHT,
                 0xcc0000);
      }
    }
  }

  public final void drawCard(byte card, int x, int y, int t) {
    drawCardOn(cardImage, card, x, y, t, 0);
  }

  public final void drawCardOn(Image z, byte card, int x, int y, int t, int option) {
    // 十位是行，个位是列；第五行的牌放在第四行第九列
    int xx = card / 10 - 1, yy = card % 10 - 1;
    if (xx == 4) {
      xx = 3;
      yy = 8;
    }
    Image m = z;
    int w = cardSpacingX, h = cardHeight;
    graphics.setClip(x, y, w, h);
    graphics.drawImage(m, x - yy * w, y - xx * h, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, getWidth(), getHeight());
  }

  private void showRanking() {
    drawBottomBar("成绩榜", "继续", "返回", null);
    drawScoreTable(graphics.getFont().getHeight());
  }

  public final void drawScoreTable(int yo) {
    int w = getWidth() / 3;
    graphics.setColor(0xbd7415);
    graphics.drawLine(0, yo, getWidth(), yo);
    yo++;
    graphics.setColor(0xffffff);
    graphics.drawLine(0, yo, getWidth(), yo);
    yo++;
    int th = getFontHeight();
    fillBox(0, yo, getWidth(), th + 1, 0xfb915d);
    graphics.setColor(0xa63a05);
    graphics.drawLine(w, yo, w, yo + th);
    graphics.setColor(0xffffff);
    graphics.drawLine(w + 1, yo, w + 1, yo + th);
    graphics.setColor(0xa63a05);
    graphics.drawLine(w << 1, yo, w << 1, yo + th);
    graphics.setColor(0xffffff);
    graphics.drawLine((w << 1) + 1, yo, (w << 1) + 1, yo + th);
    yo++;
    drawText("玩家", w - (stringWidth2("玩家")) >> 1, yo,
             Graphics.TOP | Graphics.LEFT, 0);
    drawText("本局", w + (w - (stringWidth2("本局")) >> 1), yo,
             Graphics.TOP | Graphics.LEFT, 0);
    drawText("总分", (w << 1) + (w - (stringWidth2("总分")) >> 1), yo,
             Graphics.TOP | Graphics.LEFT, 0);
    yo++;
    int sx = 0;
    for (int l = 0; l < players.length; l++) {
      yo += th;
      drawText(seatNames[l], sx, yo, Graphics.TOP | Graphics.LEFT, 0);
      sx += w;
      drawText(String.valueOf(players[l].roundScore), sx, yo,
               Graphics.TOP | Graphics.LEFT, 0);
      sx += w;
      drawText(String.valueOf(players[l].totalScore), sx, yo,
               Graphics.TOP | Graphics.LEFT, 0);
      sx = 0;
    }
  }

  public final void drawNewGame() {
    drawBottomBar("开始新游戏", null, null, null);
    int gapV = Math.min((getHeight() - (font.getHeight() << 1)) >> 2,
                        (graphics.getFont().getHeight() << 1) + 5);
    int ol[] = getSeatOrder();
    int yyy = font.getHeight() +
        Math.max(0, ((getHeight() - (font.getHeight() << 1) -
                      (gapV << 2) + gapV) - font.getHeight()) >> 1);
    for (int l = 0; l < seatNames.length; l++) {
      drawText(seatNames[l], 0, yyy, Graphics.TOP | Graphics.LEFT, 0);
      drawText(seatStateText(chatText.charAt(ol[l])), getWidth(), yyy,
               Graphics.TOP | Graphics.RIGHT, 0);
      yyy += gapV;
    }
  }

  public final int[] getSeatOrder() {
    int[] ol = new int[4];
    if (gamelet.settings.persistent ==
        1) {
      ol[0] = 0;
      ol[1] = 1;
      ol[2] = 2;
      ol[3] = 3;
    }
    else if (gamelet.settings.persistent ==
             2) {
      ol[0] = 1;
      ol[1] = 2;
      ol[2] = 3;
      ol[3] = 0;
    }
    else if (gamelet.settings.persistent ==
             3) {
      ol[0] = 2;
      ol[1] = 3;
      ol[2] = 0;
      ol[3] = 1;
    }
    else {
      ol[0] = 3;
      ol[1] = 0;
      ol[2] = 1;
      ol[3] = 2;
    }
    return ol;
  }

  public final String seatStateText(char c) {
    String m = "";
    if (c == '2') {
      m = "就绪";
    }
    else if (c == '1') {
      m =
          "等待新玩家";
    }
    return m;
  }

  public final void drawMessages() {
    int th = headImage.getHeight() + graphics.getFont().getHeight(), bh =
        getHeight() -
        arrowOffset - cardHeight - 2, center = getHeight() - th - (font.getHeight() << 1) -
                                               (getHeight() - bh);
    int topMaxH;
    if (hostName != null) {
      topMaxH = 0;
      if (headerText != null) {
        topMaxH = countLines(headerText, contentWidth) *
            font.getHeight();
      }
      int h = countLines(hostName, contentWidth) *
          font.getHeight() + 2;
      int y = Math.min(topMaxH + 20, th + ((center - h) >> 1));
      drawWrappedText(hostName, 0, y, contentWidth, h, 3);
    }
    if (address != null) {
      int bombMaxH = 0;
      if (bottomText != null) {
        bombMaxH = countLines(bottomText, contentWidth) *
            font.getHeight();
      }
      int h = countLines(address, contentWidth) *
          font.getHeight() + 2;
      int y = Math.max(bh - bombMaxH - h - 10, bh - ((center - h) >> 1) - h);
      drawWrappedText(address, getWidth() - contentWidth, y, contentWidth, h, 1);
    }
    if (bottomText != null) {
      int h = countLines(bottomText, contentWidth) *
          font.getHeight() + 2;
      int y = bh - h;
      drawWrappedText(bottomText, 0, y, getWidth(), h, 2);
    }
    if (headerText != null) {
      int h = countLines(headerText, contentWidth) *
          font.getHeight() + 2;
      int y = 0;
      drawWrappedText(headerText, 0, y, getWidth(), h, 4);
    }
    if (labelA != null && dataIndexA != 0 && extraA != null || labelB != null&& dataIndexB != 0 && extraB != null || eastText != null && anchor != 0 && eastLabel != null) {
      drawWrappedText(labelB,
                      getWidth() - stringWidth2(extraB), getHeight() - 50,
                      stringWidth2(extraB), graphics.getFont().getHeight(), 1);
      drawWrappedText(labelA, 0, getHeight() - 80, stringWidth2(labelA),
                      graphics.getFont().getHeight(), 3);
      drawWrappedText(eastText, getWidth() - stringWidth2(eastLabel), 0,
                      stringWidth2(eastLabel), graphics.getFont().
                      getHeight(), 4);
      if (lastLine2 != null && hostName != null || infoLine2 != null && address != null ||
          headerCaption != null && headerText != null || bottomCaption != null &&
          bottomText != null) {
        return;
      }
    }
  }

  public final int stringWidth2(String s) {
    if (s == null || s.length() == 0) {
      return 0;
    }
    return graphics.getFont().stringWidth(s);
  }

  /**
   * 按字符平均宽度估算每行字数，在方框中分行绘制文字。
   * xh 为 1 靠右、2 或 4 居中、3 靠左，只对单行文字有效。
   */
  public final void drawWrappedText(String s, int x, int y, int w, int h,
                                 int xh) {
    if (s == null || s.length() == 0) {
      return;
    }
    int wid = stringWidth2(s), cw = wid * 100 /
        (s.length()), ml = w * 100 / cw,
        lines = s.length() / ml, start = 0, end = 0;
    if (s.length() % ml != 0) {
      lines++;
    }
    int mx = ml * lines;
    if (lines == 1) {
      if (xh == 1) {
        x = getWidth() - (wid);
        w = wid;
      }
      else if (xh == 2 || xh == 4) {
        x += (w - stringWidth2(s)) >> 1;
        w = stringWidth2(s);
      }
      else if (xh == 3) {
        x = 0;
        w = stringWidth2(s);
      }
      y += ((h - graphics.getFont().getHeight())) >> 1;
        h = font.getHeight();
    } else {
      if (graphics.getFont().getHeight() *lines < h) {
        y += (h - graphics.getFont().getHeight() * lines) >> 1;
        h = graphics.getFont().getHeight() * lines;
      }
    }
    fillBox(x, y, w, h, 0xddcc00);
    graphics.setColor(0x884411);
    graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
    start = 0;
    end = Math.min(s.length(), ml);
    for (int l = 0; start < s.length() && end <= s.length() && l < lines; l++) {
      drawText(s.substring(start, end), x, y,
               (Graphics.TOP | Graphics.LEFT), 0);
      start += ml;
      end = Math.min(Math.min(end + ml, s.length()), mx);
      y += graphics.getFont().getHeight();
    }
  }

  public volatile int pendingAction = -1;

  /**
   * 当前所有想要做的事。
   */
  public final int getState() {
    synchronized (lock) {
      return pendingAction;
    }
  }

  /**
   * 保护 pendingAction 的锁。
   */
  public Object lock = new Object();

  /**
   * 当前所有做的事情制定。
   * @param state int
   */
  public final void setState(int state) {
    synchronized (lock) {
      pendingAction = state;
    }
    switch (state) {
      case 0:
        backgroundImage = null;
        // 继续执行下面的分支
      case 1:
      case 2:
      case 3:
      case 4:
      case 39:
        if (!busy) {
          showDisplay(this);
        }
    }
    switch (state) {
      case 8:
      case 9:
      case 10:
      case 11:
        if (!busy) {
          showDisplay(this);
        }
    }
    repaint();
  }

  public final void showDisplay(Displayable v) {
    if (busy) {
      return;
    }
    Gamelet.switchScreen(v);
  }

  /** 连接对象 */
  public Connection connection = new Connection(false, this);

  public final void buildRankingLines() {
    Dialog ld = dialog;
    title =
        new String[] {"积分排行榜", "财富排行榜", "赛段排行榜", "比赛总排行"}[rankType - 1];
    String sx = "积   分: ";
    if (rankType == 2) {
      sx = "财   富: ";
    }
    int y = font.getHeight();
    int pcv = (getHeight() - (y << 1)) / y;
    int fct = pcv / 6;
    int gallerySize = pcv - (6 * fct);
    int fca1 = 0;
    if (ld.isHost()) {
      fca1 = 1;
    }
    int c = fca1 + ld.playerCount();
    int fca = c * 6;
    if (fct == 0) {
      gallerySize = 0;
    }
    else {
      fca += (c / fct) * gallerySize;
    }
    fca1 = 1;
    displayLines = new String[fca];
    int ydel = 0;
    if (ld.isHost()) {
      displayLines[ydel++] = "-------------------------------------------";
      displayLines[ydel++] = "本   家";
      displayLines[ydel++] = "排   名: " + ld.getRank();
      displayLines[ydel++] = "昵   称: " + ld.getNickname();
      displayLines[ydel++] = "等   级: " + ld.getLevel();
      displayLines[ydel++] = sx + ld.getScore();
      for (int l = 0; l < gallerySize && (fca1 % fct) == 0; l++) {
        displayLines[ydel++] = ("");
      }
      fca1++;
    }
    for (int l = ld.getFirstRank(), mx = l +
         ld.playerCount(); l < mx; l++, fca1++) {
      displayLines[ydel++] = "-------------------------------------------";
      displayLines[ydel++] = "排   名: " + l;
      displayLines[ydel++] = "用户号: " + ld.getUserId(l);
      displayLines[ydel++] = "昵   称: " + ld.getNickname(l);
      displayLines[ydel++] = "等   级: " + ld.getLevel(l);
      displayLines[ydel++] = sx + ld.getScore(l);
      // 每满一屏补齐空行
      for (int ll = 0; ll < gallerySize && (fca1 % fct) == 0; ll++) {
        displayLines[ydel++] = ("");
      }
    }
    computePages();
    setState(34);
  }

  /**
   * 记录当前显示的条数。
   */
  public int dealerSeat2 = 0;

  /**
   * 记录当前排行榜一共的页数。
   */
  public int pageCount2 = 0;

  /**
   * 已经显示过的页数。
   */
  public int pageIndex = 0;

  public Dialog dialog = null;

  public int rankIndex = 0;

  public final void loadRanking(Dialog ld) {
    dealerSeat2 =
        (getHeight() - (font.getHeight() << 2)) / font.getHeight();
    pageCount2 = 10 /
        dealerSeat2;
    if (10 %
        dealerSeat2 > 0) {
      pageCount2++;
    }
    pageIndex = 0;
    dialog = ld.rankingAt(rankIndex);
    setState(33);
    connection.reset();
  }
}
