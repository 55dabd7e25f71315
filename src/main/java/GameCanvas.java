import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
/**
 * Full-screen Nokia canvas. Because it implements Runnable, an instance can be passed to a Thread
 * such as gameThread, so the work in run() happens off the event thread that delivers key and
 * paint callbacks. Fields that both threads touch are read and written without synchronization.
 */
public class GameCanvas extends FullCanvas implements Runnable {
   public boolean running;
   public int counter;
   public int hudSpacing;
   public int barOffsetX;
   public int barOffsetY;
   public int cursorRow;
   public int gaugeValue;
   public int cursorCol;
   public int itemCount;
   public int gridCols;
   public int frameCount;
   public int lastKeyCode;
   public int iconHeight;
   public int coins;
   public static int cameraX;
   public static int cameraY;
   public int labelPadX;
   public int actionCount;
   public int score;
   public int cursorWidth;
   public int cursorPadX;
   public int velocity;
   public int scrollWidth;
   public int scrollHeight;
   public int marginX;
   public int combo;
   public int tickCount;
   public Clock clock;
   /**
    * Only this class can reach the thread reference. The running flag is a plain field, not
    * volatile, so another thread is not guaranteed to see a change to it promptly.
    */
   private Thread gameThread;
   /**
    * Static fields belong to the class, not to a canvas. They are shared by every GameCanvas
    * instance and keep their values if a new canvas is created while the class stays loaded.
    */
   public static MidiPlayer midiPlayer;
   public static ResourceLoader mainLoader;
   public static ResourceLoader spriteLoader;
   public static ResourceLoader mapLoader;
   public ItemList itemList;
   /**
    * Static final fields with no initializer here must each be assigned exactly once in the static
    * initializer. Otherwise the class will not compile.
    */
   public static final Font font;
   public long lastSaveTime;
   /**
    * Like gameFont, this table is final, so the reference is fixed once the class is initialized.
    * Only its elements can change.
    */
   public static final int[][][] levelData;
   public int animFrame;
   public static int difficulty;
   public static int centerX;
   public static int clipWidth;
   public static int clipHeight;
   public static int lossRate;
   public static int pendingKeyCode;
   public static int displayWidth;
   public static int displayHeight;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX2;
   public static int centerY;
   public static int slotShade;
   public static int panelShade;
   public static int columnShade;
   public static int attackBonus;
   public static int defenseBonus;
   public static int[] unitX;
   public static int[] unitY;
   public static int[] activeUnits;
   public static int[] itemStock;
   public static int[] actionGauge;
   public int turnCount;
   public int enemyCount;
   public int allyCount;
   public int activeSlot;
   public int targetIndex;
   public int attackerIndex;
   public int damage;
   public int menuOffset;
   public static int[] itemCounts;
   public int[][] armRolePos;
   public int[][][] armorOffsets;
   public static int[] levelExp;
   public static int[] levelHp;
   public static int[] levelMp;
   public static int gold;
   public static int stage;
   public static int chapter;
   public static int saveSlot;
   public static int areaIndex;
   public int charIndex;
   public int menuItemCount;
   public int slotCount;
   public int scriptedBattleKind;
   public int scrollOffset;
   public int swingOffset;
   public int shopKind;
   public int shopLevel;
   public int enemyTier;
   public int dialogChoice;
   public int encounterSpread;
   public int groupNumber;
   public int enemyAttack;
   public int specialSkill;
   public int dropItem;
   public int specialMove;
   public int skillChance;
   public int healMode;
   public int healAmount;
   public int maxHeals;
   public int healCount;
   public int turnLimit;
   public int figureTurns;
   public int fixedExp;
   public int playTime;
   public int playTimeMinutes;
   public int prevTab;
   public int tabIndex;
   public int frameCounter;
   public int shakeOffset;
   public int bottomOffset;
   public int messageDuration;
   public int messageElapsed;
   public int lineIndex;
   public static int pageIndex;
   public int pageCount;
   public int textSpeed;
   public int[] baseAttack;
   public int[] baseDefense;
   public int[] baseSpeed;
   public int[] slotLevels;
   public int[] baseHp;
   public int[] baseMp;
   public int guardSlot;
   public int mode;
   public int loadTotal;
   public int effectFrame;
   public int selectedSkill;
   public int animFlags;
   public int windUpFrames;
   public int cursorX;
   public int cursorY;
   public int cursorDX;
   public int cursorDY;
   public int cursorBaseX;
   public int cursorBaseY;
   public int mapX;
   public int mapY;
   public int startFacing;
   public int activeCount;
   public int enemyActiveCount;
   public int selectedUnit;
   public int targetMember;
   public int[] enemyTemplates;
   public int[] livingActors;
   public int[] livingEnemies;
   public int[] enemyGauge;
   public boolean soundOn;
   public boolean specialHeal;
   public boolean swingBack;
   public static boolean burstPending;
   public boolean canSave;
   public boolean charmInactive;
   public boolean[] targetMarkers;
   public boolean textDone;
   public boolean needsRepaint;
   public boolean allUnits;
   public boolean areaAttack;
   public boolean enraged;
   public boolean manualScroll;
   public boolean dialogOpen;
   public boolean dimScreen;
   public boolean canUpdate;
   public static boolean scriptedBattle;
   public static boolean fullScreen;
   public boolean menuVisible;
   public boolean loading;
   public boolean showHud;
   public boolean[] canAct;
   public boolean keyLocked;
   public boolean selectionMade;
   public boolean confirmPending;
   public boolean exitRequested;
   public static boolean quitRequested;
   public static boolean[] storyFlags;
   public static boolean[] unlockedItems;
   public boolean menuOpen;
   public static boolean walking;
   public static boolean showSkillNames;
   public static boolean checkpointActive;
   public boolean scrollOpen;
   public boolean isDirty;
   public static boolean toggleFlag;
   public static boolean cutsceneMode;
   /**
    * Stored as a byte, so any state value must fit in -128..127.
    */
   public static byte gameState;
   public byte[] flagBuffer;
   public byte subState;
   public byte headerTag = 2;
   public int dialogState;
   public int menuState;
   public static int battlePhase;
   public byte facing;
   public byte moveStep;
   public byte talkState;
   public byte shopState;
   public int effectType;
   public static int lastKind;
   public static byte volume;
   public static byte[] setupRecord;
   public byte[] frameSequence;
   public byte[][] itemTable;
   public byte[][] priceTable;
   public byte[] setPieceCounts;
   public byte[] lastSkillIndex;
   public String savedSceneName;
   public String commandText;
   public String battleMsg;
   public String afterChoiceScript;
   public String sceneName;
   public String caption;
   public String titleText;
   public String[] armRoleNames;
   public String[] dialogLines;
   public String[] textPageLines;
   public String hintText;
   public String[] rewardLines;
   public String[] pauseMenuItems;
   public String[] levelUpLines;
   public static int flagTotal;
   public static int[] flagValues;
   public static String[] messageBoxLines;
   public static String[] talkLines;
   public int menuChoice;
   public int menuTop;
   public byte inputMode;
   public boolean inputActive;
   public boolean nameEntered;
   public boolean saveExists;
   public static final String[] helpLabels;
   public static final String[] optionLabels;
   public static String[] itemDescriptions;
   public static boolean freeItems;
   public String inputText;
   public static final String[] helpTexts;
   public static final String[] questTexts;
   public static final String[] systemMenuLabels;
   public static final String[] combatMenuLabels;
   public static String[] skillNames;
   public static final String[] onOffLabels;
   public static String[] helpPages;
   public static String[] archiveLabels;
   public static final String[] equipShopLabels;
   public static final String[] itemShopLabels;
   public static final String[] buyMenuOptions;
   public static final String[] tool2StopLabels;
   public static final String[] tool2StartLabels;
   public static String recordName;
   public Image gmIcon;
   public Image gmkIcon;
   public Image backgroundImage;
   public Image titleImage;
   public static Image cursorImage;
   public static Image panelImage;
   public Image[] cachedImages;
   public Image fontImage;
   public static Image numberImage;
   public static Image iconImage;
   public static Image windowImage;
   public static Image borderImage;
   public static Image hpBarImage;
   public static Image mpBarImage;
   public static Image expBarImage;
   public static Image shadowImage;
   public static Image effectImage;
   public static Image hitImage;
   public static Image missImage;
   public Image logoImage;
   public static Image splashImage;
   public static Image mapTileImage;
   public static Image portraitImage;
   public static Image enemyImage;
   public static Image bossImage;
   public static Image weaponImage;
   public static Image armorImage;
   public static Image itemImage;
   public static Image skillImage;
   public static Image[] unitFrames;
   public static Image[] enemyFrames;
   public static Image[] effectFrames;
   public static Image[] tileImages;
   public static int[] animFrames;
   public static Image[] iconImages;
   public static Image[] faceImages;
   public static byte loadedSet;
   public static int loadProgress;
   public static Image[] digitImages;
   public static int[] spriteX;
   public static int[] spriteY;
   public static int[] spriteWidth;
   public static int[] spriteHeight;
   public static int shakeX;
   public static int shakeY;
   public int shakeTime;
   public static byte mapId;
   /**
    * Map grids are short values, so each stored cell must fit in -32768..32767. Width, height and
    * layer count are bytes, which caps each of them at 127.
    */
   public static short[][] mapTiles;
   public static short[][] mapObjects;
   public static short[][] mapEvents;
   public int mapWidth;
   public int mapHeight;
   public int mapLayers;
   public int playerX;
   public int playerY;
   public int playerDir;
   public int stepCount;
   public int viewX;
   public int viewY;
   public int walkFrame;
   public boolean battleWon;
   public boolean inTown;
   public static boolean encounterEnabled;
   public static boolean eventRunning;
   public boolean mapLoaded;
   public static boolean fadeIn;
   public static boolean fadeOut;
   public static byte fadeStep;
   public static byte eventId;
   public static String[] eventTexts;
   public static Image[] npcImages;
   public int npcIndex;
   public int npcX;
   public int npcY;
   public int npcDir;
   public boolean npcTalking;
   public boolean npcVisible;
   public Image menuTabIcons;
   public Image statusBackground;
   public Image shopBackground;
   public Image battleBackground;
   public Image dialogBackground;
   public static byte soundId;
   public static int soundLoop;
   public byte soundState;
   public static int vibrateTime;
   public byte[] soundData;
   public static Image loadingImage;
   public static int loadStep;
   public byte loadPhase;
   public int textX;
   public int textY;
   public int textWidth;
   public int textHeight;
   public byte[][] textColors;
   public byte[][] textStyles;
   /**
    * Private static drawing state is shared by all instances. offscreenImage and offscreenGraphics
    * are kept as a pair, so replacing one without the other leaves drawing aimed at a different
    * image.
    */
   private static boolean tileCacheEnabled;
   private static boolean cacheDirty;
   private static Image backdropImage;
   private static Graphics cacheGraphics;
   private static int bufferWidth;
   private static int bufferHeight;
   private static int bufferX;
   private static int bufferY;
   private static int drawX;
   private static int drawY;
   private static int drawWidth;
   private static int drawHeight;
   private static int anchor;
   private static int transform;
   private static int srcX;
   private static int srcY;
   private static int color;
   public static int randomSeed;
   public static int[] colorTable;
   public static boolean colorMode;
   public int[] statHp;
   public int[] statMp;
   public int[] statAttack;
   public int[] statDefense;
   public static Unit hero;
   public static ItemList inventory;
   public static ItemList storage;
   public static Unit[] party;
   public static Unit[] enemies;
   public static int partySize;
   public int enemyTotal;
   public String nameInput;
   public String[] nameChars;
   public int[] nameIndex;
   public static boolean soundEnabled;
   public static boolean vibrationEnabled;
   public boolean autoBattle;
   public static boolean showDamage;
   public static boolean fastText;
   public static boolean firstRun;
   public int optionIndex;
   public boolean optionChanged;
   public int questIndex;
   public int questProgress;
   public boolean questDone;
   public static Image[] questIcons;
   public int rewardIndex;
   public static int rewardGold;
   public String rewardText;
   public int noticeTime;
   public String noticeText;
   public String leftSoftLabel;
   public String rightSoftLabel;
   public String centerLabel;
   public int blinkTimer;
   public boolean blinkOn;
   public int popupX;
   public int popupY;
   public int popupWidth;
   public int popupHeight;
   public int popupLines;
   public int popupScroll;
   public byte popupType;
   public int arrowFrame;
   public int arrowTimer;
   /**
    * One Random is shared by the whole class. java.util.Random is safe to call from several
    * threads, but interleaved calls change which numbers each caller gets.
    */
   public static Random random;
   public static String[] enemyNames;
   public static String[] itemNames;
   public static String[] weaponNames;
   public static String[] armorNames;
   public static String[] skillDescriptions;
   public static String[] npcNames;
   public static boolean dataLoaded;
   public boolean saving;
   public static int hour;
   public static int minute;
   public static int second;
   public static int dayCount;
   public static int stepTotal;
   public static int battleTotal;
   public int[] timerValues;
   public long[] timerStarts;
   public int timerIndex;
   public int timerCount;
   public static byte[][] enemyGroups;
   public int[][] dropTable;
   public static byte[] enemyTypes;
   public int[] effectPhases;
   public static int[] enemyExp;
   /**
    * Per-item data is spread across parallel arrays. The same index must mean the same item in
    * each of them, so any resize or reorder has to be applied to all of them together.
    */
   public static byte[] itemTypes;
   public static int[] itemPrices;
   public static int[] itemEffects;
   public static int buyCount;
   public byte sellCount;
   /**
    * Timestamps are held as long values, so they do not overflow the way an int count of
    * milliseconds would.
    */
   public long[] buffEndTimes;
   public long[] debuffEndTimes;
   public long[] cooldownEndTimes;
   public int[] skillLevels;
   public static int[] skillCosts;
   public static int[] skillPower;
   public static int[] skillRange;
   public static int[] skillTypes;
   public static int[] skillTargets;
   public static int[] skillCooldowns;
   public int[] equipWeapon;
   public int[] equipArmor;
   public static int[] armorDefense;
   public int listTop;
   public int listSize;
   public Image[] listIcons;
   public int listX;
   public int listY;
   public boolean listWrap;
   public int scrollBarY;
   public int scrollBarHeight;
   public boolean scrollBarVisible;
   public int tabX;
   public int tabY;
   public int tabWidth;
   public int tabHeight;
   public int tabCount;
   public boolean tabChanged;
   public int waitTime;
   public int waitCounter;
   public int waitTarget;
   public static int keyRepeat;
   private static ItemList shopStock;
   public static String appTitle;
   private static int keyState;
   public Menu soundMenu;
   public Menu pauseMenu;
   public Menu itemMenu;
   public Menu equipMenu;
   public Menu skillMenu;
   public Menu statusMenu;
   public Menu optionMenu;
   public Menu saveMenu;
   public Menu loadMenu;
   public Menu shopMenu;
   public Menu buyMenu;
   public Menu sellMenu;
   public Menu messageMenu;
   public Menu targetMenu;
   public Menu questMenu;
   public Menu helpMenu;
   public Menu restMenu;
   public Menu machineMenu;
   public Menu systemMenu;
   public Menu exitMenu;
   public Menu partyMenu;
   public Menu armorMenu;
   public Menu weaponMenu;
   public Menu useMenu;
   public Menu resultMenu;
   public Overlay overlay;
   private DeviceInfo deviceInfo;
   private String keyPartA;
   private String footerText;
   private String okText;
   private String cancelText;
   private String yesText;
   private String noText;
   private String backText;
   private String nextText;
   private String saveText;
   private String loadText;
   private String loadingText;
   public String errorText;
   private static String[] stringTable;
   private static byte[] data;
   /**
    * This read position starts at 0 for each instance, but the data array it indexes is static and
    * shared. Two canvases reading at the same time keep separate offsets over the same bytes.
    */
   private int decodedCount = 0;
   private int chunkSize;
   private long bufferLimit;
   private static long keyOffset;
   private static MIDlet midlet;
   /**
    * The key table has exactly 256 entries, so every index must be in 0..255. Anything outside
    * that range, including the negative codes a FullCanvas reports for soft keys, throws
    * ArrayIndexOutOfBoundsException unless it is mapped into range first. The field is final, so
    * the array object is never replaced; only its contents change.
    */
   private final byte[] buffer = new byte[256];
   private int hashCounter;
   private int flags;
   private int hashA;
   private int hashB;
   private int hashC;
   private int hashD;
   private int hashE;
   private long byteCount;
   private int bufferLength;
   private byte[] blockBuffer;
   private int[] schedule;
   private static int dataCursor;
   private static byte[] introText;
   /**
    * These are private, static and not final, so their values can be reassigned while the program
    * runs. Int literals assigned to the long fields are widened with their sign kept.
    */
   private static int checkInt0 = -1353543019;
   private static long checkLong1 = 1511576509;
   private static int checkInt2 = 19526;
   private static long checkLong3 = -353283240;
   private static int checkInt4 = -72193853;
   private static long checkLong5 = 791009589L;
   private static int checkInt6 = 3172580;
   private static long checkLong7 = 3172254;
   private static int checkInt8 = -563159570;
   private static long checkLong9 = 19548L;
   private static int checkInt10 = 1182017382;
   private static long checkLong11 = -188478153L;
   private static int checkInt12 = 1788025160;
   private static long checkLong13 = 1323104988L;
   private static int checkInt14 = 3172142;
   private static long checkLong15 = -126577053;
   private static int checkInt16 = 456141970;
   private static long checkLong17 = -270746416;
   private static int checkInt18 = -910664584;
   private static long checkLong19 = -556274882;

    public boolean started;
    public int cursor;
    public int cursorStep;
    public int cursorY2;
    public int fieldG;
    public int cursor4;
    public int lastKey2;
    public int cameraX2;
    public int cameraY2;
    private Thread thread;
    public static ResourceLoader loader;
    public static ResourceLoader resourceLoader;
    public ItemList effectSprites;
    public int maxSlots;
    public static int originX;
    public static int originY;
    public static int frameInterval;
    public int selectedIndex;
    public static int textPageScrollY;
    public int[] questIds;
    public int scrollOffsetY;
    public int scrollOffsetX;
    public int animTick2;
    public int[] waveOffsets;
    public int stepsWalked;
    public int stepSize;
    public boolean specialMoveAfterTalk;
    public boolean leavingCredits;
    public boolean musicMuted;
    public boolean encountersOn;
    public static boolean isTitleScreen;
    public static boolean[] effectActive;
    public byte[] equipSlots;
    public byte difficulty3;
    public byte questCount;
    public byte skillCount;
    public byte pageSize;
    public byte savedState;
    public byte currentRole;
    public byte[][] skillGrantCounts;
    public byte[][] roleSkills;
    public String statusText;
    public String[] menuLabels;
    public String pendingText2;
    public boolean bought1;
    public boolean bought2;
    public boolean hintOn;
    public static String currentMusic;
    public Image uiImage;
    public static Image missionImage;
    public static Image biaoImage;
    public static Image adImage;
    public static Image backImage;
    public static Image panelBackgroundImage;
    public static Image menuRectImage;
    public static Image[] darkImages;
    public int nextUnitId;
    public int focusIndex;
    public static short[][] sprTable;
    public static short[][] armTable;
    public static short[][] skillTable;
    public static byte sprCols;
    public static byte armCols;
    public static byte skillCols;
    public int titleFrame;
    public int titleIntroEnd;
    public int scrollFoldMax;
    public int scrollFold;
    public Image font2Image;
    public Image mmImage;
    public Image zhou1Image;
    public Image zhou2Image;
    public static int battleMode;
    public byte borderSize2;
    public static int[] frameBuffer;
    public static boolean busy;
    public boolean battleTicking;
    public static int animTick;
    public String currentPackName;
    public boolean hasSaveData;
    public static String[] sprNames;
    public static String[] sprDescs;
    public static String[] skillDescs;
    public boolean saveEnabled;
    public int[] slotCharges;
    public long[] slotTimestamps;
    public int cash;
    public int currentSlot;
    public int[][] heroTrail;
    public static byte[] usableItemIds;
    public static int[] unequippedCounts;
    public static byte[] shopItemIds;
    public byte kindColumn;
    public byte ownerColumn;
    public long[] roleExp;
    public long[] levelStartExp;
    public long[] roleNextExp;
    public int[] roleLevel;
    public static int[] unitMp;
    public static int[] maxMp;
    public int[] attackPower;
    public int[] defensePower;
    public int timeLimit;
    public int timeElapsed;
    public boolean timerShown;
    private static ItemList scriptRecords;
    private String keyPartB;
    private String imei;
    private String imsi;
    private String deviceModel;
    private String deviceVendor;
    private String deviceRevision;
    private String deviceId;
    private String deviceLocale;
    private String channelCodeA;
    private String channelCodeB;
    private String channelCodeC;
    private int checkState;
    private int checkCounter;

    /**
     * Order matters here. The layout fields are set first, then the SETUP record is loaded, the
     * thread is started, the device info is read, and the data files are loaded last.
     */
    public GameCanvas() {// 初始化 构造方法
        cursor = 32;
        cursorStep = 32;
        hudSpacing = 45;
        barOffsetX = 28;
        barOffsetY = 73;
        cursorY2 = 28;
        fieldG = 101;
        cursor4 = 288;
        itemCount = 40;
        gridCols = 12;
        frameCount = 101;
        lastKey2 = 308;
        iconHeight = 40;
        coins = 12;
        cameraX2 = 101;
        cameraY2 = 288;
        labelPadX = 16;
        actionCount = 32;
        score = 124;
        cursorWidth = 288;
        cursorPadX = 16;
        velocity = 32;
        scrollWidth = 115;
        scrollHeight = 300;
        marginX = 10;
        combo = 10;
        effectSprites = new ItemList(20);
        maxSlots = 2;
        selectedIndex = -1;
        textPageScrollY = 0;
        menuOffset = 60;
        questIds = new int[50];

        // Each pair is shifted by offsetX and offsetX2 further down. The values written here are
        // relative to the layout origin, not absolute screen positions.
        armRolePos = new int[][]{{98, 42}, {92, 46}, {99, 45}};
        // One group of five x/y offsets per entry. There are three groups, the same count as
        // armRolePos rows.
        armorOffsets = new int[][][]{{{25, 10}, {-10, 36}, {36, 64}, {-10, 91}, {25, 124}},
                {{31, 0}, {-2, 26}, {41, 60}, {-2, 77}, {31, 116}},
                {{24, 7}, {-11, 27}, {35, 60}, {-11, 78}, {24, 114}}};

        targetIndex = -1;
        scrollOffsetY = -24;
        scrollOffsetX = 0;
        animTick2 = 0;
        pageIndex = 0;

        baseAttack = new int[3];
        baseDefense = new int[3];
        baseSpeed = new int[3];
        slotLevels = new int[3];

        effectPhases = new int[12];
        waveOffsets = new int[12];

        activeCount = -1;
        stepsWalked = 0;
        stepSize = 1;
        enemyActiveCount = -1;
        targetMember = -1;
        selectedUnit = -1;
        guardSlot = -1;
        specialMoveAfterTalk = false;
        swingBack = true;
        burstPending = false;
        canSave = true;
        charmInactive = true;
        targetMarkers = new boolean[3];
        canUpdate = true;
        allUnits = false;
        areaAttack = false;
        enraged = false;
        manualScroll = false;
        leavingCredits = false;
        encountersOn = false;
        battleWon = true;
        autoBattle = false;

        // Five slots. A value of -1 marks an empty slot.
        equipSlots = new byte[]{-1, -1, -1, -1, -1};
        difficulty3 = 0;
        questCount = 0;
        skillCount = 20;
        pageSize = 5;
        currentRole = 0;
        frameSequence = new byte[]{0, 1, 0, 2};
        // One row per role, with slotCapacity entries. slotCapacity must be assigned before this
        // line, or the rows are sized 0.
        skillGrantCounts = new byte[3][skillCount];
        roleSkills = new byte[3][20];

        setPieceCounts = new byte[3];
        lastSkillIndex = new byte[3];

        statusText = "";
        armRoleNames = new String[5];

        pendingText2 = "";
        bought1 = false;
        bought2 = false;
        hintOn = false;

        inputText = "";
        cachedImages = new Image[5];

        nextUnitId = 0;
        focusIndex = 0;

        titleIntroEnd = 86;

        scrollFoldMax = 2;
        // The countdown starts full and is reset from turnLeftMax.
        scrollFold = scrollFoldMax;
        scrollOpen = false;
        isDirty = false;
        borderSize2 = 2;

        errorText = null;
        currentPackName = new String(" ");
        saveEnabled = true;

        slotCharges = new int[3];
        slotTimestamps = new long[3];
        cash = 500;
        currentSlot = 0;

        heroTrail = new int[16][3];
        kindColumn = 1;
        ownerColumn = 2;
        roleExp = new long[3];
        levelStartExp = new long[3];
        roleNextExp = new long[3];
        roleLevel = new int[3];
        attackPower = new int[3];
        defensePower = new int[3];

        channelCodeA = "102";
        channelCodeB = "001";
        channelCodeC = "Z600";

        screenWidth = 240;
        displayWidth = 240;
        screenHeight = 320;
        displayHeight = 320;
        // Left offset that centres a 128-wide area. Example: (240 - 128) >> 1 = 56.
        centerX2 = (screenWidth - 128) >> 1;
        // Top offset that centres a 128-high area. Example: (320 - 128) >> 1 = 96.
        centerY = (screenHeight - 128) >> 1;
        originX = 32;
        originY = 56;
        clipWidth = 176;
        clipHeight = 208;

        // Runs once per construction. A second pass would shift the coordinates again.
        for (int i = 0; i < armRolePos.length; i++) {
            armRolePos[i][0] += originX;
            armRolePos[i][1] += originY;
        }
        // Buffer for a quarter of the screen height. Example: 240 * (320 >> 2) = 19200 ints.
        frameBuffer = new int[screenWidth * (screenHeight >> 2)];

        // 读取设置记录，没有时写入默认值
        RecordStore rs = null;
        try {
            // Record 1 of SETUP holds the settings bytes. Index 0 is the music switch that the
            // other methods read. When the store is empty, a default record is written so that
            // later setRecord(1, ...) calls have a record to overwrite.
            rs = RecordStore.openRecordStore("SETUP", true);
            if (rs.getNumRecords() > 0) {
                setupRecord = rs.getRecord(1);
            } else {
                setupRecord[1] = 1;
                setupRecord[0] = 1;
                rs.addRecord(setupRecord, 0, setupRecord.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            Painter.logError(e);
            try { rs.closeRecordStore(); } catch (Exception x) {}
        }

        frameInterval = 100;

        // The thread starts before loadAllData runs below. run() can therefore observe the state
        // before gameState is set to 100.
        thread = new Thread(this);
        thread.start();

        lastSaveTime = (GameCanvas.nowMillis());

        // Text shown for a paid purchase. The overlay wraps it to the screen width minus 10.
        String s = "      购买此项，需支付信息费1元，需发送1条短信，1元/条（不含通信费），购买后请注意存档。";
        overlay = new Overlay(s, (screenWidth - 10), 4);
        // Device info has to be read before sendVerifyCode, because the command string is built
        // from these fields.
        initDeviceInfo();
        sendVerifyCode(1, "01", "01");
        loadAllData();
    }

    /**
     * Reads identifiers from DeviceInfo. imei and imsi stay null when getIds returns null.
     */
    private void initDeviceInfo() {
        deviceInfo = new DeviceInfo(Midlet.instance);
        String[] infos = deviceInfo.getIds();
        if (infos != null) {
            imei = infos[0];
            imsi = infos[1];
        }
        deviceModel = deviceInfo.getModel();
        deviceVendor = deviceInfo.getVendor();
        deviceRevision = deviceInfo.getRevision();
        deviceId = deviceInfo.getDeviceId();
        deviceLocale = deviceInfo.getLocale();
    }

    /**
     * Builds the send text (keyPartA) and the destination (keyPartB) for the given index. Both are
     * cleared first, so an early return leaves them null. The order of the space-separated fields
     * in keyPartA is fixed by this concatenation.
     */
    private void sendVerifyCode(int index, String cmdId, String msgId) {
        // 校验不通过时不生成指令
        if (checkLong19 != hashString(stringTable[19]) - keyOffset) {
            return;
        }
        keyPartA = null;
        keyPartB = null;
        String[] sendParts = deviceInfo.getSendInfo(index);
        // No send information is available for this index, so both parts stay null.
        if (sendParts == null) return;
        keyPartB = sendParts[1];
        keyPartA = sendParts[0] + " " + channelCodeA + " " + channelCodeB + " " + channelCodeC + " " + deviceVendor + " " + deviceRevision + " " + deviceId + " " + deviceModel + " " + deviceLocale + " " + cmdId + " " + msgId + " " + channelCodeC;
        System.out.println("sendCode = " + keyPartA);
        System.out.println("sendDest = " + keyPartB);
    }

    public void showNotify() {
    }

    /**
     * Restores the state that hideNotify saved. Music is restarted only when the setting in
     * setupRecord[0] is on. When battleMode is -1, the "/ft.mid" track is used and rendering is
     * re-enabled.
     */
    public void resumeGame() {//恢复主界面运行
        gameState = savedState;
        if (battleMode != -1) {
            if (setupRecord[0] != 0) {
                midiPlayer = new MidiPlayer(currentMusic, -1);
                midiPlayer.play();
            }
        } else {
            battleTicking = true;
            if (setupRecord[0] != 0) {
                midiPlayer = new MidiPlayer("/ft.mid", -1);
                midiPlayer.play();
            }
        }
        try {
            // A short pause before updates resume.
            Thread.sleep(50);
        } catch (Exception e
                ) {
        }
        canUpdate = true;
    }

    /**
     * Called when the canvas is hidden. It saves gameState, stops the music and parks the state at
     * 105 until resumeGame runs.
     */
    public void hideNotify() {
        // 计数为1时跳过这一次
        if (dataCursor == 1) {
            dataCursor++;
            return;
        }
        canUpdate = false;
        savedState = gameState;
        // Stops the player only when music is switched on and the title has already created it.
        if (setupRecord[0] != 0 && midiPlayer != null) {
            midiPlayer.stop();
            midiPlayer.close();
            midiPlayer = null;
        }
        if (battleMode == -1) {
            battleTicking = false;
        }

        gameState = 105;
    }

    /**
     * Switches the music and stores the choice in setupRecord[0] (1 is on, 0 is off). Any existing
     * player is closed before a new one is created, so two players never overlap.
     */
    public void setMusicEnabled(boolean enabled) {
        if (enabled) {
            if (midiPlayer != null) {
                midiPlayer.close();
                midiPlayer = null;
            }
            midiPlayer = new MidiPlayer(currentMusic, -1);
            musicMuted = false;
            setupRecord[0] = 1;
            midiPlayer.play();
        } else {
            setupRecord[0] = 0;
            if (midiPlayer != null) {
                midiPlayer.close();
                midiPlayer = null;
            }
        }
        // Writes the change to the store right away, so the setting survives a restart.
        saveSetup();
    }

    /**
     * Overwrites record 1. The constructor makes sure this record exists. Failures are ignored, so
     * the change is then kept only in memory.
     */
    private void saveSetup() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SETUP", true);
            rs.setRecord(1, setupRecord, 0, setupRecord.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            try { rs.closeRecordStore(); } catch (Exception x) {}
        }
    }

    /*******************************************************
     * 载入所有图片资源以及数据文件
     **********************************************************/
    public void loadAllData() {
        loader = new ResourceLoader("/ma.pak");
        uiImage = loader.loadImage("/qq.png");
        DataInputStream in = null;
        ByteArrayInputStream bin = null;
        int count = 0;
        try {
            bin = new ByteArrayInputStream(loader.loadBytes("/arm.tbd"));
            in = new DataInputStream(bin);
            count = in.readInt();
            System.out.println("armNum = " + count);
            // The column count comes from armCols. Column 0 is read before the name, and columns 1
            // onward after it.
            armTable = new short[count][armCols];
            itemNames = new String[count];
            itemDescriptions = new String[count];
            itemCounts = new int[count];
            unequippedCounts = new int[count];
            usableItemIds = new byte[count];
            shopItemIds = new byte[count];
            itemPrices = new int[count];
            for (int g = 0; g < count; g++) {
                armTable[g][0] = in.readShort();
                itemNames[g] = in.readUTF();
                for (int f = 1; f < armCols; f++) {
                    armTable[g][f] = in.readShort();
                }
                itemDescriptions[g] = in.readUTF();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (bin != null) {
                    bin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            bin = new ByteArrayInputStream(loader.loadBytes("/spr.tbd"));
            in = new DataInputStream(bin);
            count = in.readInt();
            sprTable = new short[count][sprCols];
            sprNames = new String[count];
            sprDescs = new String[count];
            for (int g = 0; g < count; g++) {
                sprTable[g][0] = in.readShort();
                sprNames[g] = in.readUTF();
                for (int f = 1; f < sprCols; f++) {
                    sprTable[g][f] = in.readShort();
                }
                sprDescs[g] = in.readUTF();

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (bin != null) {
                    bin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            bin = new ByteArrayInputStream(loader.loadBytes("/skill.tbd"));
            in = new DataInputStream(bin);
            count = in.readInt();
            // Skill rows use skillCols as their column count.
            skillTable = new short[count][skillCols];
            skillNames = new String[count];
            skillDescs = new String[count];
            for (int g = 0; g < count; g++) {
                skillTable[g][0] = in.readShort();
                skillNames[g] = in.readUTF();
                for (int f = 1; f < skillCols; f++) {
                    skillTable[g][f] = in.readShort();
                }
                skillDescs[g] = in.readUTF();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (bin != null) {
                    bin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.repaint();
        // The second pack is opened here. enterStage later loads its images from it.
        resourceLoader = new ResourceLoader("/co.pak");

        animTick = 0;
        gameState = 100;//流程指针，转入的下一个界面
    }

    /**
     * Loads the menu images and sets the title state to 110. Each image is fetched only while its
     * field is null, so calling this again reuses the loaded images. hasSaveData is true when any
     * of the three save slots exists.
     */
    public void loadSceneImages() {
        uiImage = null;
        isTitleScreen = false;
        loader = new ResourceLoader("/ma.pak");
        if (backgroundImage == null) {
            backgroundImage = loader.loadImage("/me.png");
        }
        if (fontImage == null) {
            fontImage = loader.loadImage("/font.png");
        }
        if (font2Image == null) {
            font2Image = loader.loadImage("/font2.png");
        }
        if (mmImage == null) {
            mmImage = loader.loadImage("/mm.png");
        }
        if (zhou1Image == null) {
            zhou1Image = loader.loadImage("/zhou1.png");
        }
        if (zhou2Image == null) {
            zhou2Image = loader.loadImage("/zhou2.png");
        }
        if (adImage == null) {
            adImage = loader.loadImage("/ad.png");
        }
        if (backImage == null) {
            backImage = loader.loadImage("/back.png");
        }

        if (darkImages[0] == null) {
            darkImages[0] = GameCanvas.loadImageFile("/dark.png");
        }
        if (darkImages[1] == null) {
            darkImages[1] = GameCanvas.loadImageFile("/dark2.png");
        }
        if (panelBackgroundImage == null) {
            panelBackgroundImage = GameCanvas.loadImageFile("/pmbg.png");
        }
        if (menuRectImage == null) {
            menuRectImage = GameCanvas.loadImageFile("/menurect.png");
        }
        titleFrame = 0;
        if (this.hasSave(0) == false && this.hasSave(1) == false && this.hasSave(2) == false) {
            this.hasSaveData = false;
        } else {
            this.hasSaveData = true;
        }
        leavingCredits = false;
        tabIndex = 0;
        gameState = 110;
        // The previous player is closed before "/main.mid" starts. currentMusic is updated so that
        // a resume or unmute replays this track.
        if (midiPlayer != null) {
            midiPlayer.close();
            midiPlayer = null;
        }
        midiPlayer = new MidiPlayer("/main.mid", -1);
        midiPlayer.play();
        currentMusic = "/main.mid";
    }

    public void resetConfig() {
        setFlag("screen", 1);
        setFlag("jixing", 0);
    }

    /**
     * gameState is held at -1 while busy is true. The menu images are released and System.gc() is
     * called to free memory before the stage images are loaded. resume goes straight to initGame.
     * Otherwise a new stage intro opens at state 17.
     */
    public void enterStage(boolean resume, int stage) {
        busy = true;
        leavingCredits = false;
        gameState = -1;
        backgroundImage = null;

        fontImage = null;
        font2Image = null;
        mmImage = null;
        zhou1Image = null;
        zhou2Image = null;

        if (panelImage == null) {
            panelImage = GameCanvas.loadImageFile("/pm.png");
        }

        if (biaoImage == null) {
            biaoImage = resourceLoader.loadImage("/biao.png");
        }
        if (missionImage == null) {
            missionImage = resourceLoader.loadImage("/mission.png");
        }

        System.gc();

        if (resume == true) {
            initGame(resume, stage);
        } else {
            scriptRecords = new ItemList(90);
            animTick = 0;
            setScriptState(3);
            textPageLines = GameCanvas.wrapText(helpTexts[2], screenWidth - menuOffset);
            textPageScrollY = 0;
            manualScroll = false;
            gameState = 17;
        }
        busy = false;
    }

    /**
     * For each role whose effect is active, maxMp / 80 is taken every 10th frame. Example: maxMp
     * 800 loses 10 per tick. When the value drops below 0, it is clamped to 0 and the tool is
     * cancelled.
     */
    public void drainSpirit() {
        // 效果持续时每10帧消耗灵力，耗尽时取消
        for (int i = 0; i < 3; i++) {
            if (effectActive[i]) {
                // This assumes animFrame1 advances once per frame. It was reset to 0 at load.
                if (animTick % 10 == 0) {
                    unitMp[i] -= maxMp[i] / 80;
                }
                if (unitMp[i] < 0) {
                    unitMp[i] = 0;
                    walking = false;
                    cancelTool(0);
                    showMessage("灵力不够了！", 2000, false);
                }
            }
        }
    }

    /**
     * While locked, the position advances once per call. When it reaches scriptLength, "/notime.s"
     * is played and the lock and the position are cleared.
     */
    public void tickTimedRun() {
        if (timerShown) {
            timeElapsed++;
            if (timeElapsed >= this.timeLimit) {
                loadFile(loader, "/notime.s");
                timerShown = false;
                timeElapsed = 0;
            }

        }
    }

    public int bgOffsetY;
    public int playerLevel;
    public static int ticksInStage2;
    public int fieldY;
    public static int walkUnitId;
    public int walkDirection;
    public int walkStep;
    public int walkStepLimit;
    public int battleEndTimer;//闯关失败或闯关成功
    public boolean defaultGameOver;
    public boolean battleOver;
    public static boolean[] sharedFlags;
    public static volatile boolean keyPending;//当前控制状态
    public byte splashStyle;
    public static byte returnState;
    public static ItemList sceneUnits;
    public static ItemList unitList;/** 单位列表 */
    public static int mapScrollX;
    public static int mapScrollY;
    public static boolean upPressed;
    public static boolean downPressed;
    public int touchedUnitId;
    public static boolean scriptedWalking;
    public int panDx;
    public int panDy;
    public int panStep;
    public static int scriptState;
    public Menu resultsMenu;
    private int decodeInt;

    public void run() {
        // The first branch advances keyOffset by chunkSize per shown frame until it reaches
        // bufferLimit, then moves to startGame. Frames are counted only while the canvas is shown,
        // so a hidden canvas does not use up this phase.
        if (dataCursor < 1) {
            while (keyOffset < bufferLimit) {
                if (isShown()) {
                    long startTime = System.currentTimeMillis();
                    onIdle();
                    repaint();
                    serviceRepaints();
                    int actual_loop_time = (int) (System.currentTimeMillis() - startTime);
                    // Sleeps only for what is left of the chunkSize budget. A frame that runs over
                    // is not slept, but keyOffset still advances by a full chunk, so the phase
                    // length counts frames, not wall time.
                    if (actual_loop_time < chunkSize) {
                        try {
                            Thread.sleep(chunkSize - actual_loop_time);
                        } catch (Exception e) {
                        }
                        keyOffset += chunkSize;
                    } else {
                        keyOffset += chunkSize;
                    }
                }
            }
            incrementDisplayDepth();
            try {
                startGame();
            } catch (Exception e) {
            }
        } else {
            while (true) {
                if (exitRequested) {
                    Midlet.quit();
                    break;
                }
                // A key stored for later is handled on the game thread and then cleared. This
                // keeps handleKey out of the event thread.
                if (keyPending) {
                    handleKey(pendingKeyCode);
                    keyPending = false;
                }
                if (canUpdate) {
                    long loopStart = System.currentTimeMillis();
                    // States -1 to 99 run the full game simulation. States of 100 and above are
                    // splash or transition screens that only tick and repaint.
                    if (gameState >= -1 && gameState < 100) {
                        frameCounter++;
                        runScript();
                        animTick++;
                        if (needsRepaint) {
                            fieldY++;
                        }
                        switch (gameState) {
                            case 8:
                            case 9:
                                // Post-increment: bottomOffset is compared before it grows, so it
                                // cycles 0..4 and then resets to 0.
                                if ((bottomOffset++) > 3) {
                                    bottomOffset = 0;
                                }
                                break;
                            case 10:
                                // messageElapsed adds up elapsed milliseconds. With frameInterval 50 and
                                // messageDuration 2000, closeMessage fires on the 40th frame. A messageDuration of
                                // 0 or less never exits.
                                messageElapsed += frameInterval;
                                if (messageDuration > 0 && messageElapsed >= messageDuration) {
                                    closeMessage();
                                }
                                break;
                            case 11:
                                // Pans the camera one camStep per frame toward the target. camDx
                                // and camDy reach exactly 0 only if they are multiples of camStep,
                                // which state 18 needs before it is entered.
                                if (panDx > 0) {
                                    panDx -= panStep;
                                    cameraX -= panStep;
                                    mapScrollX -= panStep;
                                }
                                if (panDx < 0) {
                                    panDx += panStep;
                                    cameraX += panStep;
                                    mapScrollX += panStep;
                                }
                                if (panDy > 0) {
                                    panDy -= panStep;
                                    cameraY -= panStep;
                                    mapScrollY -= panStep;
                                }
                                if (panDy < 0) {
                                    panDy += panStep;
                                    cameraY += panStep;
                                    mapScrollY += panStep;
                                }
                                // Once the pan ends, input is unlocked (busy false), and the game
                                // sets load state 3 and switches to state 18.
                                if (panDx == 0 && panDy == 0) {
                                    busy = false;
                                    setScriptState(3);
                                    gameState = 18;
                                }
                                break;
                            case 18:
                                if (!bought1) {
                                    drainSpirit();
                                }
                                tickTimedRun();
                                if (scriptedWalking) {
                                    // Post-increment: the scripted move runs actionLimit + 2
                                    // frames before it ends. Ending copies encountersOn to
                                    // defaultGameOver and clears the active unit to -1.
                                    if ((walkStep++) > walkStepLimit) {
                                        defaultGameOver = encountersOn;
                                        scriptedWalking = false;
                                        scriptState = 3;
                                        walkUnitId = -1;
                                    } else if (walkUnitId == 0) {
                                        stepHero(walkDirection);
                                    } else {
                                        // The unit is turned to unitIndex, then to its own speed
                                        // value, before the move check. restoreFacing(unitIndex)
                                        // runs afterward whether or not it moved.
                                        Unit unit = getUnit(walkUnitId);
                                        unit.setDirection(walkDirection);
                                        unit.setDirection(unit.moveDirection);
                                        if (isAreaFree(unit)) {
                                            unit.active = true;
                                            moveUnit(unit, unit.facing);
                                            unit.active = false;
                                        }
                                        unit.setDirection(walkDirection);
                                    }
                                } else {
                                    handleDirectionKeys();
                                }
                                // The index starts at 1, so entry 0 of sceneUnits is skipped. Units
                                // of kind 5 or 6 are removed once their dead counter passes 10
                                // frame intervals. The loop then breaks, because removal shifts
                                // the list; the rest are handled next frame.
                                for (int i = 1; i < sceneUnits.size(); i++) {
                                    Unit unit = (Unit) sceneUnits.get(i);
                                    if (((unit.typeId == 5) || (unit.typeId == 6)) && unit.stepCount > frameInterval * 10) {
                                        removeSceneUnit(unit.id);
                                        break;
                                    } else {
                                        // Timed units act only on even frames, so they move at
                                        // half the frame rate.
                                        if (unit.interval > 0 && frameCounter % 2 == 0) {
                                            byte direction = (byte) unit.moveDirection;
                                            unit.setDirection(direction);
                                            unit.setDirection(unit.moveDirection);
                                            if (isAreaFree(unit)) {
                                                unit.active = true;
                                                moveUnit(unit, unit.facing);
                                                if (scriptState == 5 && returnState == 8) {
                                                    touchedUnitId = -1;
                                                    returnState = 18;
                                                }
                                                unit.active = false;
                                            }
                                            unit.setDirection(direction);
                                            unit.timer += 1;
                                            unit.stepCount += 1;
                                            // After interval timed steps the timer restarts and
                                            // the unit turns round.
                                            if (unit.timer > unit.interval) {
                                                unit.timer = 0;
                                                unit.setDirection(unit.facing);
                                            }
                                        }
                                        if (!unit.stationary) {
                                            if (unit.active) {
                                                if (!unit.stationary) {
                                                    wanderUnit(unit, 30);
                                                }
                                                updateWanderDirection(unit);
                                            }
                                        }
                                    }
                                }
                                // Each unitList entry from index 1 is reset to row followerNumber*4 of
                                // heroTrail: x, y and direction. Unit 1 uses row 4 and unit 2 uses
                                // row 8. heroTrail must have at least 4*(unitList.size()-1)+1 rows.
                                int followerNumber = 1;
                                for (int slot = 1; slot < unitList.size(); slot++) {
                                    Unit unit = (Unit) unitList.get(slot);
                                    unit.posX = heroTrail[followerNumber * 4][0];
                                    unit.posY = heroTrail[followerNumber * 4][1];
                                    unit.facing = (byte) heroTrail[followerNumber * 4][2];
                                    unit.homeX = unit.posX;
                                    unit.homeY = unit.posY;
                                    followerNumber++;
                                    updateWanderDirection(unit);
                                }
                                break;
                            case 20:
                            case 22:
                                if (clock != null) {
                                    clock.tick();
                                }
                                break;
                        }
                        // Dead sprites are dropped. After a removal, i is not stepped back, so the
                        // sprite that slides into slot i is first updated next frame.
                        for (int i = 0; i < effectSprites.size(); i++) {
                            if (((AnimatedSprite) effectSprites.get(i)).dead) {
                                effectSprites.remove(i);
                            } else {
                                ((AnimatedSprite) effectSprites.get(i)).update();
                            }
                        }
                        if (battleTicking && gameState != 16) {
                            updateBattle();
                        }
                        if (!battleTicking) {
                            repaintIfReady();
                        }
                        // The game-over countdown runs once per frame. The first menu appears at
                        // battleEndTimer 10 or 20, and exitPhase(29) runs when it reaches 0. It keeps
                        // decreasing below 0 if battleOver stays set.
                        if (battleOver) {
                            closeBattleMenus();
                            if (battleWon) {
                                busy = true;
                                if (levelUpLines != null) {
                                    if (battleEndTimer == 20) {
                                        resultsMenu = createMenu(rewardLines);
                                    } else if (battleEndTimer == 10) {
                                        resultsMenu = createMenu(levelUpLines);
                                    }
                                } else if (battleEndTimer == 10) {
                                    resultsMenu = createMenu(rewardLines);
                                }
                            }
                            if (battleEndTimer == 0) {
                                exitPhase(29);
                            }
                            battleEndTimer--;
                        }
                    } else {
                        switch (gameState) {
                            case 100:
                                animTick++;
                                // At tick 13 the UI image is loaded once, guarded by
                                // backgroundMode. From tick 18 the game moves to state 118.
                                if (animTick >= 13 && splashStyle == 0) {
                                    uiImage = loader.loadImage("/ui.png");
                                    splashStyle = 1;
                                } else if (animTick >= 18) {
                                    gameState = 118;
                                }
                                repaint();
                                break;
                            case 110:
                                animTick++;
                                repaint();
                                break;
                            default:
                                repaint();
                                break;
                        }
                    }
                    // Time spent this frame. The thread sleeps for the rest of frameInterval, and
                    // slow frames are not slept.
                    long remaining = System.currentTimeMillis() - loopStart;
                    if (remaining < (long) frameInterval) {
                        try {
                            Thread.sleep((long) frameInterval - remaining);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }
    /** 画轮廓字符串 */
    public static void drawOutlinedText(Graphics graphics, String text, int x,
                                        int y, int strokeColor, int fillColor) {
        graphics.setColor(strokeColor);
        graphics.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, Painter.DEFAULT_ANCHOR);
    }
    /**绘制开场动画*/
    public void drawIntro(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // 标题长、宽、x、y坐标
        int segmentFrames = 7;// 每段帧数
        int titleImgX = (screenWidth - fontImage.getWidth()) >> 1;// 居中
        int titleImgY = 35;
        int columnWidth = 23;// 标题帧宽
        int imgHeight = 142;// 标题高度
        // mm长宽、x、y坐标
        int mmImgX = (screenWidth - mmImage.getWidth()) / 2;// 居中
        int mmImgY = 260;
        // 延迟帧数、帧图
        int delayCount = 5;
        int frameDelay = 15;
        // 文字图X轴，Y轴绘制边距
        int subtitleX = screenWidth - font2Image.getWidth() >> 1;
        int subtitleY = 20;
        // 标题左滑入
        if (titleFrame < 8 * segmentFrames) {
            // Segment index and the frame within it. For example, titleFrame 17 gives segment 2 at
            // frame 3, so 2 title columns 23 wide are drawn fully and the next column fades in at
            // alpha 255*3/7 = 109.
            int indexLength = titleFrame / segmentFrames;// 绘制第几个
            int segFrame = titleFrame % segmentFrames;// 分段多少帧
            if (indexLength > 0) {
                Painter.drawRegion(g, fontImage, columnWidth * (8 - indexLength),
                        0, columnWidth * indexLength, imgHeight, Sprite.TRANS_NONE, titleImgX
                        + columnWidth * (8 - indexLength), titleImgY);
            }
            Painter.drawRegionAlpha(g, fontImage,
                    columnWidth * (8 - indexLength - 1), 0, 18, imgHeight, Sprite.TRANS_NONE,
                    titleImgX + columnWidth * (8 - indexLength - 1), titleImgY,
                    255 * segFrame / segmentFrames);
        }
        // 延迟停留
        else if (titleFrame < 8 * segmentFrames + delayCount + frameDelay) {
            g.drawImage(fontImage, titleImgX, titleImgY, 0);
            if (titleFrame >= 8 * segmentFrames + delayCount) {
                // Alpha rises linearly from 0 to 255 over frameDelay frames, up to the final
                // phase's opaque subtitle. It is placed in the top byte of a white ARGB colour.
                int alpha = 255 * (titleFrame - (8 * segmentFrames + delayCount))
                        / frameDelay;
                int color = alpha << 24;
                color |= 0x00ffffff;
                Painter.drawImage(g, font2Image, subtitleX, subtitleY,
                        0, color);
            }
        }
        // 确定最终位置
        else {
            g.drawImage(fontImage, titleImgX, titleImgY, 0);
            g.drawImage(font2Image, subtitleX, subtitleY, 0);
            if (titleFrame > 8 * segmentFrames + delayCount + frameDelay + 5) {
                // The half-width the scroll is hidden by. It is 0 when scrollFold is 0 (fully open)
                // and half the image width when scrollFold equals scrollFoldMax. scrollFoldMax must not be
                // 0.
                int offset = mmImage.getWidth() / 2 * scrollFold / scrollFoldMax;
                // 卷轴展开与收起
                if (scrollOpen && isDirty) {
                    scrollFold++;
                    if (scrollFold > scrollFoldMax) {
                        scrollFold = scrollFoldMax;
                        scrollOpen = false;
                    }
                } else {
                    scrollFold--;
                    if (scrollFold < 0) {
                        scrollFold = 0;
                        scrollOpen = true;
                        isDirty = false;
                        busy = false;
                    }
                }
                // 设置剪切区域
                int clipX = mmImgX - zhou1Image.getWidth() + offset
                        + zhou1Image.getWidth();
                // The clip shows one sixth of mmImage, one of its 6 stacked panels. The panel is
                // chosen by shifting the image up by prevTab while closing and by tabIndex while
                // opening.
                g.setClip(clipX, mmImgY, mmImgX + mmImage.getWidth()
                        - (offset + clipX), mmImage.getHeight() / 6);// 6图层
                if (scrollOpen && isDirty) {
                    g.drawImage(mmImage, mmImgX, mmImgY
                                    - mmImage.getHeight() / 6 * prevTab, Graphics.LEFT
                                    | Graphics.TOP);
                } else {
                    g.drawImage(mmImage, mmImgX, mmImgY
                                    - mmImage.getHeight() / 6 * tabIndex, Graphics.LEFT
                                    | Graphics.TOP);
                }
                g.setClip(0, 0, screenWidth, screenHeight);// 还原剪切
                // 左右卷轴
                g.drawImage(zhou1Image, mmImgX - zhou1Image.getWidth() + offset,
                        mmImgY - 6, Graphics.LEFT | Graphics.TOP);
                Painter.drawRegion(g, zhou1Image, 0, 0, zhou1Image.getWidth(),
                        zhou1Image.getHeight(), Sprite.TRANS_MIRROR, mmImgX + mmImage.getWidth()
                                - offset, mmImgY - 6);
                // 两侧装饰左右摆动
                g.drawImage(zhou2Image, mmImgX - zhou1Image.getWidth()
                                - zhou2Image.getWidth() - 2 - titleFrame / 2 % 3,
                        mmImgY + 2, Graphics.LEFT | Graphics.TOP);
                Painter.drawRegion(g, zhou2Image, 0, 0, zhou2Image.getWidth(),
                        zhou2Image.getHeight(), Sprite.TRANS_MIRROR, mmImgX + mmImage.getWidth()
                                + zhou1Image.getWidth() + 2 + titleFrame / 2 % 3,
                        mmImgY + 2);

            }
        }
        titleFrame++;
    }
    /**绘制感谢名单*/
    public void drawTextPage(Graphics g) {
        int titleH = 25;
        int borderLeft = 28;
        int canvasTop = 30;
        int bakImgH = 63;
        // 绘制底图
        drawNinePatch(g, panelBackgroundImage, 0, 0, screenWidth, screenHeight);
        int offset = 3;
        // 滚动名单
        if (!manualScroll) {
            if (!leavingCredits) {
                // Total list height is lines × (font height + 4). textPageScrollY is the vertical scroll
                // offset and is 0 or negative.
                if (textPageLines.length * (font.getHeight() + 4) + textPageScrollY >= screenHeight
                        - bakImgH) {
                    textPageScrollY -= offset;
                } else {
                    manualScroll = true;
                }
            }
        } else {// 手动控制滚动
            if (upPressed) {
                if (textPageScrollY < 0) {
                    textPageScrollY += offset;
                }
            } else {
                if (downPressed) {
                    if (textPageLines.length * (font.getHeight() + 4) + textPageScrollY >= screenHeight
                            - bakImgH) {
                        textPageScrollY -= offset;
                    }
                }
            }
        }
        g.setColor(0x000000);
        // 名单居左
        g.setClip(0, canvasTop, screenWidth, screenHeight - bakImgH);
        for (int i = 0; i < textPageLines.length; i++) {
            // Lines start 30 pixels down, the same as canvasTop, so the first line sits at the top
            // of the clip when textPageScrollY is 0.
            int lineY = i * (font.getHeight() + 4) + canvasTop;
            g.drawString(textPageLines[i], borderLeft, lineY + textPageScrollY,
                    Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, screenWidth, screenHeight);// 还原
        g.drawImage(backImage, screenWidth - backImage.getWidth() - 10,
                screenHeight - titleH, Graphics.LEFT | Graphics.TOP);
        if (manualScroll) {
            // 上方还有内容时的提示
            if (textPageScrollY < 0) {
                Painter.drawRegion(g, adImage, 0, 0, adImage.getWidth(),
                        adImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, (screenWidth - adImage.getWidth()) / 2,
                        10);
            }
            // 下方还有内容时的提示
            if (textPageLines.length * (font.getHeight() + 4) + textPageScrollY >= screenHeight
                    - bakImgH) {
                g.drawImage(adImage, (screenWidth - adImage.getWidth()) / 2,
                        screenHeight - 20, Graphics.LEFT | Graphics.TOP);
            }
        }

    }
    private void handleHelpPageKey(int keyCode) {
        // Key 50 ('2') or game code 1 sets the up flag, and key 56 ('8') or 2 sets the down flag.
        // The flags are not cleared here.
        if(keyCode == Canvas.KEY_NUM2 || keyCode == 1){
            upPressed = true;
        }else if(keyCode == Canvas.KEY_NUM8 || keyCode == 2){
            downPressed = true;
        }
        // Skip goes straight to state 110. Collecting garbage first frees intro images before the
        // next screen loads.
        if (keyCode == 7 || keyCode == -11) {// 跳过
            System.gc();
            gameState = 110;

        }
    }
    private void toggleSound(int keyCode) {// 根据按键切换设置
        // Returns without changing setupRecord unless the check value matches.
        if (checkInt10 != hashString(stringTable[10]) - keyOffset) {
            return;// 校验不通过则不处理
        }
        // Key 6 sets setupRecord[0] to 1 and key 7 to 0. Other keys keep the old value, but settings
        // are still saved and images reloaded.
        if(keyCode == 6){
            setupRecord[0] = 1;
        }else if(keyCode == 7){
            setupRecord[0] = 0;
        }
        saveSetup();
        loadSceneImages();
    }
    private void handlePrologueKey(int keyCode) {
        if(keyCode == Canvas.KEY_NUM2 || keyCode == 1){
            upPressed = true;
        }else if(keyCode == Canvas.KEY_NUM8 || keyCode == 2){
            downPressed = true;
        }
        // leavingCredits makes initGame run only once, even if the skip key repeats.
        if (keyCode == 7 || keyCode == -11 || keyCode == 5) {// 跳过
            if (!leavingCredits) {
                leavingCredits = true;
                initGame(false, 0);
            }
        }
    }
    /**
     * 将字符串拆成若干行，每行字符串宽度不超过给定宽度
     *
     * @param text     字符串
     * @param textW  控件宽度
     */
    public static String[] wrapText(String text, int textW) {
        // 上一个折行处
        int lineStart = 0, lineWidth = 0, lineCount = 0;
        // 当前折行处
        int lineEnd = 0;
        ItemList lineList = new ItemList(90);
        for (int i = 0; i < text.length(); i++) {
            lineWidth += font.charWidth(text.charAt(i));
            // The width counter restarts at 0 at each break. The character at the break is counted
            // again on the next line, so lines can come out slightly narrower than textW.
            if ((lineWidth >= textW) || (text.charAt(i) == '\n')) {
                lineEnd = i;
                lineList.add(new String(text.substring(lineStart, lineEnd)));
                lineStart = i;
                // 换行
                lineCount++;
                lineWidth = 0; // 清零
            }
        }
        // Adds the tail after the last break and skips its leading newline. With no break at all,
        // lineEnd is 0 and the whole text becomes one line.
        if (lineEnd < text.length()) {
            if (text.charAt(lineEnd) == '\n') {
                lineEnd++;
            }
            lineList.add(new String(text.substring(lineEnd, text.length())));
        }
        String[] lines = new String[lineList.size()];
        for (int i = 0; i < lineList.size(); i++) {
            lines[i] = (String) lineList.get(i);
            if ((i != lineList.size() - 1)
                    && lines[i].length() > 0
                    && (lines[i].charAt(0) == '\n')) {
                lines[i] = lines[i].substring(1, lines[i].length());
            }
        }
        return lines;
    }

   public boolean active;
   public int state;
   public int frameIndex;
   public int scrollY;
   public int selection;
   public int stepIndex;
   public Clock controller;
   public static int screenMode;
   public static int sceneId;
   public static int[] attackBuffTimers;
   public static int[] defenseBuffTimers;
   public static int[] speedBuffTimers;
   public boolean dirty;
   public boolean restorePending;
   public static boolean[] itemOwned;
   public String[] textLines;
   public byte cheatFlag;
   public static Image armRoleImage;
   public int scrollStep;
   public static byte imageCount;
   public static byte imageCapacity;
   public static String[] imageKeys;
   public static Image[] imageCache;
   public byte[] mapData;
   public String entryScript;
   public int mapDataPos;
   public String mapName;
   public int savedMapX;
   public int savedMapY;
   public int savedHeroX;
   public int savedHeroY;
   public int savedHeroScreenX;
   public int savedHeroScreenY;
   public byte savedHeroDir;
   public int savedCameraX;
   public int savedCameraY;
   public static byte[][] assignments;
   public static int[] unlockList;
   public static int[] roleHp;
   public static int[] maxHp;
   public static int[] roleSpeed;
   public static int[] roleGaugeMax;
   public static int[] roleKinds;
   private int currentTimeMillis;

   public void initGame(boolean restorePending, int slot) {
      this.restorePending = restorePending;

      for(int i = 0; i < effectActive.length; ++i) {
         effectActive[i] = false;
      }

      lastKind = -1;
      attackBonus = 0;
      adImage = null;

      for(int i = 0; i < itemOwned.length; ++i) {
         itemOwned[i] = false;
      }

      hero = new Unit(0, 0, false);
      hero.controlled = true;

      for(int i = 0; i < 3; ++i) {
         this.roleExp[i] = 0L;
         this.levelStartExp[i] = 0L;
         this.roleNextExp[i] = 0L;
         this.roleLevel[i] = 1;
         roleHp[i] = getSprTableValue(i, 2);
         maxHp[i] = roleHp[i];
         unitMp[i] = getSprTableValue(i, 3);
         maxMp[i] = unitMp[i];
         roleSpeed[i] = getSprTableValue(i, 4);
         roleGaugeMax[i] = getSprTableValue(i, 5);
         this.attackPower[i] = getSprTableValue(i, 7);
         this.defensePower[i] = getSprTableValue(i, 8);
         roleKinds[i] = i;
         this.slotLevels[i] = i;
      }

      for(int i = 0; i < 3; ++i) {
         for(int j = 0; j < 20; ++j) {
            this.roleSkills[i][j] = -1;
         }

         this.lastSkillIndex[i] = -1;
      }

      for(int i = 0; i < 3; ++i) {
         for(int j = 0; j < this.skillCount; ++j) {
            this.skillGrantCounts[i][j] = 0;
         }
      }

      // starting skills of each role
      this.skillGrantCounts[0][0] = this.skillGrantCounts[0][3] = this.skillGrantCounts[1][0] = this.skillGrantCounts[1][4] = this.skillGrantCounts[1][7] = this.skillGrantCounts[2][2] = this.skillGrantCounts[2][5] = 1;

      for(int i = 0; i < 3; ++i) {
         this.setPieceCounts[i] = 0;
      }

      for(int i = 0; i < 3; ++i) {
         speedBuffTimers[i] = 0;
         defenseBuffTimers[i] = 0;
         attackBuffTimers[i] = 0;
      }

      int count = 0;

      for(int itemId = 45; itemId <= 68; ++itemId) {
         if(getItemValue(itemId, 4) == 0) {
            shopItemIds[count] = (byte)itemId;
            ++count;
         }
      }

      if(count > 0) {
         unlockList = new int[count];

         for(int i = 0; i < count; ++i) {
            unlockList[i] = shopItemIds[i];
         }
      }

      adImage = resourceLoader.loadImage("/ad.png");
      mapScrollY = 0;
      mapScrollX = 0;

      for(int i = 0; i < 3; ++i) {
         for(int j = 0; j < 5; ++j) {
            assignments[i][j] = -1;
         }
      }

      for(int i = 0; i < itemCounts.length; ++i) {
         itemCounts[i] = 0;
         usableItemIds[i] = -1;
      }

      this.initScript();
      if(restorePending) {
         RecordStore store = null;
         try {
            store = RecordStore.openRecordStore("WXJS" + slot, true);
            if(store.getNumRecords() <= 0) {
               scriptState = 3;
               store.closeRecordStore();
               return;
            }

            scriptState = 5;
            scriptRecords.clear();
            this.loadTotal = 0;
            System.gc();
            this.currentPackName = " ";
            this.repaintIfReady();
            // record layout must match saveGame
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            short flagCount = in.readShort();

            for(int i = 0; i < flagCount; ++i) {
               flagValues[i] = in.readInt();
            }

            mapScrollX = in.readShort();
            mapScrollY = in.readShort();
            hero.posX = in.readShort();
            hero.posY = in.readShort();
            hero.screenX = in.readShort();
            hero.screenY = in.readShort();
            hero.facing = in.readByte();
            this.questCount = in.readByte();

            for(int i = 0; i < this.questCount; ++i) {
               this.questIds[i] = in.readInt();
            }

            this.savedMapX = mapScrollX;
            this.savedMapY = mapScrollY;
            byte[] mapNameBytes = new byte[in.readByte()];
            in.read(mapNameBytes);
            this.mapName = new String(mapNameBytes);
            byte[] nameBytes = new byte[in.readByte()];
            in.read(nameBytes);
            String savedName = new String(nameBytes);
            this.cash = in.readInt();

            for(int i = 0; i < itemCounts.length; ++i) {
               itemCounts[i] = in.readInt();
            }

            for(int i = 0; i < 3; ++i) {
               for(int j = 0; j < 5; ++j) {
                  assignments[i][j] = in.readByte();
               }

               for(int j = 0; j < 20; ++j) {
                  this.roleSkills[i][j] = in.readByte();
               }

               for(int j = 0; j < this.skillCount; ++j) {
                  this.skillGrantCounts[i][j] = in.readByte();
               }

               this.slotLevels[i] = in.readByte();
               this.lastSkillIndex[i] = in.readByte();
               this.setPieceCounts[i] = in.readByte();
               this.roleExp[i] = in.readLong();
               this.levelStartExp[i] = in.readLong();
               this.roleNextExp[i] = in.readLong();
               this.roleLevel[i] = in.readByte();
               roleHp[i] = in.readInt();
               maxHp[i] = in.readInt();
               unitMp[i] = in.readInt();
               maxMp[i] = in.readInt();
               roleSpeed[i] = in.readInt();
               roleGaugeMax[i] = in.readInt();
               this.attackPower[i] = in.readInt();
               this.defensePower[i] = in.readInt();
               roleKinds[i] = in.readInt();

               for(int j = 0; j < 16; ++j) {
                  this.heroTrail[j][i] = in.readShort();
               }
            }

            this.cameraX = in.readInt();
            this.cameraY = in.readInt();
            attackBonus = in.readInt();

            for(int i = 0; i < itemOwned.length; ++i) {
               itemOwned[i] = in.readBoolean();
            }

            this.savedSceneName = in.readUTF();
            this.playTimeMinutes = in.readInt();
            this.difficulty3 = in.readByte();
            this.cheatFlag = in.readByte();
            this.bought1 = in.readBoolean();
            this.bought2 = in.readBoolean();
            this.hintOn = in.readBoolean();
            this.savedHeroX = hero.posX;
            this.savedHeroY = hero.posY;
            this.savedHeroScreenX = hero.screenX;
            this.savedHeroScreenY = hero.screenY;
            this.savedHeroDir = hero.facing;
            this.savedCameraX = this.cameraX;
            this.savedCameraY = this.cameraY;
            loadProgress = 0;
            scriptRecords.add(new StringBuffer().append('\u001d').append(this.mapName).toString());
            scriptRecords.add(new StringBuffer().append('\u0006').append(savedName).toString());
            in.close();
            in = null;
            byteStream = null;
            record = null;
            store.closeRecordStore();
            store = null;
            System.gc();
            scriptState = 3;
         } catch (Exception e) {
            e.printStackTrace();
            try { store.closeRecordStore(); } catch (Exception x) {}
            leaveScreen(0);
         }
      } else {
         loadFile(resourceLoader, "/start.s");
      }

      this.resetConfig();
   }

   public void saveGame(int slot) {
      // integrity check against the string table
      if(checkInt10 != hashString(stringTable[10]) - keyOffset) {
         ;
      } else {
         RecordStore store = null;
         try {
            RecordStore.openRecordStore("WXJS" + slot, true).closeRecordStore();
            RecordStore.deleteRecordStore(new StringBuffer().append("WXJS").append(slot).toString());
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            out.writeShort(flagTotal);

            for(int i = 0; i < flagTotal; ++i) {
               out.writeInt(flagValues[i]);
            }

            out.writeShort(mapScrollX);
            out.writeShort(mapScrollY);
            out.writeShort(hero.posX);
            out.writeShort(hero.posY);
            out.writeShort(hero.screenX);
            out.writeShort(hero.screenY);
            out.writeByte(hero.facing);
            out.writeByte(this.questCount);

            for(int i = 0; i < this.questCount; ++i) {
               out.writeInt(this.questIds[i]);
            }

            out.writeByte(this.mapName.getBytes().length);
            out.write(this.mapName.getBytes());
            out.writeByte(this.entryScript.getBytes().length);
            out.write(this.entryScript.getBytes());
            out.writeInt(this.cash);

            for(int i = 0; i < itemCounts.length; ++i) {
               out.writeInt(itemCounts[i]);
            }

            for(int i = 0; i < 3; ++i) {
               for(int j = 0; j < 5; ++j) {
                  out.writeByte(assignments[i][j]);
               }

               for(int j = 0; j < 20; ++j) {
                  out.writeByte(this.roleSkills[i][j]);
               }

               for(int j = 0; j < this.skillCount; ++j) {
                  out.writeByte(this.skillGrantCounts[i][j]);
               }

               out.writeByte(this.slotLevels[i]);
               out.writeByte(this.lastSkillIndex[i]);
               out.writeByte(this.setPieceCounts[i]);
               out.writeLong(this.roleExp[i]);
               out.writeLong(this.levelStartExp[i]);
               out.writeLong(this.roleNextExp[i]);
               out.writeByte(this.roleLevel[i]);
               out.writeInt(roleHp[i]);
               out.writeInt(maxHp[i]);
               out.writeInt(unitMp[i]);
               out.writeInt(maxMp[i]);
               out.writeInt(roleSpeed[i]);
               out.writeInt(roleGaugeMax[i]);
               out.writeInt(this.attackPower[i]);
               out.writeInt(this.defensePower[i]);
               out.writeInt(roleKinds[i]);

               for(int j = 0; j < 16; ++j) {
                  out.writeShort(this.heroTrail[j][i]);
               }
            }

            out.writeInt(this.cameraX);
            out.writeInt(this.cameraY);
            out.writeInt(attackBonus);

            for(int i = 0; i < itemOwned.length; ++i) {
               out.writeBoolean(itemOwned[i]);
            }

            out.writeUTF(this.sceneName);
            // add the minutes played since the last save
            this.playTimeMinutes += (int)(nowMillis() - this.lastSaveTime) / '\uea60';
            this.lastSaveTime = nowMillis();
            out.writeInt(this.playTimeMinutes);
            out.writeByte(this.difficulty3);
            out.writeByte(this.cheatFlag);
            out.writeBoolean(this.bought1);
            out.writeBoolean(this.bought2);
            out.writeBoolean(this.hintOn);
            store = RecordStore.openRecordStore("WXJS" + slot, true);
            byte[] data = byteOut.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            store = null;
            data = null;
            byteOut.close();
            byteOut = null;
            out.close();
            out = null;
            this.showMessage("\u6e38\u620f\u5df2\u4fdd\u5b58", 0, false);
            this.hasSaveData = true;
         } catch (Exception e) {
            e.printStackTrace();
            try { store.closeRecordStore(); } catch (Exception x) {}
         }
      }
   }

   public boolean hasSave(int slot) {
      boolean exists = false;

      try {
         RecordStore store = RecordStore.openRecordStore("WXJS" + slot, true);
         if(store.getNumRecords() > 0) {
            exists = true;
         } else {
            exists = false;
         }

         store.closeRecordStore();
         store = null;
      } catch (Exception e) {
         ;
      }

      return exists;
   }

   public static void clearCaches() {
      sceneUnits.clear();
      unitList.clear();
      imageKeys = null;
      imageCache = null;
      System.gc();
      imageKeys = new String[imageCapacity];
      imageCache = new Image[imageCapacity];
      imageCount = 0;
   }

   public static Image loadImage(boolean fromLoader, String path) {
      int index = -1;

      for(int i = 0; i < imageCount; ++i) {
         if(path.compareTo(imageKeys[i]) == 0) {
            index = i;
            break;
         }
      }

      if(index == -1) {
         imageKeys[imageCount] = path;
         if(fromLoader) {
            imageCache[imageCount] = loader.loadImage(path);
         } else {
            imageCache[imageCount] = loadImageFile(path);
         }

         ++imageCount;
         return imageCache[imageCount - 1];
      } else {
         if(imageCache[index] == null) {
            if(fromLoader) {
               imageCache[index] = loader.loadImage(path);
            } else {
               imageCache[index] = loadImageFile(path);
            }
         }

         return imageCache[index];
      }
   }

   public void levelUpRole(int role) {
      this.roleNextExp[role] = this.expForLevel(role);
      ++this.roleLevel[role];
      this.unlockSkill(role);
      int[] factors = new int[4];
      switch (roleKinds[role]) {
         case 0:
            factors[0] = 103;
            factors[1] = 104;
            factors[2] = 105;
            factors[3] = 104;
            break;
         case 1:
            factors[0] = 102;
            factors[1] = 107;
            factors[2] = 102;
            factors[3] = 102;
            break;
         case 2:
            factors[0] = 102;
            factors[1] = 102;
            factors[2] = 107;
            factors[3] = 102;
      }

      // remove equipment bonuses before scaling the base stats
      for(int i = 0; i < 4; ++i) {
         this.equipItem(role, assignments[role][i], i, -1);
      }
      int divisor = 100;
      if (this.roleLevel[role] > 40 && this.roleLevel[role] <= 50) {
         factors[0] = 101;
         factors[1] = 101;
         factors[2] = 101;
         factors[3] = 101;
      } else if (this.roleLevel[role] >= 50 && this.roleLevel[role] < 60) {
         factors[0] = 108;
         factors[1] = 108;
         factors[2] = 108;
         factors[3] = 108;
         divisor = 105;
      } else if (this.roleLevel[role] >= 60 && this.roleLevel[role] < 90) {
         factors[0] = 108;
         factors[1] = 108;
         factors[2] = 108;
         factors[3] = 108;
         divisor = 106;
      } else if (this.roleLevel[role] >= 90 && this.roleLevel[role] < 120) {
         factors[0] = 121;
         factors[1] = 121;
         factors[2] = 121;
         factors[3] = 121;
         divisor = 120;
      } else if (this.roleLevel[role] >= 120) {
         factors[0] = 201;
         factors[1] = 201;
         factors[2] = 201;
         factors[3] = 201;
         divisor = 200;
      }
      maxHp[role] = maxHp[role] * factors[0] / divisor;
      if (roleKinds[role] == 2) {
         maxHp[role] += 1;
      }
      System.out.println(new StringBuffer().append("maxHp[").append(role).append("]==").append(maxHp[role]).toString());
      maxMp[role] = maxMp[role] * factors[1] / divisor;
      System.out.println(new StringBuffer().append("maxMp[").append(role).append("]==").append(maxMp[role]).toString());
      this.attackPower[role] = this.attackPower[role] * factors[2] / divisor;
      System.out.println(new StringBuffer().append("attack[").append(role).append("]==").append(this.attackPower[role]).toString());
      this.defensePower[role] = this.defensePower[role] * factors[3] / divisor;
      if (roleKinds[role] == 1) {
         this.defensePower[role] += 1;
      }
      System.out.println(new StringBuffer().append("defend[").append(role).append("]==").append(this.defensePower[role]).toString());

      for(int i = 0; i < 4; ++i) {
         this.equipItem(role, assignments[role][i], i, 1);
      }

      roleHp[role] = maxHp[role];
      unitMp[role] = maxMp[role];
   }

   public long expForLevel(int role) {
      int exp;
      if (this.roleLevel[role] == 0) {
         exp = 100;
      } else if (this.roleLevel[role] == 1) {
         exp = 200;
      } else if (this.roleLevel[role] > 1 && this.roleLevel[role] < 9) {
         exp = 400 + (freeItems ? 150 : 120) * (this.roleLevel[role] + 2) / (10 - this.roleLevel[role]);
      } else if (this.roleLevel[role] == 9) {
         exp = 1300;
      } else if (this.roleLevel[role] >= 10 && this.roleLevel[role] < 19) {
         exp = 700 + (freeItems ? 1300 : 1200) * (this.roleLevel[role] + 3) / (20 - this.roleLevel[role]);
      } else if (this.roleLevel[role] == 19) {
         exp = 15500;
      } else if (this.roleLevel[role] >= 20 && this.roleLevel[role] < 29) {
         exp = 1000 + (freeItems ? 8000 : 4000) * this.roleLevel[role] / (30 - this.roleLevel[role]);
      } else if (this.roleLevel[role] == 29) {
         exp = 170000;
      } else if (this.roleLevel[role] >= 30 && this.roleLevel[role] <= 49) {
         exp = 10000 + (freeItems ? 50000 : 20000) * (this.roleLevel[role] + 10) / (50 - this.roleLevel[role]);
      } else {
         exp = 10000 + 80000 * (this.roleLevel[role] + 10) / Math.max(1, 51 - this.roleLevel[role]);
      }

      return (long)exp;
   }

   public void unlockSkill(int role) {
      byte skill = -1;
      if (role == 0) {
         switch (this.roleLevel[role]) {
            case 15:
               skill = 13;
               break;
         }
      } else if (role == 1) {
         switch (this.roleLevel[role]) {
            case 4:
               skill = 6;
               break;
            case 7:
               skill = 16;
               break;
            case 11:
               skill = 8;
               break;
            case 15:
               skill = 1;
               break;
            case 17:
               skill = 18;
               break;
            case 24:
               if (!freeItems) {
                  skill = 12;
               }
         }
      } else if (role == 2) {
         switch (this.roleLevel[role]) {
            case 14:
               skill = 15;
               break;
            case 21:
               skill = 17;
         }
      }

      if (skill >= 0 && this.skillGrantCounts[role][skill] == 0) {
         this.learnSkill((byte)role, skill, false);
         this.skillGrantCounts[role][skill] = 1;
      }
   }

   public void loadRoleIcon() {
      int roleId = ((Unit)unitList.get(this.currentSlot)).typeId;
      armRoleImage = null;
      armRoleImage = loadImageFile(new StringBuffer().append("/armrole").append(roleId).append(".png").toString());
   }

   public boolean changeMap(String mapName) {
      this.errorText = mapName;
      if(this.currentPackName.compareTo(mapName) == 0) {
         return true;
      } else {
         this.releaseTileImage();
         clearCaches();
         loader = null;
         System.gc();
         this.currentPackName = mapName;
         loader = new ResourceLoader(mapName);
         setScriptState(3);
         return true;
      }
   }

   public byte nextMapByte() {
      // integrity check against the string table
      if(checkLong5 != hashString(stringTable[5]) - keyOffset) {
         return 0;
      } else {
         byte value = this.mapData[this.mapDataPos];
         ++this.mapDataPos;
         return value;
      }
   }

  public int scrollX;
  public int targetX;
  public int targetY;
  public int timer;
  public static ResourceLoader battleLoader;
  public static boolean cacheCreated;
  public static boolean loadDone;
  public byte menuTab;
  public Image sceneImage;
  public static byte slotCapacity;
  public static Image[] monsterImages;
  public Image tileImage;
  public int boardCols;
  public int boardRows;
  public int tileWidth;
  public int tileHeight;
  public byte[][] baseCodes;
  public byte[][] overlayCodes;
  private static int cachedLeft;
  private static int cachedTop;
  private static int cacheCols;
  private static int cacheRows;
  private static int cacheWidth;
  private static int cacheHeight;
  private static int cachedRight;
  private static int cachedBottom;
  private static int mapOriginX;
  private static int mapOriginY;
  private static int shakeTick;
  public String[] triggerScripts;
  public int[] triggerTiles;
  public static boolean leftPressed;
  public static boolean rightPressed;
  public static boolean keyFireHeld;
  public String currentTerrainImage;
  public static int mapIndex;
  public boolean canFlee;
  public Image[] effectImages;
  public boolean fadeActive;
  public int shakeTarget;
  public static String currentScript;
  public Menu infoPanel;
  private int guardState;

  public boolean enterMap(String mapPath, String tilePath)
  {
    this.mapName = mapPath;
    setScriptState(4);
    mapScrollY = 0;
    mapScrollX = 0;
    this.cameraY = 0;
    this.nextUnitId = 0;
    this.cameraX = 0;
    this.sceneImage = null;
    this.canFlee = true;
    clearCaches();
    monsterImages = new Image[slotCapacity];
    this.mapLoaded = true;
    this.effectSprites.clear();
    // Every input, fade and game-over flag is cleared so that nothing from the previous map
    // carries over.
    rightPressed = leftPressed = downPressed = upPressed = keyFireHeld = scriptedWalking = fadeActive = loadDone = this.encountersOn = false;
    mapScrollX = mapScrollY = 0;
    this.shakeOffset = this.shakeTarget = this.effectType = 0;
    this.groupNumber = readFlag("kn");
    this.stepsWalked = 0;
    this.charmInactive = true;
    walking = false;
    setFlag("level", this.roleLevel[0]);
    setFlag("money", this.cash);
    hero.frames = 4;
    this.effectImages = null;
    this.mapData = null;
    System.gc();
    this.entryScript = currentScript;
    this.triggerScripts = null;
    this.mapIndex = 0;
    // The hero is reset before being added to both lists, so the lists see its fresh state.
    hero.reset();
    sceneUnits.add(hero);
    unitList.add(hero);
    // Reading starts at 0 because the map data is parsed sequentially from mapDataPos.
    this.mapDataPos = 0;
    this.mapData = loader.loadBytes(mapPath);

    // header: map size in tiles, then tile size in pixels
    this.boardCols = nextMapByte();
    this.boardRows = nextMapByte();
    this.tileWidth = nextMapByte();
    this.tileHeight = nextMapByte();

    // Arrays are indexed [column][row], but the file lists cells row by row, which is why the
    // outer loop runs over rows.
    this.baseCodes = new byte[this.boardCols][this.boardRows];
    this.overlayCodes = new byte[this.boardCols][this.boardRows];

    // two codes per cell: base layer, then overlay layer
    for (int j = 0; j < this.boardRows; ++j)
    {
      for (int i = 0; i < this.boardCols; ++i)
      {
        // Each code is stored through Math.abs, so negative bytes in the file become positive
        // codes. 0 means "no tile" and code n draws frame n-1.
        this.baseCodes[i][j] = (byte)Math.abs(this.mapData[this.mapDataPos]);
        ++this.mapDataPos;
        this.overlayCodes[i][j] = (byte)Math.abs(this.mapData[this.mapDataPos]);
        ++this.mapDataPos;
      }
    }

    byte triggerCount = nextMapByte();
    this.triggerScripts = new String[triggerCount];
    this.triggerTiles = new int[triggerCount];

    // named entries: 16-bit id, text length, text
    int n = 0;
    for (int j = 0; j < triggerCount; ++j)
    {
      // The high byte comes from a signed byte, so it is sign-extended. For example, 0x01,0x2C
      // gives 300, but a high byte of 0x80 or above gives a negative id.
      int tile = nextMapByte() << 8 | nextMapByte() & 0xFF;
      byte nameLength = nextMapByte();

      this.triggerTiles[n] = tile;
      // The name length is a signed byte. A length above 127 reads as negative and the String
      // constructor throws.
      String str = new String(this.mapData, this.mapDataPos, nameLength);
      this.mapDataPos += nameLength;
      this.triggerScripts[n] = str;
      ++n;
    }

    // This must be read last, because every earlier field moves mapDataPos forward.
    this.mapLayers = nextMapByte();

    this.currentTerrainImage = tilePath;
    loadTileImage(tilePath);
    initCache();
    // The tile image and the backdrop cache are set up before the companion units are placed on
    // the hero's tile.
    setScriptState(3);
    if (readFlag("R1") == 2)
    {
      // Companion units are placed on the tile under the hero's pixel position.
      spawnUnit(1, 1, hero.posX / this.tileWidth, hero.posY / this.tileHeight, true, true, null, null, false);
    }
    if (readFlag("R2") == 2)
    {
      spawnUnit(2, 1, hero.posX / this.tileWidth, hero.posY / this.tileHeight, true, true, null, null, false);
    }
    if (effectActive[1])
    {
      hero.image = null;
      if (hero.image == null)
        hero.image = loadImageFile("/rr0.png");
      hero.width = 25;
      hero.height = 43;
      hero.frames = 8;
    }
    return true;
  }

  public static void initCache() {
    if (tileCacheEnabled) {
      System.gc();
      // One spare column and row let a view that sits between tile edges still be fully covered. A
      // 176-pixel width gives 11+1 = 12 columns; 180 gives 11+1+1 = 13.
      cacheCols = (screenWidth >> 4) + 1;
      cacheRows = (screenHeight >> 4) + 1;

      if (screenWidth % 16 != 0)
      {
        cacheCols += 1;
      }
      if (screenHeight % 16 != 0)
      {
        cacheRows += 1;
      }

      cacheWidth = cacheCols << 4;
      cacheHeight = cacheRows << 4;

      // The backdrop image is created only once. Later calls reuse that first image and only fetch
      // its Graphics again.
      if (!cacheCreated) {
        cacheCreated = true;
        backdropImage = Image.createImage(cacheWidth, cacheHeight);
      }

      cacheGraphics = backdropImage.getGraphics();
      // This forces the next drawScrolling to clear and repaint the whole cache.
      cacheDirty = true;
    }
  }

  private void drawScrolling(Graphics screen) {
    // integrity check against the stored key table
    if (checkLong11 != hashString(stringTable[11]) - keyOffset) {
      return;
    }
    int viewW = screenWidth;
    int viewH = screenHeight;
    int offX = -mapScrollX;
    int offY = -mapScrollY;

    screen.setClip(mapOriginX, mapOriginY, viewW, viewH);
    if (shakeTick > 0)
    {
      // While shaking, the offset alternates between -2 and +2 with the parity of shakeTick.
      shakeX = -2 + (shakeTick & 0x1) * 4;
      shakeY = -2 + (shakeTick & 0x1) * 4;
    } else {
      shakeX = 0;
      shakeY = 0;
    }
    if ((tileCacheEnabled) && (backdropImage != null)) {
      int colStart = offX / this.tileWidth;
      int colEnd = colStart + cacheCols - 1;
      int rowStart = offY / this.tileHeight;
      int rowEnd = rowStart + cacheRows - 1;

      // A full repaint resets the cached bounds, so the incremental steps below see no change on
      // that frame.
      if (cacheDirty) {
        cacheDirty = false;
        cacheGraphics.setColor(0);
        cacheGraphics.fillRect(0, 0, cacheWidth, cacheHeight);

        redrawCache(colStart, rowStart, colEnd, rowEnd);
        cachedLeft = colStart;
        cachedRight = colEnd;
        cachedTop = rowStart;
        cachedBottom = rowEnd;
      }

      // only the columns and rows that scrolled into view are redrawn
      if (cachedLeft != colStart) {
        int colFrom;
        int colTo;
        if (colStart < cachedLeft)
        {
          colFrom = colStart;
          colTo = cachedLeft - 1;

          // The range is capped at the visible columns, so a jump wider than the cache repaints
          // only what is on screen.
          if (colTo > colEnd) {
            colTo = colEnd;
          }
        } else {
          colFrom = cachedRight + 1;
          colTo = colEnd;

          if (colFrom < colStart) {
            colFrom = colStart;
          }
        }

        // Only the rows already cached are repainted here. New rows are handled by the row step
        // that follows, using the updated column bounds.
        redrawCache(colFrom, cachedTop, colTo, cachedBottom);
        cachedLeft = colStart;
        cachedRight = colEnd;
      }
      if (cachedTop != rowStart) {
        int rowFrom;
        int rowTo;
        if (rowStart < cachedTop)
        {
          rowFrom = rowStart;
          rowTo = cachedTop - 1;

          if (rowTo > rowEnd) {
            rowTo = rowEnd;
          }
        } else {
          rowFrom = cachedBottom + 1;
          rowTo = rowEnd;

          if (rowFrom < rowStart) {
            rowFrom = rowStart;
          }

        }

        redrawCache(cachedLeft, rowFrom, cachedRight, rowTo);
        cachedTop = rowStart;
        cachedBottom = rowEnd;
      }

      // the cache wraps around, so it is drawn in up to four pieces
      int srcX = offX % cacheWidth;
      int srcXEnd = (offX + viewW) % cacheWidth;
      int srcY = offY % cacheHeight;
      int srcYEnd = (offY + viewH) % cacheHeight;

      // When neither axis wraps, a single draw covers the whole view.
      if (srcXEnd > srcX) {
        if (srcYEnd > srcY) {
          screen.drawImage(backdropImage, -srcX + mapOriginX + shakeX, -srcY + mapOriginY + shakeY, 0);
        }
        else {
          screen.setClip(shakeX + mapOriginX, shakeY + mapOriginY, viewW, cacheHeight - srcY);
          screen.drawImage(backdropImage, -srcX + mapOriginX + shakeX, -srcY + mapOriginY + shakeY, 0);
          screen.setClip(shakeX + mapOriginX, cacheHeight - srcY + mapOriginY + shakeY, viewW, srcYEnd);
          screen.drawImage(backdropImage, -srcX + mapOriginX + shakeX, cacheHeight - srcY + mapOriginY + shakeY, 0);
        }
      }
      else if (srcYEnd > srcY) {
        screen.setClip(shakeX + mapOriginX, shakeY + mapOriginY, cacheWidth - srcX, viewH);
        screen.drawImage(backdropImage, -srcX + mapOriginX + shakeX, -srcY + mapOriginY + shakeY, 0);
        screen.setClip(cacheWidth - srcX + mapOriginX + shakeX, shakeY + mapOriginY, srcXEnd, viewH);
        screen.drawImage(backdropImage, cacheWidth - srcX + mapOriginX + shakeX, -srcY + mapOriginY + shakeY, 0);
      }
      else {
        screen.setClip(shakeX + mapOriginX, shakeY + mapOriginY, cacheWidth - srcX, cacheHeight - srcY);
        screen.drawImage(backdropImage, -srcX + mapOriginX + shakeX, -srcY + mapOriginY + shakeY, 0);
        screen.setClip(cacheWidth - srcX + mapOriginX + shakeX, shakeY + mapOriginY, srcXEnd, cacheHeight - srcY);
        screen.drawImage(backdropImage, cacheWidth - srcX + mapOriginX + shakeX, -srcY + mapOriginY + shakeY, 0);
        screen.setClip(shakeX + mapOriginX, cacheHeight - srcY + mapOriginY + shakeY, cacheWidth - srcX, srcYEnd);
        screen.drawImage(backdropImage, -srcX + mapOriginX + shakeX, cacheHeight - srcY + mapOriginY + shakeY, 0);
        screen.setClip(cacheWidth - srcX + mapOriginX + shakeX, cacheHeight - srcY + mapOriginY + shakeY, srcXEnd, srcYEnd);
        screen.drawImage(backdropImage, cacheWidth - srcX + mapOriginX + shakeX, cacheHeight - srcY + mapOriginY + shakeY, 0);
      }
      // The clip is restored so that later drawing is not limited to the map view.
      screen.setClip(0, 0, screenWidth, screenHeight);
    } else {
      // Without the cache, every visible tile is drawn straight to the screen each frame.
      drawTiles(screen);
    }
  }

  public int toCol(int pos) {
    return pos / this.tileWidth;
  }

  public int toRow(int pos) {
    return pos / this.tileHeight;
  }

  public void drawTiles(Graphics g)
  {
    // Negative values mean the camera is left of or above the map, so drawing starts at column or
    // row 0.
    int startCol = toCol(-mapScrollX);
    int startRow = toRow(-mapScrollY);
    if (startCol < 0) {
      startCol = 0;
    }
    if (startRow < 0) {
      startRow = 0;
    }
    // The end is exclusive. The +1 covers a partly visible tile at the right or bottom edge.
    int endCol = Math.min(this.boardCols, toCol((short)(-mapScrollX + screenWidth)) + 1);

    int endRow = Math.min(this.boardRows, toRow((short)(-mapScrollY + screenHeight)) + 1);

    drawTileRange(g, startCol, startRow, endCol, endRow, -mapScrollX + shakeX, -mapScrollY + shakeY);
  }

  public void redrawCache(int colFrom, int rowFrom, int colTo, int rowTo) {
    cacheGraphics.setColor(0);
    for (int i = colFrom; i <= colTo; ++i) {
      if ((i < 0) || (i >= this.boardCols)) {
        continue;
      }
      // Each map cell always lands in the same cache slot, column % cacheCols. That is what lets
      // the cache scroll by repainting only the edges.
      int x = i % cacheCols * this.tileWidth;
      for (int j = rowFrom; j <= rowTo; ++j) {
        if ((j < 0) || (j >= this.boardRows)) {
          continue;
        }
        int y = j % cacheRows * this.tileHeight;
        int tile = this.baseCodes[i][j] - 1;
        if (tile >= 0) {
          Painter.drawFrame(cacheGraphics, this.tileImage, tile, this.tileWidth, this.tileHeight, Sprite.TRANS_NONE, x, y);
        } else {
          cacheGraphics.setClip(x, y, this.tileWidth, this.tileHeight);
          cacheGraphics.fillRect(x, y, this.tileWidth, this.tileHeight);
          // the cells after this one are drawn in the whole cache again
          cacheGraphics.setClip(0, 0, cacheWidth, cacheHeight);
        }

        // The overlay is drawn on top of the base. When its code is 0 the base is left as it is.
        tile = this.overlayCodes[i][j] - 1;
        if (tile >= 0)
          Painter.drawFrame(cacheGraphics, this.tileImage, tile, this.tileWidth, this.tileHeight, Sprite.TRANS_NONE, x, y);
      }
    }
  }

  private void drawTileRange(Graphics g, int startCol, int startRow, int endCol, int endRow, int offX, int offY)
  {
    for (int i = startCol; i < endCol; ++i) {
      for (int j = startRow; j < endRow; ++j)
      {
        if ((i < 0) || (j < 0) || (i >= this.boardCols) || (j >= this.boardRows))
        {
          continue;
        }

        int x = i * this.tileWidth - offX + mapOriginX;
        int y = j * this.tileHeight - offY + mapOriginY;

        int tile = this.baseCodes[i][j] - 1;
        if (tile >= 0) {
          Painter.drawFrame(g, this.tileImage, tile, this.tileWidth, this.tileHeight, Sprite.TRANS_NONE, x, y);
        }

        tile = this.overlayCodes[i][j] - 1;
        if (tile >= 0)
          Painter.drawFrame(g, this.tileImage, tile, this.tileWidth, this.tileHeight, Sprite.TRANS_NONE, x, y);
      }
    }
  }

  public void releaseTileImage() {
    this.tileImage = null;
    System.gc();
  }

  public void loadTileImage(String s) {
    this.tileImage = loader.loadImage(s);
    System.gc();
  }

  public int findTriggerIndex(int tile) {
    if (checkLong5 != hashString(stringTable[5]) - keyOffset)
    {
      return 0;
    }
    for (int i = 0; i < this.triggerTiles.length; ++i) {
      // Entries whose name is null never match.
      if ((tile != this.triggerTiles[i]) || (this.triggerScripts[i] == null))
        continue;
      return i;
    }
    // -1 means no entry has this id.
    return -1;
  }

  public static boolean isConfirmKey(int key) {
    // Accepts key codes 5, 6 and 53. 53 is the MIDP code for the 5 key.
    if ((key != 6) && (key != Canvas.KEY_NUM5) && (key != 5)) {
      return false;
    }
    return true;
  }

  public void updateMenuTab() {
    switch (this.menuTab) { case 0:
      openEquipScreen();
      loadRoleIcon(); break;
    case 1:
      showItemInfo(); break;
    case 2:
      openCharacterScreen(); break;
    case 3:
      openStoryMenu(); break;
    case 4:
      openSystemMenu(); break;
    }
  }

  public void refreshPanel() {
    // The unit's kind selects the rows of armorOffsets and armRolePos shown in the panel.
    int j = ((Unit)unitList.get(this.currentSlot)).typeId;
    if (infoPanel != null) {
      infoPanel = null;
    }
    loadEquipment(this.currentSlot);
    equipMenu.setGrid(this.armorOffsets[j], this.armRolePos[j]);
  }

  public void playEnding() {
    if (checkLong9 != hashString(stringTable[9]) - keyOffset)
    {
      return;
    }
    this.scriptedBattleKind = -1;
    reviveParty();
    releaseAllAssets();
    this.stepsWalked = 0;
    // The state and the busy flag are set before the ending scene loads, so key input is accepted
    // during it.
    gameState = 18;
    busy = false;
    loadFile(resourceLoader, "/end.s");
  }

  public void keyPressed(int keyCode)
  {
    // Negative device key codes are folded to positive values, so 6 and -6 are treated the same.
    keyCode = Math.abs(keyCode);
    // While busy, key presses are dropped rather than queued.
    if (busy)
    {
      return;
    }

    // Only the latest key is kept. A second press before keyPending is handled overwrites the
    // first.
    pendingKeyCode = keyCode;
    keyPending = true;
  }


    public int rowOffset;
    public int gridStep;
    public static ResourceLoader altLoader;
    public static int[] enemyQueue;
    public int fieldW;
    public int messageCount;
    public boolean actionDone;
    public boolean targetAll;
    public boolean targetsParty;
    public int subChoice;
    public static final String[] levelDescriptions;
    public static final String[] packDescriptions;
    public int currentSkill;
    public static Unit[] actors;
    public static Unit[] enemyUnits;
    public int focusPos;
    public boolean tileBlocked;
    public Menu menuMain;
    public Menu questListMenu;
    public Menu actionMenu;
    public Menu goodsMenu;
    public Menu memberMenu;
    public Menu toolStopMenu;
    public Menu toolStartMenu;
    public Menu combatMenu;
    public Menu menuOverlay;
    public Menu bagMenu;
    public Menu skillListMenu;
    public Menu closeButton;
    public Menu buyMenu2;
    public Menu detailMenu;

    /**
     * Central key dispatcher: the action taken depends on gameState, and many branches switch to
     * another state. Keys are ignored while busy is set, and the method is synchronized so only
     * one key is processed at a time.
     */
    public synchronized void handleKey(int keyCode) {
        if (busy) return;
        // Key code 42 requests a garbage collection here, before the per-state handling; in state
        // 18 the same key also acts as a shortcut.
        if (keyCode == Canvas.KEY_STAR) System.gc();
        switch (gameState) {
            case 7:
                onMenuTabKey(keyCode);
                break;
            // Tutorial paging, state 8: the first action key reveals the current text at once
            // (textDone). The next action key moves ahead two lines. After the last page the game
            // moves to state 18.
            case 8:
                if (!isConfirmKey(keyCode)) break;
                if (!textDone) {
                    textDone = true;
                    // two lines are shown while at least two remain, otherwise one
                    if (talkLines.length - lineIndex >= 2) {
                        subState = 2;
                        break;
                    }
                    subState = 1;
                } else {
                    textDone = false;
                    // Advances by two because one page shows up to two lines. For example, with 5
                    // lines lineIndex goes 0, 2, 4, then 6, which ends the sequence.
                    lineIndex += 2;
                    subState = 0;
                    charIndex = 0;
                    if (lineIndex >= talkLines.length) {
                        returnState = 8;
                        setScriptState(3);
                        gameState = 18;
                        // The tutorial background is dropped before the collection so its memory
                        // can be reclaimed.
                        portraitImage = null;
                        System.gc();
                    }
                }
                break;
            // Same paging as state 8, but the end leads to state 15, either through phase 31 or
            // the main menu depending on specialMoveAfterTalk.
            case 9:
                if (!isConfirmKey(keyCode)) break;
                if (!textDone) {
                    textDone = true;
                    if (talkLines.length - lineIndex >= 2) {
                        subState = 2;
                        break;
                    }
                    subState = 1;
                } else {
                    textDone = false;
                    lineIndex += 2;
                    subState = 0;
                    charIndex = 0;
                    if (lineIndex >= talkLines.length) {
                        returnState = 9;
                        setScriptState(3);
                        gameState = 15;
                        portraitImage = null;
                        battleTicking = true;
                        if (specialMoveAfterTalk) enterPhase(31);
                        else initCombatMenu();
                    }
                }
                break;
            case 10:
                // messageDuration keeps an early key press from leaving this screen too soon.
                if (isConfirmKey(keyCode) && messageDuration <= 0) closeMessage();
                break;
            case 12:
                onCharacterScreenKey(keyCode);
                break;
            case 13:
                menuOverlay.onKey(keyCode);
                break;
            case 14:
                if (systemMenu != null) systemMenu.onKey(keyCode);
                // Keys 7 and -11 close the confirm menu. Images are released and collected before
                // the menu icons are loaded again, so both sets never sit in memory together.
                if (keyCode != 7 && keyCode != -11) break;
                    releaseImages();
                    systemMenu = null;
                    System.gc();
                    loadMenuIcons();
                break;
            case 15: {
                // While battleOver is set, keys only reset the animation frame.
                if (battleOver) { battleEndTimer = 0; break; }
                boolean handled = false;
                // busy blocks re-entry while the selection is moved. It is cleared at the end
                // unless a target was confirmed, in which case phase 25 takes over with busy still
                // set.
                busy = true;
                moveSelection(enemyUnits, keyCode);
                if (selectedUnit != -1 && combatMenu != null) {
                    switch (keyCode) {
                        case 5:
                        case 6:
                        case Canvas.KEY_NUM5:
                            decayBuffs(activeUnits[0]);
                            busy = true;
                            handled = true;
                            enemyUnits[selectedUnit].selected = false;
                            combatMenu = null;
                            System.gc();
                            battleTicking = true;
                            enterPhase(25);
                            break;
                        // Key 7 backs out of targeting and hands control back to the action menu.
                        case 7:
                        	combatMenu.active = true;
                        	releaseSelection(targetsParty);
                        	combatMenu.activate();
                        	combatMenu.visible = true;
                        	battleTicking = true;
                            break;
                    }
                }
                if (handled) break;
                if (combatMenu != null && combatMenu.visible) combatMenu.onKey(keyCode);
                busy = false;
                break;
            }
            case 17:
                handlePrologueKey(keyCode);
                break;
            case 18:
                // While scriptedWalking is set, keys are swallowed with no other effect.
                if (scriptedWalking) return;
                switch (keyCode) {
                    // Each direction has a soft key code and a keypad digit (2, 8, 4, 6). Each one
                    // sets its flag plus walking for the movement logic to read.
                    case 1:
                    case Canvas.KEY_NUM2:
                        upPressed = true;
                        walking = true;
                        break;
                    case 2:
                    case Canvas.KEY_NUM8:
                        downPressed = true;
                        walking = true;
                        break;
                    case 3:
                    case Canvas.KEY_NUM4:
                        leftPressed= true;
                        walking = true;
                        break;
                    case 4:
                    case Canvas.KEY_NUM6:
                        rightPressed = true;
                        walking = true;
                        break;
                    case 5:
                    case Canvas.KEY_NUM5:
                    	// Interaction only applies once loading has reached state 5 and the stage
                    	// is not finished. focusPos must lie on the boardCols * boardRows grid
                    	// before it is used to look up a map entry.
                    	if (scriptState == 5 && !tileBlocked) {
                    		if (focusPos >= 0 && focusPos < boardCols * boardRows) {
                    			int k = findTriggerIndex(focusPos);
                    			if (k > -1) { 
                    				loadFile(loader, "/" + triggerScripts[k]);
                    				setScriptState(3) ; }
                    		}
                    		// A living unit under touchedUnitId starts a dialog, and its script is shown
                    		// first if it has one.
                    		if (getUnit(touchedUnitId) != null && combatMenu == null && getUnit(touchedUnitId).hp > 0) {
                    			if (getUnit(touchedUnitId).script != null) loadFile(loader, getUnit(touchedUnitId).script);
                    			setScriptState(3); }
                    	}
                        break;
                    case 6:
                        if (freeItems) {
                        	openTitleMenu();
                        	returnState = 18;
                        }
                        break;
                    case 7:
                        // The menu opens only when none of the three effects is active and input
                        // is not locked.
                        if (!effectActive[0] && !effectActive[1] && !effectActive[2] && !timerShown) {
                            menuTab = 0;
                            loadMenuIcons();
                        }
                        break;
                    // Key 35 either ends effect 0 when it is active, or starts it when the item is
                    // owned and no other effect is running. Key 42 does the same for effect 1.
                    case Canvas.KEY_POUND:
                        if (!effectActive[0]) {
                            if (itemOwned[0] && !effectActive[1] && !effectActive[2]) openToolStartMenu(0);
                        } else openToolStopMenu(0);
                        break;
                    case Canvas.KEY_STAR:
                        if (!effectActive[1]) {
                            if (itemOwned[1] && !effectActive[0] && !effectActive[2]) openToolStartMenu(1);
                        } else openToolStopMenu(1);
                        break;
                }
                break;
            case 19:
                onEquipScreenKey(keyCode);
                break;
            case 20:
                if (questListMenu != null) questListMenu.onKey(keyCode);
                if (keyCode != 7 && keyCode != -11) break;
                releaseImages();
                questListMenu = null;
                System.gc();
                loadMenuIcons();
                break;
            case 21:
                memberMenu.onKey(keyCode);
                // Closing the inventory returns to the bag menu (state 22) and refreshes it so
                // counts reflect any changes.
                if (keyCode == 7 || keyCode == -11) {
                	bagMenu.activate();
                	if (memberMenu != null) memberMenu = null;
                	gameState = 22;
                }
                repaint();
                break;
            case 22:
                onBagKey(keyCode);
                break;
            // Skill selection, state 23. Back either returns to the character menu when a target
            // is already picked, or drops the skill menus and goes back to state 15.
            case 23: {
                    skillListMenu.onKey(keyCode);
                    Unit[] chars = enemyUnits;
                    if (keyCode == 7 || keyCode == -11) {
                        if (selectedUnit != -1) {
                            skillListMenu.active = true;
                            combatMenu.active = true;
                            releaseSelection(targetsParty);
                            skillListMenu.visible  = true;
                            skillListMenu.activate();
                            targetAll = false;
                            targetsParty = false;
                            gameState = 23;
                        } else {
                            messageMenu = null;
                            combatMenu.active = true;
                            skillListMenu = null;
                            combatMenu.activate();
                            battleTicking = true;
                            gameState = 15;
                        }
                        System.gc();
                    }
                    else if (isConfirmKey(keyCode) && roleSkills[actors[activeUnits[0]].typeId][skillListMenu.selectedIndex()]>=0) {
            			skillListMenu.active = false;
            			combatMenu.active = false;
                        currentSkill = roleSkills[actors[activeUnits[0]].typeId][skillListMenu.selectedIndex()];
    					// Not enough MP: a toast is shown, the list is hidden, and the menus are
    					// re-enabled so the player stays in state 23.
    					if (unitMp[actors[activeUnits[0]].typeId] < getSkillCost(currentSkill, actors[activeUnits[0]].typeId)) { 
    						showMessage("法力不足，无法使用此武术！", 500, false);
    						skillListMenu.visible = false;
    						skillListMenu.active = true;
    						combatMenu.active = true;
    						gameState = 23;
    					} else {
                        busy = true;
                        if (selectedUnit == -1) {
                            // pick the first living unit as the initial target
                            boolean searching = true;
                            int idx = 0;
                            while (searching) {
                                // Skill ids 0 and 1 target the player's own units (actors) instead
                                // of enemies, and targetsParty records that switch.
                                if (currentSkill <= 1) { chars = actors; targetsParty = true; actors[activeUnits[0]].selected = false; }
                                if (!chars[idx].dead) {
                                    targetAll = false;
                                    // When getSkillTableValue reports 2 for the skill, it hits every unit,
                                    // so all units in the list are marked as targeted.
                                    if (getSkillTableValue(currentSkill, 4) == 2) targetAll = true;
                                    if (targetAll) {
                                    	for (int k = 0; k < chars.length; k++) 
                                    		chars[k].selected = true;
                                    } else chars[idx].selected = true;
                                    selectedUnit = idx;
                                    searching = false;
                                } else {
                                    idx++;
                                    // The search index wraps to 0 after the last unit.
                                    if (idx > chars.length - 1) idx = 0;
                                }
                            }
                            skillListMenu.visible = false;
                            skillListMenu.activate();
                            repaintIfReady();
                            busy = false;
                            return;
                        }
    					}
                    }
            		// When allUnits is set the cursor does not move, because every unit is already
            		// targeted.
            		if (targetsParty) chars = actors;
            		if (!targetAll) moveSelection(chars, keyCode);
            		if (selectedUnit != -1 && isConfirmKey(keyCode)) {
                        // Skill 19 is limited by lastSkillIndex[0]. Its entry is removed from slot 2 or
                        // 3 of role 0's skill list when the count runs out. When it sits in slot 2
                        // with 3 uses, slot 3 moves up into slot 2.
                        if (currentSkill == 19 && freeItems) {
                            if (lastSkillIndex[0] == 2) roleSkills[0][2] = -1;
                            else if (lastSkillIndex[0] == 3) {
                                if (roleSkills[0][2] == 19) {
                                    roleSkills[0][2] = roleSkills[0][3];
                                    roleSkills[0][3] = -1;
                                } else if (roleSkills[0][3] == 19) roleSkills[0][3] = -1;
                            }
                            lastSkillIndex[0]--;
                        }
                        // The order matters here: buffs decay, targets are cleared, the state goes
                        // to 15 with phase 30, and the skill is applied. MP is deducted only after
                        // that, using the cost for the acting unit's role.
                        decayBuffs(activeUnits[0]);
                        busy = true;
                        for (int i = 0; i < chars.length; i++) chars[i].selected = false;
                        battleTicking = true;
                        gameState = 15;
                        actionDone = true;
                        enterPhase(30);
                        prepareSkillEffect(currentSkill, targetsParty);
                        unitMp[actors[activeUnits[0]].typeId] -= getSkillCost(currentSkill, actors[activeUnits[0]].typeId);
                        skillListMenu = null;
                        combatMenu = null;
                        System.gc();
                        busy = false;
            		}
                break;
            }
            case 33:
                    soundMenu.onKey(keyCode);
                    if (keyCode == 7 || keyCode == -11) {
                        soundMenu = null;
                        System.gc();
                        systemMenu.activate();
                        gameState = 14;
                    }
                break;
            case 34:
                saveMenu.onKey(keyCode);
                switch (keyCode) {
                    case 7:
                    case -11:
                        fieldW = 0;
                        if (systemMenu != null) systemMenu.activate();
                        // returnState holds the state to return to when this panel closes.
                        gameState = returnState;
                        break;
                }
                break;
            case 35:
                loadMenu.onKey(keyCode);
                switch (keyCode) {
                    case 7:
                    case -11:
                        fieldW = 0;
                        if (systemMenu != null) systemMenu.activate();
                        gameState = returnState;
                        break;
                }
                break;
            case 36:
                handleHelpPageKey(keyCode);
                break;
            case 110:
                // While the intro counter has not passed titleIntroEnd, the action keys jump straight
                // to the end and every other key is ignored.
                if (titleFrame <= titleIntroEnd) {
                    if (keyCode == 6 || keyCode == 5 || keyCode == Canvas.KEY_NUM5) {
                        titleFrame = titleIntroEnd;
                        busy = true;
                    }
                    return;
                }
                boolean tabChanged = false;
                if (keyCode == 3 || keyCode == Canvas.KEY_NUM4) {
                    prevTab = tabIndex;
                    tabIndex--;
                    // tabIndex wraps around over six tabs, 0 through 5. Going left from 0 gives 5,
                    // and going right from 5 gives 0.
                    if (tabIndex < 0) tabIndex = 5;
                    tabChanged = true;
                } else if (keyCode == 4 || keyCode == Canvas.KEY_NUM6) {
                    prevTab = tabIndex;
                    tabIndex++;
                    if (tabIndex > 5) tabIndex = 0;
                    tabChanged = true;
                }
                if (tabChanged) {
                    isDirty = true;
                    busy = true;
                }
                switch (keyCode) {
                    case 5:
                    case 6:
                    case Canvas.KEY_NUM5:
                        switch (tabIndex) {
                            case 0:
                                enterStage(false,0);
                                break;
                            case 1:
                                returnState = 110;
                                openLoadMenu();
                                break;
                            case 2:
                            case 3:
                                // Tabs 2 and 3 show helpTexts[0] and helpTexts[1], wrapped to the
                                // screen width minus menuOffset.
                                textPageLines = wrapText(helpTexts[tabIndex - 2], screenWidth - menuOffset);
                                textPageScrollY = 0;
                                manualScroll = false;
                                gameState = 36;
                                break;
                            case 4:
                                exitRequested = true;
                                break;
                            case 5:
                            	// The result of the request is stored in exitRequested.
                            	exitRequested = Midlet.instance.openUrl( "http://games.example/g/s?aid=g_index&cid=kjavagame");
                            	System.out.println("bexit = "+exitRequested);
                                break;
                        }
                        break;
                    case 7:
                        gameState = 110;
                        break;
                }
                break;
            case 111:
                buyMenu.onKey(keyCode);
                if (keyCode == 7) {
                    buyMenu = null;
                    goodsMenu.activate();
                    gameState = 112;
                }
                break;
            case 112:
                goodsMenu.onKey(keyCode);
                if (keyCode == 7) {
                    goodsMenu = null;
                    actionMenu.activate();
                    gameState = 109;
                }
                break;
            case 106:
                menuMain.onKey(keyCode);
                switch (keyCode) {
                    case 5:
                    case 6:
                    case 53:
                    	int selected = menuMain.selectedIndex();
                    	menuMain = null;
                    	gameState = 18;
                    	// The last entry in this menu triggers a payment. The "right" flag is set
                    	// to 1 only when Billing.pay succeeds and to 0 otherwise. The pending text
                    	// is shown in either case.
                    	if (selected == messageCount -1) {
                    		sendVerifyCode(1,"01","10");
                    		if (Billing.pay(keyPartB, inputText, keyPartA)) {
                    			setFlag("right", 1);
                    			hintOn = true;
                    		} else {
                    			setFlag("right", 0);
                    		}    	
                    	} else {
                    		setFlag("right", 0);
                    	}
                    	loadFile(loader,afterChoiceScript);
                    	break;
                    case 7:
                        menuMain = null;
                        gameState = 18;
                        break;
                }
                break;
            case 105:
                if (keyCode == 6) resumeGame();
                break;
            case 107:
                toolStartMenu.onKey(keyCode);
                if (keyCode == 7) {
                    toolStartMenu = null;
                    gameState = 18;
                }
                break;
            case 108:
                toolStopMenu.onKey(keyCode);
                if (keyCode == 7) {
                    toolStopMenu = null;
                    gameState = 18;
                }
                break;
            case 109:
                actionMenu.onKey(keyCode);
                if (keyCode == 7) {
                    actionMenu = null;
                    gameState = 18;
                }
                break;
            case 113:
                closeButton.onKey(keyCode);
                if (keyCode == 7) {
                    closeButton = null;
                    gameState = 18;
                }
                break;
            case 114:
            	helpMenu.onKey(keyCode);
                switch (keyCode) {
                    case 5:
                    case 6:
                    case 53:
                    	menuChoice = helpMenu.selectedIndex();
                    	if (menuChoice == 1) openHelpMenu();
                    	else openShopMenu();
                        break;
                    case 7:
                        helpMenu = null;
                        gameState = 18;
                        returnState = 18;
                        break;
                }
                break;
            case 115:
                buyMenu2.onKey(keyCode);
                switch (keyCode) {
                    case 5:
                    case 6:
                    case 53:
                        int selected1 = buyMenu2.selectedIndex();
                        returnState = 115;
                        switch (selected1) {
                            case 0:
                            	if (menuChoice == 0) {
                            		// cheatFlag counts purchases of this item, from 0 to 3. Once
                            		// it reaches 3 the item is reported as already bought.
                            		if (cheatFlag >= 3) {
                            			showMessage("该项已经购买", 1000, false);
                            			break;
                            		}
                            		sendVerifyCode(1,"13","01");
                            		if (Billing.pay(keyPartB, inputText, keyPartA)) {
                            			if (cheatFlag == 0) { cheatFlag = 1; }
                            			else if (cheatFlag == 1) { cheatFlag = 2; }
                            			else if (cheatFlag == 2) { cheatFlag = 3; }
                            		}
                            	} else if (menuChoice == 1) {
                            		// subChoice picks one of three packs. Each costs the same and
                            		// adds five different items.
                            		if (subChoice == 0) {
                            			sendVerifyCode(1,"04","02");
                            			if (Billing.pay(keyPartB, inputText, keyPartA)) {
                            				addItem(3, false);
                            				addItem(9, false);
                            				addItem(24, false);
                            				addItem(39, false);
                            				addItem(43, false);
                            			}
                            		} else if (subChoice == 1) {
                            			sendVerifyCode(1,"04","02");
                            			if (Billing.pay(keyPartB, inputText, keyPartA)) {
                            				addItem(4, false);
                            				addItem(14, false);
                            				addItem(29, false);
                            				addItem(37, false);
                            				addItem(42, false);
                            			}
                            		} else if (subChoice == 2) {
                            			sendVerifyCode(1,"04","02");
                            			if (Billing.pay(keyPartB, inputText, keyPartA)) {  
                            				addItem(2, false);
                            				addItem(19, false);
                            				addItem(34, false);
                            				addItem(38, false);
                            				addItem(44, false);
                            			}
                            		}
                            	} else if (menuChoice == 2) {
                            		// only sold while every one of the five items is below its cap
                            		if (itemCounts[60] <= 19 && itemCounts[61] <= 19 && itemCounts[62] <= 19 && itemCounts[63] <= 19
                            				&& itemCounts[64] <= 19) {
                            			sendVerifyCode(1,"05","03");
                            			if (Billing.pay(keyPartB, inputText, keyPartA)) { 
                            				addItem(60, false);
                            				addItem(61, false);
                            				addItem(62, false);
                            				addItem(63, false);
                            				addItem(64, false); 	
                            			}
                            			break;
                            		}
                            		showMessage("物品已满", 1000, false);
                            	} else if (menuChoice == 3) {
                        			sendVerifyCode(1,"06","04");
                        			if (Billing.pay(keyPartB, inputText, keyPartA)) {   
                        				addReward(20000, false);
                        			}
                            	} else if (menuChoice == 4) {
                            		int flag =0;
                            		// This is refused when role 0 already knows skill 19.
                            		if (hasOption((byte)0,(byte)19)) flag++;
                            		if (flag >0) { 
                            			showMessage("该项已经购买", 1000, false);
                            			break;
                            		}
                        			sendVerifyCode(1,"10","08");
                        			if (Billing.pay(keyPartB, inputText, keyPartA)) {
                        				learnSkill((byte)0,(byte)19, false);
                        			}
                            	} else if (menuChoice == 5) {
                            		// bought1 and bought2 are one-time unlocks: once true, further
                            		// purchases are refused.
                            		if (bought1) {
                            			showMessage("该项已经购买", 1000, false);
                            			break;
                            		}
                        			sendVerifyCode(1,"10","06");
                        			if (Billing.pay(keyPartB, inputText, keyPartA)) {
                        				bought1 = true;
                                    }
                            	} else if (menuChoice == 6) {
                        			sendVerifyCode(1,"04","07");
                        			if (Billing.pay(keyPartB, inputText, keyPartA)) { 
                        				addItem(0, false);
                        				addItem(0, false);
                        				addItem(0, false);
                        				addItem(5, false);
                        				addItem(10, false);
                        				addItem(15, false);
                        				addItem(20, false);
                        				addItem(25, false);
                        				addItem(30, false);
                        				addItem(40, false);
                        				addItem(40, false);
                        				addItem(40, false);
                        			}
                            	} else if (menuChoice == 7) {
                            		if (bought2) {
                            			showMessage("该项已经购买", 1000, false);
                            			break;
                            		}
                        			sendVerifyCode(1,"10","05");
                        			if (Billing.pay(keyPartB, inputText, keyPartA)) {
                        				bought2 = true;
                                    }
                                }
                                break;
                            case 1:
                            	// Option 1 only shows the description of the current choice. For
                            	// menuChoice 0 the text follows cheatFlag, and values of 2 or more
                            	// share the last description.
                            	if (menuChoice == 0) { 
                            		if (cheatFlag == 0) showMessage(levelDescriptions[0], 0, false);
                            		else if (cheatFlag == 1) showMessage(levelDescriptions[1], 0, false);
                            		else if (cheatFlag >= 2) showMessage(levelDescriptions[2], 0, false);
                            	} else if (menuChoice == 1) {
                            		if (subChoice == 0) showMessage(packDescriptions[0], 0, false);
                            		else if (subChoice == 1) showMessage(packDescriptions[1], 0, false);
                            		else if (subChoice == 2) showMessage(packDescriptions[2], 0, false);
                            	} else if (menuChoice == 2) { 
                            		showMessage("世间罕见的无价之宝，食用后可永久提升角色各项属性！", 0, false);
                            	} else if (menuChoice == 3) {
                            		showMessage("一文钱难倒英雄汉.立即短信兑换当时货币2万文铜钱！", 0, false);
                            	} else if (menuChoice == 4) {
                            		showMessage("秒杀一切的终极绝技仙音破，助您闯过任何难关！使用后即会被遗忘！", 0, false);
                            	} else if (menuChoice == 5) {
                            		showMessage("内功变得雄厚，使用奇门遁甲、寻踪觅影时不耗灵力！", 0, false);
                            	} else if (menuChoice == 6) {
                            		showMessage("可使全队获得一套新手装备！", 0, false);
                            	} else if (menuChoice == 7) {
                            		showMessage("使全队逃脱战斗的成功率大大提高！", 0, false);
                            	}
                            	break;
                            case 2:
                            	// Option 2 goes back one level: to the pack list (state 117) for
                            	// menuChoice 1, and to the shop menu (state 114) otherwise.
                            	if (menuChoice == 1) {
                            		buyMenu2 = null;
                                    gameState = 117;
                                    detailMenu.activate();
                            	} else {
                            		buyMenu2 = null;
                                    gameState = 114;
                                    helpMenu.activate();
                            	}
                                break;
                        }
                        break;
                    case 7:
                        buyMenu2 = null;
                        helpMenu = null;
                        gameState = 18;
                        returnState = 18;
                        break;
                }
                break;
            case 116:
                optionMenu.onKey(keyCode);
                switch (keyCode) {
                    case 5:
                    case 6:
                    case 53:
                    	switch (optionMenu.selectedIndex()) {
                    		case 0:
                    			sendVerifyCode(1,"02","09");
                    			optionMenu = null;
                    			gameState = 15;
                    			// A successful payment restores every unit in unitList and clears
                    			// battleOver. It also empties activeUnits (-1 marks an empty slot)
                    			// so the turn starts fresh. A failed payment falls through to the
                    			// same next menu as declining.
                    			if (Billing.pay(keyPartB, inputText, keyPartA)) {
                    				// paid: restore every unit and clear the current selection
                    				for (int i = 0; i < unitList.size(); i++) {
                    					useReviveItem(i, 2);
                    				}        
                                    busy = false;
                                    battleTicking = true;
                                    battleOver = false;
                                    for (int i = 0; i < activeUnits.length; i++) activeUnits[i] = -1;
                                    activeCount = -1;
                    			} else openNextMenu();
                                break;
                            case 1:
                            	optionMenu = null;
                            	gameState = 15;
                            	openNextMenu();
                                break;
                    	}
                        break;
                }
                break;
            case 117:
                detailMenu.onKey(keyCode);
                switch (keyCode) {
                    case 5:
                    case 6:
                    case 53:
                        subChoice = detailMenu.selectedIndex();
                        // Entry 3 in the pack list is the way back to the shop menu. The other
                        // entries select a pack.
                        if (subChoice==3) {
                            detailMenu = null;
                            gameState = 114;
                            helpMenu.activate();
                        } else openShopMenu();
                        break;
                    case 7:
                        buyMenu2 = null;
                        detailMenu = null;
                        helpMenu = null;
                        gameState = 18;
                        returnState = 18;
                        break;
                }
                break;
            case 118:
                toggleSound(keyCode);
                break;
        }
    }

    public int tick;
    public int depth;
    public long lastTime;
    public static int frameDelay;
    public static int roundCounter;
    public int[] scores;
    public static int globalCounter;
    public int sellMode;
    public boolean loaded;
    public static boolean[] achievementFlags;
    public static final String[] titleLabels;
    public static final String[] shopLabels;
    public static String[] saveSlotLabels;
    public static String[] saveSlotNames;
    public Image menuSheet;
    public static Image[][] spriteFrames;
    public int barSize;
    private int guardValue;

    /**
     * Integer division halves the scaled part: attr2=5, attr7=3 and level 4 give 5 + 3*4/2 = 11.
     */
    public int getSkillCost(int skill, int member) {
        if (getSkillTableValue(skill, 6) == 0) {
            return getSkillTableValue(skill, 2);
        }
        return getSkillTableValue(skill, 2) + getSkillTableValue(skill, 7) * roleLevel[member] / 2;
    }

    /**
     * Attr 3 over 10000 is read as a percentage of roleHp. Otherwise attr 6 is a compound
     * growth percent per level of the member, and attr 7 is a flat bonus per level above 1.
     */
    public int getSkillValue(int skill, int member) {
        if (skill == 19 && freeItems) {
            return 99999;
        }
        // values above 10000 are a percentage of the member's base stat
        if (getSkillTableValue(skill, 3) > 10000) {
            // 10050 with a base stat of 200 gives 200*50/100 = 100.
            return roleHp[member] * (getSkillTableValue(skill, 3) - 10000) / 100;
        }
        if (getSkillTableValue(skill, 6) == 0) {
            return getSkillTableValue(skill, 3);
        }
        // attr3=100, attr6=10: level 2 gives 110, level 3 gives 121 after one more loop pass,
        // and level 1 keeps the plain 100. Attr 7 is then added once per level above 1.
        long price = getSkillTableValue(skill, 3) * (100 + getSkillTableValue(skill, 6)) / 100;
        for (int i = 0; i < roleLevel[member] - 2; i++) {
            price = price * (100 + getSkillTableValue(skill, 6)) / 100L;
        }
        long result;
        if (roleLevel[member] - 1 == 0) {
            result = getSkillTableValue(skill, 3);
        } else {
            result = price;
        }
        return (int) (result + getSkillTableValue(skill, 7) * (roleLevel[member] - 1));
    }

    /**
     * Items 0 to 68 with a nonzero weight in column 12 each get a half-open range [start, end) on
     * a running sum. Weights 3 and 5 give [0,3) and [3,8).
     */
    public int pickWeightedItem() {
        int picked = 0;
        int availableCount = 0;
        int weightSum = 0;
        for (int i = 0; i <= 68; i++) {
            if (getItemValue(i, 12) != 0) {
                availableCount++;
            }
        }
        int[][] itemTable = new int[availableCount][3];
        int index = 0;
        for (int i = 0; i <= 68; i++) {
            if (getItemValue(i, 12) != 0) {
                itemTable[index][0] = i;
                itemTable[index][1] = weightSum;
                itemTable[index][2] = weightSum + getItemValue(i, 12);
                index++;
                weightSum += getItemValue(i, 12);
            }
        }
        // A roll that lands in no range leaves picked at 0. So does a table with no weighted
        // items, where weightSum is 0.
        int roll = Math.abs(random.nextInt()) % (weightSum + 1);
        for (int i = 0; i < index; i++) {
            if (roll >= itemTable[i][1] && roll < itemTable[i][2]) {
                picked = itemTable[i][0];
                break;
            }
        }
        return picked;
    }

    /**
     * Only the first non-null menu among character, inventory and bag is resumed. The return state
     * is then picked from returnState.
     */
    public void closeMessage() {
        if (skillListMenu != null) {
            skillListMenu.activate();
            skillListMenu.visible = true;
        } else if (memberMenu != null) {
            memberMenu.activate();
        } else if (bagMenu != null) {
            bagMenu.activate();
        }
        messageMenu = null;
        messageElapsed = 0;
        setScriptState(3);
        System.gc();
        if (returnState == 115) {
            gameState = 115;
            buyMenu2.activate();
        } else if (returnState == 111) {
            gameState = 111;
            buyMenu.activate();
        } else if (returnState == 112) {
            // With sellMode nonzero, the goods menu is dropped and a new round starts in state
            // 109 instead of returning to 112.
            if (sellMode == 0) {
                gameState = 112;
                goodsMenu.activate();
            } else {
                goodsMenu = null;
                gameState = 109;
                openItemMenu();
            }
        } else if (returnState == 34) {
            saveMenu = null;
            systemMenu = null;
            gameState = 18;
        } else {
            gameState = returnState;
        }
    }

    /**
     * Reads slot data only to build the slot's label and fill slotLevels, slotTimes, slotClasses
     * and saveProgress. Each read must follow the save layout field by field, because one read
     * more or less shifts every later value.
     */
    private void loadSlotInfo(int slot) {
        RecordStore store = null;
        try {
            // Opening with create=true makes an empty store for an unused slot. That empty store
            // takes the branch below.
            store = RecordStore.openRecordStore(new StringBuffer().append("WXJS").append(slot).toString(),
                    true);
            if (store.getNumRecords() <= 0) {
                saveSlotLabels[slot] = new StringBuffer().append(saveSlotNames[slot]).append("  ").append("\u6ca1\u6709\u5b58\u6863").toString();
                store.closeRecordStore();
                return;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream data = new DataInputStream(stream);
            // skip everything up to the per-member data
            short count = data.readShort();
            for (int i = 0; i < count; i++) {
                data.readInt();
            }
            data.readShort();
            data.readShort();
            data.readShort();
            data.readShort();
            data.readShort();
            data.readShort();
            data.readByte();
            byte byteCount = data.readByte();
            for (int i = 0; i < byteCount; i++) {
                data.readInt();
            }
            data.read(new byte[data.readByte()]);
            data.read(new byte[data.readByte()]);
            data.readInt();
            // One int per entry of itemCounts, so the layout depends on that array's length.
            // Changing the length breaks older records.
            for (int i = 0; i < itemCounts.length; i++) {
                data.readInt();
            }
            // Fixed block for three party members. The indices 0 to 2 are members, not slots, so
            // each slot read overwrites the previous one's values.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    data.readByte();
                }
                for (int j = 0; j < 20; j++) {
                    data.readByte();
                }
                // This count comes from skillCount, not from the record.
                for (int j = 0; j < skillCount; j++) {
                    data.readByte();
                }
                slotLevels[i] = data.readByte();
                data.readByte();
                data.readByte();
                slotTimestamps[i] = data.readLong();
                data.readLong();
                data.readLong();
                slotCharges[i] = data.readByte();
                data.readInt();
                data.readInt();
                data.readInt();
                data.readInt();
                data.readInt();
                data.readInt();
                data.readInt();
                data.readInt();
                data.readInt();
                for (int j = 0; j < 16; j++) {
                    data.readShort();
                }
            }
            data.readInt();
            data.readInt();
            data.readInt();
            for (int i = 0; i < itemOwned.length; i++) {
                data.readBoolean();
            }
            // The label is set only after everything before the name has been read. Any read error
            // jumps to the catch, which closes the store and leaves the label as it was.
            savedSceneName = data.readUTF();
            saveSlotLabels[slot] = new StringBuffer().append(saveSlotNames[slot]).append("  ").append(savedSceneName).toString();
            playTimeMinutes = data.readInt();
            data.readByte();
            data.readByte();
            data.readBoolean();
            data.readBoolean();
            data.readBoolean();
            data.close();
            store.closeRecordStore();
            stream.close();
            data.close();
            System.gc();
        } catch (Exception e) {
            try { store.closeRecordStore(); } catch (Exception x) {}
        }
    }

    /**
     * Any release clears every direction and fire flag, whichever key was let go. keyHeld is
     * cleared only in state 18.
     */
    public void keyReleased(int keyCode) {
        Math.abs(keyCode);
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        keyFireHeld = false;
        if (gameState == 18) {
            walking = false;
        }
    }

    /**
     * The list updates only while the checksum of checkStrings[11], minus checkOffset, equals
     * expectedChecksum.
     */
    public void updateList() {
        // integrity check against the stored checksum
        if (checkLong11 != hashString(stringTable[11]) - keyOffset) {
            return;
        }
        effectSprites.update();
    }

    private void endUnitTurn() {
        // The action is finished first so the target's active flag and group reflect its result.
        finishAction();
        if (getUnit(targetIndex).active) {
            // A target already in the acting unit's group rejoins it. Any other active target is
            // switched over.
            if (getUnit(targetIndex).groupId == hero.groupId) {
                getUnit(targetIndex).switchGroup(hero.groupId);
            } else {
                getUnit(targetIndex).switchGroup(hero.groupId);
            }
        }
        battlePhase = 5;
        gameState = 18;
    }

    public Unit getUnitFromList(int index) {
        return (Unit) unitList.get(index);
    }

    /**
     * Ids outside 0..itemCounts.length-1 are stored as -1 in both equipSlots and the menu's
     * itemIds, which shows the slot as empty.
     */
    private void loadEquipment(int index) {
        int partyIndex = getUnitFromList(index).typeId;
        for (int i = 0; i < 5; i++) {
            if (assignments[partyIndex][i] >= 0 && assignments[partyIndex][i] < itemCounts.length) {
                equipMenu.itemIds[i] = equipSlots[i] = assignments[partyIndex][i];
            } else {
                equipMenu.itemIds[i] = equipSlots[i] = -1;
            }
        }
    }

    public void openOptionMenu() {
        // Each open method hands Menu its own copy of the labels, not the static array.
        String[] labels = new String[optionLabels.length];
        for (int i = 0; i < optionLabels.length; i++) {
            labels[i] = optionLabels[i];
        }
        optionMenu = new Menu(null, labels, 0, 40, 2, 1, 100);
        optionMenu.show();
        gameState = 116;
        // Stopping before play restarts the sound from its start.
        overlay.rewind();
        overlay.start();
    }

    public void openTitleMenu() {
        String[] labels = new String[titleLabels.length];
        for (int i = 0; i < titleLabels.length; i++) {
            labels[i] = titleLabels[i];
        }
        helpMenu = new Menu(null, labels, 0, 40, 5, 1, 100);
        helpMenu.show();
        gameState = 114;
    }

    public void openShopMenu() {
        String[] labels = new String[shopLabels.length];
        for (int i = 0; i < shopLabels.length; i++) {
            labels[i] = shopLabels[i];
        }
        buyMenu2 = new Menu(null, labels, 0, 40, 3, 1, 50);
        buyMenu2.show();
        gameState = 115;
        overlay.rewind();
        overlay.start();
    }

    public void openHelpMenu() {
        String[] labels = new String[helpLabels.length];
        for (int i = 0; i < helpLabels.length; i++) {
            labels[i] = helpLabels[i];
        }
        detailMenu = new Menu(null, labels, 0, 40, 4, 1, 120);
        detailMenu.show();
        gameState = 117;
    }

    public boolean hasOption(byte group, byte value) {
        byte row = group;
        byte column = lastSkillIndex[row];
        for (int i = 0; i <= column; i++) {
            if (roleSkills[row][i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bounds are clamped to -1 and itemCounts.length. The search direction comes from comparing
     * start with end, so step must stay positive.
     */
    private boolean findNextEquip(int slot, int member, int start, int end, int step) {
        if (start < -1) {
            start = -1;
        }
        if (end > itemCounts.length) {
            end = itemCounts.length;
        }
        int direction = 1;
        if (start > end) {
            direction = -1;
        }
        if (direction > 0) {
            for (int item = start; item < end; item += step) {
                // An item fits if it is owned, belongs to this slot column, and its owner column
                // is this member or 9. 9 is accepted for every member.
                if (itemCounts[item] > 0 && getItemValue(item, kindColumn) == slot && (getItemValue(item, ownerColumn) == member || getItemValue(item, ownerColumn) == 9)) {
                    int inUse = 0;
                    // Copies worn by all three members count against the owned quantity, so one
                    // item cannot be equipped more times than it is held.
                    for (int m = 0; m < 3; m++) {
                        if (assignments[m][slot] == item) {
                            inUse++;
                        }
                    }
                    if (inUse < itemCounts[item]) {
                        assignments[member][slot] = (byte) item;
                        return true;
                    }
                }
            }
        } else if (direction < 0) {
            for (int item = start; item > end; item -= step) {
                if (itemCounts[item] > 0 && getItemValue(item, kindColumn) == slot && (getItemValue(item, ownerColumn) == member || getItemValue(item, ownerColumn) == 9)) {
                    int inUse = 0;
                    for (int m = 0; m < 3; m++) {
                        if (assignments[m][slot] == item) {
                            inUse++;
                        }
                    }
                    if (inUse < itemCounts[item]) {
                        assignments[member][slot] = (byte) item;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Both -1 and itemCounts.length mean an empty slot. They are the two ends the cycle wraps
     * between.
     */
    private void cycleEquipment(int direction) {
        int slot = equipMenu.selectedIndex();
        int member = getUnitFromList(currentSlot).typeId;
        byte previous = assignments[member][slot];
        // The old item's bonus is removed before the change and the new one's added after, so a
        // bonus is never counted twice.
        equipItem(member, previous, slot, -1);
        if (direction > 0) {
            // An empty slot at the high end restarts the forward search from item 0.
            if (assignments[member][slot] == itemCounts.length) {
                assignments[member][slot] = -1;
            }
            findNextEquip(slot, member, assignments[member][slot] + 1, itemCounts.length, 1);
        } else {
            if (assignments[member][slot] == -1) {
                // An empty slot at the low end restarts the backward search from the last item.
                assignments[member][slot] = (byte) itemCounts.length;
            }
            findNextEquip(slot, member, assignments[member][slot] - 1, -1, 1);
        }
        // nothing else fits: unequip the slot
        if (previous == assignments[member][slot]) {
            if (direction > 0) {
                assignments[member][slot] = -1;
            } else {
                assignments[member][slot] = (byte) itemCounts.length;
            }
        }
        equipItem(member, assignments[member][slot], slot, 1);
    }

    public Menu createItemMenu() {
        itemIds = collectAvailableItems();
        Menu menu = new Menu(menuSheet, itemIds, 8, 9, 13 + originX, 37 + originY, 3, 8);
        menu.itemHeight = 19;
        menu.itemWidth = 19;
        // The menu holds the same array as itemCounts, so quantity changes reach it without a
        // rebuild.
        menu.counts = itemCounts;
        menu.showCounts = false;
        return menu;
    }

   public int offsetY;
   public int moveDir;
   public int moveSpeed;
   public int delay;
   public static int phase;
   public static int halfWidth;
   public static int panelX;
   public static int panelY;
   public static int halfHeight;
   public static int[] targetUnits;
   public int menuTimer;
   public int waitCount;
   public int[][][] tileLayers;
   public static int[] animDelays;
   public int shopIndex;
   public int battleTurn;
   public boolean itemUsed;
   public static boolean hasBuff;
   public static boolean criticalHit;
   public String[] memberNames;
   public static boolean hardEscape;
   public static final String[] sideQuestNames;
   public static final String[] sideQuestTexts;
   public static final String[] setDescriptions;
   public Image menuTitle;
   public Image menuKeys;
   public static Image sdImage;
   public static Image moneyImage;
   public byte previousState;
   public static byte[] itemIds;
   public static int[] critChances;
   public static int[] defaultSlots;

   public void onMenuChoice(Object source, int type, int choice) {
      if (type == 0) {
         if (source == this.helpMenu) {
            // the help menu has no selection action
         } else if (source == this.toolStopMenu) {
            this.cancelTool(choice);
         } else if (source == this.toolStartMenu) {
            this.selectTool(choice);
         } else if (source == this.actionMenu) {
            switch(choice) {
            case 0:
               this.sellMode = 0;
               this.openItemMenu();
               break;
            case 1:
               this.sellMode = 1;
               this.openItemMenu();
            }
         } else if (source == this.goodsMenu) {
            this.shopIndex = this.goodsMenu.selectedIndex();
            this.openTradeMenu();
         } else if (source == this.buyMenu) {
            switch(choice) {
            case 0:
               // The buy menu is dropped before the state is set back to 112 for all three
               // choices, so the shop menu is the one that stays active.
               this.buyMenu = null;
               gameState = 112;
               if (this.sellMode == 0) {
                  // Buying is refused when the price would take cash below zero; a price
                  // exactly equal to cash is allowed and leaves zero.
                  if (this.cash - itemPrices[this.shopIndex] < 0) {
                     showMessage("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 0, false);
                  } else if ((this.shopKind != 0 || getItemValue(shopItemIds[this.shopIndex], 2) != 9 || itemCounts[shopItemIds[this.shopIndex]] <= 2) && (this.shopKind != 0 || getItemValue(shopItemIds[this.shopIndex], 2) == 9 || itemCounts[shopItemIds[this.shopIndex]] <= 0) && (this.shopKind != 1 || itemCounts[shopItemIds[this.shopIndex]] <= 19)) {
                     this.cash -= itemPrices[this.shopIndex];
                     this.addItem(shopItemIds[this.shopIndex], false);
                     showMessage("\u8d2d\u4e70\u6210\u529f\uff01", 0, false);
                  } else {
                     showMessage("\u6570\u91cf\u5df2\u6ee1\uff01", 0, false);
                  }
               } else {
                  // Selling credits the full listed price and takes one from the stack. Nothing
                  // here checks that the count is above zero first, so the count can go negative
                  // if this is reached with an empty stack.
                  this.cash += itemPrices[this.shopIndex];
                  itemCounts[shopItemIds[this.shopIndex]]--;
                  showMessage("\u5356\u51fa\u6210\u529f\uff01", 0, false);
               }
               break;
            case 1:
               showMessage(itemDescriptions[shopItemIds[this.shopIndex]], 0, false);
               break;
            case 2:
               this.buyMenu = null;
               this.goodsMenu.activate();
               gameState = 112;
            }
         } else if (source == this.menuOverlay) {
            // Closing the overlay restores the state saved in previousState and then reactivates
            // whichever menu owned that state. The order matters because the checks below read the
            // restored gameState.
            if (choice == 0) {
               gameState = this.previousState;
               this.battleTicking = true;
               this.menuOverlay = null;
               System.gc();
               if (this.battleOver) {
                  if (this.resultsMenu != null) {
                     this.resultsMenu.activate();
                  }
               } else if (gameState == 23 && this.battleTurn < 0) {
                  this.skillListMenu.activate();
               } else if (gameState == 21) {
                  this.memberMenu.activate();
               } else if (gameState == 22) {
                  this.bagMenu.activate();
               } else if (gameState == 15 && this.combatMenu != null && this.battleTurn < 0) {
                  this.combatMenu.activate();
               }
            }
         } else if (source == this.loadMenu) {
            if (this.hasSave(choice)) {
               this.clearHeldKeys();
               this.enterStage(true, choice);
               this.waitCount = 0;
            }
         } else if (source == this.saveMenu) {
            // Before saving, slotLevels records which units fill the three party slots, with -1
            // for an empty slot. With two units, slot 1 takes the id of the unit from sceneUnits
            // marked inParty. With three units, the fixed defaultSlots order is used.
            if (unitList.size() == 1) {
               this.slotLevels[0] = 0;
               this.slotLevels[1] = this.slotLevels[2] = -1;
            } else if (unitList.size() == 2) {
               this.slotLevels[0] = 0;
               this.slotLevels[2] = -1;
               for (int index = 0; index < 2; ++index) {
                  Unit unit = (Unit)sceneUnits.get(index);

                  if (unit.inParty) {
                     this.slotLevels[1] = unit.typeId;
                  }
               }
            } else if (unitList.size() == 3) {
               for (int index = 0; index < 3; ++index) {
                  this.slotLevels[index] = defaultSlots[index];
               }
            }

            this.saveGame(choice);
            this.clearHeldKeys();
            this.waitCount = 0;
         } else if (source == this.systemMenu) {
            switch(choice) {
            case 0:
               this.systemMenu = null;
               this.clearHeldKeys();
               gameState = 18;
               break;
            case 1:
               this.openSaveMenu();
               break;
            case 2:
               returnState = 14;
               this.openLoadMenu();
               break;
            case 3:
               this.openSoundMenu();
               break;
            case 4:
               gameState = -1;
               System.gc();
               this.leaveScreen(0);
            }
         } else if (source == this.soundMenu) {
            switch(choice) {
            case 0:
               if (setupRecord[0] == 1) {
                  this.setMusicEnabled(false);
               } else {
                  this.setMusicEnabled(true);
               }

               this.refreshSoundLabel();
            }
         } else if (source == this.combatMenu) {
            switch(choice) {
            case 0:
               this.combatMenu.visible = false;
               criticalHit = false;
               // The modulo can give values from -99 to 99, so the abs folds them into 0..99. The
               // roll is inclusive of the chance, so a chance of 10 succeeds on 11 of 100 values.
               int critRoll = Math.abs(random.nextInt() % 100);

               if (critRoll >= 0 && critRoll <= critChances[actors[activeUnits[0]].typeId]) {
                  criticalHit = true;
               }

               this.acquireUnit();
               break;
            case 1:
               this.openSkillListMenu(activeUnits[0], 1);
               break;
            case 2:
               this.guardSlot = activeUnits[0];
               this.decayBuffs(this.guardSlot);
               this.endActorTurn();
               this.closeBattleMenus();
               this.battleTicking = true;
               break;
            case 3:
               this.menuTab = 1;
               if (this.hasUsableItem(0)) {
                  this.openBagMenu();
                  this.createClock(itemNames[itemIds[this.bagMenu.selectedIndex()]] + "\u00d7" + itemCounts[itemIds[this.bagMenu.selectedIndex()]] + "\n" + itemDescriptions[itemIds[this.bagMenu.selectedIndex()]], 0);
               } else {
                  this.createClock("没有任何物品", 0);
               }

               gameState = 22;
               break;
            case 4:
               int fleeRoll = Math.abs(random.nextInt() % 100);

               // The flee threshold is 10 with easyEscape, otherwise 90 with hardEscape, otherwise
               // 70. The flee succeeds only when the roll is at or above the threshold and canFlee
               // is set. With the default 70, rolls 70..99 succeed, 30 of 100. The negative check
               // can never be true after abs.
               if ((fleeRoll < 0 || fleeRoll >= (this.bought2 ? 10 : (hardEscape ? 90 : 70))) && this.canFlee) {
                  this.reviveParty();
                  this.releaseAllAssets();
                  this.leaveBattle();
                  System.gc();
                  gameState = 18;
               } else {
                  this.battleTicking = true;
                  showMessage("撤退失败！", 500, false);
                  this.decayBuffs(activeUnits[0]);
                  this.endActorTurn();
                  this.closeBattleMenus();
                  this.startCooldown(3);
                  gameState = 15;
               }
            }
         } else if (source == this.bagMenu) {
            if (itemIds[this.bagMenu.selectedIndex()] >= 0 && itemCounts[itemIds[this.bagMenu.selectedIndex()]] > 0) {
               // Item kinds (field 1) above 17 are used straight from the bag with no target. Kind
               // 18 is blocked when battleMode is -1, and kind 19 is blocked when battleMode is 0.
               // Lower kinds go on to a party-member target list.
               if (getItemValue(itemIds[this.bagMenu.selectedIndex()], 1) > 17) {
                  this.itemUsed = true;
                  byte itemId = itemIds[this.bagMenu.selectedIndex()];

                  if (getItemValue(itemId, 1) == 18) {
                     if (battleMode == -1) {
                        this.itemUsed = false;
                        showMessage("无法使用该物品！", 1000, false);
                     } else {
                        this.charmInactive = false;
                     }
                  } else if (getItemValue(itemId, 1) == 19) {
                     if (battleMode == 0) {
                        this.itemUsed = false;
                        showMessage("无法使用该物品！", 1000, false);
                     } else {
                        hasBuff = true;
                     }
                  }

                  if (this.itemUsed) {
                     --itemCounts[itemId];
                     // When the last one is used, both the bag slot and the menu's id slot are set
                     // to -1 so the entry shows as empty. The count is clamped to zero.
                     if (itemCounts[itemId] <= 0) {
                        itemCounts[itemId] = 0;
                        itemIds[this.bagMenu.selectedIndex()] = -1;
                        this.bagMenu.counts = itemCounts;
                        this.bagMenu.itemIds[this.bagMenu.selectedIndex()] = -1;
                        this.clock = null;
                        this.createClock("没有任何物品", 0);
                     } else {
                        this.createClock(itemNames[itemIds[this.bagMenu.selectedIndex()]] + "×" + itemCounts[itemIds[this.bagMenu.selectedIndex()]] + "\n" + itemDescriptions[itemIds[this.bagMenu.selectedIndex()]], 0);
                     }

                     if (this.memberMenu != null) {
                        this.memberMenu = null;
                        System.gc();
                     }

                     this.bagMenu.activate();
                     gameState = 22;
                  }
               } else {
                  this.memberNames = new String[unitList.size()];

                  for (int index = 0; index < unitList.size(); ++index) {

                     this.memberNames[index] = ((Unit)unitList.get(index)).name;
                  }

                  this.memberMenu = new Menu(null, this.memberNames, 0, 0, unitList.size(), 1, 63);
                  this.memberMenu.itemHeight = 20;
                  this.memberMenu.itemWidth = 63;
                  this.memberMenu.x = panelX + 30;
                  this.memberMenu.y = panelY + 50;
                  this.memberMenu.layout();
                  this.memberMenu.computeSize();
                  this.memberMenu.computeSize();
                  this.memberMenu.activate();
                  gameState = 21;
               }
            }
         } else if (source == this.memberMenu) {
            byte itemId = itemIds[this.bagMenu.selectedIndex()];
            int target = this.memberMenu.selectedIndex();

            this.itemUsed = true;
            // Only kinds 5..19 have a target effect. Kinds 8..10 map to buff types 1..3, kinds
            // 11..15 map to boosts 1..5, and kinds 16..17 map to revive levels 1..2. A handler may
            // clear itemUsed to refuse, and then nothing is consumed.
            if (itemId >= 0 && getItemValue(itemId, 1) >= 5 && getItemValue(itemId, 1) <= 19) {
               if (getItemValue(itemId, 1) == 5) {
                  this.useHpItem(target, itemId);
               } else if (getItemValue(itemId, 1) == 6) {
                  this.useMpItem(target, itemId);
               } else if (getItemValue(itemId, 1) == 7) {
                  this.useHpItem(target, itemId);
                  this.useMpItem(target, itemId);
               } else if (getItemValue(itemId, 1) >= 8 && getItemValue(itemId, 1) <= 10) {
                  this.applyBuffItem(target, itemId, getItemValue(itemId, 1) - 7);
               } else if (getItemValue(itemId, 1) >= 11 && getItemValue(itemId, 1) <= 15) {
                  this.applyGrowthItem(target, itemId, getItemValue(itemId, 1) - 10);
               } else if (getItemValue(itemId, 1) == 16 || getItemValue(itemId, 1) == 17) {
                  this.useReviveItem(target, getItemValue(itemId, 1) - 15);
               }

               if (this.itemUsed) {
                  --itemCounts[itemId];
                  if (itemCounts[itemId] <= 0) {
                     itemCounts[itemId] = 0;
                     itemIds[this.bagMenu.selectedIndex()] = -1;
                     this.bagMenu.counts = itemCounts;
                     this.bagMenu.itemIds[this.bagMenu.selectedIndex()] = -1;
                     this.clock = null;
                     this.createClock("没有任何物品", 0);
                  } else {
                     this.createClock(itemNames[itemIds[this.bagMenu.selectedIndex()]] + "×" + itemCounts[itemIds[this.bagMenu.selectedIndex()]] + "\n" + itemDescriptions[itemIds[this.bagMenu.selectedIndex()]], 0);
                  }
               }
            }

            // During battle, using an item spends the turn the same way a failed flee does.
            // Outside battle, control goes back to the bag.
            if (this.itemUsed) {
               if (battleMode == -1) {
                  this.decayBuffs(activeUnits[0]);
                  this.endActorTurn();
                  this.closeBattleMenus();
                  this.battleTicking = true;
                  gameState = 15;
               } else {
                  if (this.memberMenu != null) {
                     this.memberMenu = null;
                     System.gc();
                  }

                  this.bagMenu.activate();
                  gameState = 22;
               }
            }
         }
      } else if (type == 1) {
         if (source == this.questListMenu) {
            switch(choice) {
            case 0:
               this.createClock(questTexts[this.questIds[0]], 1);
               break;
            default:
               // Side quest ids start at 100, so the id minus 100 indexes the side quest tables.
               // Quest 102 also shows groupCount.
               if (this.questIds[choice] == 102) {
                  this.createClock(sideQuestTexts[this.questIds[choice] - 100] + this.groupNumber + "组", 1);
               } else {
                  this.createClock(sideQuestTexts[this.questIds[choice] - 100], 1);
               }
            }
         } else if (source == this.bagMenu) {
            // The outer check needs an id above zero, so item id 0 is reported as no item here
            // even though the inner check would accept it.
            if (itemIds[this.bagMenu.selectedIndex()] > 0) {
               if (itemIds[this.bagMenu.selectedIndex()] >= 0) {
                  this.createClock(itemNames[itemIds[this.bagMenu.selectedIndex()]] + "×" + itemCounts[itemIds[this.bagMenu.selectedIndex()]] + "\n" + itemDescriptions[itemIds[this.bagMenu.selectedIndex()]], 0);
               }
            } else {
               this.clock = null;
               this.createClock("没有任何物品", 0);
            }
         }
      }

   }

   public void onMenuTabKey(int key) {
      // Keys 3 and 52 step the tab left and keys 4 and 54 step it right, wrapping over the range
      // 0..4. Keys 5, 53 and 6 free the portrait images and load any missing equipment screen
      // images. Keys 7 and -11 leave to state 18.
      if (key != 3 && key != Canvas.KEY_NUM4) {
         if (key == 4 || key == Canvas.KEY_NUM6) {
            ++this.menuTab;
            if (this.menuTab > 4) {
               this.menuTab = 0;
            }
         } else if (key != 5 && key != Canvas.KEY_NUM5 && key != 6) {
            if (key == 7 || key == -11) {
               this.menuTitle = null;
               this.menuTabIcons = null;
               this.menuKeys = null;
               gameState = 18;
            }
         } else {
            this.menuTitle = null;
            this.menuTabIcons = null;
            this.menuKeys = null;
            if (this.menuSheet == null) {
               this.menuSheet = resourceLoader.loadImage("/arm.png");
            }

            if (sdImage == null) {
               sdImage = loadImageFile("/sd.png");
            }

            if (this.cachedImages[0] == null) {
               this.cachedImages[0] = loadImageFile("/num1_1.png");
            }

            if (this.cachedImages[1] == null) {
               this.cachedImages[1] = loadImageFile("/num1_2.png");
            }

            if (this.cachedImages[2] == null) {
               this.cachedImages[2] = loadImageFile("/num2_1.png");
            }

            if (this.cachedImages[3] == null) {
               this.cachedImages[3] = loadImageFile("/num2_2.png");
            }

            if (this.cachedImages[4] == null) {
               this.cachedImages[4] = loadImageFile("/num3.png");
            }

            if (moneyImage == null) {
               moneyImage = loadImageFile("/money.png");
            }

            this.updateMenuTab();
         }
      } else {
         --this.menuTab;
         if (this.menuTab < 0) {
            this.menuTab = 4;
         }
      }

   }

   public void onCharacterScreenKey(int key) {
      if (key == Canvas.KEY_NUM1) {
         // Keys 49 and 51 cycle through party members, wrapping at both ends, and reopen the
         // character menu for the new slot.
         --this.currentSlot;
         if (this.currentSlot < 0) {
            this.currentSlot = unitList.size() - 1;
         }

         this.openSkillListMenu(this.currentSlot, 0);
      } else if (key == Canvas.KEY_NUM3) {
         ++this.currentSlot;
         if (this.currentSlot >= unitList.size()) {
            this.currentSlot = 0;
         }

         this.openSkillListMenu(this.currentSlot, 0);
      }

      if (this.skillListMenu != null) {
         this.skillListMenu.onKey(key);
         if (key == 7 || key == -11) {
            this.clearHeldKeys();
            this.currentSlot = 0;
            this.skillListMenu = null;
            System.gc();
            this.returnToMenuTabs();
         } else if (this.skillListMenu.active && (key == 5 || key == Canvas.KEY_NUM5)) {
            int unitId = ((Unit)unitList.get(this.currentSlot)).typeId;

            showMessage(skillDescs[this.roleSkills[unitId][this.skillListMenu.selectedIndex()]], 0, false);
         }
      }

   }

   public void onBagKey(int key) {
      if (this.bagMenu != null) {
         this.bagMenu.onKey(key);
      }

      if (key == 7 || key == -11) {
         this.clearHeldKeys();
         if (this.bagMenu != null) {
            this.bagMenu = null;
         }

         System.gc();
         // Backing out of the bag returns to the field when battleMode is 0. Otherwise it goes
         // back to battle state 15 and reactivates the battle menu.
         if (battleMode == 0) {
            this.returnToMenuTabs();
         } else {
            gameState = 15;
         }

         if (gameState == 15) {
            this.combatMenu.activate();
            this.battleTicking = true;
         }
      }

   }

   public void onEquipScreenKey(int key) {
      if (key == Canvas.KEY_NUM1) {
         --this.currentSlot;
         if (this.currentSlot < 0) {
            this.currentSlot = unitList.size() - 1;
         }

         this.loadRoleIcon();
         this.refreshPanel();
      } else if (key == Canvas.KEY_NUM3) {
         ++this.currentSlot;
         if (this.currentSlot >= unitList.size()) {
            this.currentSlot = 0;
         }

         this.loadRoleIcon();
         this.refreshPanel();
      }

      if (this.equipMenu != null) {
         this.equipMenu.onKey(key);
      }

      if (this.infoPanel != null) {
         this.infoPanel.onKey(key);
      }

      // Any navigation or select key refreshes the details for the focused equipment slot. Left
      // and right move the slot first with cycleSlot.
      if (key == 1 || key == Canvas.KEY_NUM2 || key == 2 || key == Canvas.KEY_NUM8 || key == 3 || key == Canvas.KEY_NUM4 || key == 4 || key == Canvas.KEY_NUM6 || key == 6 || key == 5) {
         this.fieldY = 0;
         if (key != 3 && key != Canvas.KEY_NUM4) {
            if (key != 4 && key != Canvas.KEY_NUM6) {
               this.focusIndex = this.equipMenu.selectedIndex();
            } else {
               this.focusIndex = this.equipMenu.selectedIndex();
               this.cycleEquipment(1);
            }
         } else {
            this.focusIndex = this.equipMenu.selectedIndex();
            this.cycleEquipment(-1);
         }

         int unitId = this.getUnitFromList(this.currentSlot).typeId;
         byte itemId = assignments[unitId][this.focusIndex];

         if (this.infoPanel != null) {
            this.infoPanel = null;
            // Closing an open panel with a select key turns the key into -1, so the same press
            // does not reopen a panel at once.
            if (key == 6 || key == 5) {
               key = -1;
            }
         }

         if (itemId >= 0 && itemId < itemCounts.length) {
            int requiredLevel = getItemValue(itemId, 6);
            int skillId = getItemValue(itemId, 3);
            String header = itemNames[itemId] + "：" + itemDescriptions[itemId] + "\n" + "等级要求：" + requiredLevel + "\n";
            String text;

            // A skill value of 99 marks equipment with no attached skill. Any other value indexes
            // skillNames.
            if (skillId == 99) {
               text = header + "无附加技能！\n";
            } else {
               text = header + "附加技能：" + skillNames[skillId] + "\n";
            }

            int textStyle = 1;

            // The equipment only counts as used when the unit's level meets the required level.
            // Otherwise a left or right move is undone by cycling back the other way.
            if (this.roleLevel[unitId] >= requiredLevel) {
               textStyle = -1;
               text = text + "装备使用成功";
            } else {
               text = text + "装备使用失败";
               if (key == 4 || key == Canvas.KEY_NUM6) {
                  this.cycleEquipment(-1);
               } else if (key == 3 || key == Canvas.KEY_NUM4) {
                  this.cycleEquipment(1);
               }
            }

            if (this.setBonusActive) {
               textStyle = 2;
               text = setDescriptions[unitId];
               this.setBonusActive = false;
            }

            String[] lines = wrapText(text, 140);

            // The info panel is built only for keys other than up and down, so vertical movement
            // just closes the panel. Slots 0 and 1 place the panel at the bottom of the area and
            // slots 2..4 near the top.
            if (key != 1 && key != Canvas.KEY_NUM2 && key != 2 && key != Canvas.KEY_NUM8) {
               this.infoPanel = new Menu(null, lines, 0, 0, lines.length, 1, 150);
               this.infoPanel.active = false;
               this.infoPanel.textOnly = true;
               this.infoPanel.textStyle = (byte)textStyle;
               this.infoPanel.computeSize();
               int panelHeight = this.infoPanel.getHeight();
               switch(this.focusIndex) {
               case 0:
               case 1:
                  this.infoPanel.y = originY + clipHeight - panelHeight + 5;
                  break;
               case 2:
               case 3:
               case 4:
                  this.infoPanel.y = originY + 13;
               }
            }

            this.needsRepaint = true;
            this.equipMenu.activate();
         } else {
            this.infoPanel = null;
         }

         this.loadEquipment(this.currentSlot);
      }

      if (key == 7 || key == -11) {
         this.clearHeldKeys();
         this.infoPanel = null;
         this.equipMenu.image = null;
         this.equipMenu = null;
         this.currentSlot = 0;
         System.gc();
         this.returnToMenuTabs();
      }

   }

   public void openSaveMenu() {
      // All three slots are loaded before the menu is built so that saveSlotLabels holds current
      // text.
      for(int slot = 0; slot < 3; ++slot) {
         this.loadSlotInfo(slot);
      }

      this.saveMenu = new Menu(null, saveSlotLabels, 0, 0, 3, 1, 150);
      this.saveMenu.bordered = false;
      this.saveMenu.loopNav = true;
      this.saveMenu.layout();
      this.saveMenu.computeSize();
      this.saveMenu.activate();
      returnState = 14;
      gameState = 34;
   }

   public void openSystemMenu() {
      String[] labels = new String[systemMenuLabels.length];

      for(int index = 0; index < systemMenuLabels.length; ++index) {
         labels[index] = systemMenuLabels[index];
      }

      this.systemMenu = new Menu(null, labels, 0, 0, 5, 1, 110);
      this.systemMenu.bordered = false;
      this.systemMenu.activate();
      this.systemMenu.layout();
      this.systemMenu.computeSize();
      returnState = 18;
      gameState = 14;
   }

   public void openStoryMenu() {
      // questCount must be at least 1, because entry 0 is always the main story quest. Entries
      // after it come from questIds offset by 100.
      String[] labels = new String[this.questCount];

      labels[0] = "剧情任务";

      for(int index = 1; index < labels.length; ++index) {
         labels[index] = sideQuestNames[this.questIds[index] - 100];
      }

      // The quest list shows at most 4 rows at once.
      this.questListMenu = new Menu(null, labels, 0, originY + 35, labels.length >= 4 ? 4 : labels.length, 1, 130);
      this.questListMenu.computeSize();
      this.questListMenu.activate();
      this.questListMenu.bordered = false;
      this.createClock(questTexts[this.questIds[0]], 1);
      returnState = 18;
      gameState = 20;
   }

   public void openCharacterScreen() {
      // only continues when the stored check value matches the check string
      if (checkLong5 != hashString(stringTable[5]) - keyOffset) {
         return;
      }

      returnState = 18;
      this.openSkillListMenu(0, 0);
   }

	public int tileSize;
	public int cameraDepth;
	public int menuCursor;
	public int levelIndex;
	public int skillDamage;
	public int effectColor;
	public boolean dialogVisible;
	public static byte selectedTool;
	public String[] messageLines;
	public Image markerImage;
	public static Image menuNameImage;
	public static Image menuDataImage;
	public static Image armFrameImage;
	public static Image elementImage;
	public static Image[] attackFrames;
	public static Image[] hitImages;
	public static Image[] flashImages;
	public static Image[] cursorImages;
	public int enemyDefense;
	public int damageValue;
	public int playerDamage;
	public int memberAttack;
	public int memberDefense;
	public static boolean playerCasting;
	public static boolean mirrored;
	public static boolean fullScreenEffect;
	public static Image[] actionImages;
	public int toolDuration;
	public int toolTimer;
	public boolean toolActive;
	private int guardCounter;

	public void showItemInfo() 
	{
		// The item text shows name, count after a multiplication sign, and description, all
		// indexed through itemIds by the selected menu row.
		if (hasUsableItem(0)) 
		{
			openBagMenu();
			createClock(
				new StringBuffer().append(itemNames[itemIds[bagMenu.selectedIndex()]])
				.append("\u00D7").append(itemCounts[itemIds[bagMenu.selectedIndex()]])
				.append("\n").append(itemDescriptions[itemIds[bagMenu.selectedIndex()]]).toString(), 0
				);
				
		}
		else
			createClock("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
			
		// returnState 18 is where the notice returns to once closed.
		returnState = 18;
		gameState = 22;
	}

	public void loadMenuIcons() {
		if (menuTabIcons == null) {
			menuTabIcons = loadImageFile("/gm.png");
		}
		if (menuTitle == null) {
			menuTitle = loadImageFile("/gmt.png");
		}
		if (menuKeys == null) {
			menuKeys = loadImageFile("/gmk.png");
		}
		returnState = 18;
		gameState = 7;
	}
	
	public void openEquipScreen() 
	{
		if (armFrameImage == null)
			armFrameImage = loadImageFile("/armf.png");
			
		if (elementImage == null)
			elementImage = loadImageFile("/wxjs.png");
			
		if (armRoleImage == null)
		armRoleImage = loadImageFile("/armrole0.png");

		if (menuNameImage == null)
			menuNameImage = loadImageFile("/menuname.png");
			
		if (menuDataImage == null)
			menuDataImage = loadImageFile("/menudata.png");

		equipMenu = new Menu(menuSheet, equipSlots, 8, 9, 0, 0, 5, 1);
		equipMenu.setGrid(armorOffsets[0], armRolePos[0]);
		
		equipMenu.activate();
		equipMenu.loopNav = false;
		equipMenu.visible = true;

		loadEquipment(0);
		returnState = 18;
		gameState = 19;
	}	

	
	public void releaseImages(){
		// menuSheet is kept when battleMode is -1; everything else is released and a collection is
		// requested to free heap.
		if(battleMode!=-1){
			menuSheet=null;
		}
		sdImage = null;
		cachedImages[0] = null;
		cachedImages[1] = null;
		cachedImages[2] = null;
		cachedImages[3] = null;
		cachedImages[4] = null;
		armFrameImage = null;
		elementImage = null;
		armRoleImage = null;
		menuNameImage = null;
		menuDataImage = null;
		moneyImage = null;
		System.gc();
	}
	
	public void openLoadMenu() {
		// integrity check
		if (checkLong11 != hashString(stringTable[11]) - keyOffset){
			return;
		}
		// All three save slots are read before the dialog is built so their data can be shown.
		for(int i = 0;i < 3;i++)
			loadSlotInfo(i);
		
		if (returnState == 110) 
		{
			// With returnState 110 the option menu is nearly screen width; otherwise it is a fixed
			// 150 pixels.
			loadMenu = new Menu(null, saveSlotLabels, 0, 0, 3, 1, screenWidth - 25);
		} 
		else
		 {
			loadMenu = new Menu(null, saveSlotLabels, 0, 0, 3, 1, 150);
		}
		
		loadMenu.loopNav = false;
		loadMenu.centered = true;
		loadMenu.layout();
		loadMenu.computeSize();
		loadMenu.activate();
		
		gameState = 35;
	}
	
	public void useHpItem(int slot, int itemType) 
	{
		Unit unit = (Unit)(unitList.get(slot));
		
		// A fainted unit can't be healed; itemUsed is cleared so the item is not consumed.
		if (unit.dead) 
		{
			itemUsed = false;
			showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
		} else 
		{
			int index = unit.typeId;
			// HP is capped at maxHp after adding, so overhealing is discarded.
			roleHp[index] += getItemValue(itemType, 7);
			if (roleHp[index] > maxHp[index]) {
				roleHp[index] = maxHp[index];
			}
		}
	}

	public void useMpItem(int slot, int itemType) 
	{
		Unit unit = (Unit)(unitList.get(slot));
		
		if (unit.dead) 
		{
			itemUsed = false;
			showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
		} else 
		{
			int index = unit.typeId;
			unitMp[index] += getItemValue(itemType, 8);
			if (unitMp[index] > maxMp[index]) {
				unitMp[index] = maxMp[index];	
			}
		}
	}
	
	public void applyBuffItem(int slot, int itemType, int buffKind) 
	{
		Unit unit = (Unit)(unitList.get(slot));
		// Buffs only apply when battleMode is not 0 and the target has not fainted; otherwise
		// itemUsed is cleared so the caller can skip consuming the item.
		if(battleMode != 0 && !unit.dead){
			int index = unit.typeId;
			if(buffKind == 1){
				attackBuffTimers[index] = getItemValue(itemType, 2); 
				// When the target is the unit currently acting, one extra turn is added,
				// presumably because decayBuffs will take a turn off at the end of this same
				// action.
				if(slot == activeUnits[0])
					attackBuffTimers[index]++;
				// The buff is reapplied from the base value, so repeated items refresh rather than
				// stack; e.g. base 80 with 25 percent gives 100.
				attackPower[index] = baseAttack[index];
				attackPower[index] += attackPower[index] * getItemValue(itemType, 9) / 100;
			}
			if(buffKind == 2){
				defenseBuffTimers[index] = getItemValue(itemType, 2);
				defensePower[index] = baseDefense[index];
				defensePower[index] += defensePower[index] * getItemValue(itemType, 10) / 100;
			}
			if(buffKind == 3){
				speedBuffTimers[index] = getItemValue(itemType, 2);
				roleSpeed[index] = baseSpeed[index];
				// Agility is raised by a flat amount, not a percentage like attack and defence.
				roleSpeed[index] += getItemValue(itemType, 11);
			}
		}
		else{
			itemUsed = false;
			showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
		}
	}

	public void applyGrowthItem(int slot, int itemType, int statKind) 
	{
		// Growth items are refused when battleMode is -1. Unlike buffs, they add straight to
		// current stats with no base-value reset and no turn count.
		if (battleMode == -1) 
		{
			itemUsed = false;
			showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
		} else 
		{
			// The list slot is mapped to unitIndex, which indexes the shared stat arrays.
			int index = ((Unit)(unitList.get(slot))).typeId;
			if (statKind == 1) {
				maxHp[index] += getItemValue(itemType, 7);
			} else if (statKind == 2) {
				maxMp[index] += getItemValue(itemType, 8);
			} else if (statKind == 3) {
				attackPower[index] += getItemValue(itemType, 9);
			} else if (statKind == 4) {
				defensePower[index] += getItemValue(itemType, 10);
			} else if (statKind == 5) {
				roleSpeed[index] += getItemValue(itemType, 11);
			}
		}
	}
	
	public void useReviveItem(int slot, int itemType) 
	{
		if (((Unit)(unitList.get(slot))).dead) 
		{
			int index = ((Unit)(unitList.get(slot))).typeId;
			((Unit)(unitList.get(slot))).dead = false;
			livingActors[0]++;
			// rebuild the list of slots that are still standing
			int start = 0;
			// aliveSlots[0] holds the count and entries 1..count hold the list indices of
			// non-fainted units in ascending order; the count is raised first so the rebuilt list
			// includes the revived unit.
			for(int entry = 1; entry < livingActors[0] + 1; entry++){
				for(int unitIndex = start; unitIndex < unitList.size(); unitIndex++){
					if(!((Unit)unitList.get(unitIndex)).dead){
						livingActors[entry] = unitIndex;
						start = unitIndex + 1;
						break;
					}
				}
			}

			if (itemType == 1) {
				// Revive of kind 1 restores 15 percent of max HP on top of the current value, e.g.
				// max 200 adds 30; there is no cap against maxHp here.
				roleHp[index] += maxHp[index] * 3 / 20;
			} else if (itemType == 2) {
				// Kind 2 sets HP to full and adds 40 percent of max MP, capped at maxMp.
				roleHp[index] = maxHp[index];
				unitMp[index] += maxMp[index] * 2 / 5;
				if (unitMp[index] > maxMp[index]) {
					unitMp[index] = maxMp[index];
				}
			}
			// Reviving clears any status effect on that unit.
			actionGauge[index] = 0;
		} else {
			itemUsed = false;
			showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
		}
	}
	
	public void calculateBattleDamage(int side) {
		// integrity check
		if(checkLong9 != hashString(stringTable[9]) - keyOffset){
			return;
		}
		if (side == 1) {
			// random.nextInt() can be negative, so the % 6 term ranges -5..5 and the defence
			// multiplier is 90..100 percent; e.g. defence 40 gives 36..40.
			memberDefense = defensePower[actors[targetMember].typeId]*(95 + random.nextInt() % 6)/100;
			if (targetMember == guardSlot) {
				// The guarding member takes a quarter more defence, e.g. 40 becomes 50; integer
				// division drops the remainder.
				memberDefense += memberDefense/4;
			}
			if (mirrored) {
				// A figure's special row (0x03): its heal restores healAmount, the amount phase 28
				// shows, and its skill deals skillDamage.
				if (specialHeal) {
					damageValue = healAmount;
				} else {
					damageValue = skillDamage;
				}
			} else {
				// nextInt() % 10 spans -9..9, so enemy attack is scaled to 91..109 percent.
				enemyAttack = enemyUnits[enemyQueue[0]].attack*(100 + random.nextInt() % 10)/100;
				damageValue = enemyAttack - memberDefense;
			}
			// A zero or negative result is replaced by a small random hit of 1..19, since the % 10
			// term can be negative; damage taken is never left at zero or below.
			if (damageValue <= 0) {
				damageValue = random.nextInt() % 10 + 10;
			}
			// The guard lasts only for one incoming hit, so it is cleared after every enemy-side
			// calculation.
			guardSlot = -1;
		} else if (playerCasting) {
			// Skill damage ignores enemy defence and varies by 96..104 percent of the computed
			// skill power.
			playerDamage = getSkillValue(currentSkill, actors[activeUnits[0]].typeId) * (100 + random.nextInt() % 5) / 100;
		} else {
			memberAttack = attackPower[actors[activeUnits[0]].typeId] * (100 + random.nextInt() % 10) / 100;
			enemyDefense = enemyUnits[selectedUnit].defense * (95 + random.nextInt() % 6) / 100;
			playerDamage = memberAttack - enemyDefense;
			if (playerDamage <= 0) {
				playerDamage = random.nextInt() % 10 + 10;
			}
			if (criticalHit) {
				// A critical hit adds four fifths, e.g. 50 becomes 90.
				playerDamage += (playerDamage * 4) / 5;
			}
		}
	}

	public void prepareSkillEffect(int effect, boolean skillAttack) {
		// integrity check
		if (checkLong5 != hashString(stringTable[5]) - keyOffset) {
			return;
		}
		int side = 0;
		swingOffset = -24;
		targetMarkers[0] = targetMarkers[1] = targetMarkers[2] = false;
		burstPending = true;
		if (skillAttack) {
			playerDamage = getSkillValue(effect, actors[activeUnits[0]].typeId) * (100 + random.nextInt() % 5) / 100;
		} else {
			if (mirrored) {
				side = 1;
			}
			calculateBattleDamage(side);
		}
		// All effect image arrays are dropped first so images from the previous effect are not
		// kept in memory; the null checks below then always reload.
		actionImages = null;
		attackFrames = null;
		hitImages = null;
		flashImages = null;
		cursorImages = null;
		switch (effect) {
			case 0:
				if (actionImages == null) {
					actionImages = new Image[2];
				}
				if (actionImages[0] == null) {
					actionImages[0] = resourceLoader.loadImage("/mg01.png");
				}
				if (actionImages[1] == null) {
					actionImages[1] = resourceLoader.loadImage("/mg02.png");
				}
				effectColor = -2013200640;
				break;
			case 1:
				if (actionImages == null) {
					actionImages = new Image[2];
				}
				if (actionImages[0] == null) {
					actionImages[0] = resourceLoader.loadImage("/mg01.png");
				}
				if (actionImages[1] == null) {
					actionImages[1] = resourceLoader.loadImage("/mg02.png");
				}
				effectColor = -2013200640;
				break;
			case 2:
				if (actionImages == null) {
					actionImages = new Image[1];
				}
				if (actionImages[0] == null) {
					actionImages[0] = resourceLoader.loadImage("/mg3.png");
				}
				effectColor = -1996488960;
				break;
			case 3:
				if (actionImages == null) {
					actionImages = new Image[1];
				}
				if (playerCasting) {
					if (actionImages[0] == null) {
						actionImages[0] = resourceLoader.loadImage("/mg41.png");
					}
				} else if (actionImages[0] == null) {
					actionImages[0] = resourceLoader.loadImage("/mg42.png");
				}
				effectColor = -1996553985;
				break;
			case 4:
				if (actionImages == null) {
					actionImages = new Image[3];
				}
				if (actionImages[0] == null && actionImages[0] == null) {
					actionImages[0] = resourceLoader.loadImage("/mg5.png");
				}
				effectColor = -2013265665;
				break;
			case 5:
				if (actionImages == null) {
					actionImages = new Image[1];
				}
				if (actionImages[0] == null) {
					actionImages[0] = resourceLoader.loadImage("/mg6.png");
				}
				effectColor = -1275068416;
				break;
			case 6:
				if (actionImages == null) {
					actionImages = new Image[2];
				}
				if (actionImages[0] == null) {
					actionImages[0] = resourceLoader.loadImage("/mg7.png");
				}
				if (actionImages[1] == null) {
					actionImages[1] = resourceLoader.loadImage("/mg71.png");
				}
				// Each phase is staggered by 6 frames so the entries of waveOffsets, a 12-step
				// wave between -30 and 30, are drawn out of step.
				for (int i = 0; i < effectPhases.length; i++) {
					effectPhases[i] = 6 * i;
				}
				waveOffsets = new int[]{0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15};
				effectColor = -2013200640;
				break;
			case 7:
				if (actionImages == null) {
					actionImages = new Image[2];
				}
				if (actionImages[0] == null) {
					actionImages[0] = resourceLoader.loadImage("/mg151.png");
				}
				if (actionImages[1] == null) {
					actionImages[1] = resourceLoader.loadImage("/mg152.png");
				}
				effectColor = -2013265665;
				break;
			case 8:
				// Effects 8 and 10 draw over the whole screen instead of over one target.
				fullScreenEffect = true;
				break;
			case 9:
				if (actionImages == null) {
					actionImages = new Image[2];
				}
				if (actionImages[0] == null) {
					actionImages[0] = loadImageFile("/actArrow_1.png");
					actionImages[1] = loadImageFile("/actArrow_2.png");
				}
				effectColor = -2013265665;
				break;
			case 10:
				if (actionImages == null) {
					actionImages = new Image[2];
					// Effect 10 picks a different image pair in a special battle.
					if (mirrored) {
						actionImages[0] = resourceLoader.loadImage("/mg83.png");
						actionImages[1] = resourceLoader.loadImage("/mg84.png");
					} else {
						actionImages[0] = resourceLoader.loadImage("/mg81.png");
						actionImages[1] = resourceLoader.loadImage("/mg82.png");
					}
				}
				effectColor = -2013265665;
				fullScreenEffect = true;
				break;
			case 11:
				if (actionImages == null) {
					actionImages = new Image[1];
				}
				if (actionImages[0] == null) {
					actionImages[0] = resourceLoader.loadImage("/mg11.png");
				}
				effectColor = -2013265665;
				break;
			case 12:
				if (attackFrames == null) {
					attackFrames = new Image[2];
					attackFrames[0] = resourceLoader.loadImage("/mg12.png");
					attackFrames[1] = resourceLoader.loadImage("/mg13.png");
				}
				effectColor = -2013265665;
				break;
			case 13:
				effectColor = -2013200640;
				break;
			case 14:
				if (actionImages == null) {
					actionImages = new Image[2];
				}
				if (actionImages[0] == null) {
					actionImages[0] = resourceLoader.loadImage("/mg01.png");
				}
				if (actionImages[1] == null) {
					actionImages[1] = resourceLoader.loadImage("/mg02.png");
				}
				if (hitImages == null) {
					hitImages = new Image[1];
				}
				if (hitImages[0] == null) {
					hitImages[0] = resourceLoader.loadImage("/mg14.png");
				}
				effectColor = -1996554240;
				break;
			case 15:
				if (actionImages == null) {
					actionImages = new Image[1];
				}
				if (actionImages[0] == null) {
					actionImages[0] = resourceLoader.loadImage("/mg15.png");
				}
				if (flashImages == null) {
					flashImages = new Image[2];
				}
				if (flashImages[0] == null) {
					flashImages[0] = resourceLoader.loadImage("/mg151.png");
				}
				if (flashImages[1] == null) {
					flashImages[1] = resourceLoader.loadImage("/mg152.png");
				}
				effectColor = -2013265665;
				break;
			case 16:
				if (actionImages == null) {
					actionImages = new Image[1];
				}
				if (actionImages[0] == null) {
					actionImages[0] = resourceLoader.loadImage("/mg16.png");
				}
				effectColor = -2013265665;
				break;
			case 17:
				effectColor = -1999406348;
				break;
			case 18:
				if (actionImages == null) {
					actionImages = new Image[3];
				}
				if (actionImages[0] == null) {
					actionImages[0] = resourceLoader.loadImage("/mg19.png");
				}
				if (actionImages[1] == null) {
					actionImages[1] = resourceLoader.loadImage("/mg182.png");
				}
				if (actionImages[2] == null) {
					actionImages[2] = resourceLoader.loadImage("/mg183.png");
				}
				effectColor = -1275068416;
				break;
			case 19:
				if (actionImages == null) {
					actionImages = new Image[2];
				}
				if (actionImages[0] == null) {
					actionImages[0] = resourceLoader.loadImage("/mg01.png");
				}
				if (actionImages[1] == null) {
					actionImages[1] = resourceLoader.loadImage("/mg02.png");
				}
				if (cursorImages == null) {
					cursorImages = new Image[2];
				}
				if (cursorImages[0] == null) {
					cursorImages[0] = loadImageFile("/actArrow_1.png");
				}
				if (cursorImages[1] == null) {
					cursorImages[1] = loadImageFile("/actArrow_2.png");
				}
				effectColor = -1275068416;
				break;
			default:
				break;
		}
	}

	// shift the stored hero positions back by one and record the current one
	public void recordTrail() {
		// Copying runs from the end backwards so no entry is overwritten before it is moved.
		for (int i = heroTrail.length - 1; i > 0; i--) {
			heroTrail[i][0] = heroTrail[i - 1][0];
			heroTrail[i][1] = heroTrail[i - 1][1];
			heroTrail[i][2] = heroTrail[i - 1][2];
		}
		heroTrail[0][0] = hero.posX;
		heroTrail[0][1] = hero.posY;
		heroTrail[0][2] = hero.facing;
	}
	
	public boolean hasUsableItem(int kind){
		boolean found = false;
		for(int i = 0;i < itemCounts.length;i++){
			// Kind 0 matches item values 5..19 and kind 1 matches values above 19; only items with
			// a positive count qualify.
			if((kind == 0 && getItemValue(i, kindColumn) >= 5 && getItemValue(i, kindColumn) <= 19 || kind == 1 && getItemValue(i, kindColumn) > 19) && itemCounts[i] > 0){
				found = true;
			}
		}
		return found;
	}
	
	public void turnIfOnScreen(Unit unit) 
	{
		if (isOnScreen(unit)) 
		{
			if (isAreaFree(unit)){
				// A guarded unit gets no action from its own skill.
				if(!unit.stationary){
					turnRandomly(unit, unit.turnChance);
				}
			}else{
				turnRandomly(unit, 1);
			}
		}
	}
	
	/**
	 * Returns the first reserve entry whose unitIndex matches, or null if none does.
	 */
	public Unit findUnitByType(int kind) {
		for (int i = 0; i < sceneUnits.size(); i++) {
			if (((Unit) sceneUnits.get(i)).typeId == kind) {
				return (Unit) sceneUnits.get(i);
			}
		}
		return null;
	}

	public void selectTool(int choice) {
		// integrity check
		if (checkLong19 != hashString(stringTable[19]) - keyOffset) {
			return;
		}
		switch (choice) {
			case 0:
				toolStartMenu = null;
				gameState = 18;
				// Using a tool needs MP above zero; the menu is closed and the state returns to 18
				// before the check, so a refusal still leaves the menu.
				if (unitMp[selectedTool] <= 0) {
					showMessage("\u7075\u529b\u4e0d\u591f\u4e86\uff01", 2000, false);
					return;
				}

				toolDuration = 5;
				toolTimer = 0;
				toolActive = true;
				if (selectedTool == 0) {
					if (markerImage == null) {
						markerImage = loadImageFile("/glass.png");
					}
					if (!effectActive[0]) {
						effectActive[0] = true;
					}
				} else if (selectedTool == 1) {
					// Tool 1 swaps the hero to a larger sprite with its own frame size and offset;
					// cancelTool restores the normal sprite and sizes.
					effectActive[1] = true;
					hero.image = null;
					if (hero.image == null) {
						hero.image = loadImageFile("/rr0.png");
						hero.width = 25;
						hero.height = 43;
						hero.frames = 8;
					}
				}
				break;
			case 1:
				toolStartMenu = null;
				gameState = 18;
				break;
			default:
				break;
		}
	}
	
	public void cancelTool(int choice){
		switch(choice){
			case 0:
				if(selectedTool == 0){
					if(effectActive[0]){
						effectActive[0] = false;
					}
					markerImage = null;
				}else if(selectedTool == 1){
					effectActive[1] = false;
					
					hero.image = null;
					if(hero.image == null){
						hero.image = loadImageFile("/r0.png");
						hero.width = 18;
						hero.height = 36;
						hero.frames = 4;
					}					
				}
				toolStopMenu = null;
				// State 16 is kept as is so cancelling does not leave that state.
				if (gameState != 16) {
					gameState = 18;
				}
				break;
			case 1:
				toolStopMenu = null;
				if (gameState != 16) {
					gameState = 18;
				}
				break;
			default:
				break;
		}	
		
	}
	
	public void openMenuList() {
		// Only the first messageCount lines are copied, so the menu has exactly that many rows.
		String lines[] = new String[messageCount];
		for(int i = 0;i < messageCount;i++)
			lines[i]  = messageLines[i];
	    menuMain = new Menu(null, lines, 0, 40, messageCount, 1, 130);
	    menuMain.computeSize();
	    gameState = 106;
	    overlay.rewind();
	    overlay.start();
	}
	
	/**
	 * Each buff counter counts down once per call; reaching zero restores the matching stat from
	 * its base value. Counters already at zero are left alone.
	 */
	public void decayBuffs(int slot) 
	{
		int index = ((Unit)(unitList.get(slot))).typeId;
		
		if (attackBuffTimers[index] > 0) 
		{
			attackBuffTimers[index]--;
			if (attackBuffTimers[index] == 0) 
			{
				attackPower[index] = baseAttack[index];
			}
		}
		if (defenseBuffTimers[index] > 0) 
		{
			defenseBuffTimers[index]--;
			if (defenseBuffTimers[index] == 0) 
			{
				defensePower[index] = baseDefense[index];
			}
		}
		if (speedBuffTimers[index] > 0) 
		{
			speedBuffTimers[index]--;
			if (speedBuffTimers[index] == 0) 
			{
				roleSpeed[index] = baseSpeed[index];
			}
		}
	}

	public static void drawImage(Graphics graphics, Image image, int x, int y){
		if (image != null) {
			graphics.drawImage(image, x, y, Painter.DEFAULT_ANCHOR);
		}
	}
	
	public static void drawImageAligned(Graphics graphics, Image image, int x, int y, int transform){
		// Unlike drawImage, this does not check for null and reads the image size directly.
		Painter.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y);
	}

   public int fieldU2;
   public String cmdText;
   public String cmdTextAlt;
   public String afterBattleScript;
   public boolean skillHit;
   public static boolean memberLunging;
   public static boolean playerAttacking;
   public static boolean enemyLunging;
   public static boolean defending;
   public int animStep;
   
   /**
    * Switches to a new battle phase, restarting animStep at zero and setting per-phase flags and
    * cursor vectors. The phase numbers are shared with updateBattle, which runs one timed step per
    * tick, and with exitPhase, which chains into the next phase.
    */
   public void enterPhase(int newPhase)
{
  // The frame is drawn before phase changes, so the outgoing phase's last state is shown once.
  repaintIfReady();
  phase = newPhase;
  animStep = 0;
  battleTicking = true;
  switch (newPhase)
  {
  case 25: 
    allUnits = false;
    memberLunging = true;
    calculateBattleDamage(0);
    cursorX = unitX[activeUnits[0]];
    cursorY = unitY[activeUnits[0]];
    // cursorDX and cursorDY hold the distance from the selected unit to the acting unit, so the
    // cursor can be moved along that vector.
    cursorDX = (unitX[activeUnits[0]] - unitX[selectedUnit]);
    cursorDY = (unitY[activeUnits[0]] - unitY[selectedUnit]);
    break;
  case 26: 
    playerAttacking = true;
    break;
  case 27: 
    playerAttacking = false;
    memberLunging = false;
    areaAttack = false;
    closeBattleMenus();
    for (int i = 0; i < actors.length; i++) {
      actors[i].acting = false;
    }
    gameState = 15;
    enemyLunging = true;
    // livingActors[0] holds the number of living entries, and slots 1 to that count hold their
    // indices. The modulo picks 0 to count-1 and the +1 shifts it into the entry range. With 3
    // living entries, a roll of -7 gives abs(-1) + 1 = 2.
    targetMember = livingActors[(Math.abs(random.nextInt() % livingActors[0]) + 1)];
    calculateBattleDamage(1);
    cursorX = unitX[enemyQueue[0]];
    cursorY = unitY[enemyQueue[0]];
    cursorDX = (unitX[targetMember] - unitX[enemyQueue[0]]);
    cursorDY = (unitY[targetMember] - unitY[enemyQueue[0]]);
    break;
  case 28: 
    defending = true;
    break;
  case 30: 
    activeSlot = activeUnits[0];
    playerCasting = true;
    // The chained assignment stores the same position as both the moving cursor and its base, so
    // the animation can return to the start.
    cursorBaseX = (cursorX = Unit.PARTY_X + unitX[activeUnits[0]]);
    cursorBaseY = (cursorY = Unit.PARTY_Y - 5 + unitY[activeUnits[0]]);
    cursorDX = (unitX[activeUnits[0]] - unitX[selectedUnit]);
    cursorDY = (unitY[activeUnits[0]] - unitY[selectedUnit]);
    break;
  case 31: 
    fieldU2 = Unit.PARTY_Y - 5 + unitY[0];
    activeSlot = enemyQueue[0];
    currentSkill = specialMove;
    areaAttack = false;
    burstPending = true;
    if (getSkillTableValue(currentSkill, 4) == 2) {
      areaAttack = true;
    }
    mirrored = true;
    closeBattleMenus();
    gameState = 15;
    for (int i = 0; i < actors.length; i++) {
      actors[i].acting = false;
    }
    targetMember = livingActors[(Math.abs(random.nextInt() % livingActors[0]) + 1)];
    prepareSkillEffect(currentSkill, false);
    break;
  }
}
   
   // Repaints only while the integrity check on the string table holds.
   public void repaintIfReady()
{
  if (checkLong15 != hashString(stringTable[15]) - keyOffset) {
    return;
  }
  repaint();
  serviceRepaints();
}
   
   /**
    * Runs one battle tick. Every living unit's gauge fills, and each one that reaches its cap is
    * appended to a ready queue. The front of a queue only acts while no animation phase is
    * running. The tick ends by advancing the current phase's timer.
    */
   public void updateBattle()
{
  for (int i = 0; i < actors.length; i++)
  {
    Unit actor = actors[i];
    int roleId = actor.typeId;
    if ((actor.dead == false) && (actionGauge[roleId] < roleGaugeMax[roleId]))
    {
      actionGauge[roleId] += roleSpeed[roleId];
      if (actionGauge[roleId] >= roleGaugeMax[roleId])
      {
        actionGauge[roleId] = roleGaugeMax[roleId];
        // Queue arrays keep the index of their last entry in activeCount or enemyActiveCount, with -1
        // meaning empty, hence the pre-increment. A unit is queued only on the tick its gauge
        // reaches the cap, because a full gauge fails the < test and is not refilled.
        activeUnits[(++activeCount)] = i;
      }
    }
  }
  for (int i = 0; i < enemyUnits.length; i++)
  {
    Unit enemy = enemyUnits[i];
    if ((enemy.dead == false) && (enemyGauge[i] < enemy.gaugeMax))
    {
      enemyGauge[i] += enemy.gaugeRate;
      if (enemyGauge[i] >= enemy.gaugeMax)
      {
        enemyGauge[i] = enemy.gaugeMax;
        enemyQueue[(++enemyActiveCount)] = i;
      }
    }
  }
  // Phases 25 to 28, 30 and 31 are running animations. The enemy at the head of enemyQueue only
  // starts a turn outside them, so two attacks never overlap.
  if ((enemyActiveCount >= 0) && (phase != 26) && (phase != 25) && (phase != 30) && (phase != 31) && 
    (phase != 27) && (phase != 28))
  {
    if (selectedUnit != -1) {
      releaseSelection(targetsParty);
    }
    int roll = Math.abs(random.nextInt() % 100);
    specialHeal = false;
    // The special branches are only tried when the head enemy's typeIndex equals scriptedBattleKind. Any
    // other enemy goes straight to phase 27.
    if (enemyUnits[enemyQueue[0]].typeId == scriptedBattleKind)
    {
      figureTurns += 1;
      // This assignment only picks the branch. In the fallback branch specialMove is overwritten with
      // specialSkill.
      specialMove = healMode - 1;
      boolean lowHp = false;
      for (int i = 0; i < enemyUnits.length; i++) {
        if ((enemyUnits[i].dead == false) && 
          (enemyUnits[i].hp < enemyUnits[i].maxHp / 3)) {
          lowHp = true;
        }
      }
      if ((specialMove == 0) && (enemyUnits[enemyQueue[0]].hp < enemyUnits[enemyQueue[0]].maxHp / 3) && 
        (healAmount > 0) && (healCount < maxHeals) && (roll >= 0) && (roll <= 100))
      {
        healCount += 1;
        burstPending = true;
        specialHeal = true;
        // The cmdTextAlt dialog is shown at most once: dialogState moves to 2, and returning here
        // leaves the phase unchanged until the dialog closes.
        if (((dialogState == 0) || (dialogState == 1)) && (!cmdTextAlt.equals(""))) {
          dialogState = 2;
          specialMoveAfterTalk = true;
          loadFile(battleLoader, cmdTextAlt);
          return;
        }
        enterPhase(31);
      }
      else if ((specialMove == 1) && (lowHp) && (healAmount > 0) && (healCount < maxHeals) && 
        (roll >= 0) && (roll <= 100))
      {
        healCount += 1;
        specialHeal = true;
        enterPhase(31);
      }
      else
      {
        // The assignment inside the condition stores specialSkill as the row used by phase 31. A
        // negative index always falls through to phase 27.
        if (((specialMove = specialSkill) >= 0) && (roll >= 0) && (roll < skillChance)) {
          if (((dialogState == 0) || (dialogState == 1)) && (!cmdTextAlt.equals(""))) {
            dialogState = 2;
            specialMoveAfterTalk = true;
            loadFile(battleLoader, cmdTextAlt);
            return;
          }
          enterPhase(31);
        } else {
          enterPhase(27);
        }
      }
    }
    else
    {
      enterPhase(27);
    }
  }
  // The player's head unit opens the command menu only once per turn, because canAct for its type
  // is cleared right away. It is set again for every living unit when a turn finishes.
  if ((activeUnits[0] >= 0) && (canAct[actors[activeUnits[0]].typeId]) && 
    (phase != 26) && (phase != 25) && (phase != 30) && (phase != 31) && 
    (phase != 27) && (phase != 28))
  {
    canAct[actors[activeUnits[0]].typeId] = false;
    actors[activeUnits[0]].acting = true;
    fullScreen = true;
    lossRate = 0;
    // The cmdText dialog appears once, before the first menu of a battle that is not yet fleeable,
    // and takes the place of the menu on that tick.
    if ((canFlee == false) && (dialogState == 0) && (!cmdText.equals(""))) {
      dialogState = 1;
      loadFile(battleLoader, cmdText);
    } else {
      initCombatMenu();
    }
  }
  // Each phase lasts a fixed number of ticks. Phase 25 starts its action at tick 5 and ends after
  // tick 9, phases 26 and 28 end at tick 3, and phase 27 ends after tick 11.
  animStep += 1;
  switch (phase)
  {
  case 25: 
    if (animStep == 5) {
      actors[activeUnits[0]].startAction(0, 600);
    }
    if (animStep > 9) {
      exitPhase(25);
    }
    break;
  case 26: 
    if (animStep == 3) {
      exitPhase(26);
    }
    break;
  case 27: 
    if (animStep > 11) {
      exitPhase(27);
    }
    break;
  case 28: 
    if (animStep == 3) {
      exitPhase(28);
    }
    break;
  case 24: 
    exitPhase(24);
    break;
  case 29: 
    exitPhase(29);
    break;
  }
  repaintIfReady();
}
   
   /**
    * Finishes phase p. phase is set to -1 first, so updateBattle's timer switch cannot fire the
    * same exit again while the chained phases are set up.
    */
   public void exitPhase(int p)
{
  phase = -1;
  // While playerCasting is set, animStep keeps counting across the chain of phases 30 and 26.
  if (playerCasting == false) {
    animStep = 0;
  }
  switch (p)
  {
  case 24: 
    busy = false;
    break;
  case 25: 
    memberLunging = false;
    actors[activeUnits[0]].finishAction();
    if (playerCasting == false) {
      enterPhase(26);
    }
    break;
  case 26: 
  {
    animFlags = -2013265920;
    playerAttacking = false;
    skillHit = false;
    if (playerCasting) {
      playerCasting = false;
    }
    boolean enemyDied = false;
    Unit[] targets = enemyUnits;
    int target = selectedUnit;
    if (targetsParty)
    {
      targets = actors;
      for (int u = 0; u < actors.length; u++) {
        if (!actors[u].dead)
        {
          // With currentSkill 0 the loop is forced to the selected unit and breaks after one pass.
          // Otherwise every living actor receives playerDamage, capped at maxHp.
          if (currentSkill == 0) {
            u = selectedUnit;
          }
          int roleId = actors[u].typeId;
          roleHp[roleId] += playerDamage;
          if (roleHp[roleId] > maxHp[roleId]) {
            roleHp[roleId] = maxHp[roleId];
          }
          if (currentSkill == 0) {
            break;
          }
        }
      }
    }
    else
    {
      for (int u = 0; u < enemyUnits.length; u++) {
        if (!enemyUnits[u].dead)
        {
          // allUnits applies damage to every living enemy. Otherwise only selectedUnit is hit and
          // the loop stops after the first living entry.
          if (allUnits) {
            selectedUnit = u;
          }
          enemyUnits[selectedUnit].hp -= playerDamage;
          if (enemyUnits[selectedUnit].hp <= 0)
          {
            enemyUnits[selectedUnit].dead = true;
            // livingEnemies uses the same layout as livingActors: a living count in slot 0 and
            // indices from slot 1. It reaching 0 ends the battle through phase 32.
            livingEnemies[0] -= 1;
            if (livingEnemies[0] <= 0)
            {
              spawnEffects(Unit.ENEMY_X + unitX[selectedUnit] + enemyUnits[selectedUnit].width / 2, 
                Unit.ENEMY_Y + unitY[selectedUnit] + enemyUnits[selectedUnit].height / 2, 40, 20, 1, 1, true);
              exitPhase(32);
              for (int j = 0; j < unitList.size(); j++)
              {
                int roleId;
                if (roleHp[(roleId = ((Unit)unitList.get(j)).typeId)] > 1)
                {
                  // After a win, survivors are raised by 15% of their maximum, but never above
                  // half. With maxHp 200 and 40 HP the unit goes to 70, and with 90 HP it goes to
                  // 100. Units at 1 or less are set to 10 HP and 10 MP.
                  if (roleHp[roleId] < maxHp[roleId] / 2)
                  {
                    roleHp[roleId] += maxHp[roleId] * 3 / 20;
                    if (roleHp[roleId] >= maxHp[roleId] / 2) {
                      roleHp[roleId] = (maxHp[roleId] / 2);
                    }
                  }
                  // MP is raised by 16% of its maximum, capped at 40%. With maxMp 50 and 10 MP the
                  // unit reaches 18, and with 15 MP it stops at 20.
                  if (unitMp[roleId] < maxMp[roleId] * 2 / 5)
                  {
                    unitMp[roleId] += maxMp[roleId] * 16 / 100;
                    if (unitMp[roleId] >= maxMp[roleId] * 2 / 5) {
                      unitMp[roleId] = (maxMp[roleId] * 2 / 5);
                    }
                  }
                }
                else
                {
                  roleHp[roleId] = (unitMp[roleId] = 10);
                }
              }
              return;
            }
            // The dead enemy is removed from the ready queue. Later entries shift forward so that
            // slot 0 stays the next to act.
            int k = -1;
            for (int j = 0; j <= enemyActiveCount; j++) {
              if (enemyQueue[j] == selectedUnit)
              {
                k = j;
                break;
              }
            }
            if (k >= 0)
            {
              for (int j = k; j < enemyActiveCount; j++) {
                enemyQueue[j] = enemyQueue[(j + 1)];
              }
              enemyQueue[enemyActiveCount] = -1;
              enemyActiveCount -= 1;
            }
            spawnEffects(Unit.ENEMY_X + unitX[selectedUnit] + enemyUnits[selectedUnit].width / 2, 
              Unit.ENEMY_Y + unitY[selectedUnit] + enemyUnits[selectedUnit].height / 2, 40, 20, 1, 1, true);
            k = -1;
            // The dead enemy's index is removed from the living list. The count in slot 0 is
            // already decremented, so the scan runs one past it, and the freed tail slot is set to
            // -1.
            for (int j = 1; j <= livingEnemies[0] + 1; j++) {
              if (livingEnemies[j] == selectedUnit)
              {
                k = j;
                break;
              }
            }
            if (k >= 0)
            {
              for (int j = k; j < livingEnemies[0] + 1; j++) {
                livingEnemies[j] = livingEnemies[(j + 1)];
              }
            }
            livingEnemies[(livingEnemies[0] + 1)] = -1;
            enemyDied = true;
          }
          if (!allUnits) {
            break;
          }
        }
      }
    }
    // The player's queue head is popped when the target survived or something died. activeCount is
    // decremented even when the head is not popped.
    if ((targets[target].hp > 0) || (enemyDied))
    {
      actors[activeUnits[0]].acting = false;
      actionGauge[actors[activeUnits[0]].typeId] = 0;
      for (int j = 0; j < activeCount; j++) {
        activeUnits[j] = activeUnits[(j + 1)];
      }
      activeUnits[activeCount] = -1;
    }
    activeCount -= 1;
    selectedUnit = -1;
    for (int j = 0; j < actors.length; j++) {
      if (!actors[j].dead) {
        canAct[actors[j].typeId] = true;
      }
    }
    targetsParty = false;
    busy = false;
    break;
  }
  case 27: 
    System.gc();
    enemyLunging = false;
    enterPhase(28);
    break;
  case 28: 
  {
    animFlags = -2013265920;
    // A negative delay on the acting enemy is clamped to zero.
    if (enemyUnits[enemyQueue[0]].delay < 0) {
      enemyUnits[enemyQueue[0]].delay = 0;
    }
    defending = false;
    int targetType = actors[targetMember].typeId;
    // A successful special action heals enemies by damageValue instead of hurting actors: all of
    // them for currentSkill 1, otherwise only the acting one. Either way HP is capped at maxHp.
    if (specialHeal)
    {
      if (currentSkill == 1)
      {
        for (int i = 0; i < enemyUnits.length; i++) {
          if (!enemyUnits[i].dead)
          {
            enemyUnits[i].hp += damageValue;
            if (enemyUnits[i].hp > enemyUnits[i].maxHp) {
              enemyUnits[i].hp = enemyUnits[i].maxHp;
            }
          }
        }
      }
      else
      {
        enemyUnits[enemyQueue[0]].hp += damageValue;
        if (enemyUnits[enemyQueue[0]].hp > enemyUnits[enemyQueue[0]].maxHp) {
          enemyUnits[enemyQueue[0]].hp = enemyUnits[enemyQueue[0]].maxHp;
        }
      }
    }
    else if (areaAttack)
    {
      for (int u = 0; u < actors.length; u++) {
        if (!actors[u].dead)
        {
          roleHp[actors[u].typeId] -= damageValue;
        }
      }
    }
    else
    {
      roleHp[targetType] -= damageValue;
    }
    boolean actorDied = false;
    // The battle also ends once figureTurns reaches turnLimit, as long as an actor is still
    // alive.
    if ((turnLimit > 0) && (figureTurns == turnLimit) && (livingActors[0] > 0)) {
      exitPhase(32);
      return;
    }
    for (int u = 0; u < actors.length; u++) {
      if (!actors[u].dead)
      {
        // An area attack checks every living actor for death. Otherwise only targetMember is
        // checked, once.
        if (areaAttack) {
          targetMember = u;
        }
        int roleId = actors[targetMember].typeId;
        if (roleHp[roleId] <= 0)
        {
          roleHp[roleId] = 0;
          actors[targetMember].dead = true;
          livingActors[0] -= 1;
          busy = true;
          closeBattleMenus();
          busy = false;
          // When the last actor dies, livingActors[0] is held at 0 and the battle goes to phase 32
          // on its loss branch.
          if (livingActors[0] <= 0)
          {
            livingActors[0] = 0;
            exitPhase(32);
            return;
          }
          int k = -1;
          for (int j = 0; j <= activeCount; j++) {
            if (activeUnits[j] == targetMember)
            {
              k = j;
              break;
            }
          }
          if (k >= 0)
          {
            for (int j = k; j < activeCount; j++) {
              activeUnits[j] = activeUnits[(j + 1)];
            }
            activeUnits[activeCount] = -1;
            activeCount -= 1;
          }
          k = -1;
          for (int j = 1; j <= livingActors[0] + 1; j++) {
            if (livingActors[j] == targetMember)
            {
              k = j;
              break;
            }
          }
          if (k >= 0)
          {
            for (int j = k; j < livingActors[0] + 1; j++) {
              livingActors[j] = livingActors[(j + 1)];
            }
          }
          livingActors[(livingActors[0] + 1)] = -1;
          actorDied = true;
        }
        if (!areaAttack) {
          break;
        }
      }
    }
    // The enemy queue head is popped and its gauge emptied, so it must refill before acting again.
    if ((roleHp[targetType] >= 0) || (actorDied))
    {
      enemyUnits[enemyQueue[0]].acting = false;
      enemyGauge[enemyQueue[0]] = 0;
      for (int u = 0; u < enemyActiveCount; u++) {
        enemyQueue[u] = enemyQueue[(u + 1)];
      }
      enemyQueue[enemyActiveCount] = -1;
      enemyActiveCount -= 1;
    }
    for (int u = 0; u < actors.length; u++) {
      if (!actors[u].dead) {
        canAct[actors[u].typeId] = true;
      }
    }
    targetMember = -1;
    busy = false;
    break;
  }
  case 29: 
    battleWon = true;
    canFlee = true;
    leaveBattle();
    if (livingActors[0] > 0)
    {
      if ((scriptedBattleKind >= 0) && (afterBattleScript != null))
      {
        if (scriptedBattle) {
          loadFile(loader, afterBattleScript);
        }
        scriptedBattleKind = -1;
      }
      scriptedBattle = false;
      
      gameState = 18;
      releaseAllAssets();
      reviveParty();
      stepsWalked = 0;
      busy = false;
    }
    else
    {
      if ((flagValues[1] == 26) && (scriptedBattle)) {
        openSoundMenu();
      } else {
        openOptionMenu();
      }
    }
    break;
  // Before the next phase starts, the attack images are dropped and collected, which frees memory
  // for that phase's own assets.
  case 30: 
    playerCasting = false;
    skillHit = true;
    if (actionImages != null)
    {
      for (int i = 0; i < actionImages.length; i++) {
        actionImages[i] = null;
      }
      attackFrames = null;
      hitImages = null;
      flashImages = null;
      cursorImages = null;
    }
    System.gc();
    enterPhase(26);
    break;
  case 31: 
    mirrored = false;
    if (actionImages != null)
    {
      for (int i = 0; i < actionImages.length; i++) {
        actionImages[i] = null;
      }
      attackFrames = null;
      hitImages = null;
      flashImages = null;
      cursorImages = null;
    }
    System.gc();
    enterPhase(28);
    break;
  case 32: 
    // battleTicking stays false while rewards are computed. busy is cleared only at the end.
    busy = true;
    battleTicking = false;
    battleOver = true;
    
    if (livingActors[0] > 0)
    {
      if (mapName.equals("/9.m")) {
        if (readFlag("ms3") == 2) {
          groupNumber += 1;
        }
        setFlag("kn", groupNumber);
      }
      int exp = 0;
      for (int i = 0; i < enemyUnits.length; i++) {
        exp += enemyUnits[i].expReward;
      }
      // The reward is scaled by a random 100% to 119%. A power sum of 300 gives 300 to 357.
      // fixedExp replaces that result, and the multipliers below still apply to it.
      exp = exp * (100 + Math.abs(random.nextInt()) % 20) / 100;
      if (fixedExp > 0) {
        exp = fixedExp;
      }
      if (cheatFlag == 1) {
        exp *= 2;
      } else if (cheatFlag == 2) {
        exp *= 4;
      } else if (cheatFlag == 3) {
        exp *= 5;
      }
      if (difficulty3 == 1) {
        exp = exp * 3 / 2;
      } else if (difficulty3 == 2) {
        exp *= 2;
      }
      // One dead unit halves the reward once, however many are dead.
      for (int i = 0; i < unitList.size(); i++) {
        if (((Unit)unitList.get(i)).dead) {
          exp /= 2;
          break;
        }
      }
      int hpSum = 0;
      for (int i = 0; i < enemyUnits.length; i++) {
        hpSum += enemyUnits[i].maxHp / 20;
      }
      // The coins are half of hpSum plus a random extra below hpSum/5 (none while hpSum is below 5).
      // With hpSum 50 this gives (50 + 0..9) / 2 = 25..29.
      int coinReward = (hpSum + Math.abs(random.nextInt()) % Math.max(1, hpSum / 5)) / 2;
      addReward(coinReward, false);
      int lineCount = 0;
      if (dropItem >= 0)
      {
        // The array leaves room for the coin and item lines plus one experience line per actor.
        // With no item the array is one line shorter.
        rewardLines = new String[unitList.size() + 2];
        // Item counts stop increasing at 20.
        if (itemCounts[dropItem] < 20) {
          itemCounts[dropItem] += 1;
        }
        rewardLines[(lineCount++)] = new StringBuffer().append("\u5f97\u5230\u94dc\u94b1\uff1a").append(coinReward).toString();
        rewardLines[(lineCount++)] = new StringBuffer().append("\u5f97\u5230\uff1a").append(itemNames[dropItem]).toString();
      }
      else
      {
        int roll = Math.abs(random.nextInt()) % 100;
        if ((roll > 0) && (roll < 8))
        {
          rewardLines = new String[unitList.size() + 2];
          rewardLines[(lineCount++)] = new StringBuffer().append("\u5f97\u5230\u94dc\u94b1\uff1a").append(coinReward).toString();
          int item = pickWeightedItem();
          if (itemCounts[item] < 20) {
            itemCounts[item] += 1;
          }
          rewardLines[(lineCount++)] = new StringBuffer().append("\u5f97\u5230\uff1a").append(itemNames[item]).toString();
        }
        else
        {
          rewardLines = new String[unitList.size() + 1];
          rewardLines[(lineCount++)] = new StringBuffer().append("\u5f97\u5230\u94dc\u94b1\uff1a").append(coinReward).toString();
        }
      }
      if (actors.length == 1) {
        rewardLines[(lineCount++)] = new StringBuffer().append("\u7ecf\u9a8c\uff1a+").append(exp).toString();
      } else {
        for (int i = 0; i < actors.length; i++) {
          rewardLines[(i + lineCount)] = new StringBuffer().append(actors[i].name).append(" ").append("\u7ecf\u9a8c\uff1a").append("+").append(exp).toString();
        }
      }
      for (int i = 0; i < 3; i++)
      {
        speedBuffTimers[i] = (defenseBuffTimers[i] = attackBuffTimers[i] = 0);
        attackPower[i] = baseAttack[i];
        defensePower[i] = baseDefense[i];
        roleSpeed[i] = baseSpeed[i];
      }
      ItemList list = new ItemList(10);
      for (int i = 0; i < actors.length; i++)
      {
        int roleId = actors[i].typeId;
        // Units at level 50 or above gain no experience.
        if (roleLevel[roleId] < 50)
        {
          int oldLevel = roleLevel[roleId];
          // experience is added in steps of 500 so several level-ups can happen at once
          for (int k = 0; k <= exp / 500; k++)
          {
            if (k == exp / 500) {
              roleExp[roleId] += (long)(exp % 500);
            } else {
              roleExp[roleId] += 500L;
            }
            if (roleExp[roleId] >= levelStartExp[roleId] + expForLevel(roleId))
            {
              levelStartExp[roleId] = levelStartExp[roleId] + expForLevel(roleId);
              levelUpRole(roleId);
            }
          }
          String name = "";
          if (oldLevel < roleLevel[roleId])
          {
            if (actors.length > 1) {
              name = new StringBuffer().append(actors[i].name).append(" ").toString();
            }
            list.add(new StringBuffer().append(name).append("\u5347\u7ea7\u81f3\uff1a").append(roleLevel[roleId]).toString());
          }
        }
      }
      // battleEndTimer is 20 when there are level-up lines to show, otherwise 10.
      battleEndTimer = 10;
      if (list.size() > 0)
      {
        levelUpLines = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
          levelUpLines[i] = ((String)list.get(i));
        }
        battleEndTimer = 20;
      }
    }
    else
    {
      battleWon = false;
      battleEndTimer = 10;
    }
    busy = false;
    break;
  }
  System.gc();
}

  public int frame;
  public int step;
  public static int viewTop;
  public static int viewBottom;
  public int[][] tileGrid;
  public boolean selectionVisible;
  public boolean isMusicPlaying;
  public boolean[] encounterIds;
  public static Image faceImage;
  public static Image fightboxImage;
  public static Image buttonImage;
  public static Image[][] actImages;
  public static Image[] actArrowImages;
  public int bonus;
  public static int colorWhite;
  public static int colorBlack;

  /**
   * Restarts the current track from the start when the string-table checksum matches; otherwise
   * the method does nothing, so music state stays unchanged.
   */
  public void restartTitleMusic() {
    // skip when the string table does not match the expected checksum
    if (checkLong1 != hashString(stringTable[1]) - keyOffset) {
      return;
    }
    if (midiPlayer != null) {
      midiPlayer.stop();
      midiPlayer = null;
      // The player is rebuilt from currentMusic rather than reused, so a track change in
      // currentMusic takes effect here; -1 is passed through as the player's second argument
      // unchanged.
      midiPlayer = new MidiPlayer(currentMusic, -1);
    }
    isMusicPlaying = false;
    // If midiPlayer was null on entry it is not recreated above, so this call needs a player
    // already created, for example by playBattleMusic.
    midiPlayer.play();
    return;
  }

  public void playBattleMusic() {
    if (midiPlayer != null) {
      midiPlayer.stop();
      midiPlayer = null;
    }
    // Any previous player is stopped and dropped first so two players never run at once.
    midiPlayer = new MidiPlayer("/ft.mid", -1);
    midiPlayer.play();
    return;
  }

  public void closeBattleMenus() {
    skillListMenu = null;
    bagMenu = null;
    memberMenu = null;
    combatMenu = null;
    System.gc();
    return;
  }

  /**
   * Paths are matched by exact string comparison against the first imageCount keys only; an
   * unknown path or an already empty slot leaves the cache untouched. The key stays, so the same
   * path can be loaded again into its slot.
   */
  public void releaseImage(String path) {
    int n = -1;
    for (int i = 0; i < imageCount; i++) {
      if (path.compareTo(imageKeys[i]) == 0) {
        n = i;
        break;
      }
    }

    if (n != -1) {
      if (imageCache[n] != null) {
        imageCache[n] = null;
        System.gc();
      }
    }

    return;
  }

  /**
   * Tears down battle state: enemy images are released through the cache before enemyUnits is
   * nulled, because their paths are read from those units. Index fields go back to -1 and counters
   * to 0, then party portraits are reloaded and the title track restarted.
   */
  public void releaseAllAssets() {
    int i;
    int j;
    for (i = 0; enemyUnits != null && i < enemyUnits.length; i++) {
      releaseImage(enemyUnits[i].bodyImagePath);

      releaseImage(enemyUnits[i].armorImagePath);

      releaseImage(enemyUnits[i].weaponImagePath);

    }
    burstPending = false;
    battleOver = false;
    busy = false;
    cacheDirty = true;
    cmdText = null;
    cmdTextAlt = null;
    portraitImage = null;
    battleLoader = null;
    cursorImage = null;
    for (i = 0; i < actImages.length; i++) {
      for (j = 0; j < actImages[i].length; j++) {
        actImages[i][j] = null;
      }
    }
    for (i = 0; i < actArrowImages.length; i++) {
      actArrowImages[i] = null;
    }
    menuSheet = null;
    faceImage = null;
    fightboxImage = null;
    buttonImage = null;
    resultsMenu = null;
    combatMenu = null;
    skillListMenu = null;
    activeUnits = null;
    enemyQueue = null;
    livingActors = null;
    livingEnemies = null;
    encounterIds = null;
    levelUpLines = null;
    enemyUnits = null;
    actors = null;
    guardSlot = -1;
    activeCount = -1;
    enemyActiveCount = -1;
    selectedUnit = -1;
    targetMember = -1;
    healCount = 0;
    figureTurns = 0;
    animFlags = 0;
    menuState = 0;
    battleMode = 0;
    fixedExp = 0;
    System.gc();

    // Each party member's image is reloaded from its roleId, for example roleId 2 gives "/r2.png".
    for (i = 0; i < unitList.size(); i++) {
      int roleId = ((Unit) unitList.get(i)).typeId;
      ((Unit) unitList.get(i)).image = loadImage(false, new StringBuffer().append("/r").append(roleId).append(".png").toString());
    }
    cacheDirty = true;
    restartTitleMusic();
    System.gc();
  }
  /**
   * Clears specialDraw on every party unit and raises any HP of zero or below to 1, so a
   * defeated member leaves battle with at least 1.
   */
  public void reviveParty() {
    int i, j;

    for (i = 0, j = 0; i < unitList.size(); i++) {
      ((Unit) unitList.get(i)).dead = false;
      int roleId = ((Unit) unitList.get(i)).typeId;
      if (roleHp[roleId] <= 0) {
        roleHp[roleId] = 1;
      }
    }
    return;
  }

  /**
   * Only one direction is applied per call; when several flags are set the first in this order
   * wins.
   */
  public void handleDirectionKeys() {
    if (upPressed) {
      stepHero(1);
    } else if (rightPressed) {
      stepHero(2);
    } else if (leftPressed) {
      stepHero(4);
    } else if (downPressed) {
      stepHero(3);
    }
  }
  /**
   * Returns false for code 0 on any map, for every tile of the interior maps listed first, and for
   * map-specific blocked codes; any other map or code counts as walkable. x and y must lie within
   * overlayCodes.
   */
  public boolean isWalkable(int x, int y) {
    if (overlayCodes[x][y] == 0) {
      return false;
    }
    if (currentTerrainImage.equals("/cunnei.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/fxzn.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/shop.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/beer.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/zl.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/midao.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/jianyu.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/gumu.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/chengjiaonei.png")) {
      return false;
    }
    if (currentTerrainImage.equals("/chengnei.png")) {
      return false;
    }

    byte[] blockedCheng = {8, 9, 17, 18, 80};
    byte[] blockedChengjiao = {1, 2, 59, 60, 67, 68, 69, 30, 35, 46, 80, 81};
    byte[] blockedYamen = {40, 41};
    byte[] blockedCun = {67, 68, 73, 74, 75, 37, 38, 39, 29, 45};
    byte[] blockedDong = {35, 40, 41, 42, 47, 48};

    if (currentTerrainImage.equals("/cheng.png")) {
      for (int i = 0; i < blockedCheng.length; i++) {
        if (overlayCodes[x][y] == blockedCheng[i]) {
          return false;
        }
      }
    } else if (currentTerrainImage.equals("/chengjiao.png")) {
      for (int i = 0; i < blockedChengjiao.length; i++) {
        if (overlayCodes[x][y] == blockedChengjiao[i]) {
          return false;
        }
      }
    } else if (currentTerrainImage.equals("/yamen.png")) {
      for (int i = 0; i < blockedYamen.length; i++) {
        if (overlayCodes[x][y] == blockedYamen[i]) {
          return false;
        }
      }
    } else if (currentTerrainImage.equals("/cun.png") || currentTerrainImage.equals("/fxz.png")) {
      for (int i = 0; i < blockedCun.length; i++) {
        if (overlayCodes[x][y] == blockedCun[i]) {
          return false;
        }
      }
    } else if (currentTerrainImage.equals("/dong.png")) {
      for (int i = 0; i < blockedDong.length; i++) {
        if (overlayCodes[x][y] == blockedDong[i]) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * A negative slot draws the empty frame and panels; 0 to 2 draws that party slot's sprite, face
   * and bars. Like restartTitleMusic, nothing is drawn when the checksum check fails.
   */
  public void drawHud(Graphics graphics, int slot) {
    int i;
    int xOffset;

    if (checkLong1 != hashString(stringTable[1]) - keyOffset) {
      return;
    }

    int panelHeight = 32;
    int[] widths = {80, 80, 80};
    int labelOffset = 17;
    int barY = 302;
    int[] xs = {6, 86, 166};
    int[] barWidths = {67, 67, 67};
    int barHeight = 4;

    if (slot < 0) {
      if (gameState != 9) {
        for (i = 0; i < 3; i++) {
          // Panels sit side by side: slot 0 at x 0, slot 1 at 80, slot 2 at 160.
          xOffset = (i == 1) ? widths[0] : 0;
          xOffset += (i == 2) ? widths[0] + widths[1] : 0;
          drawNinePatch(graphics, panelImage, xOffset, screenHeight - panelHeight, widths[i], panelHeight);

          // Panels past the party size get the fourth face row, empty bars and a cell overlay.
          if (i > actors.length - 1) {
            Painter.drawRegion(graphics, faceImage, 0,
                    faceImage.getHeight() / 4 * 3,
                    faceImage.getWidth(),
                    faceImage.getHeight() / 4, Sprite.TRANS_NONE,
                    xOffset + labelOffset,
                    screenHeight - panelHeight + 4);
            drawBar(graphics, xs[i], barY, barWidths[i], barHeight - 1, 0, 0);
            drawBar(graphics, xs[i], barY + barHeight + 1, barWidths[i], barHeight - 1, 1, 0);
            drawBar(graphics, xs[i], barY + (barHeight + 1) * 2, barWidths[i], barHeight - 1, 2, 0);
            Painter.drawShade(graphics, panelShade, xOffset + 4, screenHeight - panelHeight + 4, widths[i] - 8, panelHeight - 8);
          }
        }
      }

      // State 9 uses the whole screen for the frame; otherwise the panel strip is kept clear at
      // the bottom.
      if (gameState == 9) {
        drawFrame(graphics, fightboxImage, 0, 0, screenWidth, screenHeight - 1);
      } else {
        drawFrame(graphics, fightboxImage, 0, 0, screenWidth, screenHeight - panelHeight);
      }

    } else {
      int roleId = ((Unit) unitList.get(slot)).typeId;
      // Bar fill is scaled to the inner width of 66: 30 of 60 HP gives 66*30/60 = 33. maxHp, maxMp
      // and roleGaugeMax for the role must be non-zero.
      int hpWidth = (barWidths[slot] - 1) * roleHp[roleId] / maxHp[roleId];
      int mpWidth = (barWidths[slot] - 1) * unitMp[roleId] / maxMp[roleId];
      int gaugeWidth = (barWidths[slot] - 1) * actionGauge[roleId] / roleGaugeMax[roleId];

      if (!actors[slot].dead) {
        if (memberLunging) {
          // While a party member lunges, that member (the first active unit) is not drawn here.
          if ((memberLunging) && (slot != activeUnits[0])) {
            actors[slot].draw(graphics, unitX[slot], unitY[slot]);
          }
        } else {
          actors[slot].draw(graphics, unitX[slot], unitY[slot]);
        }
      } else {
        drawImage(graphics, actImages[roleId][3],
                Unit.PARTY_X + unitX[slot] + levelData[roleId][4][0],
                Unit.PARTY_Y + unitY[slot] + levelData[roleId][4][1]);
      }

      xOffset = (slot == 1) ? widths[0] : 0;
      xOffset += (slot == 2) ? widths[0] + widths[1] : 0;

      Painter.drawRegion(graphics, faceImage, 0,
              faceImage.getHeight() / 4 * roleId,
              faceImage.getWidth(),
              faceImage.getHeight() / 4, Sprite.TRANS_NONE,
              xOffset + labelOffset,
              screenHeight - panelHeight + 4);
      drawBar(graphics, xs[slot], barY, barWidths[slot], barHeight - 1, 0, hpWidth);
      drawBar(graphics, xs[slot], barY + barHeight + 1, barWidths[slot], barHeight - 1, 1, mpWidth);
      drawBar(graphics, xs[slot], barY + (barHeight + 1) * 2, barWidths[slot], barHeight - 1, 2, gaugeWidth);

      // Every slot but the first active unit gets the overlay cell.
      if (activeUnits[0] != slot) {
        Painter.drawShade(graphics, panelShade, xOffset + 4, screenHeight - panelHeight + 4, widths[slot] - 8, panelHeight - 8);
      }
    }
  }
  /**
   * Draws a framed bar: a black outline, a dark fill, then fillWidth pixels in red, blue or yellow
   * for colorIndex 0, 1 or 2. Any other index reuses the last color set, the dark fill.
   */
  public void drawBar(Graphics graphics, int x, int y, int width, int height, int colorIndex, int fillWidth) {
    graphics.setColor(0);
    graphics.drawRect(x, y, width, height);
    graphics.setColor(6771753);
    graphics.fillRect(x, y, 1, 1);
    graphics.fillRect(x + width, y, 1, 1);
    graphics.fillRect(x, y + height, 1, 1);
    graphics.fillRect(x + width, y + height, 1, 1);
    graphics.setColor(3090196);
    graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
    if (colorIndex == 0) {
      graphics.setColor(16711680);
    } else if (colorIndex == 1) {
      graphics.setColor(30719);
    } else if (colorIndex == 2) {
      graphics.setColor(16773120);
    }
    graphics.fillRect(x + 1, y + 1, fillWidth, height - 1);
  }

  /**
   * listType 0 searches unitList and any other value searches sceneUnits; returns the first index
   * with that roleId, or -1.
   */
  public int findSpriteIndex(int roleId, int listType) {
    ItemList list = sceneUnits;
    if (listType == 0) {
      list = unitList;
    }
    int i = 0;
    while (i < list.size()) {
      if (roleId == ((Unit) list.get(i)).typeId) {
        return i;
      }
      ++i;
    }
    return -1;
  }

  /**
   * Returns the id of the first scene unit whose name equals str, or -1 if none matches.
   */
  public int findUnitIdByName(String str) {
    int i = 0;
    while (i < sceneUnits.size()) {
      if (str.equals(((Unit) sceneUnits.get(i)).name)) {
        return ((Unit) sceneUnits.get(i)).id;
      }
      ++i;
    }
    return -1;
  }

  public void drawFooterText(Graphics graphics) {
    if (!timerShown && gameState == 18) {
      graphics.setColor(colorBlack);
      graphics.drawString("辅助", 2, screenHeight - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
      // The right label is placed by the width of a two-character sample of equal length.
      graphics.drawString("菜单", screenWidth - font.stringWidth("右软") - 2, screenHeight - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
      // Drawn twice, offset one pixel, so the white text has a black shadow.
      graphics.setColor(colorWhite);
      graphics.drawString("辅助", 3, screenHeight - font.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("菜单", screenWidth - font.stringWidth("右软") - 1, screenHeight - font.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
    }
  }


    public int scroll;
    public int itemIndex;
    public int round;

    // 半透明遮罩区域

    public static int shadeColor;
    public static int[] intTable;
    public int turnPhase;
    public boolean ready;

    // 地图物件
    public int objectCount;
    public static Image[] objectImages;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectTransform;
    public static int[] objectDirection;
    public int objectOffsetX;
    public int objectOffsetY;

    public static boolean darkBackground;
    public boolean menuFocused;
    public static int themeColor;
    public static int moneyColor;

    // 天气粒子
    public int weatherType;
    public int particleCount;
    public Image[] particleImages;

    // 闪屏效果
    public int flashDuration;
    public int flashTick;
    public boolean flashing;

    public int currentLevel;
    public int targetLevel;
    private long introTime;

    public void paint(Graphics graphics) {
        // 启动画面：每帧解码一条字符串
        if (dataCursor < 1) {
            // The intro converts at most one of the 20 entries per frame. encodedStrings must hold
            // at least 20 elements before the first paint.
            if (decodedCount < 20) {
                stringTable[decodedCount] = decodeText(stringTable[decodedCount]);
                decodedCount++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
            graphics.setColor(16777215);
            if (logoImage != null) {
                graphics.drawImage(logoImage, ((Canvas) this).getWidth() / 2, ((Canvas) this).getHeight() / 2, 3);
            }
            // introText is turned into a String with the platform's default charset on every intro
            // frame.
            DrawEffect(graphics, new String(introText), 2, 2);
            return;
        }
        // Past the intro, FONT is set once here, and every stringWidth and getHeight layout below
        // assumes it.
        graphics.setFont(font);
        // First pass: map, world and scene layers. The second and third switches draw menus and
        // overlays on top of it.
        switch (gameState) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 33:
            case 106:
            case 107:
            case 108:
            case 109:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
                // 每 8 帧生成一批天气粒子
                if (weatherType > 0 && frameCount % 8 == 0 && gameState != 9 && mapIndex != -1) {
                    if (weatherType == 1) {
                        AnimatedSprite group = new AnimatedSprite(particleImages, particleCount, 0);
                        for (int p = 0; p < particleCount; p++) {
                            // nextInt() % n can be negative, so abs keeps x in 0..n-1. About a
                            // quarter of the particles start up to 64 px off the left edge (side
                            // 0), and a quarter start up to 64 px past the right edge (side 3).
                            int x = Math.abs(random.nextInt() % screenWidth);
                            int side = Math.abs(random.nextInt() % 4);
                            if (side == 0) {
                                x = -1 * Math.abs(random.nextInt() % 64);
                            } else if (side == 3) {
                                x = Math.abs(random.nextInt() % 64) + screenWidth;
                            }
                            // The y offset spans -59..0. The third argument is always negative,
                            // from -1 to -3, and the last argument is half the screen height.
                            group.setParticle(p, x, random.nextInt() % 30 - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, screenHeight / 2);
                        }
                        effectSprites.add(group);
                    } else if (weatherType == 2) {
                        AnimatedSprite group = new AnimatedSprite(particleImages, particleCount, 0);
                        for (int p = 0; p < particleCount; p++) {
                            int x = Math.abs(random.nextInt() % screenWidth);
                            int side = Math.abs(random.nextInt() % 4);
                            if (side == 0) {
                                x = -1 * Math.abs(random.nextInt() % 64);
                            } else if (side == 3) {
                                x = Math.abs(random.nextInt() % 64) + screenWidth;
                            }
                            // Unlike type 1, the third argument spans -2..2, and the fourth
                            // alternates between 4 for even particles and 3 for odd ones.
                            group.setParticle(p, x, -1 * Math.abs(random.nextInt() % 30), random.nextInt() % 3, 4 - p % 2, screenHeight / 2);
                        }
                        effectSprites.add(group);
                    }
                }
                // Reads as (state is not 22, 21, 10 or 9) or a map is loaded. Menu states with no
                // map skip the world and drop to the scene-layer path below.
                if (gameState != 22 && gameState != 21 && gameState != 10 && gameState != 9 || mapIndex != -1) {
                    try {
                        // A zero tile size would make the foreground tile loop below divide by
                        // zero, so the world is drawn only when both tile sizes are set.
                        if (tileWidth != 0 && tileHeight != 0 && gameState != 16) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            drawScrolling(graphics);
                            for (int index = 0; index < objectCount; index++) {
                                if (objectImages[index] != null) {
                                    int x = objectX[index] + objectOffsetX;
                                    int y = objectY[index] + objectOffsetY;
                                    // Direction 1..4 moves the object 8 px up, left, down or right
                                    // respectively. Any other value leaves it in place.
                                    if (objectDirection[index] == 1) {
                                        y -= 8;
                                    } else if (objectDirection[index] == 2) {
                                        x -= 8;
                                    } else if (objectDirection[index] == 3) {
                                        y += 8;
                                    } else if (objectDirection[index] == 4) {
                                        x += 8;
                                    }
                                    Painter.drawRegion(graphics, objectImages[index], 0, 0, objectImages[index].getWidth(), objectImages[index].getHeight(), objectTransform[index], x,
                                            y);
                                }
                            }
                            // The flash fills the screen on odd frames only, so it blinks. It
                            // stops after flashDuration frames, and flashing itself is never
                            // cleared here.
                            if (flashing && flashTick < flashDuration) {
                                if (frameCount % 2 == 1) {
                                    graphics.setColor(themeColor);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                }
                                flashTick++;
                            }
                            // 按脚下纵坐标排序后依次绘制角色
                            int[] depths = new int[sceneUnits.size()];
                            int[] order = new int[sceneUnits.size()];
                            for (int i = 0; i < depths.length; i++) {
                                depths[i] = ((Unit) sceneUnits.get(i)).posY + ((Unit) sceneUnits.get(i)).height;
                                order[i] = i;
                            }
                            for (int i = 0; i < sceneUnits.size() - 1; i++) {
                                int minDepth = depths[i];
                                int minOrder = order[i];
                                int minPos = i;
                                for (int j = i + 1; j < sceneUnits.size(); j++) {
                                    if (depths[j] < minDepth) {
                                        minDepth = depths[j];
                                        minOrder = order[j];
                                        minPos = j;
                                    }
                                }
                                depths[minPos] = depths[i];
                                depths[i] = minDepth;
                                order[minPos] = order[i];
                                order[i] = minOrder;
                            }
                            for (int i = 0; i < order.length; i++) {
                                Unit unit = (Unit) sceneUnits.get(order[i]);
                                if (!unit.alive) {
                                    Object released = null;
                                } else {
                                    // Only units that are alive and on screen are drawn, and
                                    // animFrame moves only when a unit is drawn. Kind 0 animates
                                    // only in turn phase 2, while kinds 1 and 2 always animate.
                                    if (isOnScreen(unit)) {
                                        unit.draw(graphics, cameraX, cameraY);
                                        if (unit.typeId == 0 && turnPhase == 2 || unit.typeId == 1 || unit.typeId == 2) {
                                            unit.animFrame++;
                                        }
                                    }
                                    Object released = null;
                                }
                            }
                            // 绘制玩家附近的前景图块
                            if (mapIndex != -1) {
                                // Foreground tiles are redrawn over the units only within 35 px
                                // around the player, so the player can pass behind them. Col and
                                // row are bounds-checked below because this window can reach past
                                // the map edges.
                                for (int col = (Math.abs(cameraX) + hero.screenX - 35) / tileWidth; col
                                        < (Math.abs(cameraX) + hero.screenX + hero.width + 35) / tileWidth + 1; col++) {
                                    for (int row = (Math.abs(cameraY) + hero.screenY - 35) / tileHeight; row
                                            < (Math.abs(cameraY) + hero.screenY + hero.height + 35) / tileHeight + 1; row++) {
                                        if (col >= 0 && col < boardCols && row >= 0 && row < boardRows && hasTile(col, row)) {
                                            // Stored tile values are 1-based, so 1 is subtracted
                                            // to get the frame index (hasTile is expected to
                                            // filter out empty cells).
                                            Painter.drawFrame(graphics, tileImage, overlayCodes[col][row] - 1, tileWidth, tileHeight, Sprite.TRANS_NONE, col * tileWidth + cameraX, row * tileHeight + cameraY);
                                        }
                                    }
                                }
                            }
                            if (targetLevel != 0) {
                                if (frameCount % 2 == 0) {
                                    // Every second frame currentLevel moves 2 toward targetLevel.
                                    // An odd difference leaves it swinging between targetLevel - 1
                                    // and targetLevel + 1.
                                    if (this.currentLevel < targetLevel) {
                                        this.currentLevel += 2;
                                    } else if (this.currentLevel > targetLevel) {
                                        this.currentLevel -= 2;
                                    }
                                }
                                int current = this.currentLevel;
                                if (this.currentLevel < targetLevel && current > 120) {
                                    int clamped = 120;
                                } else if (this.currentLevel > targetLevel && current < 0) {
                                    int clamped = 0;
                                }
                            }
                        }
                        for (int i = 0; i < effectSprites.size(); i++) {
                            ((AnimatedSprite) effectSprites.get(i)).draw(graphics);
                        }
                    } catch (Exception e) {}
                    if (bagMenu != null) {
                        bagMenu.draw(graphics);
                    }
                    if (titleText != null) {
                        drawOutlinedText(graphics, titleText, screenWidth - font.stringWidth(titleText) - 3, 2, 0, 16776960);
                    }
                    if (effectActive[0] && gameState != 11 && markerImage != null) {
                        // The marker bobs 0..4 px over a 5-step cycle of bobCounter.
                        drawImage(graphics, markerImage, hero.screenX + 3, hero.screenY - 13 + animTick % 5);
                    }
                    if (timerShown) {
                        // The remaining time is stored in tenths, so it is divided by 10. For
                        // example, 1234 - 34 = 1200 shows as 120.
                        String text = new StringBuffer().append("\u5269\u4f59\u65f6\u95f4\uff1a").append((timeLimit - timeElapsed) / 10)
                                .toString();
                        graphics.setColor(themeColor);
                        graphics.drawString(text, screenWidth - font.stringWidth(text) - 5, screenHeight - font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                    }
                    drawFooterText(graphics);
                    if (gameState == 7) {
                        drawTabs(graphics);
                    }
                    break;
                }
                drawScrolling(graphics);
                drawScene(graphics);
                if (combatMenu != null && gameState != 9) {
                    menuFocused = false;
                    combatMenu.draw(graphics);
                }
                if (bagMenu != null) {
                    bagMenu.draw(graphics);
                }
                break;
            case 105:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, displayHeight);
                    String[] lines = wrapText("\u6e38\u620f\u6682\u505c\n\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n",
                            screenWidth);
                    for (int i = 0; i < lines.length; i++) {
                        // Lines are 22 px apart and the block is centred vertically. For example,
                        // 5 lines on a 208 px canvas start at y = (208 - 110) / 2 = 49.
                        drawOutlinedText(graphics, lines[i], (screenWidth - font.stringWidth(lines[i])) / 2, (displayHeight - lines.length * 22) / 2 + i * 22,
                                16776960, 0);
                    }
                    break;
                }
            case 118:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, displayHeight);
                    graphics.setColor(16777215);
                    String prompt = "\u5f00\u542f\u97f3\u4e50\uff1f";
                    graphics.drawString(prompt, (screenWidth - font.stringWidth(prompt)) / 2, screenHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u662f", 3, screenHeight - font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u5426", screenWidth - font.stringWidth("\u5426") - 3, screenHeight - font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            default:
                break;
        }
        switch (gameState) {
            case 8:
            case 9:
                drawDialog(graphics);
                break;
            case 22:
                // The backdrop and status panel are drawn here and again by case 21 below if
                // statusMenu is set, so state 22 draws them twice.
                drawMenuPanel(graphics);
                drawGrid(graphics);
                // 继续执行下面的分支
            case 10:
            case 12:
            case 21:
                if (bagMenu != null) {
                    drawMenuPanel(graphics);
                    drawGrid(graphics);
                    bagMenu.draw(graphics);
                }
                if (memberMenu != null) {
                    Painter.drawShade(graphics, shadeColor, originX, originY, clipWidth, clipHeight);
                    memberMenu.draw(graphics);
                }
                if (skillListMenu != null) {
                    drawMenuPanel(graphics);
                    drawStatBars(graphics);
                    skillListMenu.draw(graphics);
                }
                if (messageMenu != null) {
                    if (dimScreen) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    if (messageBoxLines.length > 0) {
                        messageMenu.draw(graphics);
                    }
                }
                break;
            case 13:
            case 15:
            case 23:
            case 116:
                // The scene is drawn for states 15, 23 and 13. State 116 does not meet this test,
                // since the clause that checks previousState requires state 22 or 21, so state 116
                // gets only the ticker bar below.
                if (gameState == 15 || gameState == 23 || gameState == 13 || returnState == 15 && (gameState == 22 || gameState == 21)) {
                    if (darkBackground) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    } else {
                        drawScrolling(graphics);
                    }
                    drawScene(graphics);
                    if (battleOver && resultsMenu != null) {
                        resultsMenu.draw(graphics);
                    }
                    if (combatMenu != null) {
                        menuFocused = false;
                        combatMenu.draw(graphics);
                    }
                    if (skillListMenu != null) {
                        skillListMenu.draw(graphics);
                    }
                    if (messageMenu != null) {
                        messageMenu.draw(graphics);
                        // messageMenu scrolls by scrollSpeed on each frame it is painted, and
                        // endScroll runs once scrollPos reaches scrollLimit, so the scroll speed
                        // depends on the frame rate.
                        messageElapsed += frameInterval;
                        if (messageElapsed >= messageDuration) {
                            closeMessage();
                        }
                    }
                    if (menuOverlay != null) {
                        menuOverlay.draw(graphics);
                    }
                }
                if (gameState == 116) {
                    graphics.setColor(0);
                    graphics.fillRect(0, screenHeight - 32, screenWidth, 32);
                    overlay.update();
                    overlay.draw(graphics, 5, screenHeight - font.getHeight() - 5, 0, 16776960);
                    if (optionMenu != null) {
                        optionMenu.draw(graphics);
                    }
                }
                break;
            case 14:
                drawMenuPanel(graphics);
                if (systemMenu != null) {
                    systemMenu.draw(graphics);
                }
                break;
            case 16:
                drawLoading(graphics);
                break;
            case 19:
                drawMenuPanel(graphics);
                drawSlots(graphics);
                break;
            case 20:
                drawMenuPanel(graphics);
                drawOverlay(graphics);
                break;
            case 33:
                drawMenuPanel(graphics);
                if (systemMenu != null) {
                    systemMenu.draw(graphics);
                }
                Painter.drawShade(graphics, shadeColor, originX, originY, clipWidth, clipHeight);
                if (soundMenu != null) {
                    soundMenu.draw(graphics);
                }
                break;
            case 106:
                overlay.update();
                overlay.draw(graphics, 5, screenHeight - font.getHeight() * 2, 0, 16776960);
                if (menuMain != null) {
                    menuMain.draw(graphics);
                }
                break;
            case 107:
                if (toolStartMenu != null) {
                    toolStartMenu.draw(graphics);
                }
                break;
            case 108:
                if (toolStopMenu != null) {
                    toolStopMenu.draw(graphics);
                }
                break;
            case 109:
                if (actionMenu != null) {
                    actionMenu.draw(graphics);
                }
                break;
            case 111:
            case 112:
                {
                    if (goodsMenu != null) {
                        goodsMenu.draw(graphics);
                    }
                    if (buyMenu != null) {
                        buyMenu.draw(graphics);
                    }
                    graphics.setColor(moneyColor);
                    String text = new StringBuffer().append("\u5f53\u524d\u6301\u6709").append(cash).append("\u6587")
                            .toString();
                    graphics.drawString(text, screenWidth - font.stringWidth(text) - 6, screenHeight - font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            case 113:
                if (closeButton != null) {
                    closeButton.draw(graphics);
                }
                break;
            case 114:
                if (helpMenu != null) {
                    helpMenu.draw(graphics);
                }
                break;
            case 115:
                overlay.update();
                overlay.draw(graphics, 5, screenHeight - font.getHeight() * 2, 0, 16776960);
                if (buyMenu2 != null) {
                    buyMenu2.draw(graphics);
                }
                break;
            case 117:
                if (detailMenu != null) {
                    detailMenu.draw(graphics);
                }
                break;
            default:
                break;
        }
        switch (gameState) {
            case 17:
                drawTextPage(graphics);
                break;
            case 34:
                drawMenuPanel(graphics);
                if (systemMenu != null) {
                    systemMenu.draw(graphics);
                }
                Painter.drawShade(graphics, shadeColor, originX, originY, clipWidth, clipHeight);
                if (saveMenu != null) {
                    saveMenu.draw(graphics);
                }
                break;
            case 35:
                drawMenuPanel(graphics);
                if (systemMenu != null) {
                    systemMenu.draw(graphics);
                }
                // When state 35 is entered from state 110, the whole screen is shaded rather than
                // the shade rectangle.
                if (gameState == 35 && returnState == 110) {
                    Painter.drawShade(graphics, shadeColor, 0, 0, screenWidth, screenHeight);
                } else {
                    Painter.drawShade(graphics, shadeColor, originX, originY, clipWidth, clipHeight);
                }
                if (loadMenu != null) {
                    loadMenu.draw(graphics);
                }
                break;
            case 36:
                drawTextPage(graphics);
                break;
            case 100:
                if (splashStyle == 0) {
                    graphics.setColor(16748544);
                } else {
                    graphics.setColor(themeColor);
                }
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (uiImage != null) {
                    graphics.drawImage(uiImage, (screenWidth - uiImage.getWidth()) / 2, (screenHeight - uiImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 110:
                drawIntro(graphics);
                break;
            default:
                break;
        }
    }

    /** 绘制载入画面与进度条 */
    public void drawLoading(Graphics graphics) {
        int barX = 22;
        int barY = 178;
        int barWidth = 190;
        int barHeight = 7;
        int textY = 123;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        String text = "\u6e38\u620f\u8f7d\u5165\u4e2d...";
        graphics.drawImage(loadingImage, barX, barY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(10185984);
        graphics.drawRect(barX + loadingImage.getWidth(), barY - 1, barWidth - 1, barHeight - 1);
        Painter.drawRegion(graphics, loadingImage, 0, 0, loadingImage.getWidth(), loadingImage.getHeight(), Sprite.TRANS_MIRROR, barX + loadingImage.getWidth() + barWidth, barY);
        graphics.setColor(13340416);
        graphics.drawString(text, (screenWidth - font.stringWidth(text)) / 2 + 7, textY, Graphics.TOP | Graphics.LEFT);
        if (loadTotal <= 0) {
            return;
        }
        // Counting loadIndex + 1 lets the fill reach full width on the last item. For example,
        // index 4 of 10 fills 5 * 189 / 10 = 94 px. The clamp below covers a loadIndex at or past
        // loadTotal.
        int fill = (loadProgress + 1) * (barWidth - 1) / loadTotal;
        if (fill > barWidth - 1) {
            fill = barWidth - 1;
        }
        if (scriptRecords != null) {
            graphics.setColor(13143552);
            // The fill is five bands drawn in three shades, symmetric from the edges inward.
            graphics.fillRect(barX + loadingImage.getWidth(), barY, fill, 1);
            graphics.fillRect(barX + loadingImage.getWidth(), barY + barHeight - 3, fill, 1);
            graphics.setColor(14721024);
            graphics.fillRect(barX + loadingImage.getWidth(), barY + 1, fill, 1);
            graphics.fillRect(barX + loadingImage.getWidth(), barY + barHeight - 4, fill, 1);
            graphics.setColor(16758273);
            graphics.fillRect(barX + loadingImage.getWidth(), barY + 2, fill, barHeight - 6);
        }
    }

    /** 绘制对话框，文字逐字显示，每次两行 */
    public void drawDialog(Graphics graphics) {
        drawFrame(graphics, menuRectImage, 2, screenHeight - 52, screenWidth - 4, 47);
        if (portraitImage != null) {
            // With a portrait, the name moves right to x 45 to clear it.
            drawOutlinedText(graphics, caption, 45, screenHeight - 52 - font.getHeight() + 1, themeColor, 0);
        } else {
            drawOutlinedText(graphics, caption, 6, screenHeight - 52 - font.getHeight() + 1, themeColor, 0);
        }
        if (portraitImage != null) {
            drawImage(graphics, portraitImage, 4, screenHeight - 53 - portraitImage.getHeight());
        }
        if (textDone) {
            drawImage(graphics, adImage, screenWidth - 15, screenHeight - 15 + bottomOffset);
        }
        if (subState == 0) {
            int length = talkLines[lineIndex].length();
            // The frame that would pass the end of the line only switches phase and draws nothing
            // for this line. Phase 1 below then draws it in full in the same call.
            if (charIndex <= length - 1) {
                charIndex++;
                graphics.drawString(talkLines[lineIndex].substring(0, charIndex), 9, screenHeight - 67 + 21 + (lineIndex - lineIndex) * 18, Graphics.TOP | Graphics.LEFT);
            } else {
                subState++;
                charIndex = 0;
            }
        }
        if (subState == 1) {
            graphics.drawString(talkLines[lineIndex], 9, screenHeight - 67 + 21 + (lineIndex - lineIndex) * 18, Graphics.TOP | Graphics.LEFT);
            // When lineIndex is the last line, there is no second line, so the dialog counts as
            // done in phase 1 and never reaches phase 2.
            if (talkLines.length - lineIndex < 2) {
                textDone = true;
                return;
            }
            int length = talkLines[lineIndex + 1].length();
            if (charIndex <= length - 1) {
                charIndex++;
                graphics.drawString(talkLines[lineIndex + 1].substring(0, charIndex), 9, screenHeight - 67 + 21 + (lineIndex + 1 - lineIndex) * 18, Graphics.TOP | Graphics.LEFT);
            } else {
                subState++;
                charIndex = 0;
            }
        }
        if (subState == 2) {
            textDone = true;
            // This reads lineIndex + 1, so phase 2 requires at least two lines left. The check in
            // phase 1 ensures this before phase 2 is reached.
            for (int i = 0; i < 2; i++) {
                graphics.drawString(talkLines[lineIndex + i], 9, screenHeight - 67 + 21 + (lineIndex + i - lineIndex) * 18, Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    public static final int SLOT_W = 22;
    public static final int SLOT_H = 38;
    public static final int SLOT_GAP = 25;
    public static final int HUD_X = 7;
    public static final int ITEM_GAP = 2;
    public static final int HUD_W = 86;
    public static final int HUD_H = 166;
    public static final int INFO_H = 124;
    public static final int GAP = 8;
    public static final int SLOT_COUNT = 3;
    public static final int DARK_GOLD = 14065995;
    public static final int LIGHT_GOLD = 12682039;
    public static final int DARK_RED = 10027008;
    public static final int LIGHT_RED = 16724838;
    public static final int DARK_BLUE = 26265;
    public static final int CYAN = 3407871;
    public static final int DARK_BROWN = 5845520;
    public int itemW;
    public static int tabShade;
    public int pageState;
    public byte columnCount;

    /**
     * Draws the three unit slots, then the stat panel and the arm diagram for the unit in
     * currentSlot. Every per-type table is indexed by that unit's type.
     */
    public void drawSlots(Graphics g) {
        int slotX = HUD_X + originX;
        int slotY = 35 + originY;
        int infoX = slotX;
        int infoY = slotY + SLOT_H + 4;
        int infoW = SLOT_GAP * 3 - 2;
        int infoH = INFO_H;
        int padX = 2;
        int padY = 3;
        int lineH = 10;
        // Looks up type once here and reuses it for all the stat tables below. It must be a valid
        // index into roleLevel, roleHp, maxHp, unitMp, maxMp, roleExp, levelStartExp,
        // attackPower, defensePower, roleSpeed, armRolePos and armFighterPos.
        int type = (((Unit) unitList.get(currentSlot)).typeId);
        int k;
        // All three empty slot boxes are drawn even when unitList holds fewer units, so the empty
        // ones still show.
        for (k = 0; k < SLOT_COUNT; ++k) {
            g.setColor(DARK_GOLD);
            g.drawRect(slotX + k * SLOT_GAP, slotY, SLOT_W, SLOT_H);
            g.setColor(LIGHT_GOLD);
            g.fillRect(slotX + 1 + k * SLOT_GAP, slotY + 1, SLOT_W - 1, SLOT_H - 1);
        }

        // Units are drawn one per slot in list order. More than SLOT_COUNT units would spill past
        // the third box.
        for (k = 0; k < unitList.size(); ++k) {
           final Unit unit = (Unit)unitList.get(k);
            if (k == currentSlot) {
                // Sprites are 3 frames wide and 3 rows tall, and only the top row is used.
                // frameIndex * 6/9 slows the animation, so each frameSequence entry holds for
                // about one and a half paints. For example, frameIndex 0, 1 and 2 give entries 0,
                // 0 and 1.
                Painter.drawRegion(g, unit.image, unit.image.getWidth() / 3 * frameSequence[frameIndex * 6/9], 0, unit.image.getWidth() / 3, unit.image.getHeight() / 3, Sprite.TRANS_NONE, slotX + k * SLOT_GAP + (SLOT_W - unit.image.getWidth() / 3) / 2 + 1, slotY + (SLOT_H - unit.image.getHeight() / 3) / 2);
                // frameIndex advances once per paint. This method and drawStatBars both step it,
                // so painting both in one frame doubles the animation speed.
                frameIndex++;
                // Wraps to 0 once the scaled index would run past the end of frameSequence. This
                // keeps the lookup above in bounds.
                if (frameIndex * 6/9 > frameSequence.length - 1) {
                    frameIndex = 0;
                }

                g.setColor(16777215);
                // Two nested outlines, one and two pixels outside the slot, mark the selected
                // unit.
                g.drawRect(slotX + k * SLOT_GAP - 1, slotY - 1, SLOT_W + 2, SLOT_H + 2);
                g.setColor(10123831);
                g.drawRect(slotX + k * SLOT_GAP - 1 - 1, slotY - 1 - 1, SLOT_W + 2 + 2, SLOT_H + 2 + 2);
            } else {
                Painter.drawRegion(g, unit.image, 0, 0, unit.image.getWidth() / 3, unit.image.getHeight() / 3, Sprite.TRANS_NONE, slotX + k * SLOT_GAP + (SLOT_W - unit.image.getWidth() / 3) / 2 + 1, slotY + (SLOT_H - unit.image.getHeight() / 3) / 2);
                // dim the slots that are not selected
                Painter.drawShade(g, slotShade, slotX + k * SLOT_GAP - 1 - 1, slotY - 1 - 1, SLOT_W + 2 + 2, SLOT_H + 2 + 2);
            }
        }

        // arrowShift cycles 0, 1, 2, changing every two ticks, and nudges the arrows outward to make
        // them bob.
        int arrowShift = animTick / 2 % 3;
        // Arrows appear only when there is another unit to switch to.
        if (unitList.size() > 1) {
            // The left arrow is cut from the arrow sheet starting at one third of its width, and
            // the right arrow starting at one half. Each piece is one sixth of the sheet wide.
            Painter.drawRegion(g, sdImage, sdImage.getWidth() / 3, 0, sdImage.getWidth() / 6, sdImage.getHeight(), Sprite.TRANS_NONE, slotX - 7 - arrowShift, slotY - 4);
            // The right arrow follows the last occupied slot, not the last box.
            Painter.drawRegion(g, sdImage, sdImage.getWidth() / 2, 0, sdImage.getWidth() / 6, sdImage.getHeight(), Sprite.TRANS_NONE, slotX + (unitList.size() - 1) * SLOT_GAP + SLOT_W - 6 + arrowShift, slotY - 4);
        }

        drawFrame(g, menuRectImage, infoX, infoY, infoW, infoH);
        Painter.drawRegion(g, menuNameImage, 0, type * (menuNameImage.getHeight() / 3), menuNameImage.getWidth(), menuNameImage.getHeight() / 3, Sprite.TRANS_NONE, infoX + padX + 18, infoY + padY);
        // menuDataImage stacks 7 equal-height label strips. The strips at indexes 0 to 6 are drawn
        // in order down the panel.
        Painter.drawRegion(g, menuDataImage, 0, 0, menuDataImage.getWidth(), menuDataImage.getHeight() / 7, Sprite.TRANS_NONE, infoX + padX, infoY + lineH + padY);
        Painter.drawNumber(g, cachedImages[0], roleLevel[type] + "", infoX + padX + 30, infoY + lineH + padY, 2);

        Painter.drawRegion(g, menuDataImage, 0, menuDataImage.getHeight() / 7, menuDataImage.getWidth(), menuDataImage.getHeight() / 7, Sprite.TRANS_NONE, infoX + padX, infoY + lineH * 2 + padY);
        Painter.drawNumber(g, cachedImages[0], roleHp[type] + "", infoX + padX, infoY + lineH * 3 + padY, 4);
        // cachedImages[0] is a digit strip 10 glyphs wide. Width/10*4 skips four digit widths,
        // because the number before it is drawn with 4 digits, so the separator cachedImages[1]
        // lands right after it.
        g.drawImage(cachedImages[1], infoX + padX + cachedImages[0].getWidth() / 10 * 4, infoY + lineH * 3 + padY, Graphics.TOP | Graphics.LEFT);
        
        Painter.drawNumber(g, cachedImages[0], maxHp[type] + "", infoX + padX + cachedImages[0].getWidth() / 10 * 4 + cachedImages[1].getWidth(), infoY + lineH * 3 + padY, 4);

        Painter.drawRegion(g, menuDataImage, 0, menuDataImage.getHeight() / 7 * 2, menuDataImage.getWidth(), menuDataImage.getHeight() / 7, Sprite.TRANS_NONE, infoX + padX, infoY + lineH * 4 + padY);
        Painter.drawNumber(g, cachedImages[0], unitMp[type] + "", infoX + padX, infoY + lineH * 5 + padY, 4);
        g.drawImage(cachedImages[1], infoX + padX + cachedImages[0].getWidth() / 10 * 4, infoY + lineH * 5 + padY, Graphics.TOP | Graphics.LEFT);

        Painter.drawNumber(g, cachedImages[0], maxMp[type] + "", infoX + padX + cachedImages[0].getWidth() / 10 * 4 + cachedImages[1].getWidth(), infoY + lineH * 5 + padY, 4);

        Painter.drawRegion(g, menuDataImage, 0, menuDataImage.getHeight() / 7 * 3, menuDataImage.getWidth(), menuDataImage.getHeight() / 7, Sprite.TRANS_NONE, infoX + padX, infoY + lineH * 6 + padY);
        // values are capped at six digits
        if (roleExp[type] >= 999999L) {
                Painter.drawNumber(g, cachedImages[0], "999999", infoX + padX + 5, infoY + lineH * 7 + padY, 6);
            } else {
                Painter.drawNumber(g, cachedImages[0], roleExp[type] + "", infoX + padX + 5, infoY + lineH * 7 + padY, 6);
            }
        // The offset of six digits plus 5 matches the six-digit value drawn at x + 5 just before
        // it.
        g.drawImage(cachedImages[1], infoX + padX + cachedImages[0].getWidth() / 10 * 6 + 5, infoY + lineH * 7 + padY, Graphics.TOP | Graphics.LEFT);

            // The second value is levelStartExp plus expForLevel(type). It is capped the same way.
            if (levelStartExp[type] + expForLevel(type) >= 999999L) {
                Painter.drawNumber(g, cachedImages[0], "999999", infoX + padX + 5, infoY + lineH * 8 + padY, 6);
            } else {
                Painter.drawNumber(g, cachedImages[0], (levelStartExp[type] + expForLevel(type)) + "", infoX + padX + 5, infoY + lineH * 8 + padY, 6);
            }
            
            Painter.drawRegion(g, menuDataImage, 0, menuDataImage.getHeight() / 7 * 4, menuDataImage.getWidth(), menuDataImage.getHeight() / 7, Sprite.TRANS_NONE, infoX + padX, infoY + lineH * 9 + padY);
            Painter.drawNumber(g, cachedImages[0], attackPower[type] + "", infoX + padX + 30, infoY + lineH * 9 + padY, 3);
            
            Painter.drawRegion(g, menuDataImage, 0, menuDataImage.getHeight() / 7 * 5, menuDataImage.getWidth(), menuDataImage.getHeight() / 7, Sprite.TRANS_NONE, infoX + padX, infoY + lineH * 10 + padY);
            Painter.drawNumber(g, cachedImages[0], defensePower[type] + "", infoX + padX + 30, infoY + lineH * 10 + padY, 3);
            
            Painter.drawRegion(g, menuDataImage, 0, menuDataImage.getHeight() / 7 * 6, menuDataImage.getWidth(), menuDataImage.getHeight() / 7, Sprite.TRANS_NONE, infoX + padX, infoY + lineH * 11 + padY);
            Painter.drawNumber(g, cachedImages[0], roleSpeed[type] + "", infoX + padX + 30, infoY + lineH * 11 + padY, 3);  
        
        drawFrame(g, menuRectImage, slotX + 2 * SLOT_GAP + SLOT_W + 4, slotY, HUD_W, HUD_H);
        // The end cap sits against the right edge of the side frame. The 90 equals the frame's 4
        // pixel offset plus HUD_W.
        g.drawImage(elementImage, slotX + 2 * SLOT_GAP + SLOT_W + 90 - elementImage.getWidth(), slotY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(armRoleImage, armRolePos[type][0], armRolePos[type][1], Graphics.TOP | Graphics.LEFT);
       // Each type has exactly 5 fighter offsets in armFighterPos, relative to that type's
       // armRolePos origin.
       for (k = 0; k < 5; ++k) {
           g.drawImage(armFrameImage, armRolePos[type][0] + armorOffsets[type][k][0], armRolePos[type][1] + armorOffsets[type][k][1], Graphics.TOP | Graphics.LEFT);
        }


        // Popups paint last so they sit on top of the panels.
        if (equipMenu != null) {
            equipMenu.draw(g);
        }

        if (infoPanel != null) {
            infoPanel.draw(g);
        }

        // When pageState is 20, the info panel is dropped after this paint so its memory can be
        // collected, and repainting stops.
        if (pageState == 20) {
            if (infoPanel != null) {
                infoPanel = null;
                System.gc();
            }

            needsRepaint = false;
        }
    }

    /**
     * Compact party view: three 52x38 cells, each with a sprite, an HP-style pair of values with a
     * bar, and an MP-style pair of values with a bar.
     */
    public void drawStatBars(Graphics g) {
        int baseX = HUD_X + 1 + originX;
        int baseY = 33 + originY;
            int cellW = 52;
            int cellH = 38;
            int cellStep = cellW + ITEM_GAP;
            int barW = 28;
            int barH = 4;
            
        int slot;
        for (slot = 0; slot < 3; ++slot) {
            drawFrame(g, menuRectImage, baseX + slot * cellStep, baseY, cellW, cellH);
        }

        for (slot = 0; slot < unitList.size(); ++slot) {
            Unit unit = (Unit)unitList.get(slot);
            int type = (((Unit) unitList.get(slot)).typeId);
            // Values above 999 do not fit three digits, so three cachedImages[4] glyphs are drawn
            // in their place.
            if (roleHp[type] <= 999) {
                Painter.drawNumber(g, cachedImages[2], roleHp[type] + "", baseX + slot * cellStep + unit.image.getWidth() / 3, baseY + 4, 3);
            } else {
                for (int i = 0; i < 3; ++i) {
                    g.drawImage(cachedImages[4], baseX + slot * cellStep + unit.image.getWidth() / 3 + cachedImages[4].getWidth() * i, baseY + 4, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (maxHp[type] <= 999) {
                // The second number starts after three digit widths plus the separator glyph
                // cachedImages[3].
                Painter.drawNumber(g, cachedImages[2], maxHp[type] + "", baseX + slot * cellStep + unit.image.getWidth() / 3 + cachedImages[2].getWidth() / 10 * 3 + cachedImages[3].getWidth(), baseY + 4, 3);
            } else {
                for (int i = 0; i < 3; ++i) {
                    g.drawImage(cachedImages[4], baseX + slot * cellStep + unit.image.getWidth() / 3 + cachedImages[2].getWidth() / 10 * 3 + cachedImages[3].getWidth() + cachedImages[4].getWidth() * i, baseY + 4, Graphics.TOP | Graphics.LEFT);
                }
            }

            g.drawImage(cachedImages[3], baseX + slot * cellStep + unit.image.getWidth() / 3 + cachedImages[2].getWidth() / 10 * 3, baseY + 2, Graphics.TOP | Graphics.LEFT);
            
            
            g.setColor(DARK_BROWN);
            g.drawRect(baseX + slot * cellStep + unit.image.getWidth() / 3 + 2, baseY + 2 + cachedImages[3].getHeight(), barW, barH);
            g.setColor(DARK_RED);
            g.fillRect(baseX + slot * cellStep + unit.image.getWidth() / 3 + 3, baseY + 2 + 1 + cachedImages[3].getHeight(), barW - 1, barH - 1);
            g.setColor(LIGHT_RED);
            // The fill is (barW - 1) * roleHp / maxHp. For example, 13 over 26 fills
            // 27*13/26 = 13 pixels. maxHp must not be 0, or the division throws. A value above the
            // maximum overflows the bar.
            g.fillRect(baseX + slot * cellStep + unit.image.getWidth() / 3 + 3, baseY + 2 + 1 + cachedImages[3].getHeight(), (barW - 1) * roleHp[type] / maxHp[type], barH - 1);

            if (unitMp[type] <= 999) {
                Painter.drawNumber(g, cachedImages[2], unitMp[type] + "", baseX + slot * cellStep + unit.image.getWidth() / 3, baseY + 21, 3);
            } else {
                for (int i = 0; i < 3; ++i) {
                    g.drawImage(cachedImages[4], baseX + slot * cellStep + unit.image.getWidth() / 3 + cachedImages[4].getWidth() * i, baseY + 21, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (maxMp[type] <= 999) {
                Painter.drawNumber(g, cachedImages[2], maxMp[type] + "", baseX + slot * cellStep + unit.image.getWidth() / 3 + cachedImages[2].getWidth() / 10 * 3 + cachedImages[3].getWidth(), baseY + 21, 3);
            } else {
                for (int i = 0; i < 3; ++i) {
                    g.drawImage(cachedImages[4], baseX + slot * cellStep + unit.image.getWidth() / 3 + cachedImages[2].getWidth() / 10 * 3 + cachedImages[3].getWidth() + cachedImages[4].getWidth() * i, baseY + 21, Graphics.TOP | Graphics.LEFT);
                }
            }

            g.drawImage(cachedImages[3], baseX + slot * cellStep + unit.image.getWidth() / 3 + cachedImages[2].getWidth() / 10 * 3, baseY + 2 + 17, Graphics.TOP | Graphics.LEFT);
            g.setColor(DARK_BROWN);
            g.drawRect(baseX + slot * cellStep + unit.image.getWidth() / 3 + 2, baseY + 2 + 17 + cachedImages[3].getHeight(), barW, barH);
            g.setColor(DARK_BLUE);
            g.fillRect(baseX + slot * cellStep + unit.image.getWidth() / 3 + 3, baseY + 2 + 17 + 1 + cachedImages[3].getHeight(), barW - 1, barH - 1);
            g.setColor(CYAN);
            // Same proportion for unitMp over maxMp. maxMp must not be 0.
            g.fillRect(baseX + slot * cellStep + unit.image.getWidth() / 3 + 3, baseY + 2 + 17 + 1 + cachedImages[3].getHeight(), (barW - 1) * unitMp[type] / maxMp[type], barH - 1);

            if (slot == currentSlot) {
                Painter.drawRegion(g, unit.image, unit.image.getWidth() / 3 * frameSequence[frameIndex * 6/9], 0, unit.image.getWidth() / 3, unit.image.getHeight() / 3, Sprite.TRANS_NONE, baseX + slot * cellStep + 1, baseY + 1);
                frameIndex++;
                if (frameIndex * 6/9 > frameSequence.length - 1 ) {
                    frameIndex = 0;
                }

                g.setColor(16777215);
                // The 53x39 and 55x41 outlines are the 52x38 cell grown by 1 and by 2 pixels on
                // each side.
                g.drawRect(baseX + slot * cellStep - 1, baseY - 1, 53, 39);
                g.setColor(10123831);
                g.drawRect(baseX + slot * cellStep - 2, baseY - 2, 55, 41);
            } else {
                Painter.drawRegion(g, unit.image, 0, 0, unit.image.getWidth() / 3, unit.image.getHeight() / 3, Sprite.TRANS_NONE, baseX + slot * cellStep + 1, baseY + 1);
                // Unselected cells are dimmed over the whole cell, including the numbers drawn
                // above.
                Painter.drawShade(g, slotShade, baseX + slot * cellStep, baseY, cellW, cellH);
            }
        }

        int arrowShift = animTick / 2 % 3;
        if (unitList.size() > 1) {
            Painter.drawRegion(g, sdImage, sdImage.getWidth() / 3, 0, sdImage.getWidth() / 6, sdImage.getHeight(), Sprite.TRANS_NONE, baseX - 4 - arrowShift, baseY - 3);
            // The right arrow tracks the last occupied cell.
            Painter.drawRegion(g, sdImage, sdImage.getWidth() / 2, 0, sdImage.getWidth() / 6, sdImage.getHeight(), Sprite.TRANS_NONE, baseX + (unitList.size() - 1) * cellStep + cellW - 7 + arrowShift, baseY - 3);
        }
    }

    /**
     * Paints the dialog menu, then the lower framed box and its clock on top of that box.
     */
    public void drawOverlay(Graphics g) {
        if (this.questListMenu != null) {
            this.questListMenu.draw(g);
        }
        int x = originX + HUD_X;
        int y = originY + 94 + 40;
        int w = 162;
        int h = 69;
        
        
                if (menuRectImage != null) {
                    drawFrame(g, menuRectImage, x, y, w, h);
                    if (this.clock != null) {
                        
                        this.clock.paint(g, x + GAP / 2, y + GAP - 2, 1314820, 8930319);
                    }
                }
    }

    /**
     * Draws a 3 by 8 grid of 16-pixel cells on a 19-pixel pitch, offset by difficulty and centerX,
     * then the framed box below with its clock.
     */
    public void drawGrid(Graphics g) {
        int x = 13;
        int y = 37;
        int spaceX = 3;
        int spaceY = 3;
        int cellW = 16;
        int cellH = 16;

        // 3 rows of 8 cells
        for (int idx = 0; idx < 24; idx++) {
            int row = idx / 8;
            int col = idx % 8;
            int cellX = originX + x + col * (cellW + spaceX);
            int cellY = originY + y + row * (cellH + spaceY);
            g.setColor(12879416);
            g.fillRect(cellX, cellY, cellW, cellH);
            g.setColor(11429154);
            // The outline uses cellW-1 because drawRect spans width+1 pixels, which keeps it
            // inside the filled square.
            g.drawRect(cellX, cellY, cellW - 1, cellH - 1);
        }

        int panelX = originX + HUD_X;
        int panelY = originY + 102;
        int gridWidth = 162;
        int gridHeight = 100;
        if (menuRectImage != null) {
            drawFrame(g, menuRectImage, panelX, panelY, gridWidth, gridHeight);
            if (this.clock != null) {                
                this.clock.paint(g, panelX + 4, panelY + 6, 1314820, 8930319);
            }
        }
    }

    /**
     * Centers the tab strip horizontally at a third of the screen height. The tabs are 32 pixels
     * wide with a 1 pixel gap, so tab i starts at x + 33*i.
     */
    public void drawTabs(Graphics g) {
        int size = 32;
        int x = (screenWidth - menuTabIcons.getWidth()) / 2;
        int y = screenHeight / 3;
        g.drawImage(menuTabIcons, x, y, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 5; i++) {
            if (menuTab != i) {
                // Every tab except menuTab is shaded.
                Painter.drawShade(g, tabShade, x + i * size + i, y, size, size);
            }
        }

        // The marker and its label sit above the active tab. frameImage holds 5 stacked labels,
        // one per tab.
        g.drawImage(menuKeys, x + (size * menuTab) + menuTab - 1, y - menuKeys.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        Painter.drawRegion(g, menuTitle, 0, menuTitle.getHeight() / 5 * menuTab, menuTitle.getWidth(), menuTitle.getHeight() / 5, Sprite.TRANS_NONE, x + (size * menuTab) + menuTab - 1 + 3, y - menuKeys.getHeight() - 2 + 5);
    }

    public void drawMenuPanel(Graphics g) {
        int x = originX;
        int y = originY;
        int w = clipWidth;
        int h = clipHeight;
        // In state 35 on level 110 the background fills the whole screen instead of the clip area.
        if (gameState == 35 && returnState == 110) {
            drawFrame(g, panelBackgroundImage, 0, 0, screenWidth, screenHeight);
        } else {
            drawFrame(g, panelBackgroundImage, x, y, w, h);
        }

        // Level 110 shows only the background and none of the panel.
        if (returnState == 110) {
            return;
        }
        g.drawImage(panelImage, x + HUD_X, y + HUD_X, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < columnCount; i++) {
            if (menuTab != i) {
                // Each unselected column is shaded with a step of 16 pixels. The shade width is
                // panelImage width divided by columnCount, so columnCount must be above 0 whenever
                // this loop runs.
                Painter.drawShade(g, columnShade, x + HUD_X + i * 16, y + HUD_X, panelImage.getWidth() / columnCount, panelImage.getHeight());
            }
        }

        // The number box and close icon only appear when battleMode is 0 or more.
        if (battleMode >= 0) {
            g.setColor(13077052);
            g.drawRect(x + HUD_X + panelImage.getWidth() + GAP + 2, y + HUD_X - 1, 70 + 1, 15 + 1);
            g.setColor(11560995);
            g.fillRect(x + HUD_X + panelImage.getWidth() + GAP + 3, y + HUD_X, 70, 15);
            Painter.drawNumber(g, cachedImages[0], cash + "", x + HUD_X + panelImage.getWidth() + 20, y + HUD_X + 4, 5);
            g.drawImage(moneyImage, x + w - 23, y + HUD_X + 1, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(10966551);
        g.fillRect(x + HUD_X, y + HUD_X + 4 + panelImage.getHeight(), w - HUD_X * 2, 2);
    }

    public int level;
    public int[] values;
    public int sparkFrame;
    public int index;
    public static boolean cutsceneActive;
    public int[] particleX;
    public int[] particleY;
    public int[] particleSize;
    public int[] particleSpeed;
    public static int bonusColor;
    public static int colorRed;

    /**
     * Draws one battle frame. animStep is the per-frame counter of the running action, and most
     * branches key off its exact value, so this method changes state (unit states, hidden flags,
     * windUpFrames, particle arrays, burstPending) as well as drawing.
     */
    public void drawScene(Graphics g) {
        g.setFont(font);
        // A HUD index of -1 is passed before any unit is drawn; per-unit HUD entries are drawn
        // later with indices 0 to 2.
        drawHud(g, -1);
        if (playerCasting || mirrored) {
            switch (currentSkill) {
                case 5:
                case 18:
                    // For skills 5 and 18 the full-screen white fill lands on every third frame
                    // (frameCounter 1, 4, 7, ...) once animStep reaches 2, giving a strobe behind
                    // the units.
                    if (frameCounter % 3 == 1 && animStep >= 2) {
                        g.setColor(colorWhite);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    break;
                default:
                    break;
            }
        }

        // While a player attack resolves, the struck enemy is drawn first and the floating damage
        // or heal text is drawn over it.
        if (playerAttacking) {
            String healthMod = "-" + playerDamage;
            Unit[] target = enemyUnits;
            int xOffset = Unit.ENEMY_X;
            int yOffset = Unit.ENEMY_Y;
            int col = colorWhite;

            // On the enemy turn the same branch shows healing on the party: the sign flips to "+",
            // the anchor moves to the party side, and the bonus colour is used.
            if (targetsParty) {
                healthMod = "+" + playerDamage;
                target = actors;
                xOffset = Unit.PARTY_X + 5;
                yOffset = Unit.PARTY_Y - 10;
                col = bonusColor;
            } else {
                enemyUnits[selectedUnit].draw(g, unitX[selectedUnit], unitY[selectedUnit]);
            }

            if (skillHit) {
                allUnits = false;
                // Column 4 of the skill's tile row decides the target spread; a value of 2 hits
                // every living unit of the target side rather than only selectedUnit.
                if (getSkillTableValue(currentSkill, 4) == 2) {
                    allUnits = true;
                }

                if (allUnits) {
                    for (int i = 0; i < target.length; i++) {
                        if (!target[i].dead) {
                            // setState(3) is issued only on animStep 1 so the hit reaction starts
                            // once per attack rather than restarting every frame.
                            if (animStep == 1 && !targetsParty) {
                                target[i].setState(3);
                            }
                            drawOutlinedText(g, healthMod, xOffset + unitX[i], yOffset + unitY[i] - 5, 0, col);
                        }
                    }
                } else {
                    if (animStep == 1 && !targetsParty) {
                        target[selectedUnit].setState(3);
                    }
                    drawOutlinedText(g, healthMod, xOffset + unitX[selectedUnit] + 5,
                            yOffset + unitY[selectedUnit] - 5, 0, col);
                }
            } else {
                if (animStep == 1) {
                    enemyUnits[selectedUnit].setState(3);
                }
                drawOutlinedText(g, "-" + playerDamage, Unit.ENEMY_X + unitX[selectedUnit] + 5,
                        Unit.ENEMY_Y + unitY[selectedUnit], 0, colorWhite);
            }

            // remaining enemies that are still alive
            for (int i = 0; i < enemyUnits.length; i++) {
                // The selected enemy was already drawn above on the player's turn, so it is
                // skipped here to avoid drawing it twice; on the enemy turn it is not skipped.
                if ((targetsParty || i != selectedUnit) && enemyUnits[i].hp > 0) {
                    enemyUnits[i].draw(g, unitX[i], unitY[i]);
                }
            }
        } else if (enemyLunging && animStep >= 6) {
            for (int i = 0; i < enemyUnits.length; i++) {
                if (i != enemyQueue[0] && enemyUnits[i].hp > 0) {
                    enemyUnits[i].draw(g, unitX[i], unitY[i]);
                } else {
                    // At animStep 8 the attacker's own sprite is hidden, and at 9 it is shown
                    // again, so the lunge image alone is visible at the hit.
                    if (animStep == 8) {
                        enemyUnits[enemyQueue[0]].hidden = 1;
                    }
                    // Holding animStep at 6 for windUpFrames extra frames stretches the wind-up;
                    // each hold uses up one pending hit.
                    if (animStep == 6 && windUpFrames > 0) {
                        animStep--;
                        windUpFrames--;
                    }
                    // the step is clamped while the unit moves, then restored
                    int savedStep = animStep;
                    if (animStep >= 7) {
                        animStep = 7;
                    }
                    // armY follows a cubic arc: (step-4)^3 - 27 gives -35 at step 2, -28 at step
                    // 3, -27 at step 4, -26 at step 5, 0 at step 7, so the sprite rises and then
                    // drops sharply onto the target.
                    int armY = (animStep - 4) * (animStep - 4) * (animStep - 4) - 27;
                    enemyUnits[enemyQueue[0]].offsetY = armY;
                    // X and Y move linearly by animStep/7 from the enemy slot to the party slot of
                    // targetMember; Unit.ENEMY_X and ENEMY_Y are subtracted because draw adds them
                    // back.
                    enemyUnits[enemyQueue[0]].draw(g,
                            Unit.ENEMY_X + unitX[enemyQueue[0]]
                                    + (Unit.PARTY_X - Unit.ENEMY_X - actImages[targetMember][0].getWidth() + 5) * animStep / 7
                                    - Unit.ENEMY_X,
                            Unit.ENEMY_Y + unitY[enemyQueue[0]]
                                    + (Unit.PARTY_Y + unitY[targetMember] - (Unit.ENEMY_Y + unitY[enemyQueue[0]]))
                                    * animStep / 7 - Unit.ENEMY_Y + armY);
                    animStep = savedStep;
                    if (animStep == 9) {
                        enemyUnits[enemyQueue[0]].hidden = 0;
                        // windUpFrames is reset to 2 after the lunge so the next attack again holds
                        // its wind-up for two extra frames.
                        windUpFrames = 2;
                    }
                }
            }
        } else {
            // With more than one unit, slots are drawn in order 1, 0, 2 so slot 1 is painted first
            // and the others overlap it. The table has three entries, so this assumes at most
            // three units per side.
            byte[] order = {1, 0, 2};
            if (enemyUnits.length == 1) {
                if (enemyUnits[0].hp > 0) {
                    enemyUnits[0].draw(g, unitX[0], unitY[0]);
                }
            } else {
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[order[i]].hp > 0) {
                        enemyUnits[order[i]].draw(g, unitX[order[i]], unitY[order[i]]);
                    }
                }
            }
        }

        // The party member activeUnits[0] moves toward the selected enemy over animStep 0 to 3;
        // all HUD entries are drawn in index order in this branch.
        if (memberLunging) {
            for (int i = 0; i < actors.length; i++) {
                drawHud(g, i);
                if (i == activeUnits[0]) {
                    // Kind 1 never gets the held wind-up frames; other kinds hold animStep at 4
                    // while windUpFrames lasts.
                    if (animStep == 4 && windUpFrames > 0 && actors[i].typeId != 1) {
                        animStep--;
                        windUpFrames--;
                    }
                    int savedStep = animStep;
                    // animStep is capped at 3 for the move (full distance reached at 3) and
                    // restored afterwards for the same reason as the enemy lunge.
                    if (animStep >= 3) {
                        animStep = 3;
                    }
                    // When the effect table marks this unit kind with 1, its vertical offset is
                    // cleared so it travels with no arc.
                    if (roleKinds[actors[i].typeId] == 1) {
                        actors[activeUnits[0]].offsetY = 0;
                    }
                    lastKind = actors[i].typeId;
                    actors[activeUnits[0]].draw(g,
                            Unit.PARTY_X + unitX[activeUnits[0]] - (Unit.PARTY_X - Unit.ENEMY_X) * animStep / 3 - Unit.PARTY_X,
                            Unit.PARTY_Y + unitY[activeUnits[0]]
                                    + (Unit.ENEMY_Y + unitY[selectedUnit] - (Unit.PARTY_Y + unitY[activeUnits[0]]))
                                    * animStep / 3 - Unit.PARTY_Y);
                    animStep = savedStep;
                }
            }
        } else if (defending) {
            // specialHeal shows a rising heal number: text climbs 2 pixels per frame, for
            // example 10 pixels above the unit at step 0 and 30 at step 10.
            if (specialHeal) {
                // Skill 1 heals every living enemy; every other skill shows the number only over
                // slot 0.
                if (currentSkill == 1) {
                    for (int i = 0; i < enemyUnits.length; i++) {
                        if (!enemyUnits[i].dead) {
                            drawOutlinedText(g, "+" + healAmount, Unit.ENEMY_X + unitX[i] + 5,
                                    Unit.ENEMY_Y + unitY[i] - 10 - animStep * 2, 0, bonusColor);
                        }
                    }
                } else {
                    drawOutlinedText(g, "+" + healAmount, Unit.ENEMY_X + unitX[0] + 5,
                            Unit.ENEMY_Y + unitY[0] - 10 - animStep * 2, 0, bonusColor);
                }
            } else {
                for (int i = 0; i < actors.length; i++) {
                    if (!actors[i].dead) {
                        // For an area attack, targetMember is overwritten with each living party
                        // member in turn, so it holds the last living index once the loop ends.
                        if (areaAttack) {
                            targetMember = i;
                        }
                        // The hit reaction is started once, on animStep 1, for each member the
                        // damage number is drawn over.
                        if (animStep == 1) {
                            actors[targetMember].setState(3);
                        }
                        drawOutlinedText(g, "-" + damageValue, Unit.PARTY_X + unitX[targetMember] + 5,
                                Unit.PARTY_Y + unitY[targetMember] - 10 - animStep * 2, 0, colorWhite);
                    }
                }
            }
            byte[] order = {1, 0, 2};
            if (actors.length == 1) {
                drawHud(g, 0);
            } else {
                for (int i = 0; i < actors.length; i++) {
                    drawHud(g, order[i]);
                }
            }
        } else {
            byte[] order = {1, 0, 2};
            if (actors.length == 1) {
                drawHud(g, 0);
            } else {
                for (int i = 0; i < actors.length; i++) {
                    drawHud(g, order[i]);
                }
            }
        }

        // Skill overlay. startAnim (30 normally, 31 when mirrored) is the value given to exitPhase
        // once an effect finishes. mirrored runs the same effect from the enemy side toward the
        // party.
        if (playerCasting || mirrored) {
            int startAnim = 30;
            if (mirrored) {
                startAnim = 31;
            }
            // The skill name banner is shown only for the player's own casts, not mirrored ones.
            if (!mirrored) {
                drawOutlinedText(g, skillNames[currentSkill], 5, 5, colorBlack, colorRed);
            }

            switch (currentSkill) {
                case 0: {
                    int frames = 10;
                    // burstPending makes the particle burst spawn only once; it is cleared before
                    // the null check, so a missing image set also cancels the burst.
                    if (animStep >= 1 && burstPending) {
                        burstPending = false;
                        int particleCount = 30;
                        if (actionImages == null) {
                            break;
                        }
                        AnimatedSprite spr = new AnimatedSprite(actionImages, particleCount, 1);
                        for (int i = 0; i < particleCount; i++) {
                            // Math.abs of a remainder keeps the start position within 0 to
                            // screenWidth-1, because % on a negative int gives a negative result.
                            int xRand = Math.abs(random.nextInt() % screenWidth);
                            int yRand = Math.abs(random.nextInt() % screenHeight);
                            int speedX;
                            int speedY;
                            if (mirrored) {
                                // Each particle speed is (target centre - start) / frames, so
                                // after 10 frames it reaches roughly the target centre. Integer
                                // division rounds toward zero, so far particles may stop up to 9
                                // pixels short.
                                speedX = (Unit.ENEMY_X + unitX[0]
                                        + (enemyUnits[0].image.getWidth() - actionImages[0].getWidth() >> 1) - xRand)
                                        / frames;
                                speedY = (Unit.ENEMY_Y + unitY[0]
                                        + (enemyUnits[0].image.getHeight() - actionImages[0].getHeight() >> 1) - yRand)
                                        / frames;
                            } else {
                                speedX = (Unit.PARTY_X + unitX[selectedUnit]
                                        + (actImages[activeSlot][2].getWidth() - actionImages[0].getWidth() >> 1)
                                        - xRand) / frames;
                                speedY = (Unit.PARTY_Y + unitY[selectedUnit]
                                        + (actImages[activeSlot][2].getHeight() - actionImages[0].getHeight() >> 1)
                                        - yRand) / frames;
                            }
                            spr.setParticle(i, xRand, yRand, speedX, speedY, frames + 1);
                        }
                        effectSprites.add(spr);
                    }
                    // The effect ends one frame after the particles' lifetime of frames + 1.
                    if (animStep > frames + 1) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 1: {
                    int magicFrames = 5;
                    if (animStep >= 1 && burstPending) {
                        burstPending = false;
                        int particleCount = 15;
                        if (actionImages == null) {
                            break;
                        }
                        // Skill 1 spawns one 15-particle converging burst per living unit on the
                        // target side, each arriving in 5 frames.
                        if (mirrored) {
                            for (int i = 0; i < enemyUnits.length; i++) {
                                if (!enemyUnits[i].dead) {
                                    AnimatedSprite spr = new AnimatedSprite(actionImages, particleCount, 1);
                                    for (int k = 0; k < particleCount; k++) {
                                        int xRand = Math.abs(random.nextInt() % screenWidth);
                                        int yRand = Math.abs(random.nextInt() % screenHeight);
                                        spr.setParticle(k, xRand, yRand,
                                                (Unit.ENEMY_X + unitX[i]
                                                        + (enemyUnits[i].getWidth() - actionImages[0].getWidth() >> 1)
                                                        - xRand) / magicFrames,
                                                (Unit.ENEMY_Y + unitY[i]
                                                        + (enemyUnits[i].getHeight() - actionImages[0].getHeight() >> 1)
                                                        - yRand) / magicFrames, magicFrames);
                                    }
                                    effectSprites.add(spr);
                                }
                            }
                        } else {
                            for (int i = 0; i < actors.length; i++) {
                                if (!actors[i].dead) {
                                    AnimatedSprite spr = new AnimatedSprite(actionImages, particleCount, 1);
                                    for (int k = 0; k < particleCount; k++) {
                                        int xRand = Math.abs(random.nextInt() % screenWidth);
                                        int yRand = Math.abs(random.nextInt() % screenHeight);
                                        spr.setParticle(k, xRand, yRand,
                                                (Unit.PARTY_X + unitX[i]
                                                        + (actImages[i][2].getWidth() - actionImages[0].getWidth() >> 1)
                                                        - xRand) / magicFrames,
                                                (Unit.PARTY_Y + unitY[i]
                                                        + (actImages[i][2].getHeight() - actionImages[0].getHeight() >> 1)
                                                        - yRand) / magicFrames,
                                                magicFrames);
                                    }
                                    effectSprites.add(spr);
                                }
                            }
                        }
                    }
                    if (animStep > magicFrames + 1) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 2: {
                    int baseX = Unit.ENEMY_X;
                    int target = selectedUnit;
                    if (mirrored) {
                        baseX = Unit.PARTY_X;
                        target = targetMember;
                    }
                    int particleCount = 4;
                    // This null check looks at actionImages[0], so actionImages itself must
                    // already be non-null for skill 2.
                    if (actionImages[0] == null) {
                        break;
                    }
                    AnimatedSprite spr = new AnimatedSprite(actionImages[0], particleCount, 1);
                    for (int i = 0; i < particleCount; i++) {
                        // Four particles spawn every frame along the top edge, within +/-29 pixels
                        // of the target column, and fall 0 to 19 pixels per frame.
                        spr.setParticle(i, baseX + unitX[target] + random.nextInt() % 30, 0, 0,
                                Math.abs(random.nextInt() % 20), 10);
                    }
                    effectSprites.add(spr);
                    if (animStep > 9) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 3: {
                    // Non-mirrored casts start near the top-right corner and travel left; mirrored
                    // casts start near the top-left and travel right.
                    int directionMult = -1;
                    int originX = screenWidth - 40;
                    int originY = 10;
                    if (mirrored) {
                        originX = 10;
                        directionMult = 1;
                    }
                    // Step 1 shows a single marker at the origin for 3 frames, and step 4 releases
                    // the main volley.
                    if (animStep == 1) {
                        AnimatedSprite spr = new AnimatedSprite(actionImages[0], 1, 1);
                        spr.setParticle(0, originX, originY, 0, 0, 3);
                        effectSprites.add(spr);
                    }
                    if (animStep == 4) {
                        if (actionImages[0] == null) {
                            break;
                        }
                        int particleCount = 16;
                        int particleW = 60;
                        int decVert = particleW / 2;
                        int decHoriz = 20;
                        AnimatedSprite spr = new AnimatedSprite(actionImages[0], particleCount, 1);
                        // particles are laid out in diagonal rows above the origin
                        for (int i = 0; i < particleCount; i++) {
                            if (mirrored) {
                                if (i == 0) {
                                    spr.setParticle(i, originX, originY, directionMult * decHoriz, decHoriz, 10);
                                } else if (i < 4) {
                                    spr.setParticle(i, originX - (i - 1) * decVert,
                                            originY - particleW + (i - 1) * decVert,
                                            directionMult * decHoriz, decHoriz, 10);
                                } else if (i < 9) {
                                    spr.setParticle(i, originX - (i - 4) * decVert,
                                            originY - particleW * 2 + (i - 4) * decVert,
                                            directionMult * decHoriz, decHoriz, 10);
                                } else if (i < 16) {
                                    spr.setParticle(i, originX - (i - 9) * decVert,
                                            originY - particleW * 3 + (i - 9) * decVert,
                                            directionMult * decHoriz, decHoriz, 10);
                                }
                            } else if (i == 0) {
                                spr.setParticle(i, originX, originY, directionMult * decHoriz, decHoriz, 10);
                            } else if (i < 4) {
                                spr.setParticle(i, originX + (i - 1) * decVert,
                                        originY - particleW + (i - 1) * decVert,
                                        directionMult * decHoriz, decHoriz, 10);
                            } else if (i < 9) {
                                spr.setParticle(i, originX + (i - 4) * decVert,
                                        originY - particleW * 2 + (i - 4) * decVert,
                                        directionMult * decHoriz, decHoriz, 10);
                            } else if (i < 16) {
                                spr.setParticle(i, originX + (i - 9) * decVert,
                                        originY - particleW * 3 + (i - 9) * decVert,
                                        directionMult * decHoriz, decHoriz, 10);
                            }
                        }
                        effectSprites.add(spr);
                    }
                    if (animStep > 13) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 4: {
                    if (animStep == 1) {
                        if (actionImages[0] == null) {
                            break;
                        }
                        int particleCount = 30;
                        AnimatedSprite spr = new AnimatedSprite(actionImages[0], particleCount, 1);
                        for (int i = 0; i < particleCount; i++) {
                            if (mirrored) {
                                // Thirty particles start a full screen width off the side they
                                // come from, with Y between -1/3 and 2/3 of the screen height, and
                                // cross at 10 to 20 pixels per frame.
                                spr.setParticle(i, Painter.randomBetween(-screenWidth, 0),
                                        Painter.randomBetween(-screenHeight / 3, screenHeight * 2 / 3),
                                        Painter.randomBetween(10, 20), 4, 15);
                            } else {
                                spr.setParticle(i, Painter.randomBetween(screenWidth, screenWidth * 2),
                                        Painter.randomBetween(-screenHeight / 3, screenHeight * 2 / 3),
                                        Painter.randomBetween(-20, -10), 4, 15);
                            }
                        }
                        effectSprites.add(spr);
                    }
                    if (animStep > 16) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 5: {
                    int baseX = Unit.PARTY_X;
                    int baseY = Unit.PARTY_Y;
                    if (mirrored) {
                        baseX = Unit.ENEMY_X;
                        baseY = Unit.ENEMY_Y;
                    }
                    int transform;
                    // The image alternates between transform 0 and transform 2 every frame to make
                    // it flicker.
                    if (animStep % 2 == 0) {
                        transform = 0;
                    } else {
                        transform = 2;
                    }
                    // For steps 0 to 4 the projectile sits at the caster. Over steps 5 to 9 it
                    // moves a fifth of the distance per frame, so it reaches the target at step 9.
                    if (animStep <= 4) {
                        if (actionImages[0] != null) {
                            drawImageAligned(g, actionImages[0], baseX + unitX[activeSlot],
                                    baseY + unitY[activeSlot] + 5, transform);
                        }
                    } else if (actionImages[0] != null) {
                        if (mirrored) {
                            int distanceX = Unit.ENEMY_X + unitX[activeSlot] - (Unit.PARTY_X + unitX[targetMember]);
                            int distanceY = Unit.ENEMY_Y + unitY[activeSlot] - (Unit.PARTY_Y + unitY[targetMember]);
                            drawImageAligned(g, actionImages[0],
                                    Unit.ENEMY_X + unitX[activeSlot] - (animStep - 4) * distanceX / 5,
                                    Unit.ENEMY_Y + unitY[activeSlot] - (animStep - 4) * distanceY / 5 + 5, transform);
                        } else {
                            int distanceX = Unit.PARTY_X + unitX[activeUnits[0]] - (Unit.ENEMY_X + unitX[selectedUnit]);
                            int distanceY = Unit.PARTY_Y + unitY[activeUnits[0]] - (Unit.ENEMY_Y + unitY[selectedUnit]);
                            drawImageAligned(g, actionImages[0],
                                    Unit.PARTY_X + unitX[activeUnits[0]] - (animStep - 4) * distanceX / 5,
                                    Unit.PARTY_Y + unitY[activeUnits[0]] - (animStep - 4) * distanceY / 5 + 5,
                                    transform);
                        }
                    }
                    if (animStep > 9) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 6: {
                    // diagonal curtain sweeping down and then back
                    int tileSize = 12;
                    int tileCount = screenWidth / tileSize + 1;
                    int magicSpeed = 30;
                    // For example, on a 176-pixel-wide screen: tiles = 15, lastFrame = 15*12/30 +
                    // 1 = 7. The sweep down runs steps 2 to 14, the sweep back steps 15 to 29, and
                    // exit happens at step 31.
                    int lastFrame = tileCount * tileSize / magicSpeed + 1;
                    if (animStep > 1) {
                        if (animStep < lastFrame * 2 + 1) {
                            int x = magicSpeed * (animStep - 1) - 26;
                            int y = magicSpeed * (animStep - 1) - 26;
                            for (int i = 1; i < tileCount; i++) {
                                drawImageAligned(g, actionImages[1], x - i * tileSize, y - i * tileSize, Sprite.TRANS_NONE);
                            }
                            drawImageAligned(g, actionImages[0], x, y, Sprite.TRANS_NONE);
                        } else if (animStep < lastFrame * 4 + 2) {
                            // The return pass starts at the right edge and moves left and down,
                            // with the trail mirrored (transform 2) and lifted 6 pixels.
                            int x = -magicSpeed * (animStep - (lastFrame * 2 + 1)) + screenWidth;
                            int y = magicSpeed * (animStep - (lastFrame * 2 + 1)) - 26;
                            for (int i = 1; i < tileCount; i++) {
                                drawImageAligned(g, actionImages[1], x + i * tileSize, y - i * tileSize + 6, Sprite.TRANS_MIRROR);
                            }
                            drawImageAligned(g, actionImages[0], x, y, Sprite.TRANS_MIRROR);
                        }
                    }
                    if (animStep > lastFrame * 4 + 2) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 7: {
                    int baseX = Unit.ENEMY_X;
                    int baseY = Unit.ENEMY_Y;
                    int length = enemyUnits.length;
                    if (mirrored) {
                        baseX = Unit.PARTY_X;
                        baseY = Unit.PARTY_Y;
                        length = actors.length;
                    }
                    for (int i = length - 1; i >= 0; i--) {
                        if (!(mirrored ? actors[i] : enemyUnits[i]).dead) {
                            int frame = 1;
                            int[] xPos = {-16, 0, 16, 32};
                            int[] yPos = {-8, 0, 8, 16};
                            // Frame 0 is shown on steps 1, 4, 7 and 10; frame 1 is shown on all
                            // other steps. Each living unit gets four copies along a diagonal.
                            if ((animStep - 1) % 3 == 0) {
                                frame = 0;
                            }
                            for (int k = 0; k < xPos.length; k++) {
                                if (actionImages[frame] != null) {
                                    drawImage(g, actionImages[frame], baseX + unitX[i] + xPos[k],
                                            baseY + unitY[i] + yPos[k]);
                                }
                            }
                        }
                    }
                    if (animStep > 12) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 8: {
                    if (animStep >= 1) {
                        if (animStep < 6) {
                            // These ARGB colours step the alpha up to opaque black over steps 1 to
                            // 5, fading in the dark half-screen panel.
                            int[] colors = {855638016, 1711276032, -1728053248, -872415232, -16777216};
                            if (mirrored) {
                                // The height argument is screenWidth - 18, so the panel is sized
                                // from the width; this assumes a screen at least that tall.
                                Painter.drawShade(g, colors[animStep - 1], 9, 9, screenWidth / 2 - 9,
                                        screenWidth - 18);
                            } else {
                                Painter.drawShade(g, colors[animStep - 1], screenWidth / 2, 9,
                                        screenWidth / 2 - 9, screenWidth - 18);
                            }
                        } else {
                            g.setColor(0);
                            if (mirrored) {
                                g.fillRect(9, 9, screenWidth / 2 - 9, screenWidth - 18);
                            } else {
                                g.fillRect(screenWidth / 2, 9, screenWidth / 2 - 9, screenWidth - 18);
                            }
                            int particleCount = 80;
                            // The streak arrays are created on step 6 and moved on each later
                            // frame. They stay allocated until step 28, when they are released.
                            if (animStep == 6) {
                                particleX = new int[particleCount];
                                particleY = new int[particleCount];
                                particleSize = new int[particleCount];
                                particleSpeed = new int[particleCount];
                                for (int i = 0; i < particleCount; i++) {
                                    particleSize[i] = Painter.randomBetween(0, 50);
                                    particleY[i] = Painter.randomBetween(9, screenWidth - 18);
                                    if (mirrored) {
                                        // Streaks start off-screen on the side away from their
                                        // direction of travel, so they sweep across the panel.
                                        particleX[i] = Painter.randomBetween(-screenWidth, 0) - particleSize[i];
                                        particleSpeed[i] = Painter.randomBetween(20, 50);
                                    } else {
                                        particleX[i] = Painter.randomBetween(screenWidth, screenWidth * 4);
                                        particleSpeed[i] = Painter.randomBetween(-50, -20);
                                    }
                                }
                            } else {
                                g.setColor(16777215);
                                for (int i = 0; i < particleCount; i++) {
                                    g.fillRect(particleX[i], particleY[i], particleSize[i], 1);
                                    particleX[i] += particleSpeed[i];
                                }
                            }
                        }
                    }
                    if (animStep > 27) {
                        cutsceneActive = false;
                        particleX = null;
                        particleY = null;
                        particleSize = null;
                        particleSpeed = null;
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 9: {
                    int baseX = Unit.ENEMY_X;
                    int baseY = Unit.ENEMY_Y;
                    int target = selectedUnit;
                    if (mirrored) {
                        baseX = Unit.PARTY_X;
                        baseY = Unit.PARTY_Y;
                        target = targetMember;
                    }
                    if (animStep < 10) {
                        // animStep & 1 alternates between the two images while the drop falls 9
                        // pixels per step.
                        if (actionImages[animStep & 1] != null) {
                            drawImage(g, actionImages[animStep & 1], baseX + unitX[target],
                                    animStep * 9 + unitY[target]);
                        }
                    } else if (animStep == 10) {
                        // On step 10 the two burst images are loaded again on every cast, and the
                        // 40 particles scatter up to 20 pixels per frame in each direction.
                        Image[] spellParticles = new Image[2];
                        spellParticles[0] = resourceLoader.loadImage("/mg01.png");
                        spellParticles[1] = resourceLoader.loadImage("/mg02.png");
                        int particleCount = 40;
                        AnimatedSprite spr = new AnimatedSprite(spellParticles, particleCount, 1);
                        for (int i = 0; i < particleCount; i++) {
                            spr.setParticle(i, baseX + unitX[target], baseY + unitY[target],
                                    Painter.randomBetween(-20, 20), Painter.randomBetween(-20, 20), 10);
                        }
                        effectSprites.add(spr);
                    }
                    if (animStep > 20) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 10: {
                    // The exit check runs first because this case breaks out early on many frames
                    // and would otherwise never reach it.
                    if (animStep > 25) {
                        cutsceneActive = false;
                        exitPhase(startAnim);
                        break;
                    }
                    if (animStep >= 1) {
                        if (animStep < 6) {
                            int[] colors = {855638016, 1711276032, -1728053248, -872415232, -16777216};
                            if (mirrored) {
                                Painter.drawShade(g, colors[animStep - 1], 9, 9, screenWidth / 2 - 9,
                                        screenWidth - 18);
                                break;
                            }
                            Painter.drawShade(g, colors[animStep - 1], screenWidth / 2, 9,
                                    screenWidth / 2 - 9, screenWidth - 18);
                            break;
                        }
                        g.setColor(0);
                        if (mirrored) {
                            g.fillRect(9, 9, screenWidth / 2 - 9, screenWidth - 18);
                        } else {
                            g.fillRect(screenWidth / 2, 9, screenWidth / 2 - 9, screenWidth - 18);
                        }
                        int particleCount = 5;
                        int decX = -1;
                        if (mirrored) {
                            decX = 1;
                        }
                        if (actionImages == null) {
                            break;
                        }
                        // Five particles are added on every frame from step 6 to step 25, falling
                        // diagonally from 20 pixels above the top edge.
                        AnimatedSprite spr = new AnimatedSprite(actionImages, particleCount, 1, (byte) 2);
                        for (int i = 0; i < particleCount; i++) {
                            spr.setParticle(i, Math.abs(random.nextInt() % screenWidth), -20, decX * 15, 15, 15);
                        }
                        effectSprites.add(spr);
                    }
                    break;
                }
                case 11: {
                    if (animStep > 15) {
                        exitPhase(startAnim);
                        break;
                    }
                    int particleCount = 5;
                    int baseX = Unit.ENEMY_X;
                    int target = selectedUnit;
                    if (mirrored) {
                        baseX = Unit.PARTY_X;
                        target = targetMember;
                    }
                    if (actionImages[0] == null) {
                        break;
                    }
                    AnimatedSprite spr = new AnimatedSprite(actionImages[0], particleCount, 1);
                    for (int i = 0; i < particleCount; i++) {
                        if (mirrored) {
                            spr.setParticle(i, baseX + unitX[target] + Math.abs(random.nextInt() % 40) - 17,
                                    Unit.PARTY_Y + unitY[target] - Painter.randomBetween(20, 40) - 50, 0, -10, 10);
                        } else {
                            spr.setParticle(i, baseX + unitX[target] + Math.abs(random.nextInt() % 40) - 10,
                                    Unit.ENEMY_Y + unitY[target] - Painter.randomBetween(20, 40), 0, -10, 10);
                        }
                    }
                    effectSprites.add(spr);
                    break;
                }
                case 12: {
                    if (animStep == 1) {
                        int particleCount = 20;
                        if (attackFrames[0] == null) {
                            break;
                        }
                        AnimatedSprite spr = new AnimatedSprite(attackFrames, particleCount, 1, (byte) 2);
                        int baseX = Unit.PARTY_X;
                        int baseY = Unit.PARTY_Y;
                        int animTarget = activeUnits[0];
                        int modulation = -1;
                        if (mirrored) {
                            baseX = Unit.ENEMY_X;
                            baseY = Unit.ENEMY_Y;
                            animTarget = enemyQueue[0];
                            modulation = 1;
                        }
                        for (int i = 0; i < particleCount; i++) {
                            // random.nextInt() % 10 can be negative, so vertical speeds spread
                            // between -9 and 9.
                            spr.setParticle(i, baseX + unitX[animTarget], baseY + unitY[animTarget],
                                    modulation * Painter.randomBetween(2, 10), random.nextInt() % 10, 20);
                        }
                        effectSprites.add(spr);
                    }
                    if (animStep > 21) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 13: {
                    // a rising line widens into a beam, then the screen flashes
                    int lineStep = 30;
                    // For example, with a 208-pixel-high, 176-pixel-wide screen: riseFrames = 7
                    // and widenFrames = 6. The line rises during steps 0 to 7, widens during steps
                    // 8 to 13, and flashes during steps 14 to 18; exit happens at step 19.
                    int riseFrames = screenHeight / lineStep + 1;
                    int widenStep = 15;
                    int widenFrames = screenWidth / 2 / widenStep + 1;
                    if (animStep <= riseFrames) {
                        g.setColor(16777215);
                        // At step 0 the rectangles have zero height, so nothing is drawn yet.
                        g.fillRect(screenWidth / 2, screenHeight - lineStep * animStep, 1, lineStep * animStep);
                        g.setColor(8538336);
                        g.fillRect(screenWidth / 2 + 1, screenHeight - lineStep * animStep, 1, lineStep * animStep);
                        g.fillRect(screenWidth / 2 - 1, screenHeight - lineStep * animStep, 1, lineStep * animStep);
                    } else if (animStep <= riseFrames + widenFrames) {
                        int left = screenWidth / 2 - widenStep * (animStep - riseFrames);
                        int width = widenStep * (animStep - riseFrames) * 2;
                        g.setColor(16777215);
                        g.fillRect(left, 0, width, screenHeight);
                        g.setColor(8538336);
                        g.fillRect(left, 0, 1, screenHeight);
                        g.fillRect(left + width - 1, 0, 1, screenHeight);
                        g.setColor(11761136);
                        g.fillRect(left + 1, 0, 2, screenHeight);
                        g.fillRect(left + width - 3, 0, 2, screenHeight);
                        g.setColor(15650047);
                        g.fillRect(left + 3, 0, 2, screenHeight);
                        g.fillRect(left + width - 5, 0, 2, screenHeight);
                        g.fillRect(left + 6, 0, 1, screenHeight);
                        g.fillRect(left + width - 7, 0, 1, screenHeight);
                    } else if (animStep <= riseFrames + widenFrames + 5) {
                        // The last five frames alternate full-screen white and red.
                        if ((animStep & 1) == 0) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(16711680);
                        }
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    if (animStep > riseFrames + widenFrames + 5) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 14: {
                    int baseX = Unit.PARTY_X;
                    int baseY = Unit.PARTY_Y;
                    int target = selectedUnit;
                    if (mirrored) {
                        baseX = Unit.ENEMY_X;
                        baseY = Unit.ENEMY_Y;
                        target = targetMember;
                    }
                    int transform;
                    if (animStep % 2 == 0) {
                        transform = 0;
                    } else {
                        transform = 2;
                    }
                    if (animStep <= 10) {
                        // The guard checks actionImages[0] but then draws hitImages[0].
                        if (actionImages[0] != null) {
                            drawImageAligned(g, hitImages[0], baseX + unitX[activeSlot] + 12,
                                    baseY + unitY[activeSlot], transform);
                            drawImageAligned(g, hitImages[0], baseX + unitX[activeSlot] - 12,
                                    baseY + unitY[activeSlot] + 7, transform);
                        }
                    } else if (animStep > 10 && animStep < 15) {
                        if (hitImages[0] != null) {
                            if (mirrored) {
                                int animDistX = Unit.ENEMY_X + unitX[activeSlot] - (Unit.PARTY_X + unitX[targetMember]);
                                int animDistY = Unit.ENEMY_Y + unitY[activeSlot] - (Unit.PARTY_Y + unitY[targetMember]);
                                drawImageAligned(g, hitImages[0],
                                        Unit.ENEMY_X + unitX[activeSlot] - (animStep - 10) * animDistX / 5,
                                        Unit.ENEMY_Y + unitY[activeSlot] - (animStep - 10) * animDistY / 5 + 5,
                                        transform);
                                drawImageAligned(g, hitImages[0],
                                        Unit.ENEMY_X + unitX[activeSlot] - (animStep - 10) * animDistX / 5 - 24,
                                        Unit.ENEMY_Y + unitY[activeSlot] - (animStep - 10) * animDistY / 5 + 12,
                                        transform);
                            } else {
                                int animDistX = Unit.PARTY_X + unitX[activeUnits[0]]
                                        - (Unit.ENEMY_X + unitX[selectedUnit]);
                                int animDistY = Unit.PARTY_Y + unitY[activeUnits[0]]
                                        - (Unit.ENEMY_Y + unitY[selectedUnit]);
                                drawImageAligned(g, hitImages[0],
                                        Unit.PARTY_X + unitX[activeUnits[0]] - (animStep - 10) * animDistX / 5,
                                        Unit.PARTY_Y + unitY[activeUnits[0]] - (animStep - 10) * animDistY / 5 + 5,
                                        transform);
                                drawImageAligned(g, hitImages[0],
                                        Unit.PARTY_X + unitX[activeUnits[0]] - (animStep - 10) * animDistX / 5 - 24,
                                        Unit.PARTY_Y + unitY[activeUnits[0]] - (animStep - 10) * animDistY / 5 + 12,
                                        transform);
                            }
                        }
                    } else if (animStep >= 15 && burstPending) {
                        burstPending = false;
                        int particleCount = 30;
                        if (actionImages == null) {
                            break;
                        }
                        AnimatedSprite spr = new AnimatedSprite(actionImages, particleCount, 1);
                        for (int i = 0; i < particleCount; i++) {
                            int xPos = Unit.ENEMY_X + unitX[target];
                            int yPos = Unit.ENEMY_Y + unitY[target];
                            if (mirrored) {
                                xPos = Unit.PARTY_X + unitX[target];
                                yPos = Unit.PARTY_Y + unitY[target];
                            }
                            spr.setParticle(i, xPos, yPos,
                                    (xPos - Math.abs(random.nextInt() % screenWidth)) / 10,
                                    (yPos - Math.abs(random.nextInt() % screenHeight)) / 10, 7);
                        }
                        effectSprites.add(spr);
                    }
                    if (animStep > 20) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 15: {
                    if (animStep >= 1 && burstPending) {
                        burstPending = false;
                        int particleCount = 30;
                        if (actionImages == null) {
                            break;
                        }
                        AnimatedSprite spr = new AnimatedSprite(actionImages, particleCount, 1);
                        int frames = 10;
                        for (int i = 0; i < particleCount; i++) {
                            int xRand = Math.abs(random.nextInt() % screenWidth);
                            int yRand = Math.abs(random.nextInt() % screenHeight);
                            int speedX;
                            int speedY;
                            if (mirrored) {
                                // A mirrored cast converges on the casting enemy, activeSlot.
                                speedX = (Unit.ENEMY_X + unitX[activeSlot]
                                        + (enemyUnits[activeSlot].getWidth() - actionImages[0].getWidth() >> 1) - xRand) / frames;
                                speedY = (Unit.ENEMY_Y + unitY[activeSlot]
                                        + (enemyUnits[activeSlot].getHeight() - actionImages[0].getHeight() >> 1) - yRand)
                                        / frames;
                            } else {
                                speedX = (Unit.PARTY_X + unitX[activeSlot]
                                        + (actImages[activeSlot][2].getWidth() - actionImages[0].getWidth() >> 1)
                                        - xRand) / frames;
                                speedY = (Unit.PARTY_Y + unitY[activeSlot]
                                        + (actImages[activeSlot][2].getHeight() - actionImages[0].getHeight() >> 1)
                                        - yRand) / frames;
                            }
                            spr.setParticle(i, xRand, yRand, speedX, speedY, frames + 1);
                        }
                        effectSprites.add(spr);
                    } else if (animStep > 12) {
                        Image flashImage;
                        if (animStep % 2 == 0) {
                            flashImage = flashImages[0];
                        } else {
                            flashImage = flashImages[1];
                        }
                        if (flashImage != null) {
                            if (mirrored) {
                                int animDistX = Unit.ENEMY_X + unitX[activeSlot] - (Unit.PARTY_X + unitX[targetMember]);
                                int animDistY = Unit.ENEMY_Y + unitY[activeSlot] - (Unit.PARTY_Y + unitY[targetMember]);
                                drawImageAligned(g, flashImage,
                                        Unit.ENEMY_X + unitX[activeSlot] - (animStep - 12) * animDistX / 5,
                                        Unit.ENEMY_Y + unitY[activeSlot] - (animStep - 12) * animDistY / 5 + 5, Sprite.TRANS_NONE);
                            } else {
                                int animDistX = Unit.PARTY_X + unitX[activeUnits[0]]
                                        - (Unit.ENEMY_X + unitX[selectedUnit]);
                                int animDistY = Unit.PARTY_Y + unitY[activeUnits[0]]
                                        - (Unit.ENEMY_Y + unitY[selectedUnit]);
                                drawImageAligned(g, flashImage,
                                        Unit.PARTY_X + unitX[activeUnits[0]] - (animStep - 12) * animDistX / 5,
                                        Unit.PARTY_Y + unitY[activeUnits[0]] - (animStep - 12) * animDistY / 5 + 5, Sprite.TRANS_NONE);
                            }
                        }
                        flashImage = null;
                    }
                    if (animStep > 17) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 16: {
                    int baseX = Unit.ENEMY_X;
                    int target = selectedUnit;
                    if (mirrored) {
                        baseX = Unit.PARTY_X;
                        target = targetMember;
                    }
                    int particleCount = 4;
                    if (actionImages[0] == null) {
                        break;
                    }
                    AnimatedSprite spr = new AnimatedSprite(actionImages[0], particleCount, 1);
                    for (int i = 0; i < particleCount; i++) {
                        spr.setParticle(i, baseX + unitX[target] + random.nextInt() % 30, 0, 0,
                                Math.abs(random.nextInt() % 20), 10);
                    }
                    effectSprites.add(spr);
                    if (animStep > 9) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 17: {
                    int stepFrames = 5;
                    int inset = 50;
                    int speed = 50;
                    // For example, on a 176-pixel-wide screen: travelFrames = 126/50 + 1 = 3.
                    // Copies appear at steps 5 and 10, slide left 50 pixels per frame during steps
                    // 15 to 17, and exit happens at step 19.
                    int travelFrames = (screenWidth - inset) / speed + 1;
                    if (animStep < stepFrames * 3) {
                        if (animStep >= stepFrames) {
                            // Copies are drawn at party slots 0, 1 and 2, so this assumes three
                            // slots exist.
                            drawImage(g, actImages[activeSlot][2], Unit.PARTY_X + unitX[0] - inset, Unit.PARTY_Y + unitY[0]);
                        }
                        if (animStep >= stepFrames * 2) {
                            drawImage(g, actImages[activeSlot][2], Unit.PARTY_X + unitX[1] - inset, Unit.PARTY_Y + unitY[1]);
                            drawImage(g, actImages[activeSlot][2], Unit.PARTY_X + unitX[2] - inset, Unit.PARTY_Y + unitY[2]);
                        }
                    } else if (animStep < stepFrames * 3 + travelFrames) {
                        drawImage(g, actImages[activeSlot][2],
                                Unit.PARTY_X + unitX[0] - inset - (animStep - stepFrames * 3) * speed, Unit.PARTY_Y + unitY[0]);
                        drawImage(g, actImages[activeSlot][2],
                                Unit.PARTY_X + unitX[1] - inset - (animStep - stepFrames * 3) * speed, Unit.PARTY_Y + unitY[1]);
                        drawImage(g, actImages[activeSlot][2],
                                Unit.PARTY_X + unitX[2] - inset - (animStep - stepFrames * 3) * speed, Unit.PARTY_Y + unitY[2]);
                    }
                    if (animStep > stepFrames * 3 + travelFrames) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 18: {
                    if (animStep >= 2) {
                        int baseX = Unit.ENEMY_X;
                        int baseY = Unit.ENEMY_Y;
                        int target = selectedUnit;
                        if (mirrored) {
                            baseX = Unit.PARTY_X;
                            baseY = Unit.PARTY_Y;
                            target = targetMember;
                        }
                        drawImageAligned(g, actionImages[0], baseX + unitX[target] + swingOffset,
                                baseY + unitY[target] - 20, Sprite.TRANS_NONE);
                        // Reaching -12 on the way out starts the spark, which is drawn on the next
                        // two frames (sparkFrame 1 and 2).
                        if (swingOffset == -12) {
                            sparkFrame = 1;
                        }
                        if (sparkFrame == 1 || sparkFrame == 2) {
                            drawImageAligned(g, actionImages[sparkFrame], baseX + unitX[target], baseY + unitY[target], Sprite.TRANS_NONE);
                        }
                        sparkFrame++;
                        // swing the image back and forth between 0 and -24
                        if (swingBack) {
                            swingOffset += 4;
                        } else {
                            swingOffset -= 4;
                        }
                        if (swingOffset == -24) {
                            swingBack = true;
                        }
                        if (swingOffset == 0) {
                            swingBack = false;
                        }
                    }
                    if (animStep > 20) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 19: {
                    int baseX = Unit.ENEMY_X;
                    int baseY = Unit.ENEMY_Y;
                    if (mirrored) {
                        baseX = Unit.PARTY_X;
                        baseY = Unit.PARTY_Y;
                    }
                    if (animStep < 18) {
                        // Target markers light up one per slot at steps 2, 8 and 14, in slot order
                        // 2, 1, 0.
                        if (animStep == 2) {
                            targetMarkers[2] = true;
                        }
                        if (animStep == 8) {
                            targetMarkers[1] = true;
                        }
                        if (animStep == 14) {
                            targetMarkers[0] = true;
                        }
                        if (mirrored) {
                            for (int i = actors.length - 1; i >= 0; i--) {
                                if (!actors[i].dead && targetMarkers[i]) {
                                    drawImageAligned(g, cursorImages[0], baseX + unitX[i] + 3, baseY + unitY[i] + 10, Sprite.TRANS_NONE);
                                }
                            }
                        } else {
                            for (int i = enemyUnits.length - 1; i >= 0; i--) {
                                if (!enemyUnits[i].dead && targetMarkers[i]) {
                                    drawImageAligned(g, cursorImages[0], baseX + unitX[i] + 3, baseY + unitY[i] + 10, Sprite.TRANS_NONE);
                                }
                            }
                        }
                    }
                    if (animStep > 17) {
                        // From step 18 the markers blink between the two cursor images.
                        int frame = animStep % 2;
                        if (mirrored) {
                            for (int i = 0; i < actors.length; i++) {
                                if (!actors[i].dead && targetMarkers[i]) {
                                    drawImageAligned(g, cursorImages[frame], baseX + unitX[i] + 3,
                                            baseY + unitY[i] + 10, Sprite.TRANS_NONE);
                                }
                            }
                        } else {
                            for (int i = 0; i < enemyUnits.length; i++) {
                                if (!enemyUnits[i].dead && targetMarkers[i]) {
                                    drawImageAligned(g, cursorImages[frame], baseX + unitX[i] + 3,
                                            baseY + unitY[i] + 10, Sprite.TRANS_NONE);
                                }
                            }
                        }
                    }
                    if (animStep > 24) {
                        int particleCount = 30;
                        int slot = 0;
                        // At steps 25, 30 and 35 slots 2, 1 and 0 are cleared in turn, and a burst
                        // spawns at each one. On other steps slot stays 0, which only moves the
                        // unused position.
                        if (animStep == 25) {
                            targetMarkers[2] = false;
                            slot = 2;
                        }
                        if (animStep == 30) {
                            targetMarkers[1] = false;
                            slot = 1;
                        }
                        if (animStep == 35) {
                            targetMarkers[0] = false;
                            slot = 0;
                        }
                        int xPos = Unit.PARTY_X + unitX[slot];
                        int yPos = Unit.PARTY_Y + unitY[slot];
                        // This side test uses playerCasting instead of mirrored, so positions follow
                        // whichever flag describes the caster.
                        if (playerCasting) {
                            xPos = Unit.ENEMY_X + unitX[slot] + 6;
                            yPos = Unit.ENEMY_Y + unitY[slot] + 6;
                        }
                        // The && binds before ||, so the slot-2 burst at step 25 needs a third
                        // unit on the target side, while steps 30 and 35 always pass this test.
                        if ((playerCasting && enemyUnits.length > 2 || mirrored && actors.length > 2) && animStep == 25
                                || animStep == 30 || animStep == 35) {
                            // The burst is skipped when its slot is out of range or dead, and
                            // break then also skips the exit check for that frame.
                            if (actionImages == null || mirrored && (slot > actors.length - 1 || actors[slot].dead)
                                    || playerCasting && (slot > enemyUnits.length - 1 || enemyUnits[slot].dead)) {
                                break;
                            }
                            AnimatedSprite spr = new AnimatedSprite(actionImages, particleCount, 1);
                            for (int i = 0; i < particleCount; i++) {
                                spr.setParticle(i, xPos, yPos,
                                        (xPos - Math.abs(random.nextInt() % screenWidth)) / 10,
                                        (yPos - Math.abs(random.nextInt() % screenHeight)) / 10, 5);
                            }
                            effectSprites.add(spr);
                        }
                    }
                    if (animStep > 40) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // draw the battlefield particles
        for (int i = 0; i < effectSprites.size(); i++) {
            ((AnimatedSprite) effectSprites.get(i)).draw(g);
        }
    }

    public static final String[] soundMenuLabels;
    public static Image hpImage;
    public int lastFocus;
    public int encounterSteps;
    public int randomRange;
    public boolean titleShown;
    private int integrityState;

    /**
     * Turns the hero, moves it one step if the way is clear, and may trigger a map-name alert or a
     * random encounter. A mismatching integrity value makes this return with nothing changed.
     */
    public void stepHero(int direction) {
        // 完整性校验
        if (checkInt8 != hashString(stringTable[8]) - keyOffset) {
            return;
        }

        hero.setDirection(direction);
        // The tile under the centre of the hero's collision box is the one checked for map-name
        // triggers.
        int tile = this.tileIndex(hero.posX + hero.boxX + hero.boxWidth / 2, hero.posY + hero.boxY
                + hero.boxHeight / 2);
        int triggerIndex = -1;
        triggerIndex = this.findTriggerIndex(tile);
        // The alert fires only on the step that enters the trigger tile, since lastFocus still
        // holds the previous tile. It also needs scriptState 5; scriptState becomes 3 afterwards.
        if (triggerIndex != -1 && lastFocus != tile && scriptState == 5) {
            this.loadFile(loader, "/" + triggerScripts[triggerIndex]);
            scriptState = 3;
        }
        lastFocus = tile;
        hero.requestedDirection = direction;
        mode = 0;

        hero.setDirection(hero.moveDirection);
        Unit unit = hero;
        if (isAreaFree(unit)) {
            this.scrollCamera(hero.moveDirection);
            mode++;
            touchedUnitId = -1;

            this.hero.setDirection(this.hero.requestedDirection);
            // heroTrail is a trail of past positions with the newest at row 0. Rows shift down by
            // one and the oldest is dropped, so the hero's x, y and facing go in only after the
            // shift.
            for (int k = heroTrail.length - 1; k > 0; k--) {
                heroTrail[k][0] = heroTrail[k - 1][0];
                heroTrail[k][1] = heroTrail[k - 1][1];
                heroTrail[k][2] = heroTrail[k - 1][2];
            }
            heroTrail[0][0] = this.hero.posX;
            heroTrail[0][1] = this.hero.posY;
            heroTrail[0][2] = this.hero.facing;

        } else {
            walking = false;
            hero.setDirection(hero.requestedDirection);
            if (touchedUnitId != 0) {
                int blocker = touchedUnitId;
            }
        }

        for (int k = 1; k < unitList.size(); k++) {
            unit = (Unit) unitList.get(k);

            updateWanderDirection(unit);
        }

        // 记录行走步数
        if (walking
                && !effectActive[0]
                && !effectActive[1]
                && !effectActive[2]) {
            stepsWalked++;
        }

        // 随机出现敌怪战斗判断
        if (
                triggerIndex == -1 && charmInactive
                        && (effectActive[0] == false && effectActive[1] == false && effectActive[2] == false)
                        && encountersOn == true
                        && stepsWalked > (encounterSteps + encounterSpread)
        ) {
            encounterSpread = Math.abs(random.nextInt() % randomRange);
            startBattle(0);
        }
    }

    /**
     * Returns true only when the unit can take one speed-sized step in its facing direction. Facing
     * 1 adds to y, 2 subtracts from x, 3 subtracts from y and 4 adds to x.
     */
    public boolean isAreaFree(Unit unit) {
        // For the hero (id 0), focusPos ends as the last tile probed, so a blocked move leaves it
        // on the blocking tile.
        if (unit.id == 0)
            focusPos = -1;

        tileBlocked = false;

        int boxLeft = unit.posX + unit.boxX;
        int boxTop = unit.posY + unit.boxY;
        int nextX = unit.posX;
        int nextY = unit.posY;

        switch (unit.facing) {
            case 1:
                boxTop += unit.speed;
                nextY += unit.speed;
                break;
            case 2:
                boxLeft -= unit.speed;
                nextX -= unit.speed;
                break;
            case 3:
                boxTop -= unit.speed;
                nextY -= unit.speed;
                break;
            case 4:
                boxLeft += unit.speed;
                nextX += unit.speed;
                break;
            default:
                break;
        }

        int aw = unit.width;
        int ah = unit.height;
        // While effect 1 is active, the size used for the board-edge test is fixed at 18x36
        // instead of the unit's own width and height.
        if (effectActive[1]) {
            aw = 18;
            ah = 36;
        }
        // A move past the left or top edge, or reaching the right or bottom edge, is refused and
        // also clears the hero's touchedUnitId.
        if (nextX < 0 || nextY < 0) {
            if (unit.id == 0) {
                touchedUnitId = -1;
            }
            return false;
        }

        if (nextX + aw < boardCols * tileWidth
                && nextY + ah < boardRows * tileHeight) {
            int tile;
            boolean noCol = true;
            // Nine points of the collision box are probed: its four corners, the four edge
            // midpoints and the centre. The first unwalkable one stops the checks.
            tile = tileIndex(boxLeft + unit.boxWidth / 2, boxTop);
            if (unit.id == 0)
                focusPos = tile;
            if (!isTileWalkable(tile)) {
                tileBlocked = true;
                return false;
            }

            tile = tileIndex(boxLeft + unit.boxWidth / 2, boxTop + unit.boxHeight);
            if (unit.id == 0)
                focusPos = tile;
            if (!isTileWalkable(tile)) {
                tileBlocked = true;
                return false;
            }

            tile = tileIndex(boxLeft, boxTop + unit.boxHeight / 2);
            if (unit.id == 0)
                focusPos = tile;
            if (!isTileWalkable(tile)) {
                tileBlocked = true;
                return false;
            }

            tile = tileIndex(boxLeft + unit.boxWidth, boxTop + unit.boxHeight / 2);
            if (unit.id == 0)
                focusPos = tile;
            if (!isTileWalkable(tile)) {
                tileBlocked = true;
                return false;
            }

            tile = tileIndex(boxLeft, boxTop);
            if (unit.id == 0)
                focusPos = tile;
            if (!isTileWalkable(tile)) {
                tileBlocked = true;
                return false;
            }

            tile = tileIndex(boxLeft + unit.boxWidth, boxTop);
            if (unit.id == 0)
                focusPos = tile;
            if (!isTileWalkable(tile)) {
                tileBlocked = true;
                return false;
            }

            tile = tileIndex(boxLeft + unit.boxWidth, boxTop + unit.boxHeight);
            if (unit.id == 0)
                focusPos = tile;
            if (!isTileWalkable(tile)) {
                tileBlocked = true;
                return false;
            }

            tile = tileIndex(boxLeft, boxTop + unit.boxHeight);
            if (unit.id == 0)
                focusPos = tile;
            if (!isTileWalkable(tile)) {
                tileBlocked = true;
                return false;
            }

            // 中心点碰撞判断
            tile = tileIndex(boxLeft + unit.boxWidth / 2, boxTop + unit.boxHeight / 2);
            if (unit.id == 0)
                focusPos = tile;
            if (!isTileWalkable(tile)) {
                tileBlocked = true;
                return false;
            }

            // Other units block only when they are on screen. Party members other than entry 0,
            // and the unit itself, are ignored.
            for (int n = 0; n < sceneUnits.size(); n++) {
                Unit other = (Unit) sceneUnits.get(n);

                if ((other.inParty && n > 0) || other.equals(unit)
                        || !isOnScreen(((Unit) sceneUnits.get(n)))) {
                    continue;
                }

                if (other.contains(boxLeft, boxTop)) {
                    noCol = false;
                } else if (other.contains(boxLeft + unit.boxWidth, boxTop)) {
                    noCol = false;
                } else if (other.contains(boxLeft, boxTop + unit.boxHeight)) {
                    noCol = false;
                } else if (other.contains(boxLeft + unit.boxWidth, boxTop + unit.boxHeight)) {
                    noCol = false;
                } else if (other.contains(boxLeft + unit.boxWidth / 2, boxTop + unit.boxHeight / 2)) {
                    noCol = false;
                }

                // Only the first overlapping unit is handled, since reaching the end of this block
                // always returns false.
                if (noCol) {
                    continue;
                }

                // 接触主角时，启动对话触发
                if (!unit.equals(hero)
                        && n == 0
                        && (unit.touchTrigger && unit.hp > 0)
                        && scriptState == 5 && combatMenu == null) {

                    touchedUnitId = unit.id;
                    if (hero.hp > 0) {
                        this.loadFile(loader, unit.script);
                    }
                    setScriptState(3);
                }

                // When the hero bumps an interactive unit, that unit is turned to match the hero's
                // facing and its script is shown.
                if (unit.equals(hero)) {
                    touchedUnitId = other.id;
                    if (getUnit(touchedUnitId) != null
                            && scriptState == 5 && combatMenu == null
                            && getUnit(touchedUnitId).interactive) {
                        getUnit(touchedUnitId).setDirection(hero.facing);
                        if (hero.hp > 0) {
                            this.loadFile(loader, getUnit(touchedUnitId).script);
                        }
                        setScriptState(3);
                    }
                }

                return false;
            }
        } else {
            if (unit.id == 0) {
                touchedUnitId = -1;
            }
            return false;
        }
        return true;
    }

    public void refreshSoundLabel() {
        String soundLabel = onOffLabels[0];
        if (setupRecord[0] == 0) {
            soundLabel = onOffLabels[1];
        }
        soundMenuLabels[0] = "音效：";
        soundMenu.items[0] = soundMenuLabels[0] + soundLabel;
    }

    public void turnRandomly(Unit unit, int chance) {
        int direction = 0;
        if (random.nextInt() % chance == 0) {
            direction = Math.abs(random.nextInt() % 4) + 1;
        }
        switch (direction) {
            case 1:
                unit.setDirection(1);
                break;
            case 2:
                unit.setDirection(2);
                break;
            case 3:
                unit.setDirection(3);
                break;
            case 4:
                unit.setDirection(4);
                break;
            default:
                break;
        }
    }

    public void moveUnit(Unit unit, byte move) {
        if (unit.interactive && unit.active) {
            switch (move) {
                case 1:
                    unit.posY += unit.speed;
                    break;
                case 2:
                    unit.posX -= unit.speed;
                    break;
                case 3:
                    unit.posY -= unit.speed;
                    break;
                case 4:
                    unit.posX += unit.speed;
                    break;
                default:
                    break;
            }
            unit.stepCount++;
        }
    }

    /**
     * mapData holds a 4-byte header followed by 2 bytes per tile. Tile 0 of a 20-column map
     * uses bytes 4 and 5. A first byte of 0 blocks the tile, as does any negative value among the
     * first difficulty4 bytes.
     */
    public boolean isTileWalkable(int index) {
        try {
            if (mapData[index * 2 + 0 + 4] == 0) {
                return false;
            }

            for (int i = 0; i < mapLayers; i++) {
                if (mapData[index * 2 + i + 4] < 0) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            return true;
        }

    }

    /**
     * Tiles are numbered row-major. With 16x16 tiles and 20 columns, the point (40, 35) gives 2*20
     * + 2 = 42. Negative coordinates are not guarded against.
     */
    public int tileIndex(int x, int y) {
        return (y / tileHeight) * boardCols + x / tileWidth;
    }

    public boolean isOnScreen(Unit unit) {

        if (checkInt12 != hashString(stringTable[12]) - keyOffset)
            return false;
        // The camera offsets are stored as zero or negative, so their absolute values give the
        // top-left of the visible area in map pixels.
        if (unit.posX + unit.width > Math.abs(GameCanvas.mapScrollX)
                && unit.posY + unit.height > Math.abs(GameCanvas.mapScrollY)
                && unit.posX < Math.abs(GameCanvas.mapScrollX) + GameCanvas.screenWidth
                && unit.posY < Math.abs(GameCanvas.mapScrollY) + GameCanvas.screenHeight) {
            return true;
        }
        return false;
    }

    /**
     * Compares the hero's on-screen centre with the screen centre for the given direction. Any
     * other direction value always returns true.
     */
    public boolean isPastCenter(int dir) {
        int heroCenterX = hero.screenX + hero.width / 2;
        int heroCenterY = hero.screenY + hero.height / 2;
        int screenCenterX = GameCanvas.screenWidth / 2;
        int screenCenterY = GameCanvas.screenHeight / 2;

        if (dir == 2) {
            if (heroCenterX < screenCenterX)
                return false;
            else
                return true;
        } else if (dir == 4) {
            if (heroCenterX > screenCenterX)
                return false;
            else
                return true;
        } else if (dir == 3) {
            if (heroCenterY < screenCenterY)
                return false;
            else
                return true;
        } else if (dir == 1) {
            if (heroCenterY > screenCenterY)
                return false;
            else
                return true;
        } else
            return true;
    }

    /**
     * Returns null when the id is not in sceneUnits or the integrity value mismatches.
     */
    public Unit getUnit(int id) {
        if (GameCanvas.checkLong7 != hashString(stringTable[7]) - keyOffset)
            return null;
        Unit unit = null;
        try {
            int i = this.indexOfUnit(id);
            if (i < 0) {
                return null;
            }

            unit = (Unit) sceneUnits.get(i);

            return unit;
        } catch (Exception e) {
        }
        return unit;
    }

    public int indexOfUnit(int id) {
        if (checkInt0 != hashString(stringTable[0]) - keyOffset)
            return 0;

        for (int i = 0; i < sceneUnits.size(); i++) {

            if (((Unit) sceneUnits.get(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * mapScrollX and mapScrollY run from 0 down to screen size minus map size. A 176-pixel screen
     * over a map 20 tiles of 16 pixels wide gives -144. Only cases 1 to 4 can fail; any other
     * direction returns true without moving.
     */
    public boolean tryScroll(int direction, int step) {
        switch (direction) {
            case 1:

                if (mapScrollY + step <= 0) {
                    mapScrollY += step;
                    cameraY += step;
                    return true;
                }
                break;
            case 2:

                if (mapScrollX - step > GameCanvas.screenWidth
                        - tileWidth * boardCols) {
                    mapScrollX -= step;
                    cameraX -= step;
                    return true;
                }
                break;
            case 3:
                // The extra minus step here lets the vertical offset go one step past the matching
                // horizontal bound.
                if (mapScrollY - step > GameCanvas.screenHeight - tileHeight
                        * boardRows - step) {
                    mapScrollY -= step;
                    cameraY -= step;
                    return true;
                }
                break;
            case 4:

                if (mapScrollX + step <= 0) {
                    mapScrollX += step;
                    cameraX += step;
                    return true;
                }
                break;

            default:
                return true;
        }
        return false;
    }

    /**
     * The camera scrolls only when the hero is on the far side of the centre and the map has room.
     * Otherwise the hero sprite moves within the screen.
     */
    private void scrollCamera(int direction) {
        if (this.isPastCenter(direction)) {
            if (tryScroll(direction, hero.speed)) {
                hero.stepInPlace(direction);
            } else { // 到边逻辑
                hero.moveInBounds(direction, 0, 0, screenWidth, screenHeight);
            }

        } else {
            hero.moveInBounds(direction, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Places the camera by replaying scroll steps from the origin until the hero reaches tile (x,
     * y). Positions are in tiles, and hero.speed must be above zero or the loops never end.
     */
    public void placeHero(int x, int y) {
        mapX = x;
        mapY = y;
        startFacing = hero.facing;
        resetHeroPosition();
        mapScrollY = mapScrollX = 0;
        hero.resetScreenPosition();
        for (int i = hero.posX; i < x * tileWidth; i += hero.speed) {
            scrollCamera(2);
            recordTrail();
        }
        for (int j = hero.posY; j < y * tileHeight; j += hero.speed) {
            scrollCamera(3);
            recordTrail();
        }
        cacheDirty = true;
    }

    /**
     * The backdrop is chosen only while portraitImage is null. Party units map spriteType
     * through roleKinds first. Other units use spriteType directly, with 16 sharing the 2
     * backdrop.
     */
    public void showTalk(String name, String dialog, int sides) {
        walking = false;
        lineIndex = 0;
        subState = 0;
        charIndex = 0;
        textDone = false;
        this.caption = name;
        int speakerId = this.findUnitIdByName(caption);
        Unit speaker = null;
        speaker = this.getUnit(speakerId);
        if (portraitImage == null) {
            if ((speaker.inParty && roleKinds[speaker.typeId] == 0)
                    || (speaker.inParty == false && speaker.typeId == 0)) {
                portraitImage = loadImageFile("/t0.png");
            } else if ((speaker.inParty && roleKinds[speaker.typeId] == 1)
                    || (speaker.inParty == false && speaker.typeId == 1)) {
                portraitImage = loadImageFile("/t1.png");
            } else if ((speaker.inParty && roleKinds[speaker.typeId] == 2)
                    || (speaker.inParty == false && (speaker.typeId == 2 || speaker.typeId == 16))) {
                portraitImage = loadImageFile("/t2.png");
            }
        }
        talkLines = GameCanvas.wrapText(dialog, (screenWidth - 35));
        // A sides value of zero or more selects state 8. A negative value selects state 9 and
        // turns rendering off.
        if (sides >= 0) {
            gameState = 8;
        } else {
            battleTicking = false;
            gameState = 9;
        }
        setScriptState(4);
    }

    /**
     * returnState keeps the state to return to. Each wrapped line takes 17 pixels and the box is
     * centred vertically, so 3 lines on a 208-pixel screen start at (208-51)/2 = 78. A delay of
     * zero or less keeps the box until it is dismissed.
     */
    public void showMessage(String msg, int delay, boolean dim) {
        GameCanvas.returnState = gameState;
        messageDuration = delay;
        messageElapsed = 0;
        dimScreen = dim;
        messageBoxLines = GameCanvas.wrapText(msg, (GameCanvas.screenWidth - 40));
        messageMenu = new Menu(
                null,
                messageBoxLines,
                8,
                (GameCanvas.screenHeight - messageBoxLines.length
                        * 17) / 2,
                messageBoxLines.length, 1, clipWidth - 32);

        if (messageDuration <= 0) {
            messageMenu.persistent = true;
        }
        messageMenu.selectable = false;
        messageMenu.centered = true;
        messageMenu.layout();
        messageMenu.reset();
        messageMenu.activate();
        gameState = 10;
        setScriptState(4);
    }

    public void createClock(String s, int style) {
        if (style == 0) {
            clock = new Clock(s, 154, 90, GameCanvas.font.getHeight(), 1,
                    GameCanvas.font);
        } else if (style == 1) {
            clock = new Clock(s, 154, 60, GameCanvas.font.getHeight(), 1,
                    GameCanvas.font);
        }
    }

    /**
     * walkStepLimit counts move steps minus one. With an amount of 3 tiles, tileWidth 16 and speed 4,
     * it is 3*4-1 = 11. The target unit must exist and have a speed above zero.
     */
    public void startScriptedWalk(int direction, int amount) {
        if (checkInt0 != hashString(stringTable[0]) - keyOffset)
            return;
        walkDirection = direction;
        walkStep = 0;
        int moveStep = getUnit(walkUnitId).speed;
        // Unit 0 keeps its own facing; only other target units are turned.
        if (walkUnitId != 0) {
            getUnit(walkUnitId).facing = (byte) walkDirection;
        }
        walkStepLimit = amount * (tileWidth / moveStep) - 1;
        scriptedWalking = true;

        setScriptState(4);
    }

    /**
     * Directions 0 and 1 drop the map, menu and image references and reset the loaded state.
     * Direction 0 also stops the music and shows the title. Any other value releases every asset
     * instead.
     */
    public void leaveScreen(int direction) {
        if (direction == 0 || direction == 1) {
            menuMain = null;
            questListMenu = null;
            actionMenu = null;
            goodsMenu = null;

            buyMenu = null;

            menuSheet = null;

            hpImage = null;
            panelImage = null;
            tileImage = null;

            triggerScripts = null;
            systemMenu = null;
            sceneName = null;
            biaoImage = null;

            biaoImage = null;

            mapData = null;
            backdropImage = null;
            cacheCreated = false;
            menuTitle = null;
            hero.image = null;
            missionImage = null;

            toolStopMenu = null;
            toolStartMenu = null;

            System.gc();
            if (direction == 0) {
                if(midiPlayer!=null)
                    midiPlayer.stop();

                titleShown = false;
                loadSceneImages();

            } else {
                titleShown = true;
            }
            stopScript();
            clearCaches();
            scriptRecords.clear();

            loadProgress = 0;

            GameCanvas.pageIndex = 0;
            currentPackName = " ";
        } else {
            releaseAllAssets();
        }
    }

    public void addReward(int points, boolean announce) {
        cash += points;
        if (announce) {
            showMessage("得到：" + String.valueOf(points) + "文", 800, false);
        }
    }

    /**
     * Ids are pre-incremented, so each new unit gets an id one above the last one spawned.
     */
    public Unit spawnUnit(int unitType, int direction, int tileX, int tileY, boolean friendly,
                          boolean hasBattle, String script, String label, boolean stationary) {
        nextUnitId++;
        setScriptState(4);
        Unit unit = new Unit(unitType, nextUnitId, false);
        unit.setDirection(direction);
        unit.active = true;
        unit.inParty = friendly;
        unit.stationary = stationary;
        unit.interactive = hasBattle;
        unit.script = script;
        unit.label = label;
        unit.posX = tileX * tileWidth;
        unit.posY = tileY * tileHeight;

        // While loading a save, a unit that overlaps the saved hero box is nudged one tile down,
        // then one tile up, right or left in turn. The last position is kept even if every try is
        // blocked.
        if (restorePending) {
            if (unit.contains(savedHeroX + hero.boxX, savedHeroY + hero.boxY)
                    || unit.contains(savedHeroX + hero.boxX, savedHeroY + hero.boxY + hero.boxHeight)
                    || unit.contains(savedHeroX + hero.boxX + hero.boxWidth, savedHeroY + hero.boxY
                    + hero.boxHeight)
                    || unit.contains(savedHeroX + hero.boxX + hero.boxWidth, savedHeroY + hero.boxY)) {
                unit.posY += tileHeight;
                if (!isAreaFree(unit)) {
                    unit.posY -= tileHeight * 2;
                    if (!isAreaFree(unit)) {
                        unit.posY += tileHeight;
                        unit.posX += tileWidth;
                        if (!isAreaFree(unit)) {
                            unit.posX -= tileWidth * 2;
                        }
                    }
                }
            }
        }

        // The first friendly unit of type 1 or 2 sets its R1 or R2 flag once.
        if (friendly) {
            if (unitType == 1) {
                if (readFlag("R1") == 0) {
                    setFlag("R1", 1);
                }
            } else if (unitType == 2) {
                if (readFlag("R2") == 0) {
                    setFlag("R2", 1);
                }
            }
        }

        unit.setDirection(direction);

        // Every unit goes into sceneUnits; party members are also added to unitList.
        sceneUnits.add(unit);
        if (unit.inParty) {
            unitList.add(unit);
        }

        setScriptState(3);
        return unit;
    }

    public void startCameraPan(int x, int y, int camStep) {
        walking = false;
        busy = true;
        panDx = x;
        panDy = y;
        panStep = camStep;
        gameState = 11;
        setScriptState(4);
    }

    /**
     * Uses the same layout as isTileWalkable, with layer choosing byte 0 or 1 of the tile. The
     * cached tables are indexed [x][y] and store the absolute value.
     */
    public void setMapCell(int layer, int tileX, int tileY, int value) {
        int cell = tileY * boardCols + tileX;
        mapData[cell * 2 + layer + 4] = (byte) value;

        if (layer == 0)
            this.baseCodes[tileX][tileY] = (byte) Math
                    .abs((mapData[cell * 2 + layer + 4]));
        else
            this.overlayCodes[tileX][tileY] = (byte) Math
                    .abs((mapData[cell * 2 + layer + 4]));
    }

    public void removeTrigger(int tx, int ty) {
        int m = ty * boardCols + tx;
        m = findTriggerIndex(m);

        if (m >= 0) {
            triggerScripts[m] = null;
        }

    }

    public int cursor0;
    public int cursor1;
    public boolean battleFinished;
    public boolean setBonusActive;
    public byte logIndex;

    public int cameraH;
    public static boolean sceneReady;
    public static int[] setTypes;

    /**
     * Sets up a battle. Kind 0 means a scripted fight against the scene unit picked by touchedUnitId;
     * any other kind picks an enemy model by kind and stores it in scriptedBattleKind.
     */
    public void startBattle(int kind) {
        dialogState = 0;

        this.specialMoveAfterTalk = false;
        //加载对战画面需要的资源

        if (battleLoader == null) {
            battleLoader = new ResourceLoader("/fs.pak");
        }
        if (faceImage == null) {
            faceImage = loadImageFile("/fface.png");
        }
        if (fightboxImage == null) {
            fightboxImage = loadImageFile("/fightbox.png");
        }
        if (buttonImage == null) {
            buttonImage = loadImageFile("/fightmenu.png");
        }
        if (menuSheet == null) {
            menuSheet = resourceLoader.loadImage("/arm.png");
        }
        if (hpImage == null) {
            hpImage = resourceLoader.loadImage("/hp.png");
        }

        // Frees every party unit's map sprite before the battle images load; the map view has to
        // load them again afterwards.
        for (int i = 0; i < unitList.size(); i++) {
            releaseImage(((Unit) unitList.get(i)).imagePath);
            ((Unit) unitList.get(i)).image = null;
        }
        gameState = 15;

        battleMode = -1;
        stepsWalked = 0;

        hasBuff = false;
        quitRequested = false;
        selectedSkill = 0;
        setScriptState(5);
        scriptRecords.clear();
        effectSprites.clear();

        // Keeps the pre-battle attack, defense and speed so battle changes can be undone; only the
        // first three party slots are kept.
        for (int i = 0; i < 3; i++) {
            this.baseAttack[i] = attackPower[i];
            this.baseDefense[i] = defensePower[i];
            this.baseSpeed[i] = roleSpeed[i];
        }

        this.animFlags = 0x88000000;


        Unit enemyModel = null;
        int start = -1;
        int enemySlot = 0;

        if (kind == 0) {
            dropItem = -1;
            enemyModel = getUnit(touchedUnitId);
        } else {
            enemyModel = findUnitByType(kind);
            scriptedBattleKind = kind;
        }
        // A scripted encounter needs both a found model and scriptedBattle; otherwise the battle falls
        // back to a random group.
        if (enemyModel != null && scriptedBattle) {

            //产生敌人数
            int min = -1 * (enemyCount + 1);
            // Size is enemyCount + 1, e.g. enemyCount 2 gives three slots; enemies take negative
            // positions from -1 down to -(enemyCount + 1).
            enemyUnits = new Unit[0 - min];
            //生成选定角色
            for (int i = start; i >= min; i--) {
                // Position -1 holds the scripted enemy itself; every other position is filled from
                // the first template.
                if (i == -1) {
                    enemyUnits[enemySlot] = new Unit(enemyModel.typeId, i, true);
                    enemyUnits[enemySlot].hp = enemyUnits[enemySlot].maxHp;//设置角色最高HP
                    enemySlot++;
                } else {
                    enemyUnits[enemySlot] = new Unit(enemyTemplates[0], i, true);
                    enemyUnits[enemySlot].hp = enemyUnits[enemySlot].maxHp;//设置角色最高HP
                    enemySlot++;
                }
            }
        } else {

            //随机产生两到三个敌人
            int lowestId;
            // Picks 1 to 3 with equal odds; a draw of 1 is bumped to 3, so only two or three
            // enemies are ever spawned and three comes up twice as often as two.
            lowestId = 0 - (Math.abs(random.nextInt() % 3) + 1);
            if (lowestId == -1) {
                lowestId = -3;
            }
            enemyUnits = new Unit[0 - lowestId];
            for (int i = start; i >= lowestId; i--) {
                int templateIndex;

                templateIndex = Math.abs(random.nextInt() % enemyTemplates.length);

                enemyUnits[enemySlot] = new Unit(enemyTemplates[templateIndex], i, true);
                enemyUnits[enemySlot].hp = enemyUnits[enemySlot].maxHp;//设置角色最高HP
                enemySlot++;
            }

        }

        int actorCount = unitList.size();
        //出手列表
        activeUnits = new int[actorCount];
        actors = new Unit[actorCount];
        enemyQueue = new int[enemyUnits.length];
        actionGauge = new int[3];

        canAct = new boolean[3];
        for (int i = 0; i < 3; i++) {
            // The starting gauge is two thirds of roleGaugeMax, rounded down by integer division, e.g.
            // 10 gives 6.
            actionGauge[i] = roleGaugeMax[i] * 2 / 3;
            canAct[i] = true;
        }

        int slot;
        // Builds actors in unitId order: slot i takes the unit whose unitId equals i, and keeps
        // the list's own slot i if no such id exists.
        for (int i = 0; i < actorCount; i++) {
            slot = i;
            //按角色编号排列我方角色
            for (int j = 0; j < actorCount; j++) {
                if (i == ((Unit) unitList.get(j)).typeId) {
                    slot = j;
                    break;
                }
            }

            actors[i] = (Unit) unitList.get(slot);
            activeUnits[i] = -1;
            actors[i].ready = false;
        }
        if (cursorImage == null) {
            cursorImage = loadImageFile("/up.png");
        }

        for (int i = 0; i < actImages.length; i++) {
            for (int j = 0; j < actImages[i].length; j++) {
                actImages[i][j] = loadImageFile("/act_" + (i + 1) + "_" + (j + 1) + ".png");
            }
        }
        for (int i = 0; i < actArrowImages.length; i++) {
            actArrowImages[i] = loadImageFile("/actArrow_" + (i + 1) + ".png");
        }
        enemyGauge = new int[enemyUnits.length];
        for (int i = 0; i < enemyUnits.length; i++) {
            enemyQueue[i] = -1;
            enemyGauge[i] = 0;
            enemyUnits[i].ready = false;
        }
        // Slot 0 holds the count and slots 1..n hold 0..n-1, e.g. three actors give {3, 0, 1, 2}.
        livingActors = new int[actors.length + 1];
        for (int i = 0; i < livingActors.length; i++) {
            if (i == 0) {
                livingActors[i] = actors.length;
            } else {
                livingActors[i] = i - 1;
            }
        }
        // Same layout for enemies: two enemies give {2, 0, 1}.
        livingEnemies = new int[enemyUnits.length + 1];
        for (int i = 0; i < livingEnemies.length; i++) {
            if (i == 0) {
                livingEnemies[i] = enemyUnits.length;
            } else {
                livingEnemies[i] = i - 1;
            }
        }
        Painter.drawShade(cacheGraphics, 0x88000000, 0, 0, backdropImage.getWidth(), backdropImage.getHeight());

        playBattleMusic();

        enterPhase(-1);
    }

    public void initCombatMenu() {
        combatMenu = new Menu(null, combatMenuLabels, 10, 90, 1, 1, 20);
        combatMenu.itemWidth = 36;
        combatMenu.itemHeight = 19;
        combatMenu.bordered = false;
        combatMenu.layout();
        combatMenu.spacing = 8;
        combatMenu.visible = true;
        combatMenu.loopNav = true;
    }

    public void removeSceneUnit(int id) {
        touchedUnitId = -1;
        int index = indexOfUnit(id);
        if (index < 0) {
            return;
        }
        releaseImage(((Unit) sceneUnits.get(index)).imagePath);
        ((Unit) sceneUnits.get(index)).image = null;
        sceneUnits.remove(index);
    }

    /**
     * Appends skill id to the unit's skill list after its last used slot; when the list is full it
     * is silently dropped, but the message still shows if announce is set.
     */
    public void learnSkill(byte idx, byte id, boolean announce) {

        byte index = idx;
        int slot = lastSkillIndex[index];
        slot++;

        if (slot < roleSkills[index].length) {
            roleSkills[index][slot] = id;

            lastSkillIndex[index]++;
        }

        if (announce) {
            showMessage(((Unit) unitList.get(idx)).name + "掌握技能：" + skillNames[id], 2000, false);
        }
    }

    //用于取得一个道具，并且弹框提示
    public void addItem(int id, boolean announce) {
        if (id >= 0 && id < itemCounts.length) {
            if (itemCounts[id] < 20) {
                itemCounts[id]++;
            }
            if (announce) {
                showMessage("得到：" + itemNames[id], 1000, false);
            }
        }
    }

    //装备(amount 为正)或卸下(amount 为负)道具，并更新属性与技能
    public void equipItem(int unit, int item, int extra, int amount) {
        if (item >= 0 && item < itemCounts.length && roleLevel[unit] >= getItemValue(item, 6)) {
            int skill = getItemValue(item, 3);
            int setType = getItemValue(item, 4);
            int removed = -1;
            if (getItemValue(item, 7) != 0) {
                maxHp[unit] += amount * getItemValue(item, 7);
            }
            if (getItemValue(item, 8) != 0) {
                maxMp[unit] += amount * getItemValue(item, 8);
            }
            if (getItemValue(item, 9) != 0) {
                attackPower[unit] += amount * getItemValue(item, 9);
            }
            if (getItemValue(item, 10) != 0) {
                defensePower[unit] += amount * getItemValue(item, 10);
            }
            if (getItemValue(item, 11) != 0) {
                roleSpeed[unit] += amount * getItemValue(item, 11);
            }
            // Only ids below 45 carry a skill or set; skill 99 and set type 9 mean none.
            if (item < 45 && skill != 99) {
                if (amount > 0) {
                    // The skill level counts how many equipped items grant the skill; it is
                    // learned on the first and removed from the list only when the last one comes
                    // off.
                    if (skillGrantCounts[unit][skill] == 0) {
                        learnSkill((byte) unit, (byte) skill, false);
                    }
                    skillGrantCounts[unit][skill]++;
                } else {
                    if (skillGrantCounts[unit][skill] == 1) {
                        //从技能列表中移除该技能，后面的前移
                        for (int i = 0; i < roleSkills[unit].length; i++) {
                            if (roleSkills[unit][i] == skill) {
                                roleSkills[unit][i] = -1;
                                removed = i;
                                break;
                            }
                        }
                        // Shifts the later entries left over the freed slot; the last slot keeps
                        // its old value, and lastSkillIndex is what bounds the valid entries. A skill
                        // that a full list never took is not there to remove.
                        if (removed >= 0) {
                            for (int i = removed; i < roleSkills[unit].length - 1; i++) {
                                roleSkills[unit][i] = roleSkills[unit][i + 1];
                            }
                            lastSkillIndex[unit]--;
                        }
                    }
                    skillGrantCounts[unit][skill]--;
                }
            }
            //集齐5件同一套装时附加额外属性
            if (item < 45 && setType != 9) {
                if (amount > 0) {
                    if (setType == setTypes[unit]) {
                        setPieceCounts[unit]++;
                    }
                    if (setType == setTypes[unit] && setPieceCounts[unit] == 5) {
                        setBonusActive = true;
                        if (setType == 0) {
                            maxHp[unit] += 10;
                            maxMp[unit] += 50;
                            attackPower[unit] += 60;
                            defensePower[unit] += 10;
                        } else if (setType == 1) {
                            maxHp[unit] += 10;
                            maxMp[unit] += 100;
                            defensePower[unit] += 20;
                            roleSpeed[unit]++;
                        } else if (setType == 2) {
                            maxHp[unit] += 20;
                            attackPower[unit] += 70;
                            defensePower[unit] += 5;
                            roleSpeed[unit]++;
                        }
                    }
                } else {
                    if (setType == setTypes[unit] && setPieceCounts[unit] == 5) {
                        setBonusActive = false;
                        if (setType == 0) {
                            maxHp[unit] -= 10;
                            maxMp[unit] -= 50;
                            attackPower[unit] -= 60;
                            defensePower[unit] -= 10;
                        } else if (setType == 1) {
                            maxHp[unit] -= 10;
                            maxMp[unit] -= 100;
                            defensePower[unit] -= 20;
                            roleSpeed[unit]--;
                        } else if (setType == 2) {
                            maxHp[unit] -= 20;
                            attackPower[unit] -= 70;
                            defensePower[unit] -= 5;
                            roleSpeed[unit]--;
                        }
                    }
                    if (setType == setTypes[unit]) {
                        setPieceCounts[unit]--;
                    }
                }
            }
            // Clamps current HP and MP to the new maxima after unequipping lowers them.
            if (roleHp[unit] > maxHp[unit]) {
                roleHp[unit] = maxHp[unit];
            }
            if (unitMp[unit] > maxMp[unit]) {
                unitMp[unit] = maxMp[unit];
            }
        }
    }

    /**
     * Switches to the loading state; busy and loadStep drive the loader step by step, and
     * finishLoading ends it.
     */
    public void startLoading(String name) {
        gameState = 16;
        sceneReady = false;
        if (hero != null) {
            hero.state = 1;
        }
        // The scene's name: a save stores it as the slot's label.
        sceneName = name;
        loadStep = 0;
        loadingImage = loadImageFile("/loading.png");
        busy = true;
    }

    public void finishLoading() {
        // Restores the saved map and hero position taken before a scene change, once only.
        if (restorePending) {
            restorePending = false;
            mapScrollX = savedMapX;
            mapScrollY = savedMapY;
            hero.posX = savedHeroX;
            hero.posY = savedHeroY;
            hero.screenX = savedHeroScreenX;
            hero.screenY = savedHeroScreenY;
            hero.facing = savedHeroDir;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
        }
        loadingImage = null;
        // Flags R1 and R2 move from 1 to 2 once a load completes.
        if (readFlag("R1") == 1) {
            setFlag("R1", 2);
        }
        if (readFlag("R2") == 1) {
            setFlag("R2", 2);
        }
        gameState = 18;
        System.out.println("loadFinish");
    }

    /**
     * Clears all flags, then runs script steps synchronously until scriptState reaches 5.
     */
    public void initScript() {
        scriptRecords = new ItemList(90);
        for (int i = 0; i < flagValues.length; i++) {
            flagValues[i] = 0;
        }
        scriptState = 3;
        while (scriptState != 5) {
            stepScript();
        }
    }

    /**
     * Reads every UTF string of the file into scriptRecords until EOF. Falls back to the main loader
     * when the file is not in the given one.
     */
    private boolean loadFile(ResourceLoader loader, String name) {

        loadTotal = 0;
        if (!loader.exists(name)) {
            loader = resourceLoader;
        }
        scriptState = 4;
        if (name == null) return false;
        if (name.trim().length() <= 0) return false;
        currentScript = name;//表示当前加载的剧本

        ByteArrayInputStream iStream = null;
        DataInputStream dStream = null;

        iStream = new ByteArrayInputStream(loader.loadBytes(name));
        dStream = new DataInputStream(iStream);
        scriptRecords.clear();
        loadProgress = 0;
        try {
            while (true) {
                String record = dStream.readUTF();
                scriptRecords.add(record);
                // loadTotal records the line count at the first entry starting with code 0x4 or
                // 0x19; with none, it is the whole file.
                if ((record.charAt(0) == 0x4) || record.charAt(0) == 0x19) {
                    if (loadTotal == 0) {
                        loadTotal = scriptRecords.size();
                    }
                }
            }
        } catch (EOFException e) {
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        if (loadTotal == 0) {
            loadTotal = scriptRecords.size();
        }
        scriptState = 3;
        return true;
    }

    private void setFlag(String name, int value) {
        flagValues[flagIndex(name)] = value;
    }

    public int lastKey1;
    public int lastKey3;
    public static int viewRange;
    public int roundCount;
    public int waveCount;
    public int killCount;
    public int comboCount;
    public int[] slotValues;
    public static int[] globalFlags;
    public static final String[] sellMenuOptions;
    public static final String[] tool1StopLabels;
    public static final String[] tool1StartLabels;
    public static final String[] tool0StopLabels;
    public static final String[] tool0StartLabels;
    public Image glassImage;
    private int checkIndex;
    private int checkCount;
    private int checkStep;
    private long checkTime;

    public String[] buildItemList() {
        int count = 0;
        String[] names = null;
        int start = 0;
        int end = 44;
        if (shopKind == 1) {
            start = 45;
            end = 68;
        }
        for (int id = start; id <= end; id++) {
            int value = getItemValue(id, 4);
            int price = getItemValue(id, 5);
            int kind = getItemValue(id, 12);
            if (sellMode == 1) {
                price /= 2;
            }
            for (int j = 0; j < unequippedCounts.length; j++) {
                unequippedCounts[j] = itemCounts[j];
            }
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 5; k++) {
                    if (assignments[j][k] >= 0 && assignments[j][k] < 45) {
                        unequippedCounts[assignments[j][k]]--;
                    }
                }
            }
            if (shopKind == 0 && (shopLevel == 0 && kind == 3 && sellMode == 0 || shopLevel == 1 && kind == 2 && sellMode == 0 || shopLevel == 2 && kind == 1 && sellMode == 0 || sellMode == 1 && unequippedCounts[id] > 0) || shopKind == 1 && (value == shopLevel && sellMode == 0 || sellMode == 1 && unequippedCounts[id] > 0)) {
                shopItemIds[count] = (byte) id;
                itemPrices[count] = price;
                ++count;
            }
        }
        if (count > 0) {
            names = new String[count];
            for (int i = 0; i < count; ++i) {
                if (sellMode == 1) {
                    names[i] = new StringBuffer().append(itemNames[shopItemIds[i]]).append("\u00d7").append(unequippedCounts[shopItemIds[i]]).append(" / ").append(itemPrices[i]).append("\u6587").toString();
                } else {
                    names[i] = new StringBuffer().append(itemNames[shopItemIds[i]]).append(" / ").append(itemPrices[i]).append("\u6587").toString();
                }
            }
        }
        return names;
    }

    public void openItemMenu() {
        String[] names = buildItemList();
        if (names == null) {
            actionMenu = null;
            gameState = 18;
            showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 2000, false);
        } else {
            goodsMenu = new Menu(null, names, 0, 25, 6, 1, 150);
            goodsMenu.layout();
            gameState = 112;
        }
    }

    public void openTradeMenu() {
        if (sellMode == 0) {
            String[] options = new String[buyMenuOptions.length];
            for (int i = 0; i < buyMenuOptions.length; ++i) {
                options[i] = buyMenuOptions[i];
            }
            buyMenu = new Menu(null, options, 0, 40, 3, 1, 78);
            buyMenu.layout();
            gameState = 111;
        } else {
            String[] options = new String[sellMenuOptions.length];
            for (int i = 0; i < sellMenuOptions.length; ++i) {
                options[i] = sellMenuOptions[i];
            }
            buyMenu = new Menu(null, options, 0, 40, 3, 1, 78);
            buyMenu.layout();
            gameState = 111;
        }
    }

    public void openBuySellMenu() {
        if (shopKind == 0) {
            String[] options = new String[equipShopLabels.length];
            for (int i = 0; i < equipShopLabels.length; ++i) {
                options[i] = equipShopLabels[i];
            }
            actionMenu = new Menu(null, options, 0, 40, 2, 1, 78);
            actionMenu.layout();
            gameState = 109;
        } else {
            String[] options = new String[itemShopLabels.length];
            for (int i = 0; i < itemShopLabels.length; ++i) {
                options[i] = itemShopLabels[i];
            }
            actionMenu = new Menu(null, options, 0, 40, 2, 1, 78);
            actionMenu.layout();
            gameState = 109;
        }
    }

    public void openToolStopMenu(int mode) {
        if (mode == 1) {
            String[] options = new String[tool1StopLabels.length];
            for (int i = 0; i < tool1StopLabels.length; ++i) {
                options[i] = tool1StopLabels[i];
            }
            toolStopMenu = new Menu(null, options, 0, 40, 2, 1, 88);
            toolStopMenu.layout();
            toolStopMenu.show();
        }
        if (mode == 0) {
            String[] options = new String[tool0StopLabels.length];
            for (int i = 0; i < tool0StopLabels.length; ++i) {
                options[i] = tool0StopLabels[i];
            }
            toolStopMenu = new Menu(null, options, 0, 40, 2, 1, 88);
            toolStopMenu.layout();
            toolStopMenu.show();
        } else if (mode == 2) {
            String[] options = new String[tool2StopLabels.length];
            for (int i = 0; i < tool2StopLabels.length; ++i) {
                options[i] = tool2StopLabels[i];
            }
            toolStopMenu = new Menu(null, options, 0, 40, 2, 1, 88);
            toolStopMenu.layout();
            toolStopMenu.show();
        }
        gameState = 108;
    }

    public void openToolStartMenu(int mode) {
        selectedTool = (byte) mode;
        if (mode == 1) {
            String[] options = new String[tool1StartLabels.length];
            for (int i = 0; i < tool1StartLabels.length; ++i) {
                options[i] = tool1StartLabels[i];
            }
            toolStartMenu = new Menu(null, options, 0, 40, 2, 1, 88);
            toolStartMenu.layout();
            toolStartMenu.show();
        }
        if (mode == 0) {
            String[] options = new String[tool0StartLabels.length];
            for (int i = 0; i < tool0StartLabels.length; ++i) {
                options[i] = tool0StartLabels[i];
            }
            toolStartMenu = new Menu(null, options, 0, 40, 2, 1, 88);
            toolStartMenu.layout();
            toolStartMenu.show();
        }
        if (mode == 2) {
            String[] options = new String[tool2StartLabels.length];
            for (int i = 0; i < tool2StartLabels.length; ++i) {
                options[i] = tool2StartLabels[i];
            }
            toolStartMenu = new Menu(null, options, 0, 40, 2, 1, 88);
            toolStartMenu.layout();
            toolStartMenu.show();
        }
        gameState = 107;
    }

    private void updateWanderDirection(Unit unit) {
        if (isAreaFree(unit)) {
            turnRandomly(unit, unit.turnChance);
        } else {
            turnRandomly(unit, 1);
        }
    }

    public void drawFrame(Graphics graphics, Image image, int x, int y, int width, int height) {
        int half = image.getWidth() / 2;
        int imgHeight = image.getHeight();
        for (int k = 0; k < width / half; ++k) {
            Painter.drawRegion(graphics, image, half, 0, half, imgHeight, Sprite.TRANS_NONE, x + half * k, y);
            Painter.drawRegion(graphics, image, half, 0, half, imgHeight, Sprite.TRANS_ROT180, x + half * k, y + height - imgHeight);
        }
        if (width > half && height > imgHeight) {
            graphics.setClip(x, y + 3, width, height - 6);
            for (int k = 0; k < height / imgHeight; ++k) {
                Painter.drawRegion(graphics, image, half, 0, half, imgHeight, Sprite.TRANS_ROT270, x, y + imgHeight * k);
                Painter.drawRegion(graphics, image, half, 0, half, imgHeight, Sprite.TRANS_ROT90, x + width - half, y + imgHeight * k);
            }
        }
        if (width > half && height > imgHeight) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            Painter.drawRegion(graphics, image, 0, 0, half, imgHeight, Sprite.TRANS_NONE, x, y);
            Painter.drawRegion(graphics, image, 0, 0, half, imgHeight, Sprite.TRANS_MIRROR, x + width - half, y);
            Painter.drawRegion(graphics, image, 0, 0, half, imgHeight, Sprite.TRANS_MIRROR_ROT180, x, y + height - imgHeight);
            Painter.drawRegion(graphics, image, 0, 0, half, imgHeight, Sprite.TRANS_ROT180, x + width - half, y + height - imgHeight);
        }
    }

    public static void drawNinePatch(Graphics graphics, Image image, int x, int y, int width, int height) {
        int half = image.getWidth() / 2;
        for (int k = 1; k <= (width - half * 2) / half + 1; ++k) {
            for (int m = 1; m <= (height - half * 2) / half + 1; ++m) {
                Painter.drawRegion(graphics, image, half, half, half, half, Sprite.TRANS_NONE, x + half * k, y + half * m);
            }
        }
        for (int k = 1; k <= (width - half * 2) / half + 1; ++k) {
            Painter.drawRegion(graphics, image, half, 0, half, half, Sprite.TRANS_NONE, x + half * k, y);
            Painter.drawRegion(graphics, image, half, 0, half, half, Sprite.TRANS_MIRROR_ROT180, x + half * k, y + height - half);
        }
        for (int k = 1; k <= (height - half * 2) / half + 1; ++k) {
            Painter.drawRegion(graphics, image, 0, half, half, half, Sprite.TRANS_NONE, x, y + half * k);
            Painter.drawRegion(graphics, image, 0, half, half, half, Sprite.TRANS_MIRROR, x + width - half, y + half * k);
        }
        Painter.drawRegion(graphics, image, 0, 0, half, half, Sprite.TRANS_NONE, x, y);
        Painter.drawRegion(graphics, image, 0, 0, half, half, Sprite.TRANS_MIRROR_ROT180, x, y + height - half);
        Painter.drawRegion(graphics, image, 0, 0, half, half, Sprite.TRANS_MIRROR, x + width - half, y);
        Painter.drawRegion(graphics, image, 0, 0, half, half, Sprite.TRANS_ROT180, x + width - half, y + height - half);
        if (gameState == 36 || gameState == 35 && returnState == 110) {
            graphics.setColor(0);
            graphics.drawLine(x + 4, y + 5, x + width - 5, y + 5);
            graphics.drawLine(x + 4, y + height - 6, x + width - 5, y + height - 6);
            graphics.drawLine(x + 5, y + 4, x + 5, y + height - 5);
            graphics.drawLine(x + width - 6, y + 4, x + width - 6, y + height - 5);
            graphics.drawRect(x + 5, y + 5, 3, 3);
            graphics.drawRect(x + 5, y + height - 9, 3, 3);
            graphics.drawRect(x + width - 9, y + 5, 3, 3);
            graphics.drawRect(x + width - 9, y + height - 9, 3, 3);
        }
    }

    public static int getItemValue(int id, int column) {
        return armTable[id][column];
    }

    // Returns 0 when the string table fails its integrity check
    public static int getSkillTableValue(int row, int column) {
        if (checkLong11 != hashString(stringTable[11]) - keyOffset) {
            return 0;
        }
        return skillTable[row][column];
    }

    public static int getSprTableValue(int row, int column) {
        if (checkLong17 != hashString(stringTable[17]) - keyOffset) {
            return 0;
        }
        return sprTable[row][column];
    }

    public void releaseSelection(boolean hero) {
        if (checkLong1 != hashString(stringTable[1]) - keyOffset) {
            return;
        }
        if (hero) {
            if (roleSkills[actors[activeUnits[0]].typeId][skillListMenu.selectedIndex()] == 1) {
                for (int i = 0; i < actors.length; ++i) {
                    actors[i].selected = false;
                }
            } else {
                actors[selectedUnit].selected = false;
            }
        } else if (targetAll) {
            for (int i = 0; i < enemyUnits.length; ++i) {
                enemyUnits[i].selected = false;
            }
        } else {
            enemyUnits[selectedUnit].selected = false;
        }
        selectedUnit = -1;
    }

    public void acquireUnit() {
        busy = true;
        if (selectedUnit == -1) {
            int found = 1;
            int i = 0;
            while (found != 0) {
                if (!enemyUnits[i].dead) {
                    enemyUnits[i].selected = true;
                    selectedUnit = i;
                    found = 0;
                } else {
                    ++i;
                    if (i > enemyUnits.length - 1) {
                        i = 0;
                    }
                }
            }
            combatMenu.active = false;
            combatMenu.reset();
            busy = false;
        }
    }

    public void resetHeroPosition() {
        int px = mapX * tileWidth;
        int py = mapY * tileHeight;
        for (int i = 0; i < 16; ++i) {
            heroTrail[i][0] = px;
            heroTrail[i][1] = py;
            heroTrail[i][2] = startFacing;
        }
        hero.posX = px;
        hero.posY = py;
        repaint();
    }

    public void openSoundMenu() {
        soundMenu = new Menu(null, soundMenuLabels, 0, 0, 1, 1, 110);
        refreshSoundLabel();
        soundMenu.selectable = false;
        soundMenu.show();
        soundMenu.layout();
        soundMenu.reset();
        gameState = 33;
    }

    public void moveSelection(Unit[] units, int key) {
        if (selectedUnit >= 0) {
            switch (key) {
                case 1:
                case Canvas.KEY_NUM2: {
                    if (units.length == 1) {
                        return;
                    }
                    units[selectedUnit].selected = false;
                    int running = 1;
                    while (running != 0) {
                        if (selectedUnit == 0) {
                            selectedUnit = 1;
                        } else if (selectedUnit == 1) {
                            selectedUnit = 2;
                        } else if (selectedUnit == 2) {
                            selectedUnit = 0;
                        }
                        if (selectedUnit > units.length - 1) {
                            selectedUnit = 0;
                        }
                        if (units[selectedUnit].dead) continue;
                        units[selectedUnit].selected = true;
                        running = 0;
                    }
                    break;
                }
                case 2:
                case Canvas.KEY_NUM8: {
                    if (units.length == 1) {
                        return;
                    }
                    units[selectedUnit].selected = false;
                    int running = 1;
                    while (running != 0) {
                        if (selectedUnit == 0) {
                            selectedUnit = 2;
                        } else if (selectedUnit == 1) {
                            selectedUnit = 0;
                        } else if (selectedUnit == 2) {
                            selectedUnit = 1;
                        }
                        if (selectedUnit > units.length - 1) {
                            selectedUnit = 1;
                        }
                        if (units[selectedUnit].dead) continue;
                        units[selectedUnit].selected = true;
                        running = 0;
                    }
                }
            }
        }
    }

    public void spawnEffects(int x, int y, int count, int spread, int type, int life, boolean wide) {
        String[] names = new String[]{"/h1.png", "/h2.png"};
        AnimatedSprite sprite;
        if (type == 0) {
            int pick = Math.abs(random.nextInt() % names.length);
            sprite = new AnimatedSprite(resourceLoader.loadImage(names[pick]), count, life);
            sprite.setAnimation(0, 4);
        } else {
            Image[] images = new Image[names.length];
            for (int i = 0; i < images.length; ++i) {
                images[i] = resourceLoader.loadImage(names[i]);
            }
            sprite = new AnimatedSprite(images, count, life);
            sprite.setAnimation(2, 2);
        }
        int radius = 20;
        for (int p = 0; p < count; ++p) {
            int dx;
            int dy;
            int speed;
            if (!wide) {
                dx = random.nextInt() % radius;
                dy = -1 * Math.abs(random.nextInt() % radius);
                speed = Math.abs(random.nextInt() % spread);
            } else {
                dx = random.nextInt() % radius;
                dy = random.nextInt() % radius;
                speed = Math.abs(random.nextInt() % spread);
            }
            sprite.setParticle(p, x, y, dx, dy, speed);
        }
        effectSprites.add(sprite);
    }

    public void endActorTurn() {
        actors[activeUnits[0]].selected = false;
        canAct[actors[activeUnits[0]].typeId] = true;
        actionGauge[actors[activeUnits[0]].typeId] = 0;
        for (int i = 0; i < activeCount; ++i) {
            activeUnits[i] = activeUnits[i + 1];
        }
        activeUnits[activeCount] = -1;
        --activeCount;
    }

    public String[] getSkillOptions(int id, int mode) {
        int typeId;
        if (mode == 0) {
            typeId = ((Unit) unitList.get(id)).typeId;
        } else {
            typeId = actors[id].typeId;
        }
        byte limit = lastSkillIndex[typeId];
        String[] options = null;
        if (limit >= 0) {
            options = new String[limit + 1];
            for (int i = 0; i < limit + 1; ++i) {
                options[i] = skillNames[roleSkills[typeId][i]];
            }
        }
        return options;
    }

    public void openSkillListMenu(int slot, int mode) {
        String[] options = getSkillOptions(slot, mode);
        skillListMenu = new Menu(null, options, 20, screenHeight - 168, 4, 1, 100);
        skillListMenu.reset();
        skillListMenu.layout();
        skillListMenu.active = true;
        gameState = 23;
        if (mode == 0) {
            skillListMenu.selectable = false;
            skillListMenu.layout();
            currentSlot = slot;
            gameState = 12;
        }
    }

    public void openBagMenu() {
        bagMenu = createItemMenu();
        bagMenu.reset();
        gameState = 22;
    }

    public void updateParty(int id, boolean join) {
        if (join) {
            int slot = findSpriteIndex(id, 1);
            if (slot < 0) {
                return;
            }
            Unit unit = (Unit) sceneUnits.get(slot);
            unit.inParty = true;
            int count = unitList.size();
            if (count > 1) {
                if (((Unit) unitList.get(count - 1)).typeId > unit.typeId) {
                    Unit other = (Unit) unitList.get(count - 1);
                    unitList.remove(count - 1);
                    unitList.add(unit);
                    unitList.add(other);
                    unit = null;
                } else {
                    unitList.add((Unit) sceneUnits.get(slot));
                }
            } else {
                unitList.add((Unit) sceneUnits.get(slot));
            }
            if (id == 1) {
                setFlag("R1", 2);
            } else if (id == 2) {
                setFlag("R2", 2);
            }
            unit = null;
        } else {
            int slot = findSpriteIndex(id, 0);
            if (slot < 0) {
                return;
            }
            unitList.remove(slot);
            int sceneSlot = findSpriteIndex(id, 1);
            ((Unit) sceneUnits.get(sceneSlot)).inParty = false;
            ((Unit) sceneUnits.get(sceneSlot)).assigned = false;
            if (id == 1) {
                setFlag("R1", 0);
            } else if (id == 2) {
                setFlag("R2", 0);
            }
        }
    }

    public Menu createMenu(String[] options) {
        Menu menu = new Menu(null, options, 20, 20, options.length, 1, 140);
        menu.show();
        menu.layout();
        menu.centered = true;
        menu.active = false;
        return menu;
    }

    public byte[] collectAvailableItems() {
        int count = 0;
        byte[] result = null;
        for (int i = 0; i < itemCounts.length; ++i) {
            usableItemIds[i] = -1;
            if (getItemValue(i, kindColumn) >= 5 && getItemValue(i, kindColumn) <= 19 && itemCounts[i] > 0) {
                usableItemIds[count] = (byte) i;
                ++count;
            }
        }
        if (count > 0) {
            result = new byte[count];
            for (int i = 0; i < count; ++i) {
                result[i] = usableItemIds[i];
            }
        }
        return result;
    }

    // RC4 key schedule
    private void initKeystate(byte[] key) {
        int i;
        for (i = 0; i < 256; ++i) {
            buffer[i] = (byte) i;
        }
        int j = 0;
        for (i = 0; i < 256; ++i) {
            j = j + buffer[i] + key[i % key.length] & 255;
            byte tmp = buffer[i];
            buffer[i] = buffer[j];
            buffer[j] = tmp;
        }
        hashCounter = 0;
        flags = 0;
    }

    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                --length;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long nowMillis() {
        if (dataCursor >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class cls, String name) {
        if (dataCursor >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    private String decodeText(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int key = '\u0000';
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    // RC4 keystream applied to len bytes of src, written to dst
    private void crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        int h = hashCounter;
        int f = flags;
        for (int n = 0; n < len; ++n) {
            h = h + 1 & 255;
            f = f + buffer[h] & 255;
            byte tmp = buffer[h];
            buffer[h] = buffer[f];
            buffer[f] = tmp;
            dst[dstOff + n] = (byte) (src[srcOff + n] ^ buffer[buffer[h] + buffer[f] & 255]);
        }
        hashCounter = h;
        flags = f;
    }

   public int h;

   public int bs;

   // SHA-1 initial state
   private final void resetDigest()
   {
    hashA = 1732584193;
    hashB = -271733879;
    hashC = -1732584194;
    hashD = 271733878;

    hashE = 0;
    byteCount = 0L;
    bufferLength = 0;
    // Fifth SHA-1 starting word; this is the value hashE holds when resetDigest returns.
    hashE = -1009589776;
    blockBuffer = new byte[64];
    schedule = new int[80];
   }

   private static void writeInt(byte[] a, int off, int v) {
    a[off + 0] = (byte) (v >>> 24);
    a[off + 1] = (byte) (v >>> 16);
    a[off + 2] = (byte) (v >>> 8);
    a[off + 3] = (byte) v;
   }

   // Processes one 64-byte SHA-1 block
   private void processBlock(byte[] data, int offset) {
    int[] wheel = schedule;
    int j;
    for (j = 0; j < 16; ++j) {
      wheel[j] = (data[offset + 0] << 24
         | (data[offset + 1] & 0xff) << 16
         | (data[offset + 2] & 0xff) << 8
         | (data[offset + 3] & 0xff));
      offset += 4;
    }
    for (j = 16; j < 80; j++) {
      int n = wheel[j - 3] ^ wheel[j - 8] ^ wheel[j - 14] ^ wheel[j - 16];
      // Schedule words are the XOR of four earlier words rotated left by one bit.
      wheel[j] = n << 1 | n >>> 31;
    }

    int a = hashA;
    int b = hashB;
    int c = hashC;
    int d = hashD;
    int e = hashE;

    for (j = 0; j < 20; ++j) {
      int temp = ((a << 5 | a >>> 27) +
            ((b & c) | (~b & d))
            + e
            + wheel[j]
            + 1518500249);
      e = d;
      d = c;
      // b is rotated left by 30 bits each round.
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }
    while (j < 40) {
      int temp = ((a << 5 | a >>> 27) +
            (b ^ c ^ d)
            + e
            + wheel[j++]
            + 1859775393);
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }

    while (j < 60) {
      int temp = ((a << 5 | a >>> 27)
         + ((b & c) | (b & d) | (c & d))
         + e
         + wheel[j++]
         - 1894007588);
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }

    while (j < 80) {
      int temp = ((a << 5 | a >>> 27)
         + (b ^ c ^ d)
         + e
         + wheel[j++]
         - 899497514);
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }

    hashA += a;
    hashB += b;
    hashC += c;
    hashD += d;
    hashE += e;

    // Counts bits, not bytes, since finishDigest adds buffered bytes shifted by 3.
    byteCount += 512;
   }

   private final void finishDigest(byte[] output, int offset)
   {
    byte[] buf = blockBuffer;
    if (buf != null) {
      int len = bufferLength;
      // byteCount already holds bits (512 per block), so only the buffered bytes are converted
      // here; e.g. 3 full blocks plus 10 bytes gives 1536 + 80 = 1616.
      long bits = byteCount + (len << 3);

      buf[len++] = (byte) 0x80;
      // After the 0x80 marker there must be 8 free bytes for the length; past 56 it no longer
      // fits, so this block is zero-filled and processed, and the length goes into a fresh block.
      // Exactly 56 still fits.
      if (len > 56) {
	while (len < 64) {
	  buf[len++] = 0;
	}
	processBlock(buf, 0);

	len = 0;
      }

      while (len < 56) {
	buf[len++] = 0;
      }

      writeInt(buf, 56, (int) (bits >> 32));
      writeInt(buf, 60, (int) bits);

      processBlock(buf, 0);

      // Dropping the buffers makes a second call only re-emit the stored hash; resetDigest must
      // run before hashing again.
      blockBuffer = null;
      schedule = null;
    }
    writeInt(output, offset, hashA);
    writeInt(output, offset + 4, hashB);
    writeInt(output, offset + 8, hashC);
    writeInt(output, offset + 12, hashD);
    writeInt(output, offset + 16, hashE);
   }

   private final byte[] getDigest() {
    byte[] output = new byte[20];
    finishDigest(output, 0);
    return output;
   }

   private final void updateDigest(byte[] b, int ofs, int len) {
    // A partial block is topped up only when enough input arrives to fill it; otherwise everything
    // is appended below. Assumes bufferLength stays under 64.
    if (bufferLength > 0) {
      int remain = 64 - bufferLength;
      if (len >= remain) {
	System.arraycopy(b, ofs, blockBuffer, bufferLength, remain);
	processBlock(blockBuffer, 0);
	bufferLength = 0;
	ofs += remain;
	len -= remain;
      }
    }

    while (len >= 64) {
      processBlock(b, ofs);
      ofs += 64;
      len -= 64;
    }

    // The leftover is always under 64 bytes, so it fits the 64-byte block buffer.
    System.arraycopy(b, ofs, blockBuffer, bufferLength, len);
    bufferLength += len;
   }

   public static Displayable getCurrentScreen()
   {
    if (Display.getDisplay(midlet).getCurrent() == null) {
      return null;
    }
    // No screen is reported until incrementDisplayDepth has run at least once.
    if (dataCursor < 1) {
      return null;
    }
    return Display.getDisplay(midlet).getCurrent();
   }
   
   private void incrementDisplayDepth() {
    dataCursor++;
   }

   private static int readIntBigEndian(byte[] buffer, int offset) {
    return (buffer[offset] & 0xff) << 24
         | (buffer[offset + 1] & 0xff) << 16
         | (buffer[offset + 2] & 0xff) << 8
         | (buffer[offset + 3] & 0xff);
   }

   // Decrypts the payload and checks its SHA-1 trailer; throws on any mismatch
   private byte[] verifyAndExtract(byte[] key, byte[] data) {
    int dataLen = data.length;
    // 36 is the smallest size holding the 8-byte header, two 4-byte fields and the 20-byte SHA-1
    // trailer.
    if (dataLen < 36 || data[0] != headerTag) {
      throw new IllegalArgumentException();
    }

    resetDigest();

    // The keystate depends on header bytes 1 to 7 plus the key, so a changed key or header gives a
    // different keystate.
    updateDigest(data, 1, 7);
    updateDigest(key, 0, key.length);
    initKeystate(getDigest());

    byte[] payload = new byte[dataLen - 8];
    crypt(data, 8, payload, 0, dataLen - 8);

    resetDigest();
    updateDigest(data, 0, 8);
    // The trailer covers the 8 header bytes and all decrypted bytes except its own last 20.
    updateDigest(payload, 0, dataLen - 28);

    byte[] digest = getDigest();
    for (int i = 0; i < 20; ++i) {
      if (digest[i] != payload[dataLen - 28 + i]) {
	throw new IllegalArgumentException();
      }
    }

    int compLen = readIntBigEndian(payload, 0);
    int magic = readIntBigEndian(payload, 4);
    byte[] decoded = new byte[compLen];

    if (magic == -1) {
      // Copies dataLen - 36 bytes, so compLen must be at least that or arraycopy throws;
      // decodePayload turns any such exception into null.
      System.arraycopy(payload, 8, decoded, 0, dataLen - 36);
      
    } else {
      throw new IllegalArgumentException();
    }
    return decoded;
   }

   private byte[] decodePayload() {
    try {
      byte[] keyBuf = new byte[16];
      String keyStr1 = decodeText("16b6g>1?"); // Obfuscated key part 1
      System.arraycopy(keyStr1.getBytes(), 0, keyBuf, 0, 8);
      String keyStr2 = decodeText("217;3b21"); // Obfuscated key part 2
      System.arraycopy(keyStr2.getBytes(), 0, keyBuf, 8, 8);

      return verifyAndExtract(keyBuf, data);
    } catch (Exception ex) {
    }
    return null;
   }

   private void loadResources() {
    try {
      data = decodePayload();
      int offset = 0;
      // Each entry is one 4-byte big-endian int stored as its decimal string.
      for (int i = 0; i < stringTable.length; i++) {
	stringTable[i] =
	  "" + ((data[offset + 0] & 0xff) << 24 |
	    (data[offset + 1] & 0xff) << 16 |
	    (data[offset + 2] & 0xff) << 8 |
	    (data[offset + 3] & 0xff));
	offset += 4;
      }

      // The image bytes start at offset 80 of the decoded data. If decodePayload returned null
      // this throws, and the catch below ends the MIDlet.
      logoImage = Image.createImage(data, 80, data.length - 80);
      data = null;
      if (logoImage == null) {
	midlet.notifyDestroyed();
      }
    } catch (Exception e) {
      data = null;
      midlet.notifyDestroyed();
    }
   }

   /**
    * Draws the text in black offset by one pixel in four directions, then in white on top, giving
    * a one-pixel outline; 20 is TOP | LEFT anchoring.
    */
   private static final void DrawEffect(Graphics g, String text, int x, int y) {
    g.setColor(0);
    g.drawString(text, x, y - 1, 20);
    g.drawString(text, x - 1, y, 20);
    g.drawString(text, x + 1, y, 20);
    g.drawString(text, x, y + 1, 20);
    g.setColor(16777215);
    g.drawString(text, x, y, 20);
   }
   
   public void startGame() throws Exception {
    ((Midlet) midlet).prepareFirst();
    ((Midlet) midlet).prepareSecond();
   }

   private void onIdle() {}

   public GameCanvas(MIDlet midlet) {
    chunkSize = 64;
    bufferLimit = 2048L;
    keyOffset = 0L;
    GameCanvas.midlet = midlet;
    // stringTable and logoImage are filled here before the canvas is shown; on failure the MIDlet
    // is told to end.
    loadResources();
    setFullScreenMode(true);
    Display.getDisplay(GameCanvas.midlet).setCurrent(this);
   }

   public void startThread() {
    Thread thread = new Thread(this);
    thread.start();
   }

   // Each check returns true when the stored value does not match the expected one
   public static boolean checkIntegrity9() {
    return checkLong9 != hashString(stringTable[9]) - keyOffset;
   }

   public static boolean checkIntegrity17() {
    return checkLong17 != hashString(stringTable[17]) - keyOffset;
   }

   public static boolean checkIntegrity13() {
    return checkLong13 != hashString(stringTable[13]) - keyOffset;
   }


    /** Script flag names; a flag's index is its place here, and flagValues is saved in this order. */
    private static final String[] flagNames = {"R1", "plot", "R2", "kn", "level", "money", "right", "screen",
            "jixing", "ms3", "f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8"};

    private static int flagIndex(String name) {
        for (int i = 0; i < flagNames.length; i++) {
            if (flagNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private int readFlag(String name) {
        return flagValues[flagIndex(name)];
    }

    private void setScriptState(int state) {
        scriptState = state;
    }

    public static Image loadImageFile(String path) {
        try {
            return Image.createImage(openResource(GameCanvas.class, path));
        } catch (Exception e) {
            return null;
        }
    }

    private boolean hasTile(int col, int row) {
        return overlayCodes[col][row] > 0;
    }

    // Leaving a menu drops the direction keys still held, so the hero does not walk on by itself.
    private void clearHeldKeys() {
        upPressed = downPressed = leftPressed = rightPressed = keyFireHeld = false;
    }

    // Closing a tab screen goes back to the tab ring, as the quest and system tabs do.
    private void returnToMenuTabs() {
        releaseImages();
        loadMenuIcons();
    }

    // Leaving the map stops the script that was running there.
    private void stopScript() {
        scriptState = 5;
    }

    private void finishAction() {
        hero.finishAction();
    }

    // A lost battle that is not revived ends the game: back to the title. Its script's battle
    // ends with it, as a won one does in exitPhase(29).
    private void openNextMenu() {
        scriptedBattle = false;
        scriptedBattleKind = -1;
        releaseAllAssets();
        leaveScreen(0);
    }

    // Leaving a battle by any way stops its ticks (updateBattle runs while battleTicking is set) and
    // undoes the buffs still running (a won battle has undone them already, before its level-ups,
    // which this must not undo).
    private void leaveBattle() {
        battleTicking = false;
        for (int i = 0; i < 3; i++) {
            if (attackBuffTimers[i] > 0) {
                attackPower[i] = baseAttack[i];
            }
            if (defenseBuffTimers[i] > 0) {
                defensePower[i] = baseDefense[i];
            }
            if (speedBuffTimers[i] > 0) {
                roleSpeed[i] = baseSpeed[i];
            }
            speedBuffTimers[i] = defenseBuffTimers[i] = attackBuffTimers[i] = 0;
        }
    }

    // A failed flee costs the party its gauges: every member waits the given number of extra fills.
    private void startCooldown(int fills) {
        for (int i = 0; i < actionGauge.length; i++) {
            actionGauge[i] = -fills * roleGaugeMax[i];
        }
    }

    // Wanders an active unit one step along its facing while it stays within range of its home.
    private void wanderUnit(Unit unit, int range) {
        int x = unit.posX;
        int y = unit.posY;
        if (isAreaFree(unit)) {
            moveUnit(unit, unit.facing);
            if (Math.abs(unit.posX - unit.homeX) > range || Math.abs(unit.posY - unit.homeY) > range) {
                unit.posX = x;
                unit.posY = y;
            }
        }
    }

    // Per frame in states -1..99: runs the script. While loading, one record a frame moves the bar.
    private void runScript() {
        while (scriptState == 3) {
            stepScript();
            if (gameState == 16) {
                break;
            }
        }
    }

    private static String[] scriptArgs(String record) {
        int n = 1;
        for (int i = 1; i < record.length(); i++) {
            if (record.charAt(i) == '|') {
                n++;
            }
        }
        String[] args = new String[n];
        int start = 1;
        for (int i = 0; i < n; i++) {
            int end = record.indexOf('|', start);
            if (end < 0) {
                end = record.length();
            }
            args[i] = record.substring(start, end);
            start = end + 1;
        }
        return args;
    }

    private static int scriptInt(String[] args, int i) {
        return Integer.parseInt(args[i].trim());
    }

    /**
     * Runs the script record at loadProgress: its first char is the opcode, the rest are operands
     * separated by '|' (README, "Script format"). Commands that open a screen set scriptState 4 and
     * the screen sets it back to 3 when it closes.
     */
    private void stepScript() {
        if (loadProgress >= scriptRecords.size()) {
            scriptState = 5;
            return;
        }
        String record = (String) scriptRecords.get(loadProgress++);
        String[] a = scriptArgs(record);
        switch (record.charAt(0)) {
            case 0x01: // talk: speaker|text|side (negative in battle)
                showTalk(a[0], a[1], a.length > 2 ? scriptInt(a, 2) : 0);
                break;
            case 0x02: // message: text|milliseconds (0 waits for a key)
                showMessage(a[0], a.length > 1 ? scriptInt(a, 1) : 0, false);
                break;
            case 0x03: // battle: enemy kind|count|script before|script during|script after|can flee, then
                // optionally the figure's special rows: heal mode (1 self, 2 all)|heal|heals|skill|
                // skill %|skill damage|turns to survive|exp|drop item
                scriptedBattle = true;
                enemyCount = scriptInt(a, 1);
                cmdText = a[2];
                cmdTextAlt = a[3];
                // exitPhase(29) runs the after script unless it is null
                afterBattleScript = a[4].length() > 0 ? a[4] : null;
                canFlee = scriptInt(a, 5) != 0;
                boolean boss = a.length > 6;
                healMode = boss ? scriptInt(a, 6) : 0;
                healAmount = boss ? scriptInt(a, 7) : 0;
                maxHeals = boss ? scriptInt(a, 8) : 0;
                specialSkill = boss ? scriptInt(a, 9) : -1;
                skillChance = boss ? scriptInt(a, 10) : 0;
                skillDamage = boss ? scriptInt(a, 11) : 0;
                turnLimit = boss ? scriptInt(a, 12) : 0;
                fixedExp = boss ? scriptInt(a, 13) : 0;
                dropItem = boss ? scriptInt(a, 14) : -1;
                startBattle(scriptInt(a, 0));
                break;
            case 0x04: // end of loading: the keys that startLoading locked are free again
                finishLoading();
                busy = false;
                break;
            case 0x05: // loading screen
                startLoading(a[0]);
                break;
            case 0x06: // run a script
                loadFile(loader, a[0]);
                break;
            case 0x07: // set flag: name|value
                setFlag(a[0], scriptInt(a, 1));
                break;
            case 0x08: // if flag: name|value|script to run when equal
                if (readFlag(a[0]) == scriptInt(a, 1)) {
                    loadFile(loader, a[2]);
                }
                break;
            case 0x09: // item: id
                addItem(scriptInt(a, 0), true);
                break;
            case 0x0A: // skill: role|skill
                learnSkill((byte) scriptInt(a, 0), (byte) scriptInt(a, 1), true);
                break;
            case 0x0B: // money: amount
                addReward(scriptInt(a, 0), true);
                break;
            case 0x0C: // party: unit id|1 joins, 0 leaves
                updateParty(scriptInt(a, 0), scriptInt(a, 1) != 0);
                break;
            case 0x0D: // unit: type|facing|tile x|tile y|friendly|talks|script|name|stands still
                spawnUnit(scriptInt(a, 0), scriptInt(a, 1), scriptInt(a, 2), scriptInt(a, 3), scriptInt(a, 4) != 0,
                        scriptInt(a, 5) != 0, a[6], a[7], scriptInt(a, 8) != 0);
                break;
            case 0x0E: // remove unit: id
                removeSceneUnit(scriptInt(a, 0));
                break;
            case 0x0F: // walk: unit id|direction|tiles
                walkUnitId = scriptInt(a, 0);
                startScriptedWalk(scriptInt(a, 1), scriptInt(a, 2));
                break;
            case 0x10: // camera pan: dx|dy|step
                startCameraPan(scriptInt(a, 0), scriptInt(a, 1), scriptInt(a, 2));
                break;
            case 0x11: // map cell: layer|x|y|value
                setMapCell(scriptInt(a, 0), scriptInt(a, 1), scriptInt(a, 2), scriptInt(a, 3));
                break;
            case 0x12: // remove trigger: x|y
                removeTrigger(scriptInt(a, 0), scriptInt(a, 1));
                break;
            case 0x13: // place the hero: x|y
                placeHero(scriptInt(a, 0), scriptInt(a, 1));
                break;
            case 0x14: // choice: script after|line|line... (the last line is the paid one)
                afterChoiceScript = a[0];
                messageCount = a.length - 1;
                messageLines = new String[messageCount];
                for (int i = 0; i < messageCount; i++) {
                    messageLines[i] = a[i + 1];
                }
                openMenuList();
                break;
            case 0x15: // shop: 0 equipment, 1 items|level
                shopKind = scriptInt(a, 0);
                shopLevel = scriptInt(a, 1);
                openBuySellMenu();
                break;
            case 0x16: // ending
                playEnding();
                break;
            case 0x17: // back to the title
                leaveScreen(0);
                break;
            case 0x18: // equip: role|item|slot
                assignments[scriptInt(a, 0)][scriptInt(a, 2)] = (byte) scriptInt(a, 1);
                equipItem(scriptInt(a, 0), scriptInt(a, 1), 0, 1);
                break;
            case 0x19: // end of script
                scriptState = 5;
                break;
            case 0x1A: // quest: id below 100 is the story quest, from 100 a side quest
                int quest = scriptInt(a, 0);
                questCount = (byte) Math.max(questCount, 1);
                if (quest < 100) {
                    questIds[0] = quest;
                } else {
                    questIds[questCount++] = quest;
                }
                break;
            case 0x1B: // timed sequence: field frames, 0 stops it
                timeLimit = scriptInt(a, 0);
                timeElapsed = 0;
                timerShown = timeLimit > 0;
                break;
            case 0x1C: // encounters: steps (0 off)|spread|enemy kinds separated by ','
                encounterSteps = scriptInt(a, 0);
                encountersOn = encounterSteps > 0;
                randomRange = scriptInt(a, 1);
                String[] kinds = scriptArgs("|" + a[2].replace(',', '|'));
                enemyTemplates = new int[kinds.length];
                for (int i = 0; i < kinds.length; i++) {
                    enemyTemplates[i] = scriptInt(kinds, i);
                }
                break;
            case 0x1D: // enter map: /name.m in the pack /name.pak, tiles /name.png
                String base = a[0].substring(0, a[0].lastIndexOf('.'));
                changeMap(base + ".pak");
                enterMap(a[0], base + ".png");
                break;
            case 0x1E: // field tool owned: 0 ('#'), 1 ('*')
                itemOwned[scriptInt(a, 0)] = true;
                break;
            default:
                break;
        }
    }

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Per role, per battle pose: offset of the pose image from the party slot; the poses line
        // up on the slot like the ones Unit.draw places.
        levelData = new int[3][5][2];
        random = new Random();

        // The protection's table: loadResources fills it from the payload.
        stringTable = new String[20];
        // SETUP record: [0] music on, [1] set when the store is created.
        setupRecord = new byte[2];
        // Short columns per row of arm.tbd, spr.tbd and skill.tbd.
        armCols = 13;
        sprCols = 9;
        skillCols = 8;
        imageCapacity = 100;
        // The map is drawn through its tile cache; a battle darkens the cache for its backdrop.
        tileCacheEnabled = true;
        imageKeys = new String[imageCapacity];
        imageCache = new Image[imageCapacity];
        darkImages = new Image[2];
        sceneUnits = new ItemList(20);
        unitList = new ItemList(3);
        flagTotal = flagNames.length;
        flagValues = new int[flagNames.length];
        // The SMS shop and its purchases are on.
        freeItems = true;

        // Per role.
        roleHp = new int[3];
        maxHp = new int[3];
        unitMp = new int[3];
        maxMp = new int[3];
        roleSpeed = new int[3];
        roleGaugeMax = new int[3];
        roleKinds = new int[3];
        attackBuffTimers = new int[3];
        defenseBuffTimers = new int[3];
        speedBuffTimers = new int[3];
        assignments = new byte[3][5];
        // Field abilities of the three roles ('#' and '*' start the first two).
        effectActive = new boolean[3];
        itemOwned = new boolean[3];
        critChances = new int[] {5, 5, 5};
        defaultSlots = new int[] {0, 1, 2};
        setTypes = new int[] {0, 1, 2};
        // Battle slots: offsets from the enemy and party origins (Unit.ENEMY_X/PARTY_X).
        unitX = new int[] {10, 0, 20};
        unitY = new int[] {0, 60, 120};
        actImages = new Image[3][4];
        actArrowImages = new Image[2];

        // Colours: ARGB shades over inactive panels, tabs and the menu window; RGB text colours.
        slotShade = 0x88000000;
        panelShade = 0x88000000;
        columnShade = 0x88000000;
        tabShade = 0x88000000;
        shadeColor = 0x88000000;
        colorWhite = 0xFFFFFF;
        colorBlack = 0;
        colorRed = 0xFF0000;
        bonusColor = 0x00FF00;
        themeColor = 0xFFFFFF;
        moneyColor = 0xFFFF00;

        titleLabels = new String[] {"经验加倍", "装备礼包", "极品仙丹", "两万铜钱", "绝技仙音破", "内功心法", "新手装备",
                "轻松撤退"};
        shopLabels = new String[] {"购买", "说明", "返回"};
        helpLabels = new String[] {"精良礼包一", "精良礼包二", "精良礼包三", "返回"};
        optionLabels = new String[] {"复活全队", "放弃"};
        levelDescriptions = new String[] {"战斗获得的经验变为2倍！可再次购买，效果递增。", "再次购买，战斗获得的经验变为4倍！",
                "再次购买，战斗获得的经验变为5倍！"};
        packDescriptions = new String[] {"礼包一：立即获得五件精良装备！", "礼包二：立即获得五件精良装备！",
                "礼包三：立即获得五件精良装备！"};
        systemMenuLabels = new String[] {"返回游戏", "保存进度", "读取进度", "声音设置", "返回标题"};
        saveSlotNames = new String[] {"进度一", "进度二", "进度三"};
        saveSlotLabels = new String[3];
        combatMenuLabels = new String[] {"攻击", "技能", "防御", "物品", "撤退"};
        soundMenuLabels = new String[] {"音效："};
        onOffLabels = new String[] {"开", "关"};
        equipShopLabels = new String[] {"购买装备", "出售装备"};
        itemShopLabels = new String[] {"购买物品", "出售物品"};
        buyMenuOptions = new String[] {"购买", "说明", "返回"};
        sellMenuOptions = new String[] {"出售", "说明", "返回"};
        // Start (toolStartMenu) and stop (toolStopMenu) menus of the field abilities 0, 1 and 2.
        tool0StartLabels = new String[] {"寻踪觅影", "取消"};
        tool1StartLabels = new String[] {"奇门遁甲", "取消"};
        tool2StartLabels = new String[] {"施展法术", "取消"};
        tool0StopLabels = new String[] {"停止寻踪", "取消"};
        tool1StopLabels = new String[] {"停止遁甲", "取消"};
        tool2StopLabels = new String[] {"停止法术", "取消"};
        setDescriptions = new String[] {"集齐套装：生命+10，灵力+50，攻击+60，防御+10",
                "集齐套装：生命+10，灵力+100，防御+20，身法+1", "集齐套装：生命+20，攻击+70，防御+5，身法+1"};
        // Story quest ids index questTexts; side quest ids 100.. index the side quest tables.
        questTexts = new String[] {"在村中四处看看，做好出行的准备。", "前往镇上打听妖怪作乱的消息。", "寻找失散的同伴。",
                "穿过山林，前往山寨。", "进入洞窟深处，查明妖气的来源。", "击败作乱的妖王。", "回到镇上复命。", "剧情任务已全部完成。"};
        sideQuestNames = new String[] {"采集药材", "送信", "剿灭山贼"};
        sideQuestTexts = new String[] {"替药铺老板到山上采集药材。", "把书信送到邻镇的客栈。", "剿灭附近的山贼，已消灭："};
        // [0] help, [1] about (title tabs 2 and 3), [2] the prologue before a new game.
        helpTexts = new String[] {
                "【操作说明】\n方向键或2、4、6、8键：移动\n5键或确认键：对话、调查、确定\n右软键：菜单、返回\n左软键：辅助\n#键：寻踪觅影\n*键：奇门遁甲\n【菜单】\n左右键切换分页，确认键进入。系统页可以返回游戏、保存进度、读取进度、设置声音、返回标题。\n【战斗】\n角色的行动槽满后即可行动：攻击、技能、防御、物品、撤退。施展技能需要消耗灵力。\n【存档】\n共有三个进度，请及时保存。",
                "【关于游戏】\n仙侠角色扮演游戏。\n少年踏上旅途，结识同伴，斩妖除魔。\n祝您游戏愉快！",
                "相传上古之时，妖魔为祸人间，仙人以琴音封印群魔。\n千百年后，封印渐弱，各地妖气再起。\n山村少年自幼习武，一日村中突生变故，\n他背起行囊，踏上了斩妖除魔的旅途……"};
    }
}
