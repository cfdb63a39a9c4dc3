// Stand-in for AMap's INaviInfoCallback (navigation SDK not available here): the route screen here reports
// nothing back, so it has no methods.
package com.amap.api.navi;

public interface INaviInfoCallback {
}
