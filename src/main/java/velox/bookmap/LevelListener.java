/*
 * Declares two callbacks, each taking an alias, a level and a size.
 */
package velox.bookmap;

public interface LevelListener {

    void onDepth3(String alias, boolean isBid, int level, int absoluteSize);

    void onLevelChanged(String alias, int level, int size);

}
