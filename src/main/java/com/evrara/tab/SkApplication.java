/*
 * Holds the app-wide state and helpers: one Application subclass whose public static fields carry
 * the current cinema, movie, performance, booking and profile selections between screens. onCreate
 * runs first, caching screen measurements and layout sizes, opening the shared MovieDbAdapter and
 * configuring the shared Universal Image Loader, so helpers such as showTickets depend on it
 * having run. A single shared ProgressDialog is shown by showLoadingDialogMessage and torn down by
 * dismissLoadingDialog through the Activity that opened it. The remaining static helpers format
 * dates relative to today, pick banner drawables, convert named colours, style buttons, remove
 * overlay fragments and decode background images scaled to the screen.
 */
package com.evrara.tab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Debug;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.evrara.tab.feeds.ProfileParser;
import com.evrara.tab.ui.BookingCounter;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Every member shown is static except setupDisplayDimensions and onCreate, so values written by
 * one screen are visible to every other screen in the same process until it dies.
 */
public class SkApplication extends Application 
{
	@SuppressWarnings("unused")
	private static final String TAG = SkApplication.class.getSimpleName();
	   
    /**
     * Key names inside the private SharedPreferences file named by PREFS_NAME; onCreate and
     * cleanHashCache open that same file, so renaming a key orphans any value already stored under
     * the old name.
     */
    public static final String PREFS_NAME = "SkPreferences";
    public static final String PREFS_USERNAME = "username";
    public static final String PREFS_PASS = "pass";
    public static final String PREFS_RECEIVE_PUSH = "receivePush";
    public static final String PREFS_REGISTERED_APP_VERSION = "pushRegisteredAppVersion";
    public static final String PREFS_REGISTER_GCM_PROFILE_ID = "gcmRegisterWithProfileId";
    
    /**
     * Overwritten in onCreate with the key for the current build variant, so reads before onCreate
     * see this initial value.
     */
    public static String FlurryApiKey = "YOUR_FLURRY_API_KEY";
    
    /**
     * Shared singletons; db and imageLoader stay null until onCreate creates them, and onCreate
     * creates each only while it is still null.
     */
    public static MovieDbAdapter db = null;
    public static HashMap<String, String> genres = null;
    public static ImageLoader imageLoader = null;
    public static boolean allowTouch = false;
    
    public static final boolean IN_PRODUCTION = true;
    /**
     * Request codes for startActivityForResult; each must stay unique so a returning result can be
     * matched to the screen that produced it.
     */
    static final int AREA_FILTER_ACTIVITY_REQUEST_CODE = 0;
    static final int TIME_FILTER_ACTIVITY_REQUEST_CODE = 2;
    static final int CLOSEST_CINEMA_ACTIVITY_REQUEST_CODE = 4;
    static final int TYPE_FILTER_ACTIVITY_REQUEST_CODE = 3;
    static final int CINEMAS_FOR_MOVIE_ACTIVITY_REQUEST_CODE = 5;
    static final int TRAILER_SELECT_ACTIVITY_REQUEST_CODE = 6;
    
    /**
     * Three distinct constants naming where a flow returns to, with RETURN_TO_NONE as the zero
     * default.
     */
    public static final int RETURN_TO_NONE = 0;
    public static final int RETURN_TO_MOVIELIST = 1;
    public static final int RETURN_TO_PERFORMANCES = 2;
    
    public static final boolean TRACKING_ENABLED = true; 

    public static final int UPDATE_INTERVAL = 60;
    public static final int NEWS_UPDATE_INTERVAL = 60;    
    public static final boolean SHOW_INITIAL_PUSH_POPUP = true;
    
    public static final int LIVE_TICKET_CINEMA_ID = 9;
    public static final int STAGING_TICKET_CINEMA_ID = 35;    
    public static final String TICKETS_SAVE_FILE = "/sk/tickets/";
    public static final int TICKET_CM_SIZE = 2;
    
    public static final boolean DEBUG_TOUCH = false;
    private static final boolean DEBUG = false;
    public static final boolean DEFAULT_SHOW_PUSH = false;
        
    public static BookingCounter bookingCounter;

    public static String F_CLASS_NONE = "";
    public static String F_CLASS_MOVIE_LIST = "MovieListActivity";
    public static String F_CLASS_MOVIE_DETAIL = "MovieDetailActivity";
    public static String F_CLASS_PERFORMANCES = "PerformanceActivity";
    public static String F_CLASS_SEATING_UNRESERVED = "SeatingUnreservedActivity";
    public static String F_CLASS_SEATING_RESERVED = "SeatingWebActivity";
    public static String F_CLASS_DISCOUNT = "DiscountActivity";
    public static String F_CLASS_CHECKOUT = "CheckoutActivity";
    public static String F_CLASS_CREDIT_CARD = "CreditCardActivity";
    public static String F_CLASS_MIMONEY = "MiMoneyActivity";
    public static String F_CLASS_BOOKING_COMPLETE = "BookingCompleteActivity";
    public static String F_CLASS_SEARCH = "SearchActivity";
    public static String F_CLASS_MOVIE_CLUB = "MovieClubActivity";
    public static String F_CLASS_NEWS = "NewsListActivity";
    public static String F_CLASS_BOOKING_HISTORY_LIST = "BookingHistoryListActivity";
    public static String F_CLASS_BOOKING_HISTORY_DETAIL = "BookingHistoryDetailActivity";
    public static String F_CLASS_PROFILE_LOGIN = "ProfileLoginActivity";
    public static String F_CLASS_PROFILE_CHECK_EMAIL = "ProfileCheckEmailActivity";
    public static String F_CLASS_PROFILE_REGISTER = "ProfileRegisterActivity";
    public static String F_CLASS_PROFILE_SELECT = "ProfileSelectActivity";
    public static String F_CLASS_PROFILE_EDIT = "ProfileEditActivity";
    public static String F_CLASS_PROFILE_FORGOT_PASSWORD = "ProfileForgotPasswordActivity";
    
    /**
     * Two parallel sets of the same cinema, region and type fields as the current selection below,
     * one per build variant name, each starting at zero or an empty string.
     */
    public static int oldCommercialCinemaId = 0;
    public static String oldCommercialCinemaName = "";
    public static int oldCommercialCinemaUid = 0;
    public static int oldCommercialRegionId = 0;
    public static String oldCommercialRegionName = "";
    public static int oldCommercialType = 0;
    public static String oldCommercialTypeName = "";
    
    public static int oldNouveauCinemaId = 0;
    public static String oldNouveauCinemaName = "";
    public static int oldNouveauCinemaUid = 0;
    public static int oldNouveauRegionId = 0;
    public static String oldNouveauRegionName = "";
    public static int oldNouveauType = 0;
    public static String oldNouveauTypeName = "";
    
    /**
     * Current filter and selection state shared across screens; zero ids and empty names mean
     * nothing is chosen, except genreName, which starts with a display label.
     */
    public static int cinemaId = 0;
    public static String cinemaName = "";
    public static int cinemaUid = 0;
    public static int regionId = 0;
    public static String regionName = "";
    public static int type = 0;
    public static String typeName = "";
    public static int genreId = 0;
    public static String genreName = "ALL MOVIES";
    public static int timeId = 0;
    public static String timeName = "";
    
    /**
     * onCreate sets both from the is_commercial_build resource; isCommercial can later be changed
     * on its own, and styleButton reads isCommercial rather than the build flag.
     */
    public static boolean isCommercialBuild = true;
    public static boolean isCommercial = true;
    public static boolean isComingSoon = false;
    
    public static int movieId = 0;
    public static String movieName = "";
    public static String movieRestriction = "";
    public static String movieRestrictionReason = "";
    
    public static int prevBookingId = 0;
    
    public static int performanceId = 0;
    public static String performanceName = "";

    public static boolean isBookingConfirmed = false;
    
    public static String bapiSessionId = "";
    public static Calendar bapiSessionExpires = null;
        
    /**
     * The one loading dialog for the whole app, plus the Activity whose UI thread must dismiss it;
     * both are reset by dismissLoadingDialog.
     */
    private static ProgressDialog progressDialog = null;
    public static Activity dialogActivity = null;
    
    public static String DATA_GENRE_ID_3D = "19";
    
    /**
     * Six-digit RRGGBB hex strings with no alpha; getColor parses them and supplies the alpha byte
     * itself.
     */
    public static final String textWhite = "FFFFFF";
    public static final String textGrey = "808080";
    public static final String textBlue = "0089CF";
    public static final String textDarkerBlue = "00527C";
    public static final String textGreen = "1AA353";
    public static final String textDarkerGreen = "1A643B";
    
    public static final String backgroundBlue = "000010";
    public static final String backgroundGreen = "001000";
    public static final String backgroundBlueAlt = "042a3f";
    public static final String backgroundGreenAlt = "003016";
    public static final String backgroundPerformanceBlue = "063956";
    public static final String backgroundPerformanceGreen = "003016";
    public static final String backgroundOverlay = "000000";
    
    public static String paymentType;
    public static String performanceShowTime;
    public static String performanceShowNum;
    public static String performanceScreen;
    public static String performanceDate;
    public static String performanceAltDate;
    public static boolean performanceIsReserved;
    
    /**
     * Zero means not yet measured; setupDisplayDimensions fills both only while either one is
     * still zero, so the first measurement is kept for the process.
     */
    public static int phoneWidth = 0;
    public static int phoneHeight = 0;

    public static int defaultFontSize = 14;
    public static float overlayPadding = 10;
    
    /**
     * Layout sizes that setupDisplayDimensions replaces with integer resources, falling back to
     * these same defaults when a resource is missing.
     */
    public static float heightFilter = 50;
    public static float heightFooter = 50;
    public static float heightMovieHeader = 50;
    public static boolean isTablet = false;
    public static String screenSizeQualifier;
    
    /**
     * Height in pixels of the default display, read through the WindowManager service of the given
     * context.
     */
    public static int getScreenHeight(Context context)
    {
        WindowManager mWinMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        return mWinMgr.getDefaultDisplay().getHeight();
    }
    
    /**
     * Width in pixels taken from DisplayMetrics filled in from the default display.
     */
    public static int getScreenWidth(Context context)
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager mWinMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mWinMgr.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }


    /**
     * Returns the densityDpi bucket, for example 160 on a baseline-density screen.
     */
    public static int getScreenDpi(Context context)
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager mWinMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mWinMgr.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.densityDpi;        
    }
    
    /**
     * Replaces any dialog still showing with a new one on this activity and records the activity
     * so dismissLoadingDialog can later post the dismissal to its UI thread.
     */
    public static ProgressDialog showLoadingDialogMessage(Activity activity, String message) 
    {
        if(progressDialog != null)
        {
        	dismissLoadingDialog();
        }
                
        dialogActivity = activity;
        progressDialog = ProgressDialog.show(dialogActivity, "", message);
        // Consumes only the first press of the search key (repeat count 0) and returns false for
        // every other key, so those keep their default dialog handling.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
        {
        	
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 ) // Block search button presses
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		});
        
        return progressDialog;
    }
    
    /**
     * Same as the two-argument version, but a true longMessage appends a smaller second line
     * warning of a wait; longMessage is unboxed, so it must not be null.
     */
    public static ProgressDialog showLoadingDialogMessage(Activity activity, String message, Boolean longMessage)
    {
        if(progressDialog != null)
        {
        	dismissLoadingDialog();
        }
                
        dialogActivity = activity;
        
        if(longMessage)
        {
            // The message is parsed as HTML here, so any markup characters already in it are
            // interpreted rather than shown as text.
            Spanned newMessage = Html.fromHtml(message + "<br /><small>(This may take up to a minute to complete)</small>");
            progressDialog = ProgressDialog.show(dialogActivity, "", newMessage);
        }
        else
        {
            progressDialog = ProgressDialog.show(dialogActivity, "", message);
        }
        
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
        {
        	
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 ) // Block search button presses
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		});
        
        return progressDialog;    
    }
    
    /**
     * Does nothing when no activity is recorded, even if progressDialog is still set.
     */
    public static void dismissLoadingDialog()
    {    	
    	if(SkApplication.dialogActivity != null)
    	{
    		// On the UI thread runOnUiThread runs the block at once; from another thread it is
    		// queued, and the block reads the shared progressDialog field when it finally runs.
    		SkApplication.dialogActivity.runOnUiThread(new Runnable()
    		{
    			public void run()
    			{    				
    				if (progressDialog != null && progressDialog.isShowing()) {
    		            try {
    		                progressDialog.dismiss();
    		            }
    		            catch (Exception e) {
    		            }
    		            finally
    		            {
    		                progressDialog = null;
    		            }
    		        }
    			}
    		});
    		// Cleared straight away, before a queued dismissal has run, so a second call right
    		// after finds no activity and returns.
    		SkApplication.dialogActivity = null;
    	}
    }    
    
    /**
     * Dialog ids for the activities' dialog handling; the values from 0 to 14 must stay distinct.
     */
    public static final int DIALOG_MOVIE_LONGCLICK = 0;
    public static final int DIALOG_CHECKOUT_CANCEL = 1;
    public static final int DIALOG_CHECKOUT_TERMS = 2;
    public static final int DIALOG_CONNECTIVITY = 3;
    public static final int DIALOG_LOADING_FAILED = 4;
    public static final int DIALOG_BOOKING_FAILED = 5;
    public static final int DIALOG_GENERIC_OK_MESSAGE = 6;
    public static final int DIALOG_BOOKING_TO_SEATS = 7;
    public static final int DIALOG_BOOKING_TO_PERFORMANCES = 8;
    public static final int DIALOG_BOOKING_TO_MOVIELIST = 9;
    public static final int DIALOG_TEMPORARY_MORE = 10;
    public static final int DIALOG_CANCEL_REGISTRATION = 11;
    public static final int DIALOG_REGISTRATION_SUCCESS = 12;
    public static final int DIALOG_PROFILE_EDIT_SUCCESS = 13;
    public static final int DIALOG_NEWS_LOAD_ERROR = 14;
    
    public static void dumpBookingVars()
    {
    }
    
    /**
     * Create a md5sum from a string
     * @param in The string to be hashed
     * @return String
     */
    public static String md5(final String in) {
        MessageDigest digest;
        String md5 = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // on devices with another default; a null input throws before the try can help.
            digest.update(in.getBytes());
            byte[] hash = digest.digest();
            int len = hash.length;
            // Two hex characters per byte, so the 16-byte MD5 digest gives a 32-character string.
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // The high nibble is masked before shifting so negative bytes give valid digits;
                // for example byte 0xA5 yields 'a' then '5'.
                sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(hash[i] & 0x0f, 16));
            }
            md5 = sb.toString();

        } catch (NoSuchAlgorithmException e) {
        }

        // Stays null only when the MD5 algorithm is unavailable, because that exception is caught
        // and ignored.
        return md5;
    }  
    
    /**
     * Reads per-configuration resources into the static layout fields; onCreate calls it before
     * anything uses those sizes.
     */
    public void setupDisplayDimensions() 
    {
        // Pixel size is measured once per process and then kept, even if orientation later
        // changes.
        if (phoneWidth == 0 || phoneHeight == 0) {
            phoneWidth = getScreenWidth(getApplicationContext());
            phoneHeight = getScreenHeight(getApplicationContext());
        }
        
        // These two lookups have no fallback, so a missing qualifier string or tablet flag
        // resource throws out of this method.
        screenSizeQualifier = getResources().getString(R.string.screensize_qualifier);
        isTablet = getResources().getBoolean(R.bool.is_tablet);      
        // Each integer lookup is wrapped separately so one missing resource only resets its own
        // field to the default.
        try {
            overlayPadding = getResources().getInteger(R.integer.overlay_padding);            
        }
        catch(Resources.NotFoundException nfe)
        {
            overlayPadding = 10f;
        }

        try {
            heightMovieHeader = getResources().getInteger(R.integer.heading_height);             
        }
        catch(Resources.NotFoundException nfe)
        {
            heightMovieHeader = 50f;
        }
        
        try {
            heightFilter = getResources().getInteger(R.integer.filter_height);             
        }
        catch(Resources.NotFoundException nfe)
        {
            heightFilter = 50f;
        }
        
        try {
            heightFooter = getResources().getInteger(R.integer.footer_height);              
        }
        catch(Resources.NotFoundException nfe)
        {
            heightFooter = 50f;
        }
    }
    
    /**
     * Order matters: the Screen singleton and display sizes are set before the database and image
     * loader, and the build flags and font size are read last.
     */
    @Override
    public void onCreate() 
    {
        super.onCreate();
        
        // Created from the application context so the instance is not tied to any single Activity.
        Screen.createInstance(this.getApplicationContext());
        
        setupDisplayDimensions();
        
        // Guarded so that the adapter already held in the static field is reused.
        if (SkApplication.db == null) {
            SkApplication.db = new MovieDbAdapter(this.getApplicationContext());
        }            

        FlurryAgent.setUseHttps(true);
        FlurryAgent.setLogEnabled(false);
        
        // ImageLoader.getInstance returns a singleton that is initialised once, so setup is
        // skipped whenever the static field already points at it.
        if (imageLoader == null) {
                                  
            // UIL setup
            final int memSize = 16000000; // memory cache limit in bytes
            // The same number is passed to LimitedAgeDiskCache, where it acts as a maximum age
            // rather than a byte size.
            final int diskSize = memSize; // max age handed to the disc cache
        
            // setup file cache destination
            File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
            
            // Images go in an ImageCache subfolder of the storage cache directory, created here if
            // it does not exist yet.
            File imageCacheDir = new File(cacheDir.getPath() + "/ImageCache");
            if (!imageCacheDir.exists()) {
                imageCacheDir.mkdirs();
            }
        
            // Shows the small movie placeholder while loading and for empty URIs, caches in memory
            // and on disc, and downsamples by powers of two.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.movie_placeholder_s)
                .showImageForEmptyUri(R.drawable.movie_placeholder_s)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();
        
            // Memory-cached bitmaps are decoded to at most 768 by 1189 pixels, five loader threads
            // run at priority 3 (below the normal 5), and only one size per image is kept in
            // memory; the second defaultDisplayImageOptions call replaces the simple default. The
            // disc cache takes its limit as a maximum age in seconds, so 16,000,000 keeps files
            // for about 185 days.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .memoryCacheExtraOptions(768, 1189)
                .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(getApplicationContext(), 5000, 30000)) // 5 s connect, 30 s read
                .threadPoolSize(5)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(memSize))
                .discCache(new LimitedAgeDiskCache(imageCacheDir, diskSize))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .defaultDisplayImageOptions(options)
                .build();
        
            // init must run before any display call on the loader; this block is the only place in
            // this class that calls it.
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        }
        
        // isCommercial starts equal to the build flag on every process start, whatever it was
        // changed to before.
        isCommercialBuild = getResources().getBoolean(R.bool.is_commercial_build);
        isCommercial = isCommercialBuild;
        
        // Retrieve any dynamic options that have been set
        SharedPreferences pSharedPref = getSharedPreferences(SkApplication.PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to 14 when no font size has been saved.
        defaultFontSize = pSharedPref.getInt("defaultFontSize", 14);             
        
        // Picks the analytics key by build variant; the non-commercial build gets the second key.
        if(isCommercialBuild)
        {
            FlurryApiKey = "YOUR_FLURRY_API_KEY";
        }
        else
        {
            FlurryApiKey = "YOUR_FLURRY_API_KEY_NOUVEAU";
        }               
    }
    
    /**
     * Removes the overlay with its slide animation; see killOverlaysWithReplace.
     */
    public static boolean killOverlays(FragmentActivity activity)
    {
        return killOverlaysWithReplace(activity, false);
    }
    
    /**
     * Returns true when a fragment tagged "overlay" was found, and false when activity, manager or
     * overlay is missing.
     */
    public static boolean killOverlaysWithReplace(FragmentActivity activity, boolean replaceAction)
    {
        boolean success = false;
        
        if(activity != null)
        {
            FragmentManager fm = activity.getSupportFragmentManager();
            if(fm != null)
            {
		// Only the fragment added under the tag "overlay" is affected; other fragments are left
		// alone.
		Fragment fragOverlay = fm.findFragmentByTag("overlay");
				
		if(fragOverlay != null)
		{
                    try
                    {
                        FragmentTransaction ft = fm.beginTransaction();

                        // When another fragment is about to replace the overlay, no animation is
                        // used; otherwise a TypeFilterFragment slides down and any other overlay
                        // slides up.
                        if(replaceAction == true) {
                            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                        }
                        else
                        {
                            if(fragOverlay instanceof TypeFilterFragment)
                            {
                                ft.setCustomAnimations(R.anim.slide_up_in, R.anim.slide_down_out);
                            }
                            else
                            {
                                ft.setCustomAnimations(R.anim.slide_up_in, R.anim.slide_up_out);
                            }
                        }
                        
                        ft.remove(fragOverlay);                        
                        ft.commit();
                        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                    }
                    catch(Exception e)
                    {
                    }
                            
                    try
                    {
                        // Runs the queued removal at once so that callers checking for the overlay
                        // right after this returns no longer find it.
                        activity.getSupportFragmentManager().executePendingTransactions();
                    }
                    catch(Exception e)
                    {
                    }
                    
                    // Set once the overlay was found, whether or not the removal calls above
                    // threw, since those exceptions are swallowed.
                    success = true;
		}
            }
        }
        
        return success;
    }
    
    /**
     * Maps a colour label to an ARGB int; unknown labels give opaque black.
     */
    public static int getColor(String color)
    {
        int value = 0;
        
        if(color == "white")
        {
            // Subtracting 0x1000000 sets the alpha byte to FF in two's complement: 0xFFFFFF -
            // 0x1000000 = -1, which is 0xFFFFFFFF, opaque white.
            value = Integer.parseInt(textWhite, 16) - 0x1000000;
        }
        else if(color == "grey")
        {
            value = Integer.parseInt(textGrey, 16) - 0x1000000;            
        }
        else if(color == "blue")
        {
            value = Integer.parseInt(textBlue, 16) - 0x1000000;        
        }
        else if(color == "darkerblue")
        {
            value = Integer.parseInt(textDarkerBlue, 16) - 0x1000000;        
        }
        else if(color == "green")
        {
            value = Integer.parseInt(textGreen, 16) - 0x1000000;        
        }
        else if(color == "darkergreen")
        {
            value = Integer.parseInt(textDarkerGreen, 16) - 0x1000000;        
        }
        else if(color == "backgroundBlue")
        {
            value = Integer.parseInt(backgroundBlue, 16) - 0x1000000;        
        }
        else if(color == "backgroundGreen")
        {
            value = Integer.parseInt(backgroundGreen, 16) - 0x1000000;        
        }
        else if(color == "backgroundBlueAlt")
        {
            value = Integer.parseInt(backgroundBlueAlt, 16) - 0x1000000;        
        }
        else if(color == "backgroundGreenAlt")
        {
            value = Integer.parseInt(backgroundGreenAlt, 16) - 0x1000000;        
        }
        else if(color == "backgroundPerformanceBlue")
        {
            value = Integer.parseInt(backgroundPerformanceBlue, 16) - 0x1000000;        
        }
        else if(color == "backgroundPerformanceGreen")
        {
            value = Integer.parseInt(backgroundPerformanceGreen, 16) - 0x1000000;        
        }
        else if(color == "backgroundOverlay")
        {
            // Here the subtraction gives a partly transparent black: 0 - 0x45000000 wraps to
            // 0xBB000000, alpha 0xBB out of 0xFF.
            value = Integer.parseInt(backgroundOverlay, 16) - 0x45000000; 
        }
        else
        {
            // Fallback case: 0 - 0x1000000 is 0xFF000000, opaque black.
            value = Integer.parseInt("000000", 16) - 0x1000000;
        }
        
        return value;
    }
    
    /**
     * Applies the button background for the current variant and returns the same button, or null
     * if given null.
     */
    public static View styleButton(Button button)
    {
        if(button == null) return button;
        
        // Padding is saved first because setting a background resource takes the drawable's own
        // padding, which would otherwise overwrite the layout's values.
        int paddingBottom = button.getPaddingBottom();
        int paddingTop = button.getPaddingTop();
        int paddingRight = button.getPaddingRight();
        int paddingLeft = button.getPaddingLeft();
                
        // The commercial drawable is used only when isCommercial is set and the selected type is
        // not 3; every other case gets the other variant's drawable.
        if(isCommercial && type != 3)
        {
            button.setBackgroundResource(R.drawable.btn_generic);            
        }
        else
        {
            button.setBackgroundResource(R.drawable.n_btn_generic);            
        }
        
        button.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            
        return button;        
    }
    
    public static ProgressDialog getProgressDialog()
    {
    	return progressDialog;
    }
    
    // Return string: Today, Tomorrow, or day of the week
    public static String getRelativeDayName(String date)
    {
    	String retStr = null;
    	
    	// Hour, minute and second are zeroed so the difference counts from the start of today.
    	Calendar calNow = Calendar.getInstance();
    	
    	// Clear time to get days away correctly
    	calNow.set(Calendar.HOUR_OF_DAY, 0);
    	calNow.set(Calendar.MINUTE, 0);
    	calNow.set(Calendar.SECOND, 0);
    	
    	try
    	{
    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm");
    		// The input is a yyyyMMdd string; one minute past midnight is appended so that today's
    		// date still gives a small positive difference.
    		String strDate = date + " 00:01";
    		Date datePerformance;
    				
    		try {
 				datePerformance = simpleDateFormat.parse(strDate);
			} catch (ParseException e) {
				return retStr;
			}
    		
    		// Negative means the date is before today, which returns null; an unparseable date
    		// also returns null.
    		long diff = datePerformance.getTime() - calNow.getTime().getTime();
    		if(diff < 0) return retStr;
    		
    		// Whole days, truncated: today gives about one minute, so 0 and "Today"; two days
    		// ahead gives 2 days plus a minute, so 2 and a weekday name.
    		int daysDiff = (int)(diff / (1000 * 60 * 60 * 24));
    		
    		if(daysDiff < 0) return retStr;
    		
    		if(daysDiff == 0)
    		{
    			retStr = "Today";
    			return retStr;
    		}
    		if(daysDiff == 1)
    		{
    			retStr = "Tomorrow";
    			return retStr;
    		}
    		    		
            Calendar calPerformance = Calendar.getInstance();
            calPerformance.setTime(datePerformance);
            // Long weekday name from DAY_OF_WEEK for any date two or more days ahead.
            retStr = DateUtils.getDayOfWeekString(calPerformance.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);    		
    		
    		}
    	catch(Exception e)
    	{
    		retStr = null;
    	}
    	
    	return retStr;
    }

    // Return string: Today, Tomorrow, or Day of Week, DD Mon
    public static String getPrettyDayName(String date)
    {
        String retStr = null;
        
        Calendar calNow = Calendar.getInstance();
        
        // Clear time to get days away correctly
        calNow.set(Calendar.HOUR_OF_DAY, 0);
        calNow.set(Calendar.MINUTE, 0);
        calNow.set(Calendar.SECOND, 0);
        
        try
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm");
            String strDate = date + " 00:01";
            Date datePerformance;
                    
            try {
                datePerformance = simpleDateFormat.parse(strDate);
            } catch (ParseException e) {
                return retStr;
            }
            
            long diff = datePerformance.getTime() - calNow.getTime().getTime();
            if(diff < 0) return retStr;
            
            int daysDiff = (int)(diff / (1000 * 60 * 60 * 24));
            
            if(daysDiff < 0) return retStr;
            
            if(daysDiff == 0)
            {
                retStr = "Today";
                return retStr;
            }
            if(daysDiff == 1)
            {
                retStr = "Tomorrow";
                return retStr;
            }
        
            
            // Repeat with actual date format
            Date aDate = null;
            try {
                // DateFormat.parse stops at the end of the pattern and ignores the trailing time
                // text, giving the same day at midnight.
                aDate = new SimpleDateFormat("yyyyMMdd").parse(strDate);
            } catch (ParseException e) {
                return retStr;
            }
            
            // Abbreviated weekday, day number and abbreviated month in the default locale, used
            // for dates two or more days ahead.
            SimpleDateFormat anotherDateFormat = new SimpleDateFormat("EE d MMM");
            
            retStr = anotherDateFormat.format(aDate);
        }
        catch(Exception e)
        {
            retStr = null;
        }
        
        return retStr;
    }
    
    /**
     * Returns a banner drawable id for the release date, with large choosing the larger set, or -1
     * when no banner applies.
     */
    public static int getBannerResource(String strReleaseDate, String comingSoon, Boolean large)
    {
        int resId = -1;
        
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        
        Date date = null;
        
        // The release date must be in yyyy-MM-dd form; it is parsed at one minute past midnight,
        // as in the day-name helpers.
        String s = strReleaseDate + " 00:01";
        
        try {
            date = simpleDateFormat.parse(s);
        }
        catch (ParseException e) { }        
        
        Date today = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        
        // Whole days from the start of today, truncated toward zero, so a release date in the past
        // yields a value one nearer zero than its calendar distance; a date two days back gives
        // -1.
        int dayDifference = (int) ((date.getTime() - today.getTime()) / (1000 * 60 * 60 * 24));
        
        // set label    
        if(dayDifference == 0)
        {
        	resId = (large) ? R.drawable.today_larger : R.drawable.today_large;
        }
        else if(dayDifference == 1)
        {
        	resId = (large) ? R.drawable.tomorrow_larger : R.drawable.tomorrow_large;
        }
        else if(comingSoon.equals("1"))
        {
        	// Coming-soon titles two to five days away get a countdown banner; any other distance
        	// leaves -1.
        	switch(dayDifference)
        	{
        		case 2:
        		{
        			resId = (large) ? R.drawable.in2days_larger : R.drawable.in2days_large;
        			break;
        		}
        		case 3:
        		{
        			resId = (large) ? R.drawable.in3days_larger : R.drawable.in3days_large;
        			break;
        		}
        		case 4:
	        	{
	        		resId = (large) ? R.drawable.in4days_larger : R.drawable.in4days_large;
	        		break;
	        	}
	        	case 5:
	        	{
	        		resId = (large) ? R.drawable.in5days_larger : R.drawable.in5days_large;
	        		break;
	        	}
        	}
        }
        else
        {
        	Calendar calendarToday = Calendar.getInstance();
        	calendarToday.setTime(today);
        	
        	Calendar releaseDate = Calendar.getInstance();
        	releaseDate.setTime(date);
        	
        	// Released titles in the same WEEK_OF_YEAR as today get "this week"; otherwise a
        	// difference of -1 to -5 gets "first week".
        	if(calendarToday.get(Calendar.WEEK_OF_YEAR) == releaseDate.get(Calendar.WEEK_OF_YEAR))
        	{
        		resId = (large) ? R.drawable.this_week_larger : R.drawable.this_week_large;
        	}
        	else if(dayDifference >= -5 && dayDifference <= -1)
        	{
        		resId = (large) ? R.drawable.first_week_larger : R.drawable.first_week_large;
        	}
        }
        
        return resId;
    }
    
    /**
     * Clear the SkHash cache preferences
     */
    public static void cleanHashCache(Context context)
    {
    	// Removes the stored lastUpdate and hashCinemas values; commit writes synchronously before
    	// returning.
    	SharedPreferences sharedPrefs = context.getSharedPreferences(SkApplication.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();            
        editor.remove("lastUpdate");                
        editor.remove("hashCinemas");                
        editor.commit();
    }

    /**
     * Sizes a logo to 80 percent of screen width and decodes it downsampled, skipping the decode
     * when memory looks short.
     */
    public static void setBackgroundLogo(int resid, ImageView view)
    {
        if(view != null)
        {
            int width = -1;
            int height = -1;
            

            // Cleared first so the old bitmap is not shown if decoding later fails or is skipped.
            view.setImageDrawable(null);            
                        
            int screenWidth = getScreenWidth(view.getContext());
                        
            // Resize to 80% of screen width, keeping the logo's aspect ratio
            width = (int) Math.round(screenWidth * 0.8);                                            
            // Height comes from the width times the fixed ratio below; for a 1080-pixel screen the
            // target width is 864.
            height = (int) Math.round(width * 0.29389312977099236);

            try {
                
                // Determine how much to scale down the image keeping aspect ratio
                
                // Decode image size
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                // Bounds-only decode: fills outWidth and outHeight without allocating the bitmap.
                o2.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(view.getContext().getResources(), resid, o2);

                // Find the scale value
                int widthTmp = -1; 
                int heightTmp = -1;
                
                int scale = 0;

                o2.inSampleSize = 1;
                
                try {
                    widthTmp = o2.outWidth;
                    heightTmp = o2.outHeight;                    
                    // Whole-number ratio of source to target on each axis; the smaller is used so
                    // neither side drops below the target. A 2000 by 600 source into 864 by 254
                    // gives 2 on both axes, so inSampleSize 2.
                    int scaleW = (int)Math.floor(((double)widthTmp) / width);
                    int scaleH = (int)Math.floor(((double)heightTmp) / height);                    
                    scale = Math.min(scaleW, scaleH);
                }
                catch(Exception en) {
                }

                // Scales of 0 or 1 keep inSampleSize at 1, so images already smaller than the
                // target are decoded at full size.
                if(scale > 1)
                {
                    o2.inSampleSize = scale;
                }
                
                // Decode with inSampleSize
                try
                {
                    // Estimated at two bytes per pixel of the full-size bounds, before sampling is
                    // applied, so the estimate is at least as large as the sampled bitmap.
                    long reqsize = (o2.outWidth * o2.outHeight * 2); // needed size
                    long allocNativeHeap = Debug.getNativeHeapAllocatedSize(); // current allocations                 
                    // The decode goes ahead only if the estimate plus current native heap plus
                    // this reserve stays below the VM's maximum memory; otherwise the view stays
                    // empty.
                    long heapPad=(long) Math.max(4*1024*1024, Runtime.getRuntime().maxMemory()*0.10); // 4 megs or 10% of Heap
                    
                    // Only decode if the bitmap fits in the remaining memory
                    if ((reqsize + allocNativeHeap + heapPad) < Runtime.getRuntime().maxMemory()) 
                    {
                        // Must be reset, or the second decode would again return only bounds and
                        // no bitmap.
                        o2.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeResource(view.getContext().getResources(), resid, o2);
                        BitmapDrawable bd = new BitmapDrawable(view.getContext().getResources(), bitmap);                   
                        view.setImageDrawable(bd);
                    }
                }
                catch(Exception ei)
                {
                }                

            }
            catch(Exception e) {
            } 

        }
    }    
    
    // Set background image from a drawable
    public static void setBackgroundImageFromDrawable(int resid, ImageView view)
    {
        if(view != null)
        {
            // The old background is removed first, so any later failure leaves the view with no
            // background.
            view.setBackgroundDrawable(null);
            
            int width = -1;
            int height = -1;
            
            // Read the private max size fields by reflection
            try
            {
                // Reads the view's private maximum size fields by name; any failure here leaves
                // both sizes at -1 and moves on to the layout parameters.
                Field maxWidthField = View.class.getDeclaredField("mMaxWidth");
                Field maxHeightField = View.class.getDeclaredField("mMaxHeight");
                
                maxWidthField.setAccessible(true);
                maxHeightField.setAccessible(true);

                int maxWidth = (Integer)maxWidthField.get(view);
                int maxHeight = (Integer)maxHeightField.get(view);

                // Integer.MAX_VALUE counts as unset, so only a real limit is used as the target.
                if(maxWidth < Integer.MAX_VALUE && maxWidth >= 0)
                {
                    width = maxWidth;
                }

                if(maxHeight < Integer.MAX_VALUE && maxHeight >= 0)
                {
                    height = maxHeight;
                }
            }
            catch(Exception e)
            {                
            }            
            
            try
            {               
                
                
                // Fall back to the layout params of the view
                if(width < 0 && height < 0)
                {
                    // Only used when neither maximum was found; MATCH_PARENT (-1) and WRAP_CONTENT
                    // (-2) stay negative and lead to the screen-size fallback.
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    width = params.width;
                    height = params.height;                    
                }

                // If either side is still unknown, both come from the screen, swapped to match the
                // current orientation, for example 1920 by 1080 in portrait becomes 1080 by 1920.
                if(width < 0 || height < 0)
                {                    
                    width = getScreenWidth(view.getContext()); // device width
                    height = getScreenHeight(view.getContext()); // device height                    
                    
                    int rotation = view.getContext().getResources().getConfiguration().orientation;

                    if ((rotation == Configuration.ORIENTATION_PORTRAIT) && (width > height)){
                        int temp = width;
                        width=height;
                        height=temp;
                    }
                    else if ((rotation == Configuration.ORIENTATION_LANDSCAPE) && (width < height)){
                        int temp = width;
                        width=height;
                        height=temp;
                    }                    
                }
                
                // Determine how much to scale down the image keeping aspect ratio
                
                // Decode image size
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(view.getContext().getResources(), resid, o2);

                // Find the scale value
                int widthTmp = -1; 
                int heightTmp = -1;
                
                int scale = 0;

                o2.inSampleSize = 1;
                
                try {
                    widthTmp = o2.outWidth;
                    heightTmp = o2.outHeight;                    
                    // Same sampling rule as setBackgroundLogo: the smaller whole ratio of source
                    // to target, applied only when above 1.
                    int scaleW = (int)Math.floor(((double)widthTmp) / width);
                    int scaleH = (int)Math.floor(((double)heightTmp) / height);                    
                    scale = Math.min(scaleW, scaleH);
                }
                catch(Exception en) {
                }

                if(scale > 1)
                {
                    o2.inSampleSize = scale;
                }
                
                // Decode with inSampleSize
                try
                {                    
                    // Unlike setBackgroundLogo, no memory check is made before the full decode.
                    o2.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeResource(view.getContext().getResources(), resid, o2);
                    BitmapDrawable bd = new BitmapDrawable(view.getContext().getResources(), bitmap); 
                    view.setBackgroundDrawable(bd);                   
                }
                catch(Exception ei)
                {
                }
                
            }
            catch(Exception e) {
                
            }            
        }
    }    
    
    /**
     * Asks the runtime for garbage collection twice in a row.
     */
    @SuppressLint("UseValueOf")
    public static void logHeap(Class clazz) {
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
        Double available = new Double(Debug.getNativeHeapSize())/1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        // System.gc is only a request; the runtime decides whether and when to collect.
        System.gc();
        System.gc();
    }
    
    // Switch variable for production or development use
    public static String getVar(String dev, String production) {
    	// IN_PRODUCTION is a compile-time true, so the production value is always returned.
    	return IN_PRODUCTION ? production : dev; 
    }
    
    public static int getVar(int dev, int production) {
    	// The ints pass through strings and back, so the result equals whichever int getVar
    	// selects.
    	return Integer.parseInt(getVar(Integer.toString(dev), Integer.toString(production)));
    }    
    
    /**
     * True only when the cinema's barcode_enabled column is "1"; db must already be open from
     * onCreate.
     */
    public static boolean showTickets(int cinemaId)
    {
    	boolean show = false;
    	
		Cursor c = db.getCinema(cinemaId);
		// The cinema id must exist: with an empty cursor the column read below throws rather than
		// returning false.
		c.moveToFirst();
		
		if(c.getString(c.getColumnIndex("barcode_enabled")).equals("1")){
			show = true;
		}
		c.close();
    	
    	return show;
    }
    
    /**
     * Profile and login state, shared with the profile screens and reset only by assignments
     * outside this class.
     */
    public static ProfileParser.SkProfile selectedProfile;
    public static List<ProfileParser.SkProfile> userProfiles;
    public static int profileId = 0;
    public static String profileSessionId = "";
    /**
     * One cookie store for the whole process, so every request using it shares the same server
     * session.
     */
    public static CookieStore cookieStore = new BasicCookieStore();
    /**
     * Name of the session cookie in cookieStore that holds the server session.
     */
    public static String SESSION_COOKIE_NAME = "PHPSESSID";
    public static boolean promptForLogin = false;
    public static int savedProfileId = 0;
    public static boolean hasMcNumber = false;
    public static boolean hasCheckedMessages = false;
    public static boolean hasMessages = false;
    public static boolean hasNewMessages = false;
    public static String newMessageCount = "0";
    public static boolean registeringWithSk = false;
}
