/*
 * Checked exception that only wraps another exception as its cause.
 */
package velox.bookmap;

public final class CallbackException extends Exception {
   public CallbackException(Exception e) {
      super(e);
   }
}
