package net.zalvezo.labs.util.fast;

import java.util.Arrays;

import net.zalvezo.labs.util.ByteWindow;
import net.zalvezo.labs.util.MemoryUsageReportable;
import net.zalvezo.labs.util.UnicodeHelper;

/**
 * ByteArray implements an efficient, small growable array backed by byte[].
 */
public final class ByteArray implements MemoryUsageReportable
{
    /**
     * _data holds the bytes, and _capacity always equals _data.length. Only the first _size
     * entries are live. Entries past _size may hold stale values left by pop, shrink or clear.
     */
    byte[] _data;
    int _capacity;
    int _size;
    
    /**
     * Grow the capacity of this ByteArray, by doubling, so that it can store
     * at least the specified number of bytes.  Do not lose any existing
     * information.
     * 
     * @param desiredCapacity The number of bytes that must be supported after
     *                        the reallocation.
     */
    private void _grow (int desiredCapacity)
    {
        int realCapacity = _capacity;
        // Doubling needs _capacity > 0, which every constructor ensures; at 0 this loop would
        // never end. Example: capacity 32 with desiredCapacity 100 goes to 64, then 128.
        for (; realCapacity < desiredCapacity; realCapacity <<= 1);
        // At this point, realCapacity is at least as wide as desiredCapacity.
        
        if (realCapacity > _capacity)
        {
            byte[] oldData = _data;
            _data = new byte[realCapacity];
            // Only the live _size bytes are copied; the rest of the new array starts as zero.
            System.arraycopy(oldData, 0, _data, 0, _size);
            _capacity = realCapacity;
        }
    }

    /**
     * Construct an empty ByteArray with nominal capacity.
     */
    public ByteArray()
    {
        _capacity = 32;
        _size = 0;
        _data = new byte[_capacity];
    }

    /**
     * Construct an empty ByteArray with ideal capacity.
     * 
     * @param desiredCapacity The minimum about of "uncommitted" space to use.
     * This space is lost until items are added and the _size is increased.
     */
    public ByteArray(int desiredCapacity)
    {
        // A nonpositive request becomes 4, so that doubling in the add methods can still grow it.
        if( desiredCapacity <= 0 ) desiredCapacity = 4;
        _capacity = desiredCapacity;
        _size = 0;
        _data = new byte[_capacity];
    }
    
    /**
     * Construct a ByteArray from the specified byte[].
     * 
     * @param data The byte[] from which to read.
     * @param offset The offset at which to start scanning in data.
     * @param length The length of data to scan.
     */
    public ByteArray (
        final byte[] data,
        final int offset,
        final int length)
    {
        _capacity = length;
        for (; _capacity < length; _capacity <<= 1);
        // Never start with an empty buffer, since growth works by doubling.
        if (_capacity <= 0) _capacity = 4;
        _data = new byte[_capacity];
        // Exactly length bytes are copied, so later changes to data do not show here.
        System.arraycopy(data, offset, _data, 0, length);
        _size = length;
    }
    
    /**
     * Get the value of the byte at the specified index.
     * 
     * @param index The index to access.
     */
    public final byte get (final int index)
    {
        // This is checked only when assertions are enabled; otherwise an index between _size and
        // _capacity reads a stale byte instead of throwing.
        assert (index >= 0) && (index < _size);
        return _data[index];
    }
    
    /**
     * Get the value of the short at the specified index (big-endian).
     * 
     * @param index The index to access.
     */
    public final short getShort (final int index)
    {
        // Masking with 0xFF stops sign extension. Example: bytes 0x12, 0xFE give 0x12FE; without
        // the mask the low byte would widen to 0xFFFFFFFE and fill the high bits.
        assert ((index >= 0) && (index + 1 < _size));
        return (short)(
            ((_data[index] & 0xFF) << 8) | (_data[index + 1] & 0xFF));
    }
    
    /**
     * Set the value of the item at the destination index.
     * 
     * @param index The index to set.
     * @param value The value to change to.
     */
    public final void set (final int index, final byte value)
    {
        assert (index >= 0) && (index < _size);
        _data[index] = value;
    }
    
    /**
     * Set the value of the short at the specified index (big-endian).
     * 
     * @param index The index to access.
     */
    public final void setShort (
        final int index,
        final short value)
    {
        assert ((index >= 0) && (index + 1 < _size));
        // The byte casts keep only the low eight bits, so the high byte is stored first
        // (big-endian).
        _data[index  ] = (byte)(value >> 8);
        _data[index + 1] = (byte)(value & 255);
    }
    
    /**
     * Set the value of the int at the specified index (big-endian).
     * 
     * @param index The index to access.
     */
    public final void setInt (
        final int index,
        final int value)
    {
        assert ((index >= 0) && (index + 3 < _size));
        // The most significant byte goes first. Example: 0x01020304 is stored as 01 02 03 04.
        _data[index  ] = (byte)(value >> 24);
        _data[index + 1] = (byte)(value >> 16);
        _data[index + 2] = (byte)(value >> 8);
        _data[index + 3] = (byte)(value >> 0);
    }
    
    /**
     * Set the value of the long at the specified index (big-endian).
     * 
     * @param index The index to access.
     */
    public final void setLong (
        final int index,
        final long value)
    {
        // There is no separate assertion; the two setInt calls check index through index + 7
        // between them. Writing the high word first keeps the layout big-endian.
        setInt(index, (int)(value >> 32));
        setInt(index + 4, (int) value);
    }
    
    /**
     * Add the new value to the end of this ByteArray.
     * 
     * @param value A value to add.
     */
    public final void add (final byte value)
    {
        // Doubling keeps appends amortized constant time. Example: the 33rd byte grows the
        // capacity from 32 to 64.
        if (_size >= _capacity)
        {
            byte[] oldData = _data;
            _data = new byte[_capacity << 1];
            System.arraycopy(oldData, 0, _data, 0, _capacity);
            _capacity <<= 1;
        }
        _data[_size] = value;
        _size++;
    }
    
    /**
     * Add the new value to the end of this ByteArray.
     * 
     * @param value A value to add.
     */
    public final void addShort (final short value)
    {
        // After this loop, both _size and _size + 1 are inside the array.
        while (_size + 1 >= _capacity)
        {
            byte[] oldData = _data;
            _data = new byte[_capacity << 1];
            System.arraycopy(oldData, 0, _data, 0, _capacity);
            _capacity <<= 1;
        }
        _data[_size  ] = (byte)((value) >> 8);
        _data[_size + 1] = (byte)(value & 255);
        _size += 2;
    }
    
    /**
     * Add the new value to the end of this ByteArray.
     * 
     * @param value A value to add.
     */
    public final void addInt (final int value)
    {
        // After this loop, _size through _size + 3 are inside the array.
        while (_size + 3 >= _capacity)
        {
            byte[] oldData = _data;
            _data = new byte[_capacity << 1];
            System.arraycopy(oldData, 0, _data, 0, _capacity);
            _capacity <<= 1;
        }
        _data[_size  ] = (byte)((value) >> 24);
        _data[_size + 1] = (byte)((value) >> 16);
        _data[_size + 2] = (byte)((value) >> 8);
        _data[_size + 3] = (byte)(value >> 0);
        _size += 4;
    }
    
    /**
     * Add the new value to the end of this ByteArray.
     * 
     * @param value A value to add.
     */
    public final void addLong (final long value)
    {
        // The high word goes first, matching setLong.
        addInt((int)(value >> 32));
        addInt((int) value);
    }
    
    /**
     * Add the new value to the end of this ByteArray.
     * 
     * @param value A value to add.
     */
    public final void addFloat (final float value)
    {
        // Raw bits keep the exact NaN pattern instead of collapsing it to the canonical one.
        addInt(Float.floatToRawIntBits(value));
    }
    
    /**
     * Add the new value to the end of this ByteArray.
     * 
     * @param value A value to add.
     */
    public final void addDouble (final double value)
    {
        addLong(Double.doubleToRawLongBits(value));
    }
    
    /**
     * Adds the entire byte[] to this ByteArray.
     * 
     * @param a A byte[].
     */
    public final void addAll (final byte[] a)
    {
        addAll(a, 0, a.length);
    }
    
    /**
     * Adds the entire byte[] to this ByteArray.
     * 
     * @param src A byte array from which to read.
     * @param offset The offset at which reading should begin.
     * @param length The number of bytes to copy.
     */
    public final void addAll (
        final byte[] src,
        final int offset,
        final int length)
    {
        int newCapacity = _capacity;
        // Doubles until the appended bytes fit. Example: capacity 32, size 30 and length 10 need
        // 40, which gives 64.
        for (; newCapacity - (_size + length) < 0; newCapacity <<= 1);
        if (newCapacity > _capacity)
        {
            byte[] oldData = _data;
            _data = new byte[newCapacity];
            System.arraycopy(oldData, 0, _data, 0, _size);
            _capacity = newCapacity;
        }
        
        // The copy comes after any reallocation, so the bytes land in the current array.
        System.arraycopy(src, offset, _data, _size, length);
        _size += length;
    }
    
    /**
     * Adds the entire ByteArray to this ByteArray.
     * 
     * @param array A ByteArray.
     */
    public final void addAll (final ByteArray array)
    {
        // Reads only the other array's live bytes, never its stale tail. Passing this array to
        // itself appends a copy, because the source array and size are captured before any
        // reallocation.
        addAll(array._data, 0, array._size);
    }
    
    /**
     * Add the specified number of zeros to this ByteArray.
     * 
     * @param count The number of zeros to add.
     */
    public final void addZeros (final int count)
    {
        int newCapacity = _capacity;
        // A fresh array is zero-filled, so only the reuse branch below needs clearing.
        for (; newCapacity < _size + count; newCapacity <<= 1);
        if (newCapacity > _capacity)
        {
            byte[] oldData = _data;
            _data = new byte[newCapacity];
            System.arraycopy(oldData, 0, _data, 0, _size);
            _capacity = newCapacity;
        }
        else if (count > 0)
        {
            // Clear bytes left over from earlier removals.
            Arrays.fill(_data, _size, _size + count, (byte) 0);
        }
        
        _size += count;
    }
    
    /**
     * Remove the last item and return it.  The item is no longer associated
     * with the ByteArray.
     * 
     * @return The element that was removed.
     */
    public final byte pop ()
    {
        assert _size > 0;
        // The byte stays in the array until it is overwritten.
        --_size;
        return _data[_size];
    }
    
    /**
     * Remove the item from index and contract accordingly
     * 
     * @param index The index to pop.
     * @return The number that was removed
     */
    public final int pop (final int index)
    {
        assert (index >= 0) && (index < _size);
        
        // The byte is widened with sign extension: a stored 0xFF returns -1.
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
     * Answer the first index containing the specified value, or -1 if there is
     * no occurrence.
     *  
     * @param value The value to search.
     * @return The index of the element containing the value.
     */
    public final int indexOf (final byte value)
    {
        for (int i = 0; i < _size; i++)
        {
            if (_data[i] == value) return i;
        }
        return -1;
    }
    
    /**
     * If an element containing the specified value is in this array, then
     * remove it.  Answer whether the operation had any effect.
     * 
     * @param value The value to remove.
     * @return {@code true} if the value was removed, {@code false} otherwise.
     */
    public final boolean removeElement (final byte value)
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
     * @param idx The index to increment.
     * @param increment The amount to increment by.
     */
    public final int increment(final int idx, final byte increment)
    {
        assert (idx >= 0) && (idx < _size);
        // The sum wraps within a byte before it is widened: 127 plus 1 stores and returns -128.
        return _data[idx] += increment;
    }
    
    /**
     * Decrements the value at the specified index.
     * 
     * @param idx The index to decrement.
     * @param decrement The amount to decrement by.
     */
    public final int decrement(final int idx, final byte decrement)
    {
        assert (idx >= 0) && (idx < _size);
        return _data[idx] -= decrement;
    }

    /** Sort the ByteArray's elements. */
    public final void sort ()
    {
        // Bytes sort as signed values, so -128 comes before 0 and 127.
        Arrays.sort(_data, 0, _size);
    }
    
    /** Reverse the ByteArray's elements. */
    public final void reverse ()
    {
        final byte[] data = _data;
        // With an odd size the middle element stays put; sizes 0 and 1 do nothing.
        final int size = _size - 1;
        final int halfSize = _size >> 1;
        byte t;
        for (int i = 0; i < halfSize; i++)
        {
            t = data[size - i];
            data[size - i] = data[i];
            data[i] = t;
        }
    }
    
    /**
     * Search the ByteArray for the key.  This method assumes the ByteArray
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
    public final int binarySearch (final byte key)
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
            
            final byte val = _data[insert];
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
     * Remove the elements from this ByteArray.
     */
    public final void clear ()
    {
        // Capacity and old bytes are kept; later adds overwrite them.
        _size = 0;
    }
    
    /**
     * Remove the specified number of elements from the end of this ByteArray.
     * 
     * @param delta The amount by which the size is to be reduced.
     * @throws IllegalArgumentException If delta is larger than the size.
     */
    public final void shrink (final int delta)
    {
        // A delta equal to the size empties the array; capacity is unchanged.
        if (delta > _size) throw new IllegalArgumentException();
        _size -= delta;
    }
    
    /**
     * Estimate the amount of memory used by this ByteArray.
     * 
     * @return The estimated number of bytes used by this ByteArray.
     */
    @Override
    public int memoryUsage()
    {
        // Based on capacity rather than size, since unused slack still takes memory.
        return _capacity /* sizeof(byte) == 1 */ + 8;
    }
    
    /**
     * Get a window containing the content of this ByteArray.
     * 
     * @param win The window to populate.
     */
    public final void getWindow (final ByteWindow win)
    {
        // The window shares the backing array rather than copying it. Writes through set are
        // visible to it, but after an append reallocates, the window still points at the old
        // array.
        win.data = _data;
        win.offset = 0;
        win.length = _size;
    }

    /**
     * Access the data as a byte[].  The structure of the data is that of a
     * packed array with total length given by the size.  As elements are
     * added, the byte[] is copied into new arrays.  The old arrays may live
     * on depending on outstanding references.
     * 
     * @return The data copied into a byte[].
     */
    public final byte[] toArray ()
    {
        // This is an independent copy, sized exactly to the live bytes.
        final byte[] newData = new byte[_size];
        System.arraycopy(_data, 0, newData, 0, _size);
        return newData;
    }
    
    /**
     * Answer the number of elements in this ByteArray.
     * 
     * @return The number of elements in this ByteArray.
     */
    public final int size()
    {
        return _size;
    }
    
    /**
     * Answer whether this ByteArray is empty.
     * 
     * @return Whether this ByteArray is empty.
     */
    public final boolean isEmpty ()
    {
        return (_size == 0);
    }
    
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder("ByteArray[");
        for (int i = 0; i < _size; i++)
        {
            if (i>0) buffer.append(" ");
            // Bytes print as signed decimals, so 0xFF appears as -1.
            buffer.append( _data[i] );
        }
        buffer.append("]");

        buffer.append("\n");
        buffer.append("As UTF-8[");
        // Only the live bytes are decoded.
        buffer.append(UnicodeHelper.stringFromValidatedUTF8(_data, 0, _size));
        buffer.append("]");
        
        return buffer.toString();
    }
}
