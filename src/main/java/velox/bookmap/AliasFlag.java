/*
 * Immutable pair of a boolean flag and an alias string.
 */
package velox.bookmap;

public final class AliasFlag {
	public final boolean flag;
	public final String alias;

	public AliasFlag(boolean flag, String alias) {
		this.flag = flag;
		this.alias = alias;
	}
}
