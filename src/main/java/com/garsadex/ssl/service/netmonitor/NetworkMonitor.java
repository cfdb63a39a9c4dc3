/*
 * Runs one shared monitor that registers a broadcast receiver for connectivity and Wi-Fi state
 * changes and passes listeners on to it. It also keeps a line-selection cache in SharedPreferences
 * as a single JSON string. The string holds a Host plus one block each for WiFi and Mobile, and
 * each block has Line, Info, Time and Candidate fields. updateCacheNetworkInfo reads the stored
 * JSON, rebuilds it through fromJson, replaces the host and the block for the current network
 * type, and writes it back through toJson. The getters read and parse the stored string again on
 * every call. startMonitor or stopMonitor must run first, because they set the context that each
 * preference access uses.
 */
package com.garsadex.ssl.service.netmonitor;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.line.LineResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it widens to long. A block
     * stays valid while its stored Time plus this value is greater than the current time.
     */
    private static final long CACHE_VALID_PERIOD = 1000 * 60 * 60 * 24; // 24h
    private static final String PROTO_HTTP_HEAD = "http://";
    private static final String PROTO_HTTPS_HEAD = "https://";

    /**
     * The holder class is initialized on the first getInstance call, so INSTANCE is created
     * lazily, and the JVM's class initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    }

    public static final NetworkMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 网络状态监听回调接口
     */
    public interface NetworkListener {
        void onNetworkChanged(NetworkInfo info, boolean isAvailable);
    }

    /**
     * 描述WiFi状态变化的监听
     */
    public interface WiFiStateListener {
        void onWiFiChanged(int newWifiState, int lastWifiState);
    }

    /**
     * A null value means the monitor is not started; every register and unregister method refuses
     * to act until startMonitor sets this field.
     */
    private NetworkMonitorReceiver mNetworkMonitorReceiver = null;
    /**
     * Stays null until startMonitor or stopMonitor runs. While it is null, cache reads return ""
     * and cache writes do nothing.
     */
    private Context mAppContext;

    private NetworkMonitor() {
    }

    public void startMonitor(Context context) {
        // Keeps the application context rather than the caller's, because this singleton outlives
        // any single component's context.
        mAppContext = context.getApplicationContext();
        // Because of this guard, repeated startMonitor calls register only one receiver; a later
        // call only refreshes the context.
        if (mNetworkMonitorReceiver == null) {
            mNetworkMonitorReceiver = new NetworkMonitorReceiver();
            // 获取网络变化广播，WiFi状态改变的广播
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mAppContext.registerReceiver(mNetworkMonitorReceiver, filter);
        }
    }

    public void stopMonitor(Context context) {
        // Refreshes the context here too, so the preference cache keeps working after monitoring
        // stops.
        mAppContext = context.getApplicationContext();
        if (mNetworkMonitorReceiver != null) {
            mAppContext.unregisterReceiver(mNetworkMonitorReceiver);
            // Nulling the field lets a later startMonitor register a new receiver. Listeners held
            // by the old receiver are not carried over to it.
            mNetworkMonitorReceiver = null;
        }
    }

    /**
     * Shared guard for every method that needs mAppContext; it logs and reports false instead of
     * throwing.
     */
    private boolean isAppContextValid() {
        if (mAppContext == null) {
            Log.debug(TAG, "App Context is invalid.");
            return false;
        }
        return true;
    }

    /**
     * 注册网络变化监听， 通过广播接收网络变化回调
     */
    public void registerNetworkMonitor(NetworkListener listener) {
        if (listener == null) {
            Log.error(TAG, "Register network monitor fail, NetworkListener is null");
            return;
        }

        // A listener registered before startMonitor is dropped with only a log entry, so callers
        // must start the monitor first.
        if (mNetworkMonitorReceiver == null) {
            Log.error(TAG, "registerNetworkMonitorListener fail, network monitor is not started");
            return;
        }
        mNetworkMonitorReceiver.registerNetworkMonitorListener(listener);
    }

    public void unRegisterNetworkMonitor(NetworkListener listener) {
        if (listener == null) {
            Log.error(TAG, "Unregister network monitor fail, NetworkListener is null");
            return;
        }

        if (mNetworkMonitorReceiver == null) {
            Log.error(TAG, "unRegisterNetworkMonitorListener fail, network monitor is not started");
            return;
        }
        mNetworkMonitorReceiver.unRegisterNetworkMonitorListener(listener);
    }

    public void registerWiFiStateListener(WiFiStateListener listener) {
        if (listener == null) {
            Log.error(TAG, "Register wifi change listener fail, WiFiStateListener is null");
            return;
        }
        if (mNetworkMonitorReceiver == null) {
            Log.error(TAG, "registerWiFiStateListener fail, network monitor is not started");
            return;
        }
        mNetworkMonitorReceiver.registerWiFiStateListener(listener);
    }

    public void unRegisterWiFiStateListener(WiFiStateListener listener) {
        if (listener == null) {
            Log.error(TAG, "Unregister wifi change listener fail, WiFiStateListener is null");
            return;
        }
        if (mNetworkMonitorReceiver == null) {
            Log.error(TAG, "unRegisterWiFiStateListener fail, network monitor is not started");
            return;
        }
        mNetworkMonitorReceiver.unRegisterWiFiStateListener(listener);
    }

    /**
     * The whole JSON document lives under this one key, so each update rewrites both network
     * blocks together.
     */
    private static final String kEY_NETWORK_CACHE_INFO = "key.NETWORK_CACHE_INFO";

    private void updateCacheNetworkInfo(String info) {
        putStringValue(kEY_NETWORK_CACHE_INFO, info);
    }

    private String getCacheNetworkInfo() {
        return getStringValue(kEY_NETWORK_CACHE_INFO);
    }

    /**
     * 获取当前网络对应的缓存信息
     */
    protected String getCacheNetworkInfo(int networkType) {
        String cacheInfo = getCacheNetworkInfo();
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                JSONObject jsonMobile = JsonUtils.getJSONObject(cacheInfo, "Mobile");
                return JsonUtils.getString(jsonMobile, "Info", "");
            case ConnectivityManager.TYPE_WIFI:
                JSONObject jsonWifi = JsonUtils.getJSONObject(cacheInfo, "WiFi");
                return JsonUtils.getString(jsonWifi, "Info", "");
        }
        return "";
    }

    /**
     * The stored Host is either "host" or "host:port", in the form built by
     * updateCacheNetworkInfo.
     */
    public String getCacheHostInfo() {
        String cacheInfo = getCacheNetworkInfo();
        return JsonUtils.getString(cacheInfo, "Host", "");
    }

    /**
     * url, lineResult and networkInfo must all be present, or nothing is stored.
     * lineResult.candidate must be non-null because the join loop reads its length.
     */
    public void updateCacheNetworkInfo(String url, LineResult lineResult, NetworkBean networkInfo) {
        if (TextUtils.isEmpty(url) || lineResult == null || networkInfo == null) {
            Log.error(TAG, "select result is error");
            return;
        }

        String cacheInfo = getCacheNetworkInfo();
        // Parses the existing cache first, so the block for the other network type is written back
        // unchanged.
        NetworkCacheInfo updateCache = fromJson(cacheInfo);
        String host = getHostFromUrl(url);
        int port = getPortFromUrl(url);
        if (port != -1) {
            host = String.format(Locale.getDefault(), "%s:%s", host, port);
        }
        updateCache.setHost(host);

        // Stored as "selectUrl;vpnAddress". getCacheSelectLine and getCacheSelectLineWithAddress
        // split this string on ';' and need at least two pieces.
        String lineInfo = String.format(Locale.getDefault(), "%s;%s", lineResult.selectUrl, lineResult.vpnAddress);
        // Epoch milliseconds as a string; checkCacheValid parses it back with Long.parseLong.
        String time = String.valueOf(System.currentTimeMillis());

        // 转化成以 ; 分隔的字符串
        StringBuilder sBuilder = new StringBuilder();
        String[] candirates = lineResult.candidate;
        // Joins the candidates with ';' and no trailing separator, so {"a","b","c"} becomes
        // "a;b;c". An empty array becomes "".
        for (int i = 0; i < candirates.length; i++) {
            if (i < candirates.length - 1) {
                sBuilder.append(candirates[i]).append(";");
            } else {
                sBuilder.append(candirates[i]);
            }
        }
        Log.info(TAG, "Candidates:" + Arrays.toString(candirates));
        NetworkCacheInfo.InfoBlock infoBlock = new NetworkCacheInfo.InfoBlock(lineInfo,
                networkInfo.networkInfo, sBuilder.toString(), time);
        // Only WiFi and Mobile are stored. For any other type the method returns before saving, so
        // the new Host is not kept either.
        if (ConnectivityManager.TYPE_WIFI == networkInfo.networkType) {
            updateCache.setWifiInfo(infoBlock);
        } else if (ConnectivityManager.TYPE_MOBILE == networkInfo.networkType) {
            updateCache.setMobileInfo(infoBlock);
        } else {
            Log.error(TAG, "Wrong network type!");
            return;
        }

        Log.info(TAG, "Update New cache json:" + toJson(updateCache));
        updateCacheNetworkInfo(toJson(updateCache));
    }

    /**
     * Get Cache Select line result
     *
     * @param networkType 当前网络类型
     * @return 缓存的选路结果 selectUrl
     */
    public String getCacheSelectLine(int networkType) {
        // Returns the first piece of Line only when splitting gives at least two pieces: "u;v"
        // returns "u". String.split drops trailing empty strings, so "u;" gives ["u"] and the
        // method returns "".
        String cacheInfo = getCacheNetworkInfo();
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            JSONObject jsonMobile = JsonUtils.getJSONObject(cacheInfo, "Mobile");
            String result = JsonUtils.getString(jsonMobile, "Line", "");
            if (!TextUtils.isEmpty(result)) {
                String[] lineResult = result.split(";");
                if (lineResult.length > 1) {
                    return lineResult[0];
                }
            }
        } else if (ConnectivityManager.TYPE_WIFI == networkType) {
            JSONObject jsonWifi = JsonUtils.getJSONObject(cacheInfo, "WiFi");
            String result = JsonUtils.getString(jsonWifi, "Line", "");
            if (!TextUtils.isEmpty(result)) {
                String[] lineResult = result.split(";");
                if (lineResult.length > 1) {
                    return lineResult[0];
                }
            }
        }

        return "";
    }

    // url;vpnaddress
    public String[] getCacheSelectLineWithAddress(int networkType) {
        // Returns the whole split array, for example ["u","v"], under the same two-piece rule;
        // otherwise it returns an empty array, never null.
        String cacheInfo = getCacheNetworkInfo();
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            JSONObject jsonMobile = JsonUtils.getJSONObject(cacheInfo, "Mobile");
            String result = JsonUtils.getString(jsonMobile, "Line", "");
            if (!TextUtils.isEmpty(result)) {
                String[] lineResult = result.split(";");
                if (lineResult.length > 1) {
                    return lineResult;
                }
            }
        } else if (ConnectivityManager.TYPE_WIFI == networkType) {
            JSONObject jsonWifi = JsonUtils.getJSONObject(cacheInfo, "WiFi");
            String result = JsonUtils.getString(jsonWifi, "Line", "");
            if (!TextUtils.isEmpty(result)) {
                String[] lineResult = result.split(";");
                if (lineResult.length > 1) {
                    return lineResult;
                }
            }
        }

        return new String[0];
    }

    /**
     * Splits the stored Candidate on ';', so "a;b" gives ["a","b"]. An empty value, or one that
     * splits to nothing such as ";", gives an empty array.
     */
    public String[] getCacheCandidates(int networkType) {
        String cacheInfo = getCacheNetworkInfo();
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            JSONObject jsonMobile = JsonUtils.getJSONObject(cacheInfo, "Mobile");
            String candidates = JsonUtils.getString(jsonMobile, "Candidate", "");
            if (!TextUtils.isEmpty(candidates)) {
                String[] candirates = candidates.split(";");
                if (candirates.length > 0) {
                    return candirates;
                }
            }
        } else if (ConnectivityManager.TYPE_WIFI == networkType) {
            JSONObject jsonWifi = JsonUtils.getJSONObject(cacheInfo, "WiFi");
            String candidates = JsonUtils.getString(jsonWifi, "Candidate", "");
            if (!TextUtils.isEmpty(candidates)) {
                String[] candirates = candidates.split(";");
                if (candirates.length > 0) {
                    return candirates;
                }
            }
        }

        return new String[0];
    }

    /**
     * Returns the joined Candidate string as stored, without splitting it.
     */
    public String getCacheCandidate(int networkType) {
        String cacheInfo = getCacheNetworkInfo();
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            JSONObject jsonMobile = JsonUtils.getJSONObject(cacheInfo, "Mobile");
            return JsonUtils.getString(jsonMobile, "Candidate", "");
        } else if (ConnectivityManager.TYPE_WIFI == networkType) {
            JSONObject jsonWifi = JsonUtils.getJSONObject(cacheInfo, "WiFi");
            return JsonUtils.getString(jsonWifi, "Candidate", "");
        }

        return "";
    }

    /**
     * Uses the current network type from NetworkHelper to choose which block's candidates to turn
     * into host names. getInstance() here is this same object.
     */
    public Set<String> getCandidateHost() {
        int networkType = NetworkHelper.getNetworkType(mAppContext);
        String[] candirate = NetworkMonitor.getInstance().getCacheCandidates(networkType);
        return NetworkMonitor.getInstance().getCandidateHost(candirate);
    }

    private Set<String> getCandidateHost(String[] vpnAddresses) {
        if (vpnAddresses == null) {
            return null;
        }

        Set<String> vpnHostSet = new HashSet<>();
        String host = "";
        for (String vpnAddress : vpnAddresses) {
            host = getHostFromUrl(vpnAddress);
            if (!TextUtils.isEmpty(host)) {
                vpnHostSet.add(host);
            }
        }

        return vpnHostSet;
    }

    /**
     * check the cache is valid
     *
     * @param networkType 当前网络类型
     * @return true cache is valid
     */
    public boolean checkCacheValid(int networkType) {
        String cacheInfo = getCacheNetworkInfo();
        Log.info(TAG, "Current Cache Info:" + cacheInfo);
        if (TextUtils.isEmpty(cacheInfo)) {
            return false;
        }

        String timeStampInfo = "";
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            JSONObject jsonMobile = JsonUtils.getJSONObject(cacheInfo, "Mobile");
            timeStampInfo = JsonUtils.getString(jsonMobile, "Time", "");
        }
        if (ConnectivityManager.TYPE_WIFI == networkType) {
            JSONObject jsonWifi = JsonUtils.getJSONObject(cacheInfo, "WiFi");
            timeStampInfo = JsonUtils.getString(jsonWifi, "Time", "");
        }

        try {
            // With Time 1,000,000,000,000 the block is valid while now < 1,000,086,400,000. A
            // non-numeric Time throws NumberFormatException, which the catch turns into false.
            if (!TextUtils.isEmpty(timeStampInfo) &&
                    (Long.parseLong(timeStampInfo) + CACHE_VALID_PERIOD > System.currentTimeMillis())) {
                return true;
            }

            return false;
        } catch (Exception e) {
            Log.error(TAG, "check cache valid error, ", e);
        }

        return false;
    }

    /**
     * check network changed
     *
     * @return true network changed
     */
    public boolean checkNetworkChanged() {
        // Without a context the answer is "changed", which makes isNeedSelectLine ask for
        // reselection.
        if (!isAppContextValid()) {
            return true;
        }

        int networkType = NetworkHelper.getNetworkType(mAppContext);
        // When nothing is cached for the current network type, that also counts as a change.
        String cacheNetworkInfo = getCacheNetworkInfo(networkType);
        if (TextUtils.isEmpty(cacheNetworkInfo)) {
            return true;
        }

        // compare current network info with the cached one
        String curNetworkInfo = NetworkHelper.getNetworkCheckInfo(mAppContext, networkType);
        // buildNetworkInformation fills the stored Info from this same NetworkHelper call, so
        // equal strings mean the network matches the one recorded when the line was selected.
        return !TextUtils.equals(curNetworkInfo, cacheNetworkInfo);
    }

    /**
     * Returns null when no context is set; updateCacheNetworkInfo rejects a null NetworkBean with
     * a log entry.
     */
    public NetworkBean buildNetworkInformation() {
        if (!isAppContextValid()) {
            return null;
        }

        int networkType = NetworkHelper.getNetworkType(mAppContext);

        return new NetworkBean(networkType, NetworkHelper.getNetworkCheckInfo(mAppContext, networkType));
    }

    /**
     * 判断是否需要选路
     *
     * @param vpnHost 待连接的vpn地址
     * @return true 表示需要重新选路
     */
    public boolean isNeedSelectLine(String vpnHost) {
        // Checks run in order: cache age, then VPN host, then network identity. The first that
        // fails returns true, and only when all pass does the method return false.
        if (TextUtils.isEmpty(vpnHost) || !isAppContextValid()) {
            return true;
        }

        NetworkMonitor monitor = NetworkMonitor.getInstance();
        int networkType = NetworkHelper.getNetworkType(mAppContext);
        if (!monitor.checkCacheValid(networkType)) {
            Log.warn(TAG, "Cache Line is invalid, need reselect line.");
            return true;
        }

        String host = getHostFromUrl(vpnHost);
        int port = getPortFromUrl(vpnHost);
        String fullhost = host;
        if (port != -1) {
            fullhost = String.format(Locale.getDefault(), "%s:%s", host, port);
        }

        String nowHost = monitor.getCacheHostInfo();
        if (!TextUtils.equals(fullhost, nowHost)) {
            Log.warn(TAG, "VPN host is different, need reselect line." + fullhost + "  " + nowHost);
            return true;
        }

        return monitor.checkNetworkChanged();
    }

    // get host address from url
    private String getHostFromUrl(String url) {
        String host = "";
        if (!(url.startsWith(PROTO_HTTP_HEAD) || url.startsWith(PROTO_HTTPS_HEAD))) {
            url = String.format(Locale.getDefault(), "%s%s", PROTO_HTTP_HEAD, url);
        }

        try {
            URL u = new URL(url);

            host = u.getHost();
        } catch (MalformedURLException e) {
            Log.error(TAG, "Get host from url fail.", e);
        }
        return host;
    }

    /**
     * An explicit port always wins. The 80 or 443 default is applied only when the original url
     * has a scheme, because the check reads url, not tempUrl. A bare "host" therefore gives -1.
     */
    private int getPortFromUrl(String url) {
        int port = -1;
        if (TextUtils.isEmpty(url)) {
            return port;
        }

        String tempUrl = url;
        if (!(tempUrl.startsWith(PROTO_HTTP_HEAD) || tempUrl.startsWith(PROTO_HTTPS_HEAD))) {
            tempUrl = String.format(Locale.getDefault(), "%s%s", PROTO_HTTP_HEAD, tempUrl);
        }

        try {
            URL u = new URL(tempUrl);
            port = u.getPort();
            Log.info(TAG, "From select url, port:" + port);
            if (port == -1) {
                if (url.startsWith(PROTO_HTTP_HEAD)) {
                    port = 80;
                }

                if (url.startsWith(PROTO_HTTPS_HEAD)) {
                    port = 443;
                }
            }
        } catch (MalformedURLException e) {
            Log.error(TAG, "Get host from url fail.", e);
        }

        return port;
    }

    /**
     * An empty stored value gives an empty Host and default InfoBlocks. Otherwise every field of
     * both blocks is copied across, so saving again keeps the values that were not updated.
     */
    private static NetworkCacheInfo fromJson(String cacheInfo) {
        NetworkCacheInfo cachedInfo = new NetworkCacheInfo();
        if (TextUtils.isEmpty(cacheInfo)) {
            cachedInfo.setHost("")
                    .setWifiInfo(new NetworkCacheInfo.InfoBlock())
                    .setMobileInfo(new NetworkCacheInfo.InfoBlock());

            return cachedInfo;
        }

        String host = JsonUtils.getString(cacheInfo, "Host", "");
        JSONObject jsonWifi = JsonUtils.getJSONObject(cacheInfo, "WiFi");
        String wifiNetworkInfo = JsonUtils.getString(jsonWifi, "Info", "");
        String wifiLineInfo = JsonUtils.getString(jsonWifi, "Line", "");
        String wifiTimeInfo = JsonUtils.getString(jsonWifi, "Time", "");
        String wifiCandirate = JsonUtils.getString(jsonWifi, "Candidate", "");
        NetworkCacheInfo.InfoBlock wifiInfoBlock = new NetworkCacheInfo.InfoBlock(wifiLineInfo, wifiNetworkInfo, wifiCandirate, wifiTimeInfo);

        JSONObject jsonMobile = JsonUtils.getJSONObject(cacheInfo, "Mobile");
        String mobileNetworkInfo = JsonUtils.getString(jsonMobile, "Info", "");
        String mobileLineInfo = JsonUtils.getString(jsonMobile, "Line", "");
        String mobileTimeInfo = JsonUtils.getString(jsonMobile, "Time", "");
        String mobileCandirate = JsonUtils.getString(jsonMobile, "Candidate", "");
        NetworkCacheInfo.InfoBlock mobileInfoBlock = new NetworkCacheInfo.InfoBlock(mobileLineInfo, mobileNetworkInfo, mobileCandirate, mobileTimeInfo);

        cachedInfo.setHost(host)
                .setWifiInfo(wifiInfoBlock)
                .setMobileInfo(mobileInfoBlock);

        return cachedInfo;
    }

    /**
     * Returns null for null input or on JSONException. Android's JSONObject.put drops a key whose
     * value is null, so null fields are left out of the output.
     */
    private static String toJson(NetworkCacheInfo networkCacheInfo) {
        if (networkCacheInfo == null) {
            Log.error(TAG, "Network Cache info is null!");
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Host", networkCacheInfo.getHost());

            JSONObject jsonWifi = new JSONObject();
            jsonWifi.put("Line", networkCacheInfo.getWifiInfo().line);
            jsonWifi.put("Info", networkCacheInfo.getWifiInfo().networkInfo);
            jsonWifi.put("Time", networkCacheInfo.getWifiInfo().time);
            jsonWifi.put("Candidate", networkCacheInfo.getWifiInfo().candidate);
            jsonObject.put("WiFi", jsonWifi);

            JSONObject jsonMobile = new JSONObject();
            jsonMobile.put("Line", networkCacheInfo.getMobileInfo().line);
            jsonMobile.put("Info", networkCacheInfo.getMobileInfo().networkInfo);
            jsonMobile.put("Time", networkCacheInfo.getMobileInfo().time);
            jsonMobile.put("Candidate", networkCacheInfo.getMobileInfo().candidate);
            jsonObject.put("Mobile", jsonMobile);

            return jsonObject.toString();
        } catch (JSONException e) {
            Log.error(TAG, "Error:", e);
            return null;
        }
    }

    /**
     * The file is opened with MODE_PRIVATE, so only this app's UID can read it.
     */
    private static final String PREFERENCE_NAME = "com.network.prefs";

    private void putStringValue(String key, String value) {
        if (!isAppContextValid()) {
            return;
        }
        SharedPreferences preferences = mAppContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so a getStringValue call made right afterwards sees the new
        // JSON.
        editor.commit();
    }

    /**
     * Returns "" both when no context is set and when the key is missing, so callers cannot tell
     * these cases apart.
     */
    private String getStringValue(String key) {
        if (!isAppContextValid()) {
            return "";
        }
        SharedPreferences preferences = mAppContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    /**
     * Clears the whole preference file, not just this key. mAppContext must already be set by
     * startMonitor or stopMonitor, since it is used here without isAppContextValid.
     */
    public void clearSelectLineCache() {
        SharedPreferences preferences = mAppContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();

            Log.info(TAG, "Clear Select Line Cache.");
        }
    }
}
