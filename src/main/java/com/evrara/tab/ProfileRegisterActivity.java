/*
 * Runs a three-tab sign-up form: step one collects personal details, step two builds checkboxes
 * for communication sources plus an unsubscribe box, and step three builds checkboxes for
 * communication options. Three static helper classes each own one tab's scroll view and take turns
 * binding the single shared submit button when their tab is shown. The tab-change listener only
 * lets the user move forward once validateStepOne has opened the later tabs. Every generated
 * checkbox writes its state into checkedProfileOptions, and SubmitTask sends that map with the
 * step-one fields through ProfileParser.
 */
package com.evrara.tab;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.evrara.tab.feeds.ProfileParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileRegisterActivity extends BaseActivity {
	private static final boolean DEBUG = false;
	public final String TAG = getClass().getSimpleName();
	
	// Validation
	protected boolean allowStepOne = true;
	/**
	 * Tab gates for steps two and three. The shown code sets both only in validateStepOne, and
	 * always to the same value.
	 */
	protected boolean allowStepTwo = false;
	protected boolean allowStepThree = false;
	
	// Step One
	protected ProfileStepOne profileStepOne = null;
	
	// Step Two
	protected ProfileStepTwo profileStepTwo = null;
	
	// Step Three
	protected ProfileStepThree profileStepThree = null;

	/**
	 * Message for the first field that failed in checkFieldsStepOne; validateStepOne shows it in a
	 * dialog.
	 */
	public String errorMessage = "";
	
	public ProfileParser profileParser;
	TabHost mTabHost;
	
	View tabIndicatorDetails;
	
	/**
	 * These indices must match the order in which initTabs adds the tabs (0, 1, 2), because the
	 * listener compares them with TabHost.getCurrentTab().
	 */
	protected static final int indexTabDetails = 0;
	protected static final int indexTabCommSources = indexTabDetails + 1;
	protected static final int indexTabCommOptions = indexTabCommSources + 1;
	/**
	 * Last tab the listener accepted. It starts at 0, the details tab. It decides whether to
	 * animate and whether checking an option clears unsubscribe.
	 */
	public int currentTab;
	
	public View tabIndicatorCommSources;
	public View tabIndicatorCommOptions;
	
	/**
	 * Form values that checkFieldsStepOne fills in and SubmitTask sends. receiveInfo is the
	 * opposite of the unsubscribe checkbox.
	 */
	boolean receiveInfo = true;
	String firstName = null;
	String lastName = null;
	String email = null;
	String gender = null;
	String birthday = null;
	String cellphone = null;
	String favouriteCinema1 = null;
	String favouriteCinema2 = null;
	String favouriteCinema3 = null;

	/**
	 * Option tag to checked state for every checkbox made by createCheckBox on both tabs. It is
	 * sent to addProfileOptions as a whole.
	 */
	public Map<String, Boolean> checkedProfileOptions = new HashMap<String, Boolean>();
	/**
	 * View id given to the unsubscribe checkbox so checkFieldsStepOne and createCheckBox can find
	 * it with findViewById.
	 */
	public static final int VIEW_CB_UNSUBSCRIBE = 1001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initialize profile information
		SkApplication.profileId = 0;
		SkApplication.profileSessionId = "";
		
		setContentView(R.layout.profile_register);
		mTabHost = (TabHost) findViewById(R.id.tabhostProfileRegister);
		
		// populate values
		email = getIntent().getStringExtra("email");
		
		// Tabs are added before the change listener is attached, so the first tab becomes current
		// without firing the listener. That is why onResume calls profileStepOne.onResume itself.
		initTabs();
		initTabButtons();
		hideEditProfileViews(); // these should only appear when in Edit mode
		
		// Initialize Profile Parser
		profileParser = new ProfileParser(this);
	}
	
	/**
	 * Hides the password and confirm-password rows, which this register form does not use.
	 */
	public void hideEditProfileViews() {
		findViewById(R.id.editProfileEditPassword).setVisibility(View.GONE);
		findViewById(R.id.editProfileEditConfirmPassword).setVisibility(View.GONE);
		findViewById(R.id.textProfilePassword).setVisibility(View.GONE);
		findViewById(R.id.textProfileConfirmPassword).setVisibility(View.GONE);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Track the tab view
		Tracker event = new Tracker("Profile- RegisterForm");
		event.addDefaults();
		event.commit();
	}
	
	/**
	 * The three step helpers are built on the first resume only. Building them rereads their views
	 * and repopulates the spinners and checkbox lists, so a later resume keeps the user's choices.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (profileStepOne != null) {
			return;
		}
		
		// Step One
		profileStepOne = new ProfileStepOne(this);
		// Spinners are filled before step one's onResume so the details tab is complete when first
		// shown, and onResume binds the shared button to NEXT.
		profileStepOne.initFavouriteCinemas();
		profileStepOne.onResume();
		
		// Step Two
		profileStepTwo = new ProfileStepTwo(this);
		profileStepTwo.initCommunicationSources();
		
		// Step Three
		profileStepThree = new ProfileStepThree(this);
		profileStepThree.initCommunicationOptions();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Validation happens inside the task's onPreExecute, so this just starts the submit.
	 */
	public void submitRegister() {
		new SubmitTask().execute();
	}

	/**
	 * Returns whether step one is complete. On failure it also switches to the details tab and
	 * shows errorMessage, so callers only need to act on success.
	 */
	public boolean validateStepOne() {
		boolean valid = false;
		
		// Both later steps are opened first and closed again only if the check fails, so a valid
		// form leaves them open.
		allowStepTwo = true;
		allowStepThree = true;
		
		if (!checkFieldsStepOne()) {
			tabIndicatorDetails.performClick();
			showDialogOK(errorMessage);
			allowStepTwo = false;
			allowStepThree = false;
		} else {
			valid = true;
		}
		
		return valid;
	}
	
	/**
	 * Checks fields in page order and stops at the first failure. It sets errorMessage, blinks
	 * that view and returns false. Each try/finally pair runs its empty check even if the read
	 * throws, and a return from a finally block drops any exception in flight.
	 */
	public boolean checkFieldsStepOne() {
		boolean check = false;
		
		try {
			firstName = getStringFromView(R.id.editProfileEditName);
		} catch (Throwable t) {
			throw t;
		} finally {
			if (firstName == null || "".equals(firstName)) {
				errorMessage = "Please enter a first name.";
				blinkView(R.id.editProfileEditName);
				return check;
			} else {
				// continue...
			}
		}
		
		try {
			lastName = getStringFromView(R.id.editProfileEditSurname);
		} catch (Throwable t) {
			throw t;
		} finally {
			if (lastName == null || "".equals(lastName)) {
				errorMessage = "Please enter a surname.";
				blinkView(R.id.editProfileEditSurname);
				return check;
			} else {
				// continue...
			}
		}
		
		try {
			if (email == null || "".equals(email)) { // only read the email field if no email was supplied
				email = getStringFromView(R.id.editProfileEditEmail);
			}
		} catch (Throwable t) {
			throw t;
		} finally {
			if (!ProfileParser.validateEmail(email)) {
				errorMessage = "Please enter a email address.";
				blinkView(R.id.editProfileEditEmail);
				return check;
			} else {
				// continue...
			}
		}
		
		try {
			gender = getStringFromView(R.id.rgProfileEditGender);
		} catch (Throwable t) {
			throw t;
		} finally {
			if (gender == null || "".equals(gender)) {
				errorMessage = "Please select a gender.";
				blinkView(R.id.rgProfileEditGender);
				return check;
			} else {
				// continue...
			}
		}
		
		// date check
		try {
			birthday = getStringFromView(R.id.dateProfileEditBirthday);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.parse(birthday);
		} catch (Exception e) {
			errorMessage = "Please enter a valid birthday.";
			blinkView(R.id.dateProfileEditBirthday);
			return check;
		}
		
		try {
			cellphone = getStringFromView(R.id.editProfileEditCell);
		} catch (Throwable t) {
			throw t;
		} finally {
			if (!ProfileParser.validateCellphoneNumber(cellphone)) {
				errorMessage = "Please enter a cellphone number.";
				blinkView(R.id.editProfileEditCell);
				return check;
			} else {
				// continue...
			}
		}
		
		// check that at least one cinema is selected
		boolean favouriteCinemaSelected = false;
		
		try {
			favouriteCinema1 = getStringFromView(R.id.spinnerProfileFavouriteCinema1);
		} catch (Throwable t) {
			throw t;
		} finally {
			if (favouriteCinema1 == null || "".equals(favouriteCinema1) || "0".equals(favouriteCinema1)) {
			} else {
				favouriteCinemaSelected = true;
			}
		}
		
		try {
			favouriteCinema2 = getStringFromView(R.id.spinnerProfileFavouriteCinema2);
		} catch (Throwable t) {
			throw t;
		} finally {
			if (favouriteCinema2 == null || "".equals(favouriteCinema2) || "0".equals(favouriteCinema2)) {
			} else {
				favouriteCinemaSelected = true;
			}
		}
		
		try {
			favouriteCinema3 = getStringFromView(R.id.spinnerProfileFavouriteCinema3);
		} catch (Throwable t) {
			throw t;
		} finally {
			if (favouriteCinema3 == null || "".equals(favouriteCinema3) || "0".equals(favouriteCinema3)) {
			} else {
				favouriteCinemaSelected = true;
			}
		}
		
		// This failure sets the message but blinks no view.
		if (!favouriteCinemaSelected) {
			errorMessage = "Please select at least 1 cinema";
		} else {
			// if all is good
			// check for unsubcribe
			CheckBox cbUnsubscribe = (CheckBox) findViewById(VIEW_CB_UNSUBSCRIBE);
			receiveInfo = !cbUnsubscribe.isChecked();
			
			check = true;
		}
		
		return check;
	}

	/**
	 * Titles the header REGISTER, makes the back button ask for confirmation through a dialog, and
	 * passes the cellphone field to keyBoardCloseFix.
	 */
	@Override
	public void initButtons() {
		// this initializes the footer buttons
		initFooterButtons();
		
		 TextView textMovieDetailName = (TextView) findViewById(R.id.textMovieDetailName);
		 textMovieDetailName.setText("REGISTER");
		 
		 Button btnProfileEditBack = (Button) findViewById(R.id.btnProfileEditBack);
		 btnProfileEditBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 showDialog(SkApplication.DIALOG_CANCEL_REGISTRATION);
			}			 
		 });
		 
		 EditText editProfileEditCell = (EditText) findViewById(R.id.editProfileEditCell);
		 keyBoardCloseFix(editProfileEditCell);
	}
	
	public void initTabButtons() {
		// Set up Tabs Change View Listener
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// TabHost has already switched when this fires, so a rejected tab is undone by
				// clicking an allowed tab's indicator, which fires the listener again.
				int newTab = mTabHost.getCurrentTab();
				boolean tabTransitionComplete = true;
				
				// A tab is accepted when its own gate is open. allowStepOne is never set false in
				// this class, so the details tab is always accepted.
				if ((newTab == indexTabDetails && allowStepOne)
						|| (newTab == indexTabCommSources && allowStepTwo
								|| (newTab == indexTabCommOptions && allowStepThree))) {
					tabTransitionComplete = true;
				} else {
					// A blocked tab sends the user back. From step three the target is sources if
					// step two is open, otherwise details. currentTab is left unchanged because of
					// the return.
					if (newTab == indexTabCommSources && !allowStepTwo) {
						showDialogOK("Please complete the current step.");
						tabIndicatorDetails.performClick();
						tabTransitionComplete = false;
						return;
					} else if (newTab == indexTabCommOptions && !allowStepThree) {
						if (allowStepTwo) {
							showDialogOK("Please complete the current step.");
							tabIndicatorCommSources.performClick();
							tabTransitionComplete = false;
							return;
						} else {
							showDialogOK("Please complete the current step.");
							tabIndicatorDetails.performClick();
							tabTransitionComplete = false;
							return;
						}
					}
				}
				
				// Each step's onResume scrolls to the top and rebinds the shared submit button, so
				// the button's text and action follow the visible tab.
				if (tabTransitionComplete) {
					switch (newTab) {
						case indexTabDetails:
							profileStepOne.onResume();
							break;
						case indexTabCommSources:
							profileStepTwo.onResume();
							closeKeyboard();
							break;
						case indexTabCommOptions:
							profileStepThree.onResume();
							closeKeyboard();
							break;
					}
					
					// Slides in only on a real change, not when the listener fires again for the
					// tab already shown.
					if (currentTab != newTab) {
						View currentView = mTabHost.getCurrentView();
						
						// we can set custom animations/transitions here
						Animation animation = AnimationUtils.loadAnimation(
								ProfileRegisterActivity.this, R.anim.slide_up_in);
						
						currentView.setAnimation(animation);
					}
					
					currentTab = newTab;
				}
			}
		});
	}
	
	/**
	 * Under the same condition that initTabs uses for the alternate indicators, it restyles the
	 * shared submit button and swaps the divider image.
	 */
	@Override
	public void initStyle() {
		super.initStyle();
		
		// submit button and divider styling for the non-commercial layout
		if (!SkApplication.isCommercial || SkApplication.type == 3) {
			Button btnProfileEditSubmit = (Button) findViewById(R.id.btnProfileEditSubmit);
			SkApplication.styleButton(btnProfileEditSubmit);
			
			ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
			imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
		}
	}
	
	/**
	 * Builds three tabs in index order. Each has an inflated indicator with a two-line HTML title
	 * and its own scroll view as content.
	 */
	public void initTabs() {
		mTabHost.setup();
		
		// background for tab indicators
		int tabIndicatorResId;
		// One background is chosen for all three indicators, using the same condition as
		// initStyle.
		if (!SkApplication.isCommercial || SkApplication.type == 3) {
			tabIndicatorResId = R.drawable.n_tab_indicator_background;
		} else {
			tabIndicatorResId = R.drawable.tab_indicator_background;
		}
		
		// Tab for Details View
		TabHost.TabSpec spec = mTabHost.newTabSpec("tabProfileEditDetails");
		spec.setContent(R.id.scrollProfileEditDetails);
		
		tabIndicatorDetails = getLayoutInflater().inflate(
				R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		tabIndicatorDetails.setBackgroundResource(tabIndicatorResId);
		
		TextView textTabTitleDetail = (TextView) tabIndicatorDetails.findViewById(android.R.id.title);
		textTabTitleDetail.setSingleLine(false);
		textTabTitleDetail.setText(Html.fromHtml("<big>STEP 1</big><br/>"
				+ "<small><font color=\"" + SkApplication.getColor("grey") + "\">MY DETAILS</small>"));
		
		spec.setIndicator(tabIndicatorDetails);
		mTabHost.addTab(spec);
		
		// Tab for Communication Sources View
		spec = mTabHost.newTabSpec("tabProfileEditCommSources");
		spec.setContent(R.id.scrollProfileEditCommSources);
		
		tabIndicatorCommSources = getLayoutInflater().inflate(R.layout.tab_indicator,
				mTabHost.getTabWidget(), false);
		tabIndicatorCommSources.setBackgroundResource(tabIndicatorResId);
		
		TextView textTabTitleCommSources = (TextView) tabIndicatorCommSources.findViewById(android.R.id.title);
		textTabTitleCommSources.setSingleLine(false);
		textTabTitleCommSources.setText(Html.fromHtml("<big>STEP 2</big><br/>"
			+ "<small><font color=\"" + SkApplication.getColor("grey") + "\">COMM VIA</small>"));
		
		spec.setIndicator(tabIndicatorCommSources);
		mTabHost.addTab(spec);
		
		// Tab for Communication Options View
		spec = mTabHost.newTabSpec("tabProfileEditCommOptions");
		spec.setContent(R.id.scrollProfileEditCommOptions);
		
		tabIndicatorCommOptions = getLayoutInflater().inflate(R.layout.tab_indicator,
				mTabHost.getTabWidget(), false);
		tabIndicatorCommOptions.setBackgroundResource(tabIndicatorResId);
		
		TextView textTabTitleCommOptions = (TextView) tabIndicatorCommOptions.findViewById(android.R.id.title);
		textTabTitleCommOptions.setSingleLine(false);
		textTabTitleCommOptions.setText(Html.fromHtml("<big>STEP 3</big><br/>"
			+ "<small><font color=\"" + SkApplication.getColor("grey") + "\">COMM OPTIONS</small>"));
		spec.setIndicator(tabIndicatorCommOptions);
		mTabHost.addTab(spec);
	}
	
	/**
	 * Owns the details tab: birthday picker, favourite cinema spinners, prefilled email and the
	 * NEXT action.
	 */
	public static class ProfileStepOne {
		private static final boolean DEBUG = false;
		public final String TAG = getClass().getSimpleName();
		/**
		 * Stays true until the first onResume, so the birthday picker is set up once and later
		 * visits keep the chosen date.
		 */
		public boolean firstRun = true;
		
		ProfileRegisterActivity mActivity;
		ScrollView mContentView;
		
		public ProfileStepOne(ProfileRegisterActivity activity) {
			mActivity = activity;
			mContentView = (ScrollView) mActivity.findViewById(R.id.scrollProfileEditDetails);
		}
		
		public void onResume() {
			mContentView.fullScroll(ScrollView.FOCUS_UP); // scroll to top
			
			if (firstRun) {
				// Initialize Birthday Picker
				initBirthdayPicker();
			}
			
			EditText editProfileEditEmail = (EditText) findViewById(R.id.editProfileEditEmail);
			
			// populate email address if available
			if (mActivity.email != null && !"".equals(mActivity.email)) {
				editProfileEditEmail.setText(mActivity.email);
				editProfileEditEmail.setEnabled(false);
			}
			
			// Registers another one-time pre-draw padding pass on each visit.
			mActivity.addPaddingForOverlay(mContentView);
			initSubmitButtons();
			
			firstRun = false;
			initStyle();
		}

		public void initSubmitButtons() {
			Button btnProfileEditSubmit = (Button) findViewById(R.id.btnProfileEditSubmit);
			btnProfileEditSubmit.setText("NEXT");
			
			btnProfileEditSubmit.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// validateStepOne has just opened the sources tab, so this click passes the
					// listener's gate. On failure validateStepOne has already moved back and shown
					// the error.
					if (mActivity.validateStepOne()) {
						mActivity.tabIndicatorCommSources.performClick();
					}
				}
			});
		}
		
		protected View findViewById(int id) {
			return mActivity.findViewById(id);
		}

		/**
		 * One adapter over the same cinema list serves all three spinners. Each spinner still
		 * keeps its own selection.
		 */
		public void initFavouriteCinemas() {
			// load cinemas
			Spinner spinnerFavourite1 = (Spinner)findViewById(R.id.spinnerProfileFavouriteCinema1);
			Spinner spinnerFavourite2 = (Spinner)findViewById(R.id.spinnerProfileFavouriteCinema2);
			Spinner spinnerFavourite3 = (Spinner)findViewById(R.id.spinnerProfileFavouriteCinema3);
			
			List<ProfileParser.SkProfileOption> profileCinemas = mActivity.profileParser.getProfileCinemas();
			
			SkProfileSectionAdapter adapterCinemaFavourites = new SkProfileSectionAdapter(mActivity,
					android.R.layout.simple_spinner_item, profileCinemas);
			adapterCinemaFavourites.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
			spinnerFavourite1.setAdapter(adapterCinemaFavourites);
			spinnerFavourite2.setAdapter(adapterCinemaFavourites);
			spinnerFavourite3.setAdapter(adapterCinemaFavourites);
		}
		
		/**
		 * Negative values pick the default start date, today's day and month 35 years back.
		 */
		public void initBirthdayPicker() {
			this.initBirthdayPicker(-1, -1, -1);
		}
		
		/**
		 * Confines the picker to the range from 1 January of (current year minus 109) to today.
		 * Months are zero-based as in Calendar, so month 0 is January.
		 */
		public void initBirthdayPicker(final int defaultYear, final int defaultMonth, final int defaultDay) {
			final DatePicker dateProfileEditBirthday = (DatePicker) findViewById(R.id.dateProfileEditBirthday);
			
			Calendar c = Calendar.getInstance();
			final int currentYear = c.get(Calendar.YEAR);
			final int currentMonth = c.get(Calendar.MONTH);
			final int currentDay = c.get(Calendar.DAY_OF_MONTH);
			
			// For a current year Y the earliest allowed date is 1 January of Y-109, and the
			// default start is Y-35.
			final int minYear = currentYear - 109;
			
			// If any one default value is negative, the built-in default is used for all three.
			if (defaultYear < 0 || defaultMonth < 0 || defaultDay < 0) {
				dateProfileEditBirthday.init(currentYear - 35, currentMonth, currentDay, new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// validate that birthdays are not past Jan 1 minYear
						if (year < minYear) {
							// Any change before the lower bound snaps to 1 January of minYear. The
							// month and day checks cover values below the bound within minYear
							// itself.
							view.updateDate(minYear, 0, 1);
						}
						
						if (monthOfYear < 0 && year == minYear) {
							view.updateDate(minYear, 0, 1);
						}
						
						if (dayOfMonth < 1 && year == minYear && monthOfYear == 0) {
							view.updateDate(minYear, 0, 1);
						}
						
						// validate that birthdays are not past current day
						if (year > currentYear) {
							// Any change past today snaps back to today, checked by year, then
							// month within this year, then day within this month.
							view.updateDate(currentYear, currentMonth, currentDay);
						}
						
						if (monthOfYear > currentMonth && year == currentYear) {
							view.updateDate(currentYear, currentMonth, currentDay);
						}
						
						if (dayOfMonth > currentDay && year == currentYear && monthOfYear == currentMonth) {
							view.updateDate(currentYear, currentMonth, currentDay);
						}
					}
				});
			} else {
				// Same clamping rules as above, but starting from the caller's date, which is not
				// clamped until the user changes it.
				dateProfileEditBirthday.init(defaultYear, defaultMonth, defaultDay, new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// validate that birthdays are not past Jan 1 minYear
						if (year < minYear) {
							view.updateDate(minYear, 0, 1);
						}
						
						if (monthOfYear < 0 && year == minYear) {
							view.updateDate(minYear, 0, 1);
						}
						
						if (dayOfMonth < 1 && year == minYear && monthOfYear == 0) {
							view.updateDate(minYear, 0, 1);
						}
						
						// validate that birthdays are not past current day
						if (year > currentYear) {
							view.updateDate(currentYear, currentMonth, currentDay);
						}
						
						if (monthOfYear > currentMonth && year == currentYear) {
							view.updateDate(currentYear, currentMonth, currentDay);
						}
						
						if (dayOfMonth > currentDay && year == currentYear && monthOfYear == currentMonth) {
							view.updateDate(currentYear, currentMonth, currentDay);
						}
					}
				});
			}
			
		}
		
		/**
		 * In the non-commercial layout, every label on the details tab gets the MediumGreen style.
		 */
		public void initStyle() {
			if (!SkApplication.isCommercial || SkApplication.type == 3) {
				TextView textProfileEditName = (TextView) findViewById(R.id.textProfileEditName);
				textProfileEditName.setTextAppearance(mActivity, R.style.MediumGreen);
				
				TextView textProfileEditSurname = (TextView) findViewById(R.id.textProfileEditSurname);
				textProfileEditSurname.setTextAppearance(mActivity, R.style.MediumGreen);
				
				TextView textProfileEditEmail = (TextView) findViewById(R.id.textProfileEditEmail);
				textProfileEditEmail.setTextAppearance(mActivity, R.style.MediumGreen);
				
				TextView textProfileEditCell = (TextView) findViewById(R.id.textProfileEditCell);
				textProfileEditCell.setTextAppearance(mActivity, R.style.MediumGreen);
				
				TextView textProfileBirthday = (TextView) findViewById(R.id.textProfileBirthday);
				textProfileBirthday.setTextAppearance(mActivity, R.style.MediumGreen);
				
				TextView textProfileEditBirthday = (TextView) findViewById(R.id.textProfileEditBirthday);
				textProfileEditBirthday.setTextAppearance(mActivity, R.style.MediumGreen);
				
				TextView textProfileFavouriteCinema1 = (TextView) findViewById(R.id.textProfileFavouriteCinema1);
				textProfileFavouriteCinema1.setTextAppearance(mActivity, R.style.MediumGreen);
				
				TextView textProfileFavouriteCinema2 = (TextView) findViewById(R.id.textProfileFavouriteCinema2);
				textProfileFavouriteCinema2.setTextAppearance(mActivity, R.style.MediumGreen);
				
				TextView textProfileFavouriteCinema3 = (TextView) findViewById(R.id.textProfileFavouriteCinema3);
				textProfileFavouriteCinema3.setTextAppearance(mActivity, R.style.MediumGreen);
			}
		}
	}

	/**
	 * Owns the communication sources tab. It builds one checkbox per option plus a final
	 * unsubscribe box, and its NEXT action moves on without checks.
	 */
	public static class ProfileStepTwo {
		private static final boolean DEBUG = false;
		public final String TAG = getClass().getSimpleName();
		public boolean firstRun = false;
		
		ProfileRegisterActivity mActivity;
		ScrollView mContentView = null;
		
		public ProfileStepTwo(ProfileRegisterActivity activity) {
			mActivity = activity;
			mContentView = (ScrollView) mActivity.findViewById(R.id.scrollProfileEditCommSources);
		}
		
		public void onResume() {
			mContentView.fullScroll(ScrollView.FOCUS_UP); // scroll to top
			mActivity.addPaddingForOverlay(mContentView);
			initSubmitButtons();
			
			firstRun = false;
		}
		
		/**
		 * Fills the tab's own layoutScrollArea, looked up inside mContentView because each tab's
		 * scroll view has a child with that same id.
		 */
		public void initCommunicationSources() {
			final LinearLayout parentView = (LinearLayout) mContentView.findViewById(R.id.layoutScrollArea);
			
			// Clearing first means a rebuild does not stack a second copy of the headings and
			// boxes.
			parentView.removeAllViews();
			
			List<ProfileParser.SkProfileSection> profileSections = mActivity.profileParser.getProfileCommunications();
			
			// loop through outer sections defined by profile
			for (int i = 0; i < profileSections.size(); i++) {
				ProfileParser.SkProfileSection profileSection = profileSections.get(i);
				
				// add section header
				View textHeading = mActivity.createHeadingView(profileSection.getName());
				
				parentView.addView(textHeading);
				
				// loop through checkbox options under each section
				List<ProfileParser.SkProfileOption> profileOptions = profileSection.getOptions();
				for (int j = 0; j < profileOptions.size(); j++) {
					ProfileParser.SkProfileOption profileOption = profileOptions.get(j);

					// Source options start checked and are stored as true in checkedProfileOptions
					// until the user changes them.
					View checkboxOption = mActivity.createCheckBox(profileOption.getName(), profileOption.getId(), true);
					
					parentView.addView(checkboxOption);
				}
			}
			
			// last option - unsubscribe
			View textHeading = mActivity.createHeadingView("Unsubscribe");
			
			parentView.addView(textHeading);
			
			// The unsubscribe box starts unchecked and is stored under the tag "unsubscribe" as
			// false.
			CheckBox checkboxOption = (CheckBox) mActivity.createCheckBox("Unsubscribe me from all communications.", "unsubscribe", false);
			checkboxOption.setId(ProfileRegisterActivity.VIEW_CB_UNSUBSCRIBE);
			// A CompoundButton has one change listener, so this replaces the one createCheckBox
			// set. The "unsubscribe" map entry therefore stays false, and the box's state reaches
			// the submit only through receiveInfo.
			checkboxOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// loop through and uncheck all the checkboxes
						for (int i = 0; i < parentView.getChildCount(); i++) {
							View view = parentView.getChildAt(i);
							
							if (view instanceof CheckBox) {
								if (view != buttonView) {
									((CheckBox) view).setChecked(false);
								}
							}
						}
					}
				}
			});
			
			parentView.addView(checkboxOption);
		}
		
		public void initSubmitButtons() {
			Button btnProfileEditSubmit = (Button) findViewById(R.id.btnProfileEditSubmit);
			btnProfileEditSubmit.setText("NEXT");
			
			btnProfileEditSubmit.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					// Step two has no checks, and allowStepThree is already open after step one
					// passes, so this always reaches step three.
					mActivity.tabIndicatorCommOptions.performClick();
				}
			});
		}
		
		protected View findViewById(int id) {
			return mActivity.findViewById(id);
		}
	}
	
	/**
	 * Owns the communication options tab: one checkbox per genre option and the SUBMIT action.
	 */
	public static class ProfileStepThree {
		private static final boolean DEBUG = false;
		public final String TAG = getClass().getSimpleName();
		public boolean firstRun = false;

		ProfileRegisterActivity mActivity;
		ScrollView mContentView = null;
		
		public ProfileStepThree(ProfileRegisterActivity activity) {
			mActivity = activity;
			mContentView = (ScrollView) mActivity.findViewById(R.id.scrollProfileEditCommOptions);
		}
		
		public void onResume() {
	    	mContentView.fullScroll(ScrollView.FOCUS_UP); // scroll to top
	    	mActivity.addPaddingForOverlay(mContentView);
	    	initSubmitButtons();
		}
		
		/**
		 * Built like step two's list, but from getProfileGenres and without an unsubscribe box.
		 * Checking these never clears unsubscribe, because createCheckBox only does that while the
		 * sources tab is current.
		 */
		public void initCommunicationOptions() {
			LinearLayout parentView = (LinearLayout) mContentView.findViewById(R.id.layoutScrollArea);
			parentView.removeAllViews();
			
			List<ProfileParser.SkProfileSection> profileSections = mActivity.profileParser.getProfileGenres();
			
			// loop through outer sections defined by profile
			for (int i = 0; i < profileSections.size(); i++) {
				ProfileParser.SkProfileSection profileSection = profileSections.get(i);
				
				// add section header
				View textHeading = mActivity.createHeadingView(profileSection.getName());
				
				parentView.addView(textHeading);
				
				// loop through checkbox options under each section
				List<ProfileParser.SkProfileOption> profileOptions = profileSection.getOptions();
				for (int j = 0; j < profileOptions.size(); j++) {
					ProfileParser.SkProfileOption profileOption = profileOptions.get(j);

					View checkboxOption = mActivity.createCheckBox(profileOption.getName(), profileOption.getId(), true);
					
					parentView.addView(checkboxOption);
				}
			}
		}
		
		public void initSubmitButtons() {
			Button btnProfileEditSubmit = (Button) findViewById(R.id.btnProfileEditSubmit);
			btnProfileEditSubmit.setText("SUBMIT");
			
			btnProfileEditSubmit.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					// Step one is validated again inside the task. Steps two and three need no
					// checks.
					mActivity.submitRegister();
				}
			});
		}
		
		protected View findViewById(int id) {
			return mActivity.findViewById(id);
		}
	}
	
	/**
	 * Adds bottom padding to the tab's scroll area equal to the height of the overlay, plus
	 * SkApplication.overlayPadding converted from dp, so the last rows can scroll clear of the
	 * overlay.
	 */
	protected void addPaddingForOverlay(final View tabView) {
		final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutOverlay);
		
		ViewTreeObserver vto = layoutOverlay.getViewTreeObserver(); 
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() 
		{ 
		    boolean firstRun = true;
			
			@Override 
		    public boolean onPreDraw()
		    {
		    	// Runs once per listener, at the first pre-draw, when the overlay has a measured
		    	// height. Later passes do nothing.
		    	if (this.firstRun) {
			    	this.firstRun = false;
		    		int overlayHeight = layoutOverlay.getHeight();
			    	// The dp value is scaled by screen density and rounded to the nearest pixel.
			    	// For example, an overlay 80 px high with padding 10 at density 1.5 gives 80 +
			    	// (int) 15.5 = 95.
			    	overlayHeight += (int) (SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);
		    		
			    	// set padding
			    	LinearLayout layoutScrollArea = (LinearLayout) tabView.findViewById(R.id.layoutScrollArea);
			        // Only the bottom padding changes. The top padding is kept and left and right
			        // are set to zero.
			        layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
		    	}
		        
		        // Returning true lets the current frame draw.
		        return true; 
		    }
		});
	}

	/**
	 * Validates on the UI thread, sends the profile and its options in the background, then
	 * reports the result. success stays false unless addProfileOptions reports true.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The failure dialog shows this task's own message, not the activity's errorMessage.
		 */
		String errorMessage = "Profile submit failed, please ensure you entered all fields correctly and try again.";
		protected boolean success = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = SkApplication.showLoadingDialogMessage(ProfileRegisterActivity.this, "Submitting Profile Details...");
			// A dialog that cannot be cancelled keeps the user from changing the form while the
			// submit is running.
			progressDialog.setCancelable(false);
			
			// validate form (only step one is needed to validate) on the UI thread, as it
			// switches tabs and opens a dialog; a failed check cancels the task
			if (!ProfileRegisterActivity.this.validateStepOne()) {
				progressDialog.dismiss();
				// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no second
				// dialog covers the validation error.
				cancel(true);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params){
			if (isCancelled()) {
				// return before trying to add the profile
				return null;
			}
			
			// get spinner values
			int iFav1;
			int iFav2;
			int iFav3;
			
			try {
				favouriteCinema1 = getStringFromView(R.id.spinnerProfileFavouriteCinema1);
				favouriteCinema2 = getStringFromView(R.id.spinnerProfileFavouriteCinema2);
				favouriteCinema3 = getStringFromView(R.id.spinnerProfileFavouriteCinema3);
			} catch (Throwable t) {
				throw t;
			}
			
			// Spinner values are parsed as cinema ids: "12" gives 12 and null gives 0. The "0"
			// case matches what checkFieldsStepOne treats as no cinema.
			iFav1 = Integer.parseInt((favouriteCinema1 == null) ? "0" : favouriteCinema1);
			iFav2 = Integer.parseInt((favouriteCinema2 == null) ? "0" : favouriteCinema2);
			iFav3 = Integer.parseInt((favouriteCinema3 == null) ? "0" : favouriteCinema3);
			
			// submit profile
			try {
				// A profile id left from an earlier attempt in which addProfile worked but sending
				// the options failed is reused. A retry then only sends the options again.
				if (SkApplication.profileId <= 0) {
					SkApplication.profileId = profileParser.addProfile(receiveInfo, firstName, lastName, email, gender, birthday, cellphone);
				}
				
				// A returned id of zero or less counts as a failed registration, and the options
				// are not sent.
				if (SkApplication.profileId <= 0) {
					this.success = false;
				} else {
					this.success = profileParser.addProfileOptions(
							SkApplication.profileId, receiveInfo,
							checkedProfileOptions, iFav1, iFav2, iFav3);
				}
			} catch (Exception e) {
				this.success = false;
			}
			
			return null;
		}

		@Override
	    protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (ProfileRegisterActivity.this != null) {
				Tracker event = new Tracker("Profile- RegisterForm");
				event.addDefaults();
				// The start-time event is repeated with success recorded as 1 or 0.
				event.add("success", this.success ? 1 : 0);
				event.commit();
				
				if (!this.success) {
					if (errorMessage == null || "".equals(errorMessage)) {
						errorMessage = "Profile submit failed, please ensure you entered all fields correctly and try again.";
					}
					
					showDialogOK(errorMessage);
					// After a failure the user is sent back to the details tab to correct the
					// form.
					tabIndicatorDetails.performClick();
				} else {
					showDialog(SkApplication.DIALOG_REGISTRATION_SUCCESS);
				}
			}
		}
    }
	
	/**
	 * Makes a full-width checkbox whose tag is the option id. Its listener keeps
	 * checkedProfileOptions in step with the box.
	 */
	public View createCheckBox(String caption, String tag, boolean checked) {
		CheckBox cbOption = new CheckBox(this);
		cbOption.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		cbOption.setText(caption);
		cbOption.setTag(tag);
		cbOption.setChecked(checked);
		
		// The initial state is stored at once, so untouched options are still sent. Two boxes with
		// the same tag share one entry, and the last write wins.
		checkedProfileOptions.put(tag, checked);
		
		cbOption.setTextAppearance(this, R.style.MediumWhite);
		
		cbOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String profileOptionId = (String) buttonView.getTag();
				
				if (checkedProfileOptions.containsKey(profileOptionId)) {
					checkedProfileOptions.remove(profileOptionId);
				}
				
				checkedProfileOptions.put(profileOptionId, isChecked);
				
				// Checking any option while the sources tab is current clears unsubscribe.
				if (isChecked && currentTab == indexTabCommSources) {
					CheckBox cbUnsubscribe = (CheckBox) findViewById(VIEW_CB_UNSUBSCRIBE);
					
					if (cbUnsubscribe != null) {
						cbUnsubscribe.setChecked(false);
					}
				}
			}
		});
		
		return cbOption;
	}
	
	/**
	 * Builds a full-width section heading in the BigWhite style.
	 */
	public View createHeadingView(String headingText) {
		TextView textViewHeading = new TextView(this);
		textViewHeading.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		textViewHeading.setText(headingText);
		textViewHeading.setTextAppearance(this, R.style.BigWhite);
		// setPadding takes raw pixels, so the 10 px left inset does not scale with screen density.
		textViewHeading.setPadding(10, textViewHeading.getPaddingTop(),
				textViewHeading.getPaddingRight(), textViewHeading.getPaddingBottom());
		
		// different colour for the commercial layout
		if (SkApplication.isCommercial && SkApplication.type != 3) {
			textViewHeading.setBackgroundColor(
				SkApplication.getColor("darkerblue"));
		} else {
			textViewHeading.setBackgroundColor(
				SkApplication.getColor("darkergreen"));
		}
		
		return textViewHeading;
	}
	
	/**
	 * Spinner adapter over profile options. Each closed spinner row shows the option's name. The
	 * drop-down rows come from ArrayAdapter's default handling, which this class does not
	 * override.
	 */
	public static class SkProfileSectionAdapter extends ArrayAdapter<ProfileParser.SkProfileOption> {
		protected LayoutInflater mLayoutInflater = null;
		
	    public SkProfileSectionAdapter(Context context, int textViewResourceId, List<ProfileParser.SkProfileOption> profileOptions) {
	    	super(context, textViewResourceId, profileOptions);
	    	
	    	mLayoutInflater = ((Activity) context).getLayoutInflater();
	    }
	    
	    @Override
	    public long getItemId(int position) {
	    	ProfileParser.SkProfileOption profileOption = getItem(position);
	    	
	    	// Option ids must be numeric. Long.parseLong throws NumberFormatException otherwise.
	    	return Long.parseLong(profileOption.getId());
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        
	        // A recycled view is reused as it is, and its text and id are rewritten below for the
	        // new position.
	        if (view == null) {
	            view = super.getView(position, convertView, parent);
	        }

	        ProfileParser.SkProfileOption profileOption = getItem(position);
	        ((TextView) view).setText(profileOption.getName());
	        // The view id carries the option id too. getStringFromView on the spinner reads the
	        // selected cinema through getItemId, and checkFieldsStepOne treats "0" as no cinema.
	        view.setId(Integer.parseInt(profileOption.getId()));
	        
	        return view;
	    }
	}
}
