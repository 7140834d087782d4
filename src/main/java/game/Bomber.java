/*
 * Runs a destructible target whose health stages drive both its look and its loot. takeHit lowers
 * health and moves it to an odd hit state chosen by how much health is gone, or to state 6 when
 * none is left. update then routes the odd states to onAttack, which settles into the matching
 * even state or state 8. It routes state 6 to onHit, which spawns item and gold drops once the
 * animation is idle. attrs[3] holds the state and indexes stateFrames for the drawn frame, and
 * flag 8192, set after the drops, makes canBeHit return false.
 */
package game;

public final class Bomber
extends Actor {
    /**
     * Maps each state 0 to 6 to the frame with the same number; states beyond the table, such as
     * 8, have no entry here.
     */
    private static short[][] stateFrames = new short[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6}};

    @Override
    public final void initState() {
        // motion[2] starts equal to motion[3] and is the value tested against zero after each hit.
        // Slots 14 to 22 copy attrs[16..24] once, so later writes to attrs[15] and attrs[16] by
        // setFacing and updateFrame do not change them.
        this.motion = new short[23];
        this.motion[3] = this.attrs[15];
        this.motion[2] = this.motion[3];
        this.motion[14] = this.attrs[16];
        this.motion[15] = this.attrs[17];
        this.motion[16] = this.attrs[18];
        this.motion[17] = this.attrs[19];
        this.motion[18] = this.attrs[20];
        this.motion[19] = this.attrs[21];
        this.motion[20] = this.attrs[22];
        this.motion[21] = this.attrs[23];
        this.motion[22] = this.attrs[24];
        this.setState(this.attrs[7]);
    }

    @Override
    public final boolean update() {
        // While tryInteract reports true the state switch is skipped for this frame; update
        // returns false on every path.
        if (this.tryInteract()) {
            return false;
        }
        // States 1, 3 and 5 are the hit states set by takeHit; state 6 is the destroyed state, and
        // onHit is called for it on every update.
        switch (this.attrs[3]) {
            case 1: 
            case 3: 
            case 5: {
                this.onAttack();
                break;
            }
            case 6: {
                this.onHit();
            }
        }
        return false;
    }

    @Override
    public final boolean takeHit(Actor attacker, int damage) {
        // States 6 and 8 are only reached with no health left, so further hits are ignored and
        // false is returned.
        if (this.attrs[3] == 6 || this.attrs[3] == 8) {
            return false;
        }
        // The damage is the attacker's attack plus the extra amount, applied as a negative health
        // change.
        this.addHp(-(attacker.getAttack() + damage));
        if (this.motion[2] > 0) {
            // The stage is the lost fraction in thirds, doubled and made odd. With maximum 90 and
            // 60 left, 30*3/90 = 1 gives state 3; with 30 left, 2 gives state 5; with nothing lost
            // it is state 1.
            this.setState((short)((this.motion[3] - this.motion[2]) * 3 / this.motion[3] << 1 | 1));
        } else {
            this.setState((short)6);
            // motion[14] of -1 means no projectile burst on destruction; any other value is handed
            // to Missile.spawnProjectiles.
            if (this.motion[14] != -1) {
                Missile.spawnProjectiles(this.motion[14], null);
            }
        }
        return true;
    }

    @Override
    public final byte[][] getFrameBoxes() {
        return null;
    }

    @Override
    public final void onInteract() {
    }

    @Override
    public final void updateFrame() {
        this.attrs[16] = this.direction;
    }

    @Override
    public final void onHit() {
        // Runs only when isIdle reports true; the player's reserved counter rises on each such
        // call, whatever the health.
        if (this.isIdle()) {
            CGame.player.reserved++;
            if (this.motion[2] <= 0) {
                // Half of the first player's motion[32], rounded down, is added to the gold-drop
                // chance below.
                int luckBonus = CGame.players[0].motion[32] >> 1;
                Actor blueprint = CGame.getBlueprint(Bullet.ITEM_DROP_BLUEPRINT);
                // A wrong blueprint type or a failed creation only prints an error; the gold drops
                // below still run.
                if (blueprint instanceof Bullet) {
                    Bullet bullet = (Bullet) CGame.createFromBlueprint(blueprint, false);
                    if (bullet != null) {
                        bullet.setPosition(this.attrs[8], (short)(this.attrs[9] + 3));
                        short[] candidates;
                        // A coin flip picks the list and tags the drop's motion[14]: 1 for the
                        // second lists, 0 for the third. motion[15] selects the row in either.
                        if (RandomUtil.percentChance(50)) {
                            candidates = GameData.sixthRecordSecondLists[this.motion[15]];
                            bullet.motion[14] = 1;
                        } else {
                            candidates = GameData.sixthRecordThirdLists[this.motion[15]];
                            bullet.motion[14] = 0;
                        }
                        // An empty list gives no item: the created drop gets onHit instead of
                        // being added to Companion.drops.
                        if (candidates.length != 0) {
                            int pick;
                            // Indexes are redrawn until RandomUtil.chanceIn accepts, with
                            // arguments 100 - pick and pick * 10.
                            do {
                                pick = RandomUtil.nextInt(candidates.length);
                            } while (!RandomUtil.chanceIn(100 - pick, pick * 10));
                            short itemId = candidates[pick];
                            bullet.motion[15] = itemId;
                            // Kind 1 takes its first stat from skillStats and carries the bonus
                            // values from motion[17..19]; kind 0 reads secondRecordStats instead.
                            if (bullet.motion[14] == 1) {
                                bullet.attrs[7] = GameData.skillStats[itemId][0];
                                bullet.bonusStats = new int[]{this.motion[17], this.motion[18], this.motion[19]};
                            } else {
                                bullet.attrs[7] = GameData.secondRecordStats[itemId][0];
                            }
                            Companion.drops.addElement(bullet);
                        } else {
                            bullet.onHit();
                        }
                    } else {
                        System.out.println(">> ERROR: \u7269\u54c1\u4e0d\u5b58\u5728!");
                    }
                } else {
                    System.out.println(">>ERROR: 物品蓝本为无效蓝本!!");
                }
                // A zero motion[22] disables gold. Otherwise the chance is motion[22] plus the
                // luck bonus, e.g. 20 with motion[32] of 10 gives 25 percent, and motion[21] drops
                // are spawned at the target's position.
                if (this.motion[22] != 0 && RandomUtil.percentChance(this.motion[22] + luckBonus)) {
                    int i = 0;
                    while (i < this.motion[21]) {
                        Actor dropBlueprint = CGame.getBlueprint(Bullet.GOLD_DROP_BLUEPRINT);
                        if (dropBlueprint instanceof LootDrop) {
                            LootDrop drop = (LootDrop) CGame.createFromBlueprint(dropBlueprint, false);
                            if (drop != null) {
                                drop.setPosition(this.attrs[8], this.attrs[9]);
                                Companion.drops.addElement(drop);
                            }
                        } else {
                            System.out.println(">>ERROR: XDestructible \u7269\u54c1\u84dd\u672c\u4e3a\u65e0\u6548\u84dd\u672c!!");
                        }
                        ++i;
                    }
                }
            }
        }
        // Clearing flags 16 and 8 and setting 8192 makes canBeHit return false from now on.
        if (this.isIdle()) {
            this.clearFlag(16);
            this.clearFlag(8);
            this.setFlag(8192);
        }
    }

    @Override
    public final void setFacing(short facing) {
        // attrs[15] holds the facing once initState has copied its first value into motion[2] and
        // motion[3].
        this.attrs[15] = facing;
        this.refreshAnim();
    }

    @Override
    public final boolean canBeHit() {
        return this.attrs[3] != 6 && this.attrs[3] != 8 && !this.hasFlag(8192);
    }

    @Override
    public final void refreshAnim() {
        // States past the table's end, such as 8, keep the current frame.
        if (this.attrs[3] < stateFrames.length) {
            super.setFrame(stateFrames[this.attrs[3]][0]);
        }
    }

    @Override
    public final void onAttack() {
        if (this.isIdle()) {
            // No health left moves to state 8, which takeHit ignores and canBeHit rejects. As an
            // example of an even state, maximum 90 with 45 left gives 45*3/90 = 1, so state 2.
            if (this.motion[2] <= 0) {
                this.setState((short)8);
            } else {
                // Even states are the idle look of each damage stage, matching the odd hit states
                // from takeHit.
                this.setState((short)((this.motion[3] - this.motion[2]) * 3 / this.motion[3] << 1 | 0));
            }
        }
    }
}
