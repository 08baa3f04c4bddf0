package velox.bookmap;

import velox.api.layer1.data.InstrumentInfo;

public class ExchangeSymbols {

    /** Instrument info that also carries the symbol the exchange (data vendor) uses for it. */
    public static class ExchangeSymbolInfo extends InstrumentInfo {
        public final String exchangeSymbol;

        public ExchangeSymbolInfo(String symbol, String exchange, String type, double pips, double multiplier,
                String fullName, boolean isFullDepth, String exchangeSymbol) {
            super(symbol, exchange, type, pips, multiplier, fullName, isFullDepth);
            this.exchangeSymbol = exchangeSymbol;
        }
    }
}
