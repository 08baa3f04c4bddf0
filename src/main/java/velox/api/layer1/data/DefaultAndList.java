package velox.api.layer1.data;

import java.util.List;

public class DefaultAndList<T> {

    public final T valueDefault;
    public final List<T> valueOptions;

    public DefaultAndList(T valueDefault, List<T> valueOptions) {
        this.valueDefault = valueDefault;
        this.valueOptions = valueOptions;
    }
}
