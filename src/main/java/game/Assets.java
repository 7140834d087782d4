package game;

/** Assets: MainMenu under the name that FrameMenu's shop, gift and pet screens use. */
final class Assets extends MainMenu {}
