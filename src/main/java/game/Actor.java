/*
 * Base class for game actors whose state lives mostly in a short array given by bindAttributes,
 * which registers the actor with CGame and then calls initState. update runs a hook chosen by the
 * state in attrs[3]; walkTo and stepWalk drive a short walk, moving one step per call through
 * tryMove, which tests the map and other actors' bounds on each axis separately. stepAnimation
 * plays this actor's cutscene track, applying entries at their times and interpolating position
 * between them. Frame events read in checkAttack go to applyOption, which toggles the static flags
 * shared by all actors.
 */
package game;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {

    /**
     * Toggled by frame event 2; while set, applyMotion negates the frame offset before moving, so
     * the actor is pushed against its facing.
     */
    private static boolean reverse;

    /**
     * Per-actor attributes: 0 is the class index into CGame tables, 2 the flag bits, 3 the state,
     * 4 is compared with 100 in tryMove, 6 the animation, 7 the action, 8 and 9 the position, 10
     * to 13 a box, 15 the facing, 16 the direction when the array is long enough.
     */
    public short[] attrs;

    /**
     * Raised by each walkTo call and lowered in stepWalk only when it clears flag 2048.
     */
    public static byte spawnCount;

    /**
     * Toggled by frame event 9; it picks a frameDelay of 150 when on and 50 when off.
     */
    private static boolean slowMode;

    /**
     * Toggled by frame event 10 and cleared by resetFlags.
     */
    public static boolean freezeAi;

    /**
     * Toggled by frame event 11 and cleared by resetFlags.
     */
    public static boolean noClip;

    /**
     * Toggled by frame event 12 and cleared by resetFlags.
     */
    public static boolean godMode;

    /**
     * Toggled by frame event 13 and cleared by resetFlags.
     */
    public static boolean skipFrames;

    /**
     * Toggled by frame event 14 and cleared by resetFlags.
     */
    public static boolean debugView;

    /**
     * tryInteract does nothing for a dead actor, and returns true when the interaction it starts
     * sets this.
     */
    public boolean dead;

    public byte[][] pathTable;

    public static final byte[] actionCodes;

    /**
     * Candidate x from the last tryMove; it holds the attempted value even when the move was
     * blocked, and stepWalk reads it afterwards.
     */
    public short posX;

    public short posY;

    /**
     * Index of the current entry in this actor's cutscene track; stepAnimation moves it back or
     * forward until it brackets cutsceneTime.
     */
    int frameIndex;

    /**
     * State held just before the last setState, the same value as previousState.
     */
    public short prevState;

    /**
     * Copied from the animation's palette selectors on the first setFrameOffset call, and passed
     * to draw when class attribute 4 is set.
     */
    public short[] frameOffsets;

    /**
     * [0] is the frame within the current action and [1] the tick within that frame; setFrame
     * zeroes both.
     */
    public short[] animIndex = new short[2];

    /**
     * [1] is the step size for tryMove; [2] is kept within 0..[3] and [4] within 0..[5] by
     * clampMotion; [6] is returned by getAttack.
     */
    public short[] motion;

    public byte[] rawData;

    /**
     * Shared result buffer for getBoxes, so each call overwrites the array returned by the
     * previous call.
     */
    private short[] boxBuf = new short[4];

    /**
     * -1 means no effect; drawEffect puts it back to -1 once paintEffect reports the effect
     * finished.
     */
    private int effectId = -1;

    /**
     * Walk destination x set by walkTo; stepWalk snaps to it on overshoot.
     */
    public short targetX;

    public short targetY;

    public short speedX;

    public short speedY;

    /**
     * Facing applied by stepWalk when the walk ends.
     */
    public short arrivalFacing;

    /**
     * Number of blocked steps in the current walk; stepWalk gives up at 4.
     */
    public int stepCount;

    /**
     * 1 for the directions that move +x (see isRightward), else 0; updateFrame copies it into
     * attrs[16].
     */
    public short direction;

    /**
     * Copied into attrs[15] by syncFacing.
     */
    public short facing;

    /**
     * setState zeroes it for every actor except a Companion.
     */
    public short idleTimer;

    public int previousState;

    public byte[][] triggerTable;

    /**
     * Last state passed to setState.
     */
    public int nextState;

    /**
     * Index of this actor's track within the current cutscene; set to -1 when an entry with the
     * end bit is applied.
     */
    int scriptPos;

    static {
        actionCodes = new byte[]{2, 3, 4, 7, 8, 9, 15};
    }

    /**
     * frameDelay goes back to 50 only if slow mode was on, so a delay set elsewhere is left
     * untouched otherwise.
     */
    public static void resetFlags() {
        if (slowMode) {
            CGame.frameDelay = 50L;
        }
        slowMode = false;
        freezeAi = false;
        noClip = false;
        godMode = false;
        skipFrames = false;
        debugView = false;
        reverse = false;
    }

    /**
     * Swaps 0 with 1 and 2 with 3; any other value gives -1.
     */
    public static final byte reverseDir(int direction) {
        switch (direction) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
        }
        return -1;
    }

    /**
     * 0 gives 1 and every nonzero value gives 0.
     */
    public static short flip(short value) {
        return value == 0 ? (short) 1 : 0;
    }

    /**
     * Runs the option for a frame event code: most codes toggle one static flag, 8 plays effect 1
     * with 400, and 15 clears all flags. Codes not listed do nothing.
     */
    private static void applyOption(int action) {
        boolean reverseFlag;
        // Since reverseFlag is always true, each "flag ? false : reverseFlag" below simply inverts
        // the flag.
        reverseFlag = true;

        switch (action) {
            case 2:
                reverse = reverse ? false : reverseFlag;
                break;
            case 8:
                CGame.playEffect(1, 400);
                break;
            case 9:
                slowMode = slowMode ? false : reverseFlag;
                CGame.frameDelay = slowMode ? 150L : 50L;
                break;
            case 10:
                freezeAi = freezeAi ? false : reverseFlag;
                break;
            case 11:
                noClip = noClip ? false : reverseFlag;
                break;
            case 12:
                godMode = godMode ? false : reverseFlag;
                break;
            case 13:
                skipFrames = skipFrames ? false : reverseFlag;
                break;
            case 14:
                debugView = debugView ? false : reverseFlag;
                break;
            case 15:
                resetFlags();
                break;
            default:
                break;
        }
    }

    /**
     * Trial box moved by resolveCollision and compared with other actors' boxes of the same name.
     */
    private short[] bounds = new short[4];

    /**
     * Moves both corners, e.g. (10, 20, 30, 40) shifted by dx 5, dy 0 becomes (15, 20, 35, 40).
     */
    private void shiftBounds(int dx, int dy) {
        bounds[0] += dx;
        bounds[1] += dy;
        bounds[2] += dx;
        bounds[3] += dy;
    }

    /**
     * Only for classes with attribute 2: shifts the box by the proposed delta on one axis, tests
     * it against the player and then other actors that have flag 16 and attribute 2, and undoes
     * the shift on a hit. Returns true when blocked.
     */
    private boolean resolveCollision(boolean horizontal, int delta) {
        int index;
        boolean blocked = false;
        Actor actor = null;

        if (hasAttribute(2)) {
            int dx = horizontal ? delta : 0;
            int dy = horizontal ? 0 : delta;
            shiftBounds(dx, dy);

            boolean found = false;
            Actor player = CGame.player;
            if (player != null && player != this &&
                    player.hasFlag(16) && player.hasAttribute(2)) {
                found = RandomUtil.intersects(bounds, player.bounds);
            }

            boolean collision = found;
            if (!found) {
                // The player was tested above; the scan now walks CGame.actors from the end
                // downward and stops at the first hit.
                index = CGame.actors.length;

                while (--index > 0) {
                    actor = CGame.actors[index];
                    if (actor != null && actor != this &&
                            actor.hasFlag(16) && actor.hasAttribute(2)) {
                        collision = RandomUtil.intersects(bounds, actor.bounds);
                    }
                    if (collision) {
                        break;
                    }
                }
            }

            // The shift is reversed so the box stays where it was before the blocked move.
            if (collision) {
                shiftBounds(horizontal ? -delta : 0, horizontal ? 0 : -delta);
                blocked = true;
            }
        }

        return blocked;
    }

    /**
     * Boolean results are returned as 1 or 0 shorts, e.g. isGreater(5, 3) gives 1 and isGreater(3,
     * 3) gives 0.
     */
    public static short isGreater(int value, int threshold) {
        return value > threshold ? (short) 1 : 0;
    }

    public static short isZero(short value) {
        return value == 0 ? (short) 1 : 0;
    }

    public static short isOne(short value) {
        return value == 1 ? (short) 1 : 0;
    }

    /**
     * 1, 5 and 7 are the directions in which tryMove adds to x, so they count as rightward.
     */
    public static short isRightward(short direction) {
        boolean rightward = false;

        switch (direction) {
            case 1:
            case 5:
            case 7:
                rightward = true;
        }

        return rightward ? (short) 1 : 0;
    }

    /**
     * Clearing flag 16 also keeps this actor from blocking others in resolveCollision.
     */
    public final void clearHitBits() {
        clearFlag(16);
        clearFlag(8);
    }

    public final void setHitBits() {
        setFlag(16);
        setFlag(8);
    }

    /**
     * Called per tick during a cutscene. Its loop either applies the entry whose time equals
     * cutsceneTime or moves frameIndex until the current and next entries bracket that time, and
     * then interpolates position between them.
     */
    final void stepAnimation() {
        int actionId, param, frameCount;
        // each track entry is 9 bytes: time (2), action, parameter, x (2), y (2), flags
        byte[] track = CGame.cutsceneTracks[CGame.cutsceneId][scriptPos];
        frameCount = track.length / 9;
        int baseIdx;

        while (true) {
            baseIdx = frameIndex * 9;
            byte flags = track[baseIdx + 8];

            int startT = CGame.toShort(track[baseIdx], track[baseIdx + 1]);
            if (CGame.cutsceneTime == startT) {
                // An entry takes effect only when cutsceneTick is a multiple of 3; on other ticks
                // of a matching time it is not applied again.
                if (CGame.cutsceneTick % 3 != 0) {
                    // skip
                } else {
                    // A Portal keeps its flags and facing; only position, action and parameter
                    // come from the entry.
                    if (!(this instanceof Portal)) {
                        // Bit 1 or bit 2 hides the actor by clearing flag 16, and bit 2 also
                        // clears flag 8; with neither bit set, flag 16 is set.
                        if ((flags & 0x2) != 0x2 && (flags & 0x4) != 0x4) {
                            setFlag(16);
                        } else {
                            clearFlag(16);
                            if ((flags & 0x4) == 0x4) {
                                clearFlag(8);
                            }
                        }
                        // Bit 0 clear gives facing and direction 1, set gives 0; syncFacing and
                        // updateFrame copy them into attrs before refreshAnim.
                        if ((flags & 0x1) != 0x1) {
                            facing = 1;
                            syncFacing();
                            direction = 1;
                            updateFrame();
                            refreshAnim();
                        } else {
                            facing = 0;
                            syncFacing();
                            direction = 0;
                            updateFrame();
                            refreshAnim();
                        }
                    }
                    // The end bit stops the track: scriptPos becomes -1 and no interpolation
                    // follows.
                    boolean doEnd = (flags & 0x8) == 0x8;
                    if (doEnd) {
                        scriptPos = -1;
                        return;
                    } else {
                        actionId = track[baseIdx + 2] & 0xFF;
                        int offIdx1 = baseIdx + 4;
                        attrs[8] = CGame.toShort(track[offIdx1], track[offIdx1 + 1]);
                        int offIdx2 = baseIdx + 6;
                        attrs[9] = CGame.toShort(track[offIdx2], track[offIdx2 + 1]);
                        // The parameter is a signed byte; for actors whose kind is 1, non-negative
                        // values become cutsceneParam and negative ones give -1.
                        param = track[baseIdx + 3];
                        boolean isPositive = param >= 0;
                        if (CGame.actorKinds[attrs[0]] == 1) {
                            if (isPositive) {
                                CGame.cutsceneParam = (byte) param;
                            } else {
                                CGame.cutsceneParam = -1;
                            }
                        }
                        setFrame((short) actionId);
                    }
                }
                break;
            } else {
                // Past the last entry's time the loop stops on the current entry.
                short lastTime = CGame.toShort(track[track.length - 9], track[track.length - 9 + 1]);
                if (CGame.cutsceneTime > lastTime) {
                    break;
                }
                int tStart = CGame.toShort(track[baseIdx], track[baseIdx + 1]);
                // Strictly between this entry and the next: keep the index and interpolate below.
                if (CGame.cutsceneTime > tStart
                        && CGame.cutsceneTime < CGame.toShort(track[baseIdx + 9], track[baseIdx + 9 + 1])) {
                    break;
                }
                int tCheck = CGame.toShort(track[baseIdx], track[baseIdx + 1]);
                // Earlier than this entry: step back; going below the first entry hides the actor
                // and leaves the index at 0.
                if (CGame.cutsceneTime < tCheck) {
                    --frameIndex;
                    if (frameIndex < 0) {
                        clearFlag(16);
                        frameIndex = 0;
                        return;
                    }
                } else {
                    // At or after the next entry: advance, then test again on the next pass of the
                    // loop.
                    int tNext = CGame.toShort(track[baseIdx + 9], track[baseIdx + 9 + 1]);
                    if (CGame.cutsceneTime >= tNext) {
                        ++frameIndex;
                    }
                }
            }
        }

        // The last entry has no successor to move toward, so its position stands.
        if (frameIndex >= frameCount - 1) return;

        int idx1 = baseIdx + 4;
        short startX = CGame.toShort(track[idx1], track[idx1 + 1]);
        int idx2 = baseIdx + 6;
        short startY = CGame.toShort(track[idx2], track[idx2 + 1]);
        short endX = CGame.toShort(track[idx1 + 9], track[idx1 + 9 + 1]);
        short endY = CGame.toShort(track[idx2 + 9], track[idx2 + 9 + 1]);

        // The time span is in ticks, three per time unit. Example: entries at times 10 and 14 give
        // a span of 12. With startX = 100, the next x at 160 and tick 36, the offset is 6 and x
        // becomes 100 + 60 * 6 / 12 = 130.
        int timeRange = (CGame.toShort(track[baseIdx + 9], track[baseIdx + 9 + 1])
                - CGame.toShort(track[baseIdx], track[baseIdx + 1])) * 3;
        int timeOffset = CGame.cutsceneTick - CGame.toShort(track[baseIdx], track[baseIdx + 1]) * 3;

        // Multiplying before dividing keeps precision: with the sample numbers, 60 * 6 / 12 gives
        // 30, while dividing first would give 0.
        attrs[8] = (short) (startX + (endX - startX) * timeOffset / timeRange);
        attrs[9] = (short) (startY + timeOffset * (endY - startY) / timeRange);
    }

    /**
     * Keeps the value changed by addHp within 0..motion[3] and the one changed by addMp within
     * 0..motion[5].
     */
    public final void clampMotion() {
        if (motion[2] < 0) {
            motion[2] = 0;
        } else if (motion[2] > motion[3]) {
            motion[2] = motion[3];
        }

        if (motion[4] < 0) {
            motion[4] = 0;
        } else if (motion[4] > motion[5]) {
            motion[4] = motion[5];
        }
    }

    /**
     * Classes with attribute 1 never advance, flag 4096 holds the frame set by setLastFrame, and a
     * negative animation or action index skips the update.
     */
    public final void advanceAnimation() {
        if (!hasAttribute(1) && !hasFlag(4096)) {
            short animIdx = attrs[6];
            short eventIdx = attrs[7];

            if (animIdx >= 0 && eventIdx >= 0) {
                Animator anim = CGame.animations[animIdx];
                if (anim != null) {
                    anim.update(eventIdx, animIndex);
                }
            }
        }
    }

    /**
     * Uses the current frame's offset as a one-off step along the facing, then restores motion[1],
     * so the normal step size is unchanged. With reverse set, an offset of 3 becomes a step of -3
     * and moves the actor backward.
     */
    public final void applyMotion() {
        short rate = (short) getFrameOffset();
        if (rate != 0) {
            short savedSpeed = motion[1];

            if (reverse) {
                motion[1] = (short) (-rate);
            } else {
                motion[1] = rate;
            }

            tryMove(attrs[15], 0, 0);
            motion[1] = savedSpeed;
        }
    }

    public final void syncFacing() {
        attrs[15] = facing;
    }

    public int getFrameEventParam() {
        return CGame.animations[attrs[6]].getFrameEventParam(attrs[7], animIndex[0]);
    }

    /**
     * Returns null for a negative animation id, and also when the animation is not loaded, in
     * which case it prints a message with the actor and class ids.
     */
    public final Animator getAnimation() {
        Animator result = null;

        short id = attrs[6];

        if (id >= 0) {
            result = CGame.animations[id];
            if (result == null) {
                System.out.println(
                        ">>ERROR\uff1a\u52a8\u753b\u8d44\u6e90\u6ca1\u6709\u8f7d\u5165 =null!! getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID="
                                + attrs[1] + "\n\tclassID=" + attrs[0]);
            }
        }

        return result;
    }

    public final short getAttack() {
        return motion[6];
    }

    public abstract void initState();

    /**
     * The offset is stored in the high byte of the entry, e.g. offset 2 is stored as 512.
     */
    public final void setFrameOffset(int frame, int offset, int duration) {
        if (frameOffsets == null && attrs[6] != -1) {
            frameOffsets = CGame.animations[attrs[6]].copyPaletteSelectors();
        }

        frameOffsets[frame] = (short) (offset << 8);
    }

    /**
     * Starts a walk to (x, y) in state 100. Flag 2048 and the spawnCount increment are undone
     * together in stepWalk when the walk ends. arrivalFacing is the facing used on arrival.
     */
    public final void walkTo(int x, int y, int arrivalFacing, boolean overwrite) {
        targetX = (short) x;
        targetY = (short) y;
        this.arrivalFacing = (short) arrivalFacing;
        stepCount = 0;
        setState((short) 100);
        setFlag(2048);
        spawnCount = (byte) (spawnCount + 1);
    }

    /**
     * sw is false only when attrs has slot 16 and it holds a nonzero direction. Classes with
     * attribute 4 draw with frameOffsets. The effect is drawn 50 units higher unless flag 8192 is
     * set.
     */
    public void paint(Graphics g, int x, int y) {
        Animator anim = getAnimation();

        if (anim != null) {
            int len = attrs.length;
            boolean sw = !(len > 16 && attrs[16] != 0);

            if (hasAttribute(4)) {
                anim.draw(g, attrs[7], animIndex[0], x, y, sw, frameOffsets, false);
            } else {
                anim.drawFrame(g, attrs[7], animIndex[0], x, y, sw, false);
            }

            if (!hasFlag(8192)) {
                drawEffect(g, x, y - 50);
            }
        }
    }

    /**
     * The old state is saved before it is overwritten, and refreshAnim runs last so it sees the
     * new state.
     */
    public void setState(short state) {
        nextState = state;
        previousState = attrs[3];
        prevState = attrs[3];
        attrs[3] = state;

        if (!(this instanceof Companion)) {
            idleTimer = 0;
        }

        refreshAnim();
    }

    public void setPosition(short x, short y) {
        attrs[8] = x;
        attrs[9] = y;
    }

    /**
     * attrs is assigned first so that registration and initState work on the new array.
     */
    public void bindAttributes(short[] attrArray) {
        attrs = attrArray;
        CGame.registerActor(this);
        initState();
    }

    /**
     * Only states 1, 2, 5, 6, 8 and 100 run a hook; any other state does nothing. The result is
     * always false.
     */
    public boolean update() {
        switch (attrs[3]) {
            case 1:
                onStart();
                break;
            case 2:
                onInteract();
                break;
            case 5:
                onDeath();
                break;
            case 6:
                onAttack();
                break;
            case 8:
                onHit();
                break;
            case 100:
                stepWalk();
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Returns true when at least one axis moved. Direction 14 moves along the facing by speed,
     * limited by the camera box. Direction -1 moves by (speed, stepY) and keeps the actor 8 units
     * inside the map. Any other direction steps by motion[1].
     */
    public final boolean tryMove(int direction, int speed, int stepY) {
        boolean moved = false;
        boolean blockedX = false;
        boolean blockedY = false;

        // The starting position is kept so each axis can be tested on its own and the cell can be
        // restored.
        short oldX = attrs[8];
        posX = oldX;
        short oldY = attrs[9];
        posY = oldY;

        // The layer-1 cell under the actor is emptied while the move is tested and put back from
        // savedData at the end.
        int savedData = CGame.map.getCell((byte) 1, oldX, oldY);
        CGame.map.setTile((byte) 1, oldX, oldY, (byte) -1);

        if (direction == 14) {
            short dirAttr = attrs[15];
            short[] region = CGame.camera.getBoxes();

            // Within 25 units of the camera box's left or right edge the speed drops to 0, so x
            // does not move on this call.
            if (posX - 25 < region[0] || posX + 25 > region[2]) {
                speed = 0;
            }

            // The player's facing is latched on the first such move; for facings 2 and 3, a
            // latched 0 moves +x and a latched 1 moves -x.
            if (CGame.player.lockedFacing == -1) {
                CGame.player.lockedFacing = CGame.player.attrs[15];
            }

            switch (dirAttr) {
                case 0:
                    // Each step is taken only if it keeps x above 0 or below the map width, e.g.
                    // posX 5 with speed 8 does not move.
                    if (posX > speed) {
                        posX -= speed;
                    }
                    break;
                case 1:
                    if (posX < CGame.map.getWidth() - speed) {
                        posX += speed;
                    }
                    break;
                case 2:
                case 3:
                    switch (CGame.player.lockedFacing) {
                        case 0:
                            if (posX < CGame.map.getWidth() - speed) {
                                posX += speed;
                            }
                            break;
                        case 1:
                            if (posX > speed) {
                                posX -= speed;
                            }
                            break;
                    }
                    break;
                case 4:
                    if (posX > speed) {
                        posX -= speed;
                    }
                    break;
                case 5:
                    if (posX < CGame.map.getWidth() - speed) {
                        posX += speed;
                    }
                    break;
                case 6:
                    if (posX > speed) {
                        posX -= speed;
                    }
                    break;
                case 7:
                    if (posX < CGame.map.getWidth() - speed) {
                        posX += speed;
                    }
                    break;
            }
        } else if (direction != -1) {
            // Other directions step by motion[1]: 0 and 1 move on x, 2 and 3 on y, and 4 to 7 on
            // both axes, each axis checked against the map edge separately.
            short moveAmt = motion[1];
            switch (direction) {
                case 0:
                    if (posX > moveAmt) {
                        posX -= moveAmt;
                    }
                    break;
                case 1:
                    if (posX < CGame.map.getWidth() - moveAmt) {
                        posX += moveAmt;
                    }
                    break;
                case 2:
                    if (posY > moveAmt) {
                        posY -= moveAmt;
                    }
                    break;
                case 3:
                    if (posY < CGame.map.getHeight() - moveAmt) {
                        posY += moveAmt;
                    }
                    break;
                case 4:
                    if (posY > moveAmt) {
                        posY -= moveAmt;
                    }
                    if (posX > moveAmt) {
                        posX -= moveAmt;
                    }
                    break;
                case 5:
                    if (posY > moveAmt) {
                        posY -= moveAmt;
                    }
                    if (posX < CGame.map.getWidth() - moveAmt) {
                        posX += moveAmt;
                    }
                    break;
                case 6:
                    if (posY < CGame.map.getHeight() - moveAmt) {
                        posY += moveAmt;
                    }
                    if (posX > moveAmt) {
                        posX -= moveAmt;
                    }
                    break;
                case 7:
                    if (posY < CGame.map.getHeight() - moveAmt) {
                        posY += moveAmt;
                    }
                    if (posX < CGame.map.getWidth() - moveAmt) {
                        posX += moveAmt;
                    }
                    break;
            }
        } else {
            // Raw displacement, then clamping: a value at or beyond an edge is put 8 inside it,
            // e.g. x -3 becomes 8 and, on a map 320 wide, 325 becomes 312.
            posX += speed;
            posY += stepY;

            if (posX <= 0) {
                posX = 8;
            } else if (posX >= CGame.map.getWidth()) {
                posX = (short) (CGame.map.getWidth() - 8);
            }

            if (posY <= 0) {
                posY = 8;
            } else if (posY >= CGame.map.getHeight()) {
                posY = (short) (CGame.map.getHeight() - 8);
            }
        }

        // Each axis is tested with the other coordinate at its old value. With attrs[4] at 100
        // only an Enemy's x move is tested, and all other moves go unchecked.
        if (attrs[4] != 100) {
            if (oldX != posX) {
                blockedX = CGame.map.isBlocked(posX, oldY);
                if (!blockedX) {
                    blockedX = resolveCollision(true, posX - oldX);
                }

                if (this instanceof Enemy) {
                    // A free move clears ignoreBlocking. While it stays set, a blocked x move is let
                    // through.
                    if (!blockedX && Enemy.ignoreBlocking) {
                        Enemy.ignoreBlocking = false;
                    }
                    if (blockedX && Enemy.ignoreBlocking) {
                        blockedX = false;
                    }
                }
            }
            if (oldY != posY) {
                blockedY = CGame.map.isBlocked(oldX, posY);
                if (!blockedY) {
                    blockedY = resolveCollision(false, posY - oldY);
                }
            }
        } else {
            if (this instanceof Enemy && oldX != posX) {
                blockedX = CGame.map.isBlocked(posX, oldY);
                if (!blockedX) {
                    blockedX = resolveCollision(true, posX - oldX);
                }
            }
        }

        // Battle units, other than EnemyAi, that would leave viewRect are held on both axes.
        if (this instanceof BattleUnit && !(this instanceof EnemyAi)) {
            boolean inRange = RandomUtil.contains(posX, posY, CGame.viewRect);
            if (!inRange) {
                blockedX = true;
                blockedY = true;
            }
        }

        // Flag 4096 holds an Enemy or BattleUnit in place on both axes.
        if ((this instanceof Enemy || this instanceof BattleUnit) && hasFlag(4096)) {
            blockedX = true;
            blockedY = true;
        }

        // The axes are committed separately, so a blocked x move still lets a free y move through.
        if (!blockedX) {
            setPosition(posX, attrs[9]);
        }

        if (!blockedY) {
            setPosition(attrs[8], posY);
        }

        CGame.map.setTile((byte) 1, oldX, oldY, (byte) savedData);

        // Counts as moved only if some axis both changed and was not blocked.
        if ((!blockedX && oldX != posX) || (!blockedY && oldY != posY)) {
            moved = true;
        }

        return moved;
    }

    /**
     * Takes a hit of damage from attacker; the base actor takes none and reports the hit.
     */
    public boolean takeHit(Actor attacker, int damage) {
        return true;
    }

    /**
     * Copies attrs[10..13] into boxBuf, so the result changes on the next call.
     */
    public final short[] getBoxes() {
        boxBuf[0] = attrs[10];
        boxBuf[1] = attrs[11];
        boxBuf[2] = attrs[12];
        boxBuf[3] = attrs[13];
        return boxBuf;
    }

    public abstract byte[][] getFrameBoxes();

    public void updateFrame() {
        // An attrs of 16 entries or fewer has no slot 16 for direction.
        if (attrs.length > 16) {
            attrs[16] = direction;
        }
    }

    /**
     * Exceptions from the animation are printed and 0 is returned.
     */
    public final int getActionSpeed() {
        Animator anim = CGame.animations[attrs[6]];
        int result = 0;

        try {
            result = anim.getActionSpeed(attrs[7]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void onHit() {
    }

    /**
     * Not drawn in gameState 9 or when current is 0 or less. The bar is centred on the actor's
     * screen x, 20 above the top of its collision box; the filled part is 40 * current / max wide,
     * e.g. 25 of 100 gives 10.
     */
    public final void drawHealthBar(Graphics g, int current, int max) {
        if (CGame.gameState != 9 && current > 0) {
            short[] box = getCollisionBox();

            int barWidth = 40;
            int barHeight = 2;
            int barX = attrs[8] - CGame.cameraX;
            int barY = attrs[9] - CGame.cameraY -
                    (box[3] - box[1]) - 20;

            g.setColor(4863554);
            g.fillRect(barX - barWidth / 2 - 2, barY - 3, barWidth + 4, barHeight + 4);

            g.setColor(16768117);
            g.fillRect(barX - barWidth / 2 - 1, barY - 2, barWidth + 2, barHeight + 2);

            g.setColor(4863554);
            g.fillRect(barX - barWidth / 2, barY - 1, barWidth, barHeight);

            g.setColor(16711680);
            g.fillRect(barX - barWidth / 2, barY - 1, (barWidth * current / max), barHeight);

            // The clip is set to the full 400 by 240 area after drawing.
            g.setClip(0, 0, 400, 240);
        }
    }

    /**
     * An attrs of length 15 has no slot 15, so the call is ignored.
     */
    public void setFacing(short facing) {
        if (attrs.length != 15) {
            attrs[15] = facing;
            refreshAnim();
        }
    }

    public abstract boolean canBeHit();

    /**
     * True when any bit of the mask is set in attrs[2].
     */
    public final boolean hasFlag(int flagMask) {
        return (attrs[2] & flagMask) != 0;
    }

    /**
     * Compares vertical positions by kind: a Boss is always in range, an Enemy within 14 of its
     * homeY, a BattleUnit within 25 of its landY, and any other actor within 40 of this one's y.
     */
    public final boolean isInRange(Actor other) {
        boolean inRange;

        if (other instanceof Enemy) {
            Enemy enemy = (Enemy) other;
            if (other instanceof Boss) {
                inRange = true;
            } else {
                inRange = Math.abs(enemy.homeY - attrs[9]) <= 14;
            }
        } else if (!(other instanceof BattleUnit) && !(other instanceof EnemyAi)) {
            inRange = Math.abs(other.attrs[9] - attrs[9]) <= 40 ? true :
                    Math.abs(other.attrs[9] - attrs[9]) <= 14;
        } else {
            inRange = Math.abs(((BattleUnit) other).landY - attrs[9]) <= 25;
        }

        return inRange;
    }

    /**
     * Takes box type 2 of the current frame, mirrors it on x when there is no nonzero direction in
     * slot 16 or both x values are 0, then moves it to the actor's position; e.g. x from -10 to 20
     * becomes -20 to 10.
     */
    public final short[] getBounds() {
        short[] boxes = CGame.animations[attrs[6]].getBox((byte) 2, attrs[7], animIndex[0]);
        if (boxes[0] == 0 && boxes[0] == boxes[2] ||
                attrs.length <= 16 || attrs[16] == 0) {
            short left = boxes[0];
            boxes[0] = (short) (-boxes[2]);
            boxes[2] = (short) (-left);
        }
        RandomUtil.translate(boxes, attrs[8], attrs[9]);
        return boxes;
    }

    public final int getActionJumpSpeed() {
        return CGame.animations[attrs[6]].getActionJumpSpeed(attrs[7]);
    }

    public void onStart() {
    }

    /**
     * Draws the effect, if any, and drops it once paintEffect reports it finished.
     */
    public final void drawEffect(Graphics g, int x, int y) {
        if (effectId != -1) {
            boolean finished = CGame.paintEffect(g, (byte) 0, effectId, x, y, false);
            if (finished) {
                setEffect(-1);
            }
        }
    }

    public final void resetPhase(short state) {
        // Puts attrs[4] at 0, the slot tryMove compares with 100.
        attrs[4] = 0;
    }

    /**
     * Jumps to the last tick of the last frame and holds there with flag 4096. advanceAnimation then
     * stops advancing it until setFrame clears the flag.
     */
    public final void setLastFrame(boolean isLast) {
        // Durations count from 1 and ticks from 0, so with 5 frames and a last frame of 3 ticks
        // the index becomes (4, 2).
        Animator anim = getAnimation();
        int count = anim.getSequenceLength(attrs[7]);
        short lastIdx = (short) (anim.getFrameDuration(attrs[7], count - 1) - 1);
        animIndex[0] = (short) (count - 1);
        animIndex[1] = lastIdx;
        setFlag(4096);
    }

    /**
     * Class-wide bits read from CGame.classFlags by class index, unlike hasFlag, which reads this
     * actor's own bits.
     */
    public final boolean hasAttribute(int attr) {
        return (CGame.classFlags[attrs[0]] & attr) != 0;
    }

    /**
     * Returns null when the animation is not loaded; otherwise takes box type 1 and mirrors and
     * translates it as getBounds does.
     */
    public final short[] getCollisionBox() {
        short[] bounds;

        if (CGame.animations[attrs[6]] == null) {
            bounds = null;
        } else {
            bounds = CGame.animations[attrs[6]].getBox(
                    (byte) 1, attrs[7], animIndex[0]);
            if ((bounds[0] == 0 && bounds[0] == bounds[2]) ||
                    attrs.length <= 16 || attrs[16] == 0) {
                short left = bounds[0];
                bounds[0] = (short) (-bounds[2]);
                bounds[2] = (short) (-left);
            }
            RandomUtil.translate(bounds, attrs[8], attrs[9]);
        }

        return bounds;
    }

    public final int getActionGravity() {
        return CGame.animations[attrs[6]].getActionGravity(attrs[7]);
    }

    public void onDeath() {
    }

    /**
     * The sum is clamped afterwards, e.g. 95 plus 10 with a cap of 100 gives 100.
     */
    public void addHp(int delta) {
        motion[2] += delta;
        clampMotion();
    }

    /**
     * Clears the hold from setLastFrame so advanceAnimation resumes, and restarts at frame 0, tick
     * 0.
     */
    public final void setFrame(short frame) {
        if (hasFlag(4096)) {
            clearFlag(4096);
        }

        attrs[7] = frame;
        animIndex[1] = 0;
        animIndex[0] = 0;
    }

    /**
     * Needs attrs[5] to be non-negative, a living actor and no active ComboPuzzle; returns true
     * only if the interaction left the actor dead.
     */
    public final boolean tryInteract() {
        if (attrs[5] >= 0 && !dead && !ComboPuzzle.active) {
            CGame.interact(this);
            if (dead) {
                return true;
            }
            return false;
        }

        return false;
    }

    public final int getFrameCount() {
        return CGame.animations[attrs[6]].getFrameDuration(attrs[7], animIndex[0]);
    }

    public abstract void refreshAnim();

    /**
     * True only on the first tick of the first frame.
     */
    public final boolean isIdle() {
        return animIndex[0] == 0 && animIndex[1] == 0;
    }

    public final int getFrameOffset() {
        return CGame.animations[attrs[6]].getFrameOffset(
                attrs[7], animIndex[0]);
    }

    public void addGold(int unused) {
    }

    /**
     * True when the current frame is the last one and its tick counter is at 0.
     */
    public final boolean isAnimFinished() {
        boolean endFlag = CGame.animations[attrs[6]].isLastFrame(
                attrs[7], animIndex[0]);
        if (animIndex[1] == 0 && endFlag) {
            return true;
        } else {
            return false;
        }
    }

    public final int getFrameTotal() {
        return CGame.animations[attrs[6]].getFrameTotal(attrs[7]);
    }

    public void onAttack() {
    }

    public final void setFlag(int flagMask) {
        attrs[2] = (short) (attrs[2] | flagMask);
    }

    /**
     * A BattleUnit applies any frame event code as an option, while other actors apply only codes
     * below 10, so codes 10 to 15 act only through battle units. The result is true only on tick 0
     * with a code from 1 to 7; e.g. code 9 toggles slow mode and returns false.
     */
    public final boolean checkAttack() {
        int actionCode = CGame.animations[attrs[6]].getFrameEvent(
                attrs[7], animIndex[0]);

        if (this instanceof BattleUnit) {
            applyOption(actionCode);
        } else if (actionCode < 10) {
            applyOption(actionCode);
        }

        return animIndex[1] == 0 && actionCode > 0 && actionCode < 8;
    }

    public final int getAnimDuration() {
        return CGame.animations[attrs[6]].getDuration(attrs[7], animIndex);
    }

    public final void clearFlag(int flagMask) {
        attrs[2] = (short) (attrs[2] & (~flagMask));
    }

    public final boolean isWaiting() {
        return hasFlag(256) || hasFlag(512);
    }

    public final void setEffect(int effectId) {
        if (this.effectId != effectId) {
            this.effectId = effectId;
        }
    }

    /**
     * Has effect only from stage 3 on.
     */
    public final void addMp(int delta) {
        if (CGame.stage >= 3) {
            motion[4] += delta;
            clampMotion();
        }
    }

    public void onInteract() {
    }

    /**
     * One step of the walk started by walkTo. x is closed first, then y.
     */
    public void stepWalk() {
        // x is closed first; when the actor already stands on the target, dir stays 1.
        int dir = 1;
        if (attrs[8] < targetX) {
            dir = 1;
        } else if (attrs[8] > targetX) {
            dir = 0;
        } else if (attrs[9] < targetY) {
            dir = 3;
        } else if (attrs[9] > targetY) {
            dir = 2;
        }

        if (dir != attrs[15]) {
            setFacing((short) dir);
        }
        direction = isRightward((short) dir);
        updateFrame();

        // Each blocked step counts toward the limit of 4.
        if (!tryMove(attrs[15], 0, 0)) {
            stepCount++;
        }

        // An overshoot past the target along the facing is snapped back, e.g. facing 1, target 100
        // and posX 102 set x to 100.
        switch (attrs[15]) {
            case 0:
                if (posX < targetX) attrs[8] = targetX;
                break;
            case 1:
                if (posX > targetX) attrs[8] = targetX;
                break;
            case 2:
                if (posY < targetY) attrs[9] = targetY;
                break;
            case 3:
                if (posY > targetY) attrs[9] = targetY;
                break;
        }

        // Ends at the target or after 4 blocked steps: state 0, arrival facing, and flag 2048 and
        // spawnCount undone once.
        if (stepCount >= 4 || (attrs[8] == targetX && attrs[9] == targetY)) {
            setState((short) 0);
            setFacing(arrivalFacing);
            direction = isRightward(arrivalFacing);
            updateFrame();

            if (hasFlag(2048)) {
                clearFlag(2048);
                spawnCount = (byte) (spawnCount - 1);
            }
        }
    }
}
