package velox.api.layer1.correlationtracker.beans;

public enum CenteringMode {
    LEFT_EDGE,
    PERIOD
}
