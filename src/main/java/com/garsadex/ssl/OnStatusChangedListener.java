/*
 * Receives VPN status changes together with the reason for each change.
 */
package com.garsadex.ssl;

public interface OnStatusChangedListener {

    void onStatusCallback(IConstants.VPNStatus status, StatusChangedReason reason);
}
