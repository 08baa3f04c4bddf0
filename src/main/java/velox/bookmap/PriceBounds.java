/*
 * Holds a low and a high price as an immutable pair.
 */
package velox.bookmap;

public class PriceBounds { 

	public final long low; 
	public final long high;
	
	public PriceBounds(long low, long high) {
		this.low = low;
		this.high = high;
	}
}
