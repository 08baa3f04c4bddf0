package velox.api.layer1.messages;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class UserMessageLayersChainCreatedTargeted {
    public final Class<?> targetClass;
    public final boolean isNew;

    public UserMessageLayersChainCreatedTargeted(Class<?> targetClass, boolean isNew) {
        this.targetClass = targetClass;
        this.isNew = isNew;
    }

    public boolean isTargeted() {
        return targetClass != null;
    }
}
