/*
 * Immutable pair of a pips value and a size multiplier, with a readable toString.
 */
package velox.bookmap;

public class PipsSizeMultiplierInfo {
    public final double pips;
    public final double sizeMultiplier;

    public PipsSizeMultiplierInfo(double pips, double sizeMultiplier) {
        this.pips = pips;
        this.sizeMultiplier = sizeMultiplier;
    }

    @Override
    public String toString() {
        return "PipsSizeMultiplierInfo [pips=" + pips + ", sizeMultiplier=" + sizeMultiplier + "]";
    }
}
