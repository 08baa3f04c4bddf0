package velox.api.layer1.data;

public class AccountInfo {

    public final String summary;

    public AccountInfo(String summary) {
        this.summary = summary;
    }

    @Override
    public String toString() {
        return summary;
    }
}
