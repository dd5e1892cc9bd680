package com.evrara.tab.ui;

import android.os.CountDownTimer;

import com.evrara.tab.BaseActivity;

/**
 * Counts down the booking session and tells the activity when it has expired.
 */
public class BookingCounter extends CountDownTimer {

	private BaseActivity activity;

	public BookingCounter(long millisInFuture, long countDownInterval, BaseActivity activity) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

	@Override
	public void onFinish() {
		activity.bookingExpired();
	}
}
