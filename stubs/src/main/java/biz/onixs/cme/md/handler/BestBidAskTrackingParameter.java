// Stand-in for the OnixS enum biz.onixs.cme.md.handler.BestBidAskTrackingParameter: only the constants this project names.
package biz.onixs.cme.md.handler;

public enum BestBidAskTrackingParameter {
    ALL
}
