/*
 * Keeps a time-bucketed series of volumes. Bucket i covers the slot starting at baseline + i *
 * interval, and total() is the end of the last slot. advanceTo appends buckets that carry the last
 * volume forward, add replaces the newest bucket, and trimToMaxSize drops the oldest buckets while
 * moving baseline forward.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class CvdQueue {
	public static final class CvdBucket {
		public int volume;
		public List<Object> items;
		public boolean flagged;

		public CvdBucket(int volume, List<?> items, boolean flagged) {
			this.volume = volume;
			this.flagged = flagged;
			this.items = new ArrayList<>(items);
		}

		@Override
		public final String toString() {
			return "[" + volume + "]";
		}
	}

	public LinkedList<CvdBucket> buckets = new LinkedList<>();

	/** <code>null</code>, <code>0</code> or negative means unlimited */
	public Integer maxSize = null;
	public long baseline;
	public volatile boolean paused = false;
	public long interval;
	
	public final long total() {
		return baseline + interval * buckets.size();
	}
	
	/** returns <code>true</code> if buckets were removed to fit <code>maxSize</code> after adding */
	public final boolean add(CvdBucket bucket, long time) {
		// Advancing first makes the newest bucket the one whose slot holds time. That bucket is
		// then replaced, and its flag is carried onto the new bucket.
		advanceTo(time);
		if(buckets.size() > 0) {
			CvdBucket prev = buckets.removeLast();
			bucket.flagged = bucket.flagged || prev.flagged;
		}
		buckets.add(bucket);
		return trimToMaxSize() > 0;
	}

	/** returns <code>true</code> if buckets were removed to fit <code>maxSize</code> */
	public final boolean advanceTo(long time) {
		boolean dropped = false;
		
		int lastVolume = buckets.isEmpty() ? 0 : buckets.getLast().volume;
		
		long horizon = baseline + buckets.size() * interval;
		// interval must be non-zero. Example: baseline 0, interval 10, 2 buckets, time 95, maxSize
		// 3. skip is 7, which moves baseline to 40. The loop then adds 4 buckets, and trimming
		// drops 3, leaving baseline 70 and total 100.
		long skip = (time - horizon) / interval;
		if(maxSize != null && maxSize > 0 && skip > maxSize) {
			baseline += ((skip - maxSize) * interval);
		}
				
		while(total() <= time) {
			buckets.add(new CvdBucket(lastVolume, new ArrayList<>(), false));
		}
		dropped = dropped || trimToMaxSize() > 0;
		
		return dropped;
	}

	public int trimToMaxSize() {
		int dropped = 0;
		while(maxSize != null && maxSize > 0 && buckets.size() > maxSize) {
			buckets.removeFirst();
			dropped += 1;
			baseline += interval;
		}
		return dropped;
	}

	/**
	 * Subtracts the first bucket's volume from each bucket up to the first flagged one. When no
	 * bucket is flagged, that volume is also added to bucketIx.
	 */
	public final int applyBaseline(int bucketIx) {
		int result = bucketIx;
		if(buckets.size() > 0) {
			boolean isFlagged = false;
			int baseline = buckets.get(0).volume;
			for(int i = 0; i < buckets.size(); i++) {
				CvdBucket bucket = buckets.get(i);
				if(bucket.flagged) {
					isFlagged = true;
					break;
				}
				bucket.volume -= baseline;
			}
			if(!isFlagged) {
				result += baseline;
			}
		}
		return result;
	}
	
	@Override
	public final String toString() {
		return "[CVD@" + hashCode() + ": " + buckets.size() + "/" + maxSize + "]";
	}

}
