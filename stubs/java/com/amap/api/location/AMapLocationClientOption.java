// Stand-in for AMap's AMapLocationClientOption (location SDK not available here): the update interval.
package com.amap.api.location;

public class AMapLocationClientOption {
    private long interval = 2000;

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}
