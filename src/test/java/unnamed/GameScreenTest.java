/*
 * Covers the title scene, the about and continue entries, the start of a new game, key handling
 * and the system menu, by pressing keys on GameActivity and reading GameScreen's state and the
 * screen. Painted expectations go through GamePlay.shows, which repaints a region with
 * UiRenderer's own calls and compares pixels.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.Test;

/** The start: through the launcher activity, keys pressed as a user would, shipped data. */
public class GameScreenTest extends GamePlay {
   @Test
   public void startShowsTheTitle() {
      launch();
      assertEquals(1, GameScreen.currentScene);
      assertTrue(lightPixels(130, 440, 230, 465) > 20);
   }

   @Test
   public void aboutShowsItsTextAndContinueWithoutSaveShowsTheNotice() {
      launch();
      // Two DOWNs move the title cursor to the about entry, which opens state 2 with the about
      // text wrapped at width 184.
      press("DOWN");
      press("DOWN");
      press("FIRE");
      assertEquals(2, GameScreen.currentScene);
      assertArrayEquals(GameText.wrapText(GameText.aboutText, 184), GameScreen.textBlocks);
      assertTrue(lightPixels(86, 166, 270, 186) > 20);
      press("BACK");
      assertEquals(1, GameScreen.currentScene);

      // UP then FIRE chooses continue; with no save, a message appears that matches a button and
      // its text painted at (86, 220), and it is gone within 40 more frames, leaving the title.
      press("UP");
      press("FIRE");
      StartApp.frames(5);
      assertTrue(UiRenderer.messageActive);
      assertTrue(shows(95, 226, 265, 254, new Painter() {
         public void paint(GameGraphics g) {
            UiRenderer.paintButton(g, 86, 220, 188, 40, 0);
            UiRenderer.drawText(g, "没有存档", 180, 240 - GameText.halfFontHeight, 17, 3085102);
         }
      }));
      StartApp.frames(40);
      assertFalse(UiRenderer.messageActive);
      assertEquals(1, GameScreen.currentScene);
   }

   @Test
   public void newGameLoadsTheFirstStageAndRunsItsOpeningEvent() {
      launch();
      press("FIRE");
      assertEquals(7, GameScreen.currentScene);
      boolean tip = false;
      // The loading tip is one of six; the check passes if any of them is drawn at y 300 on a
      // cleared screen.
      for (int i = 0; i < 6; i++) {
         final String text = GameText.getTipText(i);
         tip |= shows(0, 295, 360, 325, new Painter() {
            public void paint(GameGraphics g) {
               UiRenderer.fillScreen(g, 0);
               UiRenderer.drawText(g, text, 180, 300, 17, 15526577);
            }
         });
      }
      assertTrue(tip);

      untilState(9, 10);
      assertEquals(0, GameScreen.stage);
      Actor leader = ResourceLoader.objects[GameState.teamSlots[0]];
      Actor villager = ResourceLoader.objects[4];
      assertTrue(leader.active && villager.active);
      assertEquals(240, leader.x);
      assertEquals(400, leader.y);
      StartApp.frames(15);
      assertTrue(GameScreen.showingPopup);
      assertEquals("今天天气真好。", ScriptPlayer.message);
      Bitmap b = GameScreen.screenImage.getBitmap();
      int sx = TileMap.getScrollX();
      int sy = TileMap.getScrollY();
      // Samples 10 pixels above each actor's position, made screen-relative by subtracting the
      // scroll, and a floor pixel 60 to the right; all three must differ, so both actors have been
      // drawn.
      int hero = b.getPixel(leader.x - sx, leader.y - sy - 10);
      int npc = b.getPixel(villager.x - sx, villager.y - sy - 10);
      int floor = b.getPixel(leader.x - sx + 60, leader.y - sy - 10);
      assertTrue(hero != floor && npc != floor && hero != npc);
      assertTrue(lightPixels(20, 368, 340, 470) > 20);

      // One press moves the dialogue on by one line, until the player has control.
      press("FIRE");
      assertEquals("宗正，村长在北边山路上等你。", ScriptPlayer.message);
      for (int i = 0; i < 6 && GameScreen.currentScene != 10; i++) {
         press("FIRE");
      }
      assertEquals(10, GameScreen.currentScene);
      assertFalse(GameScreen.showingPopup);
   }

   @Test
   public void aKeyPressIsConsumedOnce() {
      launch();
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
      // While the key is held, pollInput keeps answering true, but consumeKey answers true only
      // once for the press.
      assertTrue(GameScreen.pollInput(0x1000));
      assertTrue(GameScreen.consumeKey(0x1010));
      assertFalse(GameScreen.consumeKey(0x1010));
      assertTrue(GameScreen.pollInput(0x1000));
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
      assertFalse(GameScreen.pollInput(0x1000));
      // A press that the frame does not use is gone after it.
      press("7");
      assertFalse(GameScreen.consumeKey(0x80));
      // A key that goes down with no frame run afterwards stays pending and is consumed on the
      // first call.
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_RIGHT));
      assertTrue(GameScreen.consumeKey(0x40000));
   }

   @Test
   public void stateChangesLandWhereTheirCallersExpect() {
      newGameInControl();
      // MENU opens state 11 and BACK closes it; in state 10, BACK opens it as well.
      press("MENU");
      assertEquals(11, GameScreen.currentScene);
      press("BACK");
      assertEquals(10, GameScreen.currentScene);
      press("LEFT");
      Actor leader = ResourceLoader.objects[GameState.teamSlots[0]];
      int x = leader.x;

      // The system menu: save, then quit to the title.
      press("BACK");
      assertEquals(11, GameScreen.currentScene);
      // Two DOWNs and FIRE reach the save entry, and the next FIRE confirms it; saveSlots[0][9]
      // then reads 1.
      press("DOWN");
      press("DOWN");
      press("FIRE");
      press("FIRE");
      assertEquals(1, GameScreen.saveSlots[0][9]);
      press("FIRE");
      // Three DOWNs and two FIREs choose quit and confirm it, and the title shows one frame later.
      press("DOWN");
      press("DOWN");
      press("DOWN");
      press("FIRE");
      press("FIRE");
      StartApp.frames(1);
      assertEquals(1, GameScreen.currentScene);

      // Continue loads the save where it was made.
      press("DOWN");
      press("FIRE");
      // Continue goes through state 3 before FIRE loads the save; the leader is back at the x it
      // had when saving, after the LEFT press, and the chapter is still 1.
      assertEquals(3, GameScreen.currentScene);
      press("FIRE");
      untilState(10, 10);
      leader = ResourceLoader.objects[GameState.teamSlots[0]];
      assertEquals(x, leader.x);
      assertEquals(1, GameScreen.chapter);
   }
}
