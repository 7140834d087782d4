package game;

/** Layout: a second name for UiManager, used by FrameMenu. */
final class Layout extends UiManager {}
