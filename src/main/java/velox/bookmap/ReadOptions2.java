/*
 * Carries the loadAll flag, set through setLoadAll or the public field.
 */
package velox.bookmap;

public class ReadOptions2 {

    public boolean loadAll = false;

    public void setLoadAll(boolean loadAll) {
        this.loadAll = loadAll;
    }

}
