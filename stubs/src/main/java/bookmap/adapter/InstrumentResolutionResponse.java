// Stand-in for the .NET-bridge proxy bookmap.adapter.InstrumentResolutionResponse: only the members this project calls.
package bookmap.adapter;

public class InstrumentResolutionResponse {
    private final boolean successfull;
    private final String proposedSymbolName;
    private final String proposedExchangeName;
    private final String proposedInstrumentType;
    private final String resolvedSymbolName;
    private final String resolvedExchangeName;
    private final String resolvedInstrumentType;
    private final String instrumentAlias;
    private final String instrumentFullName;
    private final double instumentPips;
    private final double priceMultiplier;

    public InstrumentResolutionResponse(boolean successfull, String proposedSymbolName,
            String proposedExchangeName, String proposedInstrumentType, String resolvedSymbolName,
            String resolvedExchangeName, String resolvedInstrumentType, String instrumentAlias,
            String instrumentFullName, double instumentPips, double priceMultiplier) {
        this.successfull = successfull;
        this.proposedSymbolName = proposedSymbolName;
        this.proposedExchangeName = proposedExchangeName;
        this.proposedInstrumentType = proposedInstrumentType;
        this.resolvedSymbolName = resolvedSymbolName;
        this.resolvedExchangeName = resolvedExchangeName;
        this.resolvedInstrumentType = resolvedInstrumentType;
        this.instrumentAlias = instrumentAlias;
        this.instrumentFullName = instrumentFullName;
        this.instumentPips = instumentPips;
        this.priceMultiplier = priceMultiplier;
    }

    public boolean isSuccessfull() {
        return successfull;
    }

    public String getProposedSymbolName() {
        return proposedSymbolName;
    }

    public String getProposedExchangeName() {
        return proposedExchangeName;
    }

    public String getProposedInstrumentType() {
        return proposedInstrumentType;
    }

    public String getResolvedSymbolName() {
        return resolvedSymbolName;
    }

    public String getResolvedExchangeName() {
        return resolvedExchangeName;
    }

    public String getResolvedInstrumentType() {
        return resolvedInstrumentType;
    }

    public String getInstrumentAlias() {
        return instrumentAlias;
    }

    public String getInstrumentFullName() {
        return instrumentFullName;
    }

    public double getInstumentPips() {
        return instumentPips;
    }

    public double getPriceMultiplier() {
        return priceMultiplier;
    }
}
