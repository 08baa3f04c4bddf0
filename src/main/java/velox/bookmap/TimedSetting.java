/*
 * Immutable named setting holding a period with its time unit, an inverted flag and an enabled
 * flag, typed as a TimeSensitiveMessage.
 */
package velox.bookmap;

import java.util.concurrent.TimeUnit;

import velox.bookmap.TimeRequestRelay.TimeSensitiveMessage;

public class TimedSetting implements TimeSensitiveMessage {
    public final String name;
    public final int period;
    public final TimeUnit unit;
    public final boolean inverted;
    public final boolean enabled;

    /**
     * Defaults to a period of 0 minutes, not inverted, and enabled.
     */
    public TimedSetting(String name) {
        this(name, 0, TimeUnit.MINUTES, false, true);
    }

    public TimedSetting(String name, int period, TimeUnit unit, boolean inverted, boolean enabled) {
        this.name = name;
        this.period = period;
        this.unit = unit;
        this.inverted = inverted;
        this.enabled = enabled;
    }
}
