package velox.api.layer1.layers.strategies.interfaces;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class CustomGeneratedEventAliased {
    public final CustomGeneratedEvent event;
    public final String alias;

    public CustomGeneratedEventAliased(CustomGeneratedEvent event, String alias) {
        this.event = event;
        this.alias = alias;
    }

    @Override
    public String toString() {
        return "CustomGeneratedEventAliased [event=" + event + ", alias=" + alias + "]";
    }
}
