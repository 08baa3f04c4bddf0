/*
 * Decides whether an exception thrown by method on self is absorbed (true) or propagated (false).
 */
package velox.bookmap;

import java.lang.reflect.Method;

@FunctionalInterface
public interface ExceptionHandler {

    boolean handleException(Throwable e, Method method, Object self);

}
