package com.garsadex.ssl.service.utils.network;

import android.net.Uri;

import com.garsadex.ssl.service.https.HttpRequest;
import com.garsadex.ssl.service.https.SFException;
import com.garsadex.ssl.service.utils.IOUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests through HttpRequest with cookies from one store shared by every instance, kept per
 * host.
 */
public class HttpConnect {
    /**
     * Static, so every instance shares it. Keyed by URL host and guarded by synchronizing on the
     * map itself.
     */
    private static final Map<String, Map<String, String>> sCookies = new HashMap<>();

    public void setCookie(String baseUrl, String name, String value) {
        synchronized (sCookies) {
            // String.valueOf turns a null baseUrl into the text "null", whose host is null;
            // HashMap accepts a null key.
            String host = Uri.parse(String.valueOf(baseUrl)).getHost();
            Map<String, String> cookies = sCookies.get(host);
            if (cookies == null) {
                cookies = new HashMap<>();
                sCookies.put(host, cookies);
            }
            cookies.put(name, value);
        }
    }

    /**
     * Drops the cookies of every host at once.
     */
    public static void initializeCookies() {
        synchronized (sCookies) {
            sCookies.clear();
        }
    }

    /**
     * Sends a GET or POST ("POST" by method) with the store's cookies for the URL's host and
     * returns the response body.
     */
    public String requestStringWithURL(String url, Map<String, String> params, String method,
                                       String cipherSuite, long gmVersion) throws SFException {
        HttpRequest request = "POST".equalsIgnoreCase(method) ? HttpRequest.post(url, params)
                : HttpRequest.get(url, params);
        try {
            request.setCipher(cipherSuite);
            request.setGMVersion(gmVersion);
            synchronized (sCookies) {
                // Null when no cookie was ever set for this host.
                request.setCookies(sCookies.get(Uri.parse(url).getHost()));
            }
            return request.getResponse();
        } finally {
            // Runs on success and on exception, so the request is closed in both cases.
            IOUtils.closeQuietly(request);
        }
    }
}
