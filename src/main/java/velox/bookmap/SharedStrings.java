package velox.bookmap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class SharedStrings {

	/**
	 * Iterating values still requires synchronizing on the set itself.
	 */
	public static final class Registry {

		// Thread-safe set of strings shared across the application
		public static Set<String> values = Collections.synchronizedSet(new HashSet<String>());
	}
}
