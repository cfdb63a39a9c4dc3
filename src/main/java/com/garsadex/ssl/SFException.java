/*
 * Checked exception of the SDK; GarsadexAuth.init throws it for invalid arguments.
 */
package com.garsadex.ssl;

public class SFException extends Exception {
    private static final long serialVersionUID = 1L;

    public SFException(String message) {
        super(message);
    }
}
