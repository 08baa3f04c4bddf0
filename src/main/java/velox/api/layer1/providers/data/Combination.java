package velox.api.layer1.providers.data;

public class Combination<T, M> {
    public final T first;
    public final M second;

    public Combination(T first, M second) {
        this.first = first;
        this.second = second;
    }
}
