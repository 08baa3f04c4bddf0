package velox.bookmap;

import java.util.Collection;

public class PriceCalculator {

    public static int toTicks(double price, double tickSize) {
        return (int) Math.round(price / tickSize);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public interface IdGenerator {
        long generateId(String idString);

        Long findId(String idString);
    }
}
