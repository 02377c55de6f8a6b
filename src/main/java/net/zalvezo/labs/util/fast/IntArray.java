package net.zalvezo.labs.util.fast;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.zalvezo.labs.util.IntArraySort;
import net.zalvezo.labs.util.IntComparator;
import net.zalvezo.labs.util.IntContains;
import net.zalvezo.labs.util.IntWindow;
import net.zalvezo.labs.util.MemoryUsageReportable;

/**
 * The fastest way to access an array of ints.
 */
public final class IntArray
implements IntContains, MemoryUsageReportable
{
    /**
     * Same layout as ByteArray: _capacity equals _data.length, only the first _size ints are live,
     * and slots past that may keep stale values.
     */
    int[] _data;
    int _capacity;
    int _size;
    
    /**
     * Construct an empty int vector with nominal capcity.
     */
    public IntArray ()
    {
        this (32);
    }
    
    /**
     * Construct an empty IntArray with ideal capacity.
     * 
     * @param desiredCapacity The minimum amount of "uncommitted" space to use.
     * This is like a surplus of elements that have been internally allocated.
     */
    public IntArray (int desiredCapacity)
    {
        // A nonpositive request becomes 4, so that doubling can still grow it.
        if( desiredCapacity <= 0 ) desiredCapacity = 4;
        _capacity = desiredCapacity;
        _size = 0;
        _data = new int[_capacity];
    }
    
    /**
     * Get the int at the specified index.
     * 
     * @param index The index at which to access the array.
     * @return The value at the requested index.
     */
    public final int get (final int index)
    {
        // This is checked only when assertions are enabled; otherwise indexes up to _capacity - 1
        // read stale values.
        assert (index >= 0) && (index < _size);
        return _data[index];
    }
    
    /**
     * Set the int at the specified index.
     * 
     * @param index The index at which to modify the int vector.
     * @param value The value with which to overwrite the int at the index.
     */
    public final void set (final int index, final int value)
    {
        assert (index >= 0) && (index < _size);
        _data[index] = value;
    }
    
    /**
     * Add an element to the end of this list.
     * 
     * @param value The element to add.
     */
    public final void add (final int value)
    {
        // When full, _size equals _capacity, so copying _size copies everything. Example: the 33rd
        // int grows the capacity from 32 to 64.
        if ( _size >= _capacity )
        {
            int[] oldData = _data;
            _data = new int[ _capacity << 1 ];
            System.arraycopy( oldData, 0, _data, 0, _size );
            _capacity <<= 1;
        }
        _data[_size] = value;
        _size++;
    }
    
    /**
     * Ensures the capacity will hold at least the specified total number of
     * elements, doubling it as needed.
     *
     * @param minCapacity
     *            The total capacity to ensure.
     * @return Answers whether the capacity was enlarged.
     */
    private final boolean _ensureCapacity (final int minCapacity)
    {
        int capacity = _capacity;
        // Doubling needs _capacity > 0, which the constructor ensures. Example: capacity 4 with
        // minCapacity 9 goes to 8, then 16.
        for( ; capacity - minCapacity < 0; capacity <<= 1 );
        if (capacity > _capacity)
        {
           final int[] oldData = _data;
           _data = new int[capacity];
           System.arraycopy(oldData, 0, _data, 0, _size);
           _capacity = capacity;
           // Answering true tells addZeros that the new tail is already zero.
           return true;
        }
        return false;
    }
    
    /**
     * Adds count entries from the specified array to this IntArray.
     * Pass in a number less than the size of the array to force the array copy
     * to terminate at that index.
     * 
     * @param src The source to copy from.
     * @param srcPos The first index to copy from.
     * @param count The number of entries to copy to this IntArray.
     */
    public final void addAll (
        final int[] src,
        final int srcPos,
        final int count)
    {
        // Reallocating first means the copy below writes into the current array.
        _ensureCapacity(_size + count);

        System.arraycopy(src, srcPos, _data, _size, count);
        _size += count;
    }
    
    /**
     * Add the entire contents of the specified IntArray to the end of this
     * IntArray.
     * 
     * @param array The IntArray to copy from.
     */
    public final void addAll (final IntArray array)
    {
        // Only the other array's live ints are copied.
        addAll(array._data, 0, array._size);
    }
    
    /**
     * Adds the entire contents of the collection to the end of this IntArray.
     *
     * @param array
     *        The {@link Collection} of {@link Integer}s to add.
     */
   public final void addAll (final Collection<? extends Integer> array)
   {
       // Space is reserved once for the whole collection, so the loop writes without checks; this
       // relies on size() matching the number of elements iterated.
       _ensureCapacity(_size + array.size());

       for (final Integer ii: array)
       {
           if (ii == null)
           {
               // Elements appended before the null stay in the array.
               throw new NullPointerException("null isn't allowed.");
           }
           _data[_size++] = ii;
       }
   }
   
    /**
     * Add the specified number of zeros to this IntArray.
     * 
     * @param count The number of zeros to add.
     */
    public final void addZeros (final int count)
    {
        // A fresh array is already zero; reused slots may hold values left by pop, crop or clear.
        if (!_ensureCapacity(_size + count))
        {
            Arrays.fill(_data, _size, _size + count, 0);
        }
        
        _size += count;
    }
    
    /**
     * Ensure that there is capacity for the specified number of elements to be
     * added without having to reallocate space.
     *
     * @param count
     *        The number of elements to add without further space allocation.
     */
    public final void preallocate (final int count)
    {
        // Only capacity changes; _size stays the same.
        _ensureCapacity(_size + count);
    }
    
    /**
     * Remove the last item and return it.  The item is no longer associated
     * with the IntArray.
     * 
     * @return The element that was removed.
     */
    public final int pop ()
    {
        assert _size > 0;
        --_size;
        // The value stays in the array until it is overwritten.
        return _data[_size];
    }
    
    /**
     * Remove the item from index and contract accordingly
     * @param index The index to pop.
     * @return The number that was removed
     */
    public final int pop (final int index)
    {
        assert (index >= 0) && (index < _size);
        
        int value = _data[index];
        if (index != (_size - 1))
        {
            // Shifts the tail left by one; removing the last element needs no copy.
            System.arraycopy(_data, index + 1, _data, index, _size - index - 1);
        }
        _size--;
        return value;
    }
    
    /**
     * Limit the size to the specified value, leaving the capacity unchanged.
     *
     * @param targetSize The target size.
     */
    public final void crop (final int targetSize)
    {
        // This is only asserted; capacity and the trailing values remain.
        assert targetSize <= _size;
        _size = targetSize;
    }
    
    /**
     * Answer the index of the specified element, or -1 if there is no such
     * element.
     * 
     * @param value The value to search.
     * @return The index of the element containing the value, or -1 if it is
     *         not found.
     */
    public final int indexOf (final int value)
    {
        for (int i = 0; i < _size; i++)
        {
            if (_data[i] == value) return i;
        }
        return -1;
    }
    
    /**
     * Answer whether this IntArray has an element containing the specified
     * value.
     * 
     * @param value The value to search.
     * @return {@code true} if an occurrence of the value exists, {@code false}
     *         otherwise.
     */
    public final boolean contains (final int value)
    {
        return indexOf(value) >= 0;
    }
    
    /**
     * If an element containing the specified value is in this array, then
     * remove it.  Answer whether the operation had any effect.
     * 
     * @param value The value to remove.
     * @return {@code true} if the value was removed, {@code false} otherwise.
     */
    public final boolean removeElement (final int value)
    {
        int idx = indexOf(value);
        if (idx >= 0)
        {
            pop(idx);
            return true;
        }
        return false;
    }
    
    /**
     * Increments the value at the specified index.
     * 
     * @param idx The index whose value is to be incremented.
     * @param increment The amount to increment by.
     */
    public final int increment (final int idx, final int increment)
    {
        assert (idx >= 0) && (idx < _size);
        // Overflow wraps: Integer.MAX_VALUE plus 1 stores and returns Integer.MIN_VALUE.
        return _data[idx] += increment;
    }
    
    
    /**
     * Decrements the value at the specified index.
     * 
     * @param idx The index whose value is to be decremented.
     * @param decrement The amount to decrement by.
     */
    public final int decrement(final int idx, final int decrement)
    {
        assert (idx >= 0) && (idx < _size);
        return _data[idx] -= decrement;
    }
    
    /**
     * Sort the IntArray's elements in ascending order.
     */
    public final void sort()
    {
        Arrays.sort(_data, 0, _size);
    }
    
    /**
     * Sort the IntArray's elements, using the specified algorithm.
     * 
     * @param order The {@link IntComparator} that compares ints.
     */
    public final void sort(final IntComparator order)
    {
        // Only the live range 0 to _size is sorted, never the stale tail.
        IntArraySort.intSort(_data, 0, _size, order);
    }
    
    /**
     * Sort the IntArray's elements, using the specified algorithm, moving the
     * parallel data.
     * 
     * @param parallel The IntArray that is parallel to this one.
     * @param par The window supplying the parallel content.
     * @param order The IntComparator that compares ints.
     */
    public final void sort(
        final IntArray parallel,
        final IntWindow par,
        final IntComparator order)
    {
        IntArraySort.intSort(_data, 0, _size, parallel, par, order);
    }
   
    
    /** Reverse the IntArray's elements. */
    public final void reverse ()
    {
        final int[] data = _data;
        final int size = _size - 1;
        // With an odd size the middle element stays put; sizes 0 and 1 do nothing.
        final int halfSize = _size >> 1;
        int t;
        for (int i = 0; i < halfSize; i++)
        {
            t = data[size - i];
            data[size - i] = data[i];
            data[i] = t;
        }
    }
    
    /**
     * Search the IntArray for the key.  This method assumes the IntArray
     * is already sorted.  If it isn't, the search will return incorrect
     * results.
     * 
     * <p>This is a binary search in the traditional sense.  However, instead
     * of merely returning whether the key was found or not, this method also
     * continues exactly like Java's binarySearch method.  That is, if the
     * key is not found, then it returns the insertion point in the form of
     * -(insert + 1).
     * 
     * @param key The key to search for.
     * @return The index of the key, or insertion point as -(insert+1).
     */
    public final int binarySearch (final int key)
    {
        // Binary search of the key.
        int insert;
        int lo = 0;
        // On an empty array the loop is skipped and the result is -1, meaning insertion point 0.
        int hi = _size - 1;
        while (lo <= hi)
        {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows.
            insert = (lo + hi) >>> 1;
            
            final int val = _data[insert];
            if (val < key)
            {
                lo = insert + 1;
            }
            else if (val > key)
            {
                hi = insert - 1;
            }
            else
            {
                // The value of the key has been found.  Return the index.
                return insert;
            }
        }
        
        // If the key wasn't found, this method continues to mimic
        // java.util.Arrays's binarySearch method by returning the insertion
        // point in the form of negative value.
        return -(lo + 1);
    }
   
    /**
     * Remove all elements from this IntArray.
     */
    public final void clear()
    {
        // Capacity and old values are kept; later adds overwrite them.
        _size = 0;
    }
    
    /**
     * Get a window containing the content of this IntArray.
     * 
     * @param win The window to populate.
     */
    public final void getWindow (final IntWindow win)
    {
        // The window shares the backing array; after a reallocating add, it still points at the
        // old array.
        win.data = _data;
        win.offset = 0;
        win.length = _size;
    }
    
    /**
     * Access the data as a int[].  The structure of the data is that of a
     * packed array with total length given by the size.  As elements are
     * added, the int[] is copied into new arrays.  The old arrays may live
     * on depending on outstanding references.
     * 
     * @return The data copied into a int[] of the right size.
     */
    public final int[] toArray ()
    {
        // This is an independent copy, sized exactly to the live ints.
        final int[] newData = new int[_size];
        System.arraycopy(_data, 0, newData, 0, _size);
        return newData;
    }

    /**
     * Access the elements of this {@link IntArray} as a {@link List} of
     * {@link Integer}s.
     *
     * @return
     *         A {@link List} backed by this {@link IntArray}.
     */
    public final List<Integer> asList ()
    {
        // Each call makes a new view. The view reads this IntArray's fields on every access, so
        // changes show both ways, even after reallocation.
        return new _ListBackend();
    }

    /**
     * Get the number of int elements in this IntArray.
     * 
     * @return The number of int elements in this IntArray.
     */
    public final int size()
    {
        return _size;
    }
    
    /**
     * Get the number of int elements this IntArray can hold without
     * reallocating.
     * 
     * @return The capacity of this IntArray.
     */
    public final int getCapacity()
    {
        return _capacity;
    }
    
    /**
     * Answer whether this IntArray is empty.
     * 
     * @return Whether this IntArray is empty.
     */
    public final boolean isEmpty ()
    {
        return (_size == 0);
    }
    
    /** List view of this {@link IntArray}. */
    private class _ListBackend
    extends AbstractList<Integer>
    {
        /**
         * Check whether the index is in bounds.
         *
         * @param i The index that is being accessed.
         */
        private void _rangeCheck (final int i)
        {
            // This throws even with assertions disabled, unlike get and set on IntArray itself.
            if ((i < 0) || (i >= _size))
            {
                throw new IndexOutOfBoundsException(
                    "Index: "+i+", Size: "+_size);
            }
        }

        /**
         * Ensure the potential {@link Integer} element is not {@code null}.
         *
         * @param element
         *        The object that must not be {@code null}.
         */
        private void _nullCheck (final Integer element)
        {
            if (element == null)
            {
                throw new NullPointerException("null isn't permitted.");
            }
        }

        @Override
        public Integer get (final int index)
        {
            _rangeCheck(index);
            return _data[index];
        }

        @Override
        public int size ()
        {
            return _size;
        }

        @Override
        public boolean add (final Integer element)
        {
            _nullCheck(element);
            // Appends through the outer add, so growth matches a direct add.
            IntArray.this.add(element);
            return true;
        }

        @Override
        public Integer set (final int index, final Integer element)
        {
            _rangeCheck(index);
            _nullCheck(element);
            // The old value is captured before it is overwritten, as List.set requires.
            Integer answer = _data[index];
            _data[index] = element;
            return answer;
        }

        @Override
        public Integer remove (final int index)
        {
            _rangeCheck(index);
            // Later elements shift left by one, as List.remove requires.
            return pop(index);
        }

        @Override
        public void clear ()
        {
            IntArray.this.clear();
        }
    }
    
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder("IntArray[");
        for (int i = 0; i < _size; i++)
        {
            if (i>0) buffer.append(" ");
            buffer.append( _data[i] );
        }
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public int memoryUsage()
    {
        // Counts 4 bytes per int over the full capacity, not just the live size.
        return _capacity * 4 + 8;
    }
}
