package velox.api.layer1.data;

public enum OrderType {
    LMT(0),
    MKT(1),
    STP(2),
    STP_LMT(3);

    public final short code;

    OrderType(int code) {
        this.code = (short) code;
    }

    public static OrderType valueOf(int code) {
        for (OrderType value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

    public static OrderType valueOfLoose(String name) {
        if (name == null) {
            return null;
        }
        String loose = name.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        for (OrderType value : values()) {
            if (value.name().replace("_", "").equals(loose)) {
                return value;
            }
        }
        return null;
    }

    public static OrderType getTypeFromPrices(double stopPrice, double limitPrice) {
        if (Double.isNaN(stopPrice)) {
            return Double.isNaN(limitPrice) ? MKT : LMT;
        }
        return Double.isNaN(limitPrice) ? STP : STP_LMT;
    }
}
