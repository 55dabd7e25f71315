import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public class GameCanvas
   extends FullCanvas
   implements Runnable
{
   public boolean paused;
   public int counter;
   public int cursor4;
   public int itemCount;
   public int frameCount;
   public int coins;
   public int cameraX2;
   public int cameraY2;
   public int score;
   public Clock clock;
   public static ResourceLoader loader;
   public static ResourceLoader alertBox;
   public ItemList battleField;
   public static int clipHeight;
   public static int lossRate;
   public static int displayHeight;
   public static int screenWidth;
   public static int screenHeight;
   public static int expCap;
   public static int[] unitX;
   public static int[] unitY;
   public static int[] activeUnits;
   public static int[] itemCounts3;
   public static int[] actionGauge;
   public int fieldU2;
   public int activeSlot;
   public int[] itemCounts4;
   public static int[] attackBuffTimers;
   public static int[] defenseBuffTimers;
   public static int[] skillCooldown;
   public int lastKey;
   public int dialogState;
   public int groupNumber;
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
   public int[] baseAttack;
   public int[] baseDefense;
   public int[] baseSpeed;
   public int animFrame2;
   public int animFlags;
   public int cursorX;
   public int cursorY;
   public int cursorDX;
   public int cursorDY;
   public int cursorBaseX;
   public int cursorBaseY;
   public int activeCount;
   public int hoverColumn;
   public int selectedUnit;
   public int enemyIndex;
   public int[] enemyLevels;
   public int[] columnOffsets;
   public int[] enemyGauge;
   public boolean soundOn2;
   public boolean attackSuccess;
   public boolean battleActive;
   public boolean allUnits;
   public boolean areaAttack;
   public boolean enemyTurn;
   public boolean[] canAct;
   public boolean inBattle;
   public boolean gameOver;
   public static boolean hasDialog;
   public static boolean fullScreen;
   public static byte gameState;
   public byte difficulty3;
   public byte modeFlag;
   public String cmdText;
   public String cmdTextAlt;
   public String saveName;
   public String[] mainMenuItems;
   public String[] dropLines;
   public static int[] flagValues;
   public byte cheatFlag;
   public static Image[] attackFrames;
   public static Image[] hitImages;
   public static Image[] flashImages;
   public static Image[] cursorImages;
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
   public static int phase;
   public static ItemList unitList;
   public static Unit[] actors;
   public static Unit[] enemyUnits;
   public static boolean busy;
   public int animStep;
   public boolean canRender;
   public static Image[] actionImages;
   public String mapName;
   public static Random random;
   public static String[] itemNames;
   public boolean canFlee;
   public static int[] itemCounts;
   public long[] baseStats;
   public long[] bonusStats;
   public int[] attack;
   public static int[] attackLevels;
   public static int[] maxHp;
   public static int[] unitMp;
   public static int[] maxMp;
   public static int[] defense;
   public static int[] agility;
   public int[] attackPower;
   public int[] defensePower;
   public int menuIndex;
   private static String[] stringTable;
   private static long keyOffset;
   private int decodeInt;
   private static long checkSeed = -126577053;
   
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
  canRender = true;
  switch (newPhase)
  {
  case 25: 
    allUnits = false;
    enemyAttacking = true;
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
    enemyAttacking = false;
    areaAttack = false;
    releaseMapLayers();
    for (int i = 0; i < actors.length; i++) {
      actors[i].acting = false;
    }
    gameState = 15;
    spawnFlag = true;
    // enemyLevels[0] holds the number of living entries, and slots 1 to that count hold their
    // indices. The modulo picks 0 to count-1 and the +1 shifts it into the entry range. With 3
    // living entries, a roll of -7 gives abs(-1) + 1 = 2.
    enemyIndex = enemyLevels[(Math.abs(random.nextInt() % enemyLevels[0]) + 1)];
    calculateBattleDamage(1);
    cursorX = unitX[itemCounts3[0]];
    cursorY = unitY[itemCounts3[0]];
    cursorDX = (unitX[enemyIndex] - unitX[itemCounts3[0]]);
    cursorDY = (unitY[enemyIndex] - unitY[itemCounts3[0]]);
    break;
  case 28: 
    defending = true;
    break;
  case 30: 
    activeSlot = activeUnits[0];
    retryFlag = true;
    // The chained assignment stores the same position as both the moving cursor and its base, so
    // the animation can return to the start.
    cursorBaseX = (cursorX = Unit.originX + unitX[activeUnits[0]]);
    cursorBaseY = (cursorY = Unit.originY - 5 + unitY[activeUnits[0]]);
    cursorDX = (unitX[activeUnits[0]] - unitX[selectedUnit]);
    cursorDY = (unitY[activeUnits[0]] - unitY[selectedUnit]);
    break;
  case 31: 
    fieldU2 = Unit.originY - 5 + unitY[0];
    activeSlot = itemCounts3[0];
    animationId = rowState;
    areaAttack = false;
    battleActive = true;
    if (getTileC(animationId, 4) == 2) {
      areaAttack = true;
    }
    mirrored = true;
    releaseMapLayers();
    gameState = 15;
    for (int i = 0; i < actors.length; i++) {
      actors[i].acting = false;
    }
    enemyIndex = enemyLevels[(Math.abs(random.nextInt() % enemyLevels[0]) + 1)];
    startBattle(animationId, false);
    break;
  }
}
   
   // Repaints only while the integrity check on the string table holds.
   public void repaintIfReady()
{
  if (checkSeed != hashString(stringTable[15]) - keyOffset) {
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
    Unit actor2 = actors[i];
    int unitType2 = actor2.typeIndex;
    if ((actor2.dead == false) && (actionGauge[unitType2] < agility[unitType2]))
    {
      actionGauge[unitType2] += defense[unitType2];
      if (actionGauge[unitType2] >= agility[unitType2])
      {
        actionGauge[unitType2] = agility[unitType2];
        // Queue arrays keep the index of their last entry in activeCount or hoverColumn, with -1
        // meaning empty, hence the pre-increment. A unit is queued only on the tick its gauge
        // reaches the cap, because a full gauge fails the < test and is not refilled.
        activeUnits[(++activeCount)] = i;
      }
    }
  }
  for (int i = 0; i < enemyUnits.length; i++)
  {
    Unit actor2 = enemyUnits[i];
    if ((actor2.dead == false) && (enemyGauge[i] < actor2.gaugeMax))
    {
      enemyGauge[i] += actor2.gaugeRate;
      if (enemyGauge[i] >= actor2.gaugeMax)
      {
        enemyGauge[i] = actor2.gaugeMax;
        itemCounts3[(++hoverColumn)] = i;
      }
    }
  }
  // Phases 25 to 28, 30 and 31 are running animations. The enemy at the head of itemCounts3 only
  // starts a turn outside them, so two attacks never overlap.
  if ((hoverColumn >= 0) && (phase != 26) && (phase != 25) && (phase != 30) && (phase != 31) && 
    (phase != 27) && (phase != 28))
  {
    if (selectedUnit != -1) {
      releaseSelection(enemyTurn);
    }
    int n = Math.abs(random.nextInt() % 100);
    attackSuccess = false;
    // The special branches are only tried when the head enemy's typeIndex equals lastKey. Any
    // other enemy goes straight to phase 27.
    if (enemyUnits[itemCounts3[0]].typeIndex == lastKey)
    {
      bonusCounter += 1;
      // This assignment only picks the branch. In the fallback branch rowState is overwritten with
      // frontRowIndex.
      rowState = rowCount - 1;
      boolean lowHp = false;
      for (int i = 0; i < enemyUnits.length; i++) {
        if ((enemyUnits[i].dead == false) && 
          (enemyUnits[i].hp < enemyUnits[i].maxHp / 3)) {
          lowHp = true;
        }
      }
      if ((rowState == 0) && (enemyUnits[itemCounts3[0]].hp < enemyUnits[itemCounts3[0]].maxHp / 3) && 
        (bonusValue > 0) && (encounterCount < maxEncounters) && (n >= 0) && (n <= 100))
      {
        encounterCount += 1;
        battleActive = true;
        attackSuccess = true;
        // The cmdTextAlt dialog is shown at most once: dialogState moves to 2, and returning here
        // leaves the phase unchanged until the dialog closes.
        if (((dialogState == 0) || (dialogState == 1)) && (!cmdTextAlt.equals(""))) {
          dialogState = 2;
          soundOn2 = true;
          showDialog(alertBox, cmdTextAlt);
          return;
        }
        enterPhase(31);
      }
      else if ((rowState == 1) && (lowHp) && (bonusValue > 0) && (encounterCount < maxEncounters) && 
        (n >= 0) && (n <= 100))
      {
        encounterCount += 1;
        attackSuccess = true;
        enterPhase(31);
      }
      else
      {
        // The assignment inside the condition stores frontRowIndex as the row used by phase 31. A
        // negative index always falls through to phase 27.
        if (((rowState = frontRowIndex) >= 0) && (n >= 0) && (n < escapeChance)) {
          if (((dialogState == 0) || (dialogState == 1)) && (!cmdTextAlt.equals(""))) {
            dialogState = 2;
            soundOn2 = true;
            showDialog(alertBox, cmdTextAlt);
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
  if ((activeUnits[0] >= 0) && (canAct[actors[activeUnits[0]].typeIndex]) && 
    (phase != 26) && (phase != 25) && (phase != 30) && (phase != 31) && 
    (phase != 27) && (phase != 28))
  {
    canAct[actors[activeUnits[0]].typeIndex] = false;
    actors[activeUnits[0]].acting = true;
    fullScreen = true;
    lossRate = 0;
    // The cmdText dialog appears once, before the first menu of a battle that is not yet fleeable,
    // and takes the place of the menu on that tick.
    if ((canFlee == false) && (dialogState == 0) && (!cmdText.equals(""))) {
      dialogState = 1;
      showDialog(alertBox, cmdText);
    } else {
      initMainMenu();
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
  // While retryFlag is set, animStep keeps counting across the chain of phases 30 and 26.
  if (retryFlag == false) {
    animStep = 0;
  }
  switch (p)
  {
  case 24: 
    busy = false;
    break;
  case 25: 
    enemyAttacking = false;
    actors[activeUnits[0]].finishAction();
    if (retryFlag == false) {
      enterPhase(26);
    }
    break;
  case 26: 
  {
    animFlags = -2013265920;
    playerAttacking = false;
    exitFlag = false;
    if (retryFlag) {
      retryFlag = false;
    }
    boolean flag3 = false;
    Unit[] actors2 = enemyUnits;
    int i = selectedUnit;
    if (enemyTurn)
    {
      actors2 = actors;
      for (int u = 0; u < actors.length; u++) {
        if (!actors[u].dead)
        {
          // With animationId 0 the loop is forced to the selected unit and breaks after one pass.
          // Otherwise every living actor receives damageStep, capped at maxHp.
          if (animationId == 0) {
            u = selectedUnit;
          }
          int n = actors[u].typeIndex;
          attackLevels[n] += damageStep;
          if (attackLevels[n] > maxHp[n]) {
            attackLevels[n] = maxHp[n];
          }
          if (animationId == 0) {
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
          enemyUnits[selectedUnit].hp -= damageStep;
          if (enemyUnits[selectedUnit].hp <= 0)
          {
            enemyUnits[selectedUnit].dead = true;
            // columnOffsets uses the same layout as enemyLevels: a living count in slot 0 and
            // indices from slot 1. It reaching 0 ends the battle through phase 32.
            columnOffsets[0] -= 1;
            if (columnOffsets[0] <= 0)
            {
              spawnEffects(Unit.baseX + unitX[selectedUnit] + enemyUnits[selectedUnit].offsetX / 2, 
                Unit.baseY + unitY[selectedUnit] + enemyUnits[selectedUnit].offsetY / 2, 40, 20, 1, 1, true);
              exitPhase(32);
              for (int j = 0; j < unitList.size(); j++)
              {
                int n2;
                if (attackLevels[(n2 = ((Unit)unitList.get(j)).typeIndex)] > 1)
                {
                  // After a win, survivors are raised by 15% of their maximum, but never above
                  // half. With maxHp 200 and 40 HP the unit goes to 70, and with 90 HP it goes to
                  // 100. Units at 1 or less are set to 10 HP and 10 MP.
                  if (attackLevels[n2] < maxHp[n2] / 2)
                  {
                    attackLevels[n2] += maxHp[n2] * 3 / 20;
                    if (attackLevels[n2] >= maxHp[n2] / 2) {
                      attackLevels[n2] = (maxHp[n2] / 2);
                    }
                  }
                  // MP is raised by 16% of its maximum, capped at 40%. With maxMp 50 and 10 MP the
                  // unit reaches 18, and with 15 MP it stops at 20.
                  if (unitMp[n2] < maxMp[n2] * 2 / 5)
                  {
                    unitMp[n2] += maxMp[n2] * 16 / 100;
                    if (unitMp[n2] >= maxMp[n2] * 2 / 5) {
                      unitMp[n2] = (maxMp[n2] * 2 / 5);
                    }
                  }
                }
                else
                {
                  attackLevels[n2] = (unitMp[n2] = 10);
                }
              }
              return;
            }
            // The dead enemy is removed from the ready queue. Later entries shift forward so that
            // slot 0 stays the next to act.
            int k = -1;
            for (int j = 0; j <= hoverColumn; j++) {
              if (itemCounts3[j] == selectedUnit)
              {
                k = j;
                break;
              }
            }
            if (k >= 0)
            {
              for (int j = k; j < hoverColumn; j++) {
                itemCounts3[j] = itemCounts3[(j + 1)];
              }
              itemCounts3[hoverColumn] = -1;
              hoverColumn -= 1;
            }
            spawnEffects(Unit.baseX + unitX[selectedUnit] + enemyUnits[selectedUnit].offsetX / 2, 
              Unit.baseY + unitY[selectedUnit] + enemyUnits[selectedUnit].offsetY / 2, 40, 20, 1, 1, true);
            k = -1;
            // The dead enemy's index is removed from the living list. The count in slot 0 is
            // already decremented, so the scan runs one past it, and the freed tail slot is set to
            // -1.
            for (int j = 1; j <= columnOffsets[0] + 1; j++) {
              if (columnOffsets[j] == selectedUnit)
              {
                k = j;
                break;
              }
            }
            if (k >= 0)
            {
              for (int j = k; j < columnOffsets[0] + 1; j++) {
                columnOffsets[j] = columnOffsets[(j + 1)];
              }
            }
            columnOffsets[(columnOffsets[0] + 1)] = -1;
            flag3 = true;
          }
          if (!allUnits) {
            break;
          }
        }
      }
    }
    // The player's queue head is popped when the target survived or something died. activeCount is
    // decremented even when the head is not popped.
    if ((actors2[i].hp > 0) || (flag3))
    {
      actors[activeUnits[0]].acting = false;
      actionGauge[actors[activeUnits[0]].typeIndex] = 0;
      for (int j = 0; j < activeCount; j++) {
        activeUnits[j] = activeUnits[(j + 1)];
      }
      activeUnits[activeCount] = -1;
    }
    activeCount -= 1;
    selectedUnit = -1;
    for (int j = 0; j < actors.length; j++) {
      if (!actors[j].dead) {
        canAct[actors[j].typeIndex] = true;
      }
    }
    enemyTurn = false;
    busy = false;
    break;
  }
  case 27: 
    System.gc();
    spawnFlag = false;
    enterPhase(28);
    break;
  case 28: 
  {
    animFlags = -2013265920;
    // A negative delay on the acting enemy is clamped to zero.
    if (enemyUnits[itemCounts3[0]].delay < 0) {
      enemyUnits[itemCounts3[0]].delay = 0;
    }
    defending = false;
    int targetType = actors[enemyIndex].typeIndex;
    // A successful special action heals enemies by damageValue instead of hurting actors: all of
    // them for animationId 1, otherwise only the acting one. Either way HP is capped at maxHp.
    if (attackSuccess)
    {
      if (animationId == 1)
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
        enemyUnits[itemCounts3[0]].hp += damageValue;
        if (enemyUnits[itemCounts3[0]].hp > enemyUnits[itemCounts3[0]].maxHp) {
          enemyUnits[itemCounts3[0]].hp = enemyUnits[itemCounts3[0]].maxHp;
        }
      }
    }
    else if (areaAttack)
    {
      for (int u = 0; u < actors.length; u++) {
        if (!actors[u].dead)
        {
          int n3 = actors[u].typeIndex;
          attackLevels[n3] -= damageValue;
        }
      }
    }
    else
    {
      attackLevels[targetType] -= damageValue;
    }
    boolean flag3 = false;
    // The battle also ends once bonusCounter reaches bonusThreshold, as long as an actor is still
    // alive.
    if ((bonusThreshold > 0) && (bonusCounter == bonusThreshold) && (enemyLevels[0] > 0)) {
      exitPhase(32);
    }
    for (int u = 0; u < actors.length; u++) {
      if (!actors[u].dead)
      {
        // An area attack checks every living actor for death. Otherwise only enemyIndex is
        // checked, once.
        if (areaAttack) {
          enemyIndex = u;
        }
        int i = actors[enemyIndex].typeIndex;
        if (attackLevels[i] <= 0)
        {
          attackLevels[i] = 0;
          actors[enemyIndex].dead = true;
          enemyLevels[0] -= 1;
          busy = true;
          releaseMapLayers();
          busy = false;
          // When the last actor dies, enemyLevels[0] is held at 0 and the battle goes to phase 32
          // on its loss branch.
          if (enemyLevels[0] <= 0)
          {
            enemyLevels[0] = 0;
            exitPhase(32);
            return;
          }
          int k = -1;
          for (int j = 0; j <= activeCount; j++) {
            if (activeUnits[j] == enemyIndex)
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
          for (int j = 1; j <= enemyLevels[0] + 1; j++) {
            if (enemyLevels[j] == enemyIndex)
            {
              k = j;
              break;
            }
          }
          if (k >= 0)
          {
            for (int j = k; j < enemyLevels[0] + 1; j++) {
              enemyLevels[j] = enemyLevels[(j + 1)];
            }
          }
          enemyLevels[(enemyLevels[0] + 1)] = -1;
          flag3 = true;
        }
        if (!areaAttack) {
          break;
        }
      }
    }
    // The enemy queue head is popped and its gauge emptied, so it must refill before acting again.
    if ((attackLevels[targetType] >= 0) || (flag3))
    {
      enemyUnits[itemCounts3[0]].acting = false;
      enemyGauge[itemCounts3[0]] = 0;
      for (int u = 0; u < hoverColumn; u++) {
        itemCounts3[u] = itemCounts3[(u + 1)];
      }
      itemCounts3[hoverColumn] = -1;
      hoverColumn -= 1;
    }
    for (int u = 0; u < actors.length; u++) {
      if (!actors[u].dead) {
        canAct[actors[u].typeIndex] = true;
      }
    }
    enemyIndex = -1;
    busy = false;
    break;
  }
  case 29: 
    inBattle = true;
    canFlee = true;
    runIfValid();
    if (enemyLevels[0] > 0)
    {
      if ((lastKey >= 0) && (saveName != null))
      {
        if (hasDialog) {
          showDialog(loader, saveName);
        }
        lastKey = -1;
      }
      hasDialog = false;
      
      gameState = 18;
      releaseAllAssets();
      resetSpriteFlags();
      menuIndex = 0;
      busy = false;
    }
    else
    {
      if ((flagValues[1] == 26) && (hasDialog)) {
        openMainMenu();
      } else {
        openOptionsMenu();
      }
    }
    break;
  // Before the next phase starts, the attack images are dropped and collected, which frees memory
  // for that phase's own assets.
  case 30: 
    retryFlag = false;
    exitFlag = true;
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
    // canRender stays false while rewards are computed. busy is cleared only at the end.
    busy = true;
    canRender = false;
    gameOver = true;
    
    if (enemyLevels[0] > 0)
    {
      if (mapName.equals("/9.m")) {
        if (getFlag("ms3") == 2) {
          groupNumber += 1;
        }
        setFlag("kn", groupNumber);
      }
      int money = 0;
      for (int i = 0; i < enemyUnits.length; i++) {
        money += enemyUnits[i].power;
      }
      // The reward is scaled by a random 100% to 119%. A power sum of 300 gives 300 to 357.
      // fixedReward replaces that result, and the multipliers below still apply to it.
      money = money * (100 + Math.abs(random.nextInt()) % 20) / 100;
      if (fixedReward > 0) {
        money = fixedReward;
      }
      if (cheatFlag == 1) {
        money *= 2;
      } else if (cheatFlag == 2) {
        money *= 4;
      } else if (cheatFlag == 3) {
        money *= 5;
      }
      if (difficulty3 == 1) {
        money = money * 3 / 2;
      } else if (difficulty3 == 2) {
        money *= 2;
      }
      // One dead unit halves the reward once, however many are dead.
      for (int i = 0; i < unitList.size(); i++) {
        if (((Unit)unitList.get(i)).dead) {
          money /= 2;
          break;
        }
      }
      int hpSum = 0;
      for (int i = 0; i < enemyUnits.length; i++) {
        hpSum += enemyUnits[i].maxHp / 20;
      }
      // The coins are half of hpSum plus a random extra below hpSum/5. With hpSum 50 this gives
      // (50 + 0..9) / 2 = 25..29.
      int max = (hpSum + Math.abs(random.nextInt()) % (hpSum / 5)) / 2;
      addCoins(max, false);
      int m = 0;
      if (activeUnit >= 0)
      {
        // The array leaves room for the coin and item lines plus one experience line per actor.
        // With no item the array is one line shorter.
        mainMenuItems = new String[unitList.size() + 2];
        // Item counts stop increasing at 20.
        if (itemCounts[activeUnit] < 20) {
          itemCounts[activeUnit] += 1;
        }
        mainMenuItems[(m++)] = new StringBuffer().append("\u5f97\u5230\u94dc\u94b1\uff1a").append(max).toString();
        mainMenuItems[(m++)] = new StringBuffer().append("\u5f97\u5230\uff1a").append(itemNames[activeUnit]).toString();
      }
      else
      {
        int n = Math.abs(random.nextInt()) % 100;
        if ((n > 0) && (n < 8))
        {
          mainMenuItems = new String[unitList.size() + 2];
          mainMenuItems[(m++)] = new StringBuffer().append("\u5f97\u5230\u94dc\u94b1\uff1a").append(max).toString();
          int k = pickWeightedItem();
          if (itemCounts[k] < 20) {
            itemCounts[k] += 1;
          }
          mainMenuItems[(m++)] = new StringBuffer().append("\u5f97\u5230\uff1a").append(itemNames[k]).toString();
        }
        else
        {
          mainMenuItems = new String[unitList.size() + 1];
          mainMenuItems[(m++)] = new StringBuffer().append("\u5f97\u5230\u94dc\u94b1\uff1a").append(max).toString();
        }
      }
      if (actors.length == 1) {
        mainMenuItems[(m++)] = new StringBuffer().append("\u7ecf\u9a8c\uff1a+").append(money).toString();
      } else {
        for (int i = 0; i < actors.length; i++) {
          mainMenuItems[(i + m)] = new StringBuffer().append(actors[i].name).append(" ").append("\u7ecf\u9a8c\uff1a").append("+").append(money).toString();
        }
      }
      for (int i = 0; i < 3; i++)
      {
        skillCooldown[i] = (defenseBuffTimers[i] = attackBuffTimers[i] = 0);
        attackPower[i] = baseAttack[i];
        defensePower[i] = baseDefense[i];
        defense[i] = baseSpeed[i];
      }
      ItemList list = new ItemList(10);
      for (int i = 0; i < actors.length; i++)
      {
        int j = actors[i].typeIndex;
        // Units at level 50 or above gain no experience.
        if (attack[j] < 50)
        {
          int oldLevel = attack[j];
          // experience is added in steps of 500 so several level-ups can happen at once
          for (int k = 0; k <= money / 500; k++)
          {
            if (k == money / 500) {
              baseStats[j] += (long)(money % 500);
            } else {
              baseStats[j] += 500L;
            }
            if (baseStats[j] >= bonusStats[j] + expForLevel(j))
            {
              bonusStats[j] = bonusStats[j] + expForLevel(j);
              levelUpRole(j);
            }
          }
          String name = "";
          if (oldLevel < attack[j])
          {
            if (actors.length > 1) {
              name = new StringBuffer().append(actors[i].name).append(" ").toString();
            }
            list.add(new StringBuffer().append(name).append("\u5347\u7ea7\u81f3\uff1a").append(attack[j]).toString());
          }
        }
      }
      // animFrame2 is 20 when there are level-up lines to show, otherwise 10.
      animFrame2 = 10;
      if (list.size() > 0)
      {
        dropLines = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
          dropLines[i] = ((String)list.get(i));
        }
        animFrame2 = 20;
      }
    }
    else
    {
      inBattle = false;
      animFrame2 = 10;
    }
    busy = false;
    break;
  }
  System.gc();
}
}
