import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 游戏主画布 */
public class GameCanvas extends FullCanvas implements Runnable {
    public boolean paused;
    public int actionCount;
    public int score;
    public int coins;
    public int actionFlag;
    public int bgOffsetY;
    public int counter;
    public int playerLevel;
    public int velocity;
    public int cursorY2;
    public int displayHeight;
    public int scrollWidth;
    public int scrollHeight;
    public Clock clock;
    public static ResourceLoader loader;//资源加载器
    public ItemList battleField;
    public static final Font font;
    public static int attackBonus;
    public static int lossRate;
    public static int ticksInStage;
    public static int centerX2;
    public static int screenWidth;
    public static int screenHeight;
    public static int clipHeight;
    public static int ticksInStage2;
    public static int frameInterval;
    public int cameraX2;
    public int fieldY;
    public static int fieldX;
    public static int activeUnitIndex;
    public int prevTab;
    public int tabIndex;
    public int frameCounter;
    public int unitIndex;
    public int actionCounter;
    public int actionLimit;
    public int bottomOffset;
    public int cooldown;
    public int selected;
    public int animFrame2;
    public boolean[] effectActive;
    public boolean needsRepaint;
    public boolean canUpdate;
    public boolean isMenuOpen;
    public boolean leavingCredits;
    public boolean isGameOver;//闯关失败或闯关成功
    public boolean defaultGameOver;
    public boolean inBattle;
    public boolean gameOver;
    public static boolean[] sharedFlags;
    public static boolean pendingRedraw;
    public static byte gameState;//当前控制状态
    public byte backgroundMode;
    public static byte[] keyBuffer;
    public String[] credits;
    public String[] mainMenuItems;
    public String[] dropLines;
    public boolean bought1;
    public Image uiImage;
    public Image backgroundImage;
    public static Image adImage;//光标
    public static Image backImage;
    public static Image backgroundImage3;
    public int cameraX;
    public int cameraY;
    public int stageIndex;
    public int cursorMax;
    public int cursorMin;
    public boolean isTimerOn;
    public boolean isDirty;
    public Image fontImage;
    public Image font2Image;
    public Image mmImage;
    public Image zhou1Image;
    public Image zhou2Image;
    public static byte levelId;
    public static ItemList bagList;
    public static ItemList unitList;/** 单位列表 */
    public static int savedCamX;
    public static int savedCamY;
    public static boolean keyFlag1;
    public static boolean downPressed;
    public static boolean busy;
    public boolean canRender;
    public int cursor2;
    public static int animTick;
    public static boolean paused2;
    public int[][] cellGrid;
    public int camDx;
    public int camDy;
    public int camStep;
    public static int loadState;
    public Menu confirmMenu2;
    private static String[] stringTable;
    private int chunkSize;
    private long bufferLimit;
    private static long keyOffset;
    private byte headerTag = 2;
    private int hashCounter;
    private int flags;
    private int decodeInt;
    private static int dataCursor;
    private static int checkToken10 = 1182017382;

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
                if (paused) {
                    Midlet.quit();
                    break;
                }
                // A key stored for later is handled on the game thread and then cleared. This
                // keeps handleKey out of the event thread.
                if (pendingRedraw) {
                    handleKey(ticksInStage);
                    pendingRedraw = false;
                }
                if (canUpdate) {
                    long loopStart = System.currentTimeMillis();
                    // States -1 to 99 run the full game simulation. States of 100 and above are
                    // splash or transition screens that only tick and repaint.
                    if (gameState >= -1 && gameState < 100) {
                        frameCounter++;
                        updateCounters();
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
                                // selected adds up elapsed milliseconds. With frameInterval 50 and
                                // cooldown 2000, exitScreen fires on the 40th frame. A cooldown of
                                // 0 or less never exits.
                                selected += frameInterval;
                                if (cooldown > 0 && selected >= cooldown) {
                                    exitScreen();
                                }
                                break;
                            case 11:
                                // Pans the camera one camStep per frame toward the target. camDx
                                // and camDy reach exactly 0 only if they are multiples of camStep,
                                // which state 18 needs before it is entered.
                                if (camDx > 0) {
                                    camDx -= camStep;
                                    cameraX -= camStep;
                                    savedCamX -= camStep;
                                }
                                if (camDx < 0) {
                                    camDx += camStep;
                                    cameraX += camStep;
                                    savedCamX += camStep;
                                }
                                if (camDy > 0) {
                                    camDy -= camStep;
                                    cameraY -= camStep;
                                    savedCamY -= camStep;
                                }
                                if (camDy < 0) {
                                    camDy += camStep;
                                    cameraY += camStep;
                                    savedCamY += camStep;
                                }
                                // Once the pan ends, input is unlocked (busy false), and the game
                                // sets load state 3 and switches to state 18.
                                if (camDx == 0 && camDy == 0) {
                                    busy = false;
                                    setLoadState(3);
                                    gameState = 18;
                                }
                                break;
                            case 18:
                                if (!bought1) {
                                    drainSpirit();
                                }
                                tickScript();
                                if (paused2) {
                                    // Post-increment: the scripted move runs actionLimit + 2
                                    // frames before it ends. Ending copies isGameOver to
                                    // defaultGameOver and clears the active unit to -1.
                                    if ((actionCounter++) > actionLimit) {
                                        defaultGameOver = isGameOver;
                                        paused2 = false;
                                        loadState = 3;
                                        activeUnitIndex = -1;
                                    } else if (activeUnitIndex == 0) {
                                        movePlayer(unitIndex);
                                    } else {
                                        // The unit is turned to unitIndex, then to its own speed
                                        // value, before the move check. restoreFacing(unitIndex)
                                        // runs afterward whether or not it moved.
                                        Unit unit = getUnit(activeUnitIndex);
                                        unit.setDirection(unitIndex);
                                        unit.setDirection(unit.speed);
                                        if (canAct(unit)) {
                                            unit.active = true;
                                            moveSelection(unit, unit.direction);
                                            unit.active = false;
                                        }
                                        unit.restoreFacing(unitIndex);
                                    }
                                } else {
                                    handleDirectionKeys();
                                }
                                // The index starts at 1, so entry 0 of bagList is skipped. Units
                                // of kind 5 or 6 are removed once their dead counter passes 10
                                // frame intervals. The loop then breaks, because removal shifts
                                // the list; the rest are handled next frame.
                                for (int i = 1; i < bagList.size(); i++) {
                                    Unit unit = (Unit) bagList.get(i);
                                    if (((unit.kind == 5) || (unit.kind == 6)) && unit.dead > frameInterval * 10) {
                                        removeUnit(unit.id);
                                        break;
                                    } else {
                                        // Timed units act only on even frames, so they move at
                                        // half the frame rate.
                                        if (unit.interval > 0 && frameCounter % 2 == 0) {
                                            byte byte0 = unit.direction;
                                            unit.setDirection(byte0);
                                            unit.setDirection(unit.speed);
                                            if (canAct(unit)) {
                                                unit.active = true;
                                                moveSelection(unit, unit.direction);
                                                if (loadState == 5 && levelId == 8) {
                                                    cursor2 = -1;
                                                    levelId = 18;
                                                }
                                                unit.active = false;
                                            }
                                            unit.restoreFacing(byte0);
                                            unit.timer += 1;
                                            unit.dead += 1;
                                            // After interval timed steps the timer restarts and
                                            // the unit faces its saved direction again.
                                            if (unit.timer > unit.interval) {
                                                unit.timer = 0;
                                                unit.setDirection(byte0);
                                            }
                                        }
                                        if (!unit.dead2) {
                                            if (unit.active) {
                                                if (!unit.dead2) {
                                                    moveUnit(unit, 30);
                                                }
                                                updateUnit(unit);
                                            }
                                        }
                                    }
                                }
                                // Each unitList entry from index 1 is reset to row k1*4 of
                                // cellGrid: x, y and direction. Unit 1 uses row 4 and unit 2 uses
                                // row 8. cellGrid must have at least 4*(unitList.size()-1)+1 rows.
                                int k1 = 1;
                                for (int l1 = 1; l1 < unitList.size(); l1++) {
                                    Unit unit = (Unit) unitList.get(l1);
                                    unit.posX = cellGrid[k1 * 4][0];
                                    unit.posY = cellGrid[k1 * 4][1];
                                    unit.direction = (byte) cellGrid[k1 * 4][2];
                                    unit.homeX = unit.posX;
                                    unit.homeY = unit.posY;
                                    k1++;
                                    updateUnit(unit);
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
                        for (int i = 0; i < battleField.size(); i++) {
                            if (((AnimatedSprite) battleField.get(i)).dead) {
                                battleField.remove(i);
                            } else {
                                ((AnimatedSprite) battleField.get(i)).update();
                            }
                        }
                        if (canRender && gameState != 16) {
                            updateBattle();
                        }
                        if (!canRender) {
                            repaintIfReady();
                        }
                        // The game-over countdown runs once per frame. The first menu appears at
                        // animFrame2 10 or 20, and exitPhase(29) runs when it reaches 0. It keeps
                        // decreasing below 0 if gameOver stays set.
                        if (gameOver) {
                            releaseMapLayers();
                            if (inBattle) {
                                busy = true;
                                if (dropLines != null) {
                                    if (animFrame2 == 20) {
                                        confirmMenu2 = createMenu(mainMenuItems);
                                    } else if (animFrame2 == 10) {
                                        confirmMenu2 = createMenu(dropLines);
                                    }
                                } else if (animFrame2 == 10) {
                                    confirmMenu2 = createMenu(mainMenuItems);
                                }
                            }
                            if (animFrame2 == 0) {
                                exitPhase(29);
                            }
                            animFrame2--;
                        }
                    } else {
                        switch (gameState) {
                            case 100:
                                animTick++;
                                // At tick 13 the UI image is loaded once, guarded by
                                // backgroundMode. From tick 18 the game moves to state 118.
                                if (animTick >= 13 && backgroundMode == 0) {
                                    uiImage = loader.loadImage("/ui.png");
                                    backgroundMode = 1;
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
        graphics.drawString(text, x, y, Painter.anchor);
    }
    /**绘制开场动画*/
    public void drawIntro(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // 标题长、宽、x、y坐标
        int titleImgH = 7;// 每段帧数
        int titleImgX = (screenWidth - fontImage.getWidth()) >> 1;// 居中
        int titleImgY = 35;
        int animIndex = 23;// 标题帧宽
        int imgHeight = 142;// 标题高度
        // mm长宽、x、y坐标
        int mmImgX = (screenWidth - mmImage.getWidth()) / 2;// 居中
        int mmImgY = 260;
        // 延迟帧数、帧图
        int delayCount = 5;
        int frameDelay = 15;
        // 文字图X轴，Y轴绘制边距
        int text2MarginX = screenWidth - font2Image.getWidth() >> 1;
        int text2MarginY = 20;
        // 标题左滑入
        if (stageIndex < 8 * titleImgH) {
            // Segment index and the frame within it. For example, stageIndex 17 gives segment 2 at
            // frame 3, so 2 title columns 23 wide are drawn fully and the next column fades in at
            // alpha 255*3/7 = 109.
            int indexLength = stageIndex / titleImgH;// 绘制第几个
            int segFrame = stageIndex % titleImgH;// 分段多少帧
            if (indexLength > 0) {
                Painter.drawFrame(g, fontImage, animIndex * (8 - indexLength),
                        0, animIndex * indexLength, imgHeight, 0, titleImgX
                        + animIndex * (8 - indexLength), titleImgY);
            }
            Painter.drawFrameAlpha(g, fontImage,
                    animIndex * (8 - indexLength - 1), 0, 18, 142, 0,
                    titleImgX + animIndex * (8 - indexLength - 1), titleImgY,
                    255 * segFrame / titleImgH);
        }
        // 延迟停留
        else if (stageIndex < 8 * titleImgH + delayCount + frameDelay) {
            g.drawImage(fontImage, titleImgX, titleImgY, 0);
            if (stageIndex >= 8 * titleImgH + delayCount) {
                // Alpha drops linearly from 255 to 0 over frameDelay frames. It is placed in the
                // top byte of a white ARGB colour.
                int alpha = 255 - 255 * (stageIndex - (8 * titleImgH + delayCount))
                        / frameDelay;
                int color = alpha << 24;
                color |= 0x00ffffff;
                Painter.drawImage(g, font2Image, text2MarginX, text2MarginY,
                        0, color);
            }
        }
        // 确定最终位置
        else {
            g.drawImage(fontImage, titleImgX, titleImgY, 0);
            g.drawImage(font2Image, text2MarginX, text2MarginY, 0);
            if (stageIndex > 8 * titleImgH + delayCount + frameDelay + 5) {
                // The half-width the scroll is hidden by. It is 0 when cursorMin is 0 (fully open)
                // and half the image width when cursorMin equals cursorMax. cursorMax must not be
                // 0.
                int offset = mmImage.getWidth() / 2 * cursorMin / cursorMax;
                // 卷轴展开与收起
                if (isTimerOn && isDirty) {
                    cursorMin++;
                    if (cursorMin > cursorMax) {
                        cursorMin = cursorMax;
                        isTimerOn = false;
                    }
                } else {
                    cursorMin--;
                    if (cursorMin < 0) {
                        cursorMin = 0;
                        isTimerOn = true;
                        isDirty = false;
                        busy = false;
                    }
                }
                // 设置剪切区域
                int temp = mmImgX - zhou1Image.getWidth() + offset
                        + zhou1Image.getWidth();
                // The clip shows one sixth of mmImage, one of its 6 stacked panels. The panel is
                // chosen by shifting the image up by prevTab while closing and by tabIndex while
                // opening.
                g.setClip(temp, mmImgY, mmImgX + mmImage.getWidth()
                        - (offset + temp), mmImage.getHeight() / 6);// 6图层
                if (isTimerOn && isDirty) {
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
                Painter.drawFrame(g, zhou1Image, 0, 0, zhou1Image.getWidth(),
                        zhou1Image.getHeight(), 2, mmImgX + mmImage.getWidth()
                                - offset, mmImgY - 6);
                // 两侧装饰左右摆动
                g.drawImage(zhou2Image, mmImgX - zhou1Image.getWidth()
                                - zhou2Image.getWidth() - 2 - stageIndex / 2 % 3,
                        mmImgY + 2, Graphics.LEFT | Graphics.TOP);
                Painter.drawFrame(g, zhou2Image, 0, 0, zhou2Image.getWidth(),
                        zhou2Image.getHeight(), 2, mmImgX + mmImage.getWidth()
                                + zhou1Image.getWidth() + 2 + stageIndex / 2 % 3,
                        mmImgY + 2);

            }
        }
        stageIndex++;
    }
    /**绘制感谢名单*/
    public void drawCredits(Graphics g) {
        int titleH = 25;
        int borderLeft = 28;
        int canvasTop = 30;
        int bakImgH = 63;
        // 绘制底图
        drawFrameStatic(g, backgroundImage3, 0, 0, screenWidth, screenHeight);
        int offset = 3;
        // 滚动名单
        if (!isMenuOpen) {
            if (!leavingCredits) {
                // Total list height is lines × (font height + 4). cameraX2 is the vertical scroll
                // offset and is 0 or negative.
                if (credits.length * (font.getHeight() + 4) + cameraX2 >= screenHeight
                        - bakImgH) {
                    cameraX2 -= offset;
                } else {
                    isMenuOpen = true;
                }
            }
        } else {// 手动控制滚动
            if (keyFlag1) {
                if (cameraX2 < 0) {
                    cameraX2 += offset;
                }
            } else {
                if (downPressed) {
                    if (credits.length * (font.getHeight() + 4) + cameraX2 >= screenHeight
                            - bakImgH) {
                        cameraX2 -= offset;
                    }
                }
            }
        }
        g.setColor(0x000000);
        // 名单居左
        g.setClip(0, canvasTop, screenWidth, screenHeight - bakImgH);
        for (int i = 0; i < credits.length; i++) {
            // Lines start 30 pixels down, the same as canvasTop, so the first line sits at the top
            // of the clip when cameraX2 is 0.
            int credits_y = i * (font.getHeight() + 4) + 30;
            g.drawString(credits[i], borderLeft, credits_y + cameraX2,
                    Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, screenWidth, screenHeight);// 还原
        g.drawImage(backImage, screenWidth - backImage.getWidth() - 10,
                screenHeight - titleH, Graphics.LEFT | Graphics.TOP);
        if (isMenuOpen) {
            // 上方还有内容时的提示
            if (cameraX2 < 0) {
                Painter.drawFrame(g, adImage, 0, 0, adImage.getWidth(),
                        adImage.getHeight(), 1, (screenWidth - adImage.getWidth()) / 2,
                        10);
            }
            // 下方还有内容时的提示
            if (credits.length * (font.getHeight() + 4) + cameraX2 >= screenHeight
                    - bakImgH) {
                g.drawImage(adImage, (screenWidth - adImage.getWidth()) / 2,
                        screenHeight - 20, Graphics.LEFT | Graphics.TOP);
            }
        }

    }
    private void handleKeyPressed(int keyCode) {
        // Key 50 ('2') or game code 1 sets the up flag, and key 56 ('8') or 2 sets the down flag.
        // The flags are not cleared here.
        if(keyCode == 50 || keyCode == 1){
            keyFlag1 = true;
        }else if(keyCode == 56 || keyCode == 2){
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
        // Returns without changing keyBuffer unless the check value matches.
        if (checkToken10 != hashString(stringTable[10]) - keyOffset) {
            return;// 校验不通过则不处理
        }
        // Key 6 sets keyBuffer[0] to 1 and key 7 to 0. Other keys keep the old value, but settings
        // are still saved and images reloaded.
        if(keyCode == 6){
            keyBuffer[0] = 1;
        }else if(keyCode == 7){
            keyBuffer[0] = 0;
        }
        saveSetup();
        loadSceneImages();
    }
    private void handleKeyReleased(int keyCode) {
        if(keyCode == 50 || keyCode == 1){
            keyFlag1 = true;
        }else if(keyCode == 56 || keyCode == 2){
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
        int str_pos = 0, str_w = 0, str_line_n = 0;
        // 当前折行处
        int lineEnd = 0;
        ItemList strWStr_vector = new ItemList(90);
        for (int i = 0; i < text.length(); i++) {
            str_w += font.charWidth(text.charAt(i));
            // The width counter restarts at 0 at each break. The character at the break is counted
            // again on the next line, so lines can come out slightly narrower than textW.
            if ((str_w >= textW) || (text.charAt(i) == '\n')) {
                lineEnd = i;
                strWStr_vector.add(new String(text.substring(str_pos, lineEnd)));
                str_pos = i;
                // 换行
                str_line_n++;
                str_w = 0; // 清零
            }
        }
        // Adds the tail after the last break and skips its leading newline. With no break at all,
        // lineEnd is 0 and the whole text becomes one line.
        if (lineEnd < text.length()) {
            if (text.charAt(lineEnd) == '\n') {
                lineEnd++;
            }
            strWStr_vector.add(new String(text.substring(lineEnd, text.length())));
        }
        String[] strWStr = new String[strWStr_vector.size()];
        for (int i = 0; i < strWStr_vector.size(); i++) {
            strWStr[i] = (String) strWStr_vector.get(i);
            if ((i != strWStr_vector.size() - 1)
                    && strWStr[i].length() > 0
                    && (strWStr[i].charAt(0) == '\n')) {
                strWStr[i] = strWStr[i].substring(1, strWStr[i].length());
            }
        }
        return strWStr;
    }
}
