/*
 * StringPair that also carries two ints, set once alongside the two strings.
 */
package velox.bookmap;

public class PairWithInts extends StringPair {
    public final int intFirst;
    public final int intSecond;

    public PairWithInts(String first, String second, int intFirst, int intSecond) {
        super(first, second);
        this.intFirst = intFirst;
        this.intSecond = intSecond;
    }
}
