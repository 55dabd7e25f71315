import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
   public boolean active;
   public int state;
   public int subState;
   public int menuIndex;
   public int tickCount;
   public int frameIndex;
   public int scrollY;
   public int selection;
   public int pageIndex;
   public int stepIndex;
   public Controller controller;
   private Thread gameThread;
   public static ResourceLoader loader;
   public static ResourceLoader resourceLoader;
   public long lastFrameTime;
   public static int screenMode;
   public static int sceneId;
   public static int attackBonus;
   public int[] itemCounts4;
   public static int[] attackBuffTimers;
   public static int[] defenseBuffTimers;
   public static int[] skillCooldown;
   public int playTimeMinutes;
   public int[] slotLevels;
   public int loadTotal;
   public boolean dirty;
   public boolean loadMode;
   public static boolean[] effectActive;
   public static boolean[] itemOwned;
   public byte difficulty3;
   public byte modeFlag;
   public byte attrCount;
   public static int lastKind;
   public byte[][] itemCounts2;
   public byte[][] itemPrices2;
   public byte[] roleTalent;
   public byte[] itemUses;
   public String playerName;
   public String message;
   public String[] textLines;
   public static int roleCount;
   public static int[] flagValues;
   public byte cheatFlag;
   public boolean bought1;
   public boolean bought2;
   public boolean hintOn;
   public static boolean freeItems;
   public static Image adImage;
   public static Image armRoleImage;
   public int cameraX;
   public int cameraY;
   public int scrollStep;
   public static byte imageCount;
   public static byte imageCapacity;
   public static String[] imageKeys;
   public static Image[] imageCache;
   public byte[] scriptData;
   public static Actor hero;
   public static ItemList bagList;
   public static ItemList unitList;
   public static int savedCamX;
   public static int savedCamY;
   public String saveNameBackup;
   public int scriptPos;
   public String errorText;
   public String mapName2;
   public String currentMapName;
   public boolean hasSaveData;
   public int saveBattleX;
   public int saveBattleY;
   public int saveBattleH;
   public int saveBattleI;
   public int saveBattleD;
   public int saveBattleE;
   public byte playerLevel2;
   public int saveCa;
   public int saveCb;
   public int flagBits;
   public int currentSlot;
   public static byte[][] assignments;
   public int[][] cellGrid;
   public static byte[] armTypes;
   public static int[] itemCounts;
   public static byte[] armTiers;
   public static int[] unlockList;
   public long[] baseStats;
   public long[] bonusStats;
   public long[] roleNextExp;
   public int[] attack;
   public static int[] attackLevels;
   public static int[] maxHp;
   public static int[] unitMp;
   public static int[] maxMp;
   public static int[] defense;
   public static int[] agility;
   public int[] attackPower;
   public int[] defensePower;
   public static int[] enemyEffectTable;
   public static int loadState;
   private static ItemList menuRoot;
   private static int loadProgress;
   private static String[] stringTable;
   private static long keyOffset;
   private int decodeInt;
   private int currentTimeMillis;
   private static long battleCheckSeed = 791009589L;
   private static int checkToken10 = 1182017382;

   public void initGame(boolean loadMode, int slot) {
      this.loadMode = loadMode;

      for(int i = 0; i < effectActive.length; ++i) {
         effectActive[i] = false;
      }

      lastKind = -1;
      attackBonus = 0;
      adImage = null;

      for(int i = 0; i < itemOwned.length; ++i) {
         itemOwned[i] = false;
      }

      hero = new Actor(0, 0, false);
      hero.controlled = true;

      for(int i = 0; i < 3; ++i) {
         this.baseStats[i] = 0L;
         this.bonusStats[i] = 0L;
         this.roleNextExp[i] = 0L;
         this.attack[i] = 1;
         attackLevels[i] = getTileA(i, 2);
         maxHp[i] = attackLevels[i];
         unitMp[i] = getTileA(i, 3);
         maxMp[i] = unitMp[i];
         defense[i] = getTileA(i, 4);
         agility[i] = getTileA(i, 5);
         this.attackPower[i] = getTileA(i, 7);
         this.defensePower[i] = getTileA(i, 8);
         enemyEffectTable[i] = i;
         this.slotLevels[i] = i;
      }

      for(int i = 0; i < 3; ++i) {
         for(int j = 0; j < 20; ++j) {
            this.itemPrices2[i][j] = -1;
         }

         this.itemUses[i] = -1;
      }

      for(int i = 0; i < 3; ++i) {
         for(int j = 0; j < this.attrCount; ++j) {
            this.itemCounts2[i][j] = 0;
         }
      }

      // starting skills of each role
      this.itemCounts2[0][0] = this.itemCounts2[0][3] = this.itemCounts2[1][0] = this.itemCounts2[1][4] = this.itemCounts2[1][7] = this.itemCounts2[2][2] = this.itemCounts2[2][5] = 1;

      for(int i = 0; i < 3; ++i) {
         this.roleTalent[i] = 0;
      }

      for(int i = 0; i < 3; ++i) {
         int[] attackTimers = attackBuffTimers;
         int[] defenseTimers = defenseBuffTimers;
         skillCooldown[i] = 0;
         defenseTimers[i] = 0;
         attackTimers[i] = 0;
      }

      int count = 0;

      for(int itemId = 45; itemId <= 68; ++itemId) {
         if(getItemValue(itemId, 4) == 0) {
            armTiers[count] = (byte)itemId;
            ++count;
         }
      }

      if(count > 0) {
         unlockList = new int[count];

         for(int i = 0; i < count; ++i) {
            unlockList[i] = armTiers[i];
         }
      }

      adImage = resourceLoader.loadImage("/ad.png");
      savedCamY = 0;
      savedCamX = 0;

      for(int i = 0; i < 3; ++i) {
         for(int j = 0; j < 5; ++j) {
            assignments[i][j] = -1;
         }
      }

      for(int i = 0; i < itemCounts.length; ++i) {
         itemCounts[i] = 0;
         armTypes[i] = -1;
      }

      this.runLoadLoop();
      if(loadMode) {
         try {
            RecordStore store = RecordStore.openRecordStore("WXJS" + slot, true);
            if(store.getNumRecords() <= 0) {
               loadState = 3;
               store.closeRecordStore();
               return;
            }

            loadState = 5;
            menuRoot.clear();
            this.loadTotal = 0;
            System.gc();
            this.currentMapName = " ";
            this.repaintIfReady();
            // record layout must match saveGame
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            short flagCount = in.readShort();

            for(int i = 0; i < flagCount; ++i) {
               flagValues[i] = in.readInt();
            }

            savedCamX = in.readShort();
            savedCamY = in.readShort();
            hero.posX = in.readShort();
            hero.posY = in.readShort();
            hero.offsetX = in.readShort();
            hero.offsetY = in.readShort();
            hero.level = in.readByte();
            this.modeFlag = in.readByte();

            for(int i = 0; i < this.modeFlag; ++i) {
               this.itemCounts4[i] = in.readInt();
            }

            this.saveBattleX = savedCamX;
            this.saveBattleY = savedCamY;
            byte[] mapNameBytes = new byte[in.readByte()];
            in.read(mapNameBytes);
            this.mapName2 = new String(mapNameBytes);
            byte[] nameBytes = new byte[in.readByte()];
            in.read(nameBytes);
            String savedName = new String(nameBytes);
            this.flagBits = in.readInt();

            for(int i = 0; i < itemCounts.length; ++i) {
               itemCounts[i] = in.readInt();
            }

            for(int i = 0; i < 3; ++i) {
               for(int j = 0; j < 5; ++j) {
                  assignments[i][j] = in.readByte();
               }

               for(int j = 0; j < 20; ++j) {
                  this.itemPrices2[i][j] = in.readByte();
               }

               for(int j = 0; j < this.attrCount; ++j) {
                  this.itemCounts2[i][j] = in.readByte();
               }

               this.slotLevels[i] = in.readByte();
               this.itemUses[i] = in.readByte();
               this.roleTalent[i] = in.readByte();
               this.baseStats[i] = in.readLong();
               this.bonusStats[i] = in.readLong();
               this.roleNextExp[i] = in.readLong();
               this.attack[i] = in.readByte();
               attackLevels[i] = in.readInt();
               maxHp[i] = in.readInt();
               unitMp[i] = in.readInt();
               maxMp[i] = in.readInt();
               defense[i] = in.readInt();
               agility[i] = in.readInt();
               this.attackPower[i] = in.readInt();
               this.defensePower[i] = in.readInt();
               enemyEffectTable[i] = in.readInt();

               for(int j = 0; j < 16; ++j) {
                  this.cellGrid[j][i] = in.readShort();
               }
            }

            this.cameraX = in.readInt();
            this.cameraY = in.readInt();
            attackBonus = in.readInt();

            for(int i = 0; i < itemOwned.length; ++i) {
               itemOwned[i] = in.readBoolean();
            }

            this.playerName = in.readUTF();
            this.playTimeMinutes = in.readInt();
            this.difficulty3 = in.readByte();
            this.cheatFlag = in.readByte();
            this.bought1 = in.readBoolean();
            this.bought2 = in.readBoolean();
            this.hintOn = in.readBoolean();
            this.saveBattleH = hero.posX;
            this.saveBattleI = hero.posY;
            this.saveBattleD = hero.offsetX;
            this.saveBattleE = hero.offsetY;
            this.playerLevel2 = hero.level;
            this.saveCa = this.cameraX;
            this.saveCb = this.cameraY;
            loadProgress = 0;
            menuRoot.addEntry(new StringBuffer().append('\u001d').append(this.mapName2).toString());
            menuRoot.addEntry(new StringBuffer().append('\u0006').append(savedName).toString());
            in.close();
            in = null;
            byteStream = null;
            record = null;
            store.closeRecordStore();
            store = null;
            System.gc();
            loadState = 3;
         } catch (Exception e) {
            ;
         }
      } else {
         loadScript(resourceLoader, "/start.s");
      }

      this.resetConfig();
   }

   public void saveGame(int slot) {
      // integrity check against the string table
      if(checkToken10 != hashString(stringTable[10]) - keyOffset) {
         ;
      } else {
         try {
            RecordStore.openRecordStore("WXJS" + slot, true).closeRecordStore();
            RecordStore.deleteRecordStore(new StringBuffer().append("WXJS").append(slot).toString());
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            out.writeShort(roleCount);

            for(int i = 0; i < roleCount; ++i) {
               out.writeInt(flagValues[i]);
            }

            out.writeShort(savedCamX);
            out.writeShort(savedCamY);
            out.writeShort(hero.posX);
            out.writeShort(hero.posY);
            out.writeShort(hero.offsetX);
            out.writeShort(hero.offsetY);
            out.writeByte(hero.level);
            out.writeByte(this.modeFlag);

            for(int i = 0; i < this.modeFlag; ++i) {
               out.writeInt(this.itemCounts4[i]);
            }

            out.writeByte(this.mapName2.length());
            out.write(this.mapName2.getBytes());
            out.writeByte(this.saveNameBackup.length());
            out.write(this.saveNameBackup.getBytes());
            out.writeInt(this.flagBits);

            for(int i = 0; i < itemCounts.length; ++i) {
               out.writeInt(itemCounts[i]);
            }

            for(int i = 0; i < 3; ++i) {
               for(int j = 0; j < 5; ++j) {
                  out.writeByte(assignments[i][j]);
               }

               for(int j = 0; j < 20; ++j) {
                  out.writeByte(this.itemPrices2[i][j]);
               }

               for(int j = 0; j < this.attrCount; ++j) {
                  out.writeByte(this.itemCounts2[i][j]);
               }

               out.writeByte(this.slotLevels[i]);
               out.writeByte(this.itemUses[i]);
               out.writeByte(this.roleTalent[i]);
               out.writeLong(this.baseStats[i]);
               out.writeLong(this.bonusStats[i]);
               out.writeLong(this.roleNextExp[i]);
               out.writeByte(this.attack[i]);
               out.writeInt(attackLevels[i]);
               out.writeInt(maxHp[i]);
               out.writeInt(unitMp[i]);
               out.writeInt(maxMp[i]);
               out.writeInt(defense[i]);
               out.writeInt(agility[i]);
               out.writeInt(this.attackPower[i]);
               out.writeInt(this.defensePower[i]);
               out.writeInt(enemyEffectTable[i]);

               for(int j = 0; j < 16; ++j) {
                  out.writeShort(this.cellGrid[j][i]);
               }
            }

            out.writeInt(this.cameraX);
            out.writeInt(this.cameraY);
            out.writeInt(attackBonus);

            for(int i = 0; i < itemOwned.length; ++i) {
               out.writeBoolean(itemOwned[i]);
            }

            out.writeUTF(this.message);
            // add the minutes played since the last save
            this.playTimeMinutes += (int)(nowMillis() - this.lastFrameTime) / '\uea60';
            this.lastFrameTime = nowMillis();
            out.writeInt(this.playTimeMinutes);
            out.writeByte(this.difficulty3);
            out.writeByte(this.cheatFlag);
            out.writeBoolean(this.bought1);
            out.writeBoolean(this.bought2);
            out.writeBoolean(this.hintOn);
            RecordStore store = RecordStore.openRecordStore("WXJS" + slot, true);
            byte[] data = byteOut.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            store = null;
            data = null;
            byteOut.close();
            byteOut = null;
            out.close();
            out = null;
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.showMessage("\u6e38\u620f\u5df2\u4fdd\u5b58", 0, false);
         this.hasSaveData = true;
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
      bagList.clear();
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
      this.roleNextExp[role] = (long)this.expForLevel(role);
      ++this.attack[role];
      this.unlockSkill(role);
      int[] factors = new int[4];
      switch (enemyEffectTable[role]) {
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
         this.applyEffect(role, assignments[role][i], i, -1);
      }
      int divisor = 100;
      if (this.attack[role] > 40 && this.attack[role] <= 50) {
         factors[0] = 101;
         factors[1] = 101;
         factors[2] = 101;
         factors[3] = 101;
      } else if (this.attack[role] >= 50 && this.attack[role] < 60) {
         factors[0] = 108;
         factors[1] = 108;
         factors[2] = 108;
         factors[3] = 108;
         divisor = 105;
      } else if (this.attack[role] >= 70 && this.attack[role] < 90) {
         factors[0] = 108;
         factors[1] = 108;
         factors[2] = 108;
         factors[3] = 108;
         divisor = 106;
      } else if (this.attack[role] >= 90 && this.attack[role] < 120) {
         factors[0] = 121;
         factors[1] = 121;
         factors[2] = 121;
         factors[3] = 121;
         divisor = 120;
      } else if (this.attack[role] >= 120) {
         factors[0] = 201;
         factors[1] = 201;
         factors[2] = 201;
         factors[3] = 201;
         divisor = 200;
      }
      maxHp[role] = maxHp[role] * factors[0] / divisor;
      if (enemyEffectTable[role] == 2) {
         int hp = maxHp[role];
         maxHp[role] = hp + 1;
      }
      System.out.println(new StringBuffer().append("maxHp[").append(role).append("]==").append(maxHp[role]).toString());
      maxMp[role] = maxMp[role] * factors[1] / divisor;
      System.out.println(new StringBuffer().append("maxMp[").append(role).append("]==").append(maxMp[role]).toString());
      this.attackPower[role] = this.attackPower[role] * factors[2] / divisor;
      System.out.println(new StringBuffer().append("attack[").append(role).append("]==").append(this.attackPower[role]).toString());
      this.defensePower[role] = this.defensePower[role] * factors[3] / divisor;
      if (enemyEffectTable[role] == 1) {
         int def = this.defensePower[role];
         this.defensePower[role] = def + 1;
      }
      System.out.println(new StringBuffer().append("defend[").append(role).append("]==").append(this.defensePower[role]).toString());

      for(int i = 0; i < 4; ++i) {
         this.applyEffect(role, assignments[role][i], i, 1);
      }

      attackLevels[role] = maxHp[role];
      unitMp[role] = maxMp[role];
   }

   public long expForLevel(int role) {
      int exp;
      if (this.attack[role] == 0) {
         exp = 100;
      } else if (this.attack[role] == 1) {
         exp = 200;
      } else if (this.attack[role] > 1 && this.attack[role] < 9) {
         exp = 400 + (freeItems ? 150 : 120) * (this.attack[role] + 2) / (10 - this.attack[role]);
      } else if (this.attack[role] == 9) {
         exp = 1300;
      } else if (this.attack[role] >= 10 && this.attack[role] < 19) {
         exp = 700 + (freeItems ? 1300 : 1200) * (this.attack[role] + 3) / (20 - this.attack[role]);
      } else if (this.attack[role] == 19) {
         exp = 15500;
      } else if (this.attack[role] >= 20 && this.attack[role] < 29) {
         exp = 1000 + (freeItems ? 8000 : 4000) * this.attack[role] / (30 - this.attack[role]);
      } else if (this.attack[role] == 29) {
         exp = 170000;
      } else if (this.attack[role] >= 30 && this.attack[role] <= 49) {
         exp = 10000 + (freeItems ? 50000 : 20000) * (this.attack[role] + 10) / (50 - this.attack[role]);
      } else {
         exp = 10000 + 80000 * (this.attack[role] + 10) / (51 - this.attack[role]);
      }

      return (long)exp;
   }

   public void unlockSkill(int role) {
      byte skill = -1;
      if (role == 0) {
         switch (this.attack[role]) {
            case 15:
               skill = 13;
               break;
         }
      } else if (role == 1) {
         switch (this.attack[role]) {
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
         switch (this.attack[role]) {
            case 14:
               skill = 15;
               break;
            case 21:
               skill = 17;
         }
      }

      if (skill >= 0 && this.itemCounts2[role][skill] == 0) {
         this.learnSkill((byte)role, skill, false);
         this.itemCounts2[role][skill] = 1;
      }
   }

   public void loadRoleIcon() {
      int roleId = ((Actor)unitList.get(this.currentSlot)).roleId;
      armRoleImage = null;
      armRoleImage = loadImageFile(new StringBuffer().append("/armrole").append(roleId).append(".png").toString());
   }

   public boolean changeMap(String mapName) {
      this.errorText = mapName;
      if(this.currentMapName.compareTo(mapName) == 0) {
         return true;
      } else {
         boolean result = true;
         this.releaseScene();
         clearCaches();
         loader = null;
         System.gc();
         this.currentMapName = mapName;
         loader = new ResourceLoader(mapName);
         setLoadState(3);
         return result;
      }
   }

   public byte nextScriptByte() {
      // integrity check against the string table
      if(battleCheckSeed != hashString(stringTable[5]) - keyOffset) {
         return 0;
      } else {
         byte value = this.scriptData[this.scriptPos];
         ++this.scriptPos;
         return value;
      }
   }
}
