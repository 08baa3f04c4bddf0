/*
 * Wraps a provider through ForwardingLayer1ApiProvider to enforce a strategy's lifecycle. Most
 * provider calls throw TargetedRequestOnlyException while no provider is set, and
 * setProvider/clearProvider move this object's listener registration between providers. When
 * tradingStrategy is set, sendOrder and updateOrder accept only the exact parameter object that
 * the delegate guard last recorded; anything else goes to rejectTrading. Strategy update generator
 * messages passing in either direction are wrapped in FilteredStrategyUpdateGenerator unless they
 * are already filtered or annotated.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;

public class StrategyLifecycleGuard extends ForwardingLayer1ApiProvider {

	/**
	 * When enabled, orders that were not passed through the delegate are rejected as trading attempts of a non-trading strategy
	 */
	public boolean tradingStrategy = false;

	/**
	 * Read by any guard whose delegate is this instance; those guards compare it by reference, not
	 * with equals.
	 */
	private OrderSendParameters lastOrderParams = null;
	private OrderUpdateParameters lastUpdateParams = null;

	public StrategyLifecycleGuard(Layer1ApiProvider provider) {
		super(provider);
	}

	public StrategyLifecycleGuard(Layer1ApiProvider provider, boolean extended_operation_mode) {
		super(provider, extended_operation_mode);
	}

	/**
	 * provider is null after clearProvider, until setProvider is called again.
	 */
	private void checkConnected(String symptomatic_method) {
		if (provider == null) {
			throw new TargetedRequestOnlyException(
					String.format("Strategy life cycle is violated! Layer1ApiProvider#%s "
							+ "call was made while strategy was disconnected..", symptomatic_method));
		}
	}

	public final void setProvider(Layer1ApiProvider provider) {
		// The listener registration is moved from the old provider to the new one, so this guard
		// never listens to both.
		ListenableHelper.removeListeners(this.provider, this);
		this.provider = provider;
		ListenableHelper.addListeners(this.provider, this);
	}

	public final void clearProvider() {
		ListenableHelper.removeListeners(this.provider, this);
		this.provider = null;
	}

	@Override
	public void sendOrder(OrderSendParameters orderSendParameters) {
		if (tradingStrategy) {
			Runnable task = null;
			// The order passes only if the delegate's last recorded send is this same object; when
			// delegate is null, every order is rejected. For example, if the delegate recorded P,
			// then sendOrder(P) passes and clears that record, so a second sendOrder(P) is
			// rejected.
			if (delegate == null || delegate.lastOrderParams != orderSendParameters) {
				task = StrategyLifecycleGuard::rejectTrading;
			}
			if (!(delegate == null)) {
				// The record is cleared before the rejection runs, so even a throwing call leaves
				// no stale record behind.
				delegate.lastOrderParams = null;
			}
			if (!(task == null)) {
				task.run();
			}
		}
		// Reached only if no rejection was thrown, because rejectTrading always throws on the
		// calling thread.
		lastOrderParams = orderSendParameters;
		super.sendOrder(orderSendParameters);
	}

	@Override
	public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
		if (tradingStrategy) {
			Runnable task = null;
			if (delegate == null || delegate.lastUpdateParams != orderUpdateParameters) {
				task = StrategyLifecycleGuard::rejectTrading;
			}
			if (!(delegate == null)) {
				delegate.lastUpdateParams = null;
			}
			if (!(task == null)) {
				task.run();
			}
		}
		lastUpdateParams = orderUpdateParameters;
		super.updateOrder(orderUpdateParameters);
	}

	/**
	 * The calling thread always ends by throwing AssertionError, so the order is never recorded or
	 * forwarded.
	 */
	private static void rejectTrading() {
		Runnable tradingPrevention = () -> {
			throw new AssertionError("Strategy that is not marked as trading strategy attempted to trade");
		};
		(ThreadUtils.createThread(tradingPrevention)).start(); // the error is raised on a separate thread as well
		tradingPrevention.run();
	}

	@Override
	public String formatPrice(String alias, double price) {
		checkConnected("formatPrice");
		return super.formatPrice(alias, price);
	}

	@Override
	public void subscribe(SubscribeInfo subscribeInfo) {
		checkConnected("subscribe");
		super.subscribe(subscribeInfo);
	}

	@Override
	public void unsubscribe(String alias) {
		checkConnected("unsubscribe");
		super.unsubscribe(alias);
	}

	@Override
	public void login(LoginData loginData) {
		checkConnected("login");
		super.login(loginData);
	}

	@Override
	public long getCurrentTime() {
		checkConnected("getCurrentTime");
		return super.getCurrentTime();
	}

	@Override
	public void close() {
		checkConnected("close");
		super.close();
	}

	@Override
	public String getSource() {
		checkConnected("getSource");
		return super.getSource();
	}

	@Override
	public Object sendUserMessage(Object data) {
		checkConnected("sendUserMessage");
		// Outgoing generator registrations are wrapped before they reach the provider.
		if (data instanceof Layer1ApiUserMessageAddStrategyUpdateGenerator) {
			data = wrapGenerator((Layer1ApiUserMessageAddStrategyUpdateGenerator) data);
		}
		return super.sendUserMessage(data);
	}

	@Override
	public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
		checkConnected("getSupportedFeatures");
		return super.getSupportedFeatures();
	}

	@Override
	public void onUserMessage(Object data) {
		// Incoming messages get the same wrapping, so a generator is filtered whichever direction
		// its message travels.
		if (data instanceof Layer1ApiUserMessageAddStrategyUpdateGenerator) {
			data = wrapGenerator((Layer1ApiUserMessageAddStrategyUpdateGenerator) data);
		}
		super.onUserMessage(data);
	}

	private static Layer1ApiUserMessageAddStrategyUpdateGenerator wrapGenerator(
			Layer1ApiUserMessageAddStrategyUpdateGenerator data) {
		// The check compares the exact class, so a subclass of FilteredStrategyUpdateGenerator
		// counts as unfiltered. Wrapping happens only when the generator is both unfiltered and
		// unannotated.
		boolean isUnfiltered = data.generator.getClass() != FilteredStrategyUpdateGenerator.class;
		boolean isUnannotated = data.generator.getClass().getAnnotation(RuntimeTagFour.class) == null;
		if (isUnfiltered && isUnannotated) {
			// A new message is built that keeps every other field and swaps in the wrapped
			// generator; the incoming message object is not modified.
			data = new Layer1ApiUserMessageAddStrategyUpdateGenerator(data.strategyClass, data.generatorName,
					data.isAdd, data.shouldReceiveHistory, new FilteredStrategyUpdateGenerator(data.generator),
					data.info);
		}
		return data;
	}

}
