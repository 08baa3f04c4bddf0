package velox.bookmap;

import java.util.Random;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;

/**
 * Generates a random walk book and trades for one instrument of the RandomProvider, on its own thread.
 */
class RandomFeed {

    private static final int LEVELS = 10;

    private final RandomProvider provider;
    private final String alias;
    private final Random random = new Random();
    private final Thread thread;

    private volatile boolean running;
    private volatile int delayMillis = 10;
    private int bestBid = 1000;

    RandomFeed(RandomProvider provider, InstrumentInfo info) {
        this.provider = provider;
        this.alias = info.symbol;
        this.thread = new Thread(this::run, "RandomFeed-" + alias);
        thread.setDaemon(true);
    }

    /** Sets the pause between generated events; 0 generates as fast as possible. */
    void prepare(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    void start() {
        running = true;
        thread.start();
    }

    void shutdown() {
        running = false;
        thread.interrupt();
    }

    private int randomSize() {
        return 1 + random.nextInt(50);
    }

    private void run() {
        for (int i = 0; i < LEVELS; i++) {
            provider.fireDepth(alias, true, bestBid - i, randomSize());
            provider.fireDepth(alias, false, bestBid + 1 + i, randomSize());
        }
        while (running) {
            int step = bestBid <= LEVELS ? 1 : random.nextInt(3) - 1;
            if (step > 0) {
                // buyers take the best ask: the book moves one tick up
                provider.fireTrade(alias, bestBid + 1, randomSize(), new TradeInfo(false, true, true, false));
                provider.fireDepth(alias, false, bestBid + 1, 0);
                provider.fireDepth(alias, false, bestBid + 1 + LEVELS, randomSize());
                provider.fireDepth(alias, true, bestBid - LEVELS + 1, 0);
                bestBid++;
                provider.fireDepth(alias, true, bestBid, randomSize());
            } else if (step < 0) {
                // sellers take the best bid: the book moves one tick down
                provider.fireTrade(alias, bestBid, randomSize(), new TradeInfo(false, false, true, false));
                provider.fireDepth(alias, true, bestBid, 0);
                provider.fireDepth(alias, true, bestBid - LEVELS, randomSize());
                provider.fireDepth(alias, false, bestBid + LEVELS, 0);
                bestBid--;
                provider.fireDepth(alias, false, bestBid + 1, randomSize());
            } else {
                boolean isBid = random.nextBoolean();
                int level = random.nextInt(LEVELS);
                provider.fireDepth(alias, isBid, isBid ? bestBid - level : bestBid + 1 + level, randomSize());
            }
            if (delayMillis > 0) {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
