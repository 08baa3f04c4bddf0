/*
 * Logs instrument, order, status and balance traffic and then forwards each call unchanged to the
 * next layer. Instrument events go to info, order events to trade, and status and balance updates
 * to debug.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.layers.Layer1ApiRelay;

public final class LoggingRelay extends Layer1ApiRelay {

	public LoggingRelay(Layer1ApiProvider listener) {
		super(listener);
	}

	/* (non-Javadoc)
	 * @see velox.api.layer1.layers.Layer1ApiRelay#onInstrumentAdded(java.lang.
	 * String, velox.api.layer1.data.InstrumentInfo)
	 */
	@Override
	public final void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
		// The entry lists alias, full name, symbol, exchange and type, then the whole toString in
		// braces. A null instrumentInfo throws here, before the event is forwarded.
		Log.info("onInstrumentAdded " + alias + " " + instrumentInfo.fullName + " " + instrumentInfo.symbol + " " + instrumentInfo.exchange + " "
				+ instrumentInfo.type + "{" + instrumentInfo + "}");
		// Forwarding comes after logging, so the entry is written even if a later layer throws.
		super.onInstrumentAdded(alias, instrumentInfo);
	}

	/* (non-Javadoc)
	 * @see
	 * velox.api.layer1.layers.Layer1ApiRelay#onInstrumentRemoved(java.lang.String)
	 */
	@Override
	public final void onInstrumentRemoved(String alias) {
		Log.info("onInstrumentRemoved " + alias);
		super.onInstrumentRemoved(alias);
	}

	/* (non-Javadoc)
	 * @see velox.api.layer1.layers.Layer1ApiRelay#onInstrumentAlreadySubscribed(
	 * java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public final void onInstrumentAlreadySubscribed(String alias, String symbol, String exchange) {
		Log.info("onInstrumentAlreadySubscribed " + alias + " " + symbol + " " + exchange);
		super.onInstrumentAlreadySubscribed(alias, symbol, exchange);
	}

	/* (non-Javadoc)
	 * @see
	 * velox.api.layer1.layers.Layer1ApiRelay#onInstrumentNotFound(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public final void onInstrumentNotFound(String alias, String symbol, String exchange) {
		Log.info("onInstrumentNotFound " + alias + " " + symbol + " " + exchange);
		super.onInstrumentNotFound(alias, symbol, exchange);
	}

	/* (non-Javadoc)
	 * @see
	 * velox.api.layer1.layers.Layer1ApiRelay#onOrderUpdated(velox.api.layer1.data
	 * .OrderInfoUpdate)
	 */
	@Override
	public final void onOrderUpdated(OrderInfoUpdate orderInfo) {
		// Calling toString explicitly means a null update throws NullPointerException before it
		// reaches super. The same holds for the other explicit toString calls below.
		Log.trade("onOrderUpdated: " + orderInfo.toString());
		super.onOrderUpdated(orderInfo);
	}

	/* (non-Javadoc)
	 * @see velox.api.layer1.layers.Layer1ApiRelay#onOrderExecuted(velox.api.layer1
	 * .data.ExecutionInfo)
	 */
	@Override
	public final void onOrderExecuted(ExecutionInfo executionInfo) {
		// Executions are logged at trade level like order updates, so both share one log stream.
		Log.trade("onOrderExecuted: " + executionInfo.toString());
		super.onOrderExecuted(executionInfo);
	}

	/* (non-Javadoc)
	 * @see velox.api.layer1.layers.Layer1ApiRelay#onStatus(velox.api.layer1.data.
	 * StatusInfo)
	 */
	@Override
	public final void onStatus(StatusInfo statusInfo) {
		// Status updates can be frequent, which is why they are logged at debug rather than trade
		// level.
		Log.debug("onStatus: " + statusInfo.toString());
		super.onStatus(statusInfo);
	}

	/* (non-Javadoc)
	 * @see
	 * velox.api.layer1.layers.Layer1ApiRelay#onBalance(velox.api.layer1.data.BalanceInfo)
	 */
	@Override
	public final void onBalance(BalanceInfo balanceInfo) {
		// Balance updates are logged at debug level and then forwarded unchanged.
		Log.debug("onBalance: " + balanceInfo.toString());
		super.onBalance(balanceInfo);
	}

	/* (non-Javadoc)
	 * @see velox.api.layer1.layers.Layer1ApiRelay#sendOrder(velox.api.layer1.data
	 * .OrderSendParameters)
	 */
	@Override
	public final void sendOrder(OrderSendParameters orderSendParameters) {
		// The request is logged before it is sent, so the entry shows what was asked even if
		// sending fails downstream.
		Log.trade("sendOrder: " + orderSendParameters.toString());
		super.sendOrder(orderSendParameters);
	}

	/* (non-Javadoc)
	 * @see
	 * velox.api.layer1.layers.Layer1ApiRelay#updateOrder(velox.api.layer1.data
	 * .OrderUpdateParameters)
	 */
	@Override
	public final void updateOrder(OrderUpdateParameters orderUpdateParameters) {
		// Cancels, resizes and other updates are logged in the same trade stream as new orders.
		Log.trade("updateOrder: " + orderUpdateParameters.toString());
		super.updateOrder(orderUpdateParameters);
	}

}
