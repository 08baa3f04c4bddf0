/*
 * Read-only view of a price value paired with its alias.
 */
package velox.bookmap;

public interface AliasedPrice {

	String getAlias();

	double getPrice();

}
