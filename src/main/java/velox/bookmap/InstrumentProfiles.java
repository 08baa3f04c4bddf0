/*
 * Maintains a local dxFeed instrument profile file and an in-memory symbol-to-profile cache. Class
 * loading creates the directory and starts a timer that downloads the file at once and every two
 * hours. requestProfile answers from the cache or, when it is empty, loads the file through an
 * InstrumentProfileConnection and answers once loading completes. A lock on ipfFile serializes
 * downloads and cache access.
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
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import velox.api.layer1.common.Log;
import velox.api.layer1.providers.data.DxFeedUtils;

public final class InstrumentProfiles {

	private static File directory = new File(AppPaths.resolveInBaseDir("Instrument profiles"));
	private static final File ipfFile = new File(directory, "dxFeed.ipf");
	private static final File partFile = new File(directory, "dxFeed.ipf.part");
	private static final Map<String, InstrumentProfile> profiles = new TreeMap<>();
	private static String url = AppConfig.ipfUrl;
	static {
		if (!directory.exists()) {
			directory.mkdir();
		}
		Timer timer = new Timer("Ipf download timer");
		timer.schedule(new IpfDownloadTask(timer), 0, 1000 * 60 * 120);
	}

	public static void requestProfile(String symbol, DxFeedUtils.ProfileListener listener) throws IOException {
		// A configured url forces a fresh download on every request, not only when the file is
		// absent.
		if (!ipfFile.exists() || url != null)// if url passed we need to re-download ipf
			downloadIpf();
		synchronized (ipfFile) {
			if (!profiles.isEmpty()) {
				// With a cached map, the listener is answered on this thread: onProfile when
				// found, onDone when not; a null symbol returns without any callback.
				if (symbol != null) {
					InstrumentProfile re = profiles.get(symbol);
					if (listener != null) {
						if (re == null)
							listener.onDone();
						else
							listener.onProfile(re);
					}
				}
				return;
			}
			InstrumentProfileCollector collector = new InstrumentProfileCollector();
			InstrumentProfileConnection connection = InstrumentProfileConnection.createConnection(ipfFile.getAbsolutePath(),
					collector);
			connection.addStateChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getNewValue().equals(InstrumentProfileConnection.State.COMPLETED)) {
						InstrumentProfile re = null;
						// Taking the lock here keeps the fill from interleaving with downloads or
						// cache reads.
						synchronized (ipfFile) {
							for (InstrumentProfile instrumentProfile : collector.view()) {
								profiles.put(instrumentProfile.getSymbol(), instrumentProfile);
								if (instrumentProfile.getSymbol().equals(symbol))
									re = instrumentProfile;
							}
						}

						if (listener != null) {
							if (re == null)
								listener.onDone();
							else
								listener.onProfile(re);
						}
						connection.close();
					}
				}
			});
			connection.start();
		}
	}


	public static boolean downloading = false;

	private static void downloadIpf() throws IOException {
		Log.info("download IPF");
		synchronized (ipfFile) {
			// Writes to the .part file first and clears the cache only after the whole stream is
			// read, so a failed download leaves the old file and cache in place.
			try (FileOutputStream outStream = new FileOutputStream(partFile);
					GZIPInputStream inStream = new GZIPInputStream(new URL(url != null ? url : "https://data.example/api/v1/dxfeed/ipf.gz").openStream())) {
				byte[] data = new byte[1024];
				int count;
				while ((count = inStream.read(data)) != -1) {
					outStream.write(data, 0, count);
				}
				profiles.clear();
			}
			// Copies the finished part file over dxFeed.ipf; the next load repopulates the cleared
			// cache from it.
			try (FileChannel src = new FileInputStream(partFile).getChannel();
					FileChannel dest = new FileOutputStream(ipfFile).getChannel()) {
				dest.transferFrom(src, 0, src.size());
			}
		}
	}

	public static Map<String, InstrumentProfile> getProfiles() {
		synchronized (ipfFile) {
			// The load started here finishes asynchronously, so this call can return an empty
			// copy; callers always get a copy, never the live cache.
			if (profiles.isEmpty()) {
				try {
					requestProfile(null, null);
				} catch (IOException e) {
					Log.error("something failed on getInstrumentProfile", e);
				}
			}
			return new HashMap<>(profiles);
		}
	}

	static void refreshIpf() throws IOException {
		downloadIpf();
	}
}
