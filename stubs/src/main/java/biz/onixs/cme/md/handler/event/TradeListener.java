// Stand-in for the OnixS interface biz.onixs.cme.md.handler.event.TradeListener: the methods this project implements.
package biz.onixs.cme.md.handler.event;

public interface TradeListener {
    void onTrade(TradeEventArgs args);
}
