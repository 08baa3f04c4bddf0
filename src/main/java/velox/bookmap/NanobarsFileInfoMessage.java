/*
 * Immutable envelope around one NanobarsFileInfo held by reference, so later setIntervalSeconds
 * calls on it show through getNanobarsFileInfo.
 */
package velox.bookmap;

public class NanobarsFileInfoMessage {
    private final NanobarsFileInfo nanobarsFileInfo;

    public NanobarsFileInfoMessage(NanobarsFileInfo nanobarsFileInfo) {
        super();
        this.nanobarsFileInfo = nanobarsFileInfo;
    }

    public NanobarsFileInfo getNanobarsFileInfo() {
        return nanobarsFileInfo;
    }

    @Override
    public String toString() {
        return "NanobarsFileInfoMessage [nanobarsFileInfo=" + nanobarsFileInfo + "]";
    }
}
