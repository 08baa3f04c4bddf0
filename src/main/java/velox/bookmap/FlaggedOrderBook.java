/*
 * Extends the library OrderBook with two boolean flags, both starting false.
 */
package velox.bookmap;

import velox.api.layer1.layers.utils.OrderBook;

class FlaggedOrderBook extends OrderBook {
	boolean snapshotSent = false;
	boolean subscribed = false;
}
