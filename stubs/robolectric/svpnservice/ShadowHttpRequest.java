// Stand-in for the native library libsvpnservice (its https client): HttpRequest's natives make the
// request over the JDK's HttpURLConnection with the request's params, headers, cookies, body, files,
// client certificate, verifier and timeouts, and hand the response back through the same calls and
// callbacks the native client uses. Cipher and GM-version choices are left to the JDK.
package svpnservice;

import com.garsadex.ssl.service.https.SFException;
import com.garsadex.ssl.service.https.SSLSession;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.garsadex.ssl.service.https.HttpRequest", isInAndroidSdk = false)
public class ShadowHttpRequest {
    private static final AtomicLong IDS = new AtomicLong();
    static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();

    static final class Request {
        final boolean post;
        final String url;
        final String form;
        final Map<String, String> headers = new LinkedHashMap<>();
        String cookies = "";
        byte[] body;
        String[] files;
        String[] fields;
        String certFile;
        String certPassword;
        int connectTimeout = 10;
        int readTimeout = 15;
        boolean followRedirects = true;
        boolean keepAlive = true;
        long source, target, progress, verifier;
        HttpURLConnection connection;
        int code;
        String response;
        long stream;

        Request(boolean post, String url, String[] names, String[] values) {
            this.post = post;
            this.url = url;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; names != null && i < names.length; i++) {
                sb.append(sb.length() == 0 ? "" : "&").append(enc(names[i])).append('=').append(enc(values[i]));
            }
            form = sb.toString();
        }
    }

    private static long put(Object o) {
        long id = IDS.incrementAndGet();
        OBJECTS.put(id, o);
        return id;
    }

    private static Request req(long ptr) {
        return (Request) OBJECTS.get(ptr);
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static long createWeakGlobalRefNative(Object obj) {
        return put(new WeakReference<>(obj));
    }

    @Implementation
    protected static void destroyObjectNative(long ptr, int type) {
        Object o = OBJECTS.remove(ptr);
        if (o instanceof Request && ((Request) o).connection != null) {
            OBJECTS.remove(((Request) o).stream);
            ((Request) o).connection.disconnect();
        }
    }

    @Implementation
    protected static long getNative(String url, String[] names, String[] values) {
        return put(new Request(false, url, names, values));
    }

    @Implementation
    protected static long postNative(String url, String[] names, String[] values) {
        return put(new Request(true, url, names, values));
    }

    @Implementation
    protected static void setPostBodyNative(long ptr, String body) {
        req(ptr).body = body.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static void setPostDataNative(long ptr, byte[] data) {
        req(ptr).body = data;
    }

    @Implementation
    protected static void setPostFileNative(long ptr, String[] fileNames, String[] fieldNames) {
        req(ptr).files = fileNames;
        req(ptr).fields = fieldNames;
    }

    @Implementation
    protected static long setDataSourceNative(long ptr, long weakSelf, boolean isNull) {
        return req(ptr).source = isNull ? 0 : weakSelf;
    }

    @Implementation
    protected static long setDataTargetNative(long ptr, long weakSelf, boolean isNull) {
        return req(ptr).target = isNull ? 0 : weakSelf;
    }

    @Implementation
    protected static void setDownloadProgressListenerNative(long ptr, long weakSelf, boolean isNull) {
        req(ptr).progress = isNull ? 0 : weakSelf;
    }

    @Implementation
    protected static long setCertificateVerifierNative(long ptr, long weakSelf, boolean isNull) {
        return req(ptr).verifier = isNull ? 0 : weakSelf;
    }

    @Implementation
    protected static void setCertNative(long ptr, String certFile, String certPassword, int certType) {
        req(ptr).certFile = certFile;
        req(ptr).certPassword = certPassword;
    }

    @Implementation
    protected static void setCookiesNative(long ptr, String cookies) {
        req(ptr).cookies = cookies;
    }

    @Implementation
    protected static String getCookiesNative(long ptr) {
        Request r = req(ptr);
        StringBuilder sb = new StringBuilder(r.cookies);
        List<String> set = r.connection == null ? null : r.connection.getHeaderFields().get("Set-Cookie");
        for (int i = 0; set != null && i < set.size(); i++) {
            sb.append(sb.length() == 0 ? "" : ";").append(set.get(i).split(";", 2)[0].trim());
        }
        return sb.toString();
    }

    @Implementation
    protected static void setKeepAliveNative(long ptr, boolean enabled) {
        req(ptr).keepAlive = enabled;
    }

    @Implementation
    protected static void setFollowRedirectsNative(long ptr, boolean follow) {
        req(ptr).followRedirects = follow;
    }

    @Implementation
    protected static void setConnectTimeoutNative(long ptr, int seconds) {
        req(ptr).connectTimeout = seconds;
    }

    @Implementation
    protected static void setReadTimeoutNative(long ptr, int seconds) {
        req(ptr).readTimeout = seconds;
    }

    @Implementation
    protected static void setRequestHeaderNative(long ptr, String name, String value) {
        req(ptr).headers.put(name, value);
    }

    @Implementation
    protected static long getResponseCodeNative(long ptr) throws SFException {
        return perform(req(ptr), false).code;
    }

    @Implementation
    protected static String getResponseNative(long ptr) throws SFException {
        return perform(req(ptr), false).response;
    }

    @Implementation
    protected static long getInputStreamNative(long ptr) throws SFException {
        return perform(req(ptr), true).stream;
    }

    @Implementation
    protected static String getHeadersNative(long ptr) throws SFException {
        HttpURLConnection c = perform(req(ptr), false).connection;
        StringBuilder sb = new StringBuilder(c.getHeaderField(0) == null ? "" : c.getHeaderField(0)).append("\r\n");
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            sb.append(c.getHeaderFieldKey(i)).append(": ").append(c.getHeaderField(i)).append("\r\n");
        }
        return sb.toString();
    }

    @Implementation
    protected static String[][] getHeaderListNative(long ptr) throws SFException {
        List<String[]> rows = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : perform(req(ptr), false).connection.getHeaderFields().entrySet()) {
            if (e.getKey() != null) {
                List<String> row = new ArrayList<>(e.getValue());
                row.add(0, e.getKey());
                rows.add(row.toArray(new String[0]));
            }
        }
        return rows.toArray(new String[0][]);
    }

    private static Object owner(long weakSelf) {
        Object ref = OBJECTS.get(weakSelf);
        return ref instanceof WeakReference ? ((WeakReference<?>) ref).get() : null;
    }

    private static <T> T call(long weakSelf, String method, ClassParameter<?>... args) {
        return ReflectionHelpers.callInstanceMethod(owner(weakSelf), method, args);
    }

    private static synchronized Request perform(Request r, boolean streaming) throws SFException {
        if (r.connection != null) {
            return r;
        }
        try {
            boolean query = !r.form.isEmpty() && (!r.post || r.body != null || r.source != 0 || r.files != null);
            HttpURLConnection c = (HttpURLConnection) new URL(query
                    ? r.url + (r.url.contains("?") ? "&" : "?") + r.form : r.url).openConnection();
            r.connection = c;
            c.setConnectTimeout(r.connectTimeout * 1000);
            c.setReadTimeout(r.readTimeout * 1000);
            c.setInstanceFollowRedirects(r.followRedirects);
            if (!r.keepAlive) {
                c.setRequestProperty("Connection", "close");
            }
            if (!r.cookies.isEmpty()) {
                c.setRequestProperty("Cookie", r.cookies);
            }
            for (Map.Entry<String, String> h : r.headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
            if (c instanceof HttpsURLConnection) {
                secure(r, (HttpsURLConnection) c);
            }
            if (r.post) {
                c.setDoOutput(true);
                String boundary = "----svpn" + Long.toHexString(System.nanoTime());
                if (r.files != null) {
                    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                } else if (r.source == 0 && r.body == null) {
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                try (OutputStream out = c.getOutputStream()) {
                    writeBody(r, boundary, out);
                }
            }
            r.code = c.getResponseCode();
            InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (streaming) {
                r.stream = in == null ? 0 : put(in);
                return r;
            }
            r.response = in == null ? "" : readBody(r, c, in);
            return r;
        } catch (IOException | RuntimeException e) {
            throw new SFException(e.toString());
        }
    }

    private static void writeBody(Request r, String boundary, OutputStream out) throws IOException {
        if (r.files != null) {
            StringBuilder head = new StringBuilder();
            for (String pair : r.form.isEmpty() ? new String[0] : r.form.split("&")) {
                String[] kv = pair.split("=", 2);
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                        .append(java.net.URLDecoder.decode(kv[0], "UTF-8")).append("\"\r\n\r\n")
                        .append(java.net.URLDecoder.decode(kv[1], "UTF-8")).append("\r\n");
            }
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < r.files.length; i++) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + r.fields[i]
                        + "\"; filename=\"" + Paths.get(r.files[i]).getFileName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(Files.readAllBytes(Paths.get(r.files[i])));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } else if (r.source != 0) {
            ByteBuffer buf = ByteBuffer.allocate(8192);
            for (int n; (n = (Integer) call(r.source, "dispatchDataSourceOnRead",
                    ClassParameter.from(ByteBuffer.class, buf))) > 0; buf.clear()) {
                out.write(buf.array(), 0, n);
            }
        } else if (r.body != null) {
            out.write(r.body);
        } else {
            out.write(r.form.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String readBody(Request r, HttpURLConnection c, InputStream in) throws IOException {
        long total = c.getContentLengthLong();
        if (r.target != 0) {
            call(r.target, "dispatchDataTargetSetSize", ClassParameter.from(int.class, (int) total));
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long done = 0;
        try (InputStream body = in) {
            for (int n; (n = body.read(buf)) > 0; ) {
                done += n;
                if (r.target != 0) {
                    call(r.target, "dispatchDataTargetOnWrite", ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(buf, 0, n)));
                } else {
                    all.write(buf, 0, n);
                }
                if (r.progress != 0) {
                    call(r.progress, "dispatchProgressUpdated", ClassParameter.from(long.class, total),
                            ClassParameter.from(long.class, done));
                }
            }
        }
        return all.toString("UTF-8");
    }

    private static void secure(Request r, HttpsURLConnection c) throws IOException {
        try {
            KeyManagerFactory kmf = null;
            if (r.certFile != null) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(r.certFile)) {
                    ks.load(in, r.certPassword.toCharArray());
                }
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, r.certPassword.toCharArray());
            }
            TrustManager[] tms = null;
            if (r.verifier != 0) {
                final long verifier = r.verifier;
                tms = new TrustManager[] {new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String auth) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                        if (!(Boolean) call(verifier, "dispatchCertificateVerifier",
                                ClassParameter.from(SSLSession.class, (SSLSession) null))) {
                            throw new CertificateException("rejected by the certificate verifier");
                        }
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }};
                c.setHostnameVerifier((host, s) -> true);
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf == null ? null : kmf.getKeyManagers(), tms, null);
            c.setSSLSocketFactory(ctx.getSocketFactory());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
