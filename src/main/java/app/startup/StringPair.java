package app.startup;

/**
 * Holds a pair of strings.
 */
public class StringPair {
    public final String first;
    public final String second;

    /**
     * Both fields may be null, because nothing checks them.
     */
    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
