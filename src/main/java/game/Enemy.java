/*
 * Enemy is a computer-controlled Actor whose whole life runs through a state number in attrs[3]
 * and the shared attrs and motion arrays. initState copies spawn attributes into motion, computes
 * level-based stats and then either starts a scripted patrol or enters a start state. After that,
 * each update tick either advances the patrol path or calls think() to pick a behaviour code and
 * dispatches on the state. attackPlayer applies hits on finished animation frames. takeHit and
 * addHp lower health, and at zero health the enemy drops through state 18 into state 19, where
 * onHit grants experience and rolls loot; initState must run first because it allocates motion.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Movement and facing use inherited fields (attrs[8]/attrs[9] position, attrs[15] current facing,
 * attrs[16] mirror flag), which every method here reads and writes directly.
 */
public class Enemy extends Actor {
    /**
     * refreshAnim indexes this table by state number and takes column 0 as the frame; its length
     * check means any state past the end of the table keeps whatever frame it already had.
     */
    static short[][] stateFrames = {};
    /**
     * Static, so it is shared by every enemy; this class only ever sets it to true, when an enemy
     * in state 12 reaches its landing height.
     */
    public static boolean ignoreBlocking = false;
    private int hitCounter;
    /**
     * Ground level: while grounded, update copies attrs[9] here every tick, so it is the landing
     * height for jumps and the spawn height for drops (homeY + 3).
     */
    public short homeY;
    /**
     * Behaviour code chosen by think(): 1-8 and 9-16 are two direction groups that update turns
     * into a facing, 17 leads to state 7, 18 to state attackType + 3, 19 to state 8, and 0 means
     * no special choice.
     */
    private int behavior;
    /**
     * Read only by addHp, where true shifts the damage digit sprites up by 10 actions.
     */
    boolean flipped;
    /**
     * One row per route step: [0] step-set index into GameTables.pathSteps, [1] repeat count, [2]
     * repeats done, [3] current pair index, [4] frame to show while on that row.
     */
    private short[][] patrolPath;
    /**
     * 0, 1 or 2 from nextInt(3); behaviour 18 enters state attackType + 3, so it selects state 3,
     * 4 or 5, and setState resets it to 0 whenever the enemy leaves state 0.
     */
    private int attackType;
    /**
     * Vertical speed added to attrs[9] each airborne tick, then increased by gravity, so a
     * negative start value rises and falls back.
     */
    private short velocityY;
    /**
     * Created in initState and reused in onHit as the death animation; paint draws it whenever
     * motion[2] has dropped to zero or below.
     */
    private SpriteAnimation deathEffect;
    private boolean hasShot;
    private SpriteAnimation dropEffect;
    /**
     * Recomputed each AI tick in update; when true, states 1 and 2 fall straight back to state 0
     * instead of moving.
     */
    private boolean inRange;
    /**
     * Splits onHit into two phases: the first call rewards experience and sets this; later calls
     * roll the drops.
     */
    private boolean deathStarted;
    /**
     * Set by attackPlayer when the player's box was overlapped this frame; while false, update
     * advances animIndex[1] by the frame count on finished frames.
     */
    private boolean collided;
    private boolean airborne;
    /**
     * Counts AI ticks since the last takeHit; more than 5 makes the next hit reset motion[15] to
     * motion[14] first.
     */
    private int missStreak;
    /**
     * Clamped to 0..maxHealth by addHp; separate from the short copy kept in motion[2].
     */
    private int health;
    private int maxHealth;
    /**
     * Number of extra patrol loops done when motion[36] sets a finite repeat limit.
     */
    private int cycles;
    private short gravity;
    private SpriteAnimation idleSprite = new SpriteAnimation(CGame.effectSprite, (short) 66, 0, 0, 0, 0, false, 0, 100);
    private SpriteAnimation walkSprite = new SpriteAnimation(CGame.effectSprite, (short) 66, 0, 0, 0, 0, false, 0, 100);
    private SpriteAnimation attackSprite = new SpriteAnimation(CGame.effectSprite, (short) 66, 0, 0, 0, 0, false, 0, 100);
    /**
     * Each think() branch owns one of these counters; -1 means idle, and a branch that is chosen
     * sets its own counter and forces all the others to -1, so its own clause keeps winning until
     * the counter runs out.
     */
    private int chaseCooldown = -1;
    private int fleeCooldown = -1;
    private int rangedCooldown = -1;
    private int meleeCooldown = -1;
    private int wanderCooldown = -1;
    private int specialCooldown = -1;
    private int stunCooldown = -1;
    private boolean wasHit = false;
    /**
     * Set by initState when flag 1024 is present; a controlled enemy skips patrol and AI and only
     * snaps back to controlledState whenever its animation goes idle.
     */
    public boolean controlled = false;
    private short controlledState = 0;
    /**
     * Twelve level-scaled values from loadStats: index 1 is max health, 3-6 are copied into
     * motion[4..8], and 11 is the experience reward used by onHit.
     */
    private short[] stats = new short[12];
    /**
     * Hurt states reset this to 30 each tick; paint counts it down and draws the health bar while
     * it is positive, so the bar lingers for 30 painted frames after those states end.
     */
    private int stunTimer = 0;
    /**
     * Direction remembered by think's ranged branch; it is refreshed only while rangedCooldown is
     * above 10, so it stays fixed for the rest of that countdown.
     */
    private int lastDirection = -1;

    // Maps the angle towards the target onto one of eight directions.
    private short directionTo(int targetX, int targetY, int segments) {
        // The delta from this enemy's position to the target goes to RandomUtil.angle, and the
        // result is sorted into bands of 32 units below.
        int angle = RandomUtil.angle(targetX - this.attrs[8], targetY - this.attrs[9]);
        short result = -1;
        switch (8) {
            case 8:
                // Bands are half-open and 32 wide: (16,48]→7, (48,80]→3, (80,112]→6, (112,144]→0,
                // (144,176]→4, (176,208]→2, (208,240]→5, and everything else (16 or less, above
                // 240) →1; for example an angle of 100 gives 6, so the result is always one of
                // 0..7.
                if (16 < angle && angle <= 48) {
                    result = 7;
                } else if (48 < angle && angle <= 80) {
                    result = 3;
                } else if (80 < angle && angle <= 112) {
                    result = 6;
                } else if (112 < angle && angle <= 144) {
                    result = 0;
                } else if (144 < angle && angle <= 176) {
                    result = 4;
                } else if (176 < angle && angle <= 208) {
                    result = 2;
                } else if (208 < angle && angle <= 240) {
                    result = 5;
                } else {
                    result = 1;
                }
                break;
        }
        return result;
    }

    // Raises the combat values by the given percentage.
    private void boostStats(int percent) {
        // motion[14..33] holds the hit counters, the six detection box sizes and the six branch
        // chances used by think, so a 50% boost turns a 600-wide box into 900 and a 40% chance
        // into 60%; integer division truncates, so a value of 3 at 50% becomes 4.
        for (int i = 14; i <= 33; i = (short) (i + 1)) {
            this.motion[i] = (short) (this.motion[i] + ((this.motion[i] * percent) / 100));
        }
        // These indices are the speed, health and combat copies written by loadStats plus
        // motion[13]; the short cast wraps any result above 32767.
        short[] boostedIndices = {1, 2, 3, 4, 5, 6, 7, 8, 13};
        for (int i = 0; i < boostedIndices.length; i = (short) (i + 1)) {
            this.motion[boostedIndices[i]] = (short) (this.motion[boostedIndices[i]] + ((this.motion[boostedIndices[i]] * percent) / 100));
        }
    }

    private void startAirborne() {
        // Speed and gravity are reloaded on every call, so a second hit in mid-air launches the
        // enemy again from its current height.
        this.velocityY = (short) getActionJumpSpeed();
        this.gravity = (short) getActionGravity();
        // homeY is captured only on the first takeoff, so repeated launches still land on the
        // original ground level; attrs[4] stays at 100 until update clears it on landing.
        if (!this.airborne) {
            this.airborne = true;
            this.attrs[4] = 100;
            this.homeY = this.attrs[9];
        }
    }

    @Override
    public void initState() {
        // These four attributes are raised by the difficulty offset in place before being copied,
        // so they reach motion[45] (the level loadStats uses), motion[40], motion[42] and
        // motion[51]; running initState twice on the same attrs would add the offset twice.
        this.attrs[46] = (short) (this.attrs[46] + CGame.difficultyOffset);
        this.attrs[48] = (short) (this.attrs[48] + CGame.difficultyOffset);
        this.attrs[50] = (short) (this.attrs[50] + CGame.difficultyOffset);
        this.attrs[52] = (short) (this.attrs[52] + CGame.difficultyOffset);

        // Every later step and method indexes this 52-entry array, which is why initState must run
        // before update, paint or takeHit.
        this.motion = new short[52];
        this.facing = this.attrs[15];
        this.direction = this.attrs[16];
        // motion[16]/motion[17] are the width and height of think's first detection box;
        // non-positive spawn values fall back to 600 by 200.
        this.motion[16] = this.attrs[25];
        this.motion[17] = this.attrs[26];
        if (this.motion[16] <= 0) {
            this.motion[16] = 600;
        }
        if (this.motion[17] <= 0) {
            this.motion[17] = 200;
        }
        // motion[18..27] are the other five detection boxes as width/height pairs and
        // motion[28..33] are the matching percentage chances, copied unchanged.
        this.motion[18] = this.attrs[27];
        this.motion[19] = this.attrs[28];
        this.motion[20] = this.attrs[29];
        this.motion[21] = this.attrs[30];
        this.motion[22] = this.attrs[31];
        this.motion[23] = this.attrs[32];
        this.motion[24] = this.attrs[33];
        this.motion[25] = this.attrs[34];
        this.motion[26] = this.attrs[35];
        this.motion[27] = this.attrs[36];
        this.motion[28] = this.attrs[37];
        this.motion[31] = this.attrs[40];
        this.motion[32] = this.attrs[41];
        this.motion[29] = this.attrs[38];
        this.motion[30] = this.attrs[39];
        this.motion[13] = this.attrs[23];
        this.motion[33] = this.attrs[42];
        this.motion[34] = this.attrs[43];
        this.motion[38] = this.attrs[44];
        this.motion[39] = this.attrs[47];
        this.motion[40] = this.attrs[48];
        this.motion[41] = this.attrs[49];
        this.motion[42] = this.attrs[50];
        this.motion[43] = this.attrs[51];
        this.motion[51] = this.attrs[52];
        this.motion[44] = this.attrs[45];
        this.motion[45] = this.attrs[46];
        this.motion[46] = this.attrs[55];
        this.motion[48] = this.attrs[56];
        this.motion[49] = this.attrs[53];
        // Stored one lower than the spawn attribute.
        this.motion[50] = (short) (this.attrs[54] - 1);

        // Every think() branch is unlocked so the first decision is made only from the detection
        // boxes.
        this.chaseCooldown = -1;
        this.fleeCooldown = -1;
        this.rangedCooldown = -1;
        this.meleeCooldown = -1;
        this.wanderCooldown = -1;
        this.stunCooldown = -1;
        this.specialCooldown = -1;

        // Must follow the copies above because loadStats reads the type in motion[44] and the
        // level in motion[45].
        this.loadStats();
        this.deathEffect = new SpriteAnimation(CGame.effectSprite, (short) 51, 0, 0, 0, 0, false, 0, 100);
        // dropEffect exists only when motion[49] is 1, and paint checks the same condition before
        // drawing it, so the null case is never drawn.
        if (this.motion[49] == 1) {
            this.dropEffect = new SpriteAnimation(CGame.effectSprite, (short) 52, 0, 0, 0, 0, false, -1, 100);
        }
        if (hasFlag(1024)) {
            controlled = true;
            controlledState = attrs[7];
        }
        // initPatrol either starts the route named by attrs[21] or switches to AI mode in state
        // motion[38].
        if (!controlled) {
            initPatrol();
        }
        // Applied after loadStats, so the motion copies of the stats scale but the health and
        // maxHealth fields do not: with cursor 2, motion[3] doubles while maxHealth stays the
        // same.
        if (FrameMenu.partnerCursor == 1) {
            boostStats(50);
        } else if (FrameMenu.partnerCursor == 2) {
            boostStats(100);
        }
    }

    @Override
    public void paint(Graphics g, int drawX, int drawY) {
        // A null animator means nothing at all is drawn for this enemy, effects included.
        Animator animator = getAnimation();
        if (animator != null) {
            // attrs[16] == 0 selects the mirrored drawing.
            animator.drawFrame(g, this.attrs[7], this.animIndex[0], drawX, drawY, this.attrs[16] == 0, false);
            // Flag 8192 is set by onHit once the drops are rolled, and from then on the health bar
            // and overhead effect are hidden.
            if (!hasFlag(8192)) {
                // The countdown happens here, so its length is measured in painted frames rather
                // than update ticks.
                if (this.stunTimer > 0) {
                    this.stunTimer--;
                    drawHealthBar(g, this.health, this.maxHealth);
                }
                drawEffect(g, drawX, drawY - 50);
            }
            // World position minus camera gives the screen position; the death animation shows
            // once motion[2] is at or below zero.
            if (this.motion[2] <= 0 && this.deathEffect != null) {
                this.deathEffect.draw(g, this.attrs[8] - CGame.cameraX, this.attrs[9] - CGame.cameraY, 100);
            }
            if (this.motion[49] == 1) {
                this.dropEffect.draw(g, this.attrs[8] - CGame.cameraX, this.attrs[9] - CGame.cameraY, 100);
            }
        }
    }

    @Override
    public final void setState(short newState) {
        // The old state is kept in prevState before the overwrite, and idleTimer restarts so
        // idleAi's 40-tick wait counts from each state change.
        this.prevState = this.attrs[3];
        this.attrs[3] = newState;
        this.idleTimer = 0;
        updateFrame();
        syncFacing();
        // Leaving state 0 resets attackType, but idleAi and onStart have already computed
        // attackType + 3 as the argument, so the chosen state 3-5 still takes effect.
        switch (this.prevState) {
            case 0:
                this.attackType = 0;
                break;
        }
        switch (this.attrs[3]) {
            // killQuests holds four strings per quest: offset 1 is the enemy type, offset 2 the
            // required kills and offset 3 the current count; with a group ending "7","5","3" and
            // motion[44] equal to 7, the count becomes "4", and it stops growing once it equals
            // the requirement.
            case 19:
                if (CGame.killQuests != null) {
                    int i = 0;
                    while (i < CGame.killQuests.size()) {
                        short targetType = Short.parseShort((String) CGame.killQuests.elementAt(i + 1));
                        if (this.motion[44] == targetType) {
                            int killCount = Short.parseShort((String) CGame.killQuests.elementAt(i + 3));
                            int requiredKills = Short.parseShort((String) CGame.killQuests.elementAt(i + 2));
                            if (killCount != requiredKills) {
                                killCount++;
                                CGame.killQuests.setElementAt(new StringBuffer().append(killCount).append("").toString(), i + 3);
                            }
                        }
                        i += 4;
                    }
                }
                break;
        }
        // Speed is read after refreshAnim so motion[1] matches the action of the new state.
        refreshAnim();
        this.motion[1] = (short) getActionSpeed();
    }

    @Override
    public boolean update() {
        // A controlled enemy does no physics, patrol or AI; it only returns to its spawn frame
        // whenever the current animation goes idle.
        if (this.controlled) {
            if (this.isIdle()) {
                this.setFrame(this.controlledState);
            }
        } else {
            // Simple integration: with homeY 100, velocityY -6 and gravity 2, y goes 94, 90, 88,
            // 88, 90, 94 and then 100, where it is clamped, attrs[4] is cleared and airborne ends.
            if (this.airborne) {
                this.attrs[9] = (short) (this.attrs[9] + this.velocityY);
                this.velocityY = (short) (this.velocityY + this.gravity);
                if (this.attrs[9] >= this.homeY) {
                    this.attrs[9] = this.homeY;
                    this.attrs[4] = 0;
                    this.airborne = false;
                }
            } else {
                // While grounded, the landing level follows the enemy wherever it walks.
                this.homeY = this.attrs[9];
            }
            // With freezeAi set, any state other than 10, 12, 17 and 19 is forced back to state 0
            // every tick.
            if (this.freezeAi && this.attrs[3] != 19 && this.attrs[3] != 10 && this.attrs[3] != 10 && this.attrs[3] != 12 && this.attrs[3] != 12 && this.attrs[3] != 17 && this.attrs[3] != 19) {
                this.setState((short) 0);
            }
            // motion[37] is 0 while following the patrol route and 1 once AI control begins.
            if (this.motion[37] == 0) {
                if (this.motion[37] != 1) {
                    // steps[stepSet] is a flat list of dx,dy pairs, and stepIndex picks the pair,
                    // so pair n sits at 2n and 2n+1.
                    short[][] steps = GameTables.pathSteps;
                    short stepSet = this.patrolPath[this.motion[35]][0];
                    short stepIndex = this.patrolPath[this.motion[35]][3];

                    int nextX = this.attrs[8] + steps[stepSet][stepIndex << 1];
                    short currentY = this.attrs[9];
                    int nextY = steps[stepSet][(stepIndex << 1) + 1] + currentY;
                    // The next point is kept half a tile inside the map: with 16-pixel tiles on a
                    // 320-wide map, nextX 325 becomes 312 and nextX 0 becomes 8.
                    if (nextX <= 0) {
                        nextX = CGame.map.getTileWidth() >> 1;
                    } else if (nextX >= CGame.map.getWidth()) {
                        nextX = CGame.map.getWidth() - (CGame.map.getTileWidth() >> 1);
                    }
                    if (nextY <= 0) {
                        nextY = CGame.map.getTileHeight() >> 1;
                    } else if (nextY >= CGame.map.getHeight()) {
                        nextY = CGame.map.getHeight() - (CGame.map.getTileHeight() >> 1);
                    }

                    this.setPosition((short) nextX, (short) nextY);
                    // Once every pair of the row is used, one repeat is done; further repeats
                    // restart at pair 1, not pair 0, and after the last repeat the next row begins
                    // and its frame is shown.
                    this.patrolPath[this.motion[35]][3]++;
                    if (this.patrolPath[this.motion[35]][3] >= steps[this.patrolPath[this.motion[35]][0]].length / 2) {
                        this.patrolPath[this.motion[35]][2]++;
                        if (this.patrolPath[this.motion[35]][2] < this.patrolPath[this.motion[35]][1]) {
                            this.patrolPath[this.motion[35]][3] = 1;
                        } else {
                            this.motion[35]++;
                            if (this.motion[35] < this.patrolPath.length) {
                                this.patrolPath[this.motion[35]][2] = 0;
                                this.setFrame(this.patrolPath[this.motion[35]][4]);
                            } else if (this.motion[36] == -1) {
                                this.motion[35] = 0;
                                for (int row = 0; row < this.patrolPath.length; row++) {
                                    for (int col = 0; col < this.patrolPath[0].length; col++) {
                                        this.patrolPath[row][2] = 0;
                                        this.patrolPath[row][3] = 1;
                                    }
                                }
                            } else if (this.motion[36] > this.cycles + 1) {
                                this.motion[35] = 0;
                                for (int row = 0; row < this.patrolPath.length; row++) {
                                    for (int col = 0; col < this.patrolPath[0].length; col++) {
                                        this.patrolPath[row][2] = 0;
                                        this.patrolPath[row][3] = 1;
                                    }
                                }
                                this.cycles++;
                            } else {
                                this.motion[37] = 1;
                                this.setState(this.motion[38]);
                            }
                        }
                    }
                }
            } else if (!this.tryInteract()) {
                // missStreak grows on every AI tick; takeHit resets it.
                this.idleTimer++;
                this.missStreak++;
                this.think();
                // States 12, 14 and 16 keep their facing and inRange from before, so think's new
                // choice does not turn the enemy while it is in those states.
                if (!(this.attrs[3] == 12 || this.attrs[3] == 16 || this.attrs[3] == 14)) {
                    this.inRange = false;
                    this.direction = this.isRightward(this.directionTo(CGame.player.attrs[8], CGame.player.attrs[9], 8));
                    // Because think maps direction d to behaviour d's entry in either group, this
                    // turns the behaviour back into the direction it came from (for example
                    // behaviour 1 or 9 from direction 2 gives facing 2); behaviours 0 and 17-19
                    // leave the facing unchanged.
                    switch (this.behavior) {
                        case 1:
                        case 9:
                            this.facing = 2;
                            break;
                        case 2:
                        case 10:
                            this.facing = 3;
                            break;
                        case 3:
                        case 11:
                            this.facing = 0;
                            break;
                        case 4:
                        case 12:
                            this.facing = 1;
                            break;
                        case 5:
                        case 13:
                            this.facing = 4;
                            break;
                        case 6:
                        case 14:
                            this.facing = 5;
                            break;
                        case 7:
                        case 15:
                            this.facing = 6;
                            break;
                        case 8:
                        case 16:
                            this.facing = 7;
                            break;
                    }
                    // inRange becomes true when the wanted facing and the current attrs[15] form
                    // one of the pairs 2/3, 0/1, 4/7 or 5/6, in either order.
                    if (this.facing == 2 && this.attrs[15] == 3) {
                        this.inRange = true;
                    } else if (this.facing == 3 && this.attrs[15] == 2) {
                        this.inRange = true;
                    } else if (this.facing == 0 && this.attrs[15] == 1) {
                        this.inRange = true;
                    } else if (this.facing == 1 && this.attrs[15] == 0) {
                        this.inRange = true;
                    } else if (this.facing == 4 && this.attrs[15] == 7) {
                        this.inRange = true;
                    } else if (this.facing == 7 && this.attrs[15] == 4) {
                        this.inRange = true;
                    } else if (this.facing == 5 && this.attrs[15] == 6) {
                        this.inRange = true;
                    } else if (this.facing == 6 && this.attrs[15] == 5) {
                        this.inRange = true;
                    }
                }
                // Frame event 7 on the current frame spawns projectiles, with the frame's
                // parameter offset by 32 as the projectile index.
                if (isAnimFinished()) {
                    applyMotion();
                    if (CGame.animations[this.attrs[6]].getFrameEvent(this.attrs[7], this.animIndex[0]) == 7) {
                        Missile.spawnProjectiles((short) (CGame.animations[this.attrs[6]].getFrameEventParam(this.attrs[7], this.animIndex[0]) + 32), this);
                    }
                }
                switch (this.attrs[3]) {
                    case 0:
                        this.idleAi();
                        break;
                    case 1:
                        this.onStart();
                        break;
                    case 2:
                        // State 2 behaves like onStart except that behaviours 9-16 keep walking
                        // instead of switching state, and a finished frame may also land a hit.
                        if (this.inRange) {
                            this.setState((short) 0);
                        } else {
                            switch (this.behavior) {
                                case 0:
                                    this.setState((short) 0);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    // Turning first calls updateFrame and syncFacing, so the walk
                                    // animation matches the new facing before tryMove moves the
                                    // enemy.
                                    if (this.attrs[15] != this.facing) {
                                        this.updateFrame();
                                        this.syncFacing();
                                    }
                                    this.tryMove(this.attrs[15], this.motion[1], this.motion[1]);
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                    if (this.attrs[15] != this.facing) {
                                        this.updateFrame();
                                        this.syncFacing();
                                    }
                                    this.tryMove(this.attrs[15], this.motion[1], this.motion[1]);
                                    break;
                                case 17:
                                    this.setState((short) 7);
                                    break;
                                case 18:
                                    this.setState((short) 6);
                                    break;
                                case 19:
                                    this.setState((short) 8);
                                    break;
                            }

                            if (this.isAnimFinished()) {
                                this.attackPlayer();
                            }
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                        // States 3-5 are the attack states reached through behaviour 18 and
                        // attackType; the enemy keeps facing its mirror direction, moves and hits
                        // on finished frames, then the behaviour decides where it goes once idle.
                        this.facing = this.isOne(this.attrs[16]);
                        this.syncFacing();
                        this.tryMove(this.attrs[15], this.motion[1], this.motion[1]);
                        if (this.isAnimFinished()) {
                            this.attackPlayer();
                        }
                        switch (this.behavior) {
                            case 0:
                                if (this.isIdle()) {
                                    this.setState((short) 0);
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                if (this.isIdle()) {
                                    this.setState((short) 1);
                                }
                                if (this.attrs[15] != this.facing) {
                                    this.updateFrame();
                                    this.syncFacing();
                                }

                                this.tryMove(this.attrs[15], this.motion[1], this.motion[1]);
                                break;
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                                if (this.isIdle()) {
                                    this.setState((short) 2);
                                }
                                if (this.attrs[15] != this.facing) {
                                    this.updateFrame();
                                    this.syncFacing();
                                }
                                break;
                            case 17:
                                this.setState((short) 7);
                                break;
                            case 18:
                                if (this.isIdle()) {
                                    this.setState((short) 0);
                                }
                                break;
                            case 19:
                                this.setState((short) 8);
                                break;
                        }
                        break;
                    // States 6 and 7 move at the action's own speed and return to state 0 once the
                    // animation is idle.
                    case 6:
                        if (this.isIdle()) {
                            this.setState((short) 0);
                        }
                        this.tryMove(this.attrs[15], this.getActionSpeed(), this.motion[1]);
                        if (this.isAnimFinished()) {
                            this.attackPlayer();
                        }
                        break;
                    case 7:
                        if (this.isIdle()) {
                            this.setState((short) 0);
                        }
                        this.tryMove(this.attrs[15], this.getActionSpeed(), this.motion[1]);
                        if (this.isAnimFinished()) {
                            this.attackPlayer();
                        }
                        break;
                    case 8:
                        if (this.isAnimFinished()) {
                            // A non-negative attrs[22] makes state 8 fire a Bullet2 from the left
                            // bound's x at the enemy's y, with the gap to the top bound as height;
                            // the first argument is only a text label built from the ids.
                            if (this.attrs[22] >= 0) {
                                short attackBoundX = this.getBounds()[0];
                                short attackBoundY = this.getBounds()[1];
                                Bullet2.create(new StringBuffer().append("Enemy ").append(this.attrs[1]).append(": bulletID=").append(this.attrs[22]).toString(), this.attrs[22], this.attrs[16] == 0, attackBoundX, this.attrs[9], Math.abs(attackBoundY - this.attrs[9]), this);
                            } else {
                                this.attackPlayer();
                            }
                        }
                        if (this.isIdle()) {
                            this.setState((short) 0);
                        }
                        break;
                    case 9:
                        this.checkAttack();

                        // State 9 faces the player, and once idle it rolls motion[34]; after a
                        // pass, three separate rolls try states 3, 4 and 7, and if all three fail
                        // the enemy stays in state 9 and rolls again on the next idle tick.
                        this.facing = this.isZero(this.isRightward(this.directionTo(CGame.player.attrs[8], CGame.player.attrs[9], 8)));
                        this.syncFacing();
                        if (this.isIdle()) {
                            if (RandomUtil.percentChance(this.motion[34])) {
                                if (RandomUtil.chanceIn(30, 100) && this.motion[32] != 0) {
                                    this.setState((short) 3);
                                } else if (RandomUtil.chanceIn(30, 100) && this.motion[32] != 0) {
                                    this.setState((short) 4);
                                } else if (RandomUtil.chanceIn(30, 100) && this.motion[29] != 0) {
                                    this.setState((short) 7);
                                }
                            } else {
                                this.setState((short) 0);
                            }
                        }
                        this.tryMove(this.attrs[15], this.motion[1], this.motion[1]);
                        if (this.isAnimFinished()) {
                            this.attackPlayer();
                        }
                        break;
                    case 10:
                        // Hurt states refresh stunTimer to 30 on every tick, which keeps the
                        // health bar in paint visible.
                        this.stunTimer = 30;
                        this.syncFacing();
                        this.updateFrame();
                        // When the animation is idle, y is snapped to the ground level, but the
                        // enemy returns to state 0 only after the landing in the physics step has
                        // cleared airborne.
                        if (this.isIdle()) {
                            this.attrs[9] = this.homeY;
                            if (!this.airborne) {
                                this.setState((short) 0);
                            }
                        }
                        this.tryMove(this.attrs[15], this.getActionSpeed(), this.motion[1]);
                        // A non-zero frame offset on a finished frame replaces the speed in
                        // motion[1] used on later ticks.
                        if (this.isAnimFinished() && this.getFrameOffset() != 0) {
                            this.motion[1] = (short) this.getFrameOffset();
                        }
                        break;
                    case 11:
                        this.facing = this.isOne(this.attrs[16]);
                        this.syncFacing();
                        this.updateFrame();
                        if (this.isIdle()) {
                            // setState comes before startAirborne so that the launch happens with
                            // the new state's jump speed and gravity.
                            this.setState((short) 12);
                            this.startAirborne();
                        }
                        this.tryMove(14, this.getActionSpeed(), this.getActionGravity());
                        break;
                    case 12:
                        this.stunTimer = 30;
                        if (this.isIdle()) {
                            this.setLastFrame(true);
                        }
                        // Reaching the ground level ends the fall: flag 4096 is cleared, the
                        // player's targetIndex is reset to -1, the shared ignoreBlocking is set
                        // and state 14 follows.
                        if (this.attrs[9] >= this.homeY) {
                            this.clearFlag(4096);
                            CGame.player.targetIndex = -1;
                            ignoreBlocking = true;
                            this.setState((short) 14);
                        }
                        if (!this.hasFlag(4096)) {
                            this.tryMove(14, this.getActionSpeed(), this.getActionJumpSpeed());
                        }
                        break;
                    case 13:
                        this.stunTimer = 30;
                        this.syncFacing();
                        this.updateFrame();
                        if (this.isIdle()) {
                            this.setState((short) 12);
                            this.startAirborne();
                        }
                        this.tryMove(14, this.getActionSpeed(), this.motion[1]);
                        break;
                    case 14:
                        this.stunTimer = 30;
                        this.syncFacing();
                        this.updateFrame();
                        if (this.isIdle()) {
                            this.setState((short) 16);
                            this.startAirborne();
                        }
                        this.tryMove(this.attrs[15], this.getActionSpeed(), this.motion[1]);
                        break;
                    case 15:
                        this.stunTimer = 30;
                        this.syncFacing();
                        this.updateFrame();
                        if (this.isIdle()) {
                            this.setState((short) 14);
                            this.startAirborne();
                        }
                        this.tryMove(14, this.getActionSpeed(), this.motion[1]);
                        break;
                    case 16:
                        this.stunTimer = 30;
                        // State 16 waits for both the animation and the landing before moving on
                        // to state 17, which hits once more and then returns to state 0.
                        if (this.isIdle() && !this.airborne) {
                            this.setState((short) 17);
                        }
                        break;
                    case 17:
                        this.attackPlayer();
                        if (this.isIdle()) {
                            this.setState((short) 0);
                        }
                        break;
                    // State 18 is entered when health reaches zero in addHp, or when takeHit meets
                    // flag 8192 or 16384; the enemy falls holding its last frame and switches to
                    // state 19 on reaching homeY.
                    case 18:
                        this.stunTimer = 30;
                        this.facing = this.isOne(this.attrs[16]);
                        this.syncFacing();
                        this.updateFrame();
                        if (this.isIdle()) {
                            this.setLastFrame(true);
                        }
                        if (this.attrs[9] >= this.homeY) {
                            this.clearFlag(4096);
                            this.setState((short) 19);
                        }
                        if (!this.hasFlag(4096)) {
                            this.tryMove(14, this.getActionSpeed(), this.getActionJumpSpeed());
                        }
                        break;
                    case 19:
                        // onHit runs on every tick of state 19: the first call rewards experience,
                        // and a later call rolls the drops and sets flag 8192.
                        this.onHit();
                        break;
                    case 100:
                        this.stepWalk();
                        break;
                }
                // A finished frame without player contact advances animIndex[1] by the frame
                // count.
                if (this.isAnimFinished() && !this.collided) {
                    this.animIndex[1] += this.getFrameCount();
                }
            }
        }
        // update returns false on every path.
        return false;
    }

    @Override
    public boolean takeHit(Actor attacker, int damage) {
        // Every hit launches the enemy, even one that is rejected just below.
        this.startAirborne();
        boolean accepted = true;
        // Flag 16384 (set by addHp at zero health) or 8192 (set after drops) means the enemy is
        // already dying, so the hit is refused and only the fall is restarted.
        if (hasFlag(8192) || hasFlag(16384)) {
            setState((short) 18);
            startAirborne();
            accepted = false;
            return accepted;
        }
        // A hit during a patrol switches the enemy to AI mode without changing its state.
        if (motion[37] == 0) {
            motion[37] = 1;
        }
        // The defense value from loadStats (motion[7]) is subtracted first.
        int dealt = damage - motion[7];

        // BattleUnit.unitCount keeps the largest absolute damage seen so far.
        if (Math.abs(damage) > BattleUnit.unitCount) {
            BattleUnit.unitCount = Math.abs(damage);
        }
        // At least 1 point is always lost: damage 12 against defense 15 gives -3, so addHp(-1) is
        // used and motion[2] stays the same; damage 20 gives 5, which comes off both motion[2] and
        // health.
        if (dealt <= 0) {
            addHp(-1);
        } else {
            motion[2] -= dealt;
            this.addHp(-dealt);
        }

        BattleUnit.showScore = true;
        // After more than five AI ticks with no hit, motion[15] is refilled from motion[14] before
        // the attacker's attack value is taken off it.
        if (this.missStreak > 5) {
            this.motion[15] = this.motion[14];
        }
        missStreak = 0;
        motion[15] -= attacker.motion[6];
        return accepted;
    }

    @Override
    public byte[][] getFrameBoxes() {
        // Returns null, so no per-frame boxes are supplied for enemies.
        return null;
    }

    // First call grants experience and starts the death effect; once both are done, rolls the drops.
    @Override
    public void onHit() {
        if (!deathStarted) {
            hasShot = false;
            // The reward doubles when players[0].motion[0] plus 6 is below this enemy's level:
            // with 10 against level 17 it doubles, and with 10 against level 16 it does not.
            int experience = this.stats[11];
            if (CGame.players[0].motion[0] + 6 < this.motion[45]) {
                experience += experience;
            }
            if (CGame.player.linkedUnit != null) {
                Companion companion = CGame.player.linkedUnit;
                // A companion whose motion[14] is not 3 may level up first and then adds motion[0]
                // × 10 percent: with motion[0] 3 and 40 experience, 3*10*40/100 = 12 is added, for
                // 52.
                if (companion.motion[14] != 3) {
                    if (companion.motion[15] > companion.motion[16]) {
                        companion.levelUp();
                    }
                    experience += companion.motion[0] * 10 * experience / 100;
                }
            }
            CGame.player.addExperience(experience);

            CGame.player.reserved++;
            // The death animation is restarted as action 51 at a fixed position with a single
            // loop; idleTimer is set to 2 and deathStarted makes later calls take the drop branch.
            SpriteAnimation effect = this.deathEffect;
            effect.animatorIndex = CGame.effectSprite;
            effect.actionIndex = 51;
            effect.reset();

            effect.worldX = 120;
            effect.worldY = 160;
            effect.fixedInWorld = false;
            effect.loopCount = 1;

            this.idleTimer = 2;
            this.deathStarted = true;

        } else if (this.isIdle() && this.deathEffect.isAtStart()) {
            // Drops wait until the enemy's animation is idle and the death effect is back at its
            // start; the luck bonus defaults to 0 when there is no first player.
            short heroLuck = CGame.players[0] != null ? CGame.players[0].motion[32] : (short) 0;
            Companion companion;
            int dropBonus;
            // A companion with motion[14] equal to 3 adds its motion[0] to the drop bonus, where
            // other companion types added experience above.
            if (CGame.player != null && CGame.player.linkedUnit != null && (companion = CGame.player.linkedUnit).motion[14] == 3) {
                dropBonus = heroLuck + companion.motion[0];
            } else {
                dropBonus = heroLuck;
            }
            short rareChance = CGame.player != null ? CGame.player.motion[40] : (short) 0;
            int dropCount;
            // motion[39] -1 means no item drop; otherwise the item appears on a percent roll of
            // motion[40] plus the bonus, or on the player's separate motion[40]-in-1000 roll.
            if (this.motion[39] != -1 && (RandomUtil.percentChance(this.motion[40] + dropBonus) || RandomUtil.chanceIn(rareChance, 1000))) {
                Actor blueprint = CGame.getBlueprint(Bullet.ITEM_DROP_BLUEPRINT);
                if (blueprint instanceof Bullet) {
                    Bullet drop = (Bullet) CGame.createFromBlueprint(blueprint, false);
                    // Returning here skips the gold, the reward and the kill-count steps; flag
                    // 8192 stays clear and the state stays 19, so this branch runs again on the
                    // next qualifying tick.
                    if (drop == null) {
                        return;
                    }
                    drop.setPosition(this.attrs[8], (short) (this.homeY + 3));
                    drop.attrs[7] = GameData.secondRecordStats[this.motion[39]][0];
                    drop.motion[14] = 0;
                    drop.motion[15] = this.motion[39];
                    Companion.drops.addElement(drop);
                    // dropCount counts the drops placed so far minus one: -1 for none, 0 after the
                    // item; it sets the spacing of the reward below.
                    dropCount = 0;
                } else {
                    System.out.println(">>ERROR: XDestructible 物品蓝本为无效蓝本!!");
                    dropCount = -1;
                }
            } else {
                dropCount = -1;
            }

            // Gold is all-or-nothing: one roll of motion[48] plus the bonus spawns motion[46]
            // pieces at the same spot, each counted in dropCount.
            if (this.motion[46] != 0 && RandomUtil.percentChance(this.motion[48] + dropBonus)) {
                for (int i = 0; i < this.motion[46]; ++i) {
                    Actor blueprint = CGame.getBlueprint(Bullet.GOLD_DROP_BLUEPRINT);
                    if (blueprint instanceof LootDrop) {
                        ++dropCount;
                        LootDrop loot = (LootDrop) CGame.createFromBlueprint(blueprint, false);
                        if (loot != null) {
                            loot.setPosition(this.attrs[8], (short) (this.homeY + 3));
                            Companion.drops.addElement(loot);
                        }
                    } else {
                        System.out.println(">>ERROR: XDestructible 物品蓝本为无效蓝本!!");
                    }
                }
            }

            // The player's motion[41] names a reward list, with -1 meaning none; the extra roll
            // gets 50 more points of bonus.
            short rewardTable = CGame.player != null ? CGame.player.motion[41] : (short) -1;
            if (rewardTable != -1) {
                dropBonus += 50;
                if (RandomUtil.percentChance(dropBonus)) {
                    Actor blueprint = CGame.getBlueprint(Bullet.ITEM_DROP_BLUEPRINT);
                    if (blueprint instanceof Bullet) {
                        // Each earlier drop pushes the reward 4 pixels further right: an item plus
                        // two gold gives dropCount 2, slot 3 and an offset of 12, and no earlier
                        // drops give an offset of 0.
                        int slot = dropCount + 1;
                        Bullet reward = (Bullet) CGame.createFromBlueprint(blueprint, false);
                        if (reward != null) {
                            reward.setPosition((short) (this.attrs[8] + (slot << 2)), (short) (this.homeY + 3));
                            short[] candidates;
                            // A 20% roll takes from the skill list and marks motion[14] 1;
                            // otherwise the item list is used with motion[14] 0, and the same mark
                            // later chooses which stats table supplies the frame.
                            if (RandomUtil.percentChance(20)) {
                                candidates = GameData.sixthRecordSecondLists[rewardTable];
                                reward.motion[14] = 1;
                            } else {
                                candidates = GameData.sixthRecordThirdLists[rewardTable];
                                reward.motion[14] = 0;
                            }

                            // Lower indices are more likely to be picked.
                            int pick;
                            // Rejection sampling: an index is drawn uniformly and accepted with
                            // chanceIn(100 - pick, pick * 10), and the loop redraws until one is
                            // accepted.
                            do {
                                pick = RandomUtil.nextInt(candidates.length);
                            } while (!RandomUtil.chanceIn(100 - pick, pick * 10));

                            short rewardId = candidates[pick];
                            reward.motion[15] = rewardId;
                            if (reward.motion[14] == 1) {
                                reward.attrs[7] = GameData.skillStats[rewardId][0];
                            } else {
                                reward.attrs[7] = GameData.secondRecordStats[rewardId][0];
                            }
                            Companion.drops.addElement(reward);
                        } else {
                            System.out.println("");
                        }
                    } else {
                        System.out.println(">>ERROR: 物品蓝本为无效蓝本!!");
                    }
                }
            }
            // Flag 8192 ends the death: paint hides the health bar, canBeHit fails and takeHit
            // refuses hits; flags 16 and 8 are both required by canBeHit, so clearing them blocks
            // hits as well.
            CGame.killCount++;
            setFlag(8192);
            clearFlag(16);
            clearFlag(8);
            this.hitCounter = 0;
        }
        // Runs on every call of either phase, so the enemy keeps sliding at its action speed while
        // dying.
        this.tryMove(this.attrs[15], this.getActionSpeed(), this.motion[1]);
    }

    @Override
    public boolean canBeHit() {
        // Hittable only while flags 16 and 8 are set, flag 8192 is clear and the state is neither
        // 17 nor 19; in state 10 the hit waits until frameTotal minus animDuration drops below 8;
        // health passes the check because addHp never lets it fall below 0.
        return (this.motion == null || this.health >= 0) && (this.attrs[3] != 19 && this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && (this.attrs[3] != 10 || this.getFrameTotal() - this.getAnimDuration() < 8)) && (this.attrs[3] != 17 && this.attrs[3] != 19);
    }

    @Override
    public final void onStart() {
        // State 1 handler; behaviours 1-8 walk in the facing update chose, while the other codes
        // hand over to states 0, 2, 3-5, 7 or 8.
        if (this.inRange) {
            this.setState((short) 0);
        } else {
            switch (this.behavior) {
                case 0:
                    this.setState((short) 0);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    if (this.attrs[15] != this.facing) {
                        this.updateFrame();
                        this.syncFacing();
                    }
                    this.tryMove(this.attrs[15], this.motion[1], this.motion[1]);
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    this.setState((short) 2);
                    break;
                case 17:
                    this.setState((short) 7);
                    break;
                case 18:
                    this.setState((short) (this.attackType + 3));
                    break;
                case 19:
                    this.setState((short) 8);
                    break;
            }
        }
    }

    @Override
    public final void addHp(int amount) {
        // health is clamped to 0..maxHealth, whatever the sign of the amount.
        this.health += amount;
        if (this.health < 0) {
            this.health = 0;
        } else if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }
        // Each digit of |amount| becomes a sprite action equal to the digit (plus 10 when
        // flipped), placed 15 pixels apart and 52 above the enemy: -37 draws actions 3 and 7 at x
        // and x+15.
        String digits = String.valueOf(Math.abs(amount));
        int digitOffset = (this.flipped ? 10 : 0) + 0;

        for (int i = 0; i < digits.length(); ++i) {
            SpriteEffect.addEffectSized(CGame.effectSprite, (short) (digits.charAt(i) + digitOffset - 48), this.attrs[8] + i * 15 - CGame.cameraX, this.attrs[9] - 52 - CGame.cameraY, 0, 0, 0, 0, null, (byte) 1);
        }

        // At zero health the enemy enters its falling death state, is launched, and gets flag
        // 16384 so that takeHit refuses further hits.
        if (this.health <= 0) {
            this.setState((short) 18);
            this.startAirborne();
            this.setFlag(16384);
        }
    }

    @Override
    public void refreshAnim() {
        // State 100 is the scripted walk of stepWalk and uses frame 1; other states take their
        // frame from stateFrames.
        if (this.attrs[3] == 100) {
            super.setFrame((short) 1);
        } else if (this.attrs[3] < stateFrames.length) {
            super.setFrame(stateFrames[this.attrs[3]][0]);
        }

    }

    // Evaluates the cubic stat curves for the current level.
    public void loadStats() {
        // lvl is the level in motion[45], already raised by the difficulty offset in initState.
        short lvl = this.motion[45];

        for (int i = 0; i < 12; ++i) {
            // Each stat row for the enemy type holds four coefficients, highest power first.
            short c3 = GameData.stageTiles[this.motion[44]][i][0];
            short c2 = GameData.stageTiles[this.motion[44]][i][1];
            short c1 = GameData.stageTiles[this.motion[44]][i][2];
            short c0 = GameData.stageTiles[this.motion[44]][i][3];
            // Each term is divided by 100 separately and truncated: level 10 with coefficients 1,
            // 20, 300, 5000 gives 10 + 20 + 30 + 50 = 110.
            int value = c3 * (lvl * lvl * lvl) / 100 + c2 * (lvl * lvl) / 100 + c1 * lvl / 100 + c0 / 100;
            if (i == 1) {
                this.maxHealth = value;
            }
            // maxHealth keeps the full int while the stats copy is cast to short, which wraps
            // values above 32767.
            this.stats[i] = (short) value;
        }

        // Current and max copies start equal, as does health; motion[6] is the attack passed to
        // the player's takeHit, and motion[7] is the defense takeHit subtracts and the base of the
        // hit chance in attackPlayer.
        this.motion[2] = this.motion[3] = this.stats[1];
        this.health = this.maxHealth;
        this.motion[4] = this.motion[5] = this.stats[3];
        this.motion[6] = this.stats[4];
        this.motion[7] = this.stats[5];
        this.motion[8] = this.stats[6];
    }

    public void idleAi() {
        // State 0 handler. Behaviour 0 waits until idleTimer passes 40 ticks in state 0, then
        // picks state 1 on a 70-in-100 roll and state 2 otherwise.
        switch (this.behavior) {
            case 0:
                if (this.idleTimer > 40) {
                    if (RandomUtil.chanceIn(70, 100)) {
                        this.setState((short) 1);
                    } else {
                        this.setState((short) 2);
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // The first tick only turns toward the new facing; state 1 starts on a later tick
                // once the facing matches.
                if (this.attrs[15] != this.facing) {
                    this.updateFrame();
                    this.syncFacing();
                } else {
                    this.setState((short) 1);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                this.setState((short) 2);
                break;
            case 17:
                this.setState((short) 7);
                break;
            case 18:
                this.setState((short) (this.attackType + 3));
                break;
            case 19:
                this.setState((short) 8);
                break;
        }

    }

    public final void initPatrol() {
        // attrs[21] -1 means no route; in that case the enemy goes straight to AI mode in state
        // motion[38].
        if (this.attrs[21] != -1) {
            short[][][] routes = GameTables.patrolRoutes;
            // Each route row in GameTables.patrolRoutes supplies step set, repeat count and frame;
            // the progress columns start at 0 repeats done and pair 1.
            this.patrolPath = new short[routes[this.attrs[21]].length][5];

            for (int i = 0; i < this.patrolPath.length; ++i) {
                for (int j = 0; j < this.patrolPath[0].length; ++j) {
                    this.patrolPath[i][0] = routes[this.attrs[21]][i][0];
                    this.patrolPath[i][1] = routes[this.attrs[21]][i][1];
                    this.patrolPath[i][2] = 0;
                    this.patrolPath[i][3] = 1;
                    this.patrolPath[i][4] = routes[this.attrs[21]][i][2];
                }
            }
            // The first row's frame is shown at once, and motion[37] 0 makes update follow the
            // route.
            this.setFrame(this.patrolPath[0][4]);
            this.motion[37] = 0;
            return;
        }
        this.motion[37] = 1;
        this.setState(this.motion[38]);
    }

    // Picks the next behaviour; an active cooldown keeps the current choice for a few more ticks.
    public void think() {
        // The behaviour is reset on every call, so a branch that sets none leaves behaviour 0.
        this.behavior = 0;
        // dist is the straight-line distance to the player; together with dy it defines the close
        // range, within 16 pixels overall and 4 vertically, that several branches test.
        int dist = RandomUtil.sqrt(Math.abs((this.attrs[8] - CGame.player.attrs[8]) * (this.attrs[8] - CGame.player.attrs[8]) + (this.attrs[9] - CGame.player.attrs[9]) * (this.attrs[9] - CGame.player.attrs[9])));
        Math.abs(this.attrs[8] - CGame.player.attrs[8]);
        int dy = Math.abs(this.attrs[9] - CGame.player.attrs[9]);
        // Off screen (outside the view rectangle widened by 10 on the first and third values),
        // this branch comes before every cooldown; it runs fleeCooldown, so when the enemy comes
        // back on screen the next branch continues that countdown.
        if (!RandomUtil.contains(this.attrs[8], this.attrs[9], new short[]{(short) (CGame.viewRect[0] - 10), CGame.viewRect[1], (short) (CGame.viewRect[2] + 10), CGame.viewRect[3]})) {
            this.chaseCooldown = -1;
            this.rangedCooldown = -1;
            this.meleeCooldown = -1;

            this.wanderCooldown = -1;
            this.specialCooldown = -1;
            this.stunCooldown = -1;
            if (this.fleeCooldown < 0) {
                this.fleeCooldown = 15;
            } else if (this.fleeCooldown >= 0) {
                this.fleeCooldown--;
            }

            short dir = this.directionTo(CGame.player.attrs[8], CGame.player.attrs[9], 8);
            // One roll picks a behaviour from 9-16 toward the player, a second picks 1-8, and if
            // both fail behaviour 18 is used; in both groups direction d maps to the entry update
            // turns back into facing d.
            if (RandomUtil.chanceIn(80, 100)) {
                if (CGame.map.isBlocked(this.attrs[8] + 16, this.attrs[9]) || CGame.map.isBlocked(this.attrs[8] - 16, this.attrs[9])) {
                    this.behavior = 2;
                }
                switch (dir) {
                    case 0:
                        this.behavior = 11;
                        break;
                    case 1:
                        this.behavior = 12;
                        break;
                    case 2:
                        this.behavior = 9;
                        break;
                    case 3:
                        this.behavior = 10;
                        break;
                    case 4:
                        this.behavior = 13;
                        break;
                    case 5:
                        this.behavior = 14;
                        break;
                    case 6:
                        this.behavior = 15;
                        break;
                    case 7:
                        this.behavior = 16;
                        break;
                }
            } else if (RandomUtil.chanceIn(80, 100)) {
                switch (dir) {
                    case 0:
                        this.behavior = 3;
                        break;
                    case 1:
                        this.behavior = 4;
                        break;
                    case 2:
                        this.behavior = 1;
                        break;
                    case 3:
                        this.behavior = 2;
                        break;
                    case 4:
                        this.behavior = 5;
                        break;
                    case 5:
                        this.behavior = 6;
                        break;
                    case 6:
                        this.behavior = 7;
                        break;
                    case 7:
                        this.behavior = 8;
                }
            } else {
                RandomUtil.percentChance(50);
                this.behavior = 18;
            }
        } else if (this.fleeCooldown >= 0 && this.chaseCooldown < 0 && this.rangedCooldown < 0 && this.meleeCooldown < 0 && this.wanderCooldown < 0 && this.specialCooldown < 0 && this.stunCooldown < 0 || RandomUtil.intersects(new short[]{(short) (CGame.player.attrs[8] - 5), (short) (CGame.player.attrs[9] - 20), (short) (CGame.player.attrs[8] + 5), CGame.player.attrs[9]}, new short[]{(short) (this.attrs[8] - this.motion[16] / 2), (short) (this.attrs[9] - this.motion[17] / 2), (short) (this.attrs[8] + this.motion[16] / 2), (short) (this.attrs[9] + this.motion[17] / 2)}) && RandomUtil.percentChance(this.motion[28]) && this.chaseCooldown < 0 && this.rangedCooldown < 0 && this.meleeCooldown < 0 && this.wanderCooldown < 0 && this.specialCooldown < 0 && this.stunCooldown < 0) {
            // At close range this branch starts wanderCooldown at 1 and picks behaviour 18 with a
            // random attack, so the next calls take the wander branch instead.
            if (dist <= 16 && dy <= 4) {
                this.fleeCooldown = -1;
                this.chaseCooldown = -1;
                this.rangedCooldown = -1;
                this.meleeCooldown = -1;
                this.stunCooldown = -1;
                this.specialCooldown = -1;
                if (this.wanderCooldown < 0) {
                    this.wanderCooldown = 1;
                } else if (this.wanderCooldown >= 0) {
                    --this.wanderCooldown;
                }

                RandomUtil.percentChance(50);
                this.behavior = 18;
                this.attackType = RandomUtil.nextInt(3);
            } else {
                this.chaseCooldown = -1;
                this.rangedCooldown = -1;
                this.meleeCooldown = -1;
                this.wanderCooldown = -1;
                this.specialCooldown = -1;
                this.stunCooldown = -1;
                // A countdown of 15 locks this branch for 17 calls in all: the setting call, then
                // the calls that start at 15 down to 0, after which the counter is -1 again.
                if (this.fleeCooldown < 0) {
                    this.fleeCooldown = 15;
                } else if (this.fleeCooldown >= 0) {
                    this.fleeCooldown--;
                }

                switch (this.directionTo(CGame.player.attrs[8], CGame.player.attrs[9], 8)) {
                    case 0:
                        this.behavior = 3;
                        break;
                    case 1:
                        this.behavior = 4;
                        break;
                    case 2:
                        this.behavior = 1;
                        break;
                    case 3:
                        this.behavior = 2;
                        break;
                    case 4:
                        this.behavior = 5;
                        break;
                    case 5:
                        this.behavior = 6;
                        break;
                    case 6:
                        this.behavior = 7;
                        break;
                    case 7:
                        this.behavior = 8;
                }
            }
        } else if (this.chaseCooldown >= 0 && this.fleeCooldown < 0 && this.rangedCooldown < 0 && this.meleeCooldown < 0 && this.wanderCooldown < 0 && this.specialCooldown < 0 && this.stunCooldown < 0 || RandomUtil.intersects(new short[]{(short) (CGame.player.attrs[8] - 5), (short) (CGame.player.attrs[9] - 20), (short) (CGame.player.attrs[8] + 5), CGame.player.attrs[9]}, new short[]{(short) (this.attrs[8] - this.motion[18] / 2), (short) (this.attrs[9] - this.motion[19] / 2), (short) (this.attrs[8] + this.motion[18] / 2), (short) (this.attrs[9] + this.motion[19] / 2)}) && RandomUtil.percentChance(this.motion[31]) && this.fleeCooldown < 0 && this.rangedCooldown < 0 && this.meleeCooldown < 0 && this.wanderCooldown < 0 && this.specialCooldown < 0 && this.stunCooldown < 0) {
            this.fleeCooldown = -1;
            this.rangedCooldown = -1;
            this.meleeCooldown = -1;
            this.wanderCooldown = -1;
            this.stunCooldown = -1;
            this.specialCooldown = -1;
            if (this.chaseCooldown < 0) {
                this.chaseCooldown = 15;
            } else if (this.chaseCooldown >= 0) {
                --this.chaseCooldown;
            }

            switch (this.reverseDir(this.directionTo(CGame.player.attrs[8], CGame.player.attrs[9], 8))) {
                case 0:
                    this.behavior = 3;
                    break;
                case 1:
                    this.behavior = 4;
                    break;
                case 2:
                    this.behavior = 1;
                    break;
                case 3:
                    this.behavior = 2;
                    break;
                case 4:
                    this.behavior = 5;
                    break;
                case 5:
                    this.behavior = 6;
                    break;
                case 6:
                    this.behavior = 7;
                    break;
                case 7:
                    this.behavior = 8;
                    break;
            }
        } else if (this.wanderCooldown >= 0 && this.chaseCooldown < 0 && this.rangedCooldown < 0 && this.meleeCooldown < 0 && this.fleeCooldown < 0 && this.specialCooldown < 0 && this.stunCooldown < 0 || RandomUtil.intersects(new short[]{(short) (CGame.player.attrs[8] - 5), (short) (CGame.player.attrs[9] - 20), (short) (CGame.player.attrs[8] + 5), CGame.player.attrs[9]}, new short[]{(short) (this.attrs[8] - this.motion[20] / 2), (short) (this.attrs[9] - this.motion[21] / 2), (short) (this.attrs[8] + this.motion[20] / 2), (short) (this.attrs[9] + this.motion[21] / 2)}) && RandomUtil.percentChance(this.motion[32]) && this.chaseCooldown < 0 && this.rangedCooldown < 0 && this.meleeCooldown < 0 && this.fleeCooldown < 0 && this.specialCooldown < 0 && this.stunCooldown < 0) {
            if (dist <= 16 && dy <= 4) {
                this.fleeCooldown = -1;
                this.rangedCooldown = -1;
                this.meleeCooldown = -1;
                this.wanderCooldown = -1;
                this.stunCooldown = -1;
                this.specialCooldown = -1;
                if (this.chaseCooldown < 0) {
                    this.chaseCooldown = 15;
                } else if (this.chaseCooldown >= 0) {
                    --this.chaseCooldown;
                }
            } else {
                this.fleeCooldown = -1;
                this.chaseCooldown = -1;
                this.rangedCooldown = -1;
                this.meleeCooldown = -1;
                this.stunCooldown = -1;
                this.specialCooldown = -1;
                if (this.wanderCooldown < 0) {
                    this.wanderCooldown = 5;
                } else if (this.wanderCooldown >= 0) {
                    --this.wanderCooldown;
                }

                RandomUtil.percentChance(50);
                this.behavior = 18;
                this.attackType = RandomUtil.nextInt(3);

            }
        } else if (this.meleeCooldown >= 0 && this.chaseCooldown < 0 && this.rangedCooldown < 0 && this.wanderCooldown < 0 && this.fleeCooldown < 0 && this.specialCooldown < 0 && this.stunCooldown < 0 || RandomUtil.intersects(new short[]{(short) (CGame.player.attrs[8] - 5), (short) (CGame.player.attrs[9] - 20), (short) (CGame.player.attrs[8] + 5), CGame.player.attrs[9]}, new short[]{(short) (this.attrs[8] - this.motion[22] / 2), (short) (this.attrs[9] - this.motion[23] / 2), (short) (this.attrs[8] + this.motion[22] / 2), (short) (this.attrs[9] + this.motion[23] / 2)}) && RandomUtil.percentChance(this.motion[29]) && this.chaseCooldown < 0 && this.rangedCooldown < 0 && this.wanderCooldown < 0 && this.fleeCooldown < 0 && this.specialCooldown < 0 && this.stunCooldown < 0) {
            this.fleeCooldown = -1;
            this.chaseCooldown = -1;
            this.rangedCooldown = -1;
            this.wanderCooldown = -1;
            this.stunCooldown = -1;
            this.specialCooldown = -1;
            if (this.meleeCooldown < 0) {
                this.facing = this.directionTo(CGame.player.attrs[8], CGame.player.attrs[9], 8);
                this.meleeCooldown = 5;
            } else if (this.meleeCooldown >= 0) {
                --this.meleeCooldown;
            }
            // Uses the fifth box and chance motion[30]; at close range it switches to the wander
            // branch like the first branch does.
            this.behavior = 17;
        } else if (this.rangedCooldown >= 0 && this.chaseCooldown < 0 && this.meleeCooldown < 0 && this.wanderCooldown < 0 && this.fleeCooldown < 0 && this.specialCooldown < 0 && this.stunCooldown < 0 || RandomUtil.intersects(new short[]{(short) (CGame.player.attrs[8] - 5), (short) (CGame.player.attrs[9] - 20), (short) (CGame.player.attrs[8] + 5), CGame.player.attrs[9]}, new short[]{(short) (this.attrs[8] - this.motion[24] / 2), (short) (this.attrs[9] - this.motion[25] / 2), (short) (this.attrs[8] + this.motion[24] / 2), (short) (this.attrs[9] + this.motion[25] / 2)}) && RandomUtil.percentChance(this.motion[30]) && this.chaseCooldown < 0 && this.meleeCooldown < 0 && this.wanderCooldown < 0 && this.fleeCooldown < 0 && this.specialCooldown < 0 && this.stunCooldown < 0) {
            if (dist <= 16 && dy <= 4) {
                this.fleeCooldown = -1;
                this.chaseCooldown = -1;
                this.rangedCooldown = -1;
                this.meleeCooldown = -1;
                this.stunCooldown = -1;
                this.specialCooldown = -1;
                if (this.wanderCooldown < 0) {
                    this.wanderCooldown = 1;
                } else if (this.wanderCooldown >= 0) {
                    --this.wanderCooldown;
                }

                RandomUtil.percentChance(50);
                this.behavior = 18;
                this.attackType = RandomUtil.nextInt(3);
            } else {
                this.fleeCooldown = -1;
                this.chaseCooldown = -1;
                this.wanderCooldown = -1;
                this.meleeCooldown = -1;
                this.stunCooldown = -1;
                this.specialCooldown = -1;

                if (this.rangedCooldown < 0) {
                    this.rangedCooldown = 15;
                } else if (this.rangedCooldown >= 0) {
                    --this.rangedCooldown;
                }
                // The direction is refreshed only for the first five ticks of the countdown (15
                // down to 11), so the behaviour from 9-16 keeps pointing the same way after that.
                if (rangedCooldown > 10) {
                    this.lastDirection = directionTo(CGame.player.attrs[8], CGame.player.attrs[9], 8);
                }
                switch (this.lastDirection) {
                    case 0:
                        this.behavior = 11;
                        break;
                    case 1:
                        this.behavior = 12;
                        break;
                    case 2:
                        this.behavior = 9;
                        break;
                    case 3:
                        this.behavior = 10;
                        break;
                    case 4:
                        this.behavior = 13;
                        break;
                    case 5:
                        this.behavior = 14;
                        break;
                    case 6:
                        this.behavior = 15;
                        break;
                    case 7:
                        this.behavior = 16;
                        break;
                }
            }
        } else if (this.specialCooldown >= 0 && this.chaseCooldown < 0 && this.rangedCooldown < 0 && this.wanderCooldown < 0 && this.fleeCooldown < 0 && this.meleeCooldown < 0 && this.stunCooldown < 0 || RandomUtil.intersects(new short[]{(short) (CGame.player.attrs[8] - 5), (short) (CGame.player.attrs[9] - 20), (short) (CGame.player.attrs[8] + 5), CGame.player.attrs[9]}, new short[]{(short) (this.attrs[8] - this.motion[26] / 2), (short) (this.attrs[9] - this.motion[27] / 2), (short) (this.attrs[8] + this.motion[26] / 2), (short) (this.attrs[9] + this.motion[27] / 2)}) && RandomUtil.percentChance(this.motion[33]) && this.chaseCooldown < 0 && this.rangedCooldown < 0 && this.wanderCooldown < 0 && this.fleeCooldown < 0 && this.meleeCooldown < 0 && this.stunCooldown < 0) {
            this.fleeCooldown = -1;
            this.chaseCooldown = -1;
            this.rangedCooldown = -1;
            this.wanderCooldown = -1;
            this.stunCooldown = -1;
            this.meleeCooldown = -1;
            if (this.specialCooldown < 0) {
                this.specialCooldown = 5;
            } else if (this.specialCooldown >= 0) {
                --this.specialCooldown;
            }
            this.facing = this.directionTo(CGame.player.attrs[8], CGame.player.attrs[9], 8);
            this.behavior = 19;
        } else if (dist <= 16 && dy <= 4) {
            this.fleeCooldown = -1;
            this.rangedCooldown = -1;
            this.meleeCooldown = -1;
            this.wanderCooldown = -1;
            this.stunCooldown = -1;
            this.specialCooldown = -1;
            if (this.chaseCooldown < 0) {
                this.chaseCooldown = 15;
            } else if (this.chaseCooldown >= 0) {
                --this.chaseCooldown;
            }
        } else {
            // The fallback runs a short countdown of 2 in stunCooldown; since no branch tests that
            // counter as its own, it only keeps the detection clauses of the other branches
            // blocked for those ticks.
            this.fleeCooldown = -1;
            this.chaseCooldown = -1;
            this.rangedCooldown = -1;
            this.wanderCooldown = -1;
            this.specialCooldown = -1;
            this.meleeCooldown = -1;
            if (this.stunCooldown < 0) {
                this.stunCooldown = 2;
            } else if (this.stunCooldown >= 0) {
                --this.stunCooldown;
            }
            this.behavior = 0;
        }
    }

    public final void attackPlayer() {
        int hitMode = 5;
        // Damage is only checked on finished frames that checkAttack accepts; collided is cleared
        // first and set again only when the player's box is overlapped.
        if (this.isAnimFinished() && this.checkAttack()) {
            this.collided = false;
            if (CGame.player != null && CGame.player.canBeHit() && this.isInRange(CGame.player) && RandomUtil.intersects(this.getBounds(), CGame.player.getCollisionBox())) {
                if (CGame.player.isCloseEnemy(this)) {
                    // The roll is motion[7] minus the player's motion[39] percent: 30 against 10
                    // gives a 20% chance, and a negative value always misses; a miss shows popup
                    // 14 and returns before other actors are checked or collided is set.
                    int hitChance = this.motion[7] - CGame.player.motion[39];
                    if (hitChance < 0 || !RandomUtil.percentChance(hitChance)) {
                        CGame.popups.addElement(new FloatPopup(14, -1, CGame.player.attrs[8], CGame.player.attrs[9]));
                        return;
                    }
                    // The player is turned to face the attacker and gets the direction opposite
                    // this enemy's mirror flag.
                    CGame.player.facing = this.isGreater(CGame.player.attrs[8], this.attrs[8]);
                    CGame.player.direction = this.reverseDir(this.attrs[16]);
                    SpriteEffect overlay = SpriteEffect.overlayEffects[8];
                    // With chance motion[51], motion[43] selects an on-hit overlay in slot 8; if
                    // that slot is still playing, no new overlay is added but the hit mode is the
                    // same; type 2 gives mode 6, type 3 keeps the starting 5, and every other path
                    // gives 2.
                    if (this.motion[51] != 0 && RandomUtil.percentChance(this.motion[51])) {
                        int screenX = CGame.player.attrs[8] - CGame.cameraX;
                        int screenY = CGame.player.attrs[9] - CGame.cameraY;

                        switch (this.motion[43]) {
                            case 0:
                                if (overlay != null && !overlay.isFrameDone()) {
                                    hitMode = 2;
                                    break;
                                }
                                SpriteEffect.addTargetedOverlay((byte) 8, CGame.effectSprite, (short) 43, screenX, screenY, CGame.player, (byte) 15);
                                hitMode = 2;
                                break;
                            case 1:
                                if (overlay != null && !overlay.isFrameDone()) {
                                    hitMode = 2;
                                    break;
                                }
                                SpriteEffect.addTargetedOverlay((byte) 8, CGame.effectSprite, (short) 44, screenX, screenY, CGame.player, (byte) 15);
                                hitMode = 2;
                                break;
                            case 2:
                                screenY += 5;
                                if (overlay != null && !overlay.isFrameDone()) {
                                    hitMode = 6;
                                    break;
                                }
                                SpriteEffect.addOverlayWithMode((byte) 8, CGame.effectSprite, (short) 45, screenX, screenY, (byte) 4, (byte) 6);
                                hitMode = 6;
                                break;
                            case 3:
                                screenY -= 70;
                                if (overlay != null && !overlay.isFrameDone()) {
                                    break;
                                }
                                SpriteEffect.addOverlayWithMode((byte) 8, CGame.effectSprite, (short) 48, screenX, screenY, (byte) 10, (byte) 5);
                                break;
                            default:
                                hitMode = 2;
                                break;
                        }
                    } else {
                        hitMode = 2;
                    }
                    // overlay holds the slot-8 effect as read before the switch; only if it was
                    // empty or finished does the player enter the state from the frame's parameter
                    // plus 25 (parameter 2 gives state 27, and anything above 3 gives 28).
                    if (overlay == null || overlay.isFrameDone()) {
                        if (this.getFrameEventParam() <= 3) {
                            CGame.player.setState((short) (this.getFrameEventParam() + 25));
                        } else {
                            CGame.player.setState((short) 28);
                        }
                    }
                    // The attack value from loadStats goes to the player's own takeHit; in mode 6
                    // the player is then held on its last frame.
                    CGame.player.takeHit(this, this.motion[6]);
                    if (hitMode == 6) {
                        CGame.player.setLastFrame(true);
                    }
                }
                // The sound plays on any overlap whose frame event is above 1, even when
                // isCloseEnemy blocked the damage.
                if (CGame.animations[this.attrs[6]].getFrameEvent(this.attrs[7], this.animIndex[0]) > 1) {
                    CGame.playEffect(1, 400);
                }
                this.collided = true;
            }

            // Every other listed actor overlapping the attack box is hit with 0 damage; for an
            // Enemy target that still costs 1 health because of the minimum loss in takeHit.
            for (int i = 0; i < CGame.objectCount; ++i) {
                Actor target = CGame.actors[CGame.objectIds[i]];
                if (target != null && this.isInRange(target) && target.canBeHit() && RandomUtil.intersects(this.getBounds(), target.getCollisionBox())) {
                    target.takeHit(this, 0);
                }
            }
        }
    }

    // Walks towards (targetX, targetY) one axis at a time, giving up after several blocked steps.
    @Override
    public final void stepWalk() {
        // The axis is chosen from the current position: x below the target gives 1, x above gives
        // 0, and only when x matches does y decide (3 below the target, 2 above); at (40,50) with
        // target (40,80) the result is 3.
        int dir = 1;
        if (this.attrs[8] >= this.targetX) {
            if (this.attrs[8] > this.targetX) {
                dir = 0;
            } else if (this.attrs[9] < this.targetY) {
                dir = 3;
            } else if (this.attrs[9] > this.targetY) {
                dir = 2;
            }
        }
        // The facing and animation change only when the axis changes, not on every step.
        if (dir != this.attrs[15]) {
            this.setFacing((short) dir);
            this.direction = this.isRightward((short) dir);
            this.updateFrame();
        }

        // A blocked move counts toward giving up.
        if (!this.tryMove(this.attrs[15], 0, 0)) {
            ++this.stepCount;
        }
        // If posX/posY has passed the target along the current axis, attrs[8] or attrs[9] is set
        // exactly onto it, so the equality test below can succeed.
        switch (this.attrs[15]) {
            case 0:
                if (this.posX < this.targetX) {
                    this.attrs[8] = this.targetX;
                }
                break;
            case 1:
                if (this.posX > this.targetX) {
                    this.attrs[8] = this.targetX;
                }
                break;
            case 2:
                if (this.posY < this.targetY) {
                    this.attrs[9] = this.targetY;
                }
                break;
            case 3:
                if (this.posY > this.targetY) {
                    this.attrs[9] = this.targetY;
                }
                break;
        }
        // Four blocked moves or reaching the exact target both end the walk in state 0, facing
        // arrivalFacing; flag 2048 takes one off spawnCount, and clearing it first ensures that
        // happens only once.
        if (this.stepCount >= 4 || this.attrs[8] == this.targetX && this.attrs[9] == this.targetY) {
            this.setState((short) 0);
            this.setFacing(this.arrivalFacing);
            this.direction = this.isRightward(this.arrivalFacing);
            this.updateFrame();
            if (this.hasFlag(2048)) {
                this.clearFlag(2048);
                spawnCount--;
            }
        }

    }
}
