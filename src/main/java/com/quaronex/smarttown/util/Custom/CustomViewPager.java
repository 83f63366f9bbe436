/*
 * A ViewPager whose paging can be switched off, and which takes over a gesture as soon as the
 * finger has moved far sideways while staying almost level, before any child view can claim it.
 */
package com.quaronex.smarttown.util.Custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
	
	private float xDown;
	private float yDown;
	private float xMove;
	private float yMove;
	private boolean isPagingEnabled = true;
	
	public CustomViewPager(Context context) {
		super(context);
	}
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While paging is disabled, every touch is reported as not handled, so the pager never
		// scrolls to another page.
		return isPagingEnabled ? super.onTouchEvent(event) : false;
	}
	
	// Take over the gesture once it is clearly a horizontal swipe
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		
		boolean result = false;
			if (isPagingEnabled) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						xDown = event.getRawX();
			    		yDown = event.getRawY();
			    		break;
			    	case MotionEvent.ACTION_MOVE:				    		
			    		xMove = event.getRawX();
			    		yMove = event.getRawY();
			    		float xDiff = Math.abs(xMove - xDown);
			    		// Raw screen coordinates are used. For example, down at (100, 200) and a
			    		// move to (160, 203) gives xDiff 60 > 50 and a vertical change of 3 < 5,
			    		// so the gesture is intercepted at once and the super call is skipped.
			    		if (Math.abs(yMove - yDown) < 5 && xDiff > 50) {
			    			return true;
			    		}	
				}
				// ACTION_DOWN, moves below the threshold and all other actions fall through to the
				// normal ViewPager decision.
				result = super.onInterceptTouchEvent(event);
			}
			return result;
	}
	
	 /**
     * Enables the view pager to enable/disable horizontal scroll
     *
     * @param enabled
     */
    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }
    
}
