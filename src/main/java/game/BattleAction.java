package game;

public final class BattleAction extends Actor
{

	@Override
	public final void initState()
	{
		// Each base attribute from 15 to 21 is copied one slot lower, into 14 to 20.
		motion = new short[24];

		motion[14] = attrs[15];
		motion[15] = attrs[16];
		motion[16] = attrs[17];
		motion[17] = attrs[18];
		motion[18] = attrs[19];
		motion[19] = attrs[20];
		motion[20] = attrs[21];

		clearFlag(16);
	}


	@Override
	public final byte[][] getFrameBoxes()
	{
		// This actor has no frame boxes and never reports progress or completion.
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
	public final boolean isDone()
	{
		return false;
	}
}
