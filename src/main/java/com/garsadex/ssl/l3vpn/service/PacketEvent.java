/*
 * Event kinds, each with a fixed integer code that intValue returns and valueOf(int) maps back.
 */
package com.garsadex.ssl.l3vpn.service;

public enum PacketEvent {
    PACKET_EVENT_GET_APPINFO(0),
    PACKET_EVENT_NONE(-1);

    private int mValue;

    public int intValue() {
        return mValue;
    }

    /**
     * Only code 0 maps back; any other value, including the -1 of PACKET_EVENT_NONE, throws
     * IllegalArgumentException.
     */
    public static PacketEvent valueOf(int value) {
        switch (value) {
            case 0:
                return PACKET_EVENT_GET_APPINFO;
            default:
                throw new IllegalArgumentException(
                        "LaunchMode valueOf failed, invalid value = " + value);
        }
    }

    private PacketEvent(int value) {
        mValue = value;
    }
}
