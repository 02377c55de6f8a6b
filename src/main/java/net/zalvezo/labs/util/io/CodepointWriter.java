/*
 * Converts Unicode code points to UTF-16 chars and writes them to a BufferedWriter, splitting any
 * code point at or above 0x10000 into a surrogate pair. A call with more than 25 code points fills
 * a reused char buffer and writes it in chunks. A shorter call writes each code point through the
 * single-code-point write.
 */
package net.zalvezo.labs.util.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class CodepointWriter {
	private final Writer _bw;
	private final char[] _buf;
	private static final int _MANY = 25;

	public CodepointWriter(OutputStream os, Charset cs, int bs) {
		this(new OutputStreamWriter(os, cs), bs);
	}

	public CodepointWriter(Writer wr, int bs) {
		this(new BufferedWriter(wr, bs), bs);
	}

	public CodepointWriter(BufferedWriter bw, int bs) {
		// The char buffer gets at least 1024 slots. The BufferedWriter built by the Writer
		// constructor still uses the unclamped size.
		bs = Math.max(bs, 1024);
		_bw = bw;
		_buf = new char[bs];
	}

	public void write(final int cp) throws IOException {
		if (cp >= 0x10000) {
			// For example, 0x1F600 gives reduced 0xF600, so the high surrogate is
			// 0xD800+0x3D=0xD83D and the low is 0xDC00+0x200=0xDE00.
			final int reduced = cp - 0x10000;
			_bw.write((char)(0xD800 + (reduced >>> 10)));
			_bw.write((char)(0xDC00 + (reduced & 0x3FF)));
		} else {
			_bw.write((char)cp);
		}
	}

	private void _writeMany(int[] cps, int cpsOffset, int cpsLen) throws IOException {
		char[] buf = _buf;
		final int len = _buf.length;
		int offset = 0;
		while (cpsLen > 0) {
			// Leaves room for a surrogate pair in the buffer.
			int i = cpsOffset;
			for (; i < cpsOffset + cpsLen && offset < len - 1; ++i) {
				int cp = cps[i];
				if (cp >= 0x10000) {
					final int reduced = cp - 0x10000;
					buf[offset++] = (char)(0xD800 + (reduced >>> 10));
					buf[offset++] = (char)(0xDC00 + (reduced & 0x3FF));
				} else {
					buf[offset++] = (char)cp;
				}
			}
			// Subtracts the code points consumed in this pass and resumes after them.
			cpsLen -= i - cpsOffset;
			cpsOffset = i;
			_bw.write(buf, 0, offset);
			offset = 0;
		}
	}

	private void _writeFew(int[] cps, int cpsOffset, int cpsLen) throws IOException {
		for (int i = 0; i < cpsLen; ++i) {
			write(cps[i + cpsOffset]);
		}
	}

	public void write(int[] cps, int cpsOffset, int cpsLen) throws IOException {
		if (cpsLen > _MANY) {
			_writeMany(cps, cpsOffset, cpsLen);
		} else {
			_writeFew(cps, cpsOffset, cpsLen);
		}
	}

	public void close() throws IOException {
		_bw.close();
	}

	public void flush() throws IOException {
		_bw.flush();
	}

}
