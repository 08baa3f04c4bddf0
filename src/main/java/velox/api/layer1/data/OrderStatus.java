package velox.api.layer1.data;

public enum OrderStatus {
    PENDING_SUBMIT(0),
    WORKING(1),
    PENDING_MODIFY(2),
    PENDING_CANCEL(3),
    FILLED(4),
    CANCELLED(5),
    REJECTED(6),
    SUSPENDED(7),
    INACTIVE(8),
    DISCONNECTED(9);

    public final short code;

    OrderStatus(int code) {
        this.code = (short) code;
    }

    public static OrderStatus valueOf(int code) {
        for (OrderStatus value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

    public static OrderStatus valueOfLoose(String name) {
        if (name == null) {
            return null;
        }
        String loose = name.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        for (OrderStatus value : values()) {
            if (value.name().replace("_", "").equals(loose)) {
                return value;
            }
        }
        return null;
    }

    public boolean isActive() {
        return this != FILLED && this != CANCELLED && this != REJECTED && this != INACTIVE && this != DISCONNECTED;
    }
}
