/*
 * Postpones each connection-lost notification by a fixed delay on the Timer's background thread
 * and drops it if the connection is restored first.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * This layer will notify layers above that a connection was permanently lost only after some delay.
 * If connectionRestored() happens within this timeout, than connectionLost() will never be
 * notified.
 */
public final class DelayedDisconnectLayer extends Layer1ApiRelay {
  /**
   * Five seconds: a loss followed by a restore three seconds later reaches no layer above, while a
   * restore after six seconds delivers both events.
   */
  private long disconnectDelayMillis = TimeUnit.SECONDS.toMillis(5);

  private Timer timer = new Timer();
  private List<TimerTask> pendingDisconnects = new ArrayList<>();

  public DelayedDisconnectLayer(Layer1ApiProvider provider) {
    super(provider);
  }

  @Override
  public final void onConnectionLost(DisconnectionReason reason, String reasonString) {
    TimerTask disconnect =
        new TimerTask() {
          @Override
          public final void run() {
            DelayedDisconnectLayer.super.onConnectionLost(reason, reasonString);

            pendingDisconnects.remove(this);
          }
        };

    timer.schedule(disconnect, disconnectDelayMillis);

    pendingDisconnects.add(disconnect);
  }

  @Override
  public final void onConnectionRestored() {
    // A restore is forwarded only when no loss is pending; otherwise the pending losses are
    // cancelled and the restore is swallowed, since the layers above never saw the loss.
    if (pendingDisconnects.isEmpty()) {
      super.onConnectionRestored();
    } else {
      for (TimerTask disconnect : pendingDisconnects) {
        disconnect.cancel();
      }

      pendingDisconnects.clear();
    }
  }
}
