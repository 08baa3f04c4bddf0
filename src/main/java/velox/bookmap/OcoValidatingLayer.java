/*
 * Checks OCO orders before they go down to the provider and lets every other order through. An OCO
 * whose two legs form an unsupported combination is not sent; instead an OcoRejection carrying the
 * message and legs is passed to the provider as a user message. When an OcoRejection arrives in
 * onUserMessage, it is turned into an order-failure text message and a pending-then-rejected
 * update for each leg, and is not passed further up.
 */
package velox.bookmap;

import java.util.List;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderInfo;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.layers.Layer1ApiRelay;

public class OcoValidatingLayer extends Layer1ApiRelay {
    /**
     * Carries the user-facing reason together with the original OCO so each leg can be reported as
     * rejected.
     */
    final static class OcoRejection implements TimedThreadRelay.UserMessage {
        final String message;
        final OcoOrderSendParameters orders;

        OcoRejection(String message, OcoOrderSendParameters orders) {
            this.message = message;
            this.orders = orders;
        }
    }


    public OcoValidatingLayer(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        final String errorMessage;
        if (orderSendParameters instanceof OcoOrderSendParameters) {
            OcoOrderSendParameters ocoOrderSendParameters = ((OcoOrderSendParameters)orderSendParameters);
            List<SimpleOrderSendParameters> ocoLegs = ocoOrderSendParameters.orders;

            boolean unsupportedTypeOrder = false;
            if (ocoLegs.size() != 2) {
                // This check only fires when assertions are enabled; the pair checks below run
                // only for exactly two legs.
                assert false : "Unsupported orders array size";
            }

            final SimpleOrderSendParameters leg1;
            final SimpleOrderSendParameters leg2;
            if (ocoLegs.size() == 2) {
                leg1 = ocoLegs.get(0);
                leg2 = ocoLegs.get(1);

                // A NaN price means the leg has no price of that kind; a leg with both prices
                // counts as a stop leg in the pairing check.
                boolean leg1HasStop = !Double.isNaN(leg1.stopPrice);
                boolean leg2HasStop = !Double.isNaN(leg2.stopPrice);
                boolean leg1HasLimit = !Double.isNaN(leg1.limitPrice);
                boolean leg2HasLimit = !Double.isNaN(leg2.limitPrice);

                // We support this types of ocos:
                // same side lmt/stp pair
                // opposite sides lmt/lmt pair
                // opposite sides stp/stp pair

                if (
                        (!leg1HasStop && !leg1HasLimit) || (!leg2HasStop && !leg2HasLimit)
                        // means a leg has neither a stop nor a limit price
                ) {
                    unsupportedTypeOrder = true;
                } else if ((leg1.isBuy == leg2.isBuy) == (leg1HasStop == leg2HasStop)){
                    // means same side legs of the same kind, or opposite side legs of different kinds
                    unsupportedTypeOrder = true;
                }
            }

            // Example of the pairing check: buy limit with buy stop gives true == false and
            // passes; buy limit with sell limit gives false == true and passes; buy limit with buy
            // limit gives true == true and is rejected.
            if (unsupportedTypeOrder) {
                errorMessage = "This type of OCO is not supported.\n" +
                        "Supported types are:\n" +
                        "- same side LMT/STP pair\n" +
                        "- opposite sides LMT/LMT pair\n" +
                        "- opposite sides STP/STP pair";
            } else {
                errorMessage = null;
            }
        } else {
            errorMessage = null;
        }

        if (errorMessage == null) {
            super.sendOrder(orderSendParameters);
        } else {
            // The cast holds because errorMessage is only set for OCO parameters.
            OcoRejection ocoRejection = new OcoRejection(errorMessage, (OcoOrderSendParameters)orderSendParameters);
            provider.sendUserMessage(ocoRejection);
        }
    }

    @Override
    public void onUserMessage(Object data) {
        if (data instanceof OcoRejection) {
            OcoRejection rejectedOco1 = (OcoRejection)data;
            onSystemTextMessage(rejectedOco1.message, SystemTextMessageType.ORDER_FAILURE);
            for (SimpleOrderSendParameters leg : rejectedOco1.orders.orders) {
                OrderType type = OrderType.getTypeFromPrices(leg.stopPrice, leg.limitPrice);
                // The synthetic order takes its id from this class and the leg's client id, and
                // copies side, size, duration and prices from the leg.
                OrderInfo orderInfo = new OrderInfo(
                        leg.alias,
                        "rejected by " + this.getClass() + leg.clientId,
                        leg.isBuy,
                        type,
                        leg.clientId,
                        false,
                        0,
                        leg.size,
                        Double.NaN,
                        leg.duration,
                        OrderStatus.PENDING_SUBMIT,
                        leg.limitPrice,
                        leg.stopPrice,
                        false,
                        NanoClock.currentTimeNanos()
                );
                OrderInfoUpdate info = new OrderInfoUpdate(orderInfo);
                // Each leg is first announced as pending submit and then updated to rejected, so
                // listeners see an order appear and then fail.
                onOrderUpdated(info);
                OrderInfoBuilder builder = info.toBuilder();
                builder.setStatus(OrderStatus.REJECTED);
                onOrderUpdated(builder.build());
            }
            // Returning here keeps the rejection message from being passed on to layers above.
            return;
        }
        super.onUserMessage(data);
    }
}
