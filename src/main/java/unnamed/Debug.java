/*
 * Static helpers that print values to standard output with a fixed prefix.
 */
package unnamed;

public class Debug {
    private Debug() {
		// Requests collection first so the used-memory figure, printed in units of 1024 bytes,
		// leans toward live data.
		System.gc();
		long usedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		System.out.println("kdebug() useMemory:" + (usedMem/1024));
    }
	
	public static final void log(String s)
	{
        System.out.println("Debug:"+s);
	}
	public static final void log(int i)
	{
        System.out.println("Debug:"+i);
	}
}
