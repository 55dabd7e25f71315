import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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
   public int cameraX;
   public int cameraY;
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
   public static final Font gameFont;
   public long lastFrameTime;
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
   public static int ticksInStage;
   public static int displayWidth;
   public static int displayHeight;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX2;
   public static int centerY;
   public static int expCap;
   public static int cellStyle;
   public static int gridStyle;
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
   public int[] itemCounts;
   public int[][] mapLayout;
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
   public int lastKey;
   public int scrollOffset;
   public int flashFrame;
   public int actionMode;
   public int shopLevel;
   public int enemyTier;
   public int dialogChoice;
   public int battleState;
   public int groupNumber;
   public int enemyAttack;
   public int frontRowIndex;
   public int activeUnit;
   public int rowState;
   public int escapeChance;
   public int rowCount;
   public int bonusValue;
   public int maxEncounters;
   public int encounterCount;
   public int bonusThreshold;
   public int bonusCounter;
   public int fixedReward;
   public int playTime;
   public int playTimeMinutes;
   public int prevTab;
   public int tabIndex;
   public int frameCounter;
   public int shakeOffset;
   public int bottomOffset;
   public int cooldown;
   public int selected;
   public int lineIndex;
   public int pageIndex;
   public int pageCount;
   public int textSpeed;
   public int[] baseAttack;
   public int[] baseDefense;
   public int[] baseSpeed;
   public int[] slotLevels;
   public int[] baseHp;
   public int[] baseMp;
   public int focusTarget;
   public int mode;
   public int loadTotal;
   public int effectFrame;
   public int selectedSkill;
   public int animFlags;
   public int pendingHits;
   public int cursorX;
   public int cursorY;
   public int cursorDX;
   public int cursorDY;
   public int cursorBaseX;
   public int cursorBaseY;
   public int mapX;
   public int mapY;
   public int mapZ;
   public int activeCount;
   public int hoverColumn;
   public int selectedUnit;
   public int enemyIndex;
   public int[] enemyTemplates;
   public int[] enemyLevels;
   public int[] columnOffsets;
   public int[] enemyGauge;
   public boolean soundOn;
   public boolean attackSuccess;
   public boolean battleStarted;
   public boolean battleActive;
   public boolean canSave;
   public boolean canMove;
   public boolean[] actionFlags;
   public boolean textDone;
   public boolean needsRepaint;
   public boolean allUnits;
   public boolean areaAttack;
   public boolean enraged;
   public boolean isTalking;
   public boolean dialogOpen;
   public boolean dimScreen;
   public boolean canUpdate;
   public boolean hasDialog;
   public boolean fullScreen;
   public boolean menuVisible;
   public boolean loading;
   public boolean showHud;
   public boolean[] canAct;
   public boolean keyLocked;
   public boolean selectionMade;
   public boolean confirmPending;
   public static boolean paused;
   public static boolean quitRequested;
   public static boolean[] storyFlags;
   public static boolean[] unlockedItems;
   public static boolean menuOpen;
   public static boolean actionFlag;
   public static boolean showSkillNames;
   public static boolean checkpointActive;
   public static boolean isTimerOn;
   public static boolean isDirty;
   public static boolean toggleFlag;
   public static boolean cutsceneMode;
   /**
    * Stored as a byte, so any state value must fit in -128..127.
    */
   public static byte gameState;
   public byte[] flagBuffer;
   public byte subState;
   public byte headerTag;
   public byte dialogState;
   public byte menuState;
   public byte battlePhase;
   public byte facing;
   public byte moveStep;
   public byte talkState;
   public byte shopState;
   public byte effectType;
   public static int lastKind;
   public static byte volume;
   public static byte[] keyBuffer;
   public byte[] frameSequence;
   public byte[][] itemTable;
   public byte[][] priceTable;
   public byte[] roleTalent;
   public byte[] itemUses;
   public String playerName;
   public String commandText;
   public String battleMsg;
   public String pendingText;
   public String message;
   public String caption;
   public String titleText;
   public String[] armRoleNames;
   public String[] dialogLines;
   public String[] credits;
   public String hintText;
   public String[] mainMenuItems;
   public String[] pauseMenuItems;
   public static String[] dropLines;
   public static int roleCount;
   public static int[] flagValues;
   public static String[] helpLines;
   public static String[] tutorialPages;
   public int menuChoice;
   public int menuTop;
   public byte inputMode;
   public boolean inputActive;
   public boolean nameEntered;
   public boolean saveExists;
   public static final String[] helpLabels;
   public static final String[] buyMenuLabels;
   public static final String[] optionLabels;
   public static final String[] armorSetLabels;
   public static final String[] battleExpHints;
   public static final String[] itemDescriptions;
   public static boolean freeItems;
   public String inputText;
   public static final String[] helpTexts;
   public static final String[] questTexts;
   public static final String[] questRewardTexts;
   public static final String[] groupNames;
   public static final String[] saveMenuLabels;
   public static final String[] systemMenuLabels;
   public static final String[] combatMenuLabels;
   public static final String[] skillNames;
   public static final String[] onOffLabels;
   public static final String[] armorSetDescriptions;
   public static String[] helpPages;
   public static String[] archiveLabels;
   public static final String[] restLabels;
   public static final String[] equipShopLabels;
   public static final String[] itemShopLabels;
   public static final String[] buyMenuOptions;
   public static final String[] sellMenuLabels;
   public static final String[] machineLabels;
   public static final String[] machineUseLabels;
   public static final String[] confirmLabels;
   public static final String[] exitLabels;
   public static final String[] resultLabels;
   public static final String[] statusLabels;
   public static String recordName;
   public Image gmIcon;
   public Image frameImage;
   public Image gmkIcon;
   public Image backgroundImage;
   public Image titleImage;
   public Image cursorImage;
   public Image panelImage;
   public Image arrowImage;
   public Image[] cachedImages;
   public static Image fontImage;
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
   public static Image logoImage;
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
   public static Image[][] animFrames;
   public static Image[] iconImages;
   public static Image[] faceImages;
   public static byte loadedSet;
   public int loadProgress;
   public static Image[] digitImages;
   public static int[] spriteX;
   public static int[] spriteY;
   public static int[] spriteWidth;
   public static int[] spriteHeight;
   public int shakeX;
   public int shakeY;
   public int shakeTime;
   public static byte mapId;
   /**
    * Map grids are short values, so each stored cell must fit in -32768..32767. Width, height and
    * layer count are bytes, which caps each of them at 127.
    */
   public static short[][] mapTiles;
   public static short[][] mapObjects;
   public static short[][] mapEvents;
   public static byte mapWidth;
   public static byte mapHeight;
   public static byte mapLayers;
   public int playerX;
   public int playerY;
   public int playerDir;
   public int stepCount;
   public int viewX;
   public int viewY;
   public int walkFrame;
   public static boolean inBattle;
   public boolean inTown;
   public static boolean encounterEnabled;
   public static boolean eventRunning;
   public static boolean mapLoaded;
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
   public Image menuBackground;
   public Image statusBackground;
   public Image shopBackground;
   public Image battleBackground;
   public Image dialogBackground;
   public static byte soundId;
   public static int soundLoop;
   public byte soundState;
   public static int vibrateTime;
   public byte[] soundData;
   public Image loadingImage;
   public int loadStep;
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
   private static boolean bufferReady;
   private static boolean bufferDirty;
   private static Image offscreenImage;
   private static Graphics offscreenGraphics;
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
   public static Entity player;
   public static ItemList inventory;
   public static ItemList storage;
   public static Entity[] party;
   public static Entity[] enemies;
   public static int partySize;
   public static int enemyTotal;
   public String nameInput;
   public String[] nameChars;
   public int[] nameIndex;
   public static boolean soundEnabled;
   public static boolean vibrationEnabled;
   public static boolean autoBattle;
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
   public static int[] enemyHp;
   public static int[] enemyExp;
   /**
    * Per-item data is spread across parallel arrays. The same index must mean the same item in
    * each of them, so any resize or reorder has to be applied to all of them together.
    */
   public static byte[] itemTypes;
   public static int[] itemPrices;
   public static int[] itemEffects;
   public byte buyCount;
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
   public Menu mainMenu;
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
   public Menu battleMenu;
   public Menu targetMenu;
   public Menu questMenu;
   public Menu helpMenu;
   public Menu restMenu;
   public Menu machineMenu;
   public Menu confirmMenu;
   public Menu exitMenu;
   public Menu partyMenu;
   public Menu armorMenu;
   public Menu weaponMenu;
   public Menu useMenu;
   public Menu resultMenu;
   public Dialog dialog;
   private Tags tags;
   private String headerText;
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
   private String errorText;
   private static String[] stringTable;
   private static byte[] data;
   /**
    * This read position starts at 0 for each instance, but the data array it indexes is static and
    * shared. Two canvases reading at the same time keep separate offsets over the same bytes.
    */
   private int dataOffset = 0;
   private int stateId;
   private long startTime;
   private static long lastTime;
   private static MIDlet midlet;
   private Image bootImage;
   /**
    * The boot step starts at 2, not 0. Code that counts boot steps from zero will not see this
    * initial value.
    */
   private byte bootStage = 2;
   /**
    * The key table has exactly 256 entries, so every index must be in 0..255. Anything outside
    * that range, including the negative codes a FullCanvas reports for soft keys, throws
    * ArrayIndexOutOfBoundsException unless it is mapped into range first. The field is final, so
    * the array object is never replaced; only its contents change.
    */
   private final byte[] keyStates = new byte[256];
   private int bootX;
   private int bootY;
   private int bootWidth;
   private int bootHeight;
   private int bootColor;
   private int bootStep;
   private int bootTimer;
   private long bootStartTime;
   private int readPos;
   private byte[] readBuffer;
   private int[] rgbBuffer;
   private static int checksum;
   private static byte[] resourceData;
   /**
    * These are private, static and not final, so their values can be reassigned while the program
    * runs. Int literals assigned to the long fields are widened with their sign kept.
    */
   private static int checkInt0 = -1353543019;
   private static long checkLong1 = 1511576509;
   private static int checkInt2 = 19526;
   private static long checkLong3 = -353283240;
   private static int checkInt4 = -72193853;
   private static long checkLong5 = 791009589;
   private static int checkInt6 = 3172580;
   private static long checkLong7 = 3172254;
   private static int checkInt8 = -563159570;
   private static long checkLong9 = 19548;
   private static int checkInt10 = 1182017382;
   private static long checkLong11 = -188478153;
   private static int checkInt12 = 1788025160;
   private static long checkLong13 = 1323104988;
   private static int checkInt14 = 3172142;
   private static long checkLong15 = -126577053;
   private static int checkInt16 = 456141970;
   private static long checkLong17 = -270746416;
   private static int checkInt18 = -910664584;
   private static long checkLong19 = -556274882;
}
