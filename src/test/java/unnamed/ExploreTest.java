/*
 * Drives the game through key events on GameActivity and StartApp.frames, then checks the shared
 * static state in GameScreen, GameState, ResourceLoader, TileMap, ScriptPlayer and UiRenderer, as
 * well as screen pixels. The helpers build on GamePlay: hold and holdUntil keep a key down across
 * frames, toTheMountainRoad and onTheMountOverTheChasm set up a stage, and playEvent runs an event
 * to its end while recording what appeared. Each test starts its own game from launch, because its
 * positions, indices and counts depend on the fixed data the game loads.
 */
package unnamed;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Exploring a stage and playing its story: keys through the launcher activity, shipped data. */
public class ExploreTest extends GamePlay {
   /**
    * Keeps the key down for the given number of frames so that movement builds up frame by frame;
    * in the walking test, 8 frames take the leader from x 232 to 200.
    */
   private void hold(String key, int frames) {
      int code = StartApp.keyCode(key);
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      StartApp.frames(frames);
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
   }

   /** Holds the key until the state is reached (a stage change goes through state 7). */
   private void holdUntil(String key, int state) {
      // Advances one frame at a time, at most 160 frames, so the key goes up on the frame the
      // state is first seen; the assertion fails if the limit runs out first.
      int code = StartApp.keyCode(key);
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      for (int i = 0; i < 160 && GameScreen.currentScene != state; i++) {
         StartApp.frames(1);
      }
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
      assertEquals(state, GameScreen.currentScene);
   }

   private static Actor leader() {
      // The leader is whichever object teamSlots[0] names, so it is looked up again on each call
      // and follows any change of slots or reloaded objects.
      return ResourceLoader.objects[GameState.teamSlots[0]];
   }

   /** A new game, north through the village door: stage 7 at chapter 1, its event starting. */
   private void toTheMountainRoad() {
      newGameInControl();
      // Walking up from the start position reaches the village door, which switches to state 7;
      // state 9 must follow within 10 frames.
      holdUntil("UP", 7);
      untilState(9, 10);
   }

   /**
    * Plays the event on until the player has control, closing each popup with the centre key (the
    * second choice of a list when second). Returns the lines and what else showed on the way.
    */
   private Set<String> playEvent(boolean second) {
      // A set, so each distinct message, team size, scroll position and sampled pixel is kept
      // once, and a test only asks whether it showed at some point.
      Set<String> seen = new HashSet<String>();
      // Runs until state 10 is reached with neither a popup nor a message showing, for at most
      // 1200 iterations; the assertion after the loop fails if the event never hands back control.
      for (int i = 0; i < 1200 && (GameScreen.currentScene != 10 || GameScreen.showingPopup || UiRenderer.messageActive); i++) {
         seen.add(ScriptPlayer.message);
         seen.add("team" + GameState.teamCount);
         seen.add("scroll" + TileMap.getScrollX());
         // The pixel at (180, 100) is stored as hex text, so a test can look for a colour that
         // showed at any moment of the event.
         seen.add("pixel" + Integer.toHexString(GameScreen.screenImage.getBitmap().getPixel(180, 100)));
         if (ResourceLoader.balloonSprite.active) {
            seen.add("balloon");
         }
         if (ResourceLoader.markerSprite.active) {
            seen.add("marker");
         }
         if (GameScreen.showingPopup || UiRenderer.messageActive) {
            // Three frames pass before each popup is answered; with second set, DOWN is pressed
            // before every FIRE, plain lines included.
            StartApp.frames(3);
            if (second) {
               press("DOWN");
            }
            press("FIRE");
         } else {
            StartApp.frames(1);
         }
      }
      assertEquals(10, GameScreen.currentScene);
      return seen;
   }

   @Test
   public void directionKeysWalkTheLeaderTheCameraFollowsAndTheOthersTrail() {
      newGameInControl();
      Actor follower = ResourceLoader.objects[GameState.teamSlots[1]];
      int fx = follower.x;
      // Starting from x 240, one press of key 4 moves the leader 8 pixels left to 232, and 8 held
      // frames of LEFT then reach 200.
      press("4");
      assertEquals(232, leader().x);
      hold("LEFT", 8);
      assertEquals(200, leader().x);
      // The camera keeps the leader 180 pixels from the view's left edge: 200 - 180 gives a scroll
      // of 20.
      assertEquals(leader().x - 180, TileMap.getScrollX());
      // The follower has moved left from where it started but stays to the right of the leader,
      // trailing behind.
      assertTrue(follower.x < fx && follower.x > leader().x);

      // The wall at the map's west edge stops the leader; the camera stops at the map's edge.
      hold("LEFT", 60);
      // The wall stops the leader at x 23 however many frames remain; a scroll of 23 - 180 would
      // be negative, so the scroll is held at 0.
      assertEquals(23, leader().x);
      assertEquals(0, TileMap.getScrollX());

      // The objects are painted from the back (smaller y) to the front.
      int y = -1;
      // objectIndex gives the paint order; inactive objects are skipped, and each active object
      // must have a y no smaller than the one before it.
      for (int i = 0; i < ResourceLoader.objectIndex.length; i++) {
         Actor a = ResourceLoader.objects[ResourceLoader.objectIndex[i]];
         if (a.active) {
            assertTrue(a.y >= y);
            y = a.y;
         }
      }
   }

   @Test
   public void theCentreKeyNextToTheVillagerRunsHisTalkWithHisName() {
      newGameInControl();
      // Twenty frames up and 22 frames left bring the leader beside the villager before the centre
      // key is pressed.
      hold("UP", 20);
      hold("LEFT", 22);
      press("FIRE");
      StartApp.frames(2);
      assertTrue(GameScreen.showingPopup);
      assertEquals("出了村往北走就是山路。", ScriptPlayer.message);
      // The speaker's name in yellow above the line.
      int yellow = 0;
      // Counts yellow pixels, with red and green above 200 and blue below 100, in x 20 to 59 and y
      // 368 to 383.
      for (int x = 20; x < 60; x++) {
         for (int y = 368; y < 384; y++) {
            int p = GameScreen.screenImage.getBitmap().getPixel(x, y);
            yellow += (p >> 16 & 0xFF) > 200 && (p >> 8 & 0xFF) > 200 && (p & 0xFF) < 100 ? 1 : 0;
         }
      }
      assertTrue(yellow > 20);
      // Closing the popup returns control: a RIGHT press then moves the leader 8 pixels.
      press("FIRE");
      assertFalse(GameScreen.showingPopup);
      int x = leader().x;
      press("RIGHT");
      assertEquals(x + 8, leader().x);
   }

   @Test
   public void theChestOpensOnceAndStaysOpen() {
      newGameInControl();
      Actor chest = ResourceLoader.objects[5];
      hold("UP", 20);
      hold("RIGHT", 40);
      press("FIRE");
      // The chest's popup can take several frames to appear, so frames run until it shows, for at
      // most 30.
      for (int i = 0; i < 30 && !GameScreen.showingPopup; i++) {
         StartApp.frames(1);
      }
      assertEquals(2, chest.animId);
      // After opening, the chest's animId is 2 and item 1 has a count of 1.
      assertEquals(1, GameState.getItemCount(1));
      assertTrue(lightPixels(20, 368, 340, 470) > 20);
      press("FIRE");
      assertFalse(GameScreen.showingPopup);
      assertTrue(GameScreen.isFlagSet(21));
      // A second centre press in the same spot, and another after stepping away and back, show no
      // popup, so the chest gives its item only once.
      press("FIRE");
      StartApp.frames(20);
      assertFalse(GameScreen.showingPopup);
      hold("LEFT", 4);
      hold("RIGHT", 4);
      press("FIRE");
      StartApp.frames(20);
      assertFalse(GameScreen.showingPopup);

      // Away by the signpost to stage 8, back through its door: the chest is still open.
      hold("UP", 28);
      // State 18 is the destination select that the signpost opens; FIRE takes the selected entry,
      // stage 8, and after the load the door reached with DOWN brings the party back to stage 0.
      holdUntil("RIGHT", 18);
      press("FIRE");
      untilState(10, 10);
      holdUntil("DOWN", 7);
      untilState(10, 10);
      assertEquals(0, GameScreen.stage);
      // Read again after the loads, so the check sees whatever the stage load put in slot 5.
      chest = ResourceLoader.objects[5];
      assertEquals(2, chest.animId);
      hold("DOWN", 70);
      hold("RIGHT", 38);
      press("FIRE");
      StartApp.frames(20);
      assertFalse(GameScreen.showingPopup);
      assertEquals(1, GameState.getItemCount(1));
   }

   @Test
   public void theDoorTileLoadsTheNextStageAtItsSpawnPoint() {
      toTheMountainRoad();
      assertEquals(7, GameScreen.stage);
      // The door's spawn point on stage 7 is (248, 592) with animId 0, and the scroll is 248 - 180
      // = 68.
      assertEquals(248, leader().x);
      assertEquals(592, leader().y);
      assertEquals(0, leader().animId);
      assertEquals(248 - 180, TileMap.getScrollX());
   }

   @Test
   public void theEldersEventPlaysItsCommands() {
      toTheMountainRoad();
      Actor elder = ResourceLoader.objects[4];
      // The coins are read before the event so that the reward can be checked as a difference.
      int coins = GameState.getCoins();
      Set<String> seen = playEvent(false);
      // With the first choice taken, the accepting line shows and the lines of the other branch
      // never do.
      assertTrue(seen.contains("宗正，你来了。") && seen.contains("交给我吧！"));
      assertFalse(seen.contains("让我想想。") || seen.contains("想好了就上山吧。"));
      assertTrue(GameScreen.isFlagSet(5));
      assertTrue(seen.contains("balloon") && seen.contains("marker"));
      // The event's commands leave their marks: two of item 300, 200 more coins, level 2 for party
      // member 0, a team of two at some point and of three at the end, plus a scroll of 64 and a
      // pixel value seen along the way.
      assertEquals(2, GameState.getItemCount(300));
      assertEquals(coins + 200, GameState.getCoins());
      assertEquals(2, GameState.levels[0]);
      assertTrue(seen.contains("team2") && GameState.teamCount == 3);
      assertTrue(seen.contains("scroll64"));
      assertTrue(seen.contains("pixelff600000"));
      // The elder is inactive and left at y 480, the leader ends at y 512, and the chapter moves
      // on to 2.
      assertFalse(elder.active);
      assertEquals(480, elder.y);
      assertEquals(512, leader().y);
      assertEquals(2, GameScreen.chapter);

      // The countdown's end starts its event.
      assertTrue(UiRenderer.countdownActive);
      // The countdown keeps running after the event; frames advance until its popup shows, for at
      // most 120.
      for (int i = 0; i < 120 && !GameScreen.showingPopup; i++) {
         StartApp.frames(1);
      }
      assertFalse(UiRenderer.countdownActive);
      assertEquals("快追上去！", ScriptPlayer.message);
   }

   @Test
   public void theSecondChoiceTakesTheOtherBranch() {
      toTheMountainRoad();
      // DOWN before each FIRE picks the second entry, so the refusing lines show, the accepting
      // one does not, and flag 5 stays clear.
      Set<String> seen = playEvent(true);
      assertTrue(seen.contains("让我想想。") && seen.contains("想好了就上山吧。"));
      assertFalse(seen.contains("交给我吧！"));
      assertFalse(GameScreen.isFlagSet(5));
   }

   @Test
   public void keyZeroShowsTheCurrentQuest() {
      newGameInControl();
      press("0");
      StartApp.frames(8);
      assertTrue(UiRenderer.dualMessageActive);
      assertEquals("去北边的山路见村长。", UiRenderer.subtitle);
      assertTrue(lightPixels(86, 210, 274, 270) > 20);
      press("FIRE");
      assertFalse(UiRenderer.dualMessageActive);
   }

   @Test
   public void keyNineSwitchesTheRoamingMonstersOffAndOn() {
      newGameInControl();
      // The first press of key 9 turns roamingBattle off and the second turns it back on; each
      // press shows a message that FIRE closes.
      press("9");
      StartApp.frames(8);
      assertTrue(UiRenderer.messageActive);
      press("FIRE");
      hold("DOWN", 20);
      // With the monsters off, all 40 steps run without a battle, even though the leader came
      // within 16 pixels more than three times.
      assertEquals(0, chaseTheMonster());
      assertTrue(touches > 3);
      assertFalse(GameScreen.roamingBattle);
      press("9");
      StartApp.frames(8);
      press("FIRE");
      // Once switched back on, a battle starts before the 40 steps are used up, and state 8
      // follows within 5 frames.
      assertTrue(chaseTheMonster() < 40);
      assertTrue(GameScreen.roamingBattle);
      untilState(8, 5);
   }

   /**
    * Set by chaseTheMonster: the number of its steps that began with the leader within 16 pixels
    * of the monster on both axes.
    */
   private int touches;

   /** Steps toward the roaming monster until a battle starts; the steps left (0: none started). */
   private int chaseTheMonster() {
      int n = 40;
      touches = 0;
      // Each step reads object 7 again and stops once the state leaves 10; n is then the number of
      // steps not taken.
      for (; n > 0 && GameScreen.currentScene == 10; n--) {
         Actor m = ResourceLoader.objects[7];
         int dx = m.x - leader().x;
         int dy = m.y - leader().y;
         touches += Math.abs(dx) < 16 && Math.abs(dy) < 16 ? 1 : 0;
         // Moves along the axis with the larger gap, and vertically on a tie: with dx -30 and dy
         // 10 the key is LEFT, held for 2 frames.
         hold(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? "LEFT" : "RIGHT") : (dy < 0 ? "UP" : "DOWN"), 2);
      }
      return n;
   }

   @Test
   public void theSignpostOpensDestinationSelect() {
      newGameInControl();
      hold("UP", 48);
      holdUntil("RIGHT", 18);
      // Destination 0 (the stage's own) and 1 (the signpost's) are unlocked; the others don't show.
      assertArrayEquals(new int[]{0, 1}, UiRenderer.selectionMap);
      assertNull(ResourceLoader.spriteArray[2]);
      // The cursor opens on entry 1, the signpost's own destination.
      assertEquals(1, ScriptPlayer.selectedMember);
      press("BACK");
      assertEquals(10, GameScreen.currentScene);
      // Stepping off and back on opens the select again; UP moves the cursor to entry 0, whose
      // sprite then has animId 1 while entry 1's has animId 2.
      hold("LEFT", 2);
      holdUntil("RIGHT", 18);
      press("UP");
      assertEquals(0, ScriptPlayer.selectedMember);
      assertEquals(1, ResourceLoader.spriteArray[0].animId);
      assertEquals(2, ResourceLoader.spriteArray[1].animId);
      press("FIRE");
      // Destination 0 is stage 7, arriving at (233, 583) rather than at the door's spawn point of
      // (248, 592).
      untilState(9, 10);
      assertEquals(7, GameScreen.stage);
      assertEquals(233, leader().x);
      assertEquals(583, leader().y);
   }

   @Test
   public void theThirdDestinationLoadsStage16WhoseDoorLeadsBack() {
      // The mount lands at once, and the party goes back to the village.
      onTheMountOverTheChasm();
      press("FIRE");
      assertFalse(GameScreen.usingSidekick);
      // toStage puts the party back at stage 0's start position, and the signpost now offers three
      // destinations.
      toStage(0, 240, 400);
      hold("UP", 48);
      holdUntil("RIGHT", 18);
      assertArrayEquals(new int[]{0, 1, 2}, UiRenderer.selectionMap);
      // From entry 1, where the select opens, DOWN selects entry 2, stage 16, which is entered at
      // (135, 595).
      press("DOWN");
      press("FIRE");
      untilState(10, 10);
      assertEquals(16, GameScreen.stage);
      assertEquals(135, leader().x);
      assertEquals(595, leader().y);
      // The door on stage 16 leads to stage 0 at x 248.
      holdUntil("DOWN", 7);
      untilState(10, 10);
      assertEquals(0, GameScreen.stage);
      assertEquals(248, leader().x);
   }

   /** A new game that begins on stage 9 at chapter 3, as the bandits' defeat leaves it: on the mount. */
   private void onTheMountOverTheChasm() {
      launch();
      press("FIRE");
      // Set after the press that starts the new game and before its load finishes, so the load
      // brings in stage 9, chapter 3 and quest 3 instead of the opening stage.
      GameScreen.stage = 9;
      GameScreen.chapter = 3;
      GameScreen.currentQuest = 3;
      untilState(9, 10);
      // The stage's event is played through with its first choices, leaving the party on the
      // mount.
      playEvent(false);
   }

   @Test
   public void theMountFliesOverTheChasmAndLandsOnlyWhereItIsFree() {
      onTheMountOverTheChasm();
      assertTrue(GameScreen.usingSidekick);
      Actor mount = ResourceLoader.sidekickSprite;
      // Ten frames left and thirty up put the mount over a tile of value 0; FIRE there shows a
      // message and the mount does not land.
      hold("LEFT", 10);
      hold("UP", 30);
      // Shifting by 4 turns a pixel position into a 16-pixel tile column and row.
      assertEquals(0, TileMap.getTile(mount.x >> 4, mount.y >> 4));
      press("FIRE");
      StartApp.frames(8);
      assertTrue(UiRenderer.messageActive);
      assertTrue(GameScreen.usingSidekick);
      press("FIRE");
      // Over the chasm, up to the rock (-2) that stops the mount too; then down to land.
      hold("UP", 80);
      // The rock holds the mount at y 1545.
      assertEquals(1545, mount.y);
      hold("DOWN", 16);
      // Sixteen frames down reach ground where FIRE lands the mount: usingSidekick clears and the
      // mount sprite goes inactive.
      press("FIRE");
      assertFalse(GameScreen.usingSidekick);
      assertFalse(mount.active);
      // On foot the chasm runs its event.
      holdUntil("DOWN", 9);
      StartApp.frames(3);
      assertEquals("不行，会掉下去的。", ScriptPlayer.message);
      assertTrue(leader().y < 105 * 16);
   }

   /** Stage 0's tiles on foot (rock -2 is the mount test's, door and signpost tiles the jobs'). */
   @Test
   public void eachKindOfTileStopsTheWayItShould() {
      newGameInControl();
      Actor a = leader();
      int[][] cases = {
         // x, y, key, frames, then the coordinate reached must lie in [min, max]
         {240, 400, 0, 8, 208, 208},               // floor (-1): free
         {120, 200, 2, 20, 152, 159},              // wall (0), from below
         {270, 380, 1, 20, 275, 282},              // water (0), from the left
         {80, 240, 3, 20, 248, 256},               // ledge (1) stops the way down ...
         {80, 300, 2, 20, 0, 250},                 // ... and not the way up
         {144, 344, 2, 8, 328, 328},               // the villager's body
      };
      String[] keys = {"LEFT", "RIGHT", "UP", "DOWN"};
      // Each case places the leader at (x, y), holds the key, lets two more frames pass, then
      // reads x for LEFT and RIGHT (indices 0 and 1) or y for UP and DOWN.
      for (int i = 0; i < cases.length; i++) {
         int[] c = cases[i];
         a.place(c[0], c[1], (byte) 1);
         hold(keys[c[2]], c[3]);
         StartApp.frames(2);
         int v = c[2] < 2 ? a.x : a.y;
         assertTrue("case " + i + ": " + v, v >= c[4] && v <= c[5]);
      }
      // The wall above both columns of the body stops it with no slide sideways.
      a.place(140, 200, (byte) 1);
      hold("UP", 20);
      assertEquals(140, a.x);
   }
}
