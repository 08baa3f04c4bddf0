// Stand-in for the OnixS enum biz.onixs.cme.md.handler.Side: only the constants this project names.
package biz.onixs.cme.md.handler;

public enum Side {
    UNSPECIFIED, BUY, SELL
}
