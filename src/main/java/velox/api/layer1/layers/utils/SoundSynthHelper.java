package velox.api.layer1.layers.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.audio.AudioPlayer;
import com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory;

/**
 * Turns a text into speech: WAV bytes spoken by FreeTTS's 16 kHz voice, collected in memory (no sound device).
 */
public class SoundSynthHelper {

    private static Voice voice;

    public static synchronized byte[] synthesize(String text) {
        if (voice == null) {
            for (Voice candidate : new KevinVoiceDirectory().getVoices()) {
                if (candidate.getName().equals("kevin16")) {
                    voice = candidate;
                }
            }
            voice.allocate();
        }
        Recorder recorder = new Recorder();
        voice.setAudioPlayer(recorder);
        voice.speak(text);
        byte[] samples = recorder.samples.toByteArray();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        try {
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), recorder.format,
                    samples.length / recorder.format.getFrameSize()), AudioFileFormat.Type.WAVE, wav);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return wav.toByteArray();
    }

    /** FreeTTS's output: keeps the samples instead of playing them. */
    private static class Recorder implements AudioPlayer {
        final ByteArrayOutputStream samples = new ByteArrayOutputStream();
        AudioFormat format;
        private float volume = 1;

        public void setAudioFormat(AudioFormat format) {
            this.format = format;
        }

        public AudioFormat getAudioFormat() {
            return format;
        }

        public void pause() {
        }

        public void resume() {
        }

        public void reset() {
        }

        public boolean drain() {
            return true;
        }

        public void begin(int size) {
        }

        public boolean end() {
            return true;
        }

        public void cancel() {
        }

        public void close() {
        }

        public float getVolume() {
            return volume;
        }

        public void setVolume(float volume) {
            this.volume = volume;
        }

        public long getTime() {
            return 0;
        }

        public void resetTime() {
        }

        public void startFirstSampleTimer() {
        }

        public boolean write(byte[] audioData) {
            return write(audioData, 0, audioData.length);
        }

        public boolean write(byte[] audioData, int offset, int size) {
            samples.write(audioData, offset, size);
            return true;
        }

        public void showMetrics() {
        }
    }
}
