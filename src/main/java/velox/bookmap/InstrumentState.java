/*
 * Plain holder for one instrument's active flag and two integers, offset and limit.
 */
package velox.bookmap;

class InstrumentState {
	boolean active;
	int offset;
	int limit;
}
