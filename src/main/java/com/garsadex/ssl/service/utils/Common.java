/*
 * Wraps Crypto for strings: encrypt turns UTF-8 text into cipher bytes with the given key, and
 * decrypt turns such bytes back into text.
 */
package com.garsadex.ssl.service.utils;

import com.garsadex.ssl.rdp.utils.crypto.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

public class Common {

    public static byte[] encrypt(String text, String key) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new Crypto(key).encrypt(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), out);
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            // Security errors are rethrown as IOException with the cause attached, so callers
            // handle a single checked type.
            throw new IOException("encrypt failed", e);
        }
    }

    /**
     * The decrypted text, or null when the data can't be decrypted with the key.
     */
    public static String decrypt(byte[] data, String key) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new Crypto(key).decrypt(new ByteArrayInputStream(data), out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            // Security and I/O errors both end as null, so a caller cannot tell which one
            // occurred.
            return null;
        }
    }
}
