package velox.bookmap;

import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;

/**
 * The host's layer below the add-ons: records the data passing up into the {@link DataStructureService} and gives
 * that service to the add-ons that request it, hands their indicators to the {@link ChartStandIn} and feeds it the
 * data after the listeners above have had it, and answers {@link EchoAliasKey} with the session start.
 */
public class AddonHostLayer extends Layer1ApiRelay {

    public final DataStructureService dataStructure = new DataStructureService();
    public final ChartStandIn chart;

    public AddonHostLayer(Layer1ApiProvider provider, Consumer<String> out) {
        super(provider);
        chart = new ChartStandIn(out, this::getCurrentTime);
    }

    @Override
    public Object sendUserMessage(Object data) {
        if (data instanceof Layer1ApiDataInterfaceRequestMessage) {
            ((Layer1ApiDataInterfaceRequestMessage) data).consumer.accept(dataStructure);
            return null;
        } else if (data instanceof Layer1ApiUserMessageModifyIndicator) {
            chart.onModifyIndicator((Layer1ApiUserMessageModifyIndicator) data);
            return null;
        }
        return super.sendUserMessage(data);
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        chart.onInstrumentAdded(alias);
        super.onInstrumentAdded(alias, instrumentInfo);
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        super.onInstrumentRemoved(alias);
        chart.onInstrumentRemoved(alias);
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        dataStructure.onTrade(getCurrentTime(), alias, price, size, tradeInfo.isBidAggressor);
        super.onTrade(alias, price, size, tradeInfo);
        chart.onTrade(alias, price, size, tradeInfo);
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        dataStructure.onDepth(getCurrentTime(), alias, isBid, price, size);
        super.onDepth(alias, isBid, price, size);
        chart.onDepth(alias, isBid, price, size);
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        dataStructure.onOrderUpdated(getCurrentTime(), orderInfoUpdate);
        super.onOrderUpdated(orderInfoUpdate);
        chart.onOrderUpdated(orderInfoUpdate);
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        dataStructure.onOrderExecuted(getCurrentTime(), executionInfo);
        super.onOrderExecuted(executionInfo);
        chart.onOrderExecuted(executionInfo);
    }

    @Override
    public void onUserMessage(Object data) {
        super.onUserMessage(data);
        chart.onUserMessage(data);
        if (data instanceof EchoAliasKey) {
            AliasTimestamp sessionStart = chart.sessionStartFor(((EchoAliasKey) data).alias);
            if (sessionStart != null) {
                provider.sendUserMessage(sessionStart);
            }
        }
    }
}
