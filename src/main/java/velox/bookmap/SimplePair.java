/*
 * StringPair subtype that adds nothing; both strings pass straight through.
 */
package velox.bookmap;

public class SimplePair extends StringPair {
    public SimplePair(String first, String second) {
        super(first, second);
    }
}
