/*
 * Shows the user's server messages in a WebView, addressed by the saved profile id and, when
 * given, one messageId. Unless the intent sets "cancelBooking" to false, onCreate starts
 * CancelBookingTask. Each resume clears SkApplication.hasNewMessages and reloads the page behind a
 * non-cancelable loading dialog. Page links that contain "jshandler" are parsed into a method name
 * and an optional argument. They run by reflection on this activity, as with view_movie. Load
 * errors and unknown movies show an alert whose OK leads to the movie list.
 */
package com.evrara.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrara.tab.tasks.CancelBookingTask;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.StringTokenizer;

public class MessageActivity extends BaseActivity {
    WebView mWebView;
    String messageId = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);
		try{
			// If pending fragment transactions fail, onCreate returns early. messageId then stays
			// "0" and no booking is cancelled, but onResume still loads the page.
			getSupportFragmentManager().executePendingTransactions();
		}catch (Exception e){
			return;
		}
		
		messageId = getIntent().getStringExtra("messageId");
		// "0" means no single message, so the URL gets no message segment.
		messageId = messageId == null ? "0" : messageId;

		boolean cancelBooking = getIntent().getBooleanExtra("cancelBooking", true);
		if(cancelBooking)
		{
			CancelBookingTask cb = new CancelBookingTask(this);
			cb.execute(new Void[] {});
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The page reloads on every resume, not only on first creation.
		SkApplication.hasNewMessages = false;
		initWebView();
	}
	
	public void initWebView()
	{
		// The dialog can't be dismissed by the user; only onPageFinished or onReceivedError close
		// it.
		progressDialog = SkApplication.showLoadingDialogMessage(this,"Loading messages...");
		progressDialog.setCancelable(false);
		mWebView = (WebView) findViewById(R.id.webview);
		 WebSettings mWebSettings = mWebView.getSettings();
         mWebView.setWebViewClient(new WebViewClient() {
     		@Override
     		public void onPageStarted(WebView view, String url, Bitmap favicon) {
     			super.onPageStarted(view, url, favicon);
     	    }

     	    @Override
     	    public void onPageFinished(WebView view, String url) {
     	    	progressDialog.cancel();
     	    }

     	    @Override
     	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
     	    	//Unable to retrieve message file.
     	    	progressDialog.cancel();
     	    	showMovieMessage("Unable to load the messages at this time. Please try again later.");
     	    }
     	    
     	    Method sMethod;
     		@Override
     		public boolean shouldOverrideUrlLoading(WebView view, String url) {
     			// The URL is split on ':'. The third token is the method name and an optional
     			// fourth is its String argument; any further tokens are ignored. For example,
     			// "app:jshandler:view_movie:10" calls view_movie("10").
     			if (url.contains("jshandler")) {
     				StringTokenizer st = new StringTokenizer(url,":");
     				st.nextToken(); //http
     				st.nextToken(); //jshandler
     				String function = st.nextToken(); //view_movie
     				String parameter = null;
     				if (st.hasMoreTokens())
     					parameter = st.nextToken(); //10
     				try {
     					// sMethod is reset to null after every attempt, so each URL looks its
     					// method up again.
     					if (sMethod == null) {
     						if (parameter != null)
     							sMethod = MessageActivity.class.getMethod(function,String.class);
     						else
     							sMethod = MessageActivity.class.getMethod(function);
     					}
     					// getMethod also finds inherited public methods; only those declared on
     					// MessageActivity itself are invoked.
     					if (sMethod.getDeclaringClass() != MessageActivity.class) {
     						sMethod = null;
     						return true;
     					}
     					if (parameter != null)
     						sMethod.invoke(MessageActivity.this, parameter);
     					else
     						sMethod.invoke(MessageActivity.this);
     					sMethod = null;
     				} catch (Exception e) {
     					// A missing method, wrong argument count or exception from the target is
     					// swallowed and the URL is ignored.
     					sMethod = null;
     				}
     			}
     			// Returning true for every URL keeps the WebView from navigating, so links without
     			// "jshandler" do nothing.
     			return true;
     	    }
     	});
         
		 mWebSettings.setJavaScriptEnabled(true);
		 mWebSettings.setUseWideViewPort(true);
         mWebSettings.setLoadWithOverviewMode(true);
         mWebSettings.setBuiltInZoomControls(false);
         mWebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
         mWebView.setPadding(0, 0, 0, 0);
         
     	  mWebView.setBackgroundColor(Color.TRANSPARENT);
         String url = "";
         // The profile id is read from preferences only while the shared cached value is 0.
         if(SkApplication.savedProfileId == 0)
         {
         	SharedPreferences prefs = getSharedPreferences("SkPreferences", MODE_PRIVATE);
        	SkApplication.savedProfileId = prefs.getInt("profileId", 0);
         }
         // For profile 42 and message 7, the URL becomes
         // base+"42/7/?platform=android&noCache=<millis>". The timestamp makes every load a
         // distinct URL.
         url = SkApplication.getVar(getString(R.string.messageUrlTest),getString(R.string.messageUrl)) + SkApplication.savedProfileId;
         if(messageId != null)
         {
        	 if(messageId.equals("0") == false)
        		 url = url + "/" + messageId;
         }
         url = url + "/?platform=android&noCache=" + Calendar.getInstance().getTimeInMillis();
        
         mWebView.loadUrl(url);
	}
	public void view_movie(String movieId) {
    	// A movie is shown only if it is in the local movies table; otherwise an alert explains it
    	// is unavailable.
    	if (movieExists(movieId))
    		showMovieDetail(Integer.parseInt(movieId));
    	else
    		showMovieMessage("The selected movie is not currently on circuit.");
    }
    
    public boolean movieExists(String movieId) {
		String movieQuery = "SELECT * FROM movies WHERE _id = ?";
		// The id is bound as a query parameter, and moveToFirst is true when at least one row
		// matches.
		Cursor cursorMovie = SkApplication.db.rawQuery(movieQuery, new String[] { movieId });
		Boolean result = null;
		if (cursorMovie == null){
			result = false;
		}else{
			result = cursorMovie.moveToFirst();
			cursorMovie.close();
		}
		return result;
    }
    
    public void showMovieMessage(String message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Non-cancelable, so the only way out is OK, which always goes on to the movie list.
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						showMovieList();
					}
				});
		alertDialog = builder.create();
		alertDialog.show();
		return;
    }
	 
}
