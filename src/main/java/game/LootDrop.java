package game;

/**
 * Gold lying on the ground, built from blueprint Bullet.GOLD_DROP_BLUEPRINT by defeated enemies and broken
 * objects. It falls, lies and expires like any Bullet; picking it up adds motion[15] (the
 * blueprint's attrs[16]) to the player's gold.
 */
public final class LootDrop extends Bullet {

    @Override
    public final void pickUp(BattleUnit unit) {
        unit.gainGoldWithText(this.motion[15], this);
        // Clears 16 and 8 and sets 8192, the flag state that Companion.canBeHit reads as out of
        // the field.
        clearFlag(16);
        clearFlag(8);
        setFlag(8192);
    }
}
