package com.ralvolin.rtt.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that will not page onward from page index 5.
 */
public class EmojiViewPager extends ViewPager {
    /**
     * Horizontal travel in pixels, from down, needed to count as a swipe.
     */
    static final int MIN_DISTANCE = 100;
    private float x1,x2;

    public EmojiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True only on ACTION_MOVE more than MIN_DISTANCE left of the last ACTION_DOWN, e.g. down at
     * 400 and a move to 250. Every other action returns false, so the pager always gets the up
     * event that ends its drag.
     */
    private boolean isSwipeLeft(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                x2 = event.getX();
                float deltaX = x2 - x1;

                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    // Left to Right swipe action
                    if (x2 > x1) {
                        return false;
                    }
                    // Right to left swipe action
                    else
                    {
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On page 5, moves of a left swipe are not passed on
        if (this.getCurrentItem() == 5 && isSwipeLeft(event)) {
            return false;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {

        // On page 5 the pager reports it cannot scroll in either direction.
        if (this.getCurrentItem() == 5) {
            return false;
        }
        return super.canScrollHorizontally(direction);
    }

    @Override
    public boolean callOnClick() {

        return super.callOnClick();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Same check on the intercept path, so a left swipe on page 5 is not taken from child
        // views.
        if (this.getCurrentItem() == 5 && isSwipeLeft(event)) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }
}
