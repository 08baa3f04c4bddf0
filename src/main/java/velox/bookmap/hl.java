package velox.bookmap;

/** A user message that two of its kind can be merged into. */
public interface hl {

    Object aggregate(Object first, Object second);
}
