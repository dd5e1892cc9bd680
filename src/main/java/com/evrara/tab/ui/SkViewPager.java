package com.evrara.tab.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager whose pages can be made narrower than the pager, centred, with the neighbouring pages
 * showing at the sides.
 */
public class SkViewPager extends ViewPager {

	public SkViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChildWidthForced(int width) {
		// Uses the measured width, so call it after layout: with a width of 1080 and pages of 800,
		// each side gets 140 and the margin is -280.
		int side = (getMeasuredWidth() - width) / 2;
		setPadding(side, getPaddingTop(), side, getPaddingBottom());
		setClipToPadding(false);
		setPageMargin(-2 * side);
	}
}
