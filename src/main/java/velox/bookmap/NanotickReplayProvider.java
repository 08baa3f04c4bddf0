/*
 * Accepts a Nanotick CME log through login, checks it, and finds its license, channel
 * configuration and template files. It then starts a CmeReplayStarter whose CmeDataHandler feeds
 * events back through this provider's listener lists. Questions for the user are posted to admin
 * listeners as request objects built on CompletionLatch, and the provider thread blocks on each
 * one until the answer's setter counts it down. currentTime and startLatch are shared with
 * CmeDataHandler, which advances the time and releases the latch on the first market event. After
 * the start, a timer posts a CombinedEvent every 100 ms until close.
 */
package velox.bookmap;

import biz.onixs.cme.md.handler.CmeMdHandler;
import biz.onixs.cme.md.handler.LicenseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import velox.api.layer0.data.FileEndReachedUserMessage;
import velox.api.layer0.data.FileNotSupportedUserMessage;
import velox.api.layer0.data.ReadFileLoginData;
import velox.api.layer0.replay.ExternalReaderBaseProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.LoginData;

public class NanotickReplayProvider extends ExternalReaderBaseProvider {

    private Timer heartbeatTimer;
    
    /**
     * Answer slot for a license directory prompt, where a null directory makes askLicenseDirectory
     * return false. retry holds the flag startProvider was called with: false on the first start,
     * true after one directory has been tried.
     */
    public static class LicenseDirectoryRequest extends CompletionLatch {

        public final boolean retry;
        private File licenseDirectory = null;

        public LicenseDirectoryRequest(boolean retry) {
            this.retry = retry;
        }

        public void setLicenseDirectory(File licenseDirectory) {
            this.licenseDirectory = licenseDirectory;
            super.countDown();
        }

        @Override
        public String toString() {
            return "LicenseDirectoryRequest [retry=" + retry + "]";
        }
    }
    
    /**
     * Asks whether to go on with the plain file next to the gzipped log; login only checks unzip
     * and then continues with plainFile's path.
     */
    public static class UnzipConfirmRequest extends CompletionLatch {
        public final File gzFile;
        public final File plainFile;
        private boolean unzip;
        public void setUnzip(boolean unzip) {
            this.unzip = unzip;
            super.countDown();
        }
        
        public UnzipConfirmRequest(File gzFile, File plainFile) {
            this.gzFile = gzFile;
            this.plainFile = plainFile;
        }

        @Override
        public String toString() {
            return "UnzipConfirmRequest [gzFile=" + gzFile + ", plainFile=" + plainFile + "]";
        }
    }

    /**
     * Asks the user for a file; chosenFile may stay null, and login treats that as a missing file.
     */
    public static class FileLocationRequest extends CompletionLatch {

        public final String description;
        public final String fileName;
        private File chosenFile;

        public void setChosenFile(File chosenFile) {
            this.chosenFile = chosenFile;
            super.countDown();
        }
        
        public FileLocationRequest(String description, String fileName) {
            this.description = description;
            this.fileName = fileName;
        }

        @Override
        public String toString() {
            return "FileLocationRequest [description=" + description + ", fileName=" + fileName + "]";
        }
    }

    /**
     * volatile because the heartbeat timer thread reads it while close runs on another thread.
     */
    private volatile boolean closed = false;
    private CmeDataHandler handler;
    /**
     * Written by CmeDataHandler.setCurrentTime and returned by getCurrentTime.
     */
    public long currentTime = 0;
    /**
     * Set by rejectFile and cleared at the start of startProvider; it decides whether
     * startProvider waits on startLatch.
     */
    private boolean fileRejected = false;
    /**
     * Released by the first timestamp of the data pass, so startProvider does not return before
     * currentTime is known.
     */
    public CountDownLatch startLatch = new CountDownLatch(1);
    CmeReplayStarter channelStarter = null;

    @Override
    public void login(LoginData loginData) {
        ReadFileLoginData data = (ReadFileLoginData) loginData;

        // A .log.gz file is first checked as gzip; if its header matches, login restarts on the
        // same path without ".gz", e.g. "a.log.gz" becomes "a.log".
        if (data.file.getName().endsWith(".log.gz")) {

            try {
                try (Scanner scanner = new Scanner(new GZIPInputStream(new FileInputStream(data.file)))) {
                    String name = readHeader(scanner);

                    // Every accepted log must have "Handler:" somewhere in its first ten lines.
                    if (!name.contains("Handler:")) {
                        throw new IOException("File does not look like gzipped nanotick file");
                    }

                    String absolutePath = data.file.getAbsolutePath();
                    final File unzippedFile = new File(absolutePath.substring(0, absolutePath.length() - ".gz".length()));
                    // The user is asked only when the plain file is absent; refusing rejects the
                    // file, and accepting continues with the plain path.
                    if (!unzippedFile.exists()) {
                        UnzipConfirmRequest request = new UnzipConfirmRequest(data.file, unzippedFile);
                        adminListeners.forEach(l -> l.onUserMessage(request));
                        request.awaitLatch();
                        if (!request.unzip) {
                            rejectFile();
                            return;
                        }
                    }
                    login(new ReadFileLoginData(unzippedFile));
                    return;
                }
            } catch (IOException | NoSuchElementException e) {
                // file is NOT gzipped
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        
        // Reached for plain files and for .log.gz files that failed the gzip read or the header
        // check; a short or non-matching file is rejected here.
        try {
            try (Scanner scanner2 = new Scanner(data.file)) {
                String name = readHeader(scanner2);

                if (!name.contains("Handler:")) {
                    throw new IOException("File does not look like Nanotick file");
                }
            }
         } catch (IOException | NoSuchElementException e) {
            Log.debug("Nanotick provider rejected the file:", e);
            rejectFile();
            return;
         }
        
        

        // Default locations are derived from the log's directory: the license sits five levels up
        // in Bookmap, and the config and templates are in sibling directories.
        File bookmapDir = new File(data.file.getParent() , "../../../../../Bookmap");
        File licenseFile = new File(data.file.getParent() , "../../../../../Bookmap/"+"license.csv");
        File configFile = new File(data.file.getParent() , "../Config/MDP3/config.xml");
        File templateFile = new File(data.file.getParent(),"../Templates/MDP3/templates_FixBinary.xml");

        // Demo builds skip the license file entirely, and checkLicense accepts them without one.
        if (!BuildConfig.demoBuild) {
            // this is not a demo build, prompt for license file
            
            if (!licenseFile.exists()) {
                // ask for its location
                licenseFile = askFile("Bookmap-Nanotick license file", "license.csv");
            }
        }
        
        if (!configFile.exists()) {
            // ask for its location
            configFile = askFile("Channel configuration file", "config.xml");
        }

        // The template is asked for only once a configuration file exists, so a missing config
        // leads to a single prompt.
        if (configFile != null && configFile.exists() && !templateFile.exists()) {
            // ask for its location
            templateFile = askFile("Template file", "templates_FixBinary.xml");
        }

        // A missing or unanswered config or template prompt makes the start fail below, whether or
        // not the license passes.
        boolean minorError = configFile == null || !configFile.exists() || templateFile == null || !templateFile.exists(); // user failed to provide channel configuration and/or template files
        int minorErrorLevel = minorError ? 1 : 0;
        // check emitted signature
        if (checkLicense(licenseFile, data.file)) {
            // signature is valid
            if (minorErrorLevel == 0) {
                // valid signature and no error = start reading

                // set the license dir to when license was found
                CmeMdHandler.setLicenseDirectory(bookmapDir.getAbsolutePath());

                // setLicenseDirectory is static and is called before startProvider, which builds
                // the CmeMdHandler instances.
                startProvider(data, configFile.getAbsolutePath(), templateFile.getAbsolutePath(), false);
            } else {

                rejectFile();
            }
        } else {
            // signature is invalid
            if (minorErrorLevel == 0) {
                // invalid signature and no error = signature mismatch dialog
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                        "Your Bookmap supports only Nanotick demo package, but the signature doesn't match.\n"
                        + "In order to unlock Bookmap for non-demo Nanotick data, please visit vendor.example and subscribe to Bookmap Advanced",
                        "Signature mismatch",
                        JOptionPane.ERROR_MESSAGE));
            }
            
            // An invalid signature always ends in rejection; the dialog appears only when the
            // config and template were found.
            rejectFile();
        }
    }

    private boolean checkLicense(File licenseFile, File logFile) {
        // Demo builds pass unconditionally; otherwise the license file must exist and
        // NanobarsDataProvider.verifySignatures must accept it for this log.
        boolean ok = BuildConfig.demoBuild || (licenseFile != null && licenseFile.exists() && NanobarsDataProvider.verifySignatures(licenseFile, logFile));

        if (!ok) {
            Log.info("Nanotick license check failed");
        }
        return ok;
    }

    /**
     * Reads exactly ten lines; a shorter file throws NoSuchElementException, which login treats as
     * an unsupported file.
     */
    private String readHeader(Scanner scanner1) {
        StringBuilder header = new StringBuilder();

        for (int i = 0; i < 10; i++) {
            String line = scanner1.nextLine();
            header.append(line).append("\n");
        }
        String name = header.toString();
        return name;
    }

    /**
     * Blocks the calling thread until a listener answers, and returns whatever file was set,
     * possibly null.
     */
    private File askFile(String description, String fileName) {
        FileLocationRequest request = new FileLocationRequest(description, fileName);
        adminListeners.forEach(l -> l.onUserMessage(request));

        try {
            request.awaitLatch();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        
        return request.chosenFile;
    }

    /**
     * Called by CmeDataHandler.selectInstruments; blocks until the SymbolSelector posted to the
     * admin listeners reports a selection.
     */
    public Collection<String> chooseInstruments(Map<String, SourcedInstrumentInfo> list) {
        SymbolSelector selector = new SymbolSelector(list, true);
        adminListeners.forEach(l -> l.onUserMessage(selector));
        
        try {
            selector.awaitSelection();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        
        return selector.getSelectedAliases();
    }

    public void rejectFile() {
        fileRejected = true;
        adminListeners.forEach(l -> l.onUserMessage(new FileNotSupportedUserMessage()));
    }

    /**
     * On LicenseException the user is asked for a license directory and, if one is given, the
     * start is retried with retry true. An IOException or a declined prompt rejects the file.
     */
    public void startProvider(ReadFileLoginData data, String configFileAbsolutePath, String templateFileAbsolutePath, boolean retry) {
        fileRejected = false;
        try {
            channelStarter = new CmeReplayStarter(
                    data.file.getAbsolutePath(),
                    this,
                    configFileAbsolutePath,
                    templateFileAbsolutePath
            );

            // startPlayback returns after both the definition pass and instrument selection, with
            // the data pass already running.
            handler = channelStarter.startPlayback();
            startHeartbeat();
        } catch (IOException e) {
            // file can not be read
            rejectFile();
        } catch (LicenseException ex) {
            // license was not accepted, ask for the license directory
            boolean keepTrying = askLicenseDirectory(retry);
            if (!keepTrying) {
                rejectFile();
                return;
            }

            // recursively (hopefully one-time recursion only) try to start the provider
            startProvider(data, configFileAbsolutePath, templateFileAbsolutePath, true);
        }

        // Waits only if the start succeeded, because startLatch is counted down only by events of
        // the data pass.
        if (!fileRejected) {
            // wait for start latch so Bookmap provider loop doesn't ask for commands before currentTime is known
            try {
                startLatch.await();
            } catch (InterruptedException e) {
                Log.warn("attempt to start playback was interrupted", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean askLicenseDirectory(boolean retry) {
        LicenseDirectoryRequest request = new LicenseDirectoryRequest(retry);
        // Only the first admin listener receives this prompt.
        adminListeners.get(0).onUserMessage(request);
        try {
            request.awaitLatch();
        } catch (InterruptedException e) {
            throw new IllegalStateException("Not supposed to happen", e);
        }
        if (request.licenseDirectory == null) {
            return false;
        }
        CmeMdHandler.setLicenseDirectory(request.licenseDirectory.getAbsolutePath());
        return true;
    }

    /**
     * Starts a timer that fires every 100 ms after a 100 ms delay. Each tick holds the
     * CmeDataHandler monitor, so its CombinedEvent cannot interleave with a data callback, and the
     * assert allows one start per provider.
     */
    private void startHeartbeat() {
        Log.info("Nanotick provider heartbeat start");
        assert heartbeatTimer == null;

        heartbeatTimer = new Timer();
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                synchronized (handler) {
                    // periodically notify listeners while the provider is open
                    adminListeners.forEach(listener -> {
                        if (!closed && listener != null) {
                            listener.onUserMessage(new CombinedEvent());
                        }
                    });
                }
            }
        }, 100, 100);
    }

    private void stopHeartbeat() {
        Log.info("Nanotick provider heartbeat stop");

        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    public void notifyFileEnd() {
        adminListeners.forEach(l -> l.onUserMessage(new FileEndReachedUserMessage()));
    }

    @Override
    public long getCurrentTime() {
        return this.currentTime;
    }

    @Override
    public String getSource() {
        return "Nanotick";
    }

    @Override
    public void close() {
        // closed is set before the timer is cancelled, so a tick that is already running stops
        // sending events.
        closed = true;
        stopHeartbeat();

        if (channelStarter != null) {
            try {
                channelStarter.stopHandler();
            } catch (InterruptedException e) {
                Log.warn("", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    public static String instrumentAlias(SourcedInstrumentInfo instrumentInfo) {
        return formatAlias(instrumentInfo.exchange, instrumentInfo.symbol);
    }

    /**
     * The alias is the symbol, a dot, then the exchange, e.g. ("X", "ABC") gives "ABC.X".
     */
    public static String formatAlias(String exchange, String symbol) {
        return symbol + "." + exchange;
    }
}
