package com.qq.e.comm.plugin.o.mediacontroller;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public final class TouchAwareLayout extends FrameLayout
{
    /**
     * Touch listener to react to events.
     */
    public static interface TouchListener
    {
        /**
         * Called at most once per second when the user touches this view.
         */
        void onUserTouch();
    }

    private long lastTouchTime;
    private TouchListener touchListener;

    public TouchAwareLayout(Context context)
    {
        super(context);
    }

    /**
     * Sets given touch listener on this view.
     */
    public final void setTouchListener(TouchListener listener)
    {
        touchListener = listener;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event)
    {
        if (touchListener != null)
        {
            // elapsedRealtime is monotonic, so wall-clock changes cannot block or flood the
            // callback.
            long currentTime = SystemClock.elapsedRealtime();
            long dt = currentTime - lastTouchTime;
            // Throttles the callback to at most one call per 1000 ms. The first touch always fires
            // because lastTouchTime starts at 0.
            if (dt > 1000)
            {
                lastTouchTime = currentTime;
                touchListener.onUserTouch();
            }
        }
        // The event is always passed on to children, so the throttle never swallows touches meant
        // for the controls.
        return super.dispatchTouchEvent(event);
    }
}
