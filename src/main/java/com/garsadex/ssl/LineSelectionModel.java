/*
 * Singleton front end for line selection. init keeps the application context and starts the
 * network monitor, and getCandidates returns "" until init has run. postLineSelectTask hands the
 * task to LineSelectManager and turns a refusal or an IllegalArgumentException into a failure
 * callback. saveSelectInfo parses the user's address, the selected line URL and its gateway
 * address. It then writes them to the global settings and the system configuration.
 */
package com.garsadex.ssl;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.line.LineSelectManager;
import com.garsadex.ssl.service.line.LineSelectionTask;
import com.garsadex.ssl.service.line.SelectLineCallback;
import com.garsadex.ssl.service.netmonitor.NetworkHelper;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Entry of the SDK's line selection: starts the network monitor, runs the selection task and keeps
 * the selected line as the session's gateway.
 */
public class LineSelectionModel {
    private static final String TAG = "LineSelectionModel";
    private static final LineSelectionModel INSTANCE = new LineSelectionModel();

    /**
     * Stays null until init, so getCandidates can tell whether the monitor was started.
     */
    private Context mContext = null;

    private LineSelectionModel() {
    }

    public static LineSelectionModel getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeps the application context rather than the one passed in, so the singleton does not
        // retain an Activity.
        mContext = context.getApplicationContext();
        NetworkMonitor.getInstance().startMonitor(mContext);
    }

    /**
     * A task that cannot start is reported through the callback, as NOT_CONN when there is no
     * network information and URL_EMPTY for an empty address.
     */
    public boolean postLineSelectTask(String address, LineSelectionTask.TaskType type,
            SelectLineCallback callback, Handler handler) {
        int code;
        try {
            // True means the manager accepted the task, and its result comes later through the
            // callback on the given handler.
            if (LineSelectManager.getInstance().doLineSelectTask(address, type, callback, handler)) {
                return true;
            }
            // A plain refusal from the manager is reported as NOT_CONN.
            code = LineSelectionTask.ErrorCode.NOT_CONN;
        } catch (IllegalArgumentException e) {
            Log.error(TAG, "post line select task failed", e);
            code = LineSelectionTask.ErrorCode.URL_EMPTY;
        }
        // With a null callback the failure shows only as the false return.
        if (callback != null) {
            callback.onSelectLineFailed(code);
        }
        return false;
    }

    public void doCancelLineTask(LineSelectionTask.TaskType type) {
        LineSelectManager.getInstance().doCancelLineTask(type);
    }

    /**
     * Keeps the address the user gave (global_url), the base URL of the selected line
     * (global_host) and the gateway of the selected line for the session configuration.
     */
    public boolean saveSelectInfo(String originalAddress, LineResult lineResult) {
        // All four inputs must be non-empty; otherwise it returns false and writes nothing.
        if (TextUtils.isEmpty(originalAddress) || lineResult == null
                || TextUtils.isEmpty(lineResult.selectUrl) || TextUtils.isEmpty(lineResult.vpnAddress)) {
            return false;
        }
        try {
            URL original = new URL(withScheme(originalAddress));
            URL selected = new URL(withScheme(lineResult.selectUrl));
            URL gateway = new URL(withScheme(lineResult.vpnAddress));
            String host = selected.getProtocol() + "://" + selected.getHost()
                    + (selected.getPort() < 0 ? "" : ":" + selected.getPort());
            SettingManager settings = SettingManager.getInstance();
            settings.setGlobalValue("global_url", originalAddress);
            settings.setGlobalValue("global_host", host);
            // Without an explicit port the gateway takes its scheme's default, 443 for https and
            // 80 for http.
            SystemConfiguration.getInstance().setVpnAddress(original.getHost(), gateway.getHost(),
                    gateway.getPort() < 0 ? gateway.getDefaultPort() : gateway.getPort());
            return true;
        } catch (MalformedURLException e) {
            Log.error(TAG, "save select info failed", e);
            return false;
        }
    }

    public String getCandidates() {
        if (mContext == null) {
            return "";
        }
        // Cached candidates are looked up for the network type of the current connection.
        return NetworkMonitor.getInstance().getCacheCandidate(NetworkHelper.getNetworkType(mContext));
    }

    private static String withScheme(String address) {
        if (address.startsWith("https://") || address.startsWith("http://")) {
            return address;
        }
        return "https://" + address;
    }
}
