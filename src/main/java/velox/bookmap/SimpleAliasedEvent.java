/*
 * Adds nothing to AliasedEvent and carries only an alias and a description.
 */
package velox.bookmap;

public class SimpleAliasedEvent extends AliasedEvent {

	public SimpleAliasedEvent(String alias, String description) {
		super(alias, description);
	}

}
