// Stand-in for the native library libsvpnservice (its https client): HttpRequest's natives make the
// request over the JDK's HttpURLConnection with the request's params, headers, cookies, body, files
// and timeouts, and hand back the response code, headers, body and body stream. Cipher, GM version,
// client certificate, verifier, data source/target and progress natives are not served (defaults).
package svpnservice;

import com.garsadex.ssl.service.https.HttpRequest;
import com.garsadex.ssl.service.https.SFException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.garsadex.ssl.service.https.HttpRequest", isInAndroidSdk = false)
public class ShadowHttpRequest {
    private static final AtomicLong IDS = new AtomicLong();
    /** Native handles: requests and their response streams. */
    static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();

    private static final class Request {
        final boolean post;
        final String url;
        final String form;
        final Map<String, String> headers = new LinkedHashMap<>();
        String cookies = "";
        byte[] body;
        String[] files;
        String[] fields;
        int connectTimeout = HttpRequest.DEFAULT_CONNECT_TIME;
        int readTimeout = HttpRequest.DEFAULT_READ_WRITE_TIME;
        boolean followRedirects = true;
        boolean keepAlive = true;
        HttpURLConnection connection;
        int code;
        String response;
        long stream;

        Request(boolean post, String url, String[] names, String[] values) {
            this.post = post;
            this.url = url;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; names != null && i < names.length; i++) {
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(names[i], StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(values[i], StandardCharsets.UTF_8));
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
        StringBuilder sb = new StringBuilder(String.valueOf(c.getHeaderField(0))).append("\r\n");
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

    /** Sends the request once; the body is read whole, or kept open as a stream handle. */
    private static synchronized Request perform(Request r, boolean streaming) throws SFException {
        if (r.connection != null) {
            return r;
        }
        try {
            boolean query = !r.form.isEmpty() && (!r.post || r.body != null || r.files != null);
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
            if (r.post) {
                c.setDoOutput(true);
                String boundary = "----svpn" + Long.toHexString(System.nanoTime());
                if (r.files != null) {
                    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                } else if (r.body == null) {
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                try (OutputStream out = c.getOutputStream()) {
                    out.write(r.files != null ? multipart(r, boundary)
                            : r.body != null ? r.body : r.form.getBytes(StandardCharsets.UTF_8));
                }
            }
            r.code = c.getResponseCode();
            InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (streaming) {
                r.stream = in == null ? 0 : put(in);
            } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream is = in) {
                        is.transferTo(body);
                    }
                }
                r.response = body.toString("UTF-8");
            }
            return r;
        } catch (IOException | RuntimeException e) {
            throw new SFException(e.toString());
        }
    }

    /** The params as form fields, then each file under its field name. */
    private static byte[] multipart(Request r, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String pair : r.form.isEmpty() ? new String[0] : r.form.split("&")) {
            String[] kv = pair.split("=", 2);
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + URLDecoder.decode(kv[0], StandardCharsets.UTF_8)
                    + "\"\r\n\r\n" + URLDecoder.decode(kv[1], StandardCharsets.UTF_8) + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (int i = 0; i < r.files.length; i++) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + r.fields[i] + "\"; filename=\""
                    + Paths.get(r.files[i]).getFileName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(Paths.get(r.files[i])));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
