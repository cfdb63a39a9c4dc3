// Stand-in for XPopup's BasePopupView (library not available here): a dimmed full-window layer added to the
// activity's decor view; back key and touches outside the content dismiss it as its PopupInfo allows.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lxj.xpopup.interfaces.XPopupCallback;

public abstract class BasePopupView extends FrameLayout {
    public PopupInfo popupInfo = new PopupInfo();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean created;
    private boolean showing;
    private Runnable dismissWith;

    public BasePopupView(Context context) {
        super(context);
        setBackgroundColor(0x7F000000);
        setFocusableInTouchMode(true);
    }

    /** Called once, before the first show. */
    protected void onCreate() {
    }

    public BasePopupView show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::show);
            return this;
        }
        Activity activity = activityOf(getContext());
        if (showing || activity == null) return this;
        XPopupCallback callback = popupInfo.xPopupCallback;
        if (!created) {
            created = true;
            onCreate();
            if (callback != null) callback.onCreated(this);
        }
        if (callback != null) callback.beforeShow(this);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The layer was added just above in one step, with none of the fade or scale animation the
        // library plays, so onShow follows at once.
        showing = true;
        requestFocus();
        if (callback != null) callback.onShow(this);
        return this;
    }

    public boolean isShow() {
        return showing;
    }

    public void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::dismiss);
            return;
        }
        if (showing) {
            showing = false;
            XPopupCallback callback = popupInfo.xPopupCallback;
            if (callback != null) callback.beforeDismiss(this);
            ((ViewGroup) getParent()).removeView(this);
            // onDismiss runs right after the view is removed, not after a closing animation as in
            // the library.
            if (callback != null) callback.onDismiss(this);
        }
        Runnable after = dismissWith;
        dismissWith = null;
        if (after != null) after.run();
    }

    /** Dismisses after delay ms; runnable runs once the popup is closed. */
    public void delayDismissWith(long delay, Runnable runnable) {
        dismissWith = runnable;
        handler.postDelayed(this::dismiss, Math.max(0, delay));
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        dismissWith = null;
        showing = false;
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        popupInfo.xPopupCallback = null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
        XPopupCallback callback = popupInfo.xPopupCallback;
        if (event.getAction() == KeyEvent.ACTION_UP && popupInfo.isDismissOnBackPressed
                && (callback == null || !callback.onBackPressed(this))) {
            dismiss();
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && popupInfo.isDismissOnTouchOutside) {
            Rect content = new Rect();
            if (getChildCount() > 0) getChildAt(0).getHitRect(content);
            if (!content.contains((int) event.getX(), (int) event.getY())) dismiss();
        }
        return true;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
