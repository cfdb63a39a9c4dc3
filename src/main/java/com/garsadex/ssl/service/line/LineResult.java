package com.garsadex.ssl.service.line;

/**
 * Result of a line selection: the selected URL, its IP form and every candidate.
 */
public class LineResult {
    public String selectUrl;
    public int networkFlag;
    public String vpnAddress;
    public String[] candidate;

    public LineResult(String selectedUrl, int networkFlag, String ipUrl, String[] allIpUrl) {
        this.selectUrl = selectedUrl;
        this.networkFlag = networkFlag;
        this.vpnAddress = ipUrl;
        // Never null, so callers can iterate candidate without a check.
        this.candidate = allIpUrl == null ? new String[0] : allIpUrl;
    }
}
