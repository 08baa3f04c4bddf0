package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * Market By order listener.
 *
 */
@Layer1ApiPublic
public interface Layer1ApiMboDataListener {

    /**
     * @param orderId unique id of order
     * @param isBid   the side of the order, true for bids and false for offers
     * @param price   order price
     * @param size    order size
     */
    void onMboSend(String alias, String orderId, boolean isBid, int price, int size);

    /**
     * @param orderId unique id of order to replace
     * @param price   new order price
     * @param size    order size
     */
    void onMboReplace(String alias, String orderId, int price, int size);

    /**
     * @param orderId unique id of order to cancel
     */
    void onMboCancel(String alias, String orderId);

}
