// Stand-in for the native library libsvpnservice (its tunnel proxy and packet capture):
// VpnServiceManager's natives run the proxy against the gateway named in the runtime info, open the
// tunnel through the SDK's own openTunnel and report each tunnel state through
// dispatchVpnStatusChangedEvent, as the native proxy does; packet capture writes a pcap file.
package svpnservice;

import com.garsadex.ssl.l3vpn.service.LoginState;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.l3vpn.service.VpnStatus;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.garsadex.ssl.l3vpn.service.VpnServiceManager", isInAndroidSdk = false)
public class ShadowVpnServiceManager {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int RETRY_MS = 1000;
    private static final int TUNNEL_STOPPED = 12;
    private static final int IP_KICKED = 6;
    private static final int IP_OTHER_ERROR = 7;

    @RealObject
    private VpnServiceManager manager;
    private volatile Thread proxy;
    private volatile boolean tunnel;
    private volatile int loginState;
    private String host;
    private int port;
    private volatile Socket link;
    private DataOutputStream capture;

    @Implementation
    protected boolean nativeStartProxy(int launchMode, int state, String runtimeInfo, String sharedPath) {
        host = null;
        port = 0;
        for (String line : runtimeInfo.split("\r\n")) {
            if (line.startsWith("Host:")) {
                host = line.substring(5);
            } else if (line.startsWith("Port:")) {
                port = Integer.parseInt(line.substring(5));
            }
        }
        if (host == null || host.isEmpty()) {
            return false;
        }
        loginState = state;
        tunnel = false;
        proxy = new Thread(this::run, "svpn-proxy");
        proxy.setDaemon(true);
        proxy.start();
        return true;
    }

    /**
     * Keeps a link to the gateway: the first link opens the tunnel; a link that drops is reported
     * as reconnecting, and the next link as connected again.
     */
    private void run() {
        Thread self = Thread.currentThread();
        event(self, VpnStatus.VPN_STATUS_INIT, 0);
        boolean reconnecting = false;
        while (proxy == self) {
            try (Socket s = new Socket()) {
                link = s;
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                if (!tunnel) {
                    String virtualIp = ShadowGarsadexAuth.virtualIp(manager.getSession());
                    if (virtualIp == null) {
                        event(self, VpnStatus.VPN_STATUS_DISCONNECTED, IP_KICKED);
                        return;
                    }
                    if (manager.openTunnel(virtualIp) < 0) {
                        event(self, VpnStatus.VPN_STATUS_DISCONNECTED, IP_OTHER_ERROR);
                        return;
                    }
                    tunnel = true;
                }
                reconnecting = false;
                if (loginState == LoginState.LOGIN_STATE_ONLINE.intValue()) {
                    event(self, VpnStatus.VPN_STATUS_CONNECTED, 0);
                }
                while (s.getInputStream().read() >= 0) {
                    // the gateway link is held until it drops
                }
            } catch (IOException e) {
                if (!tunnel) {
                    event(self, VpnStatus.VPN_STATUS_DISCONNECTED, IP_OTHER_ERROR);
                    return;
                }
            }
            if (!reconnecting) {
                reconnecting = true;
                event(self, VpnStatus.VPN_STATUS_RECONNECTING, 0);
            }
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void event(Thread from, VpnStatus status, int code) {
        if (from != null && from == proxy) {
            manager.dispatchVpnStatusChangedEvent(status.intValue(), code);
        }
    }

    private void closeLink() {
        try {
            Socket s = link;
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }

    @Implementation
    protected void nativeUpdateState(int state) {
        boolean online = state == LoginState.LOGIN_STATE_ONLINE.intValue() && loginState != state;
        loginState = state;
        if (online && tunnel) {
            event(proxy, VpnStatus.VPN_STATUS_CONNECTED, 0);
        }
    }

    @Implementation
    protected void nativeNetworkChanged(boolean connected) {
        if (!connected) {
            closeLink();
        }
    }

    @Implementation
    protected int nativeRestartTun() {
        new Thread(() -> manager.openTunnel(ShadowGarsadexAuth.virtualIp(manager.getSession())), "svpn-tun").start();
        return 0;
    }

    @Implementation
    protected void nativeStopProxy() {
        event(proxy, VpnStatus.VPN_STATUS_DISCONNECTED, TUNNEL_STOPPED);
        proxy = null;
        closeLink();
    }

    @Implementation
    protected void nativeExit() {
        nativeStopProxy();
    }

    @Implementation
    protected long nativeStartCapturePacket(String fileName, int contextLen, long maxCount, long maxSize, boolean useCache) {
        try {
            capture = new DataOutputStream(new FileOutputStream(fileName));
            // pcap global header: magic, version 2.4, zone, sigfigs, snaplen, link type RAW (101)
            capture.writeInt(0xa1b2c3d4);
            capture.writeShort(2);
            capture.writeShort(4);
            capture.writeInt(0);
            capture.writeInt(0);
            capture.writeInt(contextLen);
            capture.writeInt(101);
            capture.flush();
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected int nativeStopCapturePacket(long ptr) {
        try {
            capture.close();
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            capture = null;
        }
    }

    @Implementation
    protected boolean nativeIsCaptureComplete(long ptr) {
        return capture == null;
    }
}
