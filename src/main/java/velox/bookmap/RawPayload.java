/*
 * Payload pairing an instrument alias with raw message bytes.
 */
package velox.bookmap;

public class RawPayload implements Payload {
	public final String alias;
	public final byte[] data;

	public RawPayload(String alias, byte[] data) {
		this.alias = alias;
		this.data = data;
	}
}
