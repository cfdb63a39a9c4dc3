// Stand-in for AMap's AmapNaviType (navigation SDK not available here).
package com.amap.api.navi;

/**
 * Only DRIVER here; the real enum also has WALK and RIDE, among others.
 */
public enum AmapNaviType {
    DRIVER
}
