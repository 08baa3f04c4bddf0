// Stand-in for the dxFeed API class com.dxfeed.event.candle.Candle: only the members this project calls.
package com.dxfeed.event.candle;

public class Candle {
    private int eventFlags;
    private long time;
    private double vwap;
    private double bidVolume;
    private double askVolume;

    public int getEventFlags() {
        return eventFlags;
    }

    public void setEventFlags(int eventFlags) {
        this.eventFlags = eventFlags;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getVWAP() {
        return vwap;
    }

    public void setVWAP(double vwap) {
        this.vwap = vwap;
    }

    public double getBidVolume() {
        return bidVolume;
    }

    public void setBidVolume(double bidVolume) {
        this.bidVolume = bidVolume;
    }

    public double getAskVolume() {
        return askVolume;
    }

    public void setAskVolume(double askVolume) {
        this.askVolume = askVolume;
    }

    @Override
    public String toString() {
        return "Candle{eventFlags=" + eventFlags + ", time=" + time + ", vwap=" + vwap + ", bidVolume=" + bidVolume
                + ", askVolume=" + askVolume + "}";
    }
}
