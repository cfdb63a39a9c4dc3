/*
 * Encrypts and decrypts whole streams with AES in CBC mode, and converts bytes to and from hex
 * text. The constructor derives the key once. encrypt writes a fresh 16-byte IV followed by the
 * padded cipher text, and decrypt expects exactly that layout. Both methods read the entire input
 * into memory before the cipher runs.
 */
package com.garsadex.ssl.rdp.utils.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC cipher keyed by a text key (the key is the first 16 bytes of its SHA-256). The
 * random IV is written before the cipher text, so the same key decrypts across restarts.
 */
public class Crypto {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final SecretKeySpec mKey;

    public Crypto(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] aesKey = new byte[16];
        System.arraycopy(digest, 0, aesKey, 0, aesKey.length);
        mKey = new SecretKeySpec(aesKey, "AES");
    }

    public void encrypt(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV for each call makes two encryptions of the same data differ. The IV is not
        // secret, so it is written in clear ahead of the cipher text.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
        out.write(iv);
        // PKCS5 padding rounds up to the next 16-byte block. For example, 20 bytes of input give
        // 32 bytes of cipher text, or 48 bytes in total with the IV.
        out.write(cipher.doFinal(readAll(in)));
    }

    public void decrypt(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        byte[] data = readAll(in);
        // Fewer than 16 bytes cannot even hold the IV. Damaged data or a different key is reported
        // instead by doFinal, as a GeneralSecurityException subtype.
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("cipher text too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, IV_LENGTH));
        out.write(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH));
    }

    public static String byteToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Writes the high nibble, then the low one. The masks stop sign extension of negative
            // bytes, so (byte) 0xA5 gives "A5".
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    public static byte[] hexToByte(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt with radix 16 accepts either letter case, so this reads back byteToHex
            // output. A pair that is not hex throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // Reads until the end of the stream. Neither stream is closed here, so the caller keeps
        // ownership of both.
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
