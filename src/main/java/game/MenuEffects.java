package game;

/** MenuEffects: ButtonArea under the name that FrameMenu uses. */
final class MenuEffects extends ButtonArea {}
