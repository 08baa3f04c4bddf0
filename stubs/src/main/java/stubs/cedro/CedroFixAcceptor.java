// Stand-in for Cedro's FIX 4.4 order routing server (omsxp.cedrofinances.com.br:9000), served on 127.0.0.1 with a
// QuickFIX/J acceptor for CedroTradingProvider. Logon: Username/Password checked (a wrong one gets a Logout with
// reason tag 20118 and a text); the Logon reply carries RawData "CEDRO<TAB>account<TAB>signature", and every
// application message must then carry that Signature (89), else it gets a BusinessMessageReject (j). Orders: New
// Order Single (D, limit or market-with-leftover-as-limit, DAY/GTC/IOC/FOK) matched against CedroMarket's book,
// Cancel (F) and Cancel/Replace (G) by OrderID, answered with Execution Reports (8) or Order Cancel Reject (9).
// Requests: Order Mass Status (AF), Request For Positions (AN, account checked; updates on fills when subscribed)
// answered with Position Reports (AP), User Request (BE, password change) answered with User Response (BF).
package stubs.cedro;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import quickfix.Application;
import quickfix.ConfigError;
import quickfix.DefaultMessageFactory;
import quickfix.FieldNotFound;
import quickfix.Group;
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
import quickfix.SocketAcceptor;
import quickfix.UnsupportedMessageType;
import quickfix.field.AvgPx;
import quickfix.field.ClOrdID;
import quickfix.field.CumQty;
import quickfix.field.CxlRejResponseTo;
import quickfix.field.ExecID;
import quickfix.field.ExecType;
import quickfix.field.LastPx;
import quickfix.field.LastQty;
import quickfix.field.LeavesQty;
import quickfix.field.OrdStatus;
import quickfix.field.OrdType;
import quickfix.field.OrderID;
import quickfix.field.OrderQty;
import quickfix.field.OrigClOrdID;
import quickfix.field.Price;
import quickfix.field.Side;
import quickfix.field.Symbol;
import quickfix.field.Text;
import quickfix.field.TimeInForce;
import quickfix.field.TransactTime;
import quickfix.fix44.BusinessMessageReject;
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.NewOrderSingle;
import quickfix.fix44.OrderCancelReject;
import quickfix.fix44.OrderCancelReplaceRequest;
import quickfix.fix44.OrderCancelRequest;
import quickfix.fix44.OrderMassStatusRequest;
import quickfix.fix44.PositionReport;
import quickfix.fix44.RequestForPositions;
import quickfix.fix44.UserRequest;
import quickfix.fix44.UserResponse;

public class CedroFixAcceptor extends MessageCracker implements Application {

    /** An order as the server knows it. */
    private final class FixOrder {
        final String orderId = "O" + (++orderCount);
        String clOrdId;
        final CedroMarket.Instrument instrument;
        final boolean buy;
        final char ordType;
        final char timeInForce;
        double price;
        int size;
        int filled;
        double filledValue;
        double lastPrice;
        int lastSize;
        char status = OrdStatus.NEW;
        CedroMarket.Order resting;

        FixOrder(String clOrdId, CedroMarket.Instrument instrument, boolean buy, char ordType, char timeInForce,
                double price, int size) {
            this.clOrdId = clOrdId;
            this.instrument = instrument;
            this.buy = buy;
            this.ordType = ordType;
            this.timeInForce = timeInForce;
            this.price = price;
            this.size = size;
        }

        boolean working() {
            return resting != null;
        }

        /** Called by the market for each fill of the resting part, and here for each fill on entry. */
        void fill(int quantity, double fillPrice) {
            filled += quantity;
            filledValue += quantity * fillPrice;
            lastSize = quantity;
            lastPrice = fillPrice;
            status = filled == size ? OrdStatus.FILLED : OrdStatus.PARTIALLY_FILLED;
            if (filled == size) {
                resting = null;
            }
            position(instrument).fill(buy, quantity, fillPrice);
            report(this, ExecType.TRADE, clOrdId, null);
            positionUpdate(instrument);
        }
    }

    /** The account's position in one instrument. */
    private static final class Position {
        final double multiplier;
        int net, bought, sold;
        double average, realized;

        Position(double multiplier) {
            this.multiplier = multiplier;
        }

        void fill(boolean buy, int quantity, double price) {
            int signed = buy ? quantity : -quantity;
            if (net == 0 || Integer.signum(net) == Integer.signum(signed)) {
                average = (average * Math.abs(net) + price * quantity) / (Math.abs(net) + quantity);
            } else {
                int closing = Math.min(Math.abs(net), quantity);
                realized += closing * (price - average) * Integer.signum(net) * multiplier;
                if (quantity > closing) {
                    average = price;
                }
            }
            net += signed;
            if (net == 0) {
                average = 0;
            }
            if (buy) {
                bought += quantity;
            } else {
                sold += quantity;
            }
        }
    }

    private final CedroMarket market;
    private final String user;
    private String password;
    private final int account;
    private final SocketAcceptor acceptor;
    private final int port;

    private SessionID sessionId;
    private String signature;
    private boolean logonRejected;
    private int orderCount;
    private int execCount;
    private final Map<String, FixOrder> orders = new HashMap<>();
    private final Map<CedroMarket.Instrument, Position> positions = new HashMap<>();
    private final Set<String> positionSubscriptions = new HashSet<>();

    public CedroFixAcceptor(CedroMarket market, int port, String user, String password, int account) throws Exception {
        this.market = market;
        this.user = user;
        this.password = password;
        this.account = account;
        this.port = port;
        String config = "[DEFAULT]\nConnectionType=acceptor\nStartTime=00:00:00\nEndTime=00:00:00\n"
                + "UseDataDictionary=Y\nDataDictionary=FIX44.xml\nValidateIncomingMessage=N\n"
                + "ResetOnLogout=Y\nResetOnDisconnect=Y\nSocketAcceptAddress=127.0.0.1\nSocketAcceptPort=" + port + "\n"
                + "ScreenLogShowIncoming=N\nScreenLogShowOutgoing=N\nScreenLogShowEvents=N\n"
                + "[SESSION]\nBeginString=FIX.4.4\nSenderCompID=CEDRO\nTargetCompID=" + user + "\n";
        SessionSettings settings = new SessionSettings(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        acceptor = new SocketAcceptor(this, new MemoryStoreFactory(), settings, new ScreenLogFactory(settings),
                new DefaultMessageFactory());
        acceptor.start();
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        acceptor.stop(true);
    }

    @Override
    public void onCreate(SessionID sessionID) {
    }

    @Override
    public void onLogon(SessionID sessionID) {
        sessionId = sessionID;
    }

    @Override
    public void onLogout(SessionID sessionID) {
        synchronized (market) {
            positionSubscriptions.clear();
        }
    }

    @Override
    public void toAdmin(Message message, SessionID sessionID) {
        String type = msgType(message);
        if ("A".equals(type)) {
            String raw = "CEDRO\t" + account + "\t" + signature;
            message.setInt(95, raw.length());
            message.setString(96, raw);
        } else if ("5".equals(type) && logonRejected) {
            message.setInt(20118, 1);
            logonRejected = false;
        }
    }

    @Override
    public void fromAdmin(Message message, SessionID sessionID) throws FieldNotFound, RejectLogon {
        if ("A".equals(msgType(message))) {
            if (!user.equals(message.isSetField(553) ? message.getString(553) : null)
                    || !password.equals(message.isSetField(554) ? message.getString(554) : null)) {
                logonRejected = true;
                throw new RejectLogon("Invalid username or password");
            }
            signature = UUID.randomUUID().toString().replace("-", "");
        }
    }

    @Override
    public void toApp(Message message, SessionID sessionID) {
    }

    @Override
    public void fromApp(Message message, SessionID sessionID)
            throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {
        String type = msgType(message);
        if (!message.getTrailer().isSetField(89) || !message.getTrailer().getString(89).equals(signature)) {
            BusinessMessageReject reject = new BusinessMessageReject();
            reject.setString(372, type);
            reject.setInt(380, 0);
            reject.setString(Text.FIELD, "Invalid signature");
            send(reject);
            return;
        }
        crack(message, sessionID);
    }

    @Handler
    public void onNewOrder(NewOrderSingle m, SessionID sessionID) throws FieldNotFound {
        synchronized (market) {
            CedroMarket.Instrument instrument = market.instrument(m.getSymbol().getValue());
            char ordType = m.getOrdType().getValue();
            char tif = m.isSetField(TimeInForce.FIELD) ? m.getTimeInForce().getValue() : TimeInForce.DAY;
            FixOrder order = new FixOrder(m.getClOrdID().getValue(), instrument, m.getSide().getValue() == Side.BUY,
                    ordType, tif, m.isSetField(Price.FIELD) ? m.getPrice().getValue() : Double.NaN,
                    (int) Math.round(m.getOrderQty().getValue()));
            orders.put(order.orderId, order);
            String allocAccount = m.hasGroup(78) ? m.getGroup(1, 78).getString(79) : null;
            String rejection = instrument == null ? "Unknown symbol " + m.getSymbol().getValue()
                    : !String.valueOf(account).equals(allocAccount) ? "Invalid account " + allocAccount
                    : ordType != OrdType.LIMIT && ordType != 'K' ? "Order type " + ordType + " not accepted"
                    : order.size <= 0 ? "Invalid quantity"
                    : ordType == OrdType.LIMIT && !(order.price > 0) ? "Invalid price"
                    : null;
            if (rejection != null) {
                order.status = OrdStatus.REJECTED;
                report(order, ExecType.REJECTED, order.clOrdId, rejection);
                return;
            }
            report(order, ExecType.NEW, order.clOrdId, null);
            if (tif == TimeInForce.FILL_OR_KILL && available(order) < order.size) {
                order.status = OrdStatus.CANCELED;
                report(order, ExecType.CANCELED, order.clOrdId, "Not enough quantity to fill");
                return;
            }
            enter(order, order.size);
        }
    }

    @Handler
    public void onCancel(OrderCancelRequest m, SessionID sessionID) throws FieldNotFound {
        synchronized (market) {
            FixOrder order = find(m.isSetField(OrderID.FIELD) ? m.getString(OrderID.FIELD) : null);
            if (order == null || !order.working() || !market.cancel(order.resting)) {
                cancelReject(m, order, CxlRejResponseTo.ORDER_CANCEL_REQUEST);
                return;
            }
            order.resting = null;
            order.status = OrdStatus.CANCELED;
            String original = order.clOrdId;
            order.clOrdId = m.getClOrdID().getValue();
            report(order, ExecType.CANCELED, original, null);
        }
    }

    @Handler
    public void onReplace(OrderCancelReplaceRequest m, SessionID sessionID) throws FieldNotFound {
        synchronized (market) {
            FixOrder order = find(m.isSetField(OrderID.FIELD) ? m.getString(OrderID.FIELD) : null);
            int size = (int) Math.round(m.getOrderQty().getValue());
            if (order == null || !order.working() || size <= order.filled || !market.cancel(order.resting)) {
                cancelReject(m, order, CxlRejResponseTo.ORDER_CANCEL_REPLACE_REQUEST);
                return;
            }
            order.resting = null;
            if (m.isSetField(Price.FIELD)) {
                order.price = m.getPrice().getValue();
            }
            order.size = size;
            String original = order.clOrdId;
            order.clOrdId = m.getClOrdID().getValue();
            order.status = OrdStatus.REPLACED;
            report(order, ExecType.REPLACED, original, null);
            enter(order, size - order.filled);
        }
    }

    @Handler
    public void onMassStatus(OrderMassStatusRequest m, SessionID sessionID) {
        synchronized (market) {
            List<FixOrder> working = new ArrayList<>();
            orders.values().stream().filter(FixOrder::working).forEach(working::add);
            for (FixOrder order : working) {
                report(order, ExecType.ORDER_STATUS, order.clOrdId, null);
            }
            if (working.isEmpty()) {
                ExecutionReport none = new ExecutionReport(new OrderID("NONE"), new ExecID("E" + (++execCount)),
                        new ExecType(ExecType.ORDER_STATUS), new OrdStatus(OrdStatus.REJECTED), new Side(Side.BUY),
                        new LeavesQty(0), new CumQty(0), new AvgPx(0));
                none.set(new Symbol("[N/A]"));
                send(none);
            }
        }
    }

    @Handler
    public void onPositionRequest(RequestForPositions m, SessionID sessionID) throws FieldNotFound {
        synchronized (market) {
            String marketId = m.isSetField(1301) ? m.getString(1301) : "";
            if (!String.valueOf(account).equals(m.getAccount().getValue())) {
                send(positionReport(null, 3, marketId));
                return;
            }
            if (m.isSetField(263) && m.getChar(263) == '1') {
                positionSubscriptions.add(marketId);
            }
            boolean any = false;
            for (CedroMarket.Instrument instrument : positions.keySet()) {
                if (instrument.marketId.equals(marketId)) {
                    send(positionReport(instrument, 0, marketId));
                    any = true;
                }
            }
            if (!any) {
                send(positionReport(null, 2, marketId));
            }
        }
    }

    @Handler
    public void onUserRequest(UserRequest m, SessionID sessionID) throws FieldNotFound {
        UserResponse response = new UserResponse();
        response.setString(923, m.getString(923));
        response.setString(553, m.getString(553));
        if (m.isSetField(554) && password.equals(m.getString(554)) && m.isSetField(925)) {
            password = m.getString(925);
            response.setInt(926, 5);
        } else {
            response.setInt(926, 6);
            response.setString(927, "Current password does not match");
        }
        send(response);
    }

    /** Fills what it can of the order's remaining size, then lets the rest rest (DAY/GTC) or cancels it (IOC/FOK). */
    private void enter(FixOrder order, int remaining) {
        boolean rest = order.timeInForce != TimeInForce.IMMEDIATE_OR_CANCEL && order.timeInForce != TimeInForce.FILL_OR_KILL;
        CedroMarket.Order[] rested = new CedroMarket.Order[1];
        List<CedroMarket.Fill> fills = market.enter(order.instrument, order.buy,
                order.ordType == 'K' ? Double.NaN : order.price, remaining, "7", rest, order::fill, rested);
        order.resting = rested[0];
        for (CedroMarket.Fill fill : fills) {
            order.fill(fill.size, fill.price);
        }
        if (order.resting != null && order.ordType == 'K') {
            order.price = order.resting.price;
        }
        if (order.filled < order.size && order.resting == null) {
            order.status = OrdStatus.CANCELED;
            report(order, ExecType.CANCELED, order.clOrdId, fills.isEmpty() ? "No quantity to match" : null);
        }
    }

    private int available(FixOrder order) {
        int total = 0;
        for (CedroMarket.Order resting : order.instrument.side(!order.buy)) {
            if (order.ordType == OrdType.LIMIT && (order.buy ? resting.price > order.price : resting.price < order.price)) {
                break;
            }
            total += resting.size;
        }
        return total;
    }

    private FixOrder find(String orderId) {
        return orderId == null ? null : orders.get(orderId);
    }

    private void report(FixOrder order, char execType, String originalClOrdId, String text) {
        boolean fill = execType == ExecType.TRADE;
        ExecutionReport report = new ExecutionReport(new OrderID(order.orderId), new ExecID("E" + (++execCount)),
                new ExecType(execType), new OrdStatus(order.status), new Side(order.buy ? Side.BUY : Side.SELL),
                new LeavesQty(order.working() ? order.size - order.filled : 0), new CumQty(order.filled),
                new AvgPx(order.filled == 0 ? 0 : order.filledValue / order.filled));
        report.set(new Symbol(order.instrument == null ? "" : order.instrument.symbol));
        report.set(new ClOrdID(order.clOrdId));
        if (!originalClOrdId.equals(order.clOrdId)) {
            report.set(new OrigClOrdID(originalClOrdId));
        }
        report.set(new OrderQty(order.size));
        report.set(new OrdType(order.ordType));
        if (!Double.isNaN(order.price)) {
            report.set(new Price(order.price));
        }
        report.set(new TimeInForce(order.timeInForce));
        report.set(new TransactTime());
        if (order.status == OrdStatus.FILLED || order.status == OrdStatus.PARTIALLY_FILLED) {
            report.set(new LastQty(fill ? order.lastSize : 0));
            report.set(new LastPx(fill ? order.lastPrice : 0));
        }
        if (text != null) {
            report.set(new Text(text));
        }
        send(report);
    }

    private void cancelReject(Message request, FixOrder order, char responseTo) throws FieldNotFound {
        OrderCancelReject reject = new OrderCancelReject(new OrderID(order == null ? "NONE" : order.orderId),
                new ClOrdID(request.getString(ClOrdID.FIELD)), new OrigClOrdID(request.getString(OrigClOrdID.FIELD)),
                new OrdStatus(order == null ? OrdStatus.REJECTED : order.status), new CxlRejResponseTo(responseTo));
        reject.set(new Text(order == null ? "Unknown order" : "Order is not working"));
        send(reject);
    }

    private Position position(CedroMarket.Instrument instrument) {
        return positions.computeIfAbsent(instrument, i -> new Position(i.multiplier));
    }

    private void positionUpdate(CedroMarket.Instrument instrument) {
        if (positionSubscriptions.contains(instrument.marketId)) {
            send(positionReport(instrument, 0, instrument.marketId));
        }
    }

    /** Position Report: result 0 with the quantities and amounts of the instrument, or just the result. */
    private PositionReport positionReport(CedroMarket.Instrument instrument, int result, String marketId) {
        PositionReport report = new PositionReport();
        report.setString(721, "P" + (++execCount));
        report.setInt(728, result);
        report.setString(715, CedroMarket.DATE.format(LocalDate.now(CedroMarket.ZONE)));
        report.setString(1, String.valueOf(account));
        report.setInt(581, 1);
        report.setString(1301, marketId);
        if (instrument != null) {
            Position position = position(instrument);
            report.setString(Symbol.FIELD, instrument.symbol);
            String[] quantities = {"EPQ", "ESQ", "CRQ"};
            int[] values = {position.bought, position.sold, position.net};
            for (int i = 0; i < 3; i++) {
                Group group = new Group(702, 703);
                group.setString(703, quantities[i]);
                group.setDouble(704, values[i]);
                report.addGroup(group);
            }
            String[] amounts = {"OPLX", "CLPLX", "OAVT"};
            double[] sums = {position.net * (instrument.lastPrice - position.average) * position.multiplier,
                    position.realized, position.average};
            for (int i = 0; i < 3; i++) {
                Group group = new Group(753, 707);
                group.setString(707, amounts[i]);
                group.setDouble(708, Math.round(sums[i] * 100) / 100.0);
                report.addGroup(group);
            }
        }
        return report;
    }

    private void send(Message message) {
        try {
            Session.sendToTarget(message, sessionId);
        } catch (SessionNotFound e) {
            // the client has gone
        }
    }

    private static String msgType(Message message) {
        try {
            return message.getHeader().getString(35);
        } catch (FieldNotFound e) {
            return null;
        }
    }
}
