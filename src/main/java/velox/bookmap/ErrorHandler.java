/*
 * Routes "E:" messages to ErrorListeners. handleMessage splits the line on colons, turns the
 * second field into an ErrorCode and calls each listener registered for that code, passing any
 * remaining fields.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import velox.api.layer1.common.Log;

/**
 * Handler for error messages.
 */
public class ErrorHandler implements ResponseHandler {

    public static final Pattern ERROR_PATTERN = Pattern.compile("^\\s*E:(\\d)+.*");
    private final Map<ErrorCode, List<ErrorListener>> listeners = new ConcurrentHashMap<>();

    /**
     * Adds the listener under each code it reports, creating the list on first use. A listener
     * reporting no codes is never stored. Synchronization keeps two register calls from both
     * updating the same list at once.
     */
    public synchronized void register(ErrorListener listener) {
        if (!listener.getErrorCodes().isEmpty()) {
            listener.getErrorCodes().forEach((code) -> {
                List<ErrorListener> listeners = this.listeners.get(code) ;
                if (listeners == null) {
                    listeners = new ArrayList<>();
                }
                listeners.add(listener);
                this.listeners.put(code, listeners);
            });
        }
    }

    private List<ErrorListener> listenersFor(ErrorCode code) {
        List<ErrorListener> listeners = this.listeners.get(code);
        if (listeners == null) {
            return Collections.emptyList();
        }
        return listeners;
    }

    @Override
    public void handleMessage(String input) {
        // For "E:2:Error 002:X Y" params is ["E", "2", "Error 002", "X Y"], so SYMBOL_NOT_FOUND
        // listeners get onError with "Error 002" and "X Y".
        String[] params = input.split(":");
        // A line without a second field, such as "E:" (split drops trailing empty strings), is
        // only logged.
        if (params.length <= 1) {
            Log.warn("Unknown error message format" + input);
            return;
        }
        // A non-numeric second field throws NumberFormatException, which is logged and rethrown to
        // the caller.
        try {
            Integer code = Integer.valueOf(params[1]);
            ErrorCode errorCode = ErrorCode.fromNumber(code);
            if (errorCode != null) {
                listenersFor(errorCode).forEach((l) -> {
                    if (params.length > 2) {
                        l.onError(errorCode, Arrays.copyOfRange(params, 2, params.length));
                    } else {
                        l.onError(errorCode);
                    }
                });
            } else {
                Log.warn("Unknown error " + input);
            }
        } catch (Throwable e) {
            Log.warn("Unknown error " + input);
            throw e;
        }
    }

    @Override
    public Collection<ResponseType> getExpectedResponses() {
        return Arrays.asList(ResponseType.ERROR);
    }
}
