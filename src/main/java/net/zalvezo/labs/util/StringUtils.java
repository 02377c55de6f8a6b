package net.zalvezo.labs.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import net.iharder.Base64;
import net.zalvezo.labs.util.fast.ByteArray;
import net.zalvezo.labs.util.fast.IntArray;

/**
 * A collection of utility functions for processing Strings.
 */
public class StringUtils
{
	/**
	 * Codepoints that escape writes behind a backslash. Tab, newline, carriage return and 0x8
	 * become the letters t, n, r and b. Backslash and both quote marks are written unchanged after
	 * the backslash.
	 */
	private static final int[] _needs_escaping = { 0xa, 0xd, 0x9, 0x8, 0x5c, 0x22, 0x27 };

	/**
	 * Join strings with a given separator
	 * @param l The list of strings to join together
	 * @param delimiter The separator to place between the different strings.
	 * @return The joined strings
	 */
	public static String join(Iterable<String> l, String delimiter)
	{
		return StringUtils.join(l.iterator(), delimiter);
	}

	/**
	 * As above, but for Java String arrays
	 */
	public static String join(String[] l, String delimiter)
	{
		// A null array yields an empty string.
		if (l == null)
		{
			return "";
		}
		return StringUtils.join(Arrays.asList(l), delimiter);
	}

	/**
	 * As above, but for iterators
	 */
	public static String join(Iterator<String> i, String delimiter)
	{
		// Empty input yields "". The delimiter goes only between elements, so a, b with "," gives
		// "a,b".
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		while (i.hasNext())
		{
			String n = i.next();
			if (!first)
			{
				sb.append(delimiter);
			}
			else
			{
				first = false;
			}
			sb.append(n);
		}

		return sb.toString();
	}

	/**
	 * Undo escaping on a string.
	 *
	 * @param in The input (as an array of Unicode codepoints)
	 * @param offset The index in the input of the first codepoint to process
	 * @param nchars The number of codepoints to process from the input.
	 * @param out The output (as an IntArray of Unicode codepoints)
	 * @return The number of code points written to the output.
	 */
	public static int unescape(int[] in, int offset, int nchars, IntArray out)
	{
		// out may already hold data, so the return value counts only what this call appended.
		int out0 = out.size();
		boolean in_escape = false;
		for (int i = offset; i < offset + nchars; ++i)
		{
			int c = in[i];
			// The codepoint after a backslash selects the replacement. Letters other than t, n, r, b
			// and backslash are kept as they are, so "\q" gives "q" and "\"" gives a quote. A lone
			// backslash at the very end is dropped.
			if (in_escape)
			{
				switch (c)
				{
					case 't':
						out.add(0x9);
						break;
					case 'n':
						out.add(0xa);
						break;
					case 'r':
						out.add(0xd);
						break;
					case 'b':
						out.add(0x8);
						break;
					case '\\':
						out.add(0x5c);
						break;
					default:
						out.add(c);
						break;
				}
				in_escape = false;
			}
			else if (c == '\\')
			{
				in_escape = true;
			}
			else
			{
				out.add(c);
			}
		}

		return out.size() - out0;
	}

	/**
	 * As above, but taking and returning Java strings for convenience. Note that this is
	 * a pretty inefficient implementation
	 * @param in The input string
	 * @return The given string with escaping sequences interpreted
	 */
	public static String unescape(String in)
	{
		IntArray tmp = new IntArray();
		UnicodeHelper.stringToCodePoints(in, tmp);
		IntWindow w_in = new IntWindow();
		tmp.getWindow(w_in);
		// The unescaped codepoints are appended to tmp after the input. The result is therefore
		// the tail that starts at save. For the input a, \, n (3 codepoints), tmp ends with 5
		// entries and the result is offset 3, length 2.
		int save = w_in.length;
		unescape(w_in.data, w_in.offset, w_in.length, tmp);
		// The window is read again so that its data and length cover the appended codepoints.
		tmp.getWindow(w_in);
		return UnicodeHelper.stringFromValidatedCodePoints(w_in.data, w_in.offset + save, w_in.length - save);
	}

	/**
	 * Do the reverse of the above.
	 * @param in The input (as an array of Unicode codepoints)
	 * @param offset The index in the input of the first codepoint to process
	 * @param nchars The number of codepoints to process from the input.
	 * @param out The output (as an IntArray of Unicode codepoints)
	 * @return The number of code points written to the output.
	 */
	public static int escape(int[] in, int offset, int nchars, IntArray out)
	{
		int out0 = out.size();
		for (int i = offset; i < offset + nchars; i += 1)
		{
			int c = in[i];
			boolean do_escape = false;
			for (int s : StringUtils._needs_escaping)
			{
				if (c == s)
				{
					out.add(0x5c);
					c = s;
					do_escape = true;
					break;
				}
			}
			if (do_escape)
			{
				switch (c)
				{
					case 0x9:
						c = 't';
						break;
					case 0xa:
						c = 'n';
						break;
					case 0xd:
						c = 'r';
						break;
					case 0x8:
						c = 'b';
						break;
				}
			}
			out.add(c);
		}

		return out.size() - out0;
	}

	/**
	 * The same, but taking the input as UTF-8
	 * @param in The input bytes
	 * @param offset The index of the first byte to process
	 * @param nbytes The number of bytes to process
	 * @param out The UTF-8 output
	 * @return The number of bytes written to the output.
	 */
	public static int escape(byte[] in, int offset, int nbytes, ByteArray out)
	{
		int out0 = out.size();
		for (int ss = 0; ss < nbytes; )
		{
			long c = UnicodeHelper.codepointFromValidatedUTF8(in, offset + ss, nbytes - ss);
			// The decoder packs the number of bytes consumed into bits 31 and up, and the
			// codepoint into the low 31 bits.
			int nb = (int)(c >> 31);
			c = c & 0x7fffffff;

			boolean do_escape = false;
			for (int s : StringUtils._needs_escaping)
			{
				if (c == s)
				{
					do_escape = true;
					break;
				}
			}

			if (do_escape)
			{
				out.add((byte)0x5c);
				switch ((int)c)
				{
					case 0x9:
						c = 't';
						break;
					case 0xa:
						c = 'n';
						break;
					case 0xd:
						c = 'r';
						break;
					case 0x8:
						c = 'b';
						break;
				}
				UnicodeHelper.codepointToUTF8((int)c, out);
				ss += nb;

			}
			else
			{
				// Codepoints that need no escaping are copied as their original bytes, not
				// re-encoded.
				out.addAll(in, offset + ss, nb);
				ss += nb;
			}
		}

		return out.size() - out0;
	}

	/**
	 * I.e. the Java String-flavoured version.
	 * @param str The input string
	 * @return The escaped string
	 */
	public static String escape(String str)
	{
		IntArray tmp = new IntArray();
		UnicodeHelper.stringToCodePoints(str, tmp);
		IntWindow w_in = new IntWindow();
		tmp.getWindow(w_in);
		// Same layout as unescape(String): the output follows the input in tmp, and only the tail
		// from save is returned.
		int save = w_in.length;
		StringUtils.escape(w_in.data, w_in.offset, w_in.length, tmp);
		tmp.getWindow(w_in);
		return UnicodeHelper
			.stringFromValidatedCodePoints(w_in.data, w_in.offset
				+ save, w_in.length - save);
	}

	/**
	 * Convert a java String->String map to a Base64 encoded bytestring
	 * @param map The map to convert
	 * @return The Base64 encoded keys and values, each zero-terminated
	 * @throws UnsupportedEncodingException
	 */
	public static String convertStringMapToBase64(Map<String, String> map) throws UnsupportedEncodingException
	{
		ByteArray bytes_out = new ByteArray(128);
		ByteArray bytes_str = new ByteArray(128);

		for (Map.Entry<String, String> ent : map.entrySet())
		{
			String k = ent.getKey();
			String v = ent.getValue();

			bytes_out.addAll(StringUtils.stripZeros(bytes_str, UnicodeHelper.stringToUTF8(k)));
			bytes_out.add((byte) 0);
			bytes_out.addAll(StringUtils.stripZeros(bytes_str, UnicodeHelper.stringToUTF8(v)));
			bytes_out.add((byte) 0);
		}
		return Base64.encodeBytes(bytes_out.toArray());
	}

	/**
	 * Clears the shared scratch buffer first, so no bytes from the previous field carry into this
	 * one.
	 */
	private static byte[] stripZeros(ByteArray bytes_str, byte[] utfBytes)
	{
		bytes_str.clear();
		for (byte b : utfBytes)
		{
			if (b != 0)
			{
				bytes_str.add(b);
			}
		}
		return bytes_str.toArray();
	}

	/**
	 * Read a Base64 encoded map, such as is produced by convertStringMapToBase64
	 * @param map String->String map to fill with read key/value pairs
	 * @param b64 The Base64 encoded map
	 */
	public static void fillStringMapFromBase64(Map<String, String> map, String b64) throws IllegalArgumentException
	{
		byte[] arr = null;

		try
		{
			arr = Base64.decode(b64);
		}
		catch (IOException ioe)
		{
			// Any Base64 decoding failure is reported as IllegalArgumentException, without the
			// IOException detail.
			throw new IllegalArgumentException("Unable to decode Base64");
		}
		ByteArray b64_arr = new ByteArray(arr, 0, arr.length);
		ByteArray tmp = new ByteArray();

		// Now attempt to deserialize the map
		int i = 0;
		int lim = b64_arr.size();
		// The layout is key, 0, value, 0, repeated. Each pass consumes one key and one value. An
		// empty map encodes to an empty string, and an empty string decodes to no entries. If a
		// key repeats, the later pair wins through map.put.
		while (i < lim)
		{
			byte b;
			// Read key:
			tmp.clear();
			while ((b = b64_arr.get(i++)) != 0)
			{
				tmp.add(b);
			}
			byte[] k_pre = tmp.toArray();
			String k = UnicodeHelper.stringFromUTF8(k_pre, 0, k_pre.length);

			// Read value
			tmp.clear();
			while ((b = b64_arr.get(i++)) != 0)
			{
				tmp.add(b);
			}
			byte[] v_pre = tmp.toArray();
			String v = UnicodeHelper.stringFromUTF8(v_pre, 0, v_pre.length);

			map.put(k, v);
		}
	}
}
