package game;

/** Assets: a second name for MainMenu, used by FrameMenu's shop, gift and pet screens. */
final class Assets extends MainMenu {}
