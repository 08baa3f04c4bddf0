/*
 * Outcome codes for order requests, each marked as success or failure.
 */
package velox.bookmap;

public enum OrderResult {
	SUCCESS(true),
	INVALID_REQUEST(false),
	CONNECTED(true),
	INVALID_OID(false);
	public final boolean succeeded;
	private OrderResult(boolean succeeded) {
		this.succeeded = succeeded;
	}
}
