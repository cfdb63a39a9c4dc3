// Stand-in for AMap's AmapNaviParams (navigation SDK not available here): start, way points, end and modes.
package com.amap.api.navi;

import com.amap.api.maps.model.Poi;

import java.util.List;

public class AmapNaviParams {
    final Poi start;
    final Poi end;

    /**
     * ways, naviType and pageType are ignored here; the real SDK plans the route with them.
     */
    public AmapNaviParams(Poi start, List<Poi> ways, Poi end, AmapNaviType naviType, AmapPageType pageType) {
        this.start = start;
        this.end = end;
    }
}
