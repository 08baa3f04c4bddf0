package velox.structuredexceptionhook;

/**
 * Information about an exception in a structured form; {@code TargetedRequestOnlyException} takes its text
 * ({@link #toString()}) as its message.
 */
public class StructuredExceptionInformation {
}
