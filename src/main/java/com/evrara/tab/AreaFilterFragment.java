/*
 * Shows the regions that have cinemas playing a given movie as an expandable list, with each
 * region's cinemas as its children, and reports the picked cinema back to the host activity.
 * onCreateView reads the arguments, layout and database handle that onResume then uses to query
 * movies, collect their cinema ids, build a grouped regions query and attach the adapter. The id
 * list that onResume leaves in filteredCinemaIds is read again by the adapter whenever a region's
 * children are loaded. A child click or the reset button builds a result intent and invokes the
 * host's public onActivityResult by reflection with the area filter request code.
 */
package com.evrara.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.evrara.tab.ui.ExpandableListFragment;

import java.lang.reflect.Method;

public class AreaFilterFragment extends ExpandableListFragment {
	private static final boolean DEBUG = false;
	
	private final String TAG = getClass().getSimpleName();
	
	BaseActivity activity;	
	MovieDbAdapter movieDb;
	ViewGroup contentView = null;
	
	/**
	 * Cinema ids as strings. onResume sets this and getChildrenCursor reads it; a null value means
	 * children are loaded by region alone, with no id limit.
	 */
	String [] filteredCinemaIds = null;
	
	/**
	 * Read from the arguments and copied unchanged into every result intent, so the host knows
	 * which screen to return to.
	 */
	private int returnToList = 0;
	private int movieId = 0;

	/**
	 * The values go into the arguments Bundle so they survive fragment re-creation; onCreateView
	 * reads them back, defaulting both to 0.
	 */
	public static AreaFilterFragment newInstance(int movieId, int returnToList) {
		AreaFilterFragment newFragment = new AreaFilterFragment();

		Bundle args = new Bundle();
		args.putInt("movieId", movieId);
		args.putInt("returnToList", returnToList);
		newFragment.setArguments(args);

		return newFragment;
	}
	
	public static AreaFilterFragment newInstance(int movieId) {
		return AreaFilterFragment.newInstance(movieId, 0);
	}
	
	public static AreaFilterFragment newInstance() {
		return AreaFilterFragment.newInstance(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 activity = (BaseActivity)getActivity();
		 contentView = (ViewGroup)inflater.inflate(R.layout.area_filter, container, false);

		 Bundle bundle = this.getArguments();
		 if(bundle != null) {
			movieId = bundle.getInt("movieId", 0);
			
			returnToList = bundle.getInt("returnToList", 0);
		 }
		
		// Shared database handle from the application, used by the raw query in onResume and by
		// the per-region queries in the adapter.
		movieDb = SkApplication.db;
		 
		 return contentView;
	}
	
	 	
	private ExpandableListAdapter mAdapter;
	private ExpandableListView mList;
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Touch stays blocked while the list is rebuilt; only the branch that finds cinemas turns
		// it back on at the end.
		SkApplication.allowTouch = false;
		
		Button btnAreaFilterReset = (Button) contentView.findViewById(R.id.btnAreaFilterReset);
		if(!SkApplication.isCommercial || SkApplication.type == 3) {
			SkApplication.styleButton(btnAreaFilterReset);		
		}
	
		// The four global filter values are saved. The cinema, time and genre filters are zeroed
		// and the movie filter is set to this fragment's movie only for the getMovies call. All
		// four are then restored, so the global selection is unchanged afterwards.
		int savedCinemaId = SkApplication.cinemaId;
		int savedMovieId = SkApplication.movieId;
		int savedTimeId = SkApplication.timeId;
		int savedGenreId = SkApplication.genreId;	
		
		SkApplication.cinemaId = 0;
		SkApplication.timeId = 0;
		SkApplication.genreId = 0;
		
		SkApplication.movieId = movieId;
		
		Cursor moviesCursor = SkApplication.db.getMovies();

		SkApplication.cinemaId = savedCinemaId;
		SkApplication.timeId = savedTimeId;
		SkApplication.movieId = savedMovieId;
		SkApplication.genreId = savedGenreId;	
		
		String csvCinemaIdsForMovies = "";
		
		int colIndexMovieId = moviesCursor.getColumnIndex("_id");
		int colIndexCinemaIds  = moviesCursor.getColumnIndex("cinema_ids");	
		
		// With a movie given, outside Coming Soon, and that movie as the first row, only that
		// row's cinema ids are taken; otherwise the ids of every row are appended. Each append
		// adds a leading comma, so ids 4,7 from one row give ",4,7".
		if (moviesCursor.moveToFirst()) {
			if(movieId > 0 && moviesCursor.getInt(colIndexMovieId) == movieId && !SkApplication.isComingSoon) {
				csvCinemaIdsForMovies += "," + moviesCursor.getString(colIndexCinemaIds);
			} else {
				moviesCursor.getColumnIndex("name");
				
				while(!moviesCursor.isAfterLast()) {				
					csvCinemaIdsForMovies += "," +  moviesCursor.getString(colIndexCinemaIds);
					moviesCursor.moveToNext();
				}
			}		
		}
		
		// The string is empty only when the cursor had no rows; the single id "0" then keeps the
		// IN clause below well formed.
		if(csvCinemaIdsForMovies == null || csvCinemaIdsForMovies.equals("")) {
			filteredCinemaIds = new String [] {"0"};
		} else {	
			filteredCinemaIds = MovieDbAdapter.getStringArrayFromCsv(csvCinemaIdsForMovies);
		}
		 
		// With ids {"4","7"} this gives " cinemas._id IN (4,7) ". Outside commercial and Coming
		// Soon mode, only rows of type 3 are kept as well.
		String selection = String.format(" %s.%s IN (%s) ", "cinemas", "_id", TextUtils.join(",", filteredCinemaIds));
		if(!SkApplication.isCommercial && !SkApplication.isComingSoon) { 
			selection += " AND type = 3 "; 			
		}
		
		// Expands to a SELECT of every regions column plus GROUP_CONCAT of the joined cinema ids
		// as cinema_ids, joining cinemas on region_id, grouping by region and sorting by region
		// name. Each row is therefore one region with the ids of its matching cinemas.
		String query = String.format(
			"SELECT DISTINCT %1$s.*, GROUP_CONCAT(%2$s.%3$s)  AS %4$s FROM %1$s INNER JOIN %2$s ON %2$s.%5$s = %1$s.%3$s WHERE "
			+ selection +" GROUP BY %1$s.%3$s ORDER BY %1$s.%6$s ASC;",
			"regions", "cinemas", "_id",
			"cinema_ids", "region_id", "name"
		);
		 
		 Cursor groupCursor = movieDb.rawQuery(query, null);
	
		 // When no region matches while a movie is selected globally, the fragment stops here with
		 // a message whose wording depends on the time filter; the adapter, list listeners and
		 // buttons are left unset.
		 if(groupCursor.getCount() == 0 && SkApplication.movieId != 0) {
			 //No Cinemas for Movie
			 String message = null;
			 
			 if(SkApplication.timeId != 0) {
				 message = "Unable to find any cinemas displaying the movie selected on the date selected.";
			 } else {			 
				 message = "Unable to find any cinemas displaying the movie selected.";
			 }
			 
			 ((BaseActivity)getActivity()).showDialogOK(message);	

			 SkApplication.killOverlays(getActivity());
			 
		 } else { //Cinemas for Movie are available		 
			 
			 groupCursor.moveToFirst();
	
			 // The ids are gathered again from the grouped rows, so filteredCinemaIds shrinks to
			 // the cinemas that passed the join and selection. With no rows the string stays empty
			 // and the field becomes null.
			 String groupCinemaIds = "";
			 while(!groupCursor.isAfterLast()) {
				groupCinemaIds += "," + groupCursor.getString(groupCursor.getColumnIndex("cinema_ids")); 
				groupCursor.moveToNext();
			 }
			
			 if(groupCinemaIds == null || groupCinemaIds.equals("")) {
				 filteredCinemaIds = null;
			 } else {			 
				 filteredCinemaIds = MovieDbAdapter.getStringArrayFromCsv(groupCinemaIds);
			 }
			 
			 // Set up our adapter
			 mAdapter = new MyExpandableListAdapter(
					 groupCursor,
					 getActivity(),
					 R.layout.area_row,
					 R.layout.area_cinema_row,
					 new String[] { "name" },
					 new int[] { R.id.textFilterAreaRegion },
					 new String[] { "name", "type_name" },
					 new int[] { R.id.textFilterAreaCinema, R.id.textFilterAreaCinemaType }
			 );
	
			 mList = getExpandableListView();
			 
				// Inflated against the list, so it has the list's layout params even before the list
				// lays it out; the resize below sets their height.
				TextView footerView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.blankview, mList, false);
				footerView.setFocusable(false);
				footerView.setEnabled(false);
				footerView.setBackgroundColor(Color.BLACK);
				 
				// The footer is not selectable and is later resized to the overlay height so the
				// last rows can scroll clear of it. It is added on the first resume only, before any
				// adapter is set.
				if(mList.getFooterViewsCount() == 0) {
					mList.addFooterView(footerView, null, false);
				}
				
				addPaddingForOverlay();
			 
			 setListAdapter(mAdapter);
			 
			 // This is the same condition under which addPaddingForOverlay hides the overlay, so
			 // no space is kept for it at the list's bottom.
			 if(activity.currentActivityName.equals("CinemaDetailsActivity") || SkApplication.cinemaId == 0) {
				 mList.setPadding(0, 0, 0, 0); 
			 }			 
			 
			 // A first estimate from the screen width; the posted runnable below replaces it once
			 // the list has been measured.
			 mList.setIndicatorBounds(SkApplication.phoneWidth - 40, SkApplication.phoneWidth - 30);
			 
			 // Keeps at most one group open: expanding one collapses the rest. The last group is
			 // selected on a later pass of the message loop, so its children can be scrolled into
			 // view.
			 mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				 public void onGroupExpand(int groupPosition) {
					 final int len = mAdapter.getGroupCount();
					 
					 for (int i = 0; i < len; i++) {
						 if (i != groupPosition) {
							 mList.collapseGroup(i);
						 }
					 }
					 
					 if(groupPosition == len - 1) {
						 mList.post(new Runnable () {
							public void run () {
								//Scroll down to the group to cater for the overlay at the bottom  
								try {
									setSelection(len - 1);
								} catch(Exception ex) {
									//Do nothing
								}
							}
						 });
					 }
				 }
			 });
			 mList.setOnChildClickListener(this);
			 
			 //Ensure the bounds are set correctly
			 new Handler().post(new Runnable() {
			     public void run() {    	    		
			    	// The indicator runs from 80 pixels left of the list's right edge to 30 pixels
			    	// short of its width; for a 480-wide list at x 0 that is 400 to 450.
			    	mList.setIndicatorBounds(mList.getRight() - 80, mList.getWidth() - 30); 
			     }
			});   	  
			    
			View layoutAreaFilterOverlay = contentView.findViewById(R.id.layoutAreaFilterOverlay);
			 
			// On tablets the right padding becomes 30dp in pixels, rounded (60 at density 2), and
			// the left padding takes the previous right value.
			if(SkApplication.isTablet) {
				final float scale = this.getResources().getDisplayMetrics().density;
				int gradientPadding = (int) (30 * scale + 0.5f);
				
				layoutAreaFilterOverlay.setPadding(layoutAreaFilterOverlay.getPaddingRight(), layoutAreaFilterOverlay.getPaddingTop(),
						gradientPadding, layoutAreaFilterOverlay.getPaddingBottom()
				);
			}
			 
			 // Reset reports the "all cinemas" choice: zero ids, empty region and type names, and
			 // the all-cinemas label as the cinema name.
			 btnAreaFilterReset.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {							
					 
				Tracker trackEvent = new Tracker("CinemaFilter - Regions"); 
				trackEvent.add("cinemaName", getString(R.string.filterAllCinemas));		 						
				trackEvent.commit(); 
					
				Intent intent = new Intent();
					
				//region Intent Extras
				intent.putExtra("com.evrara.tab.regionId", 0);
				intent.putExtra("com.evrara.tab.regionName", "");
				
				intent.putExtra("com.evrara.tab.cinemaId", 0);
				intent.putExtra("com.evrara.tab.cinemaNouveau", 0);
				intent.putExtra("com.evrara.tab.cinemaName", getString(R.string.filterAllCinemas));
				intent.putExtra("com.evrara.tab.type", 0);
				intent.putExtra("com.evrara.tab.typeName", "");
				
				intent.putExtra("com.evrara.tab.returnToList", returnToList);
				//endregion
				
				
				//Call onActivityResult in the Parent Activity - Effectively passing the result data back through this Fragment
				try {			
					Method sMethod;
					// getMethod finds only public methods, including inherited ones. If the lookup
					// or the call throws, the exception is swallowed and no result reaches the
					// host.
					sMethod = getActivity().getClass().getMethod("onActivityResult",new Class[] { int.class, int.class, Intent.class} );
					sMethod.invoke(getActivity(), new Object[] { SkApplication.AREA_FILTER_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, intent } );
				} catch(Exception ex) {
					//Do nothing
				}
			}
		 });
		 
		 // A single region is opened right away, since there is nothing to choose between.
		 if(mAdapter.getGroupCount() == 1) {
			 mList.expandGroup(0);
		 }
		 
		 SkApplication.allowTouch = true;		 
	
	 }
	 
	}
	
	/**
	 * Reads the region from the group cursor and the cinema from the child cursor, both positioned
	 * by the adapter. It sends them with returnToList, clears the global genre filter and returns
	 * true to mark the click handled.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		
		Intent intent = new Intent();
		
		Cursor regionCursor = (Cursor) mAdapter.getGroup(groupPosition);
		
		int regionId = regionCursor.getInt(regionCursor.getColumnIndex("_id"));
		String regionName = regionCursor.getString(regionCursor.getColumnIndex("name"));	

		Cursor cursor = (Cursor) mAdapter.getChild(groupPosition, childPosition);
		
		int cinemaId = cursor.getInt(cursor.getColumnIndex("_id"));
		String cinemaName = cursor.getString(cursor.getColumnIndex("name"));						
		// type_name arrives upper-cased only when filteredCinemaIds was set.
		int type = cursor.getInt(cursor.getColumnIndex("type"));	
		String typeName = cursor.getString(cursor.getColumnIndex("type_name"));	
		
		//region Intent Extras
		intent.putExtra("com.evrara.tab.regionId", regionId);
		intent.putExtra("com.evrara.tab.regionName", regionName);
		
		intent.putExtra("com.evrara.tab.cinemaId", cinemaId);
		intent.putExtra("com.evrara.tab.cinemaName", cinemaName);
		intent.putExtra("com.evrara.tab.type", type);
		intent.putExtra("com.evrara.tab.typeName", typeName);
		
		intent.putExtra("com.evrara.tab.returnToList", returnToList);
		//endregion	
		
		Tracker trackEvent = new Tracker("CinemaFilter - Regions"); 
		trackEvent.add("cinemaName", cinemaName);		 						
		trackEvent.commit(); 		
		
		SkApplication.genreId = 0;
		
		//Call onActivityResult in the Parent Activity - Effectively passing the result data back through this Fragment
		try {			
			Method sMethod = getActivity().getClass().getMethod("onActivityResult", new Class[] { int.class, int.class, Intent.class} );
			sMethod.invoke(getActivity(), new Object[] { SkApplication.AREA_FILTER_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, intent } );
		} catch(Exception ex) {
			//Do nothing
		}

		return true;
	}

	/**
	 * Hides the overlay when it is not needed. Otherwise, before the first draw, it grows the
	 * list's footer to the overlay's height plus the overlayPadding dp value in pixels. For a
	 * 120-pixel overlay, 10dp padding and density 1.5, the footer becomes 120 + 15 = 135 pixels.
	 */
	protected void addPaddingForOverlay() {
		LinearLayout layoutOverlay = (LinearLayout)getView().findViewById(R.id.layoutAreaFilterOverlay);
		
		if(activity.currentActivityName.equals("CinemaDetailsActivity") || SkApplication.cinemaId == 0) { 
			layoutOverlay.setVisibility(View.GONE);
		
			return;
		}
		 
		 //booking mode
		ViewTreeObserver vto = layoutOverlay.getViewTreeObserver(); 
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			// The resize runs on the first draw only, and the listener then removes itself so
			// that resumes do not pile listeners up.
			boolean firstRun = true; 
			
			@Override 
			public boolean onPreDraw() {
				if(firstRun) {
					firstRun = false; 
					layoutOverlay.getViewTreeObserver().removeOnPreDrawListener(this);
					
					// The height is read in onPreDraw because the overlay has been measured by
					// then.
					int overlayHeight = layoutOverlay.getHeight();  			
			 
					final float scale = getResources().getDisplayMetrics().density;
			 
					//Add the overlay padding, converted from dp to pixels
					overlayHeight += (int) (SkApplication.overlayPadding * scale + 0.5f);
					 
					TextView footerView = (TextView) getView().findViewById(R.id.blankView);			 
					AbsListView.LayoutParams lpFooter = (AbsListView.LayoutParams)footerView.getLayoutParams();			 
					lpFooter.height = overlayHeight;			 
					footerView.setLayoutParams(lpFooter);
					
					footerView.setMinimumHeight(overlayHeight);
				}
				
				return true;
			}
		});
	 }

	/**
	 * Groups bind the region name from the regions cursor; children come from a per-region cinemas
	 * cursor built in getChildrenCursor and bind the cinema name and type name.
	 */
	public class MyExpandableListAdapter extends SimpleCursorTreeAdapter {

			public MyExpandableListAdapter(Cursor cursor, Context context, int groupLayout,
					int childLayout, String[] groupFrom, int[] groupTo, String[] childrenFrom,
					int[] childrenTo) {
				super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom,
						childrenTo);

			}
			
			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				
				View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
				
				TextView textFilterAreaCinemaType = (TextView) view.findViewById(R.id.textFilterAreaCinemaType);
				
				// Uses the same mode test as the reset button styling in onResume.
				if(!SkApplication.isCommercial || SkApplication.type == 3) {					
					view.setBackgroundResource(R.drawable.n_list_item_hover);
					
					TextView textFilterAreaCinema = (TextView) view.findViewById(R.id.textFilterAreaCinema);
					textFilterAreaCinema.setTextAppearance(view.getContext(), R.style.NMediumHoverTextAlt);				
					textFilterAreaCinemaType.setTextAppearance(view.getContext(), R.style.NSmallHoverTextAlt);				
				}

				// The type label is kept only when its text equals NOUVEAU and is blanked
				// otherwise, so only that type is shown.
				if(!textFilterAreaCinemaType.getText().equals("NOUVEAU")) {					
					textFilterAreaCinemaType.setText("");				
				}			
				
				return view;
			}
			
			@Override
			public View newGroupView(Context context, Cursor cursor, boolean isExpanded,
					ViewGroup parent) {
			
				// Styling is applied when a group view is first created, so reused group views
				// keep it without being styled again.
				View view = super.newGroupView(context, cursor, isExpanded, parent);
				
                if(!SkApplication.isCommercial || SkApplication.type == 3) { 

                	TextView textFilterAreaRegion = (TextView) view.findViewById(R.id.textFilterAreaRegion);
					textFilterAreaRegion.setTextAppearance(view.getContext(), R.style.NMediumExpandableHeading);

				 } 			       

	            return view;
			}
			
			@Override
			protected Cursor getChildrenCursor(Cursor groupCursor) {
			
				Cursor cursorCinemas;
				// For region 3 with filtered ids 4 and 7, the selection is "region_id = 3 AND _id
				// IN (4,7)", sorted by cinema name.
				String regionId = groupCursor.getString(groupCursor.getColumnIndex("_id"));

				if(filteredCinemaIds != null) {
					String selection = String.format("%s = %s AND _id IN (%s)",
							"region_id", regionId, TextUtils.join(",", filteredCinemaIds)
					);
						
					cursorCinemas = movieDb.query("cinemas",
							new String[] { "_id", "name", "type", String.format("UPPER(%s) AS %s", "type_name", "type_name") },  
							selection, null, 
							"name ASC "
					);
				} else {
					String selection = "region_id = " + regionId;
					cursorCinemas = movieDb.query("cinemas",
							new String[] { "_id", "name", "type", "type_name" },  
							selection, null, 
							"name ASC "
					);					
				}

				movieDb.closeDb();
				
				return cursorCinemas;
			}
			
	}
}
