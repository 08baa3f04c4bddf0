/*
 * Times each task a module runs and wraps the callbacks the module hands out in user messages. The
 * wrappers are FallbackProxy proxies whose failures go to proxyHandler. executeTask charges a task
 * only its own time by subtracting growth in the routed listener's counter, and logs the module's
 * share of wall time whenever more than 100 ms has accumulated. callWithProvider packs any error
 * from a provider call, so executeTask rethrows it rather than giving it to the module's handler.
 * sendUserMessage rewrites three message types before forwarding them, replacing indicator,
 * generator and data-consumer callbacks with guarded proxies.
 */
package velox.bookmap;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.CustomEventAggregatble;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.Layer1IndicatorColorInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.messages.GeneratedEventInfo;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.AliasFilter;
import velox.api.layer1.messages.indicators.HorizontalValueLinesInfo;
import velox.api.layer1.messages.indicators.IndicatorColorScheme;
import velox.api.layer1.messages.indicators.IndicatorContextMenuInformation;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.LimitsCalculator;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.StrategyUpdateGeneratorFilter;
import velox.api.layer1.messages.indicators.ValuesFormatter;

public class TimedModuleLayer extends ExceptionHandlingRelay {

    private long accumulatedNanos = 0;
    private long windowStartNanos = 0;
    private String moduleName;

    public TimedModuleLayer(Layer1ApiProvider provider, Function<Throwable, Boolean> exceptionHandler, String moduleName) {
        super(provider, false, exceptionHandler);
        this.moduleName = moduleName;
    }

    @Override
    protected void executeTask(
            Runnable runnable) {
        try {
            // Reads the routed listener's counter before the run so its growth during the run can
            // be excluded.
            long timeStart = rejectNonTradingStrategy();
            long start = NanoClock.currentTimeNanos();
            runnable.run();
            // Example: a 30 ms run during which the routed counter grew by 10 ms charges 20 ms to
            // the module.
            long moduleNanos = NanoClock.currentTimeNanos() - start - (rejectNonTradingStrategy() - timeStart);

            // Reports once more than 100 ms of module time has accumulated; the first time only
            // opens the window. Example: 120 ms over a 3 s window is 4% and logs at debug; 5% or
            // more logs at warn.
            if (accumulatedNanos > 100000000L) {
                if (windowStartNanos > 0) {
                    long nowNanos = NanoClock.currentTimeNanos();
                    long totalNanos = nowNanos - windowStartNanos;
                    double percent = accumulatedNanos * 100.0 / totalNanos;
                    if (percent < 5.0) {
                        Log.debug(percent + "% time spent in module " + moduleName);
                    } else {
                        Log.warn(percent + "% time spent in module " + moduleName);
                    }
                }
                // The window restarts, and the current task counts toward the new window.
                windowStartNanos = NanoClock.currentTimeNanos();
                accumulatedNanos = 0;
            }
            accumulatedNanos += moduleNanos;
        } catch (PackedException e) {
            // Failures packed by callWithProvider are rethrown here, bypassing the module's
            // handler. The following throw is reached only if rethrow returns.
            e.rethrow();
            throw new RuntimeException("rethrowCause did not work?");
        } catch (Throwable e) {
            // A handled task failure is swallowed, and its time is not recorded.
            if (exceptionHandler.apply(e)) {
                return;
            } else {
                throw e;
            }
        }
    }

    private long rejectNonTradingStrategy() {
        // Without a routed listener, nothing is subtracted.
        return routedListener == null ? 0 : routedListener.rejectNonTradingStrategy();
    }

    @Override
    protected <T> T callWithProvider(Supplier<T> callable, Function<Layer1ApiProvider, T> proxyWrapper) {
        try {
            return callable.get();
        } catch (Throwable e) {
            // Packing lets executeTask tell provider failures apart from the module's own errors.
            throw new PackedException(e);
        }
    }

    @Override
    public Object sendUserMessage(Object data) {
        // The comparison uses the exact class, so subclasses such as ConsumerDataInterfaceRequest
        // are forwarded unwrapped.
        if (data.getClass() == Layer1ApiUserMessageModifyIndicator.class) {
            data = wrapModifyIndicator((Layer1ApiUserMessageModifyIndicator) data);
        } else if (data.getClass() == Layer1ApiUserMessageAddStrategyUpdateGenerator.class) {
            data = wrapGenerator((Layer1ApiUserMessageAddStrategyUpdateGenerator) data);
        } else if (data.getClass() == Layer1ApiDataInterfaceRequestMessage.class) {
            data = wrapDataInterfaceRequest((Layer1ApiDataInterfaceRequestMessage) data);
        }
        return super.sendUserMessage(data);
    }

    private Layer1ApiDataInterfaceRequestMessage wrapDataInterfaceRequest(Layer1ApiDataInterfaceRequestMessage message) {
        // The no-op consumer fallback means a handled failure simply drops the delivered data
        // interface.
        return new Layer1ApiDataInterfaceRequestMessage(FallbackProxy.createProxy(Consumer.class, message.consumer, proxyHandler,
                (Consumer<Object>) result -> { }));
    }

    private Layer1ApiUserMessageAddStrategyUpdateGenerator wrapGenerator(Layer1ApiUserMessageAddStrategyUpdateGenerator message) {
        // Listing StrategyUpdateGeneratorFilter as well keeps the proxy usable as a filter when
        // the generator is one. With no explicit fallback, each non-void method must get its
        // fallback from a FallbackProvider on the generator's interfaces, or creation fails.
        StrategyUpdateGenerator wrapped = (StrategyUpdateGenerator) FallbackProxy.createProxy(
                message.generator instanceof StrategyUpdateGeneratorFilter
                        ? new Class[]{StrategyUpdateGenerator.class, StrategyUpdateGeneratorFilter.class}
                        : new Class[]{StrategyUpdateGenerator.class},
                message.generator, proxyHandler, null);
        // Annotated generators get an extra StrategyGeneratorWrapper around the proxy.
        if (message.generator.getClass().getAnnotation(Annotated.class) != null) {
            wrapped = new StrategyGeneratorWrapper(wrapped);
        }

        // info is cloned, so replacing aggregators below leaves the incoming message's array
        // untouched.
        Layer1ApiUserMessageAddStrategyUpdateGenerator result = new Layer1ApiUserMessageAddStrategyUpdateGenerator(
                message.strategyClass, message.generatorName, message.isAdd, message.shouldReceiveHistory, wrapped,
                message.info.clone());

        for (int i = 0; i < result.info.length; i++) {
            GeneratedEventInfo info = result.info[i];
            // Each aggregator is proxied with a neutral fallback. Its initial event has time 0 and
            // a clone that returns itself, and both aggregation steps do nothing.
            result.info[i] = new GeneratedEventInfo(info.valueClass, info.aggregationClass,
                    FallbackProxy.createProxy(CustomEventAggregatble.class, info.aggregator, proxyHandler, new CustomEventAggregatble() {

                @Override
                public CustomGeneratedEvent getInitialValue(long time) {
                    return new CustomGeneratedEvent() {
                        @Override
                        public long getTime() {
                            return 0;
                        }

                        @Override
                        public Object clone() {
                            return this;
                        }
                    };
                }

                @Override
                public void aggregateAggregationWithValue(CustomGeneratedEvent aggregation, CustomGeneratedEvent value) {
                }

                @Override
                public void aggregateAggregationWithAggregation(CustomGeneratedEvent aggregation1,
                                                                CustomGeneratedEvent aggregation2) {
                }
            }));
        }

        return result;
    }

    private Layer1ApiUserMessageModifyIndicator wrapModifyIndicator(Layer1ApiUserMessageModifyIndicator message) {
        // These two callbacks are replaced in place on the incoming message's display logic
        // object, unlike the fields below, which go through the builder.
        if (message.indicatorDisplayLogic != null) {
            // The three-argument overload passes no explicit fallback, so each non-void method of
            // these interfaces needs a FallbackProvider fallback on the target.
            message.indicatorDisplayLogic.setLimitsCalculator(FallbackProxy.createProxy(LimitsCalculator.class, message.indicatorDisplayLogic.limitsCalculator, proxyHandler));
            message.indicatorDisplayLogic.setValuesFormatter(FallbackProxy.createProxy(ValuesFormatter.class, message.indicatorDisplayLogic.valuesFormatter, proxyHandler));
        }
        Layer1ApiUserMessageModifyIndicator.Builder builder = new Layer1ApiUserMessageModifyIndicator.Builder(message);

        if (message.onlineCalculatable != null) {
            // Annotated calculators are wrapped in DelegatingOnlineCalculatable. Others get an
            // inline delegate that also proxies every value calculator it creates, so calls on
            // those adapters are guarded too.
            OnlineCalculatable enhancedOnlineCalculatable = FallbackProxy.createProxy(OnlineCalculatable.class,
                    message.onlineCalculatable, proxyHandler);
            if (message.onlineCalculatable.getClass().getAnnotation(Annotated.class) != null) {
                builder.setOnlineCalculatable(new DelegatingOnlineCalculatable(enhancedOnlineCalculatable));
            } else {
                builder.setOnlineCalculatable(new OnlineCalculatable() {

                    @Override
                    public OnlineValueCalculatorAdapter createOnlineValueCalculator(String indicatorName,
                                                                                    String indicatorSubName, long time, Consumer<Object> listener,
                                                                                    InvalidateInterface invalidateInterface) {
                        OnlineValueCalculatorAdapter basicOnlineValueCalculator = enhancedOnlineCalculatable
                                .createOnlineValueCalculator(indicatorName, indicatorSubName, time, listener, invalidateInterface);
                        // A separate proxy is made for each created adapter.
                        return FallbackProxy.createProxy(OnlineValueCalculatorAdapter.class, basicOnlineValueCalculator,
                                proxyHandler);
                    }

                    @Override
                    public void calculateValuesInRange(String indicatorName, String indicatorSubName,
                                                       long timeFrom, long timeTo, int granularity,
                                                       CalculatedResultListener listener) {
                        // Range calculations go straight to the guarded proxy; the listener
                        // argument is not wrapped.
                        enhancedOnlineCalculatable.calculateValuesInRange(
                                indicatorName, indicatorSubName, timeFrom, timeTo, granularity, listener);
                    }

                    @Override
                    public boolean shouldRepeatCalculateValuesInRange(String indicatorName, String indicatorSubName,
                                                                      long timeFrom, long timeTo) {
                        return enhancedOnlineCalculatable.shouldRepeatCalculateValuesInRange(
                                indicatorName, indicatorSubName, timeFrom, timeTo);
                    }

                    @Override
                    public boolean allowPartialUpdates(String indicatorName, String indicatorSubName) {
                        return enhancedOnlineCalculatable.allowPartialUpdates(indicatorName, indicatorSubName);
                    }
                });
            }
        }
        // Null callbacks stay null, since createProxy returns null for a null target.
        builder.setIndicatorColorScheme(FallbackProxy.createProxy(IndicatorColorScheme.class, message.indicatorColorScheme, proxyHandler));
        builder.setColorInterface(FallbackProxy.createProxy(Layer1IndicatorColorInterface.class, message.colorInterface, proxyHandler));
        builder.setAliasFiler(FallbackProxy.createProxy(AliasFilter.class, message.aliasFilter, proxyHandler));
        builder.setIndicatorContextMenuInformation(FallbackProxy.createProxy(IndicatorContextMenuInformation.class,
                message.indicatorContextMenuInformation, proxyHandler));
        builder.setHorizontalValueLinesInfo(FallbackProxy.createProxy(HorizontalValueLinesInfo.class,
                message.horizontalValueLinesInfo, proxyHandler));

        return builder.build();
    }

}
