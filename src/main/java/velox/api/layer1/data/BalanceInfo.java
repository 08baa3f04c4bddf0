package velox.api.layer1.data;

import java.util.List;

public class BalanceInfo {

    public static class BalanceInCurrency {
        public final double balance;
        public final double realizedPnl;
        public final double unrealizedPnl;
        public final double previousDayBalance;
        public final double netLiquidityValue;
        public final String currency;
        public final Double rateToBase;

        public BalanceInCurrency(double balance, double realizedPnl, double unrealizedPnl,
                double previousDayBalance, double netLiquidityValue, String currency, Double rateToBase) {
            this.balance = balance;
            this.realizedPnl = realizedPnl;
            this.unrealizedPnl = unrealizedPnl;
            this.previousDayBalance = previousDayBalance;
            this.netLiquidityValue = netLiquidityValue;
            this.currency = currency;
            this.rateToBase = rateToBase;
        }

        @Override
        public String toString() {
            return "BalanceInCurrency [balance=" + balance + ", realizedPnl=" + realizedPnl + ", unrealizedPnl="
                    + unrealizedPnl + ", previousDayBalance=" + previousDayBalance + ", netLiquidityValue="
                    + netLiquidityValue + ", currency=" + currency + ", rateToBase=" + rateToBase + "]";
        }
    }

    public final List<BalanceInCurrency> balancesInCurrency;

    public BalanceInfo(List<BalanceInCurrency> balancesInCurrency) {
        this.balancesInCurrency = balancesInCurrency;
    }

    @Override
    public String toString() {
        return "BalanceInfo " + balancesInCurrency;
    }
}
