package com.garsadex.ssl.l3vpn.service;

/**
 * One L3VPN resource handed to the native proxy: an IPv4 range.
 */
public class ResType {
    /**
     * Dotted IPv4 text. Equal start and end mean a single address.
     */
    public String startIp;
    public String endIp;

    public ResType(String startIp, String endIp) {
        this.startIp = startIp;
        this.endIp = endIp;
    }
}
