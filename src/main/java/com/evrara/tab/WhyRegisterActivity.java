/*
 * Loads a remote page into a WebView behind a non-cancelable loading dialog, and rebuilds and
 * reloads it on every resume. A fresh WebViewClient for each load closes that dialog when the page
 * finishes. It shows the page only if no error was flagged. A load error, or a 30 second watchdog
 * firing before the page finishes, becomes an alert whose OK button calls showMovieList. The
 * dialogs live in the inherited alertDialog and progressDialog fields.
 */
package com.evrara.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;

public class WhyRegisterActivity extends BaseActivity {
	private static final boolean DEBUG = false;
	private final String TAG = this.getClass().getSimpleName();

	
	WebView	mWebView;
	Timer	timer;
	TimerTask	timerTask;
	boolean loaded = false;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.why_register);
    } 
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    // Reloading on each resume means returning to the screen always fetches the page again.
	    this.initWebview();
	}
	public void initWebview() {
		// Clears an error alert left from an earlier load before retrying.
		if (alertDialog != null) {
			alertDialog.cancel();
		}
		
		mWebView = (WebView) findViewById(R.id.webview);

		// Custom web view client: dismisses the loading dialog and reports
		// load errors or a 30 second timeout.

        mWebView.setWebViewClient(new WebViewClient() {
            // State shared by the callbacks of this client and the watchdog, all on the UI thread.
            Boolean error = false;
            // True until onPageFinished runs; the watchdog only acts while it is still true.
            boolean timeout = true;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                
                // Watchdog for the 30 second timeout, run on the UI thread: if onPageFinished has
                // not cleared the timeout flag by then, the load is flagged as an error and stopped.
                mWebView.postDelayed(new Runnable() {
                    public void run() {
                        // The error flag set here is turned into the alert by onPageFinished.
                        if (timeout) {
                        	error = true;
                            mWebView.stopLoading();
                        }
                    }
                }, 30000);

            }

            

            @Override
            public void onPageFinished(WebView view, String url) {

                // The loading dialog is not user-cancelable, so this is where it goes away.
                if (progressDialog != null) {
					progressDialog.cancel();
				}
                timeout = false;

                // The flag is reset after use so the next finished load starts clean.
                if (error) {
	                error = false;
	            	showError("Failed to load the why setup a profile page.");
	            	mWebView.setVisibility(View.INVISIBLE);

				} else {
					mWebView.setVisibility(View.VISIBLE);
				}
				
            }

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Shows the alert at once. onPageFinished may call showError again, but showError
				// cancels the previous alert first, so the dialogs do not stack.
				showError("Failed to load the why setup a profile page.");
				error = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
            
        }); 
		
		WebSettings mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.setPadding(0, 0, 0, 0);
		// A scale of 0 leaves the initial zoom to the WebView default.
		mWebView.setInitialScale(0);
		mWebView.setHapticFeedbackEnabled(true);
		
		String homepage = "https://www.cinema.example/html/whyregister.php";
		// Non-cancelable, so the user waits until onPageFinished dismisses it.
		progressDialog = SkApplication.showLoadingDialogMessage(this, "Loading information...");
		progressDialog.setCancelable(false);

		
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.loadUrl(homepage);
		
	}
	

	
	/**
	 * Any earlier alert is cancelled so only one error dialog is ever kept in alertDialog. Its OK
	 * button leaves this screen for the movie list.
	 */
	public void showError(String error) {

		if (alertDialog != null) {
			alertDialog.cancel();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(error)
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showMovieList();
					}
				});
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	
}
