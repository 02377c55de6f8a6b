/*
 * Checks StringUtils escaping and its base64 map round trip, and UnicodeHelper's UTF-8 comparing,
 * encoding and decoding. Each test is a standalone round trip or a check against fixed values,
 * with no state shared between tests.
 */
package net.zalvezo.labs.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.zalvezo.labs.util.fast.ByteArray;
import net.zalvezo.labs.util.fast.IntArray;

import org.junit.Test;

/** Job 9: escaping and the UTF-8 helpers that the exporter writes every field through. */
public class StringUtilsUnicodeHelperTest {

    @Test
    public void unescapeReversesEscapeForEveryEscapedCodepoint() {
        // Holds tab, newline, carriage return, backspace, backslash, double quote and single
        // quote; the expected text below shows each of them turned into a backslash pair.
        String text = "a\tb\nc\rd\be\\f\"g'h";

        String escaped = StringUtils.escape(text);

        assertEquals("a\\tb\\nc\\rd\\be\\\\f\\\"g\\'h", escaped);
        assertEquals(text, StringUtils.unescape(escaped));
    }

    @Test
    public void validatedUtf8ComparesInCodepointOrder() {
        byte[] e = "é".getBytes(StandardCharsets.UTF_8);
        byte[] a = "a".getBytes(StandardCharsets.UTF_8);

        // "é" encodes as two bytes led by 0xc3, above 'a' at 0x61, so it sorts after 'a'; the
        // result is exactly 1 or -1, not a byte difference.
        assertEquals(1, UnicodeHelper.compareStringsAsValidatedUTF8(e, 0, e.length, a, 0, a.length));
        assertEquals(-1, UnicodeHelper.compareStringsAsValidatedUTF8(a, 0, a.length, e, 0, e.length));
    }

    @Test
    public void sixByteCodepointSurvivesEncodeAndDecode() {
        ByteArray out = new ByteArray();

        // 0x8000000 is 2^27, too large for the shorter forms, so the 0xfc lead byte and five
        // continuation bytes are needed; the return value is the count of bytes written.
        assertEquals(6, UnicodeHelper.codepointToUTF8(0x8000000, out));
        byte[] bytes = out.toArray();
        assertArrayEquals(new byte[] { (byte) 0xfc, (byte) 0x88, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80 }, bytes);
        // The decoded value packs the sequence length above bit 31 and the codepoint below it,
        // here (6 << 31) | 0x8000000.
        assertEquals((6L << 31) | 0x8000000, UnicodeHelper.codepointFromValidatedUTF8(bytes, 0, bytes.length));
    }

    @Test
    public void decodingStopsAtATruncatedSequence() {
        IntArray out = new IntArray();

        // 0xc3 opens a two-byte sequence whose second byte lies outside the range, so decoding
        // stops after 'A' and reports 1 codepoint.
        assertEquals(1, UnicodeHelper.codepointsFromValidatedUTF8(new byte[] { 'A', (byte) 0xc3 }, 0, 2, out));
        assertArrayEquals(new int[] { 'A' }, out.toArray());
    }

    @Test
    public void stringMapSurvivesBase64() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("kö", "välue");
        // An empty key must survive the round trip as well.
        map.put("", "x");

        Map<String, String> back = new HashMap<String, String>();
        StringUtils.fillStringMapFromBase64(back, StringUtils.convertStringMapToBase64(map));

        assertEquals(map, back);
    }
}
