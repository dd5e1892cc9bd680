/*
 * Lists the distinct show dates that match the app-wide filters held in SkApplication, with an
 * extra anytime row on top, and reports the chosen date back to the host activity. onCreateView
 * builds a SQL query over times joined to movies, optionally narrowed to one movie id from the
 * fragment arguments, and hands the cursor to an adapter that shifts every row down by one. A
 * click undoes that shift, logs a TimeFilter event and passes the date's id and name to the
 * activity's onActivityResult by reflection.
 */
package com.evrara.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.lang.reflect.Method;

public class TimeFilterFragment extends ListFragment {

	private final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = false;

	LayoutInflater mLayoutInflater;
	private ListAdapter mAdapter;
	public SkApplication skApp;
	String[] filteredMovieIds = null;
	int movieId = 0;

    /**
     * Stores the movie id in the arguments so it survives the fragment being recreated; 0 means no
     * movie restriction.
     */
    public static TimeFilterFragment newInstance(int movieId) {
    	TimeFilterFragment f = new TimeFilterFragment();   
		Bundle args = new Bundle();
		args.putInt("movieId", movieId);
		f.setArguments(args);
		return f;
    }
    
    public static TimeFilterFragment newInstance() {
	    	return newInstance(0);
    	}    

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mLayoutInflater = inflater;
		View fragmentContent = inflater.inflate(R.layout.timefilter,
				container, false);       			
		
		// Optional movie id that restricts the listed dates to a single movie
		Bundle bundle = getArguments();
		if (bundle != null) {
			movieId = bundle.getInt("movieId", 0);
		}

		String joinCondition;

		// Starts with an always-true clause so each optional filter below can be appended with a
		// leading AND.
		String sqlCondition = " WHERE 1=1 ";

		filteredMovieIds = new String[] { "0" };

		if (!SkApplication.isCommercial) {
			sqlCondition += String.format(" AND %s = 1", "nouveau");
		}

		if (!SkApplication.isComingSoon) {
			sqlCondition += String.format(" AND %s = 0 AND %s > 0",
				"coming_soon",
				"performance_count");
		} else {
			sqlCondition += String.format(" AND (%s = 1 OR %s <= 1)",
				"coming_soon",
				"performance_count");
		}        

		if (SkApplication.genreId > 0) {
			// %% becomes a literal %, so a genreId of 5 gives genre_ids LIKE '%,5,%', which
			// matches 5 only as a whole comma-delimited entry.
			sqlCondition += String.format(" AND %s LIKE '%%,%s,%%' ",
				"genre_ids", SkApplication.genreId);
		}

		if (SkApplication.cinemaId > 0) {
			sqlCondition += String.format(" AND %s.%s LIKE '%%,%s,%%' ",
				"times",
				"cinema_ids", SkApplication.cinemaId);
		}
		
		
		if (movieId != 0){
			sqlCondition += String.format(" AND %s.%s = %s", "movies", "_id", movieId);
		}

		// The date column is also aliased as _id because a cursor adapter needs an _id column;
		// DISTINCT keeps one row per date.
		joinCondition = String
				.format("SELECT DISTINCT %1$s, %1$s AS %2$s FROM %3$s INNER JOIN %4$s ON %3$s.%5$s = %4$s.%2$s  ",
					"date", "_id",
					"times", "movies",
					"movie_id");        


		sqlCondition += " ORDER BY " + "date" + " ASC";
		
		Cursor timeCursor = SkApplication.db.rawQuery(joinCondition + sqlCondition, null);    		
		
		mAdapter = new MySimpleCursorAdapter(getActivity(),
				R.layout.time_row,
				timeCursor, new String[] {}, new int[] {});
		
		setListAdapter(mAdapter);        
		
		return fragmentContent;
	}
	
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		String timeName = "";
		int timeId = 0;

		// The first row is the extra "anytime" entry
		position = position-1; 

		// After the shift, -1 is the anytime row and sends timeId 0; a click on list position 3
		// reads cursor row 2.
		if (position == -1) {
			timeName = getString(R.string.anytime);
		} else {

			// The cursor belongs to the adapter, so it stays open for the list to be drawn again.
			Cursor cursor = (Cursor) mAdapter.getItem(position);
			timeId = cursor.getInt(cursor.getColumnIndex("_id"));
			timeName = SkApplication.getRelativeDayName(cursor.getString(cursor
					.getColumnIndex("date")));
		}

		// Tracking and the reflective onActivityResult call share one try, and any exception is
		// caught and ignored, so a failure leaves the activity with no result.
		try {

			Intent result = new Intent();
			result.putExtra("com.evrara.tab.timeId", timeId);
			result.putExtra("com.evrara.tab.timeName", timeName);

			// Event tracking
			Tracker tr = new Tracker(Tracker.TIME_FILTER);
			tr.add("timeId", timeId);
			tr.add("timeName", timeName);
			tr.commit();
			
			Method sMethod = getActivity().getClass().getMethod(
					"onActivityResult", int.class, int.class, Intent.class);
			sMethod.invoke(getActivity(), SkApplication.TIME_FILTER_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, result);

		} catch (Exception ex) {

		}
	}

	public class MySimpleCursorAdapter extends SimpleCursorAdapter {

		Cursor mCursor;
		
		public MySimpleCursorAdapter(Context mContext, int resource, 
				Cursor c, String[] from, int[] to) {		
			  super(mContext, resource, c, from, to);
			  mCursor = c;
		}
		
		@Override
		public int getCount() {
			// One extra row for the anytime entry, placed before all the cursor rows.
			return super.getCount() + 1;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			TextView tv;

			position = position-1; 
		
			if (position == -1) {
				// The anytime row is always inflated fresh rather than reusing convertView.
				v = mLayoutInflater.inflate(R.layout.time_row, null, false);
				tv = (TextView) v.findViewById(R.id.textFilterTimeRowName);
				tv.setText(getResources().getString(R.string.anytime));				
			} else {
				
				v = super.getView(position, convertView, parent);

				tv = (TextView) v.findViewById(R.id.textFilterTimeRowName);
				
				// Moves the cursor to the row being drawn so the date read below belongs to it.
				mCursor.moveToPosition(position);
				
				String date = mCursor.getString(mCursor.getColumnIndex("date"));				
		
				String dayName = SkApplication.getPrettyDayName(date);
		
				tv.setText(dayName);

			}

			// When isCommercial is false or type equals 3, every row, including anytime, gets the
			// hover background and text style.
			if (SkApplication.isCommercial == false || SkApplication.type == 3) {
				v.setBackgroundResource(R.drawable.n_list_item_hover);
				tv.setTextAppearance(v.getContext(), R.style.NMediumHoverText);
			}
			
			return v;
		}
	}

}
