package unnamed;

import com.dobetter.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    Thread thread;
    /**
     * Target frame length in milliseconds; 50 ms caps the loop at about 20 frames per second.
     */
    static int frameDelay = 50;
    static boolean enabled = true;
    static boolean needsRedraw;

    /**
     * Font.getFont(0, 0, 8) is FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; fontHeight below is read
     * from it once when the canvas is built.
     */
    public static final Font font = Font.getFont(0, 0, 8);

    public static HeroTemplate[] spriteSheets;

    public static ActionButton[] actionButtons;

    public static Effect[] effects;

    public static Skill2[] skills;

    public static Equip[] equipments;

    public static EquipType[] items;

    public static Mission[] stages;

    public static Skill[] chances;

    public static MartialArt[] buffArray;

    public static byte state = -1;
    public static byte previousState = -1;

    public static byte currentMusic = 0;
    public static byte currentState = 0;

    Image bgImage;
    Image bgImage2;

    static ProgressBar helpScroll;
    static ProgressBar aboutScroll;

    static ProgressBar basePanel;

    static int globalCounter = 0;
    static boolean loaded = false;
    int lastKey2 = 0;
    Image[] frameImages;
    int frameCounter;
    public GameScreen gameScreen;
    String lastKey;

    public boolean dialogOpen = false;

    int frame = 0;
    Image backgroundImage;
    Image buffer2;
    Image selectImage;

    String[] mainMenuLabels = { "开始游戏", "读取进度", "游戏圈圈", "精品推荐", "游戏设定", "游戏帮助", "关于我们", "更多游戏", "退出游戏" };

    int mainMenuIndex = 0;
    DialogBox optionMenu;

    public static Image borderImage1;

    public static Image borderImage2;

    public static Image borderImage3;

    public static Image backgroundImage2;

    public static Image barImage;
    public static Image extraImage;
    public static Image iconItemImage;
    public static Image iconSkillImage;

    ProgressBar background;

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

    static Vector armorList = new Vector();

    static Vector activeQuests = new Vector();

    static Vector consumableList = new Vector();

    static int cameraX = 0;
    static int cameraY = 0;
    int cursorX;
    int cursorX2;
    int cursorY;
    Battle dialogBox;
    static byte heroIndex = 0;
    static boolean menuOpenFlag;
    static boolean movingRight;
    static boolean battleOpenFlag;
    static boolean movingUp;
    Actor hero;
    Vector followers = new Vector();

    int[][] partyStats = new int[11][3];
    CharacterStats[] heroes;

    static Vector inventory = new Vector();

    static int frameLimit = 50;

    static int maxLevel = 50;

    int[] slotIndices = { 0, 1, 2, 3 };

    static Inventory inventory2;

    Actor activeHero;
    Actor currentNpc;
    Sprite dialog;

    int dialogPos = 0;
    Actor nearbyActor;

    ProgressBar infoPanel;

    String hintText;

    Sprite actionPlayer;

    String actionName;
    boolean dialogOpen2;
    Sprite cursor;

    boolean autoAdvance = false;

    static String message;

    static String playerName;

    boolean overlayShown = false;

    boolean musicEnabled = false;

    int lineHeight = 8;

    int lineOffset = 0;
    boolean flashBars = false;

    ProgressBar skipPanel;

    Image introImage;

    int pageCount = 0;

    int pageNumber = 0;

    Vector logList = new Vector();

    ProgressBar dialogPanel;

    int goldAmount = 0;

    int expAmount = 0;

    int levelValue = 0;

    int popupY = 0;

    int killCount = 0;

    int dropCount = 0;

    int itemWidth = 20;

    int itemHeight = 20;

    int dialogHeight = 30;

    int dialogScroll = 0;

    String dialogTitle = "";

    String descText = "";

    boolean blackScreen = false;

    int dialogPadding = 20;

    int fontHeight = font.getHeight();

    int columnWidth = 30;

    int cellHeight = 30;

    int barWidth = 160;

    int barX = 40;

    int barY = 160;

    int alphaLevel = 255;

    boolean fullRedraw = false;
    int menuCursor = 0;
    int listCursor = 0;
    int menuSelection = 0;

    Image digitImage;
    Image barImage2;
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

    String[] equipActionsDetail = { "更换装备", "<B6B6B6>卸下装备^", "<B6B6B6>详细信息^", "返回" };

    String[] mainMenuLabels2 = {
        "储存记录", "读取记录", "设置", "帮助", "返回主菜单"
    };
    Image arrowImage;
    Image buttonImage2;
    Image scrollImage;
    DialogBox btnBack;
    DialogBox btnNext;
    DialogBox btnPrev;
    DialogBox btnEquip;
    DialogBox btnUnequip;
    DialogBox btnDetail;
    DialogBox btnUse;
    DialogBox btnDrop;
    DialogBox btnSelect;
    DialogBox btnCancel;
    DialogBox btnClose;
    ProgressBar bottomPanel;

    int bottomRow = 0;

    int bottomCol = 0;

    Vector bagItems;

    Vector bagSkills;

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
    int tabIndex = 0;
    DialogBox battleMenu;

    DialogBox btnCategory2;

    String[] itemNames;

    ProgressBar countBar;

    ProgressBar progressBar;

    int battleStep = 0;

    int listStart = 0;

    int baseIndex = 1;

    int[] gainHp;

    int[] gainMp;

    int selectedRow = 0;

    DialogBox choiceMenu;

    String choiceTarget;

    DialogBox btnYes;

    DialogBox actionMenu;

    int listWidth = 200;

    int tradeMode;

    int[] itemIds;

    int[] itemPrices;

    String[] pendingNames;

    ProgressBar moneyText;

    int battleRound = 0;

    int battleTurn = 0;

    int battleDamage = 0;

    int battleSpeed = 1;

    /**
     * The rows have different lengths, so index each row by its own length rather than a fixed
     * width.
     */
    static final int[][] skillGroups = {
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

    int mapX;
    int mapY;

    int mapWidth;

    int mapHeight;

    byte mapLayer;
    BattleScreen battleScene;
    boolean flagCR;

    boolean flagCS;
    boolean flagCT;
    int flashFrames;
    boolean animating;
    boolean isMuted;
    Overlay effect;
    boolean fadeDone = false;
    Image overlayImage;
    boolean flagDA = false;
    boolean flagDB = false;
    boolean aboutOpen = false;
    boolean exitConfirm = false;
    String lastError = null;
    static int frameCounter2 = 0;
    public int keyCode;
    public int keyRepeat = 0;
    static Vector scriptLines = new Vector();
    static int queueIndex;
    static String[] varNames;
    static int[] flagValues;

    Vector recordList = new Vector();
    String lastActorName;
    int lastActorTimer = 0;

    static int recordVersion = 1;
    static int recordCount = 0;
    static String baseTitle;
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

    public static boolean musicOn = false;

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
        // The loop runs until needsRedraw is set to true; then it falls through to
        // GameMidlet.quit(), so setting that flag shuts the application down rather than
        // requesting a repaint.
        while (!needsRedraw) {
            long startTime = System.currentTimeMillis();
            // Input is polled before the released key is cleared, so a key pressed and released
            // within one frame is still seen by this frame's input handling.
            handleKeyInput();

            // a key was released since the last frame: clear its state
            if (loaded) {
                loaded = false;
                Input.releaseKey(this.lastKey2);
                Input.reset();
                int keyType;
                // Groups 0 to 3 each clear one held-direction or menu flag. Any other group clears
                // none of them, but lastKey2 is still reset below.
                if ((keyType = Input.keyGroup(this.lastKey2)) == 0) {
                    menuOpenFlag = false;
                } else if (keyType == 1) {
                    movingRight = false;
                } else if (keyType == 2) {
                    battleOpenFlag = false;
                } else if (keyType == 3) {
                    movingUp = false;
                }

                // Resetting to 0 means a second release in the same frame only clears the most
                // recent key, because lastKey2 holds a single code.
                this.lastKey2 = 0;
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
}
