/*
 * Shows the details of the cinema in SkApplication.cinemaId together with a static map image of
 * its location, or opens the area filter when no cinema is chosen. On every resume, setCinema
 * reads the cinema's row from the database and writes GPS, address and phone lines coloured by its
 * type. It then passes the row's fields to setCinemaFromIntent as Intent extras, styles the zoom
 * buttons and loads the map. The map image URL is built from the full coordinates in destination
 * and from currentZoom, and is loaded into a WebView that stays hidden until a load finishes
 * without error. Zoom clicks change currentZoom by one and reload, and a result from the area
 * filter replaces the chosen cinema and redraws.
 */
package com.evrara.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CinemaDetailsActivity extends BaseActivity {

        private final static boolean DEBUG = false;
        private final String TAG = BaseActivity.class.getSimpleName();

        WebView mWebView;
        /**
         * Zoom value sent in the map URL; it starts at 13 and moves by one per zoom click.
         */
        int currentZoom = 13;
        /**
         * Full "lat,lon" of the shown cinema. It is empty until setCinema loads a cinema, and
         * onBackPressed uses it to tell whether any cinema was shown.
         */
        String destination = "";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.cinema_details);
        }

        @Override
        public void onResume() {
            super.onResume();

            setCinema();
        }

	public void setCinema() {

		// A cinemaId of 0 means no cinema is selected: the header and zoom images are styled, but
		// no map loads and the area filter opens instead.
		if( SkApplication.cinemaId == 0 )
		{
			initStyle();
			zoomStyle();

			showAreaFilter();
		}
		else
		{
			// The cursor is closed after its last read; a missing row makes moveToFirst return
			// false, and the reads below then fail.
			Cursor cinemaCursor = SkApplication.db.getCinema(SkApplication.cinemaId);
			cinemaCursor.moveToFirst();

			String name = cinemaCursor.getString(cinemaCursor.getColumnIndex("name"));
			String type = cinemaCursor.getString(cinemaCursor.getColumnIndex("type_name"));
			String address = cinemaCursor.getString(cinemaCursor.getColumnIndex("address"));

			String gpsLat = cinemaCursor.getString(cinemaCursor.getColumnIndex("gps_lat"));
			String gpsLon = cinemaCursor.getString(cinemaCursor.getColumnIndex("gps_lon"));
			// The shown coordinates are cut to 6 characters, so "-26.12345" becomes "-26.12"; a
			// shorter one is shown whole. The full values are kept for the map marker.
			String gps = gpsLat.substring(0,Math.min(6, gpsLat.length())) + "," + gpsLon.substring(0,Math.min(6, gpsLon.length()));
			destination = gpsLat + "," + gpsLon;

			// The highlight colour follows the type_name text, while the nouveau extra below
			// follows the numeric type column; the two are read separately.
			String highlightColor = "#0089CF";
			if (type.equals("Nouveau")) {
				highlightColor = "#1aa353";
			}

			// Each label is wrapped in a font tag so that Html.fromHtml colours only the label,
			// and the address goes on its own line after a br tag.
			gps = "<font color='" + highlightColor + "'>GPS:</font> " + gps;
			TextView textGps = (TextView) findViewById(R.id.textGps);
			textGps.setText(Html.fromHtml(gps));

			if (address == null) {
				address = "N/A";
			}
			address = "<font color='" + highlightColor + "'>Address:</font><br />" + address;
			TextView textAddress = (TextView) findViewById(R.id.textAddress);
			textAddress.setText(Html.fromHtml(address));

			String ticketline = "<font color='" + highlightColor + "'>Ticketline:</font> 000 555 0100*";
			TextView textTicketline = (TextView) findViewById(R.id.textTicketline);
			textTicketline.setText(Html.fromHtml(ticketline));

			// The Intent is not started here. It carries the cinema's region, id, type and name to
			// setCinemaFromIntent, and all of them are read before the cursor is closed.
			Intent cinemaDetails = new Intent();
			cinemaDetails.putExtra("com.evrara.tab.regionId", cinemaCursor.getInt(cinemaCursor.getColumnIndex("region_id")));
			cinemaDetails.putExtra("com.evrara.tab.regionName", cinemaCursor.getString(cinemaCursor.getColumnIndex("region_name")));
			cinemaDetails.putExtra("com.evrara.tab.cinemaId", cinemaCursor.getInt(cinemaCursor.getColumnIndex("_id")));

			int typeInt = cinemaCursor.getInt(cinemaCursor.getColumnIndex("type"));
			cinemaDetails.putExtra("com.evrara.tab.type", typeInt);
			cinemaDetails.putExtra("com.evrara.tab.typeName", cinemaCursor.getString(cinemaCursor.getColumnIndex("type_name")));
			// The flag is 1 only when the type column equals 4, and 0 otherwise.
			int nouveau = 0;

			// Check for nouveau
			if (4 == typeInt) {
				nouveau = 1;
			}
			cinemaDetails.putExtra("com.evrara.tab.cinemaNouveau", nouveau);
			cinemaDetails.putExtra("com.evrara.tab.cinemaName", name);
			cinemaCursor.close();

			setCinemaFromIntent(cinemaDetails);

			initStyle();
			zoomStyle();
			enableZoomIn();
			enableZoomOut();
			initWebview(destination);
		}
    	}

	public void onBackPressed() {

		// When no cinema was shown, SkApplication.killOverlays runs before the normal back
		// handling.
		if( (destination == null) || ("".equals(destination)) ) {
			SkApplication.killOverlays(CinemaDetailsActivity.this);
		}

		super.onBackPressed();
	}

	/**
	 * The null check lets this run on a layout without the filter bar; where the bar exists, the
	 * area filter stays clickable and reopens the area picker.
	 */
	public void initCinemaButtons() {

		LinearLayout btnAreaFilter = (LinearLayout) findViewById( R.id.layoutFilterArea );

		if( btnAreaFilter != null )
		{
			btnAreaFilter.setOnClickListener( null );

			btnAreaFilter.setClickable( true );
			ImageView imageFilterCinema = (ImageView) findViewById( R.id.imageFilterCinema );
			btnAreaFilter.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					showAreaFilter();
				}
			});
			imageFilterCinema.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Shows the selected cinema through setCinemaText, or the all-cinemas label with an empty type
	 * when cinemaName is empty, and clears the genre text in both cases.
	 */
	public void initCinemaHeader()
	{
		TextView textFilterCinema = (TextView) findViewById(R.id.textFilterCinema);
		TextView textFilterCinemaType = (TextView) findViewById(R.id.textFilterCinemaType);

		if( (textFilterCinema != null) && (textFilterCinemaType != null) )
		{
			if(!SkApplication.cinemaName.equals(""))
			{
				setCinemaText();
			}
			else
			{
				textFilterCinemaType.setText("");
				textFilterCinema.setText(getString(R.string.filterAllCinemas));
			}

			TextView textFilterGenre = (TextView) findViewById(R.id.textFilterGenre);
			textFilterGenre.setText("");
		}
	}

	/**
	 * Unlike the area filter, the time filter is made unclickable, and both its arrow and its text
	 * are removed from the layout.
	 */
	public void initTimeButtons() {

		LinearLayout btnTimeLayout = (LinearLayout) findViewById( R.id.layoutFilterTime );

		if( btnTimeLayout != null )
		{
			btnTimeLayout.setOnClickListener( null );

			btnTimeLayout.setClickable( false );
			ImageView arrow = (ImageView) findViewById( R.id.imageFilterTime );
			arrow.setVisibility( View.GONE );

			TextView timeText = (TextView) findViewById( R.id.textFilterTime );
			timeText.setVisibility( View.GONE );
		}
	}

       public void initWebview(String destination) {

               // The user cannot dismiss the loading dialog; onPageFinished closes it.
               progressDialog = SkApplication.showLoadingDialogMessage(this, "Loading map...");
               progressDialog.setCancelable(false);

               String source = "http://maps.google.com/maps/api/staticmap?sensor=false";

               // The image is square at half the screen width in pixels and is requested at scale
               // 2, so a 720-pixel screen gives size=360x360, with the marker at destination and
               // the current zoom.
               String width = "" + SkApplication.getScreenWidth(this) / 2;

               source = source + "&markers=" + destination + "&format=png&size=" + width+ "x" + width + "&scale=2&zoom=" + currentZoom;

                // The WebView and its client are set up only on the first call. Later calls, such
                // as zoom clicks, just load a new URL into the same view, so the client's error
                // and timeout flags carry over between loads.
                if (mWebView == null) {
                    mWebView = (WebView) findViewById(R.id.webview);

                    mWebView.setVisibility(View.GONE);
                    mWebView.setWebViewClient(null);
                    mWebView.setWebViewClient(new WebViewClient() {

                        // error marks a failed or timed-out load. timeout stays true until a page
                        // finishes, so the delayed check below stops only a load that has not
                        // finished.
                        Boolean error = false;
                        boolean timeout = true;

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
        
                            // Give up on the map if it has not finished loading after 30 seconds; the
                            // check runs on the main thread, the only one the WebView may be called on
                            view.postDelayed(new Runnable() {
                                public void run() {
                                    if (timeout) {
                                        error = true;
                                        mWebView.stopLoading();
                                    }
                                }
                            }, 30 * 1000);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Any exception from dismissing is ignored, so the visibility update
                            // below still runs.
                            if ((progressDialog != null) && (progressDialog.isShowing())) {
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                            
                            timeout = false;
                            // error is cleared before hiding, so the next load starts with no
                            // failure recorded.
                            if (error) {
                                error = false;
                                hide_map();

                            } else {
                                show_map();
                            }

                        }
    
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            error = true;
                            super.onReceivedError(view, errorCode, description, failingUrl);
                        }
    
                    });

                    WebSettings mWebSettings = mWebView.getSettings();
                    mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                    mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

                    // Screens wider than 320 pixels use the FAR default zoom density, and narrower
                    // ones keep the WebView default.
                    if (SkApplication.getScreenWidth(this) > 320) {
                        mWebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
                    }

                    mWebSettings.setBuiltInZoomControls(false);

                    mWebView.setPadding(0, 0, 0, 0);
                    // An initial scale of 0 leaves the scale to the WebView's default.
                    mWebView.setInitialScale(0);
                    mWebView.setBackgroundColor(Color.TRANSPARENT);
                }

               mWebView.loadUrl(source);
    }

	/**
	 * Reports the failure in an alert, then hides the map and both zoom buttons; show_map brings
	 * them back after a later load that finishes without error.
	 */
	public void hide_map() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("The map for this cinema could not be loaded at this time. Please check your internet connection.")
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
				}
		});
		alertDialog = builder.create();
		alertDialog.show();

		ImageButton btnZoomIn = (ImageButton) findViewById(R.id.btnZoomIn);
		btnZoomIn.setVisibility(View.GONE);
		ImageButton btnZoomOut = (ImageButton) findViewById(R.id.btnZoomOut);
		btnZoomOut.setVisibility(View.GONE);
		mWebView.setVisibility(View.GONE);
	}

	/**
	 * Only views not already visible are changed, so repeated successful loads leave them
	 * untouched.
	 */
	public void show_map() {
		ImageButton btnZoomIn = (ImageButton) findViewById(R.id.btnZoomIn);
		if (btnZoomIn.getVisibility() != View.VISIBLE) {
			btnZoomIn.setVisibility(View.VISIBLE);
		}

		ImageButton btnZoomOut = (ImageButton) findViewById(R.id.btnZoomOut);
		if (btnZoomOut.getVisibility() != View.VISIBLE) {
			btnZoomOut.setVisibility(View.VISIBLE);
		}

		if (mWebView.getVisibility() != View.VISIBLE) {
			mWebView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other request, or a result that is not OK, goes to the base class. A returned
		// cinemaId of 0, the default when the extra is absent, sends setCinema back to the area
		// filter.
		if ((requestCode == SkApplication.AREA_FILTER_ACTIVITY_REQUEST_CODE) && (RESULT_OK == resultCode)) {

			SkApplication.killOverlays(CinemaDetailsActivity.this);

			SkApplication.cinemaId = data.getIntExtra("com.evrara.tab.cinemaId", 0);

			setCinema();

			// After setCinema has requested the new map, this JavaScript URL asks the WebView to
			// reload its page.
			mWebView.loadUrl("javascript:window.location.reload( true )");

			initCinemaHeader();
			initCinemaButtons();
			initCinemaStyle();
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Each click moves the zoom by one and rebuilds the URL, so from 13 a zoom in requests
	 * zoom=14, and each request shows a new loading dialog.
	 */
	public void zoomIn() {
		currentZoom = currentZoom + 1;
		initWebview(destination);
	}

	public void zoomOut() {
		currentZoom = currentZoom - 1;
		initWebview(destination);
	}

	/**
	 * Uses the isCommercial and type != 3 test to choose between two sets of zoom button and
	 * heading background images.
	 */
	public void zoomStyle() {

		ImageButton btnZoomIn = (ImageButton) findViewById(R.id.btnZoomIn);
		ImageButton btnZoomOut = (ImageButton) findViewById(R.id.btnZoomOut);
		LinearLayout layoutMovieHeading = (LinearLayout) findViewById(R.id.layoutMovieHeading);

		if ((SkApplication.isCommercial) && (SkApplication.type != 3 )) {
			btnZoomIn.setImageResource(R.drawable.btn_zoomin);
			btnZoomOut.setImageResource(R.drawable.btn_zoomout);
			layoutMovieHeading.setBackgroundResource(R.drawable.bkg_topbar1);
		}
		else {
			btnZoomIn.setImageResource(R.drawable.n_btn_zoomin);
			btnZoomOut.setImageResource(R.drawable.n_btn_zoomout);
			layoutMovieHeading.setBackgroundResource(R.drawable.n_bkg_topbar1);
		}

	}

	/**
	 * Shows the button and replaces any earlier click listener. setCinema calls it, together with
	 * enableZoomOut, only when a cinema is loaded.
	 */
	public void enableZoomIn() {
		ImageButton btnZoomIn = (ImageButton) findViewById(R.id.btnZoomIn);
		btnZoomIn.setVisibility(View.VISIBLE);
		btnZoomIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomIn();
			}
		  });
	}

	public void enableZoomOut() {
		ImageButton btnZoomOut = (ImageButton) findViewById(R.id.btnZoomOut);
		btnZoomOut.setVisibility(View.VISIBLE);
		btnZoomOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomOut();
			}
		  });
	}
}
