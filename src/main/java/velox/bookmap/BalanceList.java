package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

import velox.api.layer1.data.BalanceInfo;

/** The balances of an account, one per currency. */
public class BalanceList {
    public final List<BalanceInfo.BalanceInCurrency> balances = new ArrayList<>();
}
