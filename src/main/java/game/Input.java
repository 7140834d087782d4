package game;

/** Input: a second name for KeyInput, used by FrameMenu. */
final class Input extends KeyInput {}
