import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public boolean active;
    public int mode;
    public int state;
    public int phase;
    public int counter;
    public int level;
    public static ResourceLoader resourceLoader;
    public SpriteList battleField;
    public static final Font font;
    public static int screenWidth;
    public static int screenHeight;
    public static int[] unitX;
    public static int[] unitY;
    public static int[] activeUnits;
    public static int[] activeEnemies;
    public int activeSlot;
    public int[] values;
    public int flashFrame;
    public int sparkFrame;
    public int bonusValue;
    public int frameCounter;
    public int pendingHits;
    public int selectedUnit;
    public int enemyIndex;
    public boolean attackSuccess;
    public boolean battleStarted;
    public boolean battleActive;
    public boolean[] actionFlags;
    public boolean allUnits;
    public boolean areaAttack;
    public boolean enemyTurn;
    public static int lastKind;
    public static final String[] skillNames;
    public static Image[] attackFrames;
    public static Image[] hitImages;
    public static Image[] flashImages;
    public static Image[] cursorImages;
    public static Image[][] actImages;
    public int index;
    public int damageValue;
    public int damageStep;
    public int animationId;
    public static boolean retryFlag;
    public boolean exitFlag;
    public static boolean enemyAttacking;
    public static boolean playerAttacking;
    public static boolean spawnFlag;
    public static boolean mirrored;
    public static boolean defending;
    public static boolean cutsceneActive;
    public int[] particleX;
    public int[] particleY;
    public int[] particleSize;
    public int[] particleSpeed;
    public static Unit[] actors;
    public static Unit[] enemyUnits;
    public int animStep;
    public static Image[] actionImages;
    public static Random random;
    public static int bonusColor;
    public static int colorWhite;
    public static int colorBlack;
    public static int colorRed;
    public static int[] enemyEffectTable;

    /**
     * Draws one battle frame. animStep is the per-frame counter of the running action, and most
     * branches key off its exact value, so this method changes state (unit states, hidden flags,
     * pendingHits, particle arrays, battleActive) as well as drawing.
     */
    public void drawScene(Graphics g) {
        g.setFont(font);
        // A HUD index of -1 is passed before any unit is drawn; per-unit HUD entries are drawn
        // later with indices 0 to 2.
        drawHud(g, -1);
        if (retryFlag || mirrored) {
            switch (animationId) {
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
            String healthMod = "-" + damageStep;
            Unit[] target = enemyUnits;
            int xOffset = Unit.startX;
            int yOffset = Unit.startY;
            int col = colorWhite;

            // On the enemy turn the same branch shows healing on the party: the sign flips to "+",
            // the anchor moves to the party side, and the bonus colour is used.
            if (enemyTurn) {
                healthMod = "+" + damageStep;
                target = actors;
                xOffset = Unit.endX + 5;
                yOffset = Unit.endY - 10;
                col = bonusColor;
            } else {
                enemyUnits[selectedUnit].draw(g, unitX[selectedUnit], unitY[selectedUnit]);
            }

            if (exitFlag) {
                allUnits = false;
                // Column 4 of the skill's tile row decides the target spread; a value of 2 hits
                // every living unit of the target side rather than only selectedUnit.
                if (getTileC(animationId, 4) == 2) {
                    allUnits = true;
                }

                if (allUnits) {
                    for (int i = 0; i < target.length; i++) {
                        if (!target[i].dead) {
                            // setState(3) is issued only on animStep 1 so the hit reaction starts
                            // once per attack rather than restarting every frame.
                            if (animStep == 1 && !enemyTurn) {
                                target[i].setState(3);
                            }
                            drawOutlinedText(g, healthMod, xOffset + unitX[i], yOffset + unitY[i] - 5, 0, col);
                        }
                    }
                } else {
                    if (animStep == 1 && !enemyTurn) {
                        target[selectedUnit].setState(3);
                    }
                    drawOutlinedText(g, healthMod, xOffset + unitX[selectedUnit] + 5,
                            yOffset + unitY[selectedUnit] - 5, 0, col);
                }
            } else {
                if (animStep == 1) {
                    enemyUnits[selectedUnit].setState(3);
                }
                drawOutlinedText(g, "-" + damageStep, Unit.startX + unitX[selectedUnit] + 5,
                        Unit.startY + unitY[selectedUnit], 0, colorWhite);
            }

            // remaining enemies that are still alive
            for (int i = 0; i < enemyUnits.length; i++) {
                // The selected enemy was already drawn above on the player's turn, so it is
                // skipped here to avoid drawing it twice; on the enemy turn it is not skipped.
                if ((enemyTurn || i != selectedUnit) && enemyUnits[i].hp > 0) {
                    enemyUnits[i].draw(g, unitX[i], unitY[i]);
                }
            }
        } else if (spawnFlag && animStep >= 6) {
            for (int i = 0; i < enemyUnits.length; i++) {
                if (i != activeEnemies[0] && enemyUnits[i].hp > 0) {
                    enemyUnits[i].draw(g, unitX[i], unitY[i]);
                } else {
                    // At animStep 8 the attacker's own sprite is hidden, and at 9 it is shown
                    // again, so the lunge image alone is visible at the hit.
                    if (animStep == 8) {
                        enemyUnits[activeEnemies[0]].hidden = 1;
                    }
                    // Holding animStep at 6 for pendingHits extra frames stretches the wind-up;
                    // each hold uses up one pending hit.
                    if (animStep == 6 && pendingHits > 0) {
                        animStep--;
                        pendingHits--;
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
                    enemyUnits[activeEnemies[0]].offsetY = armY;
                    // X and Y move linearly by animStep/7 from the enemy slot to the party slot of
                    // enemyIndex; Unit.startX and startY are subtracted because draw adds them
                    // back.
                    enemyUnits[activeEnemies[0]].draw(g,
                            Unit.startX + unitX[activeEnemies[0]]
                                    + (Unit.endX - Unit.startX - actImages[enemyIndex][0].getWidth() + 5) * animStep / 7
                                    - Unit.startX,
                            Unit.startY + unitY[activeEnemies[0]]
                                    + (Unit.endY + unitY[enemyIndex] - (Unit.startY + unitY[activeEnemies[0]]))
                                    * animStep / 7 - Unit.startY + armY);
                    animStep = savedStep;
                    if (animStep == 9) {
                        enemyUnits[activeEnemies[0]].hidden = 0;
                        // pendingHits is reset to 2 after the lunge so the next attack again holds
                        // its wind-up for two extra frames.
                        pendingHits = 2;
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
        if (enemyAttacking) {
            for (int i = 0; i < actors.length; i++) {
                drawHud(g, i);
                if (i == activeUnits[0]) {
                    // Kind 1 never gets the held wind-up frames; other kinds hold animStep at 4
                    // while pendingHits lasts.
                    if (animStep == 4 && pendingHits > 0 && actors[i].kind != 1) {
                        animStep--;
                        pendingHits--;
                    }
                    int savedStep = animStep;
                    // animStep is capped at 3 for the move (full distance reached at 3) and
                    // restored afterwards for the same reason as the enemy lunge.
                    if (animStep >= 3) {
                        animStep = 3;
                    }
                    // When the effect table marks this unit kind with 1, its vertical offset is
                    // cleared so it travels with no arc.
                    if (enemyEffectTable[actors[i].kind] == 1) {
                        actors[activeUnits[0]].offsetY = 0;
                    }
                    lastKind = actors[i].kind;
                    actors[activeUnits[0]].draw(g,
                            Unit.endX + unitX[activeUnits[0]] - (Unit.endX - Unit.startX) * animStep / 3 - Unit.endX,
                            Unit.endY + unitY[activeUnits[0]]
                                    + (Unit.startY + unitY[selectedUnit] - (Unit.endY + unitY[activeUnits[0]]))
                                    * animStep / 3 - Unit.endY);
                    animStep = savedStep;
                }
            }
        } else if (defending) {
            // attackSuccess shows a rising heal number: text climbs 2 pixels per frame, for
            // example 10 pixels above the unit at step 0 and 30 at step 10.
            if (attackSuccess) {
                // Skill 1 heals every living enemy; every other skill shows the number only over
                // slot 0.
                if (animationId == 1) {
                    for (int i = 0; i < enemyUnits.length; i++) {
                        if (!enemyUnits[i].dead) {
                            drawOutlinedText(g, "+" + bonusValue, Unit.startX + unitX[i] + 5,
                                    Unit.startY + unitY[i] - 10 - animStep * 2, 0, bonusColor);
                        }
                    }
                } else {
                    drawOutlinedText(g, "+" + bonusValue, Unit.startX + unitX[0] + 5,
                            Unit.startY + unitY[0] - 10 - animStep * 2, 0, bonusColor);
                }
            } else {
                for (int i = 0; i < actors.length; i++) {
                    if (!actors[i].dead) {
                        // For an area attack, enemyIndex is overwritten with each living party
                        // member in turn, so it holds the last living index once the loop ends.
                        if (areaAttack) {
                            enemyIndex = i;
                        }
                        // The hit reaction is started once, on animStep 1, for each member the
                        // damage number is drawn over.
                        if (animStep == 1) {
                            actors[enemyIndex].setState(3);
                        }
                        drawOutlinedText(g, "-" + damageValue, Unit.endX + unitX[enemyIndex] + 5,
                                Unit.endY + unitY[enemyIndex] - 10 - animStep * 2, 0, colorWhite);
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
        if (retryFlag || mirrored) {
            int startAnim = 30;
            if (mirrored) {
                startAnim = 31;
            }
            // The skill name banner is shown only for the player's own casts, not mirrored ones.
            if (!mirrored) {
                drawOutlinedText(g, skillNames[animationId], 5, 5, colorBlack, colorRed);
            }

            switch (animationId) {
                case 0: {
                    int frames = 10;
                    // battleActive makes the particle burst spawn only once; it is cleared before
                    // the null check, so a missing image set also cancels the burst.
                    if (animStep >= 1 && battleActive) {
                        battleActive = false;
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
                                speedX = (Unit.startX + unitX[0]
                                        + (enemyUnits[0].image.getWidth() - actionImages[0].getWidth() >> 1) - xRand)
                                        / frames;
                                speedY = (Unit.startY + unitY[0]
                                        + (enemyUnits[0].image.getHeight() - actionImages[0].getHeight() >> 1) - yRand)
                                        / frames;
                            } else {
                                speedX = (Unit.endX + unitX[selectedUnit]
                                        + (actImages[activeSlot][2].getWidth() - actionImages[0].getWidth() >> 1)
                                        - xRand) / frames;
                                speedY = (Unit.endY + unitY[selectedUnit]
                                        + (actImages[activeSlot][2].getHeight() - actionImages[0].getHeight() >> 1)
                                        - yRand) / frames;
                            }
                            spr.setParticle(i, xRand, yRand, speedX, speedY, frames + 1);
                        }
                        battleField.add(spr);
                    }
                    // The effect ends one frame after the particles' lifetime of frames + 1.
                    if (animStep > frames + 1) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 1: {
                    int magicFrames = 5;
                    if (animStep >= 1 && battleActive) {
                        battleActive = false;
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
                                                (Unit.startX + unitX[i]
                                                        + (enemyUnits[i].getWidth() - actionImages[0].getWidth() >> 1)
                                                        - xRand) / magicFrames,
                                                (Unit.startY + unitY[i]
                                                        + (enemyUnits[i].getHeight() - actionImages[0].getHeight() >> 1)
                                                        - yRand) / magicFrames, magicFrames);
                                    }
                                    battleField.add(spr);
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
                                                (Unit.endX + unitX[i]
                                                        + (actImages[i][2].getWidth() - actionImages[0].getWidth() >> 1)
                                                        - xRand) / magicFrames,
                                                (Unit.endY + unitY[i]
                                                        + (actImages[i][2].getHeight() - actionImages[0].getHeight() >> 1)
                                                        - yRand) / magicFrames,
                                                magicFrames);
                                    }
                                    battleField.add(spr);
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
                    int baseX = Unit.startX;
                    int target = selectedUnit;
                    if (mirrored) {
                        baseX = Unit.endX;
                        target = enemyIndex;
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
                    battleField.add(spr);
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
                        battleField.add(spr);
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
                        battleField.add(spr);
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
                        battleField.add(spr);
                    }
                    if (animStep > 16) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 5: {
                    int baseX = Unit.endX;
                    int baseY = Unit.endY;
                    if (mirrored) {
                        baseX = Unit.startX;
                        baseY = Unit.startY;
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
                            int distanceX = Unit.startX + unitX[activeSlot] - (Unit.endX + unitX[enemyIndex]);
                            int distanceY = Unit.startY + unitY[activeSlot] - (Unit.endY + unitY[enemyIndex]);
                            drawImageAligned(g, actionImages[0],
                                    Unit.startX + unitX[activeSlot] - (animStep - 4) * distanceX / 5,
                                    Unit.startY + unitY[activeSlot] - (animStep - 4) * distanceY / 5 + 5, transform);
                        } else {
                            int distanceX = Unit.endX + unitX[activeUnits[0]] - (Unit.startX + unitX[selectedUnit]);
                            int distanceY = Unit.endY + unitY[activeUnits[0]] - (Unit.startY + unitY[selectedUnit]);
                            drawImageAligned(g, actionImages[0],
                                    Unit.endX + unitX[activeUnits[0]] - (animStep - 4) * distanceX / 5,
                                    Unit.endY + unitY[activeUnits[0]] - (animStep - 4) * distanceY / 5 + 5,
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
                    int tiles = screenWidth / tileSize + 1;
                    int magicSpeed = 30;
                    // For example, on a 176-pixel-wide screen: tiles = 15, lastFrame = 15*12/30 +
                    // 1 = 7. The sweep down runs steps 2 to 14, the sweep back steps 15 to 29, and
                    // exit happens at step 31.
                    int lastFrame = tiles * tileSize / magicSpeed + 1;
                    if (animStep > 1) {
                        if (animStep < lastFrame * 2 + 1) {
                            int x = magicSpeed * (animStep - 1) - 26;
                            int y = magicSpeed * (animStep - 1) - 26;
                            for (int i = 1; i < tiles; i++) {
                                drawImageAligned(g, actionImages[1], x - i * tileSize, y - i * tileSize, 0);
                            }
                            drawImageAligned(g, actionImages[0], x, y, 0);
                        } else if (animStep < lastFrame * 4 + 2) {
                            // The return pass starts at the right edge and moves left and down,
                            // with the trail mirrored (transform 2) and lifted 6 pixels.
                            int x = -magicSpeed * (animStep - (lastFrame * 2 + 1)) + screenWidth;
                            int y = magicSpeed * (animStep - (lastFrame * 2 + 1)) - 26;
                            for (int i = 1; i < tiles; i++) {
                                drawImageAligned(g, actionImages[1], x + i * tileSize, y - i * tileSize + 6, 2);
                            }
                            drawImageAligned(g, actionImages[0], x, y, 2);
                        }
                    }
                    if (animStep > lastFrame * 4 + 2) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 7: {
                    int baseX = Unit.startX;
                    int baseY = Unit.startY;
                    int length = enemyUnits.length;
                    if (mirrored) {
                        baseX = Unit.endX;
                        baseY = Unit.endY;
                        // A mirrored cast always loops three slots but still indexes enemyUnits,
                        // so it needs at least three enemy units.
                        length = 3;
                    }
                    for (int i = length - 1; i >= 0; i--) {
                        if (!enemyUnits[i].dead) {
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
                                Painter.fillAlphaRect(g, colors[animStep - 1], 9, 9, screenWidth / 2 - 9,
                                        screenWidth - 18);
                            } else {
                                Painter.fillAlphaRect(g, colors[animStep - 1], screenWidth / 2, 9,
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
                    int baseX = Unit.startX;
                    int baseY = Unit.startY;
                    int target = selectedUnit;
                    if (mirrored) {
                        baseX = Unit.endX;
                        baseY = Unit.endY;
                        target = enemyIndex;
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
                        battleField.add(spr);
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
                                Painter.fillAlphaRect(g, colors[animStep - 1], 9, 9, screenWidth / 2 - 9,
                                        screenWidth - 18);
                                break;
                            }
                            Painter.fillAlphaRect(g, colors[animStep - 1], screenWidth / 2, 9,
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
                        battleField.add(spr);
                    }
                    break;
                }
                case 11: {
                    if (animStep > 15) {
                        exitPhase(startAnim);
                        break;
                    }
                    int particleCount = 5;
                    int baseX = Unit.startX;
                    int target = selectedUnit;
                    if (mirrored) {
                        baseX = Unit.endX;
                        target = enemyIndex;
                    }
                    if (actionImages[0] == null) {
                        break;
                    }
                    AnimatedSprite spr = new AnimatedSprite(actionImages[0], particleCount, 1);
                    for (int i = 0; i < particleCount; i++) {
                        if (mirrored) {
                            // The Y coordinate includes baseX as well as the unit Y base, so
                            // particle height depends on the horizontal anchor too.
                            spr.setParticle(i, baseX + unitX[target] + Math.abs(random.nextInt() % 40) - 17,
                                    baseX + Unit.endY + unitY[target] - Painter.randomBetween(20, 40) - 50, 0, -10, 10);
                        } else {
                            spr.setParticle(i, baseX + unitX[target] + Math.abs(random.nextInt() % 40) - 10,
                                    baseX + Unit.startY + unitY[target] - Painter.randomBetween(20, 40), 0, -10, 10);
                        }
                    }
                    battleField.add(spr);
                    break;
                }
                case 12: {
                    if (animStep == 1) {
                        int particleCount = 20;
                        if (attackFrames[0] == null) {
                            break;
                        }
                        AnimatedSprite spr = new AnimatedSprite(attackFrames, particleCount, 1, (byte) 2);
                        int baseX = Unit.endX;
                        int baseY = Unit.endY;
                        int animTarget = activeUnits[0];
                        int modulation = -1;
                        if (mirrored) {
                            baseX = Unit.startX;
                            baseY = Unit.startY;
                            animTarget = activeEnemies[0];
                            modulation = 1;
                        }
                        for (int i = 0; i < particleCount; i++) {
                            // random.nextInt() % 10 can be negative, so vertical speeds spread
                            // between -9 and 9.
                            spr.setParticle(i, baseX + unitX[animTarget], baseY + unitY[animTarget],
                                    modulation * Painter.randomBetween(2, 10), random.nextInt() % 10, 20);
                        }
                        battleField.add(spr);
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
                    int baseX = Unit.endX;
                    int baseY = Unit.endY;
                    int target = selectedUnit;
                    if (mirrored) {
                        baseX = Unit.startX;
                        baseY = Unit.startY;
                        target = enemyIndex;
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
                                int animDistX = Unit.startX + unitX[activeSlot] - (Unit.endX + unitX[enemyIndex]);
                                int animDistY = Unit.startY + unitY[activeSlot] - (Unit.endY + unitY[enemyIndex]);
                                drawImageAligned(g, hitImages[0],
                                        Unit.startX + unitX[activeSlot] - (animStep - 10) * animDistX / 5,
                                        Unit.startY + unitY[activeSlot] - (animStep - 10) * animDistY / 5 + 5,
                                        transform);
                                drawImageAligned(g, hitImages[0],
                                        Unit.startX + unitX[activeSlot] - (animStep - 10) * animDistX / 5 - 24,
                                        Unit.startY + unitY[activeSlot] - (animStep - 10) * animDistY / 5 + 12,
                                        transform);
                            } else {
                                int animDistX = Unit.endX + unitX[activeUnits[0]]
                                        - (Unit.startX + unitX[selectedUnit]);
                                int animDistY = Unit.endY + unitY[activeUnits[0]]
                                        - (Unit.startY + unitY[selectedUnit]);
                                drawImageAligned(g, hitImages[0],
                                        Unit.endX + unitX[activeUnits[0]] - (animStep - 10) * animDistX / 5,
                                        Unit.endY + unitY[activeUnits[0]] - (animStep - 10) * animDistY / 5 + 5,
                                        transform);
                                drawImageAligned(g, hitImages[0],
                                        Unit.endX + unitX[activeUnits[0]] - (animStep - 10) * animDistX / 5 - 24,
                                        Unit.endY + unitY[activeUnits[0]] - (animStep - 10) * animDistY / 5 + 12,
                                        transform);
                            }
                        }
                    } else if (animStep >= 15 && battleActive) {
                        battleActive = false;
                        int particleCount = 30;
                        if (actionImages == null) {
                            break;
                        }
                        AnimatedSprite spr = new AnimatedSprite(actionImages, particleCount, 1);
                        for (int i = 0; i < particleCount; i++) {
                            int xPos = Unit.startX + unitX[target];
                            int yPos = Unit.startY + unitY[target];
                            if (mirrored) {
                                xPos = Unit.endX + unitX[target];
                                yPos = Unit.endY + unitY[target];
                            }
                            spr.setParticle(i, xPos, yPos,
                                    (xPos - Math.abs(random.nextInt() % screenWidth)) / 10,
                                    (yPos - Math.abs(random.nextInt() % screenHeight)) / 10, 7);
                        }
                        battleField.add(spr);
                    }
                    if (animStep > 20) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 15: {
                    if (animStep >= 1 && battleActive) {
                        battleActive = false;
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
                                // A mirrored cast converges on enemy slot 1, so it needs at least
                                // two enemy units.
                                speedX = (Unit.startX + unitX[1]
                                        + (enemyUnits[1].getWidth() - actionImages[0].getWidth() >> 1) - xRand) / frames;
                                speedY = (Unit.startY + unitY[1]
                                        + (enemyUnits[1].getHeight() - actionImages[0].getHeight() >> 1) - yRand)
                                        / frames;
                            } else {
                                speedX = (Unit.endX + unitX[activeSlot]
                                        + (actImages[activeSlot][2].getWidth() - actionImages[0].getWidth() >> 1)
                                        - xRand) / frames;
                                speedY = (Unit.endY + unitY[activeSlot]
                                        + (actImages[activeSlot][2].getHeight() - actionImages[0].getHeight() >> 1)
                                        - yRand) / frames;
                            }
                            spr.setParticle(i, xRand, yRand, speedX, speedY, frames + 1);
                        }
                        battleField.add(spr);
                    } else if (animStep > 12) {
                        Image flashImage;
                        if (animStep % 2 == 0) {
                            flashImage = flashImages[0];
                        } else {
                            flashImage = flashImages[1];
                        }
                        if (flashImage != null) {
                            if (mirrored) {
                                int animDistX = Unit.startX + unitX[activeSlot] - (Unit.endX + unitX[enemyIndex]);
                                int animDistY = Unit.startY + unitY[activeSlot] - (Unit.endY + unitY[enemyIndex]);
                                drawImageAligned(g, flashImage,
                                        Unit.startX + unitX[activeSlot] - (animStep - 12) * animDistX / 5,
                                        Unit.startY + unitY[activeSlot] - (animStep - 12) * animDistY / 5 + 5, 0);
                            } else {
                                int animDistX = Unit.endX + unitX[activeUnits[0]]
                                        - (Unit.startX + unitX[selectedUnit]);
                                int animDistY = Unit.endY + unitY[activeUnits[0]]
                                        - (Unit.startY + unitY[selectedUnit]);
                                drawImageAligned(g, flashImage,
                                        Unit.endX + unitX[activeUnits[0]] - (animStep - 12) * animDistX / 5,
                                        Unit.endY + unitY[activeUnits[0]] - (animStep - 12) * animDistY / 5 + 5, 0);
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
                    int baseX = Unit.startX;
                    int target = selectedUnit;
                    if (mirrored) {
                        baseX = Unit.endX;
                        target = enemyIndex;
                    }
                    int particleCount = 4;
                    if (actionImages[0] == null) {
                        break;
                    }
                    AnimatedSprite spr = new AnimatedSprite(actionImages[0], particleCount, 1);
                    for (int i = 0; i < particleCount; i++) {
                        spr.setParticle(i, baseX + unitX[target] + random.nextInt() % 30, 0, 0,
                                random.nextInt() % 20, 10);
                    }
                    battleField.add(spr);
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
                            drawImage(g, actImages[activeSlot][2], Unit.endX + unitX[0] - inset, Unit.endY + unitY[0]);
                        }
                        if (animStep >= stepFrames * 2) {
                            drawImage(g, actImages[activeSlot][2], Unit.endX + unitX[1] - inset, Unit.endY + unitY[1]);
                            drawImage(g, actImages[activeSlot][2], Unit.endX + unitX[2] - inset, Unit.endY + unitY[2]);
                        }
                    } else if (animStep < stepFrames * 3 + travelFrames) {
                        drawImage(g, actImages[activeSlot][2],
                                Unit.endX + unitX[0] - inset - (animStep - stepFrames * 3) * speed, Unit.endY + unitY[0]);
                        drawImage(g, actImages[activeSlot][2],
                                Unit.endX + unitX[1] - inset - (animStep - stepFrames * 3) * speed, Unit.endY + unitY[1]);
                        drawImage(g, actImages[activeSlot][2],
                                Unit.endX + unitX[2] - inset - (animStep - stepFrames * 3) * speed, Unit.endY + unitY[2]);
                    }
                    if (animStep > stepFrames * 3 + travelFrames) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 18: {
                    if (animStep >= 2) {
                        int baseX = Unit.startX;
                        int baseY = Unit.startY;
                        int target = selectedUnit;
                        if (mirrored) {
                            baseX = Unit.endX;
                            baseY = Unit.endY;
                            target = enemyIndex;
                        }
                        drawImageAligned(g, actionImages[0], baseX + unitX[target] + flashFrame,
                                baseY + unitY[target] - 20, 0);
                        // Reaching -12 on the way out starts the spark, which is drawn on the next
                        // two frames (sparkFrame 1 and 2).
                        if (flashFrame == -12) {
                            sparkFrame = 1;
                        }
                        if (sparkFrame == 1 || sparkFrame == 2) {
                            drawImageAligned(g, actionImages[sparkFrame], baseX + unitX[target], baseY + unitY[target], 0);
                        }
                        sparkFrame++;
                        // swing the image back and forth between 0 and -24
                        if (battleStarted) {
                            flashFrame += 4;
                        } else {
                            flashFrame -= 4;
                        }
                        if (flashFrame == -24) {
                            battleStarted = true;
                        }
                        if (flashFrame == 0) {
                            battleStarted = false;
                        }
                    }
                    if (animStep > 20) {
                        exitPhase(startAnim);
                    }
                    break;
                }
                case 19: {
                    int baseX = Unit.startX;
                    int baseY = Unit.startY;
                    if (mirrored) {
                        baseX = Unit.endX;
                        baseY = Unit.endY;
                    }
                    if (animStep < 18) {
                        // Target markers light up one per slot at steps 2, 8 and 14, in slot order
                        // 2, 1, 0.
                        if (animStep == 2) {
                            actionFlags[2] = true;
                        }
                        if (animStep == 8) {
                            actionFlags[1] = true;
                        }
                        if (animStep == 14) {
                            actionFlags[0] = true;
                        }
                        if (mirrored) {
                            for (int i = actors.length - 1; i >= 0; i--) {
                                if (!actors[i].dead && actionFlags[i]) {
                                    drawImageAligned(g, cursorImages[0], baseX + unitX[i] + 3, baseY + unitY[i] + 10, 0);
                                }
                            }
                        } else {
                            for (int i = enemyUnits.length - 1; i >= 0; i--) {
                                if (!enemyUnits[i].dead && actionFlags[i]) {
                                    drawImageAligned(g, cursorImages[0], baseX + unitX[i] + 3, baseY + unitY[i] + 10, 0);
                                }
                            }
                        }
                    }
                    if (animStep > 17) {
                        // From step 18 the markers blink between the two cursor images.
                        int frame = animStep % 2;
                        if (mirrored) {
                            for (int i = 0; i < actors.length; i++) {
                                if (!actors[i].dead && actionFlags[i]) {
                                    drawImageAligned(g, cursorImages[frame], baseX + unitX[i] + 3,
                                            baseY + unitY[i] + 10, 0);
                                }
                            }
                        } else {
                            for (int i = 0; i < enemyUnits.length; i++) {
                                if (!enemyUnits[i].dead && actionFlags[i]) {
                                    drawImageAligned(g, cursorImages[frame], baseX + unitX[i] + 3,
                                            baseY + unitY[i] + 10, 0);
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
                            actionFlags[2] = false;
                            slot = 2;
                        }
                        if (animStep == 30) {
                            actionFlags[1] = false;
                            slot = 1;
                        }
                        if (animStep == 35) {
                            actionFlags[0] = false;
                            slot = 0;
                        }
                        int xPos = Unit.endX + unitX[slot];
                        int yPos = Unit.endY + unitY[slot];
                        // This side test uses retryFlag instead of mirrored, so positions follow
                        // whichever flag describes the caster.
                        if (retryFlag) {
                            xPos = Unit.startX + unitX[slot] + 6;
                            yPos = Unit.startY + unitY[slot] + 6;
                        }
                        // The && binds before ||, so the slot-2 burst at step 25 needs a third
                        // unit on the target side, while steps 30 and 35 always pass this test.
                        if ((retryFlag && enemyUnits.length > 2 || mirrored && actors.length > 2) && animStep == 25
                                || animStep == 30 || animStep == 35) {
                            // The burst is skipped when its slot is out of range or dead, and
                            // break then also skips the exit check for that frame.
                            if (actionImages == null || mirrored && (slot > actors.length - 1 || actors[slot].dead)
                                    || retryFlag && (slot > enemyUnits.length - 1 || enemyUnits[slot].dead)) {
                                break;
                            }
                            AnimatedSprite spr = new AnimatedSprite(actionImages, particleCount, 1);
                            for (int i = 0; i < particleCount; i++) {
                                spr.setParticle(i, xPos, yPos,
                                        (xPos - Math.abs(random.nextInt() % screenWidth)) / 10,
                                        (yPos - Math.abs(random.nextInt() % screenHeight)) / 10, 5);
                            }
                            battleField.add(spr);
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
        for (int i = 0; i < battleField.count(); i++) {
            ((AnimatedSprite) battleField.get(i)).draw(g);
        }
    }
}
