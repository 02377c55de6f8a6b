package net.zalvezo.labs.util.io;

/**
 * Simple class just storing the BOM for each type of encoding-scheme which
 * has one.
 */
public class BOM
{
    /** UTF-8 */
    public static final byte[] BOM_UTF8 = new byte[] {
            (byte)0xEF, (byte)0xBB, (byte)0xBF
    };

    /** UTF-16 big endian */
    public static final byte[] BOM_UTF16BE = new byte[] {
            (byte)0xFE, (byte)0xFF
    };

    /** UTF-16 little endian */
    public static final byte[] BOM_UTF16LE = new byte[] {
            (byte)0xFF, (byte)0xFE
    };
}
