package velox.bookmap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;

import quickfix.Application;
import quickfix.CharField;
import quickfix.ConfigError;
import quickfix.DefaultMessageFactory;
import quickfix.DoNotSend;
import quickfix.FieldNotFound;
import quickfix.Group;
import quickfix.IncorrectDataFormat;
import quickfix.IncorrectTagValue;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.MessageCracker;
import quickfix.RejectLogon;
import quickfix.ScreenLogFactory;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.SessionSettings;
import quickfix.SocketInitiator;
import quickfix.StringField;
import quickfix.UnsupportedMessageType;
import quickfix.field.Account;
import quickfix.field.AccountType;
import quickfix.field.AllocAccount;
import quickfix.field.AllocAcctIDSource;
import quickfix.field.ClOrdID;
import quickfix.field.ClearingBusinessDate;
import quickfix.field.EncryptMethod;
import quickfix.field.MarketID;
import quickfix.field.MassStatusReqID;
import quickfix.field.MassStatusReqType;
import quickfix.field.MsgType;
import quickfix.field.NewPassword;
import quickfix.field.OrdType;
import quickfix.field.OrderID;
import quickfix.field.OrderQty;
import quickfix.field.OrigClOrdID;
import quickfix.field.PartyID;
import quickfix.field.PartyIDSource;
import quickfix.field.PartyRole;
import quickfix.field.Password;
import quickfix.field.PosReqID;
import quickfix.field.PosReqResult;
import quickfix.field.PosReqType;
import quickfix.field.Price;
import quickfix.field.RawData;
import quickfix.field.ResetSeqNumFlag;
import quickfix.field.Side;
import quickfix.field.Signature;
import quickfix.field.SignatureLength;
import quickfix.field.StopPx;
import quickfix.field.SubscriptionRequestType;
import quickfix.field.Symbol;
import quickfix.field.TimeInForce;
import quickfix.field.TransactTime;
import quickfix.field.UserRequestID;
import quickfix.field.UserRequestType;
import quickfix.field.UserStatus;
import quickfix.field.UserStatusText;
import quickfix.field.Username;
import quickfix.fix44.BusinessMessageReject;
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.NetworkStatusResponse;
import quickfix.fix44.OrderCancelReject;
import quickfix.fix44.OrderCancelReplaceRequest;
import quickfix.fix44.OrderCancelRequest;
import quickfix.fix44.PositionReport;
import quickfix.fix44.RequestForPositions;
import quickfix.fix44.UserRequest;
import quickfix.fix44.UserResponse;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiInstrumentAdapter;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderMoveToMarketParameters;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.StatusInfoBuilder;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.UserPasswordAccountLoginData;
import velox.api.layer1.providers.helper.RawDataHelper;

public class CedroTradingProvider implements TradingProvider {

    private CopyOnWriteArrayList<Layer1ApiTradingListener> tradingListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Layer1ApiAdminListener> adminListeners = new CopyOnWriteArrayList<>();

    private SocketInitiator initiator;
    private SessionID sessionId;

    private String signature;
    private boolean loggedOn;
    private boolean reconnecting;
    private boolean simultaneousLogin;
    private boolean closed;
    private boolean accountInvalid;
    private boolean passwordExpired;
    private boolean newPasswordFailed;
    private boolean fatalLogout;
    private String logoutText;
    private UserPasswordAccountLoginData loginData;
    private String pendingNewPassword;
    private boolean infrastructureOk;

    private volatile SessionListener sessionListener = new SessionListener();

    protected final Map<String, OrderInfoBuilder> orders = new ConcurrentHashMap<>();
    protected final Set<String> clientIds = Collections.synchronizedSet(new HashSet<>());
    protected final Map<String, StatusInfoBuilder> statuses = new HashMap<>();
    protected final Map<String, Integer> epqVolumes = new HashMap<>();
    protected final Map<String, Integer> esqVolumes = new HashMap<>();
    protected final Map<String, CedroInstrumentInfo> instruments = Collections.synchronizedMap(new HashMap<>());

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    public CedroTradingProvider() {
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
    }

    @Override
    public void addListener(Layer1ApiTradingListener listener) {
        tradingListeners.add(listener);
    }

    @Override
    public void removeListener(Layer1ApiTradingListener listener) {
        tradingListeners.remove(listener);
    }

    @Override
    public void addListener(Layer1ApiAdminListener listener) {
        adminListeners.add(listener);
    }

    @Override
    public void removeListener(Layer1ApiAdminListener listener) {
        adminListeners.remove(listener);
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        SimpleOrderSendParameters o = (SimpleOrderSendParameters) orderSendParameters;

        OrderType orderType = OrderType.getTypeFromPrices(o.stopPrice, o.limitPrice);
        char ordType = toOrdTypeCode(orderType);

        Message newOrder = new Message();
        Message.Header header = newOrder.getHeader();
        header.setField(new MsgType("D"));
        newOrder.setField(new Symbol(o.alias));
        newOrder.setField(new ClOrdID(o.clientId));
        newOrder.setField(new Side(o.isBuy ? '1' : '2'));
        newOrder.setField(new OrderQty(o.size));
        newOrder.setField(new OrdType(ordType));
        newOrder.setField(toTimeInForce(o.duration));

        if (orderType != OrderType.MKT && orderType != OrderType.STP) {
            newOrder.setField(new Price(o.limitPrice));
        }
        if (orderType == OrderType.STP_LMT || orderType == OrderType.STP) {
            newOrder.setField(new StopPx(o.stopPrice));
        }

        Group partyGroup = new Group(453, 448);
        partyGroup.setField(new PartyID(loginData.user + ""));
        partyGroup.setField(new PartyIDSource('D'));
        partyGroup.setField(new PartyRole(36));
        newOrder.addGroup(partyGroup);

        Group account = new Group(78, 79);
        account.setField(new AllocAccount(loginData.account + ""));
        account.setField(new AllocAcctIDSource(loginData.account));
        newOrder.addGroup(account);

        newOrder.setField(new TransactTime());

        clientIds.add(o.clientId);

        try {
            Session.sendToTarget(newOrder, sessionId);
        } catch (SessionNotFound e) {
            throw new RuntimeException(e);
        }

    }

    public TimeInForce toTimeInForce(OrderDuration duration) {
        return new TimeInForce(duration == OrderDuration.DAY ? TimeInForce.DAY :
                duration == OrderDuration.GTC ? TimeInForce.GOOD_TILL_CANCEL :
                        duration == OrderDuration.ATO ? TimeInForce.AT_THE_OPENING :
                                duration == OrderDuration.IOC ? TimeInForce.IMMEDIATE_OR_CANCEL :
                                        duration == OrderDuration.FOK ? TimeInForce.FILL_OR_KILL :
                                                duration == OrderDuration.GTD ? TimeInForce.GOOD_TILL_DATE :
                                                        duration == OrderDuration.ATC ? TimeInForce.AT_THE_CLOSE : null);
    }

    public char toOrdTypeCode(OrderType orderType) {
        switch (orderType) {
            case LMT:
                return OrdType.LIMIT;
            case STP:
                return '3';
            case STP_LMT:
                return OrdType.STOP_LIMIT;
            case MKT:
                // market with leftover as limit
                return 'K';
            default:
                throw new IllegalArgumentException("Order type not supported " + orderType);
        }
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        String orderId = orderUpdateParameters.orderId;

        OrderInfoBuilder order = orders.get(orderUpdateParameters.orderId);
        String instrumentAlias = order.getInstrumentAlias();

        if (orderUpdateParameters.getClass() == OrderCancelParameters.class) {

            Message cancel = new OrderCancelRequest(new OrigClOrdID(order.getClientId()), new ClOrdID(ThreadUtils.generateId()),
                    new Side(order.isBuy() ? Side.BUY : Side.SELL), new TransactTime());
            cancel.setField(new OrderID(orderId));
            cancel.setField(new OrderQty(order.getUnfilled() + order.getFilled()));
            cancel.setField(new Symbol(instrumentAlias));

            Group partyGroup = new Group(453, 448);
            partyGroup.setField(new PartyID(loginData.user));
            partyGroup.setField(new PartyIDSource('D'));
            partyGroup.setField(new PartyRole(36));
            cancel.addGroup(partyGroup);

            Group account = new Group(78, 79);
            account.setField(new AllocAccount(loginData.account + ""));
            account.setField(new AllocAcctIDSource(loginData.account));
            cancel.addGroup(account);

            try {
                Session.sendToTarget(cancel, sessionId);
            } catch (SessionNotFound e) {
                throw new RuntimeException(e);
            }

        } else if (orderUpdateParameters.getClass() == OrderMoveParameters.class) {

            OrderMoveParameters params = (OrderMoveParameters) orderUpdateParameters;

            Message modify = new OrderCancelReplaceRequest(new OrigClOrdID(order.getClientId()), new ClOrdID(ThreadUtils.generateId()),
                    new Side(order.isBuy() ? Side.BUY : Side.SELL), new TransactTime(), new OrdType(toOrdTypeCode(order.getType())));
            modify.setField(new OrderID(orderId));
            modify.setField(new OrderQty(order.getUnfilled() + order.getFilled()));
            modify.setField(new Symbol(instrumentAlias));
            modify.setField(toTimeInForce(order.getDuration()));

            Group partyGroup = new Group(453, 448);
            partyGroup.setField(new PartyID(loginData.user));
            partyGroup.setField(new PartyIDSource('D'));
            partyGroup.setField(new PartyRole(36));
            modify.addGroup(partyGroup);

            Group account = new Group(78, 79);
            account.setField(new AllocAccount(loginData.account + ""));
            account.setField(new AllocAcctIDSource(loginData.account));
            modify.addGroup(account);

            if (!Double.isNaN(params.limitPrice)) {
                modify.setField(new Price(params.limitPrice));
            }
            if (!Double.isNaN(params.stopPrice)) {
                modify.setField(new StopPx(params.stopPrice));
            }

            try {
                Session.sendToTarget(modify, sessionId);
            } catch (SessionNotFound e) {
                throw new RuntimeException(e);
            }

        } else if (orderUpdateParameters.getClass() == OrderMoveToMarketParameters.class) {

            throw new UnsupportedOperationException("Not supported");

        } else if (orderUpdateParameters.getClass() == OrderResizeParameters.class) {

            OrderResizeParameters params = (OrderResizeParameters) orderUpdateParameters;

            Message modify = new OrderCancelReplaceRequest(new OrigClOrdID(order.getClientId()), new ClOrdID(ThreadUtils.generateId()),
                    new Side(order.isBuy() ? Side.BUY : Side.SELL), new TransactTime(), new OrdType(toOrdTypeCode(order.getType())));
            modify.setField(new OrderID(orderId));
            modify.setField(new OrderQty(params.size));
            modify.setField(new Symbol(instrumentAlias));
            modify.setField(toTimeInForce(order.getDuration()));

            Group partyGroup = new Group(453, 448);
            partyGroup.setField(new PartyID(loginData.user));
            partyGroup.setField(new PartyIDSource('D'));
            partyGroup.setField(new PartyRole(36));
            modify.addGroup(partyGroup);

            Group account = new Group(78, 79);
            account.setField(new AllocAccount(loginData.account + ""));
            account.setField(new AllocAcctIDSource(loginData.account));
            modify.addGroup(account);

            if (!Double.isNaN(order.getLimitPrice())) {
                modify.setField(new Price(order.getLimitPrice()));
            }
            if (!Double.isNaN(order.getStopPrice())) {
                modify.setField(new StopPx(order.getStopPrice()));
            }

            try {
                Session.sendToTarget(modify, sessionId);
            } catch (SessionNotFound e) {
                throw new RuntimeException(e);
            }

            Log.warn("OrderResizeParameters not supported");
        }
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
        builder.setTrading(true);
        builder.setSupportedOrderDurations(Arrays.asList(OrderDuration.GTC, OrderDuration.DAY, OrderDuration.FOK, OrderDuration.IOC));
        builder.setSupportedStopOrders(Arrays.asList(OrderType.LMT, OrderType.MKT));
        builder.setNegativeStopLimitOffset(false);
        return builder.build();
    }

    @Override
    public void login(LoginData loginData) {
        this.loginData = (UserPasswordAccountLoginData) loginData;

        disconnect();

        loggedOn = false;
        accountInvalid = false;
        reconnecting = false;
        simultaneousLogin = false;
        closed = false;
        passwordExpired = false;
        newPasswordFailed = false;
        fatalLogout = false;
        logoutText = null;
        pendingNewPassword = null;
        infrastructureOk = true;

        try (InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream("resources/cedrobmf-fix-1.9.settings")) {
            InputStream inputStream = resourceAsStream;
            String configStr = IOUtils.toString(inputStream, "UTF-8");
            configStr = configStr.replace("${username}", this.loginData.user);
            configStr = configStr.replace("${port}", String.valueOf(ObjectUtils.firstNonNull(AppConfig.fixPort, AppConfig.useSecurePort ? 443 : 9000)));
            configStr = configStr.replace("${host}", ObjectUtils.firstNonNull(AppConfig.fixHost, AppConfig.useSecurePort ? "rmshml.cedrofinances.com.br" : "omsxp.cedrofinances.com.br"));

            SessionSettings settings = new SessionSettings(new ByteArrayInputStream(configStr.getBytes("UTF-8")));
            SessionListener listener = sessionListener;
            MemoryStoreFactory storeFactory = new MemoryStoreFactory();
            ScreenLogFactory logFactory = new ScreenLogFactory(settings);
            DefaultMessageFactory messageFactory = new DefaultMessageFactory();
            initiator = new SocketInitiator(listener, storeFactory, settings, logFactory, messageFactory);
            initiator.start();
        } catch (IOException | ConfigError e) {
            throw new RuntimeException("Config error", e);
        }
    }

    public void disconnect() {
        if (initiator != null) {
            initiator.stop();
            initiator = null;
        }
    }

    @Override
    public long getCurrentTime() {
        return NanoClock.currentTimeNanos();
    }

    @Override
    public String getSource() {
        return "Cedro-trading";
    }

    @Override
    public Object sendUserMessage(Object data) {
        if (data instanceof ProviderSplitter) {
            ((ProviderSplitter) data).addListener(new Layer1ApiInstrumentAdapter() {
                @Override
                public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
                    instruments.put(alias, (CedroInstrumentInfo) instrumentInfo);
                }
            });
        } else if (data instanceof AliasHolder) {
            UserRequest userRequest = new UserRequest(
                    new UserRequestID(ThreadUtils.generateId()),
                    new UserRequestType(UserRequestType.CHANGE_PASSWORD_FOR_USER),
                    new Username(loginData.user)
            );
            userRequest.set(new Password(ObjectUtils.firstNonNull(loginData.newPassword, loginData.password)));

            AliasHolder event = (AliasHolder) data;
            pendingNewPassword = event.alias;
            userRequest.set(new NewPassword(pendingNewPassword));

            try {
                Session.sendToTarget(userRequest, sessionId);
            } catch (SessionNotFound e) {
                throw new RuntimeException(e);
            }
        } else if (!(data instanceof IgnoredUserMessage)) {
            throw new RuntimeException("User message {" + data + "} was not handled before reaching the provider");
        }
        return null;
    }

    @Override
    public void close() {
        closed = true;
        disconnect();
    }

    private void requestMassStatus() {

        Message req = new Message();
        Message.Header header = req.getHeader();
        header.setField(new MsgType("AF"));
        req.setField(new MassStatusReqID(ThreadUtils.generateId()));
        req.setField(new MassStatusReqType(8));
        req.setField(new CharField(20103, '0'));

        try {
            Session.sendToTarget(req, sessionId);
        } catch (SessionNotFound e) {
            throw new RuntimeException("Session not found " + sessionId);
        }
    }


    public void requestAllPositions() {
        requestPositions("XBMF");
        requestPositions("XBSP");
    }

    public void requestPositions(String marketId) {
        RequestForPositions req = new RequestForPositions(
                new PosReqID(ThreadUtils.generateId()),
                new PosReqType(PosReqType.POSITIONS),
                new Account(loginData.account + ""),
                new AccountType(1),
                new ClearingBusinessDate(dateFormat.format(new Date())),
                new TransactTime());

        req.set(new SubscriptionRequestType(SubscriptionRequestType.SNAPSHOT_UPDATES));
        req.setField(new CharField(10552, '1'));

        Group group = new Group(453, 448);
        group.setField(new PartyID(loginData.user));
        group.setField(new PartyIDSource('D'));
        group.setField(new PartyRole(3));
        req.addGroup(group);
        req.setField(new MarketID(marketId));

        try {
            Session.sendToTarget(req, sessionId);
        } catch (SessionNotFound e) {
            e.printStackTrace();
        }
    }

    class SessionListener extends MessageCracker implements Application {

        private SessionListener() {}

        @Override
        public void fromAdmin(Message message, SessionID sessionID) throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, RejectLogon {

            if (AppConfig.logRawData) {
                RawDataHelper.sendRawData("fromAdmin " + message.toString(), adminListeners);
            }

            if (AppConfig.logMessages) {
                logMessage(message, true);
            }

            try {
                StringField msgType = message.getHeader().getField(new MsgType());
                if (msgType.valueEquals("A")) {
                    String rawData = message.getField(new RawData()).getValue();
                    String[] split = rawData.split("\t");
                    signature = split[2];
                }

                if (msgType.valueEquals("5") && message.isSetField(20118)) {
                    int reason = message.getInt(20118);
                    Log.warn("Logout reason: " + reason);

                    if (reason == 4 && loggedOn) {
                        simultaneousLogin = true;
                    }

                    if (reason == 2) {
                        fatalLogout = true;
                    }

                    if (reason == 3 || reason == 9) {
                        passwordExpired = true;
                    }

                    if (reason == 8) {
                        // 8 = new trading password failed to validate
                        newPasswordFailed = true;
                    }
                    if (message.isSetField(58)) {
                        logoutText = message.getString(58);
                    }
                }
            } catch (FieldNotFound e) {
                Log.warn("No msg type field", e);
            }
        }

        @Override
        public void fromApp(Message message, SessionID sessionID) throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, UnsupportedMessageType {

            if (AppConfig.logRawData) {
                RawDataHelper.sendRawData("fromApp " + message.toString(), adminListeners);
            }

            if (AppConfig.logMessages) {
                logMessage(message, true);
            }

            try {
                crack(message, sessionID);
            } catch (UnsupportedMessageType e) {
                Log.info("Ignoring unsupported message " + message);
            }
        }

        @Override
        public void onCreate(SessionID sessionID) {

        }

        @Override
        public void onLogon(SessionID sessionID) {

            sessionId = sessionID;
            loggedOn = true;

            boolean wasReconnecting = reconnecting;
            reconnecting = false;
            for (Layer1ApiAdminListener listener : adminListeners) {
                if (wasReconnecting) {
                    listener.onConnectionRestored();
                } else {
                    listener.onLoginSuccessful();
                }
            }

            requestMassStatus();

            requestAllPositions();
        }

        @Override
        public void onLogout(SessionID sessionID) {
            if (!loggedOn) {
                // the initiator's stop waits for this QuickFIX/J thread to end, so it runs on another thread
                SocketInitiator stopping = initiator;
                initiator = null;
                new Thread(stopping::stop).start();

                for (Layer1ApiAdminListener listener : adminListeners) {
                    if (newPasswordFailed) {
                        listener.onLoginFailed(LoginFailedReason.NEW_TRADING_PASSWORD_FAILED, logoutText);
                    } else if (passwordExpired) {
                        listener.onLoginFailed(LoginFailedReason.TRADING_PASSWORD_EXPIRED, logoutText);
                    } else if (fatalLogout) {
                        listener.onLoginFailed(LoginFailedReason.FATAL, "Please contact Cedro to unblock your account." + "\n" + logoutText);
                    } else {
                        listener.onLoginFailed(LoginFailedReason.WRONG_CREDENTIALS, logoutText);
                    }
                }
            } else {
                if (!closed) {
                    for (Layer1ApiAdminListener listener : adminListeners) {
                        listener.onConnectionLost(simultaneousLogin ? DisconnectionReason.SIMULTANEOUS_LOGIN : DisconnectionReason.NO_INTERNET, null);
                    }
                    reconnecting = true;
                }
            }
        }

        @Override
        public void toAdmin(Message message, SessionID sessionID) {

            try {
                StringField msgType = message.getHeader().getField(new MsgType());
                if (msgType.valueEquals("A")) {
                    message.setField(new EncryptMethod(EncryptMethod.NONE_OTHER));
                    message.setField(new Username(loginData.user));
                    message.setField(new Password(loginData.password));
                    message.setField(new ResetSeqNumFlag());

                    if (loginData.newPassword != null) {
                        message.setField(new NewPassword(loginData.newPassword));
                    }
                }
            } catch (FieldNotFound e) {
                Log.warn("No msg type field", e);
            }

            if (AppConfig.logRawData) {
                RawDataHelper.sendRawData("toAdmin " + message.toString(), adminListeners);
            }

            if (AppConfig.logMessages) {
                logMessage(message, false);
            }
        }

        @Override
        public void toApp(Message message, SessionID sessionID) throws DoNotSend {

            try {
                StringField msgType = message.getHeader().getField(new MsgType());
                if (!msgType.valueEquals("A") && signature != null) {
                    message.getTrailer().setField(new SignatureLength(signature.length()));
                    message.getTrailer().setField(new Signature(signature));
                }
            } catch (FieldNotFound e) {
                Log.warn("No msg type field", e);
            }

            if (AppConfig.logRawData) {
                RawDataHelper.sendRawData("toApp " + message.toString(), adminListeners);
            }

            if (AppConfig.logMessages) {
                logMessage(message, false);
            }

        }

        private void logMessage(Message message, boolean isIncoming) {
            String msgString = message.toString();
            if (loginData != null && (msgString.contains(loginData.password)
                    || (loginData.newPassword != null && msgString.contains(loginData.newPassword))
                    || (pendingNewPassword != null && msgString.contains(pendingNewPassword)))) {
                msgString = "[message contained password]";
            }

            Log.trade("CEDRO FIX MESSAGE " + (isIncoming ? "RECEIVED" : "SENT    ") + ": " + msgString.replace('\u0001', '|'));
        }


        @Handler
        public void onExecutionReport(ExecutionReport m, SessionID sessionID) throws FieldNotFound {

            String orderId = m.getOrderID().getValue();

            if ("NONE".equals(orderId)) {
                Log.info("No orders from previous session received");
                return;
            }

            char execType = m.getExecType().getValue();
            if (execType == 'R') {
                return;
            }

            m.getExecType().getValue();

            String alias = m.getSymbol().getValue();
            boolean isBuy = m.getSide().getValue() == Side.BUY;

            double limitPrice = m.isSetField(Price.FIELD) ? m.getPrice().getValue() : Double.NaN;
            double stopPrice = m.isSetField(StopPx.FIELD) ? m.getStopPx().getValue() : Double.NaN;

            OrderType type;
            if (!m.isSetOrdType()) {
                type = null;
            } else {
                char ordType = m.getOrdType().getValue();
                if (ordType == OrdType.LIMIT) {
                    type = OrderType.LMT;
                } else if (ordType == '3') {
                    type = OrderType.STP;
                } else if (ordType == OrdType.STOP_LIMIT) {
                    type = OrderType.STP_LMT;
                } else if (ordType == 'K') {
                    type = OrderType.MKT;
                } else {
                    throw new IllegalArgumentException("Order type not supported " + ordType);
                }
            }

            String clientId = m.getClOrdID().getValue();

            int filled = (int) Math.round(m.getCumQty().getValue());
            int unfilled = (int) Math.round(m.getOrderQty().getValue()) - filled;
            double averageFillPrice = m.getAvgPx().getValue();

            TimeInForce tif = m.isSetTimeInForce() ? m.getTimeInForce() : null;
            OrderDuration duration = tif == null ? OrderDuration.DAY :
                    tif.getValue() == TimeInForce.DAY ? OrderDuration.DAY :
                            tif.getValue() == TimeInForce.GOOD_TILL_CANCEL ? OrderDuration.GTC :
                                    tif.getValue() == TimeInForce.AT_THE_OPENING ? OrderDuration.ATO :
                                            tif.getValue() == TimeInForce.IMMEDIATE_OR_CANCEL ? OrderDuration.IOC :
                                                    tif.getValue() == TimeInForce.FILL_OR_KILL ? OrderDuration.FOK :
                                                            tif.getValue() == TimeInForce.GOOD_TILL_DATE ? OrderDuration.GTD :
                                                                    tif.getValue() == TimeInForce.AT_THE_CLOSE ? OrderDuration.ATC : OrderDuration.GTC;

            char ordStatus = m.getOrdStatus().getValue();
            OrderStatus status = ordStatus == '0' ? OrderStatus.WORKING :
                    ordStatus == '1' ? OrderStatus.WORKING :
                            ordStatus == '2' ? OrderStatus.FILLED :
                                    ordStatus == '4' ? OrderStatus.CANCELLED :
                                            ordStatus == '5' ? OrderStatus.WORKING :
                                                    ordStatus == '6' ? OrderStatus.PENDING_CANCEL :
                                                            ordStatus == '8' ? OrderStatus.REJECTED :
                                                                    ordStatus == 'A' ? OrderStatus.WORKING :
                                                                            ordStatus == 'C' ? OrderStatus.CANCELLED :
                                                                                    ordStatus == 'E' ? OrderStatus.PENDING_MODIFY : null;
            if (status == null) {
                throw new IllegalArgumentException("Unknown status " + ordStatus);
            }

            long updateTime = m.getTransactTime().getValue().toInstant(java.time.ZoneOffset.UTC).toEpochMilli();

            // partially filled or filled
            if (ordStatus == '1' || ordStatus == '2') {

                int fill = (int) Math.round(m.getLastQty().getValue());
                double fillPrice = m.getLastPx().getValue();
                String executionId = m.getExecID().getValue();

                ExecutionInfo info = new ExecutionInfo(orderId, fill, fillPrice, executionId, updateTime);
                for (Layer1ApiTradingListener listener : tradingListeners) {
                    listener.onOrderExecuted(info);
                }
            }

            if ("NONE".equals(orderId)) {
                Log.info("No orders from previous session received");
            } else {

                if (status == OrderStatus.REJECTED && m.isSetField(58) && clientIds.contains(clientId)) {
                    String text = m.getString(58);
                    for (Layer1ApiAdminListener listener : adminListeners) {
                        listener.onSystemTextMessage(text, SystemTextMessageType.ORDER_FAILURE);
                    }
                }

                OrderInfoBuilder orderBuilder = orders.get(orderId);
                if (orderBuilder == null) {
                    orderBuilder = new OrderInfoBuilder(alias, orderId, isBuy, type, clientId, false);
                    orders.put(orderId, orderBuilder);
                }

                if (type == OrderType.LMT || type == OrderType.STP_LMT) {
                    orderBuilder.setLimitPrice(limitPrice);
                }
                if (type == OrderType.STP_LMT || type == OrderType.STP) {
                    orderBuilder.setStopPrice(stopPrice);
                }

                orderBuilder.setModificationUtcTime(updateTime);
                orderBuilder.setUnfilled(unfilled);
                orderBuilder.setFilled(filled);
                orderBuilder.setAverageFillPrice(averageFillPrice);
                orderBuilder.setStatus(status);

                orderBuilder.setDuration(duration);

                orderBuilder.setStopTriggered(type == OrderType.LMT
                        && (orderBuilder.getType() == OrderType.STP_LMT || orderBuilder.getType() == OrderType.STP));

                OrderInfoUpdate update = orderBuilder.build();
                for (Layer1ApiTradingListener listener : tradingListeners) {
                    listener.onOrderUpdated(update);
                }
            }

            reportStatus(alias);
        }

        @Handler
        public void onPositionReport(PositionReport m, SessionID sessionID) throws FieldNotFound {
            int result = m.get(new PosReqResult()).getValue();

            if (result == 5 || result == 3) {
                if (!accountInvalid) {
                    accountInvalid = true;
                    for (Layer1ApiAdminListener listener : adminListeners) {
                        listener.onConnectionLost(DisconnectionReason.FATAL, "Account ID likely invalid. Please adjust it in connection settings. \n"
                                + (result == 5 ? "Reason: Account ID is not found for market " + m.getString(1301)
                                : "No authorized to request position for this Account ID"));
                    }
                }
            } else if (result == 0) {
                String alias = m.getString(Symbol.FIELD);

                StatusInfoBuilder status = getStatus(alias);

                if (m.hasGroup(702)) {
                    List<Group> epqGroup = m.getGroups(702);
                    for (Group group : epqGroup) {
                        if (group.isSetField(703) && group.isSetField(704)) {
                            String id = group.getString(703);
                            double quantity = group.getDouble(704);
                            if ("EPQ".equals(id)) {
                                epqVolumes.put(alias, (int) Math.round(quantity));
                            } else if ("ESQ".equals(id)) {
                                esqVolumes.put(alias, (int) Math.round(quantity));
                            } else if ("CRQ".equals(id)) {
                                status.setPosition((int) Math.round(quantity));
                            }
                        }
                    }
                }

                if (m.hasGroup(753)) {
                    List<Group> plGroup = m.getGroups(753);
                    for (Group group : plGroup) {
                        if (group.isSetField(707) && group.isSetField(708)) {
                            String id = group.getString(707);
                            double value = group.getDouble(708);

                            if ("OPLX".equals(id)) {
                                status.setUnrealizedPnl(value);
                            } else if ("CLPLX".equals(id)) {
                                status.setRealizedPnl(value);
                            } else if ("OAVT".equals(id)) {
                                status.setAveragePrice(value);
                            }
                        }
                    }
                }

                if (m.isSetField(20056)) {
                    status.setPosition((int) Math.round(m.getDouble(20056)));
                }

                int epq = epqVolumes.getOrDefault(alias, 0);
                int esq = esqVolumes.getOrDefault(alias, 0);
                status.setVolume(epq + esq);

                reportStatus(alias);
            }
        }

        @Handler
        public void onUserResponse(UserResponse m, SessionID sessionID) throws FieldNotFound {

            if (m.isSet(new UserStatus())) {
                UserStatus status = m.get(new UserStatus());
                if (status.getValue() == 5) {

                    for (Layer1ApiAdminListener listener : adminListeners) {
                        listener.onUserMessage(new FlaggedText(true, null));
                    }

                    loginData = new UserPasswordAccountLoginData(loginData.user, pendingNewPassword, loginData.newPassword, loginData.account, loginData.kick);

                } else if (status.getValue() == 6) {

                    String text = null;
                    if (m.isSet(new UserStatusText())) {
                        UserStatusText textField = m.get(new UserStatusText());
                        text = textField.getValue();
                    }

                    for (Layer1ApiAdminListener listener : adminListeners) {
                        listener.onUserMessage(new FlaggedText(false, text));
                    }
                }
            }
        }

        public StatusInfoBuilder getStatus(String alias) {
            StatusInfoBuilder status = statuses.get(alias);
            if (status == null) {
                status = new StatusInfoBuilder()
                        .setInstrumentAlias(alias)
                        .setCurrency("");
                statuses.put(alias, status);
            }
            return status;
        }

        public void reportStatus(String alias) {

            CedroInstrumentInfo instrument = instruments.get(alias);
            if (instrument != null && instrument.isTypeCode10() && alias.endsWith("F")) {
                reportStatus(alias.substring(0, alias.length() - 1));
                return;
            }

            StatusInfoBuilder status = getStatus(alias);

            status.setWorkingBuys(orders.values().stream()
                    .filter(order -> order.getInstrumentAlias().equals(alias))
                    .filter(order -> order.getStatus().isActive() && order.isBuy())
                    .mapToInt(OrderInfoBuilder::getUnfilled).sum());

            status.setWorkingSells(orders.values().stream()
                    .filter(order -> order.getInstrumentAlias().equals(alias))
                    .filter(order -> order.getStatus().isActive() && !order.isBuy())
                    .mapToInt(OrderInfoBuilder::getUnfilled).sum());

            String currency = "";
            if (instrument != null && instrument.currency != null) {
                currency = instrument.currency;
            }
            status.setCurrency(currency);

            StatusInfo build = status.build();
            for (Layer1ApiTradingListener listener : tradingListeners) {
                listener.onStatus(build);
            }

            String aliasF = alias + 'F';
            CedroInstrumentInfo instrumentFractionary = instruments.get(aliasF);
            if (instrumentFractionary != null && instrumentFractionary.isTypeCode10()) {

                StatusInfoBuilder config = new StatusInfoBuilder(status);

                config.setInstrumentAlias(aliasF);

                config.setWorkingBuys(orders.values().stream()
                        .filter(order -> order.getInstrumentAlias().equals(aliasF))
                        .filter(order -> order.getStatus().isActive() && order.isBuy())
                        .mapToInt(OrderInfoBuilder::getUnfilled).sum());

                config.setWorkingSells(orders.values().stream()
                        .filter(order -> order.getInstrumentAlias().equals(aliasF))
                        .filter(order -> order.getStatus().isActive() && !order.isBuy())
                        .mapToInt(OrderInfoBuilder::getUnfilled).sum());

                StatusInfo build1 = config.build();
                for (Layer1ApiTradingListener listener : tradingListeners) {
                    listener.onStatus(build1);
                }
            }
        }

        @Handler
        public void onNetworkStatusResponse(NetworkStatusResponse m, SessionID sessionID) throws FieldNotFound {

            boolean ok = true;

            if (m.hasGroup(936)) {
                List<Group> networks = m.getGroups(936);
                for (Group network : networks) {
                    String status = network.getString(928);

                    ok = ok && "1".equals(status);
                }
            }

            if (infrastructureOk != ok) {

                if (ok) {
                    for (Layer1ApiAdminListener listener : adminListeners) {
                        listener.onSystemTextMessage("Trading infrastructure is back to normal", SystemTextMessageType.UNCLASSIFIED);
                    }

                    requestAllPositions();
                } else {
                    for (Layer1ApiAdminListener listener : adminListeners) {
                        listener.onSystemTextMessage("Trading infrastructure is not fully functional. Proceed with caution.", SystemTextMessageType.UNCLASSIFIED);
                    }
                }

                infrastructureOk = ok;
            }

            Log.info("onNetworkStatusResponse " + m);
        }

        @Handler
        public void onBusinessMessageReject(BusinessMessageReject m, SessionID sessionID) {

            Log.info("onBusinessMessageReject " + m);
        }

        @Handler
        public void onOrderCancelReject(OrderCancelReject m, SessionID sessionID) throws FieldNotFound {

            if (m.isSetField(58)) {
                String text = m.getString(58);
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onSystemTextMessage(text, SystemTextMessageType.ORDER_FAILURE);
                }
            }

            Log.info("onOrderCancelReject " + m);
        }
    }
}
