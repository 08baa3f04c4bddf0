/*
 * Base for order-stream consumers. Subclasses supply a name and handle order, reset, free-form
 * event and open/high/low/close callbacks. This class keeps an active flag that starts true and
 * that deactivate clears.
 */
package velox.bookmap;

import java.time.LocalDateTime;

public abstract class AbstractOrderListener {

    protected boolean active = true;

    public void deactivate() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public abstract String getName();

    public abstract void onOrder(double price, double size, String orderId, int isBid, int isActive,
                                 String eventType, LocalDateTime orderUpdateTime);

    public abstract void onReset();

    public abstract void onEvent(String eventType, String value);

    public abstract void onLevel (int openPriceInTicks, int highPriceInTicks, int lowPriceInTicks, int closePriceInTicks);
}
