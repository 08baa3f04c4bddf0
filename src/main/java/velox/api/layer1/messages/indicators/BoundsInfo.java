package velox.api.layer1.messages.indicators;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class BoundsInfo {
    public final double lowerBound;
    public final double upperBound;
    public final double minRange;

    public BoundsInfo(double lowerBound, double upperBound, double minRange) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.minRange = minRange;
    }
}
