/*
 * Drives the whole game from static state. update dispatches on currentScene, paint draws that
 * same state into the back buffer, and unconsumed presses are dropped at the end of each step.
 * Every state change goes through changeState, which resets the frame timer and does the entry
 * work. A showing popup takes the input in place of the state's handler, and closing one the
 * script waits on calls ScriptPlayer.advance; this is how script, battle and menus hand control to
 * each other. Saves are record stores: a settings record with slot summaries, and one full record
 * per slot, written and read field by field in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game canvas: key state, the state machine and its per-frame work, story flags, the popups
 * that the script and the battle wait on, save slots and the paid gates. Everything is static;
 * the activity calls init once, then step once a frame, and hands the keys to keyPressed and
 * keyReleased as the game's key bits.
 *
 * States: 1 title, 2 about, 3 save-slot choice, 7 load (loading screen, or a battle start), 8
 * battle, 9 script event, 10 exploration, 11 menu (MenuScreen), 13 back to the title, 14 leave a
 * battle, 15 chapter card, 18 destination select, 19 caption.
 */
public final class GameScreen {
   /** The back buffer: the 360x480 game view on top of a 160 px strip (UiRenderer.setFullClip). */
   public static GameImage screenImage;
   /**
    * The only drawing context of the back buffer; every paint in this class draws through it.
    */
   private static GameGraphics graphics;

   // Key bits: digits 0-9 are bits 0-9, LEFT 12, RIGHT 13, UP 14, DOWN 15, FIRE 16, left soft 17,
   // right soft 18. Presses wait until consumed or until the frame ends.
   private static int keysPressed = 0;
   /**
    * Set by keyPressed and cleared by keyReleased. Unlike presses, held bits survive the end of a
    * frame, so walking continues while a key stays down.
    */
   private static int keysHeld = 0;

   /**
    * The state number read by update and paint; changed through changeState, setScreen or
    * enterScene.
    */
   public static int currentScene = 0;
   public static BattleScreen battle;
   /**
    * Counts 0-31 and wraps, one step per frame; paintTitle takes animTick >> 3 for four phases of
    * eight frames.
    */
   public static int animTick = 0;

   /**
    * The stage that state 7 loads; saved as one byte.
    */
   public static byte stage = 0;
   public static int chapter = 0;
   public static int currentQuest = 0;
   /**
    * Set from the chosen object's itemId just before ScriptPlayer.checkTrigger; -1 when none has
    * been chosen.
    */
   public static int currentTrigger = -1;
   /**
    * While riding, controlledActor is the sidekick sprite, FIRE dismounts and walking moves the
    * mount.
    */
   public static boolean usingSidekick = false;
   public static boolean sidekickReady = false;
   public static boolean hitFlash = false;
   // Story flags of script command 36: bits 0-63 in storyFlagsLow, 64-127 in storyFlagsHigh.
   public static long storyFlagsLow = 0L;
   public static long storyFlagsHigh = 0L;
   // Progress bits of command 24 and completion bits of command 28.
   private static long progressBitsLow = 0L;
   private static long progressBitsHigh = 0L;
   private static long completedBitsLow = 0L;
   private static long completedBitsHigh = 0L;
   public static boolean talkedTo72 = false;
   public static boolean talkedTo73 = false;
   public static boolean talkedTo74 = false;
   public static boolean flagD = false;
   /**
    * Index into ScriptPlayer.miscStrings for the state 19 caption.
    */
   public static int captionIndex = 0;
   /**
    * In seconds at GameActivity's 50 ms delay: state 19 ends once stateTimer passes
    * captionDuration * 20, so 3 gives 61 frames; 0 waits for a key.
    */
   public static int captionDuration = 0;
   /**
    * -100 makes updateLoading run all of its load steps in a single frame.
    */
   public static int transitionMode = 0;
   public static boolean hudVisible = true;
   /**
    * When set, the loader takes the new spawn point from the controlled actor's place before
    * unloading the stage.
    */
   public static boolean returningToMap = false;

   // Battle kind: scriptedBattle a scripted battle, roamingBattle a battle with a roaming monster.
   public static boolean scriptedBattle = false;
   public static boolean roamingBattle = false;
   public static boolean cheatFlag = false;
   /**
    * While true, updatePopup takes the keys in states 8, 9, 10 and 11, and the state's own update
    * waits.
    */
   public static boolean showingPopup = false;

   /**
    * The highlighted option of the list popup; it wraps in both directions.
    */
   public static int listSelection = 0;
   // Set by the script when it waits on a popup or notice; closing that goes on with the script.
   public static boolean scriptWaitsOnPopup = false;

   public static GameImage sideIconImage;
   /**
    * Starts as the back buffer itself; overlayImage, when visible, is drawn over the map at (0,
    * 0).
    */
   public static GameImage overlaySource;
   public static GameImage overlayImage;
   public static boolean overlayVisible = false;
   /**
    * The about text wrapped to 184 px, shown six lines at a time.
    */
   public static String[] textBlocks;
   /**
    * The number of scroll positions: 10 lines give 10 - 6 + 1 = 5 first lines, 0 to 4. At 0 or
    * below, all lines show and scrolling stops.
    */
   public static int textScrollCount = 0;
   private static GameImage titleImage;

   /**
    * startNewGame and loadSavedGame record which path started the session; newGame and loadGame
    * set them opposite ways.
    */
   public static boolean startNewGame = false;
   public static boolean loadSavedGame = false;
   /**
    * Index 0 or 1 into saveSlots; loadGame pairs it with the record "ws_l1" or "ws_l2".
    */
   public static int saveSlot = 0;
   // Per slot: progress, chapter, hero levels 0-2, coins, crystals, team count, unused, used (-1
   // when the slot is empty).
   public static int[][] saveSlots = new int[2][10];
   public static int statA = 0;
   public static int statB = 0;
   public static int statC = 0;
   public static int statD = 0;

   /** Payment is on: the offers are made, and each is paid by a text message (payOffer). */
   public static boolean unlockCheck = true;

   /**
    * CONFIRM is digit 5, the centre key or the left soft key (bits 5, 16 and 17); BACK is the
    * right soft key (bit 18).
    */
   private static final int CONFIRM = 0x30020;
   private static final int BACK = 0x40000;
   /**
    * FIRE is digit 5 or the centre key, without the soft key that CONFIRM adds.
    */
   private static final int FIRE = 0x10020;
   /**
    * Each direction pairs a d-pad bit with a digit: UP is bits 14 and 2, DOWN 15 and 8, LEFT 12
    * and 4, RIGHT 13 and 6.
    */
   private static final int UP = 0x4004;
   private static final int DOWN = 0x8100;
   private static final int LEFT = 0x1010;
   private static final int RIGHT = 0x2040;
   /**
    * Pixels per walking step when moveWithCollision leaves the move to updateExploration.
    */
   private static final int STEP = 8;
   /**
    * The two 0xRRGGBB colours for text and panels.
    */
   private static final int LIGHT = 15526577;
   private static final int DARK = 3085102;
   /**
    * Only the option under the cursor is drawn, so left and right cycle through it.
    */
   private static final String[] TITLE_OPTIONS = new String[]{"开始游戏", "继续游戏", "关于游戏"};

   /**
    * Shared by the title, the about scroll and the slot list. changeState(1) resets it to 0, so a
    * caller that wants another entry sets it afterwards.
    */
   private static int menuCursor = 0;
   /**
    * Runs 0 to 4 during state 7; the loading bar fills 200 * loadStep / 4 pixels.
    */
   private static int loadStep = 0;
   private static String tipText;
   /**
    * Counts update calls since the last changeState.
    */
   private static int stateTimer = 0;
   /**
    * Object index set by selectTarget during a step; -1 means none, and FIRE then mounts or
    * dismounts.
    */
   private static int targetIndex = -1;
   /**
    * Whether any script tick was still busy last frame; exploration input waits while it is.
    */
   private static boolean scriptBusy = false;
   /**
    * Toggled by digit 9; off, updateExploration only resolves overlaps and skips monster contact.
    */
   private static boolean encountersOn = true;
   // The open offer (startMenu, requireUnlock) and what it grants once its text message is sent.
   private static int pendingOffer = 0;
   /**
    * A value that none of startMenu's own offers uses, so closeOffer can tell the story gate
    * apart.
    */
   private static final int GATE_OFFER = 99;
   // The purchase that the open story gate keeps once it is paid.
   private static int gateOffer = 0;
   private static final String PAY_URL = "sms://00000";
   private static final String PAY_TEXT = "WS";
   /**
    * The amounts that the coin offer (-6) and the crystal offer (-12) add once paid.
    */
   private static final int OFFER_COINS = 10000;
   private static final int OFFER_CRYSTALS = 1000;
   // Kept purchases, bit n for checkRequirement(n): the store's ×5 experience is bit 4, a story
   // gate's its own number.
   private static int paidOffers = 0;

   // The modal popup (dialogue, reward, choice list, defeat prompt, paid offer).
   private static final int POPUP_TEXT = 1;
   private static final int POPUP_LIST = 2;
   private static final int POPUP_DEFEAT = 3;
   private static final int POPUP_OFFER = 4;
   /**
    * One of the POPUP_ kinds, or 0 for the text kind when the popup is closed.
    */
   private static int popupKind = 0;
   private static String popupTitle;
   private static String[] popupLines;
   private static short[] popupGlyphs;
   /**
    * The first shown line of a text popup; confirm pages forward three lines at a time.
    */
   private static int popupFirst = 0;
   // The battle's reward popup, drawn by drawReward.
   private static String[] rewardLines;
   private static short[] rewardGlyphs;
   /**
    * Counts 0 to 4 as the reward panel opens, one step per drawn frame.
    */
   private static int rewardTimer = 0;

   // ---------------------------------------------------------------
   //  Start and frame
   // ---------------------------------------------------------------
   public static void init() {
      // 360x640: the view shows the top 360x480, and the strip below stays off screen.
      screenImage = GameImage.createImage(360, 640);
      graphics = screenImage.getGraphics();
      overlaySource = screenImage;
      keysPressed = 0;
      keysHeld = 0;
      // Popups, messages, objects and script are all cleared before loading, so init starts from a
      // blank game.
      closePopup();
      rewardLines = null;
      UiRenderer.messageActive = false;
      UiRenderer.dualMessageActive = false;
      ResourceLoader.releaseObjects();
      ScriptPlayer.stopScript();
      ScriptPlayer.reset();
      ResourceLoader.loadGlyphs();
      ResourceLoader.loadUiImages();
      sideIconImage = ResourceLoader.loadPackedImage("/u/s");
      titleImage = ResourceLoader.loadPackedImage("/u/title");
      // The slot summaries are read before the title shows, so Continue can tell whether any slot
      // is used.
      loadSettings();
      BattleScreen.loadUnitTable("mon");
      BattleScreen.loadBossTable("boss");
      changeState(1);
   }

   /** One frame: the current state's work, then its picture. */
   public static void step() {
      // Update runs before paint, so each picture shows this frame's changes. Presses are dropped
      // after paint, so a press that no handler consumed is lost, while held keys stay.
      update();
      paint(graphics);
      keysPressed = 0;
      ++animTick;
      if (animTick > 31) {
         animTick = 0;
      }
   }

   private static void update() {
      ++stateTimer;
      switch (currentScene) {
      case 1:
         updateTitle();
         break;
      case 2:
         updateAbout();
         break;
      case 3:
         updateSlots();
         break;
      case 7:
         updateLoading();
         break;
      case 8:
         if (showingPopup) {
            updatePopup();
         } else {
            battle.update();
         }
         // The script runs every frame of a scripted battle, popup or not.
         if (scriptedBattle) {
            // Script lines of a scripted battle run over it, up to the command that waits for
            // the battle's end (39).
            ScriptPlayer.execute();
         }
         break;
      case 9:
      case 10:
         updateMap();
         break;
      case 11:
         if (showingPopup) {
            updatePopup();
         } else {
            MenuScreen.update();
         }
         break;
      case 13:
         quitToTitle();
         break;
      case 14:
         leaveBattle();
         break;
      case 15:
      case 19:
         // State 15 ends only on confirm; state 19 also ends on its timer when captionDuration is
         // above 0.
         if (consumeKey(CONFIRM) || (currentScene == 19 && captionDuration > 0 && stateTimer > captionDuration * 20)) {
            changeState(10);
         }
         break;
      case 18:
         updateSelection();
         break;
      default:
         break;
      }
   }

   private static void paint(GameGraphics g) {
      // Earlier drawing can leave a clip behind, so every frame starts from the full view.
      UiRenderer.setFullClip(g);
      switch (currentScene) {
      case 1:
      case 2:
      case 3:
         paintTitle(g);
         break;
      case 7:
         if (scriptedBattle || roamingBattle) {
            paintMap(g);
         } else {
            paintLoading(g);
         }
         break;
      case 8:
      case 14:
         if (battle != null) {
            battle.render(g);
            // Messages are drawn after the battle so they sit on top of it.
            UiRenderer.updateMessage(g);
            UiRenderer.updateDualMessage(g);
         }
         break;
      case 9:
      case 10:
         paintMap(g);
         break;
      case 11:
         MenuScreen.render(g);
         // The popup is drawn over the menu screen, since updatePopup serves state 11 too.
         drawPopup(g);
         break;
      case 15:
      case 19:
         UiRenderer.fillScreen(g, 0);
         paintCaption(g);
         break;
      case 18:
         TileMap.paint(g, TileMap.getScrollX(), TileMap.getScrollY());
         UiRenderer.paintSelection(g);
         break;
      default:
         UiRenderer.fillScreen(g, 0);
         break;
      }
   }

   // ---------------------------------------------------------------
   //  Input
   // ---------------------------------------------------------------
   public static void keyPressed(int bits) {
      // A press sets both masks, so a key pressed and released within one frame still counts once.
      keysPressed |= bits;
      keysHeld |= bits;
   }

   public static void keyReleased(int bits) {
      keysHeld &= ~bits;
   }

   /** True when a key of mask was pressed; that press, and any other pending one, is used up. */
   public static boolean consumeKey(int mask) {
      if ((keysPressed & mask) != 0) {
         // Clearing every pending press means an if-else chain acts on one press per frame. In
         // updateTitle, LEFT and CONFIRM pressed together move the cursor, and the confirm is
         // lost.
         keysPressed = 0;
         return true;
      }
      return false;
   }

   /** True while a key of mask is held (or was pressed this frame); nothing is used up. */
   public static boolean pollInput(int mask) {
      // Reads held keys, used for walking, which repeats every frame while the key stays down.
      return ((keysHeld | keysPressed) & mask) != 0;
   }

   public static void resetInput() {
      keysPressed = 0;
      keysHeld = 0;
   }

   // ---------------------------------------------------------------
   //  States
   // ---------------------------------------------------------------
   public static void changeState(int state) {
      currentScene = state;
      // stateTimer restarts at 0 on every change, even to the same state.
      stateTimer = 0;
      switch (state) {
      case 1:
         menuCursor = 0;
         // Any playing track is stopped first; the title then plays track 2.
         ResourceLoader.stopAudioIfPlaying();
         ResourceLoader.playMusic((byte) 2);
         break;
      case 7:
         loadStep = 0;
         // One of the tips 0-5 is picked at random for the loading screen.
         tipText = GameText.getTipText(MathUtils.randomInRangeUnordered(0, 5));
         break;
      default:
         break;
      }
   }

   public static void setScreen(int state) {
      changeState(state);
   }

   public static void enterScene(int state) {
      changeState(state);
   }

   /**
    * Blocks the calling thread. Called from a frame, it stalls the main looper, key handling
    * included; an interrupt ends the sleep early and is dropped.
    */
   public static void sleepMs(int ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }

   private static void updateTitle() {
      // Keys wait while a message shows, so they are not consumed underneath it.
      if (UiRenderer.messageActive) {
         return;
      }
      if (consumeKey(LEFT | UP)) {
         // Adding length - 1 wraps backwards without going negative: cursor 0 becomes 2.
         menuCursor = (menuCursor + TITLE_OPTIONS.length - 1) % TITLE_OPTIONS.length;
      } else if (consumeKey(RIGHT | DOWN)) {
         menuCursor = (menuCursor + 1) % TITLE_OPTIONS.length;
      } else if (consumeKey(CONFIRM)) {
         switch (menuCursor) {
         case 0:
            newGame();
            break;
         case 1:
            // Continue needs a used slot; column 9 is -1 in empty slots.
            if (saveSlots[0][9] == -1 && saveSlots[1][9] == -1) {
               UiRenderer.showMessage("没有存档", DARK);
            } else {
               menuCursor = 0;
               changeState(3);
            }
            break;
         default:
            textBlocks = GameText.wrapText(GameText.aboutText, 184);
            // With fewer than six lines the count drops to 0 or below, and paintTitle shows every
            // line without a scroll bar.
            textScrollCount = textBlocks.length - 6 + 1;
            menuCursor = 0;
            changeState(2);
            break;
         }
      }
   }

   private static void updateAbout() {
      if (consumeKey(UP)) {
         if (menuCursor > 0) {
            --menuCursor;
         }
      } else if (consumeKey(DOWN)) {
         // The cursor stops at the last scroll position, so the last page always fills six rows.
         if (menuCursor < textScrollCount - 1) {
            ++menuCursor;
         }
      } else if (consumeKey(CONFIRM | BACK)) {
         changeState(1);
         // Set after changeState, which zeroes menuCursor, so the title returns to the About
         // entry.
         menuCursor = 2;
      }
   }

   private static void updateSlots() {
      if (UiRenderer.messageActive) {
         return;
      }
      if (consumeKey(UP | DOWN)) {
         // Two slots, so up and down both toggle between 0 and 1.
         menuCursor = 1 - menuCursor;
      } else if (consumeKey(BACK)) {
         changeState(1);
         // Back on the title, the cursor rests on Continue.
         menuCursor = 1;
      } else if (consumeKey(CONFIRM)) {
         if (saveSlots[menuCursor][9] == -1) {
            UiRenderer.showMessage("没有存档", DARK);
         } else {
            loadGame(menuCursor);
         }
      }
   }

   private static void newGame() {
      startNewGame = true;
      loadSavedGame = false;
      // Slot 1 is picked only when slot 0 is used and slot 1 is empty; with both empty or both
      // used, slot 0 is picked.
      saveSlot = saveSlots[0][9] == -1 || saveSlots[1][9] != -1 ? 0 : 1;
      // Base stats, then the hero table, then game data, the same order as loadGame.
      GameState.initBaseStats();
      GameState.loadUnitStats("hero");
      GameState.loadGameData();
      stage = 0;
      chapter = 0;
      currentQuest = 0;
      progressBitsLow = 0L;
      progressBitsHigh = 0L;
      storyFlagsLow = 0L;
      storyFlagsHigh = 0L;
      completedBitsLow = 0L;
      completedBitsHigh = 0L;
      paidOffers = 0;
      statA = 0;
      statB = 0;
      statC = 0;
      statD = 0;
      talkedTo72 = false;
      talkedTo73 = false;
      talkedTo74 = false;
      usingSidekick = false;
      scriptedBattle = false;
      roamingBattle = false;
      for (int i = 0; i < 3; ++i) {
         MenuScreen.cultivationLevels[i] = -1;
      }
      // Starts at 1, so entry 0 of slotVisible keeps its value.
      for (int i = 1; i < UiRenderer.slotVisible.length; ++i) {
         UiRenderer.slotVisible[i] = 0;
      }
      // A spawn of -1 means there is no saved place: the loader then centres the map on the actor
      // where the stage puts it.
      GameState.spawnX = -1;
      GameState.spawnY = -1;
      GameState.selectedHero = 0;
      GameState.spawnFacing = 1;
      changeState(7);
   }

   /**
    * State 7: a pending battle starts at once; otherwise the stage in stage loads over a
    * few frames under the loading screen, and its opening event starts (state 9), or the player
    * gets control (state 10).
    */
   private static void updateLoading() {
      // A pending battle skips the map load entirely and becomes state 8 in this same update.
      if (scriptedBattle || roamingBattle) {
         battle = new BattleScreen();
         battle.enter();
         changeState(8);
         return;
      }
      // Normally one step runs per frame; step 0 does nothing, so the bar is drawn empty once
      // before the work starts.
      do {
         switch (loadStep) {
         case 0:
            break;
         case 1:
            // Taken before unloadTransient, while the actor still exists.
            if (returningToMap && ResourceLoader.objects != null) {
               Actor leader = controlledActor();
               GameState.spawnX = leader.x;
               GameState.spawnY = leader.y;
               // Walking animations 4-7 fold to their standing direction: animation 5 gives 1,
               // down.
               GameState.spawnFacing = (byte) (leader.animId & 3);
            }
            ResourceLoader.unloadTransient();
            ResourceLoader.loadObjectTable();
            break;
         case 2:
            ResourceLoader.initObjects();
            break;
         case 3:
            ResourceLoader.loadMap();
            break;
         default:
            ResourceLoader.loadStageScript();
            targetIndex = -1;
            // applyMove is told whether a spawn point is set; without one the map follows the
            // actor below.
            GameState.applyMove(GameState.spawnX >= 0);
            if (GameState.spawnX < 0) {
               TileMap.follow(controlledActor());
            }
            ScriptPlayer.unlockMembers();
            ScriptPlayer.placeCornerSprite();
            ResourceLoader.stopAudioIfPlaying();
            ResourceLoader.playMusic((byte) 2);
            hudVisible = true;
            returningToMap = false;
            transitionMode = 0;
            // seekEvent may start an event and move to state 9; only when the state is still 7
            // does exploration begin.
            ScriptPlayer.seekEvent(false);
            if (currentScene == 7) {
               changeState(10);
            }
            // Returning skips the increment, and loadStep stays 4, the full bar.
            return;
         }
         ++loadStep;
      } while (transitionMode == -100);
   }

   private static void leaveBattle() {
      // Read before the flags are cleared; it decides whether the script resumes.
      boolean scripted = scriptedBattle;
      if (battle != null) {
         battle.releaseResources();
         battle = null;
      }
      scriptedBattle = false;
      roamingBattle = false;
      rewardLines = null;
      // Any popup left from the battle, the defeat prompt included, is closed before leaving.
      closePopup();
      if (scripted) {
         // The script waits after the battle (command 39); it goes on from the next command.
         ScriptPlayer.advance();
         changeState(9);
      } else {
         changeState(10);
      }
   }

   private static void quitToTitle() {
      // The stage objects and the script are released, and every battle and riding flag is cleared
      // before the title starts.
      ResourceLoader.releaseObjects();
      ScriptPlayer.stopScript();
      ScriptPlayer.reset();
      scriptedBattle = false;
      roamingBattle = false;
      usingSidekick = false;
      rewardLines = null;
      closePopup();
      UiRenderer.messageActive = false;
      UiRenderer.dualMessageActive = false;
      changeState(1);
   }

   /** The actor under the player's control: the mount while riding, else the leader. */
   private static Actor controlledActor() {
      // When not riding, teamSlots[0] is the leader's index in ResourceLoader.objects; both cases
      // need a loaded stage.
      return usingSidekick ? ResourceLoader.sidekickSprite : ResourceLoader.objects[GameState.teamSlots[0]];
   }

   private static void updateMap() {
      // Exploration takes keys only in state 10, and only when no popup, message or busy script
      // tick is in the way.
      if (showingPopup) {
         updatePopup();
      } else if (currentScene == 10 && !scriptBusy && !UiRenderer.messageActive && !UiRenderer.dualMessageActive) {
         updateExploration();
      }
      // The popup or exploration step can leave these states, for example a defeat going to 13;
      // the map ticks then stop.
      if (currentScene != 9 && currentScene != 10) {
         return;
      }
      // |= rather than || calls every tick each frame; the result only says whether any of them is
      // still animating.
      boolean busy = ScriptPlayer.tickCamera();
      busy |= ScriptPlayer.tickParty();
      busy |= ScriptPlayer.tickMoveTarget();
      busy |= ScriptPlayer.tickMovingActors();
      busy |= ScriptPlayer.tickWait();
      busy |= ScriptPlayer.tickShake();
      busy |= ScriptPlayer.tickBalloon();
      busy |= ScriptPlayer.tickEffects();
      busy |= ScriptPlayer.tickActorAnim();
      busy |= ScriptPlayer.tickCornerAnim();
      busy |= ScriptPlayer.tickGroupAnims();
      ScriptPlayer.tickTremor();
      ScriptPlayer.tickActorHide();
      ScriptPlayer.tickMarker();
      // The script runs after the ticks, so its next command sees this frame's finished movements.
      ScriptPlayer.execute();
      scriptBusy = busy;
      if (ResourceLoader.objectIndex != null) {
         // Resorted every frame so actors moving in depth draw in the right order.
         ResourceLoader.objectIndex = MathUtils.sortByVisibleDepth(ResourceLoader.objectIndex);
      }
   }

   private static void updateExploration() {
      Actor a = controlledActor();
      // The left soft key opens menu screen 0 and the right soft key screen 5, before any walking
      // is read.
      if (consumeKey(0x20000)) {
         MenuScreen.enterScreen(0);
         return;
      }
      if (consumeKey(BACK)) {
         MenuScreen.enterScreen(5);
         return;
      }
      // Digit 0 repeats the current quest: its title and text are strings 2q and 2q + 1, so quest
      // 3 shows strings 6 and 7.
      if (consumeKey(0x1)) {
         if (ScriptPlayer.chapterStrings != null && (currentQuest << 1) + 1 < ScriptPlayer.chapterStrings.length) {
            UiRenderer.showDualMessage(ScriptPlayer.chapterStrings[currentQuest << 1], ScriptPlayer.chapterStrings[(currentQuest << 1) + 1], 0);
         }
         return;
      }
      if (consumeKey(0x200)) {
         encountersOn = !encountersOn;
         UiRenderer.showMessage(encountersOn ? "遇敌开启" : "遇敌关闭", DARK);
         return;
      }
      // FIRE picks the first that applies: use the target, else dismount, else mount.
      if (consumeKey(FIRE)) {
         if (targetIndex >= 0) {
            currentTrigger = ResourceLoader.objects[targetIndex].itemId;
            // The target is used up (an opened chest gives once); the next step picks it anew.
            targetIndex = -1;
            ScriptPlayer.checkTrigger();
         } else if (usingSidekick) {
            GameState.landSidekick();
         } else if (sidekickReady) {
            GameState.mountSidekick();
         }
         return;
      }
      // When several directions are held, the first one wins: up, then down, left, right.
      int dir = pollInput(UP) ? 0 : (pollInput(DOWN) ? 1 : (pollInput(LEFT) ? 2 : (pollInput(RIGHT) ? 3 : -1)));
      a.direction = (byte) dir;
      if (dir >= 0) {
         // The walking animation 4-7 is set once per change of direction; the mount's animation is
         // left alone.
         if (!usingSidekick && a.animId != dir + 4) {
            a.setAnim((byte) (dir + 4));
         }
         int oldX = a.x;
         int oldY = a.y;
         // canMove decides whether this frame moves at all; a step that moves also drops the old
         // target.
         boolean step = CollisionResolver.canMove(a);
         if (step) {
            // The step picks its target anew (selectTarget).
            targetIndex = -1;
         }
         // When moveWithCollision returns false, the full STEP in dir is applied here.
         if (step && !CollisionResolver.moveWithCollision(a, STEP)) {
            switch (dir) {
            case 0:
               a.moveY(-STEP);
               break;
            case 1:
               a.moveY(STEP);
               break;
            case 2:
               a.moveX(-STEP);
               break;
            default:
               a.moveX(STEP);
               break;
            }
         }
         // When riding, the leader is placed for the direction; otherwise followers move only when
         // the actor really moved.
         if (usingSidekick) {
            GameState.placeLeader((byte) dir, false);
         } else if (a.x != oldX || a.y != oldY) {
            GameState.updateFollowers();
         }
         TileMap.follow(a);
      } else if (!usingSidekick && a.animId >= 4 && a.animId <= 7) {
         // On release a walking animation drops back to the standing one for the same direction, 4
         // + d to d.
         a.setAnim((byte) (a.animId - 4));
      }
      // With encounters on, contacts are checked and can start a battle; with them off, only
      // overlaps are pushed apart.
      if (encountersOn) {
         CollisionResolver.updateContacts(a);
      } else {
         CollisionResolver.resolveOverlaps(a);
      }
   }

   /** Called while moving for each object whose interaction box the player overlaps. */
   public static void selectTarget(int objectIndex, int kind) {
      // The last call during a step wins, and only the object index is kept.
      targetIndex = objectIndex;
   }

   private static void updateSelection() {
      // The old choice is kept so the animations are updated only when the choice really moved.
      int old = ScriptPlayer.selectedMember;
      if (consumeKey(UP | LEFT)) {
         // Adding memberCount - 1 wraps backwards without going negative.
         ScriptPlayer.selectedMember = (ScriptPlayer.selectedMember + ScriptPlayer.memberCount - 1) % ScriptPlayer.memberCount;
      } else if (consumeKey(DOWN | RIGHT)) {
         ScriptPlayer.selectedMember = (ScriptPlayer.selectedMember + 1) % ScriptPlayer.memberCount;
      } else if (consumeKey(CONFIRM)) {
         // Confirm hands the chosen destination's stage to ScriptPlayer.loadStage.
         ScriptPlayer.loadStage(UiRenderer.selectionMap[ScriptPlayer.selectedMember]);
         return;
      } else if (consumeKey(BACK)) {
         // Back drops the pending stage and the selection mode, and returns to exploration.
         ScriptPlayer.clearStage();
         ScriptPlayer.memberSelecting = false;
         changeState(10);
         return;
      }
      if (old != ScriptPlayer.selectedMember) {
         // The chosen destination shows its odd animation, the others their even one.
         int member = UiRenderer.selectionMap[old];
         // Destination m has animations 2m and 2m + 1: member 2 switches between 4 and 5.
         ResourceLoader.spriteArray[member].setAnim((byte) (member << 1));
         member = UiRenderer.selectionMap[ScriptPlayer.selectedMember];
         ResourceLoader.spriteArray[member].setAnim((byte) ((member << 1) + 1));
      }
   }

   // ---------------------------------------------------------------
   //  Pictures
   // ---------------------------------------------------------------
   private static void paintTitle(GameGraphics g) {
      UiRenderer.fillScreen(g, 0);
      if (titleImage != null) {
         UiRenderer.drawImage(g, titleImage, 0, 180, 240, 3);
      }
      if (currentScene == 1) {
         if (sideIconImage != null) {
            // Passes animTick >> 3, a phase 0-3 that changes every eight frames.
            UiRenderer.paintSideIcons(g, 0, 0, 0, animTick >> 3, false);
         }
         UiRenderer.setFullClip(g);
         UiRenderer.drawText(g, TITLE_OPTIONS[menuCursor], 180, 451, 3, LIGHT);
      } else if (currentScene == 2) {
         UiRenderer.paintMainPanel(g);
         // Six rows while scrolling; a short text shows all its lines.
         int rows = textScrollCount > 0 ? 6 : textBlocks.length;
         UiRenderer.paintScrollBar(g, 265, 159, 158, textScrollCount > 0 ? textScrollCount : 1, menuCursor);
         UiRenderer.setFullClip(g);
         for (int i = 0; i < rows; ++i) {
            // Rows are 24 px apart, starting at the line under the cursor.
            UiRenderer.drawText(g, textBlocks[menuCursor + i], 86, i * 24 + 166, 20, LIGHT);
         }
      } else {
         UiRenderer.paintMainPanel(g);
         for (int i = 0; i < 2; ++i) {
            // The summary reads column 0 as progress and column 2 as the first hero's level.
            String line = "存档" + (i + 1) + "  " + (saveSlots[i][9] == -1 ? "空" : "进度" + saveSlots[i][0] + "  等级" + saveSlots[i][2]);
            UiRenderer.paintPanel(g, 86, 200 + i * 50, 188, 40, i == menuCursor ? 2 : 1);
            UiRenderer.drawText(g, line, 180, 220 + i * 50, 3, i == menuCursor ? DARK : LIGHT);
         }
      }
      UiRenderer.updateMessage(g);
   }

   private static void paintLoading(GameGraphics g) {
      UiRenderer.fillScreen(g, 0);
      UiRenderer.drawText(g, tipText, 180, 300, 17, LIGHT);
      UiRenderer.fillRect(g, 80, 340, 200, 8, DARK);
      // loadStep 2 fills 200 * 2 / 4 = 100 of the 200 pixels.
      UiRenderer.fillRect(g, 80, 340, 200 * loadStep / 4, 8, LIGHT);
   }

   private static void paintMap(GameGraphics g) {
      // Before a stage is loaded nothing is drawn, and the back buffer keeps its last picture.
      if (ResourceLoader.objects == null) {
         return;
      }
      // The layers are drawn bottom first: map, scene, corner sprite, overlay, labels, countdown,
      // popup, then messages.
      TileMap.paint(g, TileMap.getScrollX(), TileMap.getScrollY());
      UiRenderer.paintScene(g);
      if (ScriptPlayer.cornerSpriteShown) {
         ScriptPlayer.cornerSprite.paint(g);
      }
      if (overlayVisible && overlayImage != null) {
         UiRenderer.drawImage(g, overlayImage, 0, 0, 0, 20);
      }
      // The corner labels show only while the player has control in state 10.
      if (hudVisible && currentScene == 10) {
         UiRenderer.drawCornerLabels(g, "菜单", "系统", LIGHT);
      }
      UiRenderer.tickCountdown(g);
      drawPopup(g);
      UiRenderer.updateMessage(g);
      UiRenderer.updateDualMessage(g);
   }

   private static void paintCaption(GameGraphics g) {
      String text = null;
      if (currentScene == 19) {
         // A caption index outside the strings draws nothing; the chapter card shows the current
         // quest's title, string 2q.
         if (ScriptPlayer.miscStrings != null && captionIndex >= 0 && captionIndex < ScriptPlayer.miscStrings.length) {
            text = ScriptPlayer.miscStrings[captionIndex];
         }
      } else if (ScriptPlayer.chapterStrings != null && (currentQuest << 1) < ScriptPlayer.chapterStrings.length) {
         text = ScriptPlayer.chapterStrings[currentQuest << 1];
      }
      if (text != null) {
         UiRenderer.drawText(g, text, 180, 240, 3, LIGHT);
      }
   }

   // ---------------------------------------------------------------
   //  Popups the script waits on; closing one goes on with the script
   // ---------------------------------------------------------------
   private static void openPopup(int kind, String title, String text, short[] glyphs) {
      popupKind = kind;
      popupTitle = title;
      // Wrapped to 320 px; a null text gives no lines, which the list popup then fills in.
      popupLines = text == null ? new String[0] : GameText.wrapText("$" + text, 320);
      popupGlyphs = glyphs;
      popupFirst = 0;
      showingPopup = true;
   }

   private static void closePopup() {
      popupKind = 0;
      popupLines = null;
      popupGlyphs = null;
      showingPopup = false;
   }

   private static void updatePopup() {
      // A popup waits while a message shows over it.
      if (UiRenderer.messageActive || UiRenderer.dualMessageActive) {
         return;
      }
      switch (popupKind) {
      case POPUP_LIST:
         if (consumeKey(UP)) {
            // Adding length - 1 wraps backwards without going negative.
            listSelection = (listSelection + popupLines.length - 1) % popupLines.length;
         } else if (consumeKey(DOWN)) {
            listSelection = (listSelection + 1) % popupLines.length;
         } else if (consumeKey(CONFIRM)) {
            // The choice is read by the script's next command (31).
            closePopup();
            // Advancing after the close lets the next command open another popup without it being
            // wiped.
            ScriptPlayer.advance();
         }
         break;
      case POPUP_DEFEAT:
         // Reviving is a paid offer; without payment the defeat ends at the title.
         if (consumeKey(CONFIRM | BACK)) {
            closePopup();
            enterScene(13);
         }
         break;
      case POPUP_OFFER:
         if (consumeKey(CONFIRM)) {
            // Confirm tries to pay only for an open offer. The already-bought store offer is 0,
            // and it closes as unpaid.
            closeOffer(pendingOffer != 0 && payOffer());
         } else if (consumeKey(BACK)) {
            closeOffer(false);
         }
         break;
      default:
         if (consumeKey(CONFIRM)) {
            // Pages of three lines: with 7 lines the pages start at 0, 3 and 6, and the confirm at
            // 6 closes the popup.
            if (popupFirst + 3 < popupLines.length) {
               popupFirst += 3;
            } else {
               closeScriptPopup();
            }
         }
         break;
      }
   }

   private static void closeScriptPopup() {
      closePopup();
      // Only a popup the script waits on moves the script on; reward and menu text just close.
      if (scriptWaitsOnPopup) {
         scriptWaitsOnPopup = false;
         ScriptPlayer.advance();
      }
   }

   /** Draws the modal popup; BattleScreen.render calls it last. */
   public static void drawPopup(GameGraphics g) {
      if (!showingPopup) {
         return;
      }
      UiRenderer.setFullClip(g);
      switch (popupKind) {
      case POPUP_LIST:
         // The panel grows 30 px per option, plus 20 px of margin.
         UiRenderer.paintPanel(g, 86, 200, 188, popupLines.length * 30 + 20, 1);
         for (int i = 0; i < popupLines.length; ++i) {
            if (i == listSelection) {
               UiRenderer.paintPanel(g, 92, 206 + i * 30, 176, 28, 2);
            }
            UiRenderer.drawText(g, popupLines[i], 180, 220 + i * 30, 3, i == listSelection ? DARK : LIGHT);
         }
         break;
      case POPUP_DEFEAT:
      case POPUP_OFFER:
         UiRenderer.paintButton(g, 86, 210, 188, 60, 0);
         // Only the first wrapped line is shown, so offer and defeat texts must fit on one line.
         UiRenderer.drawText(g, popupLines[0], 180, 240, 3, DARK);
         UiRenderer.paintButtons(g, true, true);
         break;
      default:
         UiRenderer.paintPanel(g, 10, 360, 340, 112, 1);
         int y = 368;
         if (popupTitle != null) {
            UiRenderer.drawText(g, popupTitle, 20, y, 20, 0xFFFF00);
            // A speaker name takes one line and pushes the text down.
            y += GameText.lineHeight;
         }
         for (int i = popupFirst; i < popupLines.length && i < popupFirst + 3; ++i) {
            UiRenderer.drawText(g, popupLines[i], 20, y, 20, LIGHT);
            y += GameText.lineHeight;
         }
         if (popupGlyphs != null) {
            // Item glyphs follow on the line under the last shown text line.
            UiRenderer.drawGlyphs(g, popupGlyphs, 20, y, LIGHT, 20);
         }
         break;
      }
   }

   private static String speakerName(int speaker) {
      // A speaker outside the name table gives a popup without a title.
      if (ScriptPlayer.nameStrings != null && speaker >= 0 && speaker < ScriptPlayer.nameStrings.length) {
         return ScriptPlayer.nameStrings[speaker];
      }
      return null;
   }

   public static void showMessage(String text, int speaker) {
      openPopup(POPUP_TEXT, speakerName(speaker), text, null);
   }

   /** A script line during a scripted battle: the battle pauses while it shows. */
   public static void showBattleMessage(String text, int speaker) {
      // Opens the same popup as showMessage; while it shows, the state 8 update runs updatePopup
      // in place of battle.update.
      openPopup(POPUP_TEXT, speakerName(speaker), text, null);
   }

   public static void addItem(byte category, byte item, byte count) {
      GameState.addItem(category, item, count);
      // itemDataRaw[category][item] holds the glyphs shown after the text.
      openPopup(POPUP_TEXT, null, "获得物品 ×" + count, GameState.itemDataRaw[category][item]);
   }

   public static void addMoney(int amount) {
      GameState.addCoins(amount);
      openPopup(POPUP_TEXT, null, "获得金币 " + amount, null);
   }

   public static void addExperience(int amount) {
      // teamSlots 0 to teamCount inclusive, so teamCount 1 covers two slots; slots outside 0-2 get
      // nothing.
      for (int i = 0; i <= GameState.teamCount; ++i) {
         if (GameState.teamSlots[i] >= 0 && GameState.teamSlots[i] <= 2) {
            GameState.addExp(GameState.teamSlots[i], amount);
         }
      }
      openPopup(POPUP_TEXT, null, "获得经验 " + amount, null);
   }

   public static void rewardMember(byte member, int amount) {
      GameState.addExp(member, amount);
      openPopup(POPUP_TEXT, null, GameState.nameList[member] + " 获得经验 " + amount, null);
   }

   /** A new quest: its title and text from the chapter strings; it becomes the current quest. */
   public static void beginQuest(byte quest) {
      chapter = quest;
      currentQuest = quest;
      // Quest q takes strings 2q and 2q + 1 as title and text.
      openPopup(POPUP_TEXT, ScriptPlayer.chapterStrings[quest << 1], ScriptPlayer.chapterStrings[(quest << 1) + 1], null);
   }

   public static void setList(String[] options) {
      openPopup(POPUP_LIST, null, null, null);
      // The options replace the empty line list unwrapped, one per row.
      popupLines = options;
      listSelection = 0;
   }

   /** The defeat prompt (revive?) over the battle. */
   public static void openDefeatPopup() {
      openPopup(POPUP_DEFEAT, null, "是否复活？", null);
   }

   // ---------------------------------------------------------------
   //  The battle's reward sequence, one popup per confirm (drawReward)
   // ---------------------------------------------------------------
   private static void showReward(String text, short[] glyphs) {
      // Half the main popup's width, because the reward panel is 188 px wide; the timer restarts
      // so each reward opens anew.
      rewardLines = GameText.wrapText("$" + text, 180);
      rewardGlyphs = glyphs;
      rewardTimer = 0;
   }

   public static boolean rewardReady() {
      // Ready when no reward is shown or the panel has fully opened.
      return rewardLines == null || rewardTimer >= 4;
   }

   public static void drawReward(GameGraphics g) {
      if (rewardLines == null) {
         return;
      }
      if (rewardTimer < 4) {
         ++rewardTimer;
      }
      // The panel grows 20 px per frame around y 240: at 4 it spans y 200 to 280.
      UiRenderer.paintButton(g, 86, 240 - rewardTimer * 10, 188, rewardTimer * 20, 0);
      if (rewardTimer >= 4) {
         for (int i = 0; i < rewardLines.length; ++i) {
            UiRenderer.drawText(g, rewardLines[i], 180, 210 + i * GameText.lineHeight, 17, DARK);
         }
         if (rewardGlyphs != null) {
            UiRenderer.drawGlyphs(g, rewardGlyphs, 180, 210 + rewardLines.length * GameText.lineHeight, DARK, 17);
         }
      }
   }

   public static void rewardExperience(int member, int exp) {
      GameState.addExp(member, exp);
      showReward(GameState.nameList[member] + " 获得经验 " + exp, null);
   }

   public static void showLevelUp(int member, byte level) {
      showReward(GameState.nameList[member] + " 升到" + level + "级", null);
   }

   public static void showSkillLearned(int member, byte skill) {
      showReward(GameState.nameList[member] + " 习得 " + GameState.skillNames[skill], null);
   }

   public static void rewardCoins(int coins) {
      GameState.addCoins(coins);
      showReward("获得金币 " + coins, null);
   }

   public static void rewardCrystals(int amount) {
      GameState.addCrystals(amount);
      showReward("获得历练 " + amount, null);
   }

   /** A drop of a scripted battle: not in the bag yet, so it is added here. */
   public static void rewardItem(int itemId, int count, boolean unused) {
      GameState.addItemById(itemId, count);
      // The id packs category and item as category * 100 + item: 305 is item 5 of category 3.
      showReward("获得物品 ×" + count, GameState.itemDataRaw[itemId / 100][itemId % 100]);
   }

   /** A drop of a roaming-monster battle: already in the bag, so it is only shown. */
   public static void showItemDrop(byte category, byte item, int count) {
      showReward("获得物品 ×" + count, GameState.itemDataRaw[category][item]);
   }

   // ---------------------------------------------------------------
   //  Story flags
   // ---------------------------------------------------------------
   public static void setFlagBit(int n) {
      // Flags 0-63 go to the low word and the rest to the high one: flag 70 is bit 6 of
      // storyFlagsHigh.
      if (n < 64) {
         storyFlagsLow |= 1L << n;
      } else {
         storyFlagsHigh |= 1L << (n - 64);
      }
   }

   public static void clearFlag(int n) {
      if (n < 64) {
         storyFlagsLow &= ~(1L << n);
      } else {
         storyFlagsHigh &= ~(1L << (n - 64));
      }
   }

   public static boolean isFlagSet(int n) {
      // Shifts the right word down by the flag's bit and tests bit 0, as setFlagBit splits them.
      return ((n < 64 ? storyFlagsLow >> n : storyFlagsHigh >> (n - 64)) & 1L) != 0;
   }

   public static boolean isFlagClear(int n) {
      return !isFlagSet(n);
   }

   /**
    * The same low and high split as the story flags; these words are saved and loaded with them.
    */
   public static void setProgressBit(int n) {
      if (n < 64) {
         progressBitsLow |= 1L << n;
      } else {
         progressBitsHigh |= 1L << (n - 64);
      }
   }

   public static void clearProgressBit(int n) {
      if (n < 64) {
         progressBitsLow &= ~(1L << n);
      } else {
         progressBitsHigh &= ~(1L << (n - 64));
      }
   }

   public static void markCompleted(int n) {
      if (n < 64) {
         completedBitsLow |= 1L << n;
      } else {
         completedBitsHigh |= 1L << (n - 64);
      }
   }

   public static void clearCompleted(int n) {
      if (n < 64) {
         completedBitsLow &= ~(1L << n);
      } else {
         completedBitsHigh &= ~(1L << (n - 64));
      }
   }

   public static boolean checkCompleted(int n) {
      // The same test as isFlagSet, over the completion words.
      return ((n < 64 ? completedBitsLow >> n : completedBitsHigh >> (n - 64)) & 1L) != 0;
   }

   /** Script command 64: the stage is torn down ... */
   public static void clearScene() {
      ResourceLoader.unloadTransient();
   }

   /** ... and loaded again with its script from the start; the party stays where it is. */
   public static void reloadScene() {
      ResourceLoader.loadObjectTable();
      ResourceLoader.initObjects();
      ResourceLoader.loadMap();
      ResourceLoader.loadStageScript();
      // The object indices belong to the torn-down stage, so the old target is dropped.
      targetIndex = -1;
      GameState.applyMove(false);
   }

   // ---------------------------------------------------------------
   //  Paid gates: each offer asks to confirm and is paid by a text message
   // ---------------------------------------------------------------
   /** Offers of kind 1 (by text message) are made while payment is on. */
   public static boolean isUnlockedFor(int offer) {
      // Gives the same answer, unlockCheck, for every offer number.
      return unlockCheck;
   }

   /** True once purchase n is bought (4: ×5 experience, from the store). */
   public static boolean checkRequirement(int offer) {
      // Purchase n is bit n of paidOffers: purchase 4 is bit 4, value 16.
      return (paidOffers >> offer & 1) != 0;
   }

   /**
    * The story gate of script command 99: true once purchase n is kept. Else the script waits on
    * the offer; paid, purchase n is kept and the command after the gate skipped, else it runs (the
    * fallback).
    */
   public static boolean requireUnlock(int offer) {
      if (checkRequirement(offer)) {
         return true;
      }
      // startMenu sets pendingOffer to the gate value; gateOffer then keeps which purchase
      // closeOffer records once it is paid.
      startMenu(GATE_OFFER, true);
      gateOffer = offer;
      return false;
   }

   /** Opens offer 1 (the store: ×5 experience), -2 (revive), -6 (coins), -12 (历练) or the gate. */
   public static void startMenu(int offer, boolean back) {
      String text = "是否开通后续剧情？";
      if (offer == 1) {
         text = checkRequirement(4) ? "五倍经验已开通" : "是否开通五倍经验？";
         // Once ×5 experience is bought, the offer becomes 0 and only shows that it is active.
         offer = checkRequirement(4) ? 0 : 1;
      } else if (offer == -2) {
         text = "是否复活？";
      } else if (offer == -6) {
         text = "是否购买" + OFFER_COINS + "金币？";
      } else if (offer == -12) {
         text = "是否购买" + OFFER_CRYSTALS + "历练？";
      }
      openPopup(POPUP_OFFER, null, text, null);
      // Set after openPopup; updatePopup reads it when confirm is pressed.
      pendingOffer = offer;
   }

   /** Sends the text message that pays the open offer; true only when it went out. */
   private static boolean payOffer() {
      try {
         // Any exception, such as a connection of another type or a failed send, is answered
         // false.
         MessageConnection connection = (MessageConnection) FileAccess.openFile(PAY_URL);
         try {
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            // The body is PAY_TEXT followed by the offer number: the coin offer sends it with -6
            // appended.
            message.setText(PAY_TEXT + pendingOffer);
            connection.send(message);
         } finally {
            // Closed even when sending fails.
            connection.close();
         }
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /** Grants a paid offer; unpaid, the defeat ends at the title and the story gate takes its fallback. */
   private static void closeOffer(boolean paid) {
      // Read and cleared before closing, so a new offer opened later starts from 0.
      int offer = pendingOffer;
      pendingOffer = 0;
      closePopup();
      if (offer == -2) {
         if (paid) {
            // A paid revive resets the battle's units; unpaid, the game goes back to the title.
            battle.resetUnits();
         } else {
            enterScene(13);
         }
      } else if (offer == GATE_OFFER) {
         if (paid) {
            // The gate's purchase is kept so later gates with the same number pass at once, and
            // the fallback command is skipped.
            paidOffers |= 1 << gateOffer;
            ScriptPlayer.skipNext();
         } else {
            ScriptPlayer.advance();
         }
      } else if (paid) {
         // Coins, crystals and ×5 experience are granted only when the message went out.
         if (offer == -6) {
            GameState.addCoins(OFFER_COINS);
         } else if (offer == -12) {
            GameState.addCrystals(OFFER_CRYSTALS);
         } else if (offer == 1) {
            paidOffers |= 1 << 4;
         }
      }
      // In the menu the screen is redrawn, and after the store offer the system menu shows its
      // list again.
      if (currentScene == 11) {
         if (offer == 1 || offer == 0) {
            // The system menu goes back to its list.
            MenuScreen.subState = 0;
         }
         MenuScreen.needsRedraw = true;
      }
   }

   public static void onPurchaseDone() {
      MenuScreen.needsRedraw = true;
   }

   // ---------------------------------------------------------------
   //  Saves: settings in "ws_s", the games in "ws_l1" and "ws_l2"
   // ---------------------------------------------------------------
   private static void writeRecord(String name, byte[] data) throws RecordStoreException {
      // Each store holds one record, id 1: added when the store is empty, replaced after that. The
      // store is created if missing.
      RecordStore store = RecordStore.openStore(name, true);
      if (store.getNumRecords() == 0) {
         store.addRecord(data, 0, data.length);
      } else {
         store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
   }

   private static byte[] readRecord(String name) throws RecordStoreException {
      RecordStore store = RecordStore.openStore(name, true);
      // An empty store gives null.
      byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
      store.closeRecordStore();
      return data;
   }

   private static void loadSettings() {
      for (int i = 0; i < 2; ++i) {
         for (int j = 0; j < 10; ++j) {
            // Every slot starts empty, so a missing record leaves both empty; a read that fails
            // partway keeps the values read before it.
            saveSlots[i][j] = -1;
         }
      }
      try {
         byte[] data = readRecord("ws_s");
         if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The volume byte comes first, then ten ints per slot.
            ResourceLoader.musicMode = in.readByte();
            for (int i = 0; i < 2; ++i) {
               for (int j = 0; j < 10; ++j) {
                  saveSlots[i][j] = in.readInt();
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /** Written before each save: the volume and the slot summaries, this slot's brought up to date. */
   public static void saveSettings() {
      int[] slot = saveSlots[saveSlot];
      // Column 0 holds the stage that the slot list shows as progress.
      slot[0] = stage;
      slot[1] = chapter;
      for (int i = 0; i < 3; ++i) {
         slot[2 + i] = GameState.levels[i];
      }
      slot[5] = GameState.getCoins();
      slot[6] = GameState.getCrystals();
      slot[7] = GameState.teamCount;
      // Marks the slot used, so Continue offers it.
      slot[9] = 1;
      writeSettings();
   }

   /** The settings record: the volume and the slot summaries. */
   public static void writeSettings() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The record is 1 byte plus 20 ints, 81 bytes.
         out.writeByte(ResourceLoader.musicMode);
         for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 10; ++j) {
               out.writeInt(saveSlots[i][j]);
            }
         }
         out.close();
         writeRecord("ws_s", bytes.toByteArray());
      } catch (Exception e) {
      }
   }

   /**
    * Fields must stay in the same order and types as loadGame reads them; any exception gives
    * false. A stage must be loaded, since the controlled actor is read.
    */
   public static boolean saveSlotFile(String name) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         Actor a = controlledActor();
         out.writeByte(stage);
         out.writeInt(chapter);
         out.writeInt(currentQuest);
         out.writeLong(progressBitsLow);
         out.writeLong(progressBitsHigh);
         out.writeLong(storyFlagsLow);
         out.writeLong(storyFlagsHigh);
         out.writeLong(completedBitsLow);
         out.writeLong(completedBitsHigh);
         out.writeInt(statA);
         out.writeInt(statB);
         out.writeInt(statC);
         out.writeInt(statD);
         out.writeBoolean(flagD);
         out.writeBoolean(talkedTo72);
         out.writeBoolean(talkedTo73);
         out.writeBoolean(talkedTo74);
         out.writeInt(a.x);
         out.writeInt(a.y);
         // The standing direction: walking animations 4-7 fold to 0-3.
         out.writeByte(a.animId & 3);
         // Four entries per list, matching loadGame's loop.
         for (int i = 0; i < 4; ++i) {
            out.writeByte(GameState.levels[i]);
            out.writeInt(GameState.expPoints[i]);
            out.writeByte(GameState.teamSlots[i]);
            out.writeInt(MenuScreen.equipLevels[i]);
         }
         out.writeInt(GameState.getCoins());
         out.writeInt(GameState.getCrystals());
         out.writeByte(GameState.teamCount);
         out.writeInt(GameState.selectedHero);
         writeShorts(out, GameState.bagItems);
         for (int i = 0; i < 3; ++i) {
            writeShorts(out, GameState.equippedItems[i]);
            out.writeShort(GameState.currentStats[i][2]);
            out.writeShort(GameState.currentStats[i][3]);
            out.writeInt(MenuScreen.equipSlots[i][0]);
            out.writeInt(MenuScreen.equipSlots[i][1]);
            out.writeInt(MenuScreen.cultivationLevels[i]);
         }
         // The row count goes first; loadGame reads that many rows into the existing table, so the
         // table must have at least that many rows.
         out.writeInt(GameState.statTable.length);
         for (int i = 0; i < GameState.statTable.length; ++i) {
            out.writeInt(GameState.statTable[i][0]);
            out.writeInt(GameState.statTable[i][1]);
         }
         for (int i = 0; i < UiRenderer.slotVisible.length; ++i) {
            out.writeInt(UiRenderer.slotVisible[i]);
         }
         out.writeInt(paidOffers);
         out.close();
         writeRecord(name, bytes.toByteArray());
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static void writeShorts(DataOutputStream out, short[][] rows) throws IOException {
      // No lengths are written, so the reader's arrays must have the same shapes.
      for (int i = 0; i < rows.length; ++i) {
         for (int j = 0; j < rows[i].length; ++j) {
            out.writeShort(rows[i][j]);
         }
      }
   }

   private static void readShorts(DataInputStream in, short[][] rows) throws IOException {
      for (int i = 0; i < rows.length; ++i) {
         for (int j = 0; j < rows[i].length; ++j) {
            rows[i][j] = in.readShort();
         }
      }
   }

   /**
    * Continue: the heroes' level-1 stats are loaded, the saved levels, bag and equipment put back,
    * and only then loadGameData adds the level growth; the stage loads at the saved place.
    */
   private static void loadGame(int slot) {
      try {
         // Slot 0 reads "ws_l1" and slot 1 "ws_l2". An empty store gives null, which fails at once
         // and ends in the catch.
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord(slot == 0 ? "ws_l1" : "ws_l2")));
         saveSlot = slot;
         startNewGame = false;
         loadSavedGame = true;
         // Base and hero stats are reset before the saved values are read over them.
         GameState.initBaseStats();
         GameState.loadUnitStats("hero");
         stage = in.readByte();
         chapter = in.readInt();
         currentQuest = in.readInt();
         progressBitsLow = in.readLong();
         progressBitsHigh = in.readLong();
         storyFlagsLow = in.readLong();
         storyFlagsHigh = in.readLong();
         completedBitsLow = in.readLong();
         completedBitsHigh = in.readLong();
         statA = in.readInt();
         statB = in.readInt();
         statC = in.readInt();
         statD = in.readInt();
         flagD = in.readBoolean();
         talkedTo72 = in.readBoolean();
         talkedTo73 = in.readBoolean();
         talkedTo74 = in.readBoolean();
         // The saved place becomes the spawn point that the loader puts the controlled actor on.
         GameState.spawnX = in.readInt();
         GameState.spawnY = in.readInt();
         GameState.spawnFacing = in.readByte();
         for (int i = 0; i < 4; ++i) {
            GameState.levels[i] = in.readByte();
            GameState.expPoints[i] = in.readInt();
            GameState.teamSlots[i] = in.readByte();
            MenuScreen.equipLevels[i] = in.readInt();
         }
         GameState.setCoins(in.readInt());
         GameState.setCrystals(in.readInt());
         GameState.teamCount = in.readByte();
         GameState.selectedHero = in.readInt();
         readShorts(in, GameState.bagItems);
         for (int i = 0; i < 3; ++i) {
            readShorts(in, GameState.equippedItems[i]);
            GameState.currentStats[i][2] = in.readShort();
            GameState.currentStats[i][3] = in.readShort();
            MenuScreen.equipSlots[i][0] = in.readInt();
            MenuScreen.equipSlots[i][1] = in.readInt();
            MenuScreen.cultivationLevels[i] = in.readInt();
         }
         GameState.loadGameData();
         // The row count written by saveSlotFile decides how many statTable rows are read.
         int skills = in.readInt();
         for (int i = 0; i < skills; ++i) {
            GameState.statTable[i][0] = in.readInt();
            GameState.statTable[i][1] = in.readInt();
         }
         for (int i = 0; i < UiRenderer.slotVisible.length; ++i) {
            UiRenderer.slotVisible[i] = in.readInt();
         }
         paidOffers = in.readInt();
         usingSidekick = false;
            scriptedBattle = false;
         roamingBattle = false;
         // State 7 loads the saved stage at the spawn point.
         changeState(7);
      } catch (Exception e) {
         // Fields read before a failure keep their new values, and the state stays at the slot
         // list.
         UiRenderer.showMessage("没有存档", DARK);
      }
   }
}
