/*
 * Pairs an integer id with a text label; only the id is package-visible.
 */
package velox.bookmap;

public final class IdLabel {
    int id;
    private String label;

    public IdLabel(int id, String label) {
        this.id = id;
        this.label = label;
    }
}
