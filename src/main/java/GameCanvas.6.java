import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public boolean paused;
    public int cursor;
    public int rowOffset;
    public int barOffsetY;
    public int cursorY2;
    public int gridStep;
    public int cursor4;
    public int frameCount;
    public int lastKey2;
    public int coins;
    public int labelPadX;
    public int actionCount;
    public int score;
    public int cursorWidth;
    public int cursorPadX;
    public int velocity;
    public int scrollWidth;
    public int scrollHeight;
    public int marginX;
    public static ResourceLoader loader;
    public static ResourceLoader altLoader;
    public int animFrame;
    public static int difficulty;
    public static int clipHeight;
    public static int screenWidth;
    public static int expCap;
    public static int[] unitY;
    public static int[] activeUnits;
    public static int[] itemCounts3;
    public int fieldW;
    public int fieldX;
    public int menuOffset;
    public int[] itemCounts4;
    public static int[] skillCooldown;
    public int charIndex;
    public int slotCount;
    public int prevTab;
    public int tabIndex;
    public int cooldown;
    public int lineIndex;
    public int[] baseAttack;
    public int animFrame2;
    public int activeCount;
    public int selectedUnit;
    public boolean soundOn2;
    public boolean actionDone;
    public boolean textDone;
    public boolean allUnits;
    public boolean isTalking;
    public boolean enemyTurn;
    public boolean gameOver;
    public static boolean[] effectActive;
    public static boolean[] itemOwned;
    public static boolean actionFlag;
    public static byte gameState;
    public byte subState;
    public byte menuTab;
    public byte[][] itemPrices2;
    public byte[] itemUses;
    public String pendingText;
    public String[] credits;
    public static String[] tutorialPages;
    public int menuChoice;
    public int subChoice;
    public byte cheatFlag;
    public boolean bought1;
    public boolean bought2;
    public boolean hintOn;
    public static final String[] levelDescriptions;
    public static final String[] packDescriptions;
    public static boolean freeItems;
    public String inputText;
    public static final String[] helpTexts;
    public static Image backgroundImage2;
    public int animationId;
    public int stageIndex;
    public int maxTurns;
    public boolean isDirty;
    public static byte levelId;
    public int boardCols;
    public int boardRows;
    public static ItemList unitList;
    public static Unit[] actors;
    public static Unit[] enemyUnits;
    public String[] mapNames;
    public static boolean keyFlag1;
    public static boolean downPressed;
    public static boolean keyFlag3;
    public static boolean keyDownHeld;
    public static boolean busy;
    public boolean redraw;
    public int cursor2;
    public int focusPos;
    public boolean isFinished;
    public static boolean paused2;
    public static int[] itemCounts;
    public static int[] unitMp;
    public boolean isLocked;
    public static int loadState;
    public Menu menuMain;
    public Menu dialogMenu;
    public Menu recordMenu;
    public Menu infoMenu;
    public Menu buyMenu;
    public Menu subMenu;
    public Menu inventoryMenu;
    public Menu confirmMenu;
    public Menu battleMenu;
    public Menu infoPanel2;
    public Menu cameraMenu;
    public Menu actionMenu2;
    public Menu formationMenu;
    public Menu dialogPanel;
    public Menu menuOverlay;
    public Menu bagMenu;
    public Menu characterMenu;
    public Menu closeButton;
    public Menu helpMenu;
    public Menu buyMenu2;
    public Menu menuFooter;
    public Menu detailMenu;
    private String smsCode;
    private String smsNumber;

    /**
     * Central key dispatcher: the action taken depends on gameState, and many branches switch to
     * another state. Keys are ignored while busy is set, and the method is synchronized so only
     * one key is processed at a time.
     */
    public synchronized void handleKey(int keyCode) {
        if (busy) return;
        // Key code 42 requests a garbage collection here, before the per-state handling; in state
        // 18 the same key also acts as a shortcut.
        if (keyCode == 42) System.gc();
        switch (gameState) {
            case 7:
                onSideKey(keyCode);
                break;
            // Tutorial paging, state 8: the first action key reveals the current text at once
            // (textDone). The next action key moves ahead two lines. After the last page the game
            // moves to state 18.
            case 8:
                if (!isActionKey(keyCode)) break;
                if (!textDone) {
                    textDone = true;
                    // two lines are shown while at least two remain, otherwise one
                    if (tutorialPages.length - lineIndex >= 2) {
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
                    if (lineIndex >= tutorialPages.length) {
                        levelId = 8;
                        showDialog(3);
                        gameState = 18;
                        // The tutorial background is dropped before the collection so its memory
                        // can be reclaimed.
                        backgroundImage2 = null;
                        System.gc();
                    }
                }
                break;
            // Same paging as state 8, but the end leads to state 15, either through phase 31 or
            // the main menu depending on soundOn2.
            case 9:
                if (!isActionKey(keyCode)) break;
                if (!textDone) {
                    textDone = true;
                    if (tutorialPages.length - lineIndex >= 2) {
                        subState = 2;
                        break;
                    }
                    subState = 1;
                } else {
                    textDone = false;
                    lineIndex += 2;
                    subState = 0;
                    charIndex = 0;
                    if (lineIndex >= tutorialPages.length) {
                        levelId = 9;
                        showDialog(3);
                        gameState = 15;
                        backgroundImage2 = null;
                        redraw = true;
                        if (soundOn2) enterPhase(31);
                        else initMainMenu();
                    }
                }
                break;
            case 10:
                // cooldown keeps an early key press from leaving this screen too soon.
                if (isActionKey(keyCode) && cooldown <= 0) exitScreen();
                break;
            case 12:
                onInfoKey(keyCode);
                break;
            case 13:
                menuOverlay.onKey(keyCode);
                break;
            case 14:
                if (confirmMenu != null) confirmMenu.onKey(keyCode);
                // Keys 7 and -11 close the confirm menu. Images are released and collected before
                // the menu icons are loaded again, so both sets never sit in memory together.
                if (keyCode != 7 && keyCode != -11) break;
                    releaseImages();
                    confirmMenu = null;
                    System.gc();
                    loadMenuIcons();
                break;
            case 15: {
                // While gameOver is set, keys only reset the animation frame.
                if (gameOver) { animFrame2 = 0; break; }
                boolean handled = false;
                // busy blocks re-entry while the selection is moved. It is cleared at the end
                // unless a target was confirmed, in which case phase 25 takes over with busy still
                // set.
                busy = true;
                moveSelection(enemyUnits, keyCode);
                if (selectedUnit != -1 && actionMenu2 != null) {
                    switch (keyCode) {
                        case 5:
                        case 6:
                        case 53:
                            decayBuffs(activeUnits[0]);
                            busy = true;
                            handled = true;
                            enemyUnits[selectedUnit].targeted = false;
                            actionMenu2 = null;
                            System.gc();
                            redraw = true;
                            enterPhase(25);
                            break;
                        // Key 7 backs out of targeting and hands control back to the action menu.
                        case 7:
                        	actionMenu2.active = true;
                        	releaseSelection(enemyTurn);
                        	actionMenu2.refresh();
                        	actionMenu2.visible = true;
                        	redraw = true;
                            break;
                    }
                }
                if (handled) break;
                if (actionMenu2 != null && actionMenu2.visible) actionMenu2.onKey(keyCode);
                busy = false;
                break;
            }
            case 17:
                onMapKey(keyCode);
                break;
            case 18:
                // While paused2 is set, keys are swallowed with no other effect.
                if (paused2) return;
                switch (keyCode) {
                    // Each direction has a soft key code and a keypad digit (2, 8, 4, 6). Each one
                    // sets its flag plus actionFlag for the movement logic to read.
                    case 1:
                    case 50:
                        keyFlag1 = true;
                        actionFlag = true;
                        break;
                    case 2:
                    case 56:
                        downPressed = true;
                        actionFlag = true;
                        break;
                    case 3:
                    case 52:
                        keyFlag3= true;
                        actionFlag = true;
                        break;
                    case 4:
                    case 54:
                        keyDownHeld = true;
                        actionFlag = true;
                        break;
                    case 5:
                    case 53:
                    	// Interaction only applies once loading has reached state 5 and the stage
                    	// is not finished. focusPos must lie on the boardCols * boardRows grid
                    	// before it is used to look up a map entry.
                    	if (loadState == 5 && !isFinished) {
                    		if (focusPos >= 0 && focusPos < boardCols * boardRows) {
                    			int k = findMapIndex(focusPos);
                    			if (k > -1) { 
                    				displayText(loader, "/" + mapNames[k]);
                    				showDialog(3) ; }
                    		}
                    		// A living unit under cursor2 starts a dialog, and its script is shown
                    		// first if it has one.
                    		if (getUnitAt(cursor2) != null && actionMenu2 == null && getUnitAt(cursor2).hp > 0) {
                    			if (getUnitAt(cursor2).script != null) displayText(loader, getUnitAt(cursor2).script);
                    			showDialog(3); }
                    	}
                        break;
                    case 6:
                        if (freeItems) {
                        	openHelpMenu();
                        	levelId = 18;
                        }
                        break;
                    case 7:
                        // The menu opens only when none of the three effects is active and input
                        // is not locked.
                        if (!effectActive[0] && !effectActive[1] && !effectActive[2] && !isLocked) {
                            menuTab = 0;
                            loadMenuIcons();
                        }
                        break;
                    // Key 35 either ends effect 0 when it is active, or starts it when the item is
                    // owned and no other effect is running. Key 42 does the same for effect 1.
                    case 35:
                        if (!effectActive[0]) {
                            if (itemOwned[0] && !effectActive[1] && !effectActive[2]) openOptionMenuB(0);
                        } else openOptionMenuA(0);
                        break;
                    case 42:
                        if (!effectActive[1]) {
                            if (itemOwned[1] && !effectActive[0] && !effectActive[2]) openOptionMenuB(1);
                        } else openOptionMenuA(1);
                        break;
                }
                break;
            case 19:
                onItemKey(keyCode);
                break;
            case 20:
                if (dialogMenu != null) dialogMenu.onKey(keyCode);
                if (keyCode != 7 && keyCode != -11) break;
                releaseImages();
                dialogMenu = null;
                System.gc();
                loadMenuIcons();
                break;
            case 21:
                inventoryMenu.onKey(keyCode);
                // Closing the inventory returns to the bag menu (state 22) and refreshes it so
                // counts reflect any changes.
                if (keyCode == 7 || keyCode == -11) {
                	bagMenu.refresh();
                	if (inventoryMenu != null) inventoryMenu = null;
                	gameState = 22;
                }
                repaint();
                break;
            case 22:
                onBackKey(keyCode);
                break;
            // Skill selection, state 23. Back either returns to the character menu when a target
            // is already picked, or drops the skill menus and goes back to state 15.
            case 23: {
                    characterMenu.onKey(keyCode);
                    Unit[] chars = enemyUnits;
                    if (keyCode == 7 || keyCode == -11) {
                        if (selectedUnit != -1) {
                            characterMenu.active = true;
                            actionMenu2.active = true;
                            releaseSelection(enemyTurn);
                            characterMenu.visible  = true;
                            characterMenu.refresh();
                            allUnits = false;
                            enemyTurn = false;
                            gameState = 23;
                        } else {
                            battleMenu = null;
                            actionMenu2.active = true;
                            characterMenu = null;
                            actionMenu2.refresh();
                            redraw = true;
                            gameState = 15;
                        }
                        System.gc();
                    }
                    else if (isActionKey(keyCode) && itemPrices2[actors[activeUnits[0]].roleId][characterMenu.getSelected()]>=0) {
            			characterMenu.active = false;
            			actionMenu2.active = false;
                        animationId = itemPrices2[actors[activeUnits[0]].roleId][characterMenu.getSelected()];
    					// Not enough MP: a toast is shown, the list is hidden, and the menus are
    					// re-enabled so the player stays in state 23.
    					if (unitMp[actors[activeUnits[0]].roleId] < getCost(animationId, actors[activeUnits[0]].roleId)) { 
    						showToast("法力不足，无法使用此武术！", 500, false);
    						characterMenu.visible = false;
    						characterMenu.active = true;
    						actionMenu2.active = true;
    						gameState = 23;
    					} else {
                        busy = true;
                        if (selectedUnit == -1) {
                            // pick the first living unit as the initial target
                            boolean searching = true;
                            int idx = 0;
                            while (searching) {
                                // Skill ids 0 and 1 target the player's own units (actors) instead
                                // of enemies, and enemyTurn records that switch.
                                if (animationId <= 1) { chars = actors; enemyTurn = true; actors[activeUnits[0]].targeted = false; }
                                if (!chars[idx].dead) {
                                    allUnits = false;
                                    // When getTileC reports 2 for the skill, it hits every unit,
                                    // so all units in the list are marked as targeted.
                                    if (getTileC(animationId, 4) == 2) allUnits = true;
                                    if (allUnits) {
                                    	for (int k = 0; k < chars.length; k++) 
                                    		chars[k].targeted = true;
                                    } else chars[idx].targeted = true;
                                    selectedUnit = idx;
                                    searching = false;
                                } else {
                                    idx++;
                                    // The search index wraps to 0 after the last unit.
                                    if (idx > chars.length - 1) idx = 0;
                                }
                            }
                            characterMenu.visible = false;
                            characterMenu.refresh();
                            repaintIfReady();
                            busy = false;
                            return;
                        }
    					}
                    }
            		// When allUnits is set the cursor does not move, because every unit is already
            		// targeted.
            		if (enemyTurn) chars = actors;
            		if (!allUnits) moveSelection(chars, keyCode);
            		if (selectedUnit != -1 && isActionKey(keyCode)) {
                        // Skill 19 is limited by itemUses[0]. Its entry is removed from slot 2 or
                        // 3 of role 0's skill list when the count runs out. When it sits in slot 2
                        // with 3 uses, slot 3 moves up into slot 2.
                        if (animationId == 19 && freeItems) {
                            if (itemUses[0] == 2) itemPrices2[0][2] = -1;
                            else if (itemUses[0] == 3) {
                                if (itemPrices2[0][2] == 19) {
                                    itemPrices2[0][2] = itemPrices2[0][3];
                                    itemPrices2[0][3] = -1;
                                } else if (itemPrices2[0][3] == 19) itemPrices2[0][3] = -1;
                            }
                            itemUses[0]--;
                        }
                        // The order matters here: buffs decay, targets are cleared, the state goes
                        // to 15 with phase 30, and the skill is applied. MP is deducted only after
                        // that, using the cost for the acting unit's role.
                        decayBuffs(activeUnits[0]);
                        busy = true;
                        for (int i = 0; i < chars.length; i++) chars[i].targeted = false;
                        redraw = true;
                        gameState = 15;
                        actionDone = true;
                        enterPhase(30);
                        useSkill(animationId, enemyTurn);
                        unitMp[actors[activeUnits[0]].roleId] -= getCost(animationId, actors[activeUnits[0]].roleId);
                        characterMenu = null;
                        actionMenu2 = null;
                        System.gc();
                        busy = false;
            		}
                break;
            }
            case 33:
                    subMenu.onKey(keyCode);
                    if (keyCode == 7 || keyCode == -11) {
                        subMenu = null;
                        System.gc();
                        confirmMenu.refresh();
                        gameState = 14;
                    }
                break;
            case 34:
                formationMenu.onKey(keyCode);
                switch (keyCode) {
                    case 7:
                    case -11:
                        fieldW = 0;
                        if (confirmMenu != null) confirmMenu.refresh();
                        // levelId holds the state to return to when this panel closes.
                        gameState = levelId;
                        break;
                }
                break;
            case 35:
                dialogPanel.onKey(keyCode);
                switch (keyCode) {
                    case 7:
                    case -11:
                        fieldW = 0;
                        if (confirmMenu != null) confirmMenu.refresh();
                        gameState = levelId;
                        break;
                }
                break;
            case 36:
                handleKeyPressed(keyCode);
                break;
            case 110:
                // While the intro counter has not passed maxTurns, the action keys jump straight
                // to the end and every other key is ignored.
                if (stageIndex <= maxTurns) {
                    if (keyCode == 6 || keyCode == 5 || keyCode == 53) {
                        stageIndex = maxTurns;
                        busy = true;
                    }
                    return;
                }
                boolean tabChanged = false;
                if (keyCode == 3 || keyCode == 52) {
                    prevTab = tabIndex;
                    tabIndex--;
                    // tabIndex wraps around over six tabs, 0 through 5. Going left from 0 gives 5,
                    // and going right from 5 gives 0.
                    if (tabIndex < 0) tabIndex = 5;
                    tabChanged = true;
                } else if (keyCode == 4 || keyCode == 54) {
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
                    case 53:
                        switch (tabIndex) {
                            case 0:
                                enterStage(false,0);
                                break;
                            case 1:
                                levelId = 110;
                                openDialogPanel();
                                break;
                            case 2:
                            case 3:
                                // Tabs 2 and 3 show helpTexts[0] and helpTexts[1], wrapped to the
                                // screen width minus menuOffset.
                                credits = showItemInfo(helpTexts[tabIndex - 2], screenWidth - menuOffset);
                                fieldX = 0;
                                isTalking = false;
                                gameState = 36;
                                break;
                            case 4:
                                paused = true;
                                break;
                            case 5:
                            	// The result of the request is stored in paused.
                            	paused = Midlet.instance.openUrl( "http://games.example/g/s?aid=g_index&cid=kjavagame");
                            	System.out.println("bexit = "+paused);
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
                    infoMenu.refresh();
                    gameState = 112;
                }
                break;
            case 112:
                infoMenu.onKey(keyCode);
                if (keyCode == 7) {
                    infoMenu = null;
                    recordMenu.refresh();
                    gameState = 109;
                }
                break;
            case 106:
                menuMain.onKey(keyCode);
                switch (keyCode) {
                    case 5:
                    case 6:
                    case 53:
                    	int selected = menuMain.getSelected();
                    	menuMain = null;
                    	gameState = 18;
                    	// The last entry in this menu triggers a payment. The "right" flag is set
                    	// to 1 only when Billing.pay succeeds and to 0 otherwise. The pending text
                    	// is shown in either case.
                    	if (selected == slotCount -1) {
                    		setupPayment(1,"01","10");
                    		if (Billing.pay(smsNumber, inputText, smsCode)) {
                    			setFlag("right", 1);
                    			hintOn = true;
                    		} else {
                    			setFlag("right", 0);
                    		}    	
                    	} else {
                    		setFlag("right", 0);
                    	}
                    	displayText(loader,pendingText);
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
                cameraMenu.onKey(keyCode);
                if (keyCode == 7) {
                    cameraMenu = null;
                    gameState = 18;
                }
                break;
            case 108:
                infoPanel2.onKey(keyCode);
                if (keyCode == 7) {
                    infoPanel2 = null;
                    gameState = 18;
                }
                break;
            case 109:
                recordMenu.onKey(keyCode);
                if (keyCode == 7) {
                    recordMenu = null;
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
                    	menuChoice = helpMenu.getSelected();
                    	if (menuChoice == 1) openCategoryMenu();
                    	else openPurchaseMenu();
                        break;
                    case 7:
                        helpMenu = null;
                        gameState = 18;
                        levelId = 18;
                        break;
                }
                break;
            case 115:
                buyMenu2.onKey(keyCode);
                switch (keyCode) {
                    case 5:
                    case 6:
                    case 53:
                        int selected1 = buyMenu2.getSelected();
                        levelId = 115;
                        switch (selected1) {
                            case 0:
                            	if (menuChoice == 0) {
                            		// cheatFlag counts purchases of this item, from 0 to 3. Once
                            		// it reaches 3 the item is reported as already bought.
                            		if (cheatFlag >= 3) {
                            			showToast("该项已经购买", 1000, false);
                            			break;
                            		}
                            		setupPayment(1,"13","01");
                            		if (Billing.pay(smsNumber, inputText, smsCode)) {
                            			if (cheatFlag == 0) { cheatFlag = 1; }
                            			else if (cheatFlag == 1) { cheatFlag = 2; }
                            			else if (cheatFlag == 2) { cheatFlag = 3; }
                            		}
                            	} else if (menuChoice == 1) {
                            		// subChoice picks one of three packs. Each costs the same and
                            		// adds five different items.
                            		if (subChoice == 0) {
                            			setupPayment(1,"04","02");
                            			if (Billing.pay(smsNumber, inputText, smsCode)) {
                            				addItem(3, false);
                            				addItem(9, false);
                            				addItem(24, false);
                            				addItem(39, false);
                            				addItem(43, false);
                            			}
                            		} else if (subChoice == 1) {
                            			setupPayment(1,"04","02");
                            			if (Billing.pay(smsNumber, inputText, smsCode)) {
                            				addItem(4, false);
                            				addItem(14, false);
                            				addItem(29, false);
                            				addItem(37, false);
                            				addItem(42, false);
                            			}
                            		} else if (subChoice == 2) {
                            			setupPayment(1,"04","02");
                            			if (Billing.pay(smsNumber, inputText, smsCode)) {  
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
                            			setupPayment(1,"05","03");
                            			if (Billing.pay(smsNumber, inputText, smsCode)) { 
                            				addItem(60, false);
                            				addItem(61, false);
                            				addItem(62, false);
                            				addItem(63, false);
                            				addItem(64, false); 	
                            			}
                            			break;
                            		}
                            		showToast("物品已满", 1000, false);
                            	} else if (menuChoice == 3) {
                        			setupPayment(1,"06","04");
                        			if (Billing.pay(smsNumber, inputText, smsCode)) {   
                        				chargeCoins(20000, false);
                        			}
                            	} else if (menuChoice == 4) {
                            		int flag =0;
                            		// This is refused when role 0 already knows skill 19.
                            		if (hasSkill((byte)0,(byte)19)) flag++;
                            		if (flag >0) { 
                            			showToast("该项已经购买", 1000, false);
                            			break;
                            		}
                        			setupPayment(1,"10","08");
                        			if (Billing.pay(smsNumber, inputText, smsCode)) {
                        				learnSkill((byte)0,(byte)19, false);
                        			}
                            	} else if (menuChoice == 5) {
                            		// bought1 and bought2 are one-time unlocks: once true, further
                            		// purchases are refused.
                            		if (bought1) {
                            			showToast("该项已经购买", 1000, false);
                            			break;
                            		}
                        			setupPayment(1,"10","06");
                        			if (Billing.pay(smsNumber, inputText, smsCode)) {
                        				bought1 = true;
                                    }
                            	} else if (menuChoice == 6) {
                        			setupPayment(1,"04","07");
                        			if (Billing.pay(smsNumber, inputText, smsCode)) { 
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
                            			showToast("该项已经购买", 1000, false);
                            			break;
                            		}
                        			setupPayment(1,"10","05");
                        			if (Billing.pay(smsNumber, inputText, smsCode)) {
                        				bought2 = true;
                                    }
                                }
                                break;
                            case 1:
                            	// Option 1 only shows the description of the current choice. For
                            	// menuChoice 0 the text follows cheatFlag, and values of 2 or more
                            	// share the last description.
                            	if (menuChoice == 0) { 
                            		if (cheatFlag == 0) showToast(levelDescriptions[0], 0, false);
                            		else if (cheatFlag == 1) showToast(levelDescriptions[1], 0, false);
                            		else if (cheatFlag >= 2) showToast(levelDescriptions[2], 0, false);
                            	} else if (menuChoice == 1) {
                            		if (subChoice == 0) showToast(packDescriptions[0], 0, false);
                            		else if (subChoice == 1) showToast(packDescriptions[1], 0, false);
                            		else if (subChoice == 2) showToast(packDescriptions[2], 0, false);
                            	} else if (menuChoice == 2) { 
                            		showToast("世间罕见的无价之宝，食用后可永久提升角色各项属性！", 0, false);
                            	} else if (menuChoice == 3) {
                            		showToast("一文钱难倒英雄汉.立即短信兑换当时货币2万文铜钱！", 0, false);
                            	} else if (menuChoice == 4) {
                            		showToast("秒杀一切的终极绝技仙音破，助您闯过任何难关！使用后即会被遗忘！", 0, false);
                            	} else if (menuChoice == 5) {
                            		showToast("内功变得雄厚，使用奇门遁甲、寻踪觅影时不耗灵力！", 0, false);
                            	} else if (menuChoice == 6) {
                            		showToast("可使全队获得一套新手装备！", 0, false);
                            	} else if (menuChoice == 7) {
                            		showToast("使全队逃脱战斗的成功率大大提高！", 0, false);
                            	}
                            	break;
                            case 2:
                            	// Option 2 goes back one level: to the pack list (state 117) for
                            	// menuChoice 1, and to the shop menu (state 114) otherwise.
                            	if (menuChoice == 1) {
                            		buyMenu2 = null;
                                    gameState = 117;
                                    detailMenu.refresh();
                            	} else {
                            		buyMenu2 = null;
                                    gameState = 114;
                                    helpMenu.refresh();
                            	}
                                break;
                        }
                        break;
                    case 7:
                        buyMenu2 = null;
                        helpMenu = null;
                        gameState = 18;
                        levelId = 18;
                        break;
                }
                break;
            case 116:
                menuFooter.onKey(keyCode);
                switch (keyCode) {
                    case 5:
                    case 6:
                    case 53:
                    	switch (menuFooter.getSelected()) {
                    		case 0:
                    			setupPayment(1,"02","09");
                    			menuFooter = null;
                    			gameState = 15;
                    			// A successful payment restores every unit in unitList and clears
                    			// gameOver. It also empties activeUnits (-1 marks an empty slot)
                    			// so the turn starts fresh. A failed payment falls through to the
                    			// same next menu as declining.
                    			if (Billing.pay(smsNumber, inputText, smsCode)) {
                    				// paid: restore every unit and clear the current selection
                    				for (int i = 0; i < unitList.size(); i++) {
                    					restoreUnit(i, 2);
                    				}        
                                    busy = false;
                                    redraw = true;
                                    gameOver = false;
                                    for (int i = 0; i < activeUnits.length; i++) activeUnits[i] = -1;
                                    activeCount = -1;
                    			} else openNextMenu();
                                break;
                            case 1:
                            	menuFooter = null;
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
                        subChoice = detailMenu.getSelected();
                        // Entry 3 in the pack list is the way back to the shop menu. The other
                        // entries select a pack.
                        if (subChoice==3) {
                            detailMenu = null;
                            gameState = 114;
                            helpMenu.refresh();
                        } else openPurchaseMenu();
                        break;
                    case 7:
                        buyMenu2 = null;
                        detailMenu = null;
                        helpMenu = null;
                        gameState = 18;
                        levelId = 18;
                        break;
                }
                break;
            case 118:
                toggleSound(keyCode);
                break;
        }
    }
}
