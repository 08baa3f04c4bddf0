/*
 * Static helpers that copy data into arrays. One joins object arrays of the same element type; the
 * others unbox lists or a Boolean array into new primitive or String arrays of the same length.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PrimitiveArrays {
    /**
     * Concatenates an array with one or many other arrays and returns a new array with combined data.
     *
     * @param first  An array to be the first
     * @param rest   Arrays to be appended to the first
     * @return A new array containing concatenated data
     */
    public static <T> T[] concatArrays(T[] first, T[]... rest) {
        int totalLength = first.length;
        for (T[] array : rest) {
            totalLength += array.length;
        }
        // Arrays.copyOf keeps the runtime component type of first, so the result has first's array
        // class, and copying an element of an incompatible type from rest throws
        // ArrayStoreException. For lengths 2, 1 and 2 the result has length 5, and the rest go in
        // at offsets 2 and 3.
        T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    public static int[] toIntArray(List<Integer> list) {
        int size = list.size();
        int[] result = new int[size];
        Iterator<Integer> it = list.iterator();
        for (int i = 0; i < size; ++i) {
            // A null element throws NullPointerException on unboxing; an empty list gives an empty
            // array.
            result[i] = it.next().intValue();
        }
        return result;
    }

    public static long[] toLongArray(List<Long> list) {
        int size = list.size();
        long[] result = new long[size];
        Iterator<Long> it = list.iterator();
        for (int i = 0; i < size; ++i) {
            result[i] = it.next().longValue();
        }
        return result;
    }

    public static boolean[] toBooleanArrayFromList(List<Boolean> list) {
        int size = list.size();
        boolean[] result = new boolean[size];
        for (int i = 0; i < size; ++i) {
            // Reads by index with get, unlike the iterator-based converters beside it.
            result[i] = list.get(i).booleanValue();
        }
        return result;
    }

    public static boolean[] toBooleanArray(Boolean[] array) {
        int size = array.length;
        boolean[] result = new boolean[size];
        for (int i = 0; i < size; ++i) {
            result[i] = array[i].booleanValue();
        }
        return result;
    }

    public static double[] toDoubleArray(List<Double> list) {
        int size = list.size();
        double[] result = new double[size];
        Iterator<Double> it = list.iterator();
        for (int i = 0; i < size; ++i) {
            result[i] = it.next().doubleValue();
        }
        return result;
    }
    
    /**
     * Accepts only an ArrayList, not any List as the other converters do.
     */
    public static float[] toFloatArray(ArrayList<Float> arrayList) {
        int size = arrayList.size();
        float[] result = new float[size];
        Iterator<Float> it = arrayList.iterator();
        for (int i = 0; i < size; ++i) {
            result[i] = it.next().floatValue();
        }
        return result;
    }

    public static String[] toStringArray(List<String> list) {
        int size = list.size();
        String[] result = new String[size];
        Iterator<String> it = list.iterator();
        for (int i = 0; i < size; ++i) {
            // Elements are copied as they are, nulls included, since there is nothing to unbox.
            result[i] = it.next();
        }
        return result;
    }
}
