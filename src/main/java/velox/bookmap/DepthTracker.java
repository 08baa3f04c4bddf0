package velox.bookmap;

import java.util.ArrayList;

/**
 * Tracks every price level per side, best first (bids descending, asks ascending), but reports
 * only the top maxLevels to the listener.
 */
public class DepthTracker {
    static class TrackedLevel {
        final int price;
        int size;

        TrackedLevel(int price, int size) {
            this.price = price;
            this.size = size;
        }
    }

    private final TrackerListener listener;
    public interface TrackerListener {
        void onDepth(boolean isBid, int price, int size);
    }
    private final ArrayList<TrackedLevel> bidLevels = new ArrayList<>();
    private final ArrayList<TrackedLevel> askLevels = new ArrayList<>();
    private       int                     maxLevels;

    public DepthTracker(int maxLevels, TrackerListener listener) {
        this.maxLevels = maxLevels;
        this.listener = listener;
    }

    synchronized void update(boolean isBid, int price, int newSize) {
        ArrayList<TrackedLevel> levels = isBid ? bidLevels : askLevels;
        // A price that is not tracked is ignored on delete.
        if (newSize == 0) { //delete
            int index = findIndex(isBid, price, levels);
            if (index < levels.size() && levels.get(index).price == price) {
                levels.remove(index);
                if (index < maxLevels) {
                    //if there is difference on maxLevel - update immediately
                    listener.onDepth(isBid, price, 0);
                }
                // Removing a visible level pulls the level at maxLevels - 1 into view, so it is
                // reported.
                if (levels.size() >= maxLevels) { //something we might not know about got in, refresh maxLevel
                    TrackedLevel level = levels.get(maxLevels - 1);
                    listener.onDepth(isBid, level.price, level.size);
                }
            }
        } else {
            int index = findIndex(isBid, price, levels);
            if (index < levels.size() && levels.get(index).price == price) {
                levels.get(index).size = newSize;
            } else {
                levels.add(index, new TrackedLevel(price, newSize));
            }
            if (index < maxLevels) { //update or new price came on shallower level
                listener.onDepth(isBid, price, newSize);
                //new price came on shallow level, but pushed maxLevel
                if (levels.size() > maxLevels) {
                    TrackedLevel level = levels.get(maxLevels);
                    listener.onDepth(isBid, level.price, 0);
                }
            }
        }
        //invert side because it reported first, so it should have fresher bba
        removeCrossed(!isBid);
    }

    /**
     * Drops levels on the given side that reach the other side's best price, reporting each as 0.
     * E.g. best ask 100 and bids [101, 100, 99] removes 101 and 100 and keeps 99.
     */
    private void removeCrossed(boolean isBid) {
        ArrayList<TrackedLevel> opposite = isBid ? askLevels : bidLevels;
        if (opposite.isEmpty()) return;
        ArrayList<TrackedLevel> rootSide = isBid ? bidLevels : askLevels;
        int oppositeBba = opposite.get(0).price;
        int bidMultiplier = isBid? 1 : -1;

        while (!rootSide.isEmpty() && rootSide.get(0).price * bidMultiplier >= oppositeBba * bidMultiplier) { //if some old bidBBA higher or equal to new askBBA
            int oldPrice = rootSide.remove(0).price;
            listener.onDepth(isBid, oldPrice, 0);

            if (rootSide.size() >= maxLevels) { //something came to levels that we need to report, refresh maxLevel
                TrackedLevel level = rootSide.get(maxLevels - 1);
                listener.onDepth(isBid, level.price, level.size);
            }
        }
    }

    /**
     * Returns the first index whose price equals price or is worse, else levels.size(). E.g. bids
     * [105, 103, 100]: price 103 gives 1 (match), 104 gives 1 (insert point), 99 gives 3.
     */
    private int findIndex(boolean isBid, int price, ArrayList<TrackedLevel> levels) {
        int bidMultiplier = isBid ? 1 : -1;
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).price * bidMultiplier <= price * bidMultiplier) { //we reached higher\equal position
                return i;
            }
        }
        return levels.size();
    }
}
