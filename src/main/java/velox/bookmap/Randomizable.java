package velox.bookmap;

/** A panel of the indicator tabs: settings panels save on leaving, creation panels pick new colours. */
public interface Randomizable {
    default void saveSettings() {
    }

    default void randomizeColors() {
    }
}
