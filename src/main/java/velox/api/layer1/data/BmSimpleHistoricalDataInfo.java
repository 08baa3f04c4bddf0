package velox.api.layer1.data;

public class BmSimpleHistoricalDataInfo extends HistoricalDataInfo {

    public final String serverUrl;

    public BmSimpleHistoricalDataInfo(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
