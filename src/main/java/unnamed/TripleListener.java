/*
 * Declares a callback that receives an id with two integer values.
 */
package unnamed;

public interface TripleListener {

	public abstract void handle(int id, int p1, int p2);

}
