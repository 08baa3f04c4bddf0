/*
 * Holds orders in a map keyed by string that keeps insertion order.
 */
package velox.bookmap;

import java.util.LinkedHashMap;

import velox.api.layer1.layers.utils.mbo.Order;

public final class OrderStore2 {

	public final LinkedHashMap<String, Order> orders = new LinkedHashMap<>();

}
