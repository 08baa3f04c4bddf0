/*
 * Mutable boolean box that starts as false.
 */
package velox.bookmap;

public final class MutableFlag {
	public boolean flag = false;
}
