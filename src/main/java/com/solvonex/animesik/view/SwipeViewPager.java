/*
 * A ViewPager whose swipe paging can be switched off. When disabled, touches are neither
 * intercepted nor handled, so child views still get them. Only touch input is affected, so
 * setCurrentItem still changes pages.
 */
package com.solvonex.animesik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeViewPager extends ViewPager {

    private boolean isPagingEnabled = true;

    public SwipeViewPager(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (this.isPagingEnabled) {
            return super.onInterceptTouchEvent(motionEvent);
        }
        // Returning false leaves touches to the children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (this.isPagingEnabled) {
            return super.onTouchEvent(motionEvent);
        }
        // The pager ignores the gesture, so no drag moves the page.
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }
}
