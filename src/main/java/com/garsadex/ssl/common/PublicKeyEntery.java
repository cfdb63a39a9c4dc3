/*
 * Turns public keys into uppercase hex text and derives short keys from them. The key comes either
 * from a certificate alias in a JKS keystore file or from the first signing certificate of the
 * running package; in both cases the encoded key bytes go through getFormattedText. getCryptKey
 * MD5-hashes that hex text and keeps its first 16 hex characters. The Context-based pair caches
 * results in volatile static fields under double-checked locking, so the package is queried at
 * most once per process.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garsadex.bugreport.logger.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class PublicKeyEntery {

    private static final String TAG = "PublicKeyEntery";

    /**
     * Any failure while loading, such as a wrong password or an alias with no certificate (which
     * makes cert null), is printed and gives null; the stream is closed in finally either way.
     */
    private static String getPublicKey(File keysotre, String password, String alisa) {
        FileInputStream is = null;
        try {

            KeyStore ks = KeyStore.getInstance("JKS");
            is = new FileInputStream(keysotre);
            ks.load(is, password.toCharArray());
            Certificate cert = ks.getCertificate(alisa);
            PublicKey pk = cert.getPublicKey();
            byte[] keyBytes = pk.getEncoded();

            return getFormattedText(keyBytes);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Each byte becomes two hex digits, high nibble first. Example: byte 0xA7 is -89; -89 >> 4 is
     * -6 because the shift keeps the sign, and & 0x0f turns it into 10, giving 'A', then 0xA7 &
     * 0x0f gives '7', so "A7".
     */
    private static String getFormattedText(byte[] bytes) {
        final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        int len = bytes.length;
        StringBuilder buf = new StringBuilder(len * 2);
        // 把密文转换成十六进制的字符串形式
        for (int j = 0; j < len; j++) {
            buf.append(HEX_DIGITS[(bytes[j] >> 4) & 0x0f]);
            buf.append(HEX_DIGITS[bytes[j] & 0x0f]);
        }
        return buf.toString();

    }

    /**
     * Returns "" when the file does not exist but null when the keystore cannot be read, and
     * callers can tell the two apart.
     */
    public static String getPublicKey(String pathname, String key, String alias) {
        File file = new File(pathname);
        if (!file.exists()) {
            System.err.println(pathname);
            return "";
        }
        return getPublicKey(file, key, alias);

    }

    /**
     * Returns "" when keystore loading gave null; otherwise 16 hex characters taken from the MD5
     * of the hex key text.
     */
    public static String getCryptKey(String pathname, String key, String alias) {
        String cryptKey = "";
        try {
            String publicKey = getPublicKey(pathname, key, alias);
            if (publicKey == null) {
                return cryptKey;
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(publicKey.getBytes());
            cryptKey = getFormattedText(md5.digest());
            // The 16-byte MD5 digest is 32 hex characters; keeping the first 16 keeps the first 8
            // digest bytes.
            cryptKey = cryptKey.substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return cryptKey;

    }

    /**
     * volatile so a thread that reads these outside the lock sees a fully published string.
     */
    private static volatile String sPublicKey = null;
    private static volatile String sCryptoKey = null;

    public static String getPublicKey(Context cxt) {
        if (null == sPublicKey) {
            synchronized (PublicKeyEntery.class) {
                if (null == sPublicKey) {
                    // Published only when done, and "" on failure, so that a failure is not
                    // retried: after one failure, this and every later call return "".
                    String publicKey = "";
                    try {
                        PackageManager pm = cxt.getPackageManager();
                        PackageInfo pi = pm.getPackageInfo(cxt.getPackageName(), PackageManager.GET_SIGNATURES);
                        CertificateFactory factory = CertificateFactory.getInstance("X.509");
                        // Only the first signature of the package is used; GET_SIGNATURES asks
                        // PackageManager to fill pi.signatures.
                        X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(pi.signatures[0].toByteArray()));

                        PublicKey pk = cert.getPublicKey();
                        byte[] keyBytes = pk.getEncoded();

                        publicKey = getFormattedText(keyBytes);

                    } catch (Exception e) {
                        Log.error(TAG, "getPublicKey failed", e);
                    }
                    sPublicKey = publicKey;
                }
            }
        }
        return sPublicKey;
    }

    public static String getCryptKey(Context cxt) {
        if (null == sCryptoKey) {
            synchronized (PublicKeyEntery.class) {
                if (null == sCryptoKey) {
                    // Calling getPublicKey(cxt) while holding the same class lock is allowed
                    // because Java monitors are reentrant; the digest covers whatever text that
                    // call returned.
                    String cryptoKey = "";
                    try {
                        String publicKey = getPublicKey(cxt);
                        MessageDigest md5 = MessageDigest.getInstance("MD5");
                        md5.update(publicKey.getBytes());
                        cryptoKey = getFormattedText(md5.digest());
                        cryptoKey = cryptoKey.substring(0, 16);
                    } catch (NoSuchAlgorithmException e) {
                        Log.error(TAG, "getCryptKey failed", e);
                    }
                    sCryptoKey = cryptoKey;
                }
            }
        }

        return sCryptoKey;
    }



}
