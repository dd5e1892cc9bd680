/*
 * Lists every stored booking, newest first, and opens the detail screen for a tapped row. Each
 * onResume queries the bookings table again and builds a new MySimpleCursorAdapter over that
 * cursor. The adapter's getView fills each row by hand from the cursor, and the click listener
 * reads _id from the same cursor at the tapped position. The offline flag from the intent hides
 * the footer and news views and makes back simply finish the screen.
 */
package com.evrara.tab;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BookingHistoryListActivity extends BaseActivity {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Shared by the adapter and the click listener; replaced on each resume and closed in
	 * onDestroy.
	 */
	protected Cursor cursorHistory;
	
	private ListView mList;
	private ListAdapter mAdapter;
	
	private static final boolean DEBUG = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.booking_history_list);

		// getExtras() can return null when no extras were passed; the catch treats that as online.
		try {
			if (getIntent().getExtras().containsKey("isOffline")) {
				isOffline = getIntent().getExtras().getBoolean("isOffline");	
			} else {
				isOffline = false;
			}
		} catch (NullPointerException e) {
			isOffline = false;
		}
		
	}


	@Override
	protected void onStart() {
		super.onStart();
		Tracker event = new Tracker("BookingHistoryList");
		event.addDefaults();
		event.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The cursor is re-queried on each resume, so bookings added while the screen was away
		// appear; the last resume's cursor is closed once the new adapter replaces it.
		final Cursor cursorShown = cursorHistory;
		cursorHistory = SkApplication.db.query("bookings", null, null, null, "date DESC");

		// The empty-history text shows only while there are no bookings.
		if (cursorHistory.getCount() == 0) {
			TextView textNoHistory = (TextView) findViewById(R.id.textNoHistory);
			textNoHistory.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.textNoHistory).setVisibility(View.GONE);
		}

		mList = (ListView) findViewById(R.id.listBookingHistory); 

		// Empty from/to arrays mean the base adapter binds no columns itself; getView fills every
		// row.
		mAdapter = new MySimpleCursorAdapter(this,
			R.layout.booking_history_list_item,
			cursorHistory,
			new String[] {},
			new int[] {View.NO_ID});

		if (mList != null) {
			mList.setAdapter(mAdapter);
		}
		if (cursorShown != null) {
			cursorShown.close();
		}
		
		// The tapped position indexes cursorHistory directly, since the adapter was built over
		// that same cursor.
		mList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				
				cursorHistory.moveToPosition(position);
				final String bookingId = cursorHistory.getString(cursorHistory.getColumnIndex("_id"));
				
				showBookingHistoryDetail(bookingId);				
			
			}
		});
		
		if (isOffline) {
			findViewById(R.id.inc_footer).setVisibility(View.GONE);
			findViewById(R.id.fragNewsList).setVisibility(View.GONE);
		} else {
			findViewById(R.id.inc_footer).setVisibility(View.VISIBLE);
			findViewById(R.id.fragNewsList).setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Builds an in-memory cursor with number rows whose values are numbered by row index i.
	 */
	private MatrixCursor getTestCursor(int number) {
		final String[] columns = new String[] {"_id", "cinema_name", "movie_name", "seats", "date", "reference", "_id"};

		MatrixCursor cursor = new MatrixCursor(columns);

		for (int i = 0; i < number; i++) {
			cursor.addRow(new Object[] { (i+1), "Cinema " + i, "Movie " + i, "Seats " + i, getTestDate(i), "Reference " + i, "ID " + i });
		}
		return cursor;
	}
	
	
	/**
	 * Zero-pads the minute, e.g. 5 gives "05" and 12 gives "12".
	 */
	private String getTestDate(int number) {
		String minute = "0";
		if (number < 10) {
			minute += Integer.toString(number);
		} else {
			minute = Integer.toString(number);
		}
		return "2014-05-19 16:" + minute + ":20";
	}
	

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is kept open while the list shows it, so it is closed only here or when the
		// next resume replaces it.
		if (cursorHistory != null) {
			cursorHistory.close();
		}
	}
	

	public class MySimpleCursorAdapter extends SimpleCursorAdapter{
		Cursor mCursor;

		public MySimpleCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			mCursor = c;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only inflates when no recycled view is given; a reused view is refilled with this
			// position's values below.
			if (convertView == null) {
				convertView = super.getView(position, convertView, parent);
			}

			TextView textBookingHistoryListReference = (TextView) convertView.findViewById(R.id.textBookingHistoryListReference);
			TextView textBookingHistoryListTitle = (TextView) convertView.findViewById(R.id.textBookingHistoryListTitle);
			TextView textBookingHistoryListTime = (TextView) convertView.findViewById(R.id.textBookingHistoryListTime);

			// Moves the shared cursor, so the values read below belong to this row.
			mCursor.moveToPosition(position);

			final String cinemaName = mCursor.getString(mCursor.getColumnIndex("cinema_name"));
			final String movieName = mCursor.getString(mCursor.getColumnIndex("movie_name"));
			final String numSeats = mCursor.getString(mCursor.getColumnIndex("seats"));
			final String strDateBooked = mCursor.getString(mCursor.getColumnIndex("date"));
			final String reference = mCursor.getString(mCursor.getColumnIndex("reference"));
			final String id = mCursor.getString(mCursor.getColumnIndex("_id"));
			
			textBookingHistoryListReference.setText("Ref: " + reference);

			// On a parse failure the time is made invisible, keeping its space in the row.
			try{
				SimpleDateFormat sdfMySQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dateBooked = sdfMySQL.parse(strDateBooked);

				SimpleDateFormat sdfDay = new SimpleDateFormat("dd MMM HH:mm");

				textBookingHistoryListTime.setText(sdfDay.format(dateBooked));
				textBookingHistoryListTime.setVisibility(View.VISIBLE);

			} catch (ParseException e) {
				textBookingHistoryListTime.setVisibility(View.INVISIBLE);
			}

			String textHighlightColor = SkApplication.textBlue;
			
			if (!SkApplication.isCommercial || SkApplication.type == 3) {
				textHighlightColor = SkApplication.textGreen;
			}
			
			// Positional arguments: 1 is the colour, 2 seats, 3 movie, 4 cinema; e.g. "2", "Up",
			// "Main" give "2 x Up @ Main" with the x and @ coloured.
			final String title = String.format("%2$s<font color=\"#%1$s\"> x </font>%3$s<font color=\"#%1$s\"> @ </font>%4$s", textHighlightColor, numSeats, movieName, cinemaName);
			
			textBookingHistoryListTitle.setText(Html.fromHtml(title));

			
			// The same branch as the colour choice above also swaps the row background and the
			// time and reference text styles.
			if (!SkApplication.isCommercial || SkApplication.type == 3) {
				convertView.setBackgroundResource(R.drawable.n_list_item_hover);
				
				textBookingHistoryListTime.setTextAppearance(convertView.getContext(), R.style.NSmallHoverTextAlt);
				textBookingHistoryListReference.setTextAppearance(convertView.getContext(), R.style.NSmallHoverTextAlt);
				
			}
			
			return convertView;
		}
	}
	
	@Override
	public void initButtons() {
		initFooterButtons();

		final TextView textMovieDetailName = (TextView) findViewById(R.id.textMovieDetailName);
		textMovieDetailName.setText("BOOKING HISTORY");
	}
	
	@Override
	public void initStyle() {
		super.initStyle();
		if (!SkApplication.isCommercial || SkApplication.type == 3) {
			final ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
			imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
		}
	}
	
	@Override
	public void onBackPressed() {
		// In offline mode back closes this screen directly instead of using the base handling.
		if (isOffline) {
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
