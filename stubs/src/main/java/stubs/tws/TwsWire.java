// The wire between the stand-in TWS API (com.ib.client.EClientSocket) and the stand-in TWS (stubs.tws.StandInTws),
// both stand-ins, so the wire is their own and not IB's protocol: one text line per call or callback, the name of
// the call first, then its arguments, separated by tabs; a null text is an empty field.
package stubs.tws;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Execution;
import com.ib.client.Order;

public final class TwsWire {

    /** Builds one line. */
    public static final class Out {
        private final StringBuilder line;

        public Out(String name) {
            line = new StringBuilder(name);
        }

        public Out add(Object field) {
            line.append('\t').append(field == null ? "" : field);
            return this;
        }

        public Out contract(Contract c) {
            return add(c.m_symbol).add(c.m_localSymbol).add(c.m_secType).add(c.m_exchange).add(c.m_primaryExch)
                    .add(c.m_currency).add(c.m_multiplier);
        }

        public Out order(Order o) {
            return add(o.m_orderId).add(o.m_permId).add(o.m_action).add(o.m_totalQuantity).add(o.m_orderType)
                    .add(o.m_lmtPrice).add(o.m_auxPrice).add(o.m_tif).add(o.m_outsideRth).add(o.m_notHeld);
        }

        public Out details(ContractDetails d) {
            return contract(d.m_summary).add(d.m_minTick).add(d.m_priceMagnifier).add(d.m_longName);
        }

        public Out execution(Execution e) {
            return add(e.m_execId).add(e.m_time).add(e.m_side).add(e.m_shares).add(e.m_price).add(e.m_avgPrice)
                    .add(e.m_permId);
        }

        @Override
        public String toString() {
            return line.toString();
        }
    }

    /** Reads one line field by field. */
    public static final class In {
        public final String name;
        private final String[] fields;
        private int next = 1;

        public In(String line) {
            fields = line.split("\t", -1);
            name = fields[0];
        }

        public String text() {
            String field = fields[next++];
            return field.isEmpty() ? null : field;
        }

        public int integer() {
            return Integer.parseInt(fields[next++]);
        }

        public long longInteger() {
            return Long.parseLong(fields[next++]);
        }

        public double decimal() {
            return Double.parseDouble(fields[next++]);
        }

        public boolean flag() {
            return Boolean.parseBoolean(fields[next++]);
        }

        public Contract contract() {
            Contract c = new Contract();
            c.m_symbol = text();
            c.m_localSymbol = text();
            c.m_secType = text();
            c.m_exchange = text();
            c.m_primaryExch = text();
            c.m_currency = text();
            c.m_multiplier = text();
            return c;
        }

        public Order order() {
            Order o = new Order();
            o.m_orderId = integer();
            o.m_permId = integer();
            o.m_action = text();
            o.m_totalQuantity = integer();
            o.m_orderType = text();
            o.m_lmtPrice = decimal();
            o.m_auxPrice = decimal();
            o.m_tif = text();
            o.m_outsideRth = flag();
            o.m_notHeld = flag();
            return o;
        }

        public ContractDetails details() {
            ContractDetails d = new ContractDetails();
            d.m_summary = contract();
            d.m_minTick = decimal();
            d.m_priceMagnifier = integer();
            d.m_longName = text();
            return d;
        }

        public Execution execution() {
            Execution e = new Execution();
            e.m_execId = text();
            e.m_time = text();
            e.m_side = text();
            e.m_shares = integer();
            e.m_price = decimal();
            e.m_avgPrice = decimal();
            e.m_permId = integer();
            return e;
        }
    }

    private TwsWire() {
    }
}
