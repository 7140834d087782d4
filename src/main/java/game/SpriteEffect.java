/*
 * Keeps short sprite animations in two fixed pools, 90 scene effects and 9 overlays, and draws and
 * ages them each time drawAll runs. The add methods build an effect and put it in a free scene
 * slot or in an overlay slot. Each effect's mode picks how its position moves and whether the
 * camera is subtracted. update draws the current frame, advances it, counts down loops and reports
 * when the effect can be removed. All effects pause while a player exists whose motion[2] is zero
 * or less.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class SpriteEffect {
    private short[] frameData = new short[2];
    private short spriteId = 0;
    private short frameIndex = 0;
    private int posX = 0;
    private int posY = 0;
    private int velX = 0;
    private int velY = 0;
    private int accelX = 0;
    private int accelY = 0;
    private int stopY = 0;
    public byte mode = 0;
    private Actor target = null;
    private byte loopCount = 0;
    /**
     * Filled from index 89 downward; when the pool is full, new effects are dropped without
     * notice.
     */
    private static SpriteEffect[] sceneEffects = new SpriteEffect[90];
    public static SpriteEffect[] overlayEffects = new SpriteEffect[9];

    private SpriteEffect(short spriteId, short frameIndex, int x, int y, Actor target, byte mode, byte loopCount) {
        this.spriteId = spriteId;
        this.frameIndex = frameIndex;
        this.posX = x;
        this.posY = y;
        this.target = target;
        this.mode = mode;
        this.loopCount = loopCount;
    }

    public static void addOverlay(byte slot, short spriteId, short frameIndex, int x, int y, byte loopCount) {
        // Mode 4 draws at world coordinates with the camera subtracted. This effect goes into
        // overlay index 5, replacing what was there, and plays once.
        SpriteEffect spriteEffect = new SpriteEffect(spriteId, frameIndex, x, y, null, (byte)4, (byte)1);
        SpriteEffect.overlayEffects[5] = spriteEffect;
    }

    public static void addOverlayWithMode(byte slot, short spriteId, short frameIndex, int x, int y, byte loopCount, byte mode) {
        SpriteEffect spriteEffect = new SpriteEffect(spriteId, frameIndex, x, y, null, mode, loopCount);
        SpriteEffect.overlayEffects[8] = spriteEffect;
    }

    public static void addTargetedOverlay(byte slot, short spriteId, short frameIndex, int x, int y, Actor target, byte loopCount) {
        // With a target the mode is 1, which follows it; without one the mode is 2, which moves by
        // velocity and acceleration from the given point.
        SpriteEffect spriteEffect = target != null ? new SpriteEffect(spriteId, frameIndex, x, y, target, (byte)1, loopCount) : new SpriteEffect(spriteId, frameIndex, x, y, target, (byte)2, loopCount);
        SpriteEffect.overlayEffects[slot] = spriteEffect;
    }

    /**
     * Scene effects are drawn before overlays, so overlays appear on top; an effect whose update
     * returns true is removed in the same pass.
     */
    public static void drawAll(Graphics graphics) {
        int i = 89;
        while (i >= 0) {
            if (SpriteEffect.sceneEffects[i] != null && sceneEffects[i].update(graphics)) {
                SpriteEffect.sceneEffects[i] = null;
            }
            --i;
        }
        i = 8;
        while (i >= 0) {
            if (SpriteEffect.overlayEffects[i] != null && overlayEffects[i].update(graphics)) {
                SpriteEffect.overlayEffects[i] = null;
            }
            --i;
        }
    }

    public static void addEffect(short spriteId, short frameIndex, int x, int y, byte by) {
        SpriteEffect spriteEffect = new SpriteEffect(spriteId, frameIndex, x, y, null, (byte)4, (byte)1);
        int i = 89;
        while (i >= 0) {
            if (SpriteEffect.sceneEffects[i] == null) {
                SpriteEffect.sceneEffects[i] = spriteEffect;
                return;
            }
            --i;
        }
    }

    public static void addEffectScaled(short spriteId, short frameIndex, int x, int y, int n4, int n5, int n6, int n7, int n8, int n9, Actor actor2, byte by) {
        // Mode 0 draws at the given screen position with no camera adjustment and plays once.
        SpriteEffect spriteEffect = new SpriteEffect(spriteId, frameIndex, x, y, null, (byte)0, (byte)1);
        int i = 89;
        while (i >= 0) {
            if (SpriteEffect.sceneEffects[i] == null) {
                SpriteEffect.sceneEffects[i] = spriteEffect;
                return;
            }
            --i;
        }
    }

    public static void addEffectSized(short spriteId, short frameIndex, int x, int y, int n4, int n5, int n6, int n7, Actor actor2, byte by) {
        SpriteEffect spriteEffect = new SpriteEffect(spriteId, frameIndex, x, y, null, (byte)0, (byte)1);
        int i = 89;
        while (i >= 0) {
            if (SpriteEffect.sceneEffects[i] == null) {
                SpriteEffect.sceneEffects[i] = spriteEffect;
                return;
            }
            --i;
        }
    }

    private boolean update(Graphics graphics) {
        boolean finished = false;
        // With a player at zero or less in motion[2] nothing is drawn or advanced, and returning
        // false keeps the effect for later.
        if (CGame.player == null || CGame.player.motion[2] > 0) {
            // A loop count of zero means the effect is spent and can be removed.
            if (this.loopCount == 0) {
                return true;
            }
            switch (this.mode) {
                case 1: {
                    if (this.target != null) {
                        // Converts the target's world position to screen coordinates on every
                        // frame.
                        this.posX = this.target.attrs[8] - CGame.cameraX;
                        this.posY = this.target.attrs[9] - CGame.cameraY;
                        break;
                    }
                    break;
                }
                case 2: {
                    this.posX += this.velX;
                    this.posY += this.velY;
                    this.velX += this.accelX;
                    this.velY += this.accelY;
                    break;
                }
                case 3: {
                    this.posX += this.velX;
                    this.posY += this.velY;
                    this.velX += this.accelX;
                    // Mode 3 stops changing the vertical speed only once it exactly equals stopY.
                    if (this.velY != this.stopY) {
                        this.velY += this.accelY;
                    }
                }
            }
            Animator animator = CGame.animations[this.spriteId];
            // A sprite with no loaded animator ends the effect at once.
            if (animator == null) {
                return true;
            }
            if (this.mode == 4) {
                animator.drawFrame(graphics, this.frameIndex, this.frameData[0], this.posX - CGame.cameraX, this.posY - CGame.cameraY, false, false);
            } else {
                animator.drawFrame(graphics, this.frameIndex, this.frameData[0], this.posX, this.posY, false, false);
            }
            // Animator.update advances the two counters in frameData, and isFrameDone treats both
            // at zero as a finished cycle.
            CGame.animations[this.spriteId].update(this.frameIndex, this.frameData);
            if (this.isFrameDone()) {
                // Frame 45 chains straight into 46 without spending a loop, and when 46 runs out
                // of loops it moves on to 47 with one loop.
                if (this.frameIndex == 45) {
                    this.frameIndex++;
                } else {
                    // -1 loops forever
                    if (this.loopCount != -1) {
                        this.loopCount = (byte)(this.loopCount - 1);
                        // Every fourth loop of frames 43 and 44 calls takeHit on the player with
                        // twice its motion[2] over 100.
                        if (this.loopCount % 4 == 0 && this.frameIndex == 43 && CGame.player != null) {
                            // Example: with loopCount 8, the decrements reach 4 and 0, so the hit
                            // lands twice; with motion[2] of 250 each call passes 500 / 100 = 5.
                            CGame.player.takeHit(CGame.player, (CGame.player.motion[2] << 1) / 100);
                        }
                        if (this.loopCount % 4 == 0 && this.frameIndex == 44 && CGame.player != null) {
                            CGame.player.takeHit(CGame.player, (CGame.player.motion[2] << 1) / 100);
                            // Frame 44 also puts the player into state 25.
                            CGame.player.setState((short)25);
                        }
                    }
                    if (this.loopCount == 0) {
                        if (this.frameIndex == 46) {
                            this.loopCount = 1;
                            this.frameIndex++;
                        } else {
                            // Mode 6 effects clear flag 4096 on the player when they end.
                            if (this.mode == 6 && CGame.player != null) {
                                CGame.player.clearFlag(4096);
                            }
                            finished = true;
                        }
                    }
                }
            }
        }
        return finished;
    }

    public final boolean isFrameDone() {
        return this.frameData[0] == 0 && this.frameData[1] == 0;
    }
}
