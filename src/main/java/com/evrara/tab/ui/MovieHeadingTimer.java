/*
 * Makes the movie heading scroll like a marquee: on each tick the heading's HorizontalScrollView
 * moves one pixel right, and when it can move no further it jumps back to the left edge.
 */
package com.evrara.tab.ui;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.HorizontalScrollView;

import com.evrara.tab.R;

/**
 * Scrolls the activity's movie heading a pixel per tick, starting over at the end, like a marquee.
 */
public class MovieHeadingTimer extends CountDownTimer {

	private Activity activity;

	public MovieHeadingTimer(long millisInFuture, long countDownInterval, Activity activity) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		HorizontalScrollView scrollMovieHeading = (HorizontalScrollView) activity.findViewById(R.id.scrollMovieHeading);
		// The lookup is repeated on every tick, and a screen without the heading is skipped.
		if (scrollMovieHeading != null) {
			int x = scrollMovieHeading.getScrollX();
			scrollMovieHeading.scrollBy(1, 0);
			// An unchanged scrollX means the end was reached, e.g. if scrollX is still 240 after
			// scrollBy, the view resets to 0.
			if (scrollMovieHeading.getScrollX() == x) {
				scrollMovieHeading.scrollTo(0, 0);
			}
		}
	}

	@Override
	public void onFinish() {
	}
}
