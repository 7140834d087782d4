/*
 * An Actor whose update, hit test, frame boxes and animation refresh do nothing. Its only work is
 * in initState, which builds a fresh 24-slot motion array.
 */
package game;

public final class BattleAction extends Actor
{

	@Override
	public final void initState()
	{
		short[] attributes = motion = new short[24];
		short[] baseAttributes = attrs;

		// Copies attrs slots 15 to 21 into motion slots 14 to 20, one index lower. Every other
		// motion slot stays zero.
		attributes[14] = baseAttributes[15];
		attributes[15] = baseAttributes[16];
		attributes[16] = baseAttributes[17];
		attributes[17] = baseAttributes[18];
		attributes[18] = baseAttributes[19];
		attributes[19] = baseAttributes[20];
		attributes[20] = baseAttributes[21];

		clearFlag(16);
	}


	@Override
	public final byte[][] getFrameBoxes()
	{
		return null;
	}


	@Override
	public final boolean update()
	{
		return false;
	}


	@Override
	public final void refreshAnim()
	{
	}


	@Override
	public final boolean canBeHit()
	{
		return false;
	}
}
