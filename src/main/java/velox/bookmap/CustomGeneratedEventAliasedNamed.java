/*
 * Extends the aliased generated-event wrapper with an immutable indicator full name, passing the
 * event and alias unchanged to the superclass.
 */
package velox.bookmap;

import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;

public class CustomGeneratedEventAliasedNamed extends CustomGeneratedEventAliased {

    public final String indicatorFullName;

    public CustomGeneratedEventAliasedNamed(CustomGeneratedEvent customGeneratedEvent, String alias,
            String indicatorFullName) {
        super(customGeneratedEvent, alias);
        this.indicatorFullName = indicatorFullName;
    }

    /**
     * Output nests the superclass string after the name, so both parts appear in logs.
     */
    @Override
    public String toString() {
        return "CustomGeneratedEventAliasedNamed [indicatorFullName=" + indicatorFullName + ", toString()="
                + super.toString() + "]";
    }



}
