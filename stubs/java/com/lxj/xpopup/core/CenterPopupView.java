// Stand-in for XPopup's CenterPopupView (library not available here): the view from getImplLayoutId() (or
// createImplView()) sits centred in the popup layer.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

public class CenterPopupView extends BasePopupView {
    private final View implView;

    public CenterPopupView(Context context) {
        super(context);
        implView = createImplView();
        LayoutParams params = implView.getLayoutParams() instanceof LayoutParams
                ? (LayoutParams) implView.getLayoutParams()
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(implView, params);
    }

    protected int getImplLayoutId() {
        return 0;
    }

    /** Builds the centred content; runs inside this constructor. */
    protected View createImplView() {
        return LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
    }

    public View getPopupImplView() {
        return implView;
    }

    protected int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
