/*
 * Caches dxFeed instrument profiles by symbol, backed by a gzip download saved to a local file.
 * Loading the class creates the cache directory and starts a timer that downloads every two hours.
 * requestProfile downloads when needed, answers from the in-memory map once it is filled, and
 * otherwise parses the file asynchronously, filling the map and calling the listener when parsing
 * completes. Every read and write of the map holds the lock on profileFile.
 */
package velox.bookmap;

import com.dxfeed.ipf.InstrumentProfile;
import com.dxfeed.ipf.live.InstrumentProfileCollector;
import com.dxfeed.ipf.live.InstrumentProfileConnection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import velox.api.layer1.common.Log;
import velox.api.layer1.providers.data.DxFeedUtils;

public class ProfileLoader {

    private final static File           cacheDir      = AppConfig.ipfDirectory.toFile();
    private static final File           profileFile   = new File(cacheDir, "dxFeed.ipf");
    /**
     * Download target; the live profile file is only overwritten after this file has been
     * completely written.
     */
    private static final File           partFile      = new File(cacheDir, "dxFeed.ipf.part");
    /**
     * Keyed by symbol; an empty map means profiles still have to be parsed from the file.
     */
    private static final Map<String, InstrumentProfile> profiles      = new TreeMap<>();
    public static final  String                         url          = AppConfig.ipfUrl;
    /**
     * Set by the timer task after a failed download so that only one retry task is scheduled at a
     * time.
     */
    public static        boolean downloadFailed = false;

    static {
        if(!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        Timer timer = new Timer("Ipf download timer");
        // The first run is immediate, then one every two hours on the timer's own thread.
        timer.schedule(new ProfileLoaderTask(timer), 0, TimeUnit.HOURS.toMillis(2));
    }

    public static void requestProfile(String symbol, DxFeedUtils.ProfileListener listener) throws IOException {
        // always update profiles if empty cache or custom source
        if (!profileFile.exists() || url != null) {
            if(AppConfig.instrumentProfiles == null){
                downloadProfile();
            }
        }
        synchronized (profileFile) {
            if (!profiles.isEmpty()) {
                if(symbol != null) {
                    InstrumentProfile profile = profiles.get(symbol);
                    if(listener != null) {
                        if (profile == null) listener.onDone();
                        else listener.onProfile(profile);
                    }
                }
                // Cache hit: the listener is called synchronously, with onDone when the symbol is
                // unknown.
                return;
            }
            InstrumentProfileCollector collector = new InstrumentProfileCollector();
            InstrumentProfileConnection connection = InstrumentProfileConnection.createConnection(profileFile.getAbsolutePath(), collector);
            // Parsing finishes on another thread; on COMPLETED the whole collection is copied into
            // the map, the matching profile is passed to the listener outside the lock, and the
            // connection is closed.
            connection.addStateChangeListener(new PropertyChangeListener() {
                @Override public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getNewValue().equals(InstrumentProfileConnection.State.COMPLETED)) {
                        InstrumentProfile foundProfile = null;
                        synchronized (profileFile) {
                            for (InstrumentProfile profile : collector.view()) {
                                profiles.put(profile.getSymbol(), profile);
                                if(profile.getSymbol().equals(symbol)){
                                    foundProfile = profile;
                                }
                            }
                        }
                        if(listener != null) {
                            if(foundProfile == null) listener.onDone();
                            else listener.onProfile(foundProfile);
                        }
                        connection.close();
                    }
                }
            });
            connection.start();
        }
    }
    private static void downloadProfile() throws IOException {
        Log.info("download IPF");
        synchronized (profileFile) {
            // write bytes to temporary file
            try (FileOutputStream fos = new FileOutputStream(partFile)) {
                try (InputStream stream = new GZIPInputStream(new URL((url==null)? "https://ipf.example/api/v1/dxfeed/ipf.gz" : url).openStream())) {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = stream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    // Clearing only after the whole stream was read makes the next request reparse
                    // the new file; a failed read leaves both the map and the live file unchanged.
                    profiles.clear();
                }
            }
            // replace previous profile file if download was successful
            try (
                    FileChannel sourceChannel = new FileInputStream(partFile).getChannel();
                    FileChannel destChannel = new FileOutputStream(profileFile).getChannel()) {
                // Copies the finished part file over the live file from its start.
                destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
            }
        }
    }
    public static Map<String, InstrumentProfile> getProfiles() {
        synchronized (profileFile) {
            if (profiles.isEmpty()) {
                try {
                    // subscribe all -> fill profiles with symbols and names
                    requestProfile(null, null);
                } catch (IOException e) {
                    Log.error("something failed on getInstrumentProfile", e);
                }
            }
            // A load started above completes asynchronously, so this copy may still be empty;
            // callers get a snapshot that later loads do not change.
            return new HashMap<>(profiles);
        }
    }

    static void downloadNow() throws IOException {
         downloadProfile();
    }
}
