/*
 * Groups a name, an integer size and an array of byte arrays as package-private fields.
 */
package unnamed;

public class Resource {
    String name;
    int size;
    byte[][] chunks;
}
