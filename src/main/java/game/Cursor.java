package game;

/** Cursor: UiManager under the name that ButtonArea, MainMenu and FrameMenu use. */
final class Cursor extends UiManager {}
