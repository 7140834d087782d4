package game;

/** Cursor: a second name for UiManager, used by ButtonArea, MainMenu and FrameMenu. */
final class Cursor extends UiManager {}
