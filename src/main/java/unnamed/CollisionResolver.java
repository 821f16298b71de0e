/*
 * Moves a controlled actor against the other actors in ResourceLoader.objects and against the
 * 16-pixel tile grid of TileMap, and handles touch events, pickups and contact with roaming
 * actors. moveWithCollision is the main path. It first lets tryPushDirection stop the control on a
 * solid actor, then fills the static edge cache, then hands off to resolveUp, resolveDown,
 * resolveLeft or resolveRight for the tiles ahead. Each resolve method snaps the control to a tile
 * edge when the step would cross it, and nudges it 2 pixels around corners through
 * tryPushDirection so that actors still block the nudge. resolveOverlaps and updateContacts are
 * per-frame scans that fire events, step roaming actors and start battles. All state is static, so
 * calls must not overlap, and the cache fields only hold meaning right after they are written.
 */
package unnamed;

public final class CollisionResolver
{
    /**
     * Shared edge cache. leftX, topY, rightX and bottomY hold the control's edges, and the other*
     * fields hold one actor's edges. The resolve methods read the control's four values from here
     * instead of asking the control, so a caller must write them before each resolve call.
     */
    private static int otherRight;

    /**
     * Holds the latest overlapKind result during a scan, only long enough to pass it to
     * GameScreen.selectTarget.
     */
    private static int lastResult;

    private static int leftX;

    private static int topY;

    private static int otherBottom;

    private static int bottomY;

    private static int rightX;

    private static int otherLeft;

    private static int otherTop;

    /**
     * Set to true by updateContacts when a ready roaming actor overlaps the control; nothing in
     * this class sets it back to false.
     */
    public static boolean collided = false;

    /**
     * Scans the actors for touch and roaming contact without moving anything. Touch-checked actors
     * go through handleOverlap. Roaming actors only get onIdle or onStop, chosen by contactState 0
     * or -1; other values do nothing. Unlike updateContacts, it does no stepping or battle test
     * itself.
     */
    public static void resolveOverlaps(Actor control)
    {

        // Every loop in this class starts at index 4, so slots 0 to 3 are never examined here.
        for (int i = 4; i < ResourceLoader.objectCount; ++i)
        {
            Actor actor = ResourceLoader.objects[i];
            boolean isCollided = false;
            if (actor.touchCheck)
            {
                isCollided = CollisionResolver.handleOverlap(control, actor);
            }
            else if (actor.roaming)
            {
                switch (actor.contactState)
                {
                case 0:
                    actor.onIdle();
                    break;

                case -1:
                    actor.onStop();
                    break;
                }
            }

            if (isCollided)
            {
                // handleOverlap returns true for any handled overlap, even when no event fired, so
                // at most one touch actor is handled per call.
                break;
            }
        }

    }

    //  direction: 0 up, 1 down, 2 left, 3 right
    private static boolean tryPushDirection(Actor control, byte direction, int distance, boolean isStrike)
    {
        // Stops the control against the first blocking actor and returns true; false means no
        // actor stopped it. A blocking actor is active, not roaming, not a pickup and has non-zero
        // width. It must lie less than distance pixels ahead in the given direction and overlap
        // the control on the cross axis. A stop is skipped when the map tile at the other actor's
        // facing edge, under either of the control's corner columns or rows, is in that
        // direction's blocking set, so the caller's tile checks deal with that case.
        boolean isStop = false;

        // Each actor is classified and reported to selectTarget before the blocking test. Because
        // the loop returns at the first stop, actors after that one are not reported in that call.
        for (int i = 4; i < ResourceLoader.objectCount; ++i)
        {
            lastResult = CollisionResolver.overlapKind(control, ResourceLoader.objects[i]);
            if (lastResult != -1)
            {
                GameScreen.selectTarget(i, lastResult);
            }

            Actor actor = ResourceLoader.objects[i];
            if (actor.active && !actor.roaming && !actor.pickup)
            {
                // Refilling the shared cache here overwrites whatever edges a caller stored, which
                // is why the resolve methods keep their tile coordinates in locals.
                leftX = control.getLeft();
                topY = control.getTop();
                rightX = control.getRight();
                bottomY = control.getBottom();
                otherLeft = actor.getLeft();
                otherTop = actor.getTop();
                otherRight = actor.getRight();
                otherBottom = actor.getBottom();

                // A zero-width actor has no extent and can't block.
                if (otherLeft != otherRight)
                {
                    switch (direction)
                    {
                    case 0:
                        // Up case. The gap topY - otherBottom must be under distance. Example:
                        // topY 32, otherBottom 30 and distance 4 give a gap of 2; with control.y
                        // 40 the new y is 30 + (40 - 32) + 1 = 39, which keeps the 8-pixel offset
                        // from y to top and puts the top at 31, one past the actor.
                        if (!CollisionResolver.isBlocking(TileMap.getTile(leftX >> 4, otherBottom >> 4)) && !CollisionResolver.isBlocking(TileMap.getTile(rightX >> 4, otherBottom >> 4)) && (topY - otherBottom) < distance && (otherLeft < rightX && otherTop < bottomY && otherRight > leftX))
                        {
                            isStop = true;
                            control.y = (short)(otherBottom + (control.y - topY) + 1);
                            // The separate methods call this with isStrike true, so skipping
                            // separation there keeps the nudge from recursing.
                            if (!isStrike)
                            {
                                // After a vertical stop, the control slides 2 pixels sideways,
                                // away from the actor's x.
                                CollisionResolver.separateHorizontally(control, actor);
                            }

                        }
                        break;

                    case 1:
                        if (!CollisionResolver.isGround(TileMap.getTile(leftX >> 4, otherTop >> 4)) && !CollisionResolver.isGround(TileMap.getTile(rightX >> 4, otherTop >> 4)) && (otherTop - bottomY) < distance && (otherLeft < rightX && otherRight > leftX && otherBottom > topY))
                        {
                            isStop = true;
                            // Mirror of the up case: the bottom edge lands at otherTop - 1.
                            control.y = (short)(otherTop + (control.y - bottomY) - 1);
                            if (!isStrike)
                            {
                                CollisionResolver.separateHorizontally(control, actor);
                            }

                        }
                        break;

                    case 2:
                        if (!CollisionResolver.isWallSide(TileMap.getTile(otherRight >> 4, topY >> 4)) && !CollisionResolver.isWallSide(TileMap.getTile(otherRight >> 4, bottomY >> 4)) && (leftX - otherRight) < distance && (otherLeft < rightX && otherTop < bottomY && otherBottom > topY))
                        {
                            isStop = true;
                            // The left edge lands at otherRight + 1.
                            control.x = (short)(otherRight + (control.x - leftX) + 1);
                            if (!isStrike)
                            {
                                CollisionResolver.separateVertically(control, actor);
                            }

                        }
                        break;

                    case 3:
                        if (!CollisionResolver.isDanger(TileMap.getTile(otherLeft >> 4, topY >> 4)) && !CollisionResolver.isDanger(TileMap.getTile(otherLeft >> 4, bottomY >> 4)) && (otherLeft - rightX) < distance && (otherTop < bottomY && otherRight > leftX && otherBottom > topY))
                        {
                            isStop = true;
                            // The right edge lands at otherLeft - 1.
                            control.x = (short)(otherLeft + (control.x - rightX) - 1);
                            if (!isStrike)
                            {
                                CollisionResolver.separateVertically(control, actor);
                            }

                        }
                        break;
                    }
                }
            }

            if (isStop)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when a ready actor's box overlaps the control, which ends the caller's scan. On
     * that path the actor's itemId event fires only while its flag is clear. A priority-0 actor is
     * ignored while the sidekick is in use. A ready actor that doesn't overlap gets onIdle, while
     * an actor that isn't ready gets nothing and false.
     */
    private static boolean handleOverlap(Actor control, Actor actor)
    {
        if (!actor.isReady())
        {
            return false;
        }

        // Tests the actor's box rectangle (getBox*) against the control's extent rectangle (get*);
        // these come from different getters.
        if (actor.getBoxLeft() < control.getRight() && actor.getBoxTop() < control.getBottom() && actor.getBoxRight() > control.getLeft() && actor.getBoxBottom() > control.getTop())
        {
            switch (actor.priority)
            {
            case 0:
                if (GameScreen.usingSidekick)
                {
                    return false;
                }
                break;
            }

            if (GameScreen.isFlagClear(actor.itemId))
            {
                ScriptPlayer.activateEvent((byte) actor.itemId);
            }

            // True even when the flag was already set, so a used trigger still ends the scan for
            // this call.
            return true;
        }

        actor.onIdle();
        return false;
    }

    /**
     * Classifies what the control touches. It returns 64 for an available pickup, 8 for flagSmall
     * and 32 for flagLarge. Anything else gives -1: roaming, locked, hidden, zero-width or
     * non-overlapping actors, and actors that are neither active nor a pickup.
     */
    public static int overlapKind(Actor control, Actor other)
    {
        if (other.active || other.pickup)
        {
            if (other.roaming || other.locked || other.hidden)
            {
                return -1;
            }

            if (other.getBoxLeft() == other.getBoxRight())
            {
                return -1;
            }

            if (other.getBoxLeft() < control.getRight() && other.getBoxTop() < control.getBottom() && other.getBoxRight() > control.getLeft() && other.getBoxBottom() > control.getTop())
            {
                if (other.pickup)
                {
                    // As in handleOverlap, a priority-0 pickup is withheld while the sidekick is
                    // in use; every other priority falls through to the quest and flag test.
                    switch (other.priority)
                    {
                    case 0:
                        if (GameScreen.usingSidekick)
                        {
                            return -1;
                        }
                        break;
                    }

                    // A pickup needs currentQuest to be at least requiredCount and its flag to be
                    // clear. If either fails, the result is -1.
                    if (GameScreen.currentQuest >= other.requiredCount && GameScreen.isFlagClear(other.itemId))
                    {
                        return 64;
                    }

                    return -1;
                }

                // flagSmall is tested first, so an actor with both flags yields 8.
                if (other.flagSmall)
                {
                    return 8;
                }

                if (other.flagLarge)
                {
                    return 32;
                }

                return -1;
            }
        }

        return -1;
    }

    /**
     * True only for an even frameIndex and a box with width; for example, frameIndex 4 passes and
     * 5 fails.
     */
    public static boolean canMove(Actor actor)
    {
        return actor.frameIndex % 2 == 0 && actor.getBoxLeft() != actor.getBoxRight();
    }

    /**
     * Moves the control step pixels in its facing direction; true means an actor or tile stopped
     * or redirected it. Actor blocking applies only without the sidekick. With the sidekick in use
     * but not ready, actors are only classified for selectTarget; with it ready, no actor pass
     * runs at all. The tile pass needs control.active and a direction from 0 to 3, otherwise the
     * result is false.
     */
    public static boolean moveWithCollision(Actor control, int step)
    {
        if (!GameScreen.usingSidekick)
        {
            if (CollisionResolver.tryPushDirection(control, control.direction, step, false))
            {
                return true;
            }
        }
        else if (!GameScreen.sidekickReady)
        {
            for (int i = 4; i < ResourceLoader.objectCount; ++i)
            {
                lastResult = CollisionResolver.overlapKind(control, ResourceLoader.objects[i]);
                if (lastResult != -1)
                {
                    GameScreen.selectTarget(i, lastResult);
                }
            }
        }

        // These four fields are the input of the resolve methods, so they must be written right
        // before dispatch.
        if (control.active)
        {
            leftX = control.getLeft();
            topY = control.getTop();
            rightX = control.getRight();
            bottomY = control.getBottom();

            switch (control.direction)
            {
            case 0:
                return CollisionResolver.resolveUp(control, step);

            case 1:
                return CollisionResolver.resolveDown(control, step);

            case 2:
                return CollisionResolver.resolveLeft(control, step);

            case 3:
                return CollisionResolver.resolveRight(control, step);
            }
        }

        return false;
    }

    /**
     * Per-frame contact scan. Touch actors behave as in resolveOverlaps. A ready roaming actor
     * whose box overlaps the control is stepped 10 pixels, marked with contactState -1 and sets
     * collided; if its extent also overlaps the control's box, a battle starts and the scan ends.
     * A roaming actor that is not ready counts waitTicks and expires once they exceed maxWaitUnits
     * times 16.
     */
    public static void updateContacts(Actor control)
    {
        for (int i = 4; i < ResourceLoader.objectCount; ++i)
        {
            Actor actor = ResourceLoader.objects[i];
            boolean isCollided = false;
            if (actor.touchCheck)
            {
                isCollided = CollisionResolver.handleOverlap(control, actor);
            }
            else if (actor.roaming)
            {
                // A box with both zero width and zero height counts as absent and just idles; a
                // non-zero size on either axis is enough to go on.
                if (actor.getBoxLeft() != actor.getBoxRight() || actor.getBoxTop() != actor.getBoxBottom())
                {
                    if (actor.isReady())
                    {
                        if (actor.getBoxLeft() < control.getRight() && actor.getBoxTop() < control.getBottom() && actor.getBoxRight() > control.getLeft() && actor.getBoxBottom() > control.getTop())
                        {
                            // Step rule: within 10 pixels horizontally, the actor steps 10 on y in
                            // the sign that reduces its difference from control.y and faces 0 or
                            // 1; with equal y it doesn't move. Farther out, it steps 10 on x the
                            // same way and faces 2 or 3. Example: actor.x 50 and control.x 45 are
                            // within range, so an actor with larger y gets moveY(-10); at actor.x
                            // 60 it gets moveX(-10).
                            if (actor.x >= control.x)
                            {
                                if (actor.x - control.x <= 10)
                                {
                                    if (actor.y > control.y)
                                    {
                                        actor.moveY(-10);
                                        actor.setFacing((byte)0);
                                    }
                                    else if (actor.y < control.y)
                                    {
                                        actor.moveY(10);
                                        actor.setFacing((byte)1);
                                    }
                                }
                                else
                                {
                                    actor.moveX(-10);
                                    actor.setFacing((byte)2);
                                }
                            }
                            else if (actor.x < control.x)
                            {
                                if (control.x - actor.x <= 10)
                                {
                                    if (actor.y > control.y)
                                    {
                                        actor.moveY(-10);
                                        actor.setFacing((byte)0);
                                    }
                                    else if (actor.y < control.y)
                                    {
                                        actor.moveY(10);
                                        actor.setFacing((byte)1);
                                    }
                                }
                                else
                                {
                                    actor.moveX(10);
                                    actor.setFacing((byte)3);
                                }
                            }
                            // With contactState -1, later frames without overlap call onStop
                            // instead of onIdle.
                            actor.contactState = -1;
                            CollisionResolver.collided = true;

                            // The battle test swaps the rectangles of the touch test, comparing
                            // the actor's extent with the control's box, and it runs after the
                            // step above.
                            if (actor.getLeft() < control.getBoxRight() && actor.getTop() < control.getBoxBottom() && actor.getRight() > control.getBoxLeft() && actor.getBottom() > control.getBoxTop())
                            {
                                // The level and deactivation are set before enterScene(7), and
                                // isCollided ends the scan so no later actor is processed in this
                                // call.
                                BattleScreen.baseLevel = actor.levelValue;
                                actor.setActive(false);
                                ScriptPlayer.showMarker(actor, (byte)0);
                                GameScreen.roamingBattle = true;
                                GameScreen.enterScene((byte)7);
                                isCollided = true;
                            }

                        }
                        else
                        {
                            switch (actor.contactState)
                            {
                            case 0:
                                actor.onIdle();
                                break;

                            case -1:
                                actor.onStop();
                                break;
                            }
                        }
                    }
                    else
                    {
                        ++actor.waitTicks;
                        // Example: with maxWaitUnits 3 the limit is 48, so the actor expires on
                        // the tick where waitTicks reaches 49.
                        if (actor.waitTicks > actor.maxWaitUnits << 4)
                        {
                            actor.expire();
                        }
                    }

                }
                else
                {
                    actor.onIdle();
                }
            }

            if (isCollided)
            {
                break;
            }
        }

    }

    /**
     * Slides the control 2 pixels along x away from the actor: right when control.x is larger,
     * otherwise left, equal x included. Actors are tried first, then tiles, and the plain move
     * happens only if neither stops it. The cache is refilled first because resolveRight and
     * resolveLeft read it.
     */
    private static void separateHorizontally(Actor control, Actor actor)
    {
        leftX = control.getLeft();
        topY = control.getTop();
        rightX = control.getRight();
        bottomY = control.getBottom();

        if (control.x > actor.x)
        {
            if (!CollisionResolver.tryPushDirection(control, (byte)3, 2, true) && !CollisionResolver.resolveRight(control, 2))
            {
                control.moveX(2);
            }
        }
        else if (!CollisionResolver.tryPushDirection(control, (byte)2, 2, true) && !CollisionResolver.resolveLeft(control, 2))
        {
            control.moveX(-2);
        }
    }

    /**
     * Checks the tile row above the control's top edge, at both corner columns, when a step of
     * distance would reach it. It returns true when a tile stopped, redirected or triggered
     * something; false lets the caller move freely.
     */
    private static boolean resolveUp(Actor control, int distance)
    {
        int ty = topY >> 4;
        int tx = leftX >> 4;
        int t2x = rightX >> 4;
        // snap is the offset from topY to one pixel below the top boundary of row ty. Example:
        // topY 37 gives ty 2 and snap 32 - 37 + 1 = -4, and -4 > -distance holds for any distance
        // of 5 or more.
        int snap = (ty << 4) - topY + 1;

        if (snap > -distance)
        {
            byte tileType = TileMap.getTile(tx, ty - 1);
            byte tileType2 = TileMap.getTile(t2x, ty - 1);

            // Values 9 and up count as solid and are checked before any other category. Only the
            // left-column tile is tested, and its value goes to triggerEvent.
            if (CollisionResolver.isSolid(tileType))
            {
                control.moveY(snap);
                // placeLeader gets the direction code of this resolver, which is 0 here, 1 down, 2
                // left and 3 right.
                if (GameScreen.usingSidekick)
                {
                    GameState.placeLeader((byte)0, false);
                }
                ScriptPlayer.triggerEvent(tileType);
                return true;
            }

            // With the sidekick in use, only hazard tiles (-2 and below) stop it; everything else
            // returns false and the sidekick passes.
            if (GameScreen.usingSidekick)
            {
                if (isHazard(tileType))
                {
                    control.moveY(snap);
                    return true;
                }

                return false;
            }

            // Reached only while the sidekick is not in use. Touching this direction's trigger set
            // restores bagItems rows 0 to 99 from reserveItems and fires event 100. Each copy
            // takes bagItems[i].length entries, so reserveItems needs 100 rows at least that long.
            if (GameScreen.sidekickReady && (isSlope(tileType) || isSlope(tileType2)))
            {
                GameScreen.hitFlash = false;
                for (int i = 0; i < 100; ++i)
                {
                    System.arraycopy(GameState.reserveItems[i], 0, GameState.bagItems[i], 0, GameState.bagItems[i].length);
                }
                ScriptPlayer.activateEvent((byte)100);
                return true;
            }

            // The blocking set for up is the trigger set plus -2. When only one corner is blocked,
            // the control is also nudged 2 pixels sideways around that corner.
            if (CollisionResolver.isBlocking(tileType) || CollisionResolver.isBlocking(tileType2))
            {
                control.moveY(snap);

                // Left corner blocked: go right when the tile to its right in the current row is
                // open and the one above that is not blocking, otherwise try left.
                // tryPushDirection goes first so that actors still stop the nudge.
                if (CollisionResolver.isBlocking(tileType) && !CollisionResolver.isBlocking(tileType2))
                {
                    if (!isDanger(TileMap.getTile(tx + 1, ty)) && !CollisionResolver.isBlocking(TileMap.getTile(tx + 1, ty - 1)))
                    {
                        if (!tryPushDirection(control, (byte)3, 2, true))
                        {
                            control.moveX(2);
                        }
                    }
                    else if (!isWallSide(TileMap.getTile(tx - 1, ty)) && !CollisionResolver.isBlocking(TileMap.getTile(tx - 1, ty - 1)))
                    {
                        if (!tryPushDirection(control, (byte)2, 2, true))
                        {
                            control.moveX(-2);
                        }
                    }
                }

                if (CollisionResolver.isBlocking(tileType2) && !CollisionResolver.isBlocking(tileType))
                {
                    if (!isDanger(TileMap.getTile(t2x + 1, ty)) && !CollisionResolver.isBlocking(TileMap.getTile(t2x + 1, ty - 1)))
                    {
                        if (!tryPushDirection(control, (byte)3, 2, true))
                        {
                            control.moveX(2);
                        }
                    }
                    else if (!isWallSide(TileMap.getTile(t2x - 1, ty)) && !CollisionResolver.isBlocking(TileMap.getTile(t2x - 1, ty - 1)))
                    {
                        if (!tryPushDirection(control, (byte)2, 2, true))
                        {
                            control.moveX(-2);
                        }
                    }
                }

                return true;
            }

            // Reached when neither corner tile above blocks; if the control spans two columns and
            // the tile diagonally above is blocking, the control is shifted sideways to fit inside
            // one column.
            int tx2 = leftX >> 4;
            if (tx2 != rightX >> 4)
            {
                if (tx == tx2)
                {
                    if (isBlocking(TileMap.getTile(tx + 1, ty - 1)))
                    {
                        control.moveY(snap);
                        // Puts the right edge on the last pixel of column tx. Example: leftX 20
                        // and rightX 35 give tx 1 and a shift of 32 - 35 - 1 = -4, so rightX
                        // becomes 31.
                        control.moveX((tx + 1 << 4) - rightX - 1);
                        tryPushDirection(control, (byte)2, 2, true);
                        return true;
                    }
                }
                else if (isBlocking(TileMap.getTile(tx - 1, ty - 1)))
                {
                    control.moveY(snap);
                    // Puts the left edge one pixel inside column tx, at tx * 16 + 1.
                    control.moveX((tx << 4) - leftX + 1);
                    tryPushDirection(control, (byte)3, 2, true);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Vertical counterpart of separateHorizontally: it moves 2 pixels down when control.y is
     * larger, otherwise up, trying actors, then tiles, then a plain move.
     */
    private static void separateVertically(Actor control, Actor actor)
    {
        leftX = control.getLeft();
        topY = control.getTop();
        rightX = control.getRight();
        bottomY = control.getBottom();

        if (control.y > actor.y)
        {
            if (!CollisionResolver.tryPushDirection(control, (byte)1, 2, true) && !CollisionResolver.resolveDown(control, 2))
            {
                control.moveY(2);
            }
        }
        else if (!CollisionResolver.tryPushDirection(control, (byte)0, 2, true) && !CollisionResolver.resolveUp(control, 2))
        {
            control.moveY(-2);
        }
    }

    /**
     * Returns true when the control overlaps any active, non-roaming, non-pickup actor, or when
     * the tile under posX and posY is 0 or -2.
     */
    public static boolean isBlocked(Actor control)
    {
        boolean hit = false;

        for (int i = 4; i < ResourceLoader.objectCount; ++i)
        {
            boolean isOverlap = false;
            Actor actor = ResourceLoader.objects[i];
            if (!actor.active || actor.roaming || actor.pickup)
            {
                continue;
            }

            // Side effect: the shared cache is left holding the control's edges and those of the
            // last actor examined.
            leftX = control.getLeft();
            topY = control.getTop();
            rightX = control.getRight();
            bottomY = control.getBottom();
            otherLeft = actor.getLeft();
            otherTop = actor.getTop();
            otherRight = actor.getRight();
            otherBottom = actor.getBottom();

            if (otherLeft != otherRight)
            {
                isOverlap = (otherLeft < rightX && otherTop < bottomY && otherRight > leftX && otherBottom > topY);
            }

            if (isOverlap)
            {
                hit = true;
                break;
            }
        }

        if (hit)
        {
            return true;
        }

        byte tileType = TileMap.getTile(control.x >> 4, control.y >> 4);
        return tileType == 0 || tileType == -2;
    }

    /**
     * Mirror of resolveUp for the row below the bottom edge, using isPlatformTop as the trigger
     * set and isGround as the blocking set. snap is the offset to the last pixel of row ty.
     * Example: bottomY 37 gives ty 2 and snap 48 - 37 - 1 = 10, so the row below is reached only
     * when distance is 11 or more.
     */
    private static boolean resolveDown(Actor control, int distance)
    {
        int ty = bottomY >> 4;
        int tx = leftX >> 4;
        int t2x = rightX >> 4;

        int snap = (ty + 1 << 4) - bottomY - 1;
        if (snap < distance)
        {
            byte currentTile = TileMap.getTile(tx, ty + 1);
            byte nextTile = TileMap.getTile(t2x, ty + 1);

            if (CollisionResolver.isSolid(currentTile))
            {
                control.moveY(snap);
                if (GameScreen.usingSidekick)
                {
                    GameState.placeLeader((byte)1, false);
                }
                ScriptPlayer.triggerEvent(currentTile);
                return true;
            }

            if (GameScreen.usingSidekick)
            {
                if (isHazard(currentTile))
                {
                    control.moveY(snap);
                    return true;
                }

                return false;
            }

            if (GameScreen.sidekickReady && (isPlatformTop(currentTile) || isPlatformTop(nextTile)))
            {
                GameScreen.hitFlash = false;
                for (int i = 0; i < 100; ++i)
                {
                    System.arraycopy(GameState.reserveItems[i], 0, GameState.bagItems[i], 0, GameState.bagItems[i].length);
                }
                ScriptPlayer.activateEvent((byte)100);
                return true;
            }

            if (isGround(currentTile) || isGround(nextTile))
            {
                control.moveY(snap);

                // Left corner blocked: try 2 pixels right when the tiles to its right are open,
                // otherwise left, with the same order of actors first and then a plain move.
                if (isGround(currentTile) && !isGround(nextTile))
                {
                    if (!isDanger(TileMap.getTile(tx + 1, ty)) && !isGround(TileMap.getTile(tx + 1, ty + 1)))
                    {
                        if (!tryPushDirection(control, (byte)3, 2, true))
                        {
                            control.moveX(2);
                        }
                    }
                    else if (!isWallSide(TileMap.getTile(tx - 1, ty)) && !isGround(TileMap.getTile(tx - 1, ty + 1)))
                    {
                        if (!tryPushDirection(control, (byte)2, 2, true))
                        {
                            control.moveX(-2);
                        }
                    }
                }

                if (isGround(nextTile) && !isGround(currentTile))
                {
                    if (!isDanger(TileMap.getTile(t2x + 1, ty)) && !isGround(TileMap.getTile(t2x + 1, ty + 1)))
                    {
                        if (!tryPushDirection(control, (byte)3, 2, true))
                        {
                            control.moveX(2);
                        }
                    }
                    else if (!isWallSide(TileMap.getTile(t2x - 1, ty)) && !isGround(TileMap.getTile(t2x - 1, ty + 1)))
                    {
                        if (!tryPushDirection(control, (byte)2, 2, true))
                        {
                            control.moveX(-2);
                        }
                    }
                }

                return true;
            }

            int tx2 = leftX >> 4;
            if (tx2 != rightX >> 4)
            {
                if (tx == tx2)
                {
                    if (isGround(TileMap.getTile(tx + 1, ty + 1)))
                    {
                        // Puts the right edge on the last pixel of column tx before the actor
                        // check.
                        control.moveY(snap);
                        control.moveX((tx + 1 << 4) - rightX - 1);
                        tryPushDirection(control, (byte)2, 2, true);
                        return true;
                    }
                }
                else if (isGround(TileMap.getTile(tx - 1, ty + 1)))
                {
                    control.moveY(snap);
                    control.moveX((tx << 4) - leftX + 1);
                    tryPushDirection(control, (byte)3, 2, true);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Values 9 and up; every resolver tests this before the category sets, so those sets only
     * decide for values below 9.
     */
    private static boolean isSolid(byte tileType)
    {
        return tileType >= 9;
    }

    /**
     * Mirror of the vertical resolvers for the column left of the left edge, testing the bottom
     * and top rows. isLadder is the trigger set and isWallSide the blocking set. Example: leftX 20
     * gives tx 1 and snap 16 - 20 + 1 = -3, which is reached when distance is 4 or more.
     */
    private static boolean resolveLeft(Actor control, int distance)
    {
        int tx = leftX >> 4;
        int ty = bottomY >> 4;
        int ty2 = topY >> 4;
        int snap = (tx << 4) - leftX + 1;

        if (snap > -distance)
        {
            byte nearBottom = TileMap.getTile(tx - 1, ty);
            byte nearTop = TileMap.getTile(tx - 1, ty2);

            if (CollisionResolver.isSolid(nearBottom))
            {
                control.moveX(snap);
                if (GameScreen.usingSidekick)
                {
                    GameState.placeLeader((byte)2, false);
                }
                ScriptPlayer.triggerEvent(nearBottom);
                return true;
            }

            if (GameScreen.usingSidekick)
            {
                if (isHazard(nearBottom))
                {
                    control.moveX(snap);
                    return true;
                }

                return false;
            }

            if (GameScreen.sidekickReady && (CollisionResolver.isLadder(nearBottom) || CollisionResolver.isLadder(nearTop)))
            {
                GameScreen.hitFlash = false;
                for (int i = 0; i < 100; ++i)
                {
                    System.arraycopy(GameState.reserveItems[i], 0, GameState.bagItems[i], 0, GameState.bagItems[i].length);
                }
                ScriptPlayer.activateEvent((byte)100);
                return true;
            }

            if (CollisionResolver.isWallSide(nearBottom) || CollisionResolver.isWallSide(nearTop))
            {
                // After snapping, the control slides 2 pixels down when the tiles below are open,
                // otherwise up. Unlike resolveUp, this nudge is tried whether one row or both rows
                // block.
                control.moveX(snap);

                if (!isWallSide(TileMap.getTile(tx - 1, ty + 1)) && !CollisionResolver.isGround(TileMap.getTile(tx, ty + 1)))
                {
                    if (!tryPushDirection(control, (byte)1, 2, true))
                    {
                        control.moveY(2);
                    }
                }
                else if (!isWallSide(TileMap.getTile(tx - 1, ty - 1)) && !CollisionResolver.isBlocking(TileMap.getTile(tx, ty - 1)))
                {
                    if (!tryPushDirection(control, (byte)0, 2, true))
                    {
                        control.moveY(-2);
                    }
                }

                return true;
            }

            int ty3 = topY >> 4;
            if (ty3 != bottomY >> 4)
            {
                if (ty == ty3)
                {
                    if (isWallSide(TileMap.getTile(tx - 1, ty + 1)))
                    {
                        control.moveX(snap);
                        // Puts the bottom edge on the last pixel of row ty.
                        control.moveY((ty + 1 << 4) - bottomY - 1);
                        tryPushDirection(control, (byte)0, 2, true);
                        return true;
                    }
                }
                else if (isWallSide(TileMap.getTile(tx - 1, ty - 1)))
                {
                    control.moveX(snap);
                    // Puts the top edge one pixel inside row ty.
                    control.moveY((ty << 4) - topY + 1);
                    tryPushDirection(control, (byte)1, 2, true);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * -2 and below; only the sidekick path uses it, and it admits values that the category sets
     * don't list.
     */
    private static boolean isHazard(byte tileType)
    {
        return tileType <= -2;
    }

    /**
     * Mirror for the column right of the right edge, with isSpikeLike as the trigger set and
     * isDanger as the blocking set. Example: rightX 20 gives tx 1 and snap 32 - 20 - 1 = 11, which
     * is reached when distance is 12 or more.
     */
    private static boolean resolveRight(Actor control, int distance)
    {
        int tx = rightX >> 4;
        int ty = bottomY >> 4;
        int ty2 = topY >> 4;

        int snap = (tx + 1 << 4) - rightX - 1;
        if (snap < distance)
        {
            byte bottomTile = TileMap.getTile(tx + 1, ty);
            byte topTile = TileMap.getTile(tx + 1, ty2);

            if (CollisionResolver.isSolid(bottomTile))
            {
                control.moveX(snap);
                if (GameScreen.usingSidekick)
                {
                    GameState.placeLeader((byte)3, false);
                }
                ScriptPlayer.triggerEvent(bottomTile);
                return true;
            }

            if (GameScreen.usingSidekick)
            {
                if (isHazard(bottomTile))
                {
                    control.moveX(snap);
                    return true;
                }

                return false;
            }

            if (GameScreen.sidekickReady && (isSpikeLike(bottomTile) || isSpikeLike(topTile)))
            {
                GameScreen.hitFlash = false;
                for (int i = 0; i < 100; ++i)
                {
                    System.arraycopy(GameState.reserveItems[i], 0, GameState.bagItems[i], 0, GameState.bagItems[i].length);
                }

                ScriptPlayer.activateEvent((byte)100);
                return true;
            }

            if (isDanger(bottomTile) || isDanger(topTile))
            {
                control.moveX(snap);

                // Same slide as in resolveLeft: 2 pixels down when open, otherwise up.
                if (!isDanger(TileMap.getTile(tx + 1, ty + 1)) && !isGround(TileMap.getTile(tx, ty + 1)))
                {
                    if (!tryPushDirection(control, (byte)1, 2, true))
                    {
                        control.moveY(2);
                    }
                }
                else if (!isDanger(TileMap.getTile(tx + 1, ty - 1)) && !isBlocking(TileMap.getTile(tx, ty - 1)))
                {
                    if (!tryPushDirection(control, (byte)0, 2, true))
                    {
                        control.moveY(-2);
                    }
                }

                return true;
            }

            int ty3 = topY >> 4;
            if (ty3 != bottomY >> 4)
            {
                if (ty == ty3)
                {
                    if (isDanger(TileMap.getTile(tx + 1, ty + 1)))
                    {
                        control.moveX(snap);
                        control.moveY((ty + 1 << 4) - bottomY - 1);
                        tryPushDirection(control, (byte)0, 2, true);
                        return true;
                    }
                }
                else if (isDanger(TileMap.getTile(tx + 1, ty - 1)))
                {
                    control.moveX(snap);
                    control.moveY((ty << 4) - topY + 1);
                    tryPushDirection(control, (byte)1, 2, true);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Trigger set for upward moves; isBlocking is this set plus -2. Tile 0 is in every category
     * set, and -2 is in every blocking set.
     */
    private static boolean isSlope(byte tileType)
    {
        switch (tileType)
        {
        case 6:
        case 3:
        case 7:
        case 0:
            return true;

        default:
            return false;
        }
    }

    /**
     * Blocks upward moves in resolveUp and tryPushDirection, and serves as the upward open-tile
     * check in the horizontal resolvers.
     */
    private static boolean isBlocking(byte tileType)
    {
        switch (tileType)
        {
        case 6:
        case 3:
        case 7:
        case -2:
        case 0:
            return true;

        default:
            return false;
        }
    }

    /**
     * Trigger set for downward moves; isGround is this set plus -2.
     */
    private static boolean isPlatformTop(byte tileType)
    {
        switch (tileType)
        {
        case 5:
        case 1:
        case 8:
        case 0:
            return true;

        default:
            return false;
        }
    }

    /**
     * Blocks downward moves in resolveDown and tryPushDirection, and serves as the downward
     * open-tile check in resolveLeft and resolveRight.
     */
    private static boolean isGround(byte tileType)
    {
        switch (tileType)
        {
        case 5:
        case 1:
        case 8:
        case -2:
        case 0:
            return true;

        default:
            return false;
        }
    }

    /**
     * Trigger set for leftward moves; isWallSide is this set plus -2.
     */
    private static boolean isLadder(byte tileType)
    {
        switch (tileType)
        {
        case 7:
        case 4:
        case 8:
        case 0:
            return true;

        default:
            return false;
        }
    }

    /**
     * Blocks leftward moves, and serves as the left-side check for corner nudges in resolveUp and
     * resolveDown.
     */
    private static boolean isWallSide(byte tileType)
    {
        switch (tileType)
        {
        case 8:
        case 7:
        case 4:
        case -2:
        case 0:
            return true;

        default:
            return false;
        }
    }

    /**
     * Trigger set for rightward moves; isDanger is this set plus -2.
     */
    private static boolean isSpikeLike(byte tileType)
    {
        switch (tileType)
        {
        case 0:
        case 2:
        case 6:
        case 5:
            return true;

        default:
            return false;
        }
    }

    /**
     * Blocks rightward moves, and serves as the right-side check for corner nudges in resolveUp
     * and resolveDown.
     */
    private static boolean isDanger(byte tileType)
    {
        switch (tileType)
        {
        case 6:
        case 5:
        case 2:
        case -2:
        case 0:
            return true;
        }

        return false;
    }
}
