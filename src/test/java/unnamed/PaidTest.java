/*
 * Plays each paid offer and checks what is granted against MIDPDevice.sent, the list of text
 * messages that went out. The offers are the store, the experience shortfall, the battle coin
 * command, the stage 8 story gate and revive after defeat. MIDPDevice.setSendAccepted decides
 * whether a send succeeds. Tests that turn it on clear the list first and turn it off in finally,
 * because the setting is static and other tests rely on sends failing. The helpers only reach an
 * offer; each test decides the answer.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.meteoroid.plugin.device.MIDPDevice;

/** Paid content: each offer asks, and is paid by a text message sent through FileAccess. */
public class PaidTest extends GamePlay {
   /** The offer's prompt is up, drawn with its text. */
   void asks(final String text) {
      // The popup flag must be set, and the prompt's button and text, painted as paintButton and
      // drawText would, must match the screen.
      assertTrue(GameScreen.showingPopup);
      assertTrue(shows(90, 214, 270, 266, new Painter() {
         public void paint(GameGraphics g) {
            UiRenderer.paintButton(g, 86, 210, 188, 60, 0);
            UiRenderer.drawText(g, text, 180, 240, 3, 3085102);
         }
      }));
   }

   /** A battle with a fast party: on its first turn, the command above the others (5000 coins); its notice closes. */
   void coinCommand() {
      // Column 5 at 1000 for all three members gives the party the first turn. roamingBattle is
      // set before enterScene(7) starts the fight.
      for (int i = 0; i < 3; i++) {
         GameState.maxStats[i][5] = 1000;
      }
      GameScreen.roamingBattle = true;
      GameScreen.enterScene(7);
      StartApp.frames(20);
      press("UP");
      press("UP");
      press("FIRE");
      // Eight frames let the command's notice open. FIRE closes it, and the coin offer follows.
      StartApp.frames(8);
      press("FIRE");
      StartApp.frames(1);
   }

   /** A battle that the party, too slow to get a turn, loses; the defeat notice closes, the revive offer opens. */
   void defeat() {
      // HP 1 and column 5 at 0 let the enemy act first and win. The loop waits at most 400 frames
      // for the defeat notice, so a battle that never ends fails instead of hanging.
      for (int i = 0; i < 3; i++) {
         GameState.currentStats[i][2] = 1;
         GameState.maxStats[i][5] = 0;
      }
      GameScreen.roamingBattle = true;
      GameScreen.enterScene(7);
      for (int i = 0; i < 400 && !UiRenderer.messageActive; i++) {
         StartApp.frames(1);
      }
      StartApp.frames(8);
      press("FIRE");
      StartApp.frames(1);
   }

   /** A new game; the store, 历练, the coin command and the story gate, each answered with key. */
   void answerOffers(String key) {
      newGameInControl();
      // BACK then FIRE opens the store, whose offer appears at once. After the answer no popup
      // remains and subState is back to 0.
      press("BACK");
      press("FIRE");
      asks("是否开通五倍经验？");
      press(key);
      assertFalse(GameScreen.showingPopup);
      assertEquals(0, MenuScreen.subState);
      // The shortfall notice is raised directly rather than played to. Closing it brings up the
      // experience offer, and scene 11 remains.
      UiRenderer.showMessage("历练不足", 0xff0000);
      StartApp.frames(8);
      press("FIRE");
      asks("是否购买1000历练？");
      press(key);
      assertEquals(11, GameScreen.currentScene);
      press("BACK");

      coinCommand();
      asks("是否购买10000金币？");
      press(key);
      // After the coin offer the battle, scene 8, goes on. Scene 14 and the wait that follows
      // bring play back before the walk to stage 8.
      assertEquals(8, GameScreen.currentScene);
      GameScreen.enterScene(14);
      untilState(10, 3);

      toStage(8, 227, 427);
      talkToTheGatekeeper();
      asks("是否开通后续剧情？");
      press(key);
   }

   /** Stage 8's villager: a line, then the story gate (script command 99). */
   void talkToTheGatekeeper() {
      // Trigger 40 is run directly, as if the villager were spoken to. Two frames show the line,
      // and FIRE closes it, which reaches the gate.
      GameScreen.currentTrigger = 40;
      ScriptPlayer.checkTrigger();
      StartApp.frames(2);
      press("FIRE");
   }

   /** Every offer answered with key: the gate takes its fallback, the defeat ends at the title. */
   private void nothingGranted(String key) {
      // The size is taken first so only this run counts. It must not grow, whether the offers are
      // declined or confirmed with sends refused.
      int sent = MIDPDevice.sent.size();
      answerOffers(key);
      assertEquals("再往前走要先开通。", ScriptPlayer.message);
      assertEquals(10, GameScreen.currentScene);
      assertFalse(GameScreen.showingPopup);
      defeat();
      asks("是否复活？");
      press(key);
      untilState(1, 3);
      // Requirement 4 stays unmet, and coins and crystals keep a new game's 100 and 0.
      assertFalse(GameScreen.checkRequirement(4));
      assertEquals(100, GameState.getCoins());
      assertEquals(0, GameState.getCrystals());
      assertEquals(sent, MIDPDevice.sent.size());
   }

   @Test
   public void eachOfferAsksAndDecliningLeavesAllAsItWas() {
      nothingGranted("BACK");
   }

   @Test
   public void confirmingSendsButTheStandInRefusesSoNothingIsGranted() {
      nothingGranted("FIRE");
   }

   @Test
   public void aPaidStoryGateIsKeptAndPassesWithoutAskingAgainAfterAContinueToo() {
      MIDPDevice.sent.clear();
      MIDPDevice.setSendAccepted(true);
      try {
         newGameInControl();
         toStage(8, 227, 427);
         talkToTheGatekeeper();
         press("FIRE");
         press("FIRE");
         // Talking again passes with no prompt, and exactly one message went out, for the gate.
         talkToTheGatekeeper();
         assertEquals("已开通，请过。", ScriptPlayer.message);
         assertEquals(1, MIDPDevice.sent.size());
         // Saved from the system menu, quit to the title, continued.
         for (String key : new String[]{"FIRE", "BACK", "DOWN", "DOWN", "FIRE", "FIRE", "FIRE", "DOWN", "DOWN", "DOWN", "FIRE", "FIRE"}) {
            press(key);
         }
         // The keys above save, quit and reach the title. After continuing, the gate still passes
         // with no second message, so the payment came back with the save.
         StartApp.frames(1);
         continueLastSave();
         talkToTheGatekeeper();
         assertEquals("已开通，请过。", ScriptPlayer.message);
         assertEquals(1, MIDPDevice.sent.size());
      } finally {
         MIDPDevice.setSendAccepted(false);
      }
   }

   @Test
   public void aPurchaseIsGrantedOnlyOnceItsTextMessageIsSent() {
      MIDPDevice.sent.clear();
      MIDPDevice.setSendAccepted(true);
      try {
         answerOffers("FIRE");
         assertEquals("已开通，请过。", ScriptPlayer.message);
         press("FIRE");
         defeat();
         // Confirming revive fills the leader's HP and returns to battle, scene 8.
         press("FIRE");
         int leader = GameState.teamSlots[0];
         assertEquals(GameState.maxStats[leader][2], GameState.currentStats[leader][2]);
         StartApp.frames(5);
         assertEquals(8, GameScreen.currentScene);
         assertTrue(GameScreen.checkRequirement(4));
         // Coins are the starting 100 plus 10000, and crystals are the 1000 bought. Five messages
         // went out, one per offer, and the last one's text starts with WS.
         assertEquals(10100, GameState.getCoins());
         assertEquals(1000, GameState.getCrystals());
         assertEquals(5, MIDPDevice.sent.size());
         assertTrue(((TextMessage) MIDPDevice.sent.get(4)).getText().startsWith("WS"));
      } finally {
         MIDPDevice.setSendAccepted(false);
      }
   }
}
