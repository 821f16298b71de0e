/*
 * Drives battles end to end through key presses and frame steps on the launched activity, then
 * calls BattleScreen's private methods and reads its private fields by reflection to check damage,
 * turn order, escape, experience, drops and status effects. fix() swaps MathUtils.random for a
 * Random whose nextInt always returns one value, so every roll is known; restore() puts the
 * original back and clears static flags a test may change. Scenes used: 1 title, 8 battle, 10 map,
 * 11 item menu; battle state -1 charges gauges, 1 is a hero's command ring, 11 is victory.
 */
package unnamed;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

/**
 * Battles: random, roaming-monster and scripted battles on the shipped data, through the
 * launcher activity with keys, then the rules under them on BattleScreen's own methods. The game's
 * one random source (MathUtils.random) is held at a fixed value where a result must be known.
 */
public class BattleTest extends GamePlay {
   /**
    * Captured when the test instance is built, before any fix call, so restore() can put the
    * game's own source back.
    */
   private final Object random = get(MathUtils.class, "random");

   @After
   public void restore() {
      set(MathUtils.class, "random", random);
      // Statics outlive a test; resetting them keeps a music mode or scripted flag from leaking
      // into the next test.
      ResourceLoader.musicMode = 0;
      GameScreen.scriptedBattle = false;
   }

   // ------------------------------------------------------------------ jobs, as a player plays

   @Test
   public void walkingWithEncountersOnStartsABattleWithTheStagesEnemies() {
      fix(50);
      newGameInControl();
      walkIntoMonster();
      assertEquals(8, GameScreen.currentScene);
      BattleScreen b = GameScreen.battle;
      assertEquals(3, get(b, "enemyCount"));
      byte[] kinds = (byte[]) get(b, "unitKind");
      for (int e = 0; e < 3; e++) {
         assertEquals(GameState.stageMonsterKinds[0], kinds[e]);
      }
      // Each hero and each enemy stands on the battlefield, over its background.
      for (Actor a : (Actor[]) get(b, "actors")) {
         // Screen position is world position minus scroll; the pixel 8 above each actor's position
         // must not be the given colour, so something is drawn there.
         assertNotEquals(0xFF0F6073, GameScreen.screenImage.getBitmap().getPixel(a.x - TileMap.getScrollX(), a.y - TileMap.getScrollY() - 8));
      }
      // Sampled while the gauges charge; once a hero's command ring opens, this pixel must have
      // changed.
      int ring = GameScreen.screenImage.getBitmap().getPixel(180, 200);
      int gauge = ((int[]) get(b, "chargeGauge"))[0];
      StartApp.frames(2);
      assertTrue(((int[]) get(b, "chargeGauge"))[0] > gauge);
      assertEquals(0, turn());
      assertNotEquals(ring, GameScreen.screenImage.getBitmap().getPixel(180, 200));
   }

   @Test
   public void aRoamingMonsterStartsABattleWhenTouchedWhileEncountersAreOn() {
      fix(50);
      newGameInControl();
      Actor monster = ResourceLoader.objects[7];
      // The first 9 switches encounters off, so the walk ends with the party still on the map and
      // the monster still active; the second switches them back on.
      press("9");
      dismiss();
      walkIntoMonster();
      assertEquals(10, GameScreen.currentScene);
      assertTrue(monster.active);
      press("9");
      dismiss();
      walkIntoMonster();
      assertEquals(8, GameScreen.currentScene);
      assertTrue(GameScreen.roamingBattle);
      // The touched monster is deactivated and its level becomes the battle's base level, which
      // gives the first enemy level 2.
      assertFalse(monster.active);
      assertEquals(monster.levelValue, BattleScreen.baseLevel);
      assertEquals(2, ((byte[]) get(GameScreen.battle, "unitLevel"))[0]);
   }

   @Test
   public void commandsAttackATargetCastWithinForceUseAnItemAndEscape() {
      // Rolls of 50: three level-2 wolves (44 HP, attack 13, defence 4), every gauge starting at
      // 50, no evade and no crit; the turns go hero 0, 1, 2, the wolves, hero 0, hero 1.
      fix(50);
      newGameInControl();
      GameState.addItemById(300, 1);
      walkIntoMonster();
      BattleScreen b = GameScreen.battle;
      int[][] enemies = (int[][]) get(b, "unitStatsTable");
      short[][] heroes = GameState.currentStats;
      // Attack: RIGHT moves the target to the second enemy: 40 attack - 4 defence + level × 3.
      assertEquals(0, turn());
      press("FIRE");
      press("RIGHT");
      assertEquals(1, get(b, "targetIndex"));
      press("FIRE");
      assertEquals(1, turn());
      // 39 = 40 - 4 + 1 × 3 for the level-1 hero; enemy 0, not targeted, keeps its 44.
      assertEquals(44 - 39, enemies[1][2]);
      assertEquals(44, enemies[0][2]);
      // A skill costs its inner force and deals its amount.
      press("LEFT");
      press("FIRE");
      press("FIRE");
      press("FIRE");
      assertEquals(2, turn());
      // Hero 1 spends 20 of its 100 inner force, and enemy 0 loses 20 HP.
      assertEquals(100 - 20, heroes[1][3]);
      assertEquals(44 - 20, enemies[0][2]);
      // Short of inner force (spent elsewhere), the skill is refused with the notice.
      heroes[2][3] = 10;
      press("LEFT");
      press("FIRE");
      press("FIRE");
      assertEquals("内力不足", get(UiRenderer.class, "messageText"));
      // The refusal leaves the battle in state 3; BACK returns to the ring, then DOWN and FIRE try
      // to escape, which a roll of 50 fails.
      assertEquals(3, get(b, "state"));
      dismiss();
      press("BACK");
      press("DOWN");
      press("FIRE");
      StartApp.frames(1);
      assertEquals("逃跑失败", get(UiRenderer.class, "messageText"));
      // The three enemies act on their turns, each hitting the third hero for 4.
      assertEquals(0, turn());
      // Three blows of 4 leave hero 2 at 64 - 12 = 52.
      assertEquals(64 - 12, heroes[2][2]);
      // The item list of the battle (MenuScreen screen 2); a healing item on the third hero.
      press("UP");
      press("FIRE");
      assertEquals(11, GameScreen.currentScene);
      assertEquals(2, get(MenuScreen.class, "screenType"));
      press("FIRE");
      press("DOWN");
      press("FIRE");
      assertEquals(1, turn());
      // Item 300 heals hero 2 back to its maximum of 64, and the only one held is used up.
      assertEquals(64, heroes[2][2]);
      assertEquals(0, GameState.getItemCount(300));
      // Escape succeeds below 20 in 100 and leaves for the map.
      fix(10);
      press("DOWN");
      press("FIRE");
      dismiss();
      // A roll of 10 is under 20, so the escape succeeds and untilState waits for the map, scene
      // 10.
      untilState(10, 3);
   }

   @Test
   public void victoryPaysRewardsLevelsUpAndReturnsToTheMap() {
      ResourceLoader.musicMode = 5;
      fix(14);
      newGameInControl();
      // Payment is on and ×5 isn't bought, so rewards are as earned; hero 0 starts one point short
      // of level 2.
      GameState.addExp(0, 1);
      Actor leader = ResourceLoader.objects[GameState.teamSlots[0]];
      walkIntoMonster();
      // The leader's map position is kept so the party can be checked to return where it left.
      int x = leader.x;
      int y = leader.y;
      BattleScreen b = GameScreen.battle;
      // Each round waits for a hero's turn, attacks with two FIREs, then runs frames while the
      // state is above 1; it stops at victory, state 11, or after 12 rounds.
      for (int i = 0; i < 12 && (Integer) get(b, "state") != 11; i++) {
         turn();
         press("FIRE");
         press("FIRE");
         for (int j = 0; j < 30 && (Integer) get(b, "state") > 1; j++) {
            StartApp.frames(1);
         }
      }
      List<String> shown = new ArrayList<String>();
      // A reward line stays up for several frames, so each first line is recorded once; the loop
      // ends when the scene leaves 8.
      for (int i = 0; i < 20 && GameScreen.currentScene == 8; i++) {
         press("FIRE");
         StartApp.frames(4);
         String[] lines = (String[]) get(GameScreen.class, "rewardLines");
         if (lines != null && !shown.contains(lines[0])) {
            shown.add(lines[0]);
         }
      }
      // Three level-2 wolves: 3 × 13 experience, 3 × 8 coins, one 历练, three drops of 307.
      assertTrue(shown.toString(), shown.containsAll(Arrays.asList(GameState.nameList[0] + " 获得经验 39", GameState.nameList[0] + " 升到2级",
            "获得金币 24", "获得历练 1", "获得物品 ×1")));
      // 124 coins are the 100 held before plus the 24 earned.
      assertEquals(124, GameState.getCoins());
      assertEquals(1, GameState.getCrystals());
      assertEquals(3, GameState.getItemCount(307));
      assertEquals(2, GameState.getLevel(0));
      // Reaching level 2 adds 26 HP and 10 inner force to hero 0's maximums.
      assertEquals(60 + 26, GameState.maxStats[0][2]);
      assertEquals(100 + 10, GameState.maxStats[0][3]);
      untilState(10, 3);
      assertEquals(x, leader.x);
      assertEquals(y, leader.y);
      // Back on the map the music is track 0 and the player reports state 400.
      assertEquals(0, ResourceLoader.musicTrack);
      assertEquals(400, ResourceLoader.player.getState());
   }

   @Test
   public void defeatEndsAtTheTitleWhereContinueLoadsTheLastSave() {
      fix(50);
      newGameInControl();
      // This menu path, taken at the start position, saves the game there; Continue later reloads
      // that save.
      press("BACK");
      press("DOWN");
      press("DOWN");
      press("FIRE");
      press("FIRE");
      press("FIRE");
      press("BACK");
      walkIntoMonster();
      // At 1 HP each, the heroes fall to the wolves' first blows.
      for (int i = 0; i < 3; i++) {
         GameState.currentStats[i][2] = 1;
      }
      // Every hero's turn tries to escape (and fails) until the enemies have felled them all.
      for (int i = 0; i < 600 && GameScreen.currentScene != 1; i++) {
         if (UiRenderer.messageActive || GameScreen.showingPopup) {
            press("FIRE");
         } else if (GameScreen.currentScene == 8 && (Integer) get(GameScreen.battle, "state") == 1) {
            press("DOWN");
            press("FIRE");
         } else {
            StartApp.frames(1);
         }
      }
      continueLastSave();
      Actor leader = ResourceLoader.objects[GameState.teamSlots[0]];
      // The reloaded save puts the leader back at (240, 400) with full HP 60, not the 1 set in
      // battle.
      assertEquals(240, leader.x);
      assertEquals(400, leader.y);
      assertEquals(60, GameState.currentStats[0][2]);
   }

   @Test
   public void aScriptedBattleFightsTheNamedEnemiesWithoutEscapeAndTheScriptGoesOn() {
      fix(29);
      newGameInControl();
      // Straight to the bandits on the mountain road, after the elder's event (chapter 2).
      GameScreen.stage = 7;
      GameScreen.chapter = 2;
      GameState.spawnX = 248;
      GameState.spawnY = 136;
      GameState.spawnFacing = 0;
      // State 7 loads the stage at the spawn point; untilState then waits for the map.
      GameScreen.changeState(7);
      untilState(10, 20);
      // Walk up and talk until the event's popup appears, then FIRE through its lines until the
      // battle, scene 8, starts.
      for (int i = 0; i < 6 && !GameScreen.showingPopup; i++) {
         hold("UP", 2);
         press("FIRE");
      }
      for (int i = 0; i < 5 && GameScreen.currentScene != 8; i++) {
         press("FIRE");
      }
      StartApp.frames(1);
      BattleScreen b = GameScreen.battle;
      assertEquals(2, get(b, "enemyCount"));
      // Enemy kinds 0 and 1, the two the script names, not the stage's wolves.
      assertArrayEquals(new byte[]{0, 1}, Arrays.copyOf((byte[]) get(b, "unitKind"), 2));
      assertEquals("大家上！", ScriptPlayer.message);
      turn();
      press("DOWN");
      press("FIRE");
      StartApp.frames(1);
      assertEquals("无法逃跑", get(UiRenderer.class, "messageText"));
      dismiss();
      // The bandits' skill (b_sk, chance below column 12) hits one hero for 15.
      int hp = GameState.currentStats[2][2];
      for (int i = 0; i < 12 && (Integer) get(b, "state") != 11; i++) {
         turn();
         press("FIRE");
         press("FIRE");
         for (int j = 0; j < 30 && (Integer) get(b, "state") > 1; j++) {
            StartApp.frames(1);
         }
      }
      // The HP lost is a whole number of 15-point skill hits, and at least one hit landed.
      assertEquals(0, (hp - GameState.currentStats[2][2]) % 15);
      assertTrue(GameState.currentStats[2][2] < hp);
      for (int i = 0; i < 20 && GameScreen.currentScene == 8; i++) {
         press("FIRE");
         StartApp.frames(4);
      }
      // The scripted drop, item 300, reaches the bag through the reward popup.
      assertEquals(1, GameState.getItemCount(300));
      untilState(9, 3);
      StartApp.frames(2);
      // After the win the script resumes at its next line and, once closed, ends on the map in
      // chapter 3 with object 5 inactive.
      assertEquals("好汉饶命！", ScriptPlayer.message);
      for (int i = 0; i < 5 && GameScreen.currentScene != 10; i++) {
         press("FIRE");
      }
      assertEquals(3, GameScreen.chapter);
      assertFalse(ResourceLoader.objects[5].active);
   }

   // ------------------------------------------------------------------ the rules underneath

   @Test
   public void damageFollowsAttackDefenceEvadeAndCriticalHits() {
      fix(50);
      BattleScreen b = fight(false);
      int[][] enemies = (int[][]) get(b, "unitStatsTable");
      // actionMode 0 is a plain attack; the first two arguments pick attacker 0 and target 0.
      BattleScreen.actionMode = 0;
      // Hero 0 (attack 40, level 1) on a level-2 wolf (defence 4, 44 HP): 36 + level × spread 3.
      call(b, "performAction", 0, 0, true, false, true, false);
      assertEquals(44 - 39, enemies[0][2]);
      // A roll under the crit rate (10) doubles it; spread is then 2.
      fix(7);
      enemies[1][2] = 100;
      call(b, "performAction", 0, 1, true, false, true, false);
      // (36 + 2) × 2 = 76.
      assertEquals(100 - 76, enemies[1][2]);
      // A roll under the enemy's evade (5) misses.
      fix(0);
      call(b, "performAction", 0, 1, true, false, true, false);
      // The miss leaves enemy 1 at 24.
      assertEquals(100 - 76, enemies[1][2]);
      // Defence at or above attack leaves a flat 4.
      fix(50);
      enemies[2][1] = 40;
      call(b, "performAction", 0, 2, true, false, true, false);
      assertEquals(44 - 4, enemies[2][2]);
      // An enemy's blow: its attack less the hero's defence (20), at least 4, × 1.3 on a crit.
      BattleScreen.actionMode = 10;
      call(b, "performAction", 0, 0, false, false, true, false);
      // The wolf's attack of 13 is below the hero's defence of 20, so the floor of 4 applies.
      assertEquals(60 - 4, GameState.currentStats[0][2]);
      enemies[0][0] = 40;
      enemies[0][6] = 100;
      call(b, "performAction", 0, 0, false, false, true, false);
      // With attack 40 and a crit chance of 100: (40 - 20) × 1.3 = 26.
      assertEquals(60 - 4 - 26, GameState.currentStats[0][2]);
   }

   @Test
   public void theFastestGaugeActsFirst() {
      fix(50);
      BattleScreen b = fight(false);
      int[] heroes = (int[]) get(b, "chargeGauge");
      int[] enemies = (int[]) get(b, "gauge");
      // Speeds 30, 27, 24 for the heroes, 20 for the wolves: hero 0 reaches 1000 on tick 34.
      assertEquals(34, ticksToATurn(b, heroes, enemies));
      assertEquals(1, get(b, "state"));
      assertEquals(0, get(b, "currentIndex"));
      // A faster enemy comes first and attacks (action 10).
      call(b, "setState", -1);
      ((int[]) get(b, "enemyChargeRate"))[1] = 40;
      // At 40 a tick, enemy 1 reaches 1000 on tick 25, before hero 0's 34, so its turn comes first
      // with state 8.
      assertEquals(25, ticksToATurn(b, heroes, enemies));
      assertEquals(8, get(b, "state"));
      assertEquals(1, get(b, "targetIndex"));
      assertEquals(10, BattleScreen.actionMode);
   }

   @Test
   public void escapeSucceedsOnARollUnder20() {
      fix(19);
      BattleScreen b = fight(false);
      set(b, "previousIndex", 0);
      call(b, "setState", 10);
      // 19 is under 20, so the escape succeeds.
      b.update();
      assertEquals("逃跑成功", get(UiRenderer.class, "messageText"));
      // Clearing the notice lets the second attempt show its own.
      UiRenderer.messageActive = false;
      fix(20);
      ((int[]) get(b, "chargeGauge"))[0] = 1000;
      call(b, "setState", 10);
      b.update();
      assertEquals("逃跑失败", get(UiRenderer.class, "messageText"));
      // A failed escape spends the turn.
      assertEquals(0, ((int[]) get(b, "chargeGauge"))[0]);
      assertEquals(-1, get(b, "state"));
   }

   @Test
   public void experienceToTheNextLevelCarriesOverAndGrowsTheStats() {
      launch();
      press("FIRE");
      // The thresholds are 40, 70 and 130; 115 covers 40 + 70 with 5 left over, so two levels.
      assertEquals(40, GameState.expForLevel(1));
      assertEquals(70, GameState.expForLevel(2));
      assertEquals(130, GameState.expForLevel(3));
      assertEquals(2, GameState.levelsGained(1, 115));
      GameState.addExp(1, 115);
      assertEquals(3, GameState.getLevel(1));
      assertEquals(115 - 40 - 70, GameState.getExp(1));
      // Hero 1 grows by 20 HP and 10 MP a level, and is refilled.
      assertEquals(56 + 40, GameState.maxStats[1][2]);
      assertEquals(100 + 20, GameState.currentStats[1][3]);
      // No reward takes a hero past level 99.
      GameState.levels[1] = 98;
      // From level 98 only one level remains below the cap of 99, however large the reward.
      assertEquals(1, GameState.levelsGained(1, 20000));
      GameState.addExp(1, 20000);
      assertEquals(99, GameState.getLevel(1));
   }

   @Test
   public void aDropFollowsItsRollAndGoesToTheBagOrToTheRewardList() {
      // One level-1 wolf: 7 experience, 4 coins, 1 历练 (roll up to 35), and a drop on a roll
      // up to 15 (pool row 0, column 15 % 4: item 308), put in the bag at once.
      fix(15);
      BattleScreen b = fight(false);
      call(b, "setState", 11);
      // The list holds one experience entry per hero, then coins, 历练, and any item dropped.
      assertArrayEquals(new int[]{7, 7, 7, 4, 1, 308}, (int[]) get(b, "lootList"));
      assertEquals(1, GameState.getItemCount(308));
      fix(16);
      b = fight(false);
      call(b, "setState", 11);
      // 16 is over 15, so nothing drops and the bag still holds the one 308.
      assertArrayEquals(new int[]{14, 14, 14, 8, 1}, (int[]) get(b, "lootList"));
      assertEquals(1, GameState.getItemCount(308));
      // A drop already at a full stack is passed over, and the enemies after it still pay: three
      // level-2 wolves (13 experience and 8 coins each), each rolling item 307 (column 14 % 4).
      fix(14);
      b = fight(false);
      GameState.addItemById(307, 99);
      call(b, "setState", 11);
      // 307 is left out because its stack of 99 is full, while experience and coins still count
      // all three wolves.
      assertArrayEquals(new int[]{39, 39, 39, 24, 1}, (int[]) get(b, "lootList"));
      // A scripted battle's drop is listed for its reward popup, which puts it in the bag.
      b = fight(true);
      call(b, "setState", 11);
      // The bandit chief's row: 50 experience, 100 coins, 1 历练, item 300 at 100 %.
      assertArrayEquals(new int[]{50, 50, 50, 100, 1, 300}, (int[]) get(b, "lootList"));
      // The item is listed but not yet in the bag; the popup adds it.
      assertEquals(0, GameState.getItemCount(300));
   }

   @Test
   public void statusEffectsLandOnTheUnitsTheyName() {
      // Rolls of 20: three level-2 wolves (status tier 0), no evade, no crit, and the 30 % status
      // chance of an enemy's blow passes.
      fix(20);
      BattleScreen b = fight(false);
      int[][] enemies = (int[][]) get(b, "unitStatsTable");
      int[][] heroBuffs = (int[][]) get(b, "allyBuffs");
      int[][] enemyBuffs = (int[][]) get(b, "enemyBuffs");
      // The shipped data has no status icons; the popup sprite stands in for each.
      Actor[] icons = (Actor[]) get(b, "statusIcons");
      for (int i = 0; i < icons.length; i++) {
         icons[i] = ResourceLoader.loadBundle(104);
      }
      // Hero 0's first skill, given a defence cut (kind 2), cuts the enemy it hits by 12 %.
      GameState.skillTable[0][8] = 2;
      b.skillId = 0;
      BattleScreen.actionMode = 1;
      call(b, "performAction", 0, 1, true, false, true, true);
      // Put back at once so later uses of skill 0 are unchanged.
      GameState.skillTable[0][8] = -1;
      assertEquals(12, enemyBuffs[1][5]);
      // An enemy's blow with kind 2 cuts the defence of the hero it strikes.
      BattleScreen.actionMode = 10;
      enemies[1][7] = 2;
      call(b, "performAction", 0, 1, false, false, true, true);
      assertEquals(12, heroBuffs[0][5]);
      // Kind 4 hastens the enemy itself: 100 ticks, +12 a tick.
      enemies[2][7] = 4;
      call(b, "performAction", 1, 2, false, false, true, true);
      assertEquals(100, enemyBuffs[2][8]);
      assertEquals(12, enemyBuffs[2][9]);
      // Haste on the enemy itself leaves its slot 4 at 0.
      assertEquals(0, enemyBuffs[2][4]);
      // Kind 5 stops the struck hero's gauge for 20 ticks, and its icon is placed.
      enemies[0][7] = 5;
      call(b, "performAction", 2, 0, false, false, true, true);
      assertEquals(20, heroBuffs[2][10]);
   }

   @Test
   public void heroStatusTimersRunOutWhileTheGaugesCharge() {
      fix(50);
      BattleScreen b = fight(false);
      int[][] buffs = (int[][]) get(b, "allyBuffs");
      int[] gauges = (int[]) get(b, "chargeGauge");
      // Hero 0 is stopped, and hero 1 takes 7 a turn, each for 5 ticks.
      buffs[0][10] = 5;
      buffs[1][0] = 5;
      buffs[1][1] = 7;
      for (int i = 0; i < 10; i++) {
         b.update();
      }
      // Stopped for 5 of the 10 ticks, hero 0 charges only 5 × 30 = 150 above its 50.
      assertEquals(50 + 5 * 30, gauges[0]);
      int hp = GameState.currentStats[1][2];
      gauges[1] = 1000;
      // With its timer run out, hero 1's turn starts without the 7-point loss.
      b.update();
      assertEquals(1, get(b, "currentIndex"));
      assertEquals(hp, GameState.currentStats[1][2]);
   }

   @Test
   public void drainOnAnEnemySkillIsTakenFromTheEnemyOnce() {
      fix(50);
      BattleScreen b = fight(true);
      int[][] enemies = (int[][]) get(b, "unitStatsTable");
      // Hero 2, the target on a roll of 50, wears drain equipment at level 5.
      MenuScreen.equipSlots[2][1] = 1;
      MenuScreen.equipLevels[1] = 5;
      // The bandit chief (80 HP) casts its skill at once: 15 to the hero, 20 % of it drained.
      enemies[0][12] = 100;
      ((int[]) get(b, "gauge"))[0] = 1000;
      GameGraphics g = GameImage.createImage(360, 640).getGraphics();
      b.update();
      // update and render alternate until the battle is back to charging, state -1, with at most
      // 30 steps.
      for (int i = 0; i < 30 && (Integer) get(b, "state") != -1; i++) {
         b.update();
         b.render(g);
      }
      // The equipment is reset before the asserts, so a failure can't leave it set for later
      // tests.
      MenuScreen.equipSlots[2][1] = -1;
      MenuScreen.equipLevels[1] = 0;
      assertEquals(-1, get(b, "state"));
      assertEquals(64 - 15, GameState.currentStats[2][2]);
      // 20 % of 15 is 3, taken from the chief's 80 HP once.
      assertEquals(80 - 3, enemies[0][2]);
   }

   @Test
   public void skillsAndItemsUseTheLevelAndStatsOfTheMemberInTheSlot() {
      fix(50);
      // This first call only launches the game, so addExp has a party to work on.
      fight(false);
      // Member 1 (level 3, 96 HP) leads, in slot 0, and member 0 (level 1) follows in slot 1.
      GameState.addExp(1, 115);
      GameState.teamSlots[0] = 1;
      GameState.teamSlots[1] = 0;
      BattleScreen b = fight(false);
      int[][] enemies = (int[][]) get(b, "unitStatsTable");
      int[][] popups = (int[][]) get(b, "popupData");
      // Member 1's first skill on a level-2 wolf (44 HP): 20 + (3 - 1) × 11.
      b.skillId = 5;
      BattleScreen.actionMode = 1;
      call(b, "performAction", 0, 0, true, false, true, false);
      // 20 + (3 - 1) × 11 = 42 uses member 1's level 3, not the level of member 0.
      assertEquals(44 - 42, enemies[0][2]);
      // A salve (kind 10, 30 %) used by slot 0 shows 30 % of member 1's 96 HP.
      MenuScreen.filteredItems[0][4] = 10;
      MenuScreen.filteredItems[0][5] = 30;
      BattleScreen.selectedIndex = 0;
      set(b, "menuIndex", 3);
      BattleScreen.actionMode = -1;
      call(b, "performAction", 0, -1, false, false, false, false);
      // 30 % of 96 is 28.8; the popup shows -28.
      assertEquals(-28, popups[1][1]);
   }

   // ------------------------------------------------------------------ helpers

   /** Every roll of the game's random source returns v. */
   private static void fix(final int v) {
      set(MathUtils.class, "random", new Random() {
         @Override
         public int nextInt() {
            return v;
         }
      });
   }

   /** A new game on stage 0 (its encounter list loaded) and a battle built as state 7 builds it. */
   private BattleScreen fight(boolean scripted) {
      // Launches once per test and then reuses the running game for later fights.
      if (activity == null) {
         launch();
         press("FIRE");
         untilState(9, 10);
      }
      GameScreen.scriptedBattle = scripted;
      // The two flags are set as opposites, so exactly one battle kind is on.
      GameScreen.roamingBattle = !scripted;
      BattleScreen.bossCount = 2;
      BattleScreen.unitIndex = new byte[]{0, 1, 0};
      BattleScreen.baseLevel = 1;
      BattleScreen b = new BattleScreen();
      b.enter();
      return b;
   }

   private static int ticksToATurn(BattleScreen b, int[] heroes, int[] enemies) {
      Arrays.fill(heroes, 0);
      Arrays.fill(enemies, 0);
      int ticks = 0;
      // Capped at 100 updates, so a turn that never comes returns 100 and fails the assert instead
      // of hanging.
      while ((Integer) get(b, "state") == -1 && ticks < 100) {
         b.update();
         ticks++;
      }
      return ticks;
   }

   /** From the party's start, down past the pond, then along to stage 0's roaming monster. */
   private void walkIntoMonster() {
      Actor leader = ResourceLoader.objects[GameState.teamSlots[0]];
      Actor monster = ResourceLoader.objects[7];
      for (int i = 0; i < 40 && GameScreen.currentScene == 10; i++) {
         // Down until y reaches 470, then sideways toward the monster, at most 40 steps, stopping
         // once the scene leaves the map.
         hold(leader.y < 470 ? "DOWN" : leader.x < monster.x ? "RIGHT" : "LEFT", 2);
      }
   }

   /** Closes a notice once its box has opened. */
   private void dismiss() {
      StartApp.frames(5);
      press("FIRE");
   }

   private void hold(String key, int frames) {
      int code = StartApp.keyCode(key);
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      StartApp.frames(frames);
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
      // One more frame lets the release be handled before the next key.
      StartApp.frames(1);
   }

   /** Runs the battle (closing notices and script lines) until a hero's command ring opens. */
   private int turn() {
      // Notices and popups need FIRE to close; otherwise frames run, with at most 400 iterations.
      for (int i = 0; i < 400 && (Integer) get(GameScreen.battle, "state") != 1; i++) {
         if (UiRenderer.messageActive || GameScreen.showingPopup) {
            press("FIRE");
         } else {
            StartApp.frames(1);
         }
      }
      assertEquals(1, get(GameScreen.battle, "state"));
      return (Integer) get(GameScreen.battle, "currentIndex");
   }

   private static Field field(Object o, String name) throws NoSuchFieldException {
      // A Class argument means a static field; getDeclaredField finds only fields declared on that
      // exact class, not inherited ones.
      Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   private static Object get(Object o, String name) {
      try {
         return field(o, name).get(o instanceof Class ? null : o);
      } catch (Exception e) {
         // Reflection failures become an AssertionError, so the test fails with the cause
         // attached.
         throw new AssertionError(e);
      }
   }

   private static void set(Object o, String name, Object value) {
      try {
         field(o, name).set(o instanceof Class ? null : o, value);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   private static void call(Object o, String name, Object... args) {
      try {
         // Takes the first method with that name, whichever overload it is; invoke unboxes the
         // boxed arguments.
         for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
               m.setAccessible(true);
               m.invoke(o, args);
               return;
            }
         }
      } catch (Exception e) {
         throw new AssertionError(e);
      }
      // Reached only when no declared method has the name.
      fail(name);
   }
}
