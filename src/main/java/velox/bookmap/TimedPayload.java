/*
 * Raw payload with the message timestamp and a snapshot flag that stays false unless set.
 */
package velox.bookmap;

public final class TimedPayload extends RawPayload {
	public boolean isSnapshot = false;
	public long timestamp;

	public TimedPayload(String alias, byte[] rawMessage, long timestamp) {
		super(alias, rawMessage);
		this.timestamp = timestamp;
	}
}
