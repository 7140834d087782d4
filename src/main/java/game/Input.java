package game;

/** Input: KeyInput under the name that FrameMenu (ex FrameMenu.7) uses. */
final class Input extends KeyInput {}
