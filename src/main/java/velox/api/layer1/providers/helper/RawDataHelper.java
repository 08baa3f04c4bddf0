/*
 * Forwards raw data strings to admin listeners, but only while AppConfig.logRawData is on.
 */
package velox.api.layer1.providers.helper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.common.Log;
import velox.bookmap.AppConfig;
import velox.bookmap.RawPayload;

/**
 * Helper class for sending raw data
 */
@Layer1ApiPublic
public class RawDataHelper {
    
    public static boolean isRawDataRecordingEnabled() {
        return AppConfig.logRawData;
    }

    public static void sendRawData(String data, List<Layer1ApiAdminListener> adminListeners) {
        // Logs an error and throws IllegalStateException when recording is off. Callers should
        // check isRawDataRecordingEnabled before calling.
        if(!AppConfig.logRawData) {
            String message = "Attempt to record raw platform data when it's not enabled";
            Log.error(message);
            throw new IllegalStateException(message);
        }
        // The string is encoded as UTF-8 under a fixed payload type. The same payload object goes
        // to each listener in list order.
        RawPayload payload = new RawPayload("velox.api.level1.RAW_PLATFORM_DATA", data.getBytes(StandardCharsets.UTF_8));
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onUserMessage(payload);
        }
    }
    
}
