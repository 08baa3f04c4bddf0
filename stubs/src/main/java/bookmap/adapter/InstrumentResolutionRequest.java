// Stand-in for the .NET-bridge proxy bookmap.adapter.InstrumentResolutionRequest: only the members this project and the stand-ins (stubs.netbridge) call.
package bookmap.adapter;

public class InstrumentResolutionRequest {
    private final String symbol;
    private final String exchange;
    private final String type;

    public InstrumentResolutionRequest(String symbol, String exchange, String type) {
        this.symbol = symbol;
        this.exchange = exchange;
        this.type = type;
    }

    public InstrumentResolutionRequest(String symbol) {
        this(symbol, null, null);
    }

    public String getSymbol() {
        return symbol;
    }

    public String getExchange() {
        return exchange;
    }

    public String getType() {
        return type;
    }
}
