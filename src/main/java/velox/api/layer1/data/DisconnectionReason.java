package velox.api.layer1.data;

public enum DisconnectionReason {
    UNKNOWN,
    NO_INTERNET,
    SIMULTANEOUS_LOGIN,
    FATAL
}
