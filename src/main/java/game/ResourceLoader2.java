package game;

/** ResourceLoader2: Animator under the name that UiManager and MainMenu use. */
final class ResourceLoader2 extends Animator {}
