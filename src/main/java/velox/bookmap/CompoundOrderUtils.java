/*
 * Reads an order's compound structure to find related orders: its parent, its children and its
 * peers. The structure is a tree of entries, each with a chain order id and a nested structure; a
 * leaf entry is one whose nested structure has no entries. All methods are static and only read
 * the given OrderStatus.
 */
package velox.bookmap;

import com.cqg.webapi.Proto.CompoundOrderStructure;
import com.cqg.webapi.Proto.CompoundOrderStructureEntry;
import com.cqg.webapi.Proto.OrderStatus;

import java.util.ArrayList;
import java.util.stream.Stream;

class CompoundOrderUtils {

    /**
     * Returns null unless the structure has type 1 and at least one entry; in that case the first
     * entry's chain id is taken as the parent.
     */
    public static String getParentOrderId(OrderStatus orderStatus) {
        final CompoundOrderStructure structure = orderStatus.getCompoundOrderStructure();
        if (structure.getType() != 1) {
            return null;
        }

        return structure.getCompoundOrderEntryCount() == 0 ? null : structure.getCompoundOrderEntry(0).getChainOrderId();
    }

    public static ArrayList<String> getChildOrderIds(OrderStatus orderStatus) {
        ArrayList<String> result = new ArrayList<>();

        CompoundOrderStructure structure = orderStatus.getCompoundOrderStructure();

        // An order counts as a parent when it is the first entry of its own structure; otherwise
        // the list stays empty. Only one level of nesting is read: each entry contributes the ids
        // of its nested entries, and each leaf entry other than the order itself contributes its
        // own id. Example: entries P (leaf), X (leaf) and G (nested Y, Z) give [X, Y, Z] for order
        // P.
        boolean isParentOrder = structure.getCompoundOrderEntryCount() > 0 &&
                orderStatus.getChainOrderId().equals(structure.getCompoundOrderEntry(0).getChainOrderId());

        if (!isParentOrder) {
            return result;
        }

        for (CompoundOrderStructureEntry entry : structure.getCompoundOrderEntryList()) {
            for (CompoundOrderStructureEntry child : entry.getCompoundOrderStructure().getCompoundOrderEntryList()) {
                result.add(child.getChainOrderId());
            }

            if (entry.getCompoundOrderStructure().getCompoundOrderEntryList().isEmpty() &&
                    !entry.getChainOrderId().equals(orderStatus.getChainOrderId())) {
                result.add(entry.getChainOrderId());
            }
        }

        return result;
    }

    public static ArrayList<String> getPeerOrderIds(OrderStatus orderStatus) {
        ArrayList<String> result = new ArrayList<>();
        final CompoundOrderStructure structure = orderStatus.getCompoundOrderStructure();
        final String orderId = orderStatus.getChainOrderId();

        // Each entry's nested structure is checked first and the top structure last. Every
        // structure of type 2 that holds this order as a leaf adds its other leaf ids. Example: a
        // type 2 structure with leaves A, B and C gives [A, C] for order B.
        final Stream<CompoundOrderStructure> subStructures =
                Stream.concat(
                        structure.getCompoundOrderEntryList().stream().map(CompoundOrderStructureEntry::getCompoundOrderStructure),
                        Stream.of(structure)
                );

        subStructures
                .filter(candidate -> candidate.getType() == 2 && containsLeafOrder(candidate, orderId))
                .forEach(sibling -> addLeafOrderIds(result, sibling, orderId));

        return result;
    }

    private static void addLeafOrderIds(final ArrayList<String> result, CompoundOrderStructure structure, String orderId) {
        structure.getCompoundOrderEntryList().stream()
                .filter(entry -> entry.getCompoundOrderStructure().getCompoundOrderEntryList().isEmpty())
                .filter(entry -> !entry.getChainOrderId().equals(orderId))
                .forEach(entry -> result.add(entry.getChainOrderId()));
    }

    private static boolean containsLeafOrder(CompoundOrderStructure structure, String siblingOrderId) {
        return structure.getCompoundOrderEntryList().stream()
                .anyMatch(entryNode ->
                        siblingOrderId.equals(entryNode.getChainOrderId()) &&
                                entryNode.getCompoundOrderStructure().getCompoundOrderEntryCount() == 0);
    }
}
