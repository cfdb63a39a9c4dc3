// Stand-in for XPopup's ConfirmPopupView (library not available here): title, content, cancel and confirm.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class ConfirmPopupView extends CenterPopupView {

    public ConfirmPopupView(Context context, CharSequence title, CharSequence content, OnConfirmListener listener) {
        super(context);
        ViewGroup box = (ViewGroup) getPopupImplView();
        TextView titleView = (TextView) box.getChildAt(0);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        ((TextView) box.getChildAt(1)).setText(content);
        ViewGroup buttons = (ViewGroup) box.getChildAt(2);
        buttons.getChildAt(0).setOnClickListener(v -> dismiss());
        buttons.getChildAt(1).setOnClickListener(v -> {
            if (listener != null) listener.onConfirm();
            dismiss();
        });
    }

    @Override
    protected View createImplView() {
        LinearLayout box = roundedBox(Color.WHITE);
        box.setPadding(dp(20), dp(20), dp(20), dp(10));
        TextView title = new TextView(getContext());
        title.setTextSize(18);
        title.setTextColor(Color.BLACK);
        box.addView(title);
        TextView content = new TextView(getContext());
        content.setPadding(0, dp(12), 0, dp(12));
        box.addView(content);
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setGravity(Gravity.END);
        // These labels are fixed, and the constructor finds the two buttons by their position; the
        // library's ConfirmPopupView lets callers change both texts, which this stub cannot.
        for (String label : new String[]{"取消", "确定"}) {
            Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
            button.setText(label);
            buttons.addView(button);
        }
        box.addView(buttons);
        box.setLayoutParams(new LayoutParams(getResources().getDisplayMetrics().widthPixels * 4 / 5,
                LayoutParams.WRAP_CONTENT));
        return box;
    }
}
