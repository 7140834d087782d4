/*
 * Pairs a name fixed at construction with a value that stays null until setValue is called.
 */
package unnamed;

final class StringPair {

    private String name;
    private String value;

    public StringPair(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    protected final void setValue(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
    
}
