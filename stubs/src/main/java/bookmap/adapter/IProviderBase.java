// Stand-in for the .NET-bridge proxy bookmap.adapter.IProviderBase: only the calls this project makes.
package bookmap.adapter;

public interface IProviderBase {
    void TryToResolveInstrumentByName(InstrumentResolutionRequest request);

    void unsubscribe(String alias);

    String send_order(String alias, String clientId, boolean isBuy, double limitPrice, double stopPrice,
            int trailingStep, int takeProfitOffset, int stopLossOffset, String takeProfitClientId,
            String stopLossClientId, int stopLossTrailingStep, int size, String duration);

    void sendChain(String chainType, String[] aliases, String[] clientIds, boolean[] isBuy, double[] limitPrices,
            double[] stopPrices, int[] trailingSteps, int[] takeProfitOffsets, int[] stopLossOffsets,
            String[] takeProfitClientIds, String[] stopLossClientIds, int[] stopLossTrailingSteps, int[] sizes,
            String[] durations);

    void cancel_order(String alias, String orderId);

    void ModifyOrderPrice(String alias, String orderId, double stopPrice, double limitPrice);

    void ModifyOrderToMarket(String alias, String orderId, int offset);

    void ModifyOrderSize(String alias, String orderId, int size);

    void fini();
}
