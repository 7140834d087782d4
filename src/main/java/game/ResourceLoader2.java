package game;

/** ResourceLoader2: a second name for Animator, used by UiManager and MainMenu. */
final class ResourceLoader2 extends Animator {}
