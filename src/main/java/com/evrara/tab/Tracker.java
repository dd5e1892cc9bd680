/*
 * Wraps FlurryAgent analytics: a Tracker is built with an event name, collects string parameters
 * through add and its helpers, and is sent with commit or commitWithTimer. Timed events are closed
 * with endTimer, either on the instance or by name through the static form. The static
 * startSession and endSession calls wrap the Flurry session around a Context, and the string
 * constants are the event names passed to the constructor.
 */
package com.evrara.tab;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Tracker  {
	

	/**
	 * Event names used by the filter fragments; being protected, they are reachable only within
	 * this package and subclasses.
	 */
	protected static final String TIME_FILTER = "TimeFilter";
	protected static final String TYPE_FILTER = "TypeFilter";
	protected static final String CINEMAS_FOR_MOVIE = "CinemaFilter - Movie";
	protected static final String CLOSEST_CINEMAS = "CinemaFilter - Closest";
	protected static final String AREA_FILTER = "CinemaFilter - Regions";
		
	public static final String IMPORT_DATA_FEEDS = "ImportData - Feeds";	
	public static final String IMPORT_DATA_DURATION = "ImportData";
	
	public static final String VIDEO_SELECTION = "VideoSelection";
	public static final String MOVIE_LIST = "MovieList";
	public static final String MOVIE_DETAIL = "MovieDetail";
	public static final String PERFORMANCES = "Performances";
	public static final String SEATING_RESERVED = "SeatingReserved";
	public static final String SEATING_UNRESERVED = "SeatingUnreserved";
	public static final String PROFILE_LOGIN = "ProfileLogin";
    public static final String PROFILE_LOGIN_SUBMIT = "ProfileLoginSubmit";
	public static final String PROFILE_FORGOT_PASSWORD_SUBMIT = "ProfileForgotPasswordSubmit";
	public static final String SESSION_EXPIRED = "SessionExpired";
	public static final String RESERVE_SEATS = "ReserveSeats";
	public static final String RESERVE_NUMBER_OF_SEATS = "ReserveNumberOfSeats";
	public static final String PROFILE_SELECT = "ProfileSelectProfile";
	public static final String PROFILE_EDIT = "ProfileEdit";
	public static final String PROFILE_EDIT_SUBMIT = "ProfileEditSubmit";
	public static final String PROFILE_REGISTER = "Profile- RegisterForm";
	public static final String PROFILE_REGISTER_SUBMIT = "Profile- RegisterFormSubmit";
	public static final String PROFILE_FORGOT_PASSWORD = "ProfileForgotPassword";
	public static final String PROFILE_CHECK_EMAIL = "Profile - RegisterCheckEmail";
	public static final String BOOKING_HISTORY_LIST = "BookingHistoryList";
	public static final String BOOKING_HISTORY_DETAIL = "BookingHistoryDetail";
	public static final String MIMONEY_SUBMIT = "MiMoneySubmit";
	public static final String MIMONEY = "MiMoney";
	public static final String CHECKOUT = "Checkout";
	public static final String DISCOUNT = "Discount";
	public static final String CREDITCARD = "CreditCard";
	public static final String DISCOUNT_SUBMIT = "AddDiscount";
	public static final String CREDITCARD_SUBMIT = "CreditCardSubmit";
	public static final String BOOKING_COMPLETE = "BookingComplete";
	public static final String SEARCH = "SearchClick";
	
	protected String eventName;
	/**
	 * Public and also returned live by getParams, so outside code can change what the next commit
	 * sends.
	 */
	public Map<String, String> parameters;
	
	public Tracker(String eventName){
	
		this.eventName = eventName;
		this.parameters = new HashMap<String, String>();
	
	}
	
	public void add(String name, String value)
	{		
		// Null or empty names are ignored; a repeated name overwrites the earlier value, and a
		// null value is stored as is.
		if (name != null && !name.equals(""))
			parameters.put(name, value);
	}

	public void add(String name, int value)
	{
		if (name != null && !name.equals(""))
			parameters.put(name, Integer.toString(value));
	}
	
	public void add(String name, long value) {
		if (name != null && !name.equals(""))
			parameters.put(name, Long.toString(value));		
	}
	
	/**
	 * Reads the current static selections from SkApplication at call time, so it records whatever
	 * those fields hold at that moment.
	 */
	public void addDefaults()
	{				
		add("movieName", SkApplication.movieName);
		add("cinemaName", SkApplication.cinemaName);
		add("timeName", SkApplication.timeName);
		add("isCommercial", SkApplication.isCommercial ? "true":"false");
		add("isComingSoon", SkApplication.isComingSoon ? "true":"false");
	}

	public void addBookingExtras(){
		add("performanceShowTime", SkApplication.performanceShowTime);
		add("bapiSessionId", SkApplication.bapiSessionId);
	}
	
	public Map<String, String> getParams()
	{
		return parameters;
	}
	public void remove(String name)
	{
		parameters.remove(name);
	}
	
	public void commit()
	{
		// A copy of the map is logged, so later add or remove calls on this tracker do not touch
		// the map already handed to Flurry.
		FlurryAgent.logEvent(eventName, new HashMap<String, String>(parameters));
	}
	
	
	public void commitWithTimer(){		
		// The third argument starts a timed event, which endTimer with the same event name
		// finishes.
		FlurryAgent.logEvent(eventName, new HashMap<String, String>(parameters), true);
	}
	
	public void endTimer(){
		FlurryAgent.endTimedEvent(eventName);
	}

	public static void endTimer(String eventName){
		FlurryAgent.endTimedEvent(eventName);
	}
	
	public static void startSession(Context context)
	{
		// Paired with endSession for the same Context to open and close the analytics session.
		FlurryAgent.onStartSession(context, SkApplication.FlurryApiKey);
	}
	
	public static void endSession(Context context)
	{
		FlurryAgent.onEndSession(context);
	}
	
}
