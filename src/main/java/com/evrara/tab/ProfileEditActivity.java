/*
 * Lets a signed-in user edit their profile across three tabs of one TabHost: personal details,
 * communication sources, and communication options built from genre sections. onCreate does one of
 * three things: it starts a ProfileEditTask when no profile is cached and profileId is positive,
 * it sends the user to login, or it builds the tabs. onResume then runs LoadProfile, which creates
 * a ProfileParser and lets each step object fetch its list in the background before the tabs are
 * filled on the UI thread. The three step classes share the activity's form fields, the
 * checkedProfileOptions map fed by every created checkbox, and the allowStep flags that the
 * tab-change listener enforces. The step-three button starts SubmitTask, which validates step one
 * again and then calls editProfile, editPassword only for a changed password, and
 * editProfileOptions, in that order.
 */
package com.evrara.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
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
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.evrara.tab.feeds.ProfileParser;
import com.evrara.tab.tasks.ProfileEditTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileEditActivity extends BaseActivity {
	private static final boolean DEBUG = false;
	public final String TAG = getClass().getSimpleName();

	/**
	 * Assigned only in the onCreate branch that has a profile; initTabs, the tab-change listener,
	 * the back button and handleProfileBackButton all read it.
	 */
	TabHost mTabHost;

	/**
	 * Tab indicator views are kept so code can switch tabs with performClick, which also runs the
	 * tab-change listener and its step checks.
	 */
	View tabIndicatorDetails;
	public View tabIndicatorCommSources;
	public View tabIndicatorCommOptions;
	/**
	 * Index of the tab shown when the tab-change listener last ran, starting at 0; createCheckBox
	 * reads it to tell whether step two is on screen, and the listener compares against it so it
	 * only animates a real change.
	 */
	public int currentTab;

	/**
	 * These must match the order in which initTabs adds the tab specs: details, comm sources, comm
	 * options.
	 */
	protected final static int indexTabDetails = 0; //Index of tabDetails
	protected final static int indexTabCommSources = 1; //Index of tabCommSources
	protected final static int indexTabCommOptions = 2; //Index of tabCommOptions

	/**
	 * validateStepOne sets the step two and three flags back to true on each call and clears both
	 * when step one fails; nothing in this class sets allowStepOne to false, so the details tab
	 * can always be entered.
	 */
	protected boolean allowStepOne = true;
	protected boolean allowStepTwo = true;
	protected boolean allowStepThree = true;

	/**
	 * Created in LoadProfile.doInBackground; onResume treats a null profileStepOne as "not loaded
	 * yet", so the load runs only once per activity instance.
	 */
	protected ProfileStepOne profileStepOne = null;
	protected ProfileStepTwo profileStepTwo = null;
	protected ProfileStepThree profileStepThree = null;

	/**
	 * Holds the message for the first field that failed checkFieldsStepOne; validateStepOne shows
	 * it.
	 */
	public String errorMessage = "";

	public ProfileParser profileParser;

	/**
	 * Copied from ProfileEditTask.profile in onCreate; its stored password is the baseline
	 * SubmitTask compares against when deciding whether to call editPassword.
	 */
	ProfileParser.SkProfile profile;

	/**
	 * The inverse of the unsubscribe checkbox: it is first read from the profile's receive-info
	 * value and later from the checkbox at the end of checkFieldsStepOne.
	 */
	boolean receiveInfo = true;
	String firstName = null;
	String lastName = null;
	String email = null;
	String gender = null;
	String birthday = null;
	String cellphone = null;
	/**
	 * Cinema option ids as strings; checkFieldsStepOne treats null, empty and "0" all as no cinema
	 * chosen.
	 */
	String favouriteCinema1 = null;
	String favouriteCinema2 = null;
	String favouriteCinema3 = null;
	String password = null;
	String confirmPassword = null;

	/**
	 * Maps each checkbox tag (an option id, or "unsubscribe") to its checked state for every box
	 * made by createCheckBox in steps two and three; SubmitTask sends the whole map. Tags are the
	 * keys, so two options with the same id share one entry and the last write wins.
	 */
	public Map<String, Boolean> checkedProfileOptions = new HashMap<>();

	/**
	 * A fixed view id for the unsubscribe checkbox, so initProfileValues, checkFieldsStepOne and
	 * createCheckBox's listener can find it with findViewById.
	 */
	public static final int VIEW_CB_UNSUBSCRIBE = 1001;

	/**
	 * Runs the details tab. getData fetches the cinema list in the background, and
	 * initFavouriteCinemas and initBirthdayPicker fill widgets from it on the UI thread. onResume
	 * then rewires the shared submit button to validate before moving on to step two.
	 */
	public static class ProfileStepOne{
		private static final boolean DEBUG = false;
		public final String TAG = getClass().getSimpleName();
		ProfileEditActivity mActivity;

		public boolean firstRun = false;

		ScrollView mContentView;

		private List<ProfileParser.SkProfileOption> profileCinemas;

		public ProfileStepOne(ProfileEditActivity activity){
			mActivity = activity;

			// The tab's scroll view: onResume scrolls it to the top and pads its scroll area for
			// the overlay.
			mContentView = (ScrollView) mActivity.findViewById(R.id.scrollProfileEditDetails);
		}

		public void onResume(){
			// Every visit to the tab starts at the top of the form.
			mContentView.fullScroll(ScrollView.FOCUS_UP);
			//Add padding at the bottom for the overlay and bottom bar
			mActivity.addPaddingForOverlay(mContentView);

			// All three tabs share one submit button view, so each step's onResume replaces its
			// label and click listener; the step that resumed last owns it.
			initSubmitButtons();

			initStyle();

			firstRun = false;
		}

		public void initSubmitButtons(){
			Button btnProfileEditSubmit = (Button) findViewById(R.id.btnProfileEditSubmit);
			btnProfileEditSubmit.setText("NEXT");
			btnProfileEditSubmit.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// Moves on only when step one passes; clicking the step-two indicator runs the
					// tab-change listener, which resumes step two.
					if(mActivity.validateStepOne()){
						mActivity.tabIndicatorCommSources.performClick();
					}
				}
			});
		}

		protected View findViewById(int id){
			return mActivity.findViewById(id);
		}

		/**
		 * Runs on LoadProfile's background thread. It returns false when the parser gives no
		 * cinema list, and then LoadProfile never creates or fetches steps two and three.
		 */
		public boolean getData(){
			boolean success = false;

			profileCinemas = mActivity.profileParser.getProfileCinemas();

			success = profileCinemas != null;

			return success;
		}

		public void initFavouriteCinemas(){
			Spinner spinnerFavourite1 = (Spinner) findViewById(R.id.spinnerProfileFavouriteCinema1);
			Spinner spinnerFavourite2 = (Spinner) findViewById(R.id.spinnerProfileFavouriteCinema2);
			Spinner spinnerFavourite3 = (Spinner) findViewById(R.id.spinnerProfileFavouriteCinema3);

			// One adapter backs all three spinners, so each offers the same cinema list while
			// keeping its own selection.
			SkProfileSectionAdapter adapterCinemaFavourites = 
					new SkProfileSectionAdapter(mActivity, android.R.layout.simple_spinner_item, profileCinemas);
			adapterCinemaFavourites.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinnerFavourite1.setAdapter(adapterCinemaFavourites);
			spinnerFavourite2.setAdapter(adapterCinemaFavourites);
			spinnerFavourite3.setAdapter(adapterCinemaFavourites);

			// A cinema marked selected "1" carries its rank in order: order "2" fills
			// favouriteCinema2 and selects it in the second spinner. Selected entries with any
			// other order are skipped, and if two share an order the later one wins.
			for(ProfileParser.SkProfileOption profileCinema : profileCinemas){
				if(profileCinema.getSelected().equals("1")){
					String order = profileCinema.getOrder();

					if(order.equals("1")){
						mActivity.favouriteCinema1 = profileCinema.getId();
						spinnerFavourite1.setSelection(adapterCinemaFavourites.getPosition(profileCinema));
					}
					else if(order.equals("2")){
						mActivity.favouriteCinema2 = profileCinema.getId();
						spinnerFavourite2.setSelection(adapterCinemaFavourites.getPosition(profileCinema));
					}
					else if(order.equals("3")){
						mActivity.favouriteCinema3 = profileCinema.getId();
						spinnerFavourite3.setSelection(adapterCinemaFavourites.getPosition(profileCinema));
					}
				}
			}
		}

		/**
		 * Expects year-month-day separated by dashes: "1990-07-15" gives year 1990, month index 6
		 * and day 15. A null birthday leaves the picker as the layout set it, and a string that
		 * doesn't yield three numbers falls back to today through the -1 values.
		 */
		public void initBirthdayPicker(String birthday){
			if(birthday != null){
				String[] birthdaySplit = TextUtils.split(birthday, "-");

				try{
					initBirthdayPicker(
							Integer.parseInt(birthdaySplit[0]), 
							Integer.parseInt(birthdaySplit[1]) - 1, //Java Month range 0 - 11
							Integer.parseInt(birthdaySplit[2]));
				}
				catch(Exception e){
					initBirthdayPicker(-1, -1, -1);
				}
			}
		}

		/**
		 * Shows the given date, or today when the year is negative, and keeps later changes
		 * between January 1st of minYear and today.
		 */
		public void initBirthdayPicker(int defaultYear, int defaultMonth, int defaultDay){
			final DatePicker dateProfileEditBirthday = (DatePicker) findViewById(R.id.dateProfileEditBirthday);

			final Calendar c = Calendar.getInstance();
			final int currentYear = c.get(Calendar.YEAR);
			final int currentMonth = c.get(Calendar.MONTH);
			final int currentDay = c.get(Calendar.DAY_OF_MONTH);

			// The earliest selectable year, 109 years before the current one.
			final int minYear = currentYear - 109;

			//Check if the default values are not empty
			if(defaultYear < 0 || defaultYear < 0 || defaultYear < 0){
				// Month and day are replaced together with the year, so a fallback never mixes the
				// given month or day with today's year.
				defaultYear = currentYear;
				defaultMonth = currentMonth;
				defaultDay = currentDay;
			}

			// Out-of-range input is snapped back rather than refused: a date before minYear jumps
			// to January 1st of minYear, and a date after today jumps to today's date.
			dateProfileEditBirthday.init(defaultYear, defaultMonth, defaultDay, 
					new DatePicker.OnDateChangedListener(){
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					//set a min year date
					if(year < minYear){
						view.updateDate(minYear, 0, 1); //Java Month range 0 - 11
					}

					//set a min month date
					if(monthOfYear < 0 && year == minYear){
						view.updateDate(minYear, 0, 1); //Java Month range 0 - 11
					}

					//set a min day date
					if(dayOfMonth < 1 && year == minYear && monthOfYear == 0){
						view.updateDate(minYear, 0, 1); //Java Month range 0 - 11
					}

					//set a max year date
					if(year > currentYear){
						view.updateDate(currentYear, currentMonth, currentDay); //Java Month range 0 - 11
					}

					//set a max month date
					if(monthOfYear > currentMonth && year == currentYear){
						view.updateDate(currentYear, currentMonth, currentDay); //Java Month range 0 - 11
					}

					//set a max day date
					if(dayOfMonth > currentDay && year == currentYear && monthOfYear == currentMonth){
						view.updateDate(currentYear, currentMonth, currentDay); //Java Month range 0 - 11
					}
				}
			});
		}

		/**
		 * The test used here (non-commercial, or type 3) also picks the n_ tab background in
		 * initTabs and the green heading colour in createHeadingView; in other builds the labels
		 * keep their layout styles.
		 */
		public void initStyle(){
			//Static styling from regiser page
			if(!SkApplication.isCommercial || SkApplication.type == 3){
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
	 * Runs the communication sources tab: it fetches the communication sections, adds a heading
	 * and a checkbox for each option, and ends with an unsubscribe checkbox that clears the others
	 * when ticked.
	 */
	public static class ProfileStepTwo{
		private static final boolean DEBUG = false;
		public final String TAG = getClass().getSimpleName();
		ProfileEditActivity mActivity;

		public boolean firstRun = false;

		ScrollView mContentView = null;

		private List<ProfileParser.SkProfileSection> profileSections;

		public ProfileStepTwo(ProfileEditActivity activity){
			mActivity = activity;

			mContentView = (ScrollView) mActivity.findViewById(R.id.scrollProfileEditCommSources);
		}

		public void onResume(){
			mContentView.fullScroll(ScrollView.FOCUS_UP);
			//Add padding at the bottom for the overlay and bottom bar
			mActivity.addPaddingForOverlay(mContentView);

			initSubmitButtons();

			firstRun = false;
		}

		public boolean getData(){
			boolean success = false;

			// Runs in the background like step one's getData; a null list stops LoadProfile before
			// step three is fetched.
			profileSections = mActivity.profileParser.getProfileCommunications();

			success = profileSections != null;

			return success;
		}

		/**
		 * Rebuilds the whole list on each call. Each option checkbox is tagged with its option id,
		 * so its state lands in checkedProfileOptions, and it starts ticked when selected is "1".
		 */
		public void initCommunicationSources() throws NullPointerException{
			View textHeading;
			CheckBox checkboxOption;

			ProfileParser.SkProfileSection profileSection = null;
			ProfileParser.SkProfileOption profileOption = null;

			LinearLayout parentView = (LinearLayout) mContentView.findViewById(R.id.layoutScrollArea);
			// Clearing first keeps a second call from adding duplicate rows; entries already in
			// checkedProfileOptions are overwritten, not removed.
			parentView.removeAllViews();

			//Iterate over sections
			for(int i = 0; i < profileSections.size(); ++i) {
				profileSection = profileSections.get(i);

				textHeading = mActivity.createHeadingView(profileSection.getName());
				parentView.addView(textHeading);

				List<ProfileParser.SkProfileOption> profileOptions = profileSection.getOptions();
				//Iterate over options
				for(int j = 0; j < profileOptions.size(); ++j) {
					profileOption = profileOptions.get(j);

					// Writing "1".equals leaves a null selected value unchecked instead of
					// throwing.
					checkboxOption = (CheckBox) mActivity.createCheckBox(profileOption.getName(), profileOption.getId(),
							"1".equals(profileOption.getSelected()));
					parentView.addView(checkboxOption);
				}
			}

			textHeading = mActivity.createHeadingView("Unsubscribe");
			parentView.addView(textHeading);

			// Tagged "unsubscribe", so createCheckBox records its starting state under that key in
			// checkedProfileOptions.
			checkboxOption = (CheckBox) mActivity.createCheckBox("Unsubscribe me from all communications.", "unsubscribe", false);
			// Set after creation so the other methods can look the box up by VIEW_CB_UNSUBSCRIBE;
			// its tag, not its id, is the map key.
			checkboxOption.setId(VIEW_CB_UNSUBSCRIBE);
			// Ticked when the profile doesn't receive info. The createCheckBox listener is still
			// attached at this point, so it stores the new state under "unsubscribe"; the listener
			// below replaces it, and afterwards checkFieldsStepOne reads this box directly.
			checkboxOption.setChecked(!mActivity.receiveInfo);

			final LinearLayout _parentView = parentView; 
			checkboxOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Ticking unsubscribe unticks every other checkbox in this tab, and each
					// setChecked(false) runs that box's createCheckBox listener, so its map entry
					// becomes false. Unticking unsubscribe changes nothing else.
					if(isChecked){
						//Uncheck all the other checkboxes					    	
						View view = null;
						for(int i = 0; i < _parentView.getChildCount(); ++i){
							view = _parentView.getChildAt(i);

							if(view instanceof CheckBox && view != buttonView){
								((CheckBox) view).setChecked(false);
							}
						}
					}
				}
			});
			parentView.addView(checkboxOption);
		}

		public void initSubmitButtons(){
			// Step two has no validation: NEXT just moves to step three through the tab-change
			// listener, which still checks allowStepThree.
			Button btnProfileEditSubmit = (Button) findViewById(R.id.btnProfileEditSubmit);
			btnProfileEditSubmit.setText("NEXT");
			btnProfileEditSubmit.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					mActivity.tabIndicatorCommOptions.performClick();
				}
			});
		}

		protected View findViewById(int id){
			return mActivity.findViewById(id);
		}

		public void initStyle(){
			//if there are changes to be made after creating the views then do it here!
		}
	}

	/**
	 * Runs the communication options tab built from the genre sections. Its checkboxes feed the
	 * same checkedProfileOptions map, and its button submits the whole profile.
	 */
	public static class ProfileStepThree{
		private static final boolean DEBUG = false;
		public final String TAG = getClass().getSimpleName();
		ProfileEditActivity mActivity;

		public boolean firstRun = false;

		ScrollView mContentView = null;

		private List<ProfileParser.SkProfileSection> profileSections;

		public ProfileStepThree(ProfileEditActivity activity){
			mActivity = activity;

			mContentView = (ScrollView) mActivity.findViewById(R.id.scrollProfileEditCommOptions);
		}

		public void onResume(){
			mContentView.fullScroll(ScrollView.FOCUS_UP);
			//Add padding at the bottom for the overlay and bottom bar
			mActivity.addPaddingForOverlay(mContentView);

			initSubmitButtons();
		}

		public boolean getData(){
			boolean success = false;

			profileSections = mActivity.profileParser.getProfileGenres();

			success = profileSections != null;

			return success;
		}

		public void initCommunicationOptions(){
			View textHeading;
			CheckBox checkboxOption;

			ProfileParser.SkProfileSection profileSection = null;
			ProfileParser.SkProfileOption profileOption = null;

			LinearLayout parentView = (LinearLayout) mContentView.findViewById(R.id.layoutScrollArea);
			// Rebuilt from scratch like step two but with no unsubscribe box; ticking a box here
			// never clears unsubscribe, because createCheckBox does that only while currentTab is
			// step two.
			parentView.removeAllViews();

			for(int i = 0; i < profileSections.size(); ++i) {
				profileSection = profileSections.get(i);

				textHeading = mActivity.createHeadingView(profileSection.getName());
				parentView.addView(textHeading);

				List<ProfileParser.SkProfileOption> profileOptions = profileSection.getOptions();
				for(int j = 0; j < profileOptions.size(); ++j) {
					profileOption = profileOptions.get(j);

					checkboxOption = (CheckBox) mActivity.createCheckBox(profileOption.getName(), profileOption.getId(),
							"1".equals(profileOption.getSelected()));
					parentView.addView(checkboxOption);
				}
			}
		}

		public void initSubmitButtons(){
			Button btnProfileEditSubmit = (Button) findViewById(R.id.btnProfileEditSubmit);
			// Relabels the shared button UPDATE; a click starts SubmitTask, which checks step one
			// again before anything is sent.
			btnProfileEditSubmit.setText("UPDATE");
			btnProfileEditSubmit.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					mActivity.submitProfile();
				}
			});
		}

		protected View findViewById(int id){
			return mActivity.findViewById(id);
		}
	}

	/**
	 * Fetches the three steps' lists in order, each only if the one before succeeded, then fills
	 * every tab on the UI thread. If any getData call returns false, an error dialog leads to the
	 * movie list.
	 */
	private class LoadProfile extends AsyncTask{
		private ProfileEditActivity mActivity;
		private boolean mIsSuccess;

		public LoadProfile(ProfileEditActivity activity) {
			mActivity = activity;
			mIsSuccess = false;
		}

		@Override
		protected void onPreExecute(){
			progressDialog = SkApplication.showLoadingDialogMessage(ProfileEditActivity.this,
					"Loading Profile Details...");
			// Back can't dismiss this dialog while the profile loads.
			progressDialog.setCancelable(false);

			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try{
				// The parser and step objects are built on the background thread and stored in the
				// activity fields that onResume, the tab-change listener and SubmitTask read.
				profileParser = new ProfileParser(mActivity);

				profileStepOne = new ProfileStepOne(mActivity);
				// A false result leaves the later steps uncreated, with their fields still null.
				mIsSuccess = profileStepOne.getData();

				if(mIsSuccess){
					profileStepTwo = new ProfileStepTwo(mActivity);
					mIsSuccess = profileStepTwo.getData();

					if(mIsSuccess){
						profileStepThree = new ProfileStepThree(mActivity);
						mIsSuccess = profileStepThree.getData();
					}
				}
			}catch (NullPointerException e) {
				// A NullPointerException while loading clears the cached user profiles, the
				// selected profile and the task's profile, then sends the user to login.
				e.printStackTrace();
				SkApplication.userProfiles.clear();
				SkApplication.selectedProfile = null;
				ProfileEditTask.profile = null;
				showProfileLogin();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// initProfileValues runs first because it sets birthday and receiveInfo, which
			// initBirthdayPicker and initCommunicationSources read.
			if(mIsSuccess){
				initProfileValues();
				profileStepOne.initFavouriteCinemas();
				profileStepOne.initBirthdayPicker(birthday);
				// The first tab appears without a tab change, so step one's onResume is called
				// here to wire the shared button and the overlay padding.
				profileStepOne.onResume();

				profileStepTwo.initCommunicationSources();

				profileStepThree.initCommunicationOptions();

				saveProfileId();
				checkPushRegistration();

				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}
			else{
				// Any step whose list came back null ends here, and OK leaves for the movie list.
				AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
				builder.setMessage("Unfortunately an error has occured while getting you profile information. Please try again later.")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						showMovieList();
					}
				});
				alertDialog = builder.create();
				alertDialog.show();
			}			

			super.onPostExecute(result);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.profile_register);

		// onResume starts the load only when this snapshot is non-null, so an activity started
		// without a cached profile builds no tabs and loads nothing.
		profile = ProfileEditTask.profile;

		// With no cached profile, a positive profileId starts ProfileEditTask for that id, and
		// anything else sends the user to login.
		if(ProfileEditTask.profile == null){
			if(SkApplication.profileId > 0){
				new ProfileEditTask(this, SkApplication.profileId).execute();
			}
			else{
				this.showProfileLogin();
			}
		}
		else{
			mTabHost = (TabHost) findViewById(R.id.tabhostProfileRegister);
			initTabs();			
			initTabButtons();
		}
	}

	@Override    
	protected void onStart() {
		super.onStart();

		// A ProfileEdit tracking event is committed on every start, including a return from
		// another screen.
		Tracker event = new Tracker("ProfileEdit");
		event.addDefaults();
		event.commit();
	}

	@Override
	public void onResume(){
		super.onResume();

		// Checked on every resume; without a network the dialog's only button leads to the movie
		// list.
		if(!hasInternetConnection()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Unable to connect to the internet. Please check your connecton and try again.")
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					showMovieList();
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		}
		// The profile is loaded once, and only when onCreate had one to show: a later resume keeps
		// the user's edits
		else if(profile != null && profileStepOne == null){
			LoadProfile task = new LoadProfile(this);
			task.execute();
		}
	}

	/**
	 * True whenever the system reports an active network; it doesn't ask whether that network is
	 * connected.
	 */
	public boolean hasInternetConnection(){
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if(null == ni){
			return false;
		}
		else{
			return true;
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Copies the profile into the form fields and fills the text inputs and gender button; the
	 * spinners and the birthday picker are filled by ProfileStepOne.
	 */
	public void initProfileValues() {
		//Collect the current profile values
		firstName = profile.getFirstName();
		lastName =  profile.getLastName();
		email = profile.getEmail();
		gender = profile.getGender();
		birthday = profile.getBirthdate();
		cellphone = profile.getCellphone();
		receiveInfo = "1".equals(profile.getReceiveInfo());

		password = profile.getPassword();
		// Confirm starts equal to the stored password, so an untouched form passes the match check
		// and SubmitTask sees no password change.
		confirmPassword = profile.getPassword();

		// The card number comes from SkApplication.selectedProfile, not from profile; "0" means no
		// card.
		String mcNumber = SkApplication.selectedProfile.getMcNumber();

		// Any value other than "0" marks a card and calls doLoyalty with the full name as alias:
		// first name A and surname B give "A B".
		if(!mcNumber.equals("0")){
			SkApplication.hasMcNumber = true;
			doLoyalty(mcNumber, firstName + " " + lastName);
		}
		else{
			SkApplication.hasMcNumber = false;
		}

		persistMcNumber();

		//Create views
		EditText editProfileEditName = (EditText) findViewById(R.id.editProfileEditName);
		EditText editProfileEditSurname = (EditText) findViewById(R.id.editProfileEditSurname);
		EditText editProfileEditEmail = (EditText) findViewById(R.id.editProfileEditEmail);
		EditText editProfileEditCell = (EditText) findViewById(R.id.editProfileEditCell);

		EditText editProfileEditPassword = (EditText) findViewById(R.id.editProfileEditPassword);
		EditText editProfileEditConfirmPassword = (EditText) findViewById(R.id.editProfileEditConfirmPassword);

		keyBoardCloseFix(editProfileEditCell);

		CheckBox cbUnsubscribe = (CheckBox) findViewById(VIEW_CB_UNSUBSCRIBE);

		RadioButton radioProfileEditGender;
		// Any gender other than exactly "Female", including an empty value, checks the male
		// button.
		if(gender.equals("Female")){
			radioProfileEditGender = (RadioButton) findViewById(R.id.radioProfileEditFemale);
		}
		else{
			radioProfileEditGender = (RadioButton) findViewById(R.id.radioProfileEditMale);
		}
		radioProfileEditGender.setChecked(true);

		//Update values
		editProfileEditName.setText(firstName);
		editProfileEditSurname.setText(lastName);

		editProfileEditEmail.setText(email);

		editProfileEditPassword.setText(password);
		editProfileEditConfirmPassword.setText(confirmPassword);

		editProfileEditCell.setText(cellphone);
	}

	/**
	 * Asks to save the card only when loyaltyHasCardNumber returns 0, or returns 1 and
	 * loyaltyIsCardEdgards holds for the number. Yes calls loyaltySaveCard with the alias and
	 * number, and Cancel only closes the dialog.
	 */
	public void doLoyalty(String mc_number, String user_alias){
		int hasMcNumber = loyaltyHasCardNumber(mc_number);

		boolean saveCard = false;

		if(0 == hasMcNumber){
			saveCard = true;
		}
		if(1 == hasMcNumber && this.loyaltyIsCardEdgards(mc_number)){
			saveCard = true;
		}

		if(saveCard){
			final String mc_number_final = mc_number;
			final String alias_final = user_alias;

			String saveMessage = loyaltyGetSaveMessage(mc_number);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(saveMessage)
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ProfileEditActivity.this.loyaltySaveCard(alias_final, mc_number_final);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Sets both later-step flags to allowed, then clears them when step one fails, so the
	 * tab-change listener blocks steps two and three until a later call passes. On failure it also
	 * switches to the details tab before showing errorMessage.
	 */
	public boolean validateStepOne(){
		boolean success = false;

		this.allowStepTwo = true;
		this.allowStepThree = true;

		if(!this.checkFieldsStepOne()){
			tabIndicatorDetails.performClick();
			showDialogOK(errorMessage);
			this.allowStepTwo = false; //Disable step 2
			this.allowStepThree = false; //Disable step 3
		}
		else{
			success = true;
		}

		return success;
	}

	/**
	 * Reads each field into the activity's fields in a fixed order: first name, surname, email,
	 * gender, birthday, cellphone, passwords, cinemas. It stops at the first failure, setting
	 * errorMessage and blinking that view. If reading a field throws, the check runs on that
	 * field's previous value; when that would fail too the message is shown, otherwise the
	 * exception is rethrown.
	 */
	public boolean checkFieldsStepOne(){
		boolean success = false;

		try{
			firstName = getStringFromView(R.id.editProfileEditName);
		} catch (Throwable e){
			if(firstName == null || "".equals(firstName)){
				errorMessage = "Please enter a first name.";
				blinkView(R.id.editProfileEditName);

				return success;
			}

			throw e;
		}

		if(firstName == null || "".equals(firstName)){
			errorMessage = "Please enter a first name.";
			blinkView(R.id.editProfileEditName);

			return success;
		}

		try{
			lastName = getStringFromView(R.id.editProfileEditSurname);
		} catch (Throwable e){
			if(lastName == null || "".equals(lastName)){
				errorMessage = "Please enter a surname.";
				blinkView(R.id.editProfileEditSurname);

				return success;
			}

			throw e;
		}

		if(lastName == null || "".equals(lastName)){
			errorMessage = "Please enter a surname.";
			blinkView(R.id.editProfileEditSurname);

			return success;
		}

		try{
			email = getStringFromView(R.id.editProfileEditEmail);
		} catch (Throwable e){
			if(!ProfileParser.validateEmail(email)){
				errorMessage = "Please enter a email address.";
				blinkView(R.id.editProfileEditEmail);

				return success;
			}

			throw e;
		}

		if(!ProfileParser.validateEmail(email)){
			errorMessage = "Please enter a email address.";
			blinkView(R.id.editProfileEditEmail);

			return success;
		}

		try{
			gender = getStringFromView(R.id.rgProfileEditGender);
		} catch (Throwable e){
			if(gender == null || "".equals(gender)){
				errorMessage = "Please select a gender.";
				blinkView(R.id.rgProfileEditGender);

				return success;
			}

			throw e;
		}

		if(gender == null || "".equals(gender)){
			errorMessage = "Please select a gender.";
			blinkView(R.id.rgProfileEditGender);

			return success;
		}

		try{
			// Any exception while reading or parsing counts as an invalid birthday. The parsed
			// date is discarded, so this checks only that a yyyy-MM-dd parse succeeds.
			birthday = getStringFromView(R.id.dateProfileEditBirthday);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.parse(birthday);
		}
		catch(Exception e){
			errorMessage = "Please enter a valid birthday.";
			blinkView(R.id.dateProfileEditBirthday);

			return success;
		}

		try{
			cellphone = getStringFromView(R.id.editProfileEditCell);
		} catch (Throwable e){
			if(!ProfileParser.validateCellphoneNumber(cellphone)){
				errorMessage = "Please enter a cellphone number.";
				blinkView(R.id.editProfileEditCell);

				return success;
			}

			throw e;
		}

		if(!ProfileParser.validateCellphoneNumber(cellphone)){
			errorMessage = "Please enter a cellphone number.";
			blinkView(R.id.editProfileEditCell);

			return success;
		}

		try{
			// Both passwords are trimmed before comparing, so "abc " and "abc" match, and
			// SubmitTask sends the trimmed value.
			password = getStringFromView(R.id.editProfileEditPassword).trim();
			confirmPassword = getStringFromView(R.id.editProfileEditConfirmPassword).trim();
		} catch (Throwable e){
			if(!password.equals(confirmPassword)){
				errorMessage = "Please make sure your passwords match";
				blinkView(R.id.editProfileEditPassword);
				blinkView(R.id.editProfileEditConfirmPassword);

				return success;
			}

			throw e;
		}

		if(!password.equals(confirmPassword)){
			errorMessage = "Please make sure your passwords match";
			blinkView(R.id.editProfileEditPassword);
			blinkView(R.id.editProfileEditConfirmPassword);

			return success;
		}

		// At least one of the three spinners must hold a value other than null, empty or "0"; this
		// failure sets errorMessage but blinks no view.
		boolean cinemaSelected = false;

		try{
			favouriteCinema1 = getStringFromView(R.id.spinnerProfileFavouriteCinema1);
		} catch (Throwable e){
			throw e;
		}

		if((favouriteCinema1 != null && !"".equals(favouriteCinema1)) && !"0".equals(favouriteCinema1)){
			cinemaSelected = true;
		}

		try{
			favouriteCinema2 = getStringFromView(R.id.spinnerProfileFavouriteCinema2);
		} catch (Throwable e){
			throw e;
		}

		if((favouriteCinema2 != null && !"".equals(favouriteCinema2)) && !"0".equals(favouriteCinema2)){
			cinemaSelected = true;
		}

		try{
			favouriteCinema3 = getStringFromView(R.id.spinnerProfileFavouriteCinema3);
		} catch (Throwable e){
			throw e;
		}

		if((favouriteCinema3 != null && !"".equals(favouriteCinema3)) && !"0".equals(favouriteCinema3)){
			cinemaSelected = true;
		}

		if(!cinemaSelected){
			errorMessage = "Please select at least 1 cinema";
			return success;
		}

		// Reached only once every field passed; it expects the unsubscribe box from step two to
		// exist, and takes receiveInfo from it.
		CheckBox cbUnsubscribe = (CheckBox) findViewById(VIEW_CB_UNSUBSCRIBE);
		receiveInfo = !cbUnsubscribe.isChecked();

		//go to next screen!
		success = true;
		return success;
	}

	/**
	 * The back button moves one tab left and does nothing on the first tab; the tab change it
	 * causes runs the step checks and restyles the button.
	 */
	@Override
	public void initButtons(){
		//Initialize the footer buttons
		this.initFooterButtons();

		//Set title		
		TextView textMovieDetailName = (TextView) findViewById(R.id.textMovieDetailName);
		textMovieDetailName.setText("MY PROFILE");

		//Init left button		
		Button btnProfileEditBack = (Button) findViewById(R.id.btnProfileEditBack);
		btnProfileEditBack.setText("BACK");
		btnProfileEditBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int i = mTabHost.getCurrentTab();
				if(i >= 1){ //tabDetails, step 1
					mTabHost.setCurrentTab(i-1);
				}
			}
		});
	}

	/*
	 * Handles the change of button
	 * */
	public void handleProfileBackButton(){
		// Runs at the end of every tab change: the back button looks disabled only on the details
		// tab.
		int selectedTab = mTabHost.getCurrentTab();

		Button btnProfileEditBack = (Button) findViewById(R.id.btnProfileEditBack);
		if(selectedTab == indexTabDetails){
			btnProfileEditBack.setBackgroundResource(R.drawable.btn_back_inactive);
			btnProfileEditBack.setTextColor(getResources().getColor(R.color.skGreyDisabled));
		}
		else{
			btnProfileEditBack.setBackgroundResource(R.drawable.btn_back);
			btnProfileEditBack.setTextColor(getResources().getColor(R.color.skGrey));
		}
	}

	/**
	 * Initialize tab buttons
	 */
	public void initTabButtons(){
		// Every tab switch, by touch or by performClick, runs this listener. It sends the user
		// back to the earliest step that isn't allowed, resumes the step object for the tab it
		// lands on, and animates new content.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				//check if the previous steps were completed
				int i = mTabHost.getCurrentTab();
				// The flags are checked unless the target is the details tab while allowStepOne is
				// set. After a failed step one both later flags are false, so choosing step three
				// lands on details rather than step two.
				if(i != indexTabDetails || allowStepOne){
					if(i == indexTabCommSources && !allowStepTwo){
						showDialogOK("Please complete the current step.");
						// performClick runs this listener again for the details tab, which passes;
						// the return ends this run for the refused tab.
						tabIndicatorDetails.performClick();
						return;
					}
					if(i == indexTabCommOptions && !allowStepThree){
						if(allowStepTwo){
							showDialogOK("Please complete the current step.");
							tabIndicatorCommSources.performClick();
							return;
						}
						showDialogOK("Please complete the current step.");
						tabIndicatorDetails.performClick();
						return;
					}
				}

				// Resuming the step object rewires the shared submit button and scrolls that tab
				// to the top.
				switch(i){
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

				// The slide animation plays only when the tab really changed, not when the
				// listener runs for the tab already shown.
				if(currentTab != i){
					View currentView = mTabHost.getCurrentView();
					Animation animation = AnimationUtils.loadAnimation(ProfileEditActivity.this,
							R.anim.slide_up_in);
					currentView.setAnimation(animation);
				}

				currentTab = i;

				handleProfileBackButton();
			}
		});
	}

	@Override
	public void initStyle(){
		super.initStyle();

		if(!SkApplication.isCommercial || SkApplication.type == 3){
			//Update submit button
			Button btnProfileEditSubmit = (Button) findViewById(R.id.btnProfileEditSubmit);

			SkApplication.styleButton(btnProfileEditSubmit);

			//Change the divider containing the movie name
			ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
			imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
		}
	}

	/**
	 * Initialize tabs
	 */
	public void initTabs(){
		// setup() must be called before addTab when a TabHost is looked up by id rather than
		// provided by a TabActivity.
		mTabHost.setup();
		int tab_indicator_background;
		// Commercial builds other than type 3 use the standard indicator background; every other
		// build uses the n_ variant.
		if(SkApplication.isCommercial && SkApplication.type != 3){
			tab_indicator_background = R.drawable.tab_indicator_background;
		}
		else{
			tab_indicator_background = R.drawable.n_tab_indicator_background;
		}

		//initialize the details tab
		TabHost.TabSpec spec;
		spec = mTabHost.newTabSpec("tabProfileEditDetails");
		spec.setContent(R.id.scrollProfileEditDetails);

		// Inflating with the tab widget as parent but without attaching gives the indicator the
		// widget's layout params; addTab attaches it.
		tabIndicatorDetails = getLayoutInflater().inflate(
				R.layout.tab_indicator,
				mTabHost.getTabWidget(),
				false);

		tabIndicatorDetails.setBackgroundResource(tab_indicator_background);

		TextView textTabTitleDetail = (TextView) tabIndicatorDetails.findViewById(android.R.id.title);
		textTabTitleDetail.setSingleLine(false);
		// setSingleLine(false) allows the HTML line break, giving a large step number above a
		// smaller grey label.
		textTabTitleDetail.setText(Html.fromHtml("<big>STEP 1</big><br/><small><font color=\"" + SkApplication.getColor("grey") + "\">MY DETAILS</small>"));
		
		spec.setIndicator(tabIndicatorDetails);
		mTabHost.addTab(spec);

		//initialize the comm sources tab
		spec = mTabHost.newTabSpec("tabProfileEditCommSources");
		spec.setContent(R.id.scrollProfileEditCommSources);

		tabIndicatorCommSources = getLayoutInflater().inflate(
				R.layout.tab_indicator,
				mTabHost.getTabWidget(),
				false);

		tabIndicatorCommSources.setBackgroundResource(tab_indicator_background);

		TextView textTabTitleCommSources = (TextView) tabIndicatorCommSources.findViewById(android.R.id.title);
		textTabTitleCommSources.setSingleLine(false);
		textTabTitleCommSources.setText(Html.fromHtml("<big>STEP 2</big><br/><small><font color=\"" + SkApplication.getColor("grey") + "\">COMM VIA</small>"));

		spec.setIndicator(tabIndicatorCommSources);
		mTabHost.addTab(spec);

		//initialize the comm options tab
		spec = mTabHost.newTabSpec("tabProfileEditCommOptions");
		spec.setContent(R.id.scrollProfileEditCommOptions);

		tabIndicatorCommOptions = getLayoutInflater().inflate(
				R.layout.tab_indicator,
				mTabHost.getTabWidget(),
				false);

		tabIndicatorCommOptions.setBackgroundResource(tab_indicator_background);

		TextView textTabTitleCommOptions = (TextView) tabIndicatorCommOptions.findViewById(android.R.id.title);
		textTabTitleCommOptions.setSingleLine(false);
		textTabTitleCommOptions.setText(Html.fromHtml("<big>STEP 3</big><br/><small><font color=\"" + SkApplication.getColor("grey") + "\">COMM OPTIONS</small>"));

		spec.setIndicator(tabIndicatorCommOptions);
		mTabHost.addTab(spec);
	}

	/**
	 * Spinner adapter over profile options that uses each option's id both as the item id and as
	 * the row's view id, parsing it as a number.
	 */
	public static class SkProfileSectionAdapter extends ArrayAdapter<ProfileParser.SkProfileOption> {
		protected LayoutInflater mLayoutInflater = null;

		protected String defaultId = null;	

		public SkProfileSectionAdapter(Context context, int textViewResourceId, List<ProfileParser.SkProfileOption> profileOptions) {
			super(context, textViewResourceId, profileOptions);
			mLayoutInflater = ((Activity)context).getLayoutInflater();
		}

		@Override
		public long getItemId(int position) {
			ProfileParser.SkProfileOption profileOption = getItem(position);
			return Long.parseLong(profileOption.getId());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused as it is, with only its text and id replaced; a new row
			// comes from ArrayAdapter using the layout given to the constructor.
			if (view == null) {
				view = super.getView(position, convertView, parent);
			}		

			ProfileParser.SkProfileOption profileOption = getItem(position);

			((TextView) view).setText(profileOption.getName());

			String itemId = profileOption.getId();	
			// The option id becomes the row's view id: "12" gives id 12. A non-numeric id throws
			// NumberFormatException here and in getItemId.
			view.setId(Integer.parseInt(itemId));

			return view;
		}
	}

	/**
	 * Create a checkbox whose state is tracked in checkedProfileOptions
	 * */
	public View createCheckBox (String caption, String tag, boolean checked){
		CheckBox cbOption = new CheckBox(this);
		cbOption.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		//Update the checkbox
		cbOption.setText(caption);
		cbOption.setTag(tag);
		cbOption.setChecked(checked);
		// The starting state is recorded at once, so options the user never touches are still sent
		// by SubmitTask; an existing entry under the same tag is overwritten.
		checkedProfileOptions.put(tag, checked);

		cbOption.setTextAppearance(this, R.style.MediumWhite);

		cbOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String profileOptionId = (String)buttonView.getTag();

				// Removing and then putting leaves the same result as putting alone: the map holds
				// the latest state.
				if(checkedProfileOptions.containsKey(profileOptionId)){
					checkedProfileOptions.remove(profileOptionId);					
				}
				checkedProfileOptions.put(profileOptionId, isChecked);

				//if there is a tickbox, and the currently selected tab is tabCommunicationSources then uncheck the unsubscribe.
				if(isChecked && currentTab == indexTabCommSources){
					// Only ticks made while step two is the current tab clear unsubscribe; the
					// lookup can be null before step two's list is built.
					CheckBox cbUnsubscribe = (CheckBox) findViewById(VIEW_CB_UNSUBSCRIBE);

					if(cbUnsubscribe != null){
						cbUnsubscribe.setChecked(false);
					}
				}
			}
		});

		return cbOption;
	}

	/**
	 * Create a heading with the styling for the checkboxes
	 * */
	public View createHeadingView(String headingText){
		// The left padding is fixed at 10 pixels while the other sides keep the TextView defaults;
		// the background follows the same commercial and type-3 test as the tab indicators.
		TextView textViewHeading = new TextView(this);
		textViewHeading.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		//Update the heading
		textViewHeading.setText(headingText);
		textViewHeading.setTextAppearance(this, R.style.BigWhite);
		textViewHeading.setPadding(
				10, 
				textViewHeading.getPaddingTop(), 
				textViewHeading.getPaddingRight(), 
				textViewHeading.getPaddingBottom());

		if(SkApplication.isCommercial && SkApplication.type != 3){
			textViewHeading.setBackgroundColor(SkApplication.getColor("darkerblue"));
		}
		else{
			textViewHeading.setBackgroundColor(SkApplication.getColor("darkergreen"));
		}

		return textViewHeading;
	}

	/**
	 * Waits for the next pre-draw, when the overlay has a measured height, then sets the tab's
	 * scroll-area bottom padding to that height plus SkApplication.overlayPadding times the
	 * display density, rounded. A 100 px overlay with padding 10 at density 2.0 gives 100 +
	 * (int)(20.5) = 120.
	 */
	protected void addPaddingForOverlay(final View tabView){
		//add the height of the overlay to the padding at the bottom of the scroll area

		final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutOverlay);

		ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			// Each listener applies the padding on its first pre-draw only. It stays registered
			// afterwards and keeps returning true so drawing goes on, and each step's onResume
			// adds another one.
			boolean firstRun = true;

			@Override
			public boolean onPreDraw() {
				if(firstRun){
					firstRun = false;
					int overlayHeight = layoutOverlay.getHeight();
					overlayHeight += (int) (SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);

					LinearLayout layoutScrollArea = (LinearLayout) tabView.findViewById(R.id.layoutScrollArea);
					layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
				}
				return true;
			}
		});
	}

	/**
	 * Start a task to submit the profile
	 */
	public void submitProfile(){
		new SubmitTask().execute();
	}

	/**
	 * Sends the edited profile. Validation runs on the UI thread in onPreExecute, the parser calls
	 * run in doInBackground, and onPostExecute dismisses the dialog, logs a tracking event and
	 * shows the result.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Void>{
		/**
		 * This field hides the activity's errorMessage, so the failure dialog here always shows
		 * this generic text, never a validation message.
		 */
		String errorMessage = "Profile submit failed, please ensure you entered all fields correctly and try again.";
		protected boolean success = false;

		@Override
		protected void onPreExecute(){
			super.onPreExecute();

			progressDialog = SkApplication.showLoadingDialogMessage(ProfileEditActivity.this,
					"Submitting Profile Details...");
			progressDialog.setCancelable(false);

			//Check fields and take to correct tab
			if(!validateStepOne()){
				// A failed validateStepOne has already shown its own message and switched to
				// details; after cancel(true), AsyncTask calls onCancelled instead of
				// onPostExecute, so no second dialog appears.
				if(progressDialog != null){
					progressDialog.dismiss();
				}

				cancel(true);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// doInBackground still runs after a cancel from onPreExecute, so this check stops it
			// from sending anything.
			if(!isCancelled()){
				try{
					favouriteCinema1 = getStringFromView(R.id.spinnerProfileFavouriteCinema1);
					favouriteCinema2 = getStringFromView(R.id.spinnerProfileFavouriteCinema2);
					favouriteCinema3 = getStringFromView(R.id.spinnerProfileFavouriteCinema3);
				} catch (Throwable e){
					throw e;
				}

				// A null cinema id becomes 0, the same "no cinema" value that checkFieldsStepOne
				// ignores.
				int iFav1 = Integer.parseInt(favouriteCinema1 == null ? "0" : favouriteCinema1);
				int iFav2 = Integer.parseInt(favouriteCinema2 == null ? "0" : favouriteCinema2);
				int iFav3 = Integer.parseInt(favouriteCinema3 == null ? "0" : favouriteCinema3);

				try{
					boolean updateProfile = profileParser.editProfile(
							receiveInfo, 
							firstName, 
							lastName, 
							email, 
							gender, 
							birthday, 
							cellphone);
					if(!updateProfile){
						this.success = false;
					}
					else{
						boolean updatePassword;
						// editPassword runs only when the trimmed new password differs from the
						// stored one, with the stored password as the old value; if it fails, the
						// submit ends before the options are saved.
						if(!profile.getPassword().equals(password)){
							updatePassword = profileParser.editPassword(
									email,
									profile.getPassword(),
									password,
									confirmPassword);
							if(!updatePassword){
								this.success = false;
								return null;
							}
						}

						// Options go last, with the whole checkedProfileOptions map and the three
						// cinema ids; their result is the result of the whole submit.
						this.success = profileParser.editProfileOptions(SkApplication.profileId, receiveInfo, checkedProfileOptions, iFav1, iFav2, iFav3);
					}
				} catch (Exception e){
					// An exception from any of the three parser calls counts as a failed submit.
					this.success = false;
				}
			}		

			return null;
		}

		@Override
		protected void onPostExecute(Void v){
			if(progressDialog != null){
				progressDialog.dismiss();
			}

			if(ProfileEditActivity.this != null){
				Tracker event = new Tracker("ProfileEditSubmit");
				event.addDefaults();
				// Every submit that reaches onPostExecute logs its outcome as 1 or 0.
				event.add("success", success ? 1 : 0);
				event.commit();

				if(!success){
					if(errorMessage == null || "".equals(errorMessage)){
						errorMessage = "Profile submit failed, please ensure you entered all fields correctly and try again.";
					}

					showDialogOK(errorMessage);
					// After the generic failure message the user is taken back to the details tab.
					tabIndicatorDetails.performClick();
				}
				else{
					//show dialog box
					showDialog(SkApplication.DIALOG_PROFILE_EDIT_SUCCESS);
				}
			}
		}
	}
}
