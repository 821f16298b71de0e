/*
 * Keeps one actor's world position, animation clock and map flags over tables that it shares with
 * every copy made by copyOf. configure reads the placement record, and paint draws the current
 * frame and then advances the clock one tick. The box getters read that same frame, so the
 * collision shape follows the animation. Roaming monsters drift near home through onIdle, count
 * out a touch with onStop and go back home through expire.
 */
package unnamed;

/**
 * A sprite or map object built from the three tables of a sprite bundle (/n/ id .hy) and its packed
 * image. Table 1 rows are image cells {x, y, w, h}; each table 2 group is a frame of parts
 * {cell, dx, dy, flags} placed from the anchor, the feet; each table 3 row is an animation with one
 * frame index per tick. Part flags 0x01 and 0x02 mirror the cell, and parts with 0x10 (body box) or
 * 0x20 (contact box) are not drawn: they give the cell's size as a box at that offset.
 */
public final class Actor {

   /**
    * World pixels. Moves and placement cast to short, so values wrap past the short range.
    */
   public short x;
   public short y;
   public boolean active = true;
   public byte animId;
   /**
    * Ticks since the animation started; CollisionResolver.canMove reads it as its tick.
    */
   public int frameIndex;
   /**
    * 0 loops the animation; 1 plays it once and holds the last frame.
    */
   public byte playMode;
   public byte facing;
   /**
    * Direction of the controlled actor's step (0 up, 1 down, 2 left, 3 right), -1 for none.
    */
   public byte direction = -1;
   /**
    * Starts at -1, so a new actor answers hasTarget only for -1.
    */
   public int lockIndex = -1;

   public boolean touchCheck;
   public boolean roaming;
   public boolean pickup;
   public boolean locked;
   public boolean hidden;
   public boolean flagSmall;
   public boolean flagLarge;
   public byte priority;
   public byte itemId;
   public byte requiredCount;
   public byte levelValue;
   public byte maxWaitUnits;
   public byte contactState;
   public int waitTicks;

   /**
    * The image and tables are shared by reference with copies from copyOf and are never changed
    * here.
    */
   private GameImage image;
   private byte[][] cells;
   private byte[][][] frames;
   private byte[][] anims;
   private byte actorId;
   /**
    * Home is the configure position: onIdle measures the leash from it and expire returns there.
    */
   private short homeX;
   private short homeY;

   public Actor(GameImage image, byte[][] cells, byte[][][] frames, byte[][] anims) {
      this.image = image;
      this.cells = cells;
      this.frames = frames;
      this.anims = anims;
   }

   /**
    * A new actor on the same image and tables, with its own state: active, at (0, 0), animation 0.
    */
   public static Actor copyOf(Actor src) {
      return new Actor(src.image, src.cells, src.frames, src.anims);
   }

   /**
    * bounds is the position. blob[0] is the actor id and blob[1] the flags: 0x01 touch trigger,
    * 0x02 roaming monster, 0x04 locked, 0x08 small, 0x10 party member (read by ResourceLoader),
    * 0x20 large, 0x40 pickup, 0x80 hidden. Then the start animation, priority, item id, required
    * count, level and wait units; bytes past the end of a short blob read as 0.
    */
   public void configure(short[] bounds, byte[] blob) {
      // Copying into eight zeroed bytes is what makes a short blob read 0; bytes past the eighth
      // are ignored.
      byte[] p = new byte[8];
      System.arraycopy(blob, 0, p, 0, Math.min(blob.length, 8));
      this.actorId = p[0];
      this.touchCheck = (p[1] & 0x01) != 0;
      this.roaming = (p[1] & 0x02) != 0;
      this.locked = (p[1] & 0x04) != 0;
      this.flagSmall = (p[1] & 0x08) != 0;
      this.flagLarge = (p[1] & 0x20) != 0;
      this.pickup = (p[1] & 0x40) != 0;
      this.hidden = (p[1] & 0x80) != 0;
      this.priority = p[3];
      this.itemId = p[4];
      this.requiredCount = p[5];
      this.levelValue = p[6];
      this.maxWaitUnits = p[7];
      this.homeX = bounds[0];
      this.homeY = bounds[1];
      // p[2] is the starting animation, begun from its first frame.
      this.place(bounds[0], bounds[1], p[2]);
   }

   public int getActorId() {
      return this.actorId;
   }

   public void setActive(boolean on) {
      this.active = on;
   }

   /**
    * Moves to (x, y) and starts the animation from its first frame; visibility is left alone.
    */
   public void place(int x, int y, byte anim) {
      this.x = (short) x;
      this.y = (short) y;
      this.setAnim(anim);
   }

   /**
    * Starts the animation from its first frame, even when it is the current one.
    */
   public void setAnim(byte anim) {
      this.animId = anim;
      this.frameIndex = 0;
   }

   /**
    * True once the animation has played through loops times since it started.
    */
   public boolean isFinished(int loops) {
      // With a 4-frame animation, isFinished(2) turns true when frameIndex reaches 8. In play-once
      // mode the counter keeps climbing past the last frame.
      return this.frameIndex >= loops * this.anims[this.animId].length;
   }

   public void moveX(int dx) {
      this.x = (short) (this.x + dx);
   }

   public void moveY(int dy) {
      this.y = (short) (this.y + dy);
   }

   /**
    * Turns to a direction (0 up, 1 down, 2 left, 3 right) and stands: animations 0 to 3.
    */
   public void setFacing(byte dir) {
      this.facing = dir;
      this.setAnim(dir);
   }

   public boolean hasTarget(byte index) {
      return this.lockIndex == index;
   }

   public boolean isReady() {
      return this.active;
   }

   /**
    * A roaming monster walks a pixel a pass and turns at random about once in 32 passes; beyond 32
    * pixels from its home on either axis it heads back along the longer one. Walking animations
    * are 4 to 7, by direction.
    */
   public void onIdle() {
      if (this.roaming) {
         byte dir = this.facing;
         int dx = this.homeX - this.x;
         int dy = this.homeY - this.y;
         // For example, home (100, 100) and position (140, 110) give dx -40, which is beyond 32
         // and longer than dy's -10; dx < 0 picks 2, so the monster walks left.
         if (Math.abs(dx) > 32 || Math.abs(dy) > 32) {
            dir = (byte) (Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1));
         } else if (MathUtils.randomInRange(0, 31) == 0) {
            dir = (byte) MathUtils.randomInRange(0, 3);
         }
         // Only a change of direction restarts the walking animation, so a straight walk keeps
         // cycling its frames.
         if (this.animId != dir + 4) {
            this.facing = dir;
            this.setAnim((byte) (dir + 4));
         }
         // Directions 0 and 1 move on the y axis and 2 and 3 on the x axis, one pixel either way.
         if (dir < 2) {
            this.moveY(dir == 0 ? -1 : 1);
         } else {
            this.moveX(dir == 2 ? -1 : 1);
         }
      }
   }

   /**
    * After a touch the monster stands for 16 passes, then roams again.
    */
   public void onStop() {
      // The count starts at 0, so the 17th call passes 16 and clears both counters for the next
      // touch.
      if (++this.waitTicks > 16) {
         this.waitTicks = 0;
         this.contactState = 0;
      }
   }

   /**
    * The monster's wait is over: it comes back at its home, active and ready to roam.
    */
   public void expire() {
      this.waitTicks = 0;
      this.contactState = 0;
      // facing doubles here as a standing animation id 0-3.
      this.place(this.homeX, this.homeY, this.facing);
      this.active = true;
   }

   /**
    * Body box from the first 0x10 part. These four getters read the current frame, so the box
    * changes as the animation does.
    */
   public int getLeft() {
      return this.edge(0x10, 0);
   }

   public int getTop() {
      return this.edge(0x10, 1);
   }

   public int getRight() {
      return this.edge(0x10, 2);
   }

   public int getBottom() {
      return this.edge(0x10, 3);
   }

   /**
    * Contact box, read the same way from the first 0x20 part.
    */
   public int getBoxLeft() {
      return this.edge(0x20, 0);
   }

   public int getBoxTop() {
      return this.edge(0x20, 1);
   }

   public int getBoxRight() {
      return this.edge(0x20, 2);
   }

   public int getBoxBottom() {
      return this.edge(0x20, 3);
   }

   /**
    * Draws the current frame at its world position less the map scroll, then moves on one tick.
    * An inactive actor draws nothing and stands still, except for the one pass of play-once mode.
    */
   public void paint(GameGraphics g) {
      // An inactive actor in play-once mode still draws until one run is done. With 3 frames it
      // draws at frameIndex 0, 1 and 2, then isFinished(1) stops it.
      if (!this.active && (this.playMode != 1 || this.isFinished(1))) {
         return;
      }
      if (this.image != null) {
         byte[][] parts = this.frames[this.frameAt()];
         for (int i = 0; i < parts.length; i++) {
            // Box parts carry 0x10 or 0x20 and are left out of the picture.
            if ((parts[i][3] & 0x30) == 0) {
               // Indices and cell coordinates are read as 0-255. dx and dy stay signed, so parts
               // can sit left of or above the feet.
               byte[] cell = this.cells[parts[i][0] & 0xFF];
               UiRenderer.drawImageAt(g, this.image, cell[0] & 0xFF, cell[1] & 0xFF, cell[2] & 0xFF, cell[3] & 0xFF,
                     UiRenderer.flagsFor((parts[i][3] & 0x01) != 0, (parts[i][3] & 0x02) != 0),
                     this.x - TileMap.getScrollX() + parts[i][1], this.y - TileMap.getScrollY() + parts[i][2]);
            }
         }
         // drawImageAt leaves a one-cell clip behind.
         UiRenderer.setFullClip(g);
      }
      // The clock moves even with no image, so isFinished and CollisionResolver.canMove still see
      // time pass.
      this.frameIndex++;
   }

   private int frameAt() {
      byte[] anim = this.anims[this.animId];
      // With frames {5, 6, 7} and frameIndex 7, looping reads position 7 % 3 = 1 (frame 6), and
      // play-once reads position min(7, 2) = 2 (frame 7).
      return anim[this.playMode == 1 ? Math.min(this.frameIndex, anim.length - 1) : this.frameIndex % anim.length] & 0xFF;
   }

   /**
    * Side 0 left, 1 top, 2 right, 3 bottom of the first part in the current frame with the box bit,
    * in world pixels; right and bottom are the last pixel. Without such a part the box is empty, at
    * (x, y).
    */
   private int edge(int bit, int side) {
      byte[][] parts = this.frames[this.frameAt()];
      for (int i = 0; i < parts.length; i++) {
         if ((parts[i][3] & bit) != 0) {
            // Even sides are x edges and odd sides are y edges.
            int edge = (side & 1) == 0 ? this.x + parts[i][1] : this.y + parts[i][2];
            // A cell's bytes 2 and 3 are its width and height, which match sides 2 and 3. For
            // example, x 100, dx -8 and width 16 give left 92 and right 107.
            return side < 2 ? edge : edge + (this.cells[parts[i][0] & 0xFF][side] & 0xFF) - 1;
         }
      }
      return (side & 1) == 0 ? this.x : this.y;
   }
}
