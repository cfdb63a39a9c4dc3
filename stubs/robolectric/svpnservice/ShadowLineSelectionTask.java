// Stand-in for the native library libsvpnservice (its line selection): LineSelectionTask's natives
// resolve the host, connect to host:port and report the first reachable address in IP form, or the
// task's error code (-1 empty, -4 format, -6 resolve, -2 no connection).
package svpnservice;

import com.garsadex.ssl.service.line.LineSelectionTask;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.garsadex.ssl.service.line.LineSelectionTask", isInAndroidSdk = false)
public class ShadowLineSelectionTask {
    private static final int CONNECT_TIMEOUT_MS = 5000;

    @RealObject
    private Object task;
    private String inputUrl;
    private volatile Socket probe;

    @Implementation
    protected long createSelectorNative(String url) {
        inputUrl = url;
        return 1;
    }

    @Implementation
    protected boolean performLineSelectionNative(long selector) {
        if (inputUrl == null || inputUrl.trim().isEmpty()) {
            return failed(LineSelectionTask.ErrorCode.URL_EMPTY);
        }
        URL url;
        try {
            url = new URL(inputUrl.contains("://") ? inputUrl : "https://" + inputUrl);
        } catch (MalformedURLException e) {
            return failed(LineSelectionTask.ErrorCode.ADDR_FORMAT_ERROR);
        }
        if (url.getHost().isEmpty()) {
            return failed(LineSelectionTask.ErrorCode.ADDR_FORMAT_ERROR);
        }
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(url.getHost());
        } catch (UnknownHostException e) {
            return failed(LineSelectionTask.ErrorCode.NAME_RESOLVING_FAILED);
        }
        List<String> candidates = new ArrayList<>();
        String selected = null;
        for (InetAddress address : addresses) {
            String ip = address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
            String ipUrl = url.getProtocol() + "://" + ip + ":" + port;
            candidates.add(ipUrl);
            if (selected == null && reachable(address, port)) {
                selected = ipUrl;
            }
        }
        if (selected == null) {
            return failed(LineSelectionTask.ErrorCode.NOT_CONN);
        }
        ReflectionHelpers.callInstanceMethod(task, "dispatchSelectLineSuccess",
                ClassParameter.from(String.class, inputUrl), ClassParameter.from(String.class, selected),
                ClassParameter.from(int.class, 2), ClassParameter.from(String[].class, candidates.toArray(new String[0])));
        return true;
    }

    @Implementation
    protected void cancelSelectorNative(long selector) {
        Socket s = probe;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private boolean reachable(InetAddress address, int port) {
        try (Socket s = new Socket()) {
            probe = s;
            s.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            probe = null;
        }
    }

    private boolean failed(int code) {
        ReflectionHelpers.callInstanceMethod(task, "dispatchSelectLineFailed", ClassParameter.from(int.class, code));
        return true;
    }
}
