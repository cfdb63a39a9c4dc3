package com.garsadex.ssl.service.https;

import java.io.IOException;

/**
 * Failure of an https request; thrown from Java and by the native client.
 */
public class SFException extends IOException {
    /**
     * Because it extends IOException, it can be thrown through InputStream's read signatures.
     */
    public SFException(String message) {
        super(message);
    }
}
