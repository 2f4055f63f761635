import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TableCanvas extends Canvas implements CommandListener, Runnable {

	public static boolean initialized = false;
	public int cardSpacingX = 9; // 扑克牌之间间隔的像素值
	public int cardHeight = 16; // 扑克牌高度
	public int baseY = 21;
	public int selectedIndex = 1;
	public byte cardIndex = 0; // 每张桌子格子的宽度
	public byte animationPhase = 0; // 每张桌子格子的高度
	public byte phaseCode = 6; // 每页显示的桌子数

	public int arrowOffset = 21;
	public volatile int rankType = 1; // 排行榜 1:积分榜 2:财富榜 3:赛段榜 4:比赛总排行
	public int pageIndex = 0; // 排行榜分页索引
	public int pageCount2 = 0; // 排行榜总页数
	public int pageSize = 0; // 排行榜每页显示的条数
	public int menuItemCount = 0; // 牌局菜单项数量

	// 牌局菜单的命令与对应的显示文字
	public String[] deskNames = null;
	public String[] cardNames = null;
	public int fontSize = 4; // 当前菜单的项数

	public int pageCount3 = 0; // 一首牌局数据可以分几页显示
	public int cursorPos = 0; // 牌局数据当前显示的页

	public Object lock = new Object();
	public Dialog dialog = null;

	public String[] buttonLabels = null;

	public volatile int busyCount = 0;

	public volatile int editField = 0;

	public int secwidth = getWidth() - 11;

	public int selectedIndex2 = -1;
	public int upperCharWidth = -1;
	public Gamelet gamelet = null;
	public Graphics graphics = null;
	public volatile int holdTicks = 0; // 菜单当前选中项
	public String[] choices = null; // 房间列表

	// 每张桌子上已坐的人数
	public byte[] cardData = null;

	public int dealerSeat = 0; // 该局庄家方位编码
	public String directionLabel = null; // 显示自己的真实方位
	private volatile int screenState = 0;
	public int cardsLeft2;

	// 手中的牌
	public byte[] dataA = null;
	public volatile int byteCursor = 0;

	// 牌池
	private byte[] dataC = null;
	// 各家的组牌,依次为 本家,对家,上家,下家
	private byte[][] cardTable = (byte[][]) null;
	private byte[][] cardTableB = (byte[][]) null;
	private byte[][] cardTableC = (byte[][]) null;
	private byte[][] cardTableD = (byte[][]) null;

	public byte mode = 0;
	// 以下属性表示发抖时，发哪些值才有抖的效果
	private volatile int leftKey = -1;
	private volatile int lastTargetState = -1;
	private volatile int bidCardA = -1;
	private volatile int bidCardB = -1;
	private volatile int fireKey = -1;
	private volatile int midCol = -1;
	private volatile int backKey = -1;
	private volatile int botCol = -1;
	private volatile boolean flagF = false;
	private volatile boolean flagG = false;
	private volatile boolean flagH = false;
	// 以上属性表示发抖时，发哪些值才有抖的效果

	// 方向箭头图片,横向排列四帧
	public Image arrowImage = null;

	public Image headImage = null;
	public Image deskImage = null;
	public Image imageIcon = null;
	public Image frogImage = null;
	public Image deskHighlightImage = null;
	public Image backgroundTile = null; // 背景
	public String[] seatNames = { "\u672c\u5bb6", "\u4e0b\u5bb6", "\u5bf9\u5bb6", "\u4e0a\u5bb6" };
	public Player2[] players = null; // 各家玩家
	public String title = null;
	public int currentLine = 0;// 当前页
	public int pageTotal = 0;// 一共多少页

	public Font font = null;

	public final void drawRanking() {
		Dialog dialog = this.dialog;
		// 0:积分榜 1:财富榜 2:赛段榜 3:比赛总排行
		String[] titles = { "积分排行榜", "财富排行榜", "赛段排行榜", "比赛总排行" };
		String desk_name = titles[this.rankType - 1];
		String col3 = "积分";
		if (this.rankType == 2) {
			col3 = "财富";
		}
		if (dialog != null && dialog.hasData()) {
			String pageNumber = null;
			if (this.pageCount2 > 1)
				pageNumber = new StringBuffer().append(this.pageIndex + 1)
						.append("/").append(this.pageCount2).toString();
			this.drawBottomBar(desk_name, "详细信息", "返回", pageNumber);
			int col2 = this.getWidth() / 3;
			int col3_x = col2;
			int defaultFontHeight = this.font.getHeight();
			this.graphics.setColor(0xbd7415);
			this.graphics.drawLine(0, defaultFontHeight, getWidth(),
					defaultFontHeight);
			defaultFontHeight++;
			this.graphics.setColor(0xffffff);
			this.graphics.drawLine(0, defaultFontHeight, getWidth(),
					defaultFontHeight);
			defaultFontHeight++;
			this.fillBox(0, defaultFontHeight, getWidth(),
					this.font.getHeight() + 1, 0xfb915d);
			this.graphics.setColor(0xa63a05);
			this.graphics.drawLine(col2, defaultFontHeight, col2,
					defaultFontHeight + this.font.getHeight());
			this.graphics.setColor(0xffffff);
			this.graphics.drawLine(col2 + 1, defaultFontHeight, col2 + 1,
					defaultFontHeight + this.font.getHeight());
			this.graphics.setColor(0xa63a05);
			this.graphics.drawLine(col2 << 1, defaultFontHeight, col2 << 1,
					defaultFontHeight + this.font.getHeight());
			this.graphics.setColor(0xffffff);
			this.graphics.drawLine((col2 << 1) + 1, defaultFontHeight,
					(col2 << 1) + 1, defaultFontHeight + this.font.getHeight());
			defaultFontHeight++;
			drawText("名次", col2 - stringWidth2("名次") >> 1, defaultFontHeight,
					20, 0x000000);
			drawText("用户ID", col2 + (col2 - stringWidth2("用户ID") >> 1),
					defaultFontHeight, 20, 0x000000);
			drawText(col3, (col2 << 1) + (col2 - stringWidth2(col3) >> 1),
					defaultFontHeight, 20, 0x000000);
			int sstartNo = dialog.firstIndex() + this.pageIndex * this.pageSize;
			int endNo = Math.min(dialog.firstIndex() + dialog.count(), sstartNo
					+ this.pageSize);
			defaultFontHeight++;
			for (int i = sstartNo; i < endNo; i++) {
				defaultFontHeight += this.font.getHeight();
				drawText(String.valueOf(i), 5, defaultFontHeight, 20, 0x000000);
				drawText(dialog.getUserId(i), col3_x, defaultFontHeight, 20,
						0x000000);
				drawText(String.valueOf(dialog.getScore(i)), col3_x + col2,
						defaultFontHeight, 20, 0x000000);
			}
			if (dialog.hasOwnEntry()) {
				defaultFontHeight = getHeight() - (this.font.getHeight() << 1);
				drawText(String.valueOf(dialog.getOwnRank()), 5, defaultFontHeight,
						20, 0xff0000);
				drawText("本家", col3_x, defaultFontHeight, 20, 0xff0000);
				drawText(String.valueOf(dialog.getOwnScore()), col3_x + col2,
						defaultFontHeight, 20, 0xff0000);
			}
		} else {
			this.drawBottomBar(desk_name, null, "返回", null);
			String noDataStr = "无排行数据";
			drawText(noDataStr, getWidth() - this.font.stringWidth(noDataStr)
					>> 1, getHeight() - this.font.getHeight() >> 1, 20, 0x000000);
		}
	}

	// 显示房间信息
	public final void showRoomList() {
		this.drawListScreen("房间列表", this.choices, this.gamelet.settings.roomIndex, "确认", "房间信息", false, false,
				false);
	}

	public final void drawSeats()
	{
		if (this.deskImage == null) {
			Image image = Gamelet.loadImage("/desk.png");
			this.deskHighlightImage = Gamelet.loadImage("/desk1.png");
			this.frogImage = Gamelet.loadImage("/frog.png");
			this.imageIcon = Gamelet.loadImage("/light.png");
			this.phaseCode = (byte)((this.getHeight() - this.font.getHeight()) / image.getHeight() << 1);
			if (this.phaseCode == 0) {
				this.phaseCode = 2;
			}
			this.cardIndex = (byte)((this.getWidth() - 4) / 2);
			this.animationPhase = (byte)((this.getHeight() - this.font.getHeight()) / (this.phaseCode / 2));
			this.deskImage = image;
		}

		if (this.isBusy()) {
			this.drawBottomBar(null, "起身", null, null);
		} else {
			this.drawBottomBar(null, "坐下", "换房间", null);
		}

		int offsetX = this.cardIndex - this.deskImage.getWidth() >> 1;
		int offsetY = this.animationPhase - this.deskImage.getHeight() >> 1;
		int page = this.gamelet.settings.deskIndex / this.phaseCode;
		int desk = page * this.phaseCode;
		int end = Math.min((page + 1) * this.phaseCode, this.cardData.length);
		int slot = 0;
		// 桌子四个座位上人像的偏移
		byte[][] seatOffsets = new byte[][]{{(byte)5, (byte)20}, {(byte)22, (byte)5}, {(byte)38, (byte)20}, {(byte)22, (byte)36}};

		for(; desk < end; ++desk) {
			int drawn = 0;
			int x = slot % 2 * this.cardIndex + offsetX;
			int y = slot / 2 * this.animationPhase + offsetY;
			this.graphics.drawImage(this.deskImage, x, y, 0);
			this.drawText(String.valueOf(desk + 1), x + 3, y + this.deskImage.getHeight() - 1, 36, 16777215);

			for (byte seat = 0; seat < this.cardData[desk]; ++seat) {
				this.graphics.drawImage(this.frogImage, x + seatOffsets[seat][0], y + seatOffsets[seat][1], 20);
			}

			++slot;
		}

		int selectedRow = this.gamelet.settings.deskIndex % this.phaseCode / 2;
		int selectedCol = this.gamelet.settings.deskIndex % 2;
		this.graphics.drawImage(this.deskHighlightImage, selectedCol * this.cardIndex + offsetX, selectedRow * this.animationPhase + offsetY, 20);
		if (this.isBusy()) {
			this.graphics.drawImage(this.imageIcon, selectedCol * this.cardIndex + offsetX + (this.deskImage.getWidth() - this.imageIcon.getWidth() >> 1), selectedRow * this.animationPhase + offsetY + (this.deskImage.getHeight() - this.imageIcon.getHeight() >> 1), 20);
		}

		int pages = this.cardData.length % this.phaseCode == 0 ? this.cardData.length / this.phaseCode : this.cardData.length / this.phaseCode + 1;
		int viewHeight = this.animationPhase * (this.phaseCode >> 1);
		int thumbHeight = viewHeight / pages;
		int thumbY = thumbHeight * page;
		int barX = this.getWidth() - 4;
		this.fillBox(barX, 0, 4, this.getHeight() - this.font.getHeight(), 16763904);
		this.fillBox(barX, thumbY, 4, thumbHeight, 13369344);
		String roomLabel = new StringBuffer().append("房间").append(this.gamelet.settings.roomIndex + 1).toString();
		this.drawText(roomLabel, this.getWidth() - this.stringWidth2(roomLabel) >> 1, this.getHeight() - 2, 36, 13369344);
	}

	public final void paintScreen() {
		if (this.screenState == 4) {
			// 显示牌池
			drawPool();
		} else if (this.screenState == 5) {
			// 显示牌局数据
			drawSeatDetails();
		} else if (this.screenState == 6) {
			String desk_name = this.title;
			String pageNumber = null;
			if (this.pageTotal > 1)
				pageNumber = new StringBuffer()
						.append(this.currentLine + 1).append("/")
						.append(this.pageTotal).toString();
			this.drawBottomBar(desk_name, null, "返回", pageNumber);
			drawPagedList();
		} else if (this.screenState == 7) {
			drawMessageList();
		} else {
			drawTable();
			drawPoolCards();
			drawHand();
			drawHud();
			drawMessages();
			drawSeats2();
			if (this.screenState == 3)
				// 显示菜单
				drawMenuPanel();
		}
	}


	public final void drawTable() {
		String col1 = null;
		String col2 = null;
		switch (this.screenState) {
			case 1:
				col1 = "选项";
				if (this.getPendingCommand() == 11 && this.mode == 2)
					col2 = "出牌";
				break;
			case 2:
				col2 = "放弃";
				break;
			case 3:
				col1 = "确认";
				col2 = "取消";
				break;
		}
		this.drawBottomBar(null, col1, col2, null);
		this.graphics.setClip(0, 0, getWidth(), getHeight()
				- this.graphics.getFont().getHeight());
		int tileX = 0;
		int tileY = 0;
		do {
			this.graphics.drawImage(this.backgroundTile, tileX, tileY, 20);
			tileX += this.backgroundTile.getWidth();
			if (tileX >= getWidth()) {
				tileX = 0;
				tileY += this.backgroundTile.getHeight();
			}
		} while (tileY < getHeight());
		this.graphics.setClip(0, 0, getWidth(), getHeight());
		int headSize = this.headImage.getHeight();
		this.arrowImage.getHeight();
		int labelWidth = stringWidth2(this.seatNames[0]);
		int sideY = headSize
				+ (getHeight() - this.arrowOffset - this.cardHeight - 5 - (headSize << 1)
						- this.font.getHeight() - headSize >> 1);
		int[][] headPositions = {
				{
						(getWidth() - headSize - labelWidth >> 1) + labelWidth,
						getHeight() - this.arrowOffset - this.cardHeight - 5
								- headSize },
				{ getWidth() - headSize, sideY + this.font.getHeight() },
				{ (getWidth() - headSize - labelWidth >> 1) + labelWidth, 0 },
				{ 0, sideY + this.font.getHeight() } };
		drawOutlineRect(getWidth() - headSize - labelWidth >> 1, getHeight() - this.arrowOffset
				- this.cardHeight - 5 - this.graphics.getFont().getHeight(),
				labelWidth, this.graphics.getFont().getHeight(), 255);
		fillBox(getWidth() - headSize - labelWidth >> 1, getHeight() - this.arrowOffset
				- this.cardHeight - 5 - this.graphics.getFont().getHeight(), labelWidth,
				this.graphics.getFont().getHeight(), 16750848);
		drawText(this.directionLabel, getWidth() - headSize - labelWidth >> 1, getHeight()
				- this.arrowOffset - this.cardHeight - 5, 36, 0);
		drawOutlineRect(getWidth() - labelWidth, headPositions[1][1] - this.font.getHeight(), labelWidth, this.font.getHeight(), 255);
		fillBox(getWidth() - labelWidth, headPositions[1][1]
				- this.font.getHeight(), labelWidth, this.font.getHeight(), 16750848);
		drawText(this.seatNames[1], getWidth(), headPositions[1][1]
				- this.font.getHeight(), 24, 0);
		drawOutlineRect(getWidth() - headSize - labelWidth >> 1, 0, labelWidth, this.font.getHeight(),
				255);
		fillBox(getWidth() - headSize - labelWidth >> 1, 0, labelWidth, this.font.getHeight(), 16750848);
		drawText(this.seatNames[2], getWidth() - headSize - labelWidth >> 1, 0, 20, 0);
		drawOutlineRect(0, headPositions[3][1] - this.font.getHeight(), labelWidth, this.font.getHeight(), 255);
		fillBox(0, headPositions[3][1]
				- this.font.getHeight(), labelWidth, this.font.getHeight(), 16750848);
		drawText(this.seatNames[3], 0, headPositions[3][1]
				- this.font.getHeight(), 20, 0);
		int headFrame = this.gamelet.headIndex;
		for (int seat = 0; seat < this.players.length; seat++) {
			if (seat > 0)
				headFrame = seat + (this.players[seat].active ? 0 : 4);
			this.graphics.setClip(headPositions[seat][0], headPositions[seat][1], headSize, headSize);
			this.graphics.drawImage(this.headImage, headPositions[seat][0] - headFrame * headSize,
					headPositions[seat][1], 20);
		}
		this.graphics.setClip(0, 0, getWidth(), getHeight());
	}

	private void drawMenuPanel() {
		if (this.deskNames == null) {
			this.menuItemCount = 6;
			this.menuItemCount--;
			this.deskNames = new String[this.menuItemCount];
			this.cardNames = new String[this.menuItemCount];
			int i = 0;
			this.deskNames[i] = "showHistory";
			this.cardNames[(i++)] = "看已出牌";
			this.deskNames[i] = "showAllMeldCard";
			this.cardNames[(i++)] = "看各家牌";
			this.deskNames[i] = "showPlayerInfo";
			this.cardNames[(i++)] = "玩家信息";
			this.deskNames[i] = "chat";
			this.cardNames[(i++)] = "聊       天";
			this.deskNames[i] = "music";
			this.cardNames[(i++)] = null;
		}
		this.cardNames[4] = this.gamelet.persistent ? "声音 / 开" : "声音 / 关";
		drawMenu(this.cardNames, this.holdTicks);
	}

	private void drawMenu(String[] items, int selected) {
		this.fontSize = items.length;
		int menuWidth = Math.min(getWidth() - 5, stringWidth2(items[0]) + 30);
		int menuHeight = ((this.graphics.getFont().getHeight() + 2) * items.length) + 2;
		int top = getHeight() - this.graphics.getFont().getHeight() - 2 - menuHeight;
		int color = 0;
		fillBox(1, top, menuWidth, menuHeight, 229342);
		this.graphics.setColor(16777215);
		this.graphics.drawLine(1, top, 1, top + menuHeight);
		this.graphics.drawLine(1, top, 1 + menuWidth, top);
		this.graphics.drawLine(3, top + menuHeight - 1, 1 + menuWidth - 1, top + menuHeight - 1);
		this.graphics.drawLine(1 + menuWidth - 1, top + 1, 1 + menuWidth - 1, top + menuHeight - 1);
		this.graphics.setColor(0);
		this.graphics.drawLine(2, top + 1, 2, top + menuHeight - 1);
		this.graphics.drawLine(2, top + 1, 1 + menuWidth - 1, top + 1);
		this.graphics.drawLine(1, top + menuHeight, 1 + menuWidth, top + menuHeight);
		this.graphics.drawLine(1 + menuWidth, top, 1 + menuWidth, top + menuHeight);
		int itemY = top + 2;
		fillBox(6, itemY + ((2 + this.graphics.getFont().getHeight()) * selected) + 2, menuWidth - 8, this.graphics.getFont().getHeight(), 16777215);
		for (int j = 0; j < items.length; j++) {
			if (j == selected) {
				color = 0;
			} else {
				color = 16777215;
			}
			if (j > 0) {
				this.graphics.setColor(0);
				this.graphics.drawLine(3, itemY, 1 + menuWidth - 2, itemY);
				this.graphics.setColor(16777215);
				this.graphics.drawLine(3, itemY + 1, 1 + menuWidth - 2, itemY + 1);
			}
			drawText(items[j], 16, itemY + 2, 20, color);
			itemY += 2 + this.graphics.getFont().getHeight();
		}
	}

	private void drawPoolCards() {
		int arrowHeight = this.arrowImage.getHeight();
		int startX = getWidth() - (this.cardSpacingX << 2)
				>> 1;
		int startY = this.headImage.getHeight()
				+ (getHeight() - this.arrowOffset - this.cardHeight
						- 5 - (this.headImage.getHeight() << 1) - (this.cardHeight << 1) - arrowHeight >> 1);
		int col = 0;
		int row = 0;
		if (this.dataC != null && this.dataC.length > 0) {
			int x0 = 0;
			int y0 = 0;
			int first = 0;
			if (this.dataC.length > 8) {
				if (this.dataC.length % 8 == 0) {
					first = this.dataC.length - 8;
				} else {
					first = this.dataC.length / 8 * 8;
				}
			}
			for (int i = first; i < this.dataC.length; i++) {
				int x = startX + (i - first) % 4
						* this.cardSpacingX;
				int y = startY;
				if (i - first > 3) {
					y += this.cardHeight + arrowHeight;
				}
				drawCard(this.dataC[i], x, y, 4);
			}
		}
		if (this.mode == -1) {
			return;
		}
		int frameWidth = this.arrowImage.getWidth()
				>> 2;
		int arrowX = getWidth() - frameWidth >> 1;
		int arrowY = startY + this.cardHeight;
		this.graphics.setClip(arrowX, arrowY, frameWidth, arrowHeight);
		this.graphics.drawImage(this.arrowImage, arrowX - frameWidth * this.mode, arrowY, 20);
		this.graphics.setClip(0, 0, getWidth(), getHeight());
	}

	private void drawHand() {
		int col = 0;
		int row = 0;
		int handY = getHeight() - this.cardHeight - this.arrowOffset;
		int meldEnd = drawMelds(this.cardTable, 0, handY);
		meldEnd += 2;
		if (this.dataA != null && this.dataA.length != 0) {
			int x0 = 0;
			int y0 = 0;
			int offsetY = 0;
			int cardX = meldEnd + 0;
			for (int i = 0; i < this.dataA.length; i++) {
				offsetY = 0;
				if (!this.flagH && !this.flagG && !this.flagF) {
					if (i + 1 == this.byteCursor) {
						offsetY = -5;
					}
				} else if (this.leftKey != i && this.lastTargetState != i) {
					if ((i == this.backKey) || (i == this.fireKey)
							|| (i == this.bidCardA) || (i == this.botCol)
							|| (i == this.midCol) || (i == this.bidCardB))
						offsetY = -3;
				} else {
					offsetY = -5;
				}
				drawCard(this.dataA[i], cardX, handY + offsetY, 0);
				cardX += this.cardSpacingX;
			}
		}
	}

	public final void drawPool() {
		drawBottomBar("牌池", null, "返回", new StringBuffer().append("剩余: ")
				.append(this.cardsLeft2).toString());
		int perRow = getWidth() / this.cardSpacingX;
		int rows = this.dataC.length / perRow;
		if (this.dataC.length % perRow != 0)
			rows++;
		int x0 = 0;
		int y = this.graphics.getFont().getHeight() + 1;
		int index = 0;
		for (int i = 0; i < rows; i++) {
			int x = 0;
			for (int col = 0; (index < this.dataC.length) && (col < perRow); col++) {
				drawCard(this.dataC[(index++)], x, y, 4);
				x += this.cardSpacingX;
			}
			y += this.cardHeight + 1;
		}
	}

	public final void drawSeatDetails() // 显示牌局数据
	{
		int rowHeight = this.graphics.getFont().getHeight() + this.cardHeight + 5;
		int areaHeight = this.getHeight() - (this.font.getHeight() << 1);
		int perPage = areaHeight / rowHeight;
		this.pageCount3 = 4 / perPage;
		if (4 % perPage > 0)
			this.pageCount3 += 1;
		String str0 = null;
		if (this.pageCount3 > 1)
			str0 = new StringBuffer().append(this.cursorPos + 1).append("/")
					.append(this.pageCount3).toString();
		this.drawBottomBar(new StringBuffer().append("方位: ")
				.append(this.directionLabel).toString(), null, "返回", str0);

		int margin = Math.min((areaHeight - rowHeight * perPage) >> 1, 5);
		int y = this.font.getHeight() + margin;
		int first = this.cursorPos * perPage;
		int last = Math.min(first + perPage, 4);

		String str1 = "(庄家)";
		int dealer = (this.dealerSeat - this.gamelet.settings.seatPosition + 4) % 4;
		byte[][][] melds = { this.cardTable, this.cardTableD,
				this.cardTableB, this.cardTableC };
		for (int seat = first; seat < last; seat++) {
			if (seat == dealer)
				this.drawText(
						new StringBuffer().append(this.seatNames[seat])
								.append(str1).toString(), 0, y, 20, 0);
			else
				this.drawText(this.seatNames[seat], 0, y, 20, 0);
			this.drawMelds(melds[seat], 0, y
					+ this.font.getHeight());
			y += rowHeight;
		}
	}

	// 绘制一家的组牌,返回绘制结束后的横坐标
	public final int drawMelds(byte[][] melds, int x,
			int y)
	{
		byte perGroup = 3;
		for (int j = 0; j < melds.length; j++) {
			for (int k = 0; k < perGroup; k++) {
				drawCard(melds[j][k], x, y, 4);
				x += this.cardSpacingX;
			}
			if (melds[j].length == 4) {
				drawCard(melds[j][3], x
						- (this.cardSpacingX << 1), y - 2, 4);
			}
			x += 0;
		}
		return x;
	}

}
