// Stand-in for the OnixS class biz.onixs.util.ScaledDecimal: only the members this project calls.
package biz.onixs.util;

import java.math.BigDecimal;

public class ScaledDecimal {
    private final BigDecimal value;

    public ScaledDecimal(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal toBigDecimal() {
        return value;
    }
}
