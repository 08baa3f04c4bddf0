/*
 * Wraps an OnlineCalculatable and forwards both interface calls to it with the same arguments,
 * returning whatever the wrapped instance returns. The wrapped instance is set once in the
 * constructor, and the class has no setter, so it stays the same for the wrapper's lifetime. Any
 * exception from the wrapped instance reaches the caller unchanged.
 */
package velox.bookmap;

import java.util.function.Consumer;

import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;

@RuntimeTagFour
public final class OnlineCalculatableDelegate implements OnlineCalculatable {

	private OnlineCalculatable delegate;

	public OnlineCalculatableDelegate(OnlineCalculatable delegate) {
		this.delegate = delegate;
	}

	@Override
	public final void calculateValuesInRange(final String indicatorAlias, final String alias, final long t0,
		final long t1, final int intervalCount, final CalculatedResultListener listener) {
		// Passes the range t0..t1, interval count and listener straight through, so results go
		// straight from the wrapped calculator to the listener.
		delegate.calculateValuesInRange(indicatorAlias, alias, t0, t1, intervalCount, listener);
	}

	@Override
	public final OnlineValueCalculatorAdapter createOnlineValueCalculator(final String indicatorAlias, final String alias,
		final long t0, final Consumer<Object> listener, final InvalidateInterface invalidateInterface) {
		// Returns the wrapped calculator's adapter itself, not another wrapper.
		return delegate.createOnlineValueCalculator(indicatorAlias, alias, t0, listener, invalidateInterface);
	}

}
