/*
 * Routes an exception to the handler registered for one CompatClassLoader, picking that loader
 * from the exception's own stack trace. A single shared instance holds the map. register and
 * unregister add or drop a loader's handler. handles asks findFilter for the owning loader and
 * lets that loader's handler decide. A velox frame met before any owner is found ends the search
 * with no owner, so the exception is left unhandled.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import velox.api.layer1.common.Log;

public class ExceptionHandlerRegistry {

    private static final ExceptionHandlerRegistry INSTANCE = new ExceptionHandlerRegistry();

    /** Must be synchronized externally */
    private Map<CompatClassLoader, Function<Throwable, Boolean>> handlers =
            Collections.synchronizedMap(new HashMap<>());

    public static ExceptionHandlerRegistry getInstance() {
        return INSTANCE;
    }

    public void register(CompatClassLoader loader, Function<Throwable, Boolean> handler) {
        handlers.put(loader, handler);
    }

    public void unregister(CompatClassLoader loader) {
        handlers.remove(loader);
    }

    public boolean handles(Throwable e) throws ClassNotFoundException {
        CompatClassLoader filter = findFilter(e);
        Function<Throwable, Boolean> exceptionHandler = handlers.get(filter);
        if (exceptionHandler != null) {
            return exceptionHandler.apply(e);
        }
        // Reached only when no handler was found, so this yields false.
        return exceptionHandler != null;
    }

    private CompatClassLoader findFilter(Throwable e) throws ClassNotFoundException {
        CompatClassLoader result = null;

        // Frames are scanned from the throw site outward. The loop stops at the first frame
        // claimed by exactly one registered loader.
        for (int i = 0; result == null && i < e.getStackTrace().length; i++) {
            StackTraceElement element = e.getStackTrace()[i];
            String className = element.getClassName();
            Set<CompatClassLoader> filtersContainingClass = filtersMatching(className);

            // A frame that no loader claims, or whose class resolves from this class's loader,
            // counts as shared code. A velox class ends the search with null, since result is
            // still null here; any other such class is skipped. If no loader claims the class and
            // it cannot be loaded, Class.forName throws out of handles.
            if (filtersContainingClass.size() == 0 || isLoadable(className)) {
                if (isInVeloxNamespace(Class.forName(className))) {
                    return result;
                }
                continue;
            }

            // Frames claimed by two or more loaders are ambiguous and skipped.
            if (filtersContainingClass.size() == 1) {
                result = filtersContainingClass.iterator().next();
            }
        }

        return result;
    }

    private boolean isLoadable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            Log.debug("Checking if class part of core - probably not", e);
            return false;
        }
    }

    private boolean isInVeloxNamespace(Class<?> clazz) {
        // The prefix test only identifies core code while this class itself lives under velox.
        if (!ExceptionHandlerRegistry.class.getName().startsWith("velox.")) {
            throw new IllegalStateException("Class no longer part of expected namespace.");
        }
        return clazz.getName().startsWith("velox.");
    }

    private Set<CompatClassLoader> filtersMatching(String className) {
        Set<CompatClassLoader> result;
        // Iterating a view of a synchronizedMap requires holding the map's lock.
        synchronized (handlers) {
            result = handlers.keySet().stream().filter(filter -> filter.isLoaded(className)).collect(Collectors.toSet());
        }
        return result;
    }

}
