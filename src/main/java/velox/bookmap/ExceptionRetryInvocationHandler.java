/*
 * Recovery uses FallbackProxy to collect the target class's interfaces and find a method with the
 * same name and parameter types. The stored constructor arguments go to that search, not to the
 * retried call. When nothing is found, the call yields null or a primitive zero instead of
 * failing.
 */
package velox.bookmap;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import velox.api.layer1.common.Log;

/**
 * Handler for proxies which forwards calls to the target and, when the
 * exception handler accepts a thrown exception, retries the call on a
 * fallback method found for the target's class.
 */
public final class ExceptionRetryInvocationHandler implements InvocationHandler {

    private final Object target;
    private final ExceptionHandler exceptionHandler;
    private final Object[] arguments;

    public ExceptionRetryInvocationHandler(Object target, ExceptionHandler exceptionHandler,
                                           Object[] arguments) {
        this.target = target;
        this.exceptionHandler = exceptionHandler;
        this.arguments = arguments;
    }

    @Override
    public Object invoke(Object o, Method method, Object[] objects) throws Throwable {

        try {

            return method.invoke(target, objects);

        } catch (Throwable t) {
            // Reflection wraps the target's own exception in InvocationTargetException. Unwrapping
            // it lets both the handler and any rethrow see the real cause.
            if (t instanceof InvocationTargetException && t.getCause() != null) {
                Log.error("Extracting exception cause from intercepted " +
                        "InvocationTargetException", t);
                t = t.getCause();
            }

            if (!exceptionHandler.handleException(t, method, target)) {
                throw t;
            }
        }

        String methodName = method.getName();
        Class<?>[] argTypes = method.getParameterTypes();

        Set<Class<?>> interfaces = FallbackProxy.collectInterfaces(target.getClass());
        Pair<Object, Method> result = FallbackProxy.findFallbackMethod(methodName, argTypes, interfaces,
                arguments);
        if (result == null) {
            Class<?> returnType = method.getReturnType();
            if (returnType.isPrimitive() && returnType != void.class) {
                // A new one-element primitive array starts zeroed, so element 0 is the type's
                // default, such as 0 for int or false for boolean. Returning null here would fail
                // on unboxing.
                return Array.get(Array.newInstance(returnType, 1), 0);
            }
            return null;
        }

        Pair<Object, Method> retry = result;

        Object target = retry.getLeft();
        Method retryMethod = retry.getRight();

        // The retry reuses the original call's arguments, and any exception it throws bypasses the
        // handler.
        return retryMethod.invoke(target, objects);
    }
}
