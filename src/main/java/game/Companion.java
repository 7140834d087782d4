package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player's pet. The player keeps the owned pets in BattleUnit.storage and the active one in
 * linkedUnit; placePartner puts it into CGame.actors. motion: [0] level, [2]/[3] HP, [14] kind
 * (3 = treasure pet, others halo pets), [15] experience, [16] experience for the next level.
 * The class also owns the one list of loot lying on the ground (Bullets and LootDrops).
 */
public final class Companion extends Actor {

    // Loot on the ground: enemies and broken objects add to it, the player's pick-up and an
    // expiring Bullet remove from it.
    public static Vector drops = new Vector();

    // Storage key of the pet (written with it to the save).
    public int id;

    // Saved and restored with the pet; nothing else reads them.
    public boolean[] flags = new boolean[8];

    /**
     * Draws the pet's current action from state (advancing it) with its feet at the bottom
     * middle of layout element (group, elem).
     */
    public static void drawPortrait(Graphics g, Companion pet, Animator anim, short[] state, int group, int elem) {
        short[] rect = UiManager.getRect(group, elem);
        // Feet at the bottom middle: a rect of {10, 20, 40, 30} puts x at 30 and y at 50.
        anim.draw(g, pet.attrs[7], state, rect[0] + rect[2] / 2, rect[1] + rect[3], false);
    }

    /**
     * A pet built from a record (class 10): attrs[15] kind, attrs[16] level, attrs[17] experience
     * for the next level.
     */
    @Override
    public final void initState() {
        // Seventeen entries, so [16] is the last index.
        this.motion = new short[17];
        this.motion[14] = this.attrs[15];
        this.motion[0] = this.attrs[16];
        this.motion[16] = this.attrs[17];
    }

    /**
     * One level up once the experience passed the next-level mark; the surplus is kept.
     */
    public final void levelUp() {
        // The surplus is kept and the mark is unchanged: 130 experience against a mark of 100
        // leaves 30. One call raises only one level.
        this.motion[15] -= this.motion[16];
        this.motion[0]++;
    }

    /**
     * The pet follows its owner: 10 above (where placePartner puts it) and 20 behind, facing the
     * same way.
     */
    @Override
    public final boolean update() {
        BattleUnit owner = CGame.player;
        // The x offset depends on the owner's facing: an owner at x 100 facing 1 puts the pet at
        // 80, and any other facing puts it at 120. The cast wraps values outside the short range.
        setPosition((short) (owner.attrs[8] + (owner.attrs[16] == 1 ? -20 : 20)), (short) (owner.attrs[9] - 10));
        this.attrs[16] = owner.attrs[16];
        return super.update();
    }

    @Override
    public final byte[][] getFrameBoxes() {
        return null;
    }

    // In the field while shown and not dismissed (placePartner / dismissCompanion).
    @Override
    public final boolean canBeHit() {
        return hasFlag(16) && hasFlag(8) && !hasFlag(8192);
    }

    // A new state starts its action from the first step.
    @Override
    public final void refreshAnim() {
        this.animIndex[0] = 0;
        this.animIndex[1] = 0;
    }
}
