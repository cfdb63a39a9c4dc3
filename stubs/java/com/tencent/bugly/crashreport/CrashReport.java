// Stand-in for the crash-report SDK (its reporting service can't be reached here): records the app id it was
// started with.
package com.tencent.bugly.crashreport;

import android.content.Context;

public final class CrashReport {
    private static volatile String appId;

    private CrashReport() {
    }

    /**
     * Only stores the id; Bugly's initCrashReport also starts catching and uploading crashes.
     */
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        CrashReport.appId = appId;
    }

    public static String getAppID() {
        return appId;
    }
}
