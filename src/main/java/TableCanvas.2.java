import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class TableCanvas extends Canvas implements CommandListener, Runnable {
    public static boolean enabled = false;
    public int leftSoftKey = 22;
    public int rightSoftKey = 21;
    public int textOffset = 8;
    public int rowHeight = 21;
    public int gateItemCount = 0;
    public String[] gateItems = null;
    public volatile int scoreTab = 1;
    public int rankIndex = 0;
    public int rankCount = 0;
    public int tableMenuCount = 0;
    public String[] tableMenuItems = null;
    public int tableMenuLength = 4;
    public int recordCount = 0;
    public int recordIndex = 0;
    public Object lock = new Object();
    public ScoreBoard scoreBoard = null;
    public String[] entries = null;
    public volatile int entryIndex = 0;
    public volatile boolean submenuOpen = false;
    public volatile int submenuIndex = 0;
    public int markedIndex = -1;
    public int chatIndex = 0;
    public volatile String[] chatLines = null;
    private int scrollX = 0;
    private int scrollY = 0;
    public static volatile boolean chatPending = false;
    private TimerTask timerTask = null;
    public Gamelet gamelet = null;
    public volatile boolean handlingKey = false;
    public volatile int pendingState = -1;
    public volatile int gateIndex = 0;
    public volatile int configIndex = 0;
    public volatile int tableMenuIndex = 0;
    public volatile int toggleChoice = 0;
    public String[] listItems = null;
    public byte[] gridValues = null;
    public int counter = 0;
    private volatile int tableMode = 0;
    public volatile boolean inputLocked = true;
    public byte[] handCards = null;
    public volatile int cardIndex = 0;
    private volatile boolean waiting = false;
    private byte[][] melds = (byte[][]) null;
    public byte turnPhase = 0;
    // 当前选中的两张牌，以及三组可选的牌对
    private volatile int pickFirst = -1;
    private volatile int pickSecond = -1;
    private volatile int pairOneFirst = -1;
    private volatile int pairOneSecond = -1;
    private volatile int pairTwoFirst = -1;
    private volatile int pairTwoSecond = -1;
    private volatile int pairThreeFirst = -1;
    private volatile int pairThreeSecond = -1;
    private volatile boolean canPong = false;
    private volatile boolean canExposedKong = false;
    private volatile boolean canAddedKong = false;
    private volatile boolean canConcealedKong = false;
    private volatile boolean canWin = false;
    private volatile boolean chowOptionOne = false;
    private volatile boolean chowOptionTwo = false;
    private volatile boolean chowOptionThree = false;
    private volatile boolean canSelfDrawWin = false;
    private int claimType = 0;
    private String claimTile;
    private String claimText;
    private int auxValue;
    private int lastDiscard = 0;
    private int auxCount;
    public int level = 0;
    public byte optionIndex = 0;
    public byte optionCount = 0;
    public byte savedStyle = 0;
    public boolean savedFlag = false;
    public String savedText = null;
    public String[] pageLines = null;
    public String pageTitle = null;
    public int lineIndex = 0;
    public int lineCount = 0;

    // 按键分发：按当前界面状态处理方向键、数字键和左右软键
    public final void handleKey(int keyCode) {
        if (!handlingKey && !inputLocked) {
            handlingKey = true;
            int gameAction = 99999;
            if (Math.abs(keyCode) != leftSoftKey && Math.abs(keyCode) != rightSoftKey) {
                try {
                    gameAction = getGameAction(keyCode);
                } catch (Throwable e) {}
            }
            int key = Math.abs(keyCode);
            switch (getState()) {
                case -100:
                case 5:
                case 6:
                case 7:
                case 31:
                case 34:
                case 36:
                case 37:
                case 40:
                    if (gameAction != 1 && key != 50) {
                        if (gameAction != 6 && key != 56) {
                            if (key != rightSoftKey && key != 35) {
                                break;
                            }
                            pageLines = null;
                            pageTitle = null;
                            if (getState() == 31) {
                                setState(8);
                                break;
                            }
                            if (getState() == 5) {
                                setState(1);
                                break;
                            }
                            if (getState() == 34) {
                                setState(33);
                                break;
                            }
                            if (getState() == 37) {
                                setState(35);
                                break;
                            }
                            if (getState() == 36) {
                                backToTable();
                                break;
                            }
                            if (getState() == -100) {
                                Gamelet.quit();
                                break;
                            }
                            setState(0);
                            break;
                        }
                        lineIndex = (lineIndex + 1) % lineCount;
                        repaint();
                        break;
                    }
                    lineIndex = (lineIndex + lineCount - 1) % lineCount;
                    repaint();
                    break;
                case -3:
                case -2:
                case -1:
                    dismissError();
                    break;
                case 0:
                    if (gameAction != 1 && key != 50) {
                        if (gameAction != 6 && key != 56) {
                            if (gameAction != 8 && key != leftSoftKey && key != 42) {
                                if (key != rightSoftKey && key != 35) {
                                    break;
                                }
                                Gamelet.quit();
                                break;
                            }
                            String item = "";
                            if (gateIndex >= 0 && gateIndex < gateItemCount) {
                                item = gateItems[gateIndex];
                            }
                            if (item.equals("start")) {
                                startGame();
                                break;
                            }
                            if (item.equals("register")) {
                                register();
                                break;
                            }
                            if (item.equals("conf")) {
                                if (ensureConnected()) {
                                    savedStyle = gamelet.styleChoice;
                                    savedFlag = gamelet.settings.toggleOption;
                                    savedText = gamelet.settings.textOption;
                                    setState(1);
                                }
                                break;
                            }
                            if (item.equals("music")) {
                                gamelet.setMusic(!gamelet.musicOn);
                                repaint();
                                break;
                            }
                            if (item.equals("notice")) {
                                if (ensureConnected()) {
                                    setState(96);
                                    requestData(11);
                                }
                                break;
                            }
                            if (item.equals("highScore")) {
                                if (ensureConnected()) {
                                    setState(32);
                                }
                                break;
                            }
                            if (item.equals("help")) {
                                showHelp();
                                break;
                            }
                            if (item.equals("about")) {
                                showAbout();
                            }
                            break;
                        }
                        gateIndex = (gateIndex + 1) % gateItemCount;
                        repaint();
                        break;
                    }
                    gateIndex = (gateIndex + gateItemCount - 1) % gateItemCount;
                    repaint();
                    break;
                case 1:
                    if (gameAction != 1 && key != 50) {
                        if (gameAction != 6 && key != 56) {
                            if (gameAction != 8 && key != leftSoftKey && key != 42) {
                                if (key != rightSoftKey && key != 35) {
                                    break;
                                }
                                // 设置有改动时先应用再保存
                                if (gamelet.settings.style != savedStyle || !gamelet.settings.textOption.equals(savedText) || gamelet.settings.toggleOption != savedFlag) {
                                    applyConfig();
                                    Gamelet.saveSettings();
                                }
                                setState(0);
                                break;
                            }
                            if (configIndex == 0) {
                                openAccountSettings();
                                break;
                            }
                            if (configIndex == 1) {
                                toggleChoice = gamelet.settings.toggleOption ? 1 : 0;
                                setState(3);
                                break;
                            }
                            if (configIndex == 2) {
                                gamelet.styleChoice = (byte) gamelet.settings.style;
                                setState(4);
                                repaint();
                                break;
                            }
                            if (configIndex == 3) {
                                openAdvancedSettings();
                            }
                            break;
                        }
                        configIndex = (configIndex + 1) % 4;
                        repaint();
                        break;
                    }
                    configIndex = (configIndex + 3) % 4;
                    repaint();
                    break;
                case 3:
                    if (key != leftSoftKey && key != 42 && gameAction != 8) {
                        if (key != rightSoftKey && key != 35) {
                            if (gameAction != 1 && key != 50 && gameAction != 6 && key != 56) {
                                break;
                            }
                            toggleChoice = (toggleChoice + 1) % 2;
                            repaint();
                            break;
                        }
                        setState(1);
                        break;
                    }
                    gamelet.settings.toggleOption = toggleChoice == 1;
                    setState(1);
                    break;
                case 4:
                    // 0..7 排成两行，每行四个
                    if (key != leftSoftKey && key != 42 && gameAction != 8) {
                        if (key != rightSoftKey && key != 35) {
                            if (gameAction != 1 && key != 50) {
                                if (gameAction != 6 && key != 56) {
                                    if (gameAction != 2 && key != 52) {
                                        if (gameAction != 5 && key != 54 || gamelet.styleChoice >= 7) {
                                            break;
                                        }
                                        gamelet.styleChoice++;
                                        repaint();
                                        break;
                                    }
                                    if (gamelet.styleChoice > 0) {
                                        gamelet.styleChoice--;
                                        repaint();
                                    }
                                    break;
                                }
                                if (gamelet.styleChoice <= 3) {
                                    gamelet.styleChoice += 4;
                                    repaint();
                                }
                                break;
                            }
                            if (gamelet.styleChoice >= 4) {
                                gamelet.styleChoice -= 4;
                                repaint();
                            }
                            break;
                        }
                        setState(1);
                        break;
                    }
                    gamelet.settings.style = gamelet.styleChoice;
                    setState(1);
                    break;
                case 8:
                    if (key != leftSoftKey && key != 42 && gameAction != 8) {
                        if (key != rightSoftKey && key != 35) {
                            if (gameAction != 1 && key != 50) {
                                if (gameAction != 6 && key != 56) {
                                    break;
                                }
                                gamelet.settings.listIndex = (gamelet.settings.listIndex + 1) % listItems.length;
                                repaint();
                                break;
                            }
                            gamelet.settings.listIndex = (gamelet.settings.listIndex + listItems.length - 1) % listItems.length;
                            repaint();
                            break;
                        }
                        cancelList();
                        break;
                    }
                    if (gamelet.settings.listIndex == listItems.length - 1) {
                        openListExtra();
                        break;
                    }
                    confirmListSelection();
                    break;
                case 9:
                    // 两列网格：上下移动两格，左右移动一格
                    if (!isEditing() && (key == rightSoftKey || key == 35)) {
                        cancelGrid();
                        break;
                    }
                    if (!isEditing() && (key == leftSoftKey || key == 42 || gameAction == 8)) {
                        confirmGrid();
                        break;
                    }
                    if (isEditing() && (key == leftSoftKey || key == 42)) {
                        commitInput();
                        break;
                    }
                    if (!isEditing() && (gameAction == 1 || key == 50)) {
                        if (gamelet.settings.gridIndex >= 2) {
                            gamelet.settings.gridIndex -= 2;
                            repaint();
                        }
                        break;
                    }
                    if (!isEditing() && (gameAction == 6 || key == 56)) {
                        if (gamelet.settings.gridIndex < gridValues.length - 2) {
                            gamelet.settings.gridIndex += 2;
                            repaint();
                        }
                        break;
                    }
                    if (!isEditing() && (gameAction == 2 || key == 52)) {
                        if (gamelet.settings.gridIndex >= 1) {
                            gamelet.settings.gridIndex--;
                        } else {
                            gamelet.settings.gridIndex = gridValues.length - 1;
                        }
                        repaint();
                        break;
                    }
                    if (!isEditing() && (gameAction == 5 || key == 54)) {
                        if (gamelet.settings.gridIndex < gridValues.length - 1) {
                            gamelet.settings.gridIndex++;
                        } else {
                            gamelet.settings.gridIndex = 0;
                        }
                        repaint();
                    }
                    break;
                case 10:
                case 11:
                    {
                        if (waiting) {
                            break;
                        }
                        // 数字键 1..4 对应各类声明，其余为选牌与菜单操作
                        if (!chowOptionThree && !chowOptionTwo && !chowOptionOne || key != 49) {
                            if (canPong && key == 50) {
                                if (canPong) {
                                    claimType = 3;
                                    claimText = new StringBuffer().append(claimTile).append(claimTile).append(claimTile).toString();
                                    handCards = CardUtil.remove(handCards, CardUtil.parseTile(claimTile));
                                    handCards = CardUtil.remove(handCards, CardUtil.parseTile(claimTile));
                                    melds = CardUtil.appendMeld(melds, CardUtil.parseTiles(claimText));
                                    sendClaim(claimText, 1);
                                }
                                break;
                            }
                            if (!canExposedKong && !canConcealedKong && !canAddedKong || key != 51) {
                                if (!canWin && !canSelfDrawWin || key != 52) {
                                    if (key != rightSoftKey && key != 35) {
                                        if (key != leftSoftKey && key != 42) {
                                            if (gameAction == 8) {
                                                if (tableMode == 1 && turnPhase == 2 && cardIndex != 0) {
                                                    discardSelected();
                                                    break;
                                                }
                                                if (tableMode == 3) {
                                                    selectTableMenuItem();
                                                    break;
                                                }
                                                if (tableMode == 7) {
                                                    sendChat(chatLines[chatIndex]);
                                                }
                                                break;
                                            }
                                            if (tableMode <= 2 && (gameAction == 2 || key == 52)) {
                                                if (!chowOptionThree && !chowOptionTwo && !chowOptionOne) {
                                                    cardIndex--;
                                                    if (cardIndex < 0) {
                                                        cardIndex = handCards.length;
                                                    }
                                                } else if (pickFirst == pairThreeFirst) {
                                                    if (chowOptionOne) {
                                                        pickFirst = pairOneFirst;
                                                        pickSecond = pairOneSecond;
                                                    } else if (chowOptionTwo) {
                                                        pickFirst = pairTwoFirst;
                                                        pickSecond = pairTwoSecond;
                                                    }
                                                } else if (pickFirst == pairTwoFirst) {
                                                    if (chowOptionThree) {
                                                        pickFirst = pairThreeFirst;
                                                        pickSecond = pairThreeSecond;
                                                    } else if (chowOptionOne) {
                                                        pickFirst = pairOneFirst;
                                                        pickSecond = pairOneSecond;
                                                    }
                                                } else if (pickFirst == pairOneFirst) {
                                                    if (chowOptionTwo) {
                                                        pickFirst = pairTwoFirst;
                                                        pickSecond = pairTwoSecond;
                                                    } else if (chowOptionOne) {
                                                        pickFirst = pairOneFirst;
                                                        pickSecond = pairOneSecond;
                                                    }
                                                }
                                                repaint();
                                                break;
                                            }
                                            if (tableMode <= 2 && (gameAction == 5 || key == 54)) {
                                                if (!chowOptionThree && !chowOptionTwo && !chowOptionOne) {
                                                    cardIndex++;
                                                    if (cardIndex > handCards.length) {
                                                        cardIndex = 0;
                                                    }
                                                } else if (pickFirst == pairThreeFirst) {
                                                    if (chowOptionTwo) {
                                                        pickFirst = pairTwoFirst;
                                                        pickSecond = pairTwoSecond;
                                                    } else if (chowOptionOne) {
                                                        pickFirst = pairOneFirst;
                                                        pickSecond = pairOneSecond;
                                                    }
                                                } else if (pickFirst == pairTwoFirst) {
                                                    if (chowOptionOne) {
                                                        pickFirst = pairOneFirst;
                                                        pickSecond = pairOneSecond;
                                                    } else if (chowOptionThree) {
                                                        pickFirst = pairThreeFirst;
                                                        pickSecond = pairThreeSecond;
                                                    }
                                                } else if (pickFirst == pairOneFirst) {
                                                    if (chowOptionThree) {
                                                        pickFirst = pairThreeFirst;
                                                        pickSecond = pairThreeSecond;
                                                    } else if (chowOptionTwo) {
                                                        pickFirst = pairTwoFirst;
                                                        pickSecond = pairTwoSecond;
                                                    }
                                                }
                                                repaint();
                                                break;
                                            }
                                            if (gameAction != 6 && key != 56) {
                                                if (gameAction != 1 && key != 50) {
                                                    break;
                                                }
                                                if (tableMode == 3) {
                                                    tableMenuIndex = (byte) ((tableMenuIndex + tableMenuLength - 1) % tableMenuLength);
                                                    repaint();
                                                    break;
                                                }
                                                if (tableMode == 5) {
                                                    recordIndex = (recordIndex + recordCount - 1) % recordCount;
                                                    repaint();
                                                    break;
                                                }
                                                if (tableMode == 6) {
                                                    lineIndex = (lineIndex + lineCount - 1) % lineCount;
                                                    repaint();
                                                    break;
                                                }
                                                if (tableMode == 7) {
                                                    chatIndex = (chatIndex + chatLines.length - 1) % chatLines.length;
                                                    repaint();
                                                }
                                                break;
                                            }
                                            if (tableMode == 3) {
                                                tableMenuIndex = (byte) ((tableMenuIndex + 1) % tableMenuLength);
                                                repaint();
                                                break;
                                            }
                                            if (tableMode == 5) {
                                                recordIndex = (recordIndex + 1) % recordCount;
                                                repaint();
                                                break;
                                            }
                                            if (tableMode == 6) {
                                                lineIndex = (lineIndex + 1) % lineCount;
                                                repaint();
                                                break;
                                            }
                                            if (tableMode == 7) {
                                                chatIndex = (chatIndex + 1) % chatLines.length;
                                                repaint();
                                            }
                                            break;
                                        }
                                        switch (tableMode) {
                                            case 1:
                                                setTableMode(3);
                                                repaint();
                                                break;
                                            case 3:
                                                selectTableMenuItem();
                                                break;
                                            case 7:
                                                chatPending = false;
                                                closeChat();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    switch (tableMode) {
                                        case 1:
                                            if (turnPhase == 2 && cardIndex != 0) {
                                                discardSelected();
                                            }
                                            break;
                                        case 2:
                                            if (!canConcealedKong && !canAddedKong && !canSelfDrawWin) {
                                                sendClaim(null, 0);
                                                break;
                                            }
                                            setState(11);
                                            turnPhase = 2;
                                            lastDiscard = -1;
                                            canConcealedKong = false;
                                            canAddedKong = false;
                                            canSelfDrawWin = false;
                                            setTableMode(1);
                                            drawTile();
                                            repaint();
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                            if (!chowOptionThree && !chowOptionTwo && !chowOptionOne && !canPong && !canExposedKong && !canConcealedKong && !canAddedKong && !canWin && !canSelfDrawWin) {
                                                setTableMode(1);
                                            } else {
                                                setTableMode(2);
                                            }
                                            showScreen((Displayable) this);
                                            repaint();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                if (canWin) {
                                    claimType = 1;
                                    sendClaim(claimText, 1);
                                    break;
                                }
                                if (canSelfDrawWin) {
                                    claimType = 9;
                                    sendClaim(claimText, 1);
                                }
                                break;
                            }
                            if (!canExposedKong && !canConcealedKong && !canAddedKong) {
                                break;
                            }
                            byte tile = CardUtil.parseTile(claimTile);
                            claimText = new StringBuffer().append(claimTile).append(claimTile).append(claimTile).append(claimTile).toString();
                            byte[] meld = CardUtil.parseTiles(claimText);
                            if (canExposedKong) {
                                claimType = 41;
                                handCards = CardUtil.remove(handCards, tile);
                                handCards = CardUtil.remove(handCards, tile);
                                handCards = CardUtil.remove(handCards, tile);
                                melds = CardUtil.appendMeld(melds, meld);
                            } else if (canConcealedKong) {
                                claimType = 43;
                                handCards = CardUtil.remove(handCards, tile);
                                handCards = CardUtil.remove(handCards, tile);
                                handCards = CardUtil.remove(handCards, tile);
                                handCards = CardUtil.remove(handCards, tile);
                                byte[] hiddenMeld = {48, 48, 48, tile};
                                melds = CardUtil.appendMeld(melds, hiddenMeld);
                            } else if (canAddedKong) {
                                claimType = 42;
                                handCards = CardUtil.remove(handCards, tile);
                                melds = CardUtil.extendMeld(melds, tile);
                            }
                            sendClaim(claimText, 1);
                            break;
                        }
                        if (!chowOptionThree && !chowOptionTwo && !chowOptionOne || pickFirst == -1 || pickSecond == -1) {
                            break;
                        }
                        claimType = 2;
                        byte first = handCards[pickFirst];
                        byte second = handCards[pickSecond];
                        claimText = new StringBuffer().append(claimTile).append(CardUtil.tileText(first)).append(CardUtil.tileText(second)).toString();
                        byte[] meld;
                        CardUtil.sort(meld = CardUtil.parseTiles(claimText));
                        handCards = CardUtil.remove(handCards, first);
                        handCards = CardUtil.remove(handCards, second);
                        melds = CardUtil.appendMeld(melds, meld);
                        sendClaim(claimText, 1);
                        break;
                    }
                case 12:
                    if (gameAction != 1 && key != 50) {
                        if (gameAction != 6 && key != 56) {
                            if (key != leftSoftKey && key != 42) {
                                break;
                            }
                            confirmOption();
                            break;
                        }
                        optionIndex = (byte) ((optionIndex + 1) % optionCount);
                        repaint();
                        break;
                    }
                    optionIndex = (byte) ((optionIndex + optionCount - 1) % optionCount);
                    repaint();
                    break;
                case 13:
                    if (key != rightSoftKey && key != 35) {
                        if (key != leftSoftKey && key != 42) {
                            break;
                        }
                        submitInput();
                        break;
                    }
                    commitInput();
                    break;
                case 32:
                    // 高分榜共四页，循环切换
                    if (gameAction != 1 && key != 50) {
                        if (gameAction != 6 && key != 56) {
                            if (gameAction != 8 && key != leftSoftKey && key != 42) {
                                if (key != rightSoftKey && key != 35) {
                                    break;
                                }
                                setState(0);
                                break;
                            }
                            requestData(10);
                            break;
                        }
                        scoreTab++;
                        if (scoreTab == 5) {
                            scoreTab = 1;
                        }
                        repaint();
                        break;
                    }
                    scoreTab--;
                    if (scoreTab == 0) {
                        scoreTab = 4;
                    }
                    repaint();
                    break;
                case 33:
                    if (key != rightSoftKey && key != 35) {
                        if (key != leftSoftKey && key != 42) {
                            if (gameAction != 1 && key != 50) {
                                if (gameAction != 6 && key != 56) {
                                    break;
                                }
                                rankIndex = (rankIndex + 1) % rankCount;
                                repaint();
                                break;
                            }
                            rankIndex = (rankIndex + rankCount - 1) % rankCount;
                            repaint();
                            break;
                        }
                        if (scoreBoard != null && scoreBoard.hasEntries()) {
                            openRankDetail();
                        }
                        break;
                    }
                    setState(32);
                    break;
                case 35:
                    if (key != leftSoftKey && key != 42) {
                        if (key != rightSoftKey && key != 35) {
                            if (gameAction != 1 && key != 50) {
                                if (gameAction != 6 && key != 56) {
                                    if (gameAction == 8) {
                                        if (submenuOpen) {
                                            confirmSubmenu();
                                            break;
                                        }
                                        openEntry();
                                    }
                                    break;
                                }
                                if (submenuOpen) {
                                    this.submenuIndex = (this.submenuIndex + 1) % 3;
                                } else {
                                    entryIndex = (entryIndex + 1) % entries.length;
                                }
                                repaint();
                                break;
                            }
                            if (submenuOpen) {
                                this.submenuIndex = (this.submenuIndex + 2) % 3;
                            } else {
                                entryIndex = (entryIndex + entries.length - 1) % entries.length;
                            }
                            repaint();
                            break;
                        }
                        if (submenuOpen) {
                            submenuOpen = false;
                            repaint();
                            break;
                        }
                        leaveEntries();
                        break;
                    }
                    if (submenuOpen) {
                        confirmSubmenu();
                        break;
                    }
                    submenuOpen = true;
                    repaint();
                    break;
                case 39:
                    if (key != leftSoftKey && key != 42) {
                        if (key != rightSoftKey && key != 35) {
                            if (gameAction != 6 && key != 56) {
                                break;
                            }
                            lineIndex = (lineIndex + 1) % lineCount;
                            repaint();
                            break;
                        }
                        inputLocked = true;
                        requestData(9);
                        break;
                    }
                    setState(8);
                    break;
                default:
                    break;
            }
            handlingKey = false;
            return;
        }
    }

    // 执行牌桌菜单中选中的一项
    public final void selectTableMenuItem() {
        String item = "";
        if (tableMenuIndex >= 0 && tableMenuIndex < tableMenuCount) {
            item = tableMenuItems[tableMenuIndex];
        }
        if (!item.equals("showHistory") && !item.equals("showAllMeldCard")) {
            if (item.equals("showPlayerInfo")) {
                showPlayerInfo();
                return;
            }
            if (item.equals("chat")) {
                openChat();
                return;
            }
            if (item.equals("music")) {
                gamelet.setMusic(!gamelet.musicOn);
                if (!gamelet.musicOn) {
                    stopMusic();
                }
                setTableMode(1);
                repaint();
            }
            return;
        }
        setTableMode(tableMenuIndex + 4);
        repaint();
    }
}
