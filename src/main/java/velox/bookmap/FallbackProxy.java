/*
 * Wraps an object in a java.lang.reflect.Proxy that forwards every interface call to it. When a
 * call throws and an ExceptionHandler accepts the error, the proxy returns a fallback result
 * instead. Fallbacks come first from explicit candidate objects, then from a class named by
 * @FallbackProvider on any interface the target implements; with neither, the proxy returns null
 * or the primitive zero value. Every public createProxy overload funnels into the private one. It
 * checks that the target implements the requested interfaces and that each non-void, non-static
 * method they declare has a fallback with the same return type, failing with an Error otherwise; a
 * null target yields null.
 */
package velox.bookmap;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import velox.api.layer1.common.Log;

public class FallbackProxy {

    /**
     * Holds per-proxy state: the wrapped target, the handler that decides whether to swallow a
     * failure, and explicit fallback objects that are searched before annotation-provided ones.
     */
    static class FallbackInvocationHandler implements InvocationHandler {

        private final Object target;
        private final ExceptionHandler exceptionHandler;
        private final Object[] fallbackCandidates;

        public FallbackInvocationHandler(Object target, ExceptionHandler exceptionHandler, Object[] fallbacks) {
            this.exceptionHandler = exceptionHandler;
            this.target = target;
            this.fallbackCandidates = fallbacks;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Reflection wraps anything the target throws in InvocationTargetException. The
                // catch unwraps it, so the handler and any rethrow see the original error.
                return method.invoke(target, args);
            } catch (Throwable e) {
                if (e instanceof InvocationTargetException && e.getCause() != null) {
                    Log.error("Extracting exception cause from intercepted InvocationTargetException", e);
                    e = e.getCause();
                }
                // The lookup runs on every handled failure, so an annotation-provided fallback
                // class is instantiated anew each time.
                if (exceptionHandler.handleException(e, method, target)) {
                    Pair<Object, Method> fallbackMethodPair = findFallbackMethod(
                            method.getName(), method.getParameterTypes(),
                            collectInterfaces(target.getClass()), fallbackCandidates);
                    if (fallbackMethodPair == null) {
                        Class<?> returnType = method.getReturnType();
                        // A proxy cannot return null for a primitive return type, so a one-element
                        // array of that type supplies its default, e.g. 0 for int or false for
                        // boolean. Void methods just return null.
                        if (returnType.isPrimitive() && returnType != void.class) {
                            return Array.get(Array.newInstance(returnType, 1), 0);
                        }
                        return null;
                    }
                    // Arguments pass through unchanged. An exception thrown by the fallback itself
                    // propagates without consulting the handler.
                    return fallbackMethodPair.getRight().invoke(fallbackMethodPair.getLeft(), args);
                } else {
                    throw e;
                }
            }
        }

    }

    /**
     * Extends Error, so catch (Exception) blocks around proxy creation do not catch it.
     */
    public static class ProxyCreationException extends Error {

        public ProxyCreationException(String message) {
            super(message);
        }

        public ProxyCreationException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    public static class InterfaceMismatchException extends Error {
        public InterfaceMismatchException(String message) {
            super(message);
        }
    }

    /** Only looks for fallbacks, does not invokes them */
    static Pair<Object, Method> findFallbackMethod(String methodName, Class<?>[] parameterTypes,
                                                           Set<Class<?>> rootInterfaces,
                                                           Object[] fallbackCandidates)
            throws InstantiationException, IllegalAccessException {
        Pair<Object, Method> result = null;

        // Explicit candidates win, in array order. getMethod matches public methods, inherited
        // ones included, by exact parameter types.
        for (Object fallbackCandidate : fallbackCandidates) {
            try {
                Method fallbackMethod = fallbackCandidate.getClass().getMethod(methodName, parameterTypes);
                return new ImmutablePair<>(fallbackCandidate, fallbackMethod);
            } catch (NoSuchMethodException e) {
                Log.trace("Fallback method " + methodName + " not found in " + fallbackCandidate, e);
                // skip
            }
        }

        // rootInterfaces is a HashSet. If several interfaces carry a FallbackProvider with a
        // matching method, which one supplies it is not fixed.
        for (Class<?> rootInterface : rootInterfaces) {
            if (result != null) {
                break;
            }

            FallbackProvider fallbackAnnotation = rootInterface.getAnnotation(FallbackProvider.class);
            if (fallbackAnnotation != null) {
                Class<?> fallbackClass = fallbackAnnotation.fallbackClass();
                try {
                    Method fallbackMethod = fallbackClass.getMethod(methodName, parameterTypes);
                    // Each lookup creates a new fallback instance through its no-argument
                    // constructor.
                    result = new ImmutablePair<>(fallbackClass.newInstance(), fallbackMethod);
                } catch (NoSuchMethodException e) {
                    Log.trace("Fallback method " + methodName + " not found in " + fallbackClass, e);
                } catch (Throwable e) {
                    Log.error("Throwing exception for " + methodName + " in " + fallbackClass);
                    throw e;
                }
            }
        }

        return result;
    }

    /**
     * Gathers every interface of the class, their superinterfaces recursively, and those of each
     * superclass. For ArrayList, for example, the result includes List, Collection and Iterable.
     */
    static Set<Class<?>> collectInterfaces(Class<?> clazz) {
        Set<Class<?>> interfaces = new HashSet<>();

        do {
            Class<?>[] classInterfaces = clazz.getInterfaces();
            interfaces.addAll(Arrays.asList(classInterfaces));

            for (Class<?> inter : classInterfaces) {
                interfaces.addAll(collectInterfaces(inter));
            }

            clazz = clazz.getSuperclass();
        } while (clazz != null);

        return interfaces;
    }

    private static void validateFallbacks(Class<?>[] interfaces, Object toProxy, Object[] fallbackCandidates) {
        // Annotation lookup uses all of the target's interfaces, the same set invoke searches
        // later, not just the requested ones.
        Set<Class<?>> interfaceInterfaces = collectInterfaces(toProxy.getClass());

        for (Class<?> rootInterface : interfaces) {
            // getDeclaredMethods covers only methods declared on the interface itself, not those
            // inherited from its superinterfaces.
            Method[] interfaceMethods = rootInterface.getDeclaredMethods();

            for (Method interfaceMethod : interfaceMethods) {
                // Void methods need no fallback, because a missing one just returns null at call
                // time.
                if (interfaceMethod.getReturnType().equals(void.class)) {
                    continue;
                }
                if (Modifier.isStatic(interfaceMethod.getModifiers())) {
                    continue;
                }

                try {
                    Pair<Object, Method> fallback = findFallbackMethod(interfaceMethod.getName(), interfaceMethod.getParameterTypes(),
                            interfaceInterfaces, fallbackCandidates);
                    // Every checked method must resolve to a fallback with exactly the same return
                    // type; a fallback returning a subtype is rejected.
                    if (fallback == null) {
                        throw new ProxyCreationException("Fallback method not defined for " + rootInterface.getName()
                                + " " + interfaceMethod.toGenericString());
                    } else if (!fallback.getValue().getReturnType().equals(interfaceMethod.getReturnType())) {
                        throw new ProxyCreationException("Fallback method return type mismatch for " + rootInterface.getName()
                                + " " + interfaceMethod.toGenericString() + " found "
                                + fallback.getKey().getClass() + " " + fallback.getValue().toGenericString());
                    }
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new ProxyCreationException("Failed to instantiate fallback", e);
                }
            }
        }
    }

    private static void checkImplements(Class<?>[] interfaces, Object toProxy) {
        Class<?> clazz = toProxy.getClass();
        for (Class<?> inter : interfaces) {
            if (!inter.isAssignableFrom(clazz)) {
                throw new InterfaceMismatchException(clazz + " does not implement " + inter.getName());
            }
        }
    }

    private static Object createProxy(Class<?>[] interfaces, Object toProxy, ExceptionHandler exceptionHandler,
                                      Object[] fallbackCandidates) {
        if (toProxy == null) {
            return null;
        }
        checkImplements(interfaces, toProxy);
        validateFallbacks(interfaces, toProxy, fallbackCandidates);
        // The proxy is defined in the target's class loader, so the requested interfaces must be
        // visible from it.
        return Proxy.newProxyInstance(toProxy.getClass().getClassLoader(), interfaces,
                new FallbackInvocationHandler(toProxy, exceptionHandler, fallbackCandidates));
    }


    public static Object createProxy(Class<?>[] interfaces, Object toProxy, ExceptionHandler exceptionHandler,
                                     Object fallback) {
        // A null fallback means no explicit candidates, leaving only @FallbackProvider classes.
        return createProxy(interfaces, toProxy, exceptionHandler, fallback == null ? new Object[0] : new Object[]{fallback});
    }

    public static <T> T createProxy(Class<T> interf, T toProxy, ExceptionHandler exceptionHandler) {
        return createProxy(interf, toProxy, exceptionHandler, null);
    }

    public static <T> T createProxy(Class<T> interf, T toProxy, ExceptionHandler exceptionHandler, T fallback) {
        // The unchecked cast holds because the proxy implements interf.
        return (T) createProxy(new Class[]{interf}, toProxy, exceptionHandler, fallback);
    }

    @FunctionalInterface
    public static interface ExceptionHandler {

        /**
         * Returning true swallows the error and uses the fallback result; returning false rethrows
         * the error to the caller.
         */
        boolean handleException(Throwable e, Method method, Object toProxy);

    }

}
