/*
 * One-method callback that turns two objects, an int key and a direction flag into an int.
 */
package unnamed;

public interface Evaluator {
    int evaluate(Object left, Object right, int sortKey, boolean ascending);
}
