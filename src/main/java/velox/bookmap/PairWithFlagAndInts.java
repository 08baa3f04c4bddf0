/*
 * StringPair that also carries a boolean flag and two ints; the strings go to StringPair and the
 * rest are public final fields set once.
 */
package velox.bookmap;

public class PairWithFlagAndInts extends StringPair {
    public final boolean flag;
    public final int intFirst;
    public final int intSecond;

    public PairWithFlagAndInts(String first, String second,
                               boolean flag,
                               int intFirst, int intSecond) {
        super(first, second);
        this.flag = flag;
        this.intFirst = intFirst;
        this.intSecond = intSecond;
    }
}
