// Stand-in for AMap's AmapPageType (navigation SDK not available here).
package com.amap.api.navi;

/**
 * Only ROUTE here; the real enum also has NAVI.
 */
public enum AmapPageType {
    ROUTE
}
