/*
 * Acts as a simulated Layer1 data and trading provider. On login it opens a Swing control dialog,
 * creates one Layer1OrderAdapter per entry the OrderRouter reports, and routes router events back
 * through those adapters by instrument id. Orders from the platform get sequential ids, are mapped
 * to their instrument, and are either held as stop orders or passed to the router. Updates find
 * their adapter through the client id. The dialog takes JSON commands that start, stop and compare
 * simulated trading sessions running against the same router.
 */
package velox.bookmap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.SubscribeInfo;

public class RandomDataProvider extends AbstractLayer1Provider {

    /**
     * The one router shared by the provider, its adapters and every session the dialog starts.
     */
    private final OrderRouter simulator = new OrderRouter();
    /**
     * The same provider id is passed to every adapter, router call and started session.
     */
    private final long providerId = 1;

    private Layer1ApiAdminListener adminListener = getAdminListenerBroadcaster();
    private Layer1ApiInstrumentListener instrumentListener = getInstrumentListenerBroadcaster();
    private Layer1ApiDataListener dataListener = getDataListenerBroadcaster();
    private Layer1ApiTradingListener tradingListener = getTradingListenerBroadcaster();

    /**
     * Keyed by instrument id and filled only in login, so router callbacks and order calls before
     * login find no adapter.
     */
    private Map<Long, Layer1OrderAdapter> strategiesById = new HashMap<>();
    /**
     * Keyed by the router's instrument name, which is the symbol that subscribe, unsubscribe and
     * sendOrder look up.
     */
    private Map<String, ClientDirectory.ClientEntry> instrumentsByAlias = new HashMap<>();
    private JDialog dialog;

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
        builder.setTrading(true);
        builder.setSupportedLimitDurations(Arrays.asList(new OrderDuration[]{OrderDuration.GTC}));
        builder.setSupportedStopDurations(Arrays.asList(new OrderDuration[]{OrderDuration.GTC}));
        builder.setSupportedStopOrders(Arrays.asList(new OrderType[]{OrderType.MKT, OrderType.LMT}));
        // Exchange and type are declared unused, matching subscribe, which looks instruments up by
        // symbol alone.
        builder.setExchangeUsedForSubscription(false);
        builder.setTypeUsedForSubscription(false);
        return builder.build();
    }

    /**
     * The login data is not read; the control dialog is shown and success is reported without any
     * check.
     */
    @Override
    public void login(LoginData loginData) {
        showControlDialog();
        adminListener.onLoginSuccessful();

        //init dictionaries
        for (ClientDirectory.ClientEntry client: simulator.getInstruments()) {
            // Both maps are filled before connectAll registers the handlers, so callbacks that
            // arrive once connected find an adapter for their instrument id.
            strategiesById.put(client.id, new Layer1OrderAdapter(client.id, providerId, client.name, dataListener, tradingListener));
            instrumentsByAlias.put(client.name, client);
        }

        //delegate events
        simulator.connectAll(providerId, new OrderEventHandler() {
            @Override
            public void onAdded(long instrumentId, boolean isBuy, long price, long size, OrderRequest request) {
                if (!request.getContext().succeeded) {
                    // only the sender hears of its refused order
                    strategiesById.get(instrumentId).rejectOrder(isBuy, price, size, request);
                    return;
                }
                strategiesById.get(instrumentId).onAdded(instrumentId, isBuy, price, size, request);
            }

            @Override
            public void onChanged(long instrumentId, long price, long oldSize, long newSize, OrderRequest request) {
                if (!request.getContext().succeeded) {
                    // A refused change is only logged; the adapter is not told, so its view of the
                    // order stays as it was.
                    Log.info("VE refused to change order " + price + " to price " + oldSize + " size " + newSize);
                    return;
                }
                strategiesById.get(instrumentId).onChanged(instrumentId, price, oldSize, newSize, request);
            }

            @Override
            public void onRemoved(long instrumentId, long price, OrderRequest request) {
                // Removals are forwarded without checking the request's success flag.
                strategiesById.get(instrumentId).onRemoved(instrumentId, price, request);
            }
        }, new UpdateListener() {
            @Override
            public void onUpdate(OrderBook2 instance) {
                // Each book the router reports is attached to the adapter whose instrument id
                // matches the book's id.
                strategiesById.get(instance.getId()).attachBook(instance);
            }
        });
    }

    /**
     * Builds the dialog whose APPLY button reads the text area as one JSON command with a "type"
     * field, compared case-insensitively. RSDB, SOB and B2 start "num" new sessions each, STOP
     * disconnects them all, and SYNCH compares their states; any other type does nothing.
     */
    private void showControlDialog() {
        dialog = new JDialog();
        dialog.setTitle("botsOperationDialog");
        JPanel panel = new JPanel(new GridLayout(1, 2));
        JTextArea textArea = new JTextArea();
        JButton button = new JButton("APPLY");
        Gson gson = new Gson();
        // Every session ever started stays in this list, including stopped ones, so later STOP and
        // SYNCH commands still visit them.
        java.util.List<Session2> randomTraders = new ArrayList<>();
        // Ids start after 100 and are incremented before use, so the first session started gets id
        // 101.
        AtomicInteger lastId = new AtomicInteger(100);
        button.addActionListener(event -> {
            try {
                JsonObject command = gson.fromJson(textArea.getText(), JsonObject.class);
                String type = command.get("type").getAsString();
                if (type.toUpperCase().equals("RSDB")) {
                    // "num" is re-read from the JSON on each pass; a value of 0 or less starts
                    // nothing.
                    for (int i=0; i<command.get("num").getAsInt(); i++) {
                        randomTraders.add(new RandomTrader(lastId.incrementAndGet(),
                                command.get("distanceFromBbo").getAsLong(),
                                command.get("sendsPerHour").getAsLong(),
                                command.get("replacesPerHour").getAsLong(),
                                command.get("cancelsPerHour").getAsLong(),
                                providerId,
                                command.get("maxSize").getAsLong(),
                                simulator,
                                command.get("lifeTime").getAsLong()));
                        Log.info("RSDB " + lastId.get() + " started");
                    }
                } else if (type.toUpperCase().equals("SOB")) {
                    for (int i=0; i<command.get("num").getAsInt(); i++) {
                        randomTraders.add(new TradingSession(lastId.incrementAndGet(), providerId, command.get("operations").getAsJsonArray(), simulator));
                        Log.info("SOB " + lastId.get() + " started");
                    }
                } else if (type.toUpperCase().equals("STOP")) {
                    for (Session2 session: randomTraders) {
                        session.disconnect();
                    }
                    Log.info("STOPed");
                } else if (type.toUpperCase().equals("SYNCH")) {
                    // onConnect ends true only if every session reports connected: with no
                    // sessions it stays false and nothing is compared, and with [connected,
                    // disconnected] the loop stops at the second and skips the comparison.
                    boolean onConnect = false;
                    for (Session2 session: randomTraders) {
                        onConnect = session.isConnected();
                        if (!onConnect) {
                            break;
                        }
                    }
                    if (onConnect) {
                        try {
                            // Every session's status is compared against the server time reported
                            // by the adapter for instrument id 1.
                            long mainHash = strategiesById.get(1l).getServerTime();
                            Log.info("SYNCH mainHash " + mainHash);
                            for (Session2 session: randomTraders) {
                                long hash = session.getStatus();
                                Log.info("SYNCH hash " + hash + " "+ (hash == mainHash));
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            // The wrapped exception reaches the catch below and is logged like any
                            // other command failure.
                            throw new RuntimeException("on synch", e);
                        }
                    }
                } else if (type.toUpperCase().equals("B2")) {
                    for (int i=0; i<command.get("num").getAsInt(); i++) {
                        // An unknown "instrument" gives a null entry, so reading its id throws and
                        // the command stops at that point.
                        ClientDirectory.ClientEntry instrument = instrumentsByAlias.get(command.get("instrument").getAsString());
                        randomTraders.add(new RandomTradingBot(lastId.incrementAndGet(),
                                command.get("gamma").getAsDouble(),
                                command.get("sends").getAsDouble(),
                                command.get("replaces").getAsDouble(),
                                command.get("cancels").getAsDouble(),
                                command.get("initialPrice").getAsDouble(),
                                command.get("openOrdersNum").getAsLong(),
                                command.get("numOfSends").getAsLong(),
                                command.get("balanceAggression").getAsDouble(),
                                instrument.id,
                                simulator,
                                command.get("delaysFile").getAsString(),
                                command.get("sizesFile").getAsString(),
                                command.get("debugLog").getAsBoolean()));
                        Log.info("B2 " + lastId.get() + " started");
                    }
                }
            } catch (Throwable e) {
                // A missing JSON field, a wrong value type or a malformed command lands here and
                // is logged; sessions already started earlier in the same command keep running.
                Log.error("Exception on command apply", e);
            }
        });
        panel.add(textArea);
        panel.add(button);

        dialog.setSize(new Dimension(1000, 500));
        dialog.setContentPane(panel);
        dialog.setVisible(true);
    }

    @Override
    public String getSource() {
        return "Random data source";
    }

    @Override
    public void close() {
        // The dialog is hidden, not disposed.
        dialog.setVisible(false);
        simulator.requestBook(1l);
    }

    /**
     * Only symbols the router reported at login are accepted; anything else is reported as not
     * found.
     */
    @Override
    public void subscribe(SubscribeInfo instrument) {
        String alias = instrument.symbol;
        String exchange = instrument.exchange;
        String type = instrument.type;
        ClientDirectory.ClientEntry descriptor = instrumentsByAlias.get(alias);

        if (descriptor != null) {

            InstrumentInfo convertedExchangeRate = new InstrumentInfo(alias,
                    "VE",
                    null,
                    1.0,
                    1.0,
                    null,
                    true);
            // The entry goes into the inherited instruments map before listeners are told, and the
            // router instance is reset only after the announcement.
            instruments.put(alias, new AbstractLayer1Provider.InstrumentEntry(alias, convertedExchangeRate));
            instrumentListener.onInstrumentAdded(alias, convertedExchangeRate);
            simulator.resetInstance(providerId, descriptor.id);
        } else {
            //no such symbol
            instrumentListener.onInstrumentNotFound(alias, exchange, type);
        }
    }

    /**
     * The alias must be one the router reported, since its lookup result is dereferenced directly.
     */
    @Override
    public void unsubscribe(String alias) {
        simulator.applyPosition(providerId, instrumentsByAlias.get(alias).id);
        instrumentListener.onInstrumentRemoved(alias);
    }

    /**
     * Incremented before use, so the first order gets id 1.
     */
    private final AtomicLong orderIdCounter = new AtomicLong();
    /**
     * Links the platform's client order id to an instrument, so updateOrder can find the adapter
     * that handles the order.
     */
    private final Map<String, Long> clientIdToInstrumentId = new HashMap<>();

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        // Parameter types other than SimpleOrderSendParameters are ignored without any response.
        if (orderSendParameters instanceof SimpleOrderSendParameters) {
            SimpleOrderSendParameters parameters = (SimpleOrderSendParameters) orderSendParameters;
            long orderId = orderIdCounter.incrementAndGet();
            long instrumentId = instrumentsByAlias.get(parameters.alias).id;
            clientIdToInstrumentId.put(parameters.clientId, instrumentId);
            strategiesById.get(instrumentId).registerClientOrderId(orderId, parameters.clientId);
            // A NaN stop price marks a plain order; any other value makes the adapter hold the
            // order instead of sending it to the router now.
            if (!Double.isNaN(parameters.stopPrice)) {
                strategiesById.get(instrumentId).holdStopOrder(orderId, parameters, simulator);
                return;
            }
            // The limit price is rounded to the nearest whole number, so 100.6 becomes 101 and
            // 100.4 becomes 100.
            simulator.onAdded(instrumentsByAlias.get(parameters.alias).id, parameters.isBuy, Math.round(parameters.limitPrice), parameters.size, new OrderRequest(orderId, providerId));
        }
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        // The update's orderId is used as a key into the client-id map, so it resolves only when
        // it equals the clientId given at send time.
        Layer1OrderAdapter strategy = strategiesById.get(clientIdToInstrumentId.get(orderUpdateParameters.orderId));
        strategy.applyOrderUpdate(orderUpdateParameters, simulator);
    }
}
