/*
 * Singleton facade that drives a gateway session through native calls and reports each step to one
 * IVpnDelegate. init must come first: it stores the delegate and mode, seeds mLoginParams with the
 * SDK version and hardware id, and in mode 2 registers mL3vpnHandler with L3vpnController. vpnInit
 * saves host and port and queues the native init. vpnLogin then sends a snapshot of the login
 * parameters, and every result funnels through dispatchVpnCallback. On vpnCallback 2 with 17 that
 * method records the user name, marks mode 1 online or starts the tunnel in mode 2, and notifies
 * the delegate. mStatus is shared and written by dispatch, tunnel status reports,
 * setL3vpnLocalStatus and vpnLogout.
 */
package com.garsadex.ssl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.l3vpn.service.LogoutTaskState;
import com.garsadex.ssl.l3vpn.service.VpnStatus;
import com.garsadex.ssl.service.auth.AuthManager;
import com.garsadex.ssl.service.setting.SettingManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Auth facade over the native gateway client. It keeps the login parameters, runs the blocking
 * native calls on the auth executor, and reports each outcome to the delegate as vpnCallback codes.
 * In L3VPN mode it owns the handler of L3vpnController and starts the tunnel after authentication.
 */
public class GarsadexAuth {
    private static final String TAG = "GarsadexAuth";
    /**
     * Values of mStatus as returned by vpnQueryStatus and queryVpnStatus; a session starts
     * offline.
     */
    private static final int STATUS_ONLINE = 12;
    private static final int STATUS_OFFLINE = 13;
    /**
     * authType that, paired with vpnResult 2, marks authentication complete; logout and L3VPN
     * failure callbacks also carry it.
     */
    private static final int AUTH_FINISHED = 17;
    /**
     * Request code matched by onActivityResult; any other request code is ignored.
     */
    private static final int REQUEST_VPN_CONSENT = 1;

    static {
        // Runs once at class initialization, so the native methods below are bound before the
        // first instance call.
        System.loadLibrary("svpnservice");
    }

    private static final GarsadexAuth INSTANCE = new GarsadexAuth();

    /**
     * Every read and write synchronizes on this map itself, because callers and the auth executor
     * (through dispatchVpnCallback) both touch it.
     */
    private final Map<String, String> mLoginParams = new HashMap<>();
    private volatile IVpnDelegate mDelegate = null;
    /**
     * Stays 2 until init replaces it; it decides whether auth completion sets mStatus online (1)
     * or starts the tunnel (2).
     */
    private volatile int mVpnMode = 2;
    private volatile int mStatus = STATUS_OFFLINE;
    /**
     * True only after startL3vpn succeeded; vpnLogout uses it to pick the tunnel logout over the
     * native one.
     */
    private volatile boolean mL3vpnStarted = false;
    /**
     * Null means vpnInit has not run since the last logout; vpnLogin and vpnGetRndCode refuse to
     * run while it is null.
     */
    private volatile String mHost = null;
    private volatile int mPort = 0;

    /**
     * Messages of L3vpnController: what 2 carries a vpnCallback (arg1, arg2), what 8 with arg1 7 a
     * status reason code, what 6 a relogin request after a gateway shutdown.
     */
    private final Handler mL3vpnHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread because the handler is bound to the main looper; message
            // kinds not listed here are dropped.
            switch (msg.what) {
                case 2:
                    dispatchVpnCallback(msg.arg1, msg.arg2);
                    break;
                case 8:
                    // The volatile delegate is read once into a local, so the null check and the
                    // call use the same object; the other callbacks follow the same pattern.
                    IVpnDelegate delegate = mDelegate;
                    if (msg.arg1 == 7 && delegate != null) {
                        delegate.statusChangedCallback(msg.arg2);
                    }
                    break;
                case 6:
                    dispatchVpnCallback(-5, 0);
                    // The restart is skipped after vpnLogout cleared mHost; otherwise vpnInit runs
                    // again with the host and port saved last time, and its result arrives later
                    // as callback 1 or -2.
                    if (mHost != null) {
                        vpnInit(VpnCommon.ipToLong(mHost), mPort);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private GarsadexAuth() {
    }

    public static GarsadexAuth getInstance() {
        return INSTANCE;
    }

    public void init(Application application, Activity activity, IVpnDelegate delegate, int vpnMode) throws SFException {
        // Validation happens before any state changes, so a rejected call leaves the delegate and
        // mode from an earlier init intact.
        if (application == null || delegate == null) {
            throw new SFException("application and delegate should not be null.");
        }
        if (vpnMode != 1 && vpnMode != 2) {
            throw new SFException("invalid vpn mode: " + vpnMode);
        }
        Context context = application.getApplicationContext();
        mDelegate = delegate;
        mVpnMode = vpnMode;
        GarsadexAuthForward.getInstance().init(context);
        Log.init(context);
        Log.updateLogLevel(context, GarsadexAuthManager.getInstance().getLogLevel());
        synchronized (mLoginParams) {
            // Clearing drops every parameter of an earlier session; when no hardware id is
            // available the mobile id key is simply left out.
            mLoginParams.clear();
            mLoginParams.put(AuthManager.AUTH_VERSION_KEY, GarsadexAuthManager.SDK_JAVA_VERSION);
            String hardwareId = VpnCommon.getHardwareIdByContext(context);
            if (hardwareId != null) {
                mLoginParams.put(AuthManager.AUTH_MOBILEID_KEY, hardwareId);
            }
        }
        // In mode 1 the controller gets no handler here, so the tunnel messages handled above are
        // not wired up by init.
        if (vpnMode == 2) {
            L3vpnController.getInstance().register(activity, mL3vpnHandler);
        }
    }

    public void setLoginParam(String key, String value) {
        synchronized (mLoginParams) {
            mLoginParams.put(key, value);
        }
    }

    /**
     * Returns false only when the host is not an IPv4 address; the outcome of the native init
     * arrives as vpnCallback 1 (ready for login) or -2 (failed).
     */
    public boolean vpnInit(long ipv4, int port) {
        // A negative value marks a host that is not IPv4; nothing is saved and no callback
        // follows.
        if (ipv4 < 0) {
            Log.error(TAG, "vpn init, host is not an ip address");
            return false;
        }
        final String host = VpnCommon.longToIP(ipv4);
        // Integer.parseInt throws NumberFormatException for null too, so a missing or non-numeric
        // "Auth.Connect.timeout" gives 30, while "15" gives 15.
        final int timeout = parseInt(getLoginParam("Auth.Connect.timeout"), 30);
        // Host and port are saved before the native init runs, so vpnLogin's check passes as soon
        // as this method returns, not only after callback 1.
        mHost = host;
        mPort = port;
        setLoginParam(AuthManager.AUTH_URL_KEY, "https://" + host + ":" + port);
        GarsadexAuthManager.VPN_AUTH_TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                dispatchVpnCallback(nVpnInit(host, port, timeout) ? 1 : -2, 0);
            }
        });
        return true;
    }

    /**
     * Submits the login parameters for one auth type. The gateway's answer arrives as vpnCallback
     * 2 with 17 (authenticated) or the next auth type, or -1 with the submitted type.
     */
    public boolean vpnLogin(final int loginType) {
        if (mHost == null) {
            Log.error(TAG, "vpn login before vpn init");
            return false;
        }
        // Keys and values are copied under the lock into parallel arrays, with values[i] belonging
        // to keys[i], so later setLoginParam calls cannot change what this login submits.
        final String[] keys;
        final String[] values;
        synchronized (mLoginParams) {
            keys = mLoginParams.keySet().toArray(new String[0]);
            values = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                values[i] = mLoginParams.get(keys[i]);
            }
        }
        GarsadexAuthManager.VPN_AUTH_TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int next = nVpnLogin(loginType, keys, values);
                // A negative native result reports -1 with the submitted type; otherwise callback
                // 2 carries the next auth type, and 17 there triggers the completion handling in
                // dispatchVpnCallback.
                if (next < 0) {
                    dispatchVpnCallback(-1, loginType);
                } else {
                    dispatchVpnCallback(2, next);
                }
            }
        });
        return true;
    }

    public int vpnQueryStatus() {
        // Either query method returns the same field, either 12 or 13 or whatever
        // setL3vpnLocalStatus stored last.
        return mStatus;
    }

    public int queryVpnStatus() {
        return mStatus;
    }

    /**
     * Ends the session: through the L3VPN logout task when the tunnel was started, else by the
     * native logout; then reports vpnCallback 3.
     */
    public void vpnLogout() {
        // State is reset before teardown starts; clearing the map also removes the version and
        // mobile id that only init adds, and the null host forces a new vpnInit before the next
        // login.
        mStatus = STATUS_OFFLINE;
        mHost = null;
        synchronized (mLoginParams) {
            mLoginParams.clear();
        }
        // The flag is cleared before the tunnel logout, so a second vpnLogout takes the native
        // logout path.
        if (mL3vpnStarted) {
            mL3vpnStarted = false;
            L3vpnController.getInstance().svpnLogout(LogoutTaskState.LogoutType.USER_LOGOUT);
        } else {
            GarsadexAuthManager.VPN_AUTH_TASK_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    GarsadexAuthForward.getInstance().nVpnLogout(false);
                }
            });
        }
        // The logout result is queued on the executor rather than called directly, so the delegate
        // receives callback 3 off the caller's thread.
        GarsadexAuthManager.VPN_AUTH_TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                dispatchVpnCallback(3, AUTH_FINISHED);
            }
        });
    }

    public String getTwfid() {
        return GarsadexAuthForward.getInstance().nGetTwfid();
    }

    /**
     * The result of the system VPN consent asked by L3vpnController with request code 1.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_VPN_CONSENT) {
            return;
        }
        // Short-circuit evaluation means startVPNBusiness runs only after the user granted
        // consent; a refusal and a failed start both report -3 with 17.
        if (resultCode != Activity.RESULT_OK || !L3vpnController.getInstance().startVPNBusiness()) {
            dispatchVpnCallback(-3, AUTH_FINISHED);
        }
    }

    /**
     * Fetches the rand code image; it is handed to the delegate's vpnRndCodeCallback.
     */
    public int vpnGetRndCode() {
        // Returns -1 before vpnInit; 0 only means the request was queued, and the image is
        // delivered later.
        if (mHost == null) {
            return -1;
        }
        GarsadexAuthManager.VPN_AUTH_TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                byte[] image = nVpnGetRndCode();
                IVpnDelegate delegate = mDelegate;
                if (delegate != null) {
                    delegate.vpnRndCodeCallback(image);
                }
            }
        });
        return 0;
    }

    public ChangePasswordResult changePassword(String oldPassword, String newPassword) {
        ChangePasswordResult result = new ChangePasswordResult();
        // Unlike the other auth calls this runs the native call on the caller's thread, and
        // resultStr holds the last native error text whether or not the change succeeded.
        result.isSuccess = nChangePassword(oldPassword, newPassword);
        result.resultStr = vpnGeterr();
        return result;
    }

    public boolean setDnsWhiteList(List<String> domains) {
        // A null list is sent to the native side as an empty array.
        return nSetDnsWhiteList(domains == null ? new String[0] : domains.toArray(new String[0]));
    }

    /**
     * Tunnel status from L3vpnController through GarsadexAuthForward: a connected tunnel makes the
     * L3VPN session online, a disconnected one offline.
     */
    public void onTunnelStatusChanged(int vpnStatus) {
        VpnStatus status = VpnStatus.ValueOf(vpnStatus);
        // Status values other than connected or disconnected leave mStatus unchanged, but the
        // delegate is still told.
        if (status == VpnStatus.VPN_STATUS_CONNECTED) {
            mStatus = STATUS_ONLINE;
        } else if (status == VpnStatus.VPN_STATUS_DISCONNECTED) {
            mStatus = STATUS_OFFLINE;
        }
        IVpnDelegate delegate = mDelegate;
        if (delegate != null) {
            delegate.vpnStatusCallback(status);
        }
    }

    public void setL3vpnLocalStatus(int status) {
        // Stores the raw value, so mStatus may afterwards hold codes other than 12 or 13.
        mStatus = status;
    }

    private void dispatchVpnCallback(int vpnResult, int authType) {
        // Only vpnResult 2 with authType 17 counts as completion; for example, callback 2 with
        // next type 3 just forwards to the delegate.
        boolean authFinished = vpnResult == 2 && authType == AUTH_FINISHED;
        if (authFinished) {
            // The user name comes from the "NamePasswordAuth.name" login parameter and is saved as
            // "settings.userName" only when it is non-empty.
            String userName = getLoginParam("NamePasswordAuth.name");
            if (!TextUtils.isEmpty(userName)) {
                SettingManager.getInstance().set("settings.userName", userName);
            }
            // mStatus is set before the delegate is called, so a delegate that queries status
            // inside vpnCallback already sees online in mode 1.
            if (mVpnMode == 1) {
                mStatus = STATUS_ONLINE;
            }
        }
        IVpnDelegate delegate = mDelegate;
        if (delegate != null) {
            delegate.vpnCallback(vpnResult, authType);
        }
        if (authFinished && mVpnMode == 2) {
            // Posting to the main handler makes startL3vpn run on the main thread, and only after
            // the delegate's vpnCallback has returned.
            mL3vpnHandler.post(new Runnable() {
                @Override
                public void run() {
                    startL3vpn();
                }
            });
        }
    }

    private void startL3vpn() {
        L3vpnController controller = L3vpnController.getInstance();
        // startVPNBusiness is not called when initL3VPNService fails; either failure reports -3
        // with 17, which re-enters dispatch without counting as completion, so no loop follows.
        mL3vpnStarted = controller.initL3VPNService() && controller.startVPNBusiness();
        if (!mL3vpnStarted) {
            Log.error(TAG, "start L3VPN failed");
            dispatchVpnCallback(-3, AUTH_FINISHED);
        }
    }

    private String getLoginParam(String key) {
        synchronized (mLoginParams) {
            return mLoginParams.get(key);
        }
    }

    private static int parseInt(String text, int def) {
        // Integer.parseInt rejects null and non-numeric text with NumberFormatException, so both
        // return def; for example, parseInt(null, 30) gives 30.
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private native boolean nVpnInit(String host, int port, int timeoutSeconds);

    private native int nVpnLogin(int authType, String[] keys, String[] values);

    private native byte[] nVpnGetRndCode();

    private native boolean nChangePassword(String oldPassword, String newPassword);

    private native boolean nSetDnsWhiteList(String[] domains);

    public native int vpnGetErrorCode();

    public native String vpnGeterr();

    public native int vpnRegetSmsCodeBlock();

    public native String getPasswordPolicy();

    public native String getSmsPhoneNum();

    public native String getSmsCountDown();

    public native String getChallengeMessage();
}
