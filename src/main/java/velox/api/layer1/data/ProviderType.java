package velox.api.layer1.data;

public enum ProviderType {
    UNKNOWN,
    RANDOM,
    VE,
    CEDRO,
    CQG,
    DXFEED,
    DXDEMO,
    DXFEED_CME,
    DXFEED_ICE,
    DXFEED_INDEXES,
    DXFEED_INDICATORS,
    IB,
    IQFEED,
    NINJA,
    RITHMIC,
    S5,
    GAIN,
    TRANSACT,
    XTRADER,
    GDAX,
    OKCOIN,
    OKEX,
    BITMEX,
    BITFINEX,
    EXTERNAL_0(0),
    EXTERNAL_1(1),
    EXTERNAL_2(2),
    EXTERNAL_3(3),
    EXTERNAL_4(4),
    EXTERNAL_5(5),
    EXTERNAL_6(6),
    EXTERNAL_7(7),
    EXTERNAL_8(8),
    EXTERNAL_9(9);

    private final int externalIndex;

    ProviderType() {
        this(-1);
    }

    ProviderType(int externalIndex) {
        this.externalIndex = externalIndex;
    }

    public String getProgrammaticName() {
        return name();
    }

    public String getShortName() {
        return name();
    }

    public static ProviderType valueOfProgrammaticName(String programmaticName) {
        for (ProviderType type : values()) {
            if (type.getProgrammaticName().equals(programmaticName)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public boolean isExternal() {
        return externalIndex >= 0;
    }

    public int getExternalIndex() {
        return externalIndex;
    }

    public boolean isCrypto() {
        return this == GDAX || this == OKCOIN || this == OKEX || this == BITMEX || this == BITFINEX;
    }

    public boolean isDxFeed() {
        return this == DXDEMO || isDxFeedLive();
    }

    public boolean isDxFeedLive() {
        return this == DXFEED || this == DXFEED_CME || this == DXFEED_ICE || isDxFeedIndexesOrIndicators();
    }

    public boolean isDxFeedIndexesOrIndicators() {
        return this == DXFEED_INDEXES || this == DXFEED_INDICATORS;
    }
}
