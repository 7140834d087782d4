/*
 * Plays one action of a shared Animator from CGame.animations a set number of times. It draws
 * either at a world position shifted by the camera or at a caller position plus stored offsets.
 * frameState holds the counters that Animator.update advances. draw both paints and advances,
 * counting one loop each time the counters return to 0, 0. Only mode 100 draws or counts anything.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation
{
  /**
   * Two counters advanced by Animator.update, where index 0 is the frame that gets drawn.
   */
  private short[] frameState = new short[2];
  short animatorIndex = 0;
  short actionIndex = 0;
  int worldX = -100;
  int worldY = -100;
  private int mode = 0;
  private int offsetX = 0;
  private int offsetY = 0;
  boolean fixedInWorld;
  /**
   * The number of loops left to play. A value of -1 never ends and 0 means finished.
   */
  public int loopCount;
  
  public SpriteAnimation(short animatorIndex, short actionIndex, int worldX, int worldY, int offsetX, int offsetY, boolean fixedInWorld, int loopCount, int mode)
  {
    this.animatorIndex = animatorIndex;
    this.actionIndex = actionIndex;
    reset();
    this.worldX = worldX;
    this.worldY = worldY;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.fixedInWorld = fixedInWorld;
    this.loopCount = loopCount;
    this.mode = mode;
  }
  
  public final void reset()
  {
    frameState[1] = 0;
    frameState[0] = 0;
  }
  
  public final boolean isAtStart()
  {
    return (frameState[0] == 0) && (frameState[1] == 0);
  }
  
  // True once every loop has been played.
  public final boolean isDone()
  {
    return loopCount == 0;
  }
  
  // Returns true once no loops are left to play.
  public final boolean draw(Graphics graphics, int x, int y, int anchor)
  {
    boolean finished = true;
    if (loopCount != 0) {
      finished = false;
      // In any other mode nothing is drawn and loopCount never falls, so draw keeps returning
      // false.
      if (mode == 100)
      {
        Animator animator = CGame.animations[animatorIndex];
        if (fixedInWorld && animator != null) {
          animator.drawFrame(graphics, actionIndex, frameState[0], worldX - CGame.cameraX, worldY - CGame.cameraY, false, false);
        } else if (animator != null) {
          animator.drawFrame(graphics, actionIndex, frameState[0], x + offsetX, y + offsetY, false, false);
        }
        // Updating after drawing means the first call shows frame 0. With a null animator the
        // counters stay at 0, 0, so every call counts one loop.
        if (animator != null) {
          animator.update(actionIndex, frameState);
        }
        // A loop is counted each time update wraps the frame state back to 0, 0.
        if (isAtStart())
        {
          // A loopCount of 2 ends on the second wrap, going from 2 to 1 and then from 1 to 0, at
          // which point draw returns true.
          if (loopCount != -1) {
            loopCount -= 1;
          }
          if (loopCount == 0) {
            finished = true;
          }
        }
      }
    }
    return finished;
  }
}
