package com.garsadex.ssl.common;

/**
 * Error codes of a failed login, handed to LoginResultListener.onLoginFailed. The gateway client
 * reports its errors with these values (GarsadexAuth.vpnGetErrorCode).
 */
public enum ErrorCode {
    /**
     * Declaration order is also the index into Values.Strings' error texts, so a new code goes
     * last, with a text in each language.
     */
    SF_ERROR_URL_INVALID(1),
    SF_ERROR_PASSWOR_INVALID(2),
    SF_ERROR_NET_INVALID(3),
    SF_ERROR_AUTH_INIT_ERROR(4),
    SF_ERROR_AUTH_PARAM_EMPTY(5),
    SF_ERROR_NEW_PASSWORD_SAME_AS_OLD(6),
    SF_ERROR_ADDRESS_FORMAT(7),
    SF_ERROR_OTHER_ERROR(8),
    SF_ERROR_START_L3VPN_FAILED(9),
    SF_ERROR_AUTH_TYPE_UNSPPORT(10),
    SF_ERROR_SELECT_LINE_FAILED(11),
    SF_ERROR_CONNECT_VPN_FAILED(12),
    SF_ERROR_DOMAN_RESOLVE_FAILED(13),
    SF_ERROR_OUT_OF_MEMORY(14);

    public final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
