// Stand-in for the OnixS CME MDP handler biz.onixs.cme.md.handler.CmeMdHandler: keeps settings and listeners; no log decoding yet.
package biz.onixs.cme.md.handler;

import biz.onixs.cme.md.handler.event.MarketByOrderBookChangedListener;
import biz.onixs.cme.md.handler.event.ReplayListener;
import biz.onixs.cme.md.handler.event.SecurityDefinitionListener;
import biz.onixs.cme.md.handler.event.SecurityStatusChangedListener;
import biz.onixs.cme.md.handler.event.TradeListener;

import java.util.HashSet;
import java.util.Set;

public class CmeMdHandler {
    private static String licenseDirectory;

    private final String channelId;
    private final Set<Integer> securityIdFilters = new HashSet<>();
    private final BestBidAskTrackingOptions bestBidAskTrackingOptions = new BestBidAskTrackingOptions();
    private String channelConfigurationFile;
    private String templateFile;
    private SecurityDefinitionListener securityDefinitionListener;
    private SecurityStatusChangedListener securityStatusListener;
    private TradeListener tradeListener;
    private ReplayListener logReplayListener;
    private MarketByOrderBookChangedListener marketByOrderBookChangedListener;

    public CmeMdHandler(String channelId) {
        this.channelId = channelId;
    }

    public static void setLicenseDirectory(String directory) {
        licenseDirectory = directory;
    }

    public void setChannelConfigurationFile(String file) {
        this.channelConfigurationFile = file;
    }

    public void setTemplateFile(String file) {
        this.templateFile = file;
    }

    public void addSecurityIdFilter(int securityId) {
        securityIdFilters.add(securityId);
    }

    public BestBidAskTrackingOptions getBestBidAskTrackingOptions() {
        return bestBidAskTrackingOptions;
    }

    public void registerSecurityDefinitionListener(SecurityDefinitionListener listener) {
        this.securityDefinitionListener = listener;
    }

    public void registerSecurityStatusListener(SecurityStatusChangedListener listener) {
        this.securityStatusListener = listener;
    }

    public void registerTradeListener(TradeListener listener) {
        this.tradeListener = listener;
    }

    public void registerLogReplayListener(ReplayListener listener) {
        this.logReplayListener = listener;
    }

    public void registerMarketByOrderBookChangedListener(MarketByOrderBookChangedListener listener) {
        this.marketByOrderBookChangedListener = listener;
    }

    public void start(ReplayOptions options) throws LicenseException {
        throw new UnsupportedOperationException("stand-in comes with the Nanotick issue");
    }

    public void stop() throws InterruptedException {
    }
}
