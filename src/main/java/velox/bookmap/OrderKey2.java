/*
 * Value key over alias, side, price and size, suitable for hash maps and sets because equality and
 * hashing use the same four fields.
 */
package velox.bookmap;

public final class OrderKey2 {

	private String alias;
	private boolean isBid;
	private int price;
	private int size;

	public OrderKey2(String alias, boolean isBid, int price, int size) {
		this.alias = alias;
		this.isBid = isBid;
		this.price = price;
		this.size = size;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		OrderKey2 oc = (OrderKey2) obj;
		if (isBid != oc.isBid) {
			return false;
		}
		if (price != oc.price) {
			return false;
		}
		if (size != oc.size) {
			return false;
		}
		// Two null aliases count as equal, so keys that differ only in having null aliases still
		// match.
		return alias != null ? alias.equals(oc.alias) : oc.alias == null;
	}

	@Override
	public final int hashCode() {
		// For example, a null alias with bid, price 5 and size 2 gives ((0*31+1)*31+5)*31+2 =
		// 1118.
		int result = alias != null ? alias.hashCode() : 0;
		result = 31 * result + (isBid ? 1 : 0);
		result = 31 * result + price;
		result = 31 * result + size;
		return result;
	}

	@Override
	public final String toString() {
		return String.format(" alias:\"%s\", isBid:%b, price:%d, size:%d", alias, isBid, price, size);
	}
}
