package unnamed;
import com.dobetter.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;



public final class GameCanvas extends FullCanvas implements Runnable {

    Thread thread;
    /**
     * Target frame length in milliseconds; 50 ms caps the loop at about 20 frames per second.
     */
    static int frameDelay = 50;
    static boolean firstEntry = true;
    static boolean quitRequested;

    /**
     * Font.getFont(0, 0, 8) is FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; fontHeight below is read
     * from it once when the canvas is built.
     */
    public static final Font font = Font.getFont(0, 0, 8);

    public static HeroTemplate[] actorTemplates;

    public static ActionButton[] fighterTemplates;

    public static Effect[] levelGrowth;

    public static Skill2[] skills;

    public static Equip[] equipments;

    public static EquipType[] items;

    public static Mission[] missions;

    public static Skill[] chances;

    public static MartialArt[] artTemplates;

    public static byte state = -1;
    public static byte previousState = -1;

    public static byte stateBeforeHide = 0;
    public static byte currentState = 0;

    Image exitImage1;
    Image exitImage2;

    static ProgressBar helpScroll;
    static ProgressBar aboutScroll;

    static ProgressBar basePanel;

    static int scrollKey = 0;
    static boolean keyReleased = false;
    int releasedKey = 0;
    Image[] frameImages;
    int frameCounter;
    public Hud music;
    String musicName;

    public boolean musicChoice = false;

    int frame = 0;
    Image backgroundImage;
    Image wingsImage;
    Image menuLabelsImage;

    String[] mainMenuLabels = { "开始游戏", "读取进度", "游戏圈圈", "精品推荐", "游戏设定", "游戏帮助", "关于我们", "更多游戏", "退出游戏" };

    int mainMenuIndex = 0;
    DialogBox optionMenu;

    public static Image borderImage1;

    public static Image borderImage2;

    public static Image borderImage3;

    public static Image panelFrameImage;

    public static Image barImage;
    public static Image menuTabsImage;
    public static Image menuTabsSelectedImage;
    public static Image loadingImage;

    ProgressBar tipPanel;

    static String[] tipTexts = {
        "不同的外功要使用相关的武器才能装备，更换武器会直接装备该类最底层的外功",
        "角色等级越高武功修炼越容易，多多提高武功等级会使战斗更加轻松。",
        "如果打怪总是闪避说明你的命中太低了。",
        "附影闪这个技能在特殊情况很好用。",
        "打不过怪物怎么办？试试逃跑吧！",
        "留意一些微不足道的细节，你可能会发现一些特别的秘密。",
        "所有的boss都是纸老虎，如果第一次挑战失败的话，再接再厉！胜利一定会属于你！",
        "游戏过程中经常保存下是个很不错的选择。",
        "如果低于怪物等级，可以在适合的地点打怪练级",
    };

    static Vector actors = new Vector();

    static Vector pendingActors = new Vector();

    static Vector activeQuests = new Vector();

    static Vector killProgress = new Vector();

    static int cameraX = 0;
    static int cameraY = 0;
    int slideX;
    int slideY;
    int slideSpeed;
    Battle tileMap;
    static byte heroIndex = 0;
    static boolean heldUp;
    static boolean heldDown;
    static boolean heldLeft;
    static boolean heldRight;
    Actor hero;
    Vector followers = new Vector();

    int[][] partyTrail = new int[11][3];
    CharacterStats[] heroes;

    static Vector party = new Vector();

    static int maxHeroLevel = 50;

    static int maxArtLevel = 50;

    int[] slotIndices = { 0, 1, 2, 3 };

    static Inventory bag;

    Actor cameraTarget;
    Actor cameraPoint;
    Sprite keyPrompt;

    int dialogPos = 0;
    Actor nearbyActor;

    ProgressBar infoPanel;

    String speakerName;

    Sprite portraitSprite;

    String portraitName;
    boolean markerShown;
    Sprite marker;

    boolean portraitRight = false;

    static String placeName;

    static String sceneScript;

    boolean wipeActive = false;

    boolean wipeReveals = false;

    int wipeSpeed = 8;

    int wipeEdge = 0;
    boolean letterbox = false;

    ProgressBar introPanel;

    Image introImage;

    int introX = 0;

    int introY = 0;

    Vector logList = new Vector();

    ProgressBar dialogPanel;

    int messageTime = 0;

    int messageDuration = 0;

    int messageX = 0;

    int messageY = 0;

    int messageWidth = 0;

    int messageHeight = 0;

    int messageMarginX = 20;

    int messageMarginY = 20;

    int captionFrames = 30;

    int captionFrame = 0;

    String dialogTitle = "";

    String descText = "";

    boolean blackScreen = false;

    int lineFrames = 20;

    int fontHeight = font.getHeight();

    int holdFrames = 30;

    int fadeFrames = 30;

    int barWidth = 160;

    int barX = 40;

    int barY = 160;

    int alphaLevel = 255;

    boolean tabOpen = false;
    int menuCursor = 0;
    int partyCursor = 0;
    int selectedRoleId = 0;

    Image digitImage;
    Image gaugeImage;
    Image moneyImage;
    Actor[] avatars;
    int originX;

    int originY;

    int panelWidth = 176;

    int panelHeight = 208;

    String[] menuLabels = { "状态", "装备", "配备", "武功", "物品", "任务", "系统" };

    String[] equipSlotNames = { "武器", "衣服" };

    String[] skillTabNames = { "内功", "轻功", "外功" };

    String[] equipActions = { "更换装备", "卸下装备", "详细信息", "返回" };

    String[] equipActionsEmpty = { "更换装备", "<B6B6B6>卸下装备^", "<B6B6B6>详细信息^", "返回" };

    String[] systemMenuLabels = {
        "储存记录", "读取记录", "设置", "帮助", "返回主菜单"
    };
    Image arrowImage;
    Image tabOnImage;
    Image tabOffImage;
    DialogBox btnBack;
    DialogBox equipSlotList;
    DialogBox equipActionMenu;
    DialogBox equipCandidateList;
    DialogBox equipConfirmMenu;
    DialogBox questList;
    DialogBox systemMenu;
    DialogBox martialSlotList;
    DialogBox martialArtList;
    DialogBox martialActionMenu;
    DialogBox martialCandidateList;
    ProgressBar artDescription;

    int equipStep = 0;

    int martialStep = 0;

    Vector equipChoices;

    Vector martialChoices;

    int boxWidth = 176;
    int boxHeight = 208;
    /**
     * Centers the box horizontally on a 240-wide screen: (240 - 176) / 2 = 32.
     */
    int boxX = (240 - boxWidth) / 2;
    /**
     * Centers the box vertically on a 320-high screen: (320 - 208) / 2 = 56.
     */
    int boxY = (320 - boxHeight) / 2;
    ProgressBar detailPanel;
    String detailTitle;
    String detailText;
    int detailColor;
    String[] categoryNames = { "装备", "道具", "任务物品" };
    int itemCategory = 0;
    DialogBox itemList;

    DialogBox memberPicker;

    String[] itemCounts;

    ProgressBar itemDescription;

    ProgressBar questDescription;

    int itemStep = 0;

    int restoreCountdown = 0;

    int restoreShares = 1;

    int[] gainHp;

    int[] gainMp;

    int restoreTarget = 0;

    DialogBox choiceMenu;

    String choiceTarget;

    DialogBox shopList;

    DialogBox actionMenu;

    int listWidth = 200;

    int tradeMode;

    int[] itemIds;

    int[] itemPrices;

    String[] priceTexts;

    ProgressBar shopDescription;

    int shopStep = 0;

    int shopQuantity = 0;

    int shopArrowBlink = 0;

    int musicTrack = 1;

    /**
     * The rows have different lengths, so index each row by its own length rather than a fixed
     * width.
     */
    static final int[][] shopStock = {
        { 1, 2, 3, 15, 16, 17, 35, 40 },
        { 4, 5, 6, 17, 18, 19, 35, 40 },
        { 7, 8, 9, 10, 19, 20, 21, 36, 40 },
        { 11, 12, 22, 24, 25, 26, 27, 30, 31, 32, 36, 37 },
        { 0, 1, 4, 5 },
        { 1, 2, 5, 6, 8 },
        { 2, 3, 6, 7, 9 }
    };

    TextRenderer textRenderer;

    boolean hasCheckpoint = false;

    int checkpointCameraX;
    int checkpointCameraY;

    int checkpointHeroX;

    int checkpointHeroY;

    byte checkpointDirection;
    BattleScreen battleScene;
    boolean fightIntroShown;
    boolean shaking;

    boolean mapHidden;
    boolean flashing;
    int flashFrames;
    boolean raining;
    boolean lightning;
    Overlay rain;
    boolean overlayImageShown = false;
    Image overlayImage;
    boolean flagDA = false;
    boolean heroHidden = false;
    boolean screenBlack = false;
    boolean screenWhite = false;
    String lastTileScript = null;
    static int scriptState = 0;
    public int scriptLine;
    public int scriptWait = 0;
    static Vector scriptLines = new Vector();
    static int varCount;
    static String[] varNames;
    static int[] flagValues;

    Vector tileScripts = new Vector();
    String waitActorName;
    int waitLength = 0;

    static int loadingLineCount = 1;
    static int scriptLinesRun = 0;
    static String scriptName;
    /**
     * One entry per save slot, three in all; each shows the placeholder text until that slot is
     * written.
     */
    public static String[] saveNames = {
        "没有存档",
        "没有存档",
        "没有存档"
    };
    public static DialogBox btnSave;

    public static boolean savingGame = false;

    public GameCanvas() {
        int[][] lists1;

        lists1 = new int[][] {
            { 6, 11, 16, 21, 26, 31, 36, 41, 46, -1 },
            { 1, 2, 3, 4, 5, 6, 7, 8, 9, -1 }
        };
        int[][] lists2 = new int[][] {
            { 30, 40, 50, -1 },
            { 21, 22, 23, -1 }
        };
        int[][] lists3 = new int[][] {
            { 8, 15, 22, 29, 36, 43, -1 },
            { 37, 38, 39, 40, 41, 42, -1 }
        };
        int[][] lists4 = new int[][] {
            { 24, 32, 40, 48, -1 },
            { 65, 66, 67, 68, -1 }
        };

        // The game thread starts here, before the constructor finishes, so run() can reach
        // update() and redraw() while the fields below are still being set.
        this.thread = new Thread(this);
        this.thread.start();
        this.textRenderer = new TextRenderer();
        basePanel = new ProgressBar();
        // 16777215 is 0xFFFFFF, white in RGB; 0 is black.
        basePanel.setColors(0, 16777215, 16777215);

        enterStartScreen();
    }

    public final void run() {
        // The loop runs until quitRequested is set to true; then it falls through to
        // GameMidlet.quit(), so setting that flag shuts the application down rather than
        // requesting a repaint.
        while (!quitRequested) {
            long startTime = System.currentTimeMillis();
            // Input is polled before the released key is cleared, so a key pressed and released
            // within one frame is still seen by this frame's input handling.
            handleKeyInput();

            // a key was released since the last frame: clear its state
            if (keyReleased) {
                keyReleased = false;
                Input.releaseKey(this.releasedKey);
                Input.reset();
                int keyType;
                // Groups 0 to 3 each clear one held-direction or menu flag. Any other group clears
                // none of them, but releasedKey is still reset below.
                if ((keyType = Input.keyDirection(this.releasedKey)) == 0) {
                    heldUp = false;
                } else if (keyType == 1) {
                    heldDown = false;
                } else if (keyType == 2) {
                    heldLeft = false;
                } else if (keyType == 3) {
                    heldRight = false;
                }

                // Resetting to 0 means a second release in the same frame only clears the most
                // recent key, because releasedKey holds a single code.
                this.releasedKey = 0;
            }

            // Game state is updated before drawing, so each frame shows the state that includes
            // this frame's input.
            update();
            redraw();
            long elapsedTime;
            // Only the unused part of the frame budget is slept. For example, with frameDelay 50
            // and a frame that took 20 ms, the thread sleeps 30 ms. A frame taking 50 ms or more
            // starts the next one at once with no catch-up.
            if ((elapsedTime = System.currentTimeMillis() - startTime) < frameDelay) {
                try {
                    // An interrupted sleep is ignored and only shortens this one frame.
                    Thread.sleep(frameDelay - elapsedTime);
                } catch (Exception ignored) {
                }
            }
        }

        GameMidlet.quit();
    }

/**
 * Draws the screen chosen by state. Every layout except the landscape and network messages assumes
 * a fixed 240x320 screen.
 */
protected final void paint(Graphics g) {
    g.setFont(font);
        switch (state) {
            case 0:
                g.setClip(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                // Each logo frame is shown for 20 counts, e.g. frameCounter 45 selects image 2, so
                // frameCounter must stay below 20 times frameImages.length.
                g.drawImage(frameImages[(frameCounter / 20)], (240 - frameImages[(frameCounter / 20)].getWidth()) / 2, (320 - frameImages[(frameCounter / 20)].getHeight()) / 2, 0);
                Gfx.drawOutlinedString(g, "这里是logo" + (frameCounter / 20), 5, 320 - font.getHeight(), 0xffffff, 0x660000);
                break;
            case 1:
                g.setClip(0, 0, 240, 320);
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawString("是否开启音乐？", (240 - font.stringWidth("是否开启音乐？")) / 2, (320 - font.getHeight()) / 2, 0);
                g.drawString("是", 0, 320 - font.getHeight(), 0);
                g.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 0);
                g.drawString("默认否", (240 - font.stringWidth("默认否")) / 2, 320 - font.getHeight(), 0);
                g.setColor(0xff0000);
                g.drawString("关闭音效游戏更流畅", (240 - font.stringWidth("关闭音效游戏更流畅")) / 2, (320 - font.getHeight()) / 2 + font.getHeight(), 0);
                break;
            case 2:
                drawTitleScreen(g);
                break;
            case 3:
                drawTextFade(g);
                break;
            case 4:
                drawLoadingScreen(g);
                break;
            case 5:
            case 16:
                drawScene(g);
                // The menu label is drawn only while scriptState is 2.
                if (scriptState == 2) {
                    if (Input.menuOnLeft) {
                        textRenderer.setColors(0xffefd84c, 0xff000000);
                        textRenderer.setText("菜单");
                        textRenderer.drawString(g, "菜单", 5, 320 - TextRenderer.lineHeight - 2);
                    } else {
                        textRenderer.setColors(0xffefd84c, 0xff000000);
                        textRenderer.setText("菜单");
                        textRenderer.drawString(g, "菜单", 240 - TextRenderer.stringWidth("菜单") - 5, 320 - TextRenderer.lineHeight - 2);
                    }
                }
                break;
            case 6:
                // This overlay redraws the screen beneath it from previousState: 5 redraws the map
                // after advancing every actor's animation, 15 redraws the battle, and any other
                // value leaves only the popup.
                if (previousState == 5) {
                    for (int ii = 0; ii < actors.size(); ii++) {
                        Actor actor = (Actor) actors.elementAt(ii);
                        if (actor.reversed) {
                            actor.animateReversed(actor.action);
                        } else {
                            actor.animate(actor.action);
                        }
                    }
                    drawScene(g);
                }
                else if (previousState == 15) {
                    battleScene.render(g);
                }
                drawPopup(g,0,245,70);
                break;
            case 7:
                drawIntro(g);
                break;
            case 8:
                // This uses the same underlay rule as state 6, with the tooltip drawn on top.
                if (previousState == 5) {
                    for (int ii = 0; ii < actors.size(); ii++) {
                        Actor actor = (Actor) actors.elementAt(ii);
                        if (actor.reversed) {
                            actor.animateReversed(actor.action);
                        } else {
                            actor.animate(actor.action);
                        }
                    }
                    drawScene(g);
                } else if (previousState == 15) {
                    battleScene.render(g);
                }
                drawMessage(g);
                break;
            case 9:
                drawScene(g);
                drawMainPanel(g);
                break;
            case 10:
                drawDetailBox(g);
                break;
            case 11:
                if (previousState == 2) {
                    drawTitleScreen(g);
                } else if (previousState == 9) {
                    drawScene(g);
                    drawMainPanel(g);
                }
                // The panel is placed from optionMenu.x and y, while the menu is drawn centred, so
                // the two line up only when x and y already hold the centred position.
                Gfx.drawPanel(g, panelFrameImage, 9, 9, 0xffda8e, optionMenu.x - 10, optionMenu.y - 10, optionMenu.width + 20, optionMenu.height + 20);
                optionMenu.draw(g, (240 - optionMenu.width) / 2, (320 - optionMenu.height) / 2);
                break;
            case 12:
                drawScene(g);
                // The clip is 2 px wider and taller than the frame so that the frame's right and
                // bottom edges are not cut off.
                g.setClip((240 - choiceMenu.width) / 2 - 5, (320 - choiceMenu.height) / 2 - 5, choiceMenu.width + 12, choiceMenu.height + 12);
                Gfx.drawBox(g, (240 - choiceMenu.width) / 2 - 5, (320 - choiceMenu.height) / 2 - 5, choiceMenu.width + 10, choiceMenu.height + 10, 0xfbde90, 0x10222f, false);
                choiceMenu.draw(g, (240 - choiceMenu.width) / 2, (320 - choiceMenu.height) / 2);
                break;
            case 13:
            case 14:
                drawScene(g);
                // The list is lifted 50 px to make room for the description box drawn under it.
                g.setClip((240 - shopList.width) / 2 - 5, (320 - shopList.height) / 2 - 5 - 50, shopList.width + 12, shopList.height + 12);
                Gfx.drawBox(g, (240 - shopList.width) / 2 - 5, (320 - shopList.height) / 2 - 5 - 50, shopList.width + 10, shopList.height + 10, 0xfbde90, 0x10222f, false);
                    shopList.drawList(g, (240 - shopList.width) / 2, (320 - shopList.height) / 2 - 50, 15, priceTexts);
                // description box below the item list
                int X = (240 - listWidth) / 2;
                // The clip covers the 50 px box plus one pixel on each side, giving 52.
                g.setClip(X - 1 - 5, shopList.y + shopList.height + 15 - 1, listWidth + 2 + 10, 52);

                g.setColor(0x5a4542);
                g.fillRect(X - 5, shopList.y + shopList.height + 15, listWidth + 10, 50);
                g.setColor(0x371c18);
                g.drawRect(X - 5, shopList.y + shopList.height + 15, listWidth + 10, 50);
                g.setColor(0x000000);
                g.drawRect(X + 1 - 5, shopList.y + shopList.height + 15 + 1, listWidth - 2 + 10, 48);
                                // With an empty itemIds no description is drawn, because
                                // shopList.selectedIndex would have no entry to index.
                                if (itemIds.length != 0) {
                                    // tradeMode 0 reads descriptions from equipments; any other
                                    // value reads them from items.
                                    if (tradeMode == 0) {
                                        // The description is compared by reference, not by
                                        // content, so it is re-wrapped only when the selection
                                        // points at a different String object; an equal string
                                        // held in another object still triggers a re-layout.
                                        if (shopDescription.text != equipments[itemIds[shopList.selectedIndex]].description) {
                                            shopDescription.setColors(0, 0xffffff, 0x03141f);
                                            shopDescription.setText(equipments[itemIds[shopList.selectedIndex]].description, listWidth);
                                            // Text 40 px or taller becomes a 40 px scrolling view
                                            // so it fits the 50 px box with its 5 px inset.
                                            if (shopDescription.getTextHeight() >= 40) {
                                                shopDescription.setStyle(0, 0xffffff, 0x03141f, 40);
                                            }
                                        }
                                        shopDescription.draw(g, X + 5, shopList.y + shopList.height + 15 + 5);

                                    } else {
                                        if (shopDescription.text != items[itemIds[shopList.selectedIndex]].description) {
                                            shopDescription.setColors(0, 0xffffff, 0x03141f);
                                            shopDescription.setText(items[itemIds[shopList.selectedIndex]].description, listWidth);
                                            if (shopDescription.getTextHeight() >= 40) {
                                                shopDescription.setStyle(0, 0xffffff, 0x03141f, 40);
                                            }
                                        }
                                        shopDescription.draw(g, X + 5, shopList.y + shopList.height + 15 + 5);
                                    }
                                }
                // The money box is 85 px wide and hangs from the list's bottom-right corner.
                g.setClip(shopList.x + shopList.width - 85 - 1, shopList.y + shopList.height - 1, 87, font.getHeight() + 2);
                Gfx.drawBox(g, shopList.x + shopList.width - 85, shopList.y + shopList.height, 85, font.getHeight(), 0x2beeb7, 0x10222f, false);
                Gfx.drawOutlinedString(g, "金钱", shopList.x + shopList.width - 80, shopList.y + shopList.height + 1, 0xffff00, 0x000000);
                Gfx.drawOutlinedString(g, bag.money + "", shopList.x + shopList.width - 80 + font.stringWidth("金钱") + 10, shopList.y + shopList.height + 1, 0xffff00, 0x000000);
                        // shopStep 1 overlays the action menu, and 2 overlays the quantity and
                        // total box; other values show only the list.
                        if (shopStep == 1) {
                            g.setClip(0, 0, 240, 320);
                            Gfx.drawBox(g, (240 - actionMenu.width) / 2 - 5, (320 - actionMenu.height) / 2 - 5, actionMenu.width + 10, actionMenu.height + 10, 0xfbde90, 0x10222f, false);
                            actionMenu.draw(g, (240 - actionMenu.width) / 2, (320 - actionMenu.height) / 2);
                        } else if (shopStep == 2) {
                            // quantity and total price box
                            g.setClip(0, 0, 240, 320);
                            // The height fits two rows spaced by font height plus 10, plus 10 px
                            // of padding.
                            Gfx.drawBox(g, 56, 96, 128, 10 + (font.getHeight() + 10) * 2, 0xfbde90, 0x10222f, false);

                            Gfx.drawOutlinedString(g, "数量", 66, 106, 0xffffff, 0x000000);
                            Gfx.drawOutlinedString(g, shopQuantity + "", 126, 106, 0xffffff, 0x000000);
                            // shopArrowBlink acts as a blink counter that advances once per paint,
                            // so the arrows sit 10 px out for 5 paints, then 15 px out for the
                            // next 5.
                            if (shopArrowBlink % 10 < 5) {
                                Gfx.drawOutlinedString(g, "<", 126 - 10, 106, 0xffffff, 0x000000);
                                Gfx.drawOutlinedString(g, ">", 126 + font.stringWidth(shopQuantity + "") + 5, 106, 0xffffff, 0x000000);
                            } else {
                                Gfx.drawOutlinedString(g, "<", 126 - 15, 106, 0xffffff, 0x000000);
                                Gfx.drawOutlinedString(g, ">", 126 + font.stringWidth(shopQuantity + "") + 10, 106, 0xffffff, 0x000000);
                            }
                            // The blink rate follows the repaint rate, because the counter moves
                            // only when paint runs.
                            shopArrowBlink++;
                            Gfx.drawOutlinedString(g, "总价", 66, 106 + (font.getHeight() + 10), 0xffffff, 0x000000);
                            // itemPrices is indexed by the list position directly, not through
                            // itemIds; for example 3 units at a price of 120 shows 360.
                            Gfx.drawOutlinedString(g, (shopQuantity * itemPrices[shopList.selectedIndex]) + "", 126, 106 + (font.getHeight() + 10), 0xffffff, 0x000000);
                        }
                break;
            case 15:
                battleScene.render(g);
                break;
            case 17:
                if (previousState == 2) {
                    drawTitleScreen(g);
                } else if (previousState == 9) {
                    drawScene(g);
                    drawMainPanel(g);
                }
                // The panel follows btnSave.x and y in the same way that the option menu panel
                // follows optionMenu.
                Gfx.drawPanel(g, panelFrameImage, 9, 9, 0xffda8e, btnSave.x - 10, btnSave.y - 10, btnSave.width + 20, btnSave.height + 20);
                btnSave.draw(g, (240 - btnSave.width) / 2, (320 - btnSave.height) / 2);
                break;
            case 18:
                Gfx.drawPanel(g, panelFrameImage, 9, 9, 0xffda8e, 0, 0, 240, 320);
                g.setClip(0, 0, 240, 320);
                g.setColor(0x9f5d07);
                g.drawString("游戏帮助", (240 - font.stringWidth("游戏帮助")) / 2, 3, 0);
                // The view auto-scrolls by scrollSpeed on every paint, before key input is
                // applied.
                helpScroll.scrollOffset -= helpScroll.scrollSpeed;
                helpScroll.draw(g, 10, font.getHeight());
                // scrollKey 1 steps back 40 px only while the offset is above 40, so a positive
                // offset stays positive; scrollKey 2 adds 40 here with no check.
                if (scrollKey == 1) {
                    if (helpScroll.scrollOffset > 40) {
                        helpScroll.scrollOffset -= 40;
                    }
                } else if (scrollKey == 2) {
                    helpScroll.scrollOffset += 40;
                }
                g.setClip(0, 0, 240, 320);
                g.setClip(0, 0, 240, 320);
                g.setColor(0x9f5d07);
                // These two triangles mark the up and down scroll ends of the help text.
                g.fillTriangle(232, 17, 227, 25, 237, 25);
                g.fillTriangle(227, 290, 237, 290, 232, 296);
                if (Input.backOnLeft) {
                    textRenderer.setColors(0xff9f5d07, 0xff000000);
                    textRenderer.setText("返回");
                    textRenderer.drawString(g, "返回", 5, 320 - TextRenderer.lineHeight - 2);
                } else {
                    textRenderer.setColors(0xff9f5d07, 0xff000000);
                    textRenderer.setText("返回");
                    textRenderer.drawString(g, "返回", 240 - TextRenderer.stringWidth("返回") - 5, 320 - TextRenderer.lineHeight - 5);
                }
                break;
            case 19:
                Gfx.drawPanel(g, panelFrameImage, 9, 9, 0xffda8e, 0, 0, 240, 320);
                g.setClip(0, 0, 240, 320);
                g.setColor(0x9f5d07);
                g.drawString("关于我们", (240 - font.stringWidth("关于我们")) / 2, 3, 0);
                g.setClip(0, 0, 240, 320);
                // This applies the same auto-scroll and 40 px key stepping as the help screen.
                aboutScroll.scrollOffset -= aboutScroll.scrollSpeed;
                aboutScroll.draw(g, 10, font.getHeight());
                if (scrollKey == 1) {
                    if (aboutScroll.scrollOffset > 40) {
                        aboutScroll.scrollOffset -= 40;
                    }
                } else if (scrollKey == 2) {
                    aboutScroll.scrollOffset += 40;
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(0x9f5d07);
                g.fillTriangle(232, 17, 227, 25, 237, 25);
                g.fillTriangle(227, 290, 237, 290, 232, 296);
                if (Input.backOnLeft) {
                    textRenderer.setColors(0xff9f5d07, 0xff000000);
                    textRenderer.setText("返回");
                    textRenderer.drawString(g, "返回", 5, 320 - TextRenderer.lineHeight - 2);
                } else {
                    textRenderer.setColors(0xff9f5d07, 0xff000000);
                    textRenderer.setText("返回");
                    textRenderer.drawString(g, "返回", 240 - TextRenderer.stringWidth("返回") - 5, 320 - TextRenderer.lineHeight - 2);
                }
                break;
            case 20:
                g.setClip(0, 0, 240, 320);
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                Gfx.drawOutlinedString(g, "暂停中", (240 - font.stringWidth("暂停中")) / 2, 160, 0xffffff, 0x000000);
                if (Input.backOnLeft) {
                    textRenderer.setColors(0xff9f5d07, 0xff000000);
                    textRenderer.setText("返回");
                    textRenderer.drawString(g, "返回", 5, 320 - TextRenderer.lineHeight - 2);
                } else {
                    textRenderer.setColors(0xff9f5d07, 0xff000000);
                    textRenderer.setText("返回");
                    textRenderer.drawString(g, "返回", 240 - TextRenderer.stringWidth("返回") - 5, 320 - TextRenderer.lineHeight - 2);
                }
                break;
            case 21:
                g.setClip(0, 0, 240, 320);
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                Gfx.drawImage(g, exitImage1, 0, 0, 0x000000);
                break;
            case 22:
                g.setClip(0, 0, 240, 320);
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                Gfx.drawImage(g, exitImage2, 0, 0, 0x000000);
                break;
            case 23:
                g.setClip(0, 0, 240, 320);
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawString("确定返回主菜单？", (240 - font.stringWidth("确定返回主菜单？")) / 2, (320 - font.getHeight()) / 2, 0);
                g.drawString("是", 0, 320 - font.getHeight(), 0);
                g.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 0);
                break;
            case 24:
                // This message uses the real canvas size instead of 240x320, because the screen it
                // reports on is landscape.
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xff, 0xff, 0x00);
                g.drawString("不能横屏进行游戏", getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                break;
            case 25:
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                g.drawString("联网才能使用互动功能", 240 / 2, 320 / 2 - font.getHeight(), Graphics.HCENTER | Graphics.TOP);
                g.drawString("是否立刻联网", 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.TOP);
                g.drawString("是", 0, 320 - font.getHeight(), 0);
                g.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 0);
                break;
            case 26:
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                basePanel.draw(g, 5, 20);
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                g.drawString("是", 0, 320 - font.getHeight(), 0);
                g.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 0);
                break;
            default:
                break;
        }

        // The clip is reset after every state so that later drawing is not confined to the last
        // state's clip.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffff00);

        }

	private void handleKeyInput() {
		switch (state) {
		case 1:
			// Start prompt: the left soft key turns music on, the other keys leave it off.
			if (Input.isKeyPressed(16, true) || Input.isRightSoftPressed() || Input.isKeyPressed(4, true)) {
				musicChoice = false;
				enterStartScreen();
			} else if (Input.isLeftSoftPressed()) {
				musicChoice = true;
				enterStartScreen();
			}
			return;
		case 2:
			// Main menu: entries 2, 3 and 7 are skipped while moving the cursor.
			if (Input.isUpPressed() || Input.isLeftPressed()) {
				mainMenuIndex--;
				if (mainMenuIndex < 0) {
					mainMenuIndex = mainMenuLabels.length - 1;
				}
				// Moving up from 4 lands on 3, which jumps to 1, so entry 2 is passed over as
				// well.
				if (mainMenuIndex == 3) {
					mainMenuIndex = 1;
				}
				if (mainMenuIndex == 7) {
					mainMenuIndex = 6;
				}
			} else if (Input.isDownPressed() || Input.isRightPressed()) {
				mainMenuIndex++;
				if (mainMenuIndex > mainMenuLabels.length - 1) {
					mainMenuIndex = 0;
				}
				if (mainMenuIndex == 2) {
					mainMenuIndex = 4;
				}
				// Moving down past 6 skips 7 and lands on 8.
				if (mainMenuIndex == 7) {
					mainMenuIndex = 8;
				}
			} else if (Input.isConfirmPressed()) {
				switch (mainMenuIndex) {
				case 0:
					releaseImages();
					enterGame(false, 0);
					break;
				case 8:
					quitRequested = true;
					break;
				case 7:
					try {
						GameMidlet.instance.platformRequest("http://g.10086.cn/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
					} catch (Exception exception) {
					}
					break;
				case 6:
					aboutScroll.setStyle(0, 16777215, 0, 320 - font.getHeight() * 2);
					aboutScroll.lines = aboutScroll.setText("<9f5d07>\n\n客服电话：400-000-0000", 225);
					aboutScroll.scrollOffset = 0;
					setState((byte) 19);
					break;
				case 5:
					helpScroll.setStyle(0, 16777215, 0, 320 - font.getHeight() * 2);
					helpScroll
							.lines = helpScroll
							.setText(
									"<9f5d07>\n" + 
											"【操作方法】\n" + 
											"方向键上（或2键）：菜单指令向上/角色向上移动\n" + 
											"方向键下（或8键）：菜单指令向下/角色向下移动\n" + 
											"方向键左（或4键）：菜单指令向左/角色向左移动\n" + 
											"方向键右（或6键）：菜单指令向右/角色向右移动\n" + 
											"方向键中（或5键）：确定/对话/开启宝箱\n" + 
											"左软键：游戏中调出系统菜单和确定\n" + 
											"右软键：取消上一个指令\n" + 
											"\n" + 
											"本游戏具有互动功能，使用互动功能将会产生流量，流量资费按中国移动流量资费标准收取",
									225);
					helpScroll.scrollOffset = 0;
					setState((byte) 18);
					break;
				case 4:
					if (optionMenu == null) {
						optionMenu = new DialogBox();
						String[] options = new String[] { "打开音乐", "关闭音乐" };
						optionMenu.setItems(options, options.length, 128, false);
						optionMenu.setPosition((240 - optionMenu.width) / 2, (320 - optionMenu.height) / 2);
					}
					setState((byte) 11);
					break;
				case 1:
					loadNames();
					// savingGame false makes the save-slot screen load games rather than save them.
					savingGame = false;
					setState((byte) 17);
					break;
				case 2:
				case 3:
				}
				return;
			}
			break;
		case 18:
			if (Input.isUpPressed()) {
				scrollKey = 1;
			} else if (Input.isDownPressed()) {
				scrollKey = 2;
			}
			if (Input.isCancelPressed()) {
				setState(previousState);
			}
			break;
		case 19:
			if (Input.isUpPressed()) {
				scrollKey = 1;
			} else if (Input.isDownPressed()) {
				scrollKey = 2;
			}
			if (Input.isCancelPressed()) {
				setState(previousState);
			}
			break;
		case 22:
			if (Input.isLeftSoftPressed()) {
				try {
					GameMidlet.instance.platformRequest("http://gamepie.g188.net/gamecms/go/jpgd");
				} catch (Exception exception) {
				}
				quitRequested = true;
			} else if (Input.isRightSoftPressed()) {
				quitRequested = true;
			}
			break;
		case 21:
			if (Input.isLeftSoftPressed()) {
				quitRequested = true;
			} else if (Input.isRightSoftPressed()) {
				setState((byte) 2);
			}
			break;
		case 9:
			handleMenuInput();
			break;
		case 15:
			battleScene.handleInput();
			break;
		case 25:
			if (Input.isLeftSoftPressed()) {
				enterStartScreen();
			} else if (Input.isRightSoftPressed()) {
				enterStartScreen();
			}
			break;
		case 26:
			if (Input.isLeftSoftPressed()) {
				reset();
			} else if (Input.isRightSoftPressed()) {
				reset();
			}
			break;
		case 23:
			if (Input.isLeftSoftPressed()) {
				reset();
			} else if (Input.isRightSoftPressed()) {
				setState((byte) 9);
			}
			break;
		case 5:
			// Walking on the map; input is only taken while the player has control.
			if (scriptState != 2) {
				return;
			}
			if (Input.isUpPressed()) {
				heldRight = false;
				heldLeft = false;
				heldDown = false;
				hero.setDirection(0);
				heldUp = true;
			} else if (Input.isDownPressed()) {
				heldRight = false;
				heldLeft = false;
				heldUp = false;
				hero.setDirection(1);
				heldDown = true;
			} else if (Input.isLeftPressed()) {
				heldRight = false;
				heldDown = false;
				heldUp = false;
				hero.setDirection(2);
				heldLeft = true;
			} else if (Input.isRightPressed()) {
				heldLeft = false;
				heldDown = false;
				heldUp = false;
				hero.setDirection(3);
				heldRight = true;
			} else if (Input.isActionPressed()) {
				if (nearbyActor != null) {
					nearbyActor.setDirection(nearbyActor.directionTo(hero.x, hero.y));
					hero.setDirection(hero.directionTo(nearbyActor.x, nearbyActor.y));
					startScript(nearbyActor.script);
				}
			} else if (Input.isLeftSoftPressed()) {
				System.out.println("按下了左软件");
				initMenus();
			} else if (Input.isRightSoftPressed()) {
				// The right soft key has no function while walking.
			}
			break;
		case 11:
			optionMenu.update();
			if (Input.isConfirmPressed()) {
				if (optionMenu.selectedIndex == 0) {
					musicChoice = true;
					setMusicTrack(1);
				} else {
					musicChoice = false;
					setMusicTrack(1);
				}
				setState(previousState);
			} else if (Input.isCancelPressed()) {
				setState(previousState);
			}
			break;
		case 12:
			choiceMenu.update();
			if (Input.isConfirmPressed()) {
				// The chosen index is stored in the script variable CHOICE before the follow-up
				// script runs.
				setVariableValue("CHOICE", choiceMenu.selectedIndex);
				startScript(choiceTarget);
				setState((byte) 5);
			}
			break;
		case 13:
		case 14:
			// Shop: 13 buys, 14 sells; shopStep is the step (list, action menu, quantity).
			if (shopStep == 0) {
				shopList.update();
				// An empty list cannot open the action menu or the quantity step.
				if (Input.isConfirmPressed() && shopList.itemCount > 0) {
					if (tradeMode == 0) {
						actionMenu.selectedIndex = 0;
						shopStep = 1;
					} else {
						shopQuantity = 0;
						shopArrowBlink = 0;
						shopStep = 2;
					}
				} else if (Input.isCancelPressed()) {
					setState((byte) 12);
				}
			} else if (shopStep == 1) {
				actionMenu.update();
				if (Input.isConfirmPressed()) {
					switch (actionMenu.selectedIndex) {
					case 0:
						shopQuantity = 0;
						shopArrowBlink = 0;
						shopStep = 2;
						break;
					case 1:
						int itemId = itemIds[shopList.selectedIndex];
						showPrompt(equipments[itemId].name, Equip.prefixColors[equipments[itemId].category], Equip.slotNames[equipments[itemId].slot],
								getItemDescription(itemId));
						break;
					case 2:
						shopStep = 0;
						break;
					}
				} else if (Input.isCancelPressed()) {
					shopStep = 0;
				}
			} else if (shopStep == 2) {
				if (state == 13) {
					if (Input.isLeftPressed()) {
						shopQuantity--;
						if (shopQuantity < 0) {
							shopQuantity = 0;
						}
					} else if (Input.isRightPressed()) {
						shopQuantity++;
						// The quantity may rise only while its total cost fits in the money held.
						// For example, price 30 and money 100 allow at most 3.
						if (shopQuantity * itemPrices[shopList.selectedIndex] > bag.money) {
							shopQuantity--;
						}
					} else if (Input.isConfirmPressed()) {
						if (tradeMode == 0) {
							grantEquipment(itemIds[shopList.selectedIndex], shopQuantity);
						} else {
							grantItem(itemIds[shopList.selectedIndex], shopQuantity);
						}
						// Money is taken only after the goods were granted, using the same
						// quantity and price.
						bag.money -= shopQuantity * itemPrices[shopList.selectedIndex];
						shopStep = 0;
					} else if (Input.isCancelPressed()) {
						shopStep = 0;
					}
				} else if (Input.isLeftPressed()) {
					shopQuantity--;
					if (shopQuantity < 0) {
						shopQuantity = 0;
					}
				} else if (Input.isRightPressed()) {
					shopQuantity++;
					if (tradeMode == 0) {
						// The sale quantity cannot exceed what the inventory holds of that id.
						if (shopQuantity > bag.getEquipmentCount(itemIds[shopList.selectedIndex])) {
							shopQuantity--;
						}
					} else if (shopQuantity > bag.getItemCount(itemIds[shopList.selectedIndex])) {
						shopQuantity--;
					}
				} else if (Input.isConfirmPressed()) {
					if (tradeMode == 0) {
						// Items priced 0 cannot be sold. Returning here leaves both the inventory
						// and the money unchanged.
						if (itemPrices[shopList.selectedIndex] == 0) {
							showText("该物品不能出售", 0, true);
							return;
						}
						bag.removeEquipment(itemIds[shopList.selectedIndex], shopQuantity);
						bag.money += itemPrices[shopList.selectedIndex] * shopQuantity;
					} else {
						bag.removeItem(itemIds[shopList.selectedIndex], shopQuantity);
						bag.money += itemPrices[shopList.selectedIndex] * shopQuantity;
					}
					shopStep = 0;
					int[] items;
					if (tradeMode == 0) {
						items = new int[bag.equipment.size()];
						for (int index = 0; index < items.length; index++) {
							items[index] = ((PartyMember) bag.equipment.elementAt(index)).id;
						}
					} else {
						items = new int[bag.items.size()];
						for (int index = 0; index < items.length; index++) {
							items[index] = ((PartyMember) bag.items.elementAt(index)).id;
						}
					}
					// Rebuild the sell list from the inventory so sold-out entries disappear. An
					// empty list goes back to the choice state.
					openSellMenu(tradeMode, items);
					if (items.length == 0) {
						setState((byte) 12);
					}
				} else if (Input.isCancelPressed()) {
					shopStep = 0;
				}
			}
			break;
		case 10:
			// scrollY is kept at ten times the content-height scale. Each held frame moves 40, and
			// the clamp below is (content height − visible height) × 10.
			if (Input.isDownHeld() && detailPanel.getTextHeight() > boxHeight - font.getHeight() * 3 - 15) {
				detailPanel.scrollOffset += 40;
				// The visible height is boxHeight minus 5 + three font lines + 5 + 15. For
				// example, with boxHeight 208, a font height of 16 and content 300, the limit is
				// 3000 − 135 × 10 = 1650.
				if (detailPanel.scrollOffset > detailPanel.getTextHeight() * 10 - (boxHeight - (5 + font.getHeight() * 3 + 5 + 15)) * 10) {
					detailPanel.scrollOffset = detailPanel.getTextHeight() * 10 - (boxHeight - (5 + font.getHeight() * 3 + 5 + 15)) * 10;
				}
			} else if (Input.isUpHeld()) {
				detailPanel.scrollOffset -= 40;
				if (detailPanel.scrollOffset < 0) {
					detailPanel.scrollOffset = 0;
				}
			} else if (Input.isConfirmPressed() || Input.isCancelPressed()) {
				setState(previousState);
			} else if (Input.isAnyKeyPressed()) {
				return;
			}
			break;
		case 8:
			if (Input.isConfirmPressed()) {
				// logList is a queue. The head is the message on screen, and the next one is shown
				// until the queue is empty.
				logList.removeElementAt(0);
				if (logList.size() > 0) {
					showText((String) logList.elementAt(0), 0, false);
				} else {
					setState(previousState);
				}
			}
			break;
		case 6:
			// Confirm first finishes the typing animation, then pages two lines at a time.
			if (Input.isConfirmPressed()) {
				// typing 1 means the text is still being revealed. The first Confirm shows the
				// current two lines in full.
				if (infoPanel.state == 1) {
					infoPanel.state = 0;
					infoPanel.cursor = dialogPos + 2;
				} else if (dialogPos < infoPanel.lines.length - 2) {
					dialogPos += 2;
					infoPanel.state = 1;
					infoPanel.charIndex = 0;
					infoPanel.timer = 0;
				} else {
					// Reset the scene timer only while a script has control (scriptState not 2).
					if (scriptState != 2) {
						setScriptState(0);
					}
					setState(previousState);
					if (portraitName != null) {
						Gfx.imageCache.remove("/action/" + portraitName + ".p");
					}
					Gfx.imageCache.remove("/action/" + portraitName + ".an");
					portraitSprite.release();
					markerShown = false;
					// Collect garbage right after the action sprite and its cached files are
					// released.
					System.gc();
				}
			}
			break;
		case 7:
			// Without an intro image only the right soft key leaves this state, and no paging
			// takes place.
			if (introImage != null) {
				if (Input.isConfirmPressed()) {
					if (infoPanel.state == 1) {
						infoPanel.state = 0;
						infoPanel.cursor = dialogPos + 2;
					} else if (dialogPos < infoPanel.lines.length - 2) {
						dialogPos += 2;
						infoPanel.state = 1;
						infoPanel.charIndex = 0;
						infoPanel.timer = 0;
					} else {
						if (scriptState != 2) {
							setScriptState(0);
						}
						setState(previousState);
						if (portraitName != null) {
							Gfx.imageCache.remove("/action/" + portraitName + ".p");
						}
						Gfx.imageCache.remove("/action/" + portraitName + ".an");
						portraitSprite.release();
						markerShown = false;
						introImage = null;
						System.gc();
					}
				}
			} else if (Input.isRightSoftPressed()) {
				if (scriptState != 2) {
					setScriptState(0);
				}
				setState(previousState);
			}
			break;
		case 17:
			// Save slots: loads when opened from the main menu, saves when opened in game.
			btnSave.update();
			if (Input.isConfirmPressed()) {
				if (!savingGame) {
					if (hasSave(btnSave.selectedIndex)) {
						releaseImages();
						enterGame(true, btnSave.selectedIndex);
					} else {
						System.out.println("没有存档");
					}
				} else {
					saveGame(btnSave.selectedIndex);
					writeSaveNames();
					setState(previousState);
					showText("保存成功", 0, true);
				}
			} else if (Input.isCancelPressed()) {
				setState(previousState);
			}
			break;
		case 20:
			if (Input.isCancelPressed()) {
				// musicChoice holds the music on/off choice from the start prompt and the option
				// menu. Music resumes only if it was on.
				if (musicChoice) {
					setMusicTrack(musicTrack);
				}
				setState(previousState);
			}
			break;
		}
	}

	private void update() {
		Gfx.tick();
		switch (state) {
		case 0:
			frameCounter++;
			// Each splash image is shown for 20 frames. Three images give 60 frames before the
			// start prompt.
			if (frameCounter >= frameImages.length * 20) {
				frameImages = null;
				frameCounter = 0;
				Gfx.freeMemory();
				setState((byte) 1);
			}
			break;
		case 3:
			captionFrame++;
			// This state lasts exactly captionFrames frames, then returns to the previous state.
			if (captionFrame == captionFrames) {
				setState(previousState);
			}
			break;
		case 4:
			runScriptStep();
			break;
		case 16:
		case 5:
			runScriptStep();
			if (tileMap != null) {
				updateCamera();
				tileMap.scrollTo(cameraX, cameraY);
			}
			if (scriptState == 2) {
				// Find a talkable actor close to the hero and place the marker above it.
				nearbyActor = null;
				for (int index = 0; index < actors.size(); index++) {
					Actor npc = (Actor) actors.elementAt(index);
					// The talk area is the NPC's box grown by 20 pixels on each side. There is no
					// break, so the last matching actor in the list wins.
					if (!npc.equals(hero) && npc.kind == 1 && npc.script != null
							&& Gfx.intersects(hero.x, hero.y, hero.width, hero.height, npc.x - 20, npc.y - 20, npc.width + 40, npc.height + 40)) {
						nearbyActor = npc;
						markerShown = true;
						marker.action = 3;
						// Centre the marker over the actor, offset 6 pixels left, just above its
						// top.
						marker.x = nearbyActor.x + nearbyActor.width / 2 - 6;
						marker.y = nearbyActor.y - 2;
					}
				}
				if (nearbyActor == null) {
					markerShown = false;
				}
			}
			// moving is cleared every frame, so the walk animation below plays only for actors set
			// moving again during this frame.
			for (int index = 0; index < actors.size(); index++) {
				Actor actor = (Actor) actors.elementAt(index);
				actor.moving = false;
			}
			if (scriptState == 2) {
				moveHeldDirection();
			}
			for (int index = 0; index < actors.size(); index++) {
				Actor actor = (Actor) actors.elementAt(index);
				if (actor.pathActive) {
					if (actor.pathStep < actor.pathLength) {
						if (actor.name == hero.name) {
							moveHero(actor.pathDirection);
							actor.pathStep++;
						} else if (nearbyActor != actor || scriptState == 2) {
							actor.setDirection(actor.pathDirection);
							// A non-patrol actor counts the step even when blocked, so its path
							// still ends. A patrol actor counts only steps it actually took.
							if (!actor.patrol) {
								actor.pathStep++;
							}
							if (canMove(actor)) {
								actor.step(actor.direction);
								if (actor.patrol) {
									actor.pathStep++;
								}
							}
						}
					} else if (!actor.patrol) {
						actor.pathActive = false;
						actor.frame = 0;
						// When the actor the script is waiting on finishes its path, clear the
						// wait and reset the scene timer.
						if (actor.name.equals(waitActorName)) {
							waitActorName = null;
							waitLength = 0;
							setScriptState(0);
						}
					} else {
						// A patrol that reached the end of its path turns around and walks the
						// same length back, indefinitely.
						actor.pathDirection = Actor.oppositeDirection(actor.pathDirection);

						actor.pathStep = 0;
					}
				}
				if (actor.timedAction) {
					if (actor.isActionDone()) {
						actor.actionTimer--;
						if (actor.actionTimer <= 0) {
							actor.timedAction = false;
							actor.direction = (byte) actor.actionResult;
							actor.direction = (byte) actor.actionResult;
							actor.frame = 0;
							if (actor.name.equals(waitActorName)) {
								setScriptState(0);
							}
							if (actor.actionResult == -1) {
								removeActor(actor.name);
								// The removed actor gets no AI or animation this frame.
								continue;
							}
						}
					}
				}
				if (actor.kind == 2) {
					// Monster AI: 0 idle, 1 wander, 2 alerted, 3 chase, 4 spawn animation.
					if (actor.isFarFromHome()) {
						actor.setDirection(actor.directionTo(actor.homeX, actor.homeY));

						if (actor.aiState == 3) {
							actor.aiState = 1;
						}
					}
					// A hidden hero cannot be noticed. Only idle or wandering monsters can become
					// alerted.
					if (!heroHidden) {
						if (actor.aiState < 2) {
							if (actor.canSee(hero)) {
								if (actor.isNear(hero)) {
									actor.aiTimer = 0;
									actor.emote.setAction(0);
									actor.aiState = 2;
									actor.setDirection(actor.directionTo(hero.x, hero.y));
								}
							}
						}
					}
					switch (actor.aiState) {
					case 0:
						actor.aiTimer++;
						actor.emote.update();
						// Idle lasts 2000 ms of frames. With frameDelay 50 that is 40 frames.
						if (actor.aiTimer > 2000 / frameDelay) {
							actor.aiTimer = 0;
							actor.aiState = 1;
						}
						break;
					case 1:
						actor.aiTimer++;
						if (Gfx.randomInt(0, 20) == 0) {
							int rand = Gfx.randomInt(0, 4);
							actor.wanderDirection = rand;
							actor.setDirection(rand);
						} else if (canMove(actor)) {
							actor.step(actor.direction);
						} else {
							// When blocked, turn opposite to the last chosen wander direction.
							actor.setDirection(Actor.oppositeDirection(actor.wanderDirection));
						}
						// Wander lasts (10 + random) seconds converted to frames. For example,
						// random 5 gives 15 × 1000 / 50 = 300 frames.
						if (actor.aiTimer > (10 + Gfx.randomInt(0, 10)) * 1000 / frameDelay) {
							// Direction 1 is down, matching the hero's key mapping.
							actor.setDirection(1);

							actor.aiTimer = 0;
							actor.aiState = 0;
							actor.emote.setAction(1);
						}
						break;
					case 2:
						actor.aiTimer++;
						actor.emote.update();
						// The alerted pause is 300 ms. With frameDelay 50 that is 6 frames before
						// the chase starts.
						if (actor.aiTimer > 300 / frameDelay) {
							actor.aiTimer = 0;
							actor.aiState = 3;
						}
						break;
					case 3:
						actor.setDirection(actor.directionTo(hero.x, hero.y));
						if (canMove(actor)) {
							actor.step(actor.direction);
						}
						if (!actor.isNear(hero) || heroHidden) {
							actor.aiTimer = 0;
							actor.aiState = 1;
						}
						break;
					case 4:
						actor.spawnEffect.update();
						short count = actor.spawnEffect.data.anims[actor.spawnEffect.action].frameCount;
						// The spawn animation ends on its last frame, and the monster then starts
						// wandering.
						if (actor.spawnEffect.frame == count - 1) {
							actor.aiState = 1;
						}
						break;
					}
				}
				if (actor.moving) {
					actor.animateWalk(actor.direction);
				} else {
					actor.animateIdle(actor.direction);
				}
			}
			// Move pending actors into the scene once their spawn delay has passed.
			for (int index = 0; index < pendingActors.size(); index++) {
				Actor pending = (Actor) pendingActors.elementAt(index);
				pending.spawnCounter++;
				if (pending.spawnCounter >= pending.spawnDelay) {
					actors.addElement(pending);
					pendingActors.removeElementAt(index);
					pending.spawnCounter = 0;
					pending.x = pending.homeX;
					pending.y = pending.homeY;
					pending.aiTimer = 0;
					// State 4 plays the spawn animation before normal AI begins.
					pending.aiState = 4;
					// Step back so the element that shifted into this slot after the removal is
					// not skipped.
					index--;
				}
			}
			if (state == 16) {
				// Slide cameraPoint by slideSpeed pixels per frame until the remaining offsets are used up.
				if (tileMap != null) {
					updateCamera();
					tileMap.scrollTo(cameraX, cameraY);
				}
				// The movement ends only when both remaining offsets are zero, and control returns
				// to walking.
				if (slideX == 0 && slideY == 0) {
					setScriptState(0);
					setState((byte) 5);
				} else {
					if (slideX > 0) {
						if (slideX >= slideSpeed) {
							slideX -= slideSpeed;
							cameraPoint.x -= slideSpeed;
						} else {
							cameraPoint.x -= slideX;
							slideX = 0;
						}
					}
					if (slideX < 0) {
						if (slideX <= -slideSpeed) {
							slideX += slideSpeed;
							cameraPoint.x += slideSpeed;
						} else {
							cameraPoint.x -= slideX;
							slideX = 0;
						}
					}
					if (slideY > 0) {
						if (slideY >= slideSpeed) {
							slideY -= slideSpeed;
							cameraPoint.y -= slideSpeed;
						} else {
							cameraPoint.y -= slideY;
							slideY = 0;
						}
					}
					if (slideY < 0) {
						if (slideY <= -slideSpeed) {
							slideY += slideSpeed;
							cameraPoint.y += slideSpeed;
						} else {
							cameraPoint.y -= slideY;
							slideY = 0;
						}
					}
				}
			}
			break;
		case 8:
			// Messages close by themselves once their display time has passed.
			messageTime += frameDelay;
			if (messageDuration <= 0 || messageTime < messageDuration) {
				break;
			}
			logList.removeElementAt(0);
			if (logList.size() > 0) {
				showText((String) logList.elementAt(0), 0, false);
			} else {
				setState(previousState);
			}
			break;
		case 15:
			runScriptStep();
			battleScene.update();
			break;
		case 24:
			// This state is left only once the canvas reports a size of 360 by 360.
			if (getWidth() == 360 && getHeight() == 360) {
				setState(previousState);
			}
			break;
		}
		if (shaking) {
			// The shake lasts until the tile map's shakeTimer counts down to zero.
			if (tileMap.shakeTimer > 0) {
				tileMap.shakeTimer--;
			} else {
				shaking = false;
			}
		}
		if (raining) {
			rain.update();
		}
	}

    /** Builds the party from the fight NPC templates listed in slotIndices and resets inventory and items. */
    private void buildUnits()
    {
        // Reads fighterTemplates and levelGrowth, so loadFightNpcs and loadLevelUps must run first. If
        // either table is null or short, this throws.
        heroes = new CharacterStats[slotIndices.length];
        for (int i = 0; i < heroes.length; i++)
        {
            heroes[i] = new CharacterStats();
            // slotIndices holds array positions in fighterTemplates, not the id values stored in the entries.
            heroes[i].roleId = fighterTemplates[slotIndices[i]].id;
            heroes[i].name = fighterTemplates[slotIndices[i]].name;
            heroes[i].growthId = fighterTemplates[slotIndices[i]].growthId;
            // Every unit starts at level 1 with hp equal to maxHp and mp equal to maxMp, so it
            // begins at full strength.
            heroes[i].level = 1;
            heroes[i].hp = fighterTemplates[slotIndices[i]].hp;
            heroes[i].maxHp = fighterTemplates[slotIndices[i]].hp;
            heroes[i].mp = fighterTemplates[slotIndices[i]].mp;
            heroes[i].maxMp = fighterTemplates[slotIndices[i]].mp;
            heroes[i].attack = fighterTemplates[slotIndices[i]].attack;
            heroes[i].defense = fighterTemplates[slotIndices[i]].defense;
            heroes[i].hit = fighterTemplates[slotIndices[i]].hit;
            heroes[i].dodge = fighterTemplates[slotIndices[i]].dodge;
            heroes[i].maxMp = fighterTemplates[slotIndices[i]].mp;
            heroes[i].speed = fighterTemplates[slotIndices[i]].speed;
            heroes[i].crit = fighterTemplates[slotIndices[i]].crit;
            heroes[i].spriteA = fighterTemplates[slotIndices[i]].spriteA;
            heroes[i].spriteB = fighterTemplates[slotIndices[i]].spriteB;
            heroes[i].spriteC = fighterTemplates[slotIndices[i]].spriteC;
            heroes[i].effectSprite = fighterTemplates[slotIndices[i]].effectSprite;
            // growthId is used as a position in levelGrowth. The equipTypes array is shared by
            // reference, so changing it for one unit changes it for every unit with the same
            // growthId.
            heroes[i].equipTypes = levelGrowth[heroes[i].growthId].equipTypes;
                            heroes[i].nextLevelExp = expForNextLevel(heroes[i].level);
            for (int slot = 0; slot < heroes[i].learnedSkills.length; slot++)
            {
                // -1 fills every skill, equip and item slot, and skillCount starts at 0, so a new
                // unit has nothing learned or equipped.
                heroes[i].learnedSkills[slot] = -1;
            }
            heroes[i].learnedCount = 0;
            for (int slot = 0; slot < heroes[i].equipped.length; slot++)
            {
                heroes[i].equipped[slot] = -1;
            }
            for (int slot = 0; slot < heroes[i].equippedArts.length; slot++)
            {
                heroes[i].equippedArts[slot] = -1;
            }
            heroes[i].buffs.removeAllElements();
        }
        // A party rebuild always discards the old inventory and item list.
        bag = null;
        bag = new Inventory();
        killProgress = null;
        killProgress = new Vector();
    }

    /**
     * Loads /npc.tbd. A leading int gives the count, then one fixed-order record per NPC. If the
     * resource is missing or the stream fails, the exception is only printed. On a first load actorTemplates
     * then stays null; after an allocation, a cut-off file leaves trailing null entries.
     */
    private void loadNpcs()
    {
        DataInputStream dis = null;
        try
        {
            // getResourceAsStream returns null for a missing resource. The first read then throws,
            // and the catch below absorbs it.
            dis = new DataInputStream(getClass().getResourceAsStream("/npc.tbd"));
            actorTemplates = new HeroTemplate[dis.readInt()];
            for (int i = 0; i < actorTemplates.length; i++)
            {
                actorTemplates[i] = new HeroTemplate();
                actorTemplates[i].id = dis.readShort();
                actorTemplates[i].name = dis.readUTF();
                actorTemplates[i].imageName = dis.readUTF();
                actorTemplates[i].talkText = dis.readUTF();
                actorTemplates[i].kind = dis.readByte();
                actorTemplates[i].scriptText = dis.readUTF();
                actorTemplates[i].facing = dis.readByte();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The close runs on success and failure alike. dis is null only when opening failed
            // before the assignment.
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

    /**
     * Loads /fightnpc.tbd into fighterTemplates. Field order and widths must match the file exactly: hp
     * is an int, most other stats are shorts.
     */
    private void loadFightNpcs()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/fightnpc.tbd"));
            fighterTemplates = new ActionButton[dis.readInt()];
            for (int i = 0; i < fighterTemplates.length; i++)
            {
                fighterTemplates[i] = new ActionButton();
                fighterTemplates[i].id = dis.readShort();
                fighterTemplates[i].name = dis.readUTF();
                fighterTemplates[i].growthId = dis.readShort();
                fighterTemplates[i].effectSprite = dis.readUTF();
                // The literal text "null" in the file means no effect sprite. It is stored as a Java
                // null, so readers of the effect sprite must check for null.
                if (fighterTemplates[i].effectSprite.equals("null"))
                {
                    fighterTemplates[i].effectSprite = null;
                }
                fighterTemplates[i].hp = dis.readInt();
                fighterTemplates[i].mp = dis.readShort();
                fighterTemplates[i].attack = dis.readShort();
                fighterTemplates[i].defense = dis.readShort();
                fighterTemplates[i].hit = dis.readShort();
                fighterTemplates[i].dodge = dis.readShort();
                fighterTemplates[i].speed = dis.readShort();
                fighterTemplates[i].crit = dis.readShort();
                fighterTemplates[i].spriteA = dis.readUTF();
                fighterTemplates[i].spriteB = dis.readUTF();
                fighterTemplates[i].spriteC = dis.readUTF();
                fighterTemplates[i].skillChance = dis.readShort();
                fighterTemplates[i].skillId = dis.readShort();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

    /**
     * Loads /lvup.tbd into levelGrowth. buildUnits reaches these entries by position through growthId.
     */
    private void loadLevelUps()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/lvup.tbd"));
            levelGrowth = new Effect[dis.readInt()];
            for (int i = 0; i < levelGrowth.length; i++)
            {
                levelGrowth[i] = new Effect();
                // The leading short and string are read and discarded only to keep the stream
                // aligned with the next field. The same applies in loadSkills, loadItems and
                // loadMissions.
                dis.readShort();
                dis.readUTF();
                levelGrowth[i].hpGrowth = dis.readShort();
                levelGrowth[i].mpGrowth = dis.readShort();
                levelGrowth[i].attackGrowth = dis.readShort();
                levelGrowth[i].defenseGrowth = dis.readShort();
                levelGrowth[i].hitGrowth = dis.readShort();
                levelGrowth[i].dodgeGrowth = dis.readShort();
                levelGrowth[i].speedGrowth = dis.readShort();
                levelGrowth[i].critGrowth = dis.readShort();
                String s = dis.readUTF();
                // Each comma-separated entry becomes one int in equipTypes, in file order.
                String[] parts = Gfx.split(s, ',');
                levelGrowth[i].equipTypes = new int[parts.length];
                for (int c = 0; c < parts.length; c++)
                {
                    levelGrowth[i].equipTypes[c] = parseIntSafe(parts[c]);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

    /**
     * Loads /skill.tbd into skills. Entries are reached by position, since the per-record short
     * is not kept.
     */
    private void loadSkills()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/skill.tbd"));
            skills = new Skill2[dis.readInt()];
            for (int i = 0; i < skills.length; i++)
            {
                skills[i] = new Skill2();
                dis.readShort();
                skills[i].name = dis.readUTF();
                skills[i].kind = dis.readShort();
                skills[i].targetType = dis.readShort();
                skills[i].basePower = dis.readShort();
                skills[i].mpCost = dis.readShort();
                skills[i].scalePercent = dis.readShort();
                skills[i].spriteA = dis.readUTF();
                skills[i].spriteB = dis.readUTF();
                skills[i].spriteC = dis.readUTF();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

    /**
     * Loads /equip.tbd. Set entries (kind 4) are resolved in a second pass after the whole table
     * is read.
     */
    private void loadEquips()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/equip.tbd"));
            equipments = new Equip[dis.readInt()];
            for (int i = 0; i < equipments.length; i++)
            {
                equipments[i] = new Equip();
                equipments[i].id = dis.readShort();
                equipments[i].name = dis.readUTF();
                equipments[i].slot = dis.readShort();
                equipments[i].category = dis.readShort();
                equipments[i].requiredLevel = dis.readShort();
                equipments[i].equipType = dis.readShort();
                equipments[i].suitId = dis.readShort();
                equipments[i].martialType = dis.readShort();
                equipments[i].hpBonus = dis.readShort();
                equipments[i].mpBonus = dis.readShort();
                equipments[i].attackBonus = dis.readShort();
                equipments[i].defenseBonus = dis.readShort();
                equipments[i].hitBonus = dis.readShort();
                equipments[i].dodgeBonus = dis.readShort();
                equipments[i].speedBonus = dis.readShort();
                equipments[i].critBonus = dis.readShort();
                // price is an int, unlike the short stat fields before it.
                equipments[i].price = dis.readInt();
                equipments[i].description = dis.readUTF();
            }
            // This runs only after every record is loaded, because a kind-4 entry can name parts
            // that appear later in the file.
            for (int i = 0; i < equipments.length; i++)
            {
                // kind 4 lists other equipment ids in setParts
                if (equipments[i].category == 4)
                {
                    String[] parts = Gfx.split(equipments[i].description, ',');
                    equipments[i].requiredParts = new int[parts.length];
                    equipments[i].partDescriptions = new String[parts.length];
                    for (int c = 0; c < parts.length; c++)
                    {
                        equipments[i].requiredParts[c] = parseIntSafe(parts[c]);
                        // Part ids are used as positions in equipments, so they must be below
                        // equipments.length.
                        equipments[i].partDescriptions[c] = equipments[equipments[i].requiredParts[c]].name;
                    }
                    // Only non-zero stats appear in bonusText, each as "+value" plus a label and a
                    // newline. For example, attack 20 and defense 5 give "+20攻击\n+5防御\n". Entries
                    // of other kinds never get a bonusText here.
                    equipments[i].setEffect = "";
                    if (equipments[i].hpBonus != 0)
                    {
                        equipments[i].setEffect = new StringBuffer().append(equipments[i].setEffect).append("+").append(equipments[i].hpBonus).append("生命\n").toString();
                    }
                    if (equipments[i].mpBonus != 0)
                    {
                        equipments[i].setEffect = new StringBuffer().append(equipments[i].setEffect).append("+").append(equipments[i].mpBonus).append("内力\n").toString();
                    }
                    if (equipments[i].attackBonus != 0)
                    {
                        equipments[i].setEffect = new StringBuffer().append(equipments[i].setEffect).append("+").append(equipments[i].attackBonus).append("攻击\n").toString();
                    }
                    if (equipments[i].defenseBonus != 0)
                    {
                        equipments[i].setEffect = new StringBuffer().append(equipments[i].setEffect).append("+").append(equipments[i].defenseBonus).append("防御\n").toString();
                    }
                    if (equipments[i].hitBonus != 0)
                    {
                        equipments[i].setEffect = new StringBuffer().append(equipments[i].setEffect).append("+").append(equipments[i].hitBonus).append("命中\n").toString();
                    }
                    if (equipments[i].dodgeBonus != 0)
                    {
                        equipments[i].setEffect = new StringBuffer().append(equipments[i].setEffect).append("+").append(equipments[i].dodgeBonus).append("闪避\n").toString();
                    }
                    if (equipments[i].speedBonus != 0)
                    {
                        equipments[i].setEffect = new StringBuffer().append(equipments[i].setEffect).append("+").append(equipments[i].speedBonus).append("速度\n").toString();
                    }
                    if (equipments[i].critBonus != 0)
                    {
                        equipments[i].setEffect = new StringBuffer().append(equipments[i].setEffect).append("+").append(equipments[i].critBonus).append("暴击\n").toString();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

    /**
     * Loads /item.tbd into items and builds each display description.
     */
    private void loadItems()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/item.tbd"));
            items = new EquipType[dis.readInt()];
            for (int i = 0; i < items.length; i++)
            {
                items[i] = new EquipType();
                dis.readShort();
                items[i].name = dis.readUTF();
                items[i].kind = dis.readShort();
                items[i].target = dis.readShort();
                items[i].hpPoints = dis.readShort();
                items[i].hpPercent = dis.readShort();
                items[i].mpPoints = dis.readShort();
                items[i].mpPercent = dis.readShort();
                items[i].price = dis.readInt();
                String str = dis.readUTF();
                // Only kind 0 gets a generated summary. It starts with the target marker: target 0
                // gives "(单体)", any other value "(群体)". Then comes one line per non-zero restore
                // field. For example, target 0 and hpPoints 50 give "(单体)回复50点生命\n".
                if (items[i].kind == 0)
                {
                    if (items[i].target == 0)
                    {
                        items[i].description = "(单体)";
                    }
                    else
                    {
                        items[i].description = "(群体)";
                    }
                    if (items[i].hpPoints != 0)
                    {
                        items[i].description = new StringBuffer().append(items[i].description).append("回复").append(items[i].hpPoints).append("点生命\n").toString();
                    }
                    if (items[i].hpPercent != 0)
                    {
                        items[i].description = new StringBuffer().append(items[i].description).append("回复").append(items[i].hpPercent).append("%生命\n").toString();
                    }
                    if (items[i].mpPoints != 0)
                    {
                        items[i].description = new StringBuffer().append(items[i].description).append("回复").append(items[i].mpPoints).append("点内力\n").toString();
                    }
                    if (items[i].mpPercent != 0)
                    {
                        items[i].description = new StringBuffer().append(items[i].description).append("回复").append(items[i].mpPercent).append("%内力\n").toString();
                    }
                }
                else
                {
                    items[i].description = "";
                }
                // Every description ends with the file text, placed after the "<00AEFF>" tag and
                // closed with "^". For kinds other than 0, that is the whole description.
                items[i].description = new StringBuffer().append(items[i].description).append("<00AEFF>").append(str).append("^").toString();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

    /**
     * Loads /mission.tbd into missions. Each record holds three id lists, each stored as a
     * comma-separated string.
     */
    private void loadMissions()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/mission.tbd"));
            missions = new Mission[dis.readInt()];
            for (int i = 0; i < missions.length; i++)
            {
                missions[i] = new Mission();
                dis.readShort();
                missions[i].title = dis.readUTF();
                missions[i].type = dis.readShort();
                missions[i].description = dis.readUTF();
                String listText = dis.readUTF();
                // "null" in the file leaves requiredIds null rather than empty. The same holds for
                // rewardIds and targetIds, so readers must check for null.
                if (listText.equals("null"))
                {
                    missions[i].requirements = null;
                }
                else
                {
                    String[] parts = Gfx.split(listText, ',');
                    missions[i].requirements = new int[parts.length];
                    for (int c = 0; c < parts.length; c++)
                    {
                        missions[i].requirements[c] = parseIntSafe(parts[c]);
                    }
                }
                // Reward exp and money are ints here, unlike the short rewards in fightnpc.tbd.
                missions[i].rewardExp = dis.readInt();
                missions[i].rewardGold = dis.readInt();
                listText = dis.readUTF();
                if (listText.equals("null"))
                {
                    missions[i].rewardItems = null;
                }
                else
                {
                    String[] parts = Gfx.split(listText, ',');
                    missions[i].rewardItems = new int[parts.length];
                    for (int c = 0; c < parts.length; c++)
                    {
                        missions[i].rewardItems[c] = parseIntSafe(parts[c]);
                    }
                }
                listText = dis.readUTF();
                if (listText.equals("null"))
                {
                    missions[i].rewardEquips = null;
                }
                else
                {
                    String[] parts = Gfx.split(listText, ',');
                    missions[i].rewardEquips = new int[parts.length];
                    for (int c = 0; c < parts.length; c++)
                    {
                        missions[i].rewardEquips[c] = parseIntSafe(parts[c]);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }

    /**
     * Loads /getchance.tbd into chances. Each record gives a map id, a list of item ids, a
     * matching list of chances and a maxCount.
     */
    private void loadChanceRates()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/getchance.tbd"));
            chances = new Skill[dis.readInt()];
            for (int i = 0; i < chances.length; i++)
            {
                chances[i] = new Skill();
                chances[i].enemyId = dis.readShort();
                chances[i].levelBlock = dis.readShort();
                // No "null" marker is handled for these lists; the text is always split.
                String listText = dis.readUTF();
                String[] parts = Gfx.split(listText, ',');
                chances[i].dropItems = new int[parts.length];
                for (int c = 0; c < parts.length; c++)
                {
                    chances[i].dropItems[c] = parseIntSafe(parts[c]);
                }
                listText = dis.readUTF();
                // chances is sized by its own comma count, separately from itemIds. The two lists
                // pair up only when the file gives both the same number of entries.
                parts = Gfx.split(listText, ',');
                chances[i].equipDrops = new int[parts.length];
                for (int c = 0; c < parts.length; c++)
                {
                    chances[i].equipDrops[c] = parseIntSafe(parts[c]);
                }
                chances[i].gold = dis.readShort();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException des)
            {
                des.printStackTrace();
            }
        }
    }


   /**
    * Loads the martial-art table from /kungfu.tbd. The file starts with an int record count, and
    * each record is read field by field in exactly this order. Any exception stops the load and is
    * only printed. The array is already sized by then, so entries after the failing record stay
    * null.
    */
   private void loadMartialArts() {
      DataInputStream input = null;
      String skillListStr = null;

      try {
         try {
            int count;
            artTemplates = new MartialArt[count = (input = new DataInputStream(this.getClass().getResourceAsStream("/kungfu.tbd"))).readInt()];

            for(int i = 0; i < artTemplates.length; ++i) {
               artTemplates[i] = new MartialArt();
               artTemplates[i].id = input.readShort();
               artTemplates[i].name = input.readUTF();
               artTemplates[i].type = input.readShort();
               artTemplates[i].attackBonus = input.readShort();
               artTemplates[i].defenseBonus = input.readShort();
               artTemplates[i].speedBonus = input.readShort();
               artTemplates[i].hitBonus = input.readShort();
               artTemplates[i].dodgeBonus = input.readShort();
               artTemplates[i].lifeBonus = input.readShort();
               artTemplates[i].manaBonus = input.readShort();
               artTemplates[i].critBonus = input.readShort();
               artTemplates[i].requiredWeapon = input.readShort();
               skillListStr = input.readUTF();
               artTemplates[i].description = input.readUTF();
               artTemplates[i].level = 1;
               int j;
               // The literal text "null" marks a record with no level table. In that case
               // levelTable and unlocked are never assigned.
               if(!skillListStr.equals("null")) {
                  // comma separated pairs: required level, value
                  String[] parts = Gfx.split(skillListStr, ',');
                  // Rows are (required level, value) pairs. An odd trailing number is dropped. For
                  // example, "1,10,5,20" gives {1,10} and {5,20}.
                  artTemplates[i].skillUnlocks = new int[parts.length / 2][2];

                  for(j = 0; j < artTemplates[i].skillUnlocks.length; ++j) {
                     artTemplates[i].skillUnlocks[j][0] = parseIntSafe(parts[j * 2]);
                     artTemplates[i].skillUnlocks[j][1] = parseIntSafe(parts[j * 2 + 1]);
                  }

                  // -1 marks a pair that is not unlocked yet. The array is kept the same length as
                  // levelTable.
                  artTemplates[i].learnedSkills = new int[parts.length / 2];

                  for(j = 0; j < artTemplates[i].learnedSkills.length; ++j) {
                     artTemplates[i].learnedSkills[j] = -1;
                  }

                  // Every record starts at level 1, so only a first pair requiring level 1 or less
                  // is unlocked here. A non-"null" list needs at least one full pair, because an
                  // empty table makes this index throw and the catch above ends the load for all
                  // later records.
                  if(artTemplates[i].level >= artTemplates[i].skillUnlocks[0][0]) {
                     artTemplates[i].learnedSkills[0] = artTemplates[i].skillUnlocks[0][1];
                  }
               }
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      } finally {
         try {
            if(input != null) {
               input.close();
            }
         } catch (IOException ex) {
            ex.printStackTrace();
         }

      }
   }




   /**
    * The state != 20 guard makes a repeated hide keep the value saved in stateBeforeHide from the
    * first hide.
    */
   protected final void hideNotify() {
      if(state != 20) {
         stateBeforeHide = previousState;
         setState((byte) 20);
         if(musicChoice) {
            // music is disposed and dropped only while musicChoice is set. musicChoice itself
            // is left unchanged.
            this.music.dispose();
            this.music = null;
         }
      }

   }

   protected final void showNotify() {}

   public final void keyPressed(int keyCode) {
      Input.press(keyCode);
      Input.process();
   }

   public final void keyReleased(int keyCode) {
      // Releasing a key resets scrollKey and records the code. Presses are handled through Input
      // instead.
      scrollKey = 0;
      keyReleased = true;
      this.releasedKey = keyCode;
   }

   private void redraw() {
      this.repaint();
      // serviceRepaints blocks until the queued paint has finished, so the frame is on screen when
      // this returns.
      this.serviceRepaints();
   }

   private void moveHero(int direction) {
      int moveDir = 0;
      this.hero.direction = (byte)direction;
      // canMove reads actor.direction, so direction must be set before this call. canMove may also
      // start a touch script.
      if(this.canMove(this.hero)) {
         int current = this.hero.direction;
         this.hero.setDirection(direction);
         moveDir = current;
      } else {
         // The slide direction is checked against actors only. Tiles are not tested for it here.
         moveDir = this.findSlideDirection();
         if(moveDir != -1 && !canStepInDirection(this.hero, moveDir)) {
            moveDir = -1;
         }
      }

      if(moveDir != -1) {
         this.hero.setDirection(moveDir);
         this.hero.step(moveDir);
         updateFollowers();
         // The tile entry is looked up at the sprite's centre. With x=40, width 16 and tileWidth
         // 16, that is column 3.
         int centerX = this.hero.x + this.hero.width / 2;
         int centerY = this.hero.y + this.hero.height / 2;
         String tileScript = getTextEntry(centerX / Battle.tileWidth, centerY / Battle.tileHeight);
         // The strings are compared by reference. A tile script starts only when the entry differs
         // from the previous step's entry and scriptState is 2. lastTileScript is updated on every
         // step, so standing on the same entry does not retrigger it.
         if(this.lastTileScript != tileScript && scriptState == 2 && tileScript != null) {
            startScript(tileScript);
         }

         this.lastTileScript = tileScript;
      } else {
         this.hero.blocked = true;
      }

   }

   /**
    * Directions are 0 up, 1 down, 2 left and 3 right, each moving by speed. Any other value tests
    * the current position. Kinds 3, 4 and 5 on either side never block.
    */
   private static boolean canStepInDirection(Actor actor, int direction) {
      int newX = actor.x;
      int newY = actor.y;
      int i;
      switch(direction) {
      case 0:
         newY -= actor.speed;
         break;
      case 1:
         newY += actor.speed;
         break;
      case 2:
         newX -= actor.speed;
         break;
      case 3:
         newX += actor.speed;
      }

      for(i = 0; i < actors.size(); ++i) {
         Actor other = (Actor)actors.elementAt(i);
         if(!other.equals(actor) && other.kind != 3 && other.kind != 5 && actor.kind != 3 && actor.kind != 5 && other.kind != 4 && actor.kind != 4 && other.intersects(newX, newY, actor.width, actor.height)) {
            return false;
         }
      }

      return true;
   }

   private boolean canMove(Actor actor) {
      int nextX = actor.x;
      int nextY = actor.y;
      switch(actor.direction) {
      case 0:
         nextY -= actor.speed;
         break;
      case 1:
         nextY += actor.speed;
         break;
      case 2:
         nextX -= actor.speed;
         break;
      case 3:
         nextX += actor.speed;
      }

      int actorWidth = actor.width;
      int actorHeight = actor.height;
      // Movement needs strictly positive x, a full actor height of room above (nextY - height >
      // 0), and strict margins on the right and bottom map edges.
      if(nextX > 0 && nextY - actorHeight > 0 && nextX + actorWidth < Battle.mapWidth && nextY + actorHeight < Battle.mapHeight) {
         int firstCol = nextX / Battle.tileWidth;
         int firstRow = nextY / Battle.tileHeight;
         // The last column and row are inclusive, so the tile the right or bottom edge lands on is
         // also tested. With x=30, width 16 and tileWidth 16, columns 1 and 2 are checked.
         int lastCol = (nextX + actor.width) / Battle.tileWidth;
         int lastRow = (nextY + actor.height) / Battle.tileHeight;

         int index;
         for(index = firstCol; index <= lastCol; ++index) {
            for(int row = firstRow; row <= lastRow; ++row) {
               if(!Battle.isWalkableTile(index, row)) {
                  return false;
               }
            }
         }

         // This collision check has a side effect. When the hero touches a kind-2 actor (in either
         // direction of the check), the kind-2 actor moves from actors to pendingActors and its script
         // starts, but only while heroHidden is false and scriptState is 2.
         for(index = 0; index < actors.size(); ++index) {
            Actor other = (Actor)actors.elementAt(index);
            if(!other.equals(actor) && other.kind != 3 && other.kind != 5 && actor.kind != 3 && actor.kind != 5 && other.kind != 4 && actor.kind != 4 && other.intersects(nextX, nextY, actor.width, actor.height)) {
               // touching a kind-2 actor with the hero starts its script
               if((actor.kind == 2 && other.equals(this.hero) || other.kind == 2 && actor.equals(this.hero)) && !this.heroHidden && scriptState == 2) {
                  if(other.equals(this.hero)) {
                     pendingActors.addElement(actor);
                     actors.removeElement(actor);
                     startScript(actor.script);
                  } else {
                     pendingActors.addElement(other);
                     actors.removeElement(other);
                     startScript(other.script);
                  }
               }

               // Returning right after the removal keeps the loop from continuing over a Vector
               // that just shifted.
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   // Looks for a free side to slide around an obstacle in front of the hero
   private int findSlideDirection() {
      int firstScore = 0;
      int secondScore = 0;
      int stepX = this.hero.speed;
      int stepY = this.hero.speed;
      // Only the branch for the current facing runs, because hero.direction does not change inside
      // this method. Facing up or down yields 2 or 3 (sideways), and facing left or right yields 0
      // or 1.
      if(this.hero.direction == 0) {
         if(Battle.isFree(this.hero.x - stepX, this.hero.y)) {
            firstScore = 8;
         }

         if(Battle.isFree(this.hero.x - stepX, this.hero.y - stepY)) {
            firstScore += 4;
         }

         if(Battle.isFree(this.hero.x - stepX * 2, this.hero.y)) {
            firstScore += 2;
         }

         if(Battle.isFree(this.hero.x - stepX * 2, this.hero.y - stepY)) {
            ++firstScore;
         }

         if(Battle.isFree(this.hero.x + this.hero.width + stepX, this.hero.y)) {
            secondScore = 8;
         }

         if(Battle.isFree(this.hero.x + this.hero.width + stepX, this.hero.y - stepY)) {
            secondScore += 4;
         }

         if(Battle.isFree(this.hero.x + this.hero.width + stepX * 2, this.hero.y)) {
            secondScore += 2;
         }

         if(Battle.isFree(this.hero.x + this.hero.width + stepX * 2, this.hero.y - stepY)) {
            ++secondScore;
         }

         if(firstScore > 10 && firstScore > secondScore) {
            return 2;
         }

         if(secondScore > 10 && secondScore > firstScore) {
            return 3;
         }
      }

      if(this.hero.direction == 1) {
         if(Battle.isFree(this.hero.x - stepX, this.hero.y)) {
            firstScore += 8;
         }

         if(Battle.isFree(this.hero.x - stepX, this.hero.y + this.hero.height + stepY)) {
            firstScore += 4;
         }

         if(Battle.isFree(this.hero.x - stepX * 2, this.hero.y)) {
            firstScore += 2;
         }

         if(Battle.isFree(this.hero.x - stepX * 2, this.hero.y + this.hero.height + stepY)) {
            ++firstScore;
         }

         if(Battle.isFree(this.hero.x + this.hero.width + stepX, this.hero.y)) {
            secondScore += 8;
         }

         if(Battle.isFree(this.hero.x + this.hero.width + stepX, this.hero.y + this.hero.height + stepY)) {
            secondScore += 4;
         }

         if(Battle.isFree(this.hero.x + this.hero.width + stepX * 2, this.hero.y)) {
            secondScore += 2;
         }

         if(Battle.isFree(this.hero.x + this.hero.width + stepX * 2, this.hero.y + this.hero.height + stepY)) {
            ++secondScore;
         }

         if(firstScore > 10 && firstScore > secondScore) {
            return 2;
         }

         if(secondScore > 10 && secondScore > firstScore) {
            return 3;
         }
      }

      if(this.hero.direction == 2) {
         if(Battle.isFree(this.hero.x, this.hero.y - stepY)) {
            firstScore += 8;
         }

         if(Battle.isFree(this.hero.x - stepX, this.hero.y - stepY)) {
            firstScore += 4;
         }

         if(Battle.isFree(this.hero.x, this.hero.y - stepY * 2)) {
            firstScore += 2;
         }

         if(Battle.isFree(this.hero.x - stepX, this.hero.y - stepY * 2)) {
            ++firstScore;
         }

         if(Battle.isFree(this.hero.x, this.hero.y + this.hero.height + stepY)) {
            secondScore += 8;
         }

         if(Battle.isFree(this.hero.x - stepX, this.hero.y + this.hero.height + stepY)) {
            secondScore += 4;
         }

         if(Battle.isFree(this.hero.x, this.hero.y + this.hero.height + stepY * 2)) {
            secondScore += 2;
         }

         if(Battle.isFree(this.hero.x - stepX, this.hero.y + this.hero.height + stepY * 2)) {
            ++secondScore;
         }

         if(firstScore > 10 && firstScore > secondScore) {
            return 0;
         }

         if(secondScore > 10 && secondScore > firstScore) {
            return 1;
         }
      }

      if(this.hero.direction == 3) {
         if(Battle.isFree(this.hero.x, this.hero.y - stepY)) {
            firstScore += 8;
         }

         if(Battle.isFree(this.hero.x + this.hero.width + stepX, this.hero.y - stepY)) {
            firstScore += 4;
         }

         if(Battle.isFree(this.hero.x, this.hero.y - stepY * 2)) {
            firstScore += 2;
         }

         if(Battle.isFree(this.hero.x + this.hero.width + stepX, this.hero.y - stepY * 2)) {
            ++firstScore;
         }

         if(Battle.isFree(this.hero.x, this.hero.y + this.hero.height + stepY)) {
            secondScore += 8;
         }

         if(Battle.isFree(this.hero.x + this.hero.width + stepX, this.hero.y + this.hero.height + stepY)) {
            secondScore += 4;
         }

         if(Battle.isFree(this.hero.x, this.hero.y + this.hero.height + stepY * 2)) {
            secondScore += 2;
         }

         if(Battle.isFree(this.hero.x + this.hero.width + stepX, this.hero.y + this.hero.height + stepY * 2)) {
            ++secondScore;
         }

         if(firstScore > 10 && firstScore > secondScore) {
            return 0;
         }

         if(secondScore > 10 && secondScore > firstScore) {
            return 1;
         }
      }

      return -1;
   }

   private void enterStartScreen() {
      // firstEntry is a one-time guard. The tables and shared frame images load only on the first
      // entry, and later entries just reload the cover images that releaseImages dropped.
      if(firstEntry) {
         // This centres the 176x208 panel on a 240x320 area: (240-176)/2 = 32 and (320-208)/2 =
         // 56.
         this.originX = (240 - this.panelWidth) / 2;
         this.originY = (320 - this.panelHeight) / 2;
         this.textRenderer.load("/zz.bin");
         btnSave = new DialogBox();
         btnSave.showBackground = false;
         helpScroll = new ProgressBar();
         aboutScroll = new ProgressBar();
         panelFrameImage = Gfx.loadImage("kuang_4", 1, null);
         borderImage1 = Gfx.loadImage("kuang_1", 1, null);
         borderImage2 = Gfx.loadImage("kuang_2", 1, null);
         borderImage3 = Gfx.loadImage("kuang_3", 1, null);
         barImage = Gfx.loadImage("kuang_5", 1, null);
         loadScriptTable();
         loadNpcs();
         loadFightNpcs();
         loadSkills();
         loadLevelUps();
         loadEquips();
         loadItems();
         loadMissions();
         loadChanceRates();
         this.loadMartialArts();
         bag = new Inventory();
         buildUnits();
         this.battleScene = new BattleScreen(this);
         this.rain = new Overlay();
         firstEntry = false;
      }

      this.backgroundImage = Gfx.loadImage("cover", 1, null);
      this.wingsImage = Gfx.loadImage("chibang", 1, null);
      this.menuLabelsImage = Gfx.loadImage("word", 1, null);
      new StartupTask();
      this.musicName = "Plain";
      this.mainMenuIndex = 0;
      setMusicTrack(1);
      setState((byte) 2);
   }

   private void releaseImages() {
      this.backgroundImage = null;
      this.wingsImage = null;
      this.menuLabelsImage = null;
      Gfx.releaseAll();
   }

   private void enterGame(boolean loadSaved, int slot) {
      // The state switches before anything else is rebuilt.
      setState((byte) 4);
      resetVariables();
      dialogPanel = new ProgressBar();
      dialogPanel.setColors(1, 4664355, 14062417);
      infoPanel = new ProgressBar();
      infoPanel.setStyle(1, 16380274, 3802630, 3);
      introPanel = new ProgressBar();
      this.markerShown = false;
      this.marker = new Sprite();
      this.marker.load("npc_bq", "npc_bq", null);
      this.portraitSprite = new Sprite();
      this.keyPrompt = new Sprite();
      this.keyPrompt.load("keypress", "keypress", null);
      party.removeAllElements();
      this.detailPanel = new ProgressBar();
      this.shaking = false;
      this.mapHidden = false;
      this.flashing = false;
      this.raining = false;
      this.flashFrames = 0;
      this.cameraPoint = null;
      // actorTemplates must already hold an entry at heroIndex, and flagValues must be allocated.
      // Both are expected from the first enterStartScreen.
      this.cameraPoint = new Actor(actorTemplates[heroIndex]);
      if(!loadSaved) {
         this.flagDA = false;
         this.hero = new Actor(actorTemplates[heroIndex]);
         this.hero.kind = 0;
         setPartyMember(heroIndex, true);
         // A new game clears every story flag before the party and quests are rebuilt.
         for(int k = 0; k < flagValues.length; ++k) {
            flagValues[k] = 0;
         }

         buildUnits();
         activeQuests.removeAllElements();
         // Martial arts 0, 4 and 14 are added first and then equipped under the same ids.
         addMartialArt(0, 0);
         addMartialArt(0, 4);
         addMartialArt(0, 14);
         equipItem(0, 0);
         equipItem(0, 34);
         equipMartialArt(0, 0);
         equipMartialArt(0, 4);
         equipMartialArt(0, 14);
         // cameraTarget is set before the start script runs.
         this.cameraTarget = this.hero;
         startScript("/start.s");
      } else {
         this.loadGame(slot);
      }
   }


   private void showCaption(boolean fadeIn, String title, String desc) {
      this.blackScreen = fadeIn;
      this.captionFrame = 0;
      this.dialogTitle = title;
      this.alphaLevel = 255;
      if(desc == null) {
         // With lineFrames 20 and holdFrames and fadeFrames 30, one line gives 80 + fontHeight and two lines give 80
         // + 2 * fontHeight.
         this.captionFrames = this.lineFrames + this.fontHeight + this.holdFrames + this.fadeFrames;
      } else {
         this.captionFrames = this.lineFrames + this.fontHeight * 2 + this.holdFrames + this.fadeFrames;
         // When desc is null, descText keeps whatever text it held before.
         this.descText = desc;
      }
      setState((byte) 3);
   }

   private void initMenus() {
      this.menuCursor = 0;
      this.selectedRoleId = this.partyCursor = 0;
      this.tabOpen = false;
      menuTabsImage = Gfx.loadImage("gamemenu_top1", 1, null);
      menuTabsSelectedImage = Gfx.loadImage("gamemenu_top2", 1, null);
      // There is one avatar per PartyMember in party. Each is built from that member's
      // template.
      this.avatars = new Actor[party.size()];
      for(int i = 0; i < this.avatars.length; ++i) {
         this.avatars[i] = new Actor(actorTemplates[((PartyMember)party.elementAt(i)).id]);
         this.avatars[i].setAction(5);
      }
      this.arrowImage = Gfx.loadImage("ui01", 1, null);
      this.tabOnImage = Gfx.loadImage("ui02", 1, null);
      this.tabOffImage = Gfx.loadImage("ui03", 1, null);
      this.digitImage = Gfx.loadImage("number00", 1, null);
      Gfx.loadImage("number01", 1, null);
      this.gaugeImage = Gfx.loadImage("tiaotiao", 1, null);
      this.moneyImage = Gfx.loadImage("tongqian", 1, null);
      this.btnBack = new DialogBox();
      this.btnBack.showBorder = false;
      this.btnBack.showBackground = false;
      this.artDescription = new ProgressBar();
      this.artDescription.setBoxStyle(0, 6438915, 201759, 130, 15);
      this.martialSlotList = new DialogBox();
      this.martialSlotList.showBorder = false;
      this.martialSlotList.showBackground = false;
      this.martialSlotList.scrollable = true;
      this.martialArtList = new DialogBox();
      this.martialArtList.showBorder = false;
      this.martialArtList.showBackground = false;
      this.equipStep = 0;
      this.equipSlotList = new DialogBox();
      this.equipSlotList.scrollable = true;
      this.equipSlotList.showBackground = false;
      this.equipSlotList.showBorder = false;
      this.equipActionMenu = new DialogBox();
      this.equipActionMenu.showBorder = false;
      this.equipActionMenu.showBackground = false;
      this.equipCandidateList = new DialogBox();
      this.equipCandidateList.showBorder = true;
      this.equipCandidateList.showBackground = true;

      this.equipConfirmMenu = new DialogBox();
      String[] equipOptions = new String[]{"装备", "详细信息", "返回"};
      this.equipConfirmMenu.setItems(equipOptions, equipOptions.length, 120, false);

      this.martialActionMenu = new DialogBox();
      String[] kungfuOptions = new String[]{"更换武功", "详细信息", "返回"};
      this.martialActionMenu.setItems(kungfuOptions, kungfuOptions.length, 120, false);


      this.martialCandidateList = new DialogBox();
      this.itemList = new DialogBox();
      this.itemList.showBorder = false;
      this.itemList.scrollable = true;
      this.itemList.showBackground = false;
      this.itemCategory = 0;
      this.itemDescription = new ProgressBar();
      this.itemStep = 0;
      this.memberPicker = new DialogBox();
      this.questList = new DialogBox();
      this.questList.showBorder = false;
      this.questList.showBackground = false;
      this.questList.outlineWidth = 2;
      this.questList.outlineColor = 3802630;
      this.questList.textColor = 16380274;
      this.questDescription = new ProgressBar();
      this.systemMenu = new DialogBox();
      this.systemMenu.showBorder = false;
      this.systemMenu.showBackground = false;
      this.systemMenu.outlineWidth = 2;
      this.systemMenu.outlineColor = 3802630;
      this.systemMenu.textColor = 16380274;
      this.systemMenu.setItems(systemMenuLabels, 5, 110, false);
      this.systemMenu.rowSpacing = 6;
      setState((byte) 9);
   }

   private void releaseMenus() {
      menuTabsImage = null;
      menuTabsSelectedImage = null;
      this.arrowImage = null;
      this.tabOnImage = null;
      this.tabOffImage = null;
      this.digitImage = null;
      this.gaugeImage = null;
      this.btnBack = null;
      this.artDescription = null;
      this.martialSlotList = null;
      this.martialArtList = null;
      this.martialActionMenu = null;
      this.martialCandidateList = null;
      this.equipSlotList = null;
      this.equipActionMenu = null;
      this.equipCandidateList = null;
      this.equipConfirmMenu = null;
      this.itemList = null;
      this.itemDescription = null;
      this.memberPicker = null;
      this.questList = null;
      this.questDescription = null;
      this.systemMenu = null;
      TextRenderer.clear();
      setState((byte) 5);
   }

   private void showPrompt(String title, int color, String text, String description) {
      this.detailTitle = title;
      this.detailColor = color;
      this.detailText = text;
      // The text area's fixed height is boxHeight minus three font lines and 15 pixels of padding.
      // With fontHeight 13 that is 208 - 39 - 15 = 154.
      this.detailPanel.setFixedStyle(0, 16777215, 201759, this.boxHeight - 5 - font.getHeight() * 3 - 5 - 5);
      this.detailPanel.setText(description, this.boxWidth - 12);
      // The prompt always opens scrolled to the top.
      this.detailPanel.scrollPause = 0;
      this.detailPanel.scrollOffset = 0;
      setState((byte) 10);
   }


   /**
    * tradeMode 0 reads equipments, and any other value reads items. ids must be non-empty, because
    * the first id supplies the description.
    */
   private void openBuyMenu(int type, int[] ids) {
      if (this.shopList != null)
         this.shopList = null;
      this.shopList = new DialogBox();
      this.shopList.scrollable = true;
      this.shopList.showBorder = false;
      this.tradeMode = type;
      this.itemIds = ids;
      String[] names = new String[ids.length];
      if (this.itemPrices != null)
         this.itemPrices = null;
      if (this.priceTexts != null)
         this.priceTexts = null;
      if (this.shopDescription != null)
         this.shopDescription = null;
      if (this.actionMenu != null)
         this.actionMenu = null;
      this.shopDescription = new ProgressBar();
      this.itemPrices = new int[ids.length];
      this.priceTexts = new String[ids.length];
      if (this.tradeMode == 0) {
         for (int i = 0; i < ids.length; ++i) {
            names[i] = equipments[ids[i]].name;
            this.itemPrices[i] = equipments[ids[i]].price;
            // priceTexts holds each price as display text, index-aligned with names and
            // itemPrices.
            this.priceTexts[i] = equipments[ids[i]].price + "";
         }
         this.shopDescription.setColors(0, 16777215, 201759);
         this.shopDescription.setText(equipments[this.itemIds[0]].description, this.listWidth);
         // Descriptions taller than 40 pixels are clamped to a fixed 40-pixel box.
         if (this.shopDescription.getTextHeight() >= 40)
            this.shopDescription.setFixedStyle(0, 16777215, 201759, 40);
      } else {
         for (int i = 0; i < ids.length; ++i) {
            names[i] = items[ids[i]].name;
            this.itemPrices[i] = items[ids[i]].price;
            this.priceTexts[i] = items[ids[i]].price + "";
         }
         this.shopDescription.setColors(0, 16777215, 201759);
         this.shopDescription.setText(items[this.itemIds[0]].description, this.listWidth);
         if (this.shopDescription.getTextHeight() >= 40)
            this.shopDescription.setFixedStyle(0, 16777215, 201759, 40);
      }
      // The list shows 4 rows at a time.
      this.shopList.setItems(names, 4, this.listWidth, false);
      this.actionMenu = new DialogBox();
      String[] options = new String[]{"购买", "详细信息", "返回"};
      this.actionMenu.setItems(options, options.length, 128, false);
      setState((byte) 13);
   }

   private void openSellMenu(int type, int[] itemIds) {
      if (this.shopList != null)
         this.shopList = null;
      this.shopList = new DialogBox();
      this.shopList.scrollable = true;
      this.shopList.showBorder = false;
      this.tradeMode = type;
      this.itemIds = itemIds;
      String[] itemNames = new String[itemIds.length];
      if (this.itemPrices != null)
         this.itemPrices = null;
      if (this.priceTexts != null)
         this.priceTexts = null;
      if (this.shopDescription != null)
         this.shopDescription = null;
      if (this.actionMenu != null)
         this.actionMenu = null;
      this.shopDescription = new ProgressBar();
      this.itemPrices = new int[itemIds.length];
      this.priceTexts = new String[itemIds.length];
      // This guard covers both branches. An empty list still opens state 14 with an empty menu and
      // no description text.
      if (itemIds.length != 0)
        if (this.tradeMode == 0) {
            for (int i = 0; i < itemIds.length; ++i) {
                itemNames[i] = equipments[itemIds[i]].name;
                // The sell price is 20% of the list price. Multiplying before dividing keeps small
                // prices: 99 gives 1980/100 = 19, where 99/100*20 would give 0.
                this.itemPrices[i] = equipments[itemIds[i]].price * 20 / 100;
                this.priceTexts[i] = equipments[itemIds[i]].price * 20 / 100 + "";
            }
            this.shopDescription.setColors(0, 16777215, 201759);
            this.shopDescription.setText(equipments[this.itemIds[0]].description, this.listWidth);
            if (this.shopDescription.getTextHeight() >= 40)
                this.shopDescription.setFixedStyle(0, 16777215, 201759, 40);
        } else {
            for (int i = 0; i < itemIds.length; ++i) {
                itemNames[i] = items[itemIds[i]].name;
                this.itemPrices[i] = items[itemIds[i]].price * 20 / 100;
                this.priceTexts[i] = items[itemIds[i]].price * 20 / 100 + "";
            }
            this.shopDescription.setColors(0, 16777215, 201759);
            this.shopDescription.setText(items[this.itemIds[0]].description, this.listWidth);
            if (this.shopDescription.getTextHeight() >= 40)
                this.shopDescription.setFixedStyle(0, 16777215, 201759, 40);
        }
      this.shopList.setItems(itemNames, 4, this.listWidth, false);
      this.actionMenu = new DialogBox();
      String[] options = new String[]{"出售", "详细信息", "返回"};
      this.actionMenu.setItems(options, options.length, 128, false);
      setState((byte) 14);
   }
	

	
	/**
	 * The scene is cleared and the hero reset before the start screen is entered, so it starts
	 * with no actors, menus or pending texts.
	 */
	private void reset() {
		tileMap = null;
		clearScene();
		hero.resetState();
		releaseMenus();
		Gfx.pendingTexts.clear();
		enterStartScreen();
	}
	
	/**
	 * previousState is updated only on a real change, so calling this twice with the same state
	 * keeps the earlier previous state. Each resource here is loaded when its state is entered and
	 * dropped to null when that state is left.
	 */
	final void setState(byte newState) {
		if (state != newState) {
			previousState = state;
		}
		state = newState;
		if (newState == 4) {
			if (loadingImage == null) {
				loadingImage = Gfx.loadImage("loading_1", 1, null);
			}
			if (tipPanel == null) {
				tipPanel = new ProgressBar();
			}
			tipPanel.setColors(0, 16777215, 9068809);
			// The loading tip is chosen from tipTexts each time state 4 is entered and wrapped at
			// 180 px.
			tipPanel.lines = tipPanel.setText(tipTexts[Gfx.randomInt(0, tipTexts.length)], 180);
		}
		if (previousState == 4) {
			loadingImage = null;
		}
		// Leaving state 20 or 24 records stateBeforeHide or currentState as the previous state
		// instead of 20 or 24.
		if (previousState == 20) {
			previousState = stateBeforeHide;
		}
		if (newState == 21 && exitImage1 == null) {
			exitImage1 = Gfx.loadImage("/logo/exit1.png");
		}
		if (previousState == 21) {
			exitImage1 = null;
		}
		if (newState == 22 && exitImage2 == null) {
			exitImage2 = Gfx.loadImage("/logo/exit2.png");
		}
		if (previousState == 22) {
			exitImage2 = null;
		}
		if (previousState == 24) {
			previousState = currentState;	
		}
	}
	
	/**
	 * Sprites are drawn back to front by a depth key of posY plus footprint.depthOffset, so lower
	 * actors overlap higher ones. Kinds 3 and 6 are forced to -1987 so they always go under
	 * everything, and kind 5 is forced to 1000000 so it always goes on top.
	 */
	private void drawSprites(Graphics graphics) {
		int[] keys = new int[actors.size()];
		int[] order = new int[actors.size()];
		for (int index = 0; index < keys.length; index++) {
			keys[index] = ((Actor) actors.elementAt(index)).posY
					+ ((Actor) actors.elementAt(index)).footprint.depthOffset;
			if (((Actor) actors.elementAt(index)).kind == 3
					|| ((Actor) actors.elementAt(index)).kind == 6) {
				keys[index] = -1987;
			}
			if (((Actor) actors.elementAt(index)).kind == 5) {
				keys[index] = 1000000;
			}
			order[index] = index;
		}
		// 按深度排序
		for (int index = 0; index < actors.size() - 1; index++) {
			int minKey = keys[index];
			int minOrder = order[index];
			int minIndex = index;
			for (int j = index + 1; j < actors.size(); j++) {
				if (keys[j] < minKey) {
					minKey = keys[j];
					minOrder = order[j];
					minIndex = j;
				}
			}
			keys[minIndex] = keys[index];
			keys[index] = minKey;
			order[minIndex] = order[index];
			order[index] = minOrder;
		}
		
		for (int index = 0; index < order.length; index++) {
			Actor sprite;
			// Actors that fail isOnScreen are skipped. Positions are world coordinates, and
			// subtracting cameraX/cameraY turns them into screen coordinates.
			if (isOnScreen(sprite = (Actor) actors.elementAt(order[index]))) {
				if (sprite.kind == 2) {
					switch (sprite.aiState) {
					// For a kind 2 actor, aiState 4 draws only spawnEffect and skips the normal draw
					// through continue. aiStates 0 and 2 draw emote one frame-height above the
					// actor's position and then draw the actor as usual.
					case 4:
						sprite.spawnEffect.draw(graphics, sprite.posX - cameraX, sprite.posY - cameraY,
								false);
						continue;
					case 0:
					case 2:
						sprite.emote.draw(graphics, sprite.posX - cameraX, sprite.posY - cameraY
								- sprite.height, false);
						break;
					default:
						break;
					}
				}
				sprite.draw(graphics, sprite.posX - cameraX, sprite.posY - cameraY, false);
			}
		}
	}
	
	private void drawPopup(Graphics graphics, int x, int y, int height) {
		String hint = speakerName;
		if (hint != null) {
			// Without portraitRight the hint sits at the right, and the portrait at the left. For
			// example, a 50 px hint gives a 60 px box whose left edge is x + 170, 10 px in from
			// the right edge. With portraitRight both sides swap, and the portrait draw gets true
			// for its flag.
			if (!portraitRight) {
				// The hint box top is y - 26, so it overlaps the panel at y by 4 px.
				Gfx.fillAlphaRect(graphics, -872415232, x + 240
								- (font.stringWidth(hint) + 10) - 5 - 5, y - 30 + 4,
								font.stringWidth(hint) + 10, 30);
				Gfx.drawFrame(graphics, borderImage2, 6, 6, 8403200,
						x + 240 - (font.stringWidth(hint) + 10)
								- 5 - 5, y - 30 + 4, font
								.stringWidth(hint) + 10, 30, false);
				
				// The hint's clip is lifted before the portrait; the text clip below stays set on
				// return, and later drawing inherits it.
				graphics.setClip(x + 240
								- (font.stringWidth(hint) + 10) - 5 - 5, y - 30 + 4, font
								.stringWidth(hint) + 10, 30);
				Gfx.drawOutlinedString(graphics, hint, x + 240
						- (font.stringWidth(hint) + 10)
								- 5 + 5 - 5, y
								- font.getHeight() - 5 + 4, 16380274, 3802630);
			} else {
				Gfx.fillAlphaRect(graphics, -872415232, x + 5, y
						- 30 + 4, font.stringWidth(hint) + 20, 30);
				Gfx.drawFrame(graphics, borderImage2, 6, 6, 8403200, x + 5, y
						- 30 + 4, font.stringWidth(hint) + 20, 30,
						false);
				
				graphics.setClip(x + 5 + 5, y - 30
						+ 4, font.stringWidth(hint) + 10, 30);
				Gfx.drawOutlinedString(graphics, hint, x + 5 + 5 + 5, y
						- font.getHeight() - 5 + 4, 16380274, 3802630);
			}
			graphics.setClip(0, 0, 240, 320);
		}
		if (portraitSprite.data != null) {
			if (!portraitRight) {
				portraitSprite.posX = x + portraitSprite.getSize().width / 2;
				portraitSprite.posY = y;
				portraitSprite.draw(graphics, false);
				portraitSprite.update();
			} else {
				portraitSprite.posX = x + 240 - portraitSprite.getSize().width / 2;
				portraitSprite.posY = y;
				portraitSprite.draw(graphics, true);
				portraitSprite.update();
			}
		}
		
		Gfx.fillAlphaRect(graphics, -872415232, x, y, 240, height);
		Gfx.drawFrame(graphics, borderImage2, 6, 6, 8403200, x,
						y, 240, height, false);
		int textX = x + 15;
		int textY = (y + 5) + 10;
		graphics.setClip(textX, textY, 240, height);
		graphics.setColor(-1);
		infoPanel.drawLines(graphics, textX, textY, dialogPos, 2);
		// Lines reveal two at a time from dialogPos. Once the cursor reaches dialogPos + 2, or
		// passes the last line, it is clamped and infoPanel.state drops to 0.
		if (infoPanel.cursor == dialogPos + 2 || infoPanel.cursor > infoPanel.lines.length - 1) {
			infoPanel.state = 0;
			infoPanel.cursor=dialogPos + 2;
		}
		// While text is still revealing in state 7, the next-page indicator is not drawn.
		if (infoPanel.state == 1 && state == 7) {
			return;
		}
		keyPrompt.posX = x + 240 - 20;
		keyPrompt.posY = y + height +3;
		keyPrompt.draw(graphics, false);
		keyPrompt.update();
	}
	
	private void drawIntro(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		
		// The intro image is centred in the top 245 px, and the popup fills y 245 to 315 below it.
		// Without an image introPanel is drawn instead.
		if (introImage != null) {
			Gfx.drawImage(graphics, introImage, (240 - introImage.getWidth()) / 2,
					(245 - introImage.getHeight()) / 2, 0);
			drawPopup(graphics, 0, 245, 70);
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		introPanel.draw(graphics, introX, introY);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString("跳过", 240 - font.stringWidth("跳过"), 320 - font.getHeight(), 0);
	}
	
	/**
	 * messageX, messageY, messageWidth and messageHeight are the x, y, width and height of the
	 * text area, with a 15 px frame margin on every side.
	 */
	private void drawMessage(Graphics graphics) {
		Gfx.fillAlphaRect(graphics, -872415232, messageX - 15, messageY - 15, messageWidth + 30, messageHeight + 30);
		Gfx.drawFrame(graphics, borderImage2, 6, 6, 8403200, messageX - 15, messageY - 15, messageWidth + 30, messageHeight + 30, false);
		dialogPanel.draw(graphics, messageX, messageY);
		// The indicator shows only when messageDuration is 0.
		if (messageDuration == 0) {
			keyPrompt.posX = 122;
			keyPrompt.posY = messageY + messageHeight + 15;
			keyPrompt.draw(graphics, false);
			keyPrompt.update();
		}
	}
	
	private void drawTitleScreen(Graphics graphics) {
		frame++;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		
		graphics.drawImage(backgroundImage, 120 - backgroundImage.getWidth() / 2, 0, 0);
		// frame % 5 moves the two images 0 to 4 px in opposite directions. Here frame is only
		// incremented, while drawMenuBar wraps it at 50.
		Gfx.drawImage(graphics, wingsImage, 45 + frame % 5, 296, 2);
		Gfx.drawImage(graphics, wingsImage, 180 - frame % 5, 296, 0);
		
		// menuLabelsImage stacks the menu entries as 17 px rows, and row mainMenuIndex is shown.
		Gfx.drawRegion(graphics, menuLabelsImage, 0, mainMenuIndex * 17, 97, 17, 0, 71, 296);		
	}
	
	private void drawDetailBox(Graphics graphics) {
		Gfx.drawPanel(graphics,	borderImage3, 6, 6, 8403200, boxX, boxY, boxWidth, boxHeight);
		graphics.setClip(boxX, boxY, boxWidth, boxHeight);
		graphics.setColor(16777215);
		graphics.drawString("详细信息", boxX + (boxWidth - font.stringWidth("详细信息")) / 2, boxY + 5, 0);
		graphics.setColor(detailColor);
		graphics.drawString(detailTitle, boxX + 5, boxY + 5 + font.getHeight(), 0);
		graphics.setColor(16777215);
		graphics.drawString(detailText, boxX + 5,
				(boxY + 5) + font.getHeight() * 2, 0);
		graphics.setColor(16759576);
		// These are up and down arrows 12 px in from the right edge, at the top and bottom of the
		// box.
		graphics.fillTriangle(boxX + boxWidth - 12 + 4, boxY + 5 + 2, boxX + boxWidth - 12 - 1, boxY + 5 + 10, boxX + boxWidth - 12 + 9, boxY + 5 + 10);
		graphics.fillTriangle(boxX + boxWidth - 12 - 1, boxY + boxHeight - 5 - 10, boxX + boxWidth - 12 + 9, boxY + boxHeight - 5 - 10, boxX + boxWidth - 12 + 4, boxY + boxHeight - 5 - 4);
		detailPanel.draw(graphics, boxX + 5, (boxY + 5) + font.getHeight() * 3 + 5);
		keyPrompt.posX = boxX + boxWidth / 2;
		keyPrompt.posY = boxY + boxHeight + 3;
		keyPrompt.draw(graphics, false);
		keyPrompt.update();
	}
	
	

	private void drawMainPanel(Graphics graphics) {
		// 绘制主面板
		drawMenuBar(graphics); // 绘制菜单栏
		
		// menuCursor must be 0 to 6 to match menuLabels. Any other value draws only the menu bar.
		switch (menuCursor) {
		case 0:
			drawStatusPage(graphics);
			return;
		case 1:
			drawEquipPage(graphics);
			return;
		case 2:
			paintMartialSlotsPage(graphics);
			return;
		case 3:
			paintMartialArtsPage(graphics);
			return;
		case 4:
			paintInventory(graphics);
			return;
		case 5:
			paintQuestPage(graphics);
			return;
		case 6:
			paintSystemPage(graphics);
			return;
		}
	}

	private void drawMenuBar(Graphics g) {
		frame++;
		if (frame > 50) {
			frame = 0;
		}
		Gfx.drawPanel(g, borderImage1, 19, 19, 8403200, originX,
				originY, panelWidth, panelHeight); // 绘制九宫格
		
		// Tabs are 21 px wide in menuTabsImage but spaced 22 px apart on screen.
		for (int slot = 0; slot < 7; slot++) {
			Gfx.drawRegion(g, menuTabsImage, 21 * slot, 0, 21, 20, 0, originX + 11
					+ slot * 22, originY + 10);
		}
		// 绘制当前选中的菜单项
		if (tabOpen) {
			// The 24 px selected icon is drawn 1 px left of and 2 px above its tab so it covers
			// it. For example, cursor 3 takes source x 72 and draws at originX + 76.
			Gfx.drawRegion(g, menuTabsSelectedImage, 24 * menuCursor, 0, 24, 24, 0, originX
							+ 10 + menuCursor * 22, originY + 8);
		}
		// 绘制文字
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText(menuLabels[menuCursor]);
		textRenderer.drawString(g, menuLabels[menuCursor], originX + 11
				+ menuCursor * 22, originY + 25); // 绘制当前选中的文字
	}

	private void drawStatusPage(Graphics g) {
		// partyCursor indexes party, whose elements must be PartyMember, and avatars in
		// parallel. selectedRoleId is then mapped through findRoleIndex into heroes.
		selectedRoleId = ((PartyMember) party.elementAt(partyCursor)).id; // 获取角色ID
		int roleIndex = findRoleIndex(selectedRoleId); // 根据ID查找角色索引
		Gfx.drawPanel(g, panelFrameImage, 9, 9, 16767630, originX + 12,
				originY + 38, 63, 87); // 绘制人物面板
		Gfx.drawPanel(g, panelFrameImage, 9, 9, 16767630, originX + 12,
				originY + 130, 150, 68); // 绘制属性面板
		// 绘制信息条
		g.setClip(originX, originY, panelWidth, panelHeight);
		for (int slot = 0; slot < 4; slot++) {
			g.setColor(13794360);
			g.fillRect(originX + 77, originY + 45 + slot * 22, 82, 8);
			g.drawImage(barImage, originX + 77 + 82,
					originY + 45 + slot * 22, 0);
		}
		for (int slot = 0; slot < 3; slot++) {
			g.setColor(13794360);
			g.fillRect(originX + 18, originY + 146 + slot * 16, 138, 8);
		}
		g.setColor(13794360);
		g.fillRect(originX + 21, originY + 46, 44, 58); // 绘制人物面板
		g.fillRect(originX + 21, originY + 107, 44, 11); // 绘制人物标题
		// 绘制文字
		textRenderer.setColors(-3936, -16777216);
		textRenderer.setText("等级"); // 绘制等级
		textRenderer.drawString(g, "等级", originX + 78, originY + 41); // 绘制等级
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[roleIndex].level,
				originX + 120, originY + 45);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("生命"); // 绘制生命
		textRenderer.drawString(g, "生命", originX + 78, originY + 63); // 绘制生命
		// gaugeImage holds rows at y 0 (empty bar), y 5 (life) and y 10 (inner power). The fill
		// width is 49 * hp / maxHp, multiplied first so integer division does not truncate to 0.
		// For example, hp 30 and maxHp 120 give 12 px. maxHp must not be 0.
		Gfx.drawRegion(g, gaugeImage, 0, 0, 49, 5, 0, originX + 104, originY + 69);
		Gfx.drawRegion(g, gaugeImage, 0, 5, 49 * heroes[roleIndex].hp
				/ heroes[roleIndex].maxHp, 5, 0, originX + 104, originY + 69);
		Gfx.drawFraction(g, digitImage, 6, heroes[roleIndex].hp,
				heroes[roleIndex].maxHp, originX + 130, originY + 64);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("内力"); // 绘制内力
		textRenderer.drawString(g, "内力", originX + 78, originY + 85); // 绘制内力
		Gfx.drawRegion(g, gaugeImage, 0, 0, 49, 5, 0, originX + 104, originY + 91);
		// maxMp must not be 0, for the same reason.
		Gfx.drawRegion(g, gaugeImage, 0, 10, 49
				* heroes[roleIndex].mp / heroes[roleIndex].maxMp, 5, 0,
				originX + 104, originY + 91);
		Gfx.drawFraction(g, digitImage, 6, heroes[roleIndex].mp,
				heroes[roleIndex].maxMp, originX + 130, originY + 86);
		textRenderer.setColors(-3936, -16777216);
		textRenderer.setText("经验"); // 绘制经验
		textRenderer.drawString(g, "经验", originX + 78, originY + 107); // 绘制经验
		Gfx.drawFraction(g, digitImage, 6, heroes[roleIndex].exp,
				heroes[roleIndex].nextLevelExp, originX + 130, originY + 111);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("攻击");
		textRenderer.drawString(g, "攻击", originX + 20, originY + 142);
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[roleIndex].attack,
				originX + 48, originY + 145);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("防御");
		textRenderer.drawString(g, "防御", originX + 90, originY + 142);
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[roleIndex].defense,
				originX + 120, originY + 145);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("命中");
		textRenderer.drawString(g, "命中", originX + 20, originY + 158);
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[roleIndex].hit,
				originX + 48, originY + 161);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("闪避");
		textRenderer.drawString(g, "闪避", originX + 90, originY + 158);
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[roleIndex].dodge,
				originX + 120, originY + 161);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("暴击");
		textRenderer.drawString(g, "暴击", originX + 20, originY + 174);
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[roleIndex].crit,
				originX + 48, originY + 177);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("速度");
		textRenderer.drawString(g, "速度", originX + 90, originY + 174);
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[roleIndex].speed,
				originX + 120, originY + 177);
		Gfx.drawImage(g, arrowImage, originX + 16, originY + 107, 0);
		Gfx.drawImage(g, arrowImage, originX + 62, originY + 107, 2);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText(heroes[roleIndex].name);
		// The name is centred in a 36 px slot starting at originX + 26.
		textRenderer.drawString(g, heroes[roleIndex].name, originX + 26
						+ (36 - TextRenderer.stringWidth(heroes[roleIndex].name)) / 2,
				originY + 107);
		avatars[partyCursor].posX = originX + 43;
		avatars[partyCursor].posY = originY + 103;
		avatars[partyCursor].draw(g); // 绘制角色
		avatars[partyCursor].update();
	}

	private void drawEquipPage(Graphics g) {
		
		selectedRoleId = ((PartyMember) party.elementAt(partyCursor)).id; // 获取角色ID
		int roleIndex = findRoleIndex(selectedRoleId);
		Gfx.drawPanel(g, panelFrameImage, 9, 9, 16767630, originX + 12,
				originY + 38, 63, 87); // 绘制人物面板
		Gfx.drawPanel(g, panelFrameImage, 9, 9, 16767630, originX + 12,
				originY + 130, 150, 68); // 绘制属性面板
		// 绘制信息条
		g.setClip(originX, originY, panelWidth, panelHeight);
		for (int slot = 0; slot < 4; slot++) {
			g.setColor(13794360);
			g.fillRect(originX + 77, originY + 45 + slot * 22, 82, 8);
			g.drawImage(barImage, originX + 77 + 82,
					originY + 45 + slot * 22, 0);
		}
		g.setColor(13794360);
		g.fillRect(originX + 21, originY + 46, 44, 58); // 绘制人物面板
		g.fillRect(originX + 21, originY + 107, 44, 11); // 绘制人物标题
		// 绘制文字
		Gfx.drawImage(g, arrowImage, originX + 16, originY + 107, 0);
		Gfx.drawImage(g, arrowImage, originX + 62, originY + 107, 2);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText(heroes[roleIndex].name);
		textRenderer.drawString(g, heroes[roleIndex].name, originX + 26
						+ (36 - TextRenderer.stringWidth(heroes[roleIndex].name)) / 2,
				originY + 107);
		textRenderer.setColors(-3936, -16777216);

		textRenderer.setText("等级"); // 绘制等级

		textRenderer.drawString(g, "等级", originX + 78, originY + 41); // 绘制等级
		Gfx.drawNumber(g, digitImage, 6, 1, heroes[roleIndex].level,
				originX + 120, originY + 45);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("生命"); // 绘制生命
		textRenderer.drawString(g, "生命", originX + 78, originY + 63); // 绘制生命
		Gfx.drawRegion(g, gaugeImage, 0, 0, 49, 5, 0, originX + 104, originY + 69);
		Gfx.drawRegion(g, gaugeImage, 0, 5, 49 * heroes[roleIndex].hp
				/ heroes[roleIndex].maxHp, 5, 0, originX + 104, originY + 69);
		Gfx.drawFraction(g, digitImage, 6, heroes[roleIndex].hp,
				heroes[roleIndex].maxHp, originX + 130, originY + 64);
		textRenderer.setColors(-65716, -16777216);
		textRenderer.setText("内力"); // 绘制内力
		textRenderer.drawString(g, "内力", originX + 78, originY + 85); // 绘制内力
		Gfx.drawRegion(g, gaugeImage, 0, 0, 49, 5, 0, originX + 104, originY + 91);
		Gfx.drawRegion(g, gaugeImage, 0, 10, 49
				* heroes[roleIndex].mp / heroes[roleIndex].maxMp, 5, 0,
				originX + 104, originY + 91);
		Gfx.drawFraction(g, digitImage, 6, heroes[roleIndex].mp,
				heroes[roleIndex].maxMp, originX + 130, originY + 86);
		textRenderer.setColors(-3936, -16777216);
		textRenderer.setText("经验"); // 绘制经验
		textRenderer.drawString(g, "经验", originX + 78, originY + 107); // 绘制经验
		Gfx.drawFraction(g, digitImage, 6, heroes[roleIndex].exp,
				heroes[roleIndex].nextLevelExp, originX + 130, originY + 111);
		avatars[partyCursor].posX = originX + 43;
		avatars[partyCursor].posY = originY + 103;
		avatars[partyCursor].draw(g); // 绘制角色
		avatars[partyCursor].update();
		equipSlotList.setRowHeight(18);
		equipSlotList.setPosition(originX + 22, originY + 138);
		// Equipment names for the selected role are listed in 5 rows of 18 px.
		equipSlotList.drawList(g, 5, getEquipmentNames(selectedRoleId));
		// equipStep 1 shows equipActionMenu, and 2 or 3 show equipCandidateList. 3 also draws equipConfirmMenu over it.
		// Each is centred on the 240x320 screen inside a box with a 5 px margin.
		if (equipStep == 1) {
			g.setClip((240 - equipActionMenu.width) / 2 - 5, (320 - equipActionMenu.height) / 2 - 5, equipActionMenu.width + 12, equipActionMenu.height + 12);
			Gfx.drawBox(g, (240 - equipActionMenu.width) / 2 - 5, 
					(320 - equipActionMenu.height) / 2 - 5, equipActionMenu.width + 10,
					equipActionMenu.height + 10, 16506512, 1057327, false);
			equipActionMenu.draw(g, (240 - equipActionMenu.width) / 2,
					(320 - equipActionMenu.height) / 2);
			return;
		}
		if (equipStep == 2 || equipStep == 3) {
			g.setClip((240 - equipCandidateList.width) / 2 - 5, (320 - equipCandidateList.height) / 2 - 5, equipCandidateList.width + 12, equipCandidateList.height + 12);
			Gfx.drawBox(g, (240 - equipCandidateList.width) / 2 - 5, (320 - equipCandidateList.height) / 2 - 5, equipCandidateList.width + 10,
					equipCandidateList.height + 10, 16506512, 1057327, false);
			equipCandidateList.draw(g, (240 - equipCandidateList.width) / 2, (320 - equipCandidateList.height) / 2);
			if (equipStep == 3) {
				g.setClip((240 - equipConfirmMenu.width) / 2 - 5, (320 - equipConfirmMenu.height) / 2 - 5, equipConfirmMenu.width + 12, equipConfirmMenu.height + 12);
				Gfx.drawBox(g, (240 - equipConfirmMenu.width) / 2 - 5, (320 - equipConfirmMenu.height) / 2 - 5, equipConfirmMenu.width + 10,
						equipConfirmMenu.height + 10, 16506512, 1057327, false);
				equipConfirmMenu.draw(g, (240 - equipConfirmMenu.width) / 2,
						(320 - equipConfirmMenu.height) / 2);
			}
		}
	}

    private void paintMartialSlotsPage(Graphics graphics) {
        // heroes is indexed by findRoleIndex of the member id, while avatars is indexed by party
        // position; partyCursor must be below party.size().
        selectedRoleId = ((PartyMember) party.elementAt(partyCursor)).id;
        int roleIndex = findRoleIndex(selectedRoleId);
        Gfx.drawPanel(graphics, panelFrameImage, 9, 9, 16767630, originX + 12, originY + 38, 63, 70);
        graphics.setClip(originX, originY, panelWidth, panelHeight);

        int index;
        for (index = 0; index < 3; ++index) {
            graphics.setColor(13794360);
            graphics.fillRect(originX + 77, originY + 45 + index * 22, 82, 8);
            graphics.drawImage(barImage, originX + 77 + 82, originY + 45 + index * 22, 0);
        }

        avatars[partyCursor].posX = originX + 43;
        avatars[partyCursor].posY = originY + 103;
        avatars[partyCursor].draw(graphics);
        // The avatar advances one frame per paint, so its animation speed follows the repaint
        // rate.
        avatars[partyCursor].update();
        Gfx.drawImage(graphics, arrowImage, originX + 16, originY + 75, 0);
        Gfx.drawImage(graphics, arrowImage, originX + 62, originY + 75, 2);
        textRenderer.setColors(-65716, -16777216);
        textRenderer.setText(heroes[roleIndex].name);
        // The name is centred in a 36 px slot starting at originX + 26: a 24 px name starts 6 px
        // in.
        textRenderer.drawString(graphics, heroes[roleIndex].name, originX + 26 + (36 - TextRenderer.stringWidth(heroes[roleIndex].name)) / 2, originY + 90);
        textRenderer.setColors(-3936, -16777216);
        textRenderer.setText("等级");
        textRenderer.drawString(graphics, "等级", originX + 78, originY + 41);
        Gfx.drawNumber(graphics, digitImage, 6, 1, heroes[roleIndex].level, originX + 120, originY + 45);
        textRenderer.setColors(-65716, -16777216);
        textRenderer.setText("生命");
        textRenderer.drawString(graphics, "生命", originX + 78, originY + 63);
        Gfx.drawRegion(graphics, gaugeImage, 0, 0, 49, 5, 0, originX + 104, originY + 69);
        // The track is drawn first, then the fill from the next 5 px row over it. Width scales
        // with hp, e.g. 30 of 60 gives 49 * 30 / 60 = 24 px; multiplying before dividing keeps the
        // fraction. maxHp must be nonzero.
        Gfx.drawRegion(graphics, gaugeImage, 0, 5, 49 * heroes[roleIndex].hp / heroes[roleIndex].maxHp, 5, 0, originX + 104, originY + 69);
        Gfx.drawFraction(graphics, digitImage, 6, heroes[roleIndex].hp, heroes[roleIndex].maxHp, originX + 130, originY + 64);
        textRenderer.setColors(-65716, -16777216);
        textRenderer.setText("内力");
        textRenderer.drawString(graphics, "内力", originX + 78, originY + 85);
        Gfx.drawRegion(graphics, gaugeImage, 0, 0, 49, 5, 0, originX + 104, originY + 91);
        // The MP fill comes from the third 5 px row of the same strip.
        Gfx.drawRegion(graphics, gaugeImage, 0, 10, 49 * heroes[roleIndex].mp / heroes[roleIndex].maxMp, 5, 0, originX + 104, originY + 91);
        Gfx.drawFraction(graphics, digitImage, 6, heroes[roleIndex].mp, heroes[roleIndex].maxMp, originX + 130, originY + 86);
        Gfx.drawPanel(graphics, panelFrameImage, 9, 9, 16767630, originX + 12, originY + 110, 150, 90);
        martialSlotList.setRowHeight(18);
        martialSlotList.setPosition(originX + 22, originY + 115);
        martialSlotList.drawList(graphics, 5, getEquippedNames(selectedRoleId));
        if (martialStep == 1) {
            // Popups are centred on a fixed 240 x 320 screen, not on originX/originY; the clip
            // reaches 2 px past the right and bottom of the 5 px frame margin.
            graphics.setClip((240 - martialActionMenu.width) / 2 - 5, (320 - martialActionMenu.height) / 2 - 5, martialActionMenu.width + 12, martialActionMenu.height + 12);
            Gfx.drawBox(graphics, (240 - martialActionMenu.width) / 2 - 5, (320 - martialActionMenu.height) / 2 - 5, martialActionMenu.width + 10, martialActionMenu.height + 10, 16506512, 1057327, false);
            martialActionMenu.draw(graphics, (240 - martialActionMenu.width) / 2, (320 - martialActionMenu.height) / 2);
        } else if (martialStep == 2) {
            graphics.setClip((240 - martialCandidateList.width) / 2 - 5, (320 - martialCandidateList.height) / 2 - 5, martialCandidateList.width + 12, martialCandidateList.height + 12);
            Gfx.drawBox(graphics, (240 - martialCandidateList.width) / 2 - 5, (320 - martialCandidateList.height) / 2 - 5, martialCandidateList.width + 10, martialCandidateList.height + 10, 16506512, 1057327, false);
            martialCandidateList.draw(graphics, (240 - martialCandidateList.width) / 2, (320 - martialCandidateList.height) / 2);
        }

    }

    private void paintMartialArtsPage(Graphics graphics) {
        Gfx.drawPanel(graphics, panelFrameImage, 9, 9, 16767630, originX + 12, originY + 38, 149, 154);
        graphics.setClip(originX, originY, panelWidth, panelHeight);
        graphics.setColor(13794360);
        graphics.fillRect(originX + 21, originY + 46, 44, 74);
        martialArtList.setRowHeight(18);
        martialArtList.setPosition(originX + 75, originY + 44);
        martialArtList.draw(graphics);
        selectedRoleId = ((PartyMember) party.elementAt(partyCursor)).id;
        int roleIndex = findRoleIndex(selectedRoleId);
        avatars[partyCursor].posX = originX + 43;
        avatars[partyCursor].posY = originY + 103;
        avatars[partyCursor].draw(graphics);
        avatars[partyCursor].update();
        Gfx.drawImage(graphics, arrowImage, originX + 16, originY + 107, 0);
        Gfx.drawImage(graphics, arrowImage, originX + 62, originY + 107, 2);
        textRenderer.setColors(-65716, -16777216);
        textRenderer.setText(heroes[roleIndex].name);
        textRenderer.drawString(graphics, heroes[roleIndex].name, originX + 26 + (36 - TextRenderer.stringWidth(heroes[roleIndex].name)) / 2, originY + 107);
        graphics.setClip(originX, originY, panelWidth, panelHeight);
        Gfx.drawBox(graphics, originX + 18, originY + 125, 137, 60, 15716744, 10444039, true);
        // The description is looked up by the list's selectedIndex, which throws on an empty
        // Vector, so nothing is drawn when the hero has no martial arts.
        if (heroes[roleIndex].martialArts.size() != 0) {
            // Re-layout the description only when the selected entry changed
            if (artDescription.text != ((MartialArt) heroes[roleIndex].martialArts.elementAt(martialArtList.selectedIndex)).description) {
                artDescription.setColors(0, 6438915, 201759);
                artDescription.setText(((MartialArt) heroes[roleIndex].martialArts.elementAt(martialArtList.selectedIndex)).description, 120);
                // Scrolling is turned on only when the laid-out text is at least 45 px tall, with
                // a 45 px viewport.
                if (artDescription.getTextHeight() >= 45) {
                    artDescription.setStyle(0, 6438915, 201759, 45);
                }
            }

            artDescription.draw(graphics, originX + 25, originY + 128);
        }

    }

    private void paintInventory(Graphics graphics) {
        Gfx.drawPanel(graphics, panelFrameImage, 9, 9, 16767630, originX + 13, originY + 62, 150, 130);
        String[] tabNames = new String[]{"装备", "道具", "任务物品"};
        int tabX = 0;

        int i;
        int tabWidth;
        for (i = 0; i < tabNames.length; ++i) {
            graphics.setClip(originX, originY, panelWidth, panelHeight);
            tabWidth = TextRenderer.stringWidth(tabNames[i]) + 8;

            // Each tab is built from 8 px slices: a left cap, middle pieces and a mirrored right
            // cap. The right cap is pinned at tabWidth - 8 so the edge lands exactly even when the
            // width is not a multiple of 8; a 36 px label gives tabWidth 44, caps at 0 and 36,
            // middles at 8 to 32.
            for (int part = 0; part < tabWidth / 8 + 1; ++part) {
                // The selected tab takes its slices from tabOnImage, the others from
                // tabOffImage.
                if (itemCategory == i) {
                    if (part == 0) {
                        Gfx.drawRegion(graphics, tabOnImage, 0, 0, 8, 20, 0, originX + 23 + tabX, originY + 43);
                    } else if (part == tabWidth / 8) {
                        Gfx.drawRegion(graphics, tabOnImage, 0, 0, 8, 20, 2, originX + 23 + tabX + tabWidth - 8, originY + 43);
                    } else {
                        Gfx.drawRegion(graphics, tabOnImage, 8, 0, 8, 20, 0, originX + 23 + tabX + part * 8, originY + 43);
                    }
                } else if (part == 0) {
                    Gfx.drawRegion(graphics, tabOffImage, 0, 0, 8, 20, 0, originX + 23 + tabX, originY + 43);
                } else if (part == tabWidth / 8) {
                    Gfx.drawRegion(graphics, tabOffImage, 0, 0, 8, 20, 2, originX + 23 + tabX + tabWidth - 8, originY + 43);
                } else {
                    Gfx.drawRegion(graphics, tabOffImage, 8, 0, 8, 20, 0, originX + 23 + tabX + part * 8, originY + 43);
                }
            }

            textRenderer.setColors(-256, -16777216);
            textRenderer.setText(tabNames[i]);
            textRenderer.drawString(graphics, tabNames[i], originX + 23 + tabX + 5, originY + 43 + 5);
            // Tabs sit 6 px apart.
            tabX += tabWidth + 6;
        }

        itemList.setRowHeight(16);
        // itemCounts holds the count strings, one per row name given to setItems.
        itemList.drawList(graphics, originX + 26, originY + 70, 15, itemCounts);
        // The clip is widened to the full screen for the description box and money line below the
        // tab list.
        graphics.setClip(0, 0, 240, 320);
        Gfx.drawBox(graphics, originX + 25, originY + 122, 128, 60, 15716744, 10444039, true);
        Gfx.drawImage(graphics, moneyImage, originX + 60, originY + 190, 0);
        Gfx.drawNumber(graphics, digitImage, 6, 1, bag.money, originX + 85, originY + 195);
        String[] names;
        if (itemCategory == 0) {
            if (itemList.itemCount != 0) {
                // The != compares String references, so the text is laid out again only when a
                // different description object is selected; entry ids index the equipments table.
                if (itemDescription.text != equipments[((PartyMember) bag.equipment.elementAt(itemList.selectedIndex)).id].description) {
                    itemDescription.setColors(0, 6438915, 201759);
                    itemDescription.setText(equipments[((PartyMember) bag.equipment.elementAt(itemList.selectedIndex)).id].description, 120);
                    if (itemDescription.getTextHeight() >= 47) {
                        itemDescription.setStyle(0, 6438915, 201759, 47);
                    }
                }

                itemDescription.draw(graphics, originX + 30, originY + 130);
            }
        } else if (itemCategory == 1 && itemStep == 0) {
            if (itemList.itemCount != 0) {
                if (itemDescription.text != items[((PartyMember) bag.items.elementAt(itemList.selectedIndex)).id].description) {
                    itemDescription.setColors(0, 6438915, 201759);
                    itemDescription.setText(items[((PartyMember) bag.items.elementAt(itemList.selectedIndex)).id].description, 120);
                    if (itemDescription.getTextHeight() >= 47) {
                        itemDescription.setStyle(0, 6438915, 201759, 47);
                    }
                }

                itemDescription.draw(graphics, originX + 30, originY + 130);
            }
        } else if (itemCategory == 2 && itemList.itemCount != 0) {
            if (itemDescription.text != items[((PartyMember) bag.questItems.elementAt(itemList.selectedIndex)).id].description) {
                itemDescription.setColors(0, 6438915, 201759);
                itemDescription.setText(items[((PartyMember) bag.questItems.elementAt(itemList.selectedIndex)).id].description, 120);
                if (itemDescription.getTextHeight() >= 47) {
                    itemDescription.setStyle(0, 6438915, 201759, 47);
                }
            }

            itemDescription.draw(graphics, originX + 30, originY + 130);
        }

        if (itemStep == 1) {
            // Party member picker with HP / MP gauges below it
            graphics.setClip((240 - memberPicker.width) / 2 - 5 - 1, (320 - memberPicker.height) / 2 - 5 - 1, memberPicker.width + 10 + 2, memberPicker.height + 10 + 2 + 50);
            Gfx.drawBox(graphics, (240 - memberPicker.width) / 2 - 5, (320 - memberPicker.height) / 2 - 5, memberPicker.width + 10, memberPicker.height + 10 + 50, 16506512, 1057327, false);
            memberPicker.draw(graphics, (240 - memberPicker.width) / 2, (320 - memberPicker.height) / 2);
            graphics.setClip((240 - memberPicker.width) / 2 - 5 - 1, (320 - memberPicker.height) / 2 - 5 - 1, memberPicker.width + 10 + 2, memberPicker.height + 10 + 2 + 50);
            // The clip is then opened to the full screen for the gauges and labels.
            graphics.setClip(0, 0, 240, 320);
            int roleIndex = findRoleIndex(((PartyMember) party.elementAt(memberPicker.selectedIndex)).id);
            Gfx.drawBox(graphics, (240 - memberPicker.width) / 2 + 15 + 40, (320 - memberPicker.height) / 2 + memberPicker.height + 10, 85, 10, 8276794, 665915, true);
            // Gauge width takes the percentage first, then scales it to 83 px inside the 85 px
            // box's 1 px border: hp 45 of 60 gives 75, then 62 px. maxHp must be nonzero.
            drawBorderedRect(graphics, (240 - memberPicker.width) / 2 + 15 + 40 + 1, (320 - memberPicker.height) / 2 + memberPicker.height + 10 + 1, heroes[roleIndex].hp * 100 / heroes[roleIndex].maxHp * 83 / 100, 8, 15095853, 16757042);
            Gfx.drawBox(graphics, (240 - memberPicker.width) / 2 + 15 + 40, (320 - memberPicker.height) / 2 + memberPicker.height + 10 + 20, 85, 10, 8276794, 665915, true);
            drawBorderedRect(graphics, (240 - memberPicker.width) / 2 + 15 + 40 + 1, (320 - memberPicker.height) / 2 + memberPicker.height + 10 + 20 + 1, heroes[roleIndex].mp * 100 / heroes[roleIndex].maxMp * 83 / 100, 8, 2944947, 12713979);
            Gfx.drawFraction(graphics, digitImage, 6, heroes[roleIndex].hp, heroes[roleIndex].maxHp, (240 - memberPicker.width) / 2 + 15 + 80, (320 - memberPicker.height) / 2 + memberPicker.height + 10 + 2);
            Gfx.drawFraction(graphics, digitImage, 6, heroes[roleIndex].mp, heroes[roleIndex].maxMp, (240 - memberPicker.width) / 2 + 15 + 80, (320 - memberPicker.height) / 2 + memberPicker.height + 10 + 2 + 20);
            textRenderer.setColors(-7545312, -16111301);
            textRenderer.setText("生命");
            textRenderer.drawString(graphics, "生命", (240 - memberPicker.width) / 2 + 15, (320 - memberPicker.height) / 2 + memberPicker.height + 10);
            textRenderer.setColors(-16253697, -16111301);
            textRenderer.setText("内力");
            textRenderer.drawString(graphics, "内力", (240 - memberPicker.width) / 2 + 15, (320 - memberPicker.height) / 2 + memberPicker.height + 10 + 20);
        } else if (itemStep == 2) {
            // Apply the item's restored points, then rebuild the list of the current tab
            restoreShares = 1;
            // restoreCountdown is a countdown advanced once per paint, so painting this step is what
            // drives the point transfer.
            --restoreCountdown;
            // restoreTarget 0 means one member picked in memberPicker; any other value applies the
            // gain to the whole party.
            if (restoreTarget == 0) {
                int roleIndex = findRoleIndex(((PartyMember) party.elementAt(memberPicker.selectedIndex)).id);
                // Each frame while the countdown is still positive adds one restoreShares-th share of
                // the gain.
                if (restoreCountdown > 0) {
                    heroes[roleIndex].hp += gainHp[0] / restoreShares;
                    heroes[roleIndex].mp += gainMp[0] / restoreShares;
                } else if (restoreCountdown == 0) {
                    // On the frame the countdown reaches zero the remainder is added, so the
                    // shares sum to exactly the gain despite integer division: a gain of 10 over
                    // restoreShares 3 gives 3, 3, then 10 - 3 * 2 = 4.
                    heroes[roleIndex].hp += gainHp[0] - gainHp[0] / restoreShares * (restoreShares - 1);
                    heroes[roleIndex].mp += gainMp[0] - gainMp[0] / restoreShares * (restoreShares - 1);
                } else if (restoreCountdown == -restoreShares) {
                    if (itemCategory == 0) {
                        names = new String[bag.equipment.size()];
                        // The count strings are rebuilt in step with the names, one per entry.
                        itemCounts = null;
                        itemCounts = new String[bag.equipment.size()];

                        for (i = 0; i < names.length; ++i) {
                            names[i] = equipments[((PartyMember) bag.equipment.elementAt(i)).id].name;
                            itemCounts[i] = ((PartyMember) bag.equipment.elementAt(i)).count + "";
                        }

                        itemList.setItems(names, 2, 125, false);
                    } else if (itemCategory == 1) {
                        names = new String[bag.items.size()];
                        itemCounts = null;
                        itemCounts = new String[bag.items.size()];

                        for (i = 0; i < names.length; ++i) {
                            names[i] = items[((PartyMember) bag.items.elementAt(i)).id].name;
                            itemCounts[i] = ((PartyMember) bag.items.elementAt(i)).count + "";
                        }

                        itemList.setItems(names, 2, 125, false);
                    } else if (itemCategory == 2) {
                        names = new String[bag.questItems.size()];
                        itemCounts = null;
                        itemCounts = new String[bag.questItems.size()];

                        for (i = 0; i < names.length; ++i) {
                            names[i] = items[((PartyMember) bag.questItems.elementAt(i)).id].name;
                            itemCounts[i] = ((PartyMember) bag.questItems.elementAt(i)).count + "";
                        }

                        itemList.setItems(names, 2, 125, false);
                    }

                    itemStep = 0;
                }
            } else {
                // Each party member gets a 45 px row, centred on the 320 px screen: three members
                // give 135 px and a top of (320 - 135) / 2 = 92.
                int panelTop = (320 - 45 * party.size()) / 2;
                graphics.setClip(-1, panelTop - 10 - 1, 242, 45 * party.size() + 2 + 30);
                Gfx.drawBox(graphics, 0, panelTop - 10, 240, 45 * party.size() + 10, 16506512, 1057327, false);
                if (restoreCountdown > 0) {
                    // gainHp and gainMp are indexed by party position here, so they need at least
                    // party.size() entries; the single-target branch reads only index 0.
                    for (i = 0; i < party.size(); ++i) {
                        int roleIndex = findRoleIndex(((PartyMember) party.elementAt(i)).id);
                        heroes[roleIndex].hp += gainHp[i] / restoreShares;
                        heroes[roleIndex].mp += gainMp[i] / restoreShares;
                    }
                } else if (restoreCountdown == 0) {
                    for (i = 0; i < party.size(); ++i) {
                        int roleIndex = findRoleIndex(((PartyMember) party.elementAt(i)).id);
                        heroes[roleIndex].hp += gainHp[i] - gainHp[i] / restoreShares * (restoreShares - 1);
                        heroes[roleIndex].mp += gainMp[i] - gainMp[i] / restoreShares * (restoreShares - 1);
                    }
                } else if (restoreCountdown == -restoreShares) {
                    if (itemCategory == 0) {
                        names = new String[bag.equipment.size()];
                        itemCounts = null;
                        itemCounts = new String[bag.equipment.size()];

                        for (i = 0; i < names.length; ++i) {
                            names[i] = equipments[((PartyMember) bag.equipment.elementAt(i)).id].name;
                            itemCounts[i] = ((PartyMember) bag.equipment.elementAt(i)).count + "";
                        }

                        itemList.setItems(names, 2, 125, false);
                    } else if (itemCategory == 1) {
                        names = new String[bag.items.size()];
                        itemCounts = null;
                        itemCounts = new String[bag.items.size()];

                        for (i = 0; i < names.length; ++i) {
                            names[i] = items[((PartyMember) bag.items.elementAt(i)).id].name;
                            itemCounts[i] = ((PartyMember) bag.items.elementAt(i)).count + "";
                        }

                        itemList.setItems(names, 2, 125, false);
                    } else if (itemCategory == 2) {
                        names = new String[bag.questItems.size()];
                        itemCounts = null;
                        itemCounts = new String[bag.questItems.size()];

                        for (i = 0; i < names.length; ++i) {
                            names[i] = items[((PartyMember) bag.questItems.elementAt(i)).id].name;
                            itemCounts[i] = ((PartyMember) bag.questItems.elementAt(i)).count + "";
                        }

                        itemList.setItems(names, 2, 125, false);
                    }

                    itemStep = 0;
                }
            }
        }

    }

    private void paintQuestPage(Graphics graphics) {
        Gfx.drawPanel(graphics, panelFrameImage, 9, 9, 16767630, originX + 12, originY + 42, 149, 150);
        questList.setRowHeight(16);
        questList.draw(graphics, originX + 23, originY + 57);
    }

    private void paintSystemPage(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        Gfx.drawPanel(graphics, panelFrameImage, 9, 9, 16767630, originX + 12, originY + 42, 149, 154);
        systemMenu.setRowHeight(18);
        systemMenu.draw(graphics, originX + 33, originY + 44);
    }

    // Key handling for the in-game menu: first the tab list, then the sub-menus of the chosen tab.
    private void handleMenuInput() {
        // tabOpen false means the cursor is on the tab list. Up and down wrap through the seven
        // tabs 0..6, and each move rebuilds that tab's lists through resetMenu. True means input
        // goes to the open tab.
        if (!tabOpen) {
            if (Input.isUpPressed()) {
               menuCursor--;
               if (menuCursor < 0) {
                  menuCursor = 6;
               }
               resetMenu();
            } else if (Input.isDownPressed()) {
               menuCursor++;
               if (menuCursor > 6) {
                  menuCursor = 0;
               }
               resetMenu();
            }
            if (Input.isConfirmPressed()) {
               tabOpen = true;
            }
            if (Input.isCancelPressed()) {
               releaseMenus();
            }
         } else {
            switch (menuCursor) {
               case 0:
                  if (Input.isLeftPressed()) {
                     partyCursor--;
                     if (partyCursor < 0) {
                        // The cursor wraps over the party: from 0 up to size-1, and past the last
                        // back to 0.
                        partyCursor = party.size() - 1;
                     }
                  } else if (Input.isRightPressed()) {
                     partyCursor++;
                     if (partyCursor > party.size() - 1) {
                        partyCursor = 0;
                     }
                  } else if (Input.isCancelPressed()) {
                     tabOpen = false;
                  }
                  break;
               case 1:
                  // Equipment tab steps through equipStep: 0 slot picker, 1 action menu, 2
                  // candidate list, 3 confirm menu. Back always returns one step.
                  if (equipStep == 0) {
                     equipSlotList.update();
                     if (Input.isLeftPressed()) {
                        partyCursor--;
                        if (partyCursor < 0) {
                           partyCursor = party.size() - 1;
                        }
                     } else if (Input.isRightPressed()) {
                        partyCursor++;
                        if (partyCursor > party.size() - 1) {
                           partyCursor = 0;
                        }
                     } else if (Input.isCancelPressed()) {
                        tabOpen = false;
                     } else if (Input.isConfirmPressed()) {
                        equipStep = 1;
                        equipActionMenu.setItems(equipActions, equipActions.length, 150, false);
                        int roleIndex = findRoleIndex(selectedRoleId);
                        // With an empty slot, the detail variant is shown, with unequip and detail
                        // drawn grey. Cases 1 and 2 below check the slot again and do nothing when
                        // it is empty.
                        if (heroes[roleIndex].equipped[equipSlotList.selectedIndex] == -1) {
                           equipActionMenu.setItems(equipActionsEmpty, equipActionsEmpty.length, 150, false);
                        } else {
                           equipActionMenu.setItems(equipActions, equipActions.length, 150, false);
                        }
                     }
                  } else if (equipStep == 1) {
                     equipActionMenu.update();
                     if (Input.isConfirmPressed()) {
                        switch (equipActionMenu.selectedIndex) {
                           case 0: {
                              equipChoices = getUsableItems(selectedRoleId, equipSlotList.selectedIndex);
                              if (equipChoices.size() == 0) {
                                 showText("没有可以更换的装备", 0, true);
                              } else {
                                 String[] names = new String[equipChoices.size()];

                                 for (int i = 0; i < names.length; i++) {
                                    if (equipments[((PartyMember)equipChoices.elementAt(i)).id].requiredLevel
                                       > heroes[selectedRoleId].level) {
                                       // Pieces above the hero's level stay in the list but are
                                       // drawn grey. They can still be selected; the level limit
                                       // is left to equipItem.
                                       names[i] = "<5c5c5c>" + equipments[((PartyMember)equipChoices.elementAt(i)).id].name + "^";
                                    } else if (equipments[((PartyMember)equipChoices.elementAt(i)).id].category == 0) {
                                       names[i] = equipments[((PartyMember)equipChoices.elementAt(i)).id].name;
                                    } else {
                                       names[i] = Equip.prefixNames[equipments[((PartyMember)equipChoices.elementAt(i)).id].category]
                                          + equipments[((PartyMember)equipChoices.elementAt(i)).id].name
                                          + "^";
                                    }
                                 }

                                 // Four rows are visible in the candidate list. equipChoices keeps the
                                 // same order, so equipCandidateList.selectedIndex indexes it.
                                 equipCandidateList.setItems(names, 4, 150, false);
                                 equipStep = 2;
                              }
                              break;
                           }
                           case 1: {
                              int roleIndex = findRoleIndex(selectedRoleId);
                              if (heroes[roleIndex].equipped[equipSlotList.selectedIndex] == -1) {
                                 System.out.println("没有装备装备 无详细信息");
                              } else {
                                 unequipItem(selectedRoleId, equipSlotList.selectedIndex, true);
                                 equipStep = 0;
                              }
                              break;
                           }
                           case 2: {
                              int roleIndex = findRoleIndex(selectedRoleId);
                              if (heroes[roleIndex].equipped[equipSlotList.selectedIndex] == -1) {
                                 System.out.println("没有装备装备 无详细信息");
                              } else {
                                 int equipId = heroes[roleIndex].equipped[equipSlotList.selectedIndex];
                                 showPrompt(
                                    equipments[equipId].name, Equip.prefixColors[equipments[equipId].category], Equip.slotNames[equipments[equipId].slot], getItemDescription(equipId)
                                 );
                              }
                              break;
                           }
                           case 3:
                              equipStep = 0;
                        }
                     } else if (Input.isCancelPressed()) {
                        equipStep = 0;
                     }
                  } else if (equipStep == 2) {
                     equipCandidateList.update();
                     if (Input.isConfirmPressed()) {
                        equipStep = 3;
                        equipConfirmMenu.selectedIndex = 0;
                     } else if (Input.isCancelPressed()) {
                        equipStep = 1;
                     }
                  } else if (equipStep == 3) {
                     equipConfirmMenu.update();
                     if (Input.isConfirmPressed()) {
                        switch (equipConfirmMenu.selectedIndex) {
                           case 0: {
                              // equipItem's result decides where the menu goes: true closes back
                              // to the slot picker, false stays on the candidate list so another
                              // piece can be picked.
                              boolean equipped = equipItem(selectedRoleId, ((PartyMember)equipChoices.elementAt(equipCandidateList.selectedIndex)).id);
                              if (equipped) {
                                 equipStep = 0;
                              } else {
                                 equipStep = 2;
                              }
                              break;
                           }
                           case 1: {
                              int equipId = ((PartyMember)equipChoices.elementAt(equipCandidateList.selectedIndex)).id;
                              showPrompt(
                                 equipments[equipId].name, Equip.prefixColors[equipments[equipId].category], Equip.slotNames[equipments[equipId].slot], getItemDescription(equipId)
                              );
                              break;
                           }
                           case 2:
                              equipStep = 2;
                        }
                     } else if (Input.isCancelPressed()) {
                        equipStep = 2;
                     }
                  }
                  break;
               case 2:
                  // Martial art tab steps through martialStep: 0 type picker over the three tabs, 1
                  // action menu, 2 candidate list. Back returns one step.
                  if (martialStep == 0) {
                     martialSlotList.update();
                     if (Input.isLeftPressed()) {
                        partyCursor--;
                        if (partyCursor < 0) {
                           partyCursor = party.size() - 1;
                        }
                     } else if (Input.isRightPressed()) {
                        partyCursor++;
                        if (partyCursor > party.size() - 1) {
                           partyCursor = 0;
                        }
                     } else if (Input.isConfirmPressed()) {
                        martialStep = 1;
                        martialActionMenu.selectedIndex = 0;
                     } else if (Input.isCancelPressed()) {
                        tabOpen = false;
                     }
                  } else if (martialStep == 1) {
                     martialActionMenu.update();
                     if (Input.isConfirmPressed()) {
                        switch (martialActionMenu.selectedIndex) {
                           case 0: {
                              selectedRoleId = ((PartyMember)party.elementAt(partyCursor)).id;
                              martialChoices = getMartialArtsInSlot(selectedRoleId, martialSlotList.selectedIndex);
                              String[] names = new String[martialChoices.size()];
                              if (names.length == 0) {
                                 System.out.println("没有可更换的武功");
                              } else {
                                 for (int i = 0; i < names.length; i++) {
                                    names[i] = ((MartialArt)martialChoices.elementAt(i)).name;
                                 }

                                 // martialChoices keeps the order of these names, so
                                 // martialCandidateList.selectedIndex indexes it.
                                 martialCandidateList.setItems(names, 4, 150, false);
                                 martialStep = 2;
                              }
                              break;
                           }
                           case 1:
                              selectedRoleId = ((PartyMember)party.elementAt(partyCursor)).id;
                              if (heroes[selectedRoleId].equippedArts[martialSlotList.selectedIndex] == -1) {
                                 System.out.println("没有装备武功");
                              } else {
                                 for (int i = 0; i < heroes[selectedRoleId].martialArts.size(); i++) {
                                    if (((MartialArt)heroes[selectedRoleId].martialArts.elementAt(i)).id
                                       == heroes[selectedRoleId].equippedArts[martialSlotList.selectedIndex]) {
                                       MartialArt martialArt = (MartialArt)heroes[selectedRoleId].martialArts.elementAt(i);
                                       showPrompt(martialArt.name, 8843595, MartialArt.typeNames[martialArt.type], describeMartialArt(martialArt));
                                       // Returning here ends the whole input pass right after the
                                       // prompt opens. The loop only searches for the learned art
                                       // whose id matches the one in the chosen slot.
                                       return;
                                    }
                                 }
                              }
                              break;
                           case 2:
                              martialStep = 0;
                        }
                     } else if (Input.isCancelPressed()) {
                        martialStep = 0;
                     }
                  } else if (martialStep == 2) {
                     martialCandidateList.update();
                     if (Input.isConfirmPressed()) {
                        selectedRoleId = ((PartyMember)party.elementAt(partyCursor)).id;
                        // A requiredWeapon of 0 means the art fits any weapon. Any other value
                        // must equal the hero's martialType, or the swap is refused and the list
                        // stays open.
                        if (((MartialArt)martialChoices.elementAt(martialCandidateList.selectedIndex)).requiredWeapon != 0
                           && ((MartialArt)martialChoices.elementAt(martialCandidateList.selectedIndex)).requiredWeapon != heroes[selectedRoleId].martialType) {
                           showText("该武功不适合当前装备武器", 0, true);
                        } else {
                           // The old art in this slot is unequipped before the new one is
                           // equipped, so the slot never holds two ids. The weapon check above
                           // runs first, so a refused art leaves the current one in place.
                           unequipMartialArt(selectedRoleId, martialSlotList.selectedIndex);
                           short martialId = ((MartialArt)martialChoices.elementAt(martialCandidateList.selectedIndex)).id;
                           equipMartialArt(selectedRoleId, martialId);
                           martialStep = 0;
                        }
                     } else if (Input.isCancelPressed()) {
                        martialStep = 1;
                     }
                  }
                  break;
               case 3:
                  martialArtList.update();
                  if (Input.isLeftPressed()) {
                     partyCursor--;
                     if (partyCursor < 0) {
                        partyCursor = party.size() - 1;
                     }

                     selectedRoleId = ((PartyMember)party.elementAt(partyCursor)).id;
                     // Changing the hero rebuilds the art list, so the selection never points into
                     // another hero's arts.
                     martialArtList.setItems(getMartialArtNames(selectedRoleId), 3, 80, false);
                  } else if (Input.isRightPressed()) {
                     partyCursor++;
                     if (partyCursor > party.size() - 1) {
                        partyCursor = 0;
                     }

                     selectedRoleId = ((PartyMember)party.elementAt(partyCursor)).id;
                     martialArtList.setItems(getMartialArtNames(selectedRoleId), 3, 80, false);
                  } else if (Input.isConfirmPressed()) {
                     selectedRoleId = ((PartyMember)party.elementAt(partyCursor)).id;
                     // martialArtList.selectedIndex is used directly as an index into martialArts. The
                     // names from getMartialArtNames must keep that order, and the list is rebuilt
                     // whenever the hero changes above.
                     MartialArt martialArt = (MartialArt)heroes[selectedRoleId].martialArts.elementAt(martialArtList.selectedIndex);
                     showPrompt(martialArt.name, 8843595, MartialArt.typeNames[martialArt.type], describeMartialArt(martialArt));
                  } else if (Input.isCancelPressed()) {
                     tabOpen = false;
                  }
                  break;
               case 4:
                  // Item tab steps through itemStep: 0 category list, 1 target picker for
                  // single-target items, 2 after an item is used.
                  if (itemStep == 0) {
                     itemList.update();
                     if (Input.isLeftPressed()) {
                        itemCategory--;
                        if (itemCategory < 0) {
                           itemCategory = categoryNames.length - 1;
                        }

                        // Each category keeps two parallel arrays: names for the list and
                        // itemCounts for the counts as text. Equipment names come from equipments
                        // and the other two categories from items, so an index is only valid in
                        // its own table.
                        if (itemCategory == 0) {
                           String[] names = new String[bag.equipment.size()];
                           itemCounts = null;
                           itemCounts = new String[bag.equipment.size()];

                           for (int i = 0; i < names.length; i++) {
                              names[i] = equipments[((PartyMember)bag.equipment.elementAt(i)).id].name;
                              itemCounts[i] = ((PartyMember)bag.equipment.elementAt(i)).count + "";
                           }

                           itemList.setItems(names, 2, 125, false);
                        } else if (itemCategory == 1) {
                           String[] names = new String[bag.items.size()];
                           itemCounts = null;
                           itemCounts = new String[bag.items.size()];

                           for (int i = 0; i < names.length; i++) {
                              names[i] = items[((PartyMember)bag.items.elementAt(i)).id].name;
                              itemCounts[i] = ((PartyMember)bag.items.elementAt(i)).count + "";
                           }

                           itemList.setItems(names, 2, 125, false);
                        } else if (itemCategory == 2) {
                           String[] names = new String[bag.questItems.size()];
                           itemCounts = null;
                           itemCounts = new String[bag.questItems.size()];

                           for (int i = 0; i < names.length; i++) {
                              names[i] = items[((PartyMember)bag.questItems.elementAt(i)).id].name;
                              itemCounts[i] = ((PartyMember)bag.questItems.elementAt(i)).count + "";
                           }

                           itemList.setItems(names, 2, 125, false);
                        }
                     } else if (Input.isRightPressed()) {
                        itemCategory++;
                        if (itemCategory > categoryNames.length - 1) {
                           itemCategory = 0;
                        }

                        if (itemCategory == 0) {
                           String[] names = new String[bag.equipment.size()];
                           itemCounts = null;
                           itemCounts = new String[bag.equipment.size()];

                           for (int i = 0; i < names.length; i++) {
                              names[i] = equipments[((PartyMember)bag.equipment.elementAt(i)).id].name;
                              itemCounts[i] = ((PartyMember)bag.equipment.elementAt(i)).count + "";
                           }

                           itemList.setItems(names, 2, 125, false);
                        } else if (itemCategory == 1) {
                           String[] names = new String[bag.items.size()];
                           itemCounts = null;
                           itemCounts = new String[bag.items.size()];

                           for (int i = 0; i < names.length; i++) {
                              names[i] = items[((PartyMember)bag.items.elementAt(i)).id].name;
                              itemCounts[i] = ((PartyMember)bag.items.elementAt(i)).count + "";
                           }

                           itemList.setItems(names, 2, 125, false);
                        } else if (itemCategory == 2) {
                           String[] names = new String[bag.questItems.size()];
                           itemCounts = null;
                           itemCounts = new String[bag.questItems.size()];

                           for (int i = 0; i < names.length; i++) {
                              names[i] = items[((PartyMember)bag.questItems.elementAt(i)).id].name;
                              itemCounts[i] = ((PartyMember)bag.questItems.elementAt(i)).count + "";
                           }

                           itemList.setItems(names, 2, 125, false);
                        }
                     } else if (Input.isConfirmPressed() && itemList.itemCount != 0) {
                        switch (itemCategory) {
                           case 0: {
                              int equipId = ((PartyMember)bag.equipment.elementAt(itemList.selectedIndex)).id;
                              showPrompt(
                                 equipments[equipId].name,
                                 Equip.prefixColors[equipments[equipId].category],
                                 Equip.slotNames[equipments[equipId].slot],
                                 getItemDescription(equipId)
                              );
                              break;
                           }
                           case 1:
                              // Items of kind 1 (revive, battle only) are refused with a red message,
                              // and nothing is consumed.
                              if (items[((PartyMember)bag.items.elementAt(itemList.selectedIndex)).id].kind == 1) {
                                 showText("<ff0000>只能在战斗中使用^", 0, true);
                              } else if (items[((PartyMember)bag.items.elementAt(itemList.selectedIndex)).id].target == 1) {
                                 // the item applies to the whole party
                                 this.gainHp = null;
                                 this.gainMp = null;
                                 // gainHp and gainMp run parallel to the order of party,
                                 // one entry per member.
                                 this.gainHp = new int[party.size()];
                                 this.gainMp = new int[party.size()];
                                 int itemId = ((PartyMember)bag.items.elementAt(itemList.selectedIndex)).id;

                                 for (int i = 0; i < party.size(); i++) {
                                    int[] regen = computeRegen(((PartyMember)party.elementAt(i)).id, itemId);
                                    this.gainHp[i] = regen[0];
                                    this.gainMp[i] = regen[1];
                                 }

                                 this.restoreCountdown = this.restoreShares;
                                 this.restoreTarget = 1;
                                 this.itemStep = 2;
                                 // Gains for every party member are computed before one unit is
                                 // consumed. restoreTarget 1 marks the whole-party result, while the
                                 // single-target path below uses 0.
                                 bag.removeItem(itemId, 1);
                              } else {
                                 String[] names = new String[party.size()];

                                 for (int i = 0; i < names.length; i++) {
                                    names[i] = heroes[((PartyMember)party.elementAt(i)).id].name;
                                 }

                                 this.memberPicker.setItems(names, 3, 150, true);
                                 this.memberPicker.highlightColor = 16509317;
                                 this.memberPicker.selectionColor = 77630;
                                 this.itemStep = 1;
                              }
                              break;
                        }
                     } else if (Input.isCancelPressed()) {
                        tabOpen = false;
                     }
                  } else if (itemStep == 1) {
                     memberPicker.update();
                     if (Input.isConfirmPressed()) {
                        // memberPicker was filled from party in its order, so its
                        // selectedIndex picks the hero at that position.
                        int roleId = ((PartyMember)party.elementAt(memberPicker.selectedIndex)).id;
                        int itemId = ((PartyMember)bag.items.elementAt(itemList.selectedIndex)).id;
                        this.gainHp = null;
                        this.gainMp = null;
                        // A single target uses one-element gain arrays, so what follows the item's
                        // use must read index 0 only.
                        this.gainHp = new int[1];
                        this.gainMp = new int[1];
                        int[] regen = computeRegen(roleId, itemId);
                        this.gainHp[0] = regen[0];
                        this.gainMp[0] = regen[1];
                        this.restoreCountdown = this.restoreShares;
                        this.restoreTarget = 0;
                        this.itemStep = 2;
                        bag.removeItem(itemId, 1);
                     } else if (Input.isCancelPressed()) {
                        this.itemStep = 0;
                     }
                  }
                  break;
               case 5:
                  questList.update();
                  if (Input.isConfirmPressed() && activeQuests.size() != 0) {
                     int questId = ((PartyMember)activeQuests.elementAt(questList.selectedIndex)).id;
                     String title = missions[questId].title;
                     int color = 8843595;
                     String questType;
                     // Quest entries reuse PartyMember: id is the mission id, and count is 1 for
                     // a main quest and anything else for a side quest.
                     if (((PartyMember)activeQuests.elementAt(questList.selectedIndex)).count == 1) {
                        questType = "主线";
                     } else {
                        questType = "支线";
                     }

                     showPrompt(title, color, questType, getQuestDescription(questId));
                  }

                  if (Input.isCancelPressed()) {
                     tabOpen = false;
                  }
                  break;
               case 6:
                  systemMenu.update();
                  if (Input.isConfirmPressed()) {
                     switch (systemMenu.selectedIndex) {
                        case 0:
                           // Music is stopped before the save slots (state 17) open; savingGame
                           // makes them save rather than load.
                           stopCurrentMusic();
                           loadNames();
                           savingGame = true;
                           setState((byte)17);
                           break;
                        case 1:
                           stopCurrentMusic();
                           loadNames();
                           savingGame = false;
                           setState((byte)17);
                           break;
                        case 2:
                           // The music option menu is built once and kept, centered on the 240x320
                           // screen. For example, a width of 128 gives x = (240 - 128) / 2 = 56.
                           if (optionMenu == null) {
                              optionMenu = new DialogBox();
                              String[] options = new String[]{"打开音乐", "关闭音乐"};
                              optionMenu.setItems(options, options.length, 128, false);
                              optionMenu.setPosition((240 - optionMenu.width) / 2, (320 - optionMenu.height) / 2);
                              optionMenu.showBackground = false;
                           }

                           setState((byte)11);
                           break;
                        case 3:
                           // The help panel is the screen height less two font lines. The text
                           // wraps at 225 pixels and starts at the top because scrollOffset is
                           // reset.
                           helpScroll.setStyle(0, 10444039, 10444039, 320 - font.getHeight() * 2);
                           helpScroll.lines = helpScroll.setText(
                              "<9f5d07>\n【操作方法】\n方向键上（或2键）：菜单指令向上/角色向上移动\n方向键下（或8键）：菜单指令向下/角色向下移动\n方向键左（或4键）：菜单指令向左/角色向左移动\n方向键右（或6键）：菜单指令向右/角色向右移动\n方向键中（或5键）：确定/对话/开启宝箱\n左软键：游戏中调出系统菜单和确定\n右软键：取消上一个指令\n\n本游戏具有互动功能，使用互动功能将会产生流量，流量资费按中国移动流量资费标准收取",
                              225
                           );
                           helpScroll.scrollOffset = 0;
                           setState((byte)18);
                           break;
                        case 4:
                           setState((byte)23);
                     }
                  } else if (Input.isCancelPressed()) {
                     tabOpen = false;
                  }
            }
         }
      }
      private void resetMenu() {
       this.partyCursor = 0;
       // Every tab change reads party entry 0, so party must never be empty while
       // the menu is open.
       this.selectedRoleId = ((PartyMember)party.elementAt(this.partyCursor)).id;
       switch (this.menuCursor) {
       case 0:
          break;
       case 1:
          this.equipStep = 0;
          this.equipSlotList.setItems(this.equipSlotNames, 2, 130, false);
          break;
       case 2:
          this.martialSlotList.setItems(this.skillTabNames, 3, 130, false);
          break;
       case 3:
          // The martial art list is rebuilt for the hero at cursor 0, matching the reset above.
          this.martialArtList.setItems(this.getMartialArtNames(this.selectedRoleId), 3, 80, false);
          break;
       case 4: {
          // The item tab always reopens on the equipment category, with its names and counts
          // rebuilt.
          this.itemCategory = 0;
          String[] names = new String[bag.equipment.size()];
          this.itemCounts = null;
          this.itemCounts = new String[bag.equipment.size()];

          for(int i = 0; i < names.length; ++i) {
             names[i] = equipments[((PartyMember)bag.equipment.elementAt(i)).id].name;
             this.itemCounts[i] = ((PartyMember)bag.equipment.elementAt(i)).count + "";
          }

          this.itemList.setItems(names, 2, 125, false);
          break;
       }
       case 5: {
          String[] names = new String[activeQuests.size()];

          for(int i = 0; i < names.length; ++i) {
             names[i] = missions[((PartyMember)activeQuests.elementAt(i)).id].title;
          }

          // Five rows are visible. The description panel is only filled when there is at least one
          // quest.
          this.questList.setItems(names, 5, 130, false);
          if (activeQuests.size() != 0) {
             // show the first quest's description, capped at 75 pixels high
             this.questDescription.setColors(0, 3215618, 201759);
             this.questDescription.setText(missions[((PartyMember)activeQuests.elementAt(0)).id].description, 120);
             if (this.questDescription.getTextHeight() >= 75) {
                this.questDescription.setStyle(0, 3215618, 201759, 75);
             }
          }
       }
       }

    }
   /**
    * Fills the rectangle, then draws a 2 pixel strip of borderColor one pixel inside the top edge,
    * width - 1 wide. For example, x 10, y 20, width 100 puts the strip at x 11..109 and y 21..22.
    */
   private static void drawBorderedRect(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
      graphics.setColor(fillColor);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(borderColor);
      graphics.fillRect(x + 1, y + 1, width - 1, 2);
   }
    /**
     * Bounds are refreshed first, then compared with the 240x320 view at the camera. The
     * inequalities are strict, so an actor only touching an edge counts as off screen. For
     * example, cameraX 100 with x 40 and width 60 gives 100 > 100, which is false.
     */
    private static boolean isOnScreen(Actor actor) {
      actor.updateBounds();
      return actor.x + actor.width > cameraX
            && actor.y + actor.height > cameraY
            && actor.x < cameraX + 240
            && actor.y < cameraY + 320
         ? true
         : false;
   }

	private void moveHeldDirection() {
		if (heldUp) {
			this.moveHero(0);
			return;
		}
		if (heldRight) {
			this.moveHero(3);
			return;
		}
		if (heldLeft) {
			this.moveHero(2);
			return;
		}
		if (heldDown) {
			this.moveHero(1);
		}
	}
	public final void setMusicTrack(int trackIndex){
		String trackName = null;
		this.musicTrack = trackIndex;

		if(this.musicChoice){
			if(this.music != null) {
				this.music.stop();
				this.music = null;
			}

			switch(trackIndex){
			case 1:
				trackName = this.musicName;
				break;
			case 2:
				trackName = "fight";
				break;
			default:
				break;
			}

			this.music = new Hud("/music/" + trackName + ".mid", -1);
			this.music.play();
		} else if(this.music != null) {
			this.music.stop();
			this.music = null;
		}
	}

	/** Stops the player and leaves it in music, for hideNotify or the next setMusicTrack to drop. */
	final void stopCurrentMusic(){
		if(this.music != null) {
			this.music.stop();
		}
	}

	private static void resetVariables() {
		for (int i=0 ;i < flagValues.length ; i++){
			flagValues[i] = 0;
		}
	}

	private void loadScriptTable() {
		DataInputStream dataInputStream = null;
		try {
			dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/script.tbd"));
			GameCanvas.varCount = dataInputStream.readInt();
			GameCanvas.varNames = new String[GameCanvas.varCount];
			GameCanvas.flagValues = new int[GameCanvas.varCount];
			for (int i=0 ;i < GameCanvas.varCount ;i++){
				GameCanvas.varNames[i] = dataInputStream.readUTF();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}finally{
			try {
				if (dataInputStream != null){
					dataInputStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void clearScene() {
		for(int i=0 ;i < GameCanvas.actors.size() ; i++){
			if(GameCanvas.actors.elementAt(i) != this.hero){
				((Actor)GameCanvas.actors.elementAt(i)).release();
			}
		}
		GameCanvas.actors.removeAllElements();
		GameCanvas.pendingActors.removeAllElements();
		Gfx.imageCache.clear();
		Gfx.freeMemory();
	}

	private void drawLoadingScreen(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		g.drawString("小提示", (240 - GameCanvas.font.stringWidth("小提示")) / 2, 40, 0);
		StringBuffer progressText = new StringBuffer().append("读取中").append(GameCanvas.scriptLinesRun * 100 / Math.max(GameCanvas.loadingLineCount, 1)).append("%");
		Gfx.drawOutlinedString(g, progressText.toString(),
				240 - GameCanvas.font.stringWidth(progressText.toString()), 300, 16777215, 0);
		this.tipPanel.draw(g, 30, 80);
	}

	private void drawTextFade(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (this.blackScreen) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
		} else {
			this.drawScene(g);
		}
		if (this.captionFrame < this.captionFrames - this.fadeFrames) {
			g.setColor(16777215);
		} else {
			this.alphaLevel -= 255/this.fadeFrames;
			g.setColor(this.alphaLevel, this.alphaLevel, this.alphaLevel);
		}
		if (this.captionFrame < this.lineFrames) {
			g.drawLine(this.barX, this.barY, this.barX + this.barWidth * this.captionFrame / this.lineFrames, this.barY);
		} else {
			g.drawLine(this.barX, this.barY, this.barX + this.barWidth, this.barY);
		}
		if (this.captionFrame > this.lineFrames) {
			if (this.captionFrame < this.lineFrames + this.fontHeight) {
				g.setClip((240 - GameCanvas.font.stringWidth(this.dialogTitle)) / 2, this.barY - GameCanvas.font.getHeight() + (this.fontHeight - (this.captionFrame - this.lineFrames)), GameCanvas.font.stringWidth(this.dialogTitle), this.captionFrame - this.lineFrames);
				g.drawString(this.dialogTitle, (240 - GameCanvas.font.stringWidth(this.dialogTitle)) / 2, this.barY - GameCanvas.font.getHeight() + (this.fontHeight - (this.captionFrame - this.lineFrames)), 0);
			} else {
				g.drawString(this.dialogTitle, (240 - GameCanvas.font.stringWidth(this.dialogTitle)) / 2, this.barY - GameCanvas.font.getHeight(), 0);
			}
		}
		if (this.captionFrame > this.lineFrames + this.fontHeight) {
			if (this.captionFrame < this.lineFrames + this.fontHeight + this.fontHeight) {
				g.setClip((240 - GameCanvas.font.stringWidth(this.descText)) / 2, this.barY, GameCanvas.font.stringWidth(this.descText), this.captionFrame - this.lineFrames - this.fontHeight);
				g.drawString(this.descText, (240 - GameCanvas.font.stringWidth(this.descText)) / 2, this.barY - (this.fontHeight - (this.captionFrame - this.lineFrames - this.fontHeight)), 0);
				return;
			}
			g.drawString(this.descText, (240 - GameCanvas.font.stringWidth(this.descText)) / 2, this.barY, 0);
		}
	}

	private void drawScene(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (this.screenBlack) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		if (this.screenWhite) {
			g.setColor(16777215);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		if (this.tileMap != null && !this.mapHidden) {
			this.tileMap.drawBackground(g, 0, 0);
		}
		this.drawSprites(g);
		if (this.tileMap != null && !this.mapHidden) {
			this.tileMap.drawForeground(g, 0, 0);
		}
		if (this.markerShown) {
			this.marker.draw(g, this.marker.x - GameCanvas.cameraX, this.marker.y - GameCanvas.cameraY, false);
			this.marker.update();
		}
		if (GameCanvas.placeName != null) {
			g.setClip(0, 0, 240, 320);
			Gfx.drawOutlinedString(g, GameCanvas.placeName, 240 - GameCanvas.font.stringWidth(GameCanvas.placeName), 2, 16777215, 0);
		}
		if (this.raining) {
			this.rain.draw(g);
			if (this.lightning) {
				// occasional random white flash
				if (Gfx.randomInt(0, 100) % 100 < 3) {
					this.flashFrames = 2;
					this.flashing = true;
				}
			}
		}
		if (this.overlayImageShown) {
			Gfx.drawImage(g, this.overlayImage, 0, 0, 0);
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		if (this.wipeActive) {
			this.wipeEdge -= this.wipeSpeed;
			if (this.wipeReveals) {

				g.fillRect(0, 0, this.wipeEdge, 320);
				g.fillRect(this.wipeEdge + 3, 0, 8, 320);
				g.fillRect(this.wipeEdge + 11 + 6, 0, 4, 320);

			} else {

				g.fillRect(0, 0, 240 - this.wipeEdge, 320);
				g.fillRect(240 - this.wipeEdge + 3, 0, 8, 320);
				g.fillRect(240 - this.wipeEdge + 11 + 6, 0, 4, 320);

			}
			if (this.wipeEdge < 0) {
				if (!(this.wipeReveals)) {
					this.letterbox = false;
				}
				GameCanvas.setScriptState(0);
				this.wipeActive = false;
			}
		}
		if (this.letterbox) {
			g.fillRect(0, 0, 240, 50);
			g.fillRect(0, 270, 240, 50);
		}
		if (this.flashing) {
			if (this.flashFrames % 2 == 0) {
				g.setColor(-1);
				g.setClip(0, 0, 240, 320);
				g.fillRect(0, 0, 240, 320);
			}
			if (this.flashFrames > 0) {
				--this.flashFrames;
				return;
			}
			this.flashing = false;
		}
	}

	private void updateCamera() {
		int cameraX = this.cameraTarget.x - 120;
		int cameraY = this.cameraTarget.y - 160;
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > Battle.mapWidth - 240) {
			cameraX = Battle.mapWidth - 240;
		}
		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY > Battle.mapHeight - 320) {
			cameraY = Battle.mapHeight - 320;
		}
		if (Battle.mapWidth < 240) {
			cameraX = (Battle.mapWidth - 240) / 2;
		}
		if (Battle.mapHeight < 320) {
			cameraY = (Battle.mapHeight - 320) / 2;
		}
		GameCanvas.cameraX = cameraX;
		GameCanvas.cameraY = cameraY;
	}

	final boolean startScript(final String fileName) {
		GameCanvas.scriptState = 1;
		this.scriptLine = 0;
		this.scriptWait = 0;
		if (fileName == null || fileName.trim().length() <= 0) {
			return false;
		}
		GameCanvas.scriptName = fileName;
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/script" + fileName));
		GameCanvas.scriptLines.removeAllElements();
		try {
			while (true) {
				GameCanvas.scriptLines.addElement(dataInputStream.readUTF());
			}
		} catch (EOFException ex) {
		} catch (IOException ex2) {
			ex2.printStackTrace();
		}

		// count the lines before the \u0005 marker line
		int lineCount = 0;
		for (int i = 0; i < GameCanvas.scriptLines.size(); ++i) {
			final String line = (String) GameCanvas.scriptLines.elementAt(i);
			if (line.compareTo(String.valueOf('\u0005')) == 0) {
				break;
			}
			++lineCount;
		}
		GameCanvas.loadingLineCount = lineCount;
		GameCanvas.scriptLinesRun = 0;
		try {
			dataInputStream.close();
		} catch (IOException ex3) {
			ex3.printStackTrace();
		}
		GameCanvas.scriptState = 0;
		return true;
	}

	private void runScriptStep() {
		if (GameCanvas.scriptState == 0) {
			if (this.scriptWait > 0) {
				--this.scriptWait;
				return;
			}
			if (this.scriptLine < GameCanvas.scriptLines.size()) {
				this.runCommand((String) GameCanvas.scriptLines.elementAt(this.scriptLine));
				++this.scriptLine;
				GameCanvas.scriptLinesRun = this.scriptLine;
				return;
			}
			GameCanvas.scriptState = 2;
			GameCanvas.scriptLines.removeAllElements();
			Gfx.freeMemory();
		}
	}

	private static String getScriptArg(final String line, final int index) {
		try {
			final String args = line.substring(1, line.length()).trim();
			if (args.length() <= 0) {
				return null;
			}
			final String argList = new StringBuffer().append(args).append(",").toString();
			if (splitScriptArg(argList, index, ",").equals("")) {
				return null;
			}
			return splitScriptArg(argList, index, ",");
		} catch (Exception ex) {
			return null;
		}
	}

	private boolean getScriptBoolArg(final String line, final int index) {
		try {
			if (getScriptArg(line, index).toLowerCase().compareTo("true") != 0) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private int getScriptIntArg(final String line, final int index) {
		try {
			final String arg = getScriptArg(line, index).trim();
			if (findVariableIndex(arg) >= 0) {
				return getVariableValue(arg);
			}
			return parseIntSafe(getScriptArg(line, index));
		} catch (Exception ex) {
			return 0;
		}
	}

	private static String splitScriptArg(final String text, final int index, final String separator) {
		if (index <= 0) {
			return null;
		}
		int start = 0;
		int end = 0;
		for (int i = 0; i < index; ++i) {
			if (i == 0) {
				start = end;
			} else {
				start = end + separator.length();
			}
			if (start >= text.length()) {
				return null;
			}
			end = text.indexOf(separator, start);
		}
		if (end == -1) {
			return text.substring(start).trim();
		}
		return text.substring(start, end).trim();
	}

	private static int findVariableIndex(final String name) {
		for (int i = 0; i < GameCanvas.varCount; ++i) {
			try {
				if (GameCanvas.varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
					return i;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return -1;
	}

	private static int getVariableValue(final String name) {
		for (int i = 0; i < GameCanvas.varCount; ++i) {
			if (GameCanvas.varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return GameCanvas.flagValues[i];
			}
		}
		return 0;
	}

	private static int parseIntSafe(final String s) {
		try {
			return Integer.valueOf(s);
		} catch (Exception ex) {
			return 0;
		}
	}

	private static void setVariableValue(final String name, final int value) {
		GameCanvas.flagValues[findVariableIndex(name)] = value;
	}

	private static boolean evalCondition(final String condition) {
		int num1 = 0;
		int num2 = 0;
		int op = 0;
		int pos = 0;
		// "]" stands for >= and "[" for <=
		String[] operators = {"<", "=", ">", "!", "]", "["};

		for (int i = 0; i < operators.length; ++i) {
			if ((pos = condition.indexOf(operators[i])) >= 0) {
				op = i;
				break;
			}
		}
		if (pos < 0) {
			return false;
		}
		num1 = GameCanvas.getVariableValue(condition.substring(0, pos));
		num2 = GameCanvas.getVariableValue(condition.substring(pos + 1, condition.length()));
		if (GameCanvas.getVariableValue(condition.substring(pos + 1, condition.length())) == 0) {
			num2 = parseIntSafe(condition.substring(pos + 1, condition.length()));
		}
		switch (op) {
		case 0:
			if (num1 < num2) {
				return true;
			}
			return false;
		case 1:
			if (num1 == num2) {
				return true;
			}
			return false;
		case 2:
			if (num1 > num2) {
				return true;
			}
			return false;
		case 3:
			if (num1 != num2) {
				return true;
			}
			return false;
		case 4:
			if (num1 >= num2) {
				return true;
			}
			return false;
		case 5:
			if (num1 <= num2) {
				return true;
			}
			return false;
		default:
			//不应该到达这里
		}
		return true;
	}

	private boolean evalExpression(final String expression) {
		int andPos = expression.indexOf("&&");
		int orPos = expression.indexOf("||");
		String left = "";
		String right = "";
		if (andPos > 0) {
			left = expression.substring(0, andPos).trim();
			right = expression.substring(andPos + 2, expression.length()).trim();
		}
		if (orPos > 0) {
			left = expression.substring(0, orPos).trim();
			right = expression.substring(orPos + 2, expression.length()).trim();
		}
		if (andPos > 0 && orPos <= 0) {
			if (evalExpression(left) && evalExpression(right)) {
				return true;
			}
			return false;
		} else {
			if (orPos > 0) {
				if (!evalExpression(left) && !evalExpression(right)) {
					return false;
				}
				return true;
			}
			return evalCondition(expression);
		}
	}

    static void setScriptState(int value) {
        scriptState = value;
    }

    // Runs one script line; its first character is the command code.
    private void runCommand(String cmd) {
        if (cmd.charAt(cmd.length() - 1) == ':') {
            return;
        }
        System.out.println(new StringBuffer().append("ST：").append((int)cmd.charAt(0)).append("[").append(cmd.substring(1)).append("]").toString());
        
        switch (cmd.charAt(0)) {
            case '\u0000': {
                int labelId = this.getScriptIntArg(cmd, 2);
                if (!this.evalExpression(this.getScriptArg(cmd, 1))) {
                    // condition failed: advance to the matching block end
                    for (int i = this.scriptLine; i < scriptLines.size(); i++) {
                        String line = (String)scriptLines.elementAt(i);
                        if ((labelId != 0 || line.compareTo(String.valueOf('\u0001')) != 0) 
                            && (labelId <= 0 || line.compareTo(new StringBuffer().append(String.valueOf('\u0001')).append(labelId).toString()) != 0)) {
                            ++this.scriptLine;
                        } else {
                            break;
                        }
                    }
                }
                break;
            }
            case '\u0001':
                break;
            case '\u0002':
                this.scriptLine = scriptLines.size();
                break;
            case '\u0003': {
                String[] ops = new String[]{"+", "-", "*", "/", "%"};
                String expr = cmd.substring(1, cmd.length()).trim();
                int varIndex = findVariableIndex(this.splitScriptArg(expr, 1, "="));
                int eqPos = expr.indexOf(61);
                int opPos = 0;
                int opIndex = -1;
                for (int i = 0; i < ops.length; i++) {
                    if ((opPos = expr.indexOf(ops[i])) >= 0) {
                        opIndex = i;
                        break;
                    }
                }
                if (opIndex >= 0) {
                    String part1 = expr.substring(eqPos + 1, opPos).trim();
                    String part2 = expr.substring(opPos + 1, expr.length()).trim();
                    int value1 = 0;
                    int value2 = 0;
                    if ((value1 = getVariableValue(part1)) == 0) {
                        value1 = parseIntSafe(part1);
                    }
                    if ((value2 = getVariableValue(part2)) == 0) {
                        value2 = parseIntSafe(part2);
                    }
                    int result = 0;
                    switch (opIndex) {
                        case 0:
                            result = value1 + value2;
                            break;
                        case 1:
                            result = value1 - value2;
                            break;
                        case 2:
                            result = value1 * value2;
                            break;
                        case 3:
                            if (value2 != 0) {
                                result = value1 / value2;
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                        case 4:
                            if (value2 != 0) {
                                result = value1 % value2;
                            } else {
                                System.out.println("cmd error!");
                            }
                    }
                    setVariableValue(varNames[varIndex], result);
                } else {
                    String valStr = expr.substring(eqPos + 1, expr.length()).trim();
                    if (findVariableIndex(valStr) >= 0) {
                        setVariableValue(varNames[varIndex], getVariableValue(valStr));
                    } else {
                        setVariableValue(varNames[varIndex], parseIntSafe(valStr));
                    }
                }
                break;
            }
            case '\u0004':
                setState((byte)4);
                placeName = this.getScriptArg(cmd, 1);
                redraw();
                break;
            case '\u0005':
                this.restoreCheckpoint();
                break;
            case '\u0006': {
                this.waitActorName = null;
                this.waitLength = 0;
                int idx = this.scriptLine + 1;
                while (idx < scriptLines.size()) {
                    String line = (String)scriptLines.elementAt(idx);
                    if (line.compareTo(String.valueOf('\u0007')) == 0) {
                        break;
                    }
                    this.runCommand((String)scriptLines.elementAt(idx));
                    this.scriptLine = idx;
                    ++idx;
                }
                break;
            }
            case '\u0007':
                break;
            case '\b':
                this.startScript(this.getScriptArg(cmd, 1));
                this.scriptLine = -1;
                break;
            case '\t':
                this.loadScene(this.getScriptArg(cmd, 1));
                break;
            case '\n':
                this.createActor(this.getScriptArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptIntArg(cmd, 3), this.getScriptArg(cmd, 4), this.getScriptIntArg(cmd, 5), this.getScriptIntArg(cmd, 6));
                break;
            case '\u000b':
                hero.x = this.getScriptIntArg(cmd, 1);
                hero.y = this.getScriptIntArg(cmd, 2);
                hero.direction = (byte)this.getScriptIntArg(cmd, 3);
                for (int idx = 0; idx < this.partyTrail.length; idx++) {
                    this.partyTrail[idx][0] = hero.x;
                    this.partyTrail[idx][1] = hero.y;
                    this.partyTrail[idx][2] = hero.direction;
                }
                if (party.size() > 1) {
                    for (int idx = 0; idx < this.followers.size(); idx++) {
                        ((Actor)this.followers.elementAt(idx)).x = hero.x;
                        ((Actor)this.followers.elementAt(idx)).y = hero.y - 1;
                        ((Actor)this.followers.elementAt(idx)).direction = hero.direction;
                    }
                }
                updateCamera();
                break;
            case '\f': {
                Actor actor = findActor(this.getScriptArg(cmd, 1));
                this.moveActor(actor, this.getScriptIntArg(cmd, 2), this.getScriptIntArg(cmd, 3), this.getScriptBoolArg(cmd, 4));
                if (nearbyActor == actor) {
                    nearbyActor = null;
                    break;
                }
                break;
            }
            case '\r': {
                Actor actor = findActor(this.getScriptArg(cmd, 1));
                setPatrol(actor, this.getScriptBoolArg(cmd, 2), this.getScriptIntArg(cmd, 3), this.getScriptIntArg(cmd, 4));
                break;
            }
            case '\u000e':
                this.startDialog(this.getScriptArg(cmd, 1), this.getScriptArg(cmd, 2), this.getScriptArg(cmd, 3), this.getScriptIntArg(cmd, 4), this.getScriptBoolArg(cmd, 5), this.getScriptIntArg(cmd, 6));
                break;
            case '\u000f':
                this.startWipe(this.getScriptBoolArg(cmd, 1), this.getScriptBoolArg(cmd, 2));
                break;
            case '\u0010': {
                String imagePath = this.getScriptArg(cmd, 1);
                String text = this.getScriptArg(cmd, 2);
                this.getScriptIntArg(cmd, 3);
                this.showTitle(imagePath, text);
                break;
            }
            case '\u0011':
                this.setTextEntry(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptArg(cmd, 3));
                break;
            case '\u0012':
                this.showText(this.getScriptArg(cmd, 1), this.getScriptIntArg(cmd, 2), true);
                break;
            case '\u0013':
                removeActor(this.getScriptArg(cmd, 1));
                break;
            case '\u0014':
                this.showCaption(this.getScriptBoolArg(cmd, 1), this.getScriptArg(cmd, 2), this.getScriptArg(cmd, 3));
                break;
            case '\u0015':
                this.setPartyMember(this.getScriptIntArg(cmd, 1), this.getScriptBoolArg(cmd, 2));
                break;
            case '\u0016':
                this.learnSkill(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptBoolArg(cmd, 3));
                break;
            case '\u0017':
                this.forgetSkill(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptBoolArg(cmd, 3));
                break;
            case '\u0018':
                this.equipItem(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2));
                break;
            case '\u0019':
                this.grantItem(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2));
                break;
            case '\u001a':
                this.grantEquipment(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2));
                break;
            case '\u001b':
                bag.money += this.getScriptIntArg(cmd, 1);
                if (this.getScriptIntArg(cmd, 1) < 0) {
                    this.showText(new StringBuffer().append("失去金钱：").append(this.getScriptIntArg(cmd, 1)).toString(), 0, true);
                    break;
                }
                this.showText(new StringBuffer().append("得到金钱：").append(this.getScriptIntArg(cmd, 1)).toString(), 0, true);
                break;
            case '\u001c':
                this.addQuest(this.getScriptIntArg(cmd, 1), this.getScriptBoolArg(cmd, 2));
                break;
            case '\u001d':
                this.giveQuestReward(this.getScriptIntArg(cmd, 1));
                break;
            case '\u001e':
                this.levelUp(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), false);
                break;
            case '\u001f':
                canCompleteQuest(this.getScriptIntArg(cmd, 1));
                break;
            case ' ': {
                this.choiceTarget = this.getScriptArg(cmd, 1);
                int count = 0;
                boolean hasMore = true;
                while (hasMore) {
                    if (this.getScriptArg(cmd, count + 2) == null || this.getScriptArg(cmd, count + 2).equals("")) {
                        hasMore = false;
                        continue;
                    }
                    ++count;
                }
                String[] choices = new String[count];
                for (int i = 0; i < count; ++i) {
                    choices[i] = this.getScriptArg(cmd, i + 2);
                }
                this.showChoices(choices);
                break;
            }
            case '!':
                this.openBuyMenu(this.getScriptIntArg(cmd, 1), shopStock[this.getScriptIntArg(cmd, 2)]);
                break;
            case '\"': {
                int type = this.getScriptIntArg(cmd, 1);
                int[] itemIds;
                if (type != 0) {
                    itemIds = new int[bag.items.size()];
                    for (int i = 0; i < itemIds.length; ++i) {
                        itemIds[i] = ((PartyMember)bag.items.elementAt(i)).id;
                    }
                } else {
                    itemIds = new int[bag.equipment.size()];
                    for (int i = 0; i < itemIds.length; ++i) {
                        itemIds[i] = ((PartyMember)bag.equipment.elementAt(i)).id;
                    }
                }
                if (itemIds.length == 0) {
                    this.showText("没有东西可以出售", 0, true);
                } else {
                    this.openSellMenu(type, itemIds);
                }
                break;
            }
            case '#':
                BattleScreen.randRange[0] = this.getScriptIntArg(cmd, 1);
                BattleScreen.randRange[1] = this.getScriptIntArg(cmd, 2);
                break;
            case '$': {
                int count = 1;
                boolean hasMore = true;
                while (hasMore) {
                    if (this.getScriptArg(cmd, count) == null || this.getScriptArg(cmd, count).equals("")) {
                        hasMore = false;
                        continue;
                    }
                    ++count;
                }
                BattleScreen.enemyIds = new int[count - 1];
                for (int i = 0; i < BattleScreen.enemyIds.length; ++i) {
                    BattleScreen.enemyIds[i] = this.getScriptIntArg(cmd, i + 1);
                }
                break;
            }
            case '%':
                setState((byte)15);
                setScriptState(1);
                this.battleScene.start(false);
                break;
            case '&':
                BattleScreen.backgroundName = this.getScriptArg(cmd, 1);
                break;
            case '\'':
                this.startBattle(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptIntArg(cmd, 3), this.getScriptArg(cmd, 4), this.getScriptArg(cmd, 5), this.getScriptIntArg(cmd, 6));
                break;
            case '(':
                reset();
                break;
            case ')':
                findActor(this.getScriptArg(cmd, 1)).setReversed(this.getScriptIntArg(cmd, 2));
                break;
            case '*':
                hero.setReversed(this.getScriptIntArg(cmd, 1));
                break;
            case '+':
                findActor(this.getScriptArg(cmd, 1)).kind = (byte)this.getScriptIntArg(cmd, 2);
                break;
            case ',':
                setVariableValue("KEY", getVariableValue("KEY") + this.getScriptIntArg(cmd, 1));
                break;
            case '-': {
                String bgm = this.getScriptArg(cmd, 1);
                if (!bgm.equals(this.musicName)) {
                    this.musicName = bgm;
                    setMusicTrack(1);
                    break;
                }
                break;
            }
            case '.':
                this.scriptWait = this.getScriptIntArg(cmd, 1);
                break;
            case '/':
                this.tileMap.setTile(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2));
                break;
            case '0':
                this.flashFrames = this.getScriptIntArg(cmd, 1);
                flashing = true;
                break;
            case '1':
                for (int idx = 0; idx < this.heroes.length; ++idx) {
                    this.heroes[idx].hp = this.heroes[idx].maxHp;
                    this.heroes[idx].mp = this.heroes[idx].maxMp;
                }
                break;
            case '2': {
                Actor actor = findActor(this.getScriptArg(cmd, 1));
                actor.x = this.getScriptIntArg(cmd, 2);
                actor.y = this.getScriptIntArg(cmd, 3);
                break;
            }
            case '3': {
                Actor actor = findActor(this.getScriptArg(cmd, 1));
                actor.playAnimation(this.getScriptIntArg(cmd, 2), this.getScriptIntArg(cmd, 3), this.getScriptIntArg(cmd, 4));
                int expectedTimer = actor.data.anims[actor.action].frameCount * this.getScriptIntArg(cmd, 3);
                if (this.waitLength < expectedTimer) {
                    this.waitActorName = actor.name;
                    this.waitLength = expectedTimer;
                }
                setScriptState(1);
                break;
            }
            case '4':
                mapHidden = this.getScriptBoolArg(cmd, 1);
                break;
            case '5':
                this.tileMap.setTileFlag(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptBoolArg(cmd, 3));
                break;
            case '6':
                this.panCamera(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptIntArg(cmd, 3), this.getScriptBoolArg(cmd, 4));
                break;
            case '7':
                cameraTarget = hero;
                updateCamera();
                break;
            case '8':
                cameraPoint.x = this.getScriptIntArg(cmd, 1);
                cameraPoint.y = this.getScriptIntArg(cmd, 2);
                cameraTarget = cameraPoint;
                break;
            case '9':
                this.buildTrail();
                break;
            case ':':
                break;
            case ';': {
                this.moveActor(hero, this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptBoolArg(cmd, 3));
                break;
            }
            case '<':
                this.grantStarterItems();
                break;
            case '=':
                this.refresh();
                break;
            case '>':
                break;
            case '?': {
                Actor actor = findActor(this.getScriptArg(cmd, 1));
                setVariableValue("POSX", actor.x);
                setVariableValue("POSY", actor.y);
                break;
            }
            case '@':
                this.screenBlack = this.getScriptBoolArg(cmd, 1);
                break;
            case 'A':
                cameraTarget = findActor(this.getScriptArg(cmd, 1));
                updateCamera();
                break;
            case 'B':
                this.screenWhite = this.getScriptBoolArg(cmd, 1);
                break;
            case 'C':
                setVariableValue(this.getScriptArg(cmd, 1), Gfx.randomInt(this.getScriptIntArg(cmd, 2), this.getScriptIntArg(cmd, 3)));
                break;
            case 'D':
                setVariableValue("LV", heroes[0].level);
                break;
            case 'E':
                setVariableValue("MONEY", bag.money);
                break;
            case 'F':
                this.levelUpTo(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2));
                break;
            case 'G':
                BattleScreen.fixedEnemies = true;
                break;
            case 'H':
                this.addMartialArt(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2));
                break;
            case 'I':
                this.unequipMartialArt(this.getScriptIntArg(cmd, 1), artTemplates[this.getScriptIntArg(cmd, 2)].type);
                this.equipMartialArt(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2));
                break;
            case 'J':
                this.levelUpMartialArt(this.getScriptIntArg(cmd, 1), this.getScriptIntArg(cmd, 2), this.getScriptIntArg(cmd, 3), true);
                break;
            default:
                break;
        }
    }

    private void restoreCheckpoint() {
        if (this.hasCheckpoint) {
            this.hasCheckpoint = false;
            cameraX = this.checkpointCameraX;
            cameraY = this.checkpointCameraY;
            hero.x = this.checkpointHeroX;
            hero.y = this.checkpointHeroY;
            hero.direction = this.checkpointDirection;
            for (int idx = 0; idx < this.partyTrail.length; ++idx) {
                this.partyTrail[idx][0] = hero.x;
                this.partyTrail[idx][1] = hero.y;
                this.partyTrail[idx][2] = hero.direction;
            }
            if (party.size() > 1) {
                for (int idx = 0; idx < this.followers.size(); ++idx) {
                    ((Actor)this.followers.elementAt(idx)).x = hero.x;
                    ((Actor)this.followers.elementAt(idx)).y = hero.y - 1;
                    ((Actor)this.followers.elementAt(idx)).direction = hero.direction;
                }
            }
        }
        setState((byte)5);
    }

    private Actor createActor(String name, int templateIdx, int facing, String script, int x, int y) {
        setScriptState(1);
        Actor actor = new Actor(actorTemplates[templateIdx]);
        if (facing < 4) {
            actor.direction = (byte)facing;
        } else {
            actor.setAction(facing);
            actor.direction = -1;
        }
        actor.name = name;
        if (script != null) {
            actor.script = script;
        }
        actor.x = x;
        actor.y = y;
        if (actor.kind == 2) {
            actor.homeX = actor.x;
            actor.homeY = actor.y;
        }
        actors.addElement(actor);
        setScriptState(0);
        return actor;
    }

    private void loadScene(String sceneName) {
        this.tileScripts.removeAllElements();
        clearScene();
        sceneScript = scriptName;
        if (this.tileMap == null) {
            this.tileMap = new Battle(240, 320);
        }
        this.tileMap.load(sceneName, true);
        actors.addElement(hero);
        this.screenBlack = false;
        this.screenWhite = false;
        shaking = false;
        mapHidden = false;
        flashing = false;
        this.raining = false;
        this.overlayImageShown = false;
        if (this.overlayImage != null) {
            this.overlayImage = null;
        }
        this.flashFrames = 0;
        this.wipeActive = false;
        this.letterbox = false;
        this.cameraTarget = hero;
    }

    private static void removeActor(String name) {
        for (int idx = 0; idx < actors.size(); ++idx) {
            Actor actor = (Actor)actors.elementAt(idx);
            if (actor.name.equals(name)) {
                actors.removeElementAt(idx--);
            }
        }
    }

    private void moveActor(Actor actor, int direction, int distance, boolean patrol) {
        actor.pathDirection = (byte)direction;
        actor.pathStep = 0;
        actor.pathLength = distance / actor.speed;
        actor.moving = true;
        actor.patrol = patrol; actor.pathActive = true;
        if (this.waitLength < actor.pathLength) {
            this.waitActorName = actor.name;
            this.waitLength = actor.pathLength;
        }
        setScriptState(1);
    }

    private static Actor findActor(String name) {
        if (name == null) {
            return null;
        }
        for (int idx = 0; idx < actors.size(); ++idx) {
            if (((Actor)actors.elementAt(idx)).name.equals(name)) {
                return (Actor)actors.elementAt(idx);
            }
        }
        return null;
    }

    private static void setPatrol(Actor actor, boolean patrol, int direction, int distance) {
        if (patrol) {
            actor.patrol = actor.pathActive = true;
            actor.moving = true;
        } else {
            actor.patrol = actor.pathActive = false;
            actor.moving = false;
        }
        actor.pathDirection = direction;
        actor.pathLength = distance / actor.speed;
        actor.pathStep = 0;
    }

    private void startDialog(String speaker, String text, String portrait, int portraitAction, boolean portraitRight, int markerAction) {
        this.dialogPos = 0;
        this.infoPanel.setText(text, 206);
        this.infoPanel.state = 1;
        this.infoPanel.timer = 0;
        this.infoPanel.cursor = 0;
        this.infoPanel.charIndex = 0;
        this.portraitRight = portraitRight;
        if (portrait == null) {
            this.portraitName = null;
        } else {
            this.portraitName = portrait;
            this.portraitSprite.load(portrait, portrait, null);
            this.portraitSprite.setAction(portraitAction);
        }
        setState((byte)6);
        setScriptState(1);
        if (speaker != null) {
            Actor target;
            if (speaker.equals("主角")) {
                this.speakerName = this.hero.name;
            } else {
                this.speakerName = speaker;
            }
            if ((target = findActor(speaker)) != null) {
                if (markerAction == -1) {
                    this.markerShown = false;
                    return;
                }
                this.markerShown = true;
                this.marker.action = (byte)markerAction;
                this.marker.frame = 0;
                this.marker.x = target.x;
                this.marker.y = target.y;
            }
        } else {
            this.speakerName = null;
        }
    }

    private void startWipe(boolean reveal, boolean letterbox) {
        this.wipeActive = true;
        this.wipeReveals = reveal;
        this.wipeEdge = 240;
        this.letterbox = letterbox;
        this.screenBlack = false;
        this.screenWhite = false;
        setScriptState(1);
    }

    private void showTitle(String imagePath, String text) {
        setState((byte)7);
        if (imagePath != null) {
            this.introImage = Gfx.loadImage(imagePath, 1, null);
        }
        this.introPanel.setStyle(1, 16380274, 3802630, 3);
        this.introPanel.lines = this.introPanel.setText(text, 220);
        int width = this.introPanel.textWidth(text);
        int height = this.introPanel.getTextHeight();
        if (imagePath == null) {
            if (width < 220) {
                this.introX = (240 - width) / 2;
                this.introY = (320 - height) / 2 - 10;
            } else {
                this.introX = 10;
                if (height > 290) {
                    this.introY = 10;
                    this.introPanel.setStyle(0, 16118248, 11007, 290);
                } else {
                    this.introY = (320 - height) / 2 - 10;
                    this.introPanel.setStyle(1, 16118248, 11007, 3);
                }
            }
            this.introPanel.lines = this.introPanel.setText(text, 220);
        } else {
            this.dialogPos = 0;
            this.infoPanel.setText(text, 206);
            this.infoPanel.state = 1;
            this.infoPanel.timer = 0;
            this.infoPanel.cursor = 0;
            this.infoPanel.charIndex = 0;
            this.portraitRight = heldLeft;
        }
        this.speakerName = null;
    }

    private void setTextEntry(int column, int row, String content) {
        boolean found = false;
        if (content == null) {
            content = "";
        }
        for (int i = 0; i < this.tileScripts.size(); ++i) {
            TextRecord record = (TextRecord)this.tileScripts.elementAt(i);
            if (record.column != column || record.row != row) continue;
            found = true;
            if (content.length() == 0) {
                this.tileScripts.removeElementAt(i);
                break;
            }
            record.text = content;
            break;
        }
        if (!found && content.length() > 0) {
            this.tileScripts.addElement(new TextRecord(column, row, content));
        }
    }

    public final void showText(String message, int duration, boolean enqueue) {
        if (enqueue) {
            this.logList.addElement(message);
        }
        String displayText = (String)this.logList.elementAt(0);
        this.messageDuration = duration;
        this.messageTime = 0;
        this.dialogPanel.setColors(1, 16380274, 3802630);
        this.dialogPanel.setText(displayText, 240 - this.messageMarginX * 2);
        int width = this.dialogPanel.textWidth(displayText);
        int height = this.dialogPanel.getTextHeight();
        if (this.dialogPanel.lines.length < 2) {
            this.messageX = (240 - width) / 2;
            this.messageY = (320 - this.dialogPanel.lineHeight) / 2;
            this.messageWidth = width;
            this.messageHeight = this.dialogPanel.lineHeight;
        } else if (height < 320 - 2 * this.dialogPanel.lineHeight) {
            this.messageX = (240 - (240 - this.messageMarginX * 2)) / 2;
            this.messageY = (320 - height) / 2;
            this.messageWidth = 240 - this.messageMarginX * 2;
            this.messageHeight = height;
        } else {
            this.messageX = this.messageMarginX;
            this.messageY = this.messageMarginY;
            this.messageWidth = 240 - this.messageMarginX * 2;
            this.messageHeight = 320 - this.messageMarginY * 2;
            this.dialogPanel.setStyle(2, 16775601, 201759, this.messageHeight);
        }
        this.keyPrompt.posX = 240 / 2;
        this.keyPrompt.posY = this.messageY + this.messageHeight + 10 - 3;
        setState((byte)8);
    }

    private void showChoices(String[] options) {
        this.choiceMenu = new DialogBox();
        this.choiceMenu.closable = false;
        if (options.length < 4) {
            this.choiceMenu.setItems(options, options.length, 240 * 8 / 15, false);
        } else {
            this.choiceMenu.setItems(options, 3, 240 * 8 / 15, false);
        }
        setState((byte)12);
    }

    private String getTextEntry(int column, int row) {
        for (int i = 0; i < this.tileScripts.size(); ++i) {
            TextRecord record = (TextRecord)this.tileScripts.elementAt(i);
            if (record.column == column && record.row == row) {
                return record.text;
            }
        }
        return null;
    }

    private static int expForNextLevel(int level) {
        if (level == maxHeroLevel) {
            return 0;
        }
        int baseCost = level * 15 + 10;
        int multiplier = 0;
        if (level < 5) {
            multiplier = 1;
        } else if (level < 10) {
            multiplier = 2;
        } else if (level < 15) {
            multiplier = 3;
        } else if (level < 20) {
            multiplier = 4;
        } else if (level < 60) {
            multiplier = 6;
        }
        return multiplier * baseCost * 2;
    }

  /**
   * Returns the last matching index, or -1 with a console message when the role is not in heroes.
   */
  public final int findRoleIndex(int roleId) {
    int index = -1;
    for (int i = 0; i < this.heroes.length; i++)
	  if (this.heroes[i].roleId == roleId)
	    index = i; 
    if (index == -1) {
	  System.out.println(new StringBuffer().append("队伍中没有:RoleID ").append(roleId).toString());
      return -1;
    } 
    return index;
  }

  /**
   * Joining adds a PartyMember to party, which serves as the party list. The role's actor,
   * found by its sprite sheet name, is set to kind 4 and added to followers. Leaving removes
   * matching entries from party only, and followers are left unchanged.
   */
  private void setPartyMember(int roleId, boolean join) {
    if (join) {
      PartyMember member = new PartyMember();
      member.id = roleId;
      party.addElement(member);
      Actor actor = findActor(actorTemplates[roleId].name);
      if (actor != null) {
        actor.kind = 4;
        this.followers.addElement(actor);
      } else {
        System.out.println("要加入队伍的角色不存在");
      } 
    } else {
      for (int i = 0; i < party.size(); i++) {
        if (((PartyMember)party.elementAt(i)).id == roleId)
          party.removeElementAt(i); 
      } 
    } 
  }

  private void learnSkill(int roleId, int skillId, boolean showMsg) {
    int charIndex = findRoleIndex(roleId);
    // learned skills are kept in ascending order, -1 marks a free slot
    for (int slot = 0; slot < this.heroes[charIndex].learnedSkills.length; slot++) {
      if (skillId == this.heroes[charIndex].learnedSkills[slot]) {
        System.out.println("这个技能已经学会");
        return;
      } 
      // Insertion keeps the ascending order: the first slot holding a larger id or -1 takes the
      // new id after everything from there is shifted one place right, and the last slot's old
      // value is dropped. Example: [2, 5, -1] learning 3 stops at slot 1 and gives [2, 3, 5].
      if (skillId < this.heroes[charIndex].learnedSkills[slot] || this.heroes[charIndex].learnedSkills[slot] == -1) {
        for (int shift = this.heroes[charIndex].learnedSkills.length - 1; shift > slot; shift--) {
          this.heroes[charIndex].learnedSkills[shift] = this.heroes[charIndex].learnedSkills[shift - 1];
        } 
        this.heroes[charIndex].learnedSkills[slot] = skillId;
        this.heroes[charIndex].learnedCount++;
        break;
      } 
    } 
    if (showMsg)
      showText(new StringBuffer().append("<653d03>").append(this.heroes[charIndex].name).append("^的技能").append("《<653d03>")
		  .append(skills[skillId].name).append("》升级了").toString(), 0, true); 
  }

  private void forgetSkill(int roleId, int skillId, boolean showMsg) {
    int charIndex = findRoleIndex(roleId);
    for (int slot = 0; slot < this.heroes[charIndex].learnedSkills.length; slot++) {
      if (this.heroes[charIndex].learnedSkills[slot] == skillId) {
        this.heroes[charIndex].learnedSkills[slot] = -1;
        this.heroes[charIndex].learnedCount--;
        // Closes the gap left by the forgotten skill so free slots stay at the end. Example: [2,
        // 3, 5] forgetting 3 gives [2, 5, -1].
        for (int shift = slot; shift < this.heroes[charIndex].learnedSkills.length; shift++) {
          if (shift == this.heroes[charIndex].learnedSkills.length - 1) {
            this.heroes[charIndex].learnedSkills[shift] = -1;
            continue;
          } 
          this.heroes[charIndex].learnedSkills[shift] = this.heroes[charIndex].learnedSkills[shift + 1];
        } 
        break;
      } 
    } 
    if (showMsg)
      showText(new StringBuffer().append("<2beeb7>").append(this.heroes[charIndex].name).append("^ 遗忘了:").append("<e6582d>")
		  .append(skills[skillId].name).toString(), 0, true); 
  }

  private boolean equipItem(int roleId, int equipId) {
    int charIndex = findRoleIndex(roleId);
    if (this.heroes[charIndex].level < (equipments[equipId]).requiredLevel) {
      showText("角色等级不够", 0, true);
      return false;
    } 
    int found = 0;
    for (int i = 0; i < this.heroes[charIndex].equipTypes.length; i++) {
      if (this.heroes[charIndex].equipTypes[i] == (equipments[equipId]).equipType)
        found = 1; 
    } 
    if (found == 0) {
      showText("该角色不能装备这件物品", 0, true);
      return false;
    } 
    // The old piece is unequipped first so its bonuses, and any suit bonus, are subtracted before
    // the new piece's bonuses are added. It also goes back to bag before the new one is
    // taken out.
    if (this.heroes[charIndex].equipped[(equipments[equipId]).slot] != -1)
      unequipItem(roleId, (equipments[equipId]).slot, false); 
    bag.removeEquipment(equipId, 1);
    this.heroes[charIndex].equipped[(equipments[equipId]).slot] = equipId;
    (this.heroes[charIndex]).maxHp += (equipments[equipId]).hpBonus;
    (this.heroes[charIndex]).maxMp += (equipments[equipId]).mpBonus;
    (this.heroes[charIndex]).attack += (equipments[equipId]).attackBonus;
    (this.heroes[charIndex]).defense += (equipments[equipId]).defenseBonus;
    (this.heroes[charIndex]).hit += (equipments[equipId]).hitBonus;
    (this.heroes[charIndex]).dodge += (equipments[equipId]).dodgeBonus;
    (this.heroes[charIndex]).speed += (equipments[equipId]).speedBonus;
    (this.heroes[charIndex]).crit += (equipments[equipId]).critBonus;
    // The suit bonus is itself an equipments entry at index suitId. Its stats are added only when
    // this piece completes the set. Slot 4 then records the suit, so that unequipItem can subtract
    // the same bonus later.
    if ((equipments[equipId]).suitId != 0)
      if (isSuitComplete(roleId, (equipments[equipId]).suitId)) {
        (this.heroes[charIndex]).maxHp += (equipments[(equipments[equipId]).suitId]).hpBonus;
        (this.heroes[charIndex]).maxMp += (equipments[(equipments[equipId]).suitId]).mpBonus;
        (this.heroes[charIndex]).attack += (equipments[(equipments[equipId]).suitId]).attackBonus;
        (this.heroes[charIndex]).defense += (equipments[(equipments[equipId]).suitId]).defenseBonus;
        (this.heroes[charIndex]).hit += (equipments[(equipments[equipId]).suitId]).hitBonus;
        (this.heroes[charIndex]).dodge += (equipments[(equipments[equipId]).suitId]).dodgeBonus;
        (this.heroes[charIndex]).speed += (equipments[(equipments[equipId]).suitId]).speedBonus;
        (this.heroes[charIndex]).crit += (equipments[(equipments[equipId]).suitId]).critBonus;
        // slot 4 records the completed suit
        (this.heroes[charIndex]).equipped[4] = (equipments[(equipments[equipId]).suitId]).id;
        showText(new StringBuffer().append("套装：<8cde20>").append((equipments[(equipments[equipId]).suitId]).name).append(" ^已凑齐").toString(), 0, true);
      }  
    // A slot 0 item whose martialType differs from the hero's switches the hero to that type. The
    // art in slot 2 is taken off, then an art of the new type with level 1 or more is equipped.
    // The loop keeps the last such art in the list.
    if ((equipments[equipId]).slot == 0 && (this.heroes[charIndex]).martialType != (equipments[equipId]).martialType) {
      System.out.println("fasdfasd ");
      (this.heroes[charIndex]).martialType = (equipments[equipId]).martialType;
      unequipMartialArt(roleId, 2);
      short artId = 0;
      int hasArt = 0;
      for (int i = 0; i < (this.heroes[charIndex]).martialArts.size(); i++) {
        MartialArt art = (MartialArt)(this.heroes[charIndex]).martialArts.elementAt(i);
        if ((this.heroes[charIndex]).martialType == art.requiredWeapon && art.level >= 1) {
          artId = art.id;
          hasArt = 1;
        } 
      } 
      if (hasArt != 0) {
        System.out.println(new StringBuffer().append("adsfasdfasd ").append(artId).toString());
        equipMartialArt(roleId, artId);
      } 
    } 
    return true;
  }

  private void unequipItem(int roleId, int slot, boolean showMsg) {
    int charIndex = findRoleIndex(roleId);
    if (this.heroes[charIndex].equipped[slot] == -1) {
      System.out.println("这个部位没有物品好卸下");
      return;
    } 
    // Emptying slot 0 from the menu (not a swap) needs an art of type 1, the type the refusal message
    // refers to. The hero then falls back to martialType 1.
    if (slot == 0 && showMsg) {
      int found = 0;
      for (int i = 0; i < (this.heroes[charIndex]).martialArts.size(); i++) {
        if (1 == ((MartialArt)(this.heroes[charIndex]).martialArts.elementAt(i)).requiredWeapon) {
          System.out.println("fasdfasd ");
          found = 1;
        } 
      } 
      if (found == 0) {
        showText("角色没有空手武功该装备不能被卸下", 0, true);
        return;
      } 
      (this.heroes[charIndex]).martialType = 1;
      unequipMartialArt(roleId, 2);
      short artId = 0;
      int hasArt = 0;
      for (int i = 0; i < (this.heroes[charIndex]).martialArts.size(); i++) {
        MartialArt art = (MartialArt)(this.heroes[charIndex]).martialArts.elementAt(i);
        if ((this.heroes[charIndex]).martialType == art.requiredWeapon) {
          System.out.println("fasdfasd ");
          if (art.level >= 1) {
            artId = art.id;
            hasArt = 1;
          } 
        } 
      } 
      if (hasArt != 0)
        equipMartialArt(roleId, artId); 
    } 
    (this.heroes[charIndex]).maxHp -= (equipments[this.heroes[charIndex].equipped[slot]]).hpBonus;
    (this.heroes[charIndex]).maxMp -= (equipments[this.heroes[charIndex].equipped[slot]]).mpBonus;
    (this.heroes[charIndex]).attack -= (equipments[this.heroes[charIndex].equipped[slot]]).attackBonus;
    (this.heroes[charIndex]).defense -= (equipments[this.heroes[charIndex].equipped[slot]]).defenseBonus;
    (this.heroes[charIndex]).hit -= (equipments[this.heroes[charIndex].equipped[slot]]).hitBonus;
    (this.heroes[charIndex]).dodge -= (equipments[this.heroes[charIndex].equipped[slot]]).dodgeBonus;
    (this.heroes[charIndex]).speed -= (equipments[this.heroes[charIndex].equipped[slot]]).speedBonus;
    (this.heroes[charIndex]).crit -= (equipments[this.heroes[charIndex].equipped[slot]]).critBonus;
    // Taking off any suit piece while slot 4 is set removes the whole suit bonus and clears slot
    // 4, so the bonus is never subtracted twice.
    if ((equipments[this.heroes[charIndex].equipped[slot]]).suitId != 0 && 
      this.heroes[charIndex].equipped[4] != -1) {
      (this.heroes[charIndex]).maxHp -= (equipments[this.heroes[charIndex].equipped[4]]).hpBonus;
      (this.heroes[charIndex]).maxMp -= (equipments[this.heroes[charIndex].equipped[4]]).mpBonus;
      (this.heroes[charIndex]).attack -= (equipments[this.heroes[charIndex].equipped[4]]).attackBonus;
      (this.heroes[charIndex]).defense -= (equipments[this.heroes[charIndex].equipped[4]]).defenseBonus;
      (this.heroes[charIndex]).hit -= (equipments[this.heroes[charIndex].equipped[4]]).hitBonus;
      (this.heroes[charIndex]).dodge -= (equipments[this.heroes[charIndex].equipped[4]]).dodgeBonus;
      (this.heroes[charIndex]).speed -= (equipments[this.heroes[charIndex].equipped[4]]).speedBonus;
      (this.heroes[charIndex]).crit -= (equipments[this.heroes[charIndex].equipped[4]]).critBonus;
      if (showMsg)
        showText(new StringBuffer().append("套装：<8cde20>").append((equipments[this.heroes[charIndex].equipped[4]]).name).append(" ^效果已取消").toString(), 0, true); 
      this.heroes[charIndex].equipped[4] = -1;
    } 
    bag.addEquipment(this.heroes[charIndex].equipped[slot], 1);
    this.heroes[charIndex].equipped[slot] = -1;
    // Max HP/MP may have dropped, so current values are clamped to the new maximums.
    if ((this.heroes[charIndex]).hp > (this.heroes[charIndex]).maxHp)
      (this.heroes[charIndex]).hp = (this.heroes[charIndex]).maxHp; 
    if ((this.heroes[charIndex]).mp > (this.heroes[charIndex]).maxMp)
      (this.heroes[charIndex]).mp = (this.heroes[charIndex]).maxMp; 
  }

  private boolean isSuitComplete(int roleId, int suitId) {
    int charIndex = findRoleIndex(roleId);
    // requiredParts holds equipment ids. The suit is complete only when every part sits in its own
    // slot, and any missing or different piece fails the check.
    for (int i = 0; i < (equipments[suitId]).requiredParts.length; i++) {
      if (this.heroes[charIndex].equipped[(equipments[(equipments[suitId]).requiredParts[i]]).slot] != 
        (equipments[suitId]).requiredParts[i])
        return false; 
    } 
    return true;
  }

  private String[] getEquipmentNames(int roleId) {
    int charIndex = -1;
    for (int i = 0; i < this.heroes.length; i++)
	  if (this.heroes[i].roleId == roleId)
	    charIndex = i; 
    if (charIndex == -1) {
	  System.out.println(new StringBuffer().append("队伍中没有:RoleID ").append(roleId).toString());
      return null;
    } 
    // Only the first equipSlotNames.length slots are listed, so slot 4's suit record never appears
    // here.
    String[] names = new String[this.equipSlotNames.length];
    for (int i = 0; i < names.length; i++) {
      if (this.heroes[charIndex].equipped[i] == -1) {
        names[i] = "未装备";
      } else {
        names[i] = (equipments[this.heroes[charIndex].equipped[i]]).name;
      } 
    } 
    return names;
  }

  private static String getItemDescription(int equipId) {
    // Valid ids are 0 to length - 1. Anything else, including -1 for an empty slot, returns an
    // empty string.
    if (equipId != -1 && equipId <= equipments.length - 1) {
      String desc = new StringBuffer().append("").append("需要等级:").append((equipments[equipId]).requiredLevel).toString();
      if ((equipments[equipId]).hpBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).hpBonus).append("生命").toString(); 
      if ((equipments[equipId]).mpBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).mpBonus).append("内力").toString(); 
      if ((equipments[equipId]).attackBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).attackBonus).append("攻击").toString(); 
      if ((equipments[equipId]).defenseBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).defenseBonus).append("防御").toString(); 
      if ((equipments[equipId]).hitBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).hitBonus).append("命中").toString(); 
      if ((equipments[equipId]).dodgeBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).dodgeBonus).append("闪避").toString(); 
      if ((equipments[equipId]).critBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).critBonus).append("暴击").toString(); 
      if ((equipments[equipId]).speedBonus != 0)
        desc = new StringBuffer().append(desc).append("\n+").append((equipments[equipId]).speedBonus).append("速度").toString(); 
      String text = new StringBuffer().append(desc).append("\n<0cf9ff>").append((equipments[equipId]).description).append("^").toString();
      // A non-zero suitId adds the suit's name, a line for each part and the set effect, all read
      // from the suit's own entry.
      if ((equipments[equipId]).suitId != 0) {
        String suitText = new StringBuffer().append(text).append("\n<ffff00>套装：").append((equipments[(equipments[equipId]).suitId]).name).toString();
        for (int i = 0; i < (equipments[(equipments[equipId]).suitId]).partDescriptions.length; i++)
          suitText = new StringBuffer().append(suitText).append("\n<B6B6B6>").append((equipments[(equipments[equipId]).suitId]).partDescriptions[i]).append("^").toString(); 
        text = new StringBuffer().append(suitText).append("\n<ffff00>套装效果：^").toString();
        text = new StringBuffer().append(text).append("\n").append((equipments[(equipments[equipId]).suitId]).setEffect).toString();
      } 
      return text;
    } 
    System.out.println("没有这个装备");
    return "";
  }

  private static String getQuestDescription(int questId) {
    String text = new StringBuffer().append("").append("<ffff00>").append((missions[questId]).title).append("^").toString();
    if ((missions[questId]).requirements != null) {
      if ((missions[questId]).type == 1) {
        text = new StringBuffer().append(text).append("\n<00aeff>需要物品:^").toString();
        // requirements holds pairs of (item id, count), so there are length / 2 entries. Example:
        // {7, 3, 9, 1} means three of item 7 and one of item 9.
        for (int i = 0; i < (missions[questId]).requirements.length / 2; i++)
          text = new StringBuffer().append(text).append("\n").append((items[(missions[questId]).requirements[i * 2]]).name).append(":")
			  .append(bag.getItemCount((missions[questId]).requirements[i * 2])).append("/").append((missions[questId]).requirements[i * 2 + 1]).toString(); 
      } else if ((missions[questId]).type == 2) {
        text = new StringBuffer().append(text).append("\n<00aeff>杀死怪物:^").toString();
        for (int i = 0; i < (missions[questId]).requirements.length / 2; i++) {
          int count = 0;
          // Kill counts come from the killProgress entry with this quest id. progress[i] matches
          // the i-th requirement pair, and the count shows 0 if no entry exists.
          for (int j = 0; j < killProgress.size(); j++) {
            if (((PartyMember)killProgress.elementAt(j)).id == questId)
              count = ((PartyMember)killProgress.elementAt(j)).progress[i]; 
          } 
          text = new StringBuffer().append(text).append("\n").append((fighterTemplates[(missions[questId]).requirements[i * 2]]).name).append(":").append(count)
			  .append("/").append((missions[questId]).requirements[i * 2 + 1]).toString();
        } 
      } 
    } 
    // The reward header appears only when all four kinds of reward are present. Each reward line
    // below is shown on its own.
    if ((missions[questId]).rewardGold != 0 && (missions[questId]).rewardExp != 0 && (missions[questId]).rewardItems != null && (missions[questId]).rewardEquips != null)
      text = new StringBuffer().append(text).append("\n<0cf9ff>任务奖励^").toString(); 
    if ((missions[questId]).rewardGold != 0)
      text = new StringBuffer().append(text).append("\n<ffff00>金钱:^").append((missions[questId]).rewardGold).toString(); 
    if ((missions[questId]).rewardExp != 0)
      text = new StringBuffer().append(text).append("\n<ffff00>经验:^").append((missions[questId]).rewardExp).toString(); 
    if ((missions[questId]).rewardItems != null) {
      text = new StringBuffer().append(text).append("\n<ffff00>奖励道具:^").toString();
      for (int i = 0; i < (missions[questId]).rewardItems.length / 2; i++)
        text = new StringBuffer().append(text).append("\n").append((items[(missions[questId]).rewardItems[i * 2]]).name).append("*")
			.append((missions[questId]).rewardItems[i * 2 + 1]).toString(); 
    } 
    if ((missions[questId]).rewardEquips != null) {
      text = new StringBuffer().append(text).append("\n<ffff00>奖励装备:^").toString();
      for (int i = 0; i < (missions[questId]).rewardEquips.length; i++)
        text = new StringBuffer().append(text).append("\n").append(Equip.prefixNames[(equipments[(missions[questId]).rewardEquips[i]]).category])
			.append((equipments[(missions[questId]).rewardEquips[i]]).name).append("^").toString(); 
    } 
    return text;
  }

  /**
   * Entries whose equipType is not among the hero's equipTypes are removed. The index is stepped
   * back after each removal so the element shifted into place is still checked.
   */
  private Vector getUsableItems(int roleId, int slot) {
    int charIndex = findRoleIndex(roleId);
    Vector list = bag.getEquipmentInSlot(slot);
    for (int i = 0; i < list.size(); i++) {
      int usable = 0;
      for (int k = 0; k < this.heroes[charIndex].equipTypes.length; k++) {
        if (this.heroes[charIndex].equipTypes[k] == (equipments[((PartyMember)list.elementAt(i)).id]).equipType)
          usable = 1; 
      } 
      if (usable == 0) {
        list.removeElementAt(i);
        i--;
      } 
    } 
    return list;
  }

  /**
   * Returns {hpChange, mpChange}. Percent values use integer division on the max. The result is
   * clamped so the stat never exceeds its max and never falls below 1. Example: maxHp 250 and
   * hpPercent 10 give 25, but with hp 240 this is cut to 10.
   */
  private int[] computeRegen(int roleId, int itemId) {
    int charIndex = findRoleIndex(roleId);
    int[] regen = new int[2];
    if ((items[itemId]).hpPoints != 0)
      regen[0] += (items[itemId]).hpPoints; 
    if ((items[itemId]).hpPercent != 0)
      regen[0] += (items[itemId]).hpPercent * (this.heroes[charIndex]).maxHp / 100; 
    if ((items[itemId]).mpPoints != 0)
      regen[1] += (items[itemId]).mpPoints; 
    if ((items[itemId]).mpPercent != 0)
      regen[1] += (items[itemId]).mpPercent * (this.heroes[charIndex]).maxMp / 100; 
    if ((this.heroes[charIndex]).hp + regen[0] > (this.heroes[charIndex]).maxHp)
      regen[0] = (this.heroes[charIndex]).maxHp - (this.heroes[charIndex]).hp; 
    if ((this.heroes[charIndex]).hp + regen[0] < 1)
      regen[0] = -(this.heroes[charIndex]).hp + 1; 
    if ((this.heroes[charIndex]).mp + regen[1] > (this.heroes[charIndex]).maxMp)
      regen[1] = (this.heroes[charIndex]).maxMp - (this.heroes[charIndex]).mp; 
    if ((this.heroes[charIndex]).mp + regen[1] < 1)
      regen[1] = -(this.heroes[charIndex]).mp + 1; 
    return regen;
  }

  /**
   * Each step refills HP and MP, resets exp to 0 and prices the next level with expForNextLevel(level +
   * 1). The level is capped at maxHeroLevel and stepped back if the increment passes it. A count of
   * 0 or less does nothing.
   */
  private void levelUp(int roleId, int count, boolean showMsg) {
    int charIndex = findRoleIndex(roleId);
    for (int step = 0; step < count; step++) {
      (this.heroes[charIndex]).level++;
      if ((this.heroes[charIndex]).level > maxHeroLevel) {
        (this.heroes[charIndex]).level--;
        System.out.println("已经达到最高等级");
        return;
      } 
      (this.heroes[charIndex]).maxHp += (levelGrowth[this.heroes[charIndex].growthId]).hpGrowth;
      (this.heroes[charIndex]).hp = (this.heroes[charIndex]).maxHp;
      (this.heroes[charIndex]).maxMp += (levelGrowth[this.heroes[charIndex].growthId]).mpGrowth;
      (this.heroes[charIndex]).mp = (this.heroes[charIndex]).maxMp;
      (this.heroes[charIndex]).attack += (levelGrowth[this.heroes[charIndex].growthId]).attackGrowth;
      (this.heroes[charIndex]).defense += (levelGrowth[this.heroes[charIndex].growthId]).defenseGrowth;
      (this.heroes[charIndex]).hit += (levelGrowth[this.heroes[charIndex].growthId]).hitGrowth;
      (this.heroes[charIndex]).dodge += (levelGrowth[this.heroes[charIndex].growthId]).dodgeGrowth;
      (this.heroes[charIndex]).crit += (levelGrowth[this.heroes[charIndex].growthId]).critGrowth;
      (this.heroes[charIndex]).speed += (levelGrowth[this.heroes[charIndex].growthId]).speedGrowth;
      (this.heroes[charIndex]).exp = 0;
      (this.heroes[charIndex]).nextLevelExp = expForNextLevel((this.heroes[charIndex]).level);
      if (showMsg)
        showText(new StringBuffer().append(this.heroes[charIndex].name).append("升至").append((this.heroes[charIndex]).level).toString(), 0, true); 
    } 
  }

  /**
   * Only raises the level: a target at or below the current level gives a count of 0 or less, and
   * levelUp then does nothing.
   */
  private void levelUpTo(int roleId, int level) {
    int charIndex = findRoleIndex(roleId);
    levelUp(roleId, level - (this.heroes[charIndex]).level, false);
  }

  /**
   * Surplus exp is carried into the next level by recursion, one call per level gained. Example:
   * nextLevelExp 100, exp 90, amount 30 gives exp 120. The hero levels up, exp resets to 0, and 20
   * is added back. At maxHeroLevel the amount is discarded.
   */
  public final void addExperience(int roleId, int amount) {
    int charIndex = findRoleIndex(roleId);
    if ((this.heroes[charIndex]).level == maxHeroLevel) {
      System.out.println("已经达到最高等级");
      return;
    } 
    (this.heroes[charIndex]).exp += amount;
    if ((this.heroes[charIndex]).exp >= (this.heroes[charIndex]).nextLevelExp) {
      int surplus = (this.heroes[charIndex]).exp - (this.heroes[charIndex]).nextLevelExp;
      levelUp(roleId, 1, true);
      addExperience(roleId, surplus);
    } 
  }

  /**
   * With front set, the quest goes to index 0 and gets priority 1. Otherwise it is appended.
   */
  private static void addQuest(int questId, boolean front) {
    PartyMember questEntry = new PartyMember();
    questEntry.id = questId;
    if (front) {
      questEntry.count = 1;
      if (activeQuests.size() != 0) {
        activeQuests.insertElementAt(questEntry, 0);
      } else {
        activeQuests.addElement(questEntry);
      } 
    } else {
      activeQuests.addElement(questEntry);
    } 
    // Kill quests get a progress entry holding one counter per requirement pair. canCompleteQuest
    // and getQuestDescription read it.
    if ((missions[questId]).type == 2) {
      PartyMember progressEntry = new PartyMember();
      progressEntry.id = questId;
      progressEntry.progress = new int[(missions[questId]).requirements.length / 2];
      killProgress.addElement(progressEntry);
    } 
  }

  /**
   * Exp goes to every role in party, the party list. A collect quest's requirement pairs are
   * taken from the bag, and the quest is then dropped from both activeQuests and killProgress.
   */
  private void giveQuestReward(int questId) {
    if ((missions[questId]).rewardGold != 0) {
      bag.money += (missions[questId]).rewardGold;
      showText(new StringBuffer().append("得到金钱：").append((missions[questId]).rewardGold).toString(), 0, true);
    } 
    if ((missions[questId]).rewardExp != 0) {
      showText(new StringBuffer().append("得到经验：").append((missions[questId]).rewardExp).toString(), 0, true);
      for (int i = 0; i < party.size(); i++)
        addExperience(((PartyMember)party.elementAt(i)).id, (missions[questId]).rewardExp); 
    } 
    if ((missions[questId]).rewardItems != null)
      for (int i = 0; i < (missions[questId]).rewardItems.length / 2; i++)
        grantItem((missions[questId]).rewardItems[i * 2], (missions[questId]).rewardItems[i * 2 + 1]);  
    if ((missions[questId]).rewardEquips != null)
      for (int i = 0; i < (missions[questId]).rewardEquips.length; i++)
        grantEquipment((missions[questId]).rewardEquips[i], 1);  
    if ((missions[questId]).requirements != null && (missions[questId]).type == 1)
      for (int i = 0; i < (missions[questId]).requirements.length / 2; i++)
        bag.removeItem((missions[questId]).requirements[i * 2], (missions[questId]).requirements[i * 2 + 1]);  
    if ((missions[questId]).type == 2)
      for (int i = 0; i < killProgress.size(); i++) {
        if (((PartyMember)killProgress.elementAt(i)).id == questId)
          killProgress.removeElementAt(i); 
      }  
    for (int i = 0; i < activeQuests.size(); i++) {
      if (((PartyMember)activeQuests.elementAt(i)).id == questId)
        activeQuests.removeElementAt(i); 
    } 
  }

  /**
   * The result is mirrored into the script variable ISMISSION: 1 if the quest can be completed, 0
   * otherwise. A quest with no requirements always counts as completable.
   */
  private static boolean canCompleteQuest(int questId) {
    int varIndex = findVariableIndex("ISMISSION");
    setVariableValue(varNames[varIndex], 0);
    if ((missions[questId]).requirements == null) {
      setVariableValue(varNames[varIndex], 1);
      return true;
    } 
    if ((missions[questId]).type == 1) {
      for (int i = 0; i < (missions[questId]).requirements.length / 2; i++) {
        if (bag.getItemCount((missions[questId]).requirements[i * 2]) < (missions[questId]).requirements[i * 2 + 1]) {
          setVariableValue(varNames[varIndex], 0);
          return false;
        } 
      } 
      setVariableValue(varNames[varIndex], 1);
      return true;
    } 
    if ((missions[questId]).type == 2) {
      PartyMember progressEntry = new PartyMember();
      for (int i = 0; i < killProgress.size(); i++) {
        if (((PartyMember)killProgress.elementAt(i)).id == questId)
          progressEntry = (PartyMember)killProgress.elementAt(i); 
      } 
      // Each kill counter must reach the count in the second half of its requirement pair.
      for (int i = 0; i < (missions[questId]).requirements.length / 2; i++) {
        if (progressEntry.progress[i] < (missions[questId]).requirements[i * 2 + 1]) {
          setVariableValue(varNames[varIndex], 0);
          return false;
        } 
      } 
      setVariableValue(varNames[varIndex], 1);
      return true;
    } 
    return false;
  }



    /**
     * A positive count adds the item and announces it. Zero or a negative count removes -count, so
     * grantItem(id, -3) removes three.
     */
    final void grantItem(int itemId, int count) {
        if(count > 0) {
            bag.addItem(itemId, count);
            showText("得到道具：" + items[itemId].name + "*" + count, 0, true);
            int i, quest;
            for(i = 0; i < activeQuests.size(); i++) {
                quest = ((PartyMember)activeQuests.elementAt(i)).id;
                if(missions[quest].requirements != null && missions[quest].type == 1 && canCompleteQuest(quest)) {
                    // Quest targets are stored as pairs with the item id first, hence length / 2.
                    // Only type-1 quests that canCompleteQuest accepts are checked.
                    for(int target = 0; target < missions[quest].requirements.length/2; target++) {
                        // The notice is shown once for every target pair that names this item, so
                        // a repeated id repeats the notice.
                        if(itemId == missions[quest].requirements[target * 2])
                            showText(missions[quest].title + "-任务物品已集齐", 0, true);
                    }
                }
            }
        } else {
            bag.removeItem(itemId, -count);
        }
    }

    /**
     * Non-positive counts remove -count without any message.
     */
    final void grantEquipment(int equipId, int count) {
        if(count > 0) {
            bag.addEquipment(equipId, count);
            // A category above zero prefixes the name from Equip.prefixNames. The "*count" suffix appears
            // only when count is not 1.
            if(equipments[equipId].category > 0)
                if(count == 1)
                    showText("得到装备：" + Equip.prefixNames[equipments[equipId].category] + equipments[equipId].name, 0, true);
                else
                    showText("得到装备：" + Equip.prefixNames[equipments[equipId].category] + equipments[equipId].name + "^*" + count, 0, true);
            else if(count == 1)
                showText("得到装备：" + equipments[equipId].name, 0, true);
            else
                showText("得到装备：" + equipments[equipId].name + "^*" + count, 0, true);
        } else {
            bag.removeEquipment(equipId, -count);
        }
    }

    static String describeSkill(int skillId) {
        String text = "<86f14b>" + skills[skillId].name + "^";
        if(skills[skillId].targetType == 0)
            text = text + "(单体)\n";
        else if(skills[skillId].targetType == 1)
            text = text + "(群体)\n";
        else if(skills[skillId].targetType == 2)
            text = text + "(自身)\n";
        text = text + "<0cf9ff>消耗内力:" + skills[skillId].mpCost + "^\n";
        // Kinds 3 and 4 get no damage or heal line. Kind 0 is physical, 1 is magical and 2 heals.
        // valueA is a flat amount and valueB a percentage, and each part is printed only when it
        // is non-zero.
        if(skills[skillId].kind != 4 && skills[skillId].kind != 3)
            if(skills[skillId].kind == 0) {
                if(skills[skillId].basePower != 0 && skills[skillId].scalePercent != 0)
                    text = text + "造成" + skills[skillId].basePower + "点伤害附加" + skills[skillId].scalePercent + "%物理攻击点伤害";
                else if(skills[skillId].basePower != 0)
                    text = text + "造成" + skills[skillId].basePower + "点物理伤害";
                else if(skills[skillId].scalePercent != 0)
                    text = text + "造成" + skills[skillId].scalePercent + "%物理攻击点伤害";
            } else if(skills[skillId].kind == 1) {
                if(skills[skillId].basePower != 0 && skills[skillId].scalePercent != 0)
                    text = text + "造成" + skills[skillId].basePower + "点伤害附加" + skills[skillId].scalePercent + "%法术攻击点伤害";
                else if(skills[skillId].basePower != 0)
                    text = text + "造成" + skills[skillId].basePower + "点法术伤害";
                else if(skills[skillId].scalePercent != 0)
                    text = text + "造成" + skills[skillId].scalePercent + "%法术攻击点伤害";
            } else if(skills[skillId].kind == 2)
                if(skills[skillId].basePower != 0 && skills[skillId].scalePercent != 0)
                    text = text + "回复" + skills[skillId].basePower + "点附加" + skills[skillId].scalePercent + "%法术攻击点生命值";
                else if(skills[skillId].basePower != 0)
                    text = text + "回复" + skills[skillId].basePower + "点生命值";
                else if(skills[skillId].scalePercent != 0)
                    text = text + "回复" + skills[skillId].scalePercent + "%法术攻击点生命值";
        // These extra lines depend on the skill's index, not its kind, so reordering the skills
        // array changes which text they get.
        if(skillId == 0 || skillId == 2)
            text = text + "回复" + skills[skillId].basePower + "+" + skills[skillId].scalePercent + "%点内力";
        else if(skillId == 3) {
            text = text + "增加自身" + skills[skillId].basePower + "+" + skills[skillId].scalePercent + "%点防御持续3回合";
        } else if(skillId == 4) {
            text = text + "下2回合内大幅度提高闪避";
        } else if(skillId == 5 || skillId == 6) {
            text = text + "下5回合内增加大量命中";
        } else if(skillId == 7) {
            text = text + "下3回合内增加" + skills[skillId].basePower + "%闪避";
        }
        return text;
    }

    /**
     * Passes the given parameters to the battle screen and switches to state 15.
     */
    private void startBattle(int enemyIndex, int expReward, int groupCount,
                               String startScript, String endScript, int aiType) {
        // The battle parameters must be in place before start(true) runs.
        battleScene.enemyTypeIndex = enemyIndex;
        battleScene.expGain = expReward;
        battleScene.enemyCount = groupCount;
        battleScene.startScript = startScript;
        battleScene.endScript = endScript;
        battleScene.aiMode = aiType;

        setState((byte) 15);
        setScriptState(1);
        battleScene.start(true);
    }

    /**
     * Stores the negated offsets, optionally moves the camera point onto the hero,
     * and switches to state 16 with that point as the camera target.
     */
    private void panCamera(int dx, int dy, int speed, boolean fromHero) {
        // dx and dy are stored negated, while speed is stored as given.
        slideX = -dx;
        slideY = -dy;
        slideSpeed = speed;

        // The point is placed on the hero before it becomes the camera target, so state 16 starts
        // from the hero's position.
        if (fromHero) {
            cameraPoint.x = hero.x;
            cameraPoint.y = hero.y;
        }

        cameraTarget = cameraPoint;

        setState((byte) 16);
        setScriptState(1);
    }

    /**
     * Advances all follower positions from the historical party-trail data.
     * Every 5th trail slot is used so followers lag behind the hero.
     */
    private void updateFollowers() {
        // Shift the trail of positions down one slot (drop oldest)
        for (int i = partyTrail.length - 1; i > 0; i--) {
            partyTrail[i][0] = partyTrail[i - 1][0];  // x
            partyTrail[i][1] = partyTrail[i - 1][1];  // y
            partyTrail[i][2] = partyTrail[i - 1][2];  // direction
        }

        // The hero's current position becomes the new head of the trail
        partyTrail[0][0] = hero.x;
        partyTrail[0][1] = hero.y;
        partyTrail[0][2] = hero.direction;

        // Follower i reads trail slot (i + 1) * 5, so with 11 slots only slots 5 and 10 are
        // reachable. A third follower would index slot 15 and go past the array.
        for (int i = 0; i < followers.size(); i++) {
            ((Actor) followers.elementAt(i)).x = partyTrail[(i + 1) * 5][0];
            ((Actor) followers.elementAt(i)).y = partyTrail[(i + 1) * 5][1];
            ((Actor) followers.elementAt(i)).direction = (byte) partyTrail[(i + 1) * 5][2];
            ((Actor) followers.elementAt(i)).moving = true;
        }
    }

    /**
     * Fills the party trail starting at the hero's position, each slot one
     * step further along the hero's facing direction.
     */
    private void buildTrail() {
        for (int i = 0; i < partyTrail.length; i++) {
            if (i == 0) {
                // Trail head is the hero's exact position
                partyTrail[i][0] = hero.x;
                partyTrail[i][1] = hero.y;
            } else {
                // Only the coordinate on the facing axis is set for slots after the head; the
                // other one keeps its stored value. For example, facing 1 with y = 100 and step 4
                // gives y = 104 in slot 1 and y = 140 in slot 10.
                switch (hero.direction) {
                    case 0:
                        partyTrail[i][1] = partyTrail[i - 1][1] - hero.speed;
                        break;
                    case 1:
                        partyTrail[i][1] = partyTrail[i - 1][1] + hero.speed;
                        break;
                    case 2:
                        partyTrail[i][0] = partyTrail[i - 1][0] + hero.speed;
                        break;
                    case 3:
                        partyTrail[i][0] = partyTrail[i - 1][0] - hero.speed;
                        break;
                    default:
                        break;
                }
            }

            // Record the hero's facing at this trail slot
            partyTrail[i][2] = hero.direction;
        }
    }

    private void grantStarterItems() {
        levelUp(0, 39, false);
        levelUp(1, 39, false);
        equipItem(0, 34);
        equipItem(0, 35);
        equipItem(0, 36);
        equipItem(0, 37);
        equipItem(1, 68);
        equipItem(1, 69);
        equipItem(1, 70);
        equipItem(1, 71);
        bag.addItem(3, 10);
        bag.addItem(8, 10);
        bag.addItem(12, 10);
        bag.addItem(16, 10);
    }

    private void refresh() {
        buildUnits();
    }

    /**
     * Slot labels live in record 1 of "YSCQ", and each slot's game data lives in its own "YSCQ" +
     * slot store.
     */
    private void loadNames() {
        try {
            RecordStore recordstore;
            // On a fresh store the defaults are written and the list is shown by writeSaveNames,
            // so this path returns early.
            if((recordstore = RecordStore.openRecordStore("YSCQ", true)).getNumRecords() <= 0) {
                // No names stored yet: write the defaults
                writeSaveNames();
                recordstore.closeRecordStore();
                return;
            }
            byte record[] = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            saveNames[0] = datainputstream.readUTF();
            saveNames[1] = datainputstream.readUTF();
            saveNames[2] = datainputstream.readUTF();
            datainputstream.close();
            recordstore.closeRecordStore();
            Gfx.freeMemory();
        }
        catch(Exception exception) { }
        btnSave.setItems(saveNames, saveNames.length, 128, false);
        // This centres the list box on a 240x320 screen.
        btnSave.setPosition((240 - btnSave.width)/2, (320 - btnSave.height)/2);
    }

    private static void writeSaveNames() {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeUTF(saveNames[0]);
            dataoutputstream.writeUTF(saveNames[1]);
            dataoutputstream.writeUTF(saveNames[2]);
            RecordStore recordstore = RecordStore.openRecordStore("YSCQ", true);
            byte data[] = bytearrayoutputstream.toByteArray();
            // Only record 1 is ever used. When the store is empty, addRecord creates it as the
            // store's first record.
            try {
                if(recordstore.getNumRecords() > 0) {
                    recordstore.setRecord(1, data, 0, data.length);
                } else {
                    recordstore.addRecord(data, 0, data.length);
                }
            } finally {
                recordstore.closeRecordStore();
            }
            bytearrayoutputstream.close();
            dataoutputstream.close();
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        // The list is rebuilt even when the write failed, so it always shows the in-memory names.
        btnSave.setItems(saveNames, saveNames.length, 128, false);
        btnSave.setPosition((240 - btnSave.width)/2, (320 - btnSave.height)/2);
    }

    /**
     * The store is opened with create set to true, so checking an empty slot leaves an empty
     * "YSCQ" + slot store behind. Any exception reports no save.
     */
    private static boolean hasSave(int slot) {
        boolean exists = false;
        try {
            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore("YSCQ" + slot, true)).getNumRecords() > 0)
                exists = true;
            else
                exists = false;
            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
        return exists;
    }

    /**
     * Field order here is the slot's record layout, so whatever reads it back must read the same
     * fields in the same order. The hero loop has no count prefix, so a reader must already know
     * heroes.length.
     */
    private void saveGame(int slot) {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeBoolean(flagDA);
            dataoutputstream.writeUTF(sceneScript);
            dataoutputstream.writeUTF(placeName);
            dataoutputstream.writeByte(heroIndex);
            dataoutputstream.writeInt(cameraX);
            dataoutputstream.writeInt(cameraY);
            dataoutputstream.writeInt(hero.x);
            dataoutputstream.writeInt(hero.y);
            dataoutputstream.writeByte(hero.direction);
            int count;
            // Each count is written before its elements so the reader knows how many follow.
            dataoutputstream.writeInt(count = flagValues.length);
            for(int j = 0; j < count; j++)
                dataoutputstream.writeInt(flagValues[j]);

            // Only ids are kept for this list; counts are saved only for quests, equipment, items
            // and materials.
            dataoutputstream.writeInt(count = party.size());
            for(int j = 0; j < count; j++)
                dataoutputstream.writeInt(((PartyMember)party.elementAt(j)).id);

            for(int h = 0; h < heroes.length; h++) {
                dataoutputstream.writeInt(heroes[h].level);
                dataoutputstream.writeInt(heroes[h].maxHp);
                dataoutputstream.writeInt(heroes[h].hp);
                dataoutputstream.writeInt(heroes[h].maxMp);
                dataoutputstream.writeInt(heroes[h].mp);
                dataoutputstream.writeInt(heroes[h].attack);
                dataoutputstream.writeInt(heroes[h].defense);
                dataoutputstream.writeInt(heroes[h].hit);
                dataoutputstream.writeInt(heroes[h].dodge);
                dataoutputstream.writeInt(heroes[h].mp);
                dataoutputstream.writeInt(heroes[h].speed);
                dataoutputstream.writeInt(heroes[h].crit);
                dataoutputstream.writeInt(heroes[h].exp);
                dataoutputstream.writeInt(heroes[h].nextLevelExp);
                dataoutputstream.writeInt(heroes[h].skillPoints);
                dataoutputstream.writeInt(heroes[h].unspent);
                // The equip, skill and learned arrays are written without a length, so their sizes
                // must be the same when read back. The martial-art list and each art's skill list carry
                // their own lengths.
                for(int j = 0; j < heroes[h].equipped.length; j++)
                    dataoutputstream.writeInt(heroes[h].equipped[j]);

                for(int j = 0; j < heroes[h].learnedSkills.length; j++)
                    dataoutputstream.writeInt(heroes[h].learnedSkills[j]);

                for(int j = 0; j < heroes[h].equippedArts.length; j++)
                    dataoutputstream.writeInt(heroes[h].equippedArts[j]);

                int artCount;
                dataoutputstream.writeInt(artCount = heroes[h].martialArts.size());
                for(int j = 0; j < artCount; j++) {
                    MartialArt art = (MartialArt)heroes[h].martialArts.elementAt(j);
                    dataoutputstream.writeInt(art.id);
                    dataoutputstream.writeInt(art.level);
                    dataoutputstream.writeInt(art.currentExp);
                    int slotCount = art.learnedSkills.length;
                    dataoutputstream.writeInt(slotCount);
                    for(int k = 0; k < slotCount; k++)
                        dataoutputstream.writeInt(art.learnedSkills[k]);

                }

            }

            dataoutputstream.writeInt(count = activeQuests.size());
            for(int j = 0; j < count; j++) {
                dataoutputstream.writeInt(((PartyMember)activeQuests.elementAt(j)).id);
                dataoutputstream.writeInt(((PartyMember)activeQuests.elementAt(j)).count);
            }

            dataoutputstream.writeInt(bag.money);
            dataoutputstream.writeInt(count = bag.items.size());
            for(int j = 0; j < count; j++) {
                dataoutputstream.writeInt(((PartyMember)bag.items.elementAt(j)).id);
                dataoutputstream.writeInt(((PartyMember)bag.items.elementAt(j)).count);
            }

            dataoutputstream.writeInt(count = bag.equipment.size());
            for(int j = 0; j < count; j++) {
                dataoutputstream.writeInt(((PartyMember)bag.equipment.elementAt(j)).id);
                dataoutputstream.writeInt(((PartyMember)bag.equipment.elementAt(j)).count);
            }

            dataoutputstream.writeInt(count = bag.questItems.size());
            for(int j = 0; j < count; j++) {
                dataoutputstream.writeInt(((PartyMember)bag.questItems.elementAt(j)).id);
                dataoutputstream.writeInt(((PartyMember)bag.questItems.elementAt(j)).count);
            }

            // Each kill-progress entry is written as id, array length, then that many ints.
            dataoutputstream.writeInt(killProgress.size());
            for(int j = 0; j < killProgress.size(); j++) {
                dataoutputstream.writeInt(((PartyMember)killProgress.elementAt(j)).id);
                dataoutputstream.writeInt(((PartyMember)killProgress.elementAt(j)).progress.length);
                for(int k = 0; k < ((PartyMember)killProgress.elementAt(j)).progress.length; k++)
                    dataoutputstream.writeInt(((PartyMember)killProgress.elementAt(j)).progress[k]);

            }

            RecordStore recordstore = RecordStore.openRecordStore("YSCQ" + slot, true);
            byte data[] = bytearrayoutputstream.toByteArray();
            try {
                if(recordstore.getNumRecords() > 0)
                    recordstore.setRecord(1, data, 0, data.length);
                else
                    recordstore.addRecord(data, 0, data.length);
            } finally {
                recordstore.closeRecordStore();
            }
            bytearrayoutputstream.close();
            dataoutputstream.close();
            // Only the in-memory label changes here, once the slot is written. writeSaveNames is
            // what stores labels in the "YSCQ" store.
            saveNames[slot] = placeName;
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }
	 private void loadGame(int slot){
		 // This is set before anything is read, so it stays true even when the store is empty or
		 // the load throws.
		 hasCheckpoint=true; 
		try {
				
			// Each save slot has its own record store, "YSCQ" plus the slot number. It is created
			// if missing, and an empty store means there is nothing to load.
			RecordStore r=RecordStore.openRecordStore("YSCQ"+slot,true);
			  if(r.getNumRecords()<=0){
				  System.out.println("没有进度可以读取!!");
		    	  r.closeRecordStore(); return;
		      }
			  scriptLines.removeAllElements();
			  Gfx.freeMemory();
		      // The whole save is record 1. Every read below must keep the exact order and types
		      // the save was written with, or all later fields shift.
		      byte b[]=r.getRecord(1);
		      ByteArrayInputStream bais=new ByteArrayInputStream(b);
		      DataInputStream dis=new DataInputStream(bais);
		      // flagDA
				{flagDA=dis.readBoolean();}
				
				// scene script, place name and hero image
				{sceneScript=dis.readUTF();
				placeName=dis.readUTF();
				heroIndex=dis.readByte();
				hero=new Actor(actorTemplates[heroIndex]);				
				hero.frame=0;
				cameraTarget=hero;
				}
				
				// camera and hero position
				{cameraX=dis.readInt();cameraY=dis.readInt();
				hero.x =dis.readInt();
				hero.y=dis.readInt();
				hero.direction=dis.readByte();
				                                          
				checkpointCameraX=(cameraX);
				checkpointCameraY=(cameraY);
				checkpointHeroX=(hero.x);
				checkpointHeroY=(hero.y);
				
				checkpointDirection=(hero.direction);
				}
				// flagValues
				{int count=dis.readInt();for(int i=0;i<count;i++){flagValues[i]=dis.readInt();}} 
				{int count=dis.readInt();party.removeAllElements();for(int i=0;i<count;i++){   
			    PartyMember t=new PartyMember();
					t.id= dis.readInt();
					party.addElement(t);}}
				
				    // There is no saved member count; the save must hold exactly heroes.length
				    // members in heroes order.
				    for(int i=0;i<heroes.length;i++){
				    	
						{heroes[i].level=dis.readInt();
						heroes[i].maxHp=dis.readInt();
						heroes[i].hp=dis.readInt();
						heroes[i].maxMp=dis.readInt();
						heroes[i].mp=dis.readInt();
						heroes[i].attack=dis.readInt();
						heroes[i].defense=dis.readInt();
						heroes[i].hit=dis.readInt();
						heroes[i].dodge=dis.readInt();
						heroes[i].mp=dis.readInt();
						
						heroes[i].speed=dis.readInt();
						heroes[i].crit=dis.readInt();
						heroes[i].exp=dis.readInt();
						heroes[i].nextLevelExp=dis.readInt();
						
						heroes[i].skillPoints=dis.readInt();
						heroes[i].unspent=dis.readInt();
						
						for(int j=0;j<heroes[i].equipped.length;j++){
							heroes[i].equipped[j]=dis.readInt();
						}
						
						
						// learnedCount and martialType are not saved: count the skills, take the weapon's kind
						heroes[i].learnedCount=0;
						for(int j=0;j<heroes[i].learnedSkills.length;j++){
							if((heroes[i].learnedSkills[j]=dis.readInt())!=-1)heroes[i].learnedCount++;
						}
						heroes[i].martialType=heroes[i].equipped[0]<0?1:equipments[heroes[i].equipped[0]].martialType;
						
						for(int j=0;j<heroes[i].equippedArts.length;j++){
							heroes[i].equippedArts[j]=dis.readInt();
						}
                  
						{int artCount=dis.readInt();heroes[i].martialArts.removeAllElements();
					    for(int j=0;j<artCount;j++){ 
						int artId,artLevel,artExp;int learned[];
					    {artId= dis.readInt();	artLevel=dis.readInt();	artExp=dis.readInt();
					    	learned=new int[dis.readInt()];for(int k=0;k<learned.length;k++){learned[k]=dis.readInt();
					    	}
					    }
					    	// rebuild the art from its template, then raise it to the saved level
					    	addMartialArt(i,artId);
					    	// The art starts at level 1, so raising it by artLevel-1 reaches the
					    	// saved level; a saved level 5 gives four level-ups. With silent true there
					    	// is no unequip and no message, and the saved experience below
					    	// replaces the 0 the level-ups leave.
					    	levelUpMartialArt(i,artId,artLevel-1,true);
					    	((MartialArt)heroes[i].martialArts.elementAt(j)).currentExp=artExp;
					    	// The saved skill count must not exceed the template's learnedSkills
					    	// length.
					    	for(int k=0;k<learned.length;k++){
					    		((MartialArt)heroes[i].martialArts.elementAt(j)).learnedSkills[k]=learned[k];
					    	}
					    }
					    
					   }
					}
				    }
				
				{int questCount=dis.readInt();activeQuests.removeAllElements();
				for(int i=0;i<questCount;i++){
					PartyMember quest=new PartyMember();	
					{quest.id=dis.readInt();quest.count=dis.readInt();}
					activeQuests.addElement(quest);
				}}				
				{bag.money=dis.readInt();
				int count=dis.readInt();bag.items.removeAllElements();for(int i=0;i<count;i++){  PartyMember t=new PartyMember();
					t.id= dis.readInt();t.count=dis.readInt();bag.items.addElement(t);}
				 count=dis.readInt();bag.equipment.removeAllElements();for(int i=0;i<count;i++){   PartyMember t=new PartyMember();
				t.id= dis.readInt();t.count=dis.readInt();
				 bag.equipment.addElement(t);}
				 count=dis.readInt();bag.questItems.removeAllElements();for(int i=0;i<count;i++){   PartyMember t=new PartyMember();
				t.id= dis.readInt();t.count=dis.readInt();
				 bag.questItems.addElement(t);}	
					
				}
			
				
				{int count=dis.readInt();killProgress.removeAllElements();
				for(int i=0;i<count;i++){PartyMember t=new PartyMember();
				t.id=dis.readInt();
				int progressCount=dis.readInt();
				t.progress=new int[progressCount];
				for(int j=0;j<progressCount;j++){
					t.progress[j]=dis.readInt();
				}
				 killProgress.addElement(t);}
				}
				
				
				
				startScript(sceneScript);
				dis.close();		    
			    r.closeRecordStore();	
				Gfx.freeMemory();
			    return;
			} catch (Exception e) {
				 return;
			}
			  

		}				
	 
	 /**
	  * Builds a level-1 art from template artTemplates[artId]. learnedSkills is copied element by
	  * element so later unlocks don't touch the template; skillUnlocks is shared with it.
	  */
	 private void addMartialArt(int roleId,int artId){

		    int charIndex=findRoleIndex(roleId);
		    MartialArt art=new MartialArt();
		    art.id=artTemplates[artId].id;
		    art.name=artTemplates[artId].name;
		    art.type=artTemplates[artId].type;
		    art.requiredWeapon=(artTemplates[artId].requiredWeapon);
		    art.description=artTemplates[artId].description;
		    art.skillUnlocks=artTemplates[artId].skillUnlocks;
		    art.learnedSkills=new int[artTemplates[artId].learnedSkills.length];
		    for(int j=0;j<art.learnedSkills.length;j++){
		    	art.learnedSkills[j]=artTemplates[artId].learnedSkills[j];
		    }
		    
		    art.level=1;
		    art.lifeBonus=(artTemplates[artId].lifeBonus);
		    art.manaBonus=(artTemplates[artId].manaBonus);
		    art.attackBonus=(artTemplates[artId].attackBonus);
		    art.defenseBonus=(artTemplates[artId].defenseBonus);
		    art.hitBonus=(artTemplates[artId].hitBonus);
		    art.dodgeBonus=(artTemplates[artId].dodgeBonus);
		    art.speedBonus=(artTemplates[artId].speedBonus);
		    art.critBonus=artTemplates[artId].critBonus;
		    art.currentExp=0;
		    // At level 1 this is 1*(1+10) = 11; later caps come from expForNextLevel.
		    art.expCap=art.level*(art.level+10);
			 
			 
			heroes[charIndex].martialArts.addElement(art);
			
			
		}
		
		/**
		 * Experience past the cap carries over through recursion. With cap 11 and 5 held, adding
		 * 20 gives 25, so the art levels up and the remaining 14 is added again against the new
		 * cap. Once the art is at maxArtLevel, further experience is not added.
		 */
		public final void addArtExperience(int roleId, int artId,int amount) { 
			
			int charIndex=findRoleIndex(roleId);
			
			for(int index=0;index<heroes[charIndex].martialArts.size();index++){
				
				if(((MartialArt)heroes[charIndex].martialArts.elementAt(index)).id!=artId ){
					continue;
				}else{	
					
					MartialArt art=(MartialArt)heroes[charIndex].martialArts.elementAt(index);
					
					if(art.level==maxArtLevel){
						System.out.println("该武功已经达到最高等级");
						return;
					}else{
					art.currentExp+=amount;
					if(art.currentExp>=art.expCap){
						int remain=art.currentExp-art.expCap;
						
						
						levelUpMartialArt(roleId,artId,1,false)	;
						addArtExperience(roleId,artId,remain);
						
					}
					break;
					}
				}
			}		
		}
		
		/**
		 * Raises art artId by count levels; each level adds the template bonuses once more. A template
		 * attack of 3 gives 12 at level 4.
		 */
		private void levelUpMartialArt(int roleId, int artId,int count,boolean silent) {


			int charIndex=findRoleIndex(roleId);
			 for(int k=0;k<heroes[charIndex].martialArts.size();k++){
				  if(((MartialArt)heroes[charIndex].martialArts.elementAt(k)).id!=artId){
					  continue;
				  }
				  else{
					  MartialArt art=(MartialArt)heroes[charIndex].martialArts.elementAt(k);
					  // an equipped art is taken off while its bonuses change and put back on afterwards
                        	boolean wasEquipped=false;
						  // equippedArts is indexed by type. Its bonuses are removed before they
						  // change so that unequipping later subtracts the same totals that were
						  // added.
						  if(art.id==heroes[charIndex].equippedArts[art.type]&&!silent){
						  unequipMartialArt(roleId,art.type);
						  wasEquipped=true;}
						  for(int step=0;step<count;step++){
						   art.level++;
						   art.lifeBonus+=(artTemplates[artId].lifeBonus);
						   art.manaBonus+=(artTemplates[artId].manaBonus);
						   art.attackBonus+=(artTemplates[artId].attackBonus);
						   art.defenseBonus+=(artTemplates[artId].defenseBonus);
						   art.hitBonus+=(artTemplates[artId].hitBonus);
						   art.dodgeBonus+=(artTemplates[artId].dodgeBonus);
						   
						   art.speedBonus+=(artTemplates[artId].speedBonus);
						   art.critBonus+=artTemplates[artId].critBonus;
						   art.currentExp=0;
						   art.expCap=expForNextLevel(art.level);
						   
						   // Each skillUnlocks row is {level, skillId}. On reaching that level the
						   // skill fills the first -1 slot; with no free slot it is not recorded.
						   for(int unlock=0;unlock<art.skillUnlocks.length;unlock++){
								if(art.skillUnlocks[unlock][0]==art.level){
									
									    for(int slot=0;slot<art.learnedSkills.length;slot++){
									    	if(art.learnedSkills[slot]==-1){
									    		art.learnedSkills[slot]=art.skillUnlocks[unlock][1];
									    		break;
									    	}
									    }
								}
								
						   }
						   
						  
						  }
					      
						  
						  if(!silent){
			      showText( heroes[charIndex].name+"的"+"<12e3fc>"+artTemplates[artId].name+"^："+"提升"+count+"级",0,true);}
						  
						  // Re-equipping applies the new, larger bonuses.
						  if(wasEquipped==true&&!silent){
							  equipMartialArt(roleId,art.id);return;
						  }
				  break;
				  }
			  
		  }}
		
		/**
		 * One name per skill tab, "未配备" for an empty slot; null when roleId is not in the heroes.
		 */
		private String [] getEquippedNames(int roleId){
			String []names;int charIndex=-1;
			for(int it=0;it<heroes.length;it++){
				if(heroes[it].roleId==roleId){
					charIndex=it;
				}
			}
			if(charIndex==-1){
				System.out.println("队伍中没有:RoleID "+roleId);
				return null;
			}else{
				 names=new String[skillTabNames.length];
		      for(int slot=0;slot<names.length;slot++){
			     if(heroes[charIndex].equippedArts[slot]==-1){
				  names[slot]=("未配备");
			    }else{
			     names[slot]=artTemplates[heroes[charIndex].equippedArts[slot]].name;
			}}
		}
			 return names;
		}
		
		private String[] getMartialArtNames(int roleId){
			int charIndex=findRoleIndex(roleId);
			
			
			String []names=new String[heroes[charIndex].martialArts.size()];
			 for(int index=0;index<names.length;index++){
				 
				  names[index]=((MartialArt) heroes[charIndex].martialArts.elementAt (index)).name;
			 }
			return names;
		}
		
		private static String describeMartialArt(MartialArt art){
		 String text="";

		 text+=("等级:"+art.level);
		 text+=("\n经验:"+art.currentExp+"/"+art.expCap);
		 if(art.lifeBonus!=0){text+=("\n+"+art.lifeBonus+"生命");}
		 if(art.manaBonus!=0){text+=("\n+"+art.manaBonus+"内力");}
		 if(art.attackBonus!=0){text+=("\n+"+art.attackBonus+"攻击");}
		 if(art.defenseBonus!=0){text+=("\n+"+art.defenseBonus+"防御");}
		 if(art.hitBonus!=0){text+=("\n+"+art.hitBonus+"命中");}
		 if(art.dodgeBonus!=0){text+=("\n+"+art.dodgeBonus+"闪避");}
		 if(art.critBonus!=0){text+=("\n+"+art.critBonus+"暴击");}

		 if(art.speedBonus!=0){text+=("\n+"+art.speedBonus+"速度");}
		text+=("\n<0cf9ff>"+art.description+"^");
		if(art.skillUnlocks!=null){
			text+=("\n<ffff00>武学列表^");
			for(int index=0;index<art.skillUnlocks.length;index++){
				// Learned skills are shown in white, the rest in grey; "<rrggbb>" starts a colour
				// and "^" ends it.
				String color="<B6B6B6>";
				for(int index2=0;index2<art.learnedSkills.length;index2++){
					if(art.skillUnlocks[index][1]==art.learnedSkills[index2]){		
						color="<ffffff>";break;
					}
				}
				text+=("\n"+color+skills[art.skillUnlocks[index][1]].name+"^");
			}
			
		}
		return text;}
		
		/**
		 * This only overwrites the slot id and adds bonuses to both maximum and current life and
		 * mana; a previous art in that slot must be unequipped first or its bonuses stay.
		 */
		private void equipMartialArt(int roleId,int artId){
			
			     int charIndex=findRoleIndex(roleId);
			for(int j=0;j<heroes[charIndex].martialArts.size();j++){
				if(((MartialArt)heroes[charIndex].martialArts.elementAt(j)).id==artId){
					MartialArt art=  (MartialArt)heroes[charIndex].martialArts.elementAt(j) ;
					heroes[charIndex].equippedArts[art.type]=artId;
					
					heroes[charIndex].maxHp+=art.lifeBonus;
					heroes[charIndex].hp+=art.lifeBonus;
					heroes[charIndex].maxMp+=art.manaBonus;
					heroes[charIndex].mp+=art.manaBonus;
					
					heroes[charIndex].attack+=art.attackBonus;
					heroes[charIndex].defense+=art.defenseBonus;
					heroes[charIndex].hit+=art.hitBonus;
					heroes[charIndex].dodge+=art.dodgeBonus;
					heroes[charIndex].crit+=art.critBonus;
					heroes[charIndex].speed+=art.speedBonus;
					
					
					for(int k=0;k<art.learnedSkills.length;k++){
						if(art.learnedSkills[k]!=-1){
						learnSkill(roleId,art.learnedSkills[k],false);
					}
					}
					break;
				}else{
					continue;
				}
			}
			
		}
		
		/**
		 * The given slot is emptied; a slot holding -1 is left unchanged. The bonuses subtracted must
		 * equal those added by equipMartialArt.
		 */
		private void unequipMartialArt(int roleId,int slot){
				int charIndex=findRoleIndex(roleId);
				if(heroes[charIndex].equippedArts[slot]==-1){return;}
			for(int j=0;j<heroes[charIndex].martialArts.size();j++){
				if(heroes[charIndex].equippedArts[slot]==(((MartialArt)heroes[charIndex].martialArts.elementAt(j)).id)){
					MartialArt art= (MartialArt)heroes[charIndex].martialArts.elementAt(j) ;
					heroes[charIndex].equippedArts[art.type]=-1;
					
					heroes[charIndex].maxHp-=art.lifeBonus;
					heroes[charIndex].hp-=art.lifeBonus;
					heroes[charIndex].maxMp-=art.manaBonus;
					heroes[charIndex].mp-=art.manaBonus;
					
					heroes[charIndex].attack-=art.attackBonus;
					heroes[charIndex].defense-=art.defenseBonus;
					heroes[charIndex].hit-=art.hitBonus;
					heroes[charIndex].dodge-=art.dodgeBonus;
					heroes[charIndex].crit-=art.critBonus;
					heroes[charIndex].speed-=art.speedBonus;
					
					
					for(int k=0;k<art.learnedSkills.length;k++){
						if(art.learnedSkills[k]!=-1){
						forgetSkill(roleId,art.learnedSkills[k],false);
						}
					}
					break;
				}else{
					continue;
				}
			}
		}
		
		/**
		 * Returns the member's arts whose type is slot, in list order; the elements are the same objects,
		 * not copies.
		 */
		private Vector getMartialArtsInSlot(int roleId,int slot ){
			
			int charIndex=findRoleIndex(roleId);
			
			Vector arts=new  Vector();
			for(int i=0;i<heroes[charIndex].martialArts.size();i++){
				
				MartialArt art=(MartialArt)heroes[charIndex].martialArts.elementAt(i);
				if(art.type==slot){
					
					arts.addElement(heroes[charIndex].martialArts.elementAt(i));
				}
			}
			
			return arts;
		}
}
