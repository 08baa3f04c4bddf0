/*
 * Replays a recorded market-data log file in two passes that share one CmeMarketDataHandler
 * session. The first pass only gathers security definitions: startSession blocks until the session
 * releases its ready latch, then stops that handler. After the session publishes instruments, a
 * second pass replays the same log again to stream market data. configureAndStart builds a fresh
 * handler for each pass and keeps it in the handler field, which the provider later stops on
 * close.
 */
package velox.bookmap;

import biz.onixs.cme.md.handler.BestBidAskTrackingParameter;
import biz.onixs.cme.md.handler.CmeMdHandler;
import biz.onixs.cme.md.handler.LicenseException;
import biz.onixs.cme.md.handler.ReplayOptions;

import java.io.File;
import java.io.FileNotFoundException;

import velox.api.layer1.common.Log;

final class CmeReplaySession {
    private final String channelId;
    private final String logFilePath;
    private final String channelConfigFile;
    private final String templateFile;
    private NanotickDataProvider provider;
    CmeMdHandler handler;

    public CmeReplaySession(String logFilePath, NanotickDataProvider provider, String channelConfigFile, String templateFile) throws FileNotFoundException {
        // The channel id is the file name up to its first dot, so "310.mdp.log" gives "310". It is
        // also the id passed to each new handler.
        channelId = new File(logFilePath).getName().split("\\.")[0];
        this.logFilePath = logFilePath;
        this.provider = provider;
        this.channelConfigFile = channelConfigFile;
        this.templateFile = templateFile;
    }

    public final CmeMarketDataHandler startSession() throws LicenseException {
        Log.info("Channel Id(s): " + channelId);
        final CmeMarketDataHandler session = new CmeMarketDataHandler();
        Log.info("Starting definition reader handler");
        this.configureAndStart(session);
        Log.info("Waiting for definitions");
        try {
            // Interruption here is rethrown as an unchecked exception, so the caller never
            // continues with incomplete definitions.
            session.readyLatch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        Log.info("Stopping definitions reader handler");
        try {
            // The definitions handler must be stopped before configureAndStart overwrites the
            // handler field with the data handler.
            this.handler.stop();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        Log.info("Selecting instruments");
        session.publishInstruments();
        Log.info("Starting data reader handler");
        // This second pass starts a new replay of the same log with a new handler.
        this.configureAndStart(session);
        Log.info("Handler started");
        return session;
    }

    private void configureAndStart(CmeMarketDataHandler session) throws LicenseException {
        // A new handler is created on each call, and the field keeps only the latest one.
        this.handler = new CmeMdHandler(this.channelId);
        this.handler.setChannelConfigurationFile(this.channelConfigFile);
        this.handler.setTemplateFile(this.templateFile);
        session.attach(this.handler, this.provider);
        this.handler.getBestBidAskTrackingOptions().setBestBidAskTrackingParameters(BestBidAskTrackingParameter.ALL);
        this.handler.registerSecurityDefinitionListener(session);
        this.handler.registerSecurityStatusListener(session);
        this.handler.registerTradeListener(session);
        this.handler.registerLogReplayListener(session);
        this.handler.registerMarketByOrderBookChangedListener(session);
        Log.info("Handler will play log: " + logFilePath + ".");
        this.handler.start(new ReplayOptions(this.logFilePath));
    }
}
