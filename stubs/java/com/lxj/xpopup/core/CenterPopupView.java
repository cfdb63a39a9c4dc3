// Stand-in for XPopup's CenterPopupView (library not available here): the view from getImplLayoutId() (or
// createImplView()) sits centred in the popup layer.
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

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

    /** A vertical box on a rounded background of the given colour. */
    protected LinearLayout roundedBox(int color) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(10));
        box.setBackground(bg);
        return box;
    }
}
