// Stand-in for the OnixS class biz.onixs.cme.md.handler.ReplayOptions: only the members this project calls.
package biz.onixs.cme.md.handler;

public class ReplayOptions {
    private final String logFile;

    public ReplayOptions(String logFile) {
        this.logFile = logFile;
    }

    String getLogFile() {
        return logFile;
    }
}
