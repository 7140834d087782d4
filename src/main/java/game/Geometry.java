package game;

/** Geometry: RandomUtil under the name that EnemyAi, Boss, MainMenu, BitmapFont and FloatPopup use. */
final class Geometry extends RandomUtil {}
