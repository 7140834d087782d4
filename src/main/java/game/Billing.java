package game;

/** Billing: Shop under the name that FrameMenu's purchase prompts use. */
final class Billing extends Shop {
    /**
     * Private, so only Billing itself can create one. Shop's constructor is given null.
     */
    private Billing() {
        super(null);
    }
}
