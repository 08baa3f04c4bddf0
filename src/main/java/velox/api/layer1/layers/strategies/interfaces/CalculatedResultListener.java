package velox.api.layer1.layers.strategies.interfaces;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface CalculatedResultListener {
    /** One value per interval, in order (a Double, an OnlineCalculatable.ValueBundle or a list of markers). */
    void provideResponse(Object value);

    void setCompleted();

    boolean isCancelled();
}
