/*
 * Shows the selected cinema's performances as an expandable list with one group per day, where
 * opening a day lists each screen with a button for each of its showtimes. onCreate records the
 * cinema's uid, and every onResume rebuilds groupData and childData from the static
 * PerformanceTask.skPerformances through initPerformances before attaching a fresh MyAdapter.
 * MyAdapter builds each child view by hand from that same static list. A showtime tap stores the
 * chosen performance in SkApplication's static fields and runs SubmitTask, which checks whether
 * the cinema is online and then routes to reserved or unreserved seating. onActivityResult takes a
 * new cinema from the cinema picker and starts a PerformanceTask to fetch its performances.
 */
package com.evrara.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.feeds.dom4j.SkPerformance;
import com.evrara.tab.feeds.dom4j.SkPerformanceTime;
import com.evrara.tab.tasks.PerformanceTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//This activity displays a date, screen name, and buttons representing each showtime
public class PerformanceActivity extends BaseActivity {
    
	private final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Map keys shared by groups and children. DATE and WEEKDAY are bound to the heading text
	 * views, and ALTDATE holds the day key that getChildView parses as yyyyMMdd and stores in
	 * SkApplication.timeId.
	 */
	private static final String DATE = "date";
	private static final String ALTDATE = "altdate";
	private static final String WEEKDAY = "weekday";
	private static final String SCREEN = "screen";

	ExpandableListView mList;
	/**
	 * mList is found once in onCreate, while mAdapter is replaced on every onResume.
	 */
	private MyAdapter mAdapter;

	/**
	 * Parallel lists in which childData entry i holds the children of groupData entry i.
	 * initPerformances replaces both lists before each new adapter is built from them.
	 */
	List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.performances);

		// get cinema
		Cursor cinemaCursor = SkApplication.db.query("cinemas", null, "_id="
				+ SkApplication.cinemaId, null, null);
		// Reads the row for SkApplication.cinemaId. Its uid, not the id, is the value onResume
		// requires to be non-zero and that SubmitTask sends to the online check.
		cinemaCursor.moveToFirst();
		SkApplication.cinemaUid = cinemaCursor.getInt(cinemaCursor
				.getColumnIndex("uid"));

		mList = (ExpandableListView) findViewById(R.id.listPerformances);

	}

	/**
	 * Makes the time filter inert on this screen by removing its listener and arrow. Its text is
	 * instead driven by the list: getChildView sets it to the open day, and a collapse with no
	 * selection resets it.
	 */
	@Override
	public void initTimeButtons() {
		LinearLayout btnTimeLayout = (LinearLayout) findViewById(R.id.layoutFilterTime);
		if (btnTimeLayout != null) {
			btnTimeLayout.setOnClickListener(null);
			btnTimeLayout.setClickable(false);

			ImageView imageFilterTime = (ImageView) findViewById(R.id.imageFilterTime);
			imageFilterTime.setVisibility(View.GONE);

			// Change Weight of Time Filter Button
			TextView textFilterTime = (TextView) findViewById(R.id.textFilterTime);
			if (textFilterTime != null) {
				LinearLayout.LayoutParams lpTime = (android.widget.LinearLayout.LayoutParams) textFilterTime
						.getLayoutParams();
				// A weight of 0.5 shrinks the text's share of the filter bar relative to its
				// sibling views.
				lpTime.weight = 0.5F;
				textFilterTime.setLayoutParams(lpTime);
			}
		}
	}

	/**
	 * The route is chosen at tap time, not at setup. A chosen movie, unless the current screen is
	 * the movie list, opens cinemas for that movie; otherwise a set cinema triggers the
	 * closest-cinema search; otherwise the area filter opens.
	 */
	@Override
	public void initCinemaButtons() {
		// cinema button
		LinearLayout btnAreaFilter = (LinearLayout) findViewById(R.id.layoutFilterArea);
		if (btnAreaFilter != null) {
			ImageView imageFilterCinema = (ImageView) findViewById(R.id.imageFilterCinema);
			btnAreaFilter.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (SkApplication.movieId != 0
							&& currentActivityName != SkApplication.F_CLASS_MOVIE_LIST) {
						showCinemasForMovie();
					} else if (SkApplication.cinemaId != 0) {
						// Do Search for closest Cinema first
						showClosestCinema();
					} else {
						showAreaFilter();
					}
				}
			});
			imageFilterCinema.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics
		final Tracker event = new Tracker("Performances");
		event.addDefaults();
		event.commit();
		// retrieve area and cinema criteria from db and populate file buttons
		if (!hasConnection()) {
			expireBookingSession("Unable to retreive performances at this time. Please try again later.");
		} else {

			if (SkApplication.cinemaUid != 0
					&& PerformanceTask.skPerformances != null) {
				//initialise performance list
				initPerformances();
				
				// Groups bind WEEKDAY and DATE to the heading views. The child layout and the
				// target id -1 are not used for display, because MyAdapter.getChildView inflates
				// its own views without calling super.
				mAdapter = new MyAdapter(this, groupData,
						R.layout.performance_heading, new String[] { WEEKDAY,
								DATE }, new int[] { R.id.textPerformanceWeekday,
								R.id.textPerformanceDate }, childData,
						R.layout.performance_row_container,
						new String[] { SCREEN }, new int[] { -1 });

				if (mList != null) {
					mList.setAdapter(mAdapter);
				}

				// Places the expand indicator 40 to 30 pixels in from the right edge. For example,
				// with phoneWidth 480 it spans 440 to 450.
				mList.setIndicatorBounds(SkApplication.phoneWidth - 40,
						SkApplication.phoneWidth - 30);

				// Set listeners
				mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

					// Behaves as an accordion: opening a day collapses every other group, so at
					// most one day's showtimes are inflated at a time.
					public void onGroupExpand(int groupPosition) {
						// Collapse all others
						int len = mAdapter.getGroupCount();
						for (int i = 0; i < len; i++) {
							if (i != groupPosition) {
								mList.collapseGroup(i);
							}
						}

					}
				});

				mList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
					public void onGroupCollapse(int groupPosition) {
						// getSelectedId returns -1 when nothing is selected, so closing a day
						// resets the time label to "Anytime".
						if (mList.getSelectedId() == -1L) {
							setTimeButtonText("Anytime");
						}
					}
				});

				// Set default expended element
				expandInitial();
			} else {
				expireBookingSession("Unable to retreive performances at this time. Please try again later.");
			}

		}

	}

	/**
	 * Opens the first group whose ALTDATE text equals SkApplication.timeId. Because getChildView
	 * sets timeId whenever a day is drawn, returning to this screen reopens the last day viewed.
	 * If no group matches, every group stays closed.
	 */
	public void expandInitial() {

		int len = mAdapter.getGroupCount();
		for (int i = 0; i < len; i++) {
			// Every group map gets an ALTDATE from initPerformances, so get never returns null
			// here.
			if (((Map<String, String>) mAdapter.getGroup(i)).get(ALTDATE)
					.equals(Integer.toString(SkApplication.timeId))) {

				mList.expandGroup(i);
				break;
			}
		}
	}

	@Override
	public void initStyle() {
		super.initStyle();
		TextView textPerformancesHeading = (TextView) findViewById(R.id.textPerformancesHeading);
		// The test isCommercial with type != 3 picks the blue styling, and any other case picks
		// green. The same test selects layouts, drawables and styles throughout this file.
		if (SkApplication.isCommercial && SkApplication.type != 3) {
			textPerformancesHeading.setTextAppearance(this,
					R.style.MediumBlue);
		} else {
			textPerformancesHeading.setTextAppearance(this,
					R.style.MediumGreen);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Overlays are removed and touch is re-enabled for every result before it is examined.
		// Results other than RESULT_OK are not handled further.
		SkApplication
				.killOverlaysWithReplace(PerformanceActivity.this, true);
		SkApplication.allowTouch = true;
		// See which child activity is calling us back.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SkApplication.CINEMAS_FOR_MOVIE_ACTIVITY_REQUEST_CODE) {

				int oldCinemaId = SkApplication.cinemaId;
				// Set For all to follow
				SkApplication.cinemaId = data.getIntExtra("com.evrara.tab.cinemaId", 0);
				// An id of 0 from the picker means no cinema was chosen, so the previous cinema
				// stays selected.
				if (SkApplication.cinemaId == 0) {
					// Allow retry
					SkApplication.cinemaId = oldCinemaId;
					SkApplication.allowTouch = true;
				} else {
					// Check if cinema has Changed, exit if same
					if (oldCinemaId == SkApplication.cinemaId) {
						// Picking the same cinema again changes nothing and triggers no reload.
						SkApplication.allowTouch = true;
					} else {

						// A different cinema was picked, so its name, region and type are copied
						// from the extras into the shared fields.
						SkApplication.cinemaName = (data
								.getStringExtra("com.evrara.tab.cinemaName"));
						SkApplication.regionId = (data.getIntExtra(
								"com.evrara.tab.regionId", 0));
						SkApplication.regionName = (data
								.getStringExtra("com.evrara.tab.regionName"));
						SkApplication.type = (data.getIntExtra(
								"com.evrara.tab.type", 0));
						SkApplication.typeName = (data
								.getStringExtra("com.evrara.tab.typeName"));

						// If the picker sent no return flag, RETURN_TO_NONE applies and the screen
						// stays here.
						int returnToList = data.getIntExtra(
								"com.evrara.tab.returnToList", SkApplication.RETURN_TO_NONE);
						// Reset to the movie list
						if (returnToList == SkApplication.RETURN_TO_MOVIELIST) {
							if (!SkApplication.isCommercial)
								SkApplication.isCommercial = true;

							if (!SkApplication.isComingSoon)
								SkApplication.isCommercial = true;

							showMovieList();
						} else {
							// Find Text Views
							TextView textFilterCinema = (TextView) findViewById(R.id.textFilterCinema);
							TextView textFilterCinemaType = (TextView) findViewById(R.id.textFilterCinemaType);
							// Ensure you have a filter Cinema Button
							if (textFilterCinema != null) {

								// An empty cinema name shows the "all cinemas" label and clears
								// the type line.
								if (!SkApplication.cinemaName.equals("")) {
									textFilterCinema
											.setText(SkApplication.cinemaName);
									textFilterCinemaType
											.setText(SkApplication.typeName);
								} else {
									textFilterCinema.setText(R.string.filterAllCinemas);
									textFilterCinemaType.setText("");
								}

								if (SkApplication.isCommercial
										&& SkApplication.type != 3) {
									textFilterCinema.setTextAppearance(this,
											R.style.MediumHoverText);
								} else {
									textFilterCinema.setTextAppearance(this,
											R.style.NMediumHoverText);

								}
							}

							// Fetches performances for the new cinema. This activity rebuilds its
							// list from PerformanceTask.skPerformances only in onResume.
							PerformanceTask performanceTask = new PerformanceTask(
									PerformanceActivity.this);
							performanceTask.execute();

						}
					}
				}

			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

	}

	
	/**
	 * Builds one group per distinct day and a single child per group holding that day's screens as
	 * a CSV string. Only consecutive repeats of a screen are merged, because currentScreen
	 * remembers just the last one kept. For example, times on screens 2, 2, 5, 2 give "2,5,2".
	 */
	public void initPerformances() {
		
		// Initialise list
		groupData = new ArrayList<Map<String, String>>();
		childData = new ArrayList<List<Map<String, String>>>();
		
		for (SkPerformance skPerformance : PerformanceTask.skPerformances) {
			
			// The trimmed altdate is stored, so stray whitespace around the day key does not split
			// a day into two groups.
			String altDate = skPerformance.getAltdate().trim();
			String screens = "";
			
			Map<String, String> curGroupMap = new HashMap<String, String>();
			curGroupMap.put(DATE, skPerformance.getDate());
			curGroupMap.put(ALTDATE, altDate);
			curGroupMap.put(WEEKDAY, skPerformance.getWeekday());

			// Initialise Cross-list
			List<Map<String, String>> children = null;
			// Group maps compare by content, so a second performance with the same date, altdate
			// and weekday is skipped: its day already has a group, shown from the first.
			if (!groupData.contains(curGroupMap)) {
				// A new child list is created only for a newly added group, which keeps childData
				// aligned with groupData.
				groupData.add(curGroupMap);
				children = new ArrayList<Map<String, String>>();
			} else {
				continue;
			}

			// Fill info
			List<SkPerformanceTime> skPerformanceTimes = skPerformance.getTimes();
			String screen;
			String currentScreen = null;
			
			//get a comma seperated list of screens
			for (SkPerformanceTime skPerformanceTime : skPerformanceTimes) {
				
				screen = skPerformanceTime.getScreen();
				// check for empty screen
				if (screen != null && !screen.equals("")) {
					// check for duplicate screen venues
					if (currentScreen == null
							|| !screen.equals(currentScreen)) {
						// set screen to current
						currentScreen = screen;

						// A comma goes in before every screen except the first, so there is no
						// leading separator.
						if (screens != "") {
							screens += ",";
						}

						// Add element to child set
						screens += screen;
					}
				} // End of if
			}

			// Add Child Map
			if (screens != "") {
				// create screen element

				Map<String, String> curChildMap = new HashMap<String, String>();
				// Each kept group gets exactly one child map carrying the whole CSV string.
				// getChildView splits it back into one row per screen.
				curChildMap.put(SCREEN, screens);

				children.add(curChildMap);

				// add screen element as screen
				childData.add(children);
			} else {
				// A group with no usable screen is dropped, so no header is shown for a day
				// without screen data.
				groupData.remove(curGroupMap);
			}

		} // End of for

	}
	
	/**
	 * Runs the online check for SkApplication.cinemaUid off the UI thread, then chooses the next
	 * screen on the UI thread. The click handler sets performanceIsReserved after calling execute,
	 * but onPostExecute can run only after that handler returns, so it sees the new value.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute. It stays false if the check throws.
         */
        protected boolean isOnline = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loading dialog cannot be dismissed by the user while the check runs.
            progressDialog = SkApplication.showLoadingDialogMessage(PerformanceActivity.this,
                    "Checking if the cinema is online...", true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The finally block closes the shared progressDialog even when isComplexOnline throws.
            try {
                Bapi bapi = new Bapi(PerformanceActivity.this);
                isOnline = bapi.isComplexOnline(SkApplication.cinemaUid);
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Decide on Next Route
            if (!isOnline) {
                // An offline cinema shows a message, and the stored performance selection stays in
                // place.
                showDialogOK("Sorry the cinema appears to be offline, please try again later.");
            } else if (SkApplication.performanceIsReserved) {
                showSeatingWeb();
            } else {
                showSeatingUnreserved();
            }
        }

        @Override
        protected void onCancelled() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    showMovieList();
                }
            });

        }

    }
	
	/**
	 * Group views come from the superclass and are then restyled. Child views are built entirely
	 * by hand from PerformanceTask.skPerformances, using the CSV of screens stored for each group.
	 */
	public class MyAdapter extends SimpleExpandableListAdapter {

		// Sets Weekday and Date group heading of the performance row to be green or blue
		// Additionally sets the background to a lighter grey
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// super binds the weekday and date text, and the code then sets the heading style and
			// a background that depends on whether the group is expanded.
			View groupView = super.getGroupView(groupPosition, isExpanded,
					convertView, parent);
			if (SkApplication.isCommercial && SkApplication.type != 3) {

			} else {
				TextView textPerformanceWeekday = (TextView) groupView.findViewById(R.id.textPerformanceWeekday);
				textPerformanceWeekday.setTextAppearance(parent
						.getContext(), R.style.NMediumExpandableHeading);
				TextView textPerformanceDate = (TextView) groupView.findViewById(R.id.textPerformanceDate);
				textPerformanceDate.setTextAppearance(parent
						.getContext(), R.style.NMediumExpandableHeading);
			}
			if (isExpanded) {
				if (SkApplication.isCommercial && SkApplication.type != 3) {
					groupView.setBackgroundResource(R.drawable.bkg_item_down);
				} else {
					groupView.setBackgroundResource(R.drawable.n_bkg_item_down);
				}
			} else {
				if (SkApplication.isCommercial && SkApplication.type != 3) {
					groupView.setBackgroundResource(R.drawable.list_item_hover);
				} else {
					groupView.setBackgroundResource(R.drawable.n_list_item_hover);
				}
			}
			return groupView;

		}

		private List<? extends List<? extends Map<String, ?>>> mChildData;

		// Constructor
		public MyAdapter(Context context,
				List<? extends Map<String, ?>> groupData, int groupLayout,
				String[] groupFrom, int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> childData,
				int childLayout, String[] childFrom, int[] childTo) {
			super(context, groupData, groupLayout, groupFrom, groupTo,
					childData, childLayout, childFrom, childTo);
			mChildData = childData;
		}

		/**
		 * Every call inflates new views and ignores convertView. As a side effect, drawing a day
		 * sets SkApplication.timeId and the time button text to that day.
		 */
		@Override
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// Inflate view from the performance row
			LayoutInflater inflater = getLayoutInflater();
			View view;

			if (SkApplication.isCommercial && SkApplication.type != 3) {
				view = inflater.inflate(R.layout.performance_row_container,
						null);
			} else {
				view = inflater.inflate(R.layout.n_performance_row_container,
						null);
			}

			// get layout link
			final LinearLayout viewPerformanceContainer = (LinearLayout) view
					.findViewById(R.id.layoutPerformanceContainer);

			// Obtain group data
			final Map<String, String> group = (Map<String, String>) getGroup(groupPosition);
			final String altDate = group.get(ALTDATE);

			// Get Performance data from list: the day's first, the one initPerformances keeps
			SkPerformance groupSkPerformance = null;
			for (SkPerformance skPerformance : PerformanceTask.skPerformances) {
				if (groupSkPerformance == null && altDate.equals(skPerformance.getAltdate())) {
					groupSkPerformance = skPerformance;
				}
			}

			if (groupSkPerformance == null)
				return null;

			// Autoset Date
			// Read group node into simpledateformat and set date
			// populate selected date, incase of search filter appending

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyyMMdd");

			Date d = null;
			// parse date out of group
			String newDate = group.get(ALTDATE);
			try {
				// A string that fails to parse leaves d null. Integer.parseInt reads the same
				// string into timeId.
				d = simpleDateFormat.parse(newDate);
			} catch (ParseException e) {
			}
			// set timeId
			SkApplication.timeId = Integer.parseInt(newDate);
			// truncate string to 10 characters for one line
			newDate = d.toString().substring(0, 10);
			// Date.toString begins with the weekday, month abbreviation and day of month, and the
			// first 10 characters keep exactly those for a one-line label.
			setTimeButtonText(newDate);

			// get grouped skPerformanceTimes
			List<SkPerformanceTime> skPerformanceTimes = groupSkPerformance.getTimes();

			String performanceDate = groupSkPerformance.getDate();

			// get Child node
			Map<String, String> childRow = (Map<String, String>) getChild(groupPosition, childPosition);

			// CSV list of screens
			String csvScreens = childRow.get(SCREEN);

			// convert CSV into String array
			String[] screens = MovieDbAdapter.getStringArrayFromCsv(csvScreens);

			// A single drawable instance is shared by the old-times row of every screen in this
			// child view.
			Drawable backgroundItem = getResources().getDrawable(R.drawable.n_performance_row_bottom);

			// Loop through each screen
			for (int i = 0; i < screens.length; i++) {
				final String screen = screens[i];

				// Inflate Item
				TableLayout viewPerformanceRowItem = null;
				// Each screen in the CSV gets its own table with a label row and a row of time
				// buttons.
				viewPerformanceRowItem = (TableLayout) inflater.inflate(R.layout.performance_row_item, null);
				
				//Set cinema screen
				TextView textPerformancesCine = (TextView) viewPerformanceRowItem.findViewById(R.id.textPerformancesCine);
				// The label gains a "Prestige" prefix below if any of this screen's times has
				// prestige "1".
				textPerformancesCine.setText("Cine " + screen);
				

				// get performance time layout
				TableRow rowPerformanceTimes = (TableRow) viewPerformanceRowItem.findViewById(R.id.rowPerformanceTimes);

				if (SkApplication.isCommercial && SkApplication.type != 3) {

				} else {
					// set row backgrounds for better look
					rowPerformanceTimes.setBackgroundResource(R.drawable.n_performance_row_bottom);
					TableRow rowPerformanceTimesOld = (TableRow) viewPerformanceRowItem.findViewById(R.id.rowPerformanceTimesOld);
					rowPerformanceTimesOld.setBackgroundDrawable(backgroundItem);
				}

				textPerformancesCine.setPadding(10, 6, 10, 6);

				// loop through node and set buttons to time
				for (SkPerformanceTime skPerformanceTime : skPerformanceTimes) {
					// Times are filtered per screen. A screen that appears twice in the CSV, as in
					// "2,5,2", shows all of its times in each of its rows.
					if (screen.equals(skPerformanceTime.getScreen())) {

						final String uid = skPerformanceTime.getUid();
						final String showTime = skPerformanceTime.getShowTime();
						final String showNum = skPerformanceTime.getShowNum();
						final String isReserved = skPerformanceTime.getIsreserved();
						final String prestige = skPerformanceTime.getPrestige();

						// Inflate Buttons
						Button btnPerformance = null;

						if (SkApplication.isCommercial && SkApplication.type != 3) {
							btnPerformance = (Button) inflater.inflate(R.layout.performance_button, null);
						} else {
							btnPerformance = (Button) inflater.inflate(R.layout.n_performance_button, null);
						}

						// A prestige showtime gets orange text and also relabels its screen.
						if (prestige != null && prestige.equals("1")) {

							//set prestige colours
							btnPerformance.setTextColor(Color.parseColor("#FF9900"));
							textPerformancesCine.setText("Prestige Cine "+ screen);
						}

						// set showtime
						btnPerformance.setText(showTime);

						btnPerformance.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								// For these four cinema ids a tap shows a refusal dialog and
								// stores no selection.
								if (SkApplication.cinemaId == 1
										|| SkApplication.cinemaId == 59
										|| SkApplication.cinemaId == 69
										|| SkApplication.cinemaId == 8) {
									// present a dialog box stating that online
									// booking is unavailable for this cinema
									AlertDialog.Builder builder = new AlertDialog.Builder(
											PerformanceActivity.this);
									builder.setMessage("Sorry, you cannot book online for this performance.")
											.setCancelable(false)
											.setPositiveButton(
													"Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
															dialog.cancel();
														}
													});
									alertDialog = builder.create();
									alertDialog.show();
								} else {
									// check whether the cinema is online
									SubmitTask submitTask = new SubmitTask();
									// The check starts before the fields below are set. They are
									// read only in onPostExecute, after this handler has finished.
									submitTask.execute();

									// set performance and screen
									SkApplication.performanceId = Integer
											.parseInt(uid);
									// These fields are read by the seating screens. performanceId,
									// set just above, requires uid to be a decimal integer string,
									// or parseInt throws.
									SkApplication.performanceShowTime = showTime;
									SkApplication.performanceShowNum = showNum;
									SkApplication.performanceScreen = screen;
									SkApplication.performanceDate = performanceDate;
									SkApplication.performanceAltDate = altDate;

									if (isReserved != null
											&& isReserved.equals("1")) {
										// A performance counts as reserved only when the flag is
										// exactly "1". A null or any other value means unreserved,
										// which sends SubmitTask to unreserved seating.
										SkApplication.performanceIsReserved = true;
									} else {
										SkApplication.performanceIsReserved = false;
									}

									// Set target performance of selected time
									// Database
									// set timeId
									SkApplication.db
											.rawQuery(
													"SELECT * FROM times WHERE date=? LIMIT 1",
													new String[] { altDate });
									// Storing the day in timeId makes expandInitial reopen this
									// day when the user comes back to the list.
									SkApplication.timeId = Integer
											.parseInt(altDate);
								}
							}
						});

						// Set Layout
						TableRow.LayoutParams row = new TableRow.LayoutParams(
								TableRow.LayoutParams.WRAP_CONTENT,
								TableRow.LayoutParams.WRAP_CONTENT);
						// Each time button gets a 10-pixel margin on both sides of its row.
						row.leftMargin = 10;
						row.rightMargin = 10;
						rowPerformanceTimes.addView(btnPerformance, row);
					}

				}

				// The screen tables stack vertically at full width inside the child's container.
				viewPerformanceContainer.addView(viewPerformanceRowItem,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			return view;
		}

	}

}
