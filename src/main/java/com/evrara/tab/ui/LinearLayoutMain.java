package com.evrara.tab.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.evrara.tab.SkApplication;

/**
 * The screen's root layout; it keeps touches from its children while SkApplication.allowTouch is
 * false, e.g. while the next screen is being opened.
 */
public class LinearLayoutMain extends LinearLayout {

	public LinearLayoutMain(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true takes every touch for this layout, so no child receives it while
		// allowTouch is false.
		return !SkApplication.allowTouch || super.onInterceptTouchEvent(ev);
	}
}
