/*
 * Shared base activity for the app's screens: it hosts each layout inside a common frame, runs
 * navigation, builds the cinema, time and type filter bars with their overlay fragments, and keeps
 * booking sessions, push registration and saved loyalty cards in step. onResume rebinds the
 * connectivity receiver, closes overlays, redraws header, buttons and colours, then runs the login
 * and push prompts and push registration. Most show methods start the next activity and finish
 * this one, and the startActivity override tags each intent so checkTime on the next screen can
 * decide whether to reset the time filter. Selections live in static SkApplication fields; flags
 * and cards live in SkPreferences.
 */
package com.evrara.tab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.feeds.ConnectivityReceiver;
import com.evrara.tab.tasks.BookingCompleteTask;
import com.evrara.tab.tasks.CheckoutTask;
import com.evrara.tab.tasks.CreditCardTask;
import com.evrara.tab.tasks.DiscountTask;
import com.evrara.tab.tasks.MessageTask;
import com.evrara.tab.tasks.MiMoneyTask;
import com.evrara.tab.tasks.PerformanceTask;
import com.evrara.tab.tasks.ProfileEditTask;
import com.evrara.tab.tasks.PushRegisterTask;
import com.evrara.tab.tasks.SeatingUnreservedTask;
import com.evrara.tab.ui.BookingCounter;
import com.evrara.tab.ui.MovieHeadingTimer;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the network listener so the ConnectivityReceiver built in onCreate and bound in
 * onResume can report changes; both callbacks are passed on to the fragment tagged "main" by
 * reflection.
 */
public class BaseActivity extends FragmentActivity implements ConnectivityReceiver.OnNetworkAvailableListener {
	
	/**
	 * Start DEBUG Settings
	 */
	final private String TAG = BaseActivity.class.getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * End DEBUG Settings
	 */
	
	protected boolean isOffline = false;
	/**
	 * Filled in onCreate from getLocalClassName(); onBackPressed, showCinemasForMovie and the area
	 * button listener compare against this stored name instead of asking again.
	 */
	public String currentActivityName = "";
	/**
	 * Cast from getApplication() in onCreate; the null check there leaves an already assigned
	 * value in place.
	 */
	public SkApplication skApp;
	/**
	 * Created lazily by cancelBooking on first use; the back-to-seating dialog builds a fresh one
	 * each time its OK is pressed.
	 */
	Bapi bapi = null;
	/**
	 * Holds the intent given to backToPerformances until its Yes button copies the cinema fields
	 * from it; a second call before the answer replaces the stored intent.
	 */
	Intent pendingCinemaData = null;
	BookingCounter counter;
	/**
	 * Made anew by initMovieHeader on each header setup; onPause and a touch on the heading scroll
	 * view cancel it.
	 */
	MovieHeadingTimer headingCarousel;
	/**
	 * Created in onCreate, bound in every onResume and unbound only in onDestroy; hasConnection
	 * reports connected while it is null.
	 */
	ConnectivityReceiver connectivityReceiver = null;
	/**
	 * Message for the managed text dialogs: expireBookingSession and showDialogOK set it,
	 * onCreateDialog shows it and resets it to "", and a null or blank value makes onCreateDialog
	 * build no dialog at all.
	 */
	public String dialogMessage = "";
	String dialogMovieId;
	/**
	 * Most recently created dialog; many paths dismiss the showing one before opening another, and
	 * onPause dismisses it so it does not outlive the screen.
	 */
	public Dialog alertDialog = null;
	public ProgressDialog progressDialog = null;
	/**
	 * Last screen-loading task started by a show method; onStop cancels it with interruption, but
	 * only while its status is RUNNING.
	 */
	public AsyncTask<Void, Void, Void> displayTask = null;
    static boolean hasSeenDashboard = false;
    /**
     * Labels of the More Options dialog, kept as a field because the item listener indexes into it
     * and matches entries by object identity.
     */
    CharSequence[] items;
    
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
        
        // Portrait is switched to landscape here; a landscape or any other orientation value
        // leaves the requested orientation alone.
        int orientation = this.getResources().getConfiguration().orientation;
    	
    	if(Configuration.ORIENTATION_PORTRAIT == orientation) {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}

    	if (skApp == null) {
        	skApp  = (SkApplication)getApplication();
    	}
    	
    	// Store current activity's local class name
    	currentActivityName = "" + this.getLocalClassName();
    	
        // Add last activity to preferences
        SharedPreferences sharedPrefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
        final Editor editor = sharedPrefs.edit();
        // lastActivity is rewritten on every creation, so it names the screen created most
        // recently; commit writes synchronously before onCreate continues.
        editor.putString("lastActivity", this.getLocalClassName());
        editor.commit();
        
        // Only constructed here; it starts reporting once onResume binds it.
        connectivityReceiver = new ConnectivityReceiver(this);
        
    }
    
	@Override
    protected void onStart() {
        super.onStart();
        // Paired with Tracker.endSession in onStop, so each visible period of the screen is one
        // session.
        Tracker.startSession(this);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Bound on each resume; there is no matching unbind in onPause or onStop, only in
    	// onDestroy.
    	connectivityReceiver.bind(this);
    
    	// First, destroy any fragments
    	SkApplication.killOverlays(this);
     
    	// display the correct action bar buttons
    	initHeader();
    	// Header first, then buttons, then colours: initButtons calls setCinemaText, which blanks
    	// cinemaName when cinemaId is 0, and initStyle then recolours the views those buttons live
    	// in.
    	initButtons();
    	initStyle();
    	
    	// Navigation methods set allowTouch to false as they leave; the screen that comes to the
    	// front sets it back here.
    	SkApplication.allowTouch = true;
    	
        // Prompt user to login
        this.promptLogin();
        
        // Both promptLogin and this prompt may assign alertDialog; when both show, the field keeps
        // only the push prompt, which is created last.
        promptReceivePush();
	    // Runs on every resume; the GCM and server checks inside decide whether any registration
	    // work is actually started.
	    this.checkPushRegistration();
        
    	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Dismissing here keeps a showing dialog from outliving the window when a navigation
		// method finishes this activity.
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
		}
		
		// Stops the heading scroll timer; initMovieHeader starts a new one on the next resume.
		if (headingCarousel != null) {
			headingCarousel.cancel();
		}
		
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        
        if (displayTask != null) {
        	// A PENDING or FINISHED task is left alone; cancel(true) also interrupts a background
        	// thread that is running.
        	if (displayTask.getStatus() == AsyncTask.Status.RUNNING) {
        		displayTask.cancel(true);
        	}
        }
        
        Tracker.endSession(this);
        
        SharedPreferences sharedPrefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
        final Editor editor = sharedPrefs.edit();
        // The selected cinema id is stored on every stop, whichever screen is stopping, so the
        // value reflects the last screen stopped.
        editor.putInt("lastCinemaId", SkApplication.cinemaId);
        editor.commit();
    }
	
	@Override
	protected void onDestroy() {
        // Any exception from unbinding is ignored so super.onDestroy still runs.
        try {
        if ( connectivityReceiver != null ) {
				connectivityReceiver.unbind(this);
        }
		} catch (Exception e) {
			
		}
		super.onDestroy();
	}

	/**
	 *  Store has_mc_number flag in preferences
	 */
	public void persistMcNumber() {
		// add has_mc_number to preferences
        SharedPreferences sharedPrefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
        final Editor editor = sharedPrefs.edit();
        // Mirrors the static SkApplication.hasMcNumber into SkPreferences; callers set the static
        // field before calling this.
        editor.putBoolean("hasMcNumber", SkApplication.hasMcNumber);
        editor.commit();
	}
	
	/**
	 * Prompt the user for their login details (once only and if they're not already logged in)
	 */
	public void promptLogin() {
		
		boolean activated = true;
		
		if(activated){

			// Don't prompt me on the login page
	        if (this.getLocalClassName().equals("ProfileLoginActivity")) {

	        	// Reaching the login screen clears the pending prompt, so it is not offered
	        	// afterwards until promptForLogin is raised again.
	        	SkApplication.promptForLogin = false;

	        } else {
	        	
	        	// only if we've seen the screen before
	        	if ( this.hasSeenActivityBeforeCheck() ) {

	        		// The prompt needs this screen's "seen" flag to be set already;
	        		// hasSeenActivityBeforeCheck only reads it, so a screen whose flag was never
	        		// set does not prompt.
	        		if ( SkApplication.promptForLogin ) {

	        			// Cleared before the dialog is built, so the prompt appears once per time
	        			// promptForLogin is raised, whichever button is pressed.
	        			SkApplication.promptForLogin = false;

	        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        			builder.setMessage("Do you wish to login using your profile details?")
	        			.setCancelable(false)
	        			.setPositiveButton("Login", new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int id) {
	        					showProfileLogin();
	        				}
	        			})
	        			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int id) {
	        					dialog.cancel();
	        				}
	        			});
	        			alertDialog = builder.create();
	        			alertDialog.show();

	        		} else {
	        			
		        		// With no prompt pending and a stored profile, a MessageTask is started
		        		// only while hasCheckedMessages is false.
		        		if(SkApplication.savedProfileId != 0) {
		        			if(!SkApplication.hasCheckedMessages) {
	        					MessageTask msg = new MessageTask(this);
	        					msg.execute((Void) null);
	        				}
		        			
		        			// execute returns at once, so this test sees hasNewMessages as it
		        			// stood before the task just started has finished.
		        			if(SkApplication.hasNewMessages) {
		        				// initMessages lowers hasNewMessages first, so one resume shows
		        				// the dialog and the next does not repeat it.
		        				initMessages();
		        			}
		        		}
	        		}

	        	}
	        }
	    }

	}
	
	/**
	 * Prompt user for permission to receive push messages
	 */
	public void promptReceivePush() {
		SharedPreferences prefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
		// The key is absent only until one of the buttons writes it, so the question returns on
		// each resume until answered; setCancelable(false) removes the back-key way out.
		if (!prefs.contains("receivePush")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Do you wish to receive push messages?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Yes and No both store an answer, which is what stops the question from
					// coming back.
					setShowPush(true);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					setShowPush(false);
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	
	public void saveProfileId() {

		// A zero profileId means nobody is logged in, and nothing is saved.
		if(SkApplication.profileId != 0) {
			
			SharedPreferences sharedPrefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
			
			// A change of profile marks the device as not registered on the server, so the next
			// registerSkServer run starts a PushRegisterTask for the new profile.
			if (SkApplication.savedProfileId != SkApplication.profileId) {
			    GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);
			}

	        // Keeps the static copy equal to what is written to SkPreferences under "profileId".
	        SkApplication.savedProfileId = SkApplication.profileId;
	        final Editor editor = sharedPrefs.edit();
	        editor.putInt("profileId", SkApplication.profileId);
	        editor.commit();
	            
			
		}
	}
	
	@Override
	public void setContentView(int layoutResID) {

		// Every layout is hosted inside R.layout.main; the id passed in is inflated separately
		// below rather than set as the whole content.
		super.setContentView(R.layout.main);
        ViewGroup contentView = (ViewGroup) findViewById(R.id.contentView);

        // fall back to the main layout
        if (contentView == null) {
            // Layouts without a contentView container use layoutMain; one of the two ids must be
            // present because contentView is used unchecked below.
            contentView = (ViewGroup)findViewById(R.id.layoutMain);
        }
        
        // Inflated with no parent, so the root's XML layout params are dropped; addView at index 0
        // gives it the container's default params and places it before any existing children, so
        // overlays added later draw on top.
        View content = getLayoutInflater().inflate(layoutResID, null, false);
        contentView.addView(content, 0);
        
        try {
        	// The params type follows the container: FrameLayout params first, LinearLayout params
        	// after a ClassCastException; any other container keeps its default height.
        	FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.FILL_PARENT;
            content.setLayoutParams(lp);
        } catch (Exception e) {

        	try {
        		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content.getLayoutParams();
        		lp.height = ViewGroup.LayoutParams.FILL_PARENT;
        		content.setLayoutParams(lp);
        	} catch (Exception e2) {

        	}
        }

	}
	
    /**
     * Method fires if the orientation of the device changes and then updates the screen accordingly
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    
    	// A freshly defaulted Configuration is the reference; any new orientation that differs
    	// from its value pins rotation with SCREEN_ORIENTATION_NOSENSOR in place of the landscape
    	// request from onCreate.
    	Configuration defaultConfig = new Configuration();
		defaultConfig.setToDefaults();
		
		// Call base onConfigurationChanged
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation != defaultConfig.orientation) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		
    }
    
    /**
     * Show movie club
     */
    public void showMovieClub() {
    	
    	// allowTouch stays false until the next screen's onResume sets it back; the same pattern
    	// recurs in most show methods below.
    	SkApplication.allowTouch = false;
    	
    	Intent intent = new Intent(getApplicationContext(), MovieClubActivity.class);
        startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        // Finishing here means the back stack keeps only the new screen; onBackPressed rebuilds
        // backward navigation by screen name instead.
        this.finish();
    	
    }

    /**
     * Show movie listing called from button in XML. Prevents browsing away from the booking flow
     */
    public void showMovieListFromXml(View v) {
    	
    	// On booking screens the list is reached only through a confirmation whose Yes cancels the
    	// booking first.
    	if (isBooking()) {
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage("Are you sure you want to cancel your booking?")
    		.setCancelable(false)
    		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				cancelBooking();
    				showMovieList();
    			}
    		})
    		.setNegativeButton("No", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    			}
    		});
    		alertDialog = builder.create();
    		alertDialog.show();
    		
    	} else {
    		
    		// Outside a booking, tapping while already on the movie list does nothing.
    		if (!this.getLocalClassName().equals("MovieListActivity")) {
    			showMovieList();
    		}
    		
    	}
    	
    }
    
    /**
     * Show movie listing
     */
    public void showMovieList() {

    	// Already on the list: onResume is called directly to refresh in place, rerunning receiver
    	// binding, overlay cleanup, header setup and the prompts without starting a new activity.
    	if ( this.getLocalClassName().equals(SkApplication.F_CLASS_MOVIE_LIST) ) {

    		this.onResume();

    	} else {

    		SkApplication.allowTouch = false;
    		
    		// reset time
    		if ( this.isBooking() || SkApplication.isComingSoon ) {

    			// Leaving a booking or a coming-soon view puts the time filter back to "Anytime"
    			// with id 0.
    			SkApplication.timeId = 0;
            	SkApplication.timeName = "Anytime";

    		}
    		
    		if (this.isBooking()) {
    			// Done after the time reset; cancelBooking stops the booking counter and tells the
    			// server only when a connection exists.
    			this.cancelBooking();
    		}
	    	
	    	Intent intent = new Intent(getApplicationContext(), MovieListActivity.class);
	        startActivity(intent);
	        
	        // just a simple activity animation
	        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
	        
	        this.finish();

    	}

    }
    
    /**
     * Show movie detail
     */
    public void showMovieDetail() {
    	
    	// Passes movie id 0 through to the detail screen's intent extra.
    	this.showMovieDetail(0);

    }
    
    /**
     * Show movie detail
     */
    public void showMovieDetail(int movieId) {
    	
    	SkApplication.allowTouch = false;
    	
    	// leaving the booking flow resets the time and cancels the booking
    	if ( this.isBooking() ) {

        	// Same reset as in showMovieList, but here only when leaving a booking, not for coming
        	// soon.
        	SkApplication.timeId = 0;
        	SkApplication.timeName = "Anytime";
        	
        	this.cancelBooking();

    	}
    	// The image loader's memory cache is cleared before the detail screen opens, as
    	// onBackPressed also does on every back press.
    	SkApplication.imageLoader.clearMemoryCache();
    	
    	Intent intent = new Intent(getApplicationContext(), MovieDetailActivity.class);
    	intent.putExtra("com.evrara.tab.movieId", movieId);
        startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        this.finish();
    	
    }
    
    /**
     * Show news listing called from button in XML
     */
    public void showNewsListFromXml(View v) {
    	
    	showNewsList();
    	
    }
    
    /**
     * Show news listing
     */
    public void showNewsList() {
    	
    	// Only phones open a separate news screen; on tablets the call does nothing.
    	if(!SkApplication.isTablet) {
    		SkApplication.allowTouch = false;
    		Intent intent = new Intent(getApplicationContext(), NewsListActivity.class);
    		startActivity(intent);
    		
    		// just a simple activity animation
    		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
    		
    		// destroy the calling activity
    		this.finish();
    	}
    	
    }
    
    /**
     * Show news detail
     */
    public void showNewsDetail(String id, String type) {
    	
    	// Already on the detail screen: the new id and type are written into it and onResume
    	// reloads it in place.
    	if(this.getLocalClassName().equals("NewsDetailActivity")) {
    		((NewsDetailActivity)this).newsId = id;
    		((NewsDetailActivity)this).newsType = type;
    		
    		this.onResume();
    	} else {
			SkApplication.allowTouch = false;
			
			Intent intent = new Intent(getApplicationContext(), NewsDetailActivity.class);
			intent.putExtra("com.evrara.tab.newsId", id);
			intent.putExtra("com.evrara.tab.newsType", type);
			
			startActivity(intent);
			
			// just a simple activity animation
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
			this.finish();
			
    	}
    	
    }
    
    /**
     * Show news detail overlay
     */
    public void showNewsDetailOverlay(String id, String type) {

    	FragmentManager fragmentManager = getSupportFragmentManager();
    	// Every overlay uses the tag "overlay", which is how this and the other overlay methods
    	// find the current one.
    	Fragment fragment = fragmentManager.findFragmentByTag("overlay");

    	// Same overlay type already open: only its fields change and its onResume reruns, so there
    	// is no animation and no second fragment.
    	if(fragment != null && fragment.getClass() == NewsDetailFragment.class) {

    		((NewsDetailFragment)fragment).newsId = id;
    		((NewsDetailFragment)fragment).type = type;
    		((NewsDetailFragment)fragment).onResume();

    	} else {

    		if (fragment != null) {

    			// An open overlay of another type is removed first; the flag is true here because
    			// something is being replaced.
    			SkApplication.killOverlaysWithReplace(this, true);

    		}

    		FragmentTransaction ft = fragmentManager.beginTransaction();

    		ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);

    		fragment = NewsDetailFragment.newInstance(id, type);
    		// This overlay goes into contentView, while the filter overlays below go into
    		// fragmentArea.
    		ft.add(R.id.contentView, fragment, "overlay");
			try {
    		// commit throws once the activity's state has been saved; the exception is dropped and
    		// the overlay simply does not appear.
    		ft.commit();
			} catch(Exception e) {
				
			}
    		
    	}

    }
    
    /**
     * Show performances
     */
    public void showPerformance() {
    	
    	SkApplication.allowTouch = false;
    	
    	// Stored in displayTask so onStop can cancel it while it runs; the same pattern follows in
    	// the other task-based show methods.
    	displayTask = new PerformanceTask(this);
    	displayTask.execute();
    	
    }
    
    /**
     * Show unreserved seating page
     */
    public void showSeatingUnreserved() {
    	
    	SkApplication.allowTouch = false;
    	
    	displayTask = new SeatingUnreservedTask(this);
    	displayTask.execute();
    	
    }
    
    /**
     * Show reserved seating page
     */
    public void showSeatingWeb() {
    	
    	SkApplication.allowTouch = false;
    	
    	// Reserved seating is shown as a web form
    	Intent intent = new Intent(getApplicationContext(), SeatingWebActivity.class);
        startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        this.finish();
    	
    }
    
    /**
     * Show dashboard
     */
    public void showDashboard() {
    
    	// Unlike most show methods, this one leaves allowTouch unchanged.
    	Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
        startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        this.finish();
    	
    }
    
    /**
     * Show discount
     */
    public void showDiscount(JSONArray cards) {
    	SkApplication.allowTouch = false;
    	
    	
    	// The cards are handed to the task before execute is called.
    	displayTask = new DiscountTask(this);
    	((DiscountTask)displayTask).addCards(cards);
    	displayTask.execute();
    	
    }
    
    /**
     * Show discount
     */
    public void showDiscount() {
    	
    	SkApplication.allowTouch = false;
    	
    	displayTask = new DiscountTask(this);
    	displayTask.execute();
    	
    }
    
    /**
     * Show checkout
     */
    public void showCheckout() {
    	
    	SkApplication.allowTouch = false;
    	
    	displayTask = new CheckoutTask(this);
    	displayTask.execute();
    	
    }
    
    /**
     * Show credit card
     */
    public void showCreditCard() {
    	
    	SkApplication.allowTouch = false;
    	
    	displayTask = new CreditCardTask(this);
    	displayTask.execute();
    	
    }
     
    /**
     * Show messages
     */
    public void showMessages() {
    
    	Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
        startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        this.finish();
    	
    }
    
    /**
     * Show miMoney
     */
    public void showMiMoney() {
    	
    	SkApplication.allowTouch = false;
    	
    	displayTask = new MiMoneyTask(this);
    	displayTask.execute();
    	
    }
    
    /**
     * Show booking complete page
     */
    public void showBookingComplete() {

    	SkApplication.allowTouch = false;

    	displayTask = new BookingCompleteTask(this);
    	displayTask.execute();
    	
    }
     
    /**
     * Show search page
     */
    public void showSearch() {
    	
    	SkApplication.allowTouch = false;
    	
    	Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
        startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        this.finish();
    	
    }
    
    /**
     * Show booking history listing
     */
    public void showBookingHistoryList() {
    	
    	SkApplication.allowTouch = false;
    	
        Intent intent = new Intent(getApplicationContext(), BookingHistoryListActivity.class);		
		intent.putExtra("isOffline", this.isOffline);		
    	
    	startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        this.finish();
    	
    }
    
    /**
     * Show profile login
     */
	public void showProfileLogin() {
		
		// With stored profiles, the saved profile is loaded through ProfileEditTask unless its
		// static profile is already set, in which case the edit screen opens directly; with no
		// profiles, the login screen opens with no email.
		if(SkApplication.userProfiles != null && SkApplication.userProfiles.size() > 0) {
			if(ProfileEditTask.profile == null) {
				new ProfileEditTask(this,SkApplication.savedProfileId).execute();
			} else {
				this.showProfileEdit();
			}
		} else {
			showProfileLogin(null);
		}
	}
    
    public void showProfileLogin(String email) {
    	
    	SkApplication.allowTouch = false;
    	
        Intent intent = new Intent(getApplicationContext(), ProfileLoginActivity.class);
                
        // email may be null, as showProfileLogin() passes when there are no profiles.
        intent.putExtra("email", email);
    	
    	startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        this.finish();
    	
    }

	/**
     * Show profile selection
     */
    public void showProfileSelection() {
    	
    	SkApplication.allowTouch = false;
    	
        Intent intent = new Intent(getApplicationContext(), ProfileSelectActivity.class);
    	
    	startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        this.finish();
    	
    }
	
    /**
     * Show profile edit page
     */
    public void showProfileEdit() {
    	
    	SkApplication.allowTouch = false;
    	
        Intent intent = new Intent(getApplicationContext(), ProfileEditActivity.class);
    	
    	startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        this.finish();
    	
    }
    
    /**
     * Show profile check email page
     */
    public void showProfileCheckEmail() {
    	
    	SkApplication.allowTouch = false;
    	
        Intent intent = new Intent(getApplicationContext(), ProfileCheckEmailActivity.class);
    	
    	startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        this.finish();
    	
    }
    
    public void showForgotPassword() {
    	SkApplication.allowTouch = false;
    	
        Intent intent = new Intent(getApplicationContext(), ProfileForgotPasswordActivity.class);
    	
    	startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        this.finish();
    }
    
    /**
     * Show Why Register page
     */
	public void showWhyRegister() {
		SkApplication.allowTouch = false;
		
		Intent intent = new Intent(getApplicationContext(), WhyRegisterActivity.class);
		
		startActivity(intent);
		
		// just a simple activity animation
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
		
		this.finish();
	}
    
    /**
     * Show profile registration page
     */
    public void showProfileRegister(String email) {
    	
    	SkApplication.allowTouch = false;
    	
        Intent intent = new Intent(getApplicationContext(), ProfileRegisterActivity.class);
        intent.putExtra("email", email);
    	
    	startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        this.finish();
    	
    }
    
    /**
     * Show booking history detail page
     */
    public void showBookingHistoryDetail(String bookingId) {
    	
    	SkApplication.allowTouch = false;

        Intent intent = new Intent(getApplicationContext(), BookingHistoryDetailActivity.class);
        // bookingId must be a decimal integer string; Integer.parseInt throws
        // NumberFormatException otherwise, before anything is started.
        intent.putExtra("bookingId", Integer.parseInt(bookingId));
        // The offline flag is handed on in the intent, as showBookingHistoryList also does.
        intent.putExtra("isOffline", this.isOffline);
    	
    	startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        this.finish();
    	
    }
    
    /**
     * A method to check or set whether the current activity has been seen before and
     * saves preference to disk for future reference
     */
	protected boolean hasSeenActivityBefore() {
		
		// Set up key for pref file
    	String preferenceName = "seen" + this.getLocalClassName();

    	// Get pref file from disk
        SharedPreferences sharedPrefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
        
        // Check if file has this value yet, which will only happen the first time the activity has been seen
        boolean hasSeenActivityBefore = sharedPrefs.getBoolean(preferenceName, false);
        
        // If this is the 1st time seeing activity, register it in prefs
        if (!hasSeenActivityBefore) {
        	// Only the first call per screen writes the flag. Example: on MovieListActivity the
        	// key "seenMovieListActivity" is absent, so the first call returns false and stores
        	// true; every later call returns true until clearSeenActivities resets it.
        	final Editor editor = sharedPrefs.edit();
            editor.putBoolean(preferenceName, true);
            editor.commit();
        }
        
        // return value tells calling activity if it is the 1st time the activity has been seen
        return hasSeenActivityBefore;
        
	}
    
	/**
     * A method to check whether the current activity has been seen before
     * without setting the new preference if it is false.
     */
	public boolean hasSeenActivityBeforeCheck() {

		// Set up key for pref file
    	String preferenceName = "seen" + this.getLocalClassName();
    	
    	// Get pref file from disk
        SharedPreferences sharedPrefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
        
        // Check if file has this value yet, which will only happen the first time the activity has been seen
        boolean hasSeenActivityBefore = sharedPrefs.getBoolean(preferenceName, false);
        
        // Same key as hasSeenActivityBefore, but read only, so calling this never marks the screen
        // as seen.
        return hasSeenActivityBefore;
        
	}
	
	/**
     * A method to clear which activities have been seen previously
     */
	public void clearSeenActivities() {
		
		// Only these two screens have their seen flags reset; other screens keep theirs.
		String[] activityNames = new String[] {
				"MovieListActivity",
				"MovieDetailActivity"
    			};
		
		// Get pref file from disk
		SharedPreferences sharedPrefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
		final Editor editor = sharedPrefs.edit();

		for (int i = 0; i < activityNames.length; i++) {
			// Set up key for pref file
	    	String preferenceName = "seen" + activityNames[i];
			// false is stored rather than the key removed; reads with default false treat both
			// alike. Each pass commits on its own.
			editor.putBoolean(preferenceName, false);
			editor.commit();
		}
		
        // After the flags are reset the list opens, and its seen flag now reads false again.
        showMovieList();
        
	}
	
	/**
	 * Receives results from calling sub activities and sets values accordingly
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		boolean newCommercial, newComingSoon;

		// Overlays are closed for every result, before the request code is examined.
		SkApplication.killOverlays(this);

		if(resultCode == RESULT_OK) {

			int returnToList;
			
			switch (requestCode) {

			// Both cinema pickers return the same extras and share this handling.
			case SkApplication.AREA_FILTER_ACTIVITY_REQUEST_CODE:
			case SkApplication.CINEMAS_FOR_MOVIE_ACTIVITY_REQUEST_CODE:
				int oldCinemaId = SkApplication.cinemaId;
				// A missing extra yields 0; comparing with the old id decides whether anything
				// else changes.
				SkApplication.cinemaId = data.getIntExtra("com.evrara.tab.cinemaId", 0);
				
				// if they haven't changed the cinema, don't change anything
				if (oldCinemaId == SkApplication.cinemaId) {
					
					// Unchanged cinema: nothing else is updated, only overlays are closed.
					SkApplication.killOverlays(this); 
					
				} else { 
					
					// Copies id, name, region and type from the result; returnToList then decides
					// whether the list reloads.
					this.setCinemaFromIntent(data); 
					
					returnToList = data.getIntExtra("com.evrara.tab.returnToList", 0);
					if (returnToList == SkApplication.RETURN_TO_MOVIELIST) {

						// if the selected cinema is not a private cinema, switch to commercial mode
						if (SkApplication.type != 3) {
							if (!SkApplication.isCommercial) {
								SkApplication.isCommercial = true;
							}
						}
						// The booking session id is cleared before the list reloads with the new
						// cinema.
						SkApplication.bapiSessionId = "";
						SkApplication.killOverlays(this);
						showMovieList();
					}
					
				}
				
				break;
				
			case SkApplication.TIME_FILTER_ACTIVITY_REQUEST_CODE:
				SkApplication.timeId = data.getIntExtra("com.evrara.tab.timeId", 0);
				SkApplication.timeName = data.getStringExtra("com.evrara.tab.timeName");
				// A missing name becomes "" so header code can call equals on it.
				if (SkApplication.timeName == null) {
					SkApplication.timeName = "";
				}
				SkApplication.bapiSessionId = "";
				// Performances reload with the new time filter and no session id.
				showPerformance();
				break;

			case SkApplication.TYPE_FILTER_ACTIVITY_REQUEST_CODE: 
				
				newCommercial = data.getBooleanExtra("com.evrara.tab.isCommercial", true);
				newComingSoon = data.getBooleanExtra("com.evrara.tab.isComingSoon", false);

				// Must run before the two assignments below: setTypeFilterCinema reads the old
				// isCommercial to tell a switch of mode from staying in the same one.
				setTypeFilterCinema(newCommercial, newComingSoon);
				
				SkApplication.isCommercial = newCommercial;
				SkApplication.isComingSoon  = newComingSoon;
				// Recolours this screen in the new mode before the list opens.
				initStyle();
				showMovieList();
				
				break;

			default:
				break;
				
			}			

		} else {
			
			// Cancelled or other non-OK result: buttons and colours are redrawn after the overlays
			// close.
			SkApplication.killOverlays(this); 
			
			initButtons();
			initStyle();
		}

	}
	
	/**
	 * Absent int extras become 0 and absent string extras null; cinemaId is written again even
	 * when onActivityResult has already set it.
	 */
	public static void setCinemaFromIntent(Intent data) {
		
		SkApplication.cinemaId = data.getIntExtra("com.evrara.tab.cinemaId", 0);
		SkApplication.cinemaName = data.getStringExtra("com.evrara.tab.cinemaName");
		SkApplication.regionId = data.getIntExtra("com.evrara.tab.regionId", 0);
		SkApplication.regionName = data.getStringExtra("com.evrara.tab.regionName");
		SkApplication.type = data.getIntExtra("com.evrara.tab.type", 0);
		SkApplication.typeName = data.getStringExtra("com.evrara.tab.typeName");
		
	}
	
	/**
	 * Opens the area filter with movie id 0 and return target 0.
	 */
	public void showAreaFilter() {
		
		this.showAreaFilter(0, 0);
		
	}
	
	/**
	 * Show the area filter overlay for the entire cinema list
	 */
	public void showAreaFilter(int movieId, int returnTo) {
		 
		// In coming-soon mode no area filter opens.
		if (!SkApplication.isComingSoon) {

			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag("overlay");

			// Same overlay already open: nothing happens.
			if (fragment != null && fragment.getClass() == AreaFilterFragment.class) {

			} else {

				if (fragment != null) {

					// The flag is true only when an overlay of another type is being replaced.
					SkApplication.killOverlaysWithReplace(this, true);

				} else {

					SkApplication.killOverlaysWithReplace(this, false);

				}

				FragmentTransaction ft = fragmentManager.beginTransaction();

				ft.setCustomAnimations(R.anim.slide_down_in, R.anim.slide_up_out);

				fragment = AreaFilterFragment.newInstance(movieId, returnTo);
				// Filter overlays sit in fragmentArea under the shared "overlay" tag, so
				// isOverlayDisplaying and onBackPressed find them.
				ft.add(R.id.fragmentArea, fragment, "overlay");
				try {
				ft.commit();
				} catch (Exception e) {
					
				}
				
				// initButtons installs the normal area listener, so the closing listener below has
				// to be set after it or it would be overwritten.
				initStyle();
				initButtons();
				
				final LinearLayout btnAreaFilter = (LinearLayout)findViewById(R.id.layoutFilterArea);
				btnAreaFilter.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {

						// On CinemaDetailsActivity without a chosen cinema (id below 1) the button
						// does not close the overlay, so a cinema has to be picked there first.
						if (!BaseActivity.this.getLocalClassName().equals(
								"CinemaDetailsActivity")
								|| SkApplication.cinemaId >= 1) {
				
							SkApplication.killOverlays(BaseActivity.this);
							initStyle();
							initButtons();
						
						}
						
					}
				
				});
				
				// Shows the selected-state arrow while the overlay is open; initCinemaStyle later
				// puts back the plain one.
				flipCinemaArrow();

			}

		}

	}
	
	/**
	 * Show the area filter overlay for only cinemas showing the currently selected movie
	 */
	public void showCinemasForMovie() {
	
		// On the movie list the cinemas-for-movie overlay is not used: a chosen cinema opens the
		// closest-cinema overlay, otherwise the area filter.
		if (currentActivityName.equals(SkApplication.F_CLASS_MOVIE_LIST)) {

			if (SkApplication.cinemaId != 0) {
				this.showClosestCinema();
			} else {
				this.showAreaFilter();
			}

		} else {

			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag("overlay");

			// Unlike showAreaFilter, an open overlay of the same type is replaced, not kept.
			if (fragment != null) {

				SkApplication.killOverlaysWithReplace(this, true);

			} else {

				SkApplication.killOverlaysWithReplace(this, false);

			}

			FragmentTransaction ft = fragmentManager.beginTransaction();

			ft.setCustomAnimations(R.anim.slide_down_in, R.anim.slide_up_out);

			// The overlay is built for the static SkApplication.movieId.
			fragment = CinemasForMovieFragment.newInstance(SkApplication.movieId);
			ft.add(R.id.fragmentArea, fragment, "overlay");
			try {
			ft.commit();
			} catch (Exception e) {
				
			}
			
			initStyle();
			initButtons();
			
			final LinearLayout btnAreaFilter = (LinearLayout)findViewById(R.id.layoutFilterArea);
			btnAreaFilter.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {

					SkApplication.killOverlays(BaseActivity.this);
					initStyle();
					initButtons();
					
				}
			
			});
			
			flipCinemaArrow();

		}

	}

	/**
	 * Show the closest cinema overlay
	 */
	public void showClosestCinema() {
		
		// Nothing opens in coming-soon mode.
		if (!SkApplication.isComingSoon) {
		
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("overlay");

			if (fragment != null) {

				SkApplication.killOverlaysWithReplace(this, true);

			} else {

				SkApplication.killOverlaysWithReplace(this, false);

			}

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_down_in, R.anim.slide_up_out);

			fragment = ClosestCinemaFragment.newInstance();
			ft.add(R.id.fragmentArea, fragment, "overlay");
			try {
			ft.commit();
			} catch (Exception e) {
				
			}
			
			initStyle();
			initButtons();

			final LinearLayout btnAreaFilter = (LinearLayout)findViewById(R.id.layoutFilterArea);
			btnAreaFilter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					SkApplication.killOverlays(BaseActivity.this);
					initStyle();
					initButtons();

				}

			});

			flipCinemaArrow();

		}

    }
	
	/**
	 * Swap arrow based on whether commercial or nouveau
	 */
	public void flipCinemaArrow() {
	
		// Assumes the current layout has layoutFilterArea with imageFilterCinema inside it;
		// neither lookup is null-checked.
		LinearLayout btnFilterArea = (LinearLayout)findViewById(R.id.layoutFilterArea);
		ImageView arrow = (ImageView)btnFilterArea.findViewById(R.id.imageFilterCinema);
		Drawable d;

		// This test recurs across the file: when it holds the plain drawables and styles are used,
		// otherwise the n_-prefixed ones, so a commercial cinema of type 3 also takes the n_ set.
		if (SkApplication.isCommercial && SkApplication.type != 3) {

			d = getResources().getDrawable(R.drawable.filter_arrow_selected);

		} else {

			d = getResources().getDrawable(R.drawable.n_filter_arrow_selected);

		}
		
		arrow.setImageDrawable(d);
		
	}
	
	/**
	 * Show the time filter overlay
	 */
	public void showTimeFilter() {
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag("overlay");

		// Same overlay already open: nothing happens.
		if(fragment != null && fragment.getClass() == TimeFilterFragment.class) {

		} else {

			if (fragment != null) {

				SkApplication.killOverlaysWithReplace(this, true);

			} else {

				SkApplication.killOverlaysWithReplace(this, false);

			}

			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.setCustomAnimations(R.anim.slide_down_in, R.anim.slide_up_out);

			fragment = TimeFilterFragment.newInstance();
			ft.add(R.id.fragmentArea, fragment, "overlay");
			try {
			ft.commit();
			} catch (Exception e) {
				
			}

			initStyle();
			initButtons();

			final LinearLayout btnTimeFilter = (LinearLayout)findViewById(R.id.layoutFilterTime);
			// Replaces the listener that initTimeButtons just set, so a second tap closes the
			// overlay instead of reopening it.
			btnTimeFilter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					SkApplication.killOverlays(BaseActivity.this);
					initStyle();
					initButtons();

				}

			});

			// Selected arrow while open; initTimeStyle restores the plain one.
			ImageView arrow = (ImageView)btnTimeFilter.findViewById(R.id.imageFilterTime);
			Drawable d;

			if (SkApplication.isCommercial && SkApplication.type != 3) {

				d = getResources().getDrawable(R.drawable.filter_arrow_selected);

			} else {

				d = getResources().getDrawable(R.drawable.n_filter_arrow_selected);

			}

			arrow.setImageDrawable(d);

		}

    }
	
	/**
	 * Show the type filter overlay
	 */
	public void showTypeFilter() {
		
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("overlay");
		if(fragment != null && fragment.getClass() == TypeFilterFragment.class) {

		} else {

			// Closes overlays with killOverlays rather than killOverlaysWithReplace, and the
			// overlay slides up instead of down.
			SkApplication.killOverlays(this);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_up_in, R.anim.slide_up_out);

			fragment = TypeFilterFragment.newInstance();
			ft.add(R.id.fragmentArea, fragment, "overlay");
			try {
			ft.commit();
			} catch (Exception e) {
				
			}

			initStyle();
			initButtons();

			final LinearLayout btnTypeFilter = (LinearLayout)findViewById(R.id.layoutFilterType);
			btnTypeFilter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					SkApplication.killOverlays(BaseActivity.this);
					initStyle();
					initButtons();

				}

			});

			// Null-checked here since not every layout has the type arrow.
			ImageView imageFilterTypeArrow = (ImageView)findViewById(R.id.imageFilterTypeArrow);

			if (imageFilterTypeArrow != null) {

				if (SkApplication.isCommercial && SkApplication.type != 3) {

					imageFilterTypeArrow.setImageResource(R.drawable.footer_arrow_selected);

				} else {

					imageFilterTypeArrow.setImageResource(R.drawable.n_footer_arrow_selected);

				}

			}

		}

	}
	
	/**
	 * Show the more options dialog
	 */
	public void showMoreTemporaryDialog() {
		// On booking screens a warning comes first; building the menu dialog cancels the booking,
		// as onCreateDialog shows.
		if(isBooking()) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Please note changing one of these options will cancel your booking")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Managed dialog: onCreateDialog builds it on the first showDialog for this id
					// and the activity reuses it until removeDialog, so the item list and the
					// booking cancel are computed only at that first build.
					showDialog(SkApplication.DIALOG_TEMPORARY_MORE);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
			
	 	} else {
	 		showDialog(SkApplication.DIALOG_TEMPORARY_MORE);
	 	}
	}
	
	/**
	 * Disable the default search
	 */
	@Override
	public boolean onSearchRequested() {
	
		// Returning true without starting a search makes the search key do nothing.
		return true;
	
	}
	
	/**
	 * Hides the keyboard when enter is pressed on the given view
	 * @param view
	 */
	public void keyBoardCloseFix(final View view) {

		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;

				// Only the ENTER key-down is consumed; other keys and the matching key-up return
				// false and reach the view.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						handled = true;

					}
				}

				return handled;

			}

		});

	}
	
	/**
	 * Method to help close the keyboard when switching between activities
	 */
	public void closeKeyboard() {
	
		try {
		
			//this closes the keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides only when the input method is active for the focused view.
			if (imm.isActive(getCurrentFocus())) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		
		} catch (Throwable e) {
		
			throw e;
		
		}
		
	}
	
	/**
	 * Checks if an overlay is being displayed
	 * 
	 * @return true if displaying
	 */
	public boolean isOverlayDisplaying() {
		
		Fragment f = getSupportFragmentManager().findFragmentByTag("overlay");
		
		// Counts as displaying only when the fragment exists, its view has been created and that
		// view is VISIBLE.
		return f != null && f.getView() != null && f.getView().getVisibility() == View.VISIBLE;
		
	}

	/**
	 * Override default back button behaviour to give the user the ability to cancel out of a booking
	 */
	@Override
	public void onBackPressed() {

		// Cleared on every back press, whichever branch follows.
		SkApplication.imageLoader.clearMemoryCache();
		
		// Back first closes an open overlay. On a booking screen other than performances, it
		// shows dialog 1, whose Yes cancels the booking. Otherwise it navigates by screen name, and the
		// movie list asks before exiting.
		if(isOverlayDisplaying()) {
			
			SkApplication.killOverlays(this);
			initButtons();
			initStyle();
		
		} else if ( isBooking() && !this.getLocalClassName().equals(SkApplication.F_CLASS_PERFORMANCES)) {
			
			// The time filter is reset before the dialog, so it stays reset even if the user
			// answers No.
			SkApplication.timeId = 0;
        	SkApplication.timeName = "Anytime";
        	
			if (alertDialog != null) {
				if (alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
			}
			// Yes in this dialog cancels the booking and opens performances; No only closes it.
			showDialog(SkApplication.DIALOG_CHECKOUT_CANCEL);
			
		} else {
			
			closeKeyboard();

			try {
				// Pending fragment transactions are flushed before deciding; if that throws, back
				// does nothing this time.
				getSupportFragmentManager().executePendingTransactions();
			} catch (Exception e) {
				return;
			}
			
			// The movie list asks before finishing instead of navigating elsewhere.
			if (this.getLocalClassName().equals("MovieListActivity")) {
				
				if (alertDialog != null) {
					if (alertDialog.isShowing()) {
						alertDialog.dismiss();
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage("Are you sure you want to exit?")
		    	.setCancelable(false)
		    	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			BaseActivity.this.finish();
		    		}
		    	})
		    	.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			dialog.cancel();
		    		}
		    	});
		    	alertDialog = builder.create();
				alertDialog.show();
				
			} else if ( this.currentActivityName.equals(SkApplication.F_CLASS_BOOKING_HISTORY_DETAIL) ) {
				
				// Show booking history listing
				this.showBookingHistoryList();
			
			} else if ( this.currentActivityName.equals("SearchActivity") ||
						this.currentActivityName.equals(SkApplication.F_CLASS_MOVIE_DETAIL) ||
						this.getLocalClassName().equals("NewsListActivity") ||
						this.getLocalClassName().equals("CinemaDetailsActivity") ||
						this.getLocalClassName().equals("MovieClubActivity") ||
						this.getLocalClassName().equals("ProfileEditActivity") ||
						this.getLocalClassName().equals("AboutActivity")) {
				
				// Show movie listing
				this.showMovieList();
			
			} else if (this.getLocalClassName().equals("NewsDetailActivity")) {

				// showNewsList does nothing on tablets, so the movie list is used there instead.
				if(SkApplication.isTablet) {
			        this.showMovieList();
				} else {
					this.showNewsList();
				}
				
			} else if (this.getLocalClassName().equals(SkApplication.F_CLASS_PROFILE_CHECK_EMAIL) || 
						this.getLocalClassName().equals(SkApplication.F_CLASS_PROFILE_SELECT) || 
						this.getLocalClassName().equals(SkApplication.F_CLASS_PROFILE_FORGOT_PASSWORD)) {
				
				// Show profile login
		        this.showProfileLogin();
		        
			} else if (this.getLocalClassName().equals(SkApplication.F_CLASS_PROFILE_REGISTER)) {

				// Show profile check email
				this.showProfileCheckEmail();
			} else if (this.getLocalClassName().equals(SkApplication.F_CLASS_PROFILE_EDIT)) {
				// Show profile login or profile selection depending on current user profiles
				if(SkApplication.userProfiles != null && SkApplication.userProfiles.size() > 1) {
					// More than one profile opens the selection screen; a null list, an empty one
					// or one profile goes to showProfileLogin.
					this.showProfileSelection();
				} else {
					this.showProfileLogin();
				}
			} else {
				
				// Show movie detail or movie listing
				if ( SkApplication.movieId != 0 ) {
					// Any other screen returns to the current movie's detail when one is set, else
					// to the list.
					this.showMovieDetail(SkApplication.movieId);
				} else {
			        this.showMovieList();
				}
				
			}
			
		}
		
	}
	
	/**
	 * Show the more options dialog when the menu key is pressed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// The hardware menu key opens the same More Options dialog as the footer button.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			this.showMoreTemporaryDialog();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	 /**
     * Converts a viewgroup to a bitmap for placing as background
     * @param view The viewgroup
     */
    public void convertViewGroupToBitmap(ViewGroup view) {
    	
    	if( !view.isDrawingCacheEnabled() ) {
    		view.setDrawingCacheEnabled(true);
    	}
    	
    	// UNSPECIFIED lets the view measure at its wanted size; laying it out at 0,0 with that
    	// size fills the drawing cache.
    	view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0,0,view.getMeasuredWidth(),view.getMeasuredHeight());
        // The cache is copied before removeAllViews, so the snapshot still shows the children that
        // are then removed.
        Bitmap b = Bitmap.createBitmap(view.getDrawingCache());
        view.removeAllViews();
        // The view keeps its look as a static background but no longer has live children.
        view.setBackgroundDrawable(new BitmapDrawable(b));
    	
    }
	
	/**
	 * Initialise the sharing buttons
	 * @param view the view containing the buttons
	 * @param movieName the movie name
	 * @param movieId the movie ID
	 */
	public void initSharing(View view, final String movieName, final String movieId) {
		
		// Both buttons are looked up inside the given view, not the activity layout.
		ImageView fb_image = (ImageView) view.findViewById(R.id.btnFacebook);
		fb_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				shareFacebook(movieName, movieId);
				
			}
		});
		
		ImageView tw_image = (ImageView) view.findViewById(R.id.btnTwitter);
		tw_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				shareTwitter(movieName);
				
			}
		});
		
	}
	
	/**
	 * Share on Facebook
	 * @param movieTitle the movie title
	 * @param movieId the movie ID
	 */
	public void shareFacebook(String movieTitle, String movieId) {
		
		// Opens the Facebook sharer page in a browser through ACTION_VIEW, with the movie id and
		// title placed in the query string.
		Intent browserIntent = new Intent("android.intent.action.VIEW",Uri.parse("http://www.facebook.com/sharer.php?u=http://www.cinemaco.example/sharer.php?mid="+movieId+"&t="+movieTitle));
		startActivity(browserIntent);

	}
	
	/**
	 * Share on Twitter
	 * @param movieTitle the movie title
	 */
	public void shareTwitter(String movieTitle) {
		
		// Opens Twitter's status page with a prefilled text in which "+" stands for spaces.
		Intent browserIntent = new Intent("android.intent.action.VIEW",Uri.parse("http://mobile.twitter.com/home?status=Checking+out+"+movieTitle+"+on+my+amazing+Android+CinemaCo+App+@cinemaco"));
		startActivity(browserIntent);
		
	}
	
	private boolean isBooking() {
		
		boolean isBooking = false;
		
		// Only these six screens count as booking; the F_CLASS_ constants are compared with local
		// class names, so they must hold those names.
		if (	this.getLocalClassName().equals(SkApplication.F_CLASS_SEATING_RESERVED) ||
				this.getLocalClassName().equals(SkApplication.F_CLASS_SEATING_UNRESERVED) ||
				this.getLocalClassName().equals(SkApplication.F_CLASS_CHECKOUT) ||
				this.getLocalClassName().equals(SkApplication.F_CLASS_MIMONEY) ||
				this.getLocalClassName().equals(SkApplication.F_CLASS_CREDIT_CARD) ||
				this.getLocalClassName().equals(SkApplication.F_CLASS_DISCOUNT) ) {
			
			isBooking = true;
			
		} else {
			
			isBooking = false;
			
		}
		return isBooking;
		
	}
	
	/**
     * Method to handle booking session expiry
     */
	public void bookingExpired(){
		
		
    	// setCancelable(false) leaves Ok as the only way out, and Ok goes to the movie list.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("Your booking has expired.")
    	.setCancelable(false)
    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			showMovieList();
    		}
    	});
    	alertDialog = builder.create();
    	try {
    		// show can throw when the window is no longer valid; that exception is dropped.
    		alertDialog.show();
    	} catch (Exception e) {
    		
    	}
    	
    }
	
	/**
     * Init the booking timer based on the booking session expiry parameter
     * 
     */
	public void initBookingTimer(){

		// clear any timers running
		if(SkApplication.bookingCounter != null) {
			// The previous counter is cancelled so only one ticks at a time.
			SkApplication.bookingCounter.cancel();
		}

		// get milliseconds until the booking expires
		// set timer with that amount of time
		if(SkApplication.bapiSessionExpires != null) {
			
			Date startDate = new Date();
			// Milliseconds left in the session. Example: an expiry 570000 ms after now gives a
			// counter of 570000 ms ticking every 1000 ms, that is 570 ticks.
			long diffInMs = (SkApplication.bapiSessionExpires.getTimeInMillis() - startDate.getTime());
			
	        SkApplication.bookingCounter = new BookingCounter(diffInMs, 1000L, this);         
	        SkApplication.bookingCounter.start();
			
		}
		
	}
    
	public void expireBookingSession() {
	
		// An empty message makes the overload below use the default expiry text.
		this.expireBookingSession("");
		
	}
	
	
    /**
     * Show dialog saying that the booking session has expired
     */
    public void expireBookingSession(final String message) {

    	dialogMessage = message;
    	
    	// Both null and "" fall back to R.string.flashBookingExpired.
    	if (message == null || message.equals("")) {
    		
    		dialogMessage = getString(R.string.flashBookingExpired);

    	}
    	
    	if (alertDialog != null) {
    		if (alertDialog.isShowing()) {
    			alertDialog.dismiss();
    		}
    	}
		// The dialog's OK cancels the booking and returns to the movie list.
		showDialog(SkApplication.DIALOG_BOOKING_FAILED);
    	
    }

    /**
     * Cancel the current booking
     */
    public void cancelBooking() {
    	
		// cancel the counter
		if (SkApplication.bookingCounter != null) {
			// The counter stops first so it cannot fire for a cancelled session.
			SkApplication.bookingCounter.cancel();
		}

		if (bapi == null) {
			bapi = new Bapi(this);
		}

		// Without a connection only the local counter stops; the server is not told.
		if (hasConnection()) {
			bapi.cancelBooking();
		}
        
    }
    
    /**
     * Method to show different movie dialogs
     */
    public void showMovieDialog(final String movieId) {
     	
    	dialogMovieId = movieId;

    	if (alertDialog != null) {
    		if (alertDialog.isShowing()) {
    			alertDialog.dismiss();
    		}
    	}
    	showDialog(SkApplication.DIALOG_MOVIE_LONGCLICK);
    	
    }
    
    /**
     * Method to show a dialog with only the OK button
     */
    public void showDialogOK(String message) {
     
    	try {
    		// The old managed dialog is removed first so onCreateDialog runs again and picks up
    		// the new message; otherwise the first built dialog would be shown again.
    		removeDialog(SkApplication.DIALOG_GENERIC_OK_MESSAGE);
    	} catch(Exception e) {
		
		}
	
		// A null or whitespace-only message shows nothing, but the earlier dialog has still been
		// removed.
		if (message == null) {
			return;
		} else if (message.trim().equals("")) {
			return;
		} else {
			dialogMessage = message;
			
			if (alertDialog != null) {
				if (alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
			}

			try {
			showDialog(SkApplication.DIALOG_GENERIC_OK_MESSAGE);
			} catch(Exception e) {
				
			}
		}
		
    }
    
	/**
	 * Creates the managed dialogs for the given id
	 */
    @Override
    protected Dialog onCreateDialog(int id) {
		
    	// Activate control for search button on any type of dialog (stops default searchbar appearing)
		DialogInterface.OnKeyListener onSearchKeyListener = new DialogInterface.OnKeyListener() { 
		    // Consumes the first SEARCH key press on dialogs that use this listener; auto-repeats
		    // and all other keys pass through.
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        // Consume the search key
		        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
		    	    return true;
		        }
		        return false;
		    }
		};

		// Create a listener that just cancel the dialog
		DialogInterface.OnClickListener onClickCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				removeDialog(id);
			}
		};
		
    	// Local variable shadowing the field; most branches store the new dialog in both, the
    	// field for later dismissal and the local as the return value.
    	Dialog alertDialog = null;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	if(id == SkApplication.DIALOG_TEMPORARY_MORE) {
    		// Building the menu while on a booking screen cancels that booking.
    		if (isBooking()) {
    			cancelBooking();
    		}
    		
    		final CharSequence itemProfile = "My Profile";
    		final CharSequence itemDashboard = "Dashboard";
    		final CharSequence itemClubCards = "Club Card Management";
    		final CharSequence itemBookingHistory = "Booking History";
    		final CharSequence itemNews = "News";
    		final CharSequence itemMessages = "Messages";
    		final CharSequence itemCinema = "Cinema Details";
    		final CharSequence itemMovieClub = "SK Club";
    		final CharSequence itemReintroduce = "Show Tutorials";
    		final CharSequence itemAbout = "About";
    		final CharSequence itemTerms = "Terms and Conditions";
    		final CharSequence itemTurnOnPush = "Turn on push messages";
    		final CharSequence itemTurnOffPush = "Turn off push messages";
        	
    		boolean has_cards = false;
    		if(loyaltyGetCardsAmount() > 0) {
    			has_cards = true;
    		}
        	
    		// Items depend on three checks: Messages needs hasMessages, Dashboard needs a saved
    		// profile with hasMcNumber, Club Card Management needs saved cards. Example: all three
    		// true gives 11 items; none gives 8. The push toggle is always last.
    		if (SkApplication.hasMessages) {
    			if (SkApplication.savedProfileId != 0 && SkApplication.hasMcNumber){
    				if(has_cards) {
	    	    		final CharSequence[] tmpItems = { itemProfile, itemDashboard, itemMessages, itemBookingHistory, itemCinema, itemMovieClub, itemReintroduce, itemClubCards, itemAbout, itemTerms, getMoreTextPush(itemTurnOnPush, itemTurnOffPush) };
	    	    		items = tmpItems;
    				} else {
    					final CharSequence[] tmpItems = { itemProfile, itemDashboard, itemMessages, itemBookingHistory, itemCinema, itemMovieClub, itemReintroduce, itemAbout, itemTerms, getMoreTextPush(itemTurnOnPush, itemTurnOffPush) };
    	    			items = tmpItems;
    				}
    			} else if(has_cards) {
	    			final CharSequence[] tmpItems = { itemProfile, itemMessages, itemBookingHistory, itemCinema, itemMovieClub, itemReintroduce, itemClubCards, itemAbout, itemTerms, getMoreTextPush(itemTurnOnPush, itemTurnOffPush) };
	    			items = tmpItems;
    			} else {
    				final CharSequence[] tmpItems = { itemProfile, itemMessages, itemBookingHistory, itemCinema, itemMovieClub, itemReintroduce, itemAbout, itemTerms, getMoreTextPush(itemTurnOnPush, itemTurnOffPush) };
    				items = tmpItems;
    			}
    		} else {
    			if (SkApplication.savedProfileId != 0 && SkApplication.hasMcNumber){
    				if(has_cards) {
    					final CharSequence[] tmpItems = { itemProfile, itemDashboard, itemBookingHistory, itemCinema, itemMovieClub, itemReintroduce, itemClubCards, itemAbout, itemTerms, getMoreTextPush(itemTurnOnPush, itemTurnOffPush) };
    					items = tmpItems;
    				} else {
    					final CharSequence[] tmpItems = { itemProfile, itemDashboard, itemBookingHistory, itemCinema, itemMovieClub, itemReintroduce, itemAbout, itemTerms, getMoreTextPush(itemTurnOnPush, itemTurnOffPush) };
    					items = tmpItems;
    				}
    			} else {
    				if(has_cards) {
    					final CharSequence[] tmpItems = { itemProfile, itemBookingHistory, itemCinema, itemMovieClub, itemReintroduce, itemClubCards, itemAbout, itemTerms, getMoreTextPush(itemTurnOnPush, itemTurnOffPush) };
    					items = tmpItems;
    				} else {
    					final CharSequence[] tmpItems = { itemProfile, itemBookingHistory, itemCinema, itemMovieClub, itemReintroduce, itemAbout, itemTerms, getMoreTextPush(itemTurnOnPush, itemTurnOffPush) };
    					items = tmpItems;
    				}
    			}
    		}
        	
    		// Setup dialog box
        	builder.setTitle("MORE OPTIONS");
        	// Items are matched with == against the constants above; this works because items
        	// holds those same objects, including the one getMoreTextPush returns.
        	builder.setItems(items, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int position) {
        			
        			if (position >= items.length) {
        				dialog.dismiss();
        			}
        			
        			// Handle item selection
        			if (items[position] == itemDashboard) {
        				// Choosing the screen already shown only closes the menu; the same pattern
        				// repeats for each item below.
        				if(getLocalClassName().equals("DashboardActivity")) {
        					dialog.dismiss();
        					return;
        				}
        				
        				// Show profile dashboard
        				showDashboard();
        			}
        			
        			if (items[position] == itemClubCards) {
        				if(getLocalClassName().equals("ClubCardActivity")) {
        					dialog.dismiss();
        					return;
        				}
        				
        				// Show club cards
        				showLoyaltyCards();
        			}
        			
        			if (items[position] == itemMessages) {
        				if(getLocalClassName().equals("MessageActivity")) {
        					dialog.dismiss();
        					return;
        				}
        				
        				// Show messages
        				showMessages();
        			}
        			
        			if (items[position] == itemBookingHistory) {
        				if(BaseActivity.this.getLocalClassName().equals("BookingHistoryListActivity")) {
        					dialog.dismiss();
        					return;
        				}
        				
        				// Show booking history activity
        				showBookingHistoryList();
        			}
        			
        			if (items[position] == itemProfile) {
        				// Any screen whose class name contains "Profile" counts as the profile
        				// section.
        				if(getLocalClassName().indexOf("Profile") != -1) {
        					dialog.dismiss();
        					return;
        				}
        				
        				// Show profile login or profile selection
    					if(SkApplication.userProfiles != null && SkApplication.userProfiles.size() > 1) {
        					showProfileSelection();
        				} else {
        					showProfileLogin();
        				}
        			}
        			
                    if (items[position] == itemNews) {
        				if(getLocalClassName().equals("NewsListActivity")) {
        					dialog.dismiss();
        					return;
        				}
        				
        				// Show news activity
                        showNewsList();
                    }
                    
                    if (items[position] == itemCinema) {
        				if(getLocalClassName().equals("CinemaDetailsActivity")) {
        					dialog.dismiss();
        					return;
        				}
        				
        				// Show cinema details
                        showCinemaDetails();
        			}

        			if (items[position] == itemAbout) {
        				if(getLocalClassName().equals("AboutActivity")) {
        					dialog.dismiss();
        					return;
        				}
        				
        				// Show about activity
                        showAbout();
        			}
                    
                    if (items[position] == itemMovieClub) {
        				if(getLocalClassName().equals("MovieClubActivity")) {
        					dialog.dismiss();
        					return;
        				}
        				
        				// Show movie club activity
                        showMovieClub();
        			}
 
        			if (items[position] == itemTerms) {
        				if(getLocalClassName().equals("TermsActivity")) {
        					dialog.dismiss();
        					return;
        				}
        				
        				// Show terms activity
                        showTerms();
        			}
                    
                    if (items[position] == itemReintroduce) {
        				// Dismissed first, then the seen flags are cleared and the list opens.
        				dialog.dismiss();

        				// Show the tutorials again
                        clearSeenActivities();
        			}
                    
                    if (items[position] == itemTurnOnPush || items[position] == itemTurnOffPush) {
        				// Flips the stored preference, then restarts this screen with the same
        				// intent and no animation, so the recreated menu shows the other label.
        				setShowPush();
        				Intent intent = getIntent();
        				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        				finish();
        				// (0,0) after finish and after startActivity suppresses both transitions;
        				// startActivity here also adds callingActivity to the reused intent.
        				overridePendingTransition(0, 0);

        				startActivity(intent);
        				overridePendingTransition(0, 0);

        			}

        		}
        	});
        	
        	this.alertDialog = builder.create();
        	// Cancelable, unlike the other dialogs here, so back closes the menu.
        	this.alertDialog.setCancelable(true);
        	alertDialog = this.alertDialog;

    	} else if(id == SkApplication.DIALOG_PROFILE_EDIT_SUCCESS) {
        	// Non-cancelable; OK is the only way out and may move on to login or profile
        	// selection.
        	builder.setMessage("Your profile has been saved.")
        	.setCancelable(false)
        	.setNegativeButton("OK", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
        			// No profile list opens login; more than one profile opens selection; exactly
        			// one or an empty list only closes the dialog.
        			if ( SkApplication.userProfiles == null ) {
        				showProfileLogin();
        			} else if (SkApplication.userProfiles.size() > 1) {
        				showProfileSelection();
        			}
        		}
        	})
        	.setOnKeyListener(onSearchKeyListener);

        	this.alertDialog = builder.create();
        	alertDialog = this.alertDialog;

    	} else if(id == SkApplication.DIALOG_NEWS_LOAD_ERROR) {
        	// Its OK also closes any open overlay.
        	builder.setMessage("Sorry, there was a problem loading the news. Please check your connection.")
        	.setCancelable(false)
        	.setNegativeButton("OK", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
        			SkApplication.killOverlays(BaseActivity.this); 
        		}
        	})
        	.setOnKeyListener(onSearchKeyListener);

        	this.alertDialog = builder.create();
        	alertDialog = this.alertDialog;

    	} else if(id == SkApplication.DIALOG_REGISTRATION_SUCCESS) {
        	builder.setMessage("Details saved succesfully. Check your email for login details.")
        	.setCancelable(false)
        	.setNegativeButton("OK", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
					showProfileLogin();
        		}
        	})
        	.setOnKeyListener(onSearchKeyListener);

        	this.alertDialog = builder.create();
        	alertDialog = this.alertDialog;

    	} else if(id == SkApplication.DIALOG_CANCEL_REGISTRATION) {
        	builder.setMessage("Are you sure you wish to cancel registration?")
        	.setCancelable(false)
        	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
					// Yes replays onBackPressed, so where the user lands follows its rules, e.g.
					// the register screen goes to the check-email screen.
					onBackPressed();
        		}
        	})
        	.setNegativeButton("No", onClickCancel)
        	.setOnKeyListener(onSearchKeyListener);

        	this.alertDialog = builder.create();
        	alertDialog = this.alertDialog;

    	} else if(id == SkApplication.DIALOG_BOOKING_TO_MOVIELIST) {
        	builder.setMessage("Are you sure you wish to cancel this booking?")
        	.setCancelable(false)
        	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			// Same question as the checkout cancel dialog, but Yes goes to the movie list
        			// instead of performances.
        			cancelBooking();
        			dialog.dismiss();
        			showMovieList();
        		}
        	})
        	.setNegativeButton("No", onClickCancel)
        	.setOnKeyListener(onSearchKeyListener);
        	
        	this.alertDialog = builder.create();
        	alertDialog = this.alertDialog;

    	} else if(id == SkApplication.DIALOG_CHECKOUT_CANCEL) {
        	builder.setMessage("Are you sure you wish to cancel this booking?")
        	.setCancelable(false)
        	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			cancelBooking();
        			dialog.dismiss();
        			showPerformance();
        		}
        	})
        	.setNegativeButton("No", onClickCancel)
        	.setOnKeyListener(onSearchKeyListener);
        	
        	this.alertDialog = builder.create();
        	alertDialog = this.alertDialog;

    	} else if(id == SkApplication.DIALOG_CHECKOUT_TERMS) {
        	
    		// The terms and conditions page that TermsActivity shows, over the booking
    		WebView terms = new WebView(this);
    		// A WebView loading R.string.termsUrl is the dialog's whole content.
    		terms.loadUrl(getString(R.string.termsUrl));
    		this.alertDialog = builder.setView(terms).setNegativeButton("OK", onClickCancel).create();
    		alertDialog = this.alertDialog;

    	} else if(id == SkApplication.DIALOG_MOVIE_LONGCLICK) {
    		
    		alertDialog = null;
        	
    	} else if(id == SkApplication.DIALOG_BOOKING_FAILED) {
    		
    		if (dialogMessage != null) {
    			// A blank message produces no dialog, so showDialog displays nothing.
    			if (dialogMessage.trim().equals("")) {
    				
    				alertDialog = null;
    				
    			} else {
    				
    				builder.setMessage(dialogMessage)
    				.setCancelable(false)
    				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						cancelBooking();
    						showMovieList();
    					}
    				})
    				.setOnKeyListener(onSearchKeyListener);

    				this.alertDialog = builder.create();
    				// Cleared after building so the next build without a new message yields no
    				// dialog.
    				dialogMessage = "";

    				alertDialog = this.alertDialog;
    				
    			}
    			
    		} else {
    			
    			alertDialog = null;
    			
    		}

    	} else if(id == SkApplication.DIALOG_GENERIC_OK_MESSAGE) {
    		
    		if (dialogMessage != null) {
    			if (dialogMessage.trim().equals("")) {
    				
    				alertDialog = null;
    				
    			} else {
    				
    				builder.setMessage(dialogMessage)
    				.setCancelable(false)
    				.setNegativeButton("OK", onClickCancel)
    				.setOnKeyListener(onSearchKeyListener);

    				this.alertDialog = builder.create();
    				dialogMessage = "";
    				alertDialog = this.alertDialog;

    			}
    		} else {

    			alertDialog = null;

    		}

    	} else if(id == SkApplication.DIALOG_BOOKING_TO_SEATS) {
        	// Cancel only closes; OK cancels the booking on the server and returns to the seating
        	// step for the performance.
        	builder.setMessage("Are you sure you want to go back to seating?")
        	.setCancelable(false)
        	.setNegativeButton("Cancel", onClickCancel)
        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
        			removeDialog(id);

					SkApplication.allowTouch = false;

					// A new Bapi is built here and its cancelBooking is called directly, without
					// the connection check in this class's cancelBooking.
					bapi = new Bapi(BaseActivity.this);
					bapi.cancelBooking();

					// performanceIsReserved picks the web seating form or the unreserved seating
					// task.
					if (SkApplication.performanceIsReserved) {
						// Redirect to reserved seating
						showSeatingWeb();
						
					} else {
						
						// Redirect to unreserved seating
					    showSeatingUnreserved();
						
					}

        		}
        	})
        	.setOnKeyListener(onSearchKeyListener);
        	this.alertDialog = builder.create();
        	alertDialog = this.alertDialog;

    	} else if(id == SkApplication.DIALOG_BOOKING_TO_PERFORMANCES) {
        	// OK goes back to performances without calling cancelBooking here.
        	builder.setMessage("Are you sure you want go back to performances?")
        	.setCancelable(false)
        	.setNegativeButton("Cancel", onClickCancel)
        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
        			removeDialog(id);

					SkApplication.allowTouch = false;
        			
					showPerformance();

        		}
        	})
        	.setOnKeyListener(onSearchKeyListener);
        	
        	this.alertDialog = builder.create();
        	alertDialog = this.alertDialog;

    	} else {

        	// Ids without a branch produce no dialog.
        	alertDialog = null;

    	}

    	return alertDialog;
    }

	public void setShowPush() {
		// Toggles the stored choice: true becomes false, false becomes true, and a missing key is
		// stored as false.
		SharedPreferences prefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
		if(prefs.contains("receivePush")) {
			setShowPush(!prefs.getBoolean("receivePush", false));
		} else {
			setShowPush(false);
		}
	}
	public void setShowPush(boolean show) {
		SharedPreferences prefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
		// commit writes synchronously, so getMoreTextPush sees the new value right away.
		prefs.edit().putBoolean("receivePush", show).commit();
	}
	
	/**
	 * Get the push toggle text for the more options dialog
	 * @param turnOn text shown when push messages are off
	 * @param turnOff text shown when push messages are on
	 * @return the text to show
	 */
	public CharSequence getMoreTextPush(CharSequence turnOn,
			CharSequence turnOff) {
		CharSequence title;
		SharedPreferences prefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
		// Stored true shows the turn-off label; stored false or no answer yet shows turn-on.
		if(prefs.contains("receivePush")) {
			if(prefs.getBoolean("receivePush", false)) {
				title = turnOff;
			} else {
				title = turnOn;
			}
		} else {
			title = turnOn;
		}
		return title;
	}
	
	/**
     * Show about listing
     */
    public void showAbout() {
    	
    	SkApplication.allowTouch = false;
    	
    	Intent intent;

    	intent = new Intent(getApplicationContext(), AboutActivity.class);
        
    	startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        //destroy the calling activity
        this.finish();
    	
    }
    
    /**
     * Show terms listing
     */
    public void showTerms() {
    	
    	SkApplication.allowTouch = false;
    	
    	Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
        
    	startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        //destroy the calling activity
        this.finish();
    	
    }

	
	/**
     * Show cinema details listing
     */
    public void showCinemaDetails() {
    	
    	SkApplication.allowTouch = false;
    	
    	// Coming-soon mode is switched off before opening, and the cinema, genre and time
    	// selections are reset with it.
    	if (SkApplication.isComingSoon) {
    		SkApplication.isComingSoon = false;
    		resetCinema();
    	}
    	
    	Intent intent = new Intent(getApplicationContext(), CinemaDetailsActivity.class);
        
    	startActivity(intent);
        
        // just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        // destroy the calling activity
        this.finish();
    	
    }
	
    @Override
	public void onNetworkAvailable() {

        // getMethod finds only public no-argument methods; fragments without one are skipped, and
        // exceptions thrown inside the method are also swallowed.
        Fragment fMain = getSupportFragmentManager().findFragmentByTag("main");
    	
        if (fMain != null) {
	    	try {
	    		
				Method sMethod = fMain.getClass().getMethod("onNetworkAvailable", new Class[]{});
		        sMethod.invoke(fMain, new Object[] {});
		        
			} catch (Exception e) {
				// If the method isn't defined in the fragment, this is what will handle it
			}

        }
        
	}
    
    @Override
	public void onNetworkUnavailable() {

        // Same reflective forwarding as onNetworkAvailable, for the lost-connection case.
        Fragment fMain = getSupportFragmentManager().findFragmentByTag("main");
    	
        if (fMain != null) {
	    	try {
	    		
				Method sMethod = fMain.getClass().getMethod("onNetworkUnavailable", new Class[]{});
		        sMethod.invoke(fMain, new Object[] {});
		        
			} catch (Exception e) {
				// If the method isn't defined in the fragment, this is what will handle it
			}

        }
        
	}
    
    public boolean hasConnection() {
    	
		// A null receiver counts as connected.
		return connectivityReceiver == null ? true : connectivityReceiver.hasConnection();
		
	}
    
	public void initHeader() {
		
		// Cinema, then movie, then time; initTimeHeader's checkTime may reset the time filter
		// before its text is drawn.
		this.initCinemaHeader();
		this.initMovieHeader();
		this.initTimeHeader();

	}
	
	public void initMovieHeader() {
		
		// No movie clears the name; a movie with a blank name leaves the header untouched.
		if (SkApplication.movieId == 0) {
			SkApplication.movieName = "";
			return;
		} else if(SkApplication.movieName.trim().equals("") && SkApplication.movieId != 0) {
			return;
		}
		
		TextView textMovieDetailName = (TextView)findViewById(R.id.textMovieDetailName);
		
		if (textMovieDetailName != null) {
				
			// Name shown in upper case; rating texts are set only when their views exist.
			textMovieDetailName.setText(SkApplication.movieName.toUpperCase());
				
			TextView textMovieRestriction = (TextView)findViewById(R.id.textMovieRestriction);
			TextView textMovieRestrictionReason = (TextView)findViewById(R.id.textMovieRestrictionReason);
				
			// Check this is part of the page and is populated
			if (textMovieRestriction != null) {
				
				textMovieRestriction.setText(SkApplication.movieRestriction);                        		
				
			}
			
			if (textMovieRestrictionReason != null) {
				
				textMovieRestrictionReason.setText(SkApplication.movieRestrictionReason);                        		
				
			}
			
			HorizontalScrollView scrollMovieHeading = (HorizontalScrollView)findViewById(R.id.scrollMovieHeading);
			
			if(scrollMovieHeading != null) {
				
				// Scroll the movie heading
		    	int timeOut = 40;
		    	
		    	// scroll slower on the web seating screen
		    	if (this.getLocalClassName().equals("SeatingWebActivity")) {
		    		timeOut *= 2;
		    	}
				
		    	// A new timer per call; the previous one is only cancelled by onPause or a touch.
		    	headingCarousel = new MovieHeadingTimer(10000000L, timeOut, this);
		    	headingCarousel.start();
		    	
				scrollMovieHeading.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// A touch stops the auto-scroll; returning false lets the scroll view
						// still handle the gesture.
						headingCarousel.cancel();
						return false;
					}
					
				});
				
			}
				
		}
		
	}
	
	public void initTimeHeader() {

		// checkTime runs first so a reset based on the calling screen shows up in the text below.
		this.checkTime();
		
		// Outside a booking an id of 0 means no time filter, so any leftover name such as
		// "Anytime" is blanked and the anytime resource text is shown instead.
		if (!isBooking() && SkApplication.timeId == 0) {
			SkApplication.timeName = "";
		}
		
		TextView textFilterTime = (TextView)findViewById(R.id.textFilterTime);
		
		if(textFilterTime != null) {
			if(SkApplication.timeName == null || SkApplication.timeName.equals("")) {
				textFilterTime.setText(getString(R.string.filterAnytime));
			} else {
				textFilterTime.setText(SkApplication.timeName);
			}
		}
		
	}

	public void initCinemaHeader() {

		TextView textFilterCinema = (TextView)findViewById(R.id.textFilterCinema);
		TextView textFilterCinemaType = (TextView)findViewById(R.id.textFilterCinemaType);

		// Checks if area menu button is part of the page
		if (textFilterCinema != null && textFilterCinemaType != null) {

			// That literal name is blanked when not in coming-soon mode, so the header falls back
			// to the all-cinemas text.
			if (SkApplication.cinemaName.equals("Comin soon") && !SkApplication.isComingSoon) {
				SkApplication.cinemaName = "";
			}
			
			if (!SkApplication.cinemaName.equals("")) {

				this.setCinemaText();

			} else {

				textFilterCinemaType.setText("");
				textFilterCinema.setText(getString(R.string.filterAllCinemas));   


			}

			TextView textFilterGenre = (TextView)findViewById(R.id.textFilterGenre);

			// With a genre set, the label reads e.g. "DRAMA AT" when a cinema is chosen, else
			// "DRAMA".
			if (textFilterGenre != null && !SkApplication.genreName.trim().equals("")) {

				if (SkApplication.cinemaId != 0) {
					textFilterGenre.setText(SkApplication.genreName.toUpperCase() + " AT");
				} else {
					textFilterGenre.setText(SkApplication.genreName.toUpperCase());
				}

			}

		}
	}

    public void initButtons() {
		
		this.initMovieButtons();
		this.initCinemaButtons();
		this.initTimeButtons();
    	this.initFooterButtons();

				
	}
	
	public void initMessages() {
		
		// Lowered first so the next promptLogin does not offer the dialog again.
		SkApplication.hasNewMessages = false;
		
		String message = "You have " + SkApplication.newMessageCount + " new message";
		// newMessageCount is a String: "1" gives "You have 1 new message. View them now?", "3"
		// gives "You have 3 new messages. View them now?".
		if ( !SkApplication.newMessageCount.equals("1") ) message = message + "s";
		message = message + ". View them now?";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{		        
			    showMessages();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
		
	}
	
	public void initMovieButtons() {
		TextView textMovieDetailName = (TextView)findViewById(R.id.textMovieDetailName);
		
		if(textMovieDetailName != null) {

			// Tapping the movie title returns to the list, through the cancel-booking dialog while
			// booking.
			textMovieDetailName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isBooking()) {
						showDialog(SkApplication.DIALOG_BOOKING_TO_MOVIELIST);
					} else {
						showMovieList();
					}
				}

			});

		}
	}
	
	public void initTimeButtons() {

		// Checks if time menu button is part of the page
		LinearLayout btnTimeLayout = (LinearLayout)findViewById(R.id.layoutFilterTime);

		if (btnTimeLayout != null) {

			// The old listener is removed first so coming-soon mode leaves the button with none.
			btnTimeLayout.setOnClickListener(null);

			if (SkApplication.isComingSoon) {

				// INVISIBLE keeps the button's space in the layout, unlike GONE.
				btnTimeLayout.setVisibility(View.INVISIBLE);

			} else {

				btnTimeLayout.setVisibility(View.VISIBLE);

				// Activate menu button on home screen
				btnTimeLayout.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						showTimeFilter();

					}

				});

			}

			// Assumes imageFilterTime exists whenever layoutFilterTime does; this lookup is not
			// null-checked.
			ImageView arrow = (ImageView)findViewById(R.id.imageFilterTime);
			Drawable d;

			if (SkApplication.isCommercial && SkApplication.type != 3) {

				d = getResources().getDrawable(R.drawable.filter_arrow);

			} else {

				d = getResources().getDrawable(R.drawable.n_filter_arrow);

			}

			arrow.setImageDrawable(d);

		}
		
	}
	
	public void initCinemaButtons() {
		
		// Checks if area menu button is part of the page
		final LinearLayout btnAreaFilter = (LinearLayout)findViewById(R.id.layoutFilterArea);
		
		if(btnAreaFilter != null) {
			// Listener and clickability are reset, since an earlier pass may have disabled the
			// button.
			btnAreaFilter.setOnClickListener(null);
			btnAreaFilter.setClickable(true);
			
			ImageView imageFilterCinema = (ImageView)findViewById(R.id.imageFilterCinema);
			
			// Coming soon with no movie or no cinema: the button shows "Coming Soon", cannot be
			// clicked and hides its arrow.
			if(SkApplication.isComingSoon && (SkApplication.movieId == 0 || SkApplication.cinemaId == 0)) {
				
				TextView textFilterCinema = (TextView)findViewById(R.id.textFilterCinema);
				btnAreaFilter.setClickable(false);
				textFilterCinema.setText("Coming Soon");
				imageFilterCinema.setVisibility(View.INVISIBLE);
				
			} else {
				
				this.setCinemaText();
				
				btnAreaFilter.setOnClickListener(new View.OnClickListener() {
				
					public void onClick(View v) {
				
						// A movie selected away from the list opens cinemas for that movie;
						// otherwise a chosen cinema opens the closest-cinema overlay and no cinema
						// opens the area filter.
						if (SkApplication.movieId != 0 && currentActivityName != SkApplication.F_CLASS_MOVIE_LIST) {
				
							showCinemasForMovie();
				
						} else {
				
							if (SkApplication.cinemaId != 0) {
				
								showClosestCinema();
				
							} else {
				
								showAreaFilter();
				
							}
				
						}
				
					}
				
				});
				
				imageFilterCinema.setVisibility(View.VISIBLE);
				
			}
		}
		
	}
	
	
	
	public void initFooterButtons() {
	
		// Footer more button
		LinearLayout layoutBottomMore = (LinearLayout)findViewById(R.id.layoutBottomMore);
		// layoutBottomMore is not null-checked, so the current layout must contain it.
		layoutBottomMore.setOnClickListener(new View.OnClickListener() {

        	public void onClick(View v) {

        		showMoreTemporaryDialog();

        	}

        });
		
		
		// set the type title for the types filter
		TextView textFilterType = (TextView)findViewById(R.id.textFilterType);
    	
		if (textFilterType != null) {

    		// Footer title follows the mode: "COMING SOON" or "NOW SHOWING".
    		if (SkApplication.isComingSoon) {
    		
    			textFilterType.setText("COMING SOON");
    		
    		} else {
    		
    			textFilterType.setText("NOW SHOWING");
    		
    		}
    		
		}
    	
    	LinearLayout btnTypeFilter = (LinearLayout)findViewById(R.id.layoutFilterType);
		
    	// Checks if type menu button is part of the page
		if (btnTypeFilter != null) {
			
			// Activate menu button on home screen
	        btnTypeFilter.setOnClickListener(new View.OnClickListener() {
	        	
	        	public void onClick(View v) {
	        	
	        		// On cinema details without a chosen cinema the type button does nothing.
	        		if (BaseActivity.this.getLocalClassName().equals("CinemaDetailsActivity") && SkApplication.cinemaId < 1) {
	        		
	        			return;
	        		
	        		}
	        		
	        		if (isBooking()) {
	        		
	        			AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
	        			builder.setMessage("Please note changing one of these options will cancel your booking")
	        			.setCancelable(false)
	        			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int id) {
	        			
	        					showTypeFilter();
	        			
	        				}
	        			})
	        			.setNegativeButton("No", new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int id) {
	        					dialog.cancel();
	        				}
	        			});
	        			alertDialog = builder.create();
	        			alertDialog.show();
	        		
	        		} else {
	        		
	        			showTypeFilter();
	        		
	        		}
	        		
	        	}
	        	
	        });

        }
		
	}
	
    public void initStyle() {

        ImageButton btnSearch = (ImageButton)findViewById(R.id.btnSearch);

        if (btnSearch != null) {

            if (SkApplication.isCommercial && SkApplication.type != 3) {

            	btnSearch.setImageResource(R.drawable.btn_search_up);

            } else {

            	btnSearch.setImageResource(R.drawable.n_btn_search_up);

            }

        }
		
		// don't change these specific pages
		if ( !this.getLocalClassName().equals(SkApplication.F_CLASS_MOVIE_DETAIL) && 
			 !this.getLocalClassName().equals(SkApplication.F_CLASS_PERFORMANCES)) {
			
			ViewGroup layoutBackground = (ViewGroup)findViewById(R.id.fragmentArea);
			ImageView imageBackgroundLogo = (ImageView)findViewById(R.id.imageBackgroundLogo);
			int backgroundColor;
			int backgroundResourceId;
			
			if (SkApplication.isCommercial && SkApplication.type != 3) {
				
				// Named colours come from SkApplication.getColor: "backgroundBlue" for the plain
				// set, "backgroundGreen" for the n_ set.
				backgroundColor = SkApplication.getColor("backgroundBlue");
				backgroundResourceId = R.drawable.bkg_logo;
				
			} else {
				
				backgroundColor = SkApplication.getColor("backgroundGreen");
				backgroundResourceId = R.drawable.n_bkg_logo;
				
			}
			
			if (layoutBackground != null) {

				layoutBackground.setBackgroundColor(backgroundColor);

			}

			if(imageBackgroundLogo != null) {
				SkApplication.setBackgroundLogo(backgroundResourceId,
						imageBackgroundLogo);
				// Alpha 128 out of 255 draws the logo at roughly half opacity.
				imageBackgroundLogo.setAlpha(128);
			}
			
		}
		
		LinearLayout layoutMovieFilter = (LinearLayout)findViewById(R.id.layoutMovieFilter);
        
        if (layoutMovieFilter != null) {
        	
			if (SkApplication.isCommercial && SkApplication.type != 3) {

				layoutMovieFilter.setBackgroundResource(R.drawable.bkg_topbar2);

			} else {

				layoutMovieFilter.setBackgroundResource(R.drawable.n_bkg_topbar2);

			}
			
        }
        
        ImageView imageFilterArrow = (ImageView)findViewById(R.id.imageFilterArrow);
        
        if (imageFilterArrow != null) {
        	
            if (SkApplication.isCommercial && SkApplication.type != 3) {

            	imageFilterArrow.setImageResource(R.drawable.bkg_topbar2_arrow);

            } else {

            	imageFilterArrow.setImageResource(R.drawable.n_bkg_topbar2_arrow);

            }
            
        }
        
        LinearLayout layoutMovieHeading = (LinearLayout)findViewById(R.id.layoutMovieHeading);

        if (layoutMovieHeading != null) {

            if (SkApplication.isCommercial && SkApplication.type != 3) {

            	layoutMovieHeading.setBackgroundResource(R.drawable.bkg_topbar1);

            } else {

            	layoutMovieHeading.setBackgroundResource(R.drawable.n_bkg_topbar1);

            }

        }
        
        LinearLayout layoutMovieTimer = (LinearLayout)findViewById(R.id.layoutMovieTimer);
        
        if (layoutMovieTimer != null) {
        	
            // Only the n_ background is applied; otherwise the layout's own background stays.
            if (!SkApplication.isCommercial || SkApplication.type == 3) {
            	
            	layoutMovieTimer.setBackgroundResource(R.drawable.n_bkg_time_remaining);
            	
            }
            
        }
        
        // hide the genre title if the genre filter is not visible
        boolean genreVisible = this.getResources().getBoolean(R.bool.filter_genre_visibile);
        
        // R.bool.filter_genre_visibile set to false hides the genre title with GONE, freeing its
        // space.
        if(!genreVisible) {
        	TextView textFilterGenre = (TextView)findViewById(R.id.textFilterGenre);
        	if(textFilterGenre != null) {
        		textFilterGenre.setVisibility(View.GONE);
        	}
        }
		
		this.initCinemaStyle();
		this.initTimeStyle();
		this.initFooterStyle();
		
		// Tablet adjustments come last so they apply over the settings above.
		if(SkApplication.isTablet) {
			this.initTabletStyle();
		}

    }
    
    public void initTabletStyle() {
    	
		if ( SkApplication.isTablet) {
			// Refreshes the tablet news list fragment; a missing fragment or one of another type
			// is ignored.
			try {
				NewsListFragment fNewsList = (NewsListFragment)getSupportFragmentManager().findFragmentById(R.id.fragNewsList);
				fNewsList.refreshList();
			} catch (Exception e) {};
    		if (this.getLocalClassName().equals(SkApplication.F_CLASS_MOVIE_LIST)) {
    			float scale = this.getResources().getDisplayMetrics().density;
		    	// Converts 30 dp to pixels with rounding: density 1.5 gives 45.5, cast to 45;
		    	// density 2.0 gives 60.5, cast to 60.
		    	int gradientPadding = (int) (30 * scale + 0.5f);
    			LinearLayout layoutBottomMore = (LinearLayout)findViewById(R.id.layoutBottomMore);
    			if (layoutBottomMore != null) {
    				// Cast assumes layoutBottomMore sits in a RelativeLayout.
    				RelativeLayout.LayoutParams lpMore = (RelativeLayout.LayoutParams) layoutBottomMore.getLayoutParams();
    				lpMore.rightMargin = gradientPadding;
    				layoutBottomMore.setLayoutParams(lpMore);
    			}
    			ImageButton btnSearch = (ImageButton)findViewById(R.id.btnSearch);
    			if(btnSearch != null) {
    				btnSearch.setVisibility(View.VISIBLE);
    			}
    		} else {
	    		ImageButton imageSideBarGradient = (ImageButton)findViewById(R.id.imageSideBarGradient);
	    		if (imageSideBarGradient != null) {
	    			// Other tablet screens drop the side gradient's background.
	    			imageSideBarGradient.setBackgroundDrawable(null);
	    		}
    		}
    	}
    	
    }
	
	public void initCinemaStyle() {

		TextView textFilterCinema = (TextView)findViewById(R.id.textFilterCinema);

		// Checks if area menu button is part of the page
		if (textFilterCinema != null) {

			if (SkApplication.isCommercial && SkApplication.type != 3) {

				// Text style follows the same plain/n_ split as the drawables.
				textFilterCinema.setTextAppearance(this, R.style.MediumHoverText);

			} else {

				textFilterCinema.setTextAppearance(this, R.style.NMediumHoverText);

			}

		}

		ImageView imageFilterCinema = (ImageView)findViewById(R.id.imageFilterCinema);

		// Checks if area menu button is part of the page
		if (imageFilterCinema != null) {

			if (SkApplication.isCommercial && SkApplication.type != 3) {

				imageFilterCinema.setImageResource(R.drawable.filter_arrow);

			} else {

				imageFilterCinema.setImageResource(R.drawable.n_filter_arrow);

			}

		}

	}

	public void initTimeStyle() {

		TextView textFilterTime = (TextView)findViewById(R.id.textFilterTime);

		// Checks if time menu button is part of the page
		if (textFilterTime != null) {

			if (SkApplication.isCommercial && SkApplication.type != 3) {

				textFilterTime.setTextAppearance(this, R.style.MediumHoverText);

			} else {

				textFilterTime.setTextAppearance(this, R.style.NMediumHoverText);

			}

		}

		ImageView imageFilterTime = (ImageView)findViewById(R.id.imageFilterTime);

		// Checks if time menu button is part of the page
		if (imageFilterTime != null) {

			if (SkApplication.isCommercial && SkApplication.type != 3) {

				imageFilterTime.setImageResource(R.drawable.filter_arrow);

			} else {

				imageFilterTime.setImageResource(R.drawable.n_filter_arrow);

			}

		}

	}

	public void initFooterStyle() {

		ImageView imageFilterTypeArrow = (ImageView)findViewById(R.id.imageFilterTypeArrow);

		if (imageFilterTypeArrow != null) {

			if (SkApplication.isCommercial && SkApplication.type != 3) {

				imageFilterTypeArrow.setImageResource(R.drawable.footer_arrow);

			} else {

				imageFilterTypeArrow.setImageResource(R.drawable.n_footer_arrow);

			}

		}

		ImageView imageSkLogo = (ImageView)findViewById(R.id.imageSkLogo);

		if (imageSkLogo != null) {

			// The logo depends on isCommercial alone, not on type, and on tablet versus phone for
			// its size.
			if (SkApplication.isCommercial) {

				if(SkApplication.isTablet) {
					imageSkLogo.setImageResource(R.drawable.sk_small);
				} else {
					imageSkLogo.setImageResource(R.drawable.sk_smaller);
				}

			} else {
                
                if(SkApplication.isTablet) {
    				imageSkLogo.setImageResource(R.drawable.sk_nouveau_small);
                } else {
                    imageSkLogo.setImageResource(R.drawable.sk_nouveau_smaller);
                }

			}

		}
		
		TextView textFilterType = (TextView)findViewById(R.id.textFilterType);
		RelativeLayout layoutBottomBar = (RelativeLayout)findViewById(R.id.layoutBottomBar);
		
		if(layoutBottomBar != null && textFilterType != null) {
			if (SkApplication.isCommercial && SkApplication.type != 3) {
				
				layoutBottomBar.setBackgroundResource(R.drawable.bkg_footer);

				textFilterType.setTextAppearance(this, R.style.MediumHoverText);
				
			} else {
				
				layoutBottomBar.setBackgroundResource(R.drawable.n_bkg_footer);

				textFilterType.setTextAppearance(this, R.style.NMediumHoverText);
			}
			
		}
		
	}
    
	/**
	 * Gets the left position of the view relative to the root view.
	 *  
	 * @param myView View to get position of
	 * @return the position in pixels
	 */
	public int getRelativeLeft(final View myView) {
	    // Adds each ancestor's left offset until the parent is the root view. Example: left 10
	    // inside a parent at left 20 whose parent is the root gives 30.
	    if (myView.getParent() == myView.getRootView())
	        return myView.getLeft();
	    else
	        return myView.getLeft() + getRelativeLeft((View) myView.getParent());
	}
	
	public int getRelativeRight(final View myView) {
	    // Same recursion, summing getRight() of the view and each ancestor below the root.
	    if (myView.getParent() == myView.getRootView())
	        return myView.getRight();
	    else
	        return myView.getRight() + getRelativeRight((View) myView.getParent());
	}
	
	public int getRelativeTop(final View myView) {
	    // Same recursion, summing getTop() up to the root.
	    if (myView.getParent() == myView.getRootView())
	        return myView.getTop();
	    else
	        return myView.getTop() + getRelativeTop((View) myView.getParent());
	}
	
	public int getRelativeBottom(final View myView) {
	    // Same recursion, summing getBottom() of the view and each ancestor below the root.
	    if (myView.getParent() == myView.getRootView())
	        return myView.getBottom();
	    else
	        return myView.getBottom() + getRelativeBottom((View) myView.getParent());
	}
	
	/**
	 * Blinks the view referred to by the given id
	 * @param id
	 */
	public void blinkView(int id) {

		Animation blink = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// Repeat count 2 plays the fade three times in all.
		blink.setRepeatCount(2);

		View view = findViewById(id);
		
		if(view != null) {
			// setAnimation only attaches the animation; a missing view is skipped.
			view.setAnimation(blink);
		}
	}
	
	public String getStringFromView(int resId) {
		// Looks up the id in this activity's layout; a missing view gives null.
		return getStringFromView(findViewById(resId));
	}
	
	public String getStringFromView(View v) {
		String ret = null;
		try {
			if(v == null) {
				ret = null;
			} else if(v instanceof EditText) {
				// EditText is tested before TextView because it is a TextView subclass; it is
				// briefly enabled while reading, then restored to its earlier state.
				EditText temp = (EditText)v;
				boolean isEnabled = temp.isEnabled();
				temp.setEnabled(true);
				ret = temp.getText().toString();
				temp.setEnabled(isEnabled);
			} else if(v instanceof TextView) {
				TextView temp = (TextView)v;
				ret = temp.getText().toString();
			} else if(v instanceof RadioGroup) {
				RadioGroup group = (RadioGroup)v;
				int id = group.getCheckedRadioButtonId();
				// No checked button (-1) gives null; otherwise the checked button's tag, which
				// must be a String.
				if(id == -1) {
					ret = null;
				} else {
					RadioButton sel = (RadioButton)group.findViewById(id);
					ret = sel != null ? (String)sel.getTag() : null;
				}
			} else if(v instanceof CheckBox) {
				CheckBox cb = (CheckBox)v;
				// Returns "1" or "0".
				ret = cb.isChecked() ? "1" : "0";
			} else if(v instanceof Spinner) {
				Spinner sp = (Spinner)v;
				// The selected item's id as text, or null when nothing is selected.
				ret = sp.getSelectedItem() != null ? Long.toString(sp.getSelectedItemId()) : null; 
			} else if(v instanceof DatePicker) {
				DatePicker dp = (DatePicker)v;
				// getMonth is zero-based, so one is added; month and day below 10 get a leading
				// zero, e.g. month index 2 and day 7 give "-03-07" after the year.
				ret = dp.getYear() + "-" + ( (dp.getMonth()+1) < 10 ? "0" : "" ) + (dp.getMonth()+1) + "-" + (dp.getDayOfMonth() < 10 ? "0" : "") + dp.getDayOfMonth();
			}
		} catch(Exception e) {}
		
		// Unsupported view types and any exception give null.
		return ret;
	}
	
	public int getIntFromView(View v) {
		// -1 means no value: a null or unsupported view, nothing selected, or an exception.
		// Checked boxes give 1, unchecked 0; spinners their selected id cast to int.
		int ret = -1;
		try {
			if(v == null) {
				ret = -1;
			} else if(v instanceof CheckBox) {
				CheckBox cb = (CheckBox)v;
				ret = cb.isChecked() ? 1 : 0;
			} else if(v instanceof Spinner) {
				Spinner sp = (Spinner)v;
				ret = sp.getSelectedItem() != null ? (int)sp.getSelectedItemId() : -1; 
			}
		} catch(Exception e) {}
		
		return ret;
	}
	
	public void backToPerformances(Intent data) {
		// The intent is kept in a field so the Yes listener can read it later.
		pendingCinemaData = data;
		// show alert dialog with yes-no options
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to cancel your booking?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Yes cancels the booking, applies the new cinema, drops the session id and
				// reloads performances.
				cancelBooking();
				setCinemaFromIntent(pendingCinemaData);
				SkApplication.bapiSessionId = "";
				showPerformance();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	public void checkTime() {
		// The extra is read once and removed, so a later onResume of this same screen does no
		// reset. Example: search screen to list resets the time; detail to list keeps it; list or
		// PerformanceActivity to detail keeps it.
		String comingFrom = getIntent().getStringExtra("callingActivity");
		if(comingFrom != null) {
			getIntent().removeExtra("callingActivity");
			String goingTo = getLocalClassName();
			if(goingTo.equals("MovieListActivity")) {
				if(!comingFrom.equals("MovieDetailActivity")) {
					resetTime();
				}
			}
			if(goingTo.equals("MovieDetailActivity")) {
				if(!comingFrom.equals("MovieListActivity") && !comingFrom.equals("PerformanceActivity")) {
					resetTime();
				}
			}
		}
	}
	
	public void resetTime() {
		// Empty name rather than "Anytime"; initTimeHeader shows the anytime resource text for an
		// empty name.
		SkApplication.timeId = 0;
    	SkApplication.timeName = "";
	}
	
	public void setCinemaText() {
		TextView textFilterCinema = (TextView)findViewById(R.id.textFilterCinema);
		TextView textFilterCinemaType = (TextView)findViewById(R.id.textFilterCinemaType);
		
		if(textFilterCinema != null && textFilterCinemaType != null) {
			String newText = SkApplication.cinemaName;
			
			// No cinema id or an empty name shows "Select Cinema" and blanks the stored name.
			if (SkApplication.cinemaId == 0 || newText.equals("")) {
    			newText = "Select Cinema";
    			SkApplication.cinemaName = "";
    		}
			
    		// Type 3 with a type name appends it in brackets. Example: name "Alpha" (5 characters)
    		// and type name "gold" give "Alpha (GOLD)"; both spans run from index 6 to 12,
    		// shrinking "(GOLD)" to 60% size and recolouring it.
    		if(!SkApplication.typeName.equals("") && SkApplication.type == 3) {
    			newText = SkApplication.cinemaName + " (" + SkApplication.typeName.toUpperCase() + ")";
				Spannable span = new SpannableString(newText);
				span.setSpan(new RelativeSizeSpan(0.6f), SkApplication.cinemaName.length()+1, newText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(0x80808080), SkApplication.cinemaName.length()+1, newText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				textFilterCinema.setText(span);
			} else {
				textFilterCinema.setText(newText);
			}
			
		}
	}
	
	/**
	 * Same as setCinemaText() but searches inside v, keeps the type name's case and marks the text
	 * view selected.
	 */
	public void setCinemaText(View v) {
		TextView textFilterCinema = (TextView)v.findViewById(R.id.textFilterCinema);
		TextView textFilterCinemaType = (TextView)v.findViewById(R.id.textFilterCinemaType);
		
		if(textFilterCinema != null && textFilterCinemaType != null) {
			String newText = SkApplication.cinemaName;
			
			if (SkApplication.cinemaId == 0 || newText.equals("")) {
    			newText = "Select Cinema";
    			SkApplication.cinemaName = "";
    		}
			
    		if(!SkApplication.typeName.equals("") && SkApplication.type == 3) {
    			newText = SkApplication.cinemaName + " (" + SkApplication.typeName + ")";
				Spannable span = new SpannableString(newText);
				span.setSpan(new RelativeSizeSpan(0.6f), SkApplication.cinemaName.length()+1, newText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(0x80808080), SkApplication.cinemaName.length()+1, newText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				textFilterCinema.setText(span);
			} else {
				textFilterCinema.setText(newText);
			}
			// Selected state lets a marquee-ellipsized TextView scroll, if the layout uses
			// marquee.
			textFilterCinema.setSelected(true);
		}
	}
	
	public void setTimeButtonText(String text) {
		
		// null is stored as "", but the text view receives the value passed in; textFilterTime
		// must exist in the layout.
		SkApplication.timeName = text;
		if(SkApplication.timeName == null) {
			SkApplication.timeName = "";
		}
		
		TextView textFilterTime = (TextView)findViewById(R.id.textFilterTime);
		textFilterTime.setText(text);
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Every start through this class tags the intent with the caller's local class name;
		// checkTime on the target reads and removes it.
		intent.putExtra("callingActivity", this.getLocalClassName());
		super.startActivity(intent);
	}
	
	/**
	 * Print current cinema settings
	 */
	public void debugCinema() {
		
		// Log levels separate the groups: error for current values, debug for the saved commercial
		// slot, info for the saved nouveau slot.
		Log.e(TAG, "# ==== CURRENT");
		Log.e(TAG, "# int cinemaId = " + SkApplication.cinemaId + ";");
		Log.e(TAG, "# String cinemaName = \"" + SkApplication.cinemaName + "\";");
		Log.e(TAG, "# int cinemaUid = " + SkApplication.cinemaUid + ";");
		Log.e(TAG, "# int regionId = " + SkApplication.regionId + ";");
		Log.e(TAG, "# String regionName = \"" + SkApplication.regionName + "\";");
		Log.e(TAG, "# int type = " + SkApplication.type + ";");
		Log.e(TAG, "# String typeName = \"" + SkApplication.typeName + "\";");
		
		Log.d(TAG, "# ==== COMMERCIAL");
		Log.d(TAG, "# int cinemaId = " + SkApplication.oldCommercialCinemaId + ";");
		Log.d(TAG, "# String cinemaName = \"" + SkApplication.oldCommercialCinemaName + "\";");
		Log.d(TAG, "# int cinemaUid = " + SkApplication.oldCommercialCinemaUid + ";");
		Log.d(TAG, "# int regionId = " + SkApplication.oldCommercialRegionId + ";");
		Log.d(TAG, "# String regionName = \"" + SkApplication.oldCommercialRegionName + "\";");
		Log.d(TAG, "# int type = " + SkApplication.oldCommercialType + ";");
		Log.d(TAG, "# String typeName = \"" + SkApplication.oldCommercialTypeName + "\";");
		
		Log.i(TAG, "# ==== NOUVEAU");
		Log.i(TAG, "# int cinemaId = " + SkApplication.oldNouveauCinemaId + ";");
		Log.i(TAG, "# String cinemaName = \"" + SkApplication.oldNouveauCinemaName + "\";");
		Log.i(TAG, "# int cinemaUid = " + SkApplication.oldNouveauCinemaUid + ";");
		Log.i(TAG, "# int regionId = " + SkApplication.oldNouveauRegionId + ";");
		Log.i(TAG, "# String regionName = \"" + SkApplication.oldNouveauRegionName + "\";");
		Log.i(TAG, "# int type = " + SkApplication.oldNouveauType + ";");
		Log.i(TAG, "# String typeName = \"" + SkApplication.oldNouveauTypeName + "\";");
 
	}
	
	public void setTypeFilterCinema(boolean newCommercial, boolean newComingSoon) {
		
		// Reads the old mode before the caller assigns the new one; the four branches cover every
		// combination of the two flags.
		boolean oldIsCommercial = SkApplication.isCommercial;
		boolean isComingSoon = SkApplication.isComingSoon;

		// Example: on commercial with cinema 12, (false,false) saves 12 in the commercial slot and
		// loads or looks up a nouveau cinema; a later (true,false) saves that cinema in the
		// nouveau slot and loads 12 back.
		if (newCommercial && !newComingSoon) {

			// switch to commercial
			if (!oldIsCommercial) {

				// save nouveau
				saveNouveauCinema();
				
				// No saved commercial cinema: the nouveau slot, just saved from the current
				// values, is loaded back, so the selection stays as it is.
				if (SkApplication.oldCommercialCinemaId == 0) {

					// load last selected nouveau cinema
					loadNouveauCinema();
					
				} else {
					
					// load last selected commercial cinema
					loadCommercialCinema();
					
				}

			// already on commercial
			} else {
				// Staying commercial reloads the saved commercial slot.
				loadCommercialCinema();
			}

		} else if (newCommercial && newComingSoon) {

			// switch to commercial
			if (!oldIsCommercial) {

				// save nouveau
				saveNouveauCinema();

				if (SkApplication.oldCommercialCinemaId == 0) {

					// Only the id is copied into the commercial slot; its name, region and type
					// fields keep their old values.
					SkApplication.oldCommercialCinemaId = SkApplication.oldNouveauCinemaId;

					if (SkApplication.cinemaId == 0 && SkApplication.oldNouveauCinemaId != 0) {
						
						loadNouveauCinema();
						
					}
					
				}

			} else {
					
				// save commercial
				saveCommercialCinema();

			}
			
			// Coming-soon modes end with no cinema and type 0.
			SkApplication.cinemaId = 0;
			SkApplication.type = 0;

		} else if (!newCommercial && !newComingSoon) {

			// switch to nouveau
			if (oldIsCommercial) {

				// store commercial
				saveCommercialCinema();

				if (SkApplication.oldNouveauCinemaId == 0) {

					// find a new nouveau cinema, based on the currently selected region
					if (SkApplication.type != 3) {
						// A current cinema of type 3 is kept as the nouveau choice without a
						// lookup.
						switchToClosestNouveauCinema();	
					}
					
					// store nouveau
					saveNouveauCinema();

				} else {
					
					// load last selected nouveau cinema
					loadNouveauCinema();
					
				}

			// already on nouveau
			} else {
				// Staying nouveau reloads the saved nouveau slot.
				loadNouveauCinema();
			}

		} else if (!newCommercial && newComingSoon) {

			// switch to nouveau
			if (oldIsCommercial) {

				// store commercial
				saveCommercialCinema();

				// Unlike the non-coming-soon branch, the lookup below runs whatever the current
				// type is.
				if (SkApplication.oldNouveauCinemaId == 0) {

					// find a new nouveau cinema, based on the currently selected region
					switchToClosestNouveauCinema();	
					
					// store new nouveau cinema
					saveNouveauCinema();

				} else {
					
					loadNouveauCinema();
					
				}

			// we were on nouveau, switching between coming soon and not
			} else {
				
				// Moving between nouveau and coming soon only saves the current values before they
				// are cleared below.
				saveNouveauCinema();
				
			}
			
			SkApplication.cinemaId = 0;
			SkApplication.type = 0;

		}
		
	}

	public void saveCommercialCinema() {

		SkApplication.oldCommercialCinemaId = SkApplication.cinemaId;
		SkApplication.oldCommercialCinemaName = SkApplication.cinemaName;
		SkApplication.oldCommercialRegionId = SkApplication.regionId;
		SkApplication.oldCommercialRegionName = SkApplication.regionName;
		SkApplication.oldCommercialType = SkApplication.type;
		SkApplication.oldCommercialTypeName = SkApplication.typeName;

	}

	public void saveNouveauCinema() {

		SkApplication.oldNouveauCinemaId = SkApplication.cinemaId;
		SkApplication.oldNouveauCinemaName = SkApplication.cinemaName;
		SkApplication.oldNouveauRegionId = SkApplication.regionId;
		SkApplication.oldNouveauRegionName = SkApplication.regionName;
		SkApplication.oldNouveauType = SkApplication.type;
		SkApplication.oldNouveauTypeName = SkApplication.typeName;

	}
	
	public void loadCommercialCinema() {

		SkApplication.cinemaId = SkApplication.oldCommercialCinemaId;
		SkApplication.cinemaName = SkApplication.oldCommercialCinemaName;
		SkApplication.regionId = SkApplication.oldCommercialRegionId;
		SkApplication.regionName = SkApplication.oldCommercialRegionName;
		SkApplication.type = SkApplication.oldCommercialType;
		SkApplication.typeName = SkApplication.oldCommercialTypeName;

	}

	public void loadNouveauCinema() {

		SkApplication.cinemaId = SkApplication.oldNouveauCinemaId;
		SkApplication.cinemaName = SkApplication.oldNouveauCinemaName;
		SkApplication.regionId = SkApplication.oldNouveauRegionId;
		SkApplication.regionName = SkApplication.oldNouveauRegionName;
		SkApplication.type = SkApplication.oldNouveauType;
		SkApplication.typeName = SkApplication.oldNouveauTypeName;

	}

	public void resetCinema() {
		
		SkApplication.cinemaId = 0;
		// Name set to "Select Cinema", which setCinemaText shows anyway for id 0.
		SkApplication.cinemaName = "Select Cinema";
		SkApplication.regionId = 0;
		SkApplication.regionName = "";
		SkApplication.type = 0;
		SkApplication.typeName = "";

		SkApplication.genreId = 0;
		SkApplication.genreName = "";
		SkApplication.timeId = 0;
		SkApplication.timeName = "";
		
	}

	/**
	 * Selects the first nouveau cinema in the current region
	 */
	public void switchToClosestNouveauCinema() {

		// Picks the first type-3 cinema by name in the current region, not by distance; regionId
		// is an int, so concatenating it needs no quoting.
		String query = "SELECT cinemas.*, regions.name AS region_name " +
					   "FROM cinemas " +
					   "INNER JOIN regions ON cinemas.region_id = regions._id " +
					   "WHERE region_id = " + SkApplication.regionId + " AND type = 3 " +
			           "ORDER BY name LIMIT 1";
		Cursor c = new MovieDbAdapter(this.getBaseContext()).rawQuery(query, null);

		// No row: every selection is reset through resetCinema.
		if(c.moveToFirst()) {

			SkApplication.cinemaId = c.getInt(c.getColumnIndex("_id"));
			SkApplication.cinemaName = c.getString(c.getColumnIndex("name"));
			SkApplication.regionId = c.getInt(c.getColumnIndex("region_id"));
			SkApplication.regionName = c.getString(c.getColumnIndex("region_name"));
			SkApplication.type = c.getInt(c.getColumnIndex("type"));
			SkApplication.typeName = c.getString(c.getColumnIndex("type_name"));
			// A found cinema also clears the genre and time filters.
			SkApplication.genreId = 0;
			SkApplication.genreName = "";
			SkApplication.timeId = 0;
			SkApplication.timeName = "";

		} else {
			
			// we couldn't find a Nouveau cinema in this region, so reset everything
			resetCinema();
			
		}
		
	}
	
	/**
     * Insert the movie into the calendar
     * @param description The information to insert
     */
    public void add_to_calendar(String description) {

    	String title = SkApplication.movieName;
		String location = SkApplication.cinemaName;
		long beginTime = 0;
		long endTime = 0;
		Boolean worked = true;
		
        try {
        	
        	// Date and show time joined with a space must match "yyyyMMdd HH:mm"; a mismatch
        	// throws java.text.ParseException out of ConvertToDate and sets worked to false, as
        	// does a null result.
        	Date myDate = ConvertToDate(SkApplication.performanceAltDate + " " + SkApplication.performanceShowTime);
        	if(myDate != null) {
        		beginTime = myDate.getTime();
        		// Begin and end are the same instant.
        		endTime = myDate.getTime();
        	} else {
        		worked = false;
        	}

        } catch (ParseException e1) {
        	worked = false;
		}
		
		if(worked) {
			Intent intent = new Intent();
			// The event MIME type with ACTION_EDIT hands the details to a calendar app's event
			// editor; the extras carry title, description, location and the two times in
			// milliseconds.
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("title", title);
			intent.putExtra("description", description);
			intent.putExtra("eventLocation", location);
			intent.putExtra("beginTime", beginTime);
			intent.putExtra("endTime", endTime);
			intent.setAction(Intent.ACTION_EDIT);
			startActivity(intent);
		}
		
		
   
    }
    
    /**
     * Convert a given string into a date or return null
     * 
     * @param dateString the date string
     * @return Date
     */
    private Date ConvertToDate(String dateString) throws ParseException{
    	
		// Parsed in the device's default time zone and locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm");
		Date date = null;
    	
		try {
			
			date = dateFormat.parse(dateString);
			
		} catch (android.net.ParseException e) {

		}
		
    	return date;
    	
    }
    
    /**
     * Check if the device has a push registration
     */
    public void checkPushRegistration() {
    	
    	// Server registration only follows when GCM reports a registration id.
    	if( registerGCM() ) {

    		this.registerSkServer();
    		
    	}
    	
    }
    
    /**
     * Register the device on GCM
     * @return true is registered
     */
    public boolean registerGCM() {

    	boolean ok = true;
    	
    	try {

    		// Devices without GCM support throw UnsupportedOperationException and the method
    		// returns false.
    		GCMRegistrar.checkDevice(this.getApplicationContext());

		} catch (UnsupportedOperationException u) {

			return false;

		}

    	GCMRegistrar.checkManifest(this.getApplicationContext());

    	// Get GCM registration id
    	final String deviceToken = GCMRegistrar.getRegistrationId(this.getApplicationContext());

        // Check if regid already presents
        if (deviceToken.equals("")) {

            // Register with GCM
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            
            // register works asynchronously, so the id read right after is often still empty and
            // the method then returns false; a later resume finds the stored id.
            final String deviceRegistrationID = GCMRegistrar.getRegistrationId(this.getApplicationContext());
    		SharedPreferences prefs = this.getSharedPreferences(
    			    "SkPreferences", android.content.Context.MODE_PRIVATE);
    		// Resets the flag that registerSkServer reads as registeredWithProfileId.
    		prefs.edit().putBoolean("gcmRegisterWithProfileId", false).commit();

            if (deviceRegistrationID.equals("")) {
        	    
            	ok = false;
        	
            }

        } else {

            // Device is already registered on GCM
        	ok = true;
        
        }
        
        return ok;
    	
    }
    
    /**
     * Registers the device on the app's server
     * PushRegisterTask will only run if the devices has not registered yet OR is
     * not registered with the correct app version number OR we are currently logged in which does not
     * match the last registered profile ID
     * To register with the server PushRegisterTask is run
     */
    public void registerSkServer() {

		SharedPreferences pref = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
		boolean registered = false, registeredWithProfileId = false, registeredWithAppVersion = false;
		// Profile and version flags are read only when GCM says the server registration exists;
		// otherwise all three stay false.
		if(GCMRegistrar.isRegisteredOnServer(this.getApplicationContext())) {
			registered = true;
			if(pref.contains("gcmRegisterWithProfileId")) {
				registeredWithProfileId = pref.getBoolean("gcmRegisterWithProfileId", false);
			}
			// The version matches when the stored "pushRegisteredAppVersion" equals
			// R.string.app_version.
			if(pref.contains("pushRegisteredAppVersion") && pref.getString("pushRegisteredAppVersion", "0").equals(getResources().getString(R.string.app_version))) {
				registeredWithAppVersion = true;
			}
		}
    	
		// Example: not registered, or registered for another version, runs the task at once.
		// Registered for this version without a profile id runs it only while profileId is above
		// 0; with profileId 0 nothing happens.
		if(!registered || !registeredWithAppVersion) {
			PushRegisterTask pushReg = new PushRegisterTask(this);
			pushReg.execute();
		} else {
			if(registered && !registeredWithProfileId) {
				if(SkApplication.profileId > 0)	{
					PushRegisterTask pushReg = new PushRegisterTask(this);
					pushReg.execute();
				}
			}
		}
    	
    }
    
    public int loyaltyDeleteCard(String name, String number) {
		// Keeps every card whose number or name differs and returns how many were kept. Example:
		// cards A/111 and B/222, deleting A/111 keeps B and returns 1.
		JSONArray cards = loyaltyGetCards();
		JSONArray newCards = new JSONArray();
		int ret = 0;
		
		try
		{
			int length = cards.length();
			JSONObject card = new JSONObject();
			for(int i=0;i<length; i++) {
				card = cards.getJSONObject(i);
				if(!card.get("number").equals(number) || !card.get("name").equals(name)) {
					ret++;
					newCards.put(card);
				}
			}
		} catch(JSONException e)
		{
			e.printStackTrace();
			// On a JSON error the count so far is returned and nothing is saved.
			return ret;
		}
		
		SharedPreferences sharedPrefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
		final Editor editor = sharedPrefs.edit();
		editor.putString("loyaltyCards", newCards.toString());
		editor.commit();
		return ret;
	}
    
    public boolean loyaltyIsCardEdgards(String cardNumber) {
    	// Numbers starting with this prefix may be stored twice under different names by
    	// loyaltySaveCard.
    	return cardNumber.startsWith("735331");
    }
    
    public JSONObject loyaltyGetCard(String cardNumber) {
    	JSONArray cards = loyaltyGetCards();
    	JSONObject ret;
		if (cards == null) {
			ret = null;
		} else {
			try {
				int length = cards.length();
				JSONObject card = new JSONObject();
				for (int i = 0; i < length; i++) {
					card = cards.getJSONObject(i);
					// The first card with this number wins; none found or none stored gives null.
					if (card.get("number").equals(cardNumber)) {
						return card;
					}
				}
				ret = null;
			} catch (JSONException e) {
				e.printStackTrace();
				ret = null;
			}
		}
    	return ret;
    }
    
    public JSONArray loyaltyGetCards() {
		JSONArray cards;
		String cardsJson = getSharedPreferences("SkPreferences",Context.MODE_PRIVATE).getString("loyaltyCards", "");
		
		// No stored value, or text that does not parse, gives null rather than an empty array.
		if(cardsJson.equals("")) {
			cards = null;
		} else {
			try {
				cards = new JSONArray(cardsJson);
			} catch (JSONException e) {
				e.printStackTrace();

				cards = null;
			}
		}
		
		return cards;
	}
    
	public int loyaltyGetCardsAmount() {
		int ret = 0;
		JSONArray cards = loyaltyGetCards();
		if(cards != null) {
			// 0 when nothing is stored.
			ret = cards.length(); 
		}
		return ret;
	}
    
	public String loyaltyGetSaveMessage(String cardNumbers) {
		String message = "To make your future ticketing purchases quicker, the CinemaCo app would like to remember your loyalty card numbers. Would you like to enable this feature?";

		// With cards already saved, the message lists the given numbers after a newline.
		if(loyaltyGetCardsAmount() > 0) {
			message = "The CinemaCo app would like to remember the following loyalty card number(s)\n" + cardNumbers;
		}
		return message;
	}
	
	public int loyaltyHasCardNumber (String cardNumber) {
		JSONArray cards = loyaltyGetCards();
		
		int ret;
		
		if(cards == null) {
			ret = 0;
		} else {
			try {
				ret = 0;
				int length = cards.length();
				JSONObject card = new JSONObject();
				for(int i=0;i<length; i++) {
					card = cards.getJSONObject(i);
					// Counts cards with this number, so each duplicate counts separately.
					if(card.get("number").equals(cardNumber) ) {
						ret++;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ret = 0;
			}
		}
		
		return ret;
	}
	
	public JSONObject loyaltyMakeCard(String name, String number) {
		JSONObject object = null;
		try {
			object = new JSONObject();
			// Returns null only if put fails.
			object.put("name", name);
			object.put("number", number);
		} catch (JSONException e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}
	
	public void loyaltySaveCard(String name, String number) {
		JSONArray cards = new JSONArray();
		// Prefixed numbers may appear up to twice, others once. Example: a prefixed number stored
		// zero times under name "Gold" saves two cards, "Gold 1" and "Gold".
		int amount = loyaltyHasCardNumber(number);
		
		if(loyaltyIsCardEdgards(number)) {
			if(amount == 0) {
				cards.put(loyaltyMakeCard(name + " 1", number));
			}
			
			if(1 == amount) {
				JSONObject object = loyaltyGetCard(number);
				try {
					// Stored once under the same name: the new name drops a trailing " 1" or gains
					// one, so the two entries differ.
					if(object.get("name").toString().equals(name)) {
						if(name.endsWith(" 1")) {
							name = name.substring(0, name.length() - 2);
						} else {
							name += " 1";
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			// Two stored copies is the limit for prefixed numbers.
			if(2 == amount) {
				return;
			}
		} else {
			// Other numbers are stored only once; a second save is ignored.
			if(1 == amount) {
				return;
			}
		}
		
		cards.put(loyaltyMakeCard(name, number));
		loyaltySaveCards(cards);
	}

	public void loyaltySaveCards(JSONArray cards) {
		SharedPreferences sharedPrefs = this.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
		final Editor editor = sharedPrefs.edit();
		
		// New cards are appended to the stored list without a duplicate check; with nothing stored
		// the given array becomes the list.
		JSONArray existingCards = loyaltyGetCards();
		if(existingCards == null) {
			existingCards = cards;
		} else {
			for(int i=0;i<cards.length(); i++) {
				try
				{
					existingCards.put(cards.get(i));
				} catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		editor.putString("loyaltyCards", existingCards.toString());
		editor.commit();
	}

	/**
	 * Save cards named "Card #"
	 * @param cardNumbers (Comma seperated list)
	 */
	public void loyaltySaveCardsWithoutNames(String cardNumbers) {
		// Example: "111,222" saves "Card 1" for 111 and "Card 2" for 222; entries are not trimmed.
		String[] cards = cardNumbers.split(",");
		for (int i = 0; i < cards.length; i++) {
			loyaltySaveCard("Card " + (i+1), cards[i]);
		}
	}
    
    /**
     * Show card selection
     * @param availableAmount Amount of cards available
     */
	public void showLoyaltyCardSelection(int availableAmount) {

    	Intent intent = new Intent(getApplicationContext(), ClubCardSelectionActivity.class);
    	// availableAmount travels as an int extra.
    	intent.putExtra("availableAmount", availableAmount);
        startActivity(intent);
        
        //just a simple activity animation
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        
        //destroy the calling activity
        this.finish();
    	
	}
	
	public void showLoyaltyCards() {

		Intent intent = new Intent(getApplicationContext(), ClubCardActivity.class);
		startActivity(intent);

		//just a simple activity animation
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);

		//destroy the calling activity
		this.finish();
	}
}
