package com.garsadex.ssl.l3vpn.service;

/**
 * One network white-list entry: a single IP or domain (host), or an IP range (startIp..endIp).
 */
public class AllowType {
    public String host;
    public String startIp;
    public String endIp;

    /**
     * Single-address entry; startIp and endIp stay null.
     */
    public AllowType(String host) {
        this.host = host;
    }

    /**
     * Range entry; host stays null.
     */
    public AllowType(String startIp, String endIp) {
        this.startIp = startIp;
        this.endIp = endIp;
    }
}
