// Stand-in for the OnixS class biz.onixs.cme.md.handler.event.TradeEventArgs: only the members this project calls.
package biz.onixs.cme.md.handler.event;

import biz.onixs.cme.md.handler.Side;
import biz.onixs.util.ScaledDecimal;

public class TradeEventArgs {
    private final long sendingTime;
    private final int securityId;
    private final Side aggressorSide;
    private final ScaledDecimal price;
    private final int size;

    public TradeEventArgs(long sendingTime, int securityId, Side aggressorSide, ScaledDecimal price, int size) {
        this.sendingTime = sendingTime;
        this.securityId = securityId;
        this.aggressorSide = aggressorSide;
        this.price = price;
        this.size = size;
    }

    public long getSendingTime() {
        return sendingTime;
    }

    public int getSecurityId() {
        return securityId;
    }

    public Side getAggressorSide() {
        return aggressorSide;
    }

    public ScaledDecimal getPrice() {
        return price;
    }

    public int getSize() {
        return size;
    }
}
