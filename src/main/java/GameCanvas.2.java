import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas for the game. It holds the screen layout, resource tables, role stats and settings,
 * and runs its own thread through Runnable. Most state is public and shared with other classes, so
 * renaming or changing a field's type touches every class that reads it.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public boolean started;
    public int cursor;
    public int cursorStep;
    public int hudSpacing;
    public int barOffsetX;
    public int barOffsetY;
    public int cursorY2;
    public int fieldG;
    public int cursor4;
    public int itemCount;
    public int gridCols;
    public int frameCount;
    public int lastKey2;
    public int iconHeight;
    public int coins;
    public int cameraX2;
    public int cameraY2;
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
    private Thread thread;     //游戏线程
    public static MidiPlayer midiPlayer;
    public static ResourceLoader loader;
    public static ResourceLoader resourceLoader;
    public ItemList battleField;
    public long lastFrameTick;
    public int maxSlots;
    public static int offsetX;
    public static int offsetX2;
    public static int baseWidth;
    public static int baseHeight;
    public static int displayWidth;
    public static int displayHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX2;
    public static int centerY;
    public static int scrollSpeed;
    public int selectedIndex;
    public int fieldX;
    public int menuOffset;
    public int[] itemCounts4;
    public int[][] mapLayout;
    public int[][][] armorOffsets;
    public static int loadProgress;
    public int targetIndex;
    public int scrollOffsetY;
    public int scrollOffsetX;
    public int animTick;
    public int tabIndex;
    public int pageIndex;
    public int[] baseAttack;
    public int[] baseDefense;
    public int[] baseSpeed;
    public int[] slotLevels;
    public int[] enemyHp;
    public int[] enemyMaxHp;
    public int activeCount;
    public int menuIndex;
    public int stepSize;
    public int hoverColumn;
    public int enemyIndex;
    public int targetColumn;
    public int targetRow;
    public boolean soundOn2;
    public boolean battleStarted;
    public boolean battleActive;
    public boolean canSave;
    public boolean canMove;
    public boolean[] actionFlags;
    public boolean canUpdate;
    public boolean allUnits;
    public boolean areaAttack;
    public boolean enraged;
    public boolean isTalking;
    public boolean isMenuOpen;
    public boolean musicMuted;
    public boolean isGameOver;
    public boolean inBattle;
    public boolean autoBattle;
    public static boolean isTitleScreen;
    public static boolean[] effectActive;
    public static boolean actionFlag;
    public static byte gameState;
    public byte[] teamOrder;
    public byte difficulty3;
    public byte modeFlag;
    public byte slotCapacity;
    public byte pageSize;
    public byte savedState;
    public byte currentRole;
    public static byte[] keyBuffer;
    public byte[] frameSequence;
    public byte[][] roleItems;
    public byte[][] roleSkills;
    public byte[] roleTalent;
    public byte[] itemUses;
    public String statusText;
    public String[] menuLabels;
    public String[] armRoleNames;
    public String[] credits;
    public String pendingText2;
    public boolean bought1;
    public boolean bought2;
    public boolean hintOn;
    public String inputText;
    public static final String[] helpTexts;
    public static String currentMusic;
    public Image background;
    public Image backgroundImage;
    public Image[] cachedImages;
    public static Image missionImage;
    public static Image biaoImage;
    public static Image adImage;
    public static Image backImage;
    public static Image backgroundImage3;
    public static Image panelImage;
    public static Image frameImage2;
    public static Image[] darkImages;
    public int spriteCount;
    public int focusIndex;
    public static short[][] sprTable;
    public static short[][] armTable;
    public static short[][] skillTable;
    public static byte sprCols;
    public static byte armCols;
    public static byte gridSize;
    public int stageIndex;
    public int maxTurns;
    public int turnLeftMax;
    public int turnLeft;
    public boolean isTimerStart;
    public boolean isDirty;
    public Image fontImage;
    public Image font2Image;
    public Image mmImage;
    public Image zhou1Image;
    public Image zhou2Image;
    public static int battleMode;
    public byte borderSize2;
    public static int[] frameBuffer;
    public static boolean busy;
    public boolean canRender;
    public static int animFrame1;
    public String errorText;
    public String currentMapName;
    public boolean hasSaveData;
    public static String[] itemNames;
    public static String[] armDescs;
    public static String[] sprNames;
    public static String[] sprDescs;
    public static String[] skillNames;
    public static String[] skillDescs;
    public boolean saveEnabled;
    public int[] slotCharges;
    public long[] slotTimestamps;
    public int flagBits;
    public int currentSlot;
    public int[][] cellGrid;
    public static byte[] armTypes;
    public static int[] itemCounts;
    public static int[] armAtk;
    public static byte[] armTiers;
    public static int[] itemPrices;
    public byte keySeed;
    public byte slotAttrB;
    public long[] roleNextExp;
    public long[] roleExp;
    public long[] rolePrevExp;
    public int[] roleHp;
    public static int[] unitMp;
    public static int[] maxMp;
    public int[] attackPower;
    public int[] defensePower;
    public int scriptLength;
    public int scriptPos2;
    public boolean isLocked;
    private static ItemList menuRoot;
    public Overlay dialog;
    private DeviceInfo deviceInfo;
    private String keyPartA;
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
    private static String[] stringTable;
    private static long key;
    private int checkState;
    private int checkCounter;
    private static int hideCount;
    /**
     * Compared in sendVerifyCode against a value derived from stringTable and key. When the two
     * differ, no send command is built.
     */
    private static long checkValue = -556274882;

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
        battleField = new ItemList(20);
        maxSlots = 2;
        selectedIndex = -1;
        fieldX = 0;
        menuOffset = 60;
        itemCounts4 = new int[50];

        // Each pair is shifted by offsetX and offsetX2 further down. The values written here are
        // relative to the layout origin, not absolute screen positions.
        mapLayout = new int[][]{{98, 42}, {92, 46}, {99, 45}};
        // One group of five x/y offsets per entry. There are three groups, the same count as
        // mapLayout rows.
        armorOffsets = new int[][][]{{{25, 10}, {-10, 36}, {36, 64}, {-10, 91}, {25, 124}},
                {{31, 0}, {-2, 26}, {41, 60}, {-2, 77}, {31, 116}},
                {{24, 7}, {-11, 27}, {35, 60}, {-11, 78}, {24, 114}}};

        targetIndex = -1;
        scrollOffsetY = -24;
        scrollOffsetX = 0;
        animTick = 0;
        pageIndex = 0;

        baseAttack = new int[3];
        baseDefense = new int[3];
        baseSpeed = new int[3];
        slotLevels = new int[3];

        enemyHp = new int[12];
        enemyMaxHp = new int[12];

        activeCount = -1;
        menuIndex = 0;
        stepSize = 1;
        hoverColumn = -1;
        enemyIndex = -1;
        targetColumn = -1;
        targetRow = -1;
        soundOn2 = false;
        battleStarted = true;
        battleActive = false;
        canSave = true;
        canMove = true;
        actionFlags = new boolean[3];
        canUpdate = true;
        allUnits = false;
        areaAttack = false;
        enraged = false;
        isTalking = false;
        isMenuOpen = false;
        isGameOver = false;
        inBattle = true;
        autoBattle = false;

        // Five slots. A value of -1 marks an empty slot.
        teamOrder = new byte[]{-1, -1, -1, -1, -1};
        difficulty3 = 0;
        modeFlag = 0;
        slotCapacity = 20;
        pageSize = 5;
        currentRole = 0;
        frameSequence = new byte[]{0, 1, 0, 2};
        // One row per role, with slotCapacity entries. slotCapacity must be assigned before this
        // line, or the rows are sized 0.
        roleItems = new byte[3][slotCapacity];
        roleSkills = new byte[3][20];

        roleTalent = new byte[3];
        itemUses = new byte[3];

        statusText = "";
        armRoleNames = new String[5];

        pendingText2 = "";
        bought1 = false;
        bought2 = false;
        hintOn = false;

        inputText = "";
        cachedImages = new Image[5];

        spriteCount = 0;
        focusIndex = 0;

        maxTurns = 86;

        turnLeftMax = 2;
        // The countdown starts full and is reset from turnLeftMax.
        turnLeft = turnLeftMax;
        isTimerStart = false;
        isDirty = false;
        borderSize2 = 2;

        errorText = null;
        currentMapName = new String(" ");
        saveEnabled = true;

        slotCharges = new int[3];
        slotTimestamps = new long[3];
        flagBits = 500;
        currentSlot = 0;

        cellGrid = new int[16][3];
        keySeed = 1;
        slotAttrB = 2;
        roleNextExp = new long[3];
        roleExp = new long[3];
        rolePrevExp = new long[3];
        roleHp = new int[3];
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
        offsetX = 32;
        offsetX2 = 56;
        baseWidth = 176;
        baseHeight = 208;

        // Runs once per construction. A second pass would shift the coordinates again.
        for (int i = 0; i < mapLayout.length; i++) {
            mapLayout[i][0] += offsetX;
            mapLayout[i][1] += offsetX2;
        }
        // Buffer for a quarter of the screen height. Example: 240 * (320 >> 2) = 19200 ints.
        frameBuffer = new int[screenWidth * (screenHeight >> 2)];

        // 读取设置记录，没有时写入默认值
        try {
            // Record 1 of SETUP holds the settings bytes. Index 0 is the music switch that the
            // other methods read. When the store is empty, a default record is written so that
            // later setRecord(1, ...) calls have a record to overwrite.
            RecordStore rs = RecordStore.openRecordStore("SETUP", true);
            if (rs.getNumRecords() > 0) {
                keyBuffer = rs.getRecord(1);
            } else {
                keyBuffer[1] = 1;
                keyBuffer[0] = 1;
                rs.addRecord(keyBuffer, 0, keyBuffer.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            Painter.logError(e);
        }

        scrollSpeed = 100;

        // The thread starts before loadAllData runs below. run() can therefore observe the state
        // before gameState is set to 100.
        thread = new Thread(this);
        thread.start();

        Object effectImage = null;
        long effectTime = 0L;
        Object effectTarget = null;
        lastFrameTick = (GameCanvas.nowMillis());

        // Text shown for a paid purchase. The overlay wraps it to the screen width minus 10.
        String s = "      购买此项，需支付信息费1元，需发送1条短信，1元/条（不含通信费），购买后请注意存档。";
        dialog = new Overlay(s, (screenWidth - 10), 4);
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
        if (checkValue != hashString(stringTable[19]) - key) {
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
     * keyBuffer[0] is on. When battleMode is -1, the "/ft.mid" track is used and rendering is
     * re-enabled.
     */
    public void resumeGame() {//恢复主界面运行
        gameState = savedState;
        if (battleMode != -1) {
            if (keyBuffer[0] != 0) {
                midiPlayer = new MidiPlayer(currentMusic, -1);
                midiPlayer.play();
            }
        } else {
            canRender = true;
            if (keyBuffer[0] != 0) {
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
        if (hideCount == 1) {
            hideCount++;
            return;
        }
        canUpdate = false;
        savedState = gameState;
        // Stops the player only when music is switched on. The player is assumed to exist whenever
        // keyBuffer[0] is not zero.
        if (keyBuffer[0] != 0) {
            midiPlayer.stop();
            midiPlayer.close();
            midiPlayer = null;
        }
        if (battleMode == -1) {
            canRender = false;
        }

        gameState = 105;
    }

    /**
     * Switches the music and stores the choice in keyBuffer[0] (1 is on, 0 is off). Any existing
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
            keyBuffer[0] = 1;
            midiPlayer.play();
        } else {
            keyBuffer[0] = 0;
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
        try {
            RecordStore rs = RecordStore.openRecordStore("SETUP", true);
            rs.setRecord(1, keyBuffer, 0, keyBuffer.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /*******************************************************
     * 载入所有图片资源以及数据文件
     **********************************************************/
    public void loadAllData() {
        loader = new ResourceLoader("/ma.pak");
        background = loader.getImage("/qq.png");
        DataInputStream in = null;
        ByteArrayInputStream bin = null;
        int tempNum = 0;
        try {
            bin = new ByteArrayInputStream(loader.getData("/arm.tbd"));
            in = new DataInputStream(bin);
            tempNum = in.readInt();
            System.out.println("armNum = " + tempNum);
            // The column count comes from armCols. Column 0 is read before the name, and columns 1
            // onward after it.
            armTable = new short[tempNum][armCols];
            itemNames = new String[tempNum];
            armDescs = new String[tempNum];
            itemCounts = new int[tempNum];
            armAtk = new int[tempNum];
            armTypes = new byte[tempNum];
            armTiers = new byte[tempNum];
            itemPrices = new int[tempNum];
            for (int g = 0; g < tempNum; g++) {
                armTable[g][0] = in.readShort();
                itemNames[g] = in.readUTF();
                for (int f = 1; f < armCols; f++) {
                    armTable[g][f] = in.readShort();
                }
                armDescs[g] = in.readUTF();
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
            bin = new ByteArrayInputStream(loader.getData("/spr.tbd"));
            in = new DataInputStream(bin);
            tempNum = in.readInt();
            sprTable = new short[tempNum][sprCols];
            sprNames = new String[tempNum];
            sprDescs = new String[tempNum];
            for (int g = 0; g < tempNum; g++) {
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
            bin = new ByteArrayInputStream(loader.getData("/skill.tbd"));
            in = new DataInputStream(bin);
            tempNum = in.readInt();
            // Skill rows use gridSize as their column count.
            skillTable = new short[tempNum][gridSize];
            skillNames = new String[tempNum];
            skillDescs = new String[tempNum];
            for (int g = 0; g < tempNum; g++) {
                skillTable[g][0] = in.readShort();
                skillNames[g] = in.readUTF();
                for (int f = 1; f < gridSize; f++) {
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

        animFrame1 = 0;
        gameState = 100;//流程指针，转入的下一个界面
    }

    /**
     * Loads the menu images and sets the title state to 110. Each image is fetched only while its
     * field is null, so calling this again reuses the loaded images. hasSaveData is true when any
     * of the three save slots exists.
     */
    public void loadSceneImages() {
        background = null;
        isTitleScreen = false;
        loader = new ResourceLoader("/ma.pak");
        if (backgroundImage == null) {
            backgroundImage = loader.getImage("/me.png");
        }
        if (fontImage == null) {
            fontImage = loader.getImage("/font.png");
        }
        if (font2Image == null) {
            font2Image = loader.getImage("/font2.png");
        }
        if (mmImage == null) {
            mmImage = loader.getImage("/mm.png");
        }
        if (zhou1Image == null) {
            zhou1Image = loader.getImage("/zhou1.png");
        }
        if (zhou2Image == null) {
            zhou2Image = loader.getImage("/zhou2.png");
        }
        if (adImage == null) {
            adImage = loader.getImage("/ad.png");
        }
        if (backImage == null) {
            backImage = loader.getImage("/back.png");
        }

        if (darkImages[0] == null) {
            darkImages[0] = GameCanvas.loadImage("/dark.png");
        }
        if (darkImages[1] == null) {
            darkImages[1] = GameCanvas.loadImage("/dark2.png");
        }
        if (backgroundImage3 == null) {
            backgroundImage3 = GameCanvas.loadImage("/pmbg.png");
        }
        if (frameImage2 == null) {
            frameImage2 = GameCanvas.loadImage("/menurect.png");
        }
        stageIndex = 0;
        if (this.hasSave(0) == false && this.hasSave(1) == false && this.hasSave(2) == false) {
            this.hasSaveData = false;
        } else {
            this.hasSaveData = true;
        }
        isMenuOpen = false;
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
        isMenuOpen = false;
        gameState = -1;
        backgroundImage = null;

        fontImage = null;
        font2Image = null;
        mmImage = null;
        zhou1Image = null;
        zhou2Image = null;

        if (panelImage == null) {
            panelImage = GameCanvas.loadImage("/pm.png");
        }

        if (biaoImage == null) {
            biaoImage = resourceLoader.getImage("/biao.png");
        }
        if (missionImage == null) {
            missionImage = resourceLoader.getImage("/mission.png");
        }

        System.gc();

        if (resume == true) {
            initGame(resume, stage);
        } else {
            menuRoot = new ItemList(90);
            animFrame1 = 0;
            setPhase(3);
            credits = GameCanvas.wrapText(helpTexts[2], screenWidth - menuOffset);
            fieldX = 0;
            isTalking = false;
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
                if (animFrame1 % 10 == 0) {
                    unitMp[i] -= maxMp[i] / 80;
                }
                if (unitMp[i] < 0) {
                    unitMp[i] = 0;
                    actionFlag = false;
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
    public void tickScript() {
        if (isLocked) {
            scriptPos2++;
            if (scriptPos2 >= this.scriptLength) {
                playScript(loader, "/notime.s");
                isLocked = false;
                scriptPos2 = 0;
            }

        }
    }
}
