package example.module;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiDataAdapter;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.TradeInfo;

/** An add-on printing the traded volume of each instrument, trade by trade. */
@Layer1Attachable
@Layer1StrategyName("Example volume printer")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class ExampleAddon implements Layer1ApiDataAdapter {
    private final Map<String, Long> volumes = new ConcurrentHashMap<>();

    public ExampleAddon(Layer1ApiProvider provider) {
        ListenableHelper.addListeners(provider, this);
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        System.out.println("example add-on: " + alias + " volume " + volumes.merge(alias, (long) size, Long::sum));
    }
}
