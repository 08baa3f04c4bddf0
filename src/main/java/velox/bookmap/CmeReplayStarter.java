/*
 * Drives a two-pass replay of one log. It plays the log once to collect definitions, stops, and
 * lets CmeDataHandler select instruments. It then plays the same log again from a new CmeMdHandler
 * for market data. The latest handler is kept so the provider can stop it.
 */
package velox.bookmap;

import biz.onixs.cme.md.handler.BestBidAskTrackingParameter;
import biz.onixs.cme.md.handler.CmeMdHandler;
import biz.onixs.cme.md.handler.LicenseException;
import biz.onixs.cme.md.handler.ReplayOptions;

import java.io.File;
import java.io.FileNotFoundException;

import velox.api.layer1.common.Log;

class CmeReplayStarter {

    private final String channelId;
    private final String logPath;
    private final String configPath;
    private final String templatePath;
    NanotickReplayProvider provider;
    CmeMdHandler handler;

    public CmeReplayStarter(String logPath, NanotickReplayProvider provider, String configPath,
            String templatePath) throws FileNotFoundException {
        // The channel id is the file name up to its first dot, e.g. "310.log" gives "310".
        this.channelId = new File(logPath).getName().split("\\.")[0];
        this.logPath = logPath;
        this.provider = provider;
        this.configPath = configPath;
        this.templatePath = templatePath;
    }

    public CmeDataHandler startPlayback() throws LicenseException {
        Log.info("Channel Id(s): " + channelId);
        CmeDataHandler dataHandler = new CmeDataHandler();
        Log.info("Starting definition reader handler");
        startReplay(dataHandler);

        Log.info("Waiting for definitions");
        try {
            dataHandler.awaitDefinitions();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        Log.info("Stopping definitions reader handler");
        try {
            // Stops the definition pass before selection, so no further events reach the data
            // handler while the user chooses.
            this.handler.stop();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        // --------------------choosing of instruments------------------------
        Log.info("Selecting instruments");
        dataHandler.selectInstruments();

        Log.info("Starting data reader handler");
        // The second replay: selectInstruments has set ready and the subscribed ids, and
        // attachHandlers now installs those ids as filters.
        startReplay(dataHandler);

        Log.info("Handler started");
        return dataHandler;
    }

    private void startReplay(CmeDataHandler dataHandler) throws LicenseException {
        // Each call replaces handler, so stopHandler stops only the most recent replay.
        this.handler = new CmeMdHandler(this.channelId);
        handler.setChannelConfigurationFile(this.configPath);
        handler.setTemplateFile(this.templatePath);
        // Attached before start, so the filters are in place before any events flow.
        dataHandler.attachHandlers(this.handler, this.provider);
        handler.getBestBidAskTrackingOptions().setBestBidAskTrackingParameters(BestBidAskTrackingParameter.ALL);

        handler.registerSecurityDefinitionListener(dataHandler);
        handler.registerSecurityStatusListener(dataHandler);
        handler.registerTradeListener(dataHandler);
        handler.registerLogReplayListener(dataHandler);
        handler.registerMarketByOrderBookChangedListener(dataHandler);

        Log.info("Handler will play log: " + this.logPath + ".");
        handler.start(new ReplayOptions(this.logPath));
    }

    void stopHandler() throws InterruptedException {
        handler.stop();
    }
}
