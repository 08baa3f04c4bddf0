package velox.bookmap;

/**
 * Marker for user messages that signal completion of an operation (see {@link CompletionLatch}).
 */
public interface CompletionMessage {
}
