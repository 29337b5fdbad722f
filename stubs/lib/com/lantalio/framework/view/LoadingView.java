// Stand-in for the maker's framework library (com.lantalio.framework, not on any registry): the
// loading view, a turning city ring (RotateCityBackground) over a walking camel whose background
// is a frame animation. Placeholder art: the camel's frames are two plain ovals.
package com.lantalio.framework.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class LoadingView extends LinearLayout {
    private final View workingCamel;

    public LoadingView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        addView(new RotateCityBackground(context), size, size);
        AnimationDrawable frames = new AnimationDrawable();
        frames.addFrame(oval(0xFF1BA9BA), 200);
        frames.addFrame(oval(0xFF0E7C8A), 200);
        workingCamel = new View(context);
        workingCamel.setBackground(frames);
        addView(workingCamel, size / 2, size / 2);
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    public void startWorkingCamelAnimation() {
        ((AnimationDrawable) workingCamel.getBackground()).start();
    }

    public void stopWorkingCamelAnimation() {
        ((AnimationDrawable) workingCamel.getBackground()).stop();
    }
}
