/*
 * Wraps an array of Hashtable records in a public field that the constructor sets.
 */
package unnamed;

import java.util.Hashtable;

final class HashtableBatch {

    public Hashtable[] items;

    public HashtableBatch(Hashtable[] records) {
        items = null;
        items = records;
    }
}
