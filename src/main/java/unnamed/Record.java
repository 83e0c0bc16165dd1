/*
 * Pairs a public, mutable label and integer value with a ScriptLoader fixed at construction.
 */
package unnamed;

public class Record {
    public String label;
    public int value;
    private final ScriptLoader loader;

    public Record(ScriptLoader loader) {
        this.loader = loader;
    }
}
