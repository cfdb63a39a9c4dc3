// Stand-in for XPopup's LoadingPopupView (library not available here): a spinner with an optional title.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;

public class LoadingPopupView extends CenterPopupView {

    public LoadingPopupView(Context context) {
        super(context);
        setTitle(null);
    }

    @Override
    protected View createImplView() {
        LinearLayout box = roundedBox(0xCF000000);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(20), dp(20), dp(20), dp(20));
        box.addView(new ProgressBar(getContext()));
        TextView title = new TextView(getContext());
        title.setTextColor(Color.WHITE);
        title.setPadding(0, dp(10), 0, 0);
        box.addView(title);
        return box;
    }

    public LoadingPopupView setTitle(CharSequence title) {
        TextView view = (TextView) ((ViewGroup) getPopupImplView()).getChildAt(1);
        view.setText(title);
        view.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        return this;
    }
}
