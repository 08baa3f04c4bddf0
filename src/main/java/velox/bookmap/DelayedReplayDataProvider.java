/*
 * Paces a replay against a scaled clock. Each advanceTo blocks until the clock, seeded with the
 * first replayed timestamp and driven by a speed set through user messages, has reached the event
 * time. Reading starts only when the platform first subscribes, and an instrument announced by the
 * feed waits on a per-symbol latch for that subscription before it is passed on. Suspending stops
 * the clock and resuming restarts it.
 */
package velox.bookmap;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.SubscribeInfo;

public class DelayedReplayDataProvider extends ReplayProvider {
    private ScaledClock replayReader;
    /**
     * Volatile because sendUserMessage writes it while the clock reads it through the supplier
     * lambda given in advanceTo.
     */
    private volatile double speed = 1;
    /**
     * Keyed by symbol; onInstrumentAdded and subscribe both use putIfAbsent, so whichever runs
     * first creates the latch for that symbol.
     */
    private ConcurrentHashMap<String, CountDownLatch> instrumentLatches = new ConcurrentHashMap<>();

    public DelayedReplayDataProvider(Consumer<Exception> onDisconnectFromApiCallback) {
        super(onDisconnectFromApiCallback);
    }

    @Override
    protected void advanceTo(long timestamp) {
        super.advanceTo(timestamp);
        // The clock is created lazily on the first advance, seeded with that first timestamp;
        // later calls reuse it.
        if (replayReader == null) {
            replayReader = new ScaledClock(timestamp, () -> speed);
            replayReader.start2();
        }
        // Sleeps in one-millisecond steps until the clock's accumulated nanoseconds reach the
        // event timestamp; an event at or below the current clock reading returns without
        // sleeping.
        while (replayReader.getAccumulatedNanos() < timestamp) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception, aborting this advance.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The clock is started before the superclass resumes and stopped only after it suspends, so it
     * runs whenever reading is allowed; both steps are skipped until advanceTo has created it.
     */
    @Override
    public void setSuspended(boolean newValue) {
        // the clock stands still while the reader is suspended
        if (!newValue && replayReader != null) {
            replayReader.start2();
        }
        super.setSuspended(newValue);
        if (newValue && replayReader != null) {
            replayReader.stop();
        }
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // Feed side of the handshake: a count-1 latch is stored unless subscribe already stored a
        // count-0 one, in which case the await below returns at once.
        instrumentLatches.putIfAbsent(instrumentInfo.symbol, new CountDownLatch(1));
        try {
            // Blocks this callback for up to 20 seconds; on timeout it throws, so the instrument
            // reaches the superclass only after a matching subscribe.
            boolean await = instrumentLatches.get(instrumentInfo.symbol).await(20L, TimeUnit.SECONDS);
            Log.info("waiting for instrument to subscribe. symbol: " + instrumentInfo.symbol);
            if (!await) {
                throw new RuntimeException("Instument added from feed, but not subscribed from bookmap");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        super.onInstrumentAdded(alias, instrumentInfo);
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        Log.info("subscribing from bookmap to symbol: " + subscribeInfo.symbol);
        // If the feed has not registered the symbol yet, a count-0 latch lets a later
        // onInstrumentAdded pass immediately; otherwise countDown releases the waiting feed
        // thread. Counting down a latch already at zero does nothing, so repeated subscribes are
        // harmless.
        instrumentLatches.putIfAbsent(subscribeInfo.symbol, new CountDownLatch(0));
        instrumentLatches.get(subscribeInfo.symbol).countDown();
        // The first subscribe starts reading when the inherited reader thread is not alive; later
        // ones leave it running.
        if (!readerThread.isAlive()) {
            Log.info("starting ReplayReaderProviderWithDelay");
            startReading();
        }
    }

    @Override
    public void unsubscribe(String alias) {
    }

    @Override
    public void login(LoginData loginData) {
        // Reports success to every registered admin listener without inspecting loginData.
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onLoginSuccessful();
        }
    }

    @Override
    public Object sendUserMessage(Object data) {
        // A speed message updates the field the clock's supplier reads, changing pace without
        // recreating the clock, and is not passed to the superclass.
        if (data instanceof ScaledClock.SpeedSource) {
            speed = ((ScaledClock.SpeedSource) data).getSpeed();
            return null;
        }
        // While a path is set, subscription-limit messages are swallowed and provider-info
        // requests get 0L; everything else goes to the superclass.
        if (AppState.PathState.path != null) {
            if (data instanceof DxFeedProvider.SubscriptionLimitMessage) {
                return null;
            } else if (data instanceof DxFeedProvider.ProviderInfoRequest) {
                return 0L;
            }
        }
        return super.sendUserMessage(data);
    }
}
