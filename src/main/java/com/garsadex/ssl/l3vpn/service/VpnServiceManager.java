/*
 * Singleton that drives a native VPN proxy library and serves as the tunnel service's callback.
 * onServiceStart records the tunnel manager, launch mode and login state, pushes network policy,
 * then starts the native proxy with a CRLF-separated runtime-info text built from
 * SystemConfiguration, ResourceManager and related singletons. "Running" means mMode is not
 * LAUNCH_TYPE_LAST and mTunManager is set; stopService and onServiceStop reset both. Status and
 * permission-revoke events reach listeners held as weak references under the list's own lock.
 * Packet capture is a separate native handle guarded by mCaptureLock, and init must run first
 * because start-up and DNS lookup read the stored context.
 */
package com.garsadex.ssl.l3vpn.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Pair;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.LineSelectionModel;
import com.garsadex.ssl.GarsadexAuthManager;
import com.garsadex.ssl.l3vpn.service.networkInfo.IPacketInfoListener;
import com.garsadex.ssl.l3vpn.service.networkInfo.NetworkInterceptInfoModel;
import com.garsadex.ssl.l3vpn.service.networkInfo.PacketInfo;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.AndroidDnsServer;
import com.garsadex.ssl.service.utils.RomUtils;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * VPNService生命周期控制管理: 包括 初始化，执行防火墙策略，管理注册的监听者，拉起Vpn服务； 包括VPN连接周期管理，包括启动，断开Vpn连接.
 */
public class VpnServiceManager implements EasyappSvpnService.ICallback {
    private static String TAG = "VpnServiceManager";
    public static final String LOGIN_STATE_KEY = "vpnservice.launch.loginstate";
    public static final String LAUNCH_TYPE_KEY = "vpnservice.launch.nettype";

    static {
        // Loaded once when the class initializes; every native method below binds to this library,
        // so a missing library fails at first use of the class.
        System.loadLibrary("svpnservice");
    }

    /**
     * Bound to the main looper, so work posted by shutDownTunnel runs on the main thread whatever
     * thread called it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mAppContext = null;
    /**
     * Set by init and read only by isInit; no other method checks it before using mAppContext.
     */
    private AtomicBoolean mIsInit = new AtomicBoolean(false);
    /**
     * Weak references keep a listener from staying reachable just because it is registered.
     * Cleared references are skipped during dispatch and stay in the list.
     */
    private ArrayList<WeakReference<IVpnStatusChangedListener>> mList = new ArrayList<WeakReference<IVpnStatusChangedListener>>();
    /**
     * Last status seen by dispatchVpnStatusChangedEvent; closeTunnel and onServiceStop reset it to
     * NONE without notifying listeners.
     */
    private VpnStatus mVpnStatus = VpnStatus.VPN_STATUS_NONE;
    /**
     * Native capture handle, 0 meaning no capture; it is read and written only inside
     * mCaptureLock.
     */
    private long mCapturePtr = 0;
    private Object mCaptureLock = new Object();
    /**
     * Set in onServiceStart and cleared by stopService and onServiceStop; together with mMode it
     * decides checkServiceRunning.
     */
    private EasyappSvpnService.IManager mTunManager = null;
    private LoginState mState;
    private LaunchMode mMode;
    /**
     * Not reset on stop, so a later start sees the earlier mode and onUpdateNetPolicy restarts the
     * tun before the proxy starts again.
     */
    private LaunchMode mLastMode;
    private VpnConfigUtil mConfigUtil;

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and the JVM's class
     * initialization makes that creation thread-safe.
     */
    private static final class VpnServiceManagerHolder {
        public static final VpnServiceManager INSTANCE = new VpnServiceManager();
    }

    /**
     * Both modes start at the LAUNCH_TYPE_LAST sentinel, so checkServiceRunning is false until
     * onServiceStart.
     */
    private VpnServiceManager() {
        mVpnStatus = VpnStatus.VPN_STATUS_NONE;
        mMode = LaunchMode.LAUNCH_TYPE_LAST;
        mLastMode = LaunchMode.LAUNCH_TYPE_LAST;

        mConfigUtil = new VpnConfigUtil();
    }

    public static final VpnServiceManager getInstance() {
        return VpnServiceManagerHolder.INSTANCE;
    }

    // required
    public void init(Context context) {
        // Stores the application context rather than the caller's, so no activity is retained.
        // onServiceStart and getDnsServerFromJava dereference it, and both throw
        // NullPointerException if init was never called.
        mAppContext = context.getApplicationContext();
        mIsInit.set(true);
    }

    public Boolean isInit() {
        return mIsInit.get();
    }

    public synchronized void setShutDownStatus(boolean isshutdown) {
        // Persists the flag first, then forces the offline state through updateLoginState. Only
        // this method is synchronized; updateLoginState itself is not.
        SettingManager.getInstance().setGlobalValue("shutdown_state", isshutdown);
        updateLoginState(LoginState.LOGIN_STATE_OFFLINE);
    }

    public synchronized void networkChanged(boolean isConnected) {
        nativeNetworkChanged(isConnected);
    }

    public void setRunTimeInfo(String key, String value) {
        // A null key or value is dropped silently; empty strings still reach native code.
        if (null == key || null == value) {
            return;
        }

        nativeSetRunTimeInfo(key, value);
    }

    public void updateLoginState(LoginState loginstate) {
        // mState is only set by onServiceStart or an earlier update; before the service has started
        // it is logged as null.
        Log.info(TAG, "current mode is " + mMode.name() + "; current state is " + mState
                + "; new state is " + loginstate.name());
        // LAST is a sentinel, not a real state, and is rejected before any native call.
        if (loginstate == LoginState.LOGIN_STATE_LAST) {
            Log.info(TAG, "update launch mode failed, invalid launch mode.");
            return;
        }

        // Going online first sends OFFLINE, so native code always sees an offline-to-online
        // transition. For example, ONLINE while already online sends OFFLINE, refreshes the
        // runtime info, then sends ONLINE.
        if (LoginState.LOGIN_STATE_ONLINE == loginstate) {
            nativeUpdateState(LoginState.LOGIN_STATE_OFFLINE.intValue());
        }

        // State is stored and runtime info pushed before the new state reaches native code, so the
        // native side applies the state with current configuration.
        mState = loginstate;
        updateRunTimeInfo();
        nativeUpdateState(loginstate.intValue());
    }

    public void onUpdateNetPolicy() {
        Log.info(TAG, "onUpdateNetPolicy");
        // Does nothing until a service has started. onServiceStart calls this only after setting
        // mTunManager and mMode, so the check passes there.
        if (!checkServiceRunning()) {
            Log.info(TAG, "service is not running");
            return;
        }

        // On a first start mLastMode is still LAST and the tun is left alone. After a stop and
        // restart it holds the earlier mode, so the tun is restarted.
        if (mLastMode != LaunchMode.LAUNCH_TYPE_LAST) {
            onRestartTun();
        }

        List<ResType> resList = IPRcManager.getInstance().getL3vpnResources();
        // A null resource list skips the native update; an empty one is still sent.
        if (null != resList) {
            nativeUpdateRclist(resList);
        }
    }

    public void onRestartTun() {
        if (!checkServiceRunning()) {
            Log.info(TAG, "service is not running");
            return;
        }

        Log.info(TAG, "restart tun!!");
        nativeRestartTun();
    }

    private void updateRunTimeInfo() {
        Log.info(TAG, "update runtime info");
        // The runtime-info text is rebuilt from current configuration on every call.
        nativeUpdateRuntimeInfo(getRuntimeInfo());
    }

    @Override
    public void onServiceStart(EasyappSvpnService.IManager manager, LaunchMode mode, LoginState loginstate) {
        // Assigned before the running check, so a start with a mismatched mode still replaces the
        // manager before returning.
        this.mTunManager = manager;

        // A second start while running only updates the login state, and only when the mode
        // matches the running one.
        if (checkServiceRunning()) {
            if (mMode != mode) {
                Log.error(TAG, "invalid mode!!");
                return;
            }

            updateLoginState(loginstate);
        } else {
            Log.info(TAG, "start service mode is " + mode.name() + "; state is " + loginstate.name() + ";");

            // mLastMode keeps the mode of the previous start so onUpdateNetPolicy can tell a
            // restart (previous mode not LAST) from a first start and restart the tun only in the
            // former case.
            mMode = mode;
            mState = loginstate;
            // Called after mMode and mTunManager are set so its running check passes, and before
            // mLastMode is updated so it still sees the previous mode.
            onUpdateNetPolicy();
            mLastMode = mMode;

            String filedir = mAppContext.getFilesDir().getAbsolutePath();
            // The proxy receives the mode and state as their int values, the runtime text, and the
            // app files directory. A false result is reported to listeners as a DISCONNECTED event
            // with error code 31.
            if (!nativeStartProxy(mMode.intValue(), mState.intValue(), getRuntimeInfo(), filedir)) {
                dispatchVpnStatusChangedEvent(VpnStatus.VPN_STATUS_DISCONNECTED.intValue(), 31);
            }
            Log.info(TAG, "nativeStartProxy end." + Log.getTimestamp());
        }
    }

    @Override
    public void onServiceRevoke(EasyappSvpnService.IManager manager) {
        Log.info(TAG, "Tunnel service revoke");
        if (mTunManager != null) {
            // Closes the tunnel directly through the manager. stopService then stops the proxy and
            // the service before listeners hear of the revoke.
            mTunManager.closeTunnel();
        }

        stopService();
        // onPermissionRevoke runs on the caller's thread while the list lock is held.
        synchronized (mList) {
            Iterator<WeakReference<IVpnStatusChangedListener>> it = mList.iterator();
            while (it.hasNext()) {
                WeakReference<IVpnStatusChangedListener> ref = it.next();
                if (ref != null) {
                    IVpnStatusChangedListener observer = ref.get();
                    if (null != observer) {
                        observer.onPermissionRevoke();
                    }
                }
            }
        }
    }

    @Override
    public void onServiceStop() {
        // Resets the running state but keeps mLastMode, so the next onServiceStart is treated as a
        // restart.
        mVpnStatus = VpnStatus.VPN_STATUS_NONE;
        mTunManager = null;
        mMode = LaunchMode.LAUNCH_TYPE_LAST;
    }

    public LaunchMode getLaunchMode() {
        return mMode;
    }

    public void registerListener(IVpnStatusChangedListener listener) {
        if (null == listener) {
            throw new IllegalArgumentException("registerListener is null, invalid arugment.");
        }

        // Removing first collapses duplicates: registering the same listener twice leaves one
        // entry.
        unregisterListener(listener);
        synchronized (mList) {
            WeakReference<IVpnStatusChangedListener> ref = new WeakReference<IVpnStatusChangedListener>(listener);
            mList.add(ref);
        }
    }

    public void unregisterListener(IVpnStatusChangedListener listener) {
        if (null == listener) {
            throw new IllegalArgumentException("unregisterListener is null, invalid arugment.");
        }

        synchronized (mList) {
            Iterator<WeakReference<IVpnStatusChangedListener>> it = mList.iterator();
            while (it.hasNext()) {
                WeakReference<IVpnStatusChangedListener> ref = it.next(); // must call next() first.
                // Compares by identity and removes only the first match. Because registerListener
                // dedupes, at most one entry matches.
                if (ref.get() == listener) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Call only while mTunManager is set, since stopVpnService is invoked on it directly. The
     * order is tunnel close, native proxy stop, service stop, then clearing the fields that make
     * checkServiceRunning false.
     */
    public void stopService() {
        closeTunnel();

        Log.info(TAG, "stop vpn service!");
        nativeStopProxy();
        mTunManager.stopVpnService();
        mTunManager = null;
        mMode = LaunchMode.LAUNCH_TYPE_LAST;
    }

    public void closeTunnel() {
        // Outside a running service this is a no-op. When running, it resets mVpnStatus without
        // notifying listeners.
        if (!checkServiceRunning()) {
            Log.info(TAG, "service is not running,cannot stop");
            return;
        }

        Log.info(TAG, "close tunnel!");
        mTunManager.closeTunnel();
        mVpnStatus = VpnStatus.VPN_STATUS_NONE;
    }

    public synchronized void shutDownTunnel() {

        if (!checkServiceRunning()) {
            Log.warn(TAG, "L3Vpn is already not running!shutDownTunnel returned.");
            return;
        }

        // The logout runs later on the main thread. The runnable checks again because the service
        // may have stopped between posting and running.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.info(TAG, "ShutdownTunnel,stop KeepLiveService,GarsadexAuthManager vpnLogout");
                VpnServiceManager instance = VpnServiceManager.getInstance();
                if (instance.checkServiceRunning()) {
                    GarsadexAuthManager.getInstance().vpnLogout();
                }
            }
        });
    }

    public String getSession() {
        SystemConfiguration config = SystemConfiguration.getInstance();
        return config.getSessionId();
    }

    /**
     * A failure is only logged; the caller gets no indication that the descriptor was left
     * unprotected.
     */
    public void protect(int fd) {
        if (null == mTunManager) {
            Log.error(TAG, "protect fd failed, mTunManager is NULL! fd = " + fd);
            return;
        }

        if (!mTunManager.protect(fd)) {
            Log.error(TAG, "protect fd failed! fd = " + fd);
        }
    }

    /**
     * Returns the raw descriptor number, or -1 for an empty address or for any exception. A null
     * config when no VPN host is set, or a null descriptor, ends in that catch and yields -1.
     */
    public int openTunnel(String virIp) {
        int fd = -1;

        if (TextUtils.isEmpty(virIp)) {
            return fd;
        }

        ParcelFileDescriptor descriptor = null;
        Log.info(TAG, "open tunnel, host =  " + virIp);
        try {
            TunConfig config;
            // Isolation mode uses line routes and a whitelist-only app list; otherwise the route
            // source depends on the line flag.
            if (isIsolationEnable()) {
                config = mConfigUtil.createIsolationConfig(virIp);
            } else {
                config = mConfigUtil.createVpnConfig(virIp);
            }

            descriptor = mTunManager.openTunnel(config);
            fd = descriptor.getFd();
        } catch (Exception e) {
            Log.error(TAG, "open Tunnel Fail, ", e);
        }

        if (fd >= 0) {
            Log.info(TAG, "opt_l3vpn_open_tunnel_success");
        } else {
            Log.info(TAG, "opt_l3vpn_open_tunnel_failed");
        }

        Log.info(TAG, "open tunnel finish, fd = " + fd);
        return fd;
    }

    public void dispatchPacketEvent(int etype, PacketInfo info) {
        // info must be non-null: its fields are read for this log line before etype is checked.
        Log.info(TAG, "PacketInfo : source: " + info.srcHost + ":" + info.srcPort + ";dest :"
                + info.host + ":" + info.port + ";uid is " + info.uid);

        if (etype == PacketEvent.PACKET_EVENT_NONE.intValue()) {
            Log.info(TAG, "eType is invalid arugment.");
            return;
        }

        if (etype == PacketEvent.PACKET_EVENT_GET_APPINFO.intValue()) {
            showAndSaveNetinfo(info);
        } else {
            Log.info(TAG, "not supported.");
        }
    }

    private void showAndSaveNetinfo(PacketInfo info) {
        // Forwards to the NetworkInterceptInfoModel singleton through its IPacketInfoListener
        // interface.
        IPacketInfoListener listener = NetworkInterceptInfoModel.getInstance();
        if (listener != null) {
            listener.onPacketInfoCallback(info);
        }
    }

    public void dispatchVpnStatusChangedEvent(int status, int errocode) {
        Log.info(TAG, "current states is " + status);
        // The stored status is updated before listeners run, so getmVpnStatus already returns the
        // new value inside their callbacks.
        VpnStatus state = VpnStatus.ValueOf(status);
        mVpnStatus = state;

        switch (state) {
            case VPN_STATUS_INIT: {
                Log.info(TAG, "opt_l3vpn_init");
            }
                break;
            case VPN_STATUS_CONNECTED: {
                Log.info(TAG, "opt_l3vpn_event_tunnel_connect");
            }
                break;
            case VPN_STATUS_RECONNECTING: {
                Log.info(TAG, "opt_l3vpn_event_tunnel_reconnecting");
                break;
            }
            case VPN_STATUS_DISCONNECTED: {
                // Only DISCONNECTED looks at the error code; other states log a fixed tag and
                // ignore it.
                handleDisconnectedErrcode(errocode);
            }
                break;
            default:
                break;
        }

        // 迭代查找遍历只能进行remove操作
        synchronized (mList) {
            // Each listener runs synchronously on the caller's thread with the mList lock held, so
            // register or unregister from another thread waits until dispatch ends.
            Iterator<WeakReference<IVpnStatusChangedListener>> it = mList.iterator();
            while (it.hasNext()) {
                WeakReference<IVpnStatusChangedListener> ref = it.next(); // must call
                // next() first.
                if (null != ref) {
                    IVpnStatusChangedListener listener = ref.get();
                    if (null != listener) {
                        listener.onVpnStatusChanged(state, errocode);
                    }
                }
            }
        }
    }

    private void handleDisconnectedErrcode(int errocode) {
        // Codes 8 and 12 get their own log tags; any other code is logged with its number.
        switch (errocode) {
            case 8: {
                Log.info(TAG, "opt_l3vpn_event_timeout");
            }
                break;
            case 12: {
                Log.info(TAG, "opt_l3vpn_tunnel_stop");
            }
                break;
            default:
                Log.info(TAG, "opt_l3vpn_event_error " + errocode);
                break;
        }
    }

    public boolean checkServiceRunning() {
        // Both conditions are needed: onServiceStop and stopService clear them together, but
        // onServiceStart sets mTunManager before it sets mMode.
        return mMode != LaunchMode.LAUNCH_TYPE_LAST && mTunManager != null;
    }

    /**
     * Builds TunConfig objects for openTunnel. Its IPRcManager reference is taken when the outer
     * singleton is constructed.
     */
    private class VpnConfigUtil {
        private IPRcManager mManager = IPRcManager.getInstance();

        public TunConfig createVpnConfig(String virIp) {
            // An empty host returns null, which makes openTunnel fail with -1.
            String host = SystemConfiguration.getInstance().getVpnHost();
            if (TextUtils.isEmpty(host)) {
                Log.error(TAG, "getVpnHost is empty.");
                return null;
            }

            List<Pair<String, String>> routes = null;
            // The virtual address and the gateway host are passed to the route lookup together, in
            // that order.
            List<String> ipList = new ArrayList<String>();
            ipList.add(virIp);
            ipList.add(host);

            if (isVpnLineEnable()) {
                routes = mManager.getLineRoutes(ipList);
            } else {
                routes = mManager.getVpnRoutes(ipList);
            }

            // Configured servers take precedence; the two built-in defaults are used only when
            // none are configured.
            List<String> dnsserver = getDnsserver();
            if (dnsserver == null) {
                dnsserver = getDefaultServer();
            }

            addDnsServerFromJavaIfNeed(mAppContext, dnsserver);

            List<String> whiteList = AppStore.getInstance().getWhiteAppList();
            return createConfig(virIp, routes, dnsserver, whiteList, null);
        }

        private void addDnsServerFromJavaIfNeed(Context context, List<String> dnsserver) {
            // Both callers pass a non-null list from getDnsserver or getDefaultServer, so
            // additions land in the list they later hand to createConfig.
            if (null == dnsserver) {
                dnsserver = new ArrayList<String>();
            }

            // On a ROM that RomUtils matches, six fixed addresses are appended in order, each only
            // if absent, so existing entries keep their position and none is duplicated.
            if (RomUtils.checkIsHuaweiRom()) {
                Log.info(TAG, "check is  huawei rom. add fix host.");
                if (!dnsserver.contains("10.8.2.1")) {
                    dnsserver.add("10.8.2.1");
                }

                if (!dnsserver.contains("10.8.2.2")) {
                    dnsserver.add("10.8.2.2");
                }

                if (!dnsserver.contains("8.8.8.8")) {
                    dnsserver.add("8.8.8.8");
                }

                if (!dnsserver.contains("208.67.222.222")) {
                    dnsserver.add("208.67.222.222");
                }

                if (!dnsserver.contains("180.76.76.76")) {
                    dnsserver.add("180.76.76.76");
                }

                if (!dnsserver.contains("223.5.5.5")) {
                    dnsserver.add("223.5.5.5");
                }
            } else {
                Log.info(TAG, "not huawei rom. skip fix host.");
            }
        }

        // EMM隔离模式，路由只收真实需要路由，dns只走WA真实dns
        public TunConfig createIsolationConfig(String virIp) {
            List<Pair<String, String>> routes = null;
            List<String> ipList = new ArrayList<String>();
            String host = SystemConfiguration.getInstance().getVpnHost();

            if (TextUtils.isEmpty(host)) {
                Log.error(TAG, "getVpnHost is empty.");
                return null;
            }

            ipList.add(virIp);
            ipList.add(host);

            // Isolation always takes line routes, whatever isVpnLineEnable returns.
            routes = mManager.getLineRoutes(ipList);

            List<String> dnsserver = getDnsserver();
            if (dnsserver == null) {
                dnsserver = getDefaultServer();
            }

            addDnsServerFromJavaIfNeed(mAppContext, dnsserver);

            List<String> blackList = null;

            // 只启用白名单模式
            List<String> whiteList = AppStore.getInstance().getWhiteAppList();
            // A null or empty whitelist becomes a list holding one empty string, so the config
            // always carries a non-empty whitelist.
            if (whiteList == null) {
                whiteList = new ArrayList<String>();
                whiteList.add("");
            } else if (whiteList.size() == 0) {
                whiteList.add("");
            }

            return createConfig(virIp, routes, dnsserver, whiteList, blackList);
        }

        private TunConfig createConfig(String virIp, List<Pair<String, String>> routes,
                                       List<String> dnsserver, List<String> whiteList, List<String> blackList) {
            // The MTU is fixed at 1400, and launchMode is always NET_TYPE_VPN whatever mode the
            // service was started in.
            TunConfig config = new TunConfig();
            config.virIp = virIp;
            config.routes = routes;
            config.dnsServer = dnsserver;
            config.mtu = 1400;
            config.description = "GARSADEX SSL VPN";
            config.launchMode = LaunchMode.NET_TYPE_VPN;
            config.whiteList = whiteList;
            config.blackList = blackList;

            return config;
        }

        /**
         * Reads the "dnsserver" entry as ';'-separated addresses; for example "a;b" gives [a, b].
         * Returns null when dnsinfo, the entry, or every part is missing. ";;" gives an empty
         * array and so null, while "a;;b" keeps an empty middle entry. Parts are not trimmed.
         */
        private List<String> getDnsserver() {
            ResourceManager rc = ResourceManager.getInstance();
            Map<String, String> dnsinfo = rc.getDnsInfo();

            List<String> dnsserver = new ArrayList<String>();

            if (null == dnsinfo) {
                return null;
            }

            String serverList = dnsinfo.get("dnsserver");
            if (TextUtils.isEmpty(serverList)) {
                return null;
            }

            String[] servers = serverList.split(";");
            if (servers == null || servers.length == 0) {
                return null;
            }

            for (String server : servers) {
                dnsserver.add(server);
            }

            return dnsserver;
        }

        private List<String> getDefaultServer() {
            // Fixed fallback list used when no configured DNS servers exist.
            List<String> dnsserver = new ArrayList<String>();
            dnsserver.add("114.114.114.114"); // asume this address dns is ok.
            dnsserver.add("8.8.8.8");
            return dnsserver;
        }
    }

    private boolean isEMMLineEnable() {
        // Always false, so the runtime text always carries "EMMLine:0".
        return false;
    }

    private boolean isVpnLineEnable() {
        return SystemConfiguration.getInstance().isVpnLineEnable();
    }

    private boolean isIsolationEnable() {
        return SystemConfiguration.getInstance().isIsolationEnable();
    }

    public VpnStatus getmVpnStatus() {
        return mVpnStatus;
    }

    /**
     * Builds "key:value" lines joined by CRLF, such as "Domain:<domain>", then Host and Port when
     * vpnInfo exists. Lines whose value is null are omitted, except Domain and the fixed SSL,
     * EMMLine and Candidate lines. The last line, Candidate, has no trailing CRLF. The whole text
     * is logged.
     */
    private String getRuntimeInfo() {
        SystemConfiguration sys = SystemConfiguration.getInstance();
        SystemConfiguration.VpnInfo vpninfo = sys.getVpnInfo();

        StringBuffer buffer = new StringBuffer();
        buffer.append("Domain:");
        buffer.append(sys.getVpnDomain());
        buffer.append("\r\n");

        if (vpninfo != null) {
            buffer.append("Host:");
            buffer.append(vpninfo.getHost());
            buffer.append("\r\n");
            buffer.append("Port:" + vpninfo.getPort() + "\r\n");
        } else {
            Log.error(TAG, "getRuntimeInfo vpnInfo is null!");
        }

        ResourceManager rc = ResourceManager.getInstance();
        Map<String, String> dnsinfo = rc.getDnsInfo();

        // With no dnsinfo, the filter, data, IP-to-DNS and dnsserver lines are all skipped, even
        // though getIp2Dns may have entries.
        if (dnsinfo != null) {
            String tmp = dnsinfo.get("filter");
            if (tmp != null) {
                buffer.append("filter:");
                buffer.append(tmp);
                buffer.append("\r\n");

            }

            tmp = dnsinfo.get("data");
            if (tmp != null) {
                // Colons become '#' so the value cannot be confused with the key separator; "x:y"
                // is written as "data:x#y".
                tmp = tmp.replace(':', '#');
                buffer.append("data:" + tmp);
            }

            List<Map<String, Object>> info = NetworkWhiteListParser.getInstance().getIp2Dns();
            for (int index = 0; index < info.size(); index++) {
                Map<String, Object> value = info.get(index);
                Set<String> keys = value.keySet();
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each map value must be a List of String; any other type throws
                    // ClassCastException here. With data "x:y" and an entry k mapped to [v], the
                    // line reads "data:x#y;-1_k_v".
                    List<String> tmplist = (List<String>) value.get(key);

                    for (int i = 0; i < tmplist.size(); i++) {
                        String v = tmplist.get(i);
                        // IP-to-DNS entries are appended to the data line as "-1_key_value",
                        // separated by ';'; when data was absent, the first one opens the line.
                        if (tmp == null) {
                            buffer.append("data:-1_" + key + "_" + v);
                            tmp = "";
                        } else {
                            buffer.append(";-1_" + key + "_" + v);
                        }
                    }
                }
            }
            // Always ends the data line, so a blank line appears when there is no data and no
            // IP-to-DNS entry.
            buffer.append("\r\n");

            tmp = dnsinfo.get("dnsserver");
            if (tmp != null) {
                buffer.append("dnsserver:");
                buffer.append(tmp);
                buffer.append("\r\n");
            }
        }

        String tmp = sys.getLinkCipher("L3VPN");
        if (tmp != null) {
            buffer.append("L3VPN:");
            buffer.append(tmp);
            buffer.append("\r\n");
        }

        tmp = sys.getEnginValue("L3VPN");
        if (tmp != null) {
            buffer.append("L3VPNENG:");
            buffer.append(tmp);
            buffer.append("\r\n");
        }

        tmp = sys.getGMVersion();
        if (tmp != null) {
            buffer.append("GMVERSION:");
            buffer.append(tmp);
            buffer.append("\r\n");
        }

        buffer.append("SSL:");
        // Written as "1" or "0" from sslProtocolSupported.
        buffer.append(sys.sslProtocolSupported() ? "1" : "0");
        buffer.append("\r\n");

        buffer.append("EMMLine:");
        buffer.append((isEMMLineEnable() == false) ? "0" : "1");

        buffer.append("\r\n");
        buffer.append("Candidate:");
        buffer.append(LineSelectionModel.getInstance().getCandidates());

        Log.info(TAG, buffer.toString());
        return buffer.toString();
    }

    public Intent prepare(Context context) {
        // Delegates to the service's static prepare, which returns the consent intent the caller
        // must launch before the VPN can start.
        return EasyappSvpnService.prepare(context);
    }

    public String getDnsServerFromJava() {
        AndroidDnsServer dnsServer = new AndroidDnsServer();

        List<InetAddress> addrs = dnsServer.getDnsServer(mAppContext);
        String dnsServers = "";
        // Builds ";a;b" by prefixing each address, skipping empty ones and those starting with
        // "0.", then the first ';' is dropped to give "a;b". With no usable addresses the result
        // is "".
        for (InetAddress addr : addrs) {
            String serverStr = addr.getHostAddress();
            if (!TextUtils.isEmpty(serverStr) && !serverStr.startsWith("0.")) {
                dnsServers += ";" + serverStr;
            }
        }
        dnsServers = dnsServers.replaceFirst(";", "");
        Log.info(TAG, "getDnsServerFromJava getDnsServer=" + dnsServers);
        return dnsServers;
    }

    public boolean startCapturePacket(String filename, int contextLen, long maxCaptureCount, long maxFileSize,
                                      boolean useCache) {
        if (TextUtils.isEmpty(filename)) {
            return false;
        }

        // Non-positive limits fall back to defaults: contextLen becomes 256 * 1024 = 262144, and
        // the count and size limits become Long.MAX_VALUE, which leaves them unbounded.
        if (contextLen <= 0) {
            contextLen = 256 * 1024;
        }

        if (maxCaptureCount <= 0) {
            maxCaptureCount = Long.MAX_VALUE;
        }

        if (maxFileSize <= 0) {
            maxFileSize = Long.MAX_VALUE;
        }

        synchronized (mCaptureLock) {
            // Only one capture runs at a time. True is returned only when native code hands back a
            // non-zero handle; an empty filename, a running capture or a 0 handle all give false.
            if (mCapturePtr == 0) {
                mCapturePtr = nativeStartCapturePacket(filename, contextLen, maxCaptureCount, maxFileSize, useCache);
                if (mCapturePtr != 0) {
                    return true;
                }
            } else {
                // a capture is already running
                return false;
            }
        }

        return false;
    }

    public boolean isCapturing() {
        synchronized (mCaptureLock) {
            return mCapturePtr != 0;
        }
    }

    public boolean isCaptureComplete() {
        synchronized (mCaptureLock) {
            // With no capture running, the capture counts as complete.
            if (mCapturePtr == 0) {
                return true;
            }

            return nativeIsCaptureComplete(mCapturePtr);
        }
    }

    public void stopCapturePacket() {
        synchronized (mCaptureLock) {
            if (mCapturePtr == 0) {
                return;
            }

            // The handle is cleared after the native stop under the same lock, so later stop calls
            // do nothing and a new start can proceed.
            nativeStopCapturePacket(mCapturePtr);
            mCapturePtr = 0;
        }
    }

    /***** native method ***** native method ***** native method *****/

    public native void nativeExit();

    public native void nativeNetworkChanged(boolean isConnected);

    private native int nativeRestartTun();

    private native void nativeUpdateRclist(List<ResType> reslist);

    private native void nativeUpdateAclEnable(int enable);

    private native void nativeUpdateAclist(List<AllowType> aclist);

    private native int nativeSetRunTimeInfo(String params, String value);

    private native void nativeUpdateRuntimeInfo(String value);

    private native boolean nativeStartProxy(int launch_mode, int state, String runtime_info, String shared_path);

    private native void nativeStopProxy();

    private native void nativeUpdateState(int state);

    /**
     * Returns a capture handle, which this class treats as failure when it is 0.
     */
    private native long nativeStartCapturePacket(String filename, int contextLen, long maxCaptureCount,
                                                 long maxFileSize, boolean useCache);

    private native int nativeStopCapturePacket(long ptr);

    private native boolean nativeIsCaptureComplete(long ptr);

}
