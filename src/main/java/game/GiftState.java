package game;

/** GiftState: Shop under the name that FrameMenu's gift-pack screen uses. */
final class GiftState extends Shop {
    private GiftState() {
        super(null);
    }
}
