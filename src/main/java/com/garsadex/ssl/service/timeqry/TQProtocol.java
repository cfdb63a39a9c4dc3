package com.garsadex.ssl.service.timeqry;

import java.nio.ByteBuffer;

/**
 * Keep-alive packets: a 60-byte header (magic, type, timestamp, ack timeout, ..., body length at
 * offset 56, all big-endian ints) followed by the body (the twfid, or a new session id).
 */
class TQProtocol {
    static final int HEAD_LEN = 60;
    static final int MAGIC = 0x54510003;
    static final int OFFSET_TYPE = 4;
    static final int OFFSET_TIMESTAMP = 8;
    static final int OFFSET_ACK_TIMEOUT = 12;
    static final int OFFSET_BODY_LEN = 56;

    static final int REQ_HANDSHAKE = 16;
    static final int REQ_CLIENT_ACK = 17;

    enum AckMessageType {
        ACK_UNKNOWN(-1),
        ACK_UPDATE(1),
        ACK_QUERY_EXT(2),
        ACK_QUERY(3),
        ACK_CONNEC(4),
        ACK_NEWSESSION(5),
        ACK_SHUTDOWN(6);

        private int mValue;

        AckMessageType(int value) {
            mValue = value;
        }

        int intValue() {
            return mValue;
        }

        /**
         * Unknown codes give ACK_UNKNOWN instead of throwing on the query thread.
         */
        static AckMessageType valueOf(int value) {
            for (AckMessageType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            // An int overload beside the enum's own valueOf(String); it never throws.
            return ACK_UNKNOWN;
        }
    }

    static byte[] packet(int type, int timestamp, byte[] body) {
        int bodyLen = body == null ? 0 : body.length;
        // ByteBuffer is big-endian by default, and unwritten header bytes stay zero.
        ByteBuffer buffer = ByteBuffer.allocate(HEAD_LEN + bodyLen);
        buffer.putInt(0, MAGIC);
        buffer.putInt(OFFSET_TYPE, type);
        buffer.putInt(OFFSET_TIMESTAMP, timestamp);
        buffer.putInt(OFFSET_BODY_LEN, bodyLen);
        if (bodyLen > 0) {
            // The absolute putInt calls leave the position at 0, so it must be moved past the
            // header before the body is written.
            buffer.position(HEAD_LEN);
            buffer.put(body);
        }
        return buffer.array();
    }

    /** Room for the server's fixed handshake reply, one bare header. */
    static byte[] fetchServerFixHeaderV3() {
        // Zero-filled, and exactly HEAD_LEN long, so a reply that fills it carries no body.
        return new byte[HEAD_LEN];
    }

    static byte[] fetchHandshakeReqV3(byte[] twfid) {
        return packet(REQ_HANDSHAKE, 0, twfid);
    }

    static byte[] fetchClientAckV3() {
        // Header only, with a body length of 0 and timestamp 0.
        return packet(REQ_CLIENT_ACK, 0, null);
    }
}
