/*
 * Holds immutable settings for one named time interval, sent as a TimedThreadRelay.UserMessage.
 */
package velox.bookmap;

import java.util.concurrent.TimeUnit;

public class TimeIntervalConfig implements TimedThreadRelay.UserMessage {
		public final String name;
		public final int duration;
		public final TimeUnit timeUnit;
		public final boolean skipFirst;
		public final boolean enabled;
		
		public TimeIntervalConfig(String name) {
			// Defaults to a duration of zero minutes, with the first interval not skipped and the
			// interval enabled.
			this(name, 0, TimeUnit.MINUTES, false, true);
		}
		
		public TimeIntervalConfig(String name, int duration, TimeUnit timeUnit, boolean skipFirst, boolean enabled) {
			this.name = name;
			this.duration = duration;
			this.timeUnit = timeUnit;
			this.skipFirst = skipFirst;
			this.enabled = enabled;
		}
}
