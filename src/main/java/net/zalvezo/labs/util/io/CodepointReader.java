package net.zalvezo.labs.util.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Toolbox class for doing efficient unicode codepoint I/O. There are methods
 * for reading and skipping codepoints from a stream.
 *
 * An internal character buffer is reused, so no buffers are allocated each
 * time a method is called.
 */
public class CodepointReader
{
    // if more than _MANY codepoints are wanted, we're better off doing batch
    // reads instead of one char at a time reads.
    private static final int _MANY = 25;

    // character read
    private final Reader _br;
    private final char[] _buf;

    /**
     * @param i Input stream from which we should take to read
     * @param charset The encoding of the input stream
     * @param buffersize size of the read buffers
     */
    public CodepointReader(
        InputStream i, Charset charset, int buffersize)
    {
        this(new InputStreamReader(i, charset), buffersize);
    }

    /**
     * @param r Character-based stream from which we should read
     *
     * Can be used as a wrapper whenever there's an encoding set already
     * in a Reader.
     */
    public CodepointReader(Reader r, int buffersize)
    {
        this(new BufferedReader(r, buffersize), buffersize);
    }

    /**
     * @param r Character-based stream from which we should read
     *
     * Can be used as a wrapper whenever there's an encoding set already
     * in a Reader. Takes a buffered reader instead of just another reader.
     */
    public CodepointReader(BufferedReader r, int buffersize)
    {
        _br = r;
        // The char buffer is at least 1024 chars, whatever buffersize is.
        _buf = new char[Math.max(buffersize, 1024)]; // at least 1KB buffer
    }

    /**
     * Simply reads a single codepoint. (there is no way of pushing back a
     * codepoint here, only reading)
     *
     * @return a single codepoint, or -1 if the stream
     *         was empty..
     */
    public int read()
    throws IOException
    {
        int c = _br.read();

        if (c == -1)
            return -1;

        // A surrogate pair is combined into one codepoint. A high surrogate at end of stream is
        // dropped, and -1 is returned.
        if (Character.isHighSurrogate((char)c)) {
            int c2 = _br.read();

            if (c2 == -1)
                return -1;

            c = Character.toCodePoint((char)c, (char)c2);
        }

        return c;
    }

    /**
     * internal read() optimized for many chars if wanted-number is over _MANY
     *
     * @param cps read ints will be written into this preallocated int-buffer
     * @param off read-int's start offset in cps
     * @param numCodepoints number of ints to read
     *
     * @return number of ints actually read, which can differ from the
     *         wanted number, or -1 if none could be read
     */
    private final int _readMany(int[] cps, int off, int numCodepoints)
    throws IOException
    {
        char[] buf = _buf;
        int n = off;

        outer:
        while ((n-off) < numCodepoints) {
            // Asking for no more chars than codepoints still wanted keeps cps from overflowing,
            // because each codepoint uses at least one of the chars read.
            int nread = _br.read(buf, 0, Math.min(_buf.length, numCodepoints-(n-off)));

            if (nread < 0) // EOF
                break;

            for (int k = 0; k != nread;) {
                int c = buf[k++];

                if (Character.isHighSurrogate((char)c)) {
                    char low;
                    // The pair is split across reads, so the low surrogate comes from the reader
                    // directly.
                    if (k == nread) {
                        int c2 = _br.read();
                        if (c2 == -1)
                            break outer;
                        low = (char)c2;
                    } else {
                        low = buf[k++];
                    }

                    c = Character.toCodePoint((char)c, low);
                }

                cps[n++] = c;
            }
        }

        int numRead = n-off;

        // -1 is returned only when something was asked for and nothing was read. Asking for 0
        // returns 0.
        if (numRead == 0 && numCodepoints > 0)
            return -1;

        return numRead;
    }

    /**
     * internal read() optimized for few chars if wanted-number is at most
     * _MANY
     *
     * @param cps read ints will be written into this preallocated int-buffer
     * @param off read-int's start offset in cps
     * @param numCodepoints number of ints to read
     */
    private final int _readFew(int[] cps, int off, int numCodepoints)
    throws IOException
    {
        int k = 0;
        int c;

        for (; k < numCodepoints && (c = read()) != -1; k++)
            cps[off++] = c;

        // Same rule as _readMany: -1 only when nothing was read although some was asked for.
        if (numCodepoints > 0 && k == 0)
            return -1;

        return k;
    }

    /**
     * Reads the set number of codepoints from the stream into the supplied
     * array and returns the quantity of codepoints actually read.
     *
     * @param cps read ints will be written into this preallocated int-array
     * @param off read-int's start offset in cps
     * @param numCodepoints number of ints to read
     *
     * @return the actual number of read ints, else -1 if there were none to
     *  read
     */
    public int read(int[] cps, int off, int numCodepoints)
    throws IOException
    {
        // Small requests go codepoint by codepoint through read(). Larger ones go through the bulk
        // buffer.
        if (numCodepoints > _MANY)
            return _readMany(cps, off, numCodepoints);
        else
            return _readFew(cps, off, numCodepoints);
    }

    /**
     * Internal skip() optimized for many chars if amount-number is over _MANY
     *
     * @param numCodepoints number of ints to skip
     *
     * @return number of ints actually skipped, which can differ from the
     *         wanted number, or -1 if none could be skipped
     */
    private final int _skipMany(int numCodepoints)
    throws IOException
    {
        char[] buf = _buf;
        int k = 0;

        outer:
        while (k < numCodepoints) {
            // As in _readMany, requesting at most the remaining count in chars never skips past
            // numCodepoints.
            int nread = _br.read(buf, 0, Math.min(_buf.length, numCodepoints-k));

            if (nread < 0) // EOF
                break;

            for (int n = 0; n != nread;) {
                char c = buf[n++];

                if (Character.isHighSurrogate(c)) {
                    if (n == nread) {
                        int c2 = _br.read();
                        // End of stream after a high surrogate ends skipping without counting it.
                        if (c2 == -1)
                            break outer;
                    } else {
                        n++; // skip the low surrogate
                    }
                }

                // A surrogate pair counts as one codepoint.
                ++k;
            }
        }

        if (k == 0 && numCodepoints > 0)
            return -1;

        return k;
    }

    /**
     * Internal skip() optimized for few chars if amount-number is at most
     * _MANY
     *
     * @param numCodepoints number of ints to skip
     */
    private final int _skipFew(int numCodepoints)
    throws IOException
    {
        int nskipped = 0;

        // At end of stream this returns the count so far, which is 0 if nothing was skipped.
        while (nskipped < numCodepoints && read() != -1)
            ++nskipped;

        return nskipped;
    }

    /**
     * Skips the specified number of unicode codepoints. If this returns a
     * lower number than the one wished for, there is no more data to read
     * from the stream
     *
     * @param numCodepoints number of ints to skip
     *
     * @return number of codepoints skipped
     */
    public int skip(int numCodepoints)
    throws IOException
    {
        if (numCodepoints > _MANY)
            return _skipMany(numCodepoints);
        else
            return _skipFew(numCodepoints);
    }

    /**
     * Close the stream (i.e. the underlying reader)
     */
    public void close()
    throws IOException
    {
        _br.close();
    }
}
