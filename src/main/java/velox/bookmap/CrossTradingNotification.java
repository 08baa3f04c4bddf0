package velox.bookmap;

/** User message telling that cross platform trading is enabled between two providers. */
public class CrossTradingNotification {
    public final String title;
    public final String html;
    public final String key;

    public CrossTradingNotification(String title, String html, String key) {
        this.title = title;
        this.html = html;
        this.key = key;
    }

    @Override
    public String toString() {
        return "CrossTradingNotification [title=" + title + ", key=" + key + "]";
    }
}
