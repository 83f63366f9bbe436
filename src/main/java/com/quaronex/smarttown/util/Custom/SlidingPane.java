/*
 * A SlidingPaneLayout that lets the pane respond only to leftward drags, and to none while sliding
 * is disabled. Both touch methods share the same down and move fields: each records the raw down
 * point and, on moves, the signed offset from it. They then return false before calling the
 * superclass whenever the drag heads right or sliding is off. The switch is flipped through
 * setSlidingEnabled.
 */
package com.quaronex.smarttown.util.Custom;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SlidingPane extends SlidingPaneLayout {
   
    private boolean isSlidingEnabled = true;
    private float xDown;
   	private float yDown;
   	private float xMove;
   	private float yMove;
   	private float xDiff;
   	private float yDiff;
   	
    public SlidingPane(Context context) {
        super(context);
    }

    public SlidingPane(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingPane(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Ignore rightward drags, and all drags while sliding is disabled
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	boolean result = false;
    			
    	// onTouchEvent writes the same fields, so whichever method sees the events keeps the down
    	// point and offset current.
    	switch (event.getAction()) {
    		case MotionEvent.ACTION_DOWN:
    			xDown = event.getRawX();
        		yDown = event.getRawY();
        		break;
    		case MotionEvent.ACTION_MOVE:				    		
        		xMove = event.getRawX();
        		yMove = event.getRawY();
        		xDiff = xMove - xDown;
        		yDiff = yMove - yDown;
        		// This parses as (enabled && xDiff > 0) || !enabled. For example, down at x=100
        		// and a move to x=140 gives xDiff 40, so the event is not intercepted. A move to
        		// x=60 gives -40 and goes on to the superclass.
        		if (isSlidingEnabled && xDiff > 0 || !isSlidingEnabled) {
        			return result;
        		}
        		break;
    		case MotionEvent.ACTION_UP:
    			// xDiff is not reset on ACTION_DOWN, so an up with no move in between is judged by
    			// the offset left over from the previous gesture.
    			if (isSlidingEnabled && xDiff > 0 || !isSlidingEnabled) {
        			return result;
        		}
    	}
    	result = super.onInterceptTouchEvent(event);
    			
        return result;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean result = false;
    	
        switch (event.getAction()) {
    		case MotionEvent.ACTION_DOWN:
        		xDown = event.getRawX();
        		yDown = event.getRawY();
	       	    break;
	       	case MotionEvent.ACTION_MOVE:
	       	    xMove = event.getRawX();
        		yMove = event.getRawY();
        		xDiff = xMove - xDown;
        		yDiff = yMove - yDown;
	       	    // This uses the same rule as interception, so a rightward or disabled drag is
	       	    // reported as not handled and the pane does not move.
	       	    if (isSlidingEnabled && xDiff > 0 || !isSlidingEnabled) {
	       	    	return result; 
        		}
	       	    break;
	       	case MotionEvent.ACTION_UP:
	       		if (isSlidingEnabled && xDiff > 0 || !isSlidingEnabled) {
	       	    	return result; 
        		}
        }
        try {
        	 result = super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			// ignored; the event is reported as not handled
		}      
        return result;
    }
    
    /**
     * Turning this off makes both touch methods return false for every move and up, whatever the
     * direction.
     */
    public void setSlidingEnabled(boolean enabled) {
        this.isSlidingEnabled = enabled;
    } 
}
