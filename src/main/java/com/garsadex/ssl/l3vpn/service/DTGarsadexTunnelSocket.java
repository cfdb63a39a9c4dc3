package com.garsadex.ssl.l3vpn.service;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Probes that the VPN host can be reached (through the tunnel once it is up).
 */
public class DTGarsadexTunnelSocket {
    private static final String TAG = "DTGarsadexTunnelSocket";
    private static final int DEFAULT_PORT = 443;
    /**
     * Connect timeout in milliseconds, so an unreachable host fails the probe within three
     * seconds.
     */
    private static final int DETECT_TIMEOUT = 3000;

    /**
     * Connects to host on the gateway's port (443 when none is configured); true when it answers.
     */
    public static boolean detectTunnel(String host) {
        SystemConfiguration.VpnInfo vpnInfo = SystemConfiguration.getInstance().getVpnInfo();
        // With no gateway info, or a port of zero or less, the probe uses 443.
        int port = (vpnInfo != null && vpnInfo.getPort() > 0) ? vpnInfo.getPort() : DEFAULT_PORT;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), DETECT_TIMEOUT);
            return true;
        } catch (Exception e) {
            Log.info(TAG, "detect tunnel %s:%d failed, %s", host, port, e.toString());
            return false;
        } finally {
            // The socket is closed on success as well, so a probe never leaves a connection open.
            try {
                socket.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
