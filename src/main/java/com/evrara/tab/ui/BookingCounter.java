package com.evrara.tab.ui;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.evrara.tab.BaseActivity;
import com.evrara.tab.R;

/**
 * Counts down the booking session in the header's timer and tells the activity when it has expired.
 */
public class BookingCounter extends CountDownTimer {

	private BaseActivity activity;

	public BookingCounter(long millisInFuture, long countDownInterval, BaseActivity activity) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		TextView timer = (TextView)activity.findViewById(R.id.textMovieTimer);
		// Screens without the timer view skip the update but still expire.
		if (timer != null) {
			// Seconds are truncated: 125400 ms gives 125 s, shown as "2:05".
			long seconds = millisUntilFinished / 1000;
			timer.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
		}
	}

	@Override
	public void onFinish() {
		activity.bookingExpired();
	}
}
