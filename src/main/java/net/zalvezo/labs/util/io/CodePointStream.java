package net.zalvezo.labs.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Buffered stream of unicode codepoints, read through a ring buffer on top
 * of a CodepointReader. NOTE that this kind of stream is NOT thread-safe
 * at all.
 *
 * The main difference between this stream and the BufferedReader/
 * InputStreamReader or any other stream of those types is that there is no
 * assumption of UTF-16 for the wrapped stream. Instead, this works directly
 * on generic codepoints which can be processed.
 */
class CodePointStream
{
    // buffer
    private static final int _BUFFER_SIZE = 16*1024;
    /**
     * The mask wraps indices only because _BUFFER_SIZE is a power of two (16384). Changing the
     * size must keep that.
     */
    private static final int _BUFFER_MASK = _BUFFER_SIZE-1;
    private final int[] _buf = new int[_BUFFER_SIZE];
    /**
     * _rpos is the next codepoint to read and _wpos the next free slot. When they are equal, the
     * buffer is either empty or full, and _fill tells which.
     */
    private int _fill = 0, _rpos = 0, _wpos = 0;

    private final CodepointReader _reader;

    /**
     * Constructor with default buffer size
     */
    CodePointStream(InputStream istr, String encoding)
    throws IOException
    {
        // A null encoding falls back to UTF-8.
        if (encoding == null)
            encoding = "UTF-8";

        _reader = new CodepointReader(
            istr, Charset.forName(encoding), 8192);
    }

    /**
     * Single-codepoint read
     */
    int read()
    throws IOException
    {
        int out;

        // Buffered codepoints must be drained before reading from the reader, or their order would
        // change.
        if (_fill > 0) {
            out = _buf[_rpos];
            _rpos = (_rpos+1) & _BUFFER_MASK;
            _fill--;
        } else
            out = _reader.read();

        return out;
    }

    /**
     * Fills buffer with as much data as possible
     * @return number of codepoints in the buffer
     */
    private final int _fill()
    throws IOException
    {
        int n;

        // The first read fills from _wpos to the end of the array. The mask then wraps _wpos to 0
        // when that end is reached.
        if (_fill < _BUFFER_SIZE && _wpos >= _rpos) {
            n = _reader.read(_buf, _wpos, _BUFFER_SIZE-_wpos);
            if (n >= 0) {
                _wpos = (_wpos+n) & _BUFFER_MASK;
                _fill += n;
            }
        }

        // The second read fills the wrapped free space from _wpos up to _rpos.
        if (_rpos > _wpos) {
            n = _reader.read(_buf, _wpos, _rpos-_wpos);
            if (n >= 0) {
                _wpos = (_wpos+n) & _BUFFER_MASK;
                _fill += n;
            }
        }

        return _fill;
    }

    /**
     * Method to pre-buffer some characters into the ringbuffer.
     *
     * @return false when there are no more codepoints to read (i.e. EOF),
     * otherwise true.
     */
    boolean prebuf()
    throws IOException
    {
        if (_fill == 0)
            return _fill() > 0;
        return true;
    }

    /**
     * Checks if Codepoint array is matched and skips it if true.
     *
     * No allocations are made.
     *
     * @param codepoints codepoint array to find
     *
     * @return true if codepoint array was found and skipped, false if not
     */
    final boolean startsWithSkipIfTrue(int[] codepoints)
    throws IOException
    {
        int n = codepoints.length;
        // enough in buffer?
        if (_fill < n && _fill() < n)
            return false;

        int[] buf = _buf;
        int rpos = _rpos;

        // Codepoints are compared in place, and the read position moves only on a full match.
        for (int k = 0; k < n; k++)
            if (buf[(rpos+k) & _BUFFER_MASK] != codepoints[k])
                return false;

        _rpos = (rpos+n) & _BUFFER_MASK;
        _fill -= n;

        return true;
    }

    /**
     * If the stream is at a backslash escape sequence, skips it and returns
     * the codepoint it stands for. \b, \n, \r and \t are converted to their
     * control characters; any other escaped codepoint is returned as is.
     *
     * @return an unescaped codepoint,
     *         or 0 if not at escape or no more chars
     */
    final int unescapeAndSkip()
    throws IOException
    {
        // Two codepoints are needed, so a backslash as the final codepoint is not treated as an
        // escape.
        if (_fill < 2 && _fill() < 2)
            return 0;

        if (_buf[_rpos & _BUFFER_MASK] != '\\')
            return 0;

        int c = _buf[(_rpos+1) & _BUFFER_MASK];

        // Other escaped codepoints are returned as they are, so \\ gives a backslash.
        switch (c) {
            case 'b': c = 8; break;     // backspace
            case 'n': c = 10; break;    // lf
            case 'r': c = 13; break;    // carriage return
            case 't': c = 9; break;     // horizontal tab
        }

        _rpos = (_rpos+2) & _BUFFER_MASK;
        _fill -= 2;

        return c;
    }

    /**
     * The difference between startsWithSkipIfTrue and this method is that we
     * here accept any of \r\n, \r or \n as a line break, without having to
     * try each of them in a row.
     *
     * @return true if a line break was found and skipped, false if not or if
     * nothing could be read into the buffer.
     */
    final boolean startsWithUnibreakSkipIfTrue()
    throws IOException
    {
        // Filling when fewer than 2 are buffered lets a \r\n pair be seen together. At least one
        // codepoint is required.
        if (_fill < 2 && _fill() < 1)
            return false;

        int c = _buf[_rpos];
        if (c != '\n' && c != '\r')
            return false;
        _rpos = (_rpos+1) & _BUFFER_MASK;
        _fill--;

        // did we stop at a \n character? then we're done, nothing else
        // matters
        if (c == '\n')
            return true;

        // if we have a fill, it's a \n char, skip it, otherwise
        // don't care (if it's a \r char we start after that even independent
        // of whether we failed or not)
        if (_fill > 0 && _buf[_rpos] == '\n') {
            _rpos = (_rpos+1) & _BUFFER_MASK;
            _fill--;
        }

        return true;
    }

    /**
     * Close the underlying stream
     */
    void close()
    throws IOException
    {
        _reader.close();
    }

    /**
     * Print the number of buffered codepoints and the buffered characters
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        // Buffered codepoints are listed without consuming them.
        for (int k = 0; k < _fill; k++) {
            buf.appendCodePoint(_buf[(_rpos+k) & _BUFFER_MASK]);
        }

        return String.format("CodePointStream[buffered %d (%s)]",
            _fill, buf.toString());
    }
}
