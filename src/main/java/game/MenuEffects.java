package game;

/** MenuEffects: a second name for ButtonArea, used by FrameMenu. */
final class MenuEffects extends ButtonArea {}
