/*
 * Provider that accepts a replay log at login and checks its header. A gzipped log is redirected
 * to its unzipped sibling, with user confirmation when that sibling does not exist yet. It
 * resolves config, template and license files relative to the log, asking the user for any that
 * are missing, then starts a CmeReplaySession. Each request to the UI is a LatchHolder message
 * posted to the admin listeners. The provider blocks on that message's latch until a setter stores
 * the answer and counts it down. A timer posts heartbeats every 100 ms until close cancels it and
 * stops the current handler.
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

import velox.api.layer0.data.FileEndReachedUserMessage;
import velox.api.layer0.data.FileNotSupportedUserMessage;
import velox.api.layer0.data.ReadFileLoginData;
import velox.api.layer0.replay.ExternalReaderBaseProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.LoginData;

public class NanotickDataProvider extends ExternalReaderBaseProvider {
    private Timer heartbeatTimer;
    volatile boolean closed = false;
    CmeMarketDataHandler session;
    public long currentTime = 0;
    private boolean fileRejected = false;
    public CountDownLatch playbackLatch = new CountDownLatch(1);
    private CmeReplaySession replayer = null;

    @Override
    public void login(LoginData loginData) {
        ReadFileLoginData fileLoginData = (ReadFileLoginData) loginData;
        if (fileLoginData.file.getName().endsWith(".log.gz")) {
            try (Scanner scanner = new Scanner(new GZIPInputStream(new FileInputStream(fileLoginData.file)))) {
                // An IOException or NoSuchElementException here is caught below, and the file then
                // gets the plain-file check. A gzip that fails to decompress or has fewer than ten
                // lines ends up there too.
                if (!readHeaderLines(scanner).contains("Handler:")) {
                    throw new IOException("File does not look like gzipped nanotick file");
                }

                String gzPath = fileLoginData.file.getAbsolutePath();
                // Same path without the trailing ".gz"
                File unzipped = new File(gzPath.substring(0, gzPath.length() - 3));
                // An existing unzipped file is reused without asking the user.
                if (!unzipped.exists()) {
                    ConversionConfirmation confirm = new ConversionConfirmation(fileLoginData.file, unzipped);
                    this.adminListeners.forEach((l) -> {
                        l.onUserMessage(confirm);
                    });
                    // Blocks until a listener calls setConfirmed.
                    confirm.latch.await();
                    if (!confirm.confirmed) {
                        this.rejectFile();
                        return;
                    }
                }

                // The unzipped name does not end in ".log.gz", so this recursive call goes
                // straight to the plain-file check.
                this.login(new ReadFileLoginData(unzipped));
                return;
            } catch (IOException | NoSuchElementException e) {
                // Not a gzipped Nanotick log; fall through to the plain file check
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        try (Scanner scanner = new Scanner(fileLoginData.file)) {
            if (!readHeaderLines(scanner).contains("Handler:")) {
                throw new IOException("File does not look like Nanotick file");
            }
        } catch (IOException | NoSuchElementException e) {
            Log.debug("Nanotick provider rejected the file:", e);
            this.rejectFile();
            return;
        }

        // All helper files are resolved from the log's parent folder, using backslash separators.
        // The license sits five levels up under a sibling folder, while config and templates are
        // one level up.
        File bookmapFolder = new File(fileLoginData.file.getParent(), "..\\..\\..\\..\\..\\Bookmap");
        File licenseFile = new File(fileLoginData.file.getParent(), "..\\..\\..\\..\\..\\Bookmap\\license.csv");
        File channelConfigFile = new File(fileLoginData.file.getParent(), "..\\Config\\MDP3\\config.xml");
        File templateFile = new File(fileLoginData.file.getParent(), "..\\Templates\\MDP3\\templates_FixBinary.xml");
        // On the integrated platform the license file is never requested.
        if (!AppCredentials.isIntegratedPlatform && !licenseFile.exists()) {
            licenseFile = this.requestUserFile("Bookmap-Nanotick license file", "license.csv");
        }

        if (!channelConfigFile.exists()) {
            channelConfigFile = this.requestUserFile("Channel configuration file", "config.xml");
        }

        // The template is only requested once a config file exists.
        if (channelConfigFile != null && channelConfigFile.exists() && !templateFile.exists()) {
            templateFile = this.requestUserFile("Template file", "templates_FixBinary.xml");
        }

        // A null returned by requestUserFile counts as missing.
        boolean hasAllRequiredFiles = channelConfigFile != null && channelConfigFile.exists() && templateFile != null && templateFile.exists();
        // Because && binds tighter than ||, the integrated platform alone is enough. Otherwise the
        // license must exist and the signature check against the log must pass.
        boolean isSupported = AppCredentials.isIntegratedPlatform || licenseFile != null && licenseFile.exists() && NanobarsProvider.checkSignatures(licenseFile, fileLoginData.file);
        if (!isSupported) {
            Log.info("Nanotick license check failed");
        }

        if (isSupported && hasAllRequiredFiles) {
            CmeMdHandler.setLicenseDirectory(bookmapFolder.getAbsolutePath());
            this.startReplay(fileLoginData, channelConfigFile.getAbsolutePath(), templateFile.getAbsolutePath(), false);
        } else {
            // The dialog appears only when every required file was found, so only the license or
            // signature check failed. The message type 0 is JOptionPane.ERROR_MESSAGE.
            if (hasAllRequiredFiles) {
                JOptionPane.showMessageDialog(null, "Your Bookmap supports only Nanotick demo package, but the signature doesn't match.\nIn order to unlock Bookmap for non-demo Nanotick data, please visit charting-platform.example and subscribe to Bookmap Advanced", "Signature mismatch", 0);
            }

            this.rejectFile();
        }

    }

    /**
     * Reads exactly ten lines. A shorter input throws NoSuchElementException, which both callers
     * in login catch.
     */
    private static String readHeaderLines(Scanner sc) {
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < 10; ++i) {
            sb.append(sc.nextLine()).append("\n");
        }

        return sb.toString();
    }

    /**
     * Returns whatever File the listener passed to setFile, possibly null.
     */
    private File requestUserFile(String displayName, String exampleName) {
        NanotickDataProvider.FileSelection selection = new NanotickDataProvider.FileSelection(displayName, exampleName);
        this.adminListeners.forEach((l) -> {
            l.onUserMessage(selection);
        });

        try {
            selection.latch.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }

        return selection.file;
    }

    /**
     * Posts every known symbol and blocks until the listener answers. It then returns the aliases
     * the response holds.
     */
    public final Collection<String> requestSymbolSelection(Map<String, InstrumentKey> allSymbols) {
        SymbolsResponse response = new SymbolsResponse(allSymbols, true);
        this.adminListeners.forEach((l) -> {
            l.onUserMessage(response);
        });

        try {
            response.latch.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }

        return response.aliases;
    }

    /**
     * The flag is read by startReplay to decide whether to wait for playback.
     */
    private void rejectFile() {
        this.fileRejected = true;
        this.adminListeners.forEach((l) -> {
            l.onUserMessage(new FileNotSupportedUserMessage());
        });
    }

    private void startReplay(ReadFileLoginData loginData, String channelConfigFile, String templateFile, boolean forbidLicenseDirectoryRequest) {
        // The flag is reset on each attempt, including the retry after a license failure.
        this.fileRejected = false;

        try {
            this.replayer = new CmeReplaySession(loginData.file.getAbsolutePath(), this, channelConfigFile, templateFile);
            this.session = this.replayer.startSession();
            Log.info("Nanotick provider heartbeat start");

            // The timer is expected to be created once per provider.
            assert this.heartbeatTimer == null;

            this.heartbeatTimer = new Timer();
            this.heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public final void run() {
                    // Holding the session's monitor serializes heartbeat posting with any other
                    // code synchronized on the same session.
                    synchronized(NanotickDataProvider.this.session) {
                        NanotickDataProvider.this.adminListeners.forEach((l) -> {
                            // Once close sets closed, a tick already in flight posts nothing
                            // further.
                            if (!NanotickDataProvider.this.closed && l != null) {
                                l.onUserMessage(new HeartbeatMessage());
                            }

                        });
                    }
                }
            }, 100L, 100L);
        } catch (IOException e) {
            // This handles the FileNotFoundException declared by the CmeReplaySession constructor.
            this.rejectFile();
        } catch (LicenseException e) {
            // On a license failure the user is asked for a license directory, and the replay is
            // retried once. That retry passes true, and the next request carries it as
            // forbidRequest.
            if (!this.requestLicenseDirectory(forbidLicenseDirectoryRequest)) {
                this.rejectFile();
                return;
            }

            this.startReplay(loginData, channelConfigFile, templateFile, true);
        }

        if (!this.fileRejected) {
            try {
                // Blocks login until playbackLatch is released by code outside this method.
                this.playbackLatch.await();
            } catch (InterruptedException e) {
                Log.warn("attempt to start playback was interrupted", e);
                Thread.currentThread().interrupt();
            }

        }
    }

    private boolean requestLicenseDirectory(boolean forbidRequest) {
        LicenseDirectoryRequest request = new LicenseDirectoryRequest(forbidRequest);
        // Unlike the other requests, this one is posted only to the first admin listener.
        this.adminListeners.get(0).onUserMessage(request);

        try {
            request.latch.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException("Not supposed to happen", e);
        }

        // A null directory means none was chosen, so the caller rejects the file.
        if (request.directory == null) {
            return false;
        } else {
            // The chosen directory replaces the license directory set during login before the
            // retry starts.
            CmeMdHandler.setLicenseDirectory(request.directory.getAbsolutePath());
            return true;
        }
    }

    public final void notifyFileEnd() {
        this.adminListeners.forEach((l) -> {
            l.onUserMessage(new FileEndReachedUserMessage());
        });
    }

    @Override
    public long getCurrentTime() {
        // The field is public, and its value is only as current as the last write from outside
        // this getter.
        return this.currentTime;
    }

    @Override
    public String getSource() {
        return "Nanotick";
    }

    @Override
    public void close() {
        // closed is set first so heartbeats stop before the timer is cancelled.
        this.closed = true;
        Log.info("Nanotick provider heartbeat stop");
        if (this.heartbeatTimer != null) {
            this.heartbeatTimer.cancel();
            this.heartbeatTimer = null;
        }

        if (this.replayer != null) {
            try {
                // Stops the handler of whichever replay pass was started last.
                this.replayer.handler.stop();
            } catch (InterruptedException e) {
                Log.warn("", e);
                Thread.currentThread().interrupt();
            }
        }

    }

    public static String symbolKey(InstrumentKey key) {
        return joinSymbolKey(key.exchange, key.symbol);
    }

    /**
     * Example: exchange "XCME" and symbol "ESZ4" join to "ESZ4.XCME".
     */
    public static String joinSymbolKey(String exchange, String symbol) {
        return symbol + "." + exchange;
    }

    public static final class FileSelection extends LatchHolder {
        public final String title;
        public final String defaultFileName;
        /**
         * Stays null until setFile is called.
         */
        File file;

        /**
         * The file is stored before countDown. The latch guarantees the waiting thread in
         * requestUserFile sees it after await returns.
         */
        public final void setFile(File file) {
            this.file = file;
            this.latch.countDown();
        }

        public FileSelection(String title, String defaultFileName) {
            this.title = title;
            this.defaultFileName = defaultFileName;
        }
    }

    public static final class ConversionConfirmation extends LatchHolder {
        public final File nanotickFile;
        public final File targetFile;
        boolean confirmed;

        /**
         * Stores the answer before releasing the latch that login waits on. False makes login
         * reject the file.
         */
        public final void setConfirmed(boolean confirmed) {
            this.confirmed = confirmed;
            this.latch.countDown();
        }

        public ConversionConfirmation(File nanotickFile, File targetFile) {
            this.nanotickFile = nanotickFile;
            this.targetFile = targetFile;
        }
    }

    public static final class LicenseDirectoryRequest extends LatchHolder {
        public final boolean forbidRequest;
        File directory = null;

        public LicenseDirectoryRequest(boolean forbidRequest) {
            this.forbidRequest = forbidRequest;
        }

        /**
         * A null directory makes requestLicenseDirectory return false.
         */
        public final void setDirectory(File directory) {
            this.directory = directory;
            this.latch.countDown();
        }
    }
}
