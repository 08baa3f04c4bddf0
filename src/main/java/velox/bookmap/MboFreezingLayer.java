/*
 * Per-instrument freezing of MBO events: a FreezeRequest user message with frozen set creates a
 * FrozenState, after which send, replace and cancel calls for that alias are folded into one
 * MboAggregationEvent instead of being forwarded. An unfreeze request removes the state and
 * replays the aggregation upward, new orders first and then the price and size updates. Other user
 * messages pass through unchanged.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.datastructure.events.MboAggregationEvent;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * Freezes reception of MBO data for a particular instrument: while frozen, updates are aggregated,
 * and they are released into the layers above when the instrument is unfrozen.
 */
public final class MboFreezingLayer extends Layer1ApiRelay {
	/**
	 * A struct for command that controls the freeze. False -- means unfreeze
	 */
	public final static class FreezeRequest {
		public final String instrument;
		public final boolean frozen;
		public final long unfreezeTime;

		private FreezeRequest(String instrument, boolean frozen,
				long unfreezeTime) {
			this.instrument = instrument;
			this.frozen = frozen;
			this.unfreezeTime = Long.MAX_VALUE;
		}

		public FreezeRequest(String instrument, boolean frozen) {
			this(instrument, frozen, Long.MAX_VALUE);
		}
	}

	final class FrozenState {
		private final MboAggregator updateBuffer;

		private String instrument;
		private long unfreezeTime;
		/**
		 * Accumulated result that is replayed on unfreeze; onMboSend also reads its updates map
		 * directly to classify a send.
		 */
		MboAggregationEvent aggregation;

		public FrozenState(FreezeRequest fr) {
			updateBuffer = new MboAggregator();
			aggregation = new MboAggregationEvent(0) ;

			this.instrument = fr.instrument;
			this.unfreezeTime = fr.unfreezeTime;
		}

		public void addUpdate(String orderId, int price, int size) {
			updateBuffer.addEntry(aggregation, new MboReplaceEvent(0, orderId, price, size));

			checkExpiry();
		}

		void checkExpiry() {
			// Unfreezing goes through onUserMessage so an expired freeze is flushed the same way
			// as an explicit unfreeze request.
			if (unfreezeTime < getCurrentTime()) {
				MboFreezingLayer.this.onUserMessage(new FreezeRequest(instrument, false));
			}
		}
	}

	private final HashMap<String, FrozenState> frozenInstruments = new HashMap<>();

	public MboFreezingLayer(Layer1ApiProvider provider) {
		super(provider);
	}

	@Override
	public final void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
		FrozenState state = frozenInstruments.get(alias);
		if (state == null) {
			super.onMboSend(alias, orderId, isBid, price, size);
		} else {
			// A send for an order already present among the updates is recorded as a price and
			// size change of that order rather than as a new order.
			if (state.aggregation.updates.containsKey(orderId)) {
				state.addUpdate(orderId, price, size);
			} else {
				state.updateBuffer.addEntry(state.aggregation, new MboSendEvent(0, orderId, isBid, price, size));
				state.checkExpiry();
			}
		}
	}

	@Override
	public final void onMboReplace(String alias, String orderId, int price, int size) {
		FrozenState state = frozenInstruments.get(alias);
		if (state == null) {
			super.onMboReplace(alias, orderId, price, size);
		} else {
			state.addUpdate(orderId, price, size);
		}
	}

	@Override
	public final void onMboCancel(String alias, String orderId) {
		FrozenState state = frozenInstruments.get(alias);
		if (state == null) {
			super.onMboCancel(alias, orderId);
		} else {
			state.updateBuffer.addEntry(state.aggregation, new MboCancelEvent(0, orderId));
			state.checkExpiry();
		}
	}

	@Override
	public final void onUserMessage(Object data) {
		if (data instanceof FreezeRequest) {
			FreezeRequest fr = (FreezeRequest)data;
			String instrument = fr.instrument;
			if (fr.frozen) {
				// putIfAbsent keeps the first freeze and its buffered events; a second freeze
				// request only logs a warning.
				FrozenState state = frozenInstruments.putIfAbsent(instrument, new FrozenState(fr));
				if (state != null) {
					Log.warn("Mbo was frozen twice for " + instrument);
				}
			} else {
				FrozenState state = frozenInstruments.remove(instrument);
				if (state != null) {
					// New orders are replayed before updates so that a later replace or cancel
					// refers to an order the layers above already know.
					for (Map.Entry<String, MboAggregationEvent.Order> newSend : state.aggregation.newOrders.entrySet()) {
						String orderId = newSend.getKey();
						MboAggregationEvent.Order order = newSend.getValue();
						super.onMboSend(instrument, orderId, order.isBid, order.price, order.size);
					}

					for (Map.Entry<String, MboAggregationEvent.PriceSizeUpdate> update : state.aggregation.updates.entrySet()) {
						String orderId = update.getKey();
						MboAggregationEvent.PriceSizeUpdate value = update.getValue();
						// A size of zero in the aggregated update means the order is gone, so it
						// is replayed as a cancel; any other size becomes a replace with the final
						// price and size.
						if (value.size == 0) {
							super.onMboCancel(instrument, orderId);
						} else {
							super.onMboReplace(instrument, orderId, value.price, value.size);
						}
					}
				} else {
					Log.warn("unfreezing mbo for instrument that was not frozen: " + instrument);
				}
			}
		} else {
			super.onUserMessage(data);
		}
	}
}
