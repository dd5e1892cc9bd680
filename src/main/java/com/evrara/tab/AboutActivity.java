/*
 * Loads a page of the site into a WebView each time the screen resumes, behind a loading dialog
 * that can't be cancelled. A load error hides the page and shows a dialog whose Ok button goes to
 * the movie list. Subclasses pick the page by setting url and page in their constructors, so both
 * are set before onCreate runs.
 */
package com.evrara.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
* Shows the about page from the site, as WhyRegisterActivity shows its page. MovieClubActivity and
* TermsActivity show theirs the same way.
*/
public class AboutActivity extends BaseActivity {

	WebView	mWebView;
	// The page's URL and its name in the error message
	int url = R.string.aboutUrl;
	String page = "about";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.why_register);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, so the page is fetched again and the loading dialog comes back
		// each time the screen is shown.
		this.initWebview();
	}

	public void initWebview() {
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressDialog != null) {
					progressDialog.cancel();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Hides the WebView so that only the error dialog shows over the layout.
				mWebView.setVisibility(View.INVISIBLE);
				showError("Failed to load the " + page + " page.");
			}
		});

		// Shown before loadUrl, so onPageFinished can cancel it; it can't be cancelled, so the
		// user waits for the page or for the error.
		progressDialog = SkApplication.showLoadingDialogMessage(this, "Loading information...");
		progressDialog.setCancelable(false);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.loadUrl(getString(url));
	}

	public void showError(String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(error)
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The error dialog can't be cancelled, so Ok is its only way out.
						showMovieList();
					}
				});
		alertDialog = builder.create();
		alertDialog.show();
	}
}
