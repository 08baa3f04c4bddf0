// Stand-in for the dxFeed QD class com.devexperts.qd.QDFactory: only the members this project calls.
package com.devexperts.qd;

public class QDFactory {
    private static final QDFactory DEFAULT = new QDFactory();

    public static QDFactory getDefaultFactory() {
        return DEFAULT;
    }

    public QDTicker createTicker(DataScheme scheme) {
        return new QDTicker() {
        };
    }

    public QDStream createStream(DataScheme scheme) {
        return new QDStream() {
        };
    }

    public QDHistory createHistory(DataScheme scheme) {
        return new QDHistory() {
        };
    }
}
