/*
 * Shows a cinema seating plan in a WebView and turns the page's jshandler link clicks into calls
 * on this activity, which keeps a shared set of chosen seat ids and shows their count. onResume
 * builds the plan URL, loads it and starts a 15-second watchdog. Page load callbacks set
 * seatingLoaded, and the page later calls seatsHaveLoaded and fade_in to size itself and drop the
 * loading dialog. The zoom buttons step a counter from 0 to 4 and run scale functions in the page.
 * Proceed starts SubmitTask, which opens a session, reserves the seats in the background, then
 * moves on to loyalty cards or discounts, or shows an error.
 */
package com.evrara.tab;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrara.tab.feeds.Bapi;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

public class SeatingWebActivity extends BookingBaseActivity {

	private final String TAG = this.getClass().getSimpleName();
	private static final boolean DEBUG = false;
	
	WebView mWebView;
	/**
	 * Current zoom step, from 0 (page fitted by overview mode) up to scaleAmount; zoomIn and
	 * zoomOut enable or disable the two buttons as it crosses the ends.
	 */
	public int scaleValue = 0;
	public int scaleAmount = 4;
	/**
	 * Set by the page through seatsHaveLoaded; once true, onNetworkUnavailable no longer ends the
	 * booking session.
	 */
	boolean hasSeatsLoaded = false;
	/**
	 * Cleared in onPageStarted and set in onPageFinished; the watchdog reads it to decide whether
	 * loading timed out.
	 */
	boolean seatingLoaded = false;
	boolean prestigeNotified = false;
	/**
	 * The loading dialog currently shown; onResume and SubmitTask dismiss it before showing a new
	 * one, so two never stack.
	 */
	ProgressDialog progressDialog = null;
	Handler watchdog;

	Bapi bapi;
	/**
	 * Static, so every instance shares it; onResume replaces it with an empty set, the page's add
	 * and remove calls change it, and SubmitTask sends it for reservation.
	 */
	public static Set<String> seatsToBook;

	// Methods the seating page may call through jshandler URLs
	private static final Set<String> JS_HANDLER_METHODS = new HashSet<String>(Arrays.asList(
			"showMessage", "addseat", "addseatyseat", "addSeat", "addSeatySeat",
			"removeseat", "removeseats", "removeSeat", "removeSeats",
			"seatshaveloaded", "seatsHaveLoaded", "initializesize", "initializeSize",
			"fade_in", "prestige", "showImaxDialog"));

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seating_webview);

		hasSeatsLoaded = false;
		bapi = new Bapi(this);
		// Clears the shared session id and expiry so values from an earlier booking are not left
		// in place when SubmitTask opens a new session.
		SkApplication.bapiSessionId = "";
		SkApplication.bapiSessionExpires = null;

		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings mWebSettings = mWebView.getSettings();
		mWebView.setWebViewClient(new SeatingWebViewClient());
		// Needed because this activity drives the page through javascript: URLs that call
		// initializeSize, scale_up and scale_down.
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Overview mode with a wide viewport fits the whole plan on load; zoomIn turns overview
		// mode off and zoomOut turns it back on at step 0.
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setBackgroundColor(Color.TRANSPARENT);

		initSizeAdjustments();
		initLegend();

	}


	@Override
	protected void onStart() {
		super.onStart();

		Tracker tracker = new Tracker("SeatingReserved");
		tracker.addDefaults();
		tracker.addBookingExtras();
		tracker.commit();

	}

	@Override
	public void onResume() {

		super.onResume();

		// Each resume starts with no seats chosen, and the label then reads "0 SEAT SELECTED".
		seatsToBook = new HashSet<String>();
		setNumberOfSeats();

		if (!hasConnection()) {
			expireBookingSession("Sorry there was a problem retreiving the cinema seating layout.");
		} else {

			try{
				initHeader();
				initButtons();
				addPaddingForOverlay();
			}catch(Exception ex){
				expireBookingSession("Sorry there was a problem retreiving the cinema seating layout.");
			}



			// The performance id fills the format string; headings, width, dpi and random are then
			// appended as extra query parameters.
			String stringUrl = String.format(getString(R.string.urlSeatingXml), SkApplication.performanceId);				

			stringUrl = stringUrl + "&headings=1";

			// Dismisses a dialog left from an earlier resume before showing the new one.
			if (progressDialog != null) progressDialog.dismiss();
			progressDialog = SkApplication.showLoadingDialogMessage(this, "Retrieving seating layout...", true);		
			SkApplication.allowTouch = true;


			try{
				// Asks the server for a plan two thirds of the screen width, e.g. a 720-pixel
				// screen gives width=480.
				int seatingWidth = Math.round(SkApplication.getScreenWidth(this) / 3 * 2);
				stringUrl = stringUrl + "&width=" + seatingWidth;

				stringUrl = stringUrl + "&dpi=" + SkApplication.getScreenDpi(this);

				// Adds a value from 0 to 9999, so successive loads use different URLs.
				int randomInt = new Random().nextInt(10000);
				stringUrl = stringUrl + "&random=" + randomInt;
				mWebView.loadUrl(stringUrl);

				watchdog = new Handler();  
				// A watchdog runs after 15 seconds. If onPageFinished has not set seatingLoaded by
				// then, loading stops and the user is sent back to the performance screen. onPause
				// removes it; onResume loads the page and posts it again.
				watchdog.postDelayed(new Runnable() {  
					public void run() {  
						if(!seatingLoaded){
							mWebView.stopLoading();

							AlertDialog.Builder builder = new AlertDialog.Builder(SeatingWebActivity.this);
							builder.setMessage("Unable to load the seating plan")
							.setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									showPerformance();
								}
							});

							alertDialog  = builder.create();
							alertDialog.show();
						}					          	                    
					}  
				}, 15000);  
			}catch(Exception e){
				// If building or loading the URL throws, the loading dialog is closed and the user
				// goes back to the performance screen.
				if (progressDialog != null) progressDialog.dismiss();
				showPerformance();
			}
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Removes every pending runnable on the watchdog handler so the timeout can't fire while
		// paused; onResume posts a fresh one.
		if (watchdog != null) watchdog.removeCallbacksAndMessages(null);
	}

	@Override
	public void initStyle() {
		super.initStyle();

		ImageButton btnZoomIn = (ImageButton) findViewById(R.id.btnZoomIn);
		ImageButton btnZoomOut = (ImageButton) findViewById(R.id.btnZoomOut);


		// Non-commercial builds, or type 3, get the alternate heading style, dark dividers and
		// zoom images.
		if(!SkApplication.isCommercial || SkApplication.type == 3){
			TextView textSeatingHeading = (TextView) findViewById(R.id.textSeatingHeading);
			textSeatingHeading.setTextAppearance(this, R.style.SmallerNormalGreenHeading);

			Button btnSeatingProceed = (Button) findViewById(R.id.btnSeatingProceed);			
			SkApplication.styleButton(btnSeatingProceed);

			ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
			imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);

			ImageView imageSeatingDivider3 = (ImageView) findViewById(R.id.imageSeatingDivider3);
			imageSeatingDivider3.setImageResource(R.drawable.n_divider_dark);

			btnZoomIn.setBackgroundResource(R.drawable.n_btn_zoomin);
			btnZoomOut.setBackgroundResource(R.drawable.n_btn_zoomout);
		}
	}


	protected void initSizeAdjustments() {

		// Only the "small" qualifier hides the movie filter; a null qualifier or a missing layout
		// leaves everything as is.
		if (SkApplication.screenSizeQualifier != null) {
			if (SkApplication.screenSizeQualifier.equals("small")) {
				LinearLayout layoutMovieFilter = (LinearLayout) findViewById(R.id.layoutMovieFilter);

				if (layoutMovieFilter != null){
					layoutMovieFilter.setVisibility(View.GONE);
				}
			}
		}
	}

	// Webview JS calls

	public void showMessage(String message) {
		this.showDialogOK(message);
	}

	public void addseat(String id) {
		this.addSeat(id);
	}

	public void addseatyseat(String id) {
		this.addSeatySeat(id);
	}

	/**
	 * Duplicate ids are ignored, so the count label changes only when the set does.
	 */
	public void addSeat(String id){
		if (!seatsToBook.contains(id)) {
			seatsToBook.add(id);
			setNumberOfSeats();	
		}
	}

	/**
	 * Expects at least two comma-separated ids; e.g. "A1,A2/" becomes "A1,A2" and adds A1 then A2.
	 * Fewer than two ids throws, and the reflective caller's catch drops the call.
	 */
	public void addSeatySeat(String id){

		id = cleanParam(id);

		String[] seats = id.split(",");
		addSeat(seats[0]);
		addSeat(seats[1]);
	}

	public void removeseat(String id) {
		this.removeSeat(id);
	}

	public void removeseats(String id) {
		this.removeSeats(id);
	}

	/**
	 * Ids not in the set are ignored and the label is left as is.
	 */
	public void removeSeat(String id){
		if (seatsToBook.contains(id)) {
			seatsToBook.remove(id);
			setNumberOfSeats();	
		}
	}

	/**
	 * Same pair format as addSeatySeat: the first two ids after the trailing slash is stripped are
	 * removed.
	 */
	public void removeSeats(String id){

		id = cleanParam(id);

		String[] seats = id.split(",");
		removeSeat(seats[0]);
		removeSeat(seats[1]);

	}

	// Strips a single trailing slash from the parameter
	private String cleanParam(String param){


		// Needs a non-empty string; "A1/" becomes "A1", while "A1//" only loses its last slash and
		// becomes "A1/".
		String lastChar= param.substring(param.length() - 1);
		if(lastChar.equals("/")){
			param = param.substring(0, param.length() - 1);
		}

		return param;
	}

	public void seatshaveloaded(){
		this.seatsHaveLoaded();
	}

	/**
	 * Marks the plan as ready, which stops onNetworkUnavailable from ending the session, then
	 * hands the view height to the page.
	 */
	public void seatsHaveLoaded(){
		hasSeatsLoaded = true;
		initializeSize();
	}
	

	public void initializesize(){
		this.initializeSize();
	}
	public void initializeSize() {

		// Passes the WebView's pixel height into the page, e.g. a height of 800 runs
		// "javascript:initializeSize(800)".
		mWebView.loadUrl("javascript:initializeSize(" + mWebView.getHeight() + ")");

	}

	public void fade_in() {

		// The no-argument form, reached when the page link carries no parameter, behaves as "no
		// prestige".
		this.fade_in("0");
	}

	public void fade_in(String hasPrestige) {

		// The loading dialog from onResume stays up until the page calls fade_in.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		
		// A parameter of exactly "1" shows the prestige notice; any other value falls through to
		// the movie name checks.
		if (hasPrestige.equals("1")) {
			
			this.prestige();
			
		} else if (SkApplication.movieName != null && (SkApplication.movieName.toLowerCase().contains("imax -") || SkApplication.movieName.toLowerCase().contains("imax 3d -"))) {

			// The name match ignores case, so "IMAX - Title" and "imax 3d - Title" both take this
			// branch.
			showImaxDialog();

		} else {
			//show heading	
			if (findViewById(R.id.textSeatingHeading) == null) {
				// The toast stands in for the heading only in layouts that have no heading view.
				Toast.makeText(this, getString(R.string.seatingHeading), Toast.LENGTH_LONG).show();
			}
		}
	}


	public void prestige(){

		// alertDialog is shared with the watchdog's timeout alert, so any one still showing is
		// closed first.
		if(alertDialog != null && alertDialog.isShowing()){
			alertDialog.dismiss();
		}	

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Please note that you have selected a performance for Cinema Prestige, the ultimate in luxury cinema. Please remember that these seats do come at a premium price. Click below to confirm.")
		.setCancelable(false)
		.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancel leaves seating for the performance screen; Confirm only closes the dialog
				// and keeps the chosen seats.
				showPerformance();
			}
		});

		alertDialog  = builder.create();
		alertDialog.show();
	}

	public void showImaxDialog(){
	}

	private class SeatingWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if(url.contains("jshandler")){
				StringTokenizer st = new StringTokenizer(url,":");

				// Skip the leading tokens before the function name
				st.nextToken();
				st.nextToken();

				String funcToCall = st.nextToken();
				String param = null;
				// Drops every slash in the name, so "addSeat/" matches "addSeat".
				funcToCall = funcToCall.replace("/", "");

				// Only one token is taken, so a colon inside the parameter ends it early.
				if(st.hasMoreTokens()){
					// Get function param.
					param = st.nextToken();				
				}

				// Names outside the allowed set are dropped here, before any reflective lookup.
				if(!JS_HANDLER_METHODS.contains(funcToCall)){
					return true;
				}

				try{					

					// getMethod only finds public methods, and the parameter's presence picks the
					// one-String or no-argument overload, e.g. fade_in versus fade_in("1").
					if(sMethod == null){
						if(param != null){
							sMethod = SeatingWebActivity.class.getMethod(funcToCall, String.class);
						}else{
							sMethod = SeatingWebActivity.class.getMethod(funcToCall);
						}	
					}

					if(param != null){
						sMethod.invoke(SeatingWebActivity.this, param);
					}else{					
						sMethod.invoke(SeatingWebActivity.this);
					}	

					// sMethod is cleared after each call, here and when it throws, so the next URL
					// looks up its own method.
					sMethod = null;						

				}catch(Exception ex){
					// Unknown or failing handler calls are ignored
					sMethod = null;
				}
			}

			// Returning true for every URL, not only jshandler ones, means the WebView never
			// navigates away from the seating page on its own.
			return true;
		}

		/**
		 * Holds the method for the call being dispatched; it is null between calls.
		 */
		Method sMethod;	

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {

			// Any load error ends the booking session with the layout error message.
			expireBookingSession("Sorry there was a problem retreiving the cinema seating layout.");	

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			seatingLoaded = true;			
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			seatingLoaded = false;
			super.onPageStarted(view, url, favicon);
		}

	}

	/*
	 * Seats property related
	 */

	private void setNumberOfSeats() {
		TextView textSeatingNumberOfSeats = (TextView) findViewById(R.id.textSeatingNumberOfSeats);
		int numberOfSeats = seatsToBook.size();

		// "S" is added only above one, so 0 and 1 read "SEAT" and 3 reads "3 SEATS SELECTED".
		textSeatingNumberOfSeats.setText(String.format("%s SEAT%s SELECTED", numberOfSeats, (numberOfSeats > 1 ? "S" : "")));
	}


	@Override
	public void initButtons() {
		super.initButtons();

		// Return to Performance
		Button btnSeatingToPerformance = (Button) findViewById(R.id.btnSeatingToPerformance);
		btnSeatingToPerformance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the same dialog as the back key when no overlay is shown.
				showDialog(8);
			}
		});

		// Proceed
		Button btnSeatingProceed = (Button) findViewById(R.id.btnSeatingProceed);
		btnSeatingProceed.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The connection is checked first, then that at least one seat is chosen, before
				// anything is sent.
				if (!hasConnection()) {

					expireBookingSession("Internet connection required.");

				} else if (seatsToBook.size() < 1) {

					showDialogOK("Please select your seats.");

				} else {

					Tracker tracker = new Tracker("ReserveSeats");
					tracker.addDefaults();
					tracker.addBookingExtras();
					tracker.add("seatsToBook", seatsToBook.size());
					tracker.commit();

					// A new task is made for each press, since an AsyncTask instance can only be
					// executed once.
					SubmitTask bookingTask = new SubmitTask();
					bookingTask.execute();
				}
			}

		});

		// Matches scaleValue at 0: zooming in is possible, zooming out is not.
		enableZoomIn();
		disableZoomOut();		 
	}
	protected void addPaddingForOverlay(){


		final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutBookingOverlay);

		ViewTreeObserver vto = layoutOverlay.getViewTreeObserver(); 
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
			boolean firstRun = true;

			public boolean onPreDraw() { 

				// The padding is applied only once, and the listener then removes itself, since
				// onResume adds a new one each time.
				if(firstRun){
					firstRun = false;	
					layoutOverlay.getViewTreeObserver().removeOnPreDrawListener(this);

					// The height is read in the pre-draw pass because it is only known after
					// layout; the legend's bottom padding then equals the overlay's height.
					int overlayHeight =  layoutOverlay.getHeight();

					LinearLayout layoutLegendContainer = (LinearLayout)findViewById(R.id.layoutLegendContainer);
					layoutLegendContainer.setPadding(0, layoutLegendContainer.getPaddingTop(), 0, overlayHeight);

				}
				return true; 
			} 
		}); 
	}

	@Override
	public void onBackPressed() {

		// When an overlay is showing, back keeps its default behaviour; otherwise it opens the
		// same dialog as the return button.
		if (isOverlayDisplaying())
			super.onBackPressed();
		else
			showDialog(8);

	}

	private void initLegend() {
		// Temporary legend items on click
		ImageButton btnLegendAvailableSeat = (ImageButton)findViewById(R.id.btnLegendAvailableSeat);
		ImageButton btnLegendBooked = (ImageButton)findViewById(R.id.btnLegendBooked);
		ImageButton btnLegendWheelchair = (ImageButton)findViewById(R.id.btnLegendWheelchair);
		ImageButton btnLegendLovenest = (ImageButton)findViewById(R.id.btnLegendLovenest);
		ImageButton btnLegendSelected = (ImageButton)findViewById(R.id.btnLegendSelected);
		ImageButton btnLegendPremierLovenest = (ImageButton)findViewById(R.id.btnLegendPremierLovenest);
		ImageButton btnLegendBeanbag = (ImageButton)findViewById(R.id.btnLegendBeanbag);
		ImageButton btnLegendBeanbagLovenest = (ImageButton)findViewById(R.id.btnLegendBeanbagLovenest);
		ImageButton btnLegendPremier = (ImageButton)findViewById(R.id.btnLegendPremier);
		ImageButton btnLegendPrestige = (ImageButton)findViewById(R.id.btnLegendPrestige);
		ImageButton btnLegendPrestigeLovenest = (ImageButton)findViewById(R.id.btnLegendPrestigeLovenest);
		ImageButton btnLegendAisle = (ImageButton)findViewById(R.id.btnLegendAisle);

		final Animation blink = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// Repeats twice after the first run, so the fade plays three times at 500 ms each, 1.5 s
		// in all, within the 2-second lockout.
		blink.setRepeatCount(2);
		blink.setDuration(500);

		// Each legend button follows one pattern: lock the legend, show a toast naming the seat
		// type, blink the button.
		btnLegendPrestige.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				disableLegendTemporarily();
				Toast toast = Toast.makeText(v.getContext(), "Prestige Seat", Toast.LENGTH_SHORT);
				toast.show();
				v.setAnimation(blink);
				v.setVisibility(View.INVISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		});

		btnLegendPrestigeLovenest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				disableLegendTemporarily();
				Toast toast = Toast.makeText(v.getContext(), "Prestige Lovenest Seat", Toast.LENGTH_SHORT);
				toast.show();
				v.setAnimation(blink);
				v.setVisibility(View.INVISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		});

		btnLegendAvailableSeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				disableLegendTemporarily();
				Toast toast = Toast.makeText(v.getContext(), "Available Seat", Toast.LENGTH_SHORT);
				toast.show();
				v.setAnimation(blink);
				v.setVisibility(View.INVISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		}); 

		btnLegendBooked.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				disableLegendTemporarily();
				v.startAnimation(blink);
				Toast toast = Toast.makeText(v.getContext(), "Booked Seat", Toast.LENGTH_SHORT);
				toast.show();		 
				v.setVisibility(View.INVISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		});

		btnLegendWheelchair.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				disableLegendTemporarily();
				v.startAnimation(blink);
				Toast toast = Toast.makeText(v.getContext(), "Wheelchair", Toast.LENGTH_SHORT);
				toast.show();
				v.setVisibility(View.INVISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		});	 

		btnLegendLovenest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				disableLegendTemporarily();
				v.startAnimation(blink);
				Toast toast = Toast.makeText(v.getContext(), "Lovenest", Toast.LENGTH_SHORT);
				toast.show();
				v.setVisibility(View.INVISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		});	 

		btnLegendSelected.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				disableLegendTemporarily();
				v.startAnimation(blink);
				Toast toast = Toast.makeText(v.getContext(), "Your Selection", Toast.LENGTH_SHORT);
				toast.show();
				v.setVisibility(View.INVISIBLE);
				v.setVisibility(View.VISIBLE);
			} 
		});

		btnLegendPremierLovenest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				disableLegendTemporarily();
				v.startAnimation(blink);
				Toast toast = Toast.makeText(v.getContext(), "Premier Lovenest", Toast.LENGTH_SHORT);
				toast.show();
				v.setVisibility(View.INVISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		});

		btnLegendBeanbag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				disableLegendTemporarily();
				v.startAnimation(blink);
				Toast toast = Toast.makeText(v.getContext(), "Beanbag", Toast.LENGTH_SHORT);
				toast.show();
				v.setVisibility(View.INVISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		});

		btnLegendBeanbagLovenest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				disableLegendTemporarily();
				v.startAnimation(blink);
				Toast toast = Toast.makeText(v.getContext(), "Beanbag Lovenest", Toast.LENGTH_SHORT);
				toast.show();
				v.setVisibility(View.INVISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		});

		btnLegendPremier.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				disableLegendTemporarily();
				v.startAnimation(blink);
				Toast toast = Toast.makeText(v.getContext(), "Premier", Toast.LENGTH_SHORT);
				toast.show();
				v.setVisibility(View.INVISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		});

		btnLegendAisle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				disableLegendTemporarily();
				v.startAnimation(blink);
				Toast toast = Toast.makeText(v.getContext(), "Aisle", Toast.LENGTH_SHORT);
				toast.show();
				v.setVisibility(View.INVISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		});

	}

	public void disableLegendTemporarily() {

		// Only direct ImageButton children of layoutLegend lose their listeners.
		LinearLayout layoutLegend = (LinearLayout) findViewById(R.id.layoutLegend);
		try {
			for (int i = 0; i <= layoutLegend.getChildCount(); i++) {
				View seat = layoutLegend.getChildAt(i);
				if (seat instanceof ImageButton) {
					if (seat != null)
						seat.setOnClickListener(null);
				}
			}
		} catch (Exception e) {
			return;
		} finally {
			// Restore the legend listeners after a short delay
			Handler handler = new Handler();  
			// Runs in finally, so the listeners are rebuilt after 2 seconds even if the loop
			// throws; initLegend sets them all again with a new animation.
			handler.postDelayed(new Runnable() {  
				public void run() {  
					initLegend();
				}  
			}, 2000);
		}
	}

	@Override
	public void onNetworkUnavailable() {

		// Losing the network ends the session only while the plan is still loading; after
		// seatsHaveLoaded the chosen seats are kept.
		if (!hasSeatsLoaded) {
			if (progressDialog != null && (progressDialog.isShowing()))
				progressDialog.dismiss();
			expireBookingSession("Sorry there was a problem retreiving the cinema seating layout.");
		}
	}

	public void zoomIn() {

		mWebView.getSettings().setLoadWithOverviewMode(false);

		// Trace from 0: the first press reaches 1 and enables zoom out; the fourth press reaches 4
		// and disables zoom in.
		scaleValue++;
		if (scaleValue == scaleAmount) {
			disableZoomIn(); 
		}

		if (scaleValue == 1)
			enableZoomOut();

		mWebView.loadUrl("javascript:scale_up()");
	}

	public void zoomOut() {

		// Trace from 4: one press reaches 3 and re-enables zoom in; reaching 0 restores overview
		// mode and disables zoom out.
		scaleValue--;
		if (scaleValue == scaleAmount - 1)
			enableZoomIn();
		if(scaleValue == 0){
			mWebView.getSettings().setLoadWithOverviewMode(true);
			disableZoomOut();
		}			

		mWebView.loadUrl("javascript:scale_down()");
	}

	public void enableZoomIn() {

		ImageButton btnZoomIn = (ImageButton) findViewById(R.id.btnZoomIn);

		btnZoomIn.setEnabled(true);
		// Alpha runs from 0 to 255; the image and the background are set separately, and disabling
		// uses 64, about a quarter opacity.
		btnZoomIn.setAlpha(255);
		btnZoomIn.getBackground().setAlpha(255);

		btnZoomIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				zoomIn();
			}
		});	 					
	}

	public void disableZoomIn() {

		ImageButton btnZoomIn = (ImageButton) findViewById(R.id.btnZoomIn);

		btnZoomIn.setEnabled(false);
		btnZoomIn.setAlpha(64);
		btnZoomIn.getBackground().setAlpha(64);

		// Clearing the listener, as well as disabling, keeps a press from calling zoomIn past
		// scaleAmount.
		btnZoomIn.setOnClickListener(null);							
	}

	public void enableZoomOut() {

		ImageButton btnZoomOut = (ImageButton) findViewById(R.id.btnZoomOut);

		btnZoomOut.setEnabled(true);
		btnZoomOut.getBackground().setAlpha(255);
		btnZoomOut.setAlpha(255);



		btnZoomOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				zoomOut();
			}
		});	 					
	}

	public void disableZoomOut() {

		ImageButton btnZoomOut = (ImageButton) findViewById(R.id.btnZoomOut);

		btnZoomOut.setEnabled(false);
		btnZoomOut.getBackground().setAlpha(64);
		btnZoomOut.setAlpha(64);

		btnZoomOut.setOnClickListener(null);		
	}


	/* 
	 * Async Methods...
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Filled by reserveSeats; onPostExecute treats null as a failure.
		 */
		List reservedSeats = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			progressDialog = SkApplication.showLoadingDialogMessage(SeatingWebActivity.this, "Reserving seats...", true);
			// Non-cancellable so the user can't dismiss the dialog and leave the screen while the
			// reservation is in flight.
			progressDialog.setCancelable(false);

		}

		@Override
		protected Void doInBackground(Void... params) {

			// A failed session sets a message in bapi.errors, then cancels the task.
			if (!bapi.newSession()) {
				bapi.errors = "Sorry, a problem occurred creating your session.";
				// After cancel(true), AsyncTask runs onCancelled instead of onPostExecute.
				cancel(true);
			} else {
				try {
					reservedSeats = bapi.reserveSeats(seatsToBook, Integer.toString(SkApplication.performanceId));
				} catch(Exception ex) {
					cancel(true);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (isCancelled() || (reservedSeats == null)) {
				// The message from bapi.errors is trimmed; a blank one falls back to the generic
				// text.
				String message = bapi.errors.trim();
				if (message.equals(""))
					message = "Seats could not be reserved.";
				showDialogOK(message);
				return;
			}

			// The seat count is passed on so the loyalty card screen knows how many seats were
			// booked.
			if (loyaltyGetCardsAmount() > 0)
				showLoyaltyCardSelection(seatsToBook.size());
			else
				showDiscount();

		}

		@Override
		protected void onCancelled() {
			// With a connection the user returns to the performance screen; without one, to the
			// movie list.
			runOnUiThread(new Runnable() {
				public void run() {
					if (hasConnection()) 
						showPerformance();
					else
						showMovieList();
				}
			});

		}

	}

}
