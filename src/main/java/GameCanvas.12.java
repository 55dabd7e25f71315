import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws every game screen. paint picks what to draw from the static state
 * ID, through three switches run in order, so a state can add layers in more than one of them.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public boolean active;
    public int timer;
    public int cursorX;
    public int cursorY;
    public int selection;
    public int scroll;
    public int pageIndex;
    public int pageCount;
    public int itemIndex;
    public int itemCount;
    public int step;
    public int score;
    public int delay;
    public int round;

    /** 天气粒子等特效列表 */
    public ItemList effects;
    public static final Font FONT;

    // 半透明遮罩区域
    public static int shadeX;
    public static int shadeY;
    public static int shadeWidth;
    public static int shadeHeight;

    public static int canvasHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int frameDelay;
    public static int shadeColor;
    public static int scrollSpeed;
    public static int[] intTable;

    /** 对话逐字显示的字符数 */
    public int charCount;
    /** 帧计数器 */
    public int frameCount;
    public int arrowOffset;
    public int scrollLimit;
    public int scrollPos;
    public int lineIndex;
    public int turnPhase;
    public int loadTotal;
    public boolean ready;
    public boolean dialogDone;
    public boolean blankBackground;
    public boolean showInfoMenu;
    public static boolean[] flags;

    /** 游戏当前状态ID */
    public static byte state;
    /** 对话逐字显示的阶段 */
    public byte textPhase;
    public byte splashStyle;
    public String titleText;
    public String speakerName;
    public static String[] messages;
    public static String[] dialogLines;
    public Image markerImage;
    public Image splashImage;
    public static Image barCapImage;
    public static Image portraitImage;
    public static Image arrowImage;
    public static Image frameImage;

    // 地图物件
    public int objectCount;
    public static Image[] objectImages;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectTransform;
    public static int[] objectDirection;
    public int objectOffsetX;
    public int objectOffsetY;

    public static byte previousState;
    public static int mapIndex;

    // 图块地图
    public Image tileImage;
    public int mapColumns;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public byte[][] tiles;

    public static boolean darkBackground;
    public static Unit player;
    public static ItemList party;
    public static int cameraX;
    public static int cameraY;
    public boolean menuFocused;
    public static int bobCounter;
    public static Random random;
    public static int themeColor;
    public static int moneyColor;
    public int money;

    // 天气粒子
    public int weatherType;
    public int particleCount;
    public Image[] particleImages;

    // 闪屏效果
    public int flashDuration;
    public int flashTick;
    public boolean flashing;

    // 限时计时
    public int timeLimit;
    public int timeElapsed;
    public boolean timerShown;

    public int currentLevel;
    public int targetLevel;

    // 资源加载队列与进度
    private static ItemList loadQueue;
    private static int loadIndex;

    public Menu mainMenu;
    public Menu optionMenu;
    public Menu shopMenu;
    public Menu shopDetailMenu;
    public Menu confirmMenu;
    public Menu popupMenu;
    public Menu baseMenu;
    public Menu messageMenu;
    public Menu settingsMenu;
    public Menu helpMenu;
    public Menu sceneMenu;
    public Menu itemMenu;
    public Menu targetMenu;
    public Menu eventMenu;
    public Menu statusMenu;
    public Menu subMenu;
    public Menu recordMenu;
    public Menu infoMenu;
    public Menu listMenu;
    public Menu storyMenu;
    public Menu tickerMenu;
    public Menu extraMenu;
    public Overlay overlay;
    private static String[] encodedStrings;
    private int decodedCount = 0;
    private Image introLogo;
    private long introTime;
    private static int introStage;
    private static byte[] introText;

    public void paint(Graphics graphics) {
        // 启动画面：每帧解码一条字符串
        if (introStage < 1) {
            // The intro converts at most one of the 20 entries per frame. encodedStrings must hold
            // at least 20 elements before the first paint.
            if (decodedCount < 20) {
                encodedStrings[decodedCount] = decodeString(encodedStrings[decodedCount]);
                decodedCount++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
            graphics.setColor(16777215);
            if (introLogo != null) {
                graphics.drawImage(introLogo, ((Canvas) this).getWidth() / 2, ((Canvas) this).getHeight() / 2, 3);
            }
            // introText is turned into a String with the platform's default charset on every intro
            // frame.
            DrawEffect(graphics, new String(introText), 2, 2);
            return;
        }
        // Past the intro, FONT is set once here, and every stringWidth and getHeight layout below
        // assumes it.
        graphics.setFont(FONT);
        // First pass: map, world and scene layers. The second and third switches draw menus and
        // overlays on top of it.
        switch (state) {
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
                if (weatherType > 0 && frameCount % 8 == 0 && state != 9 && mapIndex != -1) {
                    int startX = 0;
                    int startY = 0;
                    if (weatherType == 1) {
                        ParticleGroup group = new ParticleGroup(particleImages, particleCount, 0);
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
                        effects.add(group);
                    } else if (weatherType == 2) {
                        ParticleGroup group = new ParticleGroup(particleImages, particleCount, 0);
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
                        effects.add(group);
                    }
                }
                // Reads as (state is not 22, 21, 10 or 9) or a map is loaded. Menu states with no
                // map skip the world and drop to the scene-layer path below.
                if (state != 22 && state != 21 && state != 10 && state != 9 || mapIndex != -1) {
                    try {
                        // A zero tile size would make the foreground tile loop below divide by
                        // zero, so the world is drawn only when both tile sizes are set.
                        if (tileWidth != 0 && tileHeight != 0 && state != 16) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            drawBackground(graphics);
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
                                    DrawUtil.drawRegion(graphics, objectImages[index], 0, 0, objectImages[index].getWidth(), objectImages[index].getHeight(), objectTransform[index], x,
                                            y);
                                }
                            }
                            int index = 0;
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
                            int[] depths = new int[party.size()];
                            int[] order = new int[party.size()];
                            for (int i = 0; i < depths.length; i++) {
                                depths[i] = ((Unit) party.get(i)).baseY + ((Unit) party.get(i)).height;
                                order[i] = i;
                            }
                            for (int i = 0; i < party.size() - 1; i++) {
                                int minDepth = depths[i];
                                int minOrder = order[i];
                                int minPos = i;
                                for (int j = i + 1; j < party.size(); j++) {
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
                                Unit unit = (Unit) party.get(order[i]);
                                if (!unit.alive) {
                                    Object released = null;
                                } else {
                                    // Only units that are alive and on screen are drawn, and
                                    // animFrame moves only when a unit is drawn. Kind 0 animates
                                    // only in turn phase 2, while kinds 1 and 2 always animate.
                                    if (isOnScreen(unit)) {
                                        unit.draw(graphics, cameraX, cameraY);
                                        if (unit.kind == 0 && turnPhase == 2 || unit.kind == 1 || unit.kind == 2) {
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
                                for (int col = (Math.abs(cameraX) + player.mapX - 35) / tileWidth; col
                                        < (Math.abs(cameraX) + player.mapX + player.width + 35) / tileWidth + 1; col++) {
                                    for (int row = (Math.abs(cameraY) + player.mapY - 35) / tileHeight; row
                                            < (Math.abs(cameraY) + player.mapY + player.height + 35) / tileHeight + 1; row++) {
                                        if (col >= 0 && col < mapColumns && row >= 0 && row < mapRows && hasTile(col, row)) {
                                            // Stored tile values are 1-based, so 1 is subtracted
                                            // to get the frame index (hasTile is expected to
                                            // filter out empty cells).
                                            DrawUtil.drawTile(graphics, tileImage, tiles[col][row] - 1, tileWidth, tileHeight, 0, col * tileWidth + cameraX, row * tileHeight + cameraY);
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
                        for (int i = 0; i < effects.size(); i++) {
                            ((ParticleGroup) effects.get(i)).draw(graphics);
                        }
                    } catch (Exception e) {}
                    if (statusMenu != null) {
                        statusMenu.draw(graphics);
                    }
                    if (titleText != null) {
                        drawBorderedString(graphics, titleText, screenWidth - FONT.stringWidth(titleText) - 3, 2, 0, 16776960);
                    }
                    if (flags[0] && state != 11 && markerImage != null) {
                        // The marker bobs 0..4 px over a 5-step cycle of bobCounter.
                        drawImageAt(graphics, markerImage, player.mapX + 3, player.mapY - 13 + bobCounter % 5);
                    }
                    if (timerShown) {
                        // The remaining time is stored in tenths, so it is divided by 10. For
                        // example, 1234 - 34 = 1200 shows as 120.
                        String text = new StringBuffer().append("\u5269\u4f59\u65f6\u95f4\uff1a").append((timeLimit - timeElapsed) / 10)
                                .toString();
                        graphics.setColor(themeColor);
                        graphics.drawString(text, screenWidth - FONT.stringWidth(text) - 5, screenHeight - FONT.getHeight() - 3, 20);
                    }
                    drawHud(graphics);
                    if (state == 7) {
                        drawGuide(graphics);
                    }
                    break;
                }
                drawBackground(graphics);
                drawSceneLayer(graphics);
                if (sceneMenu != null && state != 9) {
                    menuFocused = false;
                    sceneMenu.draw(graphics);
                }
                if (statusMenu != null) {
                    statusMenu.draw(graphics);
                }
                break;
            case 105:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, canvasHeight);
                    String[] lines = wrapText("\u6e38\u620f\u6682\u505c\n\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n",
                            screenWidth);
                    for (int i = 0; i < lines.length; i++) {
                        // Lines are 22 px apart and the block is centred vertically. For example,
                        // 5 lines on a 208 px canvas start at y = (208 - 110) / 2 = 49.
                        drawBorderedString(graphics, lines[i], (screenWidth - FONT.stringWidth(lines[i])) / 2, (canvasHeight - lines.length * 22) / 2 + i * 22,
                                16776960, 0);
                    }
                    break;
                }
            case 118:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, canvasHeight);
                    graphics.setColor(16777215);
                    String prompt = "\u5f00\u542f\u97f3\u4e50\uff1f";
                    graphics.drawString(prompt, (screenWidth - FONT.stringWidth(prompt)) / 2, screenHeight / 2 - 20, 20);
                    graphics.drawString("\u662f", 3, screenHeight - FONT.getHeight() - 3, 20);
                    graphics.drawString("\u5426", screenWidth - FONT.stringWidth("\u5426") - 3, screenHeight - FONT.getHeight() - 3, 20);
                    break;
                }
            default:
                break;
        }
        switch (state) {
            case 8:
            case 9:
                drawDialog(graphics);
                break;
            case 22:
                // The backdrop and status panel are drawn here and again by case 21 below if
                // statusMenu is set, so state 22 draws them twice.
                drawMenuBackdrop(graphics);
                drawStatusPanel(graphics);
                // 继续执行下面的分支
            case 10:
            case 12:
            case 21:
                if (statusMenu != null) {
                    drawMenuBackdrop(graphics);
                    drawStatusPanel(graphics);
                    statusMenu.draw(graphics);
                }
                if (popupMenu != null) {
                    DrawUtil.drawShade(graphics, shadeColor, shadeX, shadeY, shadeWidth, shadeHeight);
                    popupMenu.draw(graphics);
                }
                if (subMenu != null) {
                    drawMenuBackdrop(graphics);
                    drawSubPanel(graphics);
                    subMenu.draw(graphics);
                }
                if (messageMenu != null) {
                    if (blankBackground) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    if (messages.length > 0) {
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
                if (state == 15 || state == 23 || state == 13 || previousState == 15 && (state == 22 || state == 21)) {
                    if (darkBackground) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    } else {
                        drawBackground(graphics);
                    }
                    drawSceneLayer(graphics);
                    if (showInfoMenu && infoMenu != null) {
                        infoMenu.draw(graphics);
                    }
                    if (sceneMenu != null) {
                        menuFocused = false;
                        sceneMenu.draw(graphics);
                    }
                    if (subMenu != null) {
                        subMenu.draw(graphics);
                    }
                    if (messageMenu != null) {
                        messageMenu.draw(graphics);
                        // messageMenu scrolls by scrollSpeed on each frame it is painted, and
                        // endScroll runs once scrollPos reaches scrollLimit, so the scroll speed
                        // depends on the frame rate.
                        scrollPos += scrollSpeed;
                        if (scrollPos >= scrollLimit) {
                            endScroll();
                        }
                    }
                    if (eventMenu != null) {
                        eventMenu.draw(graphics);
                    }
                }
                if (state == 116) {
                    graphics.setColor(0);
                    graphics.fillRect(0, screenHeight - 32, screenWidth, 32);
                    overlay.update();
                    overlay.draw(graphics, 5, screenHeight - FONT.getHeight() - 5, 0, 16776960);
                    if (tickerMenu != null) {
                        tickerMenu.draw(graphics);
                    }
                }
                break;
            case 14:
                drawMenuBackdrop(graphics);
                if (baseMenu != null) {
                    baseMenu.draw(graphics);
                }
                break;
            case 16:
                drawLoading(graphics);
                break;
            case 19:
                drawMenuBackdrop(graphics);
                drawListScreen(graphics);
                break;
            case 20:
                drawMenuBackdrop(graphics);
                drawDetailScreen(graphics);
                break;
            case 33:
                drawMenuBackdrop(graphics);
                if (baseMenu != null) {
                    baseMenu.draw(graphics);
                }
                DrawUtil.drawShade(graphics, shadeColor, shadeX, shadeY, shadeWidth, shadeHeight);
                if (confirmMenu != null) {
                    confirmMenu.draw(graphics);
                }
                break;
            case 106:
                overlay.update();
                overlay.draw(graphics, 5, screenHeight - FONT.getHeight() * 2, 0, 16776960);
                if (mainMenu != null) {
                    mainMenu.draw(graphics);
                }
                break;
            case 107:
                if (helpMenu != null) {
                    helpMenu.draw(graphics);
                }
                break;
            case 108:
                if (settingsMenu != null) {
                    settingsMenu.draw(graphics);
                }
                break;
            case 109:
                if (optionMenu != null) {
                    optionMenu.draw(graphics);
                }
                break;
            case 111:
            case 112:
                {
                    if (shopMenu != null) {
                        shopMenu.draw(graphics);
                    }
                    if (shopDetailMenu != null) {
                        shopDetailMenu.draw(graphics);
                    }
                    graphics.setColor(moneyColor);
                    String text = new StringBuffer().append("\u5f53\u524d\u6301\u6709").append(money).append("\u6587")
                            .toString();
                    graphics.drawString(text, screenWidth - FONT.stringWidth(text) - 6, screenHeight - FONT.getHeight() - 3, 20);
                    break;
                }
            case 113:
                if (recordMenu != null) {
                    recordMenu.draw(graphics);
                }
                break;
            case 114:
                if (listMenu != null) {
                    listMenu.draw(graphics);
                }
                break;
            case 115:
                overlay.update();
                overlay.draw(graphics, 5, screenHeight - FONT.getHeight() * 2, 0, 16776960);
                if (storyMenu != null) {
                    storyMenu.draw(graphics);
                }
                break;
            case 117:
                if (extraMenu != null) {
                    extraMenu.draw(graphics);
                }
                break;
            default:
                break;
        }
        switch (state) {
            case 17:
                drawFullScreen(graphics);
                break;
            case 34:
                drawMenuBackdrop(graphics);
                if (baseMenu != null) {
                    baseMenu.draw(graphics);
                }
                DrawUtil.drawShade(graphics, shadeColor, shadeX, shadeY, shadeWidth, shadeHeight);
                if (itemMenu != null) {
                    itemMenu.draw(graphics);
                }
                break;
            case 35:
                drawMenuBackdrop(graphics);
                if (baseMenu != null) {
                    baseMenu.draw(graphics);
                }
                // When state 35 is entered from state 110, the whole screen is shaded rather than
                // the shade rectangle.
                if (state == 35 && previousState == 110) {
                    DrawUtil.drawShade(graphics, shadeColor, 0, 0, screenWidth, screenHeight);
                } else {
                    DrawUtil.drawShade(graphics, shadeColor, shadeX, shadeY, shadeWidth, shadeHeight);
                }
                if (targetMenu != null) {
                    targetMenu.draw(graphics);
                }
                break;
            case 36:
                drawFullScreen(graphics);
                break;
            case 100:
                if (splashStyle == 0) {
                    graphics.setColor(16748544);
                } else {
                    graphics.setColor(themeColor);
                }
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 20);
                }
                break;
            case 110:
                drawSpecialScreen(graphics);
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
        graphics.drawImage(barCapImage, barX, barY, 20);
        graphics.setColor(10185984);
        graphics.drawRect(barX + barCapImage.getWidth(), barY - 1, barWidth - 1, barHeight - 1);
        DrawUtil.drawRegion(graphics, barCapImage, 0, 0, barCapImage.getWidth(), barCapImage.getHeight(), 2, barX + barCapImage.getWidth() + barWidth, barY);
        graphics.setColor(13340416);
        graphics.drawString(text, (screenWidth - FONT.stringWidth(text)) / 2 + 7, textY, 20);
        if (loadTotal <= 0) {
            return;
        }
        // Counting loadIndex + 1 lets the fill reach full width on the last item. For example,
        // index 4 of 10 fills 5 * 189 / 10 = 94 px. The clamp below covers a loadIndex at or past
        // loadTotal.
        int fill = (loadIndex + 1) * (barWidth - 1) / loadTotal;
        if (fill > barWidth - 1) {
            fill = barWidth - 1;
        }
        if (loadQueue != null) {
            graphics.setColor(13143552);
            // The fill is five bands drawn in three shades, symmetric from the edges inward.
            graphics.fillRect(barX + barCapImage.getWidth(), barY, fill, 1);
            graphics.fillRect(barX + barCapImage.getWidth(), barY + barHeight - 3, fill, 1);
            graphics.setColor(14721024);
            graphics.fillRect(barX + barCapImage.getWidth(), barY + 1, fill, 1);
            graphics.fillRect(barX + barCapImage.getWidth(), barY + barHeight - 4, fill, 1);
            graphics.setColor(16758273);
            graphics.fillRect(barX + barCapImage.getWidth(), barY + 2, fill, barHeight - 6);
        }
    }

    /** 绘制对话框，文字逐字显示，每次两行 */
    public void drawDialog(Graphics graphics) {
        drawWindowFrame(graphics, frameImage, 2, screenHeight - 52, screenWidth - 4, 47);
        if (portraitImage != null) {
            // With a portrait, the name moves right to x 45 to clear it.
            drawBorderedString(graphics, speakerName, 45, screenHeight - 52 - FONT.getHeight() + 1, themeColor, 0);
        } else {
            drawBorderedString(graphics, speakerName, 6, screenHeight - 52 - FONT.getHeight() + 1, themeColor, 0);
        }
        if (portraitImage != null) {
            drawImageAt(graphics, portraitImage, 4, screenHeight - 53 - portraitImage.getHeight());
        }
        if (dialogDone) {
            drawImageAt(graphics, arrowImage, screenWidth - 15, screenHeight - 15 + arrowOffset);
        }
        if (textPhase == 0) {
            int length = dialogLines[lineIndex].length();
            // The frame that would pass the end of the line only switches phase and draws nothing
            // for this line. Phase 1 below then draws it in full in the same call.
            if (charCount <= length - 1) {
                charCount++;
                graphics.drawString(dialogLines[lineIndex].substring(0, charCount), 9, screenHeight - 67 + 21 + (lineIndex - lineIndex) * 18, 20);
            } else {
                textPhase++;
                charCount = 0;
            }
        }
        if (textPhase == 1) {
            graphics.drawString(dialogLines[lineIndex], 9, screenHeight - 67 + 21 + (lineIndex - lineIndex) * 18, 20);
            // When lineIndex is the last line, there is no second line, so the dialog counts as
            // done in phase 1 and never reaches phase 2.
            if (dialogLines.length - lineIndex < 2) {
                dialogDone = true;
                return;
            }
            int length = dialogLines[lineIndex + 1].length();
            if (charCount <= length - 1) {
                charCount++;
                graphics.drawString(dialogLines[lineIndex + 1].substring(0, charCount), 9, screenHeight - 67 + 21 + (lineIndex + 1 - lineIndex) * 18, 20);
            } else {
                textPhase++;
                charCount = 0;
            }
        }
        if (textPhase == 2) {
            dialogDone = true;
            // This reads lineIndex + 1, so phase 2 requires at least two lines left. The check in
            // phase 1 ensures this before phase 2 is reached.
            for (int i = 0; i < 2; i++) {
                graphics.drawString(dialogLines[lineIndex + i], 9, screenHeight - 67 + 21 + (lineIndex + i - lineIndex) * 18, 20);
            }
        }
    }
}
