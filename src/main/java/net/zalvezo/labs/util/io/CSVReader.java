package net.zalvezo.labs.util.io;

import java.io.IOException;
import java.io.InputStream;

import net.zalvezo.labs.util.UnicodeHelper;
import net.zalvezo.labs.util.fast.ByteArray;
import net.zalvezo.labs.util.fast.IntArray;
import net.zalvezo.logger.LoggerFactory;

import org.apache.log4j.Logger;

/**
 * The CSVReader implements a CSV (character-separated-values) reader. In
 * terms of its functionality, it works much like any other CSV reader class.
 *
 * It builds on top of the unicode codepoint reading implemented in the
 * CodepointReader. The data is returned as UTF-8 encoded values in a
 * ByteArray, with IntArray offsets indicating where each entry starts, so no
 * String is allocated per line or column.
 *
 * UnicodeHelper.codepointToUTF8 is used to convert the read codepoints to
 * their respective UTF-8 byte-sequences.
 *
 * Columns are returned unchanged, i.e. whitespace is not trimmed and
 * null-values are not pruned or unified.
 */
public class CSVReader
{
    //
    // Maximum number of codepoints in any column.
    //
    private static final int _COLSIZE_LIMIT = 100000;

    private static final Logger _logger = LoggerFactory.getLogger(
        CSVReader.class);

    // codepoint separator arrays
    private final int[] _col_delimiter;
    private final int[] _row_delimiter;
    // codepoint qualifier arrays
    private final int[] _text_start_qualifier;
    private final int[] _text_end_qualifier;

    // encoding used by the input stream
    private final String _encoding;

    // current row number
    private int _rowno;

    // underlying stream
    private final CodePointStream _stream;

    // states
    private _StateInterface _STATE_NEW_COL = new _StateInterface() {
        // Each state consumes input and returns the next state. Null ends the current row.
        public _StateInterface process(
            CodePointStream stream,
            ByteArray out,
            IntArray offsets)
        throws IOException
        {
            // The offset is taken before any byte of the column is appended, so it is the column's
            // start position within out. When appending, this includes data already in out.
            offsets.add(out.size());
            // A qualifier counts only at the very start of a column. Elsewhere it is copied as
            // plain text.
            if (stream.startsWithSkipIfTrue(_text_start_qualifier))
                return _STATE_IN_QUALIFIED_COL;
            return _STATE_IN_UNQUALIFIED_COL;
        }
    };

    private _StateInterface _STATE_IN_UNQUALIFIED_COL = new _StateInterface() {
        public _StateInterface process(
            CodePointStream stream,
            ByteArray out,
            IntArray offsets)
        throws IOException
        {
            int[] colDelim = _col_delimiter;
            int[] rowDelim = _row_delimiter;
            // The limit counts codepoints, not UTF-8 bytes.
            for (int n = _COLSIZE_LIMIT; n > 0; n--) {
                // The column delimiter is tested before the row delimiter, so if one is a prefix
                // of the other, the column delimiter wins.
                if (stream.startsWithSkipIfTrue(colDelim))
                    return _STATE_NEW_COL;

                // A null row delimiter accepts any of \r\n, \r or \n.
                if ((rowDelim != null && stream.startsWithSkipIfTrue(rowDelim)) ||
                    (rowDelim == null && stream.startsWithUnibreakSkipIfTrue()))
                    return null;

                int read = stream.read();
                // End of file inside an unqualified column ends the row without error.
                if (read == -1)
                    return null;

                UnicodeHelper.codepointToUTF8(read, out);
            }

            throw new IOException(String.format(
                "Column size limit (%d) exceeded on line %d",
                _COLSIZE_LIMIT, _rowno));
        }
    };

    private _StateInterface _STATE_IN_QUALIFIED_COL = new _StateInterface() {
        public _StateInterface process(
            CodePointStream stream,
            ByteArray out,
            IntArray offsets)
        throws IOException
        {
            for (int n = _COLSIZE_LIMIT; n > 0; n--) {
                // Only the end qualifier closes a qualified column, so delimiters and line breaks
                // inside it are kept. End of file before it is an error.
                if (stream.startsWithSkipIfTrue(_text_end_qualifier))
                    return _STATE_EXPECTING_DELIM;

                int read = stream.read();
                if (read == -1)
                    throw new IOException("Premature end of file");

                UnicodeHelper.codepointToUTF8(read, out);
            }

            throw new IOException(String.format(
                "Column size limit (%d) exceeded on line %d",
                _COLSIZE_LIMIT, _rowno));
        }
    };

    private _StateInterface _STATE_IN_QUALIFIED_COL_UNESCAPE = new _StateInterface() {
        public _StateInterface process(
            CodePointStream stream,
            ByteArray out,
            IntArray offsets)
        throws IOException
        {
            for (int n = _COLSIZE_LIMIT; n > 0; n--) {
                int read;

                // escaped characters
                if ((read = stream.unescapeAndSkip()) != 0) {
                    UnicodeHelper.codepointToUTF8(read, out);
                    continue;
                }

                if (stream.startsWithSkipIfTrue(_text_end_qualifier))
                    return _STATE_EXPECTING_DELIM;

                // other characters
                read = stream.read();
                if (read == -1)
                    throw new IOException("Premature end of file");

                UnicodeHelper.codepointToUTF8(read, out);
            }

            throw new IOException(String.format(
                "Column size limit (%d) exceeded on line %d",
                _COLSIZE_LIMIT, _rowno));
        }
    };

    private _StateInterface _STATE_EXPECTING_DELIM = new _StateInterface() {
        public _StateInterface process(
            CodePointStream stream,
            ByteArray out,
            IntArray offsets)
        throws IOException
        {
            int[] colDelim = _col_delimiter;
            int[] rowDelim = _row_delimiter;

            if (stream.startsWithSkipIfTrue(colDelim))
                return _STATE_NEW_COL;

            if ((rowDelim != null && stream.startsWithSkipIfTrue(rowDelim)) ||
                (rowDelim == null && stream.startsWithUnibreakSkipIfTrue()))
                return null;

            // This consumes one codepoint to test for end of file. Any codepoint other than a
            // delimiter after the end qualifier is an error.
            if (stream.read() == -1) // EOF is fine
                return null;

            throw new IOException("Expected delimiter after qualified column");
        }
    };

    /**
     * @param stream the input stream to read from
     * @param rowDelim row delimiter, or null to accept any line break
     * @param defaultEncoding UTF-8 assumed if this is null and BOM is not
     *          present
     * @param doUnicodeUnescape whether backslash escapes in qualified
     *          columns are unescaped
     */
    public CSVReader(
        InputStream stream,
        String colDelim,
        String rowDelim,
        String startTextQualifier,
        String endTextQualifier,
        String defaultEncoding,
        boolean doUnicodeUnescape)
    throws IOException
    {
        _col_delimiter = _stringToCPs(colDelim);
        // Null is kept so that the states match any line break instead of a fixed sequence.
        _row_delimiter = rowDelim == null ? null : _stringToCPs(rowDelim);
        _text_start_qualifier = _stringToCPs(startTextQualifier);
        _text_end_qualifier = _stringToCPs(endTextQualifier);

        BOMInputStream str = new BOMInputStream(stream);

        // A BOM overrides defaultEncoding. If both are missing, CodePointStream falls back to
        // UTF-8.
        String bom = str.getBOMCharset();
        if (bom != null)
            _encoding = bom;
        else
            _encoding = defaultEncoding;

        _stream = new CodePointStream(str, _encoding);

        _rowno = 1; // start 1

        // The states read this field each time they run, so _STATE_NEW_COL then hands qualified
        // columns to the unescaping state.
        if (doUnicodeUnescape)
            _STATE_IN_QUALIFIED_COL = _STATE_IN_QUALIFIED_COL_UNESCAPE;
    }

    /**
     * Convert string to codepoint array
     */
    private static int[] _stringToCPs(String str)
    {
        IntArray arr = new IntArray();
        UnicodeHelper.stringToCodePoints(str, arr);
        return arr.toArray();
    }

    /**
     * Closes the CSVReader and the underlying CodePointStream
     */
    public void close()
    throws IOException
    {
        _stream.close();
    }

    /**
     * Reads a row and works with UTF-8 encoding behind the curtains.
     * Offsets for each element in the array are appended to dofs, and
     * the return value is the size of dofs.
     *
     * @return The size of dofs after reading, or -1 on EOF
     */
    private final int _readRow(ByteArray bar, IntArray dofs)
    throws IOException
    {
        CodePointStream stream = _stream;

        // False only when nothing at all is left, so a trailing row delimiter at end of file does
        // not produce an extra empty row.
        if (!stream.prebuf())
            return -1; // EOF

        _StateInterface state = _STATE_NEW_COL;

        while (state != null) {
            state = state.process(stream, bar, dofs);
        }

        // This is the total size of dofs, including entries that were there before the call.
        return dofs.size();
    }

    /**
     * Appends a row as UTF-8 encoded bytes to bar and the column offsets
     * to ofs
     *
     * @return The number of entries in ofs after reading, or -1 on EOF.
     * Read errors are rethrown as an IOException carrying the row number.
     */
    public int readRowUTF8AppendToInputSinks(
        ByteArray bar,
        IntArray ofs)
    throws IOException
    {
        try {
            int np = _readRow(bar, ofs);
            // Row numbers start at 1 and advance even on the EOF return. On failure the number
            // stays at the failing row, which the message reports.
            _rowno++;
            return np;
        } catch (IOException e) {
            String errorStr= String.format(
                "I/O-exception on row %d: %s", _rowno, e.getMessage());
            throw new IOException(errorStr);
        }
    }
}
