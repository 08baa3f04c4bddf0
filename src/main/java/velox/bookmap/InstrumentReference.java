/*
 * Wraps an instrument that is either a built-in CurrencyPair or a GDAX instrument described at
 * runtime. It answers price, size and symbol queries from whichever source is set. Each getter
 * checks currencyPair first and falls back to gdaxRawInstrument. The constructors guarantee that
 * the chosen source is non-null and the other stays null.
 */
package velox.bookmap;

import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder;

public final class InstrumentReference {
    public CurrencyPair currencyPair;
    public GdaxRawInstrumentsHolder.GdaxRawInstrument gdaxRawInstrument;

    public final double getDefaultPricePips() {
        if (this.currencyPair != null) {
            return currencyPair.defaultPricePips;
        } else {
            // For raw GDAX instruments the default is pipsDefaultAndList.valueDefault converted to
            // double.
            return this.gdaxRawInstrument.pipsDefaultAndList.valueDefault.doubleValue();
        }
    }

    public final double getDefaultSizeMultiplier() {
        if (this.currencyPair != null) {
            return currencyPair.defaultSizeMultiplier;
        } else {
            return this.gdaxRawInstrument.sizeMultiplierDefaultAndList.valueDefault.doubleValue();
        }
    }

    public final String getSymbol() {
        if (this.currencyPair != null) {
            return this.currencyPair.toString();
        } else {
            return this.gdaxRawInstrument.symbol;
        }
    }

    public final double[] getPricePipsOptions() {
        if (this.currencyPair != null) {
            return currencyPair.pricePipsOptions;
        } else {
            // Raw GDAX instruments get the fixed list {0.1, 0.5, 1, 5} as a new array on each
            // call, not values taken from the instrument.
            return new double[]{0.1, 0.5, 1, 5};
        }
    }

    public final double[] getSizeMultiplierOptions() {
        if (this.currencyPair != null) {
            return currencyPair.sizeMultiplierOptions;
        } else {
            // The same fixed list is used for size multipliers of raw GDAX instruments.
            return new double[]{0.1, 0.5, 1, 5};
        }
    }

    /**
     * Null input throws NullPointerException after the assignment, so no reference exists with
     * neither source set.
     */
    public InstrumentReference(CurrencyPair currencyPair) {
        this.currencyPair = currencyPair;
        if (this.currencyPair == null) {
            throw new NullPointerException();
        }
    }

    public InstrumentReference(GdaxRawInstrumentsHolder.GdaxRawInstrument gdaxRawInstrument) {
        this.gdaxRawInstrument = gdaxRawInstrument;
        if (this.gdaxRawInstrument == null) {
            throw new NullPointerException();
        }
    }
    
    /**
     * Pair-backed references are equal only for the same constant, and raw-backed references
     * compare by id. A pair-backed reference never equals a raw-backed one.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof InstrumentReference) {
            InstrumentReference another = (InstrumentReference) obj;
            if (another.currencyPair != null && this.currencyPair != null) {
                if (another.currencyPair == this.currencyPair) {
                    return true;
                } else {
                    return false;
                }
            } else if (another.gdaxRawInstrument != null && this.gdaxRawInstrument != null) {
                return another.gdaxRawInstrument.id.equals(this.gdaxRawInstrument.id);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    @Override
    public final int hashCode() {
        if (this.currencyPair != null) {
            return this.currencyPair.hashCode();
        } else {
            return this.gdaxRawInstrument.hashCode();
        }
    }
}
