/*
 * Holds one modify request (cancel, move, resize or move to market) together with the order's
 * current message and builder. It resubmits the order with the changes once two events have both
 * come: the cancel answer through onCancelResult, and the feed's done, after which GdaxBookSync
 * sets canceled and calls applyUpdate. takeReady lets only the later of the two calls go on.
 */
package velox.bookmap;

import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderMoveToMarketParameters;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder;

public final class PendingOrderUpdate {
    private GdaxMessage.GdaxCurrentOrder message;
    private GdaxBookSync owner;
    private GdaxProvider listener;
    private OrderInfoBuilder builder;
    private OrderUpdateParameters parameters;

    /**
     * ready comes from the cancel answer and canceled from the done message; takeReady clears
     * ready so the resubmission happens only once.
     */
    volatile boolean ready = false;
    volatile boolean canceled = false;

    public PendingOrderUpdate(GdaxProvider listener, GdaxMessage.GdaxCurrentOrder message, OrderInfoBuilder builder, OrderUpdateParameters parameters, GdaxBookSync owner) {
        this.listener = listener;
        this.message = message;
        this.builder = builder;
        this.parameters = parameters;
        this.owner = owner;
    }

    void onCancelResult(boolean ready) {
        this.ready = ready;
        applyUpdate();
    }

    void applyUpdate() {
        if (!takeReady())
            return;

        // The current order's product id picks the instrument used for pips rounding and size
        // scaling.
        ExchangeConfig.Instrument instrumentReference = new ExchangeConfig.Instrument(GdaxRawInstrumentsHolder.getInstance().instrumentsByChannel.get(
                message.productId));
        if (parameters instanceof OrderCancelParameters) {
            // do nothing
        } else if (parameters instanceof OrderMoveParameters) {
            OrderMoveParameters moveParameters = (OrderMoveParameters) parameters;
            // A move changes the stop price if the order has one, otherwise the limit price; the
            // message gets the value rounded to pips, while the builder gets the requested one.
            if (message.stopPrice != null && !Double.isNaN(message.stopPrice)) {
                message.stopPrice = owner.roundToPips(instrumentReference, moveParameters.stopPrice);
                builder.setStopPrice(moveParameters.stopPrice);
            } else if (message.price != null && !Double.isNaN(message.price)) {
                message.price = owner.roundToPips(instrumentReference, moveParameters.limitPrice);
                builder.setLimitPrice(moveParameters.limitPrice);
            } else {
                throw new UnsupportedOperationException("support only limit and stop " + message);
            }
        } else if (parameters instanceof OrderResizeParameters) {
            OrderResizeParameters resizeParameters = (OrderResizeParameters)parameters;
            // Integer size units are converted back to the exchange amount, so 1234 at
            // sizeMultiplier 1000 is 1.234.
            message.size = owner.scaleToDouble(instrumentReference, resizeParameters.size);
            // other params are ignored
            builder.setUnfilled(resizeParameters.size);
        }  else if (parameters instanceof OrderMoveToMarketParameters) {
                // The order becomes a market order, and both prices on the builder are cleared
                // with NaN.
                message.type = "market";
                builder.setLimitPrice(Double.NaN);
                builder.setStopPrice(Double.NaN);
        }
        // Every kind, cancel included, ends in resubmitOrder with the updated message and builder.
        listener.resubmitOrder(message, builder);
    }

    /** True once, when both the cancel answer and the feed's done have come (the re-placing runs unlocked). */
    private synchronized boolean takeReady() {
        if (!ready || !canceled)
            return false;
        ready = false;
        return true;
    }
}
