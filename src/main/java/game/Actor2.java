/*
 * Draws an actor's current animation each frame and runs tryInteract on every update, while giving
 * no frame boxes, refusing hits and ignoring facing and animation refresh calls. For kind 16,
 * initState picks the animation index attrs[7], which paint then passes to drawFrame.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Actor2 extends Actor {
    boolean enabled = false;

    public Actor2() {
    }

    public Actor2(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void initState() {
        // The index comes from comparing gameVars[8] with this actor's attrs[15]: 5 against 3
        // gives 2, equal values give 1, and a smaller current value gives 0.
        if(16 == CGame.actorKinds[this.attrs[0]]) {
            short current = CGame.gameVars[8];
            short target = this.attrs[15];
            if(current == target) {
                this.attrs[7] = 1;
            } else if(current > target) {
                this.attrs[7] = 2;
            } else {
                this.attrs[7] = 0;
            }
        }

    }

    @Override
    public final boolean update() {
        this.tryInteract();
        return false;
    }

    @Override
    public final void paint(Graphics graphics, int x, int y) {
        // Kind-12 actors are skipped while gameState is 8 or 9; other kinds draw in any state.
        if(12 != CGame.actorKinds[this.attrs[0]] || CGame.gameState != 8 && CGame.gameState != 9) {
            Animator animation = this.getAnimation();
            if(animation != null) {
                animation.drawFrame(graphics, this.attrs[7], this.animIndex[0], x, y, this.hasFlag(1), false);
                // The effect sits 50 pixels above y unless flag 8192 is set, and either flag 8 or
                // flag 4 freezes the current frame.
                if(!this.hasFlag(8192)) {
                    this.drawEffect(graphics, x, y - 50);
                }

                if(!this.hasFlag(8) && !this.hasFlag(4)) {
                    this.advanceAnimation();
                }
            }

        }
    }

    @Override
    public final byte[][] getFrameBoxes() {
        return null;
    }

    @Override
    public final void updateFrame() {
    }

    @Override
    public final void setFacing(short facing) {
    }

    @Override
    public final boolean canBeHit() {
        return false;
    }

    @Override
    public final void refreshAnim() {
    }
}
