/*
 * Simulated trading provider that connects an in-process OrderRouter2 under connection id 1 and
 * routes its order and depth callbacks to one OrderSession per instrument. login must run first:
 * it fills the instrument maps that subscribe, sendOrder and updateOrder read, connects the
 * simulator and opens a Swing dialog. JSON typed into that dialog starts bots on the same
 * simulator (RSDB, SOB, B2), stops them all (STOP), or compares each bot's result hash with
 * instrument 1's depth hash (SYNCH). Client orders get their own increasing ids and are remembered
 * by client id so later modifications reach the right session.
 */
package velox.bookmap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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
import velox.bookmap.InstrumentCatalog.Instrument;

public final class RandomDataProvider2 extends BaseTradingProvider {
    /**
     * Shared by the provider's own orders and by every bot the dialog starts, so they all act on
     * the same simulated books.
     */
    private final OrderRouter2 simulator = new OrderRouter2();
    private Layer1ApiAdminListener adminBroadcaster = super.getAdminListenerBroadcaster();
    private Layer1ApiInstrumentListener instrumentBroadcaster = super.getInstrumentListenerBroadcaster();
    private Layer1ApiDataListener dataBroadcaster = super.getDataListenerBroadcaster();
    private Layer1ApiTradingListener tradingBroadcaster = super.getTradingListenerBroadcaster();
    /**
     * Keyed by simulator instrument id; gateway and depth callbacks look up their session here.
     */
    private Map<Long, OrderSession> instrumentsById = new HashMap<>();
    /**
     * Keyed by symbol, which is the alias used in subscriptions and order parameters.
     */
    private Map<String, Instrument> instrumentsByAlias = new HashMap<>();
    private JDialog controlDialog;
    private final AtomicLong orderIdCounter = new AtomicLong();
    /**
     * Maps a client order id to its instrument id; written in sendOrder and read in updateOrder to
     * find the session.
     */
    private final Map<String, Long> orderInstrumentIds = new HashMap<>();

    public RandomDataProvider2() {
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
        builder.setTrading(true);
        builder.setSupportedLimitDurations(Arrays.asList(OrderDuration.GTC));
        builder.setSupportedStopDurations(Arrays.asList(OrderDuration.GTC));
        builder.setSupportedStopOrders(Arrays.asList(OrderType.MKT, OrderType.LMT));
        builder.setExchangeUsedForSubscription(false);
        builder.setTypeUsedForSubscription(false);
        return builder.build();
    }

    @Override
    public void login(LoginData loginData) {

        controlDialog = new JDialog();
        controlDialog.setTitle("botsOperationDialog");
        JPanel ps = new JPanel(new GridLayout(1, 2));
        JTextArea ta = new JTextArea();
        JButton ba = new JButton("APPLY");
        Gson gson = new Gson();
        // Holds every bot started from this dialog across all commands; STOP and SYNCH walk the
        // whole list.
        List<AsyncResult> asyncResList = new ArrayList<>();

        // Bot ids start above 100 because incrementAndGet runs first, so the first bot gets 101,
        // apart from the provider's connection id 1.
        AtomicInteger epCounter = new AtomicInteger(100);

        ba.addActionListener((e) -> {
            try{
                // Any missing field or malformed JSON throws here or in a later get, and the catch
                // at the end only logs it.
                JsonObject args = gson.fromJson(ta.getText(), JsonObject.class);
                String tp = args.get("type").getAsString();
                // Command names are compared upper-cased, so "rsdb" and "Rsdb" both match.
                if(tp.toUpperCase().equals("RSDB")) {
                    // num is reread from the JSON on each pass; a value of 0 or less starts no
                    // bots.
                    for(int i = 0; i < args.get("num").getAsInt(); ++i) {
                        asyncResList.add(
                                new RandomOrderBot(epCounter.incrementAndGet(),
                                        args.get("distanceFromBbo").getAsLong(),
                                        args.get("sendsPerHour").getAsLong(),
                                        args.get("replacesPerHour").getAsLong(),
                                        args.get("cancelsPerHour").getAsLong(),
                                        1,
                                        args.get("maxSize").getAsLong(),
                                        simulator,
                                        args.get("lifeTime").getAsLong()
                                )
                        );
                        // get() returns the id just handed to the bot, since nothing else
                        // increments the counter in between on this listener.
                        Log.info("RSDB " + epCounter.get() + " started");
                    }
                } else if(tp.toUpperCase().equals("SOB")) {
                    for(int i = 0; i < args.get("num").getAsInt(); ++i) {
                        long connectionId = epCounter.incrementAndGet();
                        args.get("operations").getAsJsonArray();
                        asyncResList.add(
                                new Connection(connectionId,
                                        1,
                                        simulator)
                        );
                        Log.info("SOB " + epCounter.get() + " started");
                    }
                } else if(tp.toUpperCase().equals("STOP")) {
                    asyncResList.forEach(AsyncResult::stop);
                    Log.info("STOPed");
                } else if(tp.toUpperCase().equals("SYNCH")) {
                    // Becomes true only if every result is done; with an empty list it stays false
                    // and the command returns without logging.
                    boolean _done = false;
                    for(AsyncResult itr : asyncResList) {
                        if(itr.isDone()) {
                            _done = true;
                        } else{
                            _done = false;
                            break;
                        }
                    }
                    if(_done) {
                        try {
                            // Instrument 1 is the reference book; each bot's result is logged next
                            // to whether it equals that hash.
                            long mainHash = instrumentsById.get(1L).depthHash();
                            Log.info("SYNCH mainHash " + mainHash);
                            for(AsyncResult itr : asyncResList) {
                                // getResult declares InterruptedException and ExecutionException,
                                // which are rethrown unchecked and then logged by the outer catch.
                                long curHash = itr.getResult();
                                Log.info("SYNCH hash " + curHash + " " + (curHash == mainHash));
                            }
                        } catch (InterruptedException | ExecutionException e1) {
                            throw new RuntimeException("on synch", e1);
                        }
                    } else {
                        return;
                    }
                } else if(tp.toUpperCase().equals("B2")) {
                    for(int i = 0; i < args.get("num").getAsInt(); ++i) {
                        // An unknown instrument alias gives null here, and inst.id then throws
                        // into the outer catch, so no bot is added on that pass.
                        final Instrument inst = instrumentsByAlias.get(args.get("instrument").getAsString());
                        long botId = epCounter.incrementAndGet();
                        double gamma = args.get("gamma").getAsDouble();
                        double sends = args.get("sends").getAsDouble();
                        double replaces = args.get("replaces").getAsDouble();
                        double cancels = args.get("cancels").getAsDouble();
                        double initialPrice = args.get("initialPrice").getAsDouble();
                        long openOrdersNum = args.get("openOrdersNum").getAsLong();
                        long numOfSends = args.get("numOfSends").getAsLong();
                        args.get("balanceAggression").getAsDouble();
                        asyncResList.add(
                                new TradingBot(botId,
                                        gamma,
                                        sends,
                                        replaces,
                                        cancels,
                                        initialPrice,
                                        openOrdersNum,
                                        numOfSends,
                                        inst.id,
                                        simulator,
                                        args.get("delaysFile").getAsString(),
                                        args.get("sizesFile").getAsString(),
                                        args.get("debugLog").getAsBoolean()
                                )
                        );
                        Log.info("B2 " + epCounter.get() + " started");
                    }
                }
            }
            catch (Throwable t){
                Log.error("Exception on command apply",t);
            }
        });
        ps.add(ta);
        ps.add(ba);
        controlDialog.setSize(new Dimension(1000, 500));
        controlDialog.setContentPane(ps);
        controlDialog.setVisible(true);

        // Login success is announced before instruments are registered and the simulator is
        // connected.
        adminBroadcaster.onLoginSuccessful();


        // Fills both lookup maps from the simulator's instrument list, one OrderSession per
        // instrument on connection 1.
        for (Instrument instrument : simulator.getInstruments()) {
            instrumentsById.put(instrument.id, new OrderSession(instrument.id, 1, instrument.symbol, dataBroadcaster, tradingBroadcaster));
            instrumentsByAlias.put(instrument.symbol, instrument);
        }
        // The gateway and handler forward each callback to the session found by instrument id.
        simulator.connect(1,
                new OrderGateway() {
                    @Override
                    public void placeOrder(long id, boolean isBuy, long price, long size, OrderKey key) {
                        instrumentsById.get(id)
                                .placeOrder(id, isBuy, price, size, key);
                    }

                    @Override
                    public void moveOrder(long id, long serverOrderId, long newPrice, long newSize, OrderKey key) {
                        instrumentsById.get(id)
                                .moveOrder(id, serverOrderId, newPrice, newSize, key);
                    }

                    @Override
                    public void cancelOrder(long id, long externalOrderId, OrderKey orderKey) {
                        instrumentsById.get(id)
                                .cancelOrder(id, externalOrderId, orderKey);
                    }
                },
                new MessageHandler2() {
                    @Override
                    public void handle(OrderBook2 orderBook) {
                        instrumentsById.get(orderBook.instrumentId).updateDepth(orderBook);
                    }
                });
    }

    @Override
    public String getSource() {
        return "Random data source";
    }

    @Override
    public void close() {
        controlDialog.setVisible(false);
        simulator.connector.disconnect(1);
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        String symbol = subscribeInfo.symbol;
        String exchange = subscribeInfo.exchange;
        String type = subscribeInfo.type;

        // Only symbols registered during login are found; others are reported as not found.
        Instrument instrument = instrumentsByAlias.get(symbol);

        if (instrument != null) {
            InstrumentInfo instrumentInfo = new InstrumentInfo(
                    symbol, "VE", null, 1, 1, null, true
            );
            // The subscription is recorded before listeners are told, and depth is requested last
            // so the instrument is already known when data comes in.
            subscriptions.put(symbol, new BaseTradingProvider.SubscribedInstrument(symbol, instrumentInfo));
            instrumentBroadcaster.onInstrumentAdded(symbol, instrumentInfo);
            simulator.sendDepth(1, instrument.id);
        } else {
            instrumentBroadcaster.onInstrumentNotFound(symbol, exchange, type);
        }
    }

    @Override
    public void unsubscribe(String symbol) {
        // The instrument id is looked up by symbol and passed to the simulator for connection 1
        // before listeners hear of the removal.
        simulator.subscribe(1, instrumentsByAlias.get(symbol).id);
        instrumentBroadcaster.onInstrumentRemoved(symbol);
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        // Only simple orders are handled; any other parameter type is ignored without a reply.
        if (orderSendParameters instanceof SimpleOrderSendParameters) {
            SimpleOrderSendParameters simpleParameters = (SimpleOrderSendParameters) orderSendParameters;

            // Provider-side order ids start at 1 and are independent of the bot ids.
            long orderId = orderIdCounter.incrementAndGet();
            long instrumentId = instrumentsByAlias.get(simpleParameters.alias).id;
            // Remembered so a later update carrying this client id can find the instrument.
            orderInstrumentIds.put(simpleParameters.clientId, instrumentId);

            // The session links the new order id to the client id before the order reaches the
            // simulator, so it already holds that link when the simulator reports on this key.
            instrumentsById.get(instrumentId).registerAlias(orderId, simpleParameters.clientId);
            simulator.placeOrder(
                    instrumentsByAlias.get(simpleParameters.alias).id,
                    simpleParameters.isBuy,
                    Math.round(simpleParameters.limitPrice),
                    simpleParameters.size,
                    new OrderKey(orderId, 1));
        }
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        // orderId here is the client id recorded in sendOrder; the session turns the update into a
        // simulator request.
        instrumentsById.get(orderInstrumentIds.get(orderUpdateParameters.orderId))
                .routeModify(orderUpdateParameters, simulator);
    }
}
