// Stand-in for the dxFeed API class com.dxfeed.glossary.PriceIncrements: only the members this project calls.
package com.dxfeed.glossary;

public final class PriceIncrements {
    private final String text;

    private PriceIncrements(String text) {
        this.text = text;
    }

    public static PriceIncrements valueOf(String text) {
        return new PriceIncrements(text == null ? "" : text);
    }

    // "increment [upTo]; increment [upTo]; ...; increment": the first entry whose bound is above |price| applies.
    public double getPriceIncrement(double price) {
        double increment = Double.NaN;
        for (String entry : text.split(";")) {
            String[] parts = entry.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            increment = Double.parseDouble(parts[0]);
            if (parts.length < 2 || Math.abs(price) < Double.parseDouble(parts[1])) {
                return increment;
            }
        }
        return increment;
    }
}
