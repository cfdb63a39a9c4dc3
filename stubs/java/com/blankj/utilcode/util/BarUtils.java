// Stand-in for utilcode's BarUtils (library not available here): a transparent status bar with a coloured
// view of status-bar height laid over it, and the status-bar height.
package com.blankj.utilcode.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public final class BarUtils {
    private static final String TAG_STATUS_BAR = "TAG_STATUS_BAR";

    private BarUtils() {
    }

    /** isDecor: the coloured view goes into the decor view (over the content) rather than the content view. */
    public static View setStatusBarColor(Activity activity, int color, boolean isDecor) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
        ViewGroup parent = isDecor ? (ViewGroup) window.getDecorView() : window.findViewById(android.R.id.content);
        View bar = parent.findViewWithTag(TAG_STATUS_BAR);
        if (bar == null) {
            bar = new View(activity);
            bar.setTag(TAG_STATUS_BAR);
            parent.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, getStatusBarHeight(), Gravity.TOP));
        }
        bar.setBackgroundColor(color);
        return bar;
    }

    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }
}
