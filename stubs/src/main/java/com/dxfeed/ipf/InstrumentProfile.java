// Stand-in for the dxFeed API class com.dxfeed.ipf.InstrumentProfile: only the members this project calls.
package com.dxfeed.ipf;

public class InstrumentProfile {
    private String type = "";
    private String symbol = "";
    private String description = "";
    private String exchanges = "";
    private double multiplier;
    private String priceIncrements = "";
    private String tradingHours = "";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExchanges() {
        return exchanges;
    }

    public void setExchanges(String exchanges) {
        this.exchanges = exchanges;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public String getPriceIncrements() {
        return priceIncrements;
    }

    public void setPriceIncrements(String priceIncrements) {
        this.priceIncrements = priceIncrements;
    }

    public String getTradingHours() {
        return tradingHours;
    }

    public void setTradingHours(String tradingHours) {
        this.tradingHours = tradingHours;
    }
}
