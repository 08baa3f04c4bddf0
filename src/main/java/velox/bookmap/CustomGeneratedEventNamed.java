/*
 * Aliased custom generated event that also records the full name of the indicator it belongs to.
 * Both the event and alias go to the superclass, and only the name is stored here.
 */
package velox.bookmap;

import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;

public final class CustomGeneratedEventNamed extends CustomGeneratedEventAliased {
    public final String indicatorFullName;


    public CustomGeneratedEventNamed(CustomGeneratedEvent event, String alias, String indicatorFullName) {
        super(event, alias);
        this.indicatorFullName = indicatorFullName;
    }

    @Override
    public final String toString() {
        // The superclass text is embedded, so the output shows both the name and the alias
        // details.
        return "CustomGeneratedEventAliasedNamed [indicatorFullName=" + indicatorFullName + ", toString()="
                + super.toString() + "]";
    }
}
