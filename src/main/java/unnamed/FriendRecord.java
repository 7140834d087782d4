package unnamed;

/**
 * Marks a friend entry (struct id 7) in the records of a response.
 */
public final class FriendRecord {
}
