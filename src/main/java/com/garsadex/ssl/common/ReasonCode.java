package com.garsadex.ssl.common;

/**
 * Reason of a VPN status change; STATUS_UNKNOWN stands for any code not listed.
 */
public enum ReasonCode {
    STATUS_UNKNOWN(0),
    STATUS_LOGIN_SUCCESS(1),
    STATUS_USER_LOGOUT(2),
    STATUS_VPNINFO_ERROR(3),
    STATUS_TUNNEL_RECONNECTED(4),
    STATUS_SERVICE_SHUTDOWN(5);

    private final int mValue;

    ReasonCode(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * Unknown codes map to STATUS_UNKNOWN, never null.
     */
    public static ReasonCode valueOf(int value) {
        for (ReasonCode code : values()) {
            if (code.mValue == value) {
                return code;
            }
        }
        return STATUS_UNKNOWN;
    }
}
