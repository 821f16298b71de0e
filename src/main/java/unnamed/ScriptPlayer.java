/*
 * Runs the event scripts for a stage. loadStageScript reads the shared name, chapter and misc
 * string tables once, then loads the stage's command rows and texts and applies the actor-setup
 * rows. Each command is a byte row whose first byte is an opcode. Entry points such as
 * triggerEvent, activateEvent, checkTrigger, seekEvent and activateSpecialEvent find a header row
 * and point current at it, and advance then sets running so that execute steps through the rows
 * that follow. A command that has to wait stores its state in static fields and clears running.
 * The matching tick method moves that state forward each frame and calls advance when it is done,
 * and execute resumes on its next call. Every field is static, so the class holds one loaded
 * script and one set of pending waits at a time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * Has no instances: all script data, cursor and wait state live in static fields shared by the
 * entry points, execute and the tick methods.
 */
public final class ScriptPlayer {
   /**
    * Third table read from the shared names file; like nameStrings and chapterStrings it is filled
    * once and kept across stage loads.
    */
   public static String[] miscStrings;
   /**
    * Text pool of the loaded stage script; commands pick entries by a two-byte index built with
    * combineBytes.
    */
   private static String[] texts;
   /**
    * Number of rows in commands; every scan loop in this class stops at this count.
    */
   private static int commandCount;
   /**
    * One byte row per command: byte 0 is the opcode, and the meaning of the later bytes depends on
    * it. Row lengths vary because each row is read with its own length prefix.
    */
   private static byte[][] commands;
   /**
    * Loaded from bundle 201 by placeCornerSprite; opcode 62 replays an animation on it, so
    * placeCornerSprite has to run first.
    */
   public static Actor cornerSprite;
   /**
    * Copies of the balloon sprite made by opcode 59, one for each group entry; tickEffects drops
    * the array once all of them have finished.
    */
   public static Actor[] effectSprites;
   /**
    * Object indices moved by opcode 51; this array and the arrays up to moveCameraModes are
    * parallel and share the index i.
    */
   public static int[] movingActors;
   private static int[] moveStepX;
   private static int[] moveStepY;
   private static int[] moveTargetX;
   private static int[] moveTargetY;
   /**
    * Animation switched to when an actor turns onto the other axis: xPhaseAnims when it starts
    * moving on x, yPhaseAnims when it starts moving on y.
    */
   private static byte[] xPhaseAnims;
   private static byte[] yPhaseAnims;
   /**
    * Set per actor once both coordinates match the target; tickMovingActors advances the script
    * only when every entry is true.
    */
   private static boolean[] moveDone;
   private static boolean[] movingOnX;
   private static boolean[] movingOnY;
   /**
    * A value of 0 makes the camera follow that actor while it moves; with several such actors the
    * last one in the list sets the scroll.
    */
   private static byte[] moveCameraModes;
   /**
    * Copies of one actor made by opcode 60; each copy is made active when it is created.
    */
   public static Actor[] cloneSprites;
   /**
    * Set to FOLLOW_OFFSETS or NO_OFFSETS and indexed by a team slot value, not by the loop
    * position, so each slot value keeps its own spot around the target.
    */
   private static byte[][] formationOffsets;
   private static int textCount;
   public static String[] nameStrings;
   /**
    * Index of the command execute runs next. Entry points set it to a header row, and advance then
    * moves it to the row after that. -1 means no command is selected.
    */
   private static int current = -1;
   /**
    * Byte 1 of the last opcode-0 row that was read, or 0/1 when set directly. A value of 1 marks
    * an event in progress and makes checkTrigger do nothing; loadScript resets it to -1.
    */
   private static byte eventMode = -1;
   public static String[] chapterStrings = null;
   /**
    * Half the number of chapter strings read. Opcode 7 and applyActorSetups compare chapter
    * numbers against it.
    */
   public static int chapterCount = 0;
   /**
    * Last script text shown by opcode 2.
    */
   public static String message = "";
   /**
    * Loop condition of execute. Clearing it leaves current on the waiting command, and advance or
    * skipNext set it again.
    */
   private static boolean running = false;
   /**
    * True while the member selection built by triggerEvent is open; loadStage clears it.
    */
   public static boolean memberSelecting = false;
   /**
    * Member left out of the selection list even when its slot is visible.
    */
   public static int excludedMember = -1;
   /**
    * Position in UiRenderer.selectionMap, not a member index.
    */
   public static int selectedMember = 0;
   /**
    * Grows by one for each visible member that is not excluded; clearStage resets it to 0 before
    * the next selection.
    */
   public static int memberCount = 0;
   // Stage id, spawn x, spawn y and facing for each stage entry.
   public static int[][] stagePoints = new int[][]{{7, 233, 583, 1}, {8, 227, 427, 0}, {16, 135, 595, 0}, {23, 357, 314, 2}, {29, 55, 605, 3}};
   /**
    * Set by placeCornerSprite when at least one opcode-53 row exists.
    */
   public static boolean cornerSpriteShown = false;
   /**
    * True while opcode-59 effect copies are playing; tickEffects reports it.
    */
   public static boolean effectsShown = false;
   /**
    * Balloon state: balloonShown means the balloon sprite is active, and balloonBlocking means
    * tickBalloon advances the script when it ends.
    */
   private static boolean balloonShown = false;
   private static boolean markerShown = false;
   /**
    * Only a balloon from opcode 13 sets this, so only that balloon holds the script.
    */
   private static boolean balloonBlocking = false;
   private static boolean actorsMoving = false;
   /**
    * Object indices chosen by opcode 43; null when no actors are highlighted.
    */
   public static int[] highlightedActors = null;
   /**
    * Object index shared by the single-actor waits (opcodes 9, 10, 52 and 60), so only one of
    * those can use it at a time. It starts at -100 before any of them runs.
    */
   public static int targetActor = -100;
   /**
    * Per-tick movement for opcode 10. A step of 0 on an axis comes with a target coordinate of 0,
    * and tickMoveTarget treats that axis as already done.
    */
   private static int targetStepX = 0;
   private static int targetStepY = 0;
   private static int targetX = 0;
   private static int targetY = 0;
   private static byte targetCameraMode = 0;
   /**
    * Opcode 10 wait flag, reported and cleared by tickMoveTarget.
    */
   private static boolean targetMoving = false;
   /**
    * Wait flags for single-actor animation (tickActorAnim), delayed hide (tickActorHide) and the
    * corner sprite (tickCornerAnim).
    */
   private static boolean actorAnimPending = false;
   private static boolean actorHidePending = false;
   private static boolean effectAnimPending = false;
   private static boolean groupAnimPending = false;
   /**
    * Shared by opcodes 58 and 59: object indices of the group, their animations and a done flag
    * for each.
    */
   public static byte[] groupActors = null;
   private static byte[] groupAnims = null;
   private static boolean[] groupDone = null;
   /**
    * Party walk state for opcodes 12 and 16. The arrays have 4 entries and the loops run i from 0
    * to teamCount inclusive, so teamCount has to stay below 4.
    */
   private static boolean partyMoving = false;
   /**
    * Arrival flag for each party loop position; in sidekick mode only entry 0 is used.
    */
   private static boolean[] partyArrived = new boolean[4];
   private static int[] partyStepX = new int[4];
   private static int[] partyStepY = new int[4];
   /**
    * Animation given to each member on arrival; a negative value makes each member use
    * DEFAULT_FACING for its slot.
    */
   private static byte partyFacing = -1;
   // Per-member offsets around the target point when the party moves in formation.
   private static final byte[][] FOLLOW_OFFSETS = new byte[][]{{0, -14}, {-23, 0}, {23, 0}, {0, 14}};
   /**
    * Used with the sidekick and for opcode 12, so every mover aims at the exact target point.
    */
   private static final byte[][] NO_OFFSETS = new byte[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
   /**
    * Animation for each team slot value when no facing is given, e.g. slot 2 gets animation 2 and
    * slot 3 gets 0.
    */
   private static final byte[] DEFAULT_FACING = new byte[]{1, 3, 2, 0};
   /**
    * Camera glide state. The target is a clamped scroll origin, and the steps take the sign toward
    * it.
    */
   private static int cameraStepX = 0;
   private static int cameraStepY = 0;
   private static int cameraTargetX = 0;
   private static int cameraTargetY = 0;
   /**
    * cameraAdvances tells tickCamera whether arriving should advance the script. Party moves start
    * the glide with false so that tickParty advances the script instead.
    */
   private static boolean cameraMoving = false;
   private static boolean cameraAdvances = false;
   /**
    * Shake from opcode 35: shakeTicks starts at count*2 and counts down while the x scroll
    * alternates between the base and base+amount.
    */
   private static int shakeTicks = 0;
   private static int shakeAmount = 0;
   private static boolean shaking = false;
   /**
    * Tremor from opcode 44: it runs without holding the script until tremorOn is cleared.
    */
   private static int tremorTick = 0;
   private static int tremorAmount = 0;
   private static boolean tremorActive = false;
   public static boolean tremorOn = false;
   /**
    * Timed pause from opcode 6; waitTicks is the countdown.
    */
   private static boolean waiting = false;
   private static int waitTicks = -1;

   /**
    * Sets the scroll first and then counts down. Example: amount 4, count 3 gives shakeTicks 6, so
    * offsets 0,4,0,4,0,4,0 are applied over seven calls. On the seventh call the count drops to
    * -1, the scroll goes back to cameraTargetX and the script advances. Returns whether the shake
    * is still running.
    */
   public static boolean tickShake() {
      if (shaking) {
         TileMap.setScrollX(cameraTargetX + shakeAmount * (shakeTicks % 2), false);
         if (--shakeTicks < 0) {
            TileMap.setScrollX(cameraTargetX, true);
            advance();
            shaking = false;
         }
      }

      return shaking;
   }

   /**
    * Alternates the x scroll between cameraTargetX and cameraTargetX+tremorAmount. tremorTick
    * cycles 0..9, so odd ticks add the amount. The script has already moved on by the time this
    * runs, and clearing tremorOn makes the next call restore the scroll and end the tremor.
    */
   public static boolean tickTremor() {
      if (tremorActive) {
         if (tremorOn) {
            TileMap.setScrollX(cameraTargetX + tremorAmount * (tremorTick % 2), false);
            // The counter wraps at 9, so it stays small and its parity keeps alternating.
            if (++tremorTick > 9) {
               tremorTick = 0;
            }
         } else {
            TileMap.setScrollX(cameraTargetX, true);
            tremorActive = false;
            tremorAmount = 0;
         }
      }

      return tremorActive;
   }

   /**
    * Also ticks the marker, so a marker animation can finish during a pause. A waitTicks of n ends
    * on call n+1: with 0 it ends at once, with 5 it ends on the sixth call, and then the script
    * advances.
    */
   public static boolean tickWait() {
      if (waiting) {
         tickMarker();
         if (--waitTicks < 0) {
            waiting = false;
            advance();
         }
      }

      return waiting;
   }

   /**
    * Clears the wait, shake, camera, party, target-move, actor-animation, balloon and marker
    * flags. Tremor, multi-actor moves, group animations and effects keep their state.
    */
   public static void reset() {
      waiting = false;
      shaking = false;
      cameraMoving = false;
      cameraAdvances = false;
      partyMoving = false;
      targetMoving = false;
      actorAnimPending = false;
      balloonShown = false;
      markerShown = false;
      balloonBlocking = false;
   }

   /**
    * Scans all rows for opcode 8 (stage change) or opcode 42 (member selection) whose byte 1
    * equals eventId. An opcode-8 match always ends the scan. After an opcode-42 match that builds
    * a selection, the scan goes on to later rows.
    */
   public static void triggerEvent(byte eventId) {
      int index = 0;

      while (index < commandCount) {
         // The opcode-8 branch is the code after this if. Rows that fail this test are checked for
         // opcode 42 and then skipped.
         if (commands[index][0] != 8 || commands[index][1] != eventId) {
            if (commands[index][0] == 42 && commands[index][1] == eventId) {
               // Byte 3 is a chapter threshold. Until the chapter reaches it, the script after
               // this row runs instead of the selection screen.
               if (commands[index][3] > GameScreen.chapter) {
                  current = index;
                  advance();
                  return;
               }

               // Byte 4 is the member first selected, byte 5 the member left out of the list, and
               // byte 6 is written as the visibility of slot byte 4.
               excludedMember = commands[index][5];
               UiRenderer.slotVisible[commands[index][4]] = commands[index][6];
               // Loads the packed image and a fresh six-slot sprite array for the selection
               // screen; clearStage releases both.
               ResourceLoader.spareImage = ResourceLoader.loadPackedImage("/u/w");
               ResourceLoader.spriteArray = new Actor[6];

               // Sprites for other members are copies of spriteArray[0], so member 0 must be
               // unlocked. unlockMembers always unlocks at least member 0.
               for (int member = 0; member < UiRenderer.slotVisible.length; ++member) {
                  if (UiRenderer.slotVisible[member] == 1) {
                     if (member != excludedMember) {
                        ++memberCount;
                     }

                     // Only member 0 loads bundle 204; every other visible member gets a copy of
                     // that sprite.
                     if (member == 0) {
                        ResourceLoader.spriteArray[member] = ResourceLoader.loadBundle(204);
                     } else {
                        ResourceLoader.spriteArray[member] = Actor.copyOf(ResourceLoader.spriteArray[0]);
                     }

                     // Showing member 2 also fills extra slot 5 with a copy that plays animation
                     // 10 at slot offset 5.
                     if (member == 2) {
                        ResourceLoader.spriteArray[5] = Actor.copyOf(ResourceLoader.spriteArray[0]);
                        ResourceLoader.spriteArray[5].place(TileMap.getScrollX() + 180 + UiRenderer.slotOffsets[5][0], TileMap.getScrollY() + 180 + 20 + UiRenderer.slotOffsets[5][1], (byte) 10);
                        ResourceLoader.spriteArray[5].setActive(true);
                     }

                     // Animation is member*2 for the others and member*2+1 for the member in byte
                     // 4, e.g. member 2 plays 5 when selected and 4 when not.
                     if (member == commands[index][4]) {
                        ResourceLoader.spriteArray[member].place(TileMap.getScrollX() + 180 + UiRenderer.slotOffsets[member][0], TileMap.getScrollY() + 180 + 20 + UiRenderer.slotOffsets[member][1], (byte) ((member << 1) + 1));
                     } else {
                        ResourceLoader.spriteArray[member].place(TileMap.getScrollX() + 180 + UiRenderer.slotOffsets[member][0], TileMap.getScrollY() + 180 + 20 + UiRenderer.slotOffsets[member][1], (byte) (member << 1));
                     }

                     ResourceLoader.spriteArray[member].setActive(true);
                  }
               }

               // Maps list positions to member indices, skipping hidden and excluded members.
               // Example: slots visible {1,1,1,0,0}, excluded 1, byte 4 = 2 gives memberCount 2,
               // selectionMap {0,2} and selectedMember 1.
               UiRenderer.selectionMap = new int[memberCount];
               int slot = 0;

               for (int member = 0; member < UiRenderer.slotVisible.length; ++member) {
                  if (UiRenderer.slotVisible[member] == 1 && member != excludedMember) {
                     UiRenderer.selectionMap[slot] = member;
                     if (member == commands[index][4]) {
                        selectedMember = slot;
                     }

                     ++slot;
                  }
               }

               // If byte 4 names no listed member, selectedMember keeps its earlier value, which
               // is clamped here to the last position.
               if (selectedMember >= memberCount) {
                  selectedMember = memberCount - 1;
               }

               memberSelecting = true;
               GameScreen.changeState((byte) 18);
            }

            // Reached after a threshold miss has already started the script, so the scan also goes
            // on after that case.
            ++index;
            continue;
         }

         // Opcode 8 row: byte 2 is the stage, bytes 4-5 and 6-7 the spawn x and y, byte 8 the
         // facing. Byte 3 is the chapter threshold; below it the script after the row runs
         // instead.
         if (commands[index][3] <= GameScreen.chapter) {
            GameScreen.stage = commands[index][2];
            GameState.spawnX = MathUtils.combineBytes(commands[index][4], commands[index][5]);
            GameState.spawnY = MathUtils.combineBytes(commands[index][6], commands[index][7]);
            GameState.spawnFacing = commands[index][8];
            GameScreen.changeState((byte) 7);
            running = false;
         } else {
            current = index;
            advance();
         }
         break;
      }
   }

   /**
    * stage indexes stagePoints, e.g. 2 gives stage 16, spawn (135, 595), facing 0. The state
    * change to 7 comes first, and clearStage then drops the selection sprites and mapping.
    */
   public static void loadStage(int stage) {
      memberSelecting = false;
      GameScreen.stage = (byte) stagePoints[stage][0];
      GameState.spawnX = stagePoints[stage][1];
      GameState.spawnY = stagePoints[stage][2];
      GameState.spawnFacing = (byte) stagePoints[stage][3];
      GameScreen.changeState((byte) 7);
      clearStage();
   }

   /**
    * The target is the clamped scroll origin for the point (x-180, y-240). Each axis gets its own
    * sign. Example: scroll x 300 and clampX giving 20 makes stepX -step, and tickCamera snaps the
    * last partial step.
    */
   private static void startCameraMove(int x, int y, int step, boolean advanceWhenDone) {
      int clampedX = TileMap.clampX(x - 180);
      int clampedY = TileMap.clampY(y - 240);
      cameraTargetX = clampedX;
      cameraTargetY = clampedY;
      cameraStepX = step;
      // A target equal to the current scroll keeps the positive step; tickCamera's snap check ends
      // that axis at once.
      if (cameraTargetX - TileMap.getScrollX() < 0) {
         cameraStepX = -step;
      }

      cameraStepY = step;
      if (cameraTargetY - TileMap.getScrollY() < 0) {
         cameraStepY = -step;
      }

      // true for opcode 1, whose finished glide advances the script; false for party walks, where
      // tickParty advances it.
      cameraAdvances = advanceWhenDone;
      cameraMoving = true;
   }

   /**
    * Plays the marker at the actor's position. It never holds the script; tickMarker hides it when
    * its animation ends.
    */
   public static void showMarker(Actor actor, byte anim) {
      ResourceLoader.markerSprite.place(actor.x, actor.y, anim);
      ResourceLoader.markerSprite.setActive(true);
      markerShown = true;
   }

   /**
    * Puts the balloon 10 px left of and 45 px above the actor. With blocking true, tickBalloon
    * advances the script when the animation ends; with false it only shows.
    */
   public static void showBalloon(Actor actor, byte anim, boolean blocking) {
      ResourceLoader.balloonSprite.place(actor.x - 10, actor.y - 45, anim);
      ResourceLoader.balloonSprite.setActive(true);
      balloonShown = true;
      balloonBlocking = blocking;
   }

   /**
    * Resets the cursor, eventMode and any pause before reading "/s/<name>.hy".
    */
   private static void loadScript(String name) {
      waiting = false;
      current = -1;
      eventMode = -1;

      try {
         // Layout: a byte count of monster kinds and their bytes; an int command count, then for
         // each command an unsigned-byte length and that many bytes; an int text count and that
         // many UTF strings.
         DataInputStream stream = new DataInputStream(MIDPHelper.h(new StringBuffer().append("/s/").append(name).append(".hy").toString()));
         GameState.stageMonsterKinds = new byte[GameState.stageMonsterKindCount = stream.readByte()];

         for (int i = 0; i < GameState.stageMonsterKindCount; ++i) {
            GameState.stageMonsterKinds[i] = stream.readByte();
         }

         // The count is assigned in the same statement, so commandCount always matches the new
         // array even if a later read fails.
         commands = new byte[commandCount = stream.readInt()][];

         for (int i = 0; i < commandCount; ++i) {
            // Read unsigned, so a row can be up to 255 bytes long.
            int length = stream.readUnsignedByte();
            commands[i] = new byte[length];

            for (int j = 0; j < length; ++j) {
               commands[i][j] = stream.readByte();
            }
         }

         // If an IOException stops loading early, fields assigned before it keep their new values.
         texts = new String[textCount = stream.readInt()];

         for (int i = 0; i < textCount; ++i) {
            texts[i] = stream.readUTF();
         }

         stream.close();
         System.gc();
      } catch (IOException e) {
      }

   }

   /**
    * Searches forward from current+1 for an opcode-0 header. Mode 0 ends the event: it applies the
    * move with finishFlag, enters scene 10 and stops. Mode 1 starts the event if the chapter
    * matches. If no usable header is found, current becomes -1.
    */
   public static void seekEvent(boolean finishFlag) {
      restart:
      while (true) {
         for (int i = current + 1; i < commandCount; ++i) {
            if (commands[i][0] == 0) {
               // eventMode is updated for every header visited, including skipped ones and modes
               // other than 0 and 1.
               switch (eventMode = commands[i][1]) {
               case 0:
                  current = i;
                  GameState.applyMove(finishFlag);
                  GameScreen.enterScene((byte) 10);
                  running = false;
                  return;
               case 1:
                  // Byte 2 gives the chapter the header applies to, and -1 means any chapter. On a
                  // mismatch the search restarts just after this header.
                  if (commands[i][2] != GameScreen.chapter && commands[i][2] != -1) {
                     current = i;
                     continue restart;
                  }

                  if (commands[i].length > 3) {
                     TileMap.setScroll(MathUtils.combineBytes(commands[i][3], commands[i][4]) - 180, MathUtils.combineBytes(commands[i][5], commands[i][6]) - 240);
                  }

                  GameScreen.enterScene((byte) 9);
                  current = i;
                  advance();
                  return;
               default:
                  break;
               }
            }
         }

         // No header found after current: the cursor is cleared and nothing runs.
         current = -1;
         return;
      }
   }

   /**
    * Finds the first opcode-14 row with byte 1 equal to eventId and runs the script from the row
    * after it. It marks an event in progress, switches to screen 9 and sets the controlled
    * sprite's direction to -1.
    */
   public static void activateEvent(byte eventId) {
      int index = 0;

      while (index < commandCount) {
         if (commands[index][0] != 14 || commands[index][1] != eventId) {
            ++index;
            continue;
         }

         // eventMode 1 makes checkTrigger ignore triggers until the event ends.
         eventMode = 1;
         GameScreen.setScreen(9);
         if (GameScreen.usingSidekick) {
            ResourceLoader.sidekickSprite.direction = -1;
         } else {
            ResourceLoader.objects[GameState.teamSlots[0]].direction = -1;
         }

         current = index;
         advance();
         break;
      }
   }

   /**
    * Acts on every object whose actor id equals byte 2, not just the first. A row longer than 3
    * bytes places and shows the object at x from bytes 3-4, y from bytes 5-6, with animation byte
    * 7; a 3-byte row hides it.
    */
   private static void applyActorSetup(int index) {
      for (int i = 0; i < ResourceLoader.objectCount; ++i) {
         if (ResourceLoader.objects[i].getActorId() == commands[index][2]) {
            if (commands[index].length > 3) {
               ResourceLoader.objects[i].setActive(true);
               ResourceLoader.objects[i].place(MathUtils.combineBytes(commands[index][3], commands[index][4]), MathUtils.combineBytes(commands[index][5], commands[index][6]), commands[index][7]);
            } else {
               ResourceLoader.objects[i].setActive(false);
            }
         }
      }

   }

   /**
    * Pre-increments, so an entry point that set current to a header row starts at the row after
    * it. Each tick method calls this once its wait ends, and the next execute call resumes from
    * there.
    */
   public static void advance() {
      ++current;
      running = true;
   }

   /**
    * Moves past two rows, so the row right after the current one is skipped.
    */
   public static void skipNext() {
      current += 2;
      running = true;
   }

   /**
    * Leaves current where it is; execute goes on only after advance or skipNext.
    */
   public static void stopScript() {
      running = false;
   }

   /**
    * Runs the first opcode-3 row whose byte 1 equals the current trigger and whose byte 2 is the
    * chapter or -1. Nothing happens while eventMode is 1.
    */
   public static void checkTrigger() {
      if (eventMode != 1) {
         for (int i = 0; i < commandCount; ++i) {
            if (commands[i][0] == 3 && commands[i][1] == GameScreen.currentTrigger && (commands[i][2] == GameScreen.chapter || commands[i][2] == -1)) {
               // Trigger 74 with completion 4 set sets current one row further, so advance starts
               // two rows after the header and the row right after it is skipped.
               if (commands[i][1] == 74) {
                  if (GameScreen.checkCompleted(4)) {
                     ++i;
                     current = i;
                  } else {
                     current = i;
                  }
               } else {
                  current = i;
               }

               advance();
               return;
            }
         }
      }
   }

   /**
    * Unlocks a number of members that grows with progress. Example: stage 16 unlocks
    * members 0..2. Members are only ever set, never cleared.
    */
   public static void unlockMembers() {
      int count;
      if (GameScreen.stage <= 7) {
         count = 1;
      } else if (GameScreen.stage <= 8) {
         count = 2;
      } else if (GameScreen.stage <= 16) {
         count = 3;
      } else if (GameScreen.stage <= 23) {
         count = 4;
      } else {
         count = 5;
      }

      // Writes 1 into slots 0..count-1 and leaves higher slots as they are; stage 7 or below gives
      // only slot 0, and a stage above 23 gives slots 0..4.
      for (int i = 0; i < count; ++i) {
         UiRenderer.slotVisible[i] = 1;
      }

   }

   /**
    * Expects spriteArray to hold at least 6 slots, as triggerEvent allocates.
    */
   public static void clearStage() {
      ResourceLoader.spareImage = null;

      for (int i = 0; i < 6; ++i) {
         ResourceLoader.spriteArray[i] = null;
      }

      UiRenderer.selectionMap = null;
      // triggerEvent adds to memberCount, so it has to go back to 0 before the next selection.
      memberCount = 0;
   }

   /**
    * Works like activateEvent, but the header is the first row with opcode 54 and byte 1 equal to
    * 2.
    */
   public static void activateSpecialEvent() {
      int index = 0;

      while (index < commandCount) {
         if (commands[index][0] != 54 || commands[index][1] != 2) {
            ++index;
            continue;
         }

         eventMode = 1;
         GameScreen.setScreen(9);
         if (GameScreen.usingSidekick) {
            ResourceLoader.sidekickSprite.direction = -1;
         } else {
            ResourceLoader.objects[GameState.teamSlots[0]].direction = -1;
         }

         current = index;
         advance();
         break;
      }
   }

   /**
    * Every opcode-53 row reloads bundle 201, so the last such row decides the animation (byte 1)
    * and the sprite.
    */
   public static void placeCornerSprite() {
      for (int i = 0; i < commandCount; ++i) {
         if (commands[i][0] == 53) {
            cornerSprite = ResourceLoader.loadBundle(201);
            // Places the sprite at scroll x+350 and scroll y+10.
            cornerSprite.place(TileMap.getScrollX() + 360 - 10, TileMap.getScrollY() + 10, commands[i][1]);
            cornerSprite.setActive(true);
            cornerSpriteShown = true;
         }
      }

   }

   // Runs script commands until one of them waits for input or an animation.
   public static void execute() {
      // Each pass sleeps 10 ms, sets the controlled sprite's direction to -1 and runs one command.
      // A case that breaks falls through to the advance at the end of the loop. A case that
      // continues has either already advanced or has cleared running to wait. A return leaves with
      // the state the case set.
      while (running) {
         GameScreen.sleepMs(10);
         if (GameScreen.usingSidekick) {
            ResourceLoader.sidekickSprite.direction = -1;
         } else {
            ResourceLoader.objects[GameState.teamSlots[0]].direction = -1;
         }

         // Opcodes 3, 14, 22, 23, 33, 34, 37, 42, 46-48, 53 and 55 are not handled here and go to
         // the default branch.
         switch (commands[current][0]) {
         case 0:
            // Header row. Mode 0 ends the event: it applies the move, saves history, shows screen
            // 10 and stops. Mode 1 starts an event. Mode 2 starts a scripted battle.
            switch (eventMode = commands[current][1]) {
            case 0:
               GameState.applyMove(false);
               GameState.saveHistory();
               GameScreen.setScreen(10);
               running = false;
               return;
            case 1:
               // A mode-1 header for another chapter hands over to seekEvent, which finds the next
               // header that fits.
               if (commands[current][2] != GameScreen.chapter && commands[current][2] != -1) {
                  seekEvent(false);
                  return;
               }

               // An optional x (bytes 3-4) and y (bytes 5-6) set the scroll before the event
               // starts.
               if (commands[current].length > 3) {
                  TileMap.setScroll(MathUtils.combineBytes(commands[current][3], commands[current][4]) - 180, MathUtils.combineBytes(commands[current][5], commands[current][6]) - 240);
               }

               GameScreen.setScreen(9);
               advance();
               return;
            // Byte 2 is the boss count and bytes 3-5 the unit indices; state 7 then takes over.
            case 2:
               GameScreen.scriptedBattle = true;
               BattleScreen.bossCount = commands[current][2];
               BattleScreen.unitIndex[0] = commands[current][3];
               BattleScreen.unitIndex[1] = commands[current][4];
               BattleScreen.unitIndex[2] = commands[current][5];
               GameScreen.changeState((byte) 7);
               advance();
               return;
            default:
               continue;
            }
         // Camera move. A 3-byte row aims at the first actor with id byte 1, or at (0,0) if none
         // matches, with step byte 2. A longer row gives x in bytes 1-2, y in bytes 3-4 and step
         // byte 5.
         case 1: {
            int x;
            int y;
            byte step;
            if (commands[current].length == 3) {
               byte index = 0;
               short foundY;
               short foundX;
               while (true) {
                  if (index >= ResourceLoader.objectCount) {
                     foundY = 0;
                     foundX = 0;
                     break;
                  }

                  if (ResourceLoader.objects[index].getActorId() == commands[current][1]) {
                     foundX = ResourceLoader.objects[index].x;
                     foundY = ResourceLoader.objects[index].y;
                     break;
                  }

                  ++index;
               }

               step = commands[current][2];
               x = foundX;
               y = foundY;
            } else {
               x = MathUtils.combineBytes(commands[current][1], commands[current][2]);
               y = MathUtils.combineBytes(commands[current][3], commands[current][4]);
               step = commands[current][5];
            }

            // A step of 0 or less jumps the scroll and breaks to advance. Otherwise the glide
            // waits in tickCamera, which advances on arrival.
            if (step <= 0) {
               TileMap.setScroll(x - 180, y - 240);
               break;
            }

            startCameraMove(x, y, step, true);
            running = false;
            continue;
         }
         case 2:
            // Text index comes from bytes 2-3; byte 1 is passed to the message call and is checked
            // against 72, 73 and 74.
            message = texts[MathUtils.combineBytes(commands[current][2], commands[current][3])];
            // The talked flags are set only while eventMode is 0. Flag 74 is set only while
            // completion 4 is not yet set.
            if (eventMode == 0) {
               if (commands[current][1] == 72) {
                  GameScreen.talkedTo72 = true;
               }

               if (commands[current][1] == 73) {
                  GameScreen.talkedTo73 = true;
               }

               if (commands[current][1] == 74 && !GameScreen.checkCompleted(4)) {
                  GameScreen.talkedTo74 = true;
               }
            }

            if (GameScreen.scriptedBattle) {
               GameScreen.showBattleMessage(message, commands[current][1]);
            } else {
               GameScreen.showMessage(message, commands[current][1]);
            }

            // Holds the script until the popup is dismissed.
            GameScreen.scriptWaitsOnPopup = true;
            running = false;
            continue;
         case 4:
            // Ends the event like a mode-0 header, but without applyMove, and with no popup wait.
            if (eventMode != 0) {
               eventMode = 0;
            }

            GameState.saveHistory();
            GameScreen.setScreen(10);
            GameScreen.scriptWaitsOnPopup = false;
            running = false;
            continue;
         case 5:
            GameScreen.scriptWaitsOnPopup = true;
            // Byte 1 picks the reward: 0 is an item, 1 is money from bytes 2-3, any other value is
            // experience from bytes 2-3.
            if (commands[current][1] == 0) {
               // The item key is byte2*100+byte3, e.g. 3 and 7 give 307. The count may not pass
               // 99: holding 97 and adding 3 gives 100, so a notice is shown and the item is not
               // added.
               if (GameState.getItemCount(commands[current][2] * 100 + commands[current][3]) + commands[current][4] > 99) {
                  UiRenderer.showMessage("该物品已到上限", 16711680);
                  running = false;
                  return;
               }

               GameScreen.addItem(commands[current][2], commands[current][3], commands[current][4]);
            } else if (commands[current][1] == 1) {
               GameScreen.addMoney(MathUtils.combineBytes(commands[current][2], commands[current][3]));
            } else {
               GameScreen.addExperience(MathUtils.combineBytes(commands[current][2], commands[current][3]));
            }

            running = false;
            continue;
         case 6:
            // Pauses for byte 1 plus one ticks; tickWait counts it down.
            waitTicks = commands[current][1];
            waiting = true;
            running = false;
            continue;
         case 7:
            // A value at or above chapterCount sets chapter directly and goes on. A lower value
            // starts that quest and waits on its popup.
            if (commands[current][1] >= chapterCount) {
               GameScreen.chapter = commands[current][1];
               advance();
               return;
            }

            GameScreen.beginQuest(commands[current][1]);
            GameScreen.scriptWaitsOnPopup = true;
            running = false;
            continue;
         case 8:
            // Same row layout and chapter threshold as in triggerEvent. Below the threshold the
            // next row runs.
            if (commands[current][3] <= GameScreen.chapter) {
               // Progress 9 also clears storyFlagsLow and storyFlagsHigh.
               if ((GameScreen.stage = commands[current][2]) == 9) {
                  GameScreen.storyFlagsLow = 0L;
                  GameScreen.storyFlagsHigh = 0L;
               }

               GameState.spawnX = MathUtils.combineBytes(commands[current][4], commands[current][5]);
               GameState.spawnY = MathUtils.combineBytes(commands[current][6], commands[current][7]);
               GameState.spawnFacing = commands[current][8];
               GameScreen.changeState((byte) 7);
               running = false;
               return;
            }

            advance();
            continue;
         // Plays animation byte 2 on the first actor with id byte 1 (a negative byte keeps its
         // animation) and waits in tickActorAnim.
         case 9:
            for (int i = 0; i < ResourceLoader.objectCount; ++i) {
               if (ResourceLoader.objects[i].getActorId() == commands[current][1]) {
                  // A negative byte leaves the current animation.
                  if (commands[current][2] >= 0) {
                     ResourceLoader.objects[i].setAnim(commands[current][2]);
                  }

                  ResourceLoader.objects[i].setActive(true);
                  targetActor = i;
                  actorAnimPending = true;
                  running = false;
                  return;
               }
            }
            continue;
         case 10:
            for (int i = 0; i < ResourceLoader.objectCount; ++i) {
               if (ResourceLoader.objects[i].getActorId() == commands[current][1]) {
                  // Byte 1 is the actor id, bytes 2-3 the x target, bytes 4-5 the y target, byte 6
                  // the animation, byte 7 the step and byte 8 the camera mode (0 follows the
                  // actor).
                  int destX = MathUtils.combineBytes(commands[current][2], commands[current][3]);
                  int destY = MathUtils.combineBytes(commands[current][4], commands[current][5]);
                  if (commands[current][6] >= 0) {
                     ResourceLoader.objects[i].setAnim(commands[current][6]);
                  }

                  int step = commands[current][7];
                  // A step of 0 or less moves the actor straight to the target, re-sorts depth and
                  // goes on without waiting.
                  if (step <= 0) {
                     ResourceLoader.objects[i].x = (short) destX;
                     ResourceLoader.objects[i].y = (short) destY;
                     if (commands[current][8] == 0) {
                        TileMap.setScroll(destX - 180, destY - 240);
                     }

                     ResourceLoader.objects[i].setActive(true);
                     ResourceLoader.objectIndex = MathUtils.sortByDepth(ResourceLoader.objectIndex);
                     advance();
                     return;
                  }

                  // A target of 0 on an axis gives step 0 there, and tickMoveTarget treats that
                  // axis as done. Example: actor at (100, 50), target (40, 0), step 3 gives stepX
                  // -3 and stepY 0.
                  int stepX = destX != 0 ? ResourceLoader.objects[i].x - destX > 0 ? -step : step : 0;
                  if (destY != 0) {
                     if (ResourceLoader.objects[i].y - destY > 0) {
                        step = -step;
                     }
                  } else {
                     step = 0;
                  }

                  // Only the first matching actor moves; tickMoveTarget advances when it arrives.
                  byte cameraMode = commands[current][8];
                  targetActor = i;
                  targetStepX = stepX;
                  targetStepY = step;
                  targetX = destX;
                  targetY = destY;
                  targetCameraMode = cameraMode;
                  targetMoving = true;
                  running = false;
                  break;
               }
            }
            continue;
         case 11:
            // Jump: current takes the two-byte index and the advance at the end of the loop adds
            // one. A jump to 20 therefore runs row 21 next.
            current = MathUtils.combineBytes(commands[current][1], commands[current][2]);
            break;
         case 12:
         case 16: {
            // Party walk: x in bytes 1-2, y in bytes 3-4, step byte 5, facing byte 6, camera mode
            // byte 7. Opcode 16 uses formation offsets; opcode 12 sends everyone to the exact
            // point.
            int x = MathUtils.combineBytes(commands[current][1], commands[current][2]);
            int y = MathUtils.combineBytes(commands[current][3], commands[current][4]);
            byte step = commands[current][5];
            byte facing = commands[current][6];
            byte cameraMode = commands[current][7];
            boolean inFormation = commands[current][0] == 16;
            targetX = x;
            targetY = y;
            partyFacing = facing;
            // With the sidekick, only the sidekick sprite moves, and offsets do not apply.
            if (GameScreen.usingSidekick) {
               formationOffsets = NO_OFFSETS;
               if (step == 0) {
                  ResourceLoader.sidekickSprite.x = (short) targetX;
                  ResourceLoader.sidekickSprite.y = (short) targetY;
                  ResourceLoader.sidekickSprite.setActive(true);
                  if (partyFacing >= 0) {
                     GameState.placeLeader(partyFacing, true);
                  } else {
                     GameState.placeLeader((byte) 1, true);
                  }

                  if (cameraMode == 0) {
                     TileMap.setScroll(x - 180, y - 240);
                  }
               } else {
                  if (cameraMode == 0) {
                     startCameraMove(x, y, step, false);
                  }

                  partyArrived[0] = false;
                  int dx = x - ResourceLoader.sidekickSprite.x;
                  int dy = y - ResourceLoader.sidekickSprite.y;
                  // Same axis rule as for the party, but facing goes through placeLeader with
                  // directions 0 to 3.
                  if (Math.abs(dx) < Math.abs(dy)) {
                     if (x < ResourceLoader.sidekickSprite.x) {
                        partyStepX[0] = -step;
                     } else {
                        partyStepX[0] = step;
                     }

                     if (y < ResourceLoader.sidekickSprite.y) {
                        GameState.placeLeader((byte) 0, true);
                        partyStepY[0] = -step;
                     } else {
                        GameState.placeLeader((byte) 1, true);
                        partyStepY[0] = step;
                     }
                  } else {
                     if (y < ResourceLoader.sidekickSprite.y) {
                        partyStepY[0] = -step;
                     } else {
                        partyStepY[0] = step;
                     }

                     if (x < ResourceLoader.sidekickSprite.x) {
                        GameState.placeLeader((byte) 2, true);
                        partyStepX[0] = -step;
                     } else {
                        GameState.placeLeader((byte) 3, true);
                        partyStepX[0] = step;
                     }
                  }

                  partyMoving = true;
               }
            } else {
               if (inFormation) {
                  formationOffsets = FOLLOW_OFFSETS;
               } else {
                  formationOffsets = NO_OFFSETS;
               }

               // A step of 0 places each member at once and sets its facing; a negative facing
               // uses DEFAULT_FACING for its slot.
               if (step == 0) {
                  for (int i = 0; i <= GameState.teamCount; ++i) {
                     ResourceLoader.objects[GameState.teamSlots[i]].x = (short) (targetX + formationOffsets[GameState.teamSlots[i]][0]);
                     ResourceLoader.objects[GameState.teamSlots[i]].y = (short) (targetY + formationOffsets[GameState.teamSlots[i]][1]);
                     ResourceLoader.objects[GameState.teamSlots[i]].setActive(true);
                     if (partyFacing >= 0) {
                        ResourceLoader.objects[GameState.teamSlots[i]].setAnim(partyFacing);
                     } else {
                        ResourceLoader.objects[GameState.teamSlots[i]].setAnim(DEFAULT_FACING[GameState.teamSlots[i]]);
                     }
                  }

                  if (cameraMode == 0) {
                     TileMap.setScroll(x - 180, y - 240);
                  }
               } else {
                  if (cameraMode == 0) {
                     startCameraMove(x, y, step, false);
                  }

                  // Each member's axis depends on its own distance to its formation spot. The
                  // larger axis picks the walk animation: 4 or 5 for smaller or larger y, 6 or 7
                  // for smaller or larger x. Example: member at (100,100) with target (110,160)
                  // and offset (0,-14) gives dx 10 and dy 46, so it walks on the y axis toward
                  // larger y with animation 5.
                  for (int i = 0; i <= GameState.teamCount; ++i) {
                     partyArrived[i] = false;
                     int dx = formationOffsets[GameState.teamSlots[i]][0] + x - ResourceLoader.objects[GameState.teamSlots[i]].x;
                     int dy = formationOffsets[GameState.teamSlots[i]][1] + y - ResourceLoader.objects[GameState.teamSlots[i]].y;
                     // Both step signs are set in either branch, so the member moves on both axes
                     // at once and each axis snaps separately in tickParty.
                     if (Math.abs(dx) < Math.abs(dy)) {
                        if (formationOffsets[GameState.teamSlots[i]][0] + x < ResourceLoader.objects[GameState.teamSlots[i]].x) {
                           partyStepX[i] = -step;
                        } else {
                           partyStepX[i] = step;
                        }

                        if (formationOffsets[GameState.teamSlots[i]][1] + y < ResourceLoader.objects[GameState.teamSlots[i]].y) {
                           ResourceLoader.objects[GameState.teamSlots[i]].setAnim((byte) 4);
                           partyStepY[i] = -step;
                        } else {
                           ResourceLoader.objects[GameState.teamSlots[i]].setAnim((byte) 5);
                           partyStepY[i] = step;
                        }
                     } else {
                        if (formationOffsets[GameState.teamSlots[i]][1] + y < ResourceLoader.objects[GameState.teamSlots[i]].y) {
                           partyStepY[i] = -step;
                        } else {
                           partyStepY[i] = step;
                        }

                        if (formationOffsets[GameState.teamSlots[i]][0] + x < ResourceLoader.objects[GameState.teamSlots[i]].x) {
                           ResourceLoader.objects[GameState.teamSlots[i]].setAnim((byte) 6);
                           partyStepX[i] = -step;
                        } else {
                           ResourceLoader.objects[GameState.teamSlots[i]].setAnim((byte) 7);
                           partyStepX[i] = step;
                        }
                     }
                  }

                  partyMoving = true;
               }
            }

            // A nonzero step waits for tickParty, which advances on arrival. A zero step breaks to
            // the advance at the end of the loop.
            if (commands[current][5] != 0) {
               running = false;
               continue;
            }
            break;
         }
         case 13:
            // Shows a blocking balloon over the first actor with id byte 1, playing animation byte
            // 2, and waits until tickBalloon sees it finish.
            for (byte i = 0; i < ResourceLoader.objectCount; ++i) {
               if (ResourceLoader.objects[i].getActorId() == commands[current][1]) {
                  showBalloon(ResourceLoader.objects[i], commands[current][2], true);
                  running = false;
                  return;
               }
            }
            continue;
         case 15:
            for (int i = 0; i < ResourceLoader.objectCount; ++i) {
               if (ResourceLoader.objects[i].getActorId() == commands[current][1]) {
                  ResourceLoader.objects[i].setActive(false);
                  advance();
                  return;
               }
            }
            continue;
         case 17:
            // Member ids are coded as -(byte+1), e.g. byte 0 gives -1 and byte 2 gives -3. Opcodes
            // 18, 19, 49, 50, 56 and 57 use the same coding.
            GameState.addToTeam((byte) -(commands[current][1] + 1));
            break;
         case 18:
            // A byte 2 of 0 passes true as the second argument.
            GameState.removeFromTeam((byte) -(commands[current][1] + 1), commands[current][2] == 0);
            break;
         case 19:
            // The amount is byte 2 times 100, e.g. 5 gives 500. The script then waits on the
            // popup.
            GameScreen.rewardMember((byte) -(commands[current][1] + 1), commands[current][2] * 100);
            GameScreen.scriptWaitsOnPopup = true;
            running = false;
            continue;
         case 20:
            // Byte 1 of 1 changes state to 15 and ends the event. Byte 1 of 2 shows caption byte 2
            // for duration byte 3 on screen 19. Any other value is stored as the transition mode,
            // and the script goes on.
            if (commands[current][1] == 1) {
               GameScreen.changeState((byte) 15);
               eventMode = 0;
               running = false;
               return;
            }

            if (commands[current][1] == 2) {
               GameScreen.captionIndex = commands[current][2];
               GameScreen.captionDuration = commands[current][3];
               GameScreen.setScreen(19);
               eventMode = 0;
               running = false;
               return;
            }

            GameScreen.transitionMode = commands[current][1];
            break;
         case 21:
            // Shows a marker over the first actor with id byte 1, playing animation byte 2, and
            // goes on without waiting.
            for (byte i = 0; i < ResourceLoader.objectCount; ++i) {
               if (ResourceLoader.objects[i].getActorId() == commands[current][1]) {
                  showMarker(ResourceLoader.objects[i], commands[current][2]);
                  advance();
                  return;
               }
            }
            continue;
         case 24:
            // Byte 2 of 0 sets progress bit byte 1; any other value clears it.
            if (commands[current][2] == 0) {
               GameScreen.setProgressBit(commands[current][1]);
            } else {
               GameScreen.clearProgressBit(commands[current][1]);
            }

            advance();
            continue;
         case 25:
            // Mounts only when not already mounted; the matching dismount case checks the other
            // way.
            if (!GameScreen.usingSidekick) {
               GameState.mountSidekick();
            }

            advance();
            continue;
         case 26:
            if (GameScreen.usingSidekick) {
               GameState.dismountSidekick();
            }

            advance();
            continue;
         // Setup rows (27) are applied by applyActorSetups when the script loads, so here they and
         // opcode 100 only move on.
         case 27:
         case 100:
            break;
         case 28:
            // Byte 2 of 0 marks completion byte 1; any other value clears it.
            if (commands[current][2] == 0) {
               GameScreen.markCompleted(commands[current][1]);
            } else {
               GameScreen.clearCompleted(commands[current][1]);
            }

            advance();
            continue;
         case 29: {
            // Offers byte 1 options taken from consecutive texts starting at the two-byte index.
            // Example: 3 options from 40 shows texts 40, 41 and 42. An opcode-31 row then branches
            // on the choice.
            String[] options = new String[commands[current][1]];

            for (int i = 0; i < commands[current][1]; ++i) {
               options[i] = texts[MathUtils.combineBytes(commands[current][2], commands[current][3]) + i];
            }

            GameScreen.setList(options);
            running = false;
            continue;
         }
         case 30:
            // If flag byte 1 is not clear, byte 2 rows are skipped. Example: at row 10 with byte 2
            // = 3, row 14 runs next; with the flag clear, row 11 runs.
            if (!GameScreen.isFlagClear(commands[current][1])) {
               current += commands[current][2];
            }

            advance();
            continue;
         case 31:
            // The chosen position selects an offset from byte selection+1. Example: at row 20 with
            // selection 1 and byte 2 = 4, current becomes 24 and row 25 runs.
            current += commands[current][GameScreen.listSelection + 1];
            break;
         case 32:
            // Ends the event and opens menu screen 3.
            eventMode = 0;
            GameScreen.setScreen(10);
            MenuScreen.enterScreen(3);
            running = false;
            continue;
         case 35: {
            byte amount = commands[current][1];
            byte count = commands[current][2];
            // Shake amount is byte 1 and count byte 2; the current x scroll is the base that
            // tickShake returns to.
            shaking = true;
            shakeAmount = amount;
            shakeTicks = count << 1;
            cameraTargetX = TileMap.getScrollX();
            running = false;
            continue;
         }
         case 36:
            // Byte 2 of 0 sets flag byte 1; any other value clears it.
            if (commands[current][2] == 0) {
               GameScreen.setFlagBit(commands[current][1]);
            } else {
               GameScreen.clearFlag(commands[current][1]);
            }

            advance();
            continue;
         case 38:
            running = false;
            // Stops the script and changes state to 13.
            GameScreen.changeState((byte) 13);
            continue;
         case 39:
            // Stops with no wait flag, so the script stays here until advance or skipNext is
            // called.
            running = false;
            continue;
         case 40:
            // Fades with bytes 1-3 as the arguments, then goes on.
            Effects.fadeTo(commands[current][1], commands[current][2], commands[current][3]);
            break;
         case 41: {
            byte red = commands[current][1];
            byte green = commands[current][2];
            byte blue = commands[current][3];
            Effects.colorR = red;
            Effects.colorG = green;
            Effects.colorB = blue;
            break;
         }
         case 43:
            // A short row turns the overlay off and clears the highlights. Otherwise byte 1 of 1
            // turns the overlay on, and byte 2 gives the number of actor ids that follow from byte
            // 3.
            if (commands[current].length <= 2) {
               UiRenderer.overlayActive = false;
               highlightedActors = null;
               advance();
               return;
            }

            // Other byte 1 values leave the overlay as it was.
            if (commands[current][1] == 1) {
               UiRenderer.overlayActive = true;
            }

            if (commands[current][2] == 0) {
               advance();
               return;
            }

            // Entries whose id matches no object stay 0. When several objects share an id, the
            // last match is kept.
            highlightedActors = new int[commands[current][2]];

            for (int i = 0; i < ResourceLoader.objectCount; ++i) {
               for (int j = 0; j < commands[current][2]; ++j) {
                  if (ResourceLoader.objects[i].getActorId() == commands[current][j + 3]) {
                     highlightedActors[j] = i;
                  }
               }
            }
            break;
         case 44:
            if (commands[current][2] == 1) {
               byte amount = commands[current][1];
               // Tremor runs in the background: this command advances at once, and only turning
               // tremorOn off (byte 2 not 1) lets tickTremor restore the scroll.
               tremorActive = true;
               tremorAmount = amount;
               tremorTick = 0;
               cameraTargetX = TileMap.getScrollX();
               tremorOn = true;
            } else {
               tremorOn = false;
            }

            advance();
            continue;
         case 45:
            // Byte 1 of 1 builds the overlay from overlaySource with filter byte 2 (0, 1 or 2);
            // other filter values keep the previous overlayImage. Any other byte 1 removes the
            // overlay.
            if (commands[current][1] == 1) {
               switch (commands[current][2]) {
               case 0:
                  GameScreen.overlayImage = ResourceLoader.toGrayscale(GameScreen.overlaySource);
                  break;
               case 1:
                  GameScreen.overlayImage = ResourceLoader.weightChannels(GameScreen.overlaySource);
                  break;
               case 2:
                  GameScreen.overlayImage = ResourceLoader.invertImage(GameScreen.overlaySource);
                  break;
               default:
                  break;
               }

               GameScreen.overlayVisible = true;
            } else {
               GameScreen.overlayImage = null;
               GameScreen.overlayVisible = false;
            }

            advance();
            continue;
         case 49:
            // Adds byte 2 levels to the coded member.
            GameState.addLevels((byte) -(commands[current][1] + 1), commands[current][2]);
            break;
         case 50:
            GameState.selectHero((byte) -(commands[current][1] + 1));
            break;
         case 51: {
            // Moves several actors, each one axis at a time, and waits in tickMovingActors. Byte 1
            // is the count and byte 2 the stride between entries.
            movingActors = new int[commands[current][1]];
            moveTargetX = new int[commands[current][1]];
            moveTargetY = new int[commands[current][1]];
            int[] speeds = new int[commands[current][1]];
            moveStepX = new int[commands[current][1]];
            moveStepY = new int[commands[current][1]];
            moveDone = new boolean[commands[current][1]];
            movingOnX = new boolean[commands[current][1]];
            movingOnY = new boolean[commands[current][1]];
            moveCameraModes = new byte[commands[current][1]];
            xPhaseAnims = new byte[commands[current][1]];
            yPhaseAnims = new byte[commands[current][1]];
            // Each entry starts at i*stride+3: id, x (2 bytes), y (2 bytes), x-axis animation,
            // y-axis animation, speed, camera mode, first-axis flag. Example: stride 10 puts entry
            // 1's id at byte 13 and its flag at byte 22.
            byte stride = commands[current][2];

            for (int i = 0; i < commands[current][1]; ++i) {
               for (int j = 0; j < ResourceLoader.objectCount; ++j) {
                  if (ResourceLoader.objects[j].getActorId() == commands[current][i * stride + 3]) {
                     moveTargetX[i] = MathUtils.combineBytes(commands[current][i * stride + 4], commands[current][i * stride + 5]);
                     moveTargetY[i] = MathUtils.combineBytes(commands[current][i * stride + 6], commands[current][i * stride + 7]);
                     // A flag of 1 means x first, any other value y first. The first axis's
                     // animation is set only when the actor is not already at its target on that
                     // axis, and the other animation is kept for the turn.
                     if (commands[current][i * stride + 12] == 1) {
                        movingOnX[i] = true;
                        movingOnY[i] = false;
                        if (commands[current][i * stride + 8] >= 0 && ResourceLoader.objects[j].x != moveTargetX[i]) {
                           ResourceLoader.objects[j].setAnim(commands[current][i * stride + 8]);
                        }

                        yPhaseAnims[i] = commands[current][i * stride + 9];
                     } else {
                        movingOnY[i] = true;
                        movingOnX[i] = false;
                        if (commands[current][i * stride + 9] >= 0 && ResourceLoader.objects[j].y != moveTargetY[i]) {
                           ResourceLoader.objects[j].setAnim(commands[current][i * stride + 9]);
                        }

                        xPhaseAnims[i] = commands[current][i * stride + 8];
                     }

                     // One speed serves both axes, and each sign points from the actor toward its
                     // target.
                     speeds[i] = commands[current][i * stride + 10];
                     moveStepX[i] = speeds[i];
                     if (ResourceLoader.objects[j].x - moveTargetX[i] > 0) {
                        moveStepX[i] = -speeds[i];
                     }

                     moveStepY[i] = speeds[i];
                     if (ResourceLoader.objects[j].y - moveTargetY[i] > 0) {
                        moveStepY[i] = -speeds[i];
                     }

                     movingActors[i] = j;
                     moveCameraModes[i] = commands[current][i * stride + 11];
                     moveDone[i] = false;
                  }
               }
            }

            actorsMoving = true;
            running = false;
            continue;
         }
         case 52:
            for (int i = 0; i < ResourceLoader.objectCount; ++i) {
               if (ResourceLoader.objects[i].getActorId() == commands[current][1]) {
                  if (commands[current][2] >= 0) {
                     ResourceLoader.objects[i].setAnim(commands[current][2]);
                  }

                  ResourceLoader.objects[i].setActive(true);
                  // Animation 1 schedules the actor to be hidden once it finishes
                  // (tickActorHide), but the script advances without waiting.
                  if (commands[current][2] == 1) {
                     targetActor = i;
                     actorHidePending = true;
                  }

                  advance();
                  return;
               }
            }
            continue;
         case 54:
            // Byte 1 of 1 starts a countdown from byte 2. Any other value stops it, resets
            // frameCount and still stores byte 2.
            if (commands[current][1] == 1) {
               UiRenderer.countdownActive = true;
               UiRenderer.countdown = commands[current][2];
            } else {
               UiRenderer.countdownActive = false;
               UiRenderer.frameCount = 0;
               UiRenderer.countdown = commands[current][2];
            }

            advance();
            continue;
         case 56:
            GameState.equipSkill((byte) -(commands[current][1] + 1));
            break;
         case 57:
            GameState.unequipSkill((byte) -(commands[current][1] + 1));
            break;
         case 58: {
            // Group animation: entries start at i*stride+3, with id first and animation second.
            // Each matched actor plays its animation (a negative byte keeps its animation), and
            // tickGroupAnims waits for all of them.
            groupActors = new byte[commands[current][1]];
            groupAnims = new byte[commands[current][1]];
            groupDone = new boolean[commands[current][1]];
            // groupAnims is allocated here but not filled; the animation is set on the actor
            // directly.
            byte stride = commands[current][2];

            for (int i = 0; i < commands[current][1]; ++i) {
               for (int j = 0; j < ResourceLoader.objectCount; ++j) {
                  if (ResourceLoader.objects[j].getActorId() == commands[current][i * stride + 3]) {
                     groupActors[i] = (byte) j;
                     if (commands[current][i * stride + 4] >= 0) {
                        ResourceLoader.objects[j].setAnim(commands[current][i * stride + 4]);
                     }

                     ResourceLoader.objects[j].setActive(true);
                  }

                  groupDone[i] = false;
               }
            }

            // Waits in tickGroupAnims until every entry's actor has finished.
            groupAnimPending = true;
            running = false;
            continue;
         }
         case 59:
            // Same entry layout as opcode 58, but the animations are stored and played on balloon
            // copies above the actors rather than on the actors.
            groupActors = new byte[commands[current][1]];
            groupAnims = new byte[commands[current][1]];
            groupDone = new boolean[commands[current][1]];

            for (int i = 0; i < commands[current][1]; ++i) {
               for (byte j = 0; j < ResourceLoader.objectCount; ++j) {
                  if (ResourceLoader.objects[j].getActorId() == commands[current][commands[current][2] * i + 3]) {
                     groupActors[i] = j;
                     groupAnims[i] = commands[current][commands[current][2] * i + 4];
                  }
               }

               groupDone[i] = false;
            }

            // Each effect is a copy of the balloon, placed at the same (-10, -45) offset as
            // showBalloon. tickEffects advances once every copy has finished.
            effectSprites = new Actor[groupActors.length];

            for (int i = 0; i < groupActors.length; ++i) {
               effectSprites[i] = Actor.copyOf(ResourceLoader.balloonSprite);
               effectSprites[i].place(ResourceLoader.objects[groupActors[i]].x - 10, ResourceLoader.objects[groupActors[i]].y - 45, groupAnims[i]);
               effectSprites[i].setActive(true);
            }

            effectsShown = true;
            running = false;
            continue;
         // Makes byte 2 active copies of the first actor with id byte 1, then waits for that
         // actor's animation to end.
         case 60:
            for (int i = 0; i < ResourceLoader.objectCount; ++i) {
               if (ResourceLoader.objects[i].getActorId() == commands[current][1]) {
                  cloneSprites = new Actor[commands[current][2]];

                  for (int j = 0; j < commands[current][2]; ++j) {
                     cloneSprites[j] = Actor.copyOf(ResourceLoader.objects[i]);
                     cloneSprites[j].setActive(true);
                  }

                  targetActor = i;
                  actorAnimPending = true;
                  running = false;
                  return;
               }
            }
            continue;
         case 61: {
            // Byte 1 is the source actor id and each later byte a follower id. Followers take the
            // source's position and animation and are shown.
            byte anim = 0;
            short sourceY = 0;
            short sourceX = 0;

            for (int i = 0; i < ResourceLoader.objectCount; ++i) {
               for (int j = 0; j < commands[current].length - 1; ++j) {
                  if (j == 0) {
                     if (ResourceLoader.objects[i].getActorId() == commands[current][j + 1]) {
                        sourceX = ResourceLoader.objects[i].x;
                        sourceY = ResourceLoader.objects[i].y;
                        anim = ResourceLoader.objects[i].animId;
                     }
                  } else if (ResourceLoader.objects[i].getActorId() == commands[current][j + 1]) {
                     ResourceLoader.objects[i].x = sourceX;
                     ResourceLoader.objects[i].y = sourceY;
                     ResourceLoader.objects[i].setAnim(anim);
                     ResourceLoader.objects[i].setActive(true);
                  }
               }
            }

            // Positions changed, so draw order is rebuilt before going on.
            ResourceLoader.objectIndex = MathUtils.sortByDepth(ResourceLoader.objectIndex);
            break;
         }
         case 62: {
            // Restarts cornerSprite on animation byte 1 from frame 0 in play mode 1.
            // tickCornerAnim hides it and advances when it finishes.
            Actor effect = cornerSprite;
            byte anim = commands[current][1];
            effect.playMode = 1;
            effect.frameIndex = 0;
            effect.animId = anim;
            effectAnimPending = true;
            running = false;
            continue;
         }
         case 63:
            // Passes byte 1 to swapLeader and goes on.
            GameState.swapLeader(commands[current][1]);
            break;
         case 64:
            // Clears and reloads the scene, then goes on.
            GameScreen.clearScene();
            GameScreen.reloadScene();
            break;
         case 65:
            // Hides the HUD, marks a return to the map with transition mode -100, changes to state
            // 7 and goes on.
            GameScreen.hudVisible = false;
            GameScreen.returningToMap = true;
            GameScreen.transitionMode = -100;
            GameScreen.changeState((byte) 7);
            break;
         case 98:
            // Only moves on to the next row.
            advance();
            continue;
         case 99:
            // While the unlock check fails, running stays false and the script stays on this row.
            if (!GameScreen.requireUnlock(commands[current][1])) {
               running = false;
               continue;
            }

            // Unlock passed (purchase kept): current += 2 skips the command right after this one.
            // Unlock failed: the script stops on this command until the offer closes.
            skipNext();
            continue;
         default:
            continue;
         }

         // Shared advance for every case that breaks out of the switch.
         advance();
      }

   }

   /**
    * Drops the loaded script. The string tables from loadStageScript stay loaded.
    */
   public static void unload() {
      current = -1;
      textCount = 0;
      texts = null;
      commandCount = 0;
      commands = null;
   }

   /**
    * Reads "/s/n.hy" only while nameStrings is null. Then it loads "/s/e<stage>.hy" (stage 16
    * gives "/s/e16.hy") and applies its setup rows, which must come after loading.
    */
   public static void loadStageScript() {
      if (nameStrings == null) {
         try {
            InputStream stream = MIDPHelper.h("/s/n.hy");
            DataInputStream data = new DataInputStream(stream);
            // Each of the three tables is an unsigned-byte count followed by that many UTF
            // strings.
            int nameTotal = data.readUnsignedByte();
            nameStrings = new String[nameTotal];

            for (int i = 0; i < nameTotal; ++i) {
               nameStrings[i] = data.readUTF();
            }

            int chapterTotal = data.readUnsignedByte();
            // Example: 12 chapter strings give chapterCount 6.
            chapterCount = chapterTotal >> 1;
            chapterStrings = new String[chapterTotal];

            for (int i = 0; i < chapterTotal; ++i) {
               chapterStrings[i] = data.readUTF();
            }

            int miscTotal = data.readUnsignedByte();
            miscStrings = new String[miscTotal];

            for (int i = 0; i < miscTotal; ++i) {
               miscStrings[i] = data.readUTF();
            }

            data.close();
            System.gc();
         } catch (IOException e) {
         }
      }

      // The script name uses the current stage, so the stage has to be set before this call.
      loadScript(new StringBuffer().append("e").append(GameScreen.stage).toString());
      applyActorSetups();
   }

   /**
    * Runs the rows in order, so a later row for the same actor overrides an earlier one.
    */
   private static void applyActorSetups() {
      for (int i = 0; i < commandCount; ++i) {
         // Opcode 27 applies from chapter byte 1 onward, but only while the chapter is below
         // chapterCount. Opcode 37 applies when flag byte 1 is set.
         if (commands[i][0] == 27) {
            if (commands[i][1] <= GameScreen.chapter && GameScreen.chapter < chapterCount) {
               applyActorSetup(i);
            }
         } else if (commands[i][0] == 37 && GameScreen.isFlagSet(commands[i][1])) {
            applyActorSetup(i);
         }
      }

   }

   /**
    * Hides each effect copy once its animation ends. When every copy has ended, it advances and
    * drops the arrays; groupDone is kept for the next group command to replace.
    */
   public static boolean tickEffects() {
      if (effectsShown) {
         for (int i = 0; i < groupActors.length; ++i) {
            // A finished copy is checked again on later ticks, which only hides it again.
            if (effectSprites[i].isFinished(1)) {
               effectSprites[i].setActive(false);
               groupDone[i] = true;
            }
         }

         boolean allDone = true;

         for (int i = 0; i < groupActors.length; ++i) {
            if (!groupDone[i]) {
               allDone = false;
               break;
            }
         }

         if (allDone) {
            advance();
            effectsShown = false;
            groupActors = null;
            groupAnims = null;
            effectSprites = null;
         }
      }

      return effectsShown;
   }

   /**
    * Only a blocking balloon advances the script. hideBalloon removes it without advancing.
    */
   public static boolean tickBalloon() {
      if (balloonShown && balloonBlocking && ResourceLoader.balloonSprite.isFinished(1)) {
         ResourceLoader.balloonSprite.setActive(false);
         advance();
         balloonShown = false;
         balloonBlocking = false;
      }

      // Returns the blocking flag, so a non-blocking balloon never makes the caller wait.
      return balloonBlocking;
   }

   /**
    * Removes the balloon at once without advancing, whether or not it was blocking.
    */
   public static void hideBalloon() {
      if (balloonShown) {
         ResourceLoader.balloonSprite.setActive(false);
         balloonShown = false;
         balloonBlocking = false;
      }
   }

   /**
    * Only hides the marker when its animation ends; the script does not wait for it.
    */
   public static boolean tickMarker() {
      if (markerShown && ResourceLoader.markerSprite.isFinished(1)) {
         ResourceLoader.markerSprite.setActive(false);
         markerShown = false;
      }

      return markerShown;
   }

   /**
    * Moves each unfinished actor by one step on its active axis, snapping when within one step. On
    * reaching the target on one axis it switches animation and turns on the other axis. Example:
    * from (0,0) to (30,20) at speed 10, x first: x reaches 30 on the third call, and y starts in
    * that same call.
    */
   public static boolean tickMovingActors() {
      if (actorsMoving) {
         for (int i = 0; i < movingActors.length; ++i) {
            if (!moveDone[i]) {
               // The x phase runs before the y phase, so an actor that turns onto y in this call
               // also moves on y in this call.
               if (movingOnX[i]) {
                  if (Math.abs(ResourceLoader.objects[movingActors[i]].x - moveTargetX[i]) <= Math.abs(moveStepX[i])) {
                     ResourceLoader.objects[movingActors[i]].x = (short) moveTargetX[i];
                  } else {
                     ResourceLoader.objects[movingActors[i]].moveX(moveStepX[i]);
                  }

                  // Once both flags are on, both axes move on each call; the snap keeps either
                  // from passing its target.
                  if (ResourceLoader.objects[movingActors[i]].x == moveTargetX[i] && ResourceLoader.objects[movingActors[i]].y != moveTargetY[i]) {
                     ResourceLoader.objects[movingActors[i]].setAnim(yPhaseAnims[i]);
                     movingOnY[i] = true;
                  }
               }

               if (movingOnY[i]) {
                  if (Math.abs(ResourceLoader.objects[movingActors[i]].y - moveTargetY[i]) <= Math.abs(moveStepY[i])) {
                     ResourceLoader.objects[movingActors[i]].y = (short) moveTargetY[i];
                  } else {
                     ResourceLoader.objects[movingActors[i]].moveY(moveStepY[i]);
                  }

                  if (ResourceLoader.objects[movingActors[i]].y == moveTargetY[i] && ResourceLoader.objects[movingActors[i]].x != moveTargetX[i]) {
                     ResourceLoader.objects[movingActors[i]].setAnim(xPhaseAnims[i]);
                     movingOnX[i] = true;
                  }
               }

               // Camera follow is applied for each actor in list order, so the last following
               // actor decides the final scroll.
               if (moveCameraModes[i] == 0) {
                  TileMap.setScroll(ResourceLoader.objects[movingActors[i]].x - 180, ResourceLoader.objects[movingActors[i]].y - 240);
               }

               // An actor is done only when both coordinates match; done actors are not moved
               // again.
               if (ResourceLoader.objects[movingActors[i]].x == moveTargetX[i] && ResourceLoader.objects[movingActors[i]].y == moveTargetY[i]) {
                  moveDone[i] = true;
               }
            }
         }

         boolean allDone = true;

         for (int i = 0; i < movingActors.length; ++i) {
            if (!moveDone[i]) {
               allDone = false;
               break;
            }
         }

         // Advances once, after the last actor arrives, and releases every parallel array.
         if (allDone) {
            advance();
            actorsMoving = false;
            movingActors = null;
            moveStepX = null;
            moveStepY = null;
            moveTargetX = null;
            moveTargetY = null;
            moveDone = null;
            movingOnX = null;
            movingOnY = null;
            moveCameraModes = null;
            xPhaseAnims = null;
            yPhaseAnims = null;
         }
      }

      return actorsMoving;
   }

   /**
    * Moves targetActor by its steps, snapping on each axis when within one step, and scrolls to it
    * in camera mode 0. It advances when both coordinates match, or when the other axis matches and
    * one target coordinate is 0.
    */
   public static boolean tickMoveTarget() {
      if (targetMoving) {
         // An axis with step 0 snaps only when the actor already sits on the target; otherwise
         // moveX or moveY gets 0.
         if (Math.abs(ResourceLoader.objects[targetActor].x - targetX) <= Math.abs(targetStepX)) {
            ResourceLoader.objects[targetActor].x = (short) targetX;
         } else {
            ResourceLoader.objects[targetActor].moveX(targetStepX);
         }

         if (Math.abs(ResourceLoader.objects[targetActor].y - targetY) <= Math.abs(targetStepY)) {
            ResourceLoader.objects[targetActor].y = (short) targetY;
         } else {
            ResourceLoader.objects[targetActor].moveY(targetStepY);
         }

         if (targetCameraMode == 0) {
            TileMap.setScroll(ResourceLoader.objects[targetActor].x - 180, ResourceLoader.objects[targetActor].y - 240);
         }

         // The three checks cover a full target, a target with x 0 and a target with y 0, which
         // opcode 10 created with a zero step on that axis.
         if (ResourceLoader.objects[targetActor].x == targetX && ResourceLoader.objects[targetActor].y == targetY) {
            advance();
            targetMoving = false;
         }

         if (targetX == 0 && ResourceLoader.objects[targetActor].y == targetY) {
            advance();
            targetMoving = false;
         }

         if (ResourceLoader.objects[targetActor].x == targetX && targetY == 0) {
            advance();
            targetMoving = false;
         }
      }

      return targetMoving;
   }

   /**
    * Hides the actor chosen by opcode 52 once its animation ends. The script has already moved on,
    * so this only reports whether the hide is still pending.
    */
   public static boolean tickActorHide() {
      if (actorHidePending && ResourceLoader.objects[targetActor].isFinished(1)) {
         ResourceLoader.objects[targetActor].setActive(false);
         actorHidePending = false;
      }

      return actorHidePending;
   }

   /**
    * Advances once the animation of targetActor ends. Opcodes 9 and 60 set it up.
    */
   public static boolean tickActorAnim() {
      if (actorAnimPending && ResourceLoader.objects[targetActor].isFinished(1)) {
         advance();
         actorAnimPending = false;
      }

      return actorAnimPending;
   }

   /**
    * Hides cornerSprite and advances once the animation started by opcode 62 ends.
    */
   public static boolean tickCornerAnim() {
      if (effectAnimPending && cornerSprite.isFinished(1)) {
         cornerSprite.setActive(false);
         advance();
         effectAnimPending = false;
      }

      return effectAnimPending;
   }

   /**
    * Marks each group actor done when its animation ends. When all are done it advances and drops
    * the actor and done arrays; groupAnims is left for the next group command to replace.
    */
   public static boolean tickGroupAnims() {
      if (groupAnimPending) {
         for (int i = 0; i < groupActors.length; ++i) {
            if (ResourceLoader.objects[groupActors[i]].isFinished(1)) {
               groupDone[i] = true;
            }
         }

         boolean allDone = true;

         for (int i = 0; i < groupActors.length; ++i) {
            if (!groupDone[i]) {
               allDone = false;
               break;
            }
         }

         if (allDone) {
            advance();
            groupAnimPending = false;
            groupActors = null;
            groupDone = null;
         }
      }

      return groupAnimPending;
   }

   /**
    * Moves each team member toward its target plus its formation offset, or only the sidekick
    * toward the exact target. It advances once everyone has arrived.
    */
   public static boolean tickParty() {
      if (partyMoving) {
         if (!GameScreen.usingSidekick) {
            // Loop positions 0..teamCount index partyArrived and the step arrays, while
            // teamSlots[i] picks the object and its offset row.
            for (int i = 0; i <= GameState.teamCount; ++i) {
               if (!partyArrived[i]) {
                  if (Math.abs(ResourceLoader.objects[GameState.teamSlots[i]].x - (targetX + formationOffsets[GameState.teamSlots[i]][0])) <= Math.abs(partyStepX[i])) {
                     ResourceLoader.objects[GameState.teamSlots[i]].x = (short) (targetX + formationOffsets[GameState.teamSlots[i]][0]);
                  } else {
                     ResourceLoader.objects[GameState.teamSlots[i]].moveX(partyStepX[i]);
                  }

                  if (Math.abs(ResourceLoader.objects[GameState.teamSlots[i]].y - (targetY + formationOffsets[GameState.teamSlots[i]][1])) <= Math.abs(partyStepY[i])) {
                     ResourceLoader.objects[GameState.teamSlots[i]].y = (short) (targetY + formationOffsets[GameState.teamSlots[i]][1]);
                  } else {
                     ResourceLoader.objects[GameState.teamSlots[i]].moveY(partyStepY[i]);
                  }

                  if (ResourceLoader.objects[GameState.teamSlots[i]].x == targetX + formationOffsets[GameState.teamSlots[i]][0] && ResourceLoader.objects[GameState.teamSlots[i]].y == targetY + formationOffsets[GameState.teamSlots[i]][1]) {
                     partyArrived[i] = true;
                     // Arrival sets the facing once, since arrived members are skipped on later
                     // calls.
                     if (partyFacing >= 0) {
                        ResourceLoader.objects[GameState.teamSlots[i]].setAnim(partyFacing);
                     } else {
                        ResourceLoader.objects[GameState.teamSlots[i]].setAnim(DEFAULT_FACING[GameState.teamSlots[i]]);
                     }
                  }
               }
            }

            boolean allArrived = true;

            for (int i = 0; i <= GameState.teamCount; ++i) {
               if (!partyArrived[i]) {
                  allArrived = false;
                  break;
               }
            }

            if (allArrived) {
               advance();
               partyMoving = false;
            }
         } else if (!partyArrived[0]) {
            if (Math.abs(ResourceLoader.sidekickSprite.x - targetX) <= Math.abs(partyStepX[0])) {
               ResourceLoader.sidekickSprite.x = (short) targetX;
            } else {
               ResourceLoader.sidekickSprite.moveX(partyStepX[0]);
            }

            if (Math.abs(ResourceLoader.sidekickSprite.y - targetY) <= Math.abs(partyStepY[0])) {
               ResourceLoader.sidekickSprite.y = (short) targetY;
            } else {
               ResourceLoader.sidekickSprite.moveY(partyStepY[0]);
            }

            // Passes partyFacing to placeLeader on every tick, whatever facing the walk began
            // with.
            GameState.placeLeader(partyFacing, true);
            if (ResourceLoader.sidekickSprite.x == targetX && ResourceLoader.sidekickSprite.y == targetY) {
               partyArrived[0] = true;
               advance();
               partyMoving = false;
            }
         }
      }

      return partyMoving;
   }

   /**
    * Moves the scroll one step per axis toward the target, snapping when within one step. Once
    * both axes match it stops, and it advances the script only if the glide was started with
    * cameraAdvances set.
    */
   public static boolean tickCamera() {
      if (cameraMoving) {
         // The x scroll is set with true while the y setter takes only the value, so the two axes
         // are updated through different calls.
         if (Math.abs(TileMap.getScrollX() - cameraTargetX) <= Math.abs(cameraStepX)) {
            TileMap.setScrollX(cameraTargetX, true);
         } else {
            TileMap.setScrollX(TileMap.getScrollX() + cameraStepX, true);
         }

         if (Math.abs(TileMap.getScrollY() - cameraTargetY) <= Math.abs(cameraStepY)) {
            TileMap.setScrollY(cameraTargetY);
         } else {
            TileMap.setScrollY(TileMap.getScrollY() + cameraStepY);
         }

         // Both axes must match before the glide ends, so the shorter axis waits at its target
         // until the other arrives.
         if (TileMap.getScrollX() == cameraTargetX && TileMap.getScrollY() == cameraTargetY) {
            if (cameraAdvances) {
               advance();
            }

            cameraMoving = false;
         }
      }

      return cameraMoving;
   }
}
