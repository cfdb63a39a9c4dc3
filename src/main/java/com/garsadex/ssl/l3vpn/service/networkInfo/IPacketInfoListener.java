/*
 * Callback interface that is handed one PacketInfo per report.
 */
package com.garsadex.ssl.l3vpn.service.networkInfo;

public interface IPacketInfoListener {
    void onPacketInfoCallback(PacketInfo info);
}
