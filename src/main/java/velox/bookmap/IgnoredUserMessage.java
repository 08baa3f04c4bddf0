package velox.bookmap;

/** Marks a user message that a provider may receive and silently ignore. */
public interface IgnoredUserMessage {
}
