package game;

/** Layout: UiManager under the name that FrameMenu uses. */
final class Layout extends UiManager {}
