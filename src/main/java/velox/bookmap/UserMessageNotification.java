package velox.bookmap;

/**
 * Message requesting to show some text to the user, or to
 * remove previously shown text
 *
 */
public class UserMessageNotification {

	/**
	 * counter used to generate unique ids across threads
	 */
	private static long counter = 1;
	/**
	 * Synchronized on the class, so concurrent callers never receive the same id.
	 */
	public synchronized static long nextId() {
		return counter ++;
	}

	/**
	 * Runs when the class is initialized, after counter is set. It takes id 1, so the first caller
	 * of nextId receives 2.
	 */
	public final static long uniqueId = nextId();

	/**
	 * alias of target object
	 */
	public final String alias;

	/**
	 * id of message
	 */
	public final long id;

	/**
	 * message to show
	 */
	public final String text;

	/**
	 * true when message should be shown. False when should be removed
	 */
	public final boolean isAdd;

	/**
	 * minimal width in pixels
	 */
	public final int minWidthPx;

	public final Runnable onMessageClosedCallback;

	public UserMessageNotification(String alias, long id, String text, boolean isAdd, int minWidthPx, Runnable onMessageClosedCallback) {
		this.alias = alias;
		this.id = id;
		this.text = text;
		this.isAdd = isAdd;
		this.minWidthPx = minWidthPx;
		this.onMessageClosedCallback = onMessageClosedCallback;
	}

	@Override
	public String toString() {
		return "Layer1ApiUserMessageNotificationMessage [alias=" + alias + ", text=" + text + ", id=" + id + ", isAdd=" + isAdd + ", minWidthPx=" + minWidthPx + ", onMessageClosedCallback="
				+ onMessageClosedCallback + "]";
	}
}
