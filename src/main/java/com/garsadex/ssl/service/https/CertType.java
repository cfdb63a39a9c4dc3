package com.garsadex.ssl.service.https;

/**
 * Client certificate type passed to the native https client.
 */
public enum CertType {
    CERT_TYPE_BUS(0);

    private int mValue;

    CertType(int value) {
        mValue = value;
    }

    /**
     * The number handed to the native client for this certificate type.
     */
    public int intValue() {
        return mValue;
    }
}
