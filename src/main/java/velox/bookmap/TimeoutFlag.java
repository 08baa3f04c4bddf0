/*
 * Out flag that the import methods set to true when a download wait times out.
 */
package velox.bookmap;

public class TimeoutFlag {
	public boolean timedOut;
}
