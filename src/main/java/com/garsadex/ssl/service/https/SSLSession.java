package com.garsadex.ssl.service.https;

/**
 * The TLS session the native client hands to a CertificateVerifier.
 */
public class SSLSession {
}
