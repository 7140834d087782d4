/*
 * Loads animation.bin through CGame.loadAnimations on a separate thread.
 */
package game;

final class AnimationLoader extends Thread
{
	@Override
	public final void run()
	{
		CGame.loadAnimations("animation.bin", MainMenu.countdown, CGame.animations, CGame.animationData);
	}
}
