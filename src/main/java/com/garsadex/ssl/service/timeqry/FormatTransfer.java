package com.garsadex.ssl.service.timeqry;

class FormatTransfer {

    /**
     * Reads len bytes from offset as an int, high byte first (network order).
     */
    static int hBytesToInt(byte[] b, int offset, int len) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            // Example: bytes 00 00 01 02 give 258. b must hold offset + len bytes; with len above
            // 4 only the last four bytes remain.
            value = (value << 8) | (b[offset + i] & 0xff);
        }
        return value;
    }
}
