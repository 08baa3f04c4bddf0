/*
 * Callback contract for iceberg order placements and fills, per instrument alias.
 */
package velox.bookmap;

public interface IcebergListener {
  void onIcebergOrder(String alias, boolean isBid, int size, int price);
  void onIcebergFill(String alias, int leftSize, int price);
}
