/*
 * Mutable holder for a cached line selection: the host, plus separate Wi-Fi and mobile blocks so
 * each network type keeps its own result. Fields start as empty strings and empty blocks, so the
 * getters return null only if a setter was given null. The setters return this so calls can be
 * chained.
 */
package com.garsadex.ssl.service.netmonitor;

/**
 * In-memory form of the line-selection cache: the host and one block per network type.
 */
class NetworkCacheInfo {
    private String host = "";
    private InfoBlock wifiInfo = new InfoBlock();
    private InfoBlock mobileInfo = new InfoBlock();

    static class InfoBlock {
        String line = "";
        String networkInfo = "";
        String candidate = "";
        String time = "";

        InfoBlock() {
        }

        /**
         * All four values are held as plain text. candidate is one string, not a list.
         */
        InfoBlock(String line, String networkInfo, String candidate, String time) {
            this.line = line;
            this.networkInfo = networkInfo;
            this.candidate = candidate;
            this.time = time;
        }
    }

    String getHost() {
        return host;
    }

    NetworkCacheInfo setHost(String host) {
        this.host = host;
        return this;
    }

    InfoBlock getWifiInfo() {
        return wifiInfo;
    }

    NetworkCacheInfo setWifiInfo(InfoBlock wifiInfo) {
        this.wifiInfo = wifiInfo;
        return this;
    }

    InfoBlock getMobileInfo() {
        return mobileInfo;
    }

    NetworkCacheInfo setMobileInfo(InfoBlock mobileInfo) {
        this.mobileInfo = mobileInfo;
        return this;
    }
}
