package com.garsadex.ssl;

import com.garsadex.ssl.l3vpn.service.VpnStatus;

/**
 * Receives the results of the auth facade (GarsadexAuth).
 */
public interface IVpnDelegate {

    /**
     * authType is the next or submitted auth type; 17 once authentication has finished.
     */
    void vpnCallback(int vpnResult, int authType);

    void vpnRndCodeCallback(byte[] imageData);

    void vpnStatusCallback(VpnStatus status);

    void statusChangedCallback(int reasonCode);
}
