// Stand-in for the OnixS class biz.onixs.cme.md.handler.BestBidAskTrackingOptions: only the members this project calls.
package biz.onixs.cme.md.handler;

public class BestBidAskTrackingOptions {
    private BestBidAskTrackingParameter parameters;

    public void setBestBidAskTrackingParameters(BestBidAskTrackingParameter parameters) {
        this.parameters = parameters;
    }
}
