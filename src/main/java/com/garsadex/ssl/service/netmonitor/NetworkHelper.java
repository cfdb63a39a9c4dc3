/*
 * Static queries on the active network through ConnectivityManager: whether it is connected, its
 * type, and a text fingerprint of it. The value from getNetworkType is meant as the networkType
 * argument of getNetworkCheckInfo, which uses it to choose Wi-Fi or mobile details.
 */
package com.garsadex.ssl.service.netmonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkHelper {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no active network, so callers see "not
        // connected" and type -1.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * ConnectivityManager.TYPE_WIFI / TYPE_MOBILE / ..., or -1 when no network is connected.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is not yet connected also gives -1.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    /**
     * A fingerprint of the current network, the same text as long as the network is the same:
     * SSID and BSSID on Wi-Fi, operator and APN on mobile, "" otherwise.
     */
    public static String getNetworkCheckInfo(Context context, int networkType) {
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            // The Wi-Fi service is taken from the application context, because a WifiManager
            // obtained from an Activity context can hold on to that Activity on older Android
            // versions.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
            if (wifiInfo == null) {
                return "";
            }
            // A change of access point changes the BSSID, so the fingerprint differs even when the
            // SSID is the same.
            return "WiFi:" + wifiInfo.getSSID() + "," + wifiInfo.getBSSID();
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            NetworkInfo info = getActiveNetworkInfo(context);
            // A null operator or null extra info becomes the text "null" through string
            // concatenation, which keeps the fingerprint stable for comparison.
            return "Mobile:" + (tm == null ? "" : tm.getNetworkOperator()) + ","
                    + (info == null ? "" : info.getExtraInfo());
        }
        return "";
    }
}
