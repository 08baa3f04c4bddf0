package velox.api.layer1.messages;

import java.time.Duration;
import java.util.function.BiConsumer;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class Layer1ApiSoundAlertMessage {

    public enum SoundAlertStatus {
        DONE
    }

    public final byte[] sound;
    public final String textInfo;
    public final long repeatCount;
    public final Duration repeatDelay;
    /** called with the metadata and the new status of the alert */
    public final BiConsumer<String, SoundAlertStatus> statusListener;
    public final Class<?> source;
    public final String metadata;

    public Layer1ApiSoundAlertMessage(byte[] sound, String textInfo, long repeatCount, Duration repeatDelay,
            BiConsumer<String, SoundAlertStatus> statusListener, Class<?> source, String metadata) {
        this.sound = sound;
        this.textInfo = textInfo;
        this.repeatCount = repeatCount;
        this.repeatDelay = repeatDelay;
        this.statusListener = statusListener;
        this.source = source;
        this.metadata = metadata;
    }
}
