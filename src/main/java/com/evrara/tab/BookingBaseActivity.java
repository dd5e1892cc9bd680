/*
 * Handles results in booking screens. A cinemas-for-movie result either returns to the
 * performances screen or, once the user confirms cancelling the booking, applies the chosen cinema
 * and shows the movie list; all other results go to BaseActivity. It also turns the time filter
 * into an unclickable label.
 */
package com.evrara.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BookingBaseActivity extends BaseActivity {
	private static final boolean DEBUG = false;
	
	private final String TAG = getClass().getSimpleName();
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		
		// Only request code 5 with a result intent is handled here; other codes, a filter closed
		// with no result, and returnToList values other than 1 or 2, go to the base handling.
		if(requestCode == SkApplication.CINEMAS_FOR_MOVIE_ACTIVITY_REQUEST_CODE && data != null) {
			// A missing extra defaults to RETURN_TO_NONE, which matches neither branch below.
			int returnToList = data.getIntExtra("com.evrara.tab.returnToList", SkApplication.RETURN_TO_NONE);
			
			if(returnToList == SkApplication.RETURN_TO_PERFORMANCES) {
				backToPerformances(data);				
				return;				
			} 
			
			if(returnToList == SkApplication.RETURN_TO_MOVIELIST) {
				// Kept in a field because the dialog's Yes handler runs later and needs this
				// intent.
				pendingCinemaData = data;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure you want to cancel your booking?")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int id) {
							 // The booking is cancelled first; then the listing mode and cinema
							 // are set and the session id is cleared before the movie list is
							 // shown.
							 cancelBooking();
							 
							 //Switch back to the commercial listing unless in Coming Soon
							 if(!SkApplication.isComingSoon) { 
								 SkApplication.isCommercial = true; 
							 }
							 
							 setCinemaFromIntent(pendingCinemaData);
							 
							 SkApplication.bapiSessionId = "";
							 showMovieList();
						 }
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int id) {
							 dialog.cancel();
						 }
					});
				alertDialog = builder.create();
	
				// If show throws, the exception is swallowed, and the method still returns without
				// calling the base handler.
				try {
					alertDialog.show();
				} catch(Exception ex) {
					//Do nothing
				}
				
				return;
				
			}		
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Removes the listener and clickability from the time filter layout and hides its arrow; when
	 * the layout is absent, nothing changes.
	 */
	@Override
	public void initTimeButtons() {

			LinearLayout btnTimeLayout = (LinearLayout) findViewById(R.id.layoutFilterTime);
			
			if(btnTimeLayout != null) {			
				btnTimeLayout.setOnClickListener(null);
				btnTimeLayout.setClickable(false);
								
				ImageView arrowImageView = (ImageView) findViewById(R.id.imageFilterTime);
				arrowImageView.setVisibility(View.GONE);				
			}		
	}
}
