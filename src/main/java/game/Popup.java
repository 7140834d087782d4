package game;

/** Popup: ButtonArea under the name that MainMenu and FrameMenu use. */
final class Popup extends ButtonArea {}
