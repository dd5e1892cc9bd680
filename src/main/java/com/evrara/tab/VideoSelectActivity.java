/*
 * Looks up one movie by the id passed in the intent, picks a high and a low quality trailer file
 * with their sizes, and offers a choice between them. The chosen file then plays in a VideoView
 * that replaces the selector layout. Playing to the end finishes with RESULT_OK; Close or a
 * missing movie row finishes with RESULT_CANCELED. The fields videoPlayed and videoFilesize are
 * set by whichever button was pressed, and onDestroy reports them to Tracker with the connection
 * type, so they stay "None" and 0 if nothing was played.
 */
package com.evrara.tab;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.evrara.tab.feeds.ConnectivityReceiver;

public class VideoSelectActivity extends Activity {


	protected final String TAG = this.getClass().getSimpleName();

	Tracker trackEvent = null;

	
	/**
	 * Quality label reported on destroy; stays "None" unless a play button was pressed.
	 */
	protected String videoPlayed = "None";
	protected long videoFilesize = 0;
	/**
	 * Sizes of the chosen high and low files; they stay 0 when no file of that quality exists.
	 */
	long filesizeHigh = 0;
	long filesizeLow = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_selector);

		Intent intent = getIntent(); 
		int movieId = intent.getIntExtra("com.evrara.tab.movieId", 0);
		
		String movieTitle = "";
		// A missing row ends the activity as cancelled before any view is wired up.
		Cursor cursorMovie = SkApplication.db.query("movies", null, "_id = " + movieId, null, null);
		if (cursorMovie.getCount() < 1) {
			//no-go
			cursorMovie.close();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		cursorMovie.moveToFirst();
		movieTitle = cursorMovie.getString(cursorMovie.getColumnIndex("name"));

		int COL_HI_480 		= cursorMovie.getColumnIndex("hi_480");
		int COL_LO_480 		= cursorMovie.getColumnIndex("lo_480");
		
		int COL_HI_320 		= cursorMovie.getColumnIndex("hi_320");
		int COL_LO_320 		= cursorMovie.getColumnIndex("lo_320");

		int COL_HI_480_SIZE = cursorMovie.getColumnIndex("hi_480_size");
		int COL_LO_480_SIZE = cursorMovie.getColumnIndex("lo_480_size");

		int COL_HI_320_SIZE = cursorMovie.getColumnIndex("hi_320_size");
		int COL_LO_320_SIZE = cursorMovie.getColumnIndex("lo_320_size");

		// prefer the 480 version of each quality, fall back to 320
		final String highLink;
		final String lowLink;
		
		// Each quality takes the 480 file if present, else the 320 file, and the size from the
		// same column pair. For example, a null hi_480 and a set hi_320 give highLink = hi_320 and
		// filesizeHigh = hi_320_size. If both are null, highLink is empty and filesizeHigh stays
		// 0.
		if (cursorMovie.getString(COL_HI_480) != null) {
			highLink = cursorMovie.getString(COL_HI_480);
			filesizeHigh = cursorMovie.getLong(COL_HI_480_SIZE);
		} else if (cursorMovie.getString(COL_HI_320) != null) {
			highLink = cursorMovie.getString(COL_HI_320);
			filesizeHigh = cursorMovie.getLong(COL_HI_320_SIZE);
		} else {
			highLink = "";
		} 

		if (cursorMovie.getString(COL_LO_480) != null) {
			lowLink = cursorMovie.getString(COL_LO_480);
			filesizeLow = cursorMovie.getLong(COL_LO_480_SIZE);
		} else if (cursorMovie.getString(COL_LO_320) != null) {
			lowLink = cursorMovie.getString(COL_LO_320);
			filesizeLow = cursorMovie.getLong(COL_LO_320_SIZE);
		} else {
			lowLink = "";
		} 
		cursorMovie.close();

		
		String bodyText = String.format("You are about to watch the trailer for movie %s \n Please note\nTrailer downloads may incur network data charges as your applicable rate.\nPlease select your trailer qualtiy below", movieTitle);

		final TextView textVideoSelectBody 			= (TextView)findViewById(R.id.textVideoSelectBody);		
		textVideoSelectBody.setText(bodyText);

		TextView textVideoSelectHigh 			= (TextView)findViewById(R.id.textVideoSelectHigh);		
		TextView textVideoSelectLow 			= (TextView)findViewById(R.id.textVideoSelectLow);		
		// The size label is only set for a positive size, so a 0 leaves the layout's default text.
		if (filesizeHigh > 0) {
			textVideoSelectHigh.setText(MovieDbAdapter.humanReadableByteCount(filesizeHigh, false));
		}
		if (filesizeLow > 0) {
			textVideoSelectLow.setText(MovieDbAdapter.humanReadableByteCount(filesizeLow, false));
		}
		
		final Button btnHigh = (Button) findViewById(R.id.btnVideoSelectHigh);
		final Button btnLow = (Button) findViewById(R.id.btnVideoSelectLow);

		// An empty link hides the button, so only qualities that have a file can be played.
		if (highLink.equals("")) {
			btnHigh.setVisibility(View.GONE);
		} else {
			btnHigh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					videoPlayed = "High";
					videoFilesize = filesizeHigh;
					// Swapping the layout drops the selector views; findViewById below searches
					// the new playback layout.
					setContentView(R.layout.video_playback);
					VideoView vidHolder = (VideoView) findViewById(R.id.VideoPlaybackView);
					vidHolder.setMediaController(new MediaController(btnHigh.getContext()));

					// The stream address is the movie id and the chosen file name placed as two
					// path segments under a fixed host.
					vidHolder.setVideoURI(Uri.parse(String.format("http://cdn1.cinema.example/assets_video/%s/%s", Integer.toString(movieId), highLink)));
					
					vidHolder.requestFocus();
					vidHolder
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								// Reaching the end of the trailer counts as success and closes the
								// activity.
								public void onCompletion(MediaPlayer mp) {									
									setResult(RESULT_OK);
									finish();
								}
							});
					vidHolder.start();
				}
			});
		}

		if (lowLink.equals("")) {
			btnLow.setVisibility(View.GONE);
		} else {

			btnLow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					videoPlayed = "Low";
					// Mirrors the high button with the low file and its size.
					videoFilesize = filesizeLow;
					setContentView(R.layout.video_playback);
					VideoView vidHolder = (VideoView) findViewById(R.id.VideoPlaybackView);
					vidHolder.setMediaController(new MediaController(btnLow.getContext()));
					vidHolder.setVideoURI(Uri.parse(String.format("http://cdn1.cinema.example/assets_video/%s/%s", Integer.toString(movieId), lowLink)));
					vidHolder.requestFocus();
					vidHolder
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {									
									
									setResult(RESULT_OK);
									finish();
								}
							});
					vidHolder.start();
				}
			});
		}
		
		Button btnVideoSelectClose = (Button) findViewById(R.id.btnVideoSelectClose);
		btnVideoSelectClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Paired with Tracker.endSession in onDestroy.
	 */
	protected void onStart() {
		super.onStart(); 
		Tracker.startSession(this); 
	}
	
	/**
	 * The tracking event is built at teardown so it carries the final videoPlayed and
	 * videoFilesize. Both keep their defaults when the user closed without playing.
	 */
	protected void onDestroy() {
		//Anlaytics TRACKING
		trackEvent = new Tracker("VideoSelection");
		ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(VideoSelectActivity.this);


		trackEvent.add("movieName", SkApplication.movieName);
		trackEvent.add("connection", connectivityReceiver.getConnectionType());
		trackEvent.add("videoPlayed", videoPlayed);
		trackEvent.add("videoFilesize", videoFilesize);
		
		trackEvent.commit(); 

        Tracker.endSession(this);		
		super.onDestroy();
	}

}
