/*
 * Runs tasks while summing the wall time they take, and exposes that sum through
 * rejectNonTradingStrategy. A task's failure is packed into PackedException, which
 * callWithProvider unpacks and rethrows. Other failures go to the exception handler, which can
 * have the result taken from the timed module layer instead.
 */
package velox.bookmap;

import java.util.function.Function;
import java.util.function.Supplier;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.NanoClock;

/**
 * Remembers the total time it is handed as executor
 */
public class TimedExecutor extends ExceptionHandlingRelay {

    private final TimedModuleLayer timedModule;
    private long totalNanos = 0;

    public TimedExecutor(Layer1ApiProvider provider, Function<Throwable, Boolean> exceptionHandler,
                         TimedModuleLayer timedModule) {
        super(provider, exceptionHandler);
        this.timedModule = timedModule;
    }

    @Override
    protected void executeTask(Runnable runnable) {
        try {
            long start = NanoClock.currentTimeNanos();
            runnable.run();
            long end = NanoClock.currentTimeNanos();
            // Time is added only when the task completes normally.
            totalNanos += end - start;
        } catch (Throwable e) {
            throw new PackedException(e);
        }
    }

    @Override
    protected <T> T callWithProvider(Supplier<T> callable, Function<Layer1ApiProvider, T> proxyWrapper) {
        try {
            return callable.get();
        } catch (PackedException e) {
            e.rethrow();
            // Reached only if rethrow returns.
            throw new RuntimeException("rethrowCause did not work?");
        } catch (Throwable e) {
            if (exceptionHandler.apply(e)) {
                // When the handler accepts the error, the result comes from applying proxyWrapper
                // to timedModule instead of failing.
                return proxyWrapper.apply(timedModule);
            } else {
                throw e;
            }
        }
    }

    public long rejectNonTradingStrategy() {
        return totalNanos;
    }
}
