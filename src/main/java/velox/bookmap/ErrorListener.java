/*
 * ErrorHandler calls onError only for the codes this listener returned from getErrorCodes when it
 * was registered.
 */
package velox.bookmap;

import java.util.List;

public interface ErrorListener {
    void onError(ErrorCode code, String... description);
    List<ErrorCode> getErrorCodes();
}
