/*
 * Reads the Wi-Fi MAC address and reformats it with dashes and upper case.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.Locale;

public class DeviceInfo {

    /**
     * The Wi-Fi MAC address as "AA-BB-CC-DD-EE-FF", or null when it can't be read.
     */
    public static String getWifiMac(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            if (TextUtils.isEmpty(mac)) {
                return null;
            }
            // For example, "aa:bb:cc:dd:ee:ff" becomes "AA-BB-CC-DD-EE-FF"; Locale.US keeps the
            // upper-casing the same under every device locale.
            return mac.replace(':', '-').toUpperCase(Locale.US);
        } catch (SecurityException e) {
            return null;
        }
    }
}
