package velox.bookmap;

/** Told when an indicator tab of {@link IndicatorFilter} is selected or removed. */
public interface IndicatorTabListener {
    void onIndicatorRemoved(String indicatorKey);

    void onIndicatorSelected(String indicatorKey);
}
