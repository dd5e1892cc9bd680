/*
 * Shows a web dashboard for the saved profile in a WebView and lets the page call back into the
 * activity by navigating to URLs that contain "jshandler". Those URLs are routed by reflection,
 * and only to view_profile or view_movie. Every finished page load runs doLoyalty, which updates
 * the stored card flag and may offer to save the profile's card number. view_movie checks the
 * local movies table before opening the detail screen; if the movie is not there, a message is
 * shown whose OK button returns to the movie list.
 */
package com.evrara.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.lang.reflect.Method;
import java.util.StringTokenizer;

public class DashboardActivity extends BaseActivity {

	WebView mWebView;

	/**
	 * Set on the first onResume so later resumes neither reload the page nor add another click
	 * listener.
	 */
	public boolean loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (!loaded){
			// Runs ahead of initWebView, whose URL is built from SkApplication.savedProfileId.
			saveProfileId();

			loaded = true;
			// load webview
			initWebView();
	
			 // apply style
			 Button btnProfile = (Button) findViewById(R.id.btnProfile);
			 SkApplication.styleButton(btnProfile);
	
			 // button
			 btnProfile.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 view_profile();
				 }
			 });

		}
		
	}

	public void initWebView() {

		// The dialog cannot be dismissed by the user, so it stays up until onPageFinished or
		// onReceivedError cancels it.
		progressDialog = SkApplication
				.showLoadingDialogMessage(this, "Loading dashboard...");
		progressDialog.setCancelable(false);

		mWebView = (WebView) findViewById(R.id.webview);
		
		WebSettings mWebSettings = mWebView.getSettings();

		mWebView.setWebViewClient(new WebViewClient() {
			Method sMethod;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressDialog.cancel();
				// Runs after every page that finishes loading, not only the first, so the loyalty
				// dialog can appear again after in-page navigation.
				doLoyalty();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				progressDialog.cancel();
				showMovieMessage("Unable to load the dashboard at this time. Please try again later.");
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean handled = false;

				// The URL is split on ':' and the first two tokens are dropped, so the third is
				// the method name and an optional fourth is its single String argument; a URL with
				// fewer than three colon-separated parts is swallowed like an unknown name.
				if (url.contains("jshandler")) {

					// StringTokenizer skips empty tokens, so "x:jshandler:view_movie:42" and
					// "x::jshandler:view_movie:42" both give function "view_movie" and parameter
					// "42".
					StringTokenizer st = new StringTokenizer(url, ":");

					if (st.countTokens() < 3) {
						return true;
					}

					st.nextToken();
					st.nextToken();

					String function = st.nextToken();

					String parameter = null;

					if (st.hasMoreTokens())
						parameter = st.nextToken();

					// Only exact matches of the two allowed names go on to reflection; anything
					// else is consumed without a call, so the WebView does not navigate.
					if (!isDashboardAction(function)) {
						return true;
					}

					try {
						// sMethod is reset to null after each call, failed or not, so the lookup
						// runs every time and the arity chosen matches whether a parameter was
						// present on this URL.
						if (sMethod == null) {

							if (parameter != null) {

								sMethod = DashboardActivity.class.getMethod(
										function, new Class<?>[] { String.class });

							} else {

								sMethod = DashboardActivity.class
										.getMethod(function);

							}

						}

						if (parameter != null) {

							// A parameter sent to view_profile fails the String-arity lookup, and
							// that failure, like any exception raised during invoke, is swallowed
							// by the catch below; the URL is still reported as handled.
							sMethod.invoke(DashboardActivity.this,
									new Object[] { parameter });

						} else {

							sMethod.invoke(DashboardActivity.this, new Object[] {});

						}

						sMethod = null;

					} catch (Exception e) {
						sMethod = null;
					}

					handled = true;

				}

				// False for URLs without "jshandler" lets the WebView load them normally.
				return handled;
			}
		});

		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setBuiltInZoomControls(false);

		mWebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

		mWebView.setPadding(0, 0, 0, 0);
		mWebView.setBackgroundColor(Color.TRANSPARENT);

		String url = getString(R.string.dashboardUrl);

		url += "/?profile_id=" + SkApplication.savedProfileId + "&platform=android";
		mWebView.loadUrl(url);
	}

	private static boolean isDashboardAction(String function) {
		return "view_profile".equals(function) || "view_movie".equals(function);
	}

	public void view_profile() {

		showProfileLogin();
		
		
	}

	public void view_movie(String movieId) {
		// The id is parsed to an int only after the database has confirmed a matching row.
		if (movieExists(movieId)) {
			showMovieDetail(Integer.parseInt(movieId));
		} else {
			showMovieMessage("The selected movie is not currently on circuit.");
		}
	}

	/**
	 * True when the query returns at least one row, and false when the cursor is null or empty.
	 */
	public boolean movieExists(String movieId) {
		// movie exists in db

		String movieQuery = "SELECT * FROM movies WHERE _id = ?";

		Cursor cursorMovie = SkApplication.db.rawQuery(movieQuery, new String[] { movieId });

		return cursorMovie == null ? false : cursorMovie.moveToFirst();
	}

	public void showMovieMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// OK always returns to the movie list, including after a dashboard load
						// error.
						showMovieList();
					}
				});
		alertDialog = builder.create();
		alertDialog.show();
	}
	
    public void doLoyalty(){
		 
		 // Without a profile the saved flag stands (the More menu opens the dashboard only when it
		 // is set); a profile's own number sets it below.
		 SkApplication.hasMcNumber = SkApplication.selectedProfile == null && SkApplication.hasMcNumber;
		 persistMcNumber();
		 
		 if (SkApplication.selectedProfile == null){
			 return;
		 }
		 
		 
		 String number = SkApplication.selectedProfile.getMcNumber();
		 
		 
		 // The value "0" counts as no card number; in that case the flag stays false from the
		 // reset above.
		 if (!number.equals("0")){
			 
			 
			 SkApplication.hasMcNumber = true;
			 persistMcNumber();
			 
			 // Built here so the Yes handler can pass it to loyaltySaveCard after this method has
			 // returned.
			 final String user_alias = SkApplication.selectedProfile.getFirstName()+" "+SkApplication.selectedProfile.getLastName();
			 

			 // The save dialog is offered when this returns 0, or when it returns 1 and
			 // loyaltyIsCardEdgards also holds; any other value skips the dialog.
			 int amount = loyaltyHasCardNumber(number);
			 
			 boolean saveCard = false;
			 
			 if (amount == 0){
				 saveCard = true;
			 }
			 
			 if (1 == amount && loyaltyIsCardEdgards(number)){
				 saveCard = true;
			 }
			 
			 
			 if (saveCard){
				 
				 final String mc_number = number;
				 
				 // show loyalty confirmation dialog
			     AlertDialog.Builder builder = new AlertDialog.Builder(this);
			     
			     
			     String message = loyaltyGetSaveMessage(number);
			     
			 	 builder.setMessage(message)
					   .setCancelable(false)
					   .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
						   public void onClick(DialogInterface dialog, int id) {
			            	   
			            	   
			            	   	loyaltySaveCard(user_alias, mc_number);
			                 
							}
					   })		
					   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   // Cancel only closes the dialog and stores nothing.
							   dialog.cancel();
			            	}
					   }); 
					alertDialog = builder.create();
					alertDialog.show();
	     
				 
			 }
			 
		 }
		 
	 }
	

}
