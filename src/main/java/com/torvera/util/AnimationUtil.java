package com.torvera.util;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Scroller;
import android.widget.ViewFlipper;

/**
 * Animations for the Discover slideshow and the passport cards.
 */
public class AnimationUtil {

    public enum FlipDirection {
        LEFT_RIGHT
    }

    /** A pager scroller that always takes a full second, for a slow, smooth slideshow. */
    public static class PagerScroller extends Scroller {
        private static final int DURATION = 1000;

        public PagerScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, DURATION);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, DURATION);
        }
    }

    /** Shows the flipper's next child; when animated, it slides in from the left as the old one leaves to the right. */
    public static void flip(ViewFlipper flipper, FlipDirection direction, boolean animated) {
        if (animated) {
            Animation in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
            Animation out = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
            in.setDuration(300);
            out.setDuration(300);
            flipper.setInAnimation(in);
            flipper.setOutAnimation(out);
        } else {
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);
        }
        flipper.showNext();
    }
}
