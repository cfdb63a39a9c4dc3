package com.garsadex.ssl.rdp.utils.crypto;

/**
 * Base64 text of bytes; the flags are those of android.util.Base64.
 */
public class Base64 {
    public static final int DEFAULT = android.util.Base64.DEFAULT;

    /**
     * Output matches android.util.Base64 for the same flags; DEFAULT wraps lines.
     */
    public static String encodeToString(byte[] data, int flags) {
        return android.util.Base64.encodeToString(data, flags);
    }
}
