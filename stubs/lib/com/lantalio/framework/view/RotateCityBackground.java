// Stand-in for the maker's framework library (com.lantalio.framework, not on any registry): the
// loading view's city ring (placeholder art: an open arc), turned a step every 50 ms from the
// moment it is attached to a window. Only the private stopScheduleReDrawTask stops it (even a
// detached view keeps turning), so its users reach that method by reflection.
package com.lantalio.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class RotateCityBackground extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable reDrawTask = new Runnable() {
        @Override
        public void run() {
            setRotation((getRotation() + 10) % 360);
            handler.postDelayed(this, 50);
        }
    };

    public RotateCityBackground(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF1BA9BA);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, 0, 270, false, paint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        stopScheduleReDrawTask();
        handler.postDelayed(reDrawTask, 50);
    }

    private void stopScheduleReDrawTask() {
        handler.removeCallbacks(reDrawTask);
    }
}
