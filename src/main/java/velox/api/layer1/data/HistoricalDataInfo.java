package velox.api.layer1.data;

public abstract class HistoricalDataInfo {
}
