package velox.api.layer1.data;

public class StatusInfoBuilder {

    public String instrumentAlias;
    public double unrealizedPnl = Double.NaN;
    public double realizedPnl = Double.NaN;
    public String currency;
    public int position;
    public double averagePrice = Double.NaN;
    public int volume;
    public int workingBuys;
    public int workingSells;
    private boolean isDuplicate;

    public StatusInfoBuilder() {
    }

    public StatusInfoBuilder(StatusInfoBuilder other) {
        instrumentAlias = other.instrumentAlias;
        unrealizedPnl = other.unrealizedPnl;
        realizedPnl = other.realizedPnl;
        currency = other.currency;
        position = other.position;
        averagePrice = other.averagePrice;
        volume = other.volume;
        workingBuys = other.workingBuys;
        workingSells = other.workingSells;
        isDuplicate = other.isDuplicate;
    }

    public StatusInfo build() {
        return new StatusInfo(instrumentAlias, unrealizedPnl, realizedPnl, currency, position, averagePrice, volume,
                workingBuys, workingSells, isDuplicate);
    }

    public StatusInfoBuilder setInstrumentAlias(String instrumentAlias) {
        this.instrumentAlias = instrumentAlias;
        return this;
    }

    public StatusInfoBuilder setUnrealizedPnl(double unrealizedPnl) {
        this.unrealizedPnl = unrealizedPnl;
        return this;
    }

    public StatusInfoBuilder setRealizedPnl(double realizedPnl) {
        this.realizedPnl = realizedPnl;
        return this;
    }

    public StatusInfoBuilder setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public StatusInfoBuilder setPosition(int position) {
        this.position = position;
        return this;
    }

    public StatusInfoBuilder setAveragePrice(double averagePrice) {
        this.averagePrice = averagePrice;
        return this;
    }

    public StatusInfoBuilder setVolume(int volume) {
        this.volume = volume;
        return this;
    }

    public StatusInfoBuilder setWorkingBuys(int workingBuys) {
        this.workingBuys = workingBuys;
        return this;
    }

    public StatusInfoBuilder setWorkingSells(int workingSells) {
        this.workingSells = workingSells;
        return this;
    }

    public StatusInfoBuilder setDuplicate(boolean isDuplicate) {
        this.isDuplicate = isDuplicate;
        return this;
    }
}
