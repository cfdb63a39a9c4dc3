package com.garsadex.ssl.service.timeqry;

/**
 * One server reply, read straight into the backing buffer (header, then body at offset 60).
 */
class ServerMessage {
    private static final int MAX_BODY_LEN = 1024;
    /**
     * Holds one header plus at most 1024 body bytes.
     */
    private final byte[] mBuffer = new byte[TQProtocol.HEAD_LEN + MAX_BODY_LEN];

    byte[] toArray() {
        return mBuffer;
    }

    boolean checkHead() {
        return FormatTransfer.hBytesToInt(mBuffer, 0, 4) == TQProtocol.MAGIC;
    }

    int getType() {
        return FormatTransfer.hBytesToInt(mBuffer, TQProtocol.OFFSET_TYPE, 4);
    }

    /** Seconds until the session times out. */
    int getAckTimeout() {
        return FormatTransfer.hBytesToInt(mBuffer, TQProtocol.OFFSET_ACK_TIMEOUT, 4);
    }

    /** The new twfid carried by an ACK_NEWSESSION body. */
    String getSession() {
        int len = FormatTransfer.hBytesToInt(mBuffer, TQProtocol.OFFSET_BODY_LEN, 4);
        // Clamped to 0..1024 so a corrupt length can't read past the buffer; a negative length
        // gives "". The bytes decode in the platform default charset.
        len = Math.max(0, Math.min(len, MAX_BODY_LEN));
        return new String(mBuffer, TQProtocol.HEAD_LEN, len).trim();
    }
}
