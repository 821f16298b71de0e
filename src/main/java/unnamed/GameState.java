/*
 * Keeps the party's shared game state in static fields: the item bag, equipment, per-hero stats,
 * levels and experience, coins and crystals, team order and the trail that followers walk along.
 * loadUnitStats and initBaseStats must run before loadGameData, because loadGameData ends in
 * computeStats (new or saved game), which reads unitStats, maxStats and currentStats. Stats are
 * built in layers: unitStats holds base values, applyLevelGrowth adds per-level increments to it,
 * and computeStats derives maxStats from it plus equipment and clamps currentStats. A bag or
 * equipment row stores the item id (category * 100 + item, or -1 for empty) in column 0 and the
 * stack count in column 3. teamSlots index ResourceLoader.objects, and updateFollowers moves each
 * follower along positions its predecessor held a few updates earlier.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public final class GameState {

   /**
    * 100 rows of 15 shorts. Rows start all zero, which counts as item 0, not empty, so clearBag
    * (new game) must mark them -1 before addItem can find a free row.
    */
   public static short[][] bagItems;

   public static short[][] reserveItems;

   /**
    * Indexed [hero 0..2][category 0..2][field]. Column 4 names the stat that column 5 is added to,
    * and column 6 gives in its last digit how many extra (stat, amount) pairs follow from column
    * 7.
    */
   public static short[][][] equippedItems;

   /**
    * Base stats, one row per unit, statColumns wide. For heroes 0 to 2 the growth from every level
    * above 1 is added into this table.
    */
   public static short[][] unitStats;

   public static short[][] maxStats;

   /**
    * Columns 2 and 3 are pools that computeStats only lowers, never raises, while every other
    * column is copied from maxStats.
    */
   public static short[][] currentStats;

   public static int statColumns;

   public static byte[] stageMonsterKinds;

   public static final byte[] sequenceIds = new byte[]{9, 10, 11, 12};

   /**
    * Where applyMove places the party or the sidekick sprite when asked to reposition.
    */
   public static int spawnX;

   public static int spawnY;

   public static byte spawnFacing;

   public static final String[] nameList = new String[]{"宗正", "元羿青", "诗雨", "丢丢兔"};

   /**
    * Entry 3 is set to 99 by resetProgress, and addExp leaves any level already at 99 untouched.
    */
   public static byte[] levels;

   /**
    * Experience left over toward the next level, after the cost of every level gained has been
    * subtracted.
    */
   public static int[] expPoints;

   /**
    * Kept between 0 and 999999 by addCoins.
    */
   private static int coins;

   private static int crystals;

   /**
    * Per-hero increment added to each stat column for every level gained. applyLevelGrowth only
    * uses columns 2 and 3, so hero 0 gains 26 and 10 per level.
    */
   public static final byte[][] levelGrowth = new byte[][]{{10, 5, 26, 10}, {9, 6, 20, 10}, {11, 4, 30, 15}};

   /**
    * Set to 4 in the static block, so applyLevelGrowth stops after column 3.
    */
   private static final byte growthWidth;

   /**
    * Object indexes into ResourceLoader.objects; place 0 is the leader and -1 marks an empty
    * place.
    */
   public static byte[] teamSlots;

   public static byte teamMaxIndex;

   /**
    * Index of the last filled place rather than a member count: a full team of four has teamCount
    * 3, so loops run to <= teamCount.
    */
   public static byte teamCount;

   public static final int[] codeList;

   /**
    * The codeList entry that no skill in gridTable uses: the label of a skill not learned yet.
    */
   public static final int lockedSkillIndex = 15;

   public static int selectedHero;

   /**
    * Indexed [group size - 1][member] as {dx, dy}. Only [0][0] is read here, putting the leader 28
    * pixels above the sidekick sprite.
    */
   private static final byte[][][] formationOffsets;

   /**
    * historyX, historyY and historyDir are indexed [age 0..3][follower 0..2]. Row 0 is the newest
    * record and row 3 the oldest, the one a follower is moved to.
    */
   private static short[][] historyX;

   private static short[][] historyY;

   private static byte[][] historyDir;

   public static final short[][] rewardTable;

   /**
    * Item definitions indexed [category 0..4][item]. addItem copies a definition row into bag
    * columns from column 1 on.
    */
   public static short[][][] itemData;

   /**
    * Filled by loadGameData alongside itemData, with its rows read under 16-bit length prefixes
    * instead of byte ones.
    */
   public static short[][][] itemDataRaw;

   public static final int[] skillIds;

   public static final byte[][] formationTable;

   public static final int formationWidth;

   public static final byte[][] gridTable;

   public static final byte[] flags;

   public static final byte[][] growthTable;

   public static final byte[] thresholds;

   public static final byte[] typeMap;

   /**
    * One pair per skill, zeroed for a new game by resetTeam.
    */
   public static int[][] statTable;

   public static String[] skillNames;

   /**
    * Wrapped lines of the last text built by setSkillDescription.
    */
   public static String[] hintText;

   /**
    * Column 2 holds a skill's base cost, read through getBaseCost.
    */
   public static short[][] skillTable;

   public static int bonusRows;

   public static int unitCount;

   public static byte skillCount;

   /**
    * Only the first two columns are filled by loadTable; further columns stay 0.
    */
   public static short[][] bonusTable;

   public static byte stageMonsterKindCount;


   public static int getCoins() {
      return coins;
   }

   public static int getCrystals() {
      return crystals;
   }

   /**
    * Returns the bag row used, or -1 when the arguments are negative or zero, or when no row is
    * free and no stack of the same id exists. Example: category 2, item 5 gives id 205. Stack
    * counts are not capped here.
    */
   public static int addItem(byte category, byte item, int count) {
      if(item >= 0 && category >= 0 && count > 0) {
         boolean data = true;

         int i;
         int j;
         // move occupied entries forward over empty ones until no occupied entry follows
         for(i = 0; i < 99; ++i) {
            if(bagItems[i][0] == -1) {
               data = false;

               for(j = i + 1; j < 100; ++j) {
                  if(bagItems[j][0] >= 0) {
                     data = true;

                     // The row moved out is zeroed and then marked empty in column 0, so later
                     // passes skip it.
                     for(int k = 0; k < 15; ++k) {
                        bagItems[i][k] = bagItems[j][k];
                        bagItems[j][k] = 0;
                     }

                     bagItems[j][0] = -1;
                     break;
                  }
               }
            }

            if(!data) {
               break;
            }
         }

         for(i = 0; i < 100; ++i) {
            if(bagItems[i][0] == -1) {
               // Category 3 rows take only selected definition fields, and column 6 is set to 0 so
               // the row carries no extra (stat, amount) pairs.
               if(category == 3) {
                  bagItems[i][0] = (short)(category * 100 + item);
                  bagItems[i][1] = itemData[category][item][0];
                  bagItems[i][2] = itemData[category][item][1];
                  bagItems[i][3] = (short)count;
                  bagItems[i][4] = itemData[category][item][3];
                  bagItems[i][5] = itemData[category][item][4];
                  bagItems[i][6] = (short)0;
                  return i;
               }

               bagItems[i][0] = (short)(category * 100 + item);
               // The whole definition is copied from column 1 on, so a definition row may be at
               // most 14 shorts long. Column 3 is overwritten with the count right after.
               System.arraycopy(itemData[category][item], 0, bagItems[i], 1, itemData[category][item].length);
               bagItems[i][3] = (short)count;
               return i;
            }

            if(bagItems[i][0] == (short)(category * 100 + item)) {
               bagItems[i][3] += count;
               return i;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Also sets MenuScreen.equipLevels for that slot to 1 and adds 300 to GameScreen.statA.
    */
   public static void selectHero(byte slot) {
      selectedHero = slot;
      MenuScreen.equipLevels[slot] = 1;
      GameScreen.statA += 300;
   }

   /**
    * Scans from the back. The matching place is cleared, the places behind it move forward by one
    * so the team stays packed, and the object's active state is set from flag.
    */
   public static void removeFromTeam(byte slot, boolean flag) {
      for(byte index = 3; index >= 0; --index) {
         if(teamSlots[index] == slot) {
            teamSlots[index] = -1;
            ResourceLoader.objects[slot].setActive(flag);

            for(byte i = index; i < 3; ++i) {
               teamSlots[i] = teamSlots[i + 1];
               teamSlots[i + 1] = -1;
            }

            --teamCount;
         }
      }

   }

   /**
    * Works on item id 24 (category 0, item 24). If the hero's category 0 slot already holds it,
    * another copy goes to the bag; otherwise it is equipped from its definition and the pools are
    * refilled.
    */
   public static void equipSkill(int slot) {
      if(equippedItems[slot][0][0] == 24) {
         addItemById(24, 1);
      } else {
         equippedItems[slot][0][0] = 24;
         System.arraycopy(itemData[0][24], 0, equippedItems[slot][0], 1, itemData[0][24].length);
         resetStats(slot);
      }

   }

   /**
    * Clears lockIndex only when hasTarget(-1) returns false for the actor.
    */
   public static void clearTarget(Actor target) {
      if(!target.hasTarget((byte)-1)) {
         target.lockIndex = -1;
      }

   }

   /**
    * File layout: a signed byte unit count, a signed byte column count, then every row's shorts in
    * order. A read error is swallowed, leaving the rows read so far.
    */
   public static void loadUnitStats(String name) {
      String path = "/d/";

      try {
         DataInputStream in = new DataInputStream(MIDPHelper.h(path + name + ".hy"));
         unitCount = in.readByte();
         statColumns = in.readByte();
         unitStats = new short[unitCount][statColumns];

         for(int i = 0; i < unitCount; ++i) {
            for(int j = 0; j < statColumns; ++j) {
               unitStats[i][j] = in.readShort();
            }
         }

         in.close();
         System.gc();
      } catch (IOException e) {
      }

   }

   /**
    * With state true, heroes 0 to 2 lose all equipment and return to level 1 with 0 experience.
    * applyLevelGrowth does nothing at level 1, and resetStats refills the pools. GameScreen.flagD
    * takes state either way.
    */
   public static void resetProgress(boolean state) {
      if(state) {
         for(byte i = 0; i < 3; ++i) {
            equippedItems[i][0][0] = -1;
            equippedItems[i][1][0] = -1;
            equippedItems[i][2][0] = -1;
            levels[i] = 1;
            expPoints[i] = 0;
            applyLevelGrowth(i, levels[i] - 1);
            resetStats(i);
         }

         levels[3] = 99;
      }

      GameScreen.flagD = state;
   }

   public static void addToTeam(byte slot) {
      boolean notInTeam = true;

      byte i;
      // Position 0 is never filled here, only places 1 to 3. Afterwards places 0 to teamCount
      // are sorted by slot number, so the lowest slot ends up in front.
      for(i = 0; i <= teamCount; ++i) {
         if(teamSlots[i] == slot) {
            notInTeam = false;
            break;
         }
      }

      if(notInTeam) {
         // Only the first free place is used. When places 1 to 3 are all filled, the call does
         // nothing.
         for(i = 1; i < 4; ++i) {
            if(teamSlots[i] == -1) {
               teamSlots[i] = slot;
               ResourceLoader.objects[slot].setActive(true);
               ++teamCount;

               // Selection sort over places 0 to teamCount. Example: {2, -1} with teamCount 0,
               // adding 0, fills place 1, then sorts to {0, 2}, so object 0 becomes the leader.
               for(int j = 0; j < teamCount; ++j) {
                  for(int k = j + 1; k <= teamCount; ++k) {
                     if(teamSlots[k] < teamSlots[j]) {
                        byte temp = teamSlots[k];
                        teamSlots[k] = teamSlots[j];
                        teamSlots[j] = (byte)temp;
                     }
                  }
               }

               return;
            }
         }

      }
   }

   /**
    * With flag set, the leader is placed at the sidekick offset with third argument slot % 4 + 8
    * (slot 1 gives 9), takes the sprite's facing and is activated. Otherwise only x and y are
    * moved.
    */
   public static void placeLeader(byte slot, boolean flag) {
      if(flag) {
         ResourceLoader.objects[teamSlots[0]].place(ResourceLoader.sidekickSprite.x + formationOffsets[0][0][0], ResourceLoader.sidekickSprite.y + formationOffsets[0][0][1], (byte)(slot % 4 + 8));
         ResourceLoader.objects[teamSlots[0]].facing = ResourceLoader.sidekickSprite.facing;
         ResourceLoader.objects[teamSlots[0]].setActive(true);
      } else {
         ResourceLoader.objects[teamSlots[0]].x = (short)(ResourceLoader.sidekickSprite.x + formationOffsets[0][0][0]);
         ResourceLoader.objects[teamSlots[0]].y = (short)(ResourceLoader.sidekickSprite.y + formationOffsets[0][0][1]);
      }

   }

   /**
    * If the hero's category 0 slot holds item 24, it is cleared without returning it to the bag.
    * Otherwise one item 24 is taken from each bag row holding that id, and a row that reaches 0 is
    * emptied.
    */
   public static void unequipSkill(int slot) {
      if(equippedItems[slot][0][0] == 24) {
         equippedItems[slot][0][0] = -1;
         resetStats(slot);
      } else {
         for(int i = 0; i < bagItems.length; ++i) {
            if(bagItems[i][0] == 24) {
               --bagItems[i][3];
               if(bagItems[i][3] < 0) {
                  bagItems[i][3] = 0;
               }

               if(bagItems[i][3] == 0) {
                  for(int j = 0; j < 15; ++j) {
                     bagItems[i][j] = -1;
                  }
               }
            }
         }

      }
   }

   /**
    * Example: level 1 with 0 experience gains 100. Level 1 costs 40, leaving 60 at level 2, and
    * level 2 costs 70, so the hero stops at level 2 with 60 left. Growth, a pool refill and 30
    * GameScreen.statC per level follow only if a level was gained.
    */
   public static void addExp(int slot, int amount) {
      expPoints[slot] += amount;
      if(levels[slot] < 99) {
         byte oldLevel = levels[slot];

         while(levels[slot] < 99 && expPoints[slot] >= expForLevel(levels[slot])) {
            expPoints[slot] -= expForLevel(levels[slot]);
            ++levels[slot];
         }

         if(oldLevel < levels[slot]) {
            // applyLevelGrowth checks the level after the increase, so a hero who leaves level 1
            // gets growth for every level gained.
            applyLevelGrowth(slot, levels[slot] - oldLevel);
            resetStats(slot);
            GameScreen.statC += 30 * (levels[slot] - oldLevel);
            int gained = levels[slot] - oldLevel;
         }
      } else {
         // At level 99 the experience is pinned to the level-99 cost, whatever amount was added.
         levels[slot] = 99;
         expPoints[slot] = expForLevel(levels[slot]);
      }

   }

   /**
    * Cost to go from level to level + 1: 40 at level 1, otherwise 60 * level - 50 (level 2 costs
    * 70, level 3 costs 130); 0 for levels below 1.
    */
   public static int expForLevel(int level) {
      int exp = 0;
      if(level == 1) {
         exp = 40;
      } else if(level > 1) {
         exp = 35 + (level - 1) * 35 + (level - 2) * 25;
      }

      return exp;
   }

   /**
    * Loads the item tables, then the bonus table, skill strings and battle skill table. Finally it
    * either sets up a new game or rebuilds the stats of a saved one.
    */
   public static void loadGameData() {
      String path = "/d/";

      try {
         // For each of five categories: an unsigned byte item count, that many rows under 16-bit
         // length prefixes, then that many rows under unsigned byte length prefixes.
         InputStream in = MIDPHelper.h(path + "i" + ".hy");
         DataInputStream data = new DataInputStream(in);
         itemData = new short[5][][];
         itemDataRaw = new short[5][][];

         int j;
         for(int i = 0; i < itemDataRaw.length; ++i) {
            int len = data.readUnsignedByte();
            itemDataRaw[i] = new short[len][];

            for(j = 0; j < itemDataRaw[i].length; ++j) {
               itemDataRaw[i][j] = new short[data.readShort()];

               for(int k = 0; k < itemDataRaw[i][j].length; ++k) {
                  itemDataRaw[i][j][k] = data.readShort();
               }
            }

            itemData[i] = new short[len][];

            for(j = 0; j < itemData[i].length; ++j) {
               itemData[i][j] = new short[data.readUnsignedByte()];

               for(int k = 0; k < itemData[i][j].length; ++k) {
                  itemData[i][j][k] = data.readShort();
               }
            }
         }

         data.close();
         System.gc();
      } catch (IOException e) {
      }

      loadTable("s");
      loadStrings("sk");
      BattleScreen.loadSkillTable("b_sk");
      // New-game setup needs statTable, which loadStrings has just allocated, and resetTeam
      // recomputes stats through the MenuScreen equipment bonus.
      if(GameScreen.startNewGame) {
         clearBag();
         MenuScreen.resetEquipLevels();
         resetTeam();
         coins = 100;
         crystals = 0;
      } else if(GameScreen.loadSavedGame) {
         // Growth is added on top of unitStats. unitStats must hold freshly loaded level-1 values
         // here, or the growth would be counted twice.
         for(byte i = 0; i < 3; ++i) {
            applyLevelGrowth(i, levels[i] - 1);
            computeStats(i);
         }
      }

   }

   public static int getExp(int slot) {
      return expPoints[slot];
   }

   public static void initBaseStats() {
      // currentStats and maxStats are separate arrays with equal starting values, 10 columns each.
      // statColumns must therefore not exceed 10.
      currentStats = new short[][]{{40, 20, 60, 100, 15, 30, 10, 10, 100, 100}, {36, 24, 56, 100, 15, 27, 10, 10, 100, 100}, {44, 16, 64, 100, 15, 24, 10, 10, 100, 100}};
      maxStats = new short[][]{{40, 20, 60, 100, 15, 30, 10, 10, 100, 100}, {36, 24, 56, 100, 15, 27, 10, 10, 100, 100}, {44, 16, 64, 100, 15, 24, 10, 10, 100, 100}};
   }

   /**
    * Swaps the leader with the member at index without sorting, so the order stays as set until
    * addToTeam sorts it again.
    */
   public static void swapLeader(byte index) {
      byte temp = teamSlots[0];
      teamSlots[0] = teamSlots[index];
      teamSlots[index] = temp;
   }

   /**
    * Snaps the sidekick sprite to the centre of the leader's 16-pixel tile, 4 pixels lower.
    * Example: leader x 37 is tile 2, so the sprite x is 40. The leader is then placed above it.
    */
   public static void mountSidekick() {
      GameScreen.usingSidekick = true;
      int tileX = ResourceLoader.objects[teamSlots[0]].x >> 4;
      int tileY = ResourceLoader.objects[teamSlots[0]].y >> 4;
      ResourceLoader.sidekickSprite.place((tileX << 4) + 8, (tileY << 4) + 8 + 4, (byte)0);
      placeLeader((byte)1, true);
      ResourceLoader.sidekickSprite.lockIndex = -1;
      ResourceLoader.sidekickSprite.setActive(true);
   }

   /**
    * Adds levels directly without touching experience or capping at 99. The sum is stored as a
    * byte.
    */
   public static void addLevels(int slot, int amount) {
      levels[slot] = (byte)(levels[slot] + amount);
      applyLevelGrowth((byte)slot, amount);
      resetStats((byte)slot);
      GameScreen.statC += amount * 30;
   }

   /**
    * Layout: signed byte row count, signed byte column count, then two shorts per row.
    */
   private static void loadTable(String name) {
      String path = "/d/";

      try {
         DataInputStream raw = new DataInputStream(MIDPHelper.h(path + name + ".hy"));
         byte rows = raw.readByte();
         bonusRows = rows;
         bonusTable = new short[rows][raw.readByte()];

         for(int i = 0; i < rows; ++i) {
            // only the first two columns are stored in the file
            for(int j = 0; j < 2; ++j) {
               bonusTable[i][j] = raw.readShort();
            }
         }

         raw.close();
         System.gc();
      } catch (IOException e) {
      }

   }

   /**
    * Only when CollisionResolver reports the sprite's spot free does the team land on the centre
    * of its tile (4 pixels lower), with the trail history reset and the sprite hidden. Otherwise
    * the player stays on the sidekick and a message is shown.
    */
   public static void landSidekick() {
      if(!CollisionResolver.isBlocked(ResourceLoader.sidekickSprite)) {
         GameScreen.usingSidekick = false;

         for(byte i = 0; i <= teamCount; ++i) {
            if(teamSlots[i] != -1) {
               ResourceLoader.objects[teamSlots[i]].place((ResourceLoader.sidekickSprite.x >> 4 << 4) + 8, (ResourceLoader.sidekickSprite.y >> 4 << 4) + 8 + 4, (byte)1);
               ResourceLoader.objects[teamSlots[i]].setActive(true);
            }
         }

         saveHistory();
         ResourceLoader.objects[teamSlots[0]].lockIndex = -1;
         ResourceLoader.sidekickSprite.setActive(false);
      } else {
         GameScreen.usingSidekick = true;
         UiRenderer.showMessage("这里不能降落", 3085102);
      }

   }

   /**
    * idx indexes MenuScreen.filteredItems, and the category is the id divided by 100, which must
    * be 0 to 2. Nothing happens when the same id is already equipped.
    */
   public static void equipItem(int slot, int idx) {
      int category = MenuScreen.filteredItems[idx][0] / 100;
      if(MenuScreen.filteredItems[idx][0] != equippedItems[slot][category][0]) {
         short[] previous = new short[15];
         System.arraycopy(equippedItems[slot][category], 0, previous, 0, previous.length);
         System.arraycopy(MenuScreen.filteredItems[idx], 0, equippedItems[slot][category], 0, equippedItems[slot][category].length);

         // If the replaced item's id still has a bag stack, one is added to it while the total
         // stays at or below 99, and one chosen item leaves the bag.
         for(int i = 0; i < bagItems.length; ++i) {
            if(bagItems[i][0] >= 0 && previous[0] == bagItems[i][0]) {
               if(getItemCount(bagItems[i][0]) + 1 <= 99) {
                  ++bagItems[i][3];
               }

               removeItem(idx, 1);
               computeStats(slot);
               return;
            }
         }

         // When the chosen row has no count, the previous item is written back into that filtered
         // row instead. A previous id of -1 makes addItemById return -1 without adding anything.
         if(MenuScreen.filteredItems[idx][3] > 0) {
            removeItem(idx, 1);
            addItemById(previous[0], 1);
         } else {
            System.arraycopy(previous, 0, MenuScreen.filteredItems[idx], 0, MenuScreen.filteredItems[idx].length);
         }

         computeStats(slot);
      }

   }

   /**
    * Activates the team, or the sidekick with the leader above it. With reposition set, it also
    * moves them to the spawn point, resets the trail and scrolls the map.
    */
   public static void applyMove(boolean reposition) {
      if(!GameScreen.usingSidekick) {
         for(int i = 0; i <= teamCount; ++i) {
            if(reposition) {
               ResourceLoader.objects[teamSlots[i]].place(spawnX, spawnY, spawnFacing);
            }

            ResourceLoader.objects[teamSlots[i]].setActive(true);
         }

         if(reposition) {
            saveHistory();
            // Scrolls so the spawn point sits 180 pixels right of and 240 pixels below the view origin.
            TileMap.setScroll(spawnX - 180, spawnY - 240);
         }

         ResourceLoader.objects[teamSlots[0]].lockIndex = -1;
      } else {
         if(reposition) {
            ResourceLoader.sidekickSprite.place(spawnX, spawnY, (byte)0);
            saveHistory();
            TileMap.setScroll(spawnX - 180, spawnY - 240);
         }

         ResourceLoader.sidekickSprite.setActive(true);
         placeLeader((byte)1, true);
         ResourceLoader.sidekickSprite.lockIndex = -1;
      }

   }

   /**
    * Unlike landSidekick, this makes no collision check and places every member exactly at the
    * sprite's position rather than at a tile centre.
    */
   public static void dismountSidekick() {
      GameScreen.usingSidekick = false;
      ResourceLoader.sidekickSprite.setActive(false);

      for(byte i = 0; i <= teamCount; ++i) {
         ResourceLoader.objects[teamSlots[i]].place(ResourceLoader.sidekickSprite.x, ResourceLoader.sidekickSprite.y, (byte)1);
         ResourceLoader.objects[teamSlots[i]].setActive(true);
      }

      saveHistory();
      ResourceLoader.objects[teamSlots[0]].lockIndex = -1;
   }

   /**
    * Column 4 of the filtered row picks the effect and column 5 the percentage. Example with
    * effect 10: max 200, current 150 and 30% gives 210, capped at 200. The item is consumed for
    * any effect value.
    */
   public static void applyBonus(int slot, int idx) {
      // effect 12 sets both pools to a percentage, 10 and 11 restore one pool up to its maximum
      if(MenuScreen.filteredItems[idx][4] == 12) {
         currentStats[slot][2] = (short)(maxStats[slot][2] * MenuScreen.filteredItems[idx][5] / 100);
         currentStats[slot][3] = (short)(maxStats[slot][3] * MenuScreen.filteredItems[idx][5] / 100);
      } else if(MenuScreen.filteredItems[idx][4] == 10) {
         currentStats[slot][2] = (short)(currentStats[slot][2] + maxStats[slot][2] * MenuScreen.filteredItems[idx][5] / 100);
         if(currentStats[slot][2] > maxStats[slot][2]) {
            currentStats[slot][2] = maxStats[slot][2];
         }
      } else if(MenuScreen.filteredItems[idx][4] == 11) {
         currentStats[slot][3] = (short)(currentStats[slot][3] + maxStats[slot][3] * MenuScreen.filteredItems[idx][5] / 100);
         if(currentStats[slot][3] > maxStats[slot][3]) {
            currentStats[slot][3] = maxStats[slot][3];
         }
      }

      removeItem(idx, 1);
   }

   /**
    * Layout: unsigned byte skill count (stored as a byte), the names as UTF strings, an unsigned
    * byte column count, then the shorts row by row.
    */
   private static void loadStrings(String name) {
      String path = "/d/";

      try {
         DataInputStream in = new DataInputStream(MIDPHelper.h(path + name + ".hy"));
         skillCount = (byte)in.readUnsignedByte();
         statTable = new int[skillCount][2];
         skillNames = new String[skillCount];

         for(int i = 0; i < skillCount; ++i) {
            skillNames[i] = in.readUTF();
         }

         int columns = in.readUnsignedByte();
         skillTable = new short[skillCount][columns];

         for(int i = 0; i < skillCount; ++i) {
            for(int j = 0; j < columns; ++j) {
               skillTable[i][j] = in.readShort();
            }
         }

         in.close();
         System.gc();
      } catch (IOException e) {
      }

   }

   /**
    * Cases fall through so followers move from the back to the front. Each member's position is
    * recorded before the member ahead of it moves it this update.
    */
   public static void updateFollowers() {
      switch(teamCount) {
      case 3:
         shiftFollower(2);
      case 2:
         shiftFollower(1);
      case 1:
         shiftFollower(0);
      default:
      }
   }

   /**
    * Same loop as addExp but on local copies, so it only reports how many levels the amount would
    * give, with 0 at level 99 or when none are gained.
    */
   public static int levelsGained(int slot, int amount) {
      if(levels[slot] < 99) {
         int level = levels[slot];

         for(int exp = expPoints[slot] + amount; level < 99 && exp >= expForLevel(level); level = (byte)(level + 1)) {
            exp -= expForLevel(level);
         }

         return level > levels[slot]?level - levels[slot]:0;
      } else {
         return 0;
      }
   }

   /**
    * Fills every age row with the leader's position and animId. After a jump, followers therefore
    * gather on the leader's spot for the next few updates instead of walking from old positions.
    */
   public static void saveHistory() {
      for(byte i = 0; i < 4; ++i) {
         for(byte j = 0; j < 3; ++j) {
            historyX[i][j] = ResourceLoader.objects[teamSlots[0]].x;
            historyY[i][j] = ResourceLoader.objects[teamSlots[0]].y;
            historyDir[i][j] = (byte)ResourceLoader.objects[teamSlots[0]].animId;
         }
      }

   }

   /**
    * addItem and equipSkill read itemData, so loadGameData must run again before they are used.
    */
   public static void clearTables() {
      itemData = null;
      itemDataRaw = null;
   }

   public static void setCoins(int amount) {
      coins = amount;
   }

   /**
    * Fills all four places with objects 0 to 3, which gives teamCount 3.
    */
   private static void resetTeam() {
      teamSlots[0] = 0;
      teamSlots[1] = 1;
      teamSlots[2] = 2;
      teamSlots[3] = 3;
      teamCount = 3;
      resetProgress(true);

      for(int i = 0; i < skillCount; ++i) {
         for(int j = 0; j < 2; ++j) {
            statTable[i][j] = 0;
         }
      }

   }

   /**
    * Shifts the trail for place idx and records that member's position as newest. The member at
    * idx + 1 takes row 3, the position recorded three updates earlier; setAnim is called only when
    * the animation differs.
    */
   private static void shiftFollower(int idx) {
      for(byte i = 3; i > 0; --i) {
         historyX[i][idx] = historyX[i - 1][idx];
         historyY[i][idx] = historyY[i - 1][idx];
         historyDir[i][idx] = historyDir[i - 1][idx];
      }

      historyX[0][idx] = ResourceLoader.objects[teamSlots[idx]].x;
      historyY[0][idx] = ResourceLoader.objects[teamSlots[idx]].y;
      historyDir[0][idx] = (byte)ResourceLoader.objects[teamSlots[idx]].animId;
      ResourceLoader.objects[teamSlots[idx + 1]].x = (short)historyX[3][idx];
      ResourceLoader.objects[teamSlots[idx + 1]].y = (short)historyY[3][idx];
      if(ResourceLoader.objects[teamSlots[idx + 1]].animId != historyDir[3][idx]) {
         ResourceLoader.objects[teamSlots[idx + 1]].setAnim(historyDir[3][idx]);
      }

   }

   /**
    * Skipped at level 1. Example: hero 0 with amount 2 gains 52 in column 2 and 20 in column 3.
    * Repeated calls keep adding.
    */
   private static void applyLevelGrowth(int slot, int amount) {
      if(levels[slot] != 1) {
         for(int i = 2; i < growthWidth; ++i) {
            unitStats[slot][i] = (short)(unitStats[slot][i] + levelGrowth[slot][i] * amount);
         }
      }

   }

   /**
    * Splits an id such as 205 into category 2 and item 5. An id of -1 becomes item -1, which
    * addItem rejects.
    */
   public static int addItemById(int itemId, int count) {
      return addItem((byte)(itemId / 100), (byte)(itemId % 100), count);
   }

   /**
    * Recomputes the maxima and then fills both pools, unlike computeStats, which only lowers them.
    */
   private static void resetStats(int idx) {
      computeStats(idx);
      currentStats[idx][2] = maxStats[idx][2];
      currentStats[idx][3] = maxStats[idx][3];
   }

   /**
    * Returns the count of the last matching row, 0 when absent, and 99 for id -1.
    */
   public static int getItemCount(int itemId) {
      if(itemId != -1) {
         short count = 0;

         for(int i = 0; i < 100; ++i) {
            if(bagItems[i][0] == itemId) {
               count = bagItems[i][3];
            }
         }

         return count;
      } else {
         return 99;
      }
   }

   /**
    * Also empties the first 100 rows of MenuScreen.filteredItems, which needs at least 100 rows of
    * 15.
    */
   private static void clearBag() {
      for(int i = 0; i < 100; ++i) {
         for(int j = 0; j < 15; ++j) {
            bagItems[i][j] = -1;
            MenuScreen.filteredItems[i][j] = -1;
         }
      }

   }

   /**
    * Takes amount from every bag row whose id matches filteredItems[itemIdx]. Counts are floored
    * at 0, and a row at 0 is emptied entirely.
    */
   public static void removeItem(int itemIdx, int amount) {
      for(int i = 0; i < bagItems.length; ++i) {
         if(MenuScreen.filteredItems[itemIdx][0] == bagItems[i][0]) {
            bagItems[i][3] = (short)(bagItems[i][3] - amount);
            if(bagItems[i][3] < 0) {
               bagItems[i][3] = 0;
            }

            if(bagItems[i][3] == 0) {
               for(int j = 0; j < 15; ++j) {
                  bagItems[i][j] = -1;
               }
            }
         }
      }

   }

   /**
    * The base pools in unitStats are capped at 9999 before being copied. Each equipped piece then
    * adds its main bonus and its extra pairs. Example: column 6 value 12 gives 2 pairs, read from
    * columns 7-8 and 9-10.
    */
   public static void computeStats(int slot) {
      if(unitStats[slot][2] > 9999) {
         unitStats[slot][2] = (short)9999;
      }

      if(unitStats[slot][3] > 9999) {
         unitStats[slot][3] = (short)9999;
      }

      int i;
      for(i = 0; i < statColumns; ++i) {
         maxStats[slot][i] = (short)unitStats[slot][i];
      }

      for(i = 0; i < 3; ++i) {
         if(equippedItems[slot][i][0] >= 0) {
            maxStats[slot][equippedItems[slot][i][4]] = (short)(maxStats[slot][equippedItems[slot][i][4]] + equippedItems[slot][i][5]);
            if(equippedItems[slot][i][6] > 0) {
               for(int j = 0; j < equippedItems[slot][i][6] % 10; ++j) {
                  maxStats[slot][equippedItems[slot][i][j * 2 + 7]] = (short)(maxStats[slot][equippedItems[slot][i][j * 2 + 7]] + equippedItems[slot][i][j * 2 + 8]);
               }
            }
         }
      }

      MenuScreen.applyEquipBonus(slot);

      // pools 2 and 3 are only lowered to the new maximum, everything else follows it
      for(i = 0; i < statColumns; ++i) {
         if(i != 2 && i != 3 || currentStats[slot][i] > maxStats[slot][i]) {
            currentStats[slot][i] = (short)maxStats[slot][i];
         }
      }

   }

   /**
    * Ids in the same case group share one text. The cost label and amount are appended, and the
    * result is wrapped at width 178 into hintText.
    */
   public static void setSkillDescription(int skillId, int cost) {
      String desc = null;
      switch(skillId) {
      case 0:
         desc = "$群体攻击技能$造成少量伤害";
         break;
      case 1:
      case 2:
         desc = "$单体攻击技能$造成中量伤害";
         break;
      case 3:
      case 4:
      case 8:
         desc = "$单体攻击技能$造成大量伤害";
         break;
      case 5:
         desc = "$单体攻击技能$造成少量伤害";
         break;
      case 6:
      case 7:
      case 9:
         desc = "$群体攻击技能$造成大量伤害";
         break;
      case 10:
         desc = "$提升全队100%物理抗性，降低全队30%技能抗性";
         break;
      case 11:
         desc = "$提升全队20%物理攻击力，降低全队25%物理抗性";
         break;
      case 12:
         desc = "$提升全队的速度+5，降低全队25%物理抗性、20%技能抗性和20%会心一击率";
         break;
      case 13:
         desc = "$降低敌方全队的速度-5和20%攻击力，提升全队20%技能攻击力";
         break;
      case 14:
         desc = "$提升全队100%攻、200%防、速+5、10%闪避、10%暴击";
      }

      hintText = GameText.wrapText(desc + "$消耗内力：" + cost, 178);
   }

   public static void setCrystals(int amount) {
      crystals = amount;
   }

   public static byte getLevel(int slot) {
      return levels[slot];
   }

   /**
    * Returns true when amount is larger than the number of free rows, and always above 100.
    * Example: 97 rows in use leaves 3 free, so 4 gives true and 3 gives false.
    */
   public static boolean canAddItems(int amount) {
      if(amount <= 100) {
         int free = 100;

         for(int i = 0; i < 100; ++i) {
            if(bagItems[i][0] >= 0) {
               --free;
            }
         }

         return amount > free;
      } else {
         return true;
      }
   }

   /**
    * Gains are capped at 999999. A spend that would go below zero is undone and returns false,
    * e.g. 50 with -80 stays 50.
    */
   public static boolean addCoins(int amount) {
      coins += amount;
      if(coins > 999999) {
         coins = 999999;
      }

      boolean result = true;
      if(amount < 0 && coins < 0) {
         coins -= amount;
         result = false;
      }

      return result;
   }

   /**
    * Same undo rule as addCoins, but with no upper cap.
    */
   public static boolean addCrystals(int amount) {
      crystals += amount;
      boolean result = true;
      if(amount < 0 && crystals < 0) {
         crystals -= amount;
         result = false;
      }

      return result;
   }

   /**
    * Negative base costs are reported as 0.
    */
   public static int getBaseCost(int skillSlot) {
      return skillTable[skillSlot][2] < 0?0:skillTable[skillSlot][2];
   }

   static {
      bagItems = new short[100][15];
      reserveItems = new short[100][15];
      equippedItems = new short[3][3][15];
      spawnX = -1;
      spawnY = -1;
      spawnFacing = 1;
      levels = new byte[4];
      expPoints = new int[4];
      coins = 0;
      crystals = 0;
      // levelGrowth rows have 4 columns, so growthWidth is 4.
      growthWidth = (byte)levelGrowth[0].length;
      teamSlots = new byte[4];
      teamCount = 0;
      codeList = new int[]{62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77};
      selectedHero = 0;
      formationOffsets = new byte[][][]{{{0, -28}}, {{-13, -28}, {13, -28}}, {{0, -30}, {-17, -26}, {17, -26}}, {{6, -34}, {-20, -27}, {20, -27}, {-6, -24}}};
      historyX = new short[4][3];
      historyY = new short[4][3];
      historyDir = new byte[4][3];
      rewardTable = new short[][]{{45, 500, 0, 0}, {46, 500, 1, 6}, {47, 500, 2, 12}, {48, 500, -1, 18}};
      itemData = (short[][][])null;
      itemDataRaw = (short[][][])null;
      skillIds = new int[]{23, 24, 20, 21, 26, 27, 25, 28, 22, 30, 29, 28, 31};
      formationTable = new byte[][]{{0, 1, 2, 5, 3, 6}, {1, 4, 2, 5, 3, 6}, {1, 4, 2, 5, 3, 6}, {1, 0, 2, 5, 3, 4}};
      formationWidth = formationTable[0].length;
      gridTable = new byte[][]{{0, 1, 2, 3, 4}, {5, 6, 7, 8, 9}, {10, 11, 12, 13, 14}};
      flags = new byte[]{1, 1, 1};
      growthTable = new byte[][]{{5, 10, 15, 20, 25, 30, 35, 40, 45, 50}, {8, 10, 12, 14, 16, 18, 20, 22, 24, 26}, {12, 15, 18, 21, 24, 27, 30, 33, 36, 39}, {14, 18, 22, 26, 30, 34, 38, 42, 46, 50}, {12, 16, 18, 22, 26, 30, 34, 38, 42, 46}, {20, 25, 30, 35, 40, 45, 50, 55, 60, 65}, {20, 28, 36, 44, 52, 60, 68, 76, 84, 92}};
      thresholds = new byte[]{50, 50, 100, 100, 100, -1};
      typeMap = new byte[]{0, 0, 2, 1, 2, 2, 0, 2, 2, 0, 0, 2, 0, 2, 2, 1, 0, 2};
      hintText = null;
      byte[] triangular = new byte[]{1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 1};
      byte[] oddSteps = new byte[]{1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 0};
      stageMonsterKindCount = 0;
   }
}
