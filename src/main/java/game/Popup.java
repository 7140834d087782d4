package game;

/** Popup: a second name for ButtonArea, used by MainMenu and FrameMenu. */
final class Popup extends ButtonArea {}
