/*
 * Drives a started game with key events and counted frame advances, then checks the static state
 * in GameState, GameScreen, MenuScreen and ResourceLoader, or what the screen bitmap shows. Keys
 * go through press (from GamePlay), hold and keys, and time passes only through StartApp.frames.
 * Every screen check rests on drawn, which paints the expected label or text on a blank 360x480
 * image and needs each pixel of the chosen colour to match GameScreen.screenImage. The saving,
 * continue and volume tests restart the activity and zero statics first, so the values seen
 * afterwards come from storage.
 */
package unnamed;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** The in-game menu, the shop, saving, continuing, volume, help and quit. */
public class MenuTest extends GamePlay {
   /**
    * drawn matches these against the low 24 bits of the expected pixels, so they are plain RGB
    * values. LIGHT is the colour of labels, help and title text, DARK of most notices; the
    * refusals the tests check are red, 0xff0000.
    */
   private static final int LIGHT = 15526577;
   private static final int DARK = 3085102;

   /**
    * Sends key-down and lets the given number of frames run with the key still down. It then sends
    * key-up and one more frame, so the release is handled before anything else arrives. Walking
    * and help scrolling depend on that frame count.
    */
   void hold(String name, int frames) {
      int code = StartApp.keyCode(name);
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      StartApp.frames(frames);
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
      StartApp.frames(1);
   }

   /**
    * After any press that leaves a message on screen, four extra frames pass before the next key
    * is sent. This lets a sequence run straight through notices that a following FIRE closes.
    */
   void keys(String... names) {
      for (String name : names) {
         press(name);
         if (UiRenderer.messageActive) {
            StartApp.frames(4);
         }
      }
   }

   /** True when every pixel that draw paints in colour shows in that colour on the screen. */
   static boolean drawn(int colour, Painter draw) {
      // The reference picture is a fresh 360x480 image cleared with fillScreen(g, 0) and then
      // painted only by draw. The pixels in colour are therefore exactly the ones draw put there.
      GameImage expected = GameImage.createImage(360, 480);
      GameGraphics g = expected.getGraphics();
      UiRenderer.fillScreen(g, 0);
      draw.paint(g);
      int[] want = new int[360 * 480];
      int[] have = new int[360 * 480];
      expected.getBitmap().getPixels(want, 0, 360, 0, 0, 360, 480);
      GameScreen.screenImage.getBitmap().getPixels(have, 0, 360, 0, 0, 360, 480);
      int n = 0;
      for (int i = 0; i < want.length; i++) {
         // Alpha is dropped only when choosing which pixels to check. The comparison itself uses
         // full ARGB values.
         if ((want[i] & 0xFFFFFF) == colour) {
            if (have[i] != want[i]) {
               return false;
            }
            n++;
         }
      }
      // Requiring at least one match stops a painter that drew nothing in this colour from passing
      // with no pixel compared, for example text that falls off the image.
      return n > 0;
   }

   /**
    * True when glyph label id from ResourceLoader.glyphLabels, drawn at (x, y) in LIGHT by
    * drawGlyphs, appears pixel for pixel on the screen.
    */
   static boolean label(final int id, final int x, final int y) {
      return drawn(LIGHT, new Painter() {
         public void paint(GameGraphics g) {
            UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[id], x, y, LIGHT, 3);
         }
      });
   }

   /**
    * Waits five frames, then needs a message showing and the text painted at x 180, the middle of
    * the 360-wide screen, and half a font height above y 240. drawn is not reached when no message
    * is up.
    */
   static boolean notice(final String text, final int colour) {
      StartApp.frames(5);
      return UiRenderer.messageActive && drawn(colour, new Painter() {
         public void paint(GameGraphics g) {
            UiRenderer.drawText(g, text, 180, 240 - GameText.halfFontHeight, 17, colour);
         }
      });
   }

   /**
    * Scans the 100 bag rows for one whose column 0 holds id and returns that row itself, so a test
    * can edit it in place. Returns null when the id is absent.
    */
   static short[] bagRow(int id) {
      for (int i = 0; i < 100; i++) {
         if (GameState.bagItems[i][0] == id) {
            return GameState.bagItems[i];
         }
      }
      return null;
   }

   /**
    * Copies the 208x208 block whose top-left corner is at (76, 136) into a buffer of row stride
    * 208. The tab test compares these blocks.
    */
   static int[] panel() {
      int[] p = new int[208 * 208];
      GameScreen.screenImage.getBitmap().getPixels(p, 0, 208, 76, 136, 208, 208);
      return p;
   }

   @Test
   public void theMainMenuShowsEachTabAndBackReturnsToTheMap() {
      newGameInControl();
      press("MENU");
      // MENU opens scene 11, and the BACK at the end must lead to scene 10.
      assertEquals(11, GameScreen.currentScene);
      // Status: the hero's name label; entering it, right switches to the next hero.
      assertTrue(label(GameState.sequenceIds[0], 210, 172));
      // FIRE enters the first page. RIGHT and LEFT then step between the heroes at sequenceIds 0
      // and 1, told apart by their name labels at (210, 172).
      press("FIRE");
      press("RIGHT");
      assertTrue(label(GameState.sequenceIds[1], 210, 172));
      press("LEFT");
      assertTrue(label(GameState.sequenceIds[0], 210, 172));
      press("BACK");
      // Each RIGHT must move the cursor to the next tab and change the panel from the previous
      // tab's. Two neighbouring tabs that drew the same would fail.
      int[] last = panel();
      for (int tab = 1; tab < 5; tab++) {
         press("RIGHT");
         assertEquals(tab, MenuScreen.cursor);
         int[] now = panel();
         assertFalse(Arrays.equals(last, now));
         last = now;
      }
      press("BACK");
      assertEquals(10, GameScreen.currentScene);
   }

   @Test
   public void itemsAreUsedEquippedRefusedAppraisedDiscardedAndTreasuresUpgraded() {
      newGameInControl();
      // Items 300 (two of them), 0, 1 and 2 are the salve, wooden sword, iron sword and fang named
      // in the comments below. Column 2 of the leader's stats is dropped to 10 so the salve's gain
      // can be measured.
      GameState.addItemById(300, 2);
      GameState.addItemById(0, 1);
      GameState.addItemById(1, 1);
      GameState.addItemById(2, 1);
      GameState.currentStats[0][2] = 10;
      // This is the attack before any weapon is equipped. The checks below measure from it: +5 for
      // the wooden sword, +12 for the iron one.
      int attack = GameState.maxStats[0][0];
      // Items tab, first kind (consumables): the salve on the leader.
      keys("MENU", "RIGHT", "RIGHT", "FIRE", "FIRE", "FIRE", "FIRE", "FIRE");
      // The salve adds 30% of the maximum in integer arithmetic: a maximum of 200 gives 10 + 6000
      // / 100 = 70. One of the two salves is used up.
      assertEquals(10 + GameState.maxStats[0][2] * 30 / 100, GameState.currentStats[0][2]);
      assertEquals(1, GameState.getItemCount(300));
      assertTrue(notice("使用成功", DARK));
      // Weapons: the wooden sword on the leader.
      keys("FIRE", "BACK", "DOWN", "FIRE", "FIRE", "FIRE", "FIRE");
      assertEquals(attack + 5, GameState.maxStats[0][0]);
      // The iron sword: appraised (level 5 x 20 coins), then refused for the leader's level.
      keys("FIRE", "FIRE", "DOWN", "FIRE", "FIRE");
      // Appraisal costs level 5 × 20 = 100 coins, which takes a new game's purse to 0. It also
      // writes 11 into column 6 of the iron sword's bag row.
      assertTrue(notice("鉴定成功", DARK));
      assertEquals(0, GameState.getCoins());
      assertEquals(11, bagRow(1)[6]);
      keys("FIRE", "FIRE", "FIRE", "FIRE");
      assertTrue(notice("等级不足", 0xff0000));
      // The rabbit fang belongs to nobody in the team.
      keys("FIRE", "DOWN", "FIRE", "FIRE");
      assertTrue(notice("无可装备对象", 0xff0000));
      // At level 5 the iron sword goes on; taking it off for the wooden one changes it back.
      GameState.addLevels(0, 4);
      keys("FIRE", "BACK", "UP", "FIRE", "FIRE", "FIRE");
      // The iron sword gives +12 over the bare attack. Swapping back gives +5 again and returns
      // the iron sword to the bag, still one of it.
      assertEquals(attack + 12, GameState.maxStats[0][0]);
      keys("FIRE", "FIRE", "FIRE", "FIRE");
      assertEquals(attack + 5, GameState.maxStats[0][0]);
      assertEquals(1, GameState.getItemCount(1));
      // Discard the fang.
      keys("FIRE", "DOWN", "FIRE", "DOWN", "FIRE", "FIRE");
      assertEquals(0, GameState.getItemCount(2));

      // Treasure 3 (got through script command 50): upgrading to level 2 costs 500 coins.
      GameState.selectHero((byte) 3);
      keys("BACK", "BACK", "RIGHT", "RIGHT", "FIRE", "FIRE", "DOWN", "FIRE", "FIRE", "FIRE");
      assertTrue(notice("金币不足", 0xff0000));
      assertEquals(1, MenuScreen.equipLevels[3]);
      // 600 covers the cost, so the upgrade goes through: the level becomes 2 and
      // upgradeCosts[3][1] comes off the 600.
      GameState.setCoins(600);
      // The notice closes on the coin offer, which the player declines.
      keys("FIRE", "BACK", "FIRE", "FIRE");
      assertEquals(2, MenuScreen.equipLevels[3]);
      assertEquals(600 - MenuScreen.upgradeCosts[3][1], GameState.getCoins());
   }

   @Test
   public void anItemForOneMemberAsksForThatMembersLevel() {
      newGameInControl();
      GameState.addItemById(1, 1);
      // The iron sword (level 5) made the second member's, with the leader at level 5.
      bagRow(1)[1] = (short) GameState.teamSlots[1];
      GameState.addLevels(GameState.teamSlots[0], 4);
      keys("MENU", "RIGHT", "RIGHT", "FIRE", "DOWN", "FIRE", "FIRE", "FIRE", "FIRE");
      assertTrue(notice("等级不足", 0xff0000));
      assertEquals(1, GameState.getItemCount(1));
   }

   @Test
   public void theShopBuysByQuantityRefusesShortMoneyAndSells() {
      newGameInControl();
      // System menu, shop, consumables tab: three salves at 10.
      keys("BACK", "DOWN", "FIRE", "LEFT", "LEFT", "FIRE", "FIRE", "RIGHT", "RIGHT", "FIRE");
      assertEquals(70, GameState.getCoins());
      assertEquals(3, GameState.getItemCount(300));
      assertTrue(notice("购买成功", DARK));
      // Two revival pills at 50 are more than 70.
      keys("FIRE", "DOWN", "DOWN", "FIRE", "RIGHT", "FIRE");
      assertTrue(notice("金币不足", 0xff0000));
      assertEquals(70, GameState.getCoins());
      assertEquals(0, GameState.getItemCount(302));
      // The selling tab: two salves at 10 each.
      keys("FIRE", "BACK", "BACK", "RIGHT", "FIRE", "FIRE", "FIRE", "RIGHT", "FIRE");
      assertEquals(90, GameState.getCoins());
      assertEquals(1, GameState.getItemCount(300));
   }

   @Test
   public void theBagHolds99OfAnItemAndRefusesANewOneWhenFull() {
      newGameInControl();
      // With 97 held there is room for only 2 under the 99 cap, so LEFT from 1 wraps to 2. The buy
      // costs 20 of the 100 coins.
      GameState.addItemById(300, 97);
      // Two are left under the cap: left from 1 wraps to 2.
      keys("BACK", "DOWN", "FIRE", "LEFT", "LEFT", "FIRE", "FIRE", "LEFT", "FIRE");
      assertEquals(99, GameState.getItemCount(300));
      assertEquals(80, GameState.getCoins());
      keys("FIRE", "FIRE");
      assertTrue(notice("该物品已到上限", 0xff0000));
      // Every free row (column 0 below 0) gets one of item 303, with count 1 in column 3. The bag
      // then has no room for an item it does not already hold.
      for (int i = 0; i < 100; i++) {
         if (GameState.bagItems[i][0] < 0) {
            GameState.bagItems[i][0] = 303;
            GameState.bagItems[i][3] = 1;
         }
      }
      // Item 301 is not in the bag and no row is free, so the purchase is refused and coins stay
      // at 80.
      keys("FIRE", "DOWN", "FIRE", "FIRE");
      assertTrue(notice("背包空间不足", 0xff0000));
      assertEquals(80, GameState.getCoins());
      assertEquals(0, GameState.getItemCount(301));
   }

   /**
    * Opens without creating, so a store the game never wrote throws instead of being made empty.
    * It returns record 1 and closes its own handle.
    */
   static byte[] record(String name) throws Exception {
      RecordStore store = RecordStore.openStore(name, false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
   }

   @Test
   public void savingAtTheCrystalAndFromTheSystemMenuButNotDuringTheCountdown() throws Exception {
      newGameInControl();
      // Twenty-nine frames of LEFT take the leader to the crystal. The two FIREs that follow open
      // scene 11.
      hold("LEFT", 29);
      keys("FIRE", "FIRE");
      assertEquals(11, GameScreen.currentScene);
      // FIRE saves: slot 0's column 9 becomes 1, label 37 shows at the screen centre, and store
      // ws_l1 holds the bytes read next.
      press("FIRE");
      assertEquals(1, GameScreen.saveSlots[0][9]);
      assertTrue(label(37, 180, 240));
      byte[] first = record("ws_l1");
      press("FIRE");
      assertEquals(10, GameScreen.currentScene);

      // Four frames of RIGHT move the leader, so the save from the system menu must differ from
      // the first in its bytes.
      hold("RIGHT", 4);
      keys("BACK", "DOWN", "DOWN", "FIRE", "FIRE");
      assertTrue(label(37, 180, 240));
      assertFalse(Arrays.equals(first, record("ws_l1")));
      press("FIRE");
      // The countdown flag is set by hand around the next FIRE, which is then refused with a
      // notice. It is cleared afterwards because the static would otherwise carry into later
      // tests.
      UiRenderer.countdownActive = true;
      press("FIRE");
      assertTrue(notice("不能存档", DARK));
      UiRenderer.countdownActive = false;
   }

   /** The app is closed and started again. */
   void restart() {
      // Pause comes before destroy, as Android orders them. Statics are not cleared by this, which
      // is why tests zero musicMode before restarting.
      activity.onPause();
      activity.onDestroy();
      launch();
   }

   static String snapshot() {
      // Builds one string of everything a save is expected to restore, from stage and leader
      // position through bag, stats and treasures to coins, story flags and music mode. Equal
      // strings are taken as equal games.
      Actor leader = ResourceLoader.objects[GameState.teamSlots[0]];
      return GameScreen.stage + " " + leader.x + "," + leader.y + " " + Arrays.toString(GameState.teamSlots)
            + GameState.teamCount + Arrays.toString(GameState.levels) + Arrays.toString(GameState.expPoints)
            + Arrays.deepToString(GameState.bagItems) + Arrays.deepToString(GameState.equippedItems)
            + Arrays.deepToString(GameState.maxStats) + Arrays.deepToString(GameState.currentStats)
            + Arrays.toString(MenuScreen.equipLevels) + Arrays.deepToString(MenuScreen.equipSlots) + GameState.selectedHero
            + " " + GameState.getCoins() + " " + GameScreen.chapter + " " + GameScreen.storyFlagsLow + " " + ResourceLoader.musicMode;
   }

   @Test
   public void continueAfterARestartRestoresTheSavedGame() {
      newGameInControl();
      // Each step below changes one part of the snapshot from a new game's, and then the system
      // menu saves.
      hold("LEFT", 8);
      GameState.addItemById(300, 7);
      // addItemById returns the new sword's bag row index. That row's first 15 columns are copied
      // into filteredItems[0] before equipItem(0, 0).
      System.arraycopy(GameState.bagItems[GameState.addItemById(0, 1)], 0, MenuScreen.filteredItems[0], 0, 15);
      GameState.equipItem(0, 0);
      GameState.addExp(0, 100);
      GameState.selectHero((byte) 3);
      GameState.setCoins(777);
      GameScreen.setFlagBit(5);
      ResourceLoader.musicMode = 4;
      keys("BACK", "DOWN", "DOWN", "FIRE", "FIRE");
      String saved = snapshot();

      // A new game starts, and the app is closed in the middle of it.
      restart();
      // A new game from the title must differ from the save; otherwise the final equality would
      // prove nothing.
      press("FIRE");
      untilState(9, 10);
      assertNotEquals(saved, snapshot());
      // Zeroed so the 4 can only come back from storage. DOWN, FIRE, FIRE on the title then
      // continues the save.
      ResourceLoader.musicMode = 0;
      restart();
      keys("DOWN", "FIRE", "FIRE");
      untilState(10, 10);
      assertEquals(saved, snapshot());
   }

   @Test
   public void aNewGameAfterQuittingStartsAsTheFirstDid() {
      newGameInControl();
      String first = snapshot();
      // Treasure 3, upgraded to level 2 and on the leader, gives HP and MP.
      GameState.selectHero((byte) 3);
      // Upgrading treasure 3 and putting it on the leader raises maxStats[0][2] to 270, which a
      // later new game must not keep.
      GameState.setCoins(600);
      keys("MENU", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "FIRE", "FIRE", "DOWN", "FIRE", "FIRE", "FIRE");
      keys("FIRE", "FIRE", "FIRE", "FIRE", "FIRE");
      assertEquals(270, GameState.maxStats[0][2]);
      // Goes down the system menu to quit and confirms, ending on the title, scene 1.
      keys("BACK", "BACK", "BACK", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "FIRE", "FIRE", "FIRE");
      assertEquals(1, GameScreen.currentScene);
      press("FIRE");
      untilState(9, 10);
      // At most 30 FIREs skip ahead until control reaches scene 10. The bound makes a stuck game
      // fail instead of looping.
      for (int i = 0; i < 30 && GameScreen.currentScene != 10; i++) {
         press("FIRE");
      }
      assertEquals(first, snapshot());
   }

   /**
    * Reads the private level field of the player's VolumeControl by reflection, to get the exact
    * value the player was set to.
    */
   static int volume() throws Exception {
      Field level = VolumeControl.class.getDeclaredField("level");
      level.setAccessible(true);
      return level.getInt(ResourceLoader.player.getControl("VolumeControl"));
   }

   @Test
   public void volumeStepsFrom0To8PlaysTheTrackAtThatLevelAndIsKept() throws Exception {
      // With musicMode 0 before the new game, no player exists. Each RIGHT on the volume page
      // raises the mode by one.
      ResourceLoader.musicMode = 0;
      newGameInControl();
      keys("BACK", "DOWN", "DOWN", "DOWN", "FIRE");
      assertNull(ResourceLoader.player);
      keys("RIGHT", "RIGHT");
      assertEquals(2, ResourceLoader.musicMode);
      assertEquals(0, ResourceLoader.musicTrack);
      // 400 is the MIDP Player STARTED state, so the track plays once the mode leaves 0.
      assertEquals(400, ResourceLoader.player.getState());
      // The level is 12 per step: 2 gives 24, 8 gives 96, and the 3 kept across the restart gives
      // 36. Eight LEFTs from 8 reach 0, where the player becomes null.
      assertEquals(24, volume());
      for (int i = 0; i < 7; i++) {
         press("RIGHT");
      }
      assertEquals(8, ResourceLoader.musicMode);
      assertEquals(96, volume());
      for (int i = 0; i < 8; i++) {
         press("LEFT");
      }
      assertEquals(0, ResourceLoader.musicMode);
      assertNull(ResourceLoader.player);
      // Three RIGHTs and FIRE keep mode 3. Zeroing the static before the restart means the 3 seen
      // afterwards was read back from storage.
      keys("RIGHT", "RIGHT", "RIGHT", "FIRE");

      ResourceLoader.musicMode = 0;
      restart();
      assertEquals(3, ResourceLoader.musicMode);
      assertEquals(36, volume());
   }

   /**
    * True when textBlocks[first] shows in LIGHT at (86, 166), where the help page draws its first
    * visible block.
    */
   boolean helpFrom(final int first) {
      return drawn(LIGHT, new Painter() {
         public void paint(GameGraphics g) {
            UiRenderer.drawText(g, GameScreen.textBlocks[first], 86, 166, 20, LIGHT);
         }
      });
   }

   @Test
   public void helpScrollsWhileTheKeysAreHeld() {
      newGameInControl();
      keys("BACK", "DOWN", "DOWN", "DOWN", "DOWN", "FIRE");
      assertTrue(helpFrom(0));
      // Help moves one block per frame a key is held: three frames of DOWN put block 3 first, and
      // two of UP bring it back to 1.
      hold("DOWN", 3);
      assertTrue(helpFrom(3));
      hold("UP", 2);
      assertTrue(helpFrom(1));
   }

   @Test
   public void quitGoesBackToTheTitle() {
      newGameInControl();
      // The sixth system menu entry asks for confirmation with label 33 at the centre. Two FIREs
      // reach the title, scene 1, whose start entry is drawn in LIGHT at (180, 451).
      keys("BACK", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "FIRE");
      assertTrue(label(33, 180, 240));
      keys("FIRE", "FIRE");
      assertEquals(1, GameScreen.currentScene);
      assertTrue(drawn(LIGHT, new Painter() {
         public void paint(GameGraphics g) {
            UiRenderer.drawText(g, "开始游戏", 180, 451, 3, LIGHT);
         }
      }));
   }
}
