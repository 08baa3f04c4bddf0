/*
 * Reports that an instrument has become available under an alias, carrying its description, as an
 * event of type INSTRUMENT_ADDED.
 */
package velox.bookmap;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.datastructure.events.Event;

public class InstrumentAddedEvent extends Event {

    /**
     * Both fields are public and not final, so code holding the event can replace them after it is
     * built.
     */
    public String alias;
    public InstrumentInfo instrumentInfo;
    
    public InstrumentAddedEvent(long time, String alias, InstrumentInfo instrumentInfo) {
        super(time, EventType.INSTRUMENT_ADDED);
        this.alias = alias;
        this.instrumentInfo = instrumentInfo;
    }

    @Override
    public String toString() {
        return "InstrumentAddedEvent [time = " + time + ", alias=" + alias + ", instrumentInfo=" + instrumentInfo + "]";
    }
    
}
