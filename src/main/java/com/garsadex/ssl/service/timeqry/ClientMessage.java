package com.garsadex.ssl.service.timeqry;

class ClientMessage {

    /**
     * One request: type 4 connect, 3 query, 1 session update; the twfid is the body.
     */
    byte[] pack(int type, int timestamp, byte[] twfid) {
        // Header fields other than magic, type, timestamp and body length stay zero.
        return TQProtocol.packet(type, timestamp, twfid);
    }
}
