package net.zalvezo.labs.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * The BOMInputStream class wraps an InputStream so that the BOM (or "Byte
 * order mark") can be read. If no BOM is found, the bytes read while looking
 * for it are buffered so they can still be read from this stream later on.
 */
public class BOMInputStream
extends InputStream
{
    /**
     * Holds the bytes read while probing for a BOM that are not part of it, at most 3. _pos is the
     * next one to return and _rem how many are left.
     */
    private final byte[] _buf = new byte[3];
    private int _pos = 0, _rem = 0;
    private final InputStream _stream;
    private String _charset;

    public BOMInputStream(InputStream stream)
    throws IOException
    {
        _stream = stream;
        // Probing reads up to 3 bytes from the wrapped stream right away, so construction can
        // block.
        _readBOM();
    }

    /**
     * Getter for the charset specified by the BOM
     */
    public String getBOMCharset()
    throws IOException
    {
        return _charset;
    }

    @Override
    public int read()
    throws IOException
    {
        if (_rem > 0) {
            _rem--;
            // Masking keeps a 0xFF byte from coming back as -1, which callers would take as end of
            // stream.
            return _buf[_pos++] & 0xff;
        }
        return _stream.read();
    }

    @Override
    public int read(byte[] b, int off, int len)
    throws IOException
    {
        int i = 0;
        while (_rem > 0 && len > 0) {
            b[off++] = _buf[_pos++];
            _rem--;
            len--;
            i++;
        }
        int n = _stream.read(b, off, len);
        // If the wrapped stream is at its end but buffered bytes were copied, their count is
        // returned rather than -1.
        if (n < 0)
            return i > 0 ? i : -1;
        return i + n;
    }

    @Override
    public long skip(long n)
    throws IOException
    {
        long i = 0;

        while (_rem > 0 && n > 0) {
            _pos++;
            _rem--;
            n--;
            i++;
        }
        // InputStream.skip reads through read(), which by now takes bytes from the wrapped stream.
        return i + super.skip(n);
    }

    @Override
    public void close()
    throws IOException
    {
        _stream.close();
    }

    private void _readBOM()
    throws IOException
    {
        // match the first bytes against each known BOM at the same time
        byte[] boms[] = new byte[][] {
                BOM.BOM_UTF8,
                BOM.BOM_UTF16BE,
                BOM.BOM_UTF16LE
        };

        boolean possible_boms[] = new boolean[] { true, true, true };
        String bom_ids[] = new String[] { "UTF-8", "UTF-16BE", "UTF-16LE" };

        // read maximum 3 bytes
        int i = 0;
        byte[] read_bytes = new byte[3];
        // Reading goes on to 3 bytes even after a 2-byte BOM has matched. For example, FE FF 41
        // yields UTF-16BE and leaves 41 in _buf to be replayed.
        for (; i < 3; i++) {
            int b = _stream.read();

            if (b == -1)
                break;

            read_bytes[i] = (byte)b;

            for (int j = 0; j < possible_boms.length; j++) {
                byte[] bom = boms[j];

                if (i < bom.length && (byte)b != bom[i])
                    possible_boms[j] = false;

                if (i == bom.length-1 && possible_boms[j])
                    break;
            }
        }

        boolean found = false;

        // found a BOM?
        for (int j = 0; j < possible_boms.length && !found; j++) {
            // A BOM counts only if all of its bytes were read. UTF-8 is tried first.
            if (i >= boms[j].length && possible_boms[j]) {
                // copy remains
                for (int k = boms[j].length; k < i; k++)
                    _buf[_rem++] = read_bytes[k];
                _charset = bom_ids[j];
                found = true;
            }
        }

        if (!found) {
            // copy read bytes into internal buffer
            for (int j = 0; j < i; j++)
                _buf[_rem++] = read_bytes[j];
            _charset = null;
        }
    }
}
