import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏引擎
 */
public class GameCanvas extends FullCanvas implements Runnable {
	public boolean running;
	public int tickCount;
	public int viewX;
	public int viewY;
	public int mapColumns;
	public int mapRows;
	public int tileSize;
	public int cameraX;
	public int cameraY;
	public int cameraDepth;
	public static ResourceLoader resourceLoader;
	public static final int[][][] layoutTable;
	public int menuCursor;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static int screenWidth;
	public static int[] actorSlots;
	public static int[] enemySlots;
	public static int[] statusEffects;
	public int levelIndex;
	public int[][] gridSizes;
	public int[][][] gridLayouts;
	public static int[] attackBuffTurns;
	public static int[] defenseBuffTurns;
	public static int[] agilityBuffTurns;
	public int messageCount;
	public int effectOffsetY;
	public int normalDamage;
	public int strongDamage;
	public int[] baseAttack;
	public int[] baseDefense;
	public int[] baseAgility;
	public int[] effectPhases;
	public int[] waveOffsets;
	public int guardingMember;
	public int effectColor;
	public int targetEnemy;
	public int targetMember;
	public int[] aliveSlots;
	public boolean menuOpen;
	public boolean useStrongDamage;
	public boolean effectActive;
	public boolean dialogVisible;
	public boolean itemUsable;
	public boolean[] effectFlags;
	public static boolean[] toolEnabled;
	public static boolean criticalHit;
	public static byte gameState;
	public byte[] menuFrameData;
	public static byte menuOption;
	public String[] textLines;
	public String[] messageLines;
	public static String[] dialogOptions;
	public Image glassImage;
	public Image menuSheet;
	public Image menuBackground;
	public Image menuTitle;
	public Image menuKeys;
	public Image[] portraitImages;
	public static Image panelImage;
	public static Image menuNameImage;
	public static Image menuDataImage;
	public static Image overlayImage;
	public static Image armFrameImage;
	public static Image elementImage;
	public static Image armRoleImage;
	public static Image[] flashImages;
	public static Image[] burstImages;
	public static Image[] sparkImages;
	public static Image[] arrowImages;
	public int enemyAttack;
	public int enemyDefense;
	public int damageTaken;
	public int damageDealt;
	public int memberAttack;
	public int memberDefense;
	public int selectedSkill;
	public static boolean usingSkill;
	public static boolean specialBattle;
	public static byte returnState;
	public static int battleMode;
	public static boolean fullScreenEffect;
	public static Unit hero;
	public static ItemList reserveList;
	public static ItemList unitList;
	public static Unit[] partyUnits;
	public static Unit[] enemyUnits;
	public static Image[] effectImages;
	public static Random random;
	public static String[] itemNames;
	public static String[] itemDescriptions;
	public int[][] trailHistory;
	public static byte[] itemIds;
	public static int[] itemCounts;
	public byte itemValueType;
	public static int[] hp;
	public static int[] maxHp;
	public static int[] mp;
	public static int[] maxMp;
	public static int[] agility;
	public int[] attackPower;
	public int[] defensePower;
	public int toolDuration;
	public int toolTimer;
	public boolean toolActive;
	public Menu messageMenu;
	public Menu cancelMenu;
	public Menu toolMenu;
	public Menu overlayMenu;
	public Menu slotMenu;
	public Menu itemMenu;
	public Overlay messagePanel;
	private static String[] guardStrings;
	private static long guardBase;
	private int guardCounter;
	private static long guardKey5 = 791009589;
	private static long guardKey9 = 19548;
	private static long guardKey11 = -188478153;
	private static long guardKey19 = -556274882;

	public void showItemInfo() 
	{
		// The item text shows name, count after a multiplication sign, and description, all
		// indexed through itemIds by the selected menu row.
		if (hasUsableItem(0)) 
		{
			prepareItemInfo();
			showNotice(
				new StringBuffer().append(itemNames[itemIds[itemMenu.selectedIndex()]])
				.append("\u00D7").append(itemCounts[itemIds[itemMenu.selectedIndex()]])
				.append("\n").append(itemDescriptions[itemIds[itemMenu.selectedIndex()]]).toString(), 0
				);
				
		}
		else
			showNotice("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
			
		// returnState 18 is where the notice returns to once closed.
		returnState = 18;
		gameState = 22;
	}

	public void loadMenuIcons() {
		if (menuBackground == null) {
			menuBackground = loadImageFile("/gm.png");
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
	
	public void loadMapScreen() 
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

		slotMenu = new Menu(menuSheet, menuFrameData, 8, 9, 0, 0, 5, 1);
		slotMenu.setGrid(gridLayouts[0], gridSizes[0]);
		
		slotMenu.refresh();
		slotMenu.loopNav = false;
		slotMenu.visible = true;

		loadSlotTypes(0);
		returnState = 18;
		gameState = 19;
	}	

	
	public void releaseImages(){
		// menuSheet is kept when battleMode is -1; everything else is released and a collection is
		// requested to free heap.
		if(battleMode!=-1){
			menuSheet=null;
		}
		panelImage = null;
		portraitImages[0] = null;
		portraitImages[1] = null;
		portraitImages[2] = null;
		portraitImages[3] = null;
		portraitImages[4] = null;
		armFrameImage = null;
		elementImage = null;
		armRoleImage = null;
		menuNameImage = null;
		menuDataImage = null;
		overlayImage = null;
		System.gc();
	}
	
	public void openDialogPanel() {
		// integrity check
		if (guardKey11 != guardHash(guardStrings[11]) - guardBase){
			return;
		}
		// All three save slots are read before the dialog is built so their data can be shown.
		for(int i = 0;i < 3;i++)
			loadSaveSlot(i);
		
		if (returnState == 110) 
		{
			// With returnState 110 the option menu is nearly screen width; otherwise it is a fixed
			// 150 pixels.
			overlayMenu = new Menu(null, dialogOptions, 0, 0, 3, 1, screenWidth - 25);
		} 
		else
		 {
			overlayMenu = new Menu(null, dialogOptions, 0, 0, 3, 1, 150);
		}
		
		overlayMenu.loopNav = false;
		overlayMenu.centered = true;
		overlayMenu.layout();
		overlayMenu.build();
		overlayMenu.refresh();
		
		gameState = 35;
	}
	
	public void useHpItem(int slot, int itemType) 
	{
		Unit unit = (Unit)(unitList.get(slot));
		
		// A fainted unit can't be healed; itemUsable is cleared so the item is not consumed.
		if (unit.fainted) 
		{
			itemUsable = false;
			showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
		} else 
		{
			int index = unit.unitIndex;
			// HP is capped at maxHp after adding, so overhealing is discarded.
			hp[index] += getItemValue(itemType, 7);
			if (hp[index] > maxHp[index]) {
				hp[index] = maxHp[index];
			}
		}
	}

	public void useMpItem(int slot, int itemType) 
	{
		Unit unit = (Unit)(unitList.get(slot));
		
		if (unit.fainted) 
		{
			itemUsable = false;
			showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
		} else 
		{
			int index = unit.unitIndex;
			mp[index] += getItemValue(itemType, 8);
			if (mp[index] > maxMp[index]) {
				mp[index] = maxMp[index];	
			}
		}
	}
	
	public void applyBuffItem(int slot, int itemType, int buffKind) 
	{
		Unit unit = (Unit)(unitList.get(slot));
		// Buffs only apply when battleMode is not 0 and the target has not fainted; otherwise
		// itemUsable is cleared so the caller can skip consuming the item.
		if(battleMode != 0 && !unit.fainted){
			int index = unit.unitIndex;
			if(buffKind == 1){
				attackBuffTurns[index] = getItemValue(itemType, 2); 
				// When the target is the unit currently acting, one extra turn is added,
				// presumably because decayBuffs will take a turn off at the end of this same
				// action.
				if(slot == actorSlots[0])
					attackBuffTurns[index]++;
				// The buff is reapplied from the base value, so repeated items refresh rather than
				// stack; e.g. base 80 with 25 percent gives 100.
				attackPower[index] = baseAttack[index];
				attackPower[index] += attackPower[index] * getItemValue(itemType, 9) / 100;
			}
			if(buffKind == 2){
				defenseBuffTurns[index] = getItemValue(itemType, 2);
				defensePower[index] = baseDefense[index];
				defensePower[index] += defensePower[index] * getItemValue(itemType, 10) / 100;
			}
			if(buffKind == 3){
				agilityBuffTurns[index] = getItemValue(itemType, 2);
				agility[index] = baseAgility[index];
				// Agility is raised by a flat amount, not a percentage like attack and defence.
				agility[index] += getItemValue(itemType, 11);
			}
		}
		else{
			itemUsable = false;
			showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
		}
	}

	public void applyGrowthItem(int slot, int itemType, int statKind) 
	{
		// Growth items are refused when battleMode is -1. Unlike buffs, they add straight to
		// current stats with no base-value reset and no turn count.
		if (battleMode == -1) 
		{
			itemUsable = false;
			showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
		} else 
		{
			// The list slot is mapped to unitIndex, which indexes the shared stat arrays.
			int index = ((Unit)(unitList.get(slot))).unitIndex;
			if (statKind == 1) {
				maxHp[index] += getItemValue(itemType, 7);
			} else if (statKind == 2) {
				maxMp[index] += getItemValue(itemType, 8);
			} else if (statKind == 3) {
				attackPower[index] += getItemValue(itemType, 9);
			} else if (statKind == 4) {
				defensePower[index] += getItemValue(itemType, 10);
			} else if (statKind == 5) {
				agility[index] += getItemValue(itemType, 11);
			}
		}
	}
	
	public void useReviveItem(int slot, int itemType) 
	{
		if (((Unit)(unitList.get(slot))).fainted) 
		{
			int index = ((Unit)(unitList.get(slot))).unitIndex;
			((Unit)(unitList.get(slot))).fainted = false;
			aliveSlots[0]++;
			// rebuild the list of slots that are still standing
			int start = 0;
			// aliveSlots[0] holds the count and entries 1..count hold the list indices of
			// non-fainted units in ascending order; the count is raised first so the rebuilt list
			// includes the revived unit.
			for(int j3 = 1; j3 < aliveSlots[0] + 1; j3++){
				for(int j4 = start; j4 < unitList.length; j4++){
					if(!((Unit)unitList.get(j4)).fainted){
						aliveSlots[j3] = j4;
						start = j4 + 1;
						break;
					}
				}
			}

			if (itemType == 1) {
				// Revive of kind 1 restores 15 percent of max HP on top of the current value, e.g.
				// max 200 adds 30; there is no cap against maxHp here.
				hp[index] += maxHp[index] * 3 / 20;
			} else if (itemType == 2) {
				// Kind 2 sets HP to full and adds 40 percent of max MP, capped at maxMp.
				hp[index] = maxHp[index];
				mp[index] += maxMp[index] * 2 / 5;
				if (mp[index] > maxMp[index]) {
					mp[index] = maxMp[index];
				}
			}
			// Reviving clears any status effect on that unit.
			statusEffects[index] = 0;
		} else {
			itemUsable = false;
			showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
		}
	}
	
	public void calculateBattleDamage(int side) {
		// integrity check
		if(guardKey9 != guardHash(guardStrings[9]) - guardBase){
			return;
		}
		if (side == 1) {
			// random.nextInt() can be negative, so the % 6 term ranges -5..5 and the defence
			// multiplier is 90..100 percent; e.g. defence 40 gives 36..40.
			memberDefense = defensePower[partyUnits[targetMember].unitIndex]*(95 + random.nextInt() % 6)/100;
			if (targetMember == guardingMember) {
				// The guarding member takes a quarter more defence, e.g. 40 becomes 50; integer
				// division drops the remainder.
				memberDefense += memberDefense/4;
			}
			if (specialBattle) {
				if (useStrongDamage) {
					damageTaken = strongDamage;
				} else {
					damageTaken = normalDamage;
				}
			} else {
				// nextInt() % 10 spans -9..9, so enemy attack is scaled to 91..109 percent.
				enemyAttack = enemyUnits[enemySlots[0]].attack*(100 + random.nextInt() % 10)/100;
				damageTaken = enemyAttack - memberDefense;
			}
			// A zero or negative result is replaced by a small random hit of 1..19, since the % 10
			// term can be negative; damage taken is never left at zero or below.
			if (damageTaken <= 0) {
				damageTaken = random.nextInt() % 10 + 10;
			}
			// The guard lasts only for one incoming hit, so it is cleared after every enemy-side
			// calculation.
			guardingMember = -1;
		} else if (usingSkill) {
			// Skill damage ignores enemy defence and varies by 96..104 percent of the computed
			// skill power.
			damageDealt = computeSkillPower(selectedSkill, partyUnits[actorSlots[0]].unitIndex) * (100 + random.nextInt() % 5) / 100;
		} else {
			memberAttack = attackPower[partyUnits[actorSlots[0]].unitIndex] * (100 + random.nextInt() % 10) / 100;
			enemyDefense = enemyUnits[targetEnemy].defense * (95 + random.nextInt() % 6) / 100;
			damageDealt = memberAttack - enemyDefense;
			if (damageDealt <= 0) {
				damageDealt = random.nextInt() % 10 + 10;
			}
			if (criticalHit) {
				// A critical hit adds four fifths, e.g. 50 becomes 90.
				damageDealt += (damageDealt * 4) / 5;
			}
		}
	}

	public void prepareSkillEffect(int effect, boolean skillAttack) {
		// integrity check
		if (guardKey5 != guardHash(guardStrings[5]) - guardBase) {
			return;
		}
		int side = 0;
		effectOffsetY = -24;
		effectFlags[0] = effectFlags[1] = effectFlags[2] = false;
		effectActive = true;
		if (skillAttack) {
			damageDealt = computeSkillPower(effect, partyUnits[actorSlots[0]].unitIndex) * (100 + random.nextInt() % 5) / 100;
		} else {
			if (specialBattle) {
				side = 1;
			}
			calculateBattleDamage(side);
		}
		// All effect image arrays are dropped first so images from the previous effect are not
		// kept in memory; the null checks below then always reload.
		effectImages = null;
		flashImages = null;
		burstImages = null;
		sparkImages = null;
		arrowImages = null;
		switch (effect) {
			case 0:
				if (effectImages == null) {
					effectImages = new Image[2];
				}
				if (effectImages[0] == null) {
					effectImages[0] = resourceLoader.loadImage("/mg01.png");
				}
				if (effectImages[1] == null) {
					effectImages[1] = resourceLoader.loadImage("/mg02.png");
				}
				effectColor = -2013200640;
				break;
			case 1:
				if (effectImages == null) {
					effectImages = new Image[2];
				}
				if (effectImages[0] == null) {
					effectImages[0] = resourceLoader.loadImage("/mg01.png");
				}
				if (effectImages[1] == null) {
					effectImages[1] = resourceLoader.loadImage("/mg02.png");
				}
				effectColor = -2013200640;
				break;
			case 2:
				if (effectImages == null) {
					effectImages = new Image[1];
				}
				if (effectImages[0] == null) {
					effectImages[0] = resourceLoader.loadImage("/mg3.png");
				}
				effectColor = -1996488960;
				break;
			case 3:
				if (effectImages == null) {
					effectImages = new Image[1];
				}
				if (usingSkill) {
					if (effectImages[0] == null) {
						effectImages[0] = resourceLoader.loadImage("/mg41.png");
					}
				} else if (effectImages[0] == null) {
					effectImages[0] = resourceLoader.loadImage("/mg42.png");
				}
				effectColor = -1996553985;
				break;
			case 4:
				if (effectImages == null) {
					effectImages = new Image[3];
				}
				if (effectImages[0] == null && effectImages[0] == null) {
					effectImages[0] = resourceLoader.loadImage("/mg5.png");
				}
				effectColor = -2013265665;
				break;
			case 5:
				if (effectImages == null) {
					effectImages = new Image[1];
				}
				if (effectImages[0] == null) {
					effectImages[0] = resourceLoader.loadImage("/mg6.png");
				}
				effectColor = -1275068416;
				break;
			case 6:
				if (effectImages == null) {
					effectImages = new Image[2];
				}
				if (effectImages[0] == null) {
					effectImages[0] = resourceLoader.loadImage("/mg7.png");
				}
				if (effectImages[1] == null) {
					effectImages[1] = resourceLoader.loadImage("/mg71.png");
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
				if (effectImages == null) {
					effectImages = new Image[2];
				}
				if (effectImages[0] == null) {
					effectImages[0] = resourceLoader.loadImage("/mg151.png");
				}
				if (effectImages[1] == null) {
					effectImages[1] = resourceLoader.loadImage("/mg152.png");
				}
				effectColor = -2013265665;
				break;
			case 8:
				// Effects 8 and 10 draw over the whole screen instead of over one target.
				fullScreenEffect = true;
				break;
			case 9:
				if (effectImages == null) {
					effectImages = new Image[2];
				}
				if (effectImages[0] == null) {
					effectImages[0] = loadImageFile("/actArrow_1.png");
					effectImages[1] = loadImageFile("/actArrow_2.png");
				}
				effectColor = -2013265665;
				break;
			case 10:
				if (effectImages == null) {
					effectImages = new Image[2];
					// Effect 10 picks a different image pair in a special battle.
					if (specialBattle) {
						effectImages[0] = resourceLoader.loadImage("/mg83.png");
						effectImages[1] = resourceLoader.loadImage("/mg84.png");
					} else {
						effectImages[0] = resourceLoader.loadImage("/mg81.png");
						effectImages[1] = resourceLoader.loadImage("/mg82.png");
					}
				}
				effectColor = -2013265665;
				fullScreenEffect = true;
				break;
			case 11:
				if (effectImages == null) {
					effectImages = new Image[1];
				}
				if (effectImages[0] == null) {
					effectImages[0] = resourceLoader.loadImage("/mg11.png");
				}
				effectColor = -2013265665;
				break;
			case 12:
				if (flashImages == null) {
					flashImages = new Image[2];
					flashImages[0] = resourceLoader.loadImage("/mg12.png");
					flashImages[1] = resourceLoader.loadImage("/mg13.png");
				}
				effectColor = -2013265665;
				break;
			case 13:
				effectColor = -2013200640;
				break;
			case 14:
				if (effectImages == null) {
					effectImages = new Image[2];
				}
				if (effectImages[0] == null) {
					effectImages[0] = resourceLoader.loadImage("/mg01.png");
				}
				if (effectImages[1] == null) {
					effectImages[1] = resourceLoader.loadImage("/mg02.png");
				}
				if (burstImages == null) {
					burstImages = new Image[1];
				}
				if (burstImages[0] == null) {
					burstImages[0] = resourceLoader.loadImage("/mg14.png");
				}
				effectColor = -1996554240;
				break;
			case 15:
				if (effectImages == null) {
					effectImages = new Image[1];
				}
				if (effectImages[0] == null) {
					effectImages[0] = resourceLoader.loadImage("/mg15.png");
				}
				if (sparkImages == null) {
					sparkImages = new Image[2];
				}
				if (sparkImages[0] == null) {
					sparkImages[0] = resourceLoader.loadImage("/mg151.png");
				}
				if (sparkImages[1] == null) {
					sparkImages[1] = resourceLoader.loadImage("/mg152.png");
				}
				effectColor = -2013265665;
				break;
			case 16:
				if (effectImages == null) {
					effectImages = new Image[1];
				}
				if (effectImages[0] == null) {
					effectImages[0] = resourceLoader.loadImage("/mg16.png");
				}
				effectColor = -2013265665;
				break;
			case 17:
				effectColor = -1999406348;
				break;
			case 18:
				if (effectImages == null) {
					effectImages = new Image[3];
				}
				if (effectImages[0] == null) {
					effectImages[0] = resourceLoader.loadImage("/mg19.png");
				}
				if (effectImages[1] == null) {
					effectImages[1] = resourceLoader.loadImage("/mg182.png");
				}
				if (effectImages[2] == null) {
					effectImages[2] = resourceLoader.loadImage("/mg183.png");
				}
				effectColor = -1275068416;
				break;
			case 19:
				if (effectImages == null) {
					effectImages = new Image[2];
				}
				if (effectImages[0] == null) {
					effectImages[0] = resourceLoader.loadImage("/mg01.png");
				}
				if (effectImages[1] == null) {
					effectImages[1] = resourceLoader.loadImage("/mg02.png");
				}
				if (arrowImages == null) {
					arrowImages = new Image[2];
				}
				if (arrowImages[0] == null) {
					arrowImages[0] = loadImageFile("/actArrow_1.png");
				}
				if (arrowImages[1] == null) {
					arrowImages[1] = loadImageFile("/actArrow_2.png");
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
		for (int i = trailHistory.length - 1; i > 0; i--) {
			trailHistory[i][0] = trailHistory[i - 1][0];
			trailHistory[i][1] = trailHistory[i - 1][1];
			trailHistory[i][2] = trailHistory[i - 1][2];
		}
		trailHistory[0][0] = hero.posX;
		trailHistory[0][1] = hero.posY;
		trailHistory[0][2] = hero.direction;
	}
	
	public boolean hasUsableItem(int kind){
		boolean found = false;
		for(int i = 0;i < itemCounts.length;i++){
			// Kind 0 matches item values 5..19 and kind 1 matches values above 19; only items with
			// a positive count qualify.
			if((kind == 0 && getItemValue(i, itemValueType) >= 5 && getItemValue(i, itemValueType) <= 19 || kind == 1 && getItemValue(i, itemValueType) > 19) && itemCounts[i] > 0){
				found = true;
			}
		}
		return found;
	}
	
	public void handleItemUse(Unit unit) 
	{
		if (isValidTarget(unit)) 
		{
			if (isTargetable(unit)){
				// A guarded unit gets no action from its own skill.
				if(!unit.guarded){
					applyAction(unit, unit.skillId);
				}
			}else{
				applyAction(unit, 1);
			}
		}
	}
	
	/**
	 * Returns the first reserve entry whose unitIndex matches, or null if none does.
	 */
	public Unit findItemByKind(int itemKind) {
		for (int i = 0; i < reserveList.size(); i++) {
			if (((Unit) reserveList.get(i)).unitIndex == itemKind) {
				return (Unit) reserveList.get(i);
			}
		}
		return null;
	}

	public void selectTool(int choice) {
		// integrity check
		if (guardKey19 != guardHash(guardStrings[19]) - guardBase) {
			return;
		}
		switch (choice) {
			case 0:
				toolMenu = null;
				gameState = 18;
				// Using a tool needs MP above zero; the menu is closed and the state returns to 18
				// before the check, so a refusal still leaves the menu.
				if (mp[menuOption] <= 0) {
					showMessage("\u7075\u529b\u4e0d\u591f\u4e86\uff01", 2000, false);
					return;
				}

				toolDuration = 5;
				toolTimer = 0;
				toolActive = true;
				if (menuOption == 0) {
					if (glassImage == null) {
						glassImage = loadImageFile("/glass.png");
					}
					if (!toolEnabled[0]) {
						toolEnabled[0] = true;
					}
				} else if (menuOption == 1) {
					// Tool 1 swaps the hero to a larger sprite with its own frame size and offset;
					// cancelTool restores the normal sprite and sizes.
					toolEnabled[1] = true;
					hero.sprite = null;
					if (hero.sprite == null) {
						hero.sprite = loadImageFile("/rr0.png");
						hero.spriteX = 25;
						hero.spriteY = 43;
						hero.spriteOffset = 8;
					}
				}
				break;
			case 1:
				toolMenu = null;
				gameState = 18;
				break;
			default:
				break;
		}
	}
	
	public void cancelTool(int choice){
		switch(choice){
			case 0:
				if(menuOption == 0){
					if(toolEnabled[0]){
						toolEnabled[0] = false;
					}
					glassImage = null;
				}else if(menuOption == 1){
					toolEnabled[1] = false;
					
					hero.sprite = null;
					if(hero.sprite == null){
						hero.sprite = loadImageFile("/r0.png");
						hero.spriteX = 18;
						hero.spriteY = 36;
						hero.spriteOffset = 4;
					}					
				}
				cancelMenu = null;
				// State 16 is kept as is so cancelling does not leave that state.
				if (gameState != 16) {
					gameState = 18;
				}
				break;
			case 1:
				cancelMenu = null;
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
		String arr[] = new String[messageCount];
		for(int i = 0;i < messageCount;i++)
			arr[i]  = messageLines[i];
	    messageMenu = new Menu(null, arr, 0, 40, messageCount, 1, 130);
	    messageMenu.build();
	    gameState = 106;
	    messagePanel.open();
	    messagePanel.start();
	}
	
	/**
	 * Each buff counter counts down once per call; reaching zero restores the matching stat from
	 * its base value. Counters already at zero are left alone.
	 */
	public void decayBuffs(int slot) 
	{
		int index = ((Unit)(unitList.get(slot))).unitIndex;
		
		if (attackBuffTurns[index] > 0) 
		{
			attackBuffTurns[index]--;
			if (attackBuffTurns[index] == 0) 
			{
				attackPower[index] = baseAttack[index];
			}
		}
		if (defenseBuffTurns[index] > 0) 
		{
			defenseBuffTurns[index]--;
			if (defenseBuffTurns[index] == 0) 
			{
				defensePower[index] = baseDefense[index];
			}
		}
		if (agilityBuffTurns[index] > 0) 
		{
			agilityBuffTurns[index]--;
			if (agilityBuffTurns[index] == 0) 
			{
				agility[index] = baseAgility[index];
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
}
