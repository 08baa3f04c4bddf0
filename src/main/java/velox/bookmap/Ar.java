package velox.bookmap;

/** Told when the time the HFT calculation observes after an update is changed (milliseconds). */
public interface Ar {

    void onTimeToObserveChanged(int timeToObserve);
}
