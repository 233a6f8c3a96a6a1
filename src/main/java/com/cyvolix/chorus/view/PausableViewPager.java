/*
 * Lets swiping be switched off at run time: the flag set through setPagingEnabled gates both touch
 * handlers, and a new pager starts with swiping on.
 */
package com.cyvolix.chorus.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off, for example while a song change is being sent to
 * clients.
 */
public class PausableViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public PausableViewPager(Context context) {
        super(context);
    }

    public PausableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While paging is off, ViewPager never receives the event, so no drag or fling can begin
        // and the event is reported as unhandled.
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
