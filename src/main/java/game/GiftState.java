package game;

/** GiftState: a second name for Shop, used by FrameMenu's gift-pack screen. */
final class GiftState extends Shop {
    private GiftState() {
        // The only constructor is private, so GiftState is never built outside this class. The
        // null goes to Shop's constructor.
        super(null);
    }
}
