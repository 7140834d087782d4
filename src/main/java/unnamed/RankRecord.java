package unnamed;

/**
 * One entry of a ranking list (struct id 9).
 */
public final class RankRecord {
    /**
     * The uid is null until assigned; nothing here sets it.
     */
    public String uid;
}
