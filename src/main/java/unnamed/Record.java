package unnamed;

import java.util.Vector;

/**
 * One record of a server answer: its tag name and its attributes as StringPairs.
 */
final class Record {
    String type;

    /**
     * Attributes are kept in record order, and a repeated name is kept twice, not merged.
     */
    Vector fields = new Vector();
}
