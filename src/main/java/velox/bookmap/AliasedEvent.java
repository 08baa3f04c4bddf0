/*
 * Holds an alias and a description in final fields for the event subclasses to inherit.
 */
package velox.bookmap;

public class AliasedEvent {
	
	public final String alias;
	public final String description;


	public AliasedEvent(String alias, String description) {
		this.alias = alias;
		this.description = description;
	}

}
