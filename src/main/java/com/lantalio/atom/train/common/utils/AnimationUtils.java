/*
 * Runs the departure/arrival swap animation: both labels slide into each other's place while the
 * swap button turns half a turn, then the slide is undone and the caller's callback swaps the
 * texts.
 */
package com.lantalio.atom.train.common.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.TextView;

public class AnimationUtils {

    /**
     * 出发、到达城市左右交换：两段文字移到对方的位置、交换按钮转半圈，结束后文字回原位并执行onEnd（由它交换文字）
     */
    public static void changeCityHorizontal(final TextView dep, final TextView arr, View swapBtn, final Runnable onEnd) {
        int[] depPos = new int[2];
        int[] arrPos = new int[2];
        // Positions are window coordinates, so both views must already be laid out; translation is
        // relative, so only the difference between positions matters.
        dep.getLocationInWindow(depPos);
        arr.getLocationInWindow(arrPos);
        // 出发文字右端对齐到达文字右端，到达文字左端对齐出发文字左端
        float depShift = arrPos[0] + arr.getWidth() - depPos[0] - dep.getWidth();
        float arrShift = depPos[0] - arrPos[0];
        AnimatorSet set = new AnimatorSet();
        // Rotation starts from the button's current angle, so repeated swaps keep adding 180
        // degrees instead of snapping back.
        set.playTogether(ObjectAnimator.ofFloat(dep, View.TRANSLATION_X, 0, depShift),
                ObjectAnimator.ofFloat(arr, View.TRANSLATION_X, 0, arrShift),
                ObjectAnimator.ofFloat(swapBtn, View.ROTATION, swapBtn.getRotation(), swapBtn.getRotation() + 180));
        set.setDuration(300);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Translations are cleared before onEnd runs, so onEnd must swap the two texts or
                // the labels visibly jump back; onEnd must be non-null.
                dep.setTranslationX(0);
                arr.setTranslationX(0);
                onEnd.run();
            }
        });
        set.start();
    }
}
