package com.garsadex.ssl.l3vpn.service;

/**
 * Tunnel state reported by the native proxy; with DISCONNECTED the errcode carries the reason.
 */
public enum VpnStatus {
    /**
     * ValueOf matches on these numbers, so renumbering changes how reported values map.
     */
    VPN_STATUS_NONE(0),
    VPN_STATUS_INIT(1),
    VPN_STATUS_CONNECTED(2),
    VPN_STATUS_RECONNECTING(3),
    VPN_STATUS_DISCONNECTED(4);

    private int mValue;

    public int intValue() {
        return mValue;
    }

    /**
     * Unknown values map to VPN_STATUS_NONE, never null, since the result is switched on.
     */
    public static VpnStatus ValueOf(int value) {
        for (VpnStatus status : values()) {
            if (status.mValue == value) {
                return status;
            }
        }
        return VPN_STATUS_NONE;
    }

    private VpnStatus(int value) {
        mValue = value;
    }
}
