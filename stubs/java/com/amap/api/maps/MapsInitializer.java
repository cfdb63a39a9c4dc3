// Stand-in for AMap's MapsInitializer (map SDK not available here): the privacy-consent calls; nothing here is
// gated on them.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * The real SDK keeps its maps from working until both privacy calls report consent.
     */
    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }
}
