/*
 * An Actor that patrols the view and charges, hurting the player and any Enemy or Bomber it
 * overlaps while attacking. update runs each tick and dispatches on the state code in attrs[3].
 * setState records the previous state, resets idleTimer and refreshes the frame, facing, animation
 * and the speed in motion[1]. takeHit drains the hit points in motion[2]; at zero the chaser goes
 * to state 6, then 7, walks out of view and sets flag 8192, after which it takes no hits.
 * initState allocates motion and must run before anything that reads motion.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Chaser extends Actor
{
  /**
   * Animation frame per state index; state 6 reuses frame 1, and state 100 is handled separately
   * in refreshAnim.
   */
  private static short[][] stateFrames = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 1 }, { 6 }, { 7 } };

  /**
   * While true, update does not advance animIndex[1]; only the next checkCollisions call resets
   * it.
   */
  private boolean hitLanded = false;

  /**
   * The player is turned toward the chaser by x, set to state 26 and hit for 0. Enemies go to
   * state 12 and take 200. Bombers take 200 with no state change. Returns whether anything was hit
   * on this call.
   */
  private boolean checkCollisions()
  {
    hitLanded = false;
    short[] myRect = getBounds();

    if ((CGame.player != null) && (!CGame.player.hasFlag(8192)) && (CGame.player.canBeHit()) && (isInRange(CGame.player)) && (RandomUtil.intersects(myRect, CGame.player.getCollisionBox())))
    {
      CGame.player.facing = isGreater(CGame.player.attrs[8], attrs[8]);
      CGame.player.setState((short)26);
      CGame.player.takeHit(this, 0);
      hitLanded = true;
    }

    for (int i = 0; i < CGame.actorCount; i++) {
      Actor other = CGame.getActor(CGame.actorIds[i]);
      if ((other != null) && (!other.hasFlag(8192)) && (other.canBeHit()) && (isInRange(other)) && (RandomUtil.intersects(myRect, other.getCollisionBox())))
      {
        if ((other instanceof Enemy)) {
          other.facing = isGreater(other.attrs[8], attrs[8]);
          other.setState((short)12);
          other.takeHit(this, 200);
          hitLanded = true;
        }
        if ((other instanceof Bomber))
        {
          other.facing = isGreater(other.attrs[8], attrs[8]);

          other.takeHit(this, 200);
          hitLanded = true;
        }
      }
    }
    return hitLanded;
  }

  private void idleMove()
  {
    if (isIdle()) {
      setState((short)2);
    }
    tryMove(attrs[15], motion[1], motion[1]);
  }

  @Override
  public final void initState()
  {
    // motion[6] is the damage this chaser deals, motion[2] and motion[3] both start at the hit
    // points, and motion[13] is a percent chance used in takeHit.
    motion = new short[15];
    facing = attrs[15];
    direction = attrs[16];

    motion[6] = attrs[22];

    motion[2] = (motion[3] = attrs[21]);

    motion[13] = attrs[23];
    motion[14] = attrs[24];
    // A zero motion[14] starts the chaser patrolling in state 2; otherwise it waits in state 0
    // until hit.
    if (motion[14] == 0)
      setState((short)2);
    else
      setState((short)0);
  }

  @Override
  public final void paint(Graphics g, int screenX, int screenY)
  {
    Animator anim = getAnimation();
    if (anim != null) {
      anim.drawFrame(g, attrs[7], animIndex[0], screenX, screenY, attrs[16] == 0, false);
      if (!hasFlag(8192))
        drawEffect(g, screenX, screenY - 50);
    }
  }

  @Override
  public final void setState(short state)
  {
    prevState = attrs[3];
    // attrs[3] is set before refreshAnim, so the frame lookup sees the new state, and the speed is
    // recomputed last.
    attrs[3] = state;
    idleTimer = 0;

    updateFrame();
    syncFacing();
    refreshAnim();
    motion[1] = (short)getActionSpeed();
  }

  @Override
  public final void bindAttributes(short[] attrs)
  {
    super.bindAttributes(attrs);
  }

  @Override
  public final boolean update()
  {
    // A successful tryInteract skips the whole tick. The method returns false every time.
    if (!tryInteract()) {
      idleTimer += 1;
      if (isAnimFinished()) {
        applyMotion();
      }
      switch (attrs[3])
      {
      case 0:
        break;
      case 1:
        if (isIdle()) setState((short)2);
        break;
      case 2:
        onStart();
        break;
      case 3:
        if (isAnimFinished())
          if (checkAttack())
          {
            // Frames whose event value exceeds 1 play the attack sound.
            if (CGame.animations[attrs[6]].getFrameEvent(attrs[7], animIndex[0]) > 1) {
              CGame.playEffect(2, 1200);
            }
            checkCollisions();
          }
        if (isIdle()) setState((short)2);
        tryMove(attrs[15], motion[1], motion[1]);
        break;
      case 4:
        idleMove();
        break;
      case 5:
        idleMove();
        break;
      case 6:
        if (isIdle()) setState((short)7);
        break;
      case 7:
        // Forces facing and direction to 0 so the exit walk heads the same way each time.
        facing = (this.direction = 0);
        updateFrame();
        syncFacing();
        tryMove(attrs[15], motion[1], motion[1]);

        // Leaves play once it has walked well past the zone's edge
        if ((attrs[8] < CGame.viewRect[0] - 40) || (attrs[8] > CGame.viewRect[2] + 40))
        {
          setFlag(8192);
          clearFlag(16);
          clearFlag(8);
        }
        break;
      case 8:
        if (isIdle()) setState((short)2);
        break;
      case 100:
        stepWalk();
        break;
      default:
      }

      if ((isAnimFinished()) && (!hitLanded))
      {
        animIndex[1] += getFrameCount();
      }
    }

    return false;
  }

  @Override
  public final boolean takeHit(Actor attacker, int dmg)
  {
    // Already gone, so the hit is refused.
    if (hasFlag(8192)) {
      return false;
    }

    if (motion[2] >= 0) {
      // With motion[2] at 30 and an attacker motion[6] of 10, three hits bring it to 0 and the
      // third sends the chaser to state 6. A negative motion[2] ignores damage but still returns
      // true.
      motion[2] = (short)(motion[2] - attacker.motion[6]);
      if (motion[2] <= 0)
        setState((short)6);
      else {
        // The first hit while in state 0 only wakes the chaser. After that it goes to state 8 with
        // a motion[13] percent chance, otherwise to state 4 or 5 depending on the attacker's frame
        // event parameter.
        if (attrs[3] == 0) setState((short)1); else {
          facing = isGreater(attrs[8], attacker.attrs[8]);
          syncFacing();

          if (RandomUtil.chanceIn(motion[13], 100))
            setState((short)8);
          else if (attacker.getFrameEventParam() < 2)
            setState((short)4);
          else {
            setState((short)5);
          }
        }
      }
    }

    return true;
  }

  @Override
  public final byte[][] getFrameBoxes()
  {
    // No per-frame hit boxes.
    return null;
  }

  @Override
  public final boolean canBeHit()
  {
    // States 1, 6 and 7 can never be hit. States 4 and 5 can be hit only once getFrameTotal() -
    // getAnimDuration() drops below 3.
    return ((motion == null) || (motion[2] != -1)) && (hasFlag(16)) && (hasFlag(8)) && (!hasFlag(8192)) && (attrs[3] != 1) && (attrs[3] != 6) && (attrs[3] != 7) && ((attrs[3] != 4) || (getFrameTotal() - getAnimDuration() < 3)) && ((attrs[3] != 5) || (getFrameTotal() - getAnimDuration() < 3));
  }

  /**
   * Runs each tick in state 2: attack frames test for hits, and movement begins once idleTimer
   * passes 3.
   */
  @Override
  public final void onStart()
  {
    if (isAnimFinished()) {
      if (checkAttack())
      {
        checkCollisions();
      }
    }
    if (idleTimer > 3) {
      tryMove(attrs[15], motion[1], motion[1]);
    }

    // Attacks with a 10% chance when the player's 10x20 box above its feet overlaps the chaser's
    // 30x20 box, and with a 1% chance at any other time.
    if (((RandomUtil.intersects(new short[] { (short)(CGame.player.attrs[8] - 5), (short)(CGame.player.attrs[9] - 20), (short)(CGame.player.attrs[8] + 5), CGame.player.attrs[9] }, new short[] { (short)(attrs[8] - 15), (short)(attrs[9] - 10), (short)(attrs[8] + 15), (short)(attrs[9] + 10) })) && (RandomUtil.chanceIn(10, 100))) || (RandomUtil.chanceIn(1, 100)))
    {
      setState((short)3);
    }

    // Turns around at the zone's edges and snaps to the player's row
    if (motion[1] > 0) {
      if (attrs[8] < CGame.viewRect[0] - 20) {
        facing = (direction = 1);
        updateFrame();
        syncFacing();
        attrs[9] = CGame.player.attrs[9];
      }
      else if (attrs[8] > CGame.viewRect[2] + 20) {
        facing = (direction = 0);
        updateFrame();
        syncFacing();
        attrs[9] = CGame.player.attrs[9];
      }
    }
  }

  @Override
  public final void refreshAnim()
  {
    // States beyond the table keep the current frame.
    if (attrs[3] == 100)
      super.setFrame((short)2);
    else if (attrs[3] < stateFrames.length)
      super.setFrame(stateFrames[attrs[3]][0]);
  }

  @Override
  public final void stepWalk()
  {
    // Closes x first, then y: 1 toward larger x, 0 toward smaller x, 3 toward larger y, 2 toward
    // smaller y.
    int newDir;
    if (attrs[8] < targetX) newDir = 1;
    else if (attrs[8] > targetX) { newDir = 0; } else {
      if (attrs[9] < this.targetY) newDir = 3;
      else if (attrs[9] > this.targetY) newDir = 2; else {
        newDir = 1;
      }
    }
    if (newDir != attrs[15]) {
      setFacing((short)newDir);
      direction = isRightward((short)newDir);
      updateFrame();
    }
    // Each blocked move counts toward giving up.
    if (!tryMove(attrs[15], 0, 0)) stepCount++;

    // Snaps the coordinate onto the target once posX or posY has passed it, so the walk never
    // overshoots.
    switch (attrs[15]) {
    case 0:
      if (posX < targetX) attrs[8] = targetX; break;
    case 1:
      if (posX > targetX) attrs[8] = targetX; break;
    case 2:
      if (posY < this.targetY) attrs[9] = this.targetY; break;
    case 3:
      if (posY > this.targetY) attrs[9] = this.targetY;
      break;
    }
    // Gives up after a few blocked steps or stops on reaching the target
    if ((stepCount >= 4) || ((attrs[8] == targetX) && (attrs[9] == this.targetY))) {
      setState((short)0);
      setFacing(arrivalFacing);
      direction = isRightward(arrivalFacing);
      updateFrame();

      // Flag 2048 is cleared on arrival, so spawnCount drops by one only once per flagged walk.
      if (hasFlag(2048)) {
        clearFlag(2048);
        spawnCount--;
      }
    }
  }
}
