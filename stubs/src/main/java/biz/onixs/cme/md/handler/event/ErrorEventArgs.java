// Stand-in for the OnixS class biz.onixs.cme.md.handler.event.ErrorEventArgs: only the members this project calls.
package biz.onixs.cme.md.handler.event;

public class ErrorEventArgs {
    private final Exception exception;

    public ErrorEventArgs(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
