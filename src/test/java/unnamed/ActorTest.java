/*
 * Checks Actor's animation stepping, its body and contact boxes, and how CollisionResolver reads
 * them, on a small hand-built bundle under Robolectric; each paint(null) call counts as one shown
 * tick.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActorTest {
   /**
    * Cells: a 12x8 body and a 20x16 contact box. Frame 0 has the body only, frame 1 both.
    * Animation 0 is frames {0, 0, 1, 1} (a strike lasting two ticks), animation 1 frame 1 held.
    */
   private static Actor bundle() {
      byte[][] cells = {{0, 0, 12, 8}, {0, 0, 20, 16}};
      // Each frame entry is a cell index, an x and y offset from the actor's position, then a last
      // byte, 0x10 on the body entry and 0x20 on the box entry.
      byte[][][] frames = {{{0, -6, -8, 0x10}}, {{0, -6, -8, 0x10}, {1, -10, -12, 0x20}}};
      byte[][] anims = {{0, 0, 1, 1}, {1}};
      return new Actor(null, cells, frames, anims);
   }

   @Test
   public void animationStepsOnlyWhenShownAndFinishesAfterWholePasses() {
      Actor a = bundle();
      a.place(100, 200, (byte) 0);
      for (int i = 0; i < 4; i++) {
         assertFalse(a.isFinished(1));
         a.paint(null);
      }
      // Four paints run the four-frame animation through once: one pass is finished, two are not.
      assertTrue(a.isFinished(1));
      assertFalse(a.isFinished(2));
      a.setAnim((byte) 0);
      a.setActive(false);
      a.paint(null);
      // A hidden actor doesn't step, so after setAnim the pass is not finished even after a paint.
      assertFalse(a.isFinished(1));
      // Script command 62 plays a hidden actor once without showing it.
      a.playMode = 1;
      a.frameIndex = 0;
      for (int i = 0; i < 6; i++) {
         a.paint(null);
      }
      // In play mode 1 the index stops at the animation's length, 4, instead of wrapping, so the
      // two extra paints leave it finished.
      assertEquals(4, a.frameIndex);
      assertTrue(a.isFinished(1));
   }

   @Test
   public void boxesFollowTheFrameAndGateStrikes() {
      Actor a = bundle();
      a.place(100, 200, (byte) 0);
      // Body edges: 100 - 6 = 94 and 200 - 8 = 192; right and bottom are inclusive, 94 + 12 - 1 =
      // 105 and 192 + 8 - 1 = 199.
      assertEquals(94, a.getLeft());
      assertEquals(192, a.getTop());
      assertEquals(105, a.getRight());
      assertEquals(199, a.getBottom());
      // Frame 0 has no contact box, so no strike is allowed yet.
      assertFalse(CollisionResolver.canMove(a));
      a.paint(null);
      a.paint(null);
      // Two paints reach frame 1, whose box spans 100 - 10 = 90 to 200 - 12 + 16 - 1 = 203.
      assertTrue(CollisionResolver.canMove(a));
      assertEquals(90, a.getBoxLeft());
      assertEquals(203, a.getBoxBottom());
      a.paint(null);
      // The third paint still shows frame 1, yet canMove is false: it is true for one tick only.
      assertFalse(CollisionResolver.canMove(a));
   }

   @Test
   public void configuredTalkObjectIsSelectedByTheTouchingHero() {
      Actor npc = bundle();
      npc.configure(new short[] {100, 200}, new byte[] {20, 0x08, 1});
      Actor hero = Actor.copyOf(npc);
      // The hero's body ends one pixel left of the NPC's body, as a blocked step leaves it.
      hero.place(88, 200, (byte) 0);
      assertEquals(20, npc.getActorId());
      assertEquals(8, CollisionResolver.overlapKind(hero, npc));
      // With bit 0x04 added to the flag byte, the same touch reports -1 instead of 8.
      npc.configure(new short[] {100, 200}, new byte[] {20, 0x08 | 0x04, 1});
      assertEquals(-1, CollisionResolver.overlapKind(hero, npc));
   }
}
