/*
 * Launch modes, each with an int code. intValue gives the code, and valueOf(int) maps a code back
 * to its constant.
 */
package com.garsadex.ssl.l3vpn.service;

public enum LaunchMode {
    NET_TYPE_VPN(0),
    NET_TYPE_ISOLATION(1),
    LAUNCH_TYPE_LAST(2);

    private int mValue;

    public int intValue() {
        return mValue;
    }

    /**
     * An unknown code throws IllegalArgumentException, unlike VpnStatus.ValueOf, which falls back
     * to a default.
     */
    public static LaunchMode valueOf(int value) {
        switch (value) {
            case 0:
                return NET_TYPE_VPN;
            case 1:
                return NET_TYPE_ISOLATION;
            case 2:
                return LAUNCH_TYPE_LAST;
            default:
                throw new IllegalArgumentException(
                        "LaunchMode valueOf failed, invalid value = " + value);
        }
    }

    private LaunchMode(int value) {
        mValue = value;
    }
}
