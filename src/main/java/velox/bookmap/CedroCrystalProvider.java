/*
 * Provider for the Cedro Crystal servers. It builds a CommandConnection from the configured hosts
 * and ports and registers the book, instrument, trade, error and SYN handlers on it. It maps
 * connection errors to admin-listener callbacks. Subscribing is asynchronous: a SubscribeTask runs
 * on a two-thread pool, sends the quote request and leaves a SubscriptionInstrumentListener that
 * finishes the setup once instrument details arrive. Login state and the last reported connection
 * event are read and written only through synchronized accessors; the event suppresses repeated
 * loss reports and triggers onConnectionRestored on the next login. Order sending and updating
 * throw UnsupportedOperationException.
 */
package velox.bookmap;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.BmSimpleHistoricalDataInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.UserPasswordDemoLoginData;

public final class CedroCrystalProvider
      extends BaseTradingProvider implements PrimaryProvider
{
   /**
    * The short id is resolved through the JDK's ZoneId.SHORT_IDS table; the zone turns
    * exchange-local trade times into epoch instants.
    */
   static final ZoneId exchangeZone = ZoneId.of(ZoneId.SHORT_IDS.get("BET"));

   final CommandConnection connection;
   final Layer1ApiInstrumentListener instrumentListener;
   final Layer1ApiDataListener dataListener;
   final OrderBookHandler subscriptionRegistry;
   final CedroMessageParser pendingInstruments;
   final TradeHandler tradeRegistry;
   Layer1ApiAdminListener adminListener;
   private ExecutorService executor;
   private boolean loggedIn;
   private ErrorCode lastConnectionEvent;

   /**
    * AppConfig hosts and ports take precedence when non-null; otherwise the CedroConnectionConfig
    * values are used.
    */
   public CedroCrystalProvider() {
      this(new CommandConnection (
            ObjectUtils.firstNonNull(AppConfig.hosts, CedroConnectionConfig.hosts), ObjectUtils
            .firstNonNull(AppConfig.ports, CedroConnectionConfig.ports)));
   }

   private CedroCrystalProvider(CommandConnection connection) {
      // Subscribe tasks run on this pool, so at most two subscriptions are processed at once.
      this.executor = Executors.newFixedThreadPool(2);
      this.loggedIn = false;
      // The broadcasters forward each call to every listener registered on this provider.
      this.adminListener = getAdminListenerBroadcaster();
      this.instrumentListener = getInstrumentListenerBroadcaster();
      this.dataListener = getDataListenerBroadcaster();
      this.connection = connection;
      this.subscriptionRegistry = new OrderBookHandler();
      this.pendingInstruments = new CedroMessageParser();
      this.tradeRegistry = new TradeHandler();
      ErrorHandler errorHandler;
      (errorHandler = new ErrorHandler()).register(new ErrorListener() {
         // Simultaneous login is reported at most once for the life of this provider; the flag is
         // never reset.
         private boolean simultaneousLoginHandled = false;

          @Override
          public final void onError(ErrorCode errorCode, String... errorValues) {
             switch(errorCode) {
             case CONNECTION_LOST:
                System.out.println("Connection lost");
                // While CONNECTION_LOST is still recorded, further losses are not reported again;
                // onLoggedIn clears the record.
                if (CedroCrystalProvider.this.isNewEvent(errorCode)) {
                   // The second error value, when present, becomes the message text; otherwise an
                   // empty string is used.
                   CedroCrystalProvider.this.adminListener.onConnectionLost(DisconnectionReason.NO_INTERNET, errorValues.length >=2 ? errorValues[1] : "");
                   CedroCrystalProvider.this.setConnectionEvent(errorCode);
                }
                break;
             case CONNECTION_REFUSED:
                System.out.println("Connection refused " + CedroCrystalProvider.this.isLoggedIn()
                                         + " " + CedroCrystalProvider.this.lastConnectionEvent);
                // A refusal counts as a new loss only if neither a refusal nor a loss is already
                // recorded. Example: after a recorded CONNECTION_LOST, a refusal during
                // reconnection falls to the else-branch. That branch acts only before the first
                // login, where it disconnects and reports a failed login.
                if (CedroCrystalProvider.this.isNewEvent(errorCode) && CedroCrystalProvider.this
                                                                           .isNewEvent(ErrorCode
                                                                                             .CONNECTION_LOST)) {

                   CedroCrystalProvider.this.adminListener.onConnectionLost(DisconnectionReason.NO_INTERNET, errorValues.length >=2 ? errorValues[1] : "");
                   CedroCrystalProvider.this.setConnectionEvent(errorCode);
                } else if (!CedroCrystalProvider.this.isLoggedIn()) {
                   connection.disconnect();
                   CedroCrystalProvider.this.adminListener
                         .onLoginFailed(LoginFailedReason.NO_INTERNET_CONNECTION,
                               "Can't connect to Cedro Crystal Servers");
                }
                break;
             case SIMULTANEOUS_LOGIN:
                if (!this.simultaneousLoginHandled) {
                   CedroCrystalProvider.this.adminListener
                         .onConnectionLost(DisconnectionReason.SIMULTANEOUS_LOGIN, errorValues.length >=2 ? errorValues[1] : "");
                   this.simultaneousLoginHandled = true;
                }
                break;
             case SYMBOL_NOT_FOUND:
                // Index 0 holds the command that failed and index 1 the symbol, so at least two
                // values are required.
                String symbol = errorValues[1];
                String command;
                // Failures of unsubscribe commands are ignored; unsubscribe itself sends
                // unsubscribe commands for every message type, and reacting to those failures
                // would call unsubscribe again.
                if (!MessageType.isUnsubscribeCommand(command = errorValues[0])) {
                   CedroCrystalProvider.this.unsubscribe(symbol);
                   CedroCrystalProvider.this.instrumentListener.onInstrumentNotFound(symbol, null, null);
                }
                break;
             default:
                // Only the four codes listed by getErrorCodes are expected here; any other code
                // throws.
                throw new RuntimeException("incorrect implementation");
             }

          }

          @Override
          public final List<ErrorCode> getErrorCodes() {
             return Arrays.asList(ErrorCode.CONNECTION_LOST, ErrorCode.CONNECTION_REFUSED,
                   ErrorCode.SIMULTANEOUS_LOGIN, ErrorCode.SYMBOL_NOT_FOUND);
          }
      });
      connection.addListener(this.subscriptionRegistry);
      connection.addListener(this.pendingInstruments);
      connection.addListener(this.tradeRegistry);
      connection.addListener(errorHandler);
      connection.addListener(new SynHandler(connection));
      // Raw traffic is prefixed with "<-" for incoming and "->" for outgoing text, then passed to
      // the admin listeners.
      connection.setRawLogger((BiConsumer<Boolean, String>) (incoming, text) -> {
         this.onRawData((incoming.booleanValue() ? "<-" : "->") + text);
      });
      // The provider listens to its own admin events to track login state and to freeze books when
      // the connection drops.
      this.addListener(new Layer1ApiAdminListener() {
         @Override
         public final void onLoginFailed(LoginFailedReason reason, String message) {
            Log.info("onLoginFailed +" + reason);
            // Failures other than these three still mark the provider as logged in, so later
            // refusals are handled as connection losses, not as login failures.
            if (reason != LoginFailedReason.NO_INTERNET_CONNECTION && reason != LoginFailedReason.FATAL && reason != LoginFailedReason.NO_LOCAL_CONNECTION) {
               CedroCrystalProvider.this.onLoggedIn();
            }
         }

          @Override
         public final void onLoginSuccessful() {
            CedroCrystalProvider.this.onLoggedIn();
         }

          @Override
         public final void onConnectionLost(DisconnectionReason reason, String message) {
            // Sends a freeze request for each currently subscribed alias through the admin
            // listeners.
            Iterator iterator = CedroCrystalProvider.this.subscriptions.keySet().iterator();

            while(iterator.hasNext()) {
               String tickerId = (String)iterator.next();

               adminListener.onUserMessage(new MboFreezingLayer.FreezeRequest(tickerId, true));
            }

         }

          @Override
         public final void onConnectionRestored() {
            // onLoggedIn clears lastConnectionEvent before broadcasting onConnectionRestored, so
            // this re-entry finds nothing recorded and does not broadcast again.
            CedroCrystalProvider.this.onLoggedIn();
         }

          @Override
         public final void onSystemTextMessage(String message, SystemTextMessageType type) {
         }

          @Override
         public final void onUserMessage(Object data) {
         }
      });
   }


   @Override
   public final Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
      Layer1ApiProviderSupportedFeaturesBuilder builder;
      (builder = new Layer1ApiProviderSupportedFeaturesBuilder())
            .setExchangeUsedForSubscription(false);
      builder.setTypeUsedForSubscription(false);
      builder.setHistoricalDataInfo(
            new BmSimpleHistoricalDataInfo("http://historicaldata.example:8080/historical-data-server-1.0/"));
      return builder.build();
   }

   @Override
   public final void login(LoginData loginData) {
      // A LoginDataPair is unwrapped to its first element.
      if (loginData instanceof LoginDataPair) {
         loginData = ((LoginDataPair) loginData).firstData;
      }

      UserPasswordDemoLoginData credentials;
      // Any other login data type fails the cast with ClassCastException; both user and password
      // must be non-null and non-empty.
      if ((credentials = (UserPasswordDemoLoginData) loginData).user != null
                                                                  && !credentials.user.isEmpty()
                                                                  && credentials.password != null
                                                                  && !credentials.password
            .isEmpty()) {
         // The admin broadcaster is passed on so the connection can report the login outcome to
         // every admin listener.
         this.connection
               .connect(credentials.user, credentials.password, this.getAdminListenerBroadcaster());
      } else {
         this.adminListener
               .onLoginFailed(LoginFailedReason.WRONG_CREDENTIALS, "Empty username/password not allowed");
      }
   }

   @Override
   public final String getSource() {
      return "Cedro Crystal";
   }

   @Override
   public final void close() {
      this.connection.disconnect();
   }

   @Override
   public final void subscribe(SubscribeInfo subscribeInfo) {
      String alias = subscribeInfo.symbol;
      String exchange = subscribeInfo.exchange;
      String type = subscribeInfo.type;
      // Trims, upper-cases and removes all whitespace, e.g. " petr 4 " becomes "PETR4"; the
      // normalized form is the key in subscriptions, while the callbacks below get the symbol as
      // given.
      alias = StringUtils.upperCase(StringUtils.trim(alias)).replaceAll("\\s+", "");
      if (this.subscriptions.containsKey(alias)) {
         this.instrumentListener.onInstrumentAlreadySubscribed(subscribeInfo.symbol, exchange, type);
      } else if (alias.isEmpty()) {
         this.instrumentListener.onInstrumentNotFound(subscribeInfo.symbol, exchange, type);
      } else {
         // The instrument is added to subscriptions only later, when
         // SubscriptionInstrumentListener receives the instrument details.
         this.executor.submit(new SubscribeTask(this, alias, subscribeInfo.symbol, type));
      }

   }

   @Override
   public final void unsubscribe(String alias) {
      String normalizedAlias = StringUtils.upperCase(StringUtils.trim(alias));
      // Trimming and upper-casing an already normalized alias gives the same string, so both keys
      // are equal.
      String bookKey = StringUtils.upperCase(StringUtils.trim(normalizedAlias));
      this.subscriptionRegistry.unregister(bookKey);
      this.tradeRegistry.unregister(normalizedAlias);
      this.pendingInstruments.removeHandlerBySymbol(normalizedAlias);
      MessageType[] commands;
      int count = (commands = MessageType.values()).length;

      // An unsubscribe command is sent for every message type, whether or not that stream was
      // requested; SYMBOL_NOT_FOUND replies to these are ignored in the error handler.
      for (int i = 0; i < count; ++i) {
         MessageType command = commands[i];
         Object[] args = new Object[0];
         this.connection.sendCommand(command.createUnsubscribe(normalizedAlias, args));
      }

      BaseTradingProvider.SubscribedInstrument removed;
      // onInstrumentRemoved fires only if the instrument had completed subscription and was still
      // registered.
      if ((removed = this.subscriptions.remove(normalizedAlias)) != null) {
         removed.subscribed = false;
         this.instrumentListener.onInstrumentRemoved(normalizedAlias);
      }

   }

   @Override
   public final void sendOrder(OrderSendParameters orderSendParameters) {
      throw new UnsupportedOperationException("#sendOrder()");
   }

   @Override
   public final void updateOrder(OrderUpdateParameters orderCancelParameters) {
      throw new UnsupportedOperationException("#updateOrder()");
   }

   /**
    * Called from login success, from connection restored, and from recoverable login failures.
    */
   private synchronized void onLoggedIn() {
      this.loggedIn = true;
      if (this.lastConnectionEvent != null) {
         this.setConnectionEvent(null);
         this.adminListener.onConnectionRestored();
      }

   }

   private synchronized boolean isLoggedIn() {
      return this.loggedIn;
   }

   private synchronized void setConnectionEvent(ErrorCode errorCode) {
      this.lastConnectionEvent = errorCode;
   }

   // An event is new unless it is the one already being reported
   private synchronized boolean isNewEvent(ErrorCode errorCode) {
      // With nothing recorded (null), every code is new; e.g. once CONNECTION_LOST is recorded,
      // isNewEvent(CONNECTION_LOST) is false and isNewEvent(CONNECTION_REFUSED) is true.
      return this.lastConnectionEvent != null && this.lastConnectionEvent.equals(errorCode) ? false
            : true;
   }
}
