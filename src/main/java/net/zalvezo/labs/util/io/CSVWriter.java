package net.zalvezo.labs.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;

import net.zalvezo.labs.util.ByteWindow;
import net.zalvezo.labs.util.IntWindow;
import net.zalvezo.labs.util.StringUtils;
import net.zalvezo.labs.util.UnicodeHelper;
import net.zalvezo.labs.util.fast.ByteArray;
import net.zalvezo.labs.util.fast.IntArray;

/**
 * Writes rows as delimited, qualified codepoints through a CodepointWriter. Internal buffers and
 * windows are reused on every call, so one instance must not be used from several threads at once.
 */
public class CSVWriter
{
    // codepoint writer
    private final CodepointWriter _cpw;

    // number of columns
    public static int NO_COLS_DONT_CARE = -1;
    /**
     * NO_COLS_DONT_CARE turns off the column-count check in writeRowCodepoints.
     */
    final int _ncols;
    /**
     * Null, or an entry set to true, means the column is written with qualifiers and escaping. The
     * constructor sets every entry to true.
     */
    final boolean[] _qualified;

    // unicode codepoint separator arrays
    final int[] _col_separator;
    final int[] _row_separator;

    // unicode codepoint start-qualifier arrays
    final int[] _start_qualifier;
    final int[] _end_qualifier;

    // assorted buffers
    final IntArray _inputbuf;
    final IntArray _linebuf;
    final IntArray _offsetbuf;

    // windows
    final ByteWindow _tmp_bw;
    final IntWindow _tmp_iw;

    /**
     * Constructor
     */
    public CSVWriter(
        OutputStream stream,
        String charset,
        int ncols,
        boolean writebom,
        String column_separator,
        String row_separator,
        String qualifier_start,
        String qualifier_end)
    throws IOException, UnsupportedCharsetException
    {
        // The default buffer size is 8192.
        this(
            stream,
            charset,
            ncols,
            writebom,
            column_separator,
            row_separator,
            qualifier_start,
            qualifier_end,
            8192);
    }

    /**
     * Constructor with buffer size
     */
    public CSVWriter(
        OutputStream stream,
        String charset_name,
        int ncols,
        boolean writebom,
        String col_separator,
        String row_separator,
        String qualifier_start,
        String qualifier_end,
        int bufsize)
    throws IOException, UnsupportedCharsetException
    {
        // An unknown charset name throws here, before anything is written to the stream.
        Charset charset = Charset.forName(charset_name);

        // write byte order mark
        if (writebom)
            _writeBOM(stream, charset);

        _cpw = new CodepointWriter(stream, charset, bufsize);

        // number of columns
        _ncols = ncols;
        if (ncols == NO_COLS_DONT_CARE)
            _qualified = null;
        else {
            _qualified = new boolean[ncols];
            Arrays.fill(_qualified, true);
        }

        // codepoint separator arrays
        _col_separator = _stringToCPs(col_separator);
        _row_separator = _stringToCPs(row_separator);

        // codepoint qualifier arrays
        _start_qualifier = _stringToCPs(qualifier_start);
        _end_qualifier = _stringToCPs(qualifier_end);

        // buffers, windows, etc
        _inputbuf = new IntArray();
        _linebuf = new IntArray();
        _offsetbuf = new IntArray();

        _tmp_bw = new ByteWindow();
        _tmp_iw = new IntWindow();
    }

    /**
     * Write a BOM of the according charset to the output stream
     * @param stream the output stream to write the BOM to
     * @param charset the charset of the BOM
     * @throws IOException if the write failed
     * @throws UnsupportedCharsetException if there is no known BOM for the
     *      supplied charset
     */
    private static void _writeBOM(OutputStream stream, Charset charset)
    throws IOException, UnsupportedCharsetException
    {
        byte[] bom;

        // Charsets are compared by identity, so aliases of these names match. Any other charset,
        // including plain UTF-16, throws.
        if (charset.equals(Charset.forName("UTF-8")))
            bom = BOM.BOM_UTF8;
        else if (charset.equals(Charset.forName("UTF-16LE")))
            bom = BOM.BOM_UTF16LE;
        else if (charset.equals(Charset.forName("UTF-16BE")))
            bom = BOM.BOM_UTF16BE;
        else
            throw new UnsupportedCharsetException(
                "Byte-order-mark isn't supported with encoding "
                    + charset.displayName());

        stream.write(bom, 0, bom.length);
    }

    /**
     * Convert string to codepoint array
     * @param str the string to convert
     * @return the codepoints of str
     */
    private static int[] _stringToCPs(String str)
    {
        IntArray iarr = new IntArray();
        UnicodeHelper.stringToCodePoints(str, iarr);
        return iarr.toArray();
    }

    /**
     * Closes the writer and the underlying stream
     */
    public void close()
    throws IOException
    {
        _cpw.close();
    }

    /**
     * Flushes the buffered output stream
     * @throws IOException if the underlying write to the output stream failed
     */
    public void flush()
    throws IOException
    {
        _cpw.flush();
    }

    /**
     * Write a row supplied as UTF-8 bytes. Please note that each byte in the
     * array is treated as an unsigned 8-bit number.
     * 
     * @param linebuf      byte array containing a row of UTF-8 data
     * @param linebuf_offs array of offsets of each column, within the
     *                     linebuf array
     * @throws IOException if the underlying write to the output stream failed
     */
    public void writeRowUTF8(ByteArray linebuf, IntArray linebuf_offs)
    throws IOException
    {
        linebuf.getWindow(_tmp_bw);
        linebuf_offs.getWindow(_tmp_iw);

        writeRowUTF8(
            _tmp_bw.data, _tmp_bw.offset, _tmp_bw.length, 
            _tmp_iw.data, _tmp_iw.offset, _tmp_iw.length);
    }

    /**
     * Write a row supplied as UTF-8 bytes. Please note that each byte in the
     * array is treated as an unsigned 8-bit number.
     *
     * @param ubuf byte array
     * @param uoff byte offset within ubuf
     * @param ulen array length of the subrange from ubuf which is used
     * @param uoffs offsets array within ubuf
     * @param uoffsOff offset within the offsets array uoffs
     * @param uoffsLen length of the subrange from uoffs which is used
     *
     * @throws IOException if the underlying write to the output stream failed
     */
    public void writeRowUTF8(
        byte[] ubuf, int uoff, int ulen,
        int[] uoffs, int uoffsOff, int uoffsLen)
    throws IOException
    {
        _offsetbuf.clear();
        _inputbuf.clear();

        // convert entries to unicode codepoints
        for (int k = 0; k < uoffsLen; k++) {
            // Offsets are relative to uoff. A column runs to the next offset, or to ulen for the
            // last column. For example, uoffs {0,3} with ulen 5 gives byte ranges [0,3) and [3,5).
            int byte_start = uoff + uoffs[uoffsOff+k];
            int byte_end   = uoff + (k+1 < uoffsLen ? uoffs[uoffsOff+k+1] : ulen);
            int byte_len   = byte_end-byte_start;

            // Recording the codepoint count before decoding turns byte offsets into codepoint
            // offsets.
            _offsetbuf.add(_inputbuf.size());
            UnicodeHelper.codepointsFromValidatedUTF8(ubuf, byte_start, byte_len, _inputbuf);
        }

        // return it
        _inputbuf.getWindow(_tmp_iw);
        // _tmp_iw is refilled by the next getWindow, so its fields must be copied out first.
        int[] cbuf = _tmp_iw.data;
        int cbuf_off = _tmp_iw.offset;
        int cbuf_len = _tmp_iw.length;
        _offsetbuf.getWindow(_tmp_iw);
        writeRowCodepoints(
            cbuf, cbuf_off, cbuf_len, _tmp_iw.data, _tmp_iw.offset,
            _tmp_iw.length);
    }

    /**
     * Writes a row of entries, followed by the row separator defined in the
     * constructor.
     *
     * @param arr the entries to write, in their order of writing
     *
     * @throws IOException thrown if the underlying stream throws an I/O
     *            exception.
     *
     * @return the number of codepoints written
     */
    public int writeRow(String[] arr)
    throws IOException
    {
        int n = arr.length;
        _inputbuf.clear();
        // Offsets and codepoints share one buffer: the first n ints are offsets, and the
        // codepoints follow. For example, {"ab","c"} becomes [0,2,'a','b','c'].
        _inputbuf.addZeros(n); // reserve room for offsets
        for (int x = 0; x < n; x++) {
            // Subtracting n makes each offset relative to the first codepoint, not to the start of
            // the buffer.
            _inputbuf.set(x, _inputbuf.size()-n);
            UnicodeHelper.stringToCodePoints(arr[x], _inputbuf);
        }
        _inputbuf.getWindow(_tmp_iw);
        return writeRowCodepoints(
            _tmp_iw.data, _tmp_iw.offset+n, _tmp_iw.length-n,
            _tmp_iw.data, _tmp_iw.offset, n);
    }

    /**
     * Write a row of unicode codepoints while supplying their respective
     * offsets in the supplied cps buffer. This defines each individual
     * column.
     *
     * @param cps the codepoints to write
     * @param cpsoff offset of the row within cps
     * @param cpslen length of the row within cps
     * @param noffs the offsets at which the columns start
     * @param noffsoffs offset within the offsets array noffs
     * @param noffslen number of offsets, i.e. columns
     *
     * @throws IOException thrown if the underlying stream throws an I/O
     *            exception.
     *
     * @return the number of codepoints written
     */
    public int writeRowCodepoints(int[] cps, int cpsoff, int cpslen, int[] noffs, int noffsoffs, int noffslen)
    throws IOException, IllegalArgumentException
    {
        // Without a fixed column count, any number of columns is accepted.
        if (_ncols == NO_COLS_DONT_CARE)
            ;
        else if (noffslen != _ncols)
            throw new IllegalArgumentException(String.format(
                "Incorrect number of columns supplied, got: %d, expected: %d",
                noffslen, _ncols));

        _linebuf.clear();

        for (int col = 0; col < noffslen; col++) {
            // column start/end/length
            int start = cpsoff + noffs[noffsoffs+col];
            // The last column ends at cpslen, because no offset follows it.
            int end   = cpsoff + (col+1 < noffslen ? noffs[noffsoffs+col+1] : cpslen);
            int len   = end-start;

            // write unqualified column
            if (_qualified != null && !_qualified[col])
                _linebuf.addAll(cps, start, len);
            // write qualified column
            else {
                _linebuf.addAll(_start_qualifier, 0, _start_qualifier.length);
                // Only the column's content is escaped. The qualifiers around it are written as
                // given.
                StringUtils.escape(cps, start, len, _linebuf);
                _linebuf.addAll(_end_qualifier, 0, _end_qualifier.length);
            }

            // don't write separator on last column
            if (col != noffslen-1)
                _linebuf.addAll(_col_separator, 0, _col_separator.length);
        }

        // end line w/ row separator
        _linebuf.addAll(_row_separator, 0, _row_separator.length);

        _linebuf.getWindow(_tmp_iw);
        int write_size = _tmp_iw.length-_tmp_iw.offset;
        // Output is buffered in the CodepointWriter and reaches the stream only on flush or close.
        _cpw.write(_tmp_iw.data, _tmp_iw.offset, _tmp_iw.length);
        return write_size;
    }
}
