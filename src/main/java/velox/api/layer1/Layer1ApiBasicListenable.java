package velox.api.layer1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;

/**
 * Keeps the listener lists of a provider; subclasses send events to them directly or through the broadcasters.
 */
public class Layer1ApiBasicListenable implements LayerApiListenable {

    public final List<Layer1ApiAdminListener> adminListeners = new CopyOnWriteArrayList<>();
    public final List<Layer1ApiDataListener> dataListeners = new CopyOnWriteArrayList<>();
    public final List<Layer1ApiInstrumentListener> instrumentListeners = new CopyOnWriteArrayList<>();
    public final List<Layer1ApiMboDataListener> mboDataListeners = new CopyOnWriteArrayList<>();
    public final List<Layer1ApiTradingListener> tradingListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(Layer1ApiAdminListener listener) {
        adminListeners.add(listener);
    }

    @Override
    public void removeListener(Layer1ApiAdminListener listener) {
        adminListeners.remove(listener);
    }

    @Override
    public void addListener(Layer1ApiDataListener listener) {
        dataListeners.add(listener);
    }

    @Override
    public void removeListener(Layer1ApiDataListener listener) {
        dataListeners.remove(listener);
    }

    @Override
    public void addListener(Layer1ApiInstrumentListener listener) {
        instrumentListeners.add(listener);
    }

    @Override
    public void removeListener(Layer1ApiInstrumentListener listener) {
        instrumentListeners.remove(listener);
    }

    @Override
    public void addListener(Layer1ApiMboDataListener listener) {
        mboDataListeners.add(listener);
    }

    @Override
    public void removeListener(Layer1ApiMboDataListener listener) {
        mboDataListeners.remove(listener);
    }

    @Override
    public void addListener(Layer1ApiTradingListener listener) {
        tradingListeners.add(listener);
    }

    @Override
    public void removeListener(Layer1ApiTradingListener listener) {
        tradingListeners.remove(listener);
    }

    /** @return a listener that passes each call on to all current admin listeners */
    protected Layer1ApiAdminListener getAdminListenerBroadcaster() {
        return new Layer1ApiAdminListener() {
            @Override
            public void onLoginFailed(LoginFailedReason reason, String message) {
                adminListeners.forEach(l -> l.onLoginFailed(reason, message));
            }

            @Override
            public void onLoginSuccessful() {
                adminListeners.forEach(l -> l.onLoginSuccessful());
            }

            @Override
            public void onConnectionLost(DisconnectionReason reason, String message) {
                adminListeners.forEach(l -> l.onConnectionLost(reason, message));
            }

            @Override
            public void onConnectionRestored() {
                adminListeners.forEach(l -> l.onConnectionRestored());
            }

            @Override
            public void onSystemTextMessage(String message, SystemTextMessageType type) {
                adminListeners.forEach(l -> l.onSystemTextMessage(message, type));
            }

            @Override
            public void onUserMessage(Object data) {
                adminListeners.forEach(l -> l.onUserMessage(data));
            }
        };
    }

    /** @return a listener that passes each call on to all current instrument listeners */
    protected Layer1ApiInstrumentListener getInstrumentListenerBroadcaster() {
        return new Layer1ApiInstrumentListener() {
            @Override
            public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
                instrumentListeners.forEach(l -> l.onInstrumentAdded(alias, instrumentInfo));
            }

            @Override
            public void onInstrumentRemoved(String alias) {
                instrumentListeners.forEach(l -> l.onInstrumentRemoved(alias));
            }

            @Override
            public void onInstrumentNotFound(String symbol, String exchange, String type) {
                instrumentListeners.forEach(l -> l.onInstrumentNotFound(symbol, exchange, type));
            }

            @Override
            public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
                instrumentListeners.forEach(l -> l.onInstrumentAlreadySubscribed(symbol, exchange, type));
            }
        };
    }

    /** @return a listener that passes each call on to all current data listeners */
    protected Layer1ApiDataListener getDataListenerBroadcaster() {
        return new Layer1ApiDataListener() {
            @Override
            public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
                dataListeners.forEach(l -> l.onTrade(alias, price, size, tradeInfo));
            }

            @Override
            public void onDepth(String alias, boolean isBid, int price, int size) {
                dataListeners.forEach(l -> l.onDepth(alias, isBid, price, size));
            }

            @Override
            public void onMarketMode(String alias, MarketMode marketMode) {
                dataListeners.forEach(l -> l.onMarketMode(alias, marketMode));
            }
        };
    }

    /** @return a listener that passes each call on to all current trading listeners */
    protected Layer1ApiTradingListener getTradingListenerBroadcaster() {
        return new Layer1ApiTradingListener() {
            @Override
            public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
                tradingListeners.forEach(l -> l.onOrderUpdated(orderInfoUpdate));
            }

            @Override
            public void onOrderExecuted(ExecutionInfo executionInfo) {
                tradingListeners.forEach(l -> l.onOrderExecuted(executionInfo));
            }

            @Override
            public void onStatus(StatusInfo statusInfo) {
                tradingListeners.forEach(l -> l.onStatus(statusInfo));
            }

            @Override
            public void onBalance(BalanceInfo balanceInfo) {
                tradingListeners.forEach(l -> l.onBalance(balanceInfo));
            }
        };
    }
}
