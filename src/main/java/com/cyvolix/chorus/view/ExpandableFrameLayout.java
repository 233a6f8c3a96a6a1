/*
 * A FrameLayout whose height can be set from a float, rounded up to whole pixels and reapplied
 * through its layout params.
 */
package com.cyvolix.chorus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ExpandableFrameLayout extends FrameLayout {
    public ExpandableFrameLayout(Context context) {
        super(context);
    }

    public ExpandableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument FrameLayout constructor only exists from API 21.
     */
    @TargetApi(21)
    public ExpandableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setHeight(float height)
    {
        // The view must already have layout params, such as from a parent, or this dereference
        // fails.
        ViewGroup.LayoutParams params = this.getLayoutParams();
        // Rounding up means 10.2 becomes 11, so the view is never shorter than requested.
        params.height = (int)Math.ceil(height);
        // Reassigning the params requests a new layout; editing the height field alone would not.
        this.setLayoutParams(params);
    }
}
