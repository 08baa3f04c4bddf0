package velox.api.layer1.data;

public enum OrderDuration {
    DAY(0),
    GTC(1),
    IOC(2),
    FOK(3),
    ATO(4),
    ATC(5),
    GTD(6),
    GTC_PO(7);

    public final short code;

    OrderDuration(int code) {
        this.code = (short) code;
    }

    public static OrderDuration valueOf(int code) {
        for (OrderDuration value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

    public static OrderDuration valueOfLoose(String name) {
        if (name == null) {
            return null;
        }
        String loose = name.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        for (OrderDuration value : values()) {
            if (value.name().replace("_", "").equals(loose)) {
                return value;
            }
        }
        return null;
    }
}
