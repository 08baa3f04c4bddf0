/*
 * Passes the AppConfig.logRawData setting to ProvidersFactory to turn raw data recording on or
 * off.
 */
package velox.bookmap;

import bookmap.adapter.ProvidersFactory;

public class RawDataRecorder {

	public static void enableRawDataRecording() {
	    ProvidersFactory.SetRecordRawData(AppConfig.logRawData);
	}
}
