/*
 * Client side of a WebSocket feed, plus blocking REST requests. The constructor connects at once.
 * On open, the session is stored and a text handler time-stamps each message and hands it to the
 * MessageReceiver. A timer can ping and reconnects after ten minutes of silence. Close and error
 * events ask the ReconnectPolicy whether to reconnect, and ConnectionListener callbacks report
 * connect, disconnect and reconnect.
 */
package velox.bookmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import velox.api.layer1.common.Log;

/**
 * Passes received messages to the message receiver and keeps the WebSocket
 * connection alive. A single shared thread is used to send messages.
 */
public class WebSocketClient2 extends Endpoint
{
  
    private Session session = null;
    private WebSocketContainer container;
    private ClientEndpointConfig clientConfig;
    private ConnectionSettings settings;
    private URI uri;
    private LogSink logSink;
    private ReconnectPolicy reconnectPolicy;

    /**
     * Written on the receive path and read on the heartbeat timer thread, hence volatile. It
     * starts at 0, so if nothing has arrived by the first heartbeat tick, the gap exceeds ten
     * minutes and a reconnect follows.
     */
    public volatile long lastMessageTime;

    private Timer heartbeatTimer = new Timer();
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private ConnectionListener listener;
    private MessageReceiver messageReceiver;

    public static final LogSink defaultLogSink = new LogSink() {
        @Override
        public void log(String s) {
            Log.info(s);
        }
    };
    public static final ConnectionListener defaultListener = new ConnectionListener();

    /**
     * Every callback is empty, so subclasses override only those they need; defaultListener is
     * such a no-op instance.
     */
    public static class ConnectionListener {
        public void onStatus(String message) {}
        public void onConnectFinished() {}
        public void onDisconnect() {}
        public void onReconnected() {}
    }

    public interface LogSink {
        void log(String message);
    }

    public interface MessageReceiver {
        void onMessage2(long time, String message);
    }

    /**
     * Consulted by onError and onClose to decide on reconnecting; onOpened is called each time a
     * session opens.
     */
    public interface ReconnectPolicy {
        boolean shouldReconnectOnError(Throwable error);
        boolean shouldReconnectOnClose(CloseReason reason);
        void onOpened();
    }

    public WebSocketClient2(URI uri, ConnectionSettings settings,
        LogSink logSink, MessageReceiver messageReceiver, ConnectionListener listener, ReconnectPolicy reconnectPolicy)
    {
    	
      this.settings = settings;
      this.uri = uri;
      this.logSink = logSink;
      this.messageReceiver = messageReceiver;
      this.listener = listener;
      this.reconnectPolicy = reconnectPolicy;

      this.container = ContainerProvider.getWebSocketContainer();
      this.clientConfig = ClientEndpointConfig.Builder.create().build();
      // Connecting blocks inside the constructor, and a failed connect is only logged, so the
      // object can exist without a session.
      connect();
    }

    private void startHeartbeat() {
        if (!settings.heartbeatEnabled) {
            return;
        }
        Log.info("starting heartbeat");
        // A cancelled Timer cannot take new tasks, so each start replaces it. Cancelling first
        // stops the previous heartbeat from running alongside the new one.
        heartbeatTimer.cancel();
        heartbeatTimer = new Timer();
        

        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (settings.pingEnabled) {
                    try {
                        Log.debug("sending ping");
                        sendMessage(settings.pingMessage);
                        // The sleep holds the timer thread for pingDelay before the silence check
                        // runs.
                        Thread.sleep(settings.pingDelay);
                    } catch (Exception ns) {
                        logError("should not happen", ns);
                    }
                }
                long time = System.currentTimeMillis() - lastMessageTime;
                // The first run comes after 2 minutes, then every 2 minutes (120000 ms). A
                // reconnect starts once more than 600000 ms have passed since the last message.
                if (time > 10 * 60 * 1000) {
                    Log.warn("No data received for long time, reconnecting");
                    reconnect();
                }
            }
        }, 2 * 60 * 1000, 2 * 60 * 1000);
    }

    private void connect() {
      log("connect");
      try
      {
        container.connectToServer(this, clientConfig, uri);
        startHeartbeat();
      }
      catch (DeploymentException | IOException e)
      {
        log("Exception on connect");
        log(e.toString());
      }
      listener.onConnectFinished();
    }
    
    public void reconnect() {
        // disconnect returns true only when an open session was closed. connect runs only when it
        // returned false, that is, when no session was open or closing failed. onReconnected is
        // called in every case.
        boolean disconnected = disconnect();
        if (!disconnected) {
          connect();
        }
        listener.onReconnected();
    }

    public boolean disconnect()
    {
      log("disconnect");
      
      // The finally block calls onDisconnect on every path, including the early return when there
      // is no open session.
      try{
          if (session == null || !session.isOpen()) {
              return false;
          }
          try 
          {
            // When disconnect runs from the heartbeat's own task, Timer.cancel lets that task
            // finish and prevents further runs.
            heartbeatTimer.cancel(); 
	        session.close();
	        session = null;
	        return true;
          } 
          catch (IOException e) 
          {
        	log("disconnect IOException");
	        log(e.toString());
	        return false;
          }
      }
      finally
      {
	  listener.onDisconnect();
      }
    }



    private void dispatchMessage(String msg) {
        long now = System.currentTimeMillis();
        // The same timestamp goes to the receiver and into lastMessageTime for the heartbeat's
        // silence check.
        lastMessageTime = now;
        messageReceiver.onMessage2(now, msg);
    }

    public void handleOpen(Session d1)
    {
      log("onOpen");
      // The session must be stored before registerMessageHandler, which adds the handler through
      // this field.
      session = d1;
      registerMessageHandler();
      reconnectPolicy.onOpened();
    }

    public String sendRestRequest(String message)
    {
      log("sendRestMessage " + message);
      try
      {
        // The message is used as the full URL of a GET request; response lines are concatenated
        // without line separators.
        HttpURLConnection con = (HttpURLConnection)new URL(message).openConnection();
        con.setRequestMethod("GET");
        BufferedReader in = new BufferedReader(
					       new InputStreamReader(con.getInputStream()));
        String inputLine;
	StringBuffer content = new StringBuffer();
	while ((inputLine = in.readLine()) != null) {
          content.append(inputLine);
	}
	in.close();

	return content.toString();
      }
      catch(IOException ex)
      {
        Log.error(ex.toString());

        listener.onStatus("Failed to get market state data. Requesting it again.");
        // On an I/O failure the request is retried after 10 seconds, repeating until it succeeds.
        // An interrupt during the wait ends it with a RuntimeException.
        try {
            TimeUnit.SECONDS.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException("failed to get snapshot", e);
        }
        return sendRestRequest(message);
      }
    }

    public void onClose(Session session, CloseReason closeReason)
    {
        log("onClose " + closeReason);
      if (reconnectPolicy.shouldReconnectOnClose(closeReason)) {
        reconnect();
      }
    }

    public void registerMessageHandler()
    {
        session.addMessageHandler(new MessageHandler.Whole<String>()
        {
          public void onMessage(String message) {
            dispatchMessage(message);
          }
        });
    }

    public void sendMessage(String message)
    {
        log("sendMessage " + message);

        // The session is read when the task runs, not when it is queued. A failed send becomes a
        // RuntimeException held by the Future that submit returns.
        executor.submit(() -> {
        try {
                session.getBasicRemote().sendText(message);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void onOpen(Session session, EndpointConfig endpointConfig)
    {
      handleOpen(session);
    }

    @Override
    public void onError(Session session, Throwable throwable) {
      log("onError");
      log(throwable.toString());
      if (reconnectPolicy.shouldReconnectOnError(throwable)) {
        reconnect();
      }
    }

    private void logError(String logMessage, Exception ex)
    {
      log(logMessage);
      log(ex.toString());
    }

    private void log(String message)
    {
        logSink.log(message);
    }

    public void sendAll(Collection<String> commands)
    {
        for(String command : commands)
        {
            sendMessage(command);
        }
    }

    /**
     * Requests run one after another. Results are keyed by command, so a repeated command keeps
     * only its last response, and the HashMap does not keep request order.
     */
    public Map<String, String> requestAll(Collection<String> commands)
    {
    	Map<String, String> result = new HashMap<String, String>();
        for(String command : commands)
        {
            result.put(command, sendRestRequest(command));
        }
        return result;
    }
}
