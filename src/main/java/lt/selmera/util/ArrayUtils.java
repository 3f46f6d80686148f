package lt.selmera.util;

import java.util.Arrays;

/**
 * Array utilities with a sort method that takes a custom comparator.
 *
 * @see Arrays
 */
public class ArrayUtils {
    /**
     * Sorts the specified array of elements
     * into ascending order, according to the given comparator.
     *
     * @param elements   an array of elements to be sorted.
     * @param comparator the comparator that determines the order.
     */
    @SuppressWarnings({"unchecked"})
    public static void sort(Object[] elements, Comparator comparator) {
        strategy.sort2(elements, 0, elements.length, comparator);
    }


    static public final Strategy strategy =
            System.getProperty("java.version").compareTo("1.2") >= 0
                    && System.getProperty("java.version").compareTo("1.9") < 0 ?
                    new Java12Strategy() : new Java11Strategy();


    public interface Comparator {
        public abstract int compare(Object o1, Object o2);
    }

    private interface Strategy {
        public void sort2(Object[] elements, int from, int to, Comparator comparator);
    }

    private static final class Java12Strategy implements Strategy {
        @SuppressWarnings({"unchecked"})
        public void sort2(Object[] elements, int from, int to, final Comparator comparator) {
            Arrays.sort(elements, from, to, new java.util.Comparator() {
                private final Comparator delegate = comparator;

                public int compare(Object o1, Object o2) {
                    return delegate.compare(o1, o2);
                }
            });
        }
    }

    private static final class Java11Strategy implements Strategy {
        @SuppressWarnings({"unchecked"})
        public void sort2(Object[] elements, int from, int to, Comparator comparator) {
            try {
                mergeSort(elements.clone(), elements, from, to, comparator);
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        }

        @SuppressWarnings({"unchecked"})
        private void mergeSort(Object src[],
                               Object dest[],
                               int low,
                               int high, Comparator comparator) {
            int length = high - low;

            // Insertion sort on smallest arrays
            if (length < 7) {
                for (int i = low; i < high; i++)
                    for (int j = i;
                         j > low &&
                                 comparator.compare(dest[j - 1], dest[j]) > 0;
                         j--) {
                        Object tmp = dest[j];
                        dest[j] = dest[j - 1];
                        dest[j - 1] = tmp;
                    }
                return;
            }

            // Recursively sort halves of dest into src
            int mid = (low + high) / 2;
            mergeSort(dest, src, low, mid, comparator);
            mergeSort(dest, src, mid, high, comparator);

            // If list is already sorted, just copy from src to dest.
            if (comparator.compare(src[mid - 1], src[mid]) <= 0) {
                System.arraycopy(src, low, dest, low, length);
                return;
            }

            // Merge sorted halves (now in src) into dest
            for (int i = low, p = low, q = mid; i < high; i++)
                if (q >= high || p < mid &&
                        comparator.compare(src[p], src[q]) <= 0)
                    dest[i] = src[p++];
                else
                    dest[i] = src[q++];
        }

        @SuppressWarnings("SameReturnValue")
        private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }

}
