/*
 * A ListView whose intercept test compares how far the finger has moved since the last down event
 * on each axis and declines to take the gesture when it moved further sideways than vertically, so
 * the touched child keeps it. Every other case falls back to ListView's own intercept logic.
 */
package com.torvera.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that takes over only mostly vertical drags, so horizontal swipes reach its children
 * (the header slideshow of Discover).
 */
public class VerticalOnlyListView extends ListView {

    /**
     * Where the current gesture began; set again on each ACTION_DOWN.
     */
    private float downX, downY;

    public VerticalOnlyListView(Context context) {
        super(context);
    }

    public VerticalOnlyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalOnlyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
            // Down at (100, 100) and a move to (140, 110): 40 beats 10, so the list does not
            // intercept; equal distances go to super.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
