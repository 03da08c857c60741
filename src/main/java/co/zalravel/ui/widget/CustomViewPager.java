/*
 * ViewPager whose swiping is off until setPagingEnabled(true) is called. While it is off, both
 * touch handlers return false, so the pager neither intercepts touches from its children nor
 * consumes its own, and pages change only through code.
 */
package co.zalravel.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = false;

    public CustomViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if(this.pagingEnabled){
            return super.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        if(this.pagingEnabled){
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(boolean enable){
        this.pagingEnabled = enable;
    }
}
