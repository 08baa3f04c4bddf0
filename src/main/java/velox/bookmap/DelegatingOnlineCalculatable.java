/*
 * Implements OnlineCalculatable by forwarding each of its four methods, with arguments and return
 * values unchanged, to a single wrapped instance fixed at construction. Range calculation, online
 * calculator creation, the repeat check and the partial-update flag all come from the delegate.
 * Its behavior differs from the delegate only in carrying the Annotated marker.
 */
package velox.bookmap;

import java.util.function.Consumer;

import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;

@Annotated
public class DelegatingOnlineCalculatable implements OnlineCalculatable {
    
    /**
     * Assigned only in the constructor. A null delegate makes every method throw
     * NullPointerException.
     */
    private OnlineCalculatable delegate;
    
    public DelegatingOnlineCalculatable(OnlineCalculatable delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public void calculateValuesInRange(String alias, String indicatorName, long time0, long time1, int intervalWidth,
            CalculatedResultListener listener) {
        delegate.calculateValuesInRange(alias, indicatorName, time0, time1, intervalWidth, listener);
    }
    
    /**
     * Returns the delegate's calculator instance itself, not a wrapper.
     */
    @Override
    public OnlineValueCalculatorAdapter createOnlineValueCalculator(String alias, String indicatorName, long time,
            Consumer<Object> indicatorResponseConsumer, InvalidateInterface invalidateInterface) {
        return delegate.createOnlineValueCalculator(alias, indicatorName, time, indicatorResponseConsumer, invalidateInterface);
    }
    
    @Override
    public boolean shouldRepeatCalculateValuesInRange(String indicatorAlias, String indicatorCandleName, long time0, long time1) {
        return delegate.shouldRepeatCalculateValuesInRange(indicatorAlias, indicatorCandleName, time0, time1);
    }
    
    @Override
    public boolean allowPartialUpdates(String indicatorAlias, String indicatorCandleName) {
        return delegate.allowPartialUpdates(indicatorAlias, indicatorCandleName);
    }
    

}
