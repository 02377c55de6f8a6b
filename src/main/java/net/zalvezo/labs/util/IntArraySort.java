package net.zalvezo.labs.util;

import net.zalvezo.labs.util.fast.IntArray;

/**
 * A Timsort-based sort for ranges of int arrays, ordered by an
 * {@link IntComparator}. It finds and gallops runs of existing order.
 */
public class IntArraySort {
    /**
     * Ranges shorter than this are insertion-sorted in _mergeSort instead of being split further.
     */
    private static final int _INSERTIONSORT_THRESHOLD = 7;
    
    public static void intSort(int[] a, int fromIndex, int toIndex,
            IntComparator c) {
        _rangeCheck(a.length,fromIndex,toIndex);
        MergeState ms = new MergeState(a,fromIndex,toIndex - fromIndex,c);
        ms.sort();
    }
    
    public static void intSort(int[] a, int fromIndex, int toIndex, 
            IntArray arena,IntWindow window,IntComparator c) {
        _rangeCheck(a.length,fromIndex,toIndex);
        MergeState ms = new MergeState(a,fromIndex,toIndex - fromIndex,c);
        ms.sort();
    }

    /**
     * Throws if fromIndex > toIndex, fromIndex < 0 or toIndex > arrayLen. An empty range
     * (fromIndex == toIndex) passes.
     */
    private static void _rangeCheck(int arrayLen,int fromIndex,int toIndex) {
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex+")");
        }
        if (fromIndex < 0) {
            throw new ArrayIndexOutOfBoundsException(fromIndex);
        }
        if (toIndex > arrayLen) {
            throw new ArrayIndexOutOfBoundsException(toIndex);
        }
    }

    /**
     * Copies the specified range of the specified array into a new array.
     * The initial index of the range (<tt>from</tt>) must lie between
     * zero and <tt>original.length</tt>, inclusive.  The value at
     * <tt>original[from]</tt> is placed into the initial element of the copy
     * (unless <tt>from == original.length</tt> or <tt>from == to</tt>).
     * Values from subsequent elements in the original array are placed into
     * subsequent elements in the copy.  The final index of the range
     * (<tt>to</tt>), which must be greater than or equal to <tt>from</tt>,
     * may be greater than <tt>original.length</tt>, in which case
     * <tt>0</tt> is placed in all elements of the copy whose index is
     * greater than or equal to <tt>original.length - from</tt>.  The length
     * of the returned array will be <tt>to - from</tt>.
     *
     * @param original the array from which a range is to be copied
     * @param from the initial index of the range to be copied, inclusive
     * @param to the final index of the range to be copied, exclusive.
     *     (This index may lie outside the array.)
     * @return a new array containing the specified range from the original array,
     *     truncated or padded with zeros to obtain the required length
     * @throws ArrayIndexOutOfBoundsException if {@code from < 0}
     *     or {@code from > original.length}
     * @throws IllegalArgumentException if {@code from > to}
     */
    private static int[] _copyOfRange(int[] original, int from, int to) {
        int newLength = to - from;
        if (newLength < 0) {
            throw new IllegalArgumentException(from + " > " + to);
        }
        int[] copy = new int[newLength];
        System.arraycopy(original, from, copy, 0,
                         Math.min(original.length - from, newLength));
        return copy;
    }

    /**
     * src and dest start with the same contents. Each level sorts its halves into the other array
     * and merges them back, so no per-level buffer is allocated. off maps dest indices to src
     * indices and is negated on each recursion because the two arrays swap roles.
     */
    private static void _mergeSort(int[] src,
            int[] dest, int low, int high, int off,
            IntComparator c) {
        int length = high - low;
        
        // Insertion sort on smallest arrays
        if (length < _INSERTIONSORT_THRESHOLD) {
            for (int i=low; i<high; i++) {
                // Swaps only while the left element is strictly greater, so equal elements keep
                // their order.
                for (int j=i; j>low && c.intCompare(dest[j-1],dest[j]) > 0;j--) {
                    int x = dest[j];
                    dest[j] = dest[j-1];
                    dest[j-1] = x;
                }
            }
            return;
        }
        
        // Recursively sort halves of dest into src
        int destLow  = low;
        int destHigh = high;
        low  += off;
        high += off;
        // The unsigned shift keeps the midpoint correct even if low + high overflows int.
        int mid = (low + high) >>> 1;
        _mergeSort(dest, src, low, mid, -off, c);
        _mergeSort(dest, src, mid, high, -off, c);
        
        // If list is already sorted, just copy from src to dest. This is an
        // optimisation that results in faster sorts for nearly ordered lists.
        if (c.intCompare(src[mid-1],src[mid]) <= 0) {
            System.arraycopy(src, low, dest, destLow, length); 
            return;
        }
        
        // Merge sorted halves (now in src) into dest
        for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
            // Takes from the left half on ties (<= 0), which keeps equal elements in their
            // original order.
            if (q >= high || (
                p < mid && c.intCompare(src[p],src[q]) <= 0
            )) {
                dest[i] = src[p++];
            }
            else {
                dest[i] = src[q++];
            }
        }
    }
}
