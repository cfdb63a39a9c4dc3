/*
 * Login states, each with an int code. intValue gives the code, and valueOf(int) maps a code back
 * to its constant.
 */
package com.garsadex.ssl.l3vpn.service;

public enum LoginState {
    LOGIN_STATE_ONLINE(0),
    LOGIN_STATE_OFFLINE(1),
    LOGIN_STATE_LAST(2);

    private int mValue;

    public int intValue() {
        return mValue;
    }

    /**
     * Codes other than 0, 1 and 2 throw IllegalArgumentException instead of returning null or a
     * default state.
     */
    public static LoginState valueOf(int value) {
        switch (value) {
            case 0:
                return LOGIN_STATE_ONLINE;
            case 1:
                return LOGIN_STATE_OFFLINE;
            case 2:
                return LOGIN_STATE_LAST;
            default:
                throw new IllegalArgumentException(
                        "LoginState valueOf failed, invalid value = " + value);
        }
    }

    private LoginState(int value) {
        mValue = value;
    }
}
