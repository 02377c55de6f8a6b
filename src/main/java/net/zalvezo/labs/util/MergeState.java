package net.zalvezo.labs.util;

/**
 * State of one Timsort over data[offset, offset + size): the stack of pending runs
 * (runBase/runLen), the merge buffer and the comparator. Every ordering decision goes through the
 * strict iflt test, which is what keeps the sort stable.
 */
class MergeState {
    /**
     * Capacity of the pending-run stack; pushing more runs than this throws
     * ArrayIndexOutOfBoundsException. merge_collapse keeps the stack shallow by merging as runs
     * are pushed.
     */
    static final int MAX_MERGE_PENDING  = 85;
    /**
     * After this many consecutive wins by one run, merging switches to galloping. Galloping
     * continues while either side still moves at least this many elements at once.
     */
    static final int MIN_GALLOP         = 6;
    /**
     * Initial buffer size; getmem grows the buffer only when a merge buffers a longer run.
     */
    static final int MERGESTATE_TEMP_SIZE = 256;

    private int[] tmp = new int[MERGESTATE_TEMP_SIZE];
    private final int[] runBase = new int[MAX_MERGE_PENDING];
    private final int[] runLen = new int[MAX_MERGE_PENDING];
    private final IntComparator compare;
    private final int offset;
    private final int[] data;
    private final int size;

    private int pending;

    MergeState(int[] data,int offset,int size,IntComparator c) {
        this.data = data;
        this.offset = offset;
        this.size = size;
        this.pending = 0;
        this.compare = c;
    }

    /**
     * Each pass finds the next natural run, reverses it if it is strictly descending, extends it
     * to minRun with binary insertion sort, pushes it and collapses the stack. Example: for size
     * 100, minRun is 50.
     */
    public void sort() {
        int size = this.size;
        
        // No need to sort sequences of 0 or 1 elements
        if (size < 2) return;
        
        int baseI = this.offset;
        int remaining = size;
        // Exclusive end of the range being sorted
        int hi = baseI + size;
        
        int minRun = merge_compute_minrun(remaining);

        boolean[] descendingRun = new boolean[1];
        do {
            int n = count_run(baseI,hi,descendingRun);
            // Only strictly descending runs are reported, so reversing never reorders equal
            // elements.
            if (descendingRun[0]) {
                // Reverse the run
                reverse_slice(baseI,baseI + n);
            }
            if (n < minRun) {
                // The last run may be shorter than minRun; then it takes only what remains.
                // Example: with minRun 50 and 20 elements left, force is 20.
                int force = remaining < minRun ? remaining : minRun;
                // Extend run using binary insertion sort
                binarysort(baseI,baseI + force,baseI + n);
                n = force;
            }
            
            // Push the new run and merge if necessary
            runBase[pending  ] = baseI;
            runLen [pending++] = n;
            merge_collapse();
            
            baseI += n;
            remaining -= n;
        } while (remaining != 0); 
        
        // Merges all remaining runs so that a single run covers the whole range.
        merge_force_collapse();
    }

    /**
     * Ensure enough temp memory for 'need' array slots,
     * replacing the temp array with a larger one if needed.
     */
    public void getmem(int need) {
        // The buffer never shrinks, so a buffer grown by one merge is reused by later ones.
        if (need <= tmp.length) {
            return;
        }
        tmp = new int[need];
    }

    /**
     * Examines the run starting at baseI and ending before hi at the latest.
     * Writes whether it is descending to <tt>descending</tt>
     * @returns its length.
     */
    int count_run(int baseI,int hi,boolean[] descending) {
        descending[0] = false;
        if (++baseI == hi) return 1;
        
        int runLength = 2;
        
        // Decide if run is ascending or descending        
        if (iflt(data[baseI++],data[baseI - 2])) {
            descending[0] = true; // descending case
            for (;baseI < hi;baseI++,runLength++) {
                if (!iflt(data[baseI],data[baseI - 1])) break;
            }
        }
        else {
            for (;baseI < hi;baseI++,runLength++) {
                if (iflt(data[baseI],data[baseI - 1])) break;
            }
        }
        return runLength;
    }

    /**
     * Merges, stably and in place, the nA elements starting at data[baseA]
     * with the nB elements starting at data[baseB], where baseA + nA == baseB.
     * The first run is buffered in tmp, so it should be the shorter one.
     */
    void merge_lo(int baseA,int nA,int baseB,int nB) {
        getmem(nA);
        int dest = baseA;  // baseA is where the first element to copy goes
        System.arraycopy(data,baseA,tmp,0,nA);
        int cursorB = baseB;
        int cursorTmp = 0;

        // Copied without comparing, because of the trimming precondition.
        data[dest++] = data[cursorB++];
        if (--nB == 0) {
            System.arraycopy(tmp,cursorTmp,data,dest,nA);
            return;
        }
        // A single remaining A element is the largest, so the rest of B shifts left and that
        // element goes last.
        if (nA == 1) {
            System.arraycopy(data,cursorB,data,dest,nB);
            data[dest + nB] = tmp[cursorTmp];
            return;
        }
        try {
            while (true) {
                // Number of times in a row that the first set won
                int countA = 0;  
                // Number of times in a row that the second set won
                int countB = 0;  

                do {
                    // B wins only when strictly smaller, so ties take from A and the merge stays
                    // stable.
                    if (iflt(data[cursorB],tmp[cursorTmp])) {
                        data[dest++] = data[cursorB++];
                        ++countB;
                        countA = 0;
                        // The element is seen to be in B, we copy it
                        if (--nB == 0) return;
                    }
                    else {
                        data[dest++] = tmp[cursorTmp++];
                        ++countA;
                        countB = 0;
                        // The element is seen to be in A, we copy it
                        if (--nA == 1) {
                            System.arraycopy(data, cursorB, data, dest, nB);
                            data[dest + nB] = tmp[cursorTmp];
                            nA = 0;
                            return;
                        }
                    }
                } while ((countA | countB) < MIN_GALLOP);
                
                // One set has won MIN_GALLOP times in a row, so switch to
                // galloping until that stops paying off
                do {
                    // Counts the leading A elements that are <= the next B element; they move as
                    // one block.
                    countA = gallop_right(data[cursorB],tmp,cursorTmp,nA,0);
                    if (countA != 0) {
                        System.arraycopy(tmp,cursorTmp,data,dest,countA);
                        dest += countA;
                        cursorTmp += countA;
                        nA -= countA;
                        if (nA == 1) {
                            System.arraycopy(data,cursorB,data,dest,nB);
                            data[dest + nB] = tmp[cursorTmp];
                            nA = 0;
                            return;
                        }
                        if (nA == 0) return;
                    }
                    
                    // Copy the next element of B...
                    data[dest++] = data[cursorB++];
                    if (--nB == 0) return;

                    // ... and gallop through B
                    countB = gallop_left(tmp[cursorTmp],data,cursorB,nB,0);
                    if (countB != 0) {
                        System.arraycopy(data,cursorB,data,dest,countB);
                        dest += countB;
                        cursorB += countB;
                        nB -= countB;
                        if (nB == 0) return;
                    }

                    // Copy the next element of A
                    data[dest++] = tmp[cursorTmp++];
                    if (--nA == 1) {
                        System.arraycopy(data,cursorB,data,dest,nB);
                        data[dest + nB] = tmp[cursorTmp];
                        nA = 0;
                        return;
                    }
                } while (countA >= MIN_GALLOP | countB >= MIN_GALLOP);
            }
        }
        finally {
            // Even on early exit, copy the remaining of the tmp array back
            if (nA != 0) {
                System.arraycopy(tmp,cursorTmp,data,dest,nA);
            }
        }
    }

    /**
     * Merges, stably and in place, the nA elements starting at data[baseA]
     * with the nB elements starting at data[baseB], where baseA + nA == baseB.
     * The second run is buffered in tmp, so it should be the shorter one.
     */
    void merge_hi(int baseA, int nA, int baseB, int nB) {
        getmem(nB);
        
        // As opposed to merge_lo, we copy B and not A
        int dest = baseB + nB - 1; // last element of B, where the first element of dest should go
        int aStart = baseA;
        System.arraycopy(data, baseB, tmp, 0, nB);

        int cursorTmp = nB - 1; // last element of tmp
        int cursorA = baseA + (nA - 1);

        data[dest--] = data[cursorA--];
        if (--nA == 0) return;

        // The single remaining B element is the smallest, so all of A shifts right by one and that
        // element goes first.
        if (nB == 1) {
            dest -= nA;
            cursorA -= nA;
            System.arraycopy(data, cursorA + 1, data, dest + 1, nA);
            data[dest] = tmp[cursorTmp];
            return;
        }

        try {
            while (true) {
                int countA = 0;  // Number of times in a row that the first set won
                int countB = 0;  // Number of times in a row that the second set won

                do {
                    // Going right to left, ties take from B, so B lands after the equal A element
                    // and the merge stays stable.
                    if (iflt(tmp[cursorTmp],data[cursorA])) {
                        data[dest--] = data[cursorA--];
                        ++countA;
                        countB = 0;
                        // The element is seen to be in A, we copy it
                        if (--nA == 0) return;
                    }
                    else {
                        data[dest--] = tmp[cursorTmp--];
                        ++countB;
                        countA = 0;
                        // The element is seen to be in B, we copy it
                        if (--nB == 1) {
                            dest -= nA;
                            System.arraycopy(data,cursorA - nA + 1,data,dest + 1,nA);
                            data[dest] = tmp[cursorTmp];
                            nB = 0;
                            return;
                        }
                    }
                } while ((countA | countB) < MIN_GALLOP);
                do {
                    // Searches from the end (hint nA - 1); countA is the number of A elements
                    // greater than the current B element.
                    countA = nA - gallop_right(tmp[cursorTmp],data,aStart,nA,nA - 1);
                    if (countA != 0) {
                        dest -= countA;
                        cursorA -= countA;
                        System.arraycopy(data,cursorA + 1,data,dest + 1,countA);
                        nA -= countA;
                        if (nA == 0) return;
                    }
                    data[dest--] = tmp[cursorTmp--];
                    if (--nB == 1) {
                        dest -= nA;
                        System.arraycopy(data,cursorA - nA + 1,data,dest + 1,nA);
                        data[dest] = tmp[cursorTmp];
                        nB = 0;
                        return;
                    }
                    // countB is the number of buffered B elements >= the current A element; they
                    // go to its right.
                    countB = nB - gallop_left(data[cursorA],tmp,0,nB,nB - 1);
                    if (countB != 0) {
                        dest -= countB;
                        cursorTmp -= countB;
                        System.arraycopy(tmp, cursorTmp + 1, data, dest + 1, countB);
                        nB -= countB;
                        if (nB == 1) {
                            dest -= nA;
                            System.arraycopy(data, cursorA - nA + 1, data, dest + 1, nA);
                            data[dest] = tmp[cursorTmp];
                            nB = 0;
                            return;
                        }
                        if (nB == 0) return;
                    }
                    data[dest--] = data[cursorA--];
                    if (--nA == 0) return;
                } while (countA >= MIN_GALLOP | countB >= MIN_GALLOP);
            }
        }
        finally {
            // The remaining B block starts nB - 1 slots before dest, directly after what is left
            // of A.
            if (nB != 0) System.arraycopy(tmp, 0, data, dest - (nB - 1), nB);
        }
    }

    /**
     * Locates the position at which to insert the specified key into the
     * sorted range arr[baseI, baseI + len). If the range contains elements
     * equal to key, the returned offset is that of the leftmost one.
     *
     * @param key the element whose insertion point is searched
     * @param arr the array holding the sorted range
     * @param baseI the start of the range (inclusive)
     * @param len  the length of the range
     * @param hint the offset at which to begin the search, 0 <= hint < len.
     *     The closer <tt>hint</tt> is to the result, the faster this method will run
     * @return the insertion point, as an offset from baseI
     */
    private int gallop_left(int key,int[] arr,int baseI,int len,int hint) {
        int opLen = 1;
        int lastOpLen = 0;
        int lo;
        int hi;

        if (iflt(arr[baseI + hint],key)) { // Searching right of hint

            final int maxOpLen = len - hint;

            // Probes offsets 1, 3, 7, 15 and so on from hint until one passes key, then
            // binary-searches the last gap. Example: with hint 0 and key between offsets 7 and 15,
            // the search runs in (7, 15].
            while (opLen < maxOpLen && iflt(arr[baseI + hint + opLen],key)) {
                lastOpLen = opLen;
                opLen = (opLen << 1) + 1;
                // Guard against int overflow
                if (opLen <= 0) opLen = maxOpLen;
            }

            if (opLen > maxOpLen) opLen = maxOpLen;

            lo = lastOpLen + hint;  // arr[baseI + lo] < key
            hi = opLen + hint;      // key <= arr[baseI + hi]
        }

        else {  // key <= arr[baseI + hint], searching left of hint
            final int maxOpLen = hint + 1;

            while (opLen < maxOpLen && !iflt(arr[baseI + hint - opLen],key)) {
                lastOpLen = opLen;
                opLen = (opLen << 1) + 1;
                if (opLen <= 0) opLen = maxOpLen;
            }
            if (opLen > maxOpLen)      opLen = maxOpLen;

            // Converts the offsets counted leftward from hint into offsets from baseI, keeping lo
            // < hi.
            int tmp = lastOpLen;
            lastOpLen = hint - opLen;
            opLen = hint - tmp;
            lo = lastOpLen;
            hi = opLen;
        }

        // Now arr[baseI + lo] < key <= arr[baseI + hi]; binary search in (lo, hi]
        lo = lo + 1;

        while (lo < hi) {
            int m = lo + ((hi - lo) >> 1);

            if (iflt(arr[baseI + m],key)) { lo = m + 1; }
            else                          { hi = m;     }
        }
        return hi;
    }

    /**
     * Like <tt>gallop_left</tt>, except that if the range contains elements
     * equal to <tt>key</tt>, gallop_right returns the offset after the
     * rightmost equal element.
     *
     * @param key the element whose insertion point is searched
     * @param arr the array holding the sorted range
     * @param baseI the start of the range (inclusive)
     * @param len  the length of the range
     * @param hint the offset at which to begin the search, 0 <= hint < len.
     *     The closer <tt>hint</tt> is to the result, the faster this method will run
     * @return the insertion point, as an offset from baseI
     */
    private int gallop_right(int key,int[] arr,int baseI,int len,int hint) {
        int opLen = 1;
        int lastOpLen = 0;
        
        int lo;
        int hi;
        if (iflt(key,arr[hint + baseI])) {
            // searching before hint
            int maxOpLen = hint + 1;

            while (opLen < maxOpLen && iflt(key,arr[baseI + hint - opLen])) {
                lastOpLen = opLen;
                opLen = (opLen << 1) + 1;
                // Guard against int overflow
                if (opLen <= 0) opLen = maxOpLen;
            }
            if (opLen > maxOpLen)      opLen = maxOpLen;
            
            int tmp = lastOpLen;
            lastOpLen = hint - opLen;
            opLen = hint - tmp;
            lo = lastOpLen;
            hi = opLen;
        }
        else {
            // key >= a[hint]
            // searching after hint (hint not included)
            int maxOpLen = len - hint;

            // Uses !iflt, so elements equal to key are skipped and the result falls after the
            // rightmost one.
            while (opLen < maxOpLen && !iflt(key,arr[baseI + hint + opLen])) {
                lastOpLen = opLen;
                opLen = (opLen << 1) + 1;
                if (opLen <= 0) opLen = maxOpLen;
            }
            if (opLen > maxOpLen)      opLen = maxOpLen;
            lo = lastOpLen + hint;
            hi = opLen + hint;
        }

        /* Now arr[baseI + lo] <= key < arr[baseI + hi] */
        lo = lo + 1;
        while (lo < hi) {
            int m = lo + ((hi - lo) >> 1);

            if (iflt(key,arr[baseI + m])) {
                hi = m;
            }
            else {
                lo = m + 1;
            }
        }
        return hi;
    }

    /**
     * Merges runs i and i + 1, which must be second or third from the top of the stack. Records
     * the merged length first; when i is third from the top, the top run moves down to slot i + 1.
     * Then trims the prefix of A <= data[baseB] and the suffix of B >= A's last element, since
     * those are already in place.
     */
    void merge_at(int i) {
        int baseA = runBase[i];
        int baseB = runBase[i + 1];
        int nA = runLen[i];
        int nB = runLen[i + 1];

        if (i == pending - 3) {
            runLen[i + 1] = runLen[i + 2];
            runBase[i + 1] = runBase[i + 2];
        }
        runLen[i] = nA + nB;
        pending--;

        int k = gallop_right(data[baseB],data,baseA,nA,0);
        baseA += k;
        nA -= k;
        
        if (nA == 0) {
            return; // Done!
        }
        nB = gallop_left(data[baseA + nA - 1],data,baseB,nB,nB - 1);
        
        if (nB == 0) {
            return;
        }
    
        // Buffers the shorter run so that tmp stays as small as possible; equal lengths use
        // merge_lo.
        if (nA <= nB) {
            merge_lo(baseA, nA, baseB, nB);
        }
        else {
            merge_hi(baseA, nA, baseB, nB);
        }
    }

    /**
     * From the top of the stack, restores runLen[n - 1] > runLen[n] + runLen[n + 1] and runLen[n]
     * > runLen[n + 1]. Example: for lengths 30, 20, 15, the runs 20 and 15 merge into 35, and then
     * 30 <= 35 merges again.
     */
    void merge_collapse() {
        while (pending > 1) {
            int n = pending - 2;
            
            if (n > 0 && runLen[n - 1] <= runLen[n] + runLen[n + 1]) {
                // Merges the middle run with whichever neighbour is shorter.
                if ( runLen[n - 1] < runLen[n + 1]) {
                    n--;
                }
                merge_at(n);
            }
            else if (runLen[n] <= runLen[n + 1]) {
                merge_at(n);
            }
            else {
                break;
            }
        }
    }

    /**
     * Merges until one run is left. It merges the lower pair when the run below is shorter than
     * the top run.
     */
    void merge_force_collapse() {
        while (pending > 1) {
            int n = pending - 2;
            
            if (n > 0 && runLen[n - 1] < runLen[n + 1]) {
                n--;
            }
            merge_at(n);
        }
    }
    
    /**
     * Returns the minimum acceptable run length for an array of the specified
     * length. Natural runs shorter than this will be extended with
     * {@link #binarysort}.
     *
     * Roughly speaking, the computation is:
     *
     *  If n < 64, return n (it's too small to bother with fancy stuff).
     *  Else if n is an exact power of 2, return 32.
     *  Else return an int k, 32 <= k <= 64, such that n/k
     *   is close to, but strictly less than, an exact power of 2.
     *
     * @param n the length of the array to be sorted
     * @return the length of the minimum run to be merged
     */
    int merge_compute_minrun(int n) {
        int r = 0;           // Becomes 1 if any 1 bits are shifted off
        
        // Keeps the top six bits. r adds one if any bit shifted off was set, so n / result stays
        // just under a power of two.
        while (n >= 64) {
            r |= (n & 1);
            n >>= 1;
        }
        return n + r;
    }

    void assert_(boolean b) {
        if (!b) {
            throw new RuntimeException("assert");
        }
    }

    /**
     * A strict test, so equal elements never count as out of order.
     */
    private boolean iflt(int a,int b) {
        return compare.intCompare(a,b) < 0;
    }
    
    /**
     * Reverses data[baseI, end) in place.
     */
    void reverse_slice(int baseI, int end) {
        end--;
        while (baseI < end) {
            int t = data[baseI];
            data[baseI++] = data[end];
            data[end--] = t;
        }
    }

    /**
     * Sorts the specified portion of the specified array using a binary
     * insertion sort.  This is the best method for sorting small numbers
     * of elements.  It requires O(n log n) compares, but O(n^2) data
     * movement (worst case).
     *
     * If the initial part of the specified range is already in sorted order,
     * this method can take advantage of it: the method assumes that the
     * elements from lo, to <tt>left</tt>, exclusive, are already sorted.
     *
     * @param lo the start of the range to be sorted(inclusive).
     * @param hi the right-most end of the range to be sorted(exclusive)
     * @param left position in the range to start sorting(must be >= lo / <= hi)
     */
    void binarysort(int lo,int hi,int left) {
        // A one-element prefix at lo is already sorted.
        if (lo == left) left++;
        for (; left < hi; left++) {
            int currentElt = data[left];
            int l = lo;
            int r = left;
            do {
                int m = l + ((r - l) >> 1);
                // The strict test moves l past equal elements, so the new element lands after them
                // and the sort stays stable.
                if (iflt(currentElt,data[m])) r = m;
                else                         l = m + 1;
            } while (l < r);

            // Shift the greater elements right to make room at l
            for (int p = left; p > l; p--) {
                data[p] = data[p - 1];
            }
            data[l] = currentElt;
        }
    }
}
