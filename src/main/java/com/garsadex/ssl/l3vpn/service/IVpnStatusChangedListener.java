package com.garsadex.ssl.l3vpn.service;

/**
 * Held weakly by VpnServiceManager; called on the thread that dispatches the event.
 */
public interface IVpnStatusChangedListener {
    /**
     * errcode carries the reason when status is VPN_STATUS_DISCONNECTED.
     */
    void onVpnStatusChanged(VpnStatus status, int errcode);

    void onPermissionRevoke();
}
