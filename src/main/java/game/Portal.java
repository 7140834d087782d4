/*
 * Starts a script when the player stands inside its boxes or after trigger() has been called.
 * update takes over CGame.activeTrigger, first stopping any other active trigger by clearing its
 * script position and flags, and loads the script numbered attrs[1]. It returns true only on the
 * update that takes over.
 */
package game;

public final class Portal
extends Actor {
    private boolean triggered;

    @Override
    public final void initState() {
    }

    @Override
    public final boolean update() {
        boolean result = true;
        // While this portal is the active trigger it does nothing, so its script is not restarted
        // on every frame.
        if (CGame.activeTrigger == this) {
            return false;
        }
        BattleUnit unit = CGame.player;
        short[] boxes = this.getBoxes();
        // The flag set by trigger() fires on the next update even when the player is outside the
        // boxes, and is cleared once it has been used.
        if (this.triggered || RandomUtil.contains(unit.attrs[8], unit.attrs[9], boxes)) {
            if (CGame.activeTrigger != null && CGame.activeTrigger != this) {
                CGame.activeTrigger.scriptPos = -1;
                CGame.activeTrigger.setFlag(8192);
                CGame.activeTrigger.clearFlag(8);
                CGame.activeTrigger.clearFlag(16);
            }
            CGame.activeScript = CGame.getScript(this.attrs[1]);
            CGame.activeTrigger = this;
            this.triggered = false;
            return result;
        }
        return false;
    }

    @Override
    public final byte[][] getFrameBoxes() {
        return new byte[][]{Actor.actionCodes, new byte[0]};
    }

    @Override
    public final boolean canBeHit() {
        return false;
    }

    @Override
    public final void refreshAnim() {
    }

    public final void trigger() {
        this.triggered = true;
    }
}
