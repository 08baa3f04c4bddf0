package velox.bookmap;

/** Told when the time the HFT calculation observes after an update is changed (milliseconds). */
public interface Ar {

    void onTimeToObserveChanged(int timeToObserve);

    /** The time observed now (milliseconds): what the settings panel shows. */
    int getTimeToObserve();
}
