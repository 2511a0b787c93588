/*
 * A ScrollView that takes over a touch only for gestures the detector sees as mostly vertical, so
 * horizontal drags stay with its children.
 */
package com.zaldetra.laowang.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView{

	private GestureDetector mGestureDetector;
	View.OnTouchListener mGestureListener;
	
	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		
		YScrollDetector scrollDetector = new YScrollDetector();
		
		mGestureDetector = new GestureDetector(context, scrollDetector);
		
		setFadingEdgeLength(0);//去掉 拖动时出现的阴影		
	}


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both must agree: ScrollView must want the event, and the detector must report a scroll
        // whose vertical distance beats the horizontal one, e.g. dy 10 against dx 3.
        return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
    }
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
        return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }

}
