/*
 * Receives connectivity and Wi-Fi state broadcasts and passes each kind to its own listener list.
 * The receiver does not register itself for these actions; whatever code registers it with a
 * context decides which broadcasts arrive. Listeners are added and removed through the
 * package-private methods and are called in registration order on the thread that runs onReceive.
 */
package com.garsadex.ssl.service.netmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands connectivity and Wi-Fi state broadcasts to NetworkMonitor's listeners.
 */
class NetworkMonitorReceiver extends BroadcastReceiver {
    /**
     * Copy-on-write lists let listeners register or unregister while onReceive is iterating, even
     * from inside a callback, without a ConcurrentModificationException. A running loop keeps the
     * snapshot it started with.
     */
    private final List<NetworkMonitor.NetworkListener> mNetworkListeners = new CopyOnWriteArrayList<>();
    private final List<NetworkMonitor.WiFiStateListener> mWiFiListeners = new CopyOnWriteArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The active network is read again when the broadcast arrives instead of being taken from
        // the intent extras. info is null when nothing is connected, and isAvailable is then
        // false.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            boolean isAvailable = info != null && info.isConnected();
            for (NetworkMonitor.NetworkListener listener : mNetworkListeners) {
                listener.onNetworkChanged(info, isAvailable);
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // Missing extras read as WIFI_STATE_UNKNOWN for both the current and the previous
            // state.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            int last = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            for (NetworkMonitor.WiFiStateListener listener : mWiFiListeners) {
                listener.onWiFiChanged(state, last);
            }
        }
    }

    void registerNetworkMonitorListener(NetworkMonitor.NetworkListener listener) {
        // The contains check keeps the same listener from being added twice, and so from being
        // called twice per broadcast.
        if (!mNetworkListeners.contains(listener)) {
            mNetworkListeners.add(listener);
        }
    }

    void unRegisterNetworkMonitorListener(NetworkMonitor.NetworkListener listener) {
        mNetworkListeners.remove(listener);
    }

    /**
     * Wi-Fi listeners get the same de-duplication as network listeners.
     */
    void registerWiFiStateListener(NetworkMonitor.WiFiStateListener listener) {
        if (!mWiFiListeners.contains(listener)) {
            mWiFiListeners.add(listener);
        }
    }

    void unRegisterWiFiStateListener(NetworkMonitor.WiFiStateListener listener) {
        mWiFiListeners.remove(listener);
    }
}
