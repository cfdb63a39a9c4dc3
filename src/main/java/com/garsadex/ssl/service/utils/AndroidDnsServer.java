/*
 * Collects the device's DNS server addresses into a new list on each call; a null context gives an
 * empty list. On API 23 and later it reads the link properties of ConnectivityManager's active
 * network. Below that it reads the system properties net.dns1 to net.dns4 through reflection.
 */
package com.garsadex.ssl.service.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The DNS servers of the active network; an empty list when none is known.
 */
public class AndroidDnsServer {

    public List<InetAddress> getDnsServer(Context context) {
        List<InetAddress> servers = new ArrayList<>();
        if (context == null) {
            return servers;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm == null ? null : cm.getActiveNetwork();
            LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
            if (properties != null) {
                // The addresses keep the link properties' order; with no active network or no
                // properties the list stays empty.
                servers.addAll(properties.getDnsServers());
            }
            return servers;
        }
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            // Each non-empty property is resolved with getByName. Any exception ends the loop, but
            // the addresses added before it are kept.
            for (int i = 1; i <= 4; i++) {
                String server = (String) get.invoke(null, "net.dns" + i);
                if (!TextUtils.isEmpty(server)) {
                    servers.add(InetAddress.getByName(server));
                }
            }
        } catch (Exception e) {
            // no readable system DNS properties
        }
        return servers;
    }
}
