// Stand-in for AMap's AmapNaviPage (navigation SDK not available here): opens AmapRouteActivity with the start
// and end as extras (startName/startLat/startLng, endName/endLat/endLng).
package com.amap.api.navi;

import android.content.Context;
import android.content.Intent;

public final class AmapNaviPage {
    private static final AmapNaviPage INSTANCE = new AmapNaviPage();

    private AmapNaviPage() {
    }

    public static AmapNaviPage getInstance() {
        return INSTANCE;
    }

    /**
     * The callback is ignored and never called here, unlike AMap, which reports navigation events
     * through it.
     */
    public void showRouteActivity(Context context, AmapNaviParams params, INaviInfoCallback callback) {
        context.startActivity(new Intent(context, AmapRouteActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("startName", params.start.getName())
                .putExtra("startLat", params.start.getCoordinate().latitude)
                .putExtra("startLng", params.start.getCoordinate().longitude)
                .putExtra("endName", params.end.getName())
                .putExtra("endLat", params.end.getCoordinate().latitude)
                .putExtra("endLng", params.end.getCoordinate().longitude));
    }
}
