import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {
    public static boolean started = false;
    public int itemHeight = 22;
    public int level = 1;
    public byte seat = 0;
    public byte turn = 0;
    public int rowCount = 8;
    public int itemWidth = 21;
    public int menuCount = 0;
    public String[] mainMenuOptions = null;
    public String[] menuLabels = null;
    public volatile int rankingSelected = 1;
    public int roomIndex = 0;
    public int roomCount = 0;
    public int roomPage = 0;
    public String[] roomNames = null;
    public int playerCount = 4;
    public int tableIndex = 0;
    public int tableCount = 0;
    public Object lock = new Object();
    public Session session = null;
    public volatile int netState = 0;
    public int selectedRoom = -1;
    public int selectedTable = -1;
    public static volatile boolean forwardCommands = false;
    public Gamelet gamelet = null;
    public volatile boolean painting = false;
    public Graphics currentGraphics = null;
    public volatile int mainMenuSelected = 0;
    public volatile int showMenuActionChoose = 0;
    public volatile int genderSelected = 0;
    public TextField autoPopulated = null;
    private TextField passwordField = null;
    public Command backCommand = new Command("返回", 2, 1);
    public Command okCommand = new Command("确定", 4, 1);
    public Command registerCommand = new Command("注册", 4, 1);
    private volatile int inputMode = 0;
    private volatile int lastKeyCode = -1;
    private volatile int repeatKeyCode = -1;
    public Image splashImage = null;
    public Image arrowImage = null;
    public Image headImage = null;
    public String[] displayLines = null;
    public String title = null;
    public int currentPage = 0;//当前页
    public int pageCount = 0;
    public int linesPerPage = 0;
    public Font font = null;

    private boolean isValidPassword(String pw) {
        if (pw == null || pw.length() == 0) {
            return false;
        }
        int length = pw.length();
        for (int i = 0; i < length; i++) {
            char ch = pw.charAt(i);
            if (ch < '0' || (ch > 'Z' && ch < 'a')
                    || (ch > '9' && ch < 'A') || ch > 'z') {
                return false;
            }
        }
        return true;
    }

    public final void commandAction(Command command, Displayable displayable) {
        int priority = command.getPriority();
        switch (this.getPendingCommand()) {
            case 2:  //昵称
                if (command == this.okCommand) {
                    this.gamelet.settings.nickname = this.autoPopulated.getString();
                    //最多10个字符，汉字按2个计
                    int len = 0;
                    for (int i = 0; i < this.gamelet.settings.nickname.length(); i++) {
                        len++;
                        if (this.gamelet.settings.nickname.charAt(i) > 127) {
                            len++;
                        }
                        if (len > 10) {
                            this.gamelet.settings.nickname = this.gamelet.settings.nickname.substring(0, i);
                        }
                    }
                }
                // 继续执行下一分支，回到个人设置
            case 4:
                this.setState(1);
                break;
            case 6:
            case 7:
                this.setState(0);
                break;
            case 10:  //聊天信息
            case 11:
                if (this.inputMode == 7) {
                    if (priority == 22) {
                        String text = this.autoPopulated.getString();
                        this.sendChatText(this.autoPopulated.getString());
                        this.autoPopulated = null;
                        //聊天记录
                        if (text != null && text.length() > 0) {
                            int i0 = this.gamelet.history.length - 1;
                            for (; i0 > 0; i0--) {
                                this.gamelet.history[i0] = this.gamelet.history[i0 - 1];
                            }

                            this.gamelet.history[0] = text;
                            if (this.gamelet.recordCount < this.gamelet.history.length) {
                                this.gamelet.recordCount++;
                            }

                            Gamelet.saveConfig();

                            this.onChatSent();
                        }

                    } else if (priority == 23) {
                        this.onChatCancel();
                    }
                }
                break;
            case 38:  //登录
                if (command == this.okCommand) {
                    this.gamelet.settings.userId = this.autoPopulated.getString();
                    this.gamelet.settings.password = this.passwordField.getString();
                    if (this.checkLoginInput()) {
                        this.showDisplay(this);
                        this.setState(81);
                        this.setPendingTask(1);
                    }
                } else if (command == this.backCommand) {
                    this.setState(0);
                }
                break;
            case 98: //注册新用户
                if (command == this.registerCommand) {
                    this.gamelet.settings.action = "register";
                    String pw = this.autoPopulated.getString();
                    if (pw.length() == 0) {
                        return;
                    }
                    if (this.isValidPassword(pw)) {
                        this.gamelet.settings.password = pw;
                        this.setPendingTask(-1);
                        this.showDisplay(this);
                    } else {
                        this.title = "输入提示";
                        this.showText(new String[] {" ", "密码中包含非法字符!!"});
                        this.setState(40);
                        this.showDisplay(this);
                        return;
                    }
                } else if (command == this.backCommand) {
                    this.setState(0);
                }
                break;
            default:
                break;
        }
        if (forwardCommands) {
            this.onRoundEnd(priority);
        }
    }

    public final void showError(String message) {
        this.title = "Exception";
        this.showText(new String[] {message});
        this.setState(-100);
    }


    public final void paint(Graphics graphics) {
        try {
            if (this.painting) {
                this.painting = false;
                return;
            }

            this.painting = true;
            this.currentGraphics = graphics;
            this.currentGraphics.setFont(this.font);
            switch (this.getPendingCommand()) {
                case -3: //启动界面
                case -2:
                case -1:
                    this.fillBox(0, 0, this.getWidth(), this.getHeight(), 0x00FFFFFF);
                    break;
                default:
                    this.fillBox(0, 0, this.getWidth(), this.getHeight(), 0x00000000);
                    break;
            }

            switch (this.getPendingCommand()) {
                case -100:
                case 5:
                case 6:
                case 7:
                case 31:
                case 34:
                case 36:
                case 37:
                case 40: {
                    String numLeft = null;
                    if (this.pageCount > 1) {
                        numLeft = new StringBuffer().append(this.currentPage + 1).append("/").append(this.pageCount).toString();
                    }
                    this.drawBottomBar(this.title, null, "返回", numLeft);
                    this.drawPagedList();
                    break;
                }
                case -3: //启动界面
                case -2:
                case -1:
                    this.currentGraphics.drawImage(
                            this.splashImage,
                            this.getWidth() - this.splashImage.getWidth() >> 1, this.getHeight() - this.splashImage.getHeight() >> 1, 20);
                    break;
                case 0:
                    this.showMainMenu();
                    break;
                case 1:
                    this.showProfileMenu();
                    break;
                case 3:  //性别
                    this.drawGenderSelect();
                    break;
                case 4:  //头像
                    this.drawHeadSelect();
                    break;
                case 8:
                    this.showRoomList();
                    break;
                case 9:
                    this.drawSeats();
                    break;
                case 10:  //聊天信息
                case 11:
                    this.paintScreen();
                    break;
                case 12:
                    this.drawResult();
                    break;
                case 13:
                    this.showRanking();
                    break;
                case 14:
                    this.drawNewGame();
                    break;
                case 32:
                    this.showRankingMenu();
                    break;
                case 33:
                    this.drawRanking();
                    break;
                case 35:
                    this.submitTopScore();
                    break;
                case 39: {
                    String numLeft = null;
                    if (this.pageCount > 1) {
                        numLeft = new StringBuffer().append(this.currentPage + 1).append("/").append(this.pageCount).toString();
                    }
                    this.drawBottomBar("注册结果", "确定", "返回", numLeft);
                    this.drawPagedList();
                    break;
                }
                default:
                    break;
            }

            if (this.getPendingCommand() >= 80) {
                String message = "请稍候...";
                if (this.getPendingCommand() == 98) {
                    message = "正在获取蛙号...";
                } else if (this.getPendingCommand() == 81) {
                    message = "准备登陆...";
                } else if (this.getPendingCommand() == 83) {
                    message = "注册新用户...";
                } else if (this.getPendingCommand() == 84) {
                    message = "登陆中...";
                } else if (this.getPendingCommand() == 85) {
                    message = "读取房间列表...";
                } else if (this.getPendingCommand() == 94) {
                    message = "读取房间信息...";
                } else if (this.getPendingCommand() == 86) {
                    message = "正在进入房间...";
                } else if (this.getPendingCommand() == 87) {
                    message = "正在坐下...";
                } else if (this.getPendingCommand() == 88) {
                    message = "正在起身...";
                } else if (this.getPendingCommand() == 90) {
                    message = "刷新房间...";
                } else if (this.getPendingCommand() == 89) {
                    message = "离开房间...";
                } else if (this.getPendingCommand() == 91) {
                    message = "等待发牌...";
                } else if (this.getPendingCommand() == 92) {
                    message = "等待算番...";
                } else if (this.getPendingCommand() == 93) {
                    message = "返回主菜单...";
                } else if (this.getPendingCommand() == 95) {
                    message = "读取排行榜...";
                } else if (this.getPendingCommand() == 96) {
                    message = "读取公告列表...";
                } else if (this.getPendingCommand() == 97) {
                    message = "读取公告内容...";
                }

                this.drawText(message, this.getWidth() - this.stringWidth2(message) >> 1, this.getHeight() - this.currentGraphics.getFont().getHeight() >> 1, 20, 16777215);
            }

            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        } catch (Throwable exception0) {
            this.painting = false;
            this.showError("paint, exception thrown: " + exception0.getClass().getName() + ", " + exception0.getMessage());
            return;
        }

        this.painting = false;
    }

    public final void showMainMenu() {
        if (this.mainMenuOptions == null) {
            this.menuCount = 8;
            this.mainMenuOptions = new String[this.menuCount];
            this.menuLabels = new String[this.menuCount];
            int i = 0;
            this.mainMenuOptions[i] = "start"; this.menuLabels[i++] = "开始新游戏";
            this.mainMenuOptions[i] = "register"; this.menuLabels[i++] = "注册新用户";
            this.mainMenuOptions[i] = "conf"; this.menuLabels[i++] = "个人设置";
            this.mainMenuOptions[i] = "music"; this.menuLabels[i++] = null;
            this.mainMenuOptions[i] = "notice"; this.menuLabels[i++] = "公  告  栏";
            this.mainMenuOptions[i] = "highScore"; this.menuLabels[i++] = "龙  虎  榜";
            this.mainMenuOptions[i] = "help"; this.menuLabels[i++] = "帮        助";
            this.mainMenuOptions[i] = "about"; this.menuLabels[i++] = "关        于";
        }
        this.menuLabels[3] = ((this.gamelet.persistent) ? ("声音 / 开") : ("声音 / 关"));
        this.showList(null, this.menuLabels, this.mainMenuSelected, "确定", "退出",
                true, false, false);
    }

    public final void showProfileMenu() {
        this.showList(null, new String[] {"昵        称", "性        别", "头        像", "个人信息"},
                this.showMenuActionChoose,
                "确定", "返回", true, false, false);
    }

    public final void showRankingMenu() {
        this.showList("龙  虎  榜", new String[] {"", "积分排行榜", "财富排行榜", "赛段排行榜", "比赛总排行"}, this.rankingSelected, "确定", "返回", true, false, false);
    }

    // 分行彩色背景，最后一行填满剩余高度
    public final void drawBandedFrame(String topLabel, String leftLabel, String rightLabel, String centerLabel, int rows) {
        int[] tmpColor = {16703593, 16486749, 2730491, 10743633, 13536511, 16486749, 16703593, 16763904};
        int rowHeight = this.getHeight() / rows;
        int y = 0, i = 0;
        for (; i < rows; i++, y++) {
            if (y == tmpColor.length) y = 0;
            if (i == (rows - 1)) {
                fillBox(0, i*rowHeight, this.getWidth(), (this.getHeight() - i*rowHeight), tmpColor[y]);
            } else {
                fillBox(0, i*rowHeight, this.getWidth(), rowHeight, tmpColor[y]);
                this.currentGraphics.setColor(0x000000);
                this.currentGraphics.drawLine(0, (i*rowHeight + rowHeight - 2), this.getWidth(), (i*rowHeight + rowHeight - 2));
                this.currentGraphics.setColor(0x00FFFFFF);
                this.currentGraphics.drawLine(0, (i*rowHeight + rowHeight - 1), this.getWidth(), (i*rowHeight + rowHeight - 1));
            }
        }
        this.drawSoftKeys(topLabel, leftLabel, rightLabel, centerLabel);
    }

    /*
        @Param heads 列表标题 无则传null
        @Param options 列表项
        @Param sltIdx 列表项当前索引
        @Param suffix 左软键文字
        @Param prefix 右软键文字
        @Param centered 列表项水平居中
        @Param barStyle true为底部色条风格 false为分行彩色背景
        @Param fitToFont 行数按字体高度计算
    */
    public final void showList(String heads, String[] options, int sltIdx, String suffix, String prefix,
                               boolean centered, boolean barStyle, boolean fitToFont) {
        this.showListPaged(heads, options, sltIdx, suffix, prefix, centered, barStyle, fitToFont, false);
    }

    // 列出分页，highlight 为 true 时选中项用红色
    public final void showListPaged(String heads, String[] options, int sltIdx, String suffix, String prefix,
                                    boolean centered, boolean barStyle, boolean fitToFont, boolean highlight) {
        int lineHeight = this.font.getHeight();
        if (barStyle) {
            this.drawBottomBar(heads, suffix, prefix, null);
            this.rowCount = this.getHeight() / this.font.getHeight();
        } else {
            if (fitToFont) {
                this.rowCount = this.getHeight() / lineHeight;
            } else {
                this.rowCount = Math.max(9, options.length);
            }
            this.drawBandedFrame(heads, suffix, prefix, null, this.rowCount);
            lineHeight = this.getHeight() / this.rowCount;
        }
        int rem = this.rowCount - 1;//每页行数
        int i0 = 0;//标题
        if (heads != null) {
            i0 = 1;
            rem--;
        }
        int pages = options.length / rem;//总页数
        if (options.length % rem > 0) {
            pages++;
        }
        if (pages > 1) {
            int j = (sltIdx + 1) / rem;//当前页码
            if ((sltIdx + 1) % rem > 0) {
                j++;
            }
            this.drawSoftKeys(null, null, null, new StringBuffer().append(j).append("/").append(pages).toString());
        }
        int i = sltIdx % rem;
        int end = Math.min(sltIdx + (rem - i), options.length);
        int sx = sltIdx - i;
        for (int x, y, i5 = sx; i5 < end; i5++) {
            x = (centered) ? (this.getWidth() - this.stringWidth2(options[i5])) >> 1 : 0;
            y = i0 * lineHeight;
            String text = options[i5];
            if (i5 == sltIdx && highlight) {
                this.drawText(text, x, y + ((lineHeight - this.currentGraphics.getFont().getHeight()) >> 1), 0x14, 0x00CC0000);
            } else {
                this.drawText(text, x, y + ((lineHeight - this.currentGraphics.getFont().getHeight()) >> 1), 0x14, 0x00000000);
            }
            i0++;
        }

        if (heads != null) {
            sltIdx++;
        }

        int r = sltIdx - sx;
        if (this.arrowImage == null) {
            this.arrowImage = Gamelet.loadImage("/arrow.png");
        }
        this.currentGraphics.drawImage(this.arrowImage, this.getWidth() - (this.arrowImage.getWidth() >> 2),
                lineHeight * r + ((lineHeight - this.arrowImage.getHeight()) >> 1), 0x14);
    }

    public final void drawSoftKeys(String key0, String key1, String key2, String suffix) {
        int width = this.getWidth();
        int x, y;
        if (key0 != null) {
            y = 0;
            x = (width - this.stringWidth2(key0)) >> 1;
            this.drawText(key0, x, y, 0x14, 0x00000000);//居上
        }
        y = this.getHeight() - 1;
        if (key1 != null) {
            x = 0;
            this.drawText(key1, x, y, 0x24, 0x00000000);//居左
        }
        if (key2 != null) {//居右
            this.drawText(key2, width, y, 0x28, 0x00000000);
        }
        if (suffix != null) {//居中
            x = this.font.stringWidth(suffix);
            x = (width - x) >> 1;
            this.drawText(suffix, x, y, 0x24, 0xCC0000);
        }
    }

    // 选择头像
    public final void drawHeadSelect() {

        this.drawBottomBar("请选择您的头像", "确定", "取消", null);

        if (this.headImage == null) {
            this.headImage = Gamelet.loadImage("/head.png");
        }
        int x = 0, y = 0;
        int x_c = (getWidth() - 72 - 24) >> 1; //头像x坐标 居中显示
        int y_c = (getHeight() - (this.headImage.getHeight() << 1) - 10) >> 1; //头像y坐标 居中显示

        int x_n = x_c, y_n = y_c;
        for (int i = 0; i < 8; i++) {
            this.currentGraphics.setClip(x_n, y_n, 18, 18);
            this.currentGraphics.drawImage(this.headImage, x_n - i*18, y_n, 0x14);
            x_n += 26;
            if (i == 3) {//第一行绘制完毕
                x_n = x_c;
                y_n = y_n + 18 + 10; //第二行
            }
        }
        this.currentGraphics.setClip(0, 0, this.getWidth(), this.getHeight());

        //头像选择框
        x = x_c + this.gamelet.mode%4 * 26 - 1;
        y = y_c + this.gamelet.mode/4 * 28 - 2;
        this.currentGraphics.setColor(0xFFCC00);
        this.currentGraphics.drawRect(x, y, 20, 20);
    }

    // 选择性别
    public final void drawGenderSelect() {
        this.drawBottomBar("请选择您的性别", "确定", "取消", null);

        int width = (this.getWidth() >> 1);
        int height = this.font.getHeight();
        int x = (this.getWidth() >> 2);
        int y = ((this.getHeight() - 3 * height) >> 1);
        this.fillBox(2, y + 2 * height * this.genderSelected, this.getWidth() - 4, height + 2, 0x0000ff);
        this.fillBox(x, y, width, height + 2, 0xFB915D); //女方框
        this.fillBox(x, y + 2 * height, width, height + 2, 0xFB915D); //男方框
        String femaleLabel = "女", maleLabel = "男";
        this.drawText(femaleLabel, (this.getWidth() - this.font.stringWidth(femaleLabel)) >> 1,
                y + 1, 0x14, 0x00000000);
        this.drawText(maleLabel, (this.getWidth() - this.font.stringWidth(maleLabel)) >> 1,
                y + 2 * height + 1, 0x14, 0x00000000);
    }

    public final void drawBottomBar(String d, String e0, String e1, String e2) {
        this.fillBox(0, this.getHeight() - this.currentGraphics.getFont().getHeight(), this.getWidth(), this.currentGraphics.getFont().getHeight(), 0xFFCC00);

        int i =  this.getHeight() - this.currentGraphics.getFont().getHeight();
        int k = 0;
        if ( d != null)
        {
            i = i- this.currentGraphics.getFont().getHeight();
            k = this.currentGraphics.getFont().getHeight();
            this.fillBox(0,0,this.getWidth(),this.currentGraphics.getFont().getHeight(),16703593);
        }

        this.fillBox(0, k, this.getWidth(), i, 6854141);
        this.drawSoftKeys(d, e0, e1, e2);
    }

    public final void drawTwoKeyBar(String e0, String e1) {
        this.currentGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
        this.currentGraphics.translate(-this.currentGraphics.getTranslateX(), -this.currentGraphics.getTranslateY());
        int i = this.currentGraphics.getFont().getHeight();
        this.fillBox(0, this.getHeight() - i, this.getWidth(), i, 0xFFCC00);
        this.drawSoftKeys(null, e0, e1, null);
    }

    public final void drawPagedList() {
        int start = this.currentPage * this.linesPerPage;
        int end = Math.min(this.displayLines.length, start + this.linesPerPage);
        int y = this.currentGraphics.getFont().getHeight();
        for (int i0 = start; i0 < end; i0++) {
            // 书写位置
            drawText(displayLines[i0], 2, y, 0x00000014, 0x00000000);
            y += this.getFontHeight();
        }
    }

    private void showUserConfirm() {
        Gamelet.loadConfig();
        Form form = new Form("用户确认");
        // 从应用属性中取蛙号密码
        if (this.gamelet.settings.userId.length() == 0) {
            String uid = this.gamelet.getAppProperty("User-UID");
            if (uid != null) {
                this.gamelet.settings.userId = uid;
            }
        }

        if (this.gamelet.settings.password.length() == 0) {
            String pwd = this.gamelet.getAppProperty("User-PWD");
            if (pwd != null) {
                this.gamelet.settings.password = pwd;
            }
        }
        this.autoPopulated = new TextField("蛙号", this.gamelet.settings.userId, 10, 0);
        form.append(this.autoPopulated);

        this.passwordField = new TextField("密码", this.gamelet.settings.password, 10, 0);
        form.append(this.passwordField);
        form.append("新用户请返回主菜单选择\'注册新用户\'!");
        form.addCommand(this.okCommand);
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        this.setState(38);
        this.showDisplay(form);
    }

    private void showRegisterForm() {
        this.autoPopulated = new TextField("请设置密码", "", 10, 0);
        Form form = new Form("注册新用户");
        form.append("系统将自动为您分配一个蛙号。");
        form.append(this.autoPopulated);
        form.append("密码请使用数字或字母，建议不少于6位!");
        form.addCommand(this.registerCommand);
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        this.setState(98);
        this.showDisplay(form);
    }

    // 设置别名
    public final void showNicknameForm() {
        this.autoPopulated = new TextField("请输入新的昵称(少于10个字符或５个汉字)：", this.gamelet.settings.nickname, 8, 0);
        Form form = new Form("设置别名");
        form.append(this.autoPopulated);
        form.addCommand(this.okCommand);
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        this.setState(2);
        this.showDisplay(form);
    }

}
