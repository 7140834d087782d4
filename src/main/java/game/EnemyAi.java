/*
 * Drives a computer opponent that picks its moves from where the player stands. initState must run
 * before update or paint, since it allocates motion, skills and baseStats. It reads the unit's
 * stats and frame offsets from CGame.levelParams and GameData and places the unit at the map's
 * spawn cell. Each tick, update refills low meters with potions, applies jump motion and
 * regeneration, and counts down learned skills. It then picks an aiMode through a set of byte
 * timers, turns that mode into a facing, tries a hit and calls the handler for the current state
 * in attrs[3].
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class EnemyAi extends BattleUnit {
	/**
	 * Each timer is -1 when stopped. Every branch of update's choice stops all timers but one, so
	 * at most one runs. A running approach, chase, circle or strike timer keeps its branch chosen
	 * while the enemy stays in view, unless a close-up case hands over to another timer. A timer
	 * started at 15 holds its branch for 17 ticks: the start tick, 15 down to 0, then the tick
	 * that takes it to -1.
	 */
	private byte chaseTimer = -1;
	private byte approachTimer = -1;
	private byte strikeTimer = -1;
	private byte retreatTimer = -1;
	private byte circleTimer = -1;
	private byte guardTimer = -1;
	private byte waitTimer = -1;
	/**
	 * Frames left for paint to draw the health bar; update resets it to 30 on each tick in states
	 * 25 to 29 or 31, and paint takes one off per frame.
	 */
	private byte flashTimer = 0;

	/**
	 * Fills every entry of actionCodes2 with a random code in 11..21, assuming Geometry.nextInt(11)
	 * returns 0..10.
	 */
	private void chooseAi() {
		// actionCodes2 is inherited, so its length, not this method, sets how many codes are
		// drawn.
		for (int i = 0; i < actionCodes2.length; i++) {
			actionCodes2[i] = (short) (Geometry.nextInt(11) + 11);
		}
	}

	// Maps the angle towards the given point onto one of eight direction codes.
	private short directionTo(final int x, final int y, final int range) {
		// The angle is taken from this unit's position (attrs[8], attrs[9]) to the given point.
		final int angle = Geometry.angle(x - attrs[8], y - attrs[9]);
		// result stays -1 for any range but 8; every call in this class passes 8.
		int result = -1;
		switch (range) {
		case 8:
			// Seven bands 32 wide, from above 16 up to 240, give codes 7, 3, 6, 0, 4, 2 and 5 in
			// order; an angle of 16 or less, or above 240, gives 1. For example an angle of 100
			// lies in the band above 80 and gives 6.
			result = (16 < angle && angle <= 48) ? 7
					: ((48 < angle && angle <= 80) ? 3 : ((80 < angle && angle <= 112) ? 6
							: ((112 < angle && angle <= 144) ? 0 : ((144 < angle && angle <= 176) ? 4 : ((176 < angle
									&& angle <= 208) ? 2 : ((208 < angle && angle <= 240) ? 5 : 1))))));
			break;
		}
		return (short) result;
	}

	/**
	 * Direction codes 0, 1, 2 and 3 become aiModes 3, 4, 1 and 2, and codes 4 to 7 become 5 to 8;
	 * updateDirection maps these modes back so that facing equals the direction code. Any other
	 * code leaves aiMode as it was.
	 */
	private void setMoveMode(final int dir) {
		switch (dir) {
		case 0:
			this.aiMode = 3;
			break;
		case 1:
			this.aiMode = 4;
			break;
		case 2:
			this.aiMode = 1;
			break;
		case 3:
			this.aiMode = 2;
			break;
		case 4:
			this.aiMode = 5;
			break;
		case 5:
			this.aiMode = 6;
			break;
		case 6:
			this.aiMode = 7;
			break;
		case 7:
			this.aiMode = 8;
			break;
		}
	}

	@Override
	public final void initState() {
		// levelParams is read by position. Entry 0 goes to attrs[6], which indexes
		// CGame.animations in tryAttack, and to motion[20], which picks the GameData row. Entries
		// 1 to 9 fill motion slots and entries 10 to 15 fill slotOwners. Entry 16 counts the frame
		// offsets that follow from entry 17. A short array or a non-numeric entry throws.
		this.motion = new short[45];
		// Without levelParams, motion[20] keeps the zero of the new array, so row 0 of
		// fifthRecordPairs supplies the skills.
		if (CGame.levelParams != null) {
			this.motion[20] = (this.attrs[6] = Short.parseShort(CGame.levelParams[0]));
			this.motion[0] = Short.parseShort(CGame.levelParams[1]);
			this.motion[6] = Short.parseShort(CGame.levelParams[2]);
			this.motion[7] = Short.parseShort(CGame.levelParams[3]);
			this.motion[3] = Short.parseShort(CGame.levelParams[4]);
			this.motion[34] = Short.parseShort(CGame.levelParams[5]);
			this.motion[35] = Short.parseShort(CGame.levelParams[6]);
			this.motion[36] = Short.parseShort(CGame.levelParams[7]);
			this.motion[37] = Short.parseShort(CGame.levelParams[8]);
			this.motion[39] = Short.parseShort(CGame.levelParams[9]);
			for (int i = 0; i < 4; i++) {
				this.slotOwners[i] = new int[] { Integer.parseInt(CGame.levelParams[i + 10]) };
			}
			// The two ring keys go to slot 4 (motion[26], set to 4 further down).
			this.slotOwners[4] = new int[] {
					Integer.parseInt(CGame.levelParams[14]),
					Integer.parseInt(CGame.levelParams[15]), };
			final int count = Integer.parseInt(CGame.levelParams[16]);
			final short[] offsets = new short[count];
			for (int i = 0; i < count; i++) {
				offsets[i] = Short.parseShort(CGame.levelParams[i + 17]);
			}
			this.frameOffsets = offsets;
			this.setFlag(16);
			this.setFlag(8);
		}
		// These five slot numbers 0 to 4 match the slotOwners rows filled above.
		this.motion[22] = 0;
		this.motion[23] = 1;
		this.motion[24] = 2;
		this.motion[25] = 3;
		this.motion[26] = 4;
		this.motion[21] = 10;
		this.motion[38] = 0;
		this.motion[40] = 0;
		this.motion[41] = 0;
		this.motion[42] = 0;
		this.motion[43] = 0;
		this.motion[44] = 0;
		this.skills = new UpgradeItem[12];
		this.baseStats = new short[12];
		// fifthRecordPairs rows hold pairs; only the even index of each of the 12 pairs is used as a
		// skill's base value.
		final short[] hits = GameData.fifthRecordPairs[this.motion[20]];
		// Skill i takes its base value from hits[2*i], e.g. skill 3 from hits[6], and is raised
		// one level once built.
		for (int i = 0; i < 12; i++) {
			this.skills[i] = new UpgradeItem(hits[i << 1], i);
			this.baseStats[i] = hits[i << 1];
			this.skills[i].raiseLevel();
		}
		this.recalcStats((byte) 0, false);
		// The EXP to its next level: with none set, BattleUnit.paint would raise the opponent a level.
		this.expToNextLevel = this.computeStat(11, -1, -1);
		this.attrs[3] = 0;
		this.facing = this.attrs[15];
		this.direction = this.attrs[16];
		this.cooldown = -1;
		// update copies motion[5] into motion[4] when stats change and compares motion[4] with
		// half of motion[5], so motion[5] serves as the full value of that meter.
		this.motion[5] = 9999;
		this.motion[4] = 9999;
		// Spawn cell to pixels: column times 25 plus half the column, row times 15 plus half the
		// row; column 4 gives 102 and row 6 gives 93.
		this.attrs[8] = (short) (CGame.map.getSpawnCol() * 25 + (CGame.map.getSpawnCol() >> 1));
		this.attrs[9] = (short) (CGame.map.getSpawnRow() * 15 + (CGame.map.getSpawnRow() >> 1));
	}

	@Override
	public final void paint(final Graphics graphics, final int x, final int y) {
		super.paint(graphics, x, y);
		// While flashTimer is above zero the bar is drawn each frame from motion[2] and motion[3].
		if (this.flashTimer > 0) {
			--this.flashTimer;
			this.drawHealthBar(graphics, this.motion[2], this.motion[3]);
		}
	}

	@Override
	public final boolean update() {
		// With statsDirty set, both meters are refilled to their full values before the potion
		// checks below.
		if (this.statsDirty) {
			this.motion[2] = this.motion[3];
			this.motion[4] = this.motion[5];
		}
		// A meter below half its full value, e.g. 49 when motion[3] is 100 (100 >> 1 is 50), tries
		// potion 0 first and falls back to potion 3 only if that returns false; the next check
		// does the same for motion[4] with potion 1.
		if (this.motion[2] < this.motion[3] >> 1) {
			if (!this.usePotion((byte) 0)) {
				this.usePotion((byte) 3);
			}
		}
		if (this.motion[4] < this.motion[5] >> 1) {
			if (!this.usePotion((byte) 1)) {
				this.usePotion((byte) 3);
			}
		}
		// While airborne, jumpSpeed moves y and gravity changes jumpSpeed; landing happens once y
		// reaches landY, or on the same tick if gravity is zero.
		if (this.airborne) {
			// Vertical motion advances only on even jumpTick ticks, so a jump runs at half speed.
			if (this.jumpTick % 2 == 0) {
				this.attrs[9] += this.jumpSpeed;
				this.jumpSpeed += gravity;
			}
			if (this.attrs[9] >= this.landY || gravity == 0) {
				this.attrs[9] = this.landY;
				// A unit landing in state 26 passes to state 29; attrs[4] is cleared on every
				// landing.
				if (this.attrs[3] == 26) {
					this.setState((short) 29);
				}
				this.attrs[4] = 0;
				this.airborne = false;
			}
			++this.jumpTick;
		} else {
			// On the ground landY tracks y, so a jump comes back down to the height it started
			// from.
			this.landY = this.attrs[9];
		}
		++this.idleTicks;
		// States 3 to 9 and 31 hold idleTicks at zero; in every other state motion[4] gains 10
		// every 30 ticks and clampMotion then runs.
		switch (this.attrs[3]) {
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 31: {
			this.idleTicks = 0;
			break;
		}
		default: {
			if (this.idleTicks % 30 == 0) {
				this.motion[4] += 10;
				this.clampMotion();
				this.idleTicks = 0;
				break;
			}
			break;
		}
		}
		// Each learned skill loses one progress point per tick; one in slot 0 moves to slot 1 on
		// the tick its progress reaches exactly 0.
		for (int i = 0; i < this.skills.length; i++) {
			if (this.skills[i].isLearned()) {
				this.skills[i].setProgress(this.skills[i].getProgress() - 1);
				if (this.skills[i].slot == 0) {
					if (this.skills[i].getProgress() == 0) {
						this.skills[i].slot = 1;
					}
				}
			}
		}
		if (this.isAnimFinished()) {
			this.applyMotion();
		}
		if (this.cooldown >= 0) {
			--this.cooldown;
		}
		// aiMode starts each tick at 0, so a branch that sets none leaves the unit with mode 0.
		this.aiMode = 0;
		// Straight-line distance to the player, assuming Geometry.sqrt returns the integer root:
		// dx 12 and dy 9 give the root of 225, 15, which passes the dist <= 16 tests below.
		final int dist = Geometry.sqrt(Math.abs((this.attrs[8] - CGame.player.attrs[8])
				* (this.attrs[8] - CGame.player.attrs[8]) + (this.attrs[9] - CGame.player.attrs[9])
				* (this.attrs[9] - CGame.player.attrs[9])));
		final int absDx = Math.abs(this.attrs[8] - CGame.player.attrs[8]);
		final int absDy = Math.abs(this.attrs[9] - CGame.player.attrs[9]);
		// The view rectangle is widened by 10 horizontally. While the enemy is outside it, only
		// the approach timer (approachTimer) runs, and the enemy mostly heads toward the player.
		if (!Geometry.contains(this.attrs[8], this.attrs[9], new short[] {
				(short) (CGame.viewRect[0] - 10), CGame.viewRect[1], (short) (CGame.viewRect[2] + 10), CGame.viewRect[3], })) {
			// Out of view, every other timer stops and the approach timer starts at 15 or counts
			// down.
			this.chaseTimer = -1;
			this.strikeTimer = -1;
			this.retreatTimer = -1;
			this.circleTimer = -1;
			this.guardTimer = -1;
			this.waitTimer = -1;
			if (this.approachTimer < 0) {
				this.approachTimer = 15;
			} else if (this.approachTimer >= 0) {
				--this.approachTimer;
			}
			final short dir = this.directionTo(CGame.player.attrs[8], CGame.player.attrs[9], 8);
			// When both chanceIn tests fail, percentChance(50) chooses between modes 19 to 21 with
			// fresh action codes from chooseAi and mode 18 with a random animStep.
			if (Geometry.chanceIn(80, 100)) {
				if (CGame.map.isBlocked(this.attrs[8] + 16, this.attrs[9])) {
					this.aiMode = 2;
				} else if (CGame.map.isBlocked(this.attrs[8] - 16, this.attrs[9])) {
					this.aiMode = 2;
				}
				// setMoveMode overwrites the aiMode 2 set just above whenever dir is 0..7, so the
				// wall check only matters for other dir values.
				this.setMoveMode(dir);
			} else if (Geometry.chanceIn(80, 100)) {
				this.setMoveMode(dir);
			} else if (Geometry.percentChance(50)) {
				this.aiMode = Geometry.nextInt(3) + 19;
				this.chooseAi();
			} else {
				this.aiMode = 18;
				this.animStep = Geometry.nextInt(5);
			}
		} else if (this.approachTimer >= 0 && this.chaseTimer < 0 && this.strikeTimer < 0 && this.retreatTimer < 0
				&& this.circleTimer < 0 && this.guardTimer < 0 && this.waitTimer < 0
				|| Geometry.intersects(new short[] {
						(short) (CGame.player.attrs[8] - 5),
						(short) (CGame.player.attrs[9] - 20),
						(short) (CGame.player.attrs[8] + 5), CGame.player.attrs[9], }, new short[] {
						(short) (this.attrs[8] - 200),
						(short) (this.attrs[9] - 200),
						(short) (this.attrs[8] + 200),
						(short) (this.attrs[9] + 200), })
				&& Geometry.percentChance(50) && this.chaseTimer < 0 && this.strikeTimer < 0 && this.retreatTimer < 0
				&& this.circleTimer < 0 && this.guardTimer < 0 && this.waitTimer < 0) {
			// Chosen while the approach timer alone runs. It is also chosen, with no timer
			// running, when percentChance(50) passes and the player's box (10 wide, 20 tall above
			// its y) overlaps a box 200 either side of the enemy. This wide box is tested first,
			// so the later 30, 100 and 125 boxes are reached by proximity only when this draw
			// fails. Close up (within 16, and 10 vertically) the circle timer starts at 1, and
			// mode 18 or, when percentChance(10) passes, 19 to 21 is picked.
			if (dist <= 16 && absDy <= 10 && (this.motion[20] != 1 || dist <= 50)) {
				this.approachTimer = -1;
				this.chaseTimer = -1;
				this.strikeTimer = -1;
				this.retreatTimer = -1;
				this.waitTimer = -1;
				this.guardTimer = -1;
				if (this.circleTimer < 0) {
					this.circleTimer = 1;
				} else if (this.circleTimer >= 0) {
					--this.circleTimer;
				}
				if (Geometry.percentChance(10)) {
					this.aiMode = Geometry.nextInt(3) + 19;
					this.chooseAi();
				} else {
					this.aiMode = 18;
					this.animStep = Geometry.nextInt(5);
				}
			} else {
				// Farther off, the enemy moves along the player's direction code.
				this.chaseTimer = -1;
				this.strikeTimer = -1;
				this.retreatTimer = -1;
				this.circleTimer = -1;
				this.guardTimer = -1;
				this.waitTimer = -1;
				if (this.approachTimer < 0) {
					this.approachTimer = 15;
				} else if (this.approachTimer >= 0) {
					--this.approachTimer;
				}
				this.setMoveMode(this.directionTo(CGame.player.attrs[8], CGame.player.attrs[9], 8));
			}
		} else if (this.chaseTimer >= 0 && this.approachTimer < 0 && this.strikeTimer < 0 && this.retreatTimer < 0
				&& this.circleTimer < 0 && this.guardTimer < 0 && this.waitTimer < 0
				|| Geometry.intersects(new short[] {
						(short) (CGame.player.attrs[8] - 5),
						(short) (CGame.player.attrs[9] - 20),
						(short) (CGame.player.attrs[8] + 5), CGame.player.attrs[9], }, new short[] {
						(short) (this.attrs[8] - 30),
						(short) (this.attrs[9] - 30), (short) (this.attrs[8] + 30),
						(short) (this.attrs[9] + 30), })
				&& Geometry.percentChance(50) && this.approachTimer < 0 && this.strikeTimer < 0 && this.retreatTimer < 0
				&& this.circleTimer < 0 && this.guardTimer < 0 && this.waitTimer < 0) {
			// Chosen while the chase timer alone runs, as the close-up cases start it, or on a
			// draw when the player's box overlaps a box 30 either side; the mode comes from the
			// player's direction passed through reverseDir.
			this.approachTimer = -1;
			this.strikeTimer = -1;
			this.retreatTimer = -1;
			this.circleTimer = -1;
			this.waitTimer = -1;
			this.guardTimer = -1;
			if (this.chaseTimer < 0) {
				this.chaseTimer = 15;
			} else if (this.chaseTimer >= 0) {
				--this.chaseTimer;
			}
			this.setMoveMode(this.reverseDir(this.directionTo(CGame.player.attrs[8],
					CGame.player.attrs[9], 8)));
		} else if (this.circleTimer >= 0 && this.chaseTimer < 0 && this.strikeTimer < 0 && this.retreatTimer < 0
				&& this.approachTimer < 0 && this.guardTimer < 0 && this.waitTimer < 0
				|| Geometry.intersects(new short[] {
						(short) (CGame.player.attrs[8] - 5),
						(short) (CGame.player.attrs[9] - 20),
						(short) (CGame.player.attrs[8] + 5), CGame.player.attrs[9], }, new short[] {
						(short) (this.attrs[8] - 100),
						(short) (this.attrs[9] - 100),
						(short) (this.attrs[8] + 100),
						(short) (this.attrs[9] + 100), })
				&& Geometry.percentChance(50) && this.chaseTimer < 0 && this.strikeTimer < 0 && this.retreatTimer < 0
				&& this.approachTimer < 0 && this.guardTimer < 0 && this.waitTimer < 0) {
			// Chosen while the circle timer alone runs, as after the close-up cases above, or on a
			// draw within 100. A player within 16 and 4 vertically starts the chase timer without
			// setting a mode, so aiMode stays 0; otherwise the circle timer starts at 5 and mode
			// 18 or 19 to 21 is picked as before.
			if (dist <= 16 && absDy <= 4 && (this.motion[20] != 1 || dist <= 50)) {
				this.approachTimer = -1;
				this.strikeTimer = -1;
				this.retreatTimer = -1;
				this.circleTimer = -1;
				this.waitTimer = -1;
				this.guardTimer = -1;
				if (this.chaseTimer < 0) {
					this.chaseTimer = 15;
				} else if (this.chaseTimer >= 0) {
					--this.chaseTimer;
				}
			} else {
				this.approachTimer = -1;
				this.chaseTimer = -1;
				this.strikeTimer = -1;
				this.retreatTimer = -1;
				this.waitTimer = -1;
				this.guardTimer = -1;
				if (this.circleTimer < 0) {
					this.circleTimer = 5;
				} else if (this.circleTimer >= 0) {
					--this.circleTimer;
				}
				if (Geometry.percentChance(10)) {
					this.aiMode = Geometry.nextInt(3) + 19;
					this.chooseAi();
				} else {
					this.aiMode = 18;
					this.animStep = Geometry.nextInt(5);
				}
			}
		} else if (this.strikeTimer >= 0 && this.chaseTimer < 0 && this.retreatTimer < 0 && this.circleTimer < 0
				&& this.approachTimer < 0 && this.guardTimer < 0 && this.waitTimer < 0
				|| Geometry.intersects(new short[] {
						(short) (CGame.player.attrs[8] - 5),
						(short) (CGame.player.attrs[9] - 20),
						(short) (CGame.player.attrs[8] + 5), CGame.player.attrs[9], }, new short[] {
						(short) (this.attrs[8] - 125),
						(short) (this.attrs[9] - 125),
						(short) (this.attrs[8] + 125),
						(short) (this.attrs[9] + 125), })
				&& Geometry.percentChance(50) && this.chaseTimer < 0 && this.retreatTimer < 0 && this.circleTimer < 0
				&& this.approachTimer < 0 && this.guardTimer < 0 && this.waitTimer < 0) {
			// Chosen while the strike timer alone runs or on a draw within 125. Close up the
			// circle timer restarts at 1; otherwise the direction code picks aiMode 9 to 16, which
			// updateDirection turns back into a facing equal to that code, e.g. code 2 gives mode
			// 9 and facing 2.
			if (dist <= 16 && absDy <= 4 && (this.motion[20] != 1 || dist <= 50)) {
				this.approachTimer = -1;
				this.chaseTimer = -1;
				this.strikeTimer = -1;
				this.retreatTimer = -1;
				this.waitTimer = -1;
				this.guardTimer = -1;
				if (this.circleTimer < 0) {
					this.circleTimer = 1;
				} else if (this.circleTimer >= 0) {
					--this.circleTimer;
				}
				if (Geometry.percentChance(10)) {
					this.aiMode = Geometry.nextInt(3) + 19;
					this.chooseAi();
				} else {
					this.aiMode = 18;
					this.animStep = Geometry.nextInt(5);
				}
			} else {
				this.approachTimer = -1;
				this.chaseTimer = -1;
				this.circleTimer = -1;
				this.retreatTimer = -1;
				this.waitTimer = -1;
				this.guardTimer = -1;
				if (this.strikeTimer < 0) {
					this.strikeTimer = 15;
				} else if (this.strikeTimer >= 0) {
					--this.strikeTimer;
				}
				switch (this.directionTo(CGame.player.attrs[8], CGame.player.attrs[9], 8)) {
				case 0: {
					this.aiMode = 11;
					break;
				}
				case 1: {
					this.aiMode = 12;
					break;
				}
				case 2: {
					this.aiMode = 9;
					break;
				}
				case 3: {
					this.aiMode = 10;
					break;
				}
				case 4: {
					this.aiMode = 13;
					break;
				}
				case 5: {
					this.aiMode = 14;
					break;
				}
				case 6: {
					this.aiMode = 15;
					break;
				}
				case 7: {
					this.aiMode = 16;
					break;
				}
				}
			}
		} else if (dist <= 16 && absDy <= 4 && (this.motion[20] != 1 || dist <= 50)) {
			// With no timer running and no draw passed, a close player starts the chase timer,
			// again leaving aiMode at 0.
			this.approachTimer = -1;
			this.strikeTimer = -1;
			this.retreatTimer = -1;
			this.circleTimer = -1;
			this.waitTimer = -1;
			this.guardTimer = -1;
			if (this.chaseTimer < 0) {
				this.chaseTimer = 15;
			} else if (this.chaseTimer >= 0) {
				--this.chaseTimer;
			}
		} else {
			// Otherwise the wait timer runs from 2. While it runs, every timed or proximity test
			// above fails, since each needs the wait timer stopped, so only the close-up case and
			// this branch can follow.
			this.approachTimer = -1;
			this.chaseTimer = -1;
			this.strikeTimer = -1;
			this.circleTimer = -1;
			this.guardTimer = -1;
			this.retreatTimer = -1;
			if (this.waitTimer < 0) {
				this.waitTimer = 2;
			} else if (this.waitTimer >= 0) {
				--this.waitTimer;
			}
			this.aiMode = 0;
		}
		// updateDirection must follow the choice because it reads the aiMode set above; tryAttack
		// then runs before the state handler.
		this.updateDirection();
		this.tryAttack(false);
		// A state not listed here, such as 10, gets no handler call this tick.
		switch (this.attrs[3]) {
		case 0: {
			this.idleBehavior();
			break;
		}
		case 1: {
			this.onStart();
			break;
		}
		case 2: {
			this.followBehavior();
			break;
		}
		case 3:
		case 4:
		case 5:
		case 6: {
			this.attackBehavior();
			break;
		}
		case 7:
		case 8:
		case 9: {
			this.fleeBehavior();
			break;
		}
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22: {
			this.skillBehavior();
			break;
		}
		case 23: {
			this.stunBehavior();
			break;
		}
		case 24: {
			this.onInteract();
			break;
		}
		case 25:
		case 26: {
			this.flashTimer = 30;
			this.jumpBehavior();
			break;
		}
		case 27: {
			this.flashTimer = 30;
			this.climbBehavior();
			break;
		}
		case 28: {
			this.flashTimer = 30;
			this.dieBehavior();
			break;
		}
		case 29: {
			this.flashTimer = 30;
			this.tickPause();
			break;
		}
		case 30: {
			this.waitBehavior();
			break;
		}
		case 31: {
			this.flashTimer = 30;
			this.onHit();
			break;
		}
		case 100: {
			this.stepWalk();
			break;
		}
		}
		// When the animation has ended and no hit is flagged, animIndex[1] moves on by the frame
		// count.
		if (this.isAnimFinished() && !this.attackedThisTurn) {
			this.animIndex[1] += this.getFrameCount();
		}
		// update always returns false.
		return false;
	}

	@Override
	public final void onHit() {
		// Only when isIdle holds does this mark the stage cleared and add a bonus from
		// levelParams[1] minus the player's motion[0]. A gap of 0 to 4 gives 30, 5 to 9 gives 60,
		// 10 or more gives 100, and below 0 gives none; e.g. 20 minus 13 is 7, worth 60. The game
		// then moves to state 78. levelParams must be set, as it is parsed here directly.
		if (this.isIdle()) {
			CGame.stageCleared = true;
			if (Integer.parseInt(CGame.levelParams[1]) - CGame.player.motion[0] >= 0
					&& Integer.parseInt(CGame.levelParams[1]) - CGame.player.motion[0] < 5) {
				CGame.bonusPoints += 30;
			} else if (Integer.parseInt(CGame.levelParams[1]) - CGame.player.motion[0] < 10
					&& Integer.parseInt(CGame.levelParams[1]) - CGame.player.motion[0] >= 5) {
				CGame.bonusPoints += 60;
			} else if (Integer.parseInt(CGame.levelParams[1]) - CGame.player.motion[0] >= 10) {
				CGame.bonusPoints += 100;
			}
			CGame.setState((byte) 78);
		}
	}

	/**
	 * A hit is attempted only at the end of an attack (states 3-9 and 11-22), not of every action.
	 * The force flag skips the box-overlap test but not the range check.
	 */
	public final void tryAttack(final boolean force) {
		if (this.isAnimFinished() && this.isBusyState()) {
			// The flag is cleared at each finished attack and set only when a hit lands; update
			// checks it before advancing animIndex[1].
			this.attackedThisTurn = false;
			if (CGame.player != null && CGame.player.canBeHit()) {
				if (this.isInRange(CGame.player)
						&& (Geometry.intersects(this.getBounds(), CGame.player.getCollisionBox()) || force)) {
					// motion[39], loaded from levelParams[9], is the percent passed to
					// percentChance; when it passes, popup 14 appears at the player and no damage
					// is dealt.
					if (Geometry.percentChance(this.motion[39])) {
						CGame.popups.addElement(new FloatPopup(14, -1, CGame.player.attrs[8],
								CGame.player.attrs[9]));
					} else {
						// The player is turned by comparing the two x positions, and its direction
						// is set from this unit's attrs[16] through reverseDir.
						CGame.player.facing = this.isGreater(CGame.player.attrs[8], this.attrs[8]);
						CGame.player.direction = this.reverseDir(this.attrs[16]);
						final SpriteEffect overlay = SpriteEffect.overlayEffects[8];
						// The player's state, 25 plus the frame's event parameter, is set only
						// when overlay effect 8 is absent or finished; damage from motion[6] is
						// applied either way.
						if (overlay == null || overlay.isFrameDone()) {
							CGame.player.setState((short) (this.getFrameEventParam() + 25));
						}
						CGame.player.takeHit(this, this.motion[6]);
						// Effect 1 plays only when the current frame's event value is above 1.
						if (CGame.animations[this.attrs[6]].getFrameEvent(this.attrs[7], this.animIndex[0]) > 1) {
							CGame.playEffect(1, 400);
						}
						this.attackedThisTurn = true;
					}
				}
			}
		}
	}

	@Override
	public final void skillBehavior() {
		// idleTimer counts each tick spent in states 11 to 22; once isIdle holds the unit goes
		// back to state 0.
		++this.idleTimer;
		this.performAttack();
		if (this.isIdle()) {
			this.setState((short) 0);
		}
	}

	@Override
	public final void updateDirection() {
		// blocked is recomputed from false on each call.
		this.blocked = false;
		// direction comes from isRightward of the player's direction code, whatever aiMode is.
		this.direction = this.isRightward(this.directionTo(CGame.player.attrs[8],
				CGame.player.attrs[9], 8));
		// Movement modes 1 to 8 and strike modes 9 to 16 map to the same eight facings; mode 0 and
		// modes 17 and above keep the previous facing.
		switch (this.aiMode) {
		case 1:
		case 9: {
			this.facing = 2;
			break;
		}
		case 2:
		case 10: {
			this.facing = 3;
			break;
		}
		case 3:
		case 11: {
			this.facing = 0;
			break;
		}
		case 4:
		case 12: {
			this.facing = 1;
			break;
		}
		case 5:
		case 13: {
			this.facing = 4;
			break;
		}
		case 6:
		case 14: {
			this.facing = 5;
			break;
		}
		case 7:
		case 15: {
			this.facing = 6;
			break;
		}
		case 8:
		case 16: {
			this.facing = 7;
			break;
		}
		}
		// blocked is set when the new facing and attrs[15], which initState copies into facing,
		// form one of the pairs 2 and 3, 0 and 1, 4 and 7, or 5 and 6.
		if (this.facing == 2 && this.attrs[15] == 3) {
			this.blocked = true;
		} else if (this.facing == 3 && this.attrs[15] == 2) {
			this.blocked = true;
		} else if (this.facing == 0 && this.attrs[15] == 1) {
			this.blocked = true;
		} else if (this.facing == 1 && this.attrs[15] == 0) {
			this.blocked = true;
		} else if (this.facing == 4 && this.attrs[15] == 7) {
			this.blocked = true;
		} else if (this.facing == 7 && this.attrs[15] == 4) {
			this.blocked = true;
		} else if (this.facing == 5 && this.attrs[15] == 6) {
			this.blocked = true;
		} else if (this.facing == 6 && this.attrs[15] == 5) {
			this.blocked = true;
		}
	}
}
