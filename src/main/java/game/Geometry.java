package game;

/** Geometry: a second name for RandomUtil, used by EnemyAi, Boss, MainMenu, BitmapFont and FloatPopup. */
final class Geometry extends RandomUtil {}
