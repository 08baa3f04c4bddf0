package velox.bookmap;

import java.awt.Color;

/** Told when a new indicator is created from the settings tabs. */
public interface IndicatorCreationListener {
    void onIndicatorCreated(String indicatorKey, Color positive, Color negative);
}
