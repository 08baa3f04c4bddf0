/*
 * Builds a fixed set of three name-and-id entries when constructed and hands callers copies of
 * that set.
 */
package velox.bookmap;

import java.util.HashSet;
import java.util.Set;

public class ClientDirectory {

	public class ClientEntry {
		public final String name;
		public final long id;

		public ClientEntry(String name, long id) {
			this.name = name;
			this.id = id;
		}
	}

	private final HashSet<ClientEntry> clients;

	public ClientDirectory() {
		clients = new HashSet<>();
		clients.add(new ClientEntry("A", 1));
		clients.add(new ClientEntry("B", 2));
		clients.add(new ClientEntry("C", 3));
	}

	/**
	 * Returns a new set on each call, so adding to or removing from the result leaves the
	 * directory's own set unchanged.
	 */
	public Set<ClientEntry> getClients() {
		return new HashSet<>(clients);
	}
}
