/*
 * Callback whose perform runs an action chosen by the implementer.
 */
package velox.bookmap;

public interface Actionable {
    void perform();
}
