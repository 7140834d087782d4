/*
 * Runs a boss as a state machine kept in attrs[3]. think() picks an action while the player is
 * within 100 units, idleAi() turns it into states 1 to 5 from state 0, and each of those returns
 * to 0 once isIdle() reports its animation done; state 1 first branches to 2 or 3 on a coin flip.
 * initState() must run before loadStats(), which reads the motion array it creates. takeHit()
 * lowers motion[2] and switches to state 7 at 0 hp or below, where onHit() runs on each update.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Boss extends Enemy {

	/**
	 * Saves the old state in prevState, then refreshes frame, facing and animation so the new
	 * state's row in stateTable is selected at once.
	 */
	private void setState(byte newState) {
		this.prevState = this.attrs[3];
		this.attrs[3] = newState;

		this.updateFrame();
		this.syncFacing();
		this.refreshAnim();
	}

	public Boss() {
		super();
		this.statValues = new short[12];
		this.hitTimer = 0;
		this.active = false;
		this.waitTimer = 0;
		this.waitLimit = 0;
	}

	@Override
	public final void initState() {
		this.attrs[3] = 0; // curState 设置为0,待机

		this.motion = new short[52];
		// motion[14] picks the stageTiles row set and motion[15] is the level that loadStats()
		// uses; motion must be allocated first.
		this.motion[14] = this.attrs[45];

		this.motion[15] = this.attrs[46];
		this.motion[43] = this.attrs[51];
		this.motion[51] = this.attrs[52];

		this.loadStats();
	}

	@Override
	public final void paint(Graphics g, int x, int y) {

		this.attrs[15] = 1;
		this.getAnimation().drawFrame(g, this.attrs[7], this.animIndex[0], x, y, this.attrs[16] == 1, false);

		// onHit() sets flag 8192 once the state 7 animation is idle, which stops the effect drawn
		// 50 pixels above the boss.
		if (this.hasFlag(8192)) {
		} else {
			this.drawEffect(g, x, y - 50);
		}

		// takeHit() sets hitTimer to 30, so the bar of motion[2] against motion[3] shows for 30
		// paints after the last hit.
		if (this.hitTimer > 0) {
			--this.hitTimer;
			this.drawHealthBar(g, this.motion[2], this.motion[3]);
		}
	}

	@Override
	public final boolean update() {
		// die never changes, so update() returns false; death goes through takeHit() and state 7
		// instead.
		boolean die = false;

		// When tryInteract() returns true the whole AI step is skipped for this frame. think()
		// must run before the switch because idleAi() in state 0 reads the aiAction it sets.
		if (!this.tryInteract()) {
			this.think();
			this.attackPlayer();

			switch (this.attrs[3]) {
			case 0:
				this.idleAi();
				break;
			case 1:
				if (this.isIdle()) {
					if (Geometry.percentChance(50)) {
						this.setState((byte) 2);
					} else {
						this.setState((byte) 3);
					}
				}
				break;
			case 2:
				if (this.isIdle()) {
					this.setState((byte) 0);
				}
				break;
			case 3:
				if (this.isIdle()) {
					this.setState((byte) 0);
				}
				break;
			case 4:
				if (this.isIdle()) {
					this.setState((byte) 0);
				}
				break;
			case 5:
				if (this.isIdle()) {
					this.setState((byte) 0);
				}
				break;
			case 6:
				this.onAttack();
				break;
			case 7:
				this.onHit();
				break;
			}

			if (this.isAnimFinished()) {
				this.applyMotion();
				this.applyMotion();

				// Frame event 7 spawns projectiles, adding 32 to the event's parameter before
				// passing it to Missile.spawnProjectiles.
				if (CGame.animations[this.attrs[6]].getFrameEvent(this.attrs[7],
						this.animIndex[0]) == 7) {
					Missile.spawnProjectiles((short) (CGame.animations[this.attrs[6]]
							.getFrameEventParam(this.attrs[7], this.animIndex[0]) + 32), this);
				}
			}

			if (this.isAnimFinished()) {
				this.animIndex[1] += this.getFrameCount();
			}
		}

		return die;
	}

	@Override
	public final boolean takeHit(Actor att, int dmg) {
		boolean alive = true;

		// motion[7] is subtracted first: dmg 40 against 15 removes 25 hp and spawns digit effects
		// 2 and 5, 15 pixels apart and 52 above the boss in screen space.
		int dealt = dmg - this.motion[7];
		this.hitTimer = 30;
		this.motion[2] -= dealt;
		String digits = String.valueOf(Math.abs(dealt));

		for (int i = 0, len = digits.length(); i < len; ++i) {
			SpriteEffect.addEffectSized(CGame.effectSprite, (short) (digits.charAt(i) + 0 - 48),
					this.attrs[8] + i * 15 - CGame.cameraX,
					this.attrs[9] - 52 - CGame.cameraY, 0, 0, 0, 0, null, (byte) 1);
		}

		BattleUnit.showScore = true;

		if (this.motion[2] <= 0) {
			this.setState((byte) 7);
			alive = false;
		}

		return alive;
	}

	@Override
	public final byte[][] getFrameBoxes() {
		return null;
	}

	@Override
	public final void onHit() {
		// This runs on each update in state 7; once the animation is idle it increments
		// CGame.player.reserved and sets flag 8192.
		if (this.isIdle()) {
			++CGame.player.reserved;
			this.setFlag(8192);
			this.clearFlag(16);
			this.clearFlag(8);
		}
	}

	@Override
	public final boolean canBeHit() {
		return this.attrs[3] != 7;
	}

	@Override
	public final void refreshAnim() {
		if (this.attrs[3] < Boss.stateTable.length) {
			super.setFrame(Boss.stateTable[this.attrs[3]][0]);
		}
	}

	@Override
	public final void onAttack() {
		if (isIdle()) {
			this.setState((byte) 0);
		}
	}

	@Override
	public final void loadStats() {

		int lvl = this.motion[15];

		for (int i = 0; i < 12; ++i) {
			// Each term is divided by 100 separately, so fractions drop per term: at lvl 10 a row
			// {1, 0, 50, 500} gives 10 + 0 + 5 + 5 = 20.
			int cubicTerm = GameData.stageTiles[this.motion[14]][i][0] * (lvl * lvl * lvl) / 100;
			int squareTerm = GameData.stageTiles[this.motion[14]][i][1] * (lvl * lvl) / 100;
			int linearTerm = GameData.stageTiles[this.motion[14]][i][2] * (lvl) / 100;
			int constTerm = GameData.stageTiles[this.motion[14]][i][3] / 100;

			this.statValues[i] = (short) (cubicTerm + squareTerm + linearTerm + constTerm);

		}
		// 3次多项式
		this.motion[2] = this.motion[3] = this.statValues[1]; // hp
		this.motion[4] = this.motion[5] = this.statValues[3];
		this.motion[6] = this.statValues[4];
		this.motion[7] = this.statValues[5]; // 防御
		this.motion[8] = this.statValues[6];
		this.motion[1] = this.statValues[7];
	}

	@Override
	public final void idleAi() {
		// 按 think() 选出的动作切换状态
		switch (this.aiAction) {
		case 1:
			this.setState((byte) 1);
			return;
		case 2:
			this.setState((byte) 2);
			return;
		case 3:
			this.setState((byte) 3);
			return;
		case 4:
			this.setState((byte) 4);
			return;
		case 5:
			this.setState((byte) 5);
			return;
		}
	}

	@Override
	public final void think() {
		this.aiAction = 0;
		// 怪物周围100距离的一个框
		short[] zone = { (short) (this.attrs[8] - 100),
				(short) (this.attrs[9] - 100), (short) (this.attrs[8] + 100),
				(short) (this.attrs[9] + 100) };

		// 玩家是否在这个框内
		if (Geometry.intersects(CGame.player.getCollisionBox(), zone)) {
			// A new delay is drawn for each approach; both counters reset after an action is
			// chosen, and while the player is outside the box they keep their values.
			if (this.waitLimit == 0) {
				this.waitLimit = Geometry.nextInt(50);
			}

			if (this.waitTimer < this.waitLimit) {
				++this.waitTimer;
				return;
			}

			if (Geometry.percentChance(15)) {
				this.aiAction = 1;
			} else {
				// 随机1~5
				this.aiAction = Geometry.nextInt(5) + 1;
			}

			this.waitTimer = this.waitLimit = 0;
		}
	}

	private int aiAction;
	private short[] statValues;
	private int hitTimer;
	private boolean active;
	private int waitTimer;
	private int waitLimit;

	private static short[][] stateTable = {
			{ 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 } };
}
