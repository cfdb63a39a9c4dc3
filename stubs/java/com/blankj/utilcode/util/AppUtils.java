// Stand-in for utilcode's AppUtils (library not available here): app label and exit.
package com.blankj.utilcode.util;

import android.app.Activity;
import android.app.Application;
import android.os.Process;

public final class AppUtils {
    private AppUtils() {
    }

    /** Finishes every activity of the app, then ends its process. */
    public static void exitApp() {
        for (Activity activity : Utils.getActivities()) {
            activity.finish();
        }
        Process.killProcess(Process.myPid());
    }

    public static String getAppName() {
        Application app = Utils.getApp();
        return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
    }
}
