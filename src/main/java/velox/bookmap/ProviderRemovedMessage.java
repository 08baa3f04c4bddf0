package velox.bookmap;

/** User message telling that a provider left cross platform trading. */
public class ProviderRemovedMessage {

    @Override
    public String toString() {
        return "ProviderRemovedMessage";
    }
}
