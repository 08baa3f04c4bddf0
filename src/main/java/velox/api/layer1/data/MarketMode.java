package velox.api.layer1.data;

public enum MarketMode {
    OPEN(0),
    END_OF_DAY(1);

    public final short code;

    MarketMode(int code) {
        this.code = (short) code;
    }

    public static MarketMode valueOf(int code) {
        for (MarketMode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

    public static MarketMode valueOfLoose(String name) {
        if (name == null) {
            return null;
        }
        String loose = name.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        for (MarketMode value : values()) {
            if (value.name().replace("_", "").equals(loose)) {
                return value;
            }
        }
        return null;
    }
}
