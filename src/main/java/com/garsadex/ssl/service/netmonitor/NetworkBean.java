package com.garsadex.ssl.service.netmonitor;

/**
 * The network a line selection ran on: its type and its fingerprint.
 */
public class NetworkBean {
    public int networkType;
    public String networkInfo;

    /**
     * Values are stored as given; a null networkInfo is kept.
     */
    public NetworkBean(int networkType, String networkInfo) {
        this.networkType = networkType;
        this.networkInfo = networkInfo;
    }
}
