/*
 * Picks a reader for a recording file by trying candidates in a fixed order and returning the
 * first one that constructs. Registered external provider classes come first, then a binary header
 * check for two recorder formats, then two built-in providers, then the other file readers, with
 * CSV last. Failures of one candidate are logged or ignored so that the next one is tried. A
 * missing file, an unsupported header version or a CSV failure ends the search with a
 * RuntimeException.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.CopyOnWriteArrayList;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;

public final class RecordReaderFactory {
    static final class FileHeader {
        String format;
        int version;

        public FileHeader(String format, int version) {
            super();
            this.format = format;
            this.version = version;
        }
    }

    /**
     * Provider classes registered here are tried before any built-in reader, in list order; the
     * copy-on-write list lets classes be registered while open is iterating.
     */
    public final static CopyOnWriteArrayList<Class<? extends Layer1ApiProvider>> providerClasses = new CopyOnWriteArrayList<>();

    public static RecordSource open(NoOpLayer1Listener listener, File file, FileSettings fileSettings, String alias, ReaderFlag readerFlag) throws IOException {
        if(!file.exists()) throw new RuntimeException("File " + file + " does not exist");

        // A provider that throws IOException, for example on a file it does not support, is logged
        // and the next one is tried.
        for(Class<? extends Layer1ApiProvider> providerClass : providerClasses) {
            try {
                return new ExternalProviderReader(listener, file, fileSettings, alias, providerClass);
            } catch (IOException e) {
                Log.info(
                        "Reading with external module "
                                + providerClass
                                + " failed, trying other decoders");
            }
        }

        try {
            FileHeader header = readHeader(file);

            if("[Bookmap L1 recorder 89414658]".equals(header.format)) {
                // Versions 0 through 7 of the first format and version 0 of the second go to
                // RecorderFileReader; other versions throw a RuntimeException that this try does
                // not catch, so no later reader is tried.
                switch (header.version) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    return new RecorderFileReader(listener, file, fileSettings, alias);
                default:
                    throw new RuntimeException(
                            "File " + file + "\nis in Chartdeck format but is not supported by current version (newer format?).");
                }
            } else if("[Bookmap L1 recorder 64279953]".equals(header.format)) {
                switch (header.version) {
                case 0:
                    return new RecorderFileReader(listener, file, fileSettings, alias);
                default:
                    throw new RuntimeException(
                            "File " + file + "\nis in Chartdeck format but is not supported by current version (newer format?).");
                }
            }
        } catch (IOException | StreamFormatException e1) {
            //pass, same as not having header
        }

        try {
            return new ExternalProviderReader(listener, file, fileSettings, alias, NanotickDataProvider.class);
        } catch (IOException e1) {
           //pass
        }

        try {
            return new ExternalProviderReader(listener, file, fileSettings, alias, NanobarsProvider.class);
        } catch (IOException e1) {
           //pass
        }

        try {
            return new TpitchFileReader(listener, file);
        } catch (IOException | ParseException e) {
           //pass
        }

        // NullPointerException and ArrayIndexOutOfBoundsException are caught too, because a file
        // without this reader's header line fails with them.
        try {
            return new ExchangeRecordReader(listener, file, fileSettings);
        } catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
           //pass
        }

        try {
            return new CsvFileReader(listener, file, fileSettings, alias, readerFlag);
        } catch (IOException | NullPointerException  e) {
            throw new RuntimeException(
                    "Unknown format. If you think this is a valid file - please contact Chartdeck developers.");
        }
    }

    /**
     * Reads a 30-character fixed string and an int from the opened stream, and raises
     * StreamFormatException when the string is neither recognized format; try-with-resources
     * closes the stream on every path.
     */
    private static FileHeader readHeader(File file) throws IOException, StreamFormatException {
        try (BinaryReader reader = new BinaryReader(
                FileOpener.openStream(file, AppCredentials.primaryKey, AppCredentials.secondaryKey)
                );) {

            String format = reader.readFixedString(30);
            final int version = reader.readInt();

            if (!"[Bookmap L1 recorder 89414658]".equals(format) && !"[Bookmap L1 recorder 64279953]".equals(format)) {
                throw new StreamFormatException();
            }

            return new FileHeader(format, version);
        }
    }
}
