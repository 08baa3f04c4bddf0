package velox.bookmap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import velox.api.layer1.messages.Layer1ApiSoundAlertCancelMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;

/**
 * The host's sound output (there is no sound device here): plays the alerts one after the other by printing
 * "sound alert ALIAS TEXT -> FILE" and writing the sound to FILE (a WAV file in the given folder), then tells the
 * sender DONE. A cancel drops the sender's alerts that its filter names and that have not been played yet ("sound
 * alert cancelled ALIAS TEXT"); they are DONE too.
 */
public class SoundAlertPlayer {

    private final Path folder;
    private final Consumer<String> out;
    private final List<Layer1ApiSoundAlertMessage> queue = new ArrayList<>();
    private final ExecutorService player = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sound alerts");
        thread.setDaemon(true);
        return thread;
    });
    private int played;

    public SoundAlertPlayer(Path folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
    }

    public void play(Layer1ApiSoundAlertMessage alert) {
        synchronized (queue) {
            queue.add(alert);
        }
        player.execute(this::playNext);
    }

    public void cancel(Layer1ApiSoundAlertCancelMessage cancel) {
        List<Layer1ApiSoundAlertMessage> cancelled = new ArrayList<>();
        synchronized (queue) {
            queue.removeIf(alert -> alert.source == cancel.source && cancel.filter.shouldCancelMessage(alert)
                    && cancelled.add(alert));
        }
        for (Layer1ApiSoundAlertMessage alert : cancelled) {
            out.accept("sound alert cancelled " + alert.metadata + " " + alert.textInfo);
            alert.statusListener.accept(alert.metadata, Layer1ApiSoundAlertMessage.SoundAlertStatus.DONE);
        }
    }

    private void playNext() {
        Layer1ApiSoundAlertMessage alert;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            alert = queue.remove(0);
        }
        Path file = folder.resolve(System.currentTimeMillis() + "-" + ++played + ".wav");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, alert.sound);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.accept("sound alert " + alert.metadata + " " + alert.textInfo + " -> " + file);
        alert.statusListener.accept(alert.metadata, Layer1ApiSoundAlertMessage.SoundAlertStatus.DONE);
    }
}
