import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
   public boolean running;
   public int frameCount;
   public int tick;
   public int offsetX;
   public int offsetY;
   public int scrollX;
   public int scrollY;
   public int cursorX;
   public int cursorY;
   public int mapWidth;
   public int mapHeight;
   public int viewX;
   public int viewY;
   public int stepCount;
   public int moveDir;
   public int moveSpeed;
   public int timer;
   public int delay;
   public int phase;
   public Clock clock;
   private Thread gameThread;
   public static ResourceLoader resourceLoader;
   public static final Font font;
   public long lastTime;
   public static final int[][][] layoutTable;
   public int pageIndex;
   public static int originX;
   public static int originY;
   public static int areaHeight;
   public static int screenWidth;
   public static int screenHeight;
   public static int halfWidth;
   public static int panelX;
   public static int panelY;
   public static int halfHeight;
   public static int[] activeUnits;
   public static int[] targetUnits;
   public int menuState;
   public int menuTimer;
   public int waitCount;
   public int scrollOffset;
   public int fieldY;
   public int[] questIds;
   public int[][][] tileLayers;
   public static int[] animFrames;
   public static int[] animDelays;
   public int shopType;
   public int tradeMode;
   public int shopIndex;
   public int groupCount;
   public int[] slotLevels;
   public int focusTarget;
   public int battleTurn;
   public boolean paused;
   public boolean itemUsed;
   public boolean canMove;
   public boolean needsRepaint;
   public boolean showSetInfo;
   public boolean gameOver;
   public static boolean hasBuff;
   public static boolean criticalMode;
   public static byte gameState;
   public byte questCount;
   public byte menuTab;
   public static byte[] settings;
   public byte[][] skillIds;
   public String[] memberNames;
   public boolean easyEscape;
   public static boolean hardEscape;
   public static final String[] questTexts;
   public static final String[] sideQuestNames;
   public static final String[] sideQuestTexts;
   public static final String[] saveMenuLabels;
   public static final String[] skillNames;
   public static final String[] setDescriptions;
   public static String[] saveSlotLabels;
   public Image armImage;
   public Image frameImage;
   public Image iconImage;
   public Image headImage;
   public Image[] cachedImages;
   public static Image sdImage;
   public static Image moneyImage;
   public int focusIndex;
   public static byte levelId;
   public static int battleMode;
   public byte previousState;
   public static ObjectList bagList;
   public static ObjectList unitList;
   public static Unit[] actors;
   public boolean canRender;
   public static Random random;
   public static String[] itemNames;
   public static String[] armDescs;
   public static String[] skillDescs;
   public boolean canFlee;
   public int flagBits;
   public int currentSlot;
   public static byte[][] assignments;
   public static byte[] bagItems;
   public static int[] itemCounts;
   public static byte[] armTiers;
   public static int[] itemPrices;
   public int[] unitLevels;
   public static int[] critChances;
   public static int[] defaultSlots;
   public Menu questMenu;
   public Menu tradeMenu;
   public Menu shopMenu;
   public Menu buyMenu;
   public Menu infoPanel;
   public Menu mainMenu;
   public Menu inventoryMenu;
   public Menu confirmMenu;
   public Menu toolMenu;
   public Menu partyMenu;
   public Menu battleMenu;
   public Menu saveMenu;
   public Menu loadMenu;
   public Menu menuOverlay;
   public Menu equipMenu;
   public Menu bagMenu;
   public Menu characterMenu;
   public Menu helpMenu;
   public Menu gameOverMenu;
   private static String[] checkStrings;
   private static long checkOffset;
   private int checkState;
   private static long checkValue = 791009589;

   public void onMenuChoice(Object source, int type, int choice) {
      if (type == 0) {
         if (source == this.helpMenu) {
            // the help menu has no selection action
         } else if (source == this.partyMenu) {
            this.closePartyMenu(choice);
         } else if (source == this.toolMenu) {
            this.selectTool(choice);
         } else if (source == this.tradeMenu) {
            switch(choice) {
            case 0:
               this.tradeMode = 0;
               this.selectAction();
               break;
            case 1:
               this.tradeMode = 1;
               this.selectAction();
            }
         } else if (source == this.shopMenu) {
            this.shopIndex = this.shopMenu.selectedIndex();
            this.showStatusMenuChoice();
         } else if (source == this.buyMenu) {
            switch(choice) {
            case 0:
               // The buy menu is dropped before the state is set back to 112 for all three
               // choices, so the shop menu is the one that stays active.
               this.buyMenu = null;
               gameState = 112;
               if (this.tradeMode == 0) {
                  // Buying is refused when the price would take flagBits below zero; a price
                  // exactly equal to flagBits is allowed and leaves zero.
                  if (this.flagBits - itemPrices[this.shopIndex] < 0) {
                     showToast("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 0, false);
                  } else if ((this.shopType != 0 || getItemValue(armTiers[this.shopIndex], 2) != 9 || itemCounts[armTiers[this.shopIndex]] <= 2) && (this.shopType != 0 || getItemValue(armTiers[this.shopIndex], 2) == 9 || itemCounts[armTiers[this.shopIndex]] <= 0) && (this.shopType != 1 || itemCounts[armTiers[this.shopIndex]] <= 19)) {
                     this.flagBits -= itemPrices[this.shopIndex];
                     this.addItem(armTiers[this.shopIndex], false);
                     showToast("\u8d2d\u4e70\u6210\u529f\uff01", 0, false);
                  } else {
                     showToast("\u6570\u91cf\u5df2\u6ee1\uff01", 0, false);
                  }
               } else {
                  // Selling credits the full listed price and takes one from the stack. Nothing
                  // here checks that the count is above zero first, so the count can go negative
                  // if this is reached with an empty stack.
                  this.flagBits += itemPrices[this.shopIndex];
                  itemCounts[armTiers[this.shopIndex]]--;
                  showToast("\u5356\u51fa\u6210\u529f\uff01", 0, false);
               }
               break;
            case 1:
               showToast(armDescs[armTiers[this.shopIndex]], 0, false);
               break;
            case 2:
               this.buyMenu = null;
               this.shopMenu.activate();
               gameState = 112;
            }
         } else if (source == this.menuOverlay) {
            // Closing the overlay restores the state saved in previousState and then reactivates
            // whichever menu owned that state. The order matters because the checks below read the
            // restored gameState.
            if (choice == 0) {
               gameState = this.previousState;
               this.canRender = true;
               this.menuOverlay = null;
               System.gc();
               if (this.gameOver) {
                  if (this.gameOverMenu != null) {
                     this.gameOverMenu.activate();
                  }
               } else if (gameState == 23 && this.battleTurn < 0) {
                  this.characterMenu.activate();
               } else if (gameState == 21) {
                  this.inventoryMenu.activate();
               } else if (gameState == 22) {
                  this.bagMenu.activate();
               } else if (gameState == 15 && this.battleMenu != null && this.battleTurn < 0) {
                  this.battleMenu.activate();
               }
            }
         } else if (source == this.loadMenu) {
            if (this.hasSave(choice)) {
               this.resetCursor();
               this.enterStage(true, choice);
               this.waitCount = 0;
            }
         } else if (source == this.saveMenu) {
            // Before saving, slotLevels records which units fill the three party slots, with -1
            // for an empty slot. With two units, slot 1 takes the id of the unit from bagList
            // marked inParty. With three units, the fixed defaultSlots order is used.
            if (unitList.size() == 1) {
               this.slotLevels[0] = 0;
               this.slotLevels[1] = this.slotLevels[2] = -1;
            } else if (unitList.size() == 2) {
               this.slotLevels[0] = 0;
               this.slotLevels[2] = -1;
               for (int index = 0; index < 2; ++index) {
                  Unit unit = (Unit)bagList.get(index);

                  if (unit.inParty) {
                     this.slotLevels[1] = unit.id;
                  }
               }
            } else if (unitList.size() == 3) {
               for (int index = 0; index < 3; ++index) {
                  this.slotLevels[index] = defaultSlots[index];
               }
            }

            this.saveGame(choice);
            this.resetCursor();
            this.waitCount = 0;
         } else if (source == this.confirmMenu) {
            switch(choice) {
            case 0:
               this.confirmMenu = null;
               this.resetCursor();
               gameState = 18;
               break;
            case 1:
               this.openSaveMenu();
               break;
            case 2:
               levelId = 14;
               this.openDialogPanel();
               break;
            case 3:
               this.openMainMenu();
               break;
            case 4:
               gameState = -1;
               System.gc();
               this.exitToMenu(0);
            }
         } else if (source == this.mainMenu) {
            switch(choice) {
            case 0:
               if (settings[0] == 1) {
                  this.setSoundEnabled(false);
               } else {
                  this.setSoundEnabled(true);
               }

               this.refreshMenu();
            }
         } else if (source == this.battleMenu) {
            switch(choice) {
            case 0:
               this.battleMenu.visible = false;
               criticalMode = false;
               // The modulo can give values from -99 to 99, so the abs folds them into 0..99. The
               // roll is inclusive of the chance, so a chance of 10 succeeds on 11 of 100 values.
               int critRoll = Math.abs(random.nextInt() % 100);

               if (critRoll >= 0 && critRoll <= critChances[actors[activeUnits[0]].id]) {
                  criticalMode = true;
               }

               this.acquireUnit();
               break;
            case 1:
               this.openCharacterMenu(activeUnits[0], 1);
               break;
            case 2:
               this.focusTarget = activeUnits[0];
               this.decayBuffs(this.focusTarget);
               this.removePartyMember();
               this.releaseMapLayers();
               this.canRender = true;
               break;
            case 3:
               this.menuTab = 1;
               if (this.hasUsableItem(0)) {
                  this.openTargetMenu();
                  this.showMessage(itemNames[bagItems[this.bagMenu.selectedIndex()]] + "\u00d7" + itemCounts[bagItems[this.bagMenu.selectedIndex()]] + "\n" + armDescs[bagItems[this.bagMenu.selectedIndex()]], 0);
               } else {
                  this.showMessage("没有任何物品", 0);
               }

               gameState = 22;
               break;
            case 4:
               int fleeRoll = Math.abs(random.nextInt() % 100);

               // The flee threshold is 10 with easyEscape, otherwise 90 with hardEscape, otherwise
               // 70. The flee succeeds only when the roll is at or above the threshold and canFlee
               // is set. With the default 70, rolls 70..99 succeed, 30 of 100. The negative check
               // can never be true after abs.
               if ((fleeRoll < 0 || fleeRoll >= (this.easyEscape ? 10 : (hardEscape ? 90 : 70))) && this.canFlee) {
                  this.resetSpriteFlags();
                  this.releaseAllAssets();
                  this.runIfValid();
                  System.gc();
                  gameState = 18;
               } else {
                  this.canRender = true;
                  showToast("撤退失败！", 500, false);
                  this.decayBuffs(activeUnits[0]);
                  this.removePartyMember();
                  this.releaseMapLayers();
                  this.startCooldown(3);
                  gameState = 15;
               }
            }
         } else if (source == this.bagMenu) {
            if (bagItems[this.bagMenu.selectedIndex()] >= 0 && itemCounts[bagItems[this.bagMenu.selectedIndex()]] > 0) {
               // Item kinds (field 1) above 17 are used straight from the bag with no target. Kind
               // 18 is blocked when battleMode is -1, and kind 19 is blocked when battleMode is 0.
               // Lower kinds go on to a party-member target list.
               if (getItemValue(bagItems[this.bagMenu.selectedIndex()], 1) > 17) {
                  this.itemUsed = true;
                  byte itemId = bagItems[this.bagMenu.selectedIndex()];

                  if (getItemValue(itemId, 1) == 18) {
                     if (battleMode == -1) {
                        this.itemUsed = false;
                        showToast("无法使用该物品！", 1000, false);
                     } else {
                        this.canMove = false;
                     }
                  } else if (getItemValue(itemId, 1) == 19) {
                     if (battleMode == 0) {
                        this.itemUsed = false;
                        showToast("无法使用该物品！", 1000, false);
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
                        bagItems[this.bagMenu.selectedIndex()] = -1;
                        this.bagMenu.counts = itemCounts;
                        this.bagMenu.itemIds[this.bagMenu.selectedIndex()] = -1;
                        this.clock = null;
                        this.showMessage("没有任何物品", 0);
                     } else {
                        this.showMessage(itemNames[bagItems[this.bagMenu.selectedIndex()]] + "×" + itemCounts[bagItems[this.bagMenu.selectedIndex()]] + "\n" + armDescs[bagItems[this.bagMenu.selectedIndex()]], 0);
                     }

                     if (this.inventoryMenu != null) {
                        this.inventoryMenu = null;
                        System.gc();
                     }

                     this.bagMenu.activate();
                     gameState = 22;
                  }
               } else {
                  this.memberNames = new String[unitList.size()];

                  for (int index = 0; index < unitList.size(); ++index) {
                     Unit unit = (Unit)unitList.get(index);

                     this.memberNames[index] = unit.name;
                  }

                  this.inventoryMenu = new Menu((Image)null, this.memberNames, 0, 0, unitList.size(), 1, 63);
                  this.inventoryMenu.rowHeight = 20;
                  this.inventoryMenu.itemWidth = 63;
                  this.inventoryMenu.x = panelX + 30;
                  this.inventoryMenu.y = panelY + 50;
                  this.inventoryMenu.center();
                  this.inventoryMenu.computeSize();
                  this.inventoryMenu.prepare();
                  this.inventoryMenu.activate();
                  gameState = 21;
               }
            }
         } else if (source == this.inventoryMenu) {
            byte itemId = bagItems[this.bagMenu.selectedIndex()];
            int target = this.inventoryMenu.selectedIndex();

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
                  this.applyItemBoost(target, itemId, getItemValue(itemId, 1) - 10);
               } else if (getItemValue(itemId, 1) == 16 || getItemValue(itemId, 1) == 17) {
                  this.useReviveItem(target, getItemValue(itemId, 1) - 15);
               }

               if (this.itemUsed) {
                  --itemCounts[itemId];
                  if (itemCounts[itemId] <= 0) {
                     itemCounts[itemId] = 0;
                     bagItems[this.bagMenu.selectedIndex()] = -1;
                     this.bagMenu.counts = itemCounts;
                     this.bagMenu.itemIds[this.bagMenu.selectedIndex()] = -1;
                     this.clock = null;
                     this.showMessage("没有任何物品", 0);
                  } else {
                     this.showMessage(itemNames[bagItems[this.bagMenu.selectedIndex()]] + "×" + itemCounts[bagItems[this.bagMenu.selectedIndex()]] + "\n" + armDescs[bagItems[this.bagMenu.selectedIndex()]], 0);
                  }
               }
            }

            // During battle, using an item spends the turn the same way a failed flee does.
            // Outside battle, control goes back to the bag.
            if (this.itemUsed) {
               if (battleMode == -1) {
                  this.decayBuffs(activeUnits[0]);
                  this.removePartyMember();
                  this.releaseMapLayers();
                  this.canRender = true;
                  gameState = 15;
               } else {
                  if (this.inventoryMenu != null) {
                     this.inventoryMenu = null;
                     System.gc();
                  }

                  this.bagMenu.activate();
                  gameState = 22;
               }
            }
         }
      } else if (type == 1) {
         if (source == this.questMenu) {
            switch(choice) {
            case 0:
               this.showMessage(questTexts[this.questIds[0]], 1);
               break;
            default:
               // Side quest ids start at 100, so the id minus 100 indexes the side quest tables.
               // Quest 102 also shows groupCount.
               if (this.questIds[choice] == 102) {
                  this.showMessage(sideQuestTexts[this.questIds[choice] - 100] + this.groupCount + "组", 1);
               } else {
                  this.showMessage(sideQuestTexts[this.questIds[choice] - 100], 1);
               }
            }
         } else if (source == this.bagMenu) {
            // The outer check needs an id above zero, so item id 0 is reported as no item here
            // even though the inner check would accept it.
            if (bagItems[this.bagMenu.selectedIndex()] > 0) {
               if (bagItems[this.bagMenu.selectedIndex()] >= 0) {
                  this.showMessage(itemNames[bagItems[this.bagMenu.selectedIndex()]] + "×" + itemCounts[bagItems[this.bagMenu.selectedIndex()]] + "\n" + armDescs[bagItems[this.bagMenu.selectedIndex()]], 0);
               }
            } else {
               this.clock = null;
               this.showMessage("没有任何物品", 0);
            }
         }
      }

   }

   public void onKeyCommand(int key) {
      // Keys 3 and 52 step the tab left and keys 4 and 54 step it right, wrapping over the range
      // 0..4. Keys 5, 53 and 6 free the portrait images and load any missing equipment screen
      // images. Keys 7 and -11 leave to state 18.
      if (key != 3 && key != 52) {
         if (key == 4 || key == 54) {
            ++this.menuTab;
            if (this.menuTab > 4) {
               this.menuTab = 0;
            }
         } else if (key != 5 && key != 53 && key != 6) {
            if (key == 7 || key == -11) {
               this.frameImage = null;
               this.iconImage = null;
               this.headImage = null;
               gameState = 18;
            }
         } else {
            this.frameImage = null;
            this.iconImage = null;
            this.headImage = null;
            if (this.armImage == null) {
               this.armImage = resourceLoader.loadImage("/arm.png");
            }

            if (sdImage == null) {
               sdImage = loadImageAsset("/sd.png");
            }

            if (this.cachedImages[0] == null) {
               this.cachedImages[0] = loadImageAsset("/num1_1.png");
            }

            if (this.cachedImages[1] == null) {
               this.cachedImages[1] = loadImageAsset("/num1_2.png");
            }

            if (this.cachedImages[2] == null) {
               this.cachedImages[2] = loadImageAsset("/num2_1.png");
            }

            if (this.cachedImages[3] == null) {
               this.cachedImages[3] = loadImageAsset("/num2_2.png");
            }

            if (this.cachedImages[4] == null) {
               this.cachedImages[4] = loadImageAsset("/num3.png");
            }

            if (moneyImage == null) {
               moneyImage = loadImageAsset("/money.png");
            }

            this.reloadImages();
         }
      } else {
         --this.menuTab;
         if (this.menuTab < 0) {
            this.menuTab = 4;
         }
      }

   }

   public void onSideKey(int key) {
      if (key == 49) {
         // Keys 49 and 51 cycle through party members, wrapping at both ends, and reopen the
         // character menu for the new slot.
         --this.currentSlot;
         if (this.currentSlot < 0) {
            this.currentSlot = unitList.size() - 1;
         }

         this.openCharacterMenu(this.currentSlot, 0);
      } else if (key == 51) {
         ++this.currentSlot;
         if (this.currentSlot >= unitList.size()) {
            this.currentSlot = 0;
         }

         this.openCharacterMenu(this.currentSlot, 0);
      }

      if (this.characterMenu != null) {
         this.characterMenu.handleKey(key);
         if (key == 7 || key == -11) {
            this.resetCursor();
            this.currentSlot = 0;
            this.characterMenu = null;
            System.gc();
            this.returnToField();
         } else if (this.characterMenu.hasCursor && (key == 5 || key == 53)) {
            int unitId = ((Unit)unitList.get(this.currentSlot)).id;

            showToast(skillDescs[this.skillIds[unitId][this.characterMenu.selectedIndex()]], 0, false);
         }
      }

   }

   public void onBackKey(int key) {
      if (this.bagMenu != null) {
         this.bagMenu.handleKey(key);
      }

      if (key == 7 || key == -11) {
         this.resetCursor();
         if (this.bagMenu != null) {
            this.bagMenu = null;
         }

         System.gc();
         // Backing out of the bag returns to the field when battleMode is 0. Otherwise it goes
         // back to battle state 15 and reactivates the battle menu.
         if (battleMode == 0) {
            this.returnToField();
         } else {
            gameState = 15;
         }

         if (gameState == 15) {
            this.battleMenu.activate();
            this.canRender = true;
         }
      }

   }

   public void onItemKey(int key) {
      if (key == 49) {
         --this.currentSlot;
         if (this.currentSlot < 0) {
            this.currentSlot = unitList.size() - 1;
         }

         this.loadRoleIcon();
         this.refreshList();
      } else if (key == 51) {
         ++this.currentSlot;
         if (this.currentSlot >= unitList.size()) {
            this.currentSlot = 0;
         }

         this.loadRoleIcon();
         this.refreshList();
      }

      if (this.equipMenu != null) {
         this.equipMenu.handleKey(key);
      }

      if (this.infoPanel != null) {
         this.infoPanel.handleKey(key);
      }

      // Any navigation or select key refreshes the details for the focused equipment slot. Left
      // and right move the slot first with cycleSlot.
      if (key == 1 || key == 50 || key == 2 || key == 56 || key == 3 || key == 52 || key == 4 || key == 54 || key == 6 || key == 5) {
         this.fieldY = 0;
         if (key != 3 && key != 52) {
            if (key != 4 && key != 54) {
               this.focusIndex = this.equipMenu.selectedIndex();
            } else {
               this.focusIndex = this.equipMenu.selectedIndex();
               this.cycleSlot(1);
            }
         } else {
            this.focusIndex = this.equipMenu.selectedIndex();
            this.cycleSlot(-1);
         }

         int unitId = this.getSlot(this.currentSlot).id;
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
            String header = itemNames[itemId] + "：" + armDescs[itemId] + "\n" + "等级要求：" + requiredLevel + "\n";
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
            if (this.unitLevels[unitId] >= requiredLevel) {
               textStyle = -1;
               text = text + "装备使用成功";
            } else {
               text = text + "装备使用失败";
               if (key == 4 || key == 54) {
                  this.cycleSlot(-1);
               } else if (key == 3 || key == 52) {
                  this.cycleSlot(1);
               }
            }

            if (this.showSetInfo) {
               textStyle = 2;
               text = setDescriptions[unitId];
               this.showSetInfo = false;
            }

            String[] lines = wrapText(text, 140);

            // The info panel is built only for keys other than up and down, so vertical movement
            // just closes the panel. Slots 0 and 1 place the panel at the bottom of the area and
            // slots 2..4 near the top.
            if (key != 1 && key != 50 && key != 2 && key != 56) {
               this.infoPanel = new Menu((Image)null, lines, 0, 0, lines.length, 1, 150);
               this.infoPanel.hasCursor = false;
               this.infoPanel.textOnly = true;
               this.infoPanel.textStyle = (byte)textStyle;
               this.infoPanel.computeSize();
               int panelHeight = this.infoPanel.getHeight();
               switch(this.focusIndex) {
               case 0:
               case 1:
                  this.infoPanel.y = originY + areaHeight - panelHeight + 5;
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

         this.loadSlotTypes(this.currentSlot);
      }

      if (key == 7 || key == -11) {
         this.resetCursor();
         this.infoPanel = null;
         this.equipMenu.image = null;
         this.equipMenu = null;
         this.currentSlot = 0;
         System.gc();
         this.returnToField();
      }

   }

   public void openSaveMenu() {
      // All three slots are loaded before the menu is built so that saveSlotLabels holds current
      // text.
      for(int slot = 0; slot < 3; ++slot) {
         this.loadSaveSlot(slot);
      }

      this.saveMenu = new Menu((Image)null, saveSlotLabels, 0, 0, 3, 1, 150);
      this.saveMenu.bordered = false;
      this.saveMenu.looping = true;
      this.saveMenu.center();
      this.saveMenu.computeSize();
      this.saveMenu.activate();
      levelId = 14;
      gameState = 34;
   }

   public void openSystemMenu() {
      String[] labels = new String[saveMenuLabels.length];

      for(int index = 0; index < saveMenuLabels.length; ++index) {
         labels[index] = saveMenuLabels[index];
      }

      this.confirmMenu = new Menu((Image)null, labels, 0, 0, 5, 1, 110);
      this.confirmMenu.bordered = false;
      this.confirmMenu.activate();
      this.confirmMenu.center();
      this.confirmMenu.computeSize();
      levelId = 18;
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
      this.questMenu = new Menu((Image)null, labels, 0, originY + 35, labels.length >= 4 ? 4 : labels.length, 1, 130);
      this.questMenu.computeSize();
      this.questMenu.activate();
      this.questMenu.bordered = false;
      this.showMessage(questTexts[this.questIds[0]], 1);
      levelId = 18;
      gameState = 20;
   }

   public void openCharacterScreen() {
      // only continues when the stored check value matches the check string
      if (checkValue != hashString(checkStrings[5]) - checkOffset) {
         return;
      }

      levelId = 18;
      this.openCharacterMenu(0, 0);
   }
}
