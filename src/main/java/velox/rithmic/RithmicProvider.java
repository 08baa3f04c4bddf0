/*
 * Wraps a native trading session: the library is loaded and ids are registered once per class
 * load, then the constructor either reports a login failure to the listener or hands the
 * credentials, split product sections and exchange to native construct. Afterwards the native
 * methods subscribe to market data, send, cancel, modify and move orders, and shutDown ends the
 * session.
 */
package velox.rithmic;

import velox.bookmap.NativeLibLoader;
import velox.bookmap.RithmicParams;

public class RithmicProvider {
    static {
        // The library must be loaded before initId, since calling a native method whose library is
        // not loaded throws UnsatisfiedLinkError.
        NativeLibLoader.load();
        initId();
    }

    private boolean aggregated;

    protected long nativeDataPtr;
    private static native void initId ();
    public RithmicProvider(final IRithmicListener rithmicListener, final String login, final String password, final String productName, final String exchangeName) {

        String productsSectionOne = RithmicParams.getSectionOne(productName);
        String productsSectionTwo = RithmicParams.getSectionTwo(productName);

        // An empty login or password skips construct entirely, so aggregated stays false and no
        // native session is built; a null login throws NullPointerException here.
        if(login.isEmpty() || password.isEmpty()) {
            rithmicListener.onLoginFailed();
        }else {

            // For example, a productName ending in "Aggregated" sets aggregated true and passes
            // level2 false to construct; any other name requests level 2.
            aggregated = productName.endsWith("Aggregated");

            construct(rithmicListener, login, password, productsSectionOne,
                    productsSectionTwo, exchangeName, !aggregated);
        }
    }

    public boolean getAggregated() {
        return aggregated;
    }

    private native void construct(final IRithmicListener rithmicListener, final String login, final String password,
                                  final String productsSectionOne, final String productsSectionTwo,
                                  final String selectedExchange, final boolean level2);

    public native void shutDown();

    //region Market data subscriptions
    public native void unsubscribe(String sSymbol, String sExchange);
    public native void subscribe(String sSymbol, String sExchange);
    //endregion

    //region Order entry
    public native void sendOrder(final String finalAccountName, final String sSymbol, String sExchange, boolean isOrderBuy, double price,
                                 double stopPrice, boolean isOrderMarket, int orderQuantity, String currentReportFcmId, int duration,
                                 int orderType);

    /**
     * Takes one parallel array per order field; unlike sendOrder, the market flags arrive as ints
     * rather than booleans.
     */
    public native void sendChain(String accountName, String[] symbols, String[] exchanges, String[] reportFcmIds,
                                 boolean[] areOrdersBuy, double[] prices, double[] stopPrices, int[] chainSizes,
                                 int[] orderTypes, String[] accountIds, int[] durations, int[] areOrdersMarket);

    public native void cancelOrder(final String finalAccountName, final String sSymbol, String sExchange, long tradeId, boolean isBatchAcc);

    public native void modifyOrderToMarketPrice(final String finalAccountName, final String sSymbol, String sExchange, int chainSize);

    public native void modifyOrderSize(final String finalAccountName, final String sSymbol, String sExchange, int chainSize);

    public native void moveOrder(final String finalAccountName, final String sSymbol, String sExchange, double price,
                                 double stopPrice);

    //endregion
}
