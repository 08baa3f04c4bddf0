/*
 * Picks a reader for a recorded file by trying decoders in a fixed order and returning the first
 * that accepts it: registered external providers, then a header check for two recorder magics,
 * then built-in providers, then the remaining readers. A decoder rejects a file by throwing one of
 * the types its catch lists, and the search moves on. Any other exception ends the search.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.CopyOnWriteArrayList;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;

public class FileDecoderFactory {

    /**
     * Magic string and version number that readHeader reads from the start of a file.
     */
    static class FileHeader {
        String magic;
        int version;

        public FileHeader(String magic, int version) {
            this.magic = magic;
            this.version = version;
        }
    }


    /**
     * External provider classes, tried before every built-in decoder in list order; the
     * copy-on-write list lets classes be registered while open is iterating.
     */
    public static final CopyOnWriteArrayList<Class<? extends Layer1ApiProvider>> decoderModules = new CopyOnWriteArrayList<>();

    public static OrdersReader open(DepthCallback listener, File file, ReadOptions options, String suffix, ReadOptions2 options2) throws IOException {
        return open(listener, file, options, suffix, options2, true);
    }

    public static OrdersReader open(DepthCallback listener, File file, ReadOptions options, String suffix, ReadOptions2 options2, boolean force) throws IOException {

        // A missing file fails with an unchecked exception rather than IOException, so it is never
        // taken for a wrong format.
        if(!file.exists()) {
            throw new RuntimeException("File " + file + " does not exist");
        }


        for (Class<? extends Layer1ApiProvider> decoderModule: decoderModules) {
            try {
                // Only an IOException from the module moves on to the next one; any other
                // exception leaves open.
                return new ProviderFileReader(listener, file, options, suffix, decoderModule);
            } catch (IOException ex) {
                Log.info("Reading with external module " + decoderModule + " failed, trying other decoders");
            }
        }

        try {
            // readHeader throws for any other magic, so a header that comes back here always
            // carries one of the two recorder magics.
            FileHeader fileHeader = readHeader(file);
            if ("[Bookmap L1 recorder 89414658]".equals(fileHeader.magic)) {
                switch (fileHeader.version) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    return new RecordedFeedReader(listener, file, options, suffix, force);
                default:
                    // This RuntimeException is not caught below, so a known magic with a newer
                    // version stops the search instead of trying the other decoders.
                    throw new RuntimeException("File " + file + "\nis in Depthscope format but is not supported by current version (newer format?).");
                }
            } else if ("[Bookmap L1 recorder 64279953]".equals(fileHeader.magic)) {
                switch (fileHeader.version) {
                case 0:
                    return new RecordedFeedReader(listener, file, options, suffix, force);
                default:
                    throw new RuntimeException("File " + file + "\nis in Depthscope format but is not supported by current version (newer format?).");
                }
            }
        } catch (IOException | RecordingException e1) {
            // wrong format
        }
        // Fallbacks after the header check; each catch lists the exceptions that decoder raises on
        // a file it cannot read.
        try {
            return new ProviderFileReader(listener, file, options, suffix, NanotickReplayProvider.class);
        } catch (IOException e) {
            // wrong format
        }
        try {
            return new ProviderFileReader(listener, file, options, suffix, NanobarsDataProvider.class);
        } catch (IOException e) {
            // wrong format
        }
        try {
            return new TpitchFileReader(listener, file);
        } catch (IOException | ParseException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // wrong format
        }
        try {
            return new RecordedFileReader(listener, file, options);
        } catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
            // wrong format
        }
        try {
            return new BookmapFileReader(listener, file, options, suffix, options2);
        } catch (IOException | NullPointerException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // wrong format
        }
        throw new RuntimeException("Unknown format. If you think this is a valid file - please contact Depthscope developers.");

    }

    private static FileHeader readHeader(File file) throws IOException, RecordingException {
        try (RecordReader reader = new RecordReader(FileOpener.openStream(file, BuildConfig.BUFFER_SIZE, BuildConfig.READ_AHEAD_SIZE))) {
            // Both accepted magics are the same length, so reading the first one's length covers
            // either; the int version follows directly.
            String magic = reader.readString("[Bookmap L1 recorder 89414658]".length());
            int version = reader.readInt();
            if (!(
                    "[Bookmap L1 recorder 89414658]".equals(magic)
                    || "[Bookmap L1 recorder 64279953]".equals(magic)
                    )) {
                throw new RecordingException();
            }
            return new FileHeader(magic, version);
        }
    }

}
