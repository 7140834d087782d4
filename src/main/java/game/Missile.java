/*
 * Moves projectiles fired by an actor and resolves their hits. spawnProjectiles reads rows from
 * GameTables and builds one actor per row with position, velocity, acceleration, option bits and
 * an owner. Every paint call moves the projectile with onStart and checks collisions with onDeath
 * before drawing. It ends the projectile when it leaves its range box or, with option 16, the
 * view. onDeath takes one of two paths by owner: player-side shots damage enemies through the
 * combo and skill multipliers, and other shots strike the player after a hit roll. refreshAnim
 * picks the frame, and state 8 plays a finishing frame or deactivates.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Missile extends Actor {

    /**
     * The actor credited with the shot. Its class decides which branch of onDeath runs, and its
     * stats feed the damage against the player.
     */
    private Actor owner;
    /**
     * originX and originY hold the launch point used for the range box in paint.
     */
    private int originX = 0;
    private int originY = 0;

    /**
     * Each row of the group names a spawn table, and each row of that table becomes one
     * projectile. Columns of a settings row: 1 and 2 set animation, 4 is the angle in degrees, 5
     * the speed, 7 and 8 the acceleration, 9 and 10 the offset, 6 the finishing frame, 11 the
     * option bits, 3 the bonus damage and 12 goes into motion[29].
     */
    public static void spawnProjectiles(short id, Actor actor) {
        short[][] group = GameTables.spawnGroups[id];

        // owner can be swapped for the player partway through the loop, so every projectile
        // spawned after that point belongs to the player.
        Actor owner = actor;
        for (int i = 0; i < group.length; i++) {
            short type = group[i][0];
            short[][] table = GameTables.spawnTables[type];

            for (byte j = 0; j < table.length; j++) {
                short[] settings = table[j];
                short[] spawnAttrs = new short[17];

                spawnAttrs[0] = 13;
                spawnAttrs[5] = -1;
                spawnAttrs[6] = settings[1];
                spawnAttrs[7] = settings[2];

                // The spawn point is the owner's position plus the row offset. With no owner the
                // offset is taken from 0,0.
                spawnAttrs[8] = (short) ((owner == null ? 0 : owner.attrs[8]) + settings[9]);
                spawnAttrs[9] = (short) ((owner == null ? 0 : owner.attrs[9]) + settings[10]);

                spawnAttrs[2] = ((owner == null) ? 0 : owner.attrs[2]);
                spawnAttrs[4] = 100;

                // The cast to Missile at the end of this loop relies on the spawner returning a
                // Missile for type 13 in spawnAttrs[0].
                final Actor spawned = CGame.spawnActor(spawnAttrs, true);

                // A failed spawn ends the whole method, so later rows and group entries are not
                // spawned.
                if (spawned == null) {
                    return;
                }

                // This must come before any motion write, because initState replaces motion with a
                // fresh array. It also records the origin from the spawn position.
                spawned.initState();
                spawned.setFlag(16);
                spawned.setFlag(8);

                // Converts degrees to the 256-step angle the scaled sine and cosine take. Example:
                // 90 degrees gives (90 << 8) / 360 = 64. The speed in settings[5] is then split
                // into x and y velocity.
                spawned.motion[21] = (short) RandomUtil.sinScaled(settings[5], (settings[4] << 8) / 360);
                spawned.motion[22] = (short) RandomUtil.cosScaled(settings[5], (settings[4] << 8) / 360);
                // Negating the cosine part flips the y velocity to the opposite screen direction.
                spawned.motion[22] = (short) -spawned.motion[22];
                spawned.motion[23] = settings[7];
                spawned.motion[24] = settings[8];

                if (owner != null) {
                    if (owner instanceof Actor2) {
                        // from here on the player is the owner of the projectiles
                        owner = CGame.player;
                    }

                    final short side = owner.attrs[15];

                    // Side 0 mirrors the shot horizontally by flipping the x velocity, x
                    // acceleration and x offset. Example: owner at x 100 with offset 20 spawns at
                    // 80 instead of 120, and the range box is measured from 80.
                    if (side == 0) {
                        spawned.motion[21] = (short) -spawned.motion[21];
                        spawned.motion[23] = (short) -spawned.motion[23];
                        // This overwrites the x that was set from spawnAttrs[8], putting the projectile at
                        // the mirrored offset.
                        spawned.attrs[8] = (short) (owner.attrs[8] + -settings[9]);
                        ((Missile) spawned).originX = spawned.attrs[8];
                        spawned.attrs[16] = 0;
                    }
                    else if (side == 1) {
                        // Side 1 keeps the row's values and only records the side. Any other side
                        // leaves attrs[16] as the spawner set it.
                        spawned.attrs[16] = 1;
                    }

                    spawned.motion[25] = owner.attrs[1];
                }

                // motion[26] to motion[30] carry the row's data. paint and onDeath read them: 27
                // is the state-8 frame, 28 the option bits and 30 the bonus damage.
                spawned.motion[26] = type;
                spawned.motion[27] = settings[6];
                spawned.motion[28] = settings[11];
                spawned.motion[29] = settings[12];
                spawned.motion[30] = settings[3];

                ((Missile) spawned).owner = owner;
            }
        }
    }

    /**
     * Tests a bit of the option mask from settings[11]. Bits 1, 2 and 16 are read in this class.
     */
    private boolean hasOption(int n) {
        return (this.motion[28] & n) != 0;
    }

    /**
     * Clears the two flags set at spawn and sets flag 8192.
     */
    private void deactivate() {
        this.clearFlag(16);
        this.clearFlag(8);
        this.setFlag(8192);
    }

    @Override
    public final void initState() {
        // Holds 31 slots because spawnProjectiles writes indices up to 30.
        this.motion = new short[31];
        this.originX = this.attrs[8];
        this.originY = this.attrs[9];
    }

    @Override
    public final void paint(Graphics graphics, int x, int y) {
        // Movement and hit checks happen here, once per drawn frame.
        int curX = this.attrs[8];
        int curY = this.attrs[9];
        // Example: launched at x 100, the shot stays live from x -300 to 500 and within 240
        // vertically.
        if (Math.abs(this.originX - curX) <= 400 && Math.abs(this.originY - curY) <= 240) {
            // Without option 16 the view edge is ignored. The shot moves and checks hits until it
            // turns idle, then switches to state 8.
            if (!this.hasOption(16) && this.attrs[3] != 8) {
                this.onStart();
                this.onDeath();
                if (this.isIdle()) {
                    this.setState((short)8);
                }
            } else {
                switch(this.attrs[3]) {
                    case 8:
                        // In state 8 only the finishing step runs and the shot no longer moves.
                        this.onHit();
                        break;
                    default:
                        // With option 16 set, the projectile ends once it is out of the
                        // view (CGame.viewRect) unless option 1 lets it fly on.
                        if (!this.hasOption(1) && !RandomUtil.contains(this.attrs[8], this.attrs[9], CGame.viewRect)) {
                            this.onHit();
                        }
                        this.onStart();
                        this.onDeath();
                        break;
                }
            }
        } else {
            // too far from the launch point
            this.deactivate();
        }

        // Drawing happens even in the frame in which the projectile was deactivated.
        super.paint(graphics, x, y);
    }

    @Override
    public final boolean update() {
        // Returns true with no work, since all per-frame work happens in paint.
        return true;
    }

    @Override
    public final byte[][] getFrameBoxes() {
        // A projectile has no frame boxes of its own, so its hit checks go through getBounds in
        // onDeath.
        return null;
    }

    @Override
    public final void onHit() {
        // A state-8 shot still playing its animation keeps going and is only ended once it is
        // idle.
        if (this.isIdle()) {
            this.deactivate();
        }
    }

    @Override
    public final boolean canBeHit() {
        // Projectiles are never hit targets themselves.
        return false;
    }

    @Override
    public final void onStart() {
        // Position is advanced by velocity, then velocity by acceleration. Example: x velocity 4
        // with acceleration 1 moves 4, then 5, then 6 pixels.
        this.attrs[8] += this.motion[21];
        this.attrs[9] += this.motion[22];
        this.motion[21] += this.motion[23];
        this.motion[22] += this.motion[24];
    }

    @Override
    public final void onDeath() {
        // Hits resolve only when isAnimFinished and checkAttack both pass.
        if (isAnimFinished() && checkAttack()) {
            // Owners that are neither Enemy nor EnemyAi but are BattleUnit count as the player
            // side and strike enemies. Every other owner falls to the branch that strikes the
            // player.
            if (!(this.owner instanceof Enemy) && !(this.owner instanceof EnemyAi)) {
                if (this.owner instanceof BattleUnit) {
                    BattleUnit player = CGame.player;
                    player.attackedThisTurn = false;
                    // This animation event value only decides screen shake (above 4) in this
                    // branch.
                    int damage = CGame.animations[this.attrs[6]].getFrameEventParam(this.attrs[7], this.animIndex[0]);

                    for(int i = 0; i < CGame.enemyCount; ++i) {
                        Actor act = CGame.actors[CGame.enemyIds[i]];
                        if (act != null && this.isInRange(act) && act.isWaiting() && act.canBeHit() && RandomUtil.intersects(this.getBounds(), act.getCollisionBox())) {
                            // Without option 2 the shot enters state 8 on its first hit. The loop
                            // still runs on, so several enemies overlapping it in the same call
                            // can all be hit.
                            if (!this.hasOption(2)) {
                                this.setState((short)8);
                            }

                            // EnemyAi targets go through player.attackUnit and skip the damage
                            // calculation below.
                            if (!(this.owner instanceof EnemyAi) && act instanceof EnemyAi) {
                                player.attackUnit(act, damage);
                            } else {
                                boolean evaded;
                                evaded = false;
                                // Targets in states 3 to 7 evade a third as often. Example:
                                // motion[13] of 30 gives a 10 in 100 chance there and 30 in 100
                                // elsewhere.
                                if (act.attrs[3] == 3 || act.attrs[3] == 4 || act.attrs[3] == 5 || act.attrs[3] == 6 || act.attrs[3] == 7) {
                                    evaded = RandomUtil.chanceIn(act.motion[13] / 3, 100);
                                } else if (act.attrs[3] != 3 && act.attrs[3] != 4 && act.attrs[3] != 5 && act.attrs[3] != 6 && act.attrs[3] != 7) {
                                    evaded = RandomUtil.chanceIn(act.motion[13], 100);
                                }

                                if (evaded) {
                                    // An Enemy away from its homeY cannot evade. It takes an
                                    // immediate hit of player.motion[6] plus the bonus, and
                                    // because evaded is reset the full damage path below also
                                    // runs.
                                    if (act instanceof Enemy && act.attrs[9] != ((Enemy)act).homeY) {
                                        evaded = false;
                                        act.takeHit(this, player.motion[6] + this.motion[30]);
                                        if (damage > 4) {
                                            CGame.shakeScreen(5, 400);
                                        }

                                        player.attackedThisTurn = true;
                                    }
                                    else {
                                        evaded = true;
                                    }

                                    if (evaded) {
                                        act.setState((short)9);
                                        SpriteEffect.addEffect(CGame.effectSprite, (short) 54, act.attrs[8], act.attrs[9] - 40, (byte) 1);
                                    }
                                }

                                if (!evaded) {
                                    // Turns the target toward the projectile.
                                    act.facing = this.isGreater(act.attrs[8], this.attrs[8]);
                                    // Boss and Bomber keep their current state when hit.
                                    if (!(act instanceof Boss) && !(act instanceof Bomber)) {
                                        if (act.attrs[3] == 3 || act.attrs[3] == 4 || act.attrs[3] == 5 || act.attrs[3] == 6 || act.attrs[3] == 7) {
                                            SpriteEffect.addEffectSized(CGame.effectSprite, (short) (RandomUtil.nextInt(3) + 37), 200, 120, 0, 0, 0, 0, null, (byte) 1);
                                        }

                                        // For state 12 the frame event picks the reaction: 0 and 4
                                        // give state 13, 1 gives 11, 2 gives 15 and any other
                                        // value gives state 0.
                                        if (act.attrs[3] == 12) {
                                            int animId = 0;
                                            switch (this.getFrameEventParam()) {
                                                case 0:
                                                case 4:
                                                    animId = 13;
                                                    break;
                                                case 1:
                                                    animId = 11;
                                                    break;
                                                case 2:
                                                    animId = 15;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            act.setState((short)animId);
                                        } else {
                                            act.setState((short)(10 + this.getFrameEventParam()));
                                        }
                                    }

                                    // Base damage is motion[6] plus the row bonus plus nextInt(10)
                                    // percent of motion[6]. Example: motion[6] 200, bonus 10 and a
                                    // roll of 5 give 200 + 10 + 10 = 220. A critical hit, with
                                    // this projectile's motion[8] as the percent, doubles that to
                                    // 440.
                                    int dmg = RandomUtil.nextInt(10) * player.motion[6] / 100;
                                    dmg = player.motion[6] + this.motion[30] + dmg;
                                    short critRate = this.motion[8];
                                    BattleUnit.lastX = act.attrs[8];
                                    BattleUnit.lastY = act.attrs[9];
                                    if (RandomUtil.percentChance(critRate)) {
                                        dmg <<= 1;
                                        BattleUnit.hitEffect = true;
                                        if (act instanceof Enemy) {
                                            ((Enemy)act).flipped = true;
                                        }
                                    } else {
                                        BattleUnit.hitEffect = false;
                                        int effectId = RandomUtil.nextInt(6) + 31;
                                        SpriteEffect.addEffect(CGame.effectSprite, (short) effectId, BattleUnit.lastX, BattleUnit.lastY, (byte) 1);
                                        if (act instanceof Enemy) {
                                            ((Enemy)act).flipped = false;
                                        }
                                    }

                                    // The combo tier is comboMeter / 50. The multipliers are ×1.5
                                    // at 200 or more, ×2 at 150, ×1.5 at 100, +20% at 50 and +5%
                                    // at 20. Example: comboMeter 5000 gives tier 100, so 220
                                    // becomes 330.
                                    int percent = player.comboMeter / 50;
                                    if (percent >= 200) {
                                        dmg = dmg * 150 / 100;
                                    } else if (percent >= 150) {
                                        dmg += dmg;
                                    } else if (percent >= 100) {
                                        dmg += dmg * 50 / 100;
                                    } else if (percent >= 50) {
                                        dmg += dmg * 20 / 100;
                                    } else if (percent >= 20) {
                                        dmg += dmg * 5 / 100;
                                    }

                                    // Player states 11 to 22 map to skills 0 to 11. The skill's
                                    // values add a flat amount and a percent of motion[6].
                                    if (player.attrs[3] >= 11 && player.attrs[3] <= 22) {
                                        short[] bonusArr = player.skills[player.attrs[3] - 11].computeValues(player.skills[player.attrs[3] - 11].level, true);
                                        dmg += bonusArr[1];
                                        dmg += bonusArr[2] * player.motion[6] / 100;
                                    }

                                    act.takeHit(this, dmg);
                                    if (damage > 4) {
                                        CGame.shakeScreen(5, 400);
                                    }

                                    player.attackedThisTurn = true;
                                    // Each landed hit adds 50 to the combo. A linked unit adds 2
                                    // more, or 3 once its motion[0] reaches 6, unless its
                                    // motion[14] is 3.
                                    player.comboMeter += 50;

                                    if (CGame.player.linkedUnit != null && CGame.player.linkedUnit.motion[14] != 3) {
                                        if (CGame.player.linkedUnit.motion[0] < 6) {
                                            player.comboMeter += 2;
                                        } else {
                                            player.comboMeter += 3;
                                        }
                                    }

                                    player.meterBar = 0;
                                }
                                // Runs for every target that intersected, including evaded and
                                // EnemyAi targets.
                                player.attackNearby();
                            }
                        }
                    }
                }
            } else if (CGame.player != null && CGame.player.canBeHit() && this.isInRange(CGame.player) && RandomUtil.intersects(this.getBounds(), CGame.player.getCollisionBox())) {
                // An EnemyAi owner hands the hit to its own tryAttack. Other owners hit only when
                // the player counts as a close enemy of the owner.
                if (this.owner instanceof EnemyAi) {
                    ((EnemyAi)this.owner).tryAttack(true);
                } else if (CGame.player.isCloseEnemy(this.owner)) {
                    // The hit chance is the owner's motion[7] minus the player's motion[39].
                    // Example: 60 against 20 lands only if percentChance(40) succeeds. A negative
                    // difference always misses and shows the miss popup.
                    int diff = this.owner.motion[7] - CGame.player.motion[39];
                    if (diff < 0 || !RandomUtil.percentChance(diff)) {
                        CGame.popups.addElement(new FloatPopup(14, -1, CGame.player.attrs[8], CGame.player.attrs[9]));
                        return;
                    }

                    CGame.player.facing = this.isGreater(CGame.player.attrs[8], this.owner.attrs[8]);
                    // The player is knocked in the reverse of the owner's side.
                    CGame.player.direction = reverseDir(this.owner.attrs[16]);
                    SpriteEffect overlay = SpriteEffect.overlayEffects[8];
                    int hitMode = 2;
                    int finalMod = 0;
                    int x;
                    int y;

                    // overlay holds the slot-8 effect read before any new one is added. A new
                    // overlay starts only when that slot is empty or finished.
                    if (this.owner.motion[51] != 0) {
                        if (RandomUtil.percentChance(this.owner.motion[51])) {
                            x = CGame.player.attrs[8] - CGame.cameraX;
                            y = CGame.player.attrs[9] - CGame.cameraY;

                            switch (this.owner.motion[43]) {
                                case 0:
                                    // Types 0 and 1 add twice the player's motion[2] as a percent.
                                    // Example: motion[2] of 150 adds 300 / 100 = 3 damage.
                                    finalMod = CGame.player.motion[2] << 1;
                                    finalMod /= 100;
                                    if (overlay == null || overlay.isFrameDone()) {
                                        SpriteEffect.addTargetedOverlay((byte) 8, CGame.effectSprite, (short) 43, x, y, CGame.player, (byte) 15);
                                    }
                                    break;
                                case 1:
                                    finalMod = CGame.player.motion[2] << 1;
                                    finalMod /= 100;
                                    if (overlay == null || overlay.isFrameDone()) {
                                        SpriteEffect.addTargetedOverlay((byte) 8, CGame.effectSprite, (short) 44, x, y, CGame.player, (byte) 15);
                                    }
                                    break;
                                case 2:
                                    // Type 2 sets hit mode 6, which pins the player to the last
                                    // frame after the hit. It also draws 5 pixels lower.
                                    hitMode = 6;
                                    y += 5;
                                    if (overlay == null || overlay.isFrameDone()) {
                                        SpriteEffect.addOverlayWithMode((byte) 8, CGame.effectSprite, (short) 45, x, y, (byte) 4, (byte) 6);
                                    }
                                    break;
                                case 3:
                                    // Type 3 draws its overlay 70 pixels above the player.
                                    hitMode = 5;
                                    y -= 70;
                                    if (overlay == null || overlay.isFrameDone()) {
                                        SpriteEffect.addOverlayWithMode((byte) 8, CGame.effectSprite, (short) 48, x, y, (byte) 10, (byte) 5);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    if (overlay == null || overlay.isFrameDone()) {
                        // Owner frame events 0 to 3 map to player states 25 to 28, and higher
                        // values clamp to 28. This is skipped while the earlier overlay is still
                        // playing.
                        if (this.owner.getFrameEventParam() <= 3) {
                            CGame.player.setState((short) (25 + this.owner.getFrameEventParam()));
                        } else {
                            CGame.player.setState((short) 28);
                        }
                    }

                    // Damage is the owner's motion[6] plus the bonus from type 0 or 1.
                    CGame.player.takeHit(this, finalMod + this.owner.motion[6]);
                    if (hitMode == 6) {
                        CGame.player.setLastFrame(true);
                    }
                }
            }
        }
    }

    @Override
    public final void refreshAnim() {
        // State 8 shows the finishing frame from the spawn row. A value of -1 there ends the
        // projectile instead, and any other state shows attrs[7].
        switch(this.attrs[3]) {
            case 8:
                if (this.motion[27] != -1) {
                    super.setFrame(this.motion[27]);
                    break;
                }
                this.deactivate();
                break;
            default:
                super.setFrame(this.attrs[7]);
                break;
        }
    }
}
