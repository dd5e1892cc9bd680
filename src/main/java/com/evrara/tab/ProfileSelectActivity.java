/*
 * Shows the profiles held in SkApplication.userProfiles as a list and turns the pick of one into a
 * loyalty-card check. onResume builds the list, or calls showProfileLogin when there are no
 * profiles. Each row's login button stores its profile in SkApplication.selectedProfile and then
 * calls doLoyalty with that profile's id. doLoyalty either starts a ProfileEditTask or asks in a
 * dialog whether to save the card before showDashboard. A blank footer row is sized on the next
 * draw so the last rows can scroll clear of the overlay layout.
 */
package com.evrara.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrara.tab.feeds.ProfileParser;
import com.evrara.tab.tasks.ProfileEditTask;

import java.util.List;

public class ProfileSelectActivity extends BaseActivity 
{
	private final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = false;

	ProfileParser profileParser = null;
	private SkProfileSelectionAdapter mAdapter;
	private ListView mList;

	protected Cursor cursorList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		profileParser = new ProfileParser(this);

        setContentView(R.layout.profile_select_list);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Track the screen view
		Tracker event = new Tracker("ProfileSelectProfile");
		event.addDefaults();
		event.commit();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The list gets a fresh adapter on every resume, so the current contents of userProfiles
		// are shown each time the screen returns.
		if (SkApplication.userProfiles!=null && SkApplication.userProfiles.size()>0) {
			mList = (ListView) findViewById(R.id.listProfileSelect);

			mAdapter = new SkProfileSelectionAdapter(this, R.layout.profile_select_list_item, SkApplication.userProfiles);

			// A new footer is inflated on each resume with no parent, but only the first one is
			// ever added to the list; later ones stay outside the view tree.
			TextView footerView = (TextView) getLayoutInflater().inflate(R.layout.blankview, null);
			footerView.setFocusable(false);
			footerView.setEnabled(false);
			footerView.setBackgroundColor(Color.BLACK);

			// The footer is added before the first setAdapter, once, and it is not selectable, so
			// tapping the blank space under the list does nothing.
			if (mList.getFooterViewsCount() == 0) {
				mList.addFooterView(footerView, null, false);
			}

			// This only registers a pre-draw listener, so the footer is resized at the next draw,
			// after setAdapter below has attached it.
			addPaddingForOverlay();

			mList.setAdapter(mAdapter);

			TextView textMovieDetailName = (TextView)findViewById(R.id.textMovieDetailName);
			textMovieDetailName.setText("SELECT A PROFILE");
		}
		else {
			showProfileLogin();
		}
	}

	@Override
	public void initStyle() {
		super.initStyle();
	}

	@Override
	public void initButtons()
	{
		super.initButtons();

		Button btnProfileSelectBack = (Button)findViewById(R.id.btnProfileSelectBack);
		btnProfileSelectBack.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {onBackPressed();} });
	}

	// Checks the selected profile's loyalty card and offers to save it
	public void doLoyalty(final int profileId) {
		// The flag is cleared and persisted first, so each path that ends in ProfileEditTask
		// leaves hasMcNumber false; only the card branch sets it true.
		SkApplication.hasMcNumber = false;
		persistMcNumber();

		// The row button sets selectedProfile before calling here; when it is still null the
		// profile is handed to ProfileEditTask by id alone.
		if( SkApplication.selectedProfile == null ) {
			new ProfileEditTask(this, profileId).execute();
		}
		else {
			String number = SkApplication.selectedProfile.getMcNumber();
			// "0" is the no-card value, the same one the adapter shows as "Non-Member".
			if( number.equals("0") ) {
				new ProfileEditTask(this, profileId).execute();
			}
			else {
				SkApplication.hasMcNumber = true;
				persistMcNumber();

				final String user_alias = SkApplication.selectedProfile.getFirstName() + " " + SkApplication.selectedProfile.getLastName();

				final String mc_number = number;
				int amount = loyaltyHasCardNumber(mc_number);

				// With amount 0 the card is offered; with amount 1 it is offered only for an
				// Edgards card; any other count, such as 2, goes to ProfileEditTask below.
				boolean saveCard = false;
				// If amount == 0 then the card has not been added to users watch list
				if( amount == 0 ) {
					saveCard = true;
				}

				// If amount == 1 and the card is an Edgards card, also offer to save it
				if( 1 == amount && loyaltyIsCardEdgards(mc_number) ) {
					saveCard = true;
				}

				// Both ids are set on this branch before the choice, so the dialog paths and the
				// ProfileEditTask path below see the same profile.
				SkApplication.savedProfileId = profileId;
				SkApplication.profileId = profileId;
				if( saveCard ) {
					String message = loyaltyGetSaveMessage(mc_number);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// The dialog cannot be dismissed with back; Yes and Cancel both end in
					// showDashboard, and only Yes calls loyaltySaveCard.
					builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							loyaltySaveCard(user_alias, mc_number);
							showDashboard();
							dialog.cancel();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Even if not saving the card, still display dash
							showDashboard();
							dialog.cancel();
						}
					});

					// The dialog is kept in the alertDialog field, which this class does not
					// declare.
					alertDialog = builder.create();
					alertDialog.show();					
				}
				else {
					new ProfileEditTask(this, profileId).execute();
				}
			}
		}
	}

	protected void addPaddingForOverlay() {
		final LinearLayout layoutOverlay = (LinearLayout)findViewById(R.id.layoutOverlay);

		ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			// firstRun makes the resize run at most once for this listener, even if onPreDraw
			// fires again.
			boolean firstRun = true;

			@Override
			public boolean onPreDraw() {

				// The listener removes itself on its first pass, the one that resizes.
				if( firstRun ) {
					firstRun = false;
					layoutOverlay.getViewTreeObserver().removeOnPreDrawListener(this);

					int overlayHeight = layoutOverlay.getHeight();
					// overlayPadding is scaled by density and rounded: an overlay of 120 px,
					// padding 10 and density 1.5 gives 10 × 1.5 + 0.5 = 15.5, which casts to 15,
					// so the height is 135 px.
					overlayHeight += (int)(SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);

					// Looked up by id in the activity's views, so this finds the footer that was
					// actually added to the list, not the unattached ones from later resumes.
					TextView footerView = (TextView) findViewById(R.id.blankView);

					AbsListView.LayoutParams lpFooter = (AbsListView.LayoutParams)footerView.getLayoutParams();
					if( lpFooter != null ) {
						// The height is set through the layout params when they exist and also
						// through setHeight and setMinimumHeight, so it holds either way.
						lpFooter.height = overlayHeight;
						footerView.setLayoutParams(lpFooter);
					}

					footerView.setHeight(overlayHeight);
					footerView.setMinimumHeight(overlayHeight);
				}
				// Returning true lets the current frame draw.
				return true;
			}
		});
	}

	/* ---------------------------------------------------------------------- */
	/*                              INNER CLASSES                             */
	/* ---------------------------------------------------------------------- */
	public static class SkProfileSelectionAdapter extends ArrayAdapter<ProfileParser.SkProfile>
	{
		private final String TAG = getClass().getSimpleName();
		private static final boolean DEBUG = false;

		protected LayoutInflater mLayoutInflater = null;
		/**
		 * The row layout passed in, which getView inflates for each new row.
		 */
		protected int textViewResourceId = -1;

		ProfileSelectActivity activity = null;

		public SkProfileSelectionAdapter(Context context, int textViewResourceId, List<ProfileParser.SkProfile> profiles) {
			super(context, textViewResourceId, profiles);
			
			this.textViewResourceId = textViewResourceId;

			mLayoutInflater = ((Activity) context).getLayoutInflater();
			activity = (ProfileSelectActivity)context;
			
		}

		@Override
		public long getItemId(int position) {
			ProfileParser.SkProfile profile = getItem(position);
			// The profile id string is parsed as the row id; a non-numeric id throws
			// NumberFormatException.
			return Long.parseLong(profile.getId());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = convertView;

			if (view == null) {
				view = mLayoutInflater.inflate(textViewResourceId, parent, false);
			}

			//
			// Get the SkProfile at the particular position
			// and display all the data in the view.
			//
			final  ProfileParser.SkProfile profile = getItem(position);

			TextView textProfileSelectTitle = (TextView)view.findViewById(R.id.textProfileSelectTitle);
			TextView textProfileSelectNumber = (TextView)view.findViewById(R.id.textProfileSelectNumber);

			String mcNumber = profile.getMcNumber();
			// A card number of "0" is shown as "Non-Member"; doLoyalty checks the same value.
			if( "0".equals(mcNumber) ) {
				mcNumber = "Non-Member";
			}
			
			final int profileId = Integer.parseInt(profile.getId());

			textProfileSelectTitle.setText(profile.getFullName());
			textProfileSelectNumber.setText(mcNumber);
			
			Button btnLogin = (Button)view.findViewById(R.id.btnProfileSelectLogin);	
			
			// This styling applies when the app is not commercial or type is 3; SearchActivity
			// tests the reverse condition for its standard artwork.
			if( !SkApplication.isCommercial || SkApplication.type == 3 ) {
				SkApplication.styleButton(btnLogin);				
		        
		        textProfileSelectNumber.setTextAppearance(activity, R.style.SmallGreen); 
		        view.setBackgroundResource(R.drawable.n_bkg_item_up);
			}
			
			// A new listener is set each time a row is bound, so a recycled view calls doLoyalty
			// with its current row's profile and id.
			btnLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SkApplication.selectedProfile = profile;
					activity.doLoyalty(profileId);
			}});
			
			return view;
		}
	}
} // End ProfileSelectActivity class
