/*
 * Reads typed configuration values by id, falling back to a caller-supplied default. Each typed
 * getter fetches a raw string through _getProperty and passes it to a matching parser, which
 * returns the default when the string is null or does not parse. For ids that start with EMARK_
 * and have more characters after it, a JVM system property named "emark." plus the rest of the id
 * takes precedence over the environment variable with the full id.
 */
package net.zalvezo.labs.util;

/** Environment configuration utilities. */
public class Environ {
    private static final byte _parseByte(
            final String str, final byte _default) {
        if (str == null) {
            return _default;
        }
    
        // Out-of-range text such as "200", or text with surrounding spaces, throws
        // NumberFormatException and so yields the default rather than an error.
        try {
            return Byte.parseByte(str);
        }
        catch (NumberFormatException e) {
            return _default;
        }
    }
    
    private static final short _parseShort(
            final String str, final short _default) {
        if (str == null) {
            return _default;
        }
    
        try {
            return Short.parseShort(str);
        }
        catch (NumberFormatException e) {
            return _default;
        }
    }

    private static final int _parseInt(
            final String str, final int _default) {
        if (str == null) {
            return _default;
        }
    
        try {
            return Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
            return _default;
        }
    }

    private static final long _parseLong(
            final String str, final long _default) {
        if (str == null) {
            return _default;
        }
    
        try {
            return Long.parseLong(str);
        }
        catch (NumberFormatException e) {
            return _default;
        }
    }

    private static final float _parseFloat(
            final String str, final float _default) {
        if (str == null) {
            return _default;
        }
    
        // Float.parseFloat, unlike the integer parsers, trims surrounding whitespace and accepts
        // forms such as "NaN" or "1e3", which are returned instead of the default.
        try {
            return Float.parseFloat(str);
        }
        catch (NumberFormatException e) {
            return _default;
        }
    }

    private static final double _parseDouble(
            final String str, final double _default) {
        if (str == null) {
            return _default;
        }
    
        try {
            return Double.parseDouble(str);
        }
        catch (NumberFormatException e) {
            return _default;
        }
    }

    public static byte getByte(String id, byte _default) {
        return _parseByte(_getProperty(id),_default);
    }
    
    public static short getShort(String id, short _default) {
        return _parseShort(_getProperty(id),_default);
    }

    public static int getInt(String id, int _default) {
        return _parseInt(_getProperty(id),_default);
    }

    public static long getLong(String id, long _default) {
        return _parseLong(_getProperty(id),_default);
    }

    public static float getFloat(String id, float _default) {
        return _parseFloat(_getProperty(id),_default);
    }

    public static double getDouble(String id, double _default) {
        return _parseDouble(_getProperty(id),_default);
    }

    public static String getString(String id, String _default) {
        String value = _getProperty(id);
        // An empty value counts as unset, so a variable set to "" still gives the default; the
        // numeric getters get the same effect because parsing "" fails.
        if (value == null || value.length() == 0) {
            return _default;
        }
        else {
            return value;
        }
    }

    private static String _getProperty(String id) {
        // id must be non-null. The length check keeps the bare id "EMARK_" from looking up
        // "emark." with an empty suffix. Example: "EMARK_PORT" first checks the system property
        // "emark.PORT", then the environment variable "EMARK_PORT".
        if (id.startsWith("EMARK_") && id.length() > "EMARK_".length()) {
            String localId = id.substring("EMARK_".length());
            String general = System.getProperty("emark."+localId,null);
            if (general != null) {
                return general;
            }
        }
        return System.getenv(id);
    }
}
