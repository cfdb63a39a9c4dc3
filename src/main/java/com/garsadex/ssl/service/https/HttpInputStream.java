package com.garsadex.ssl.service.https;

import java.io.IOException;
import java.io.InputStream;

/**
 * Response body read from the native stream handle; the handle belongs to the request and is
 * freed with it.
 */
class HttpInputStream extends InputStream {
    private final long mNativeStreamPtr;

    HttpInputStream(long nativeStreamPtr) {
        mNativeStreamPtr = nativeStreamPtr;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masks to 0..255, so a 0xFF byte is not confused with the -1 end marker.
        return read(one, 0, 1) == -1 ? -1 : (one[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // InputStream requires 0 for a zero-length request, so the native read is skipped.
        if (len == 0) {
            return 0;
        }
        return readNative(mNativeStreamPtr, b, off, len);
    }

    /** Bytes read, or -1 at the end of the body. */
    private static native int readNative(long nativeStreamPtr, byte[] b, int off, int len) throws SFException;
}
