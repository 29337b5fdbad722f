/*
 * Builds a centred horizontal row of a white text label followed by a small red dot; callers set
 * the label text and size, then show or hide the dot.
 */
package com.lantalio.atom.train.common.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.atom.train.common.utils.ui.UIUtil;

/**
 * 标题栏右侧的文字项，文字右上角可显示一个小红点
 */
public class ItemRightBadge extends LinearLayout {
    private final TextView mText;
    private final View mBadge;

    public ItemRightBadge(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        addView(mText);
        mBadge = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        mBadge.setBackground(dot);
        // The dot is a 6dp square converted to pixels with the app's density, and it is visible
        // from the start until hideBadgeView is called.
        int size = UIUtil.dip2px(6);
        LayoutParams params = new LayoutParams(size, size);
        params.gravity = Gravity.TOP;
        addView(mBadge, params);
    }

    public void setTextTypeItem(String text) {
        mText.setText(text);
    }

    public void setTextSize(float size) {
        mText.setTextSize(size);
    }

    public void showBadgeView() {
        mBadge.setVisibility(VISIBLE);
    }

    public void hideBadgeView() {
        // GONE rather than INVISIBLE, so the row shrinks back to the width of the label alone.
        mBadge.setVisibility(GONE);
    }
}
