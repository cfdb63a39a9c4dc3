/*
 * Mutable holder for tunnel settings: callers fill the public fields, isValid checks the required
 * ones, and toString renders a multi-line readable summary.
 */
package com.garsadex.ssl.l3vpn.service;

import android.util.Pair;

import java.util.List;

public class TunConfig {

    private static final String TAG = "TunnelConfig";
    private static final String VPN_SESSION = "Acme SSLVpn";
    /**
     * Default copied into mtu, just as description defaults to VPN_SESSION.
     */
    private static final int MTU = 1400;
    public String virIp = null;
    public int mtu = MTU;
    public String description = VPN_SESSION;
    public List<String> dnsServer = null;
    public List<Pair<String, String>> routes = null;
    /**
     * Decides which app list toString prints: whiteList for NET_TYPE_ISOLATION, blackList for
     * NET_TYPE_VPN, and neither for the default LAUNCH_TYPE_LAST.
     */
    public LaunchMode launchMode = LaunchMode.LAUNCH_TYPE_LAST;
    public List<String> whiteList = null;
    public List<String> blackList = null;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("virtual ip = " + virIp);
        builder.append("\n");
        builder.append("mtu = " + mtu);
        builder.append("\n");
        builder.append("session = " + description);
        builder.append("\n");

        // dns server
        builder.append("Dns Server:");
        builder.append("\n");
        // A null list prints as empty, and every item, the last included, is followed by a comma.
        for (int i = 0; dnsServer != null && i < dnsServer.size(); ++i) {
            builder.append(dnsServer.get(i));
            builder.append(",");
        }
        builder.append("\n");

        // routes
        builder.append("Routes:");
        builder.append("\n");
        for (int i = 0; routes != null && i < routes.size(); ++i) {
            Pair<String, String> pair = routes.get(i);
            builder.append("ip:");
            builder.append(pair.first);
            builder.append(":");
            builder.append(pair.second);
            builder.append(",");
        }
        builder.append("\n");

        // Isolation
        if (launchMode == LaunchMode.NET_TYPE_ISOLATION) {
            builder.append("allowedAppliocation:");
            builder.append("\n");
            for (int i = 0; whiteList != null && i < whiteList.size(); ++i) {
                builder.append(whiteList.get(i));
                builder.append(",");
            }
        }

        // VPN
        if (launchMode == LaunchMode.NET_TYPE_VPN) {
            builder.append("disallowedAppliocation:");
            builder.append("\n");
            for (int i = 0; blackList != null && i < blackList.size(); ++i) {
                builder.append(blackList.get(i));
                builder.append(",");
            }
        }
        return builder.toString();
    }

    /**
     * Only virIp, routes and description must be non-null; dnsServer and both app lists may stay
     * null, and routes may be empty.
     */
    public boolean isValid() {
        return virIp != null
            && routes != null
            && description != null;
    }
}
