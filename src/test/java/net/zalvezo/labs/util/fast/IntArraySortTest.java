/*
 * Checks IntArray.sort and IntArraySort.intSort with a natural-order IntComparator. Whole arrays
 * are compared with the output of Arrays.sort, for a hand-built pair of runs and for seeded random
 * data of three shapes. Sub-ranges are compared with fixed expected arrays, and the elements
 * outside the range must stay put.
 */
package net.zalvezo.labs.util.fast;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.Random;

import net.zalvezo.labs.util.IntArraySort;
import net.zalvezo.labs.util.IntComparator;

import org.junit.Test;

/** Job 9: IntArray.sort with a comparator (the merge sort in MergeState). */
public class IntArraySortTest {

    /**
     * Integer.compare is used rather than a - b, which can overflow for the large random values
     * used below; intEqual agrees with intCompare's zero case.
     */
    private static final IntComparator NATURAL = new IntComparator() {
        public int intCompare(int a, int b) {
            return Integer.compare(a, b);
        }

        public boolean intEqual(int a, int b) {
            return a == b;
        }
    };

    /**
     * The clone keeps the input order intact, so the only difference between the two results can
     * come from the sort under test.
     */
    private static void assertSortsLikeArraysSort(int[] values) {
        IntArray array = new IntArray();
        for (int v : values) {
            array.add(v);
        }
        int[] expected = values.clone();
        Arrays.sort(expected);

        array.sort(NATURAL);

        assertArrayEquals(expected, array.toArray());
    }

    @Test
    public void mergeOfTwoRunsKeepsEveryElement() {
        // Builds 0..30, then 100 and 50 as strays, then 101..131 (68 + 33 up to 68 + 63). Merging
        // must keep all 64 values and place 50 and 100 correctly.
        int[] values = new int[64];
        for (int i = 0; i <= 30; i++) {
            values[i] = i;
        }
        values[31] = 100;
        values[32] = 50;
        for (int i = 33; i < 64; i++) {
            values[i] = 68 + i;
        }
        assertSortsLikeArraysSort(values);
    }

    @Test
    public void randomArraysSortLikeArraysSort() {
        // A fixed seed makes any failing input repeatable.
        Random random = new Random(42);
        // Every size is above the 64 elements of the first test, and the shapes cycle by round %
        // 3.
        for (int size : new int[] { 65, 200, 1000, 5000 }) {
            for (int round = 0; round < 20; round++) {
                int[] values = new int[size];
                for (int i = 0; i < size; i++) {
                    // Few distinct values, any values, or ascending runs with a few strays.
                    values[i] = round % 3 == 0 ? random.nextInt(50)
                            : round % 3 == 1 ? random.nextInt(Integer.MAX_VALUE)
                            : random.nextInt(10) == 0 ? random.nextInt(1000) : (i % 97) * 10;
                }
                assertSortsLikeArraysSort(values);
            }
        }
    }

    @Test
    public void rangeFromAnOffsetToTheEndIsSorted() {
        int[] values = { 9, 8, 7, 3, 5, 1, 4 };
        // Only indices 2 to the end are sorted, so 7, 3, 5, 1, 4 become 1, 3, 4, 5, 7, while 9 and
        // 8 stay in front.
        IntArraySort.intSort(values, 2, values.length, NATURAL);
        assertArrayEquals(new int[] { 9, 8, 1, 3, 4, 5, 7 }, values);

        values = new int[] { 9, 8, 7, 3, 5, 1, 4 };
        // The end index is exclusive, so only 7, 3, 5 at indices 2..4 become 3, 5, 7, and the
        // trailing 1, 4 are left alone.
        IntArraySort.intSort(values, 2, 5, null, null, NATURAL);
        assertArrayEquals(new int[] { 9, 8, 3, 5, 7, 1, 4 }, values);
    }
}
