package com.garsadex.ssl.easyapp;

import android.content.Context;

import com.garsadex.ssl.GarsadexAuth;

/**
 * Forwarder between the L3VPN/time-query side and the native gateway session: session id, result
 * texts of the login, logout, and the tunnel and local status reported to the auth facade.
 */
public class GarsadexAuthForward {

    static {
        // Binds this class's natives whether or not GarsadexAuth has been loaded; loading the same
        // library again in the same class loader is ignored.
        System.loadLibrary("svpnservice");
    }

    private static final GarsadexAuthForward INSTANCE = new GarsadexAuthForward();

    private volatile Context mContext = null;

    private GarsadexAuthForward() {
    }

    public static GarsadexAuthForward getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Only the application context is kept.
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * "auth.ticket.key" gives the ticket of the last login, "auth.ticketEnable.key" "1" when the
     * gateway allows ticket login.
     */
    public String getTicketInfo(String key) {
        return nGetResultProperty(key);
    }

    /**
     * The auth facade updates its online or offline state from this and tells the delegate.
     */
    public static void vpnStatusCallback(int vpnStatus) {
        GarsadexAuth.getInstance().onTunnelStatusChanged(vpnStatus);
    }

    public void setL3vpnLocalStatus(int status) {
        // Passed through without a range check; the value becomes vpnQueryStatus's result.
        GarsadexAuth.getInstance().setL3vpnLocalStatus(status);
    }

    public native String nGetTwfid();

    public native void nSetTwfid(String twfid);

    public native String nGetResultProperty(String key);

    public native void nVpnLogout(boolean waitForEnd);
}
