package com.garsadex.ssl.service.https;

/**
 * Decides whether the native https client accepts a server certificate.
 */
public interface CertificateVerifier {
    /**
     * @return true to accept the server certificate
     */
    boolean verify(SSLSession session);
}
