package net.zalvezo.labs.util;

import java.io.UnsupportedEncodingException;

import net.zalvezo.labs.util.fast.ByteArray;
import net.zalvezo.labs.util.fast.IntArray;
import net.zalvezo.logger.LoggerFactory;

import org.apache.log4j.Logger;

/**
 * This class provides a collection of conversion routines to
 * allow the fast conversion between different formats.
 * 
 * There are functions that go via codepoints and functions
 * that convert straight to UTF-8. 
 *
 * This class also provides comparision and parsing routines that
 * operate on codepoint/UTF-8 data, thanks to the above
 */
public class UnicodeHelper
{
	private static Logger logger = LoggerFactory.getLogger(UnicodeHelper.class);

	/**
	 * Use Java's build in functions to convert a Java string to a list of unicode
	 * codepoints.
	 * @param in The string to convert
	 * @param out Where the codepoints are added
	 */
	public final static void stringToCodePoints(String in, IntArray out)
	{
		int l = in.length();
		int i = 0;
		while (i < l)
		{
			int cp = in.codePointAt(i);
			// Advancing by charCount makes a surrogate pair yield one codepoint. codePointAt
			// returns an unpaired surrogate as its own value.
			i += Character.charCount(cp);
			out.add(cp);
		}
	}

	/**
	 * Java-level Java-style Unicode -> UTF8
	 * @param s The String to convert into UTF-8
	 * @return The UTF-8 bytes, or an empty array on failure
	 */
	public final static byte[] stringToUTF8(String s)
	{
		try
		{
			return s.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Should never happen
			logger.error("UnicodeHelper.stringToUTF8(): String to UTF-8 conversion failed. (can't happen)");
			// The UTF-8 charset is required on every Java platform, so this path returns an empty
			// array only in theory.
			return new byte[0];
		}
	}

	/**
	 * UTF8 encoding of a single codepoint
	 * @param codepoint
	 * @param utf8_out
	 * @return The number of bytes written to utf8_out
	 */
	public final static int codepointToUTF8(int codepoint, ByteArray utf8_out)
	{
		// mark is the number of continuation bytes after the lead byte, so the return value is
		// mark + 1.
		int mark = 0;
		if (codepoint < (1 << 7))
		{
			utf8_out.add((byte)(codepoint & 0xff));
		}
		else if (codepoint < (1 << 11))
		{
			utf8_out.add((byte)(0xc0 | ((codepoint >> 6) & 0xff)));
			mark = 1;
		}
		else if (codepoint < (1 << 16))
		{
			utf8_out.add((byte)(0xe0 | ((codepoint >> 12) & 0xff)));

			mark = 2;
		}
		else if (codepoint < (1 << 21))
		{
			utf8_out.add((byte)(0xf0 | ((codepoint >> 18) & 0xff)));

			mark = 3;
		}
		else if (codepoint < (1 << 26))
		{
			utf8_out.add((byte)(0xf8 | ((codepoint >> 24) & 0xff)));

			mark = 4;
		}
		else
		{
			utf8_out.add((byte)(0xfc | ((codepoint >> 30) & 0xff)));

			mark = 5;
		}

		// Emit the continuation bytes; the cases fall through deliberately.
		switch (mark)
		{
			case 5:
				utf8_out.add((byte)(0x80 | ((codepoint >> 24) & 0x3f)));
			case 4:
				utf8_out.add((byte)(0x80 | ((codepoint >> 18) & 0x3f)));
			case 3:
				utf8_out.add((byte)(0x80 | ((codepoint >> 12) & 0x3f)));
			case 2:
				utf8_out.add((byte)(0x80 | ((codepoint >> 6) & 0x3f)));
			case 1:
				utf8_out.add((byte)(0x80 | ((codepoint >> 0) & 0x3f)));
		}

		return mark + 1;
	}
	
	/**
	 * UTF8 encoding of a java string
	 * @param s The string to process
	 * @param utf8_out Where to store UTF-8 output.
	 * @return The number of bytes written to utf8_out
	 */
	public final static int stringToUTF8(String s, ByteArray utf8_out)
	{
		assert (s != null && utf8_out != null);
		
		int l = s.length();
		int i = 0;
		int old = utf8_out.size();
		while (i < l)
		{
			int codepoint = s.codePointAt(i);
			i += Character.charCount(codepoint);
			codepointToUTF8(codepoint, utf8_out);
		}
		return utf8_out.size() - old;
	}
	
	/**
	 * Code to convert a char array to UTF-8
	 * @param chars
	 * @param offset
	 * @param numChars
	 * @param utf8_out
	 * @return The number of bytes written to utf8_out
	 */
	public final static int charsToUTF8(char[] chars, int offset
		, int numChars, ByteArray utf8_out)
	{
		// NB: It doesn't do much in the way of sanity checking.
		int cp = -1;
		int oldSize = utf8_out.size();
		while (numChars > 0)
		{
			try
			{
				// codePointAt reads up to the end of the array, not up to numChars. Running off
				// the end stops the conversion with the bytes written so far kept.
				cp = Character.codePointAt(chars, offset);
			}
			catch (IndexOutOfBoundsException iob)
			{
				// Ran past the end of the array
				break;
			}
			
			int charCount = Character.charCount(cp);
			offset += charCount;
			// numChars counts chars, not codepoints, so a surrogate pair subtracts 2.
			numChars -= charCount;

			codepointToUTF8(cp, utf8_out);
		}

		return utf8_out.size() - oldSize;
	}
	/**
	 * Again very basic. To summarise: I don't want to have to deal with
	 * malformed unicode data; the codepoints are only checked by assertions.
	 * @param cpoints
	 * @param offset
	 * @param nchars
	 * @param out
	 * @return The number of bytes written to out
	 */
	public final static int codepointsToUTF8(int[] cpoints, int offset
		, int nchars, ByteArray out)
	{
		int t = 0;
		for (int i = offset; i < offset + nchars; ++i)
		{
			int c = cpoints[i];
			// This is only an assertion. With assertions disabled, invalid values are encoded
			// anyway.
			assert Character.isValidCodePoint(c); // mild sanity check
			t += codepointToUTF8(c,out);
		}
		return t;
	}

	public final static int codepointsToUTF8(IntWindow cps, ByteArray out)
	{
		return UnicodeHelper.codepointsToUTF8(cps.data, cps.offset
			, cps.length, out);
	}

	/**
	 * Convert a string to utf8-encoded byte arrays, one for each
	 * lowercase word found in the source string. Note that this
	 * is an inefficient implementation.
	 * e.g. "Hello World" -> [[104, 101, 108, 108, 111], [119, 111, 114, 108, 100]]
	 * @param preTokens The string to split
	 * @return One UTF-8 byte array per word, in order of appearance
	 */
	public static final byte[][] splittedUTF8LowerLettersAndDigits(String preTokens)
	{
		// First pass: each codepoint becomes its lowercase form if it is a letter or digit,
		// otherwise a space. Words are counted at the same time so the result array is sized
		// exactly. For example, "Hi, 2u" maps to "hi  2u" and counts 2 words.
		int csize = preTokens.codePointCount(0, preTokens.length());
		int[] logicalMap = new int[csize];
		boolean prev = false;
		int numToks = 0;

		for (int i = 0, j = 0; i < csize; ++i)
		{
			int c = preTokens.codePointAt(j);
			j += Character.charCount(c);
			if (Character.isDigit(c) || Character.isLetter(c))
			{
				if (prev == false)
				{
					++numToks;
				}
				logicalMap[i] = Character.toLowerCase(c);
				prev = true;
			}
			else
			{
				prev = false;
				logicalMap[i] = ' ';
			}
		}

		byte[][] result = new byte[numToks][];
		IntWindow cps = new IntWindow();
		// The window shares logicalMap. Only its offset and length change for each word.
		cps.data = logicalMap;
		ByteArray tmp = new ByteArray();

		// Now parse the logical map.
		int i = 0;
		int k = 0;
		while (true)
		{
			while (i < csize && logicalMap[i] == ' ')
			{
				++i;
			}
			if (i >= csize)
			{
				break;
			}
			int j = i;
			++i;
			while (i < csize && logicalMap[i] != ' ')
			{
				++i;
			}
			cps.offset = j;
			cps.length = i - j;
			tmp.clear();
			UnicodeHelper.codepointsToUTF8(cps, tmp);
			result[k] = tmp.toArray();
			++k;
			// Skip the separator that ended this word.
			++i;
		}
		assert (k == numToks);
		return result;
	}

	/**
	 * Build a java String from UTF-8 bytes.
	 * @param bytes
	 * @param offset
	 * @param numBytes
	 * @return The decoded string
	 */
	public static final String stringFromUTF8(byte[] bytes, int offset
		, int numBytes) throws IllegalArgumentException
	{
		// Invalid UTF8 is not handled separately here.
		return UnicodeHelper.stringFromValidatedUTF8(bytes, offset, numBytes);
	}

	public static final String stringFromValidatedUTF8(byte[] bytes, int utf8_offset, int utf8_length)
	{
		try
		{
			return new String(bytes, utf8_offset, utf8_length, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("UnicodeHelper.stringFromValidatedUTF8(): Since the bytes should be validated utf8, this should _not_ happen!", e);
		}
		// Failures return "SENTINEL" rather than throwing. Callers cannot tell this apart from
		// decoded text.
		return "SENTINEL";
	}

	/**
	 * Build a java String from some codepoints.
	 * Invalid codepoints are logged and yield "SENTINEL".
	 * @param codepoints
	 * @return
	 */
	public static final String stringFromValidatedCodePoints(int[] codepoints, int offset
		, int length)
	{
		try
		{
			// Invalid codepoints make new String throw IllegalArgumentException, which is logged
			// here. Bad offsets or lengths throw IndexOutOfBoundsException, which is not caught.
			return new String(codepoints, offset, length);
		}
		catch (IllegalArgumentException iae)
		{
			logger.error("UnicodeHelper.stringFromValidatedCodePoints(): Since the codepoints should be valid Unicode codepoints, this should _not_ happen!", iae);
		}
		return "SENTINEL";
	}

	/**
	 * The previous function on the back of a new offsets array.
	 * @param bytes
	 * @param offsets
	 * @return
	 */
	public static final String[] stringArrayFromValidatedUTF8(ByteArray bytes, IntArray offsets)
	{
		// Each offset starts a string that runs to the next offset, and the last one runs to the
		// end of bytes. Offsets 0 and 3 over "abcde" give "abc" and "de".
		if (offsets.size() < 1)
		{
			throw new IllegalArgumentException("No offsets supplied.");
		}
		String[] res = new String[offsets.size()];
		byte[] bytearr = bytes.toArray();

		for (int i = 0; i < offsets.size(); ++i)
		{
			int start = offsets.get(i);
			res[i] = UnicodeHelper.stringFromValidatedUTF8(bytearr, start
				, (i + 1 < offsets.size()) ? (offsets.get(i + 1) - start) : bytearr.length - start);
		}
		return res;
	}

	/**
	 * Convert a UTF8 encoded byte sequence to a
	 * sequence of codepoints. Note: we don't do any
	 * validation on this one.
	 * @param bytes
	 * @param offset
	 * @param numBytesWanted
	 * @param out The resulting codepoints are added to this buffer
	 * @return The number of codepoints read
	 */
	public final static int codepointsFromValidatedUTF8(byte[] bytes, int offset
		, int numBytesWanted, IntArray out)
	{
		int t = 0;
		while (numBytesWanted > 0)
		{
			long v = UnicodeHelper.codepointFromValidatedUTF8(bytes, offset, numBytesWanted);
			int numBytes = (int)(v >> 31);
			// A result of 0 (a truncated sequence or a stray continuation byte) would not advance
			// offset, so decoding stops there.
			if (numBytes == 0)
				break;
			v = v & 0x7fffffff;

			offset += numBytes;
			numBytesWanted -= numBytes;

			out.add((int)v);
			++t;
		}
		return t;
	}

	/**
	 * Convert from UTF8
	 * @param bytes The bytes to process
	 * @param offset The start index in bytes of the first byte that should be processed
	 * @param numBytesWanted The number of bytes that should be processed
	 * @param out The resulting codepoints are added to this buffer
	 * @return The number of codepoints read
	 */
	public final static int codepointsFromUTF8(byte[] bytes, int offset
		, int numBytesWanted, IntArray out)
	{
		return UnicodeHelper.codepointsFromValidatedUTF8(bytes, offset, numBytesWanted, out);
	}

	/**
	 * Returns the integer value of the codepoint and ORs the numBytes onto it.
	 * i.e. returnval & 0x7fffffff == codepoint
	 * returnval >> 31 == number of bytes consumed
	 * 0 is returned on error.
	 *
	 * Warning: invalid UTF8 will result in results that are totally wrong
	 *
	 * @param bytes
	 * @param offset
	 * @param numBytesWanted
	 * @return
	 */
	public final static long codepointFromValidatedUTF8(byte[] bytes, int offset, int numBytesWanted)
	{
		int v0 = (bytes[offset]&0xff);
		int numBytes = 0;
		long v = 0;
		// A length of zero returns 0, meaning zero bytes consumed. Callers must not loop on that
		// value.
		if (numBytesWanted == 0)
		{
			return 0; // error
		}
		if (v0 < (1 << 7))
		{
			numBytes = 1;
			v = v0;
		}
		else if ((v0 & 0xe0) == 0xc0)
		{
			// (v0&0x1f) << 6 | (bytes[1]&0x7f)

			numBytes = 2;
			v = v0 & 0x1f;
		}
		else if ((v0 & 0xf0) == 0xe0)
		{
			// (v0&0xf) << 12 | (bytes[1]&0x7f) << 6 | (bytes[2]&0x7f)
			numBytes = 3;
			v = v0 & 0x0f;
		}
		else if ((v0 & 0xf8) == 0xf0)
		{
			// (v0&0x7) << 18 | (bytes[1]&0x7f) << 12 | (bytes[2]&0x7f) << 6 | (bytes[3]&0x7f)
			numBytes = 4;
			v = v0 & 0x7;
		}
		else if ((v0 & 0xfc) == 0xf8)
		{
			// (v0&0x3) << 24 | (bytes[1]&0x7f) << 18 | (bytes[2]&0x7f) << 12 | (bytes[3]&0x7f) << 6 | (bytes[4]&0x7f)
			numBytes = 5;
			v = v0 & 0x3;
		}
		else if ((v0 & 0xfe) == 0xfc)
		{
			// (v0&0x1) << 30 | (bytes[1]&0x7f) << 24 | (bytes[2]&0x7f) << 18 | (bytes[3]&0x7f) << 12 | (bytes[4]&0x7f) << 6 | (bytes[5]&0x7f)
			numBytes = 6;
			v = v0 & 1;
		}
		// A sequence longer than the remaining bytes sets numBytes to 0, so the default case
		// returns 0.
		if (numBytes > numBytesWanted)
		{
			numBytes = 0; // error
		}
		// Deliberate fall-through: each case shifts in one continuation byte, so an n-byte
		// lead byte reads n-1 more bytes. For valid continuation bytes (10xxxxxx), bit 6 is
		// clear, so masking with 0x7f keeps exactly the 6 payload bits. Example: 0xC3 0xA9
		// gives v = 3, then (3 << 6) | 0x29 = 0xE9 with numBytes 2.
		switch (numBytes)
		{
			case 6:
				v = (v << 6) | (bytes[++offset] & 0x7f);
			case 5:
				v = (v << 6) | (bytes[++offset] & 0x7f);
			case 4:
				v = (v << 6) | (bytes[++offset] & 0x7f);
			case 3:
				v = (v << 6) | (bytes[++offset] & 0x7f);
			case 2:
				v = (v << 6) | (bytes[++offset] & 0x7f);
			case 1:
				break;
			default:
				return 0;
		}

		// The result is (numBytes << 31) | codepoint. For the example above that is (2 << 31)
		// | 0xE9. Codepoints fit in 31 bits, so the fields never overlap.
		return ((long)(numBytes) << 31) | v;
	}

	/**
	 * A standard codepoint compare. Stringwise. Takes codepoints and two offsets and
	 * lengths of the codepoint sequence which need to be compared.
	 * Codepoints need not be valid unicode codepoints as they are treated
	 * as ints.
	 * @param cp1
	 * @param o1
	 * @param l1
	 * @param cp2
	 * @param o2
	 * @param l2
	 * @return
	 */
	public final static int compareStringsAsCodePoints(
		int[] cp1, int o1, int l1
		, int[] cp2, int o2, int l2)
	{
		// Lexicographic by int value, and a prefix sorts first: 1,2 against 1,2,3 gives -1.
		int shortest = (l1 < l2) ? l1 : l2;
		for (int i = 0; i < shortest; ++i)
		{
			int a = cp1[o1 + i];
			int b = cp2[o2 + i];
			if (a > b)
			{
				return 1;
			}
			if (a < b)
			{
				return -1;
			}
		}
		if (l1 > l2)
		{
			return 1;
		}
		if (l1 < l2)
		{
			return -1;
		}
		return 0;
	}

	/**
	 * This is a bit lame. This is byte order. UTF8 byte order.
	 * We don't check validity here.
	 * @param bytes1
	 * @param utf8_offset
	 * @param numBytes
	 * @param bytes2
	 * @param utf8_offset2
	 * @param numBytes2
	 * @return
	 */
	public final static int compareStringsAsValidatedUTF8(
		byte[] bytes1, int utf8_offset
		, int numBytes, byte[] bytes2
		, int utf8_offset2, int numBytes2)
	{
		// Bytes are compared unsigned, which is codepoint order for valid UTF-8.
		int shortest = (numBytes < numBytes2) ? numBytes : numBytes2;
		for (int i = 0; i < shortest; ++i)
		{

			int a = bytes1[utf8_offset + i] & 0xff;
			int b = bytes2[utf8_offset2 + i] & 0xff;
			if (a > b)
			{
				return 1;
			}
			if (a < b)
			{
				return -1;
			}
		}
		if (numBytes > numBytes2)
		{
			return 1;
		}
		if (numBytes < numBytes2)
		{
			return -1;
		}
		return 0;
	}

	/**
	 * Code to parse codepoints.
	 * @param cp
	 * @param offset
	 * @param len
	 * @return
	 * @throws java.lang.NumberFormatException
	 */
	public static final byte parseByte(int[] cp, int offset, int len) throws NumberFormatException
	{
		// An invalid codepoint turns into "SENTINEL", which the parse call then rejects with
		// NumberFormatException.
		return Byte.parseByte(UnicodeHelper.stringFromValidatedCodePoints(cp, offset, len));
	}

	public static final short parseShort(int[] cp, int offset, int len) throws NumberFormatException
	{
		return Short.parseShort(UnicodeHelper.stringFromValidatedCodePoints(cp, offset, len));
	}

	public static final int parseInt(int[] cp, int offset, int len) throws NumberFormatException
	{
		return Integer.parseInt(UnicodeHelper.stringFromValidatedCodePoints(cp, offset, len));
	}

	public static final long parseLong(int[] cp, int offset, int len) throws NumberFormatException
	{
		return Long.parseLong(UnicodeHelper.stringFromValidatedCodePoints(cp, offset, len));
	}
	public static final float parseFloat(int[] cp, int offset, int len) throws NumberFormatException
	{
		return Float.parseFloat(UnicodeHelper.stringFromValidatedCodePoints(cp, offset, len));
	}

	public static final double parseDouble(int[] cp, int offset, int len) throws NumberFormatException
	{
		return Double.parseDouble(UnicodeHelper.stringFromValidatedCodePoints(cp, offset, len));
	}

	public static final byte parseByte(byte[] bytes, int utf8_offset, int utf8_len) throws NumberFormatException
	{
		return Byte.parseByte(UnicodeHelper.stringFromValidatedUTF8(bytes, utf8_offset, utf8_len));
	}

	public static final short parseShort(byte[] bytes, int utf8_offset, int utf8_len) throws NumberFormatException
	{
		return Short.parseShort(UnicodeHelper.stringFromValidatedUTF8(bytes, utf8_offset, utf8_len));
	}

	public static final int parseInt(byte[] bytes, int utf8_offset, int utf8_len) throws NumberFormatException
	{
		return Integer.parseInt(UnicodeHelper.stringFromValidatedUTF8(bytes, utf8_offset, utf8_len));
	}

	public static final long parseLong(byte[] bytes, int utf8_offset, int utf8_len)
		throws NumberFormatException
	{
		return Long.parseLong(UnicodeHelper.stringFromValidatedUTF8(bytes, utf8_offset, utf8_len));
	}

	public static final float parseFloat(byte[] bytes, int utf8_offset, int utf8_len)
		throws NumberFormatException
	{
		return Float.parseFloat(UnicodeHelper.stringFromValidatedUTF8(bytes, utf8_offset, utf8_len));
	}

	public static final double parseDouble(byte[] bytes, int utf8_offset, int utf8_len)
		throws NumberFormatException
	{
		return Double.parseDouble(UnicodeHelper.stringFromValidatedUTF8(bytes, utf8_offset, utf8_len));
	}
}
