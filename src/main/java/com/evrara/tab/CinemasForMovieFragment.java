/*
 * Lists cinemas for the movie and cinema currently chosen in SkApplication, in three sections:
 * nearby cinemas showing the movie, nearby cinemas not showing it, and other cinemas in the same
 * region. onCreateView only hides the soft keyboard and inflates the layout. Every onResume runs
 * initLists, initButtons and addPaddingForOverlay in that order, so the sections are rebuilt from
 * the database each time the fragment returns. initLists builds one cursor per section and hands
 * each to the init method that clears and refills that section. Row taps and the change button
 * reach the host activity by reflection, and all selection state is read from static SkApplication
 * fields.
 */
package com.evrara.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CinemasForMovieFragment extends Fragment{
	private static final boolean DEBUG = false;
	private final String TAG = CinemasForMovieFragment.class.getSimpleName();
	/**
	 * Set in onCreateView by casting the host activity, so a host that is not a BaseActivity fails
	 * there with a ClassCastException.
	 */
	BaseActivity activity;
	/**
	 * Kept from onCreateView so the section rows can be inflated later, during onResume.
	 */
	LayoutInflater mLayoutInflater;

	/**
	 * Read back from the saved state under the key "forceToMovie", with 0 when the key is absent.
	 */
	int forceMovie = 0;
	int movieId = 0;

	/**
	 * Root of the inflated layout; every section and button lookup goes through it, so the init
	 * methods need onCreateView to have run first.
	 */
	ViewGroup contentView = null;
	

	/**
	 * The movie id and return target go into the fragment arguments but are not read back: the
	 * lists follow the movie and cinema chosen in SkApplication, and each row sets its own
	 * returnToList.
	 */
	public static CinemasForMovieFragment newInstance(int movieId, int returnTo) {
		CinemasForMovieFragment f = new  CinemasForMovieFragment();
		Bundle args = new Bundle();
		args.putInt("movieId", movieId);
		args.putInt("returnTo", returnTo);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Same as the two-argument factory with returnTo 0.
	 */
	public static CinemasForMovieFragment newInstance(int movieId) {
		return newInstance(movieId, 0);
	}

	/**
	 * Same as the full factory with movieId and returnTo both 0.
	 */
	public static CinemasForMovieFragment newInstance() {
		return newInstance(0, 0);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	activity = (BaseActivity) getActivity();   
        try {
          InputMethodManager imm = (InputMethodManager)
              activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          if (imm.isActive(activity.getCurrentFocus())) { // verify if the soft keyboard is open 
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
          }
        } catch (Throwable e) {
        	throw e;
        }

		mLayoutInflater = inflater;
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		contentView = (ViewGroup) inflater.inflate(R.layout.cinemas_for_movie, container, false);
        
        // Restore forced movie
        if(savedInstanceState != null) {
			forceMovie = savedInstanceState.getInt("forceToMovie",0);
		}
        
        return contentView;
    }


	@Override
	public void onResume() {
		super.onResume();
		// The lists are filled before addPaddingForOverlay, which then reads the overlay through
		// getView(); that only works once onCreateView has returned a view.
		initLists();
		initButtons();
		addPaddingForOverlay();
	}

	protected void initLists() {
		// A cinemaId of 0 means no cinema is chosen, so the host is asked to show its area filter;
		// getMethod finds only public methods, and any failure is swallowed, so a host without a
		// public showAreaFilter() simply skips this.
		if(SkApplication.cinemaId == 0){
			 try {
				 Method sMethod = getActivity().getClass().getMethod("showAreaFilter");
				 sMethod.invoke(getActivity());
			 } catch (Exception e) {}
		}
		// GROUP_CONCAT joins the cinema_ids values of every times row for the movie into a single
		// comma-separated value; an aggregate query yields one row even when nothing matches, in
		// which case that value is NULL.
		String queryMovieCinemas = String.format("SELECT DISTINCT GROUP_CONCAT(%s) AS %s FROM %s WHERE %s = %s ","cinema_ids", "cinema_ids", "times", "movie_id", SkApplication.movieId);
		Cursor cursorMovieCinemas = SkApplication.db.rawQuery(queryMovieCinemas, null);
		// "0" contains no commas, so the ",id," containment test below cannot match anything when
		// the query gives no row.
		String movieCinemaIds = "0";  // if no cinemas
		
		String[] movieCinemaIdArray;
		if(cursorMovieCinemas.moveToFirst()){
			// The concatenated CSV is split and joined again so movieCinemaIds is a comma-separated
			// list of ids with a comma at each end.
			movieCinemaIdArray = MovieDbAdapter.getStringArrayFromCsv(cursorMovieCinemas.getString(cursorMovieCinemas.getColumnIndex("cinema_ids")));
			// The outer commas make the containment test match whole ids only: for ids 3, 15 and 9
			// the string is ",3,15,9,", so ",5," is not found inside 15.
			movieCinemaIds = "," + TextUtils.join(",",movieCinemaIdArray) + ",";
		}
		cursorMovieCinemas.close();
		
		// closest_cinemas rows whose parent_id is the chosen cinema are its neighbours, each with
		// a distance; outside commercial mode only type 3 cinemas are kept.
		String closestSelection = String.format("%s = %s","parent_id",SkApplication.cinemaId);
		if (!SkApplication.isCommercial) {closestSelection += " AND type = 3";};
		Cursor cursorClosest = SkApplication.db.query("closest_cinemas", null, closestSelection, null, "distance ASC");
		List<String>  closestShowingMovieIds = new ArrayList<String>();
		// Both id lists start with "0" so the IN (...) clauses built from them are never empty;
		// with no neighbour showing the movie the clause becomes cinema_id IN (0).
		closestShowingMovieIds.add("0");
		List<String> closestNotShowingMovieIds = new ArrayList<String>();
		closestNotShowingMovieIds.add("0");
		String closestCinemaCsvIds = "0";
		String[] showingIds;
		String[] notShowingIds;
		
		cursorClosest.moveToFirst();
	    while (cursorClosest.isAfterLast() == false) {
	    	// Each neighbour lands in exactly one of the two lists: with movieCinemaIds ",3,5,9,"
	    	// and neighbours 5 and 7, showing becomes [0,5], not showing [0,7], and
	    	// closestCinemaCsvIds "0,5,7".
	    	String closestId = cursorClosest.getString(cursorClosest.getColumnIndex("cinema_id"));
	    	closestCinemaCsvIds +=  ","+closestId; 
	    	if(movieCinemaIds.indexOf(","+closestId+",") != -1){
	    		closestShowingMovieIds.add(closestId);
	    	}
	    	else{
	    		closestNotShowingMovieIds.add(closestId);
	    	}
	  
	    	cursorClosest.moveToNext();
	    }
	    cursorClosest.close();

	    showingIds = closestShowingMovieIds.toArray(new String[closestShowingMovieIds.size()]); 
	    String showingCsvIds = TextUtils.join(",",showingIds);
	    notShowingIds = closestNotShowingMovieIds.toArray(new String[closestNotShowingMovieIds.size()]);
	    String notShowingCsvIds = TextUtils.join(",",notShowingIds);
		
		// No type filter is added here because the showing ids were taken from closestSelection,
		// which already carries it outside commercial mode.
		Cursor cursorShowingMovie = SkApplication.db.query("closest_cinemas", null, String.format("%s = %s AND %s IN (%s)", "parent_id", SkApplication.cinemaId, "cinema_id",showingCsvIds), null, "distance ASC");
		
		String notShowingSelection = String.format("%s = %s AND %s IN (%s)", "parent_id", SkApplication.cinemaId, "cinema_id",notShowingCsvIds);
		if (!SkApplication.isCommercial) {notShowingSelection += " AND type = 3";};
		Cursor cursorNotShowingMovie = SkApplication.db.query("closest_cinemas", null, notShowingSelection, null, "distance ASC");

		// The chosen cinema and every neighbour are excluded, so a cinema appears in at most one
		// of the three sections; this table has no distance, so rows are sorted by name.
		String regionSelection = String.format("%s =  %s AND %s != %s AND %s NOT IN(%s)", "region_id", SkApplication.regionId, "_id", SkApplication.cinemaId, "_id", closestCinemaCsvIds);
		if (!SkApplication.isCommercial) {regionSelection += " AND type = 3";};
		Cursor cursorRegion = SkApplication.db.query("cinemas", null, regionSelection, null, "name ASC");
 
		// When all three sections would be empty, the host is asked again to show its area filter,
		// in the same reflective way as above.
		if (cursorShowingMovie.getCount() == 0 && cursorNotShowingMovie.getCount() == 0 && cursorRegion.getCount() == 0) {
			try{
	        	Method sMethod = getActivity().getClass().getMethod("showAreaFilter");
	            sMethod.invoke(getActivity());
			 }
			 catch(Exception e){
				 // do nothing
			 }
		}
		
		
		// The cursors may be closed right after the init methods, because each row copies its
		// values into final strings and the click listeners keep only those strings.
		initCloseShowing(cursorShowingMovie);
		initCloseNotShowing(cursorNotShowingMovie);
		initOthersInRegion(cursorRegion);
		cursorShowingMovie.close();
		cursorNotShowingMovie.close();
		cursorRegion.close();

	}  // End initLists
	
	/**
	 * Fills the layoutClosestShowing section with one row per cursor row, nearest first, appended
	 * after child 0, which is kept across resumes; the heading names the chosen cinema and movie.
	 */
	protected void initCloseShowing(Cursor cursorClosest){
		// initialize listClosest
		LinearLayout listClosest = (LinearLayout) contentView.findViewById(R.id.layoutClosestShowing);
		
		// The rows of the last resume go, and the section shows again unless it is empty now.
		listClosest.removeViews(1, listClosest.getChildCount() - 1);
		listClosest.setVisibility(View.VISIBLE);
		if(cursorClosest.getCount() < 1){
			listClosest.setVisibility(View.GONE);
		}
		else{
	
			// initialize cursor column indexes
			int colId = cursorClosest.getColumnIndex("cinema_id");
			int colName = cursorClosest.getColumnIndex("name");
			int colTypeName = cursorClosest.getColumnIndex("type_name");
			// These indexes depend on the closest_cinemas columns; the region section reads _id
			// instead of cinema_id and has no distance.
			int colType = cursorClosest.getColumnIndex("type");
			int colDistance = cursorClosest.getColumnIndex("distance");
			
	        cursorClosest.moveToFirst();
	        while (cursorClosest.isAfterLast() == false) {
	        	View closestRow = mLayoutInflater.inflate(R.layout.closest_cinema_row, null);           
	        	
	        	TextView textClosestCinemaName = (TextView) closestRow.findViewById(R.id.textClosestCinemaName);
	            TextView textClosestCinemaType = (TextView) closestRow.findViewById(R.id.textClosestCinemaType);
	            TextView textClosestCinemaDistance = (TextView) closestRow.findViewById(R.id.textClosestCinemaDistance);
	        	
	        	// Values are copied into finals so the click listener can use them after the
	        	// cursor is closed.
	        	final String closestCinemaId = cursorClosest.getString(colId);
	            final String closestCinemaName = cursorClosest.getString(colName);
	            final String closestCinemaTypeName = typeLabel(cursorClosest.getString(colTypeName));
	            final String closestCinemaType = cursorClosest.getString(colType);
	            String closestCinemaDistance = cursorClosest.getString(colDistance);
	            
	            textClosestCinemaName.setText(closestCinemaName);
	            textClosestCinemaType.setText(closestCinemaTypeName.toUpperCase());
	            // The stored distance string is parsed and rounded to whole kilometres, so "2.6"
	            // shows as "3 km".
	            textClosestCinemaDistance.setText(Math.round(Double.parseDouble(closestCinemaDistance)) + " km");
	            // Default row colours are kept only for a commercial user with a type other than
	            // 3; every other case gets the hover background and the N text styles.
	            if(SkApplication.isCommercial && SkApplication.type!= 3)  {
	            	// leave default colors
	            }
	            else{
		            closestRow.setBackgroundResource(R.drawable.n_list_item_hover);
					textClosestCinemaName.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaDistance.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaType.setTextAppearance(getActivity(), R.style.NSmallHoverTextAlt); 
	            }
		        closestRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			    		Intent intent = new Intent();
			    		// The id and type strings are parsed to int here, at tap time, and sent
			    		// with the region from SkApplication; rows of this section ask to return
			    		// to RETURN_TO_PERFORMANCES.
			    		intent.putExtra("com.evrara.tab.cinemaId",Integer.parseInt(closestCinemaId));
			    		intent.putExtra("com.evrara.tab.cinemaName", closestCinemaName);
			    		intent.putExtra("com.evrara.tab.type", Integer.parseInt(closestCinemaType));
			    		intent.putExtra("com.evrara.tab.typeName",closestCinemaTypeName);
			    		intent.putExtra("com.evrara.tab.regionName",SkApplication.regionName);
			    		intent.putExtra("com.evrara.tab.regionId",SkApplication.regionId);
			    		intent.putExtra("com.evrara.tab.returnToList", SkApplication.RETURN_TO_PERFORMANCES);
			    		
			    		Tracker trackEvent = new Tracker( "CinemaFilter - Movie" );
			    		trackEvent.add( "cinemaName", closestCinemaName );
			    		trackEvent.add( "selectionType", "CloseShowingMovie" );
			    		trackEvent.commit();
			    		
			    		// Choosing a cinema ends coming-soon mode, which also decides whether the
			    		// change button and overlay show on the next resume.
			    		if(SkApplication.isComingSoon) {SkApplication.isComingSoon = false;}

			    		try{
			    			// The result goes to the host through reflection; getMethod finds only
			    			// public methods, so the host class must declare onActivityResult
			    			// public, and if the lookup or call fails the exception is swallowed
			    			// and the tap has no effect.
			    			Method sMethod = getActivity().getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
			    			int code = SkApplication.CINEMAS_FOR_MOVIE_ACTIVITY_REQUEST_CODE;
			    			int resultCode = Activity.RESULT_OK;
			    			sMethod.invoke(getActivity(), code, resultCode, intent);
			    		}
			    		catch(Exception e){}
						
					}
		        });
	            listClosest.addView(closestRow);
	            cursorClosest.moveToNext();
	        }
		
			TextView textHeading = (TextView) contentView.findViewById(R.id.textClosestShowingHeading);
			String textHighlightColor;
			if(SkApplication.isCommercial && SkApplication.type != 3)  {textHighlightColor = SkApplication.textBlue;} else {textHighlightColor = SkApplication.textGreen;};
			// %1$s is reused for both font tags, so with colour "00ff00", cinema "Rex" and movie
			// "Up" the heading reads CINEMAS NEAR REX SHOWING UP, with the two fixed phrases in
			// that colour.
			textHeading.setText(Html.fromHtml(String.format("<font color=\"#%1$s\">CINEMAS NEAR </font>%2$s<font color=\"#%1$s\"> SHOWING </font>%3$s", textHighlightColor, SkApplication.cinemaName.toUpperCase(), SkApplication.movieName.toUpperCase())));
	        
		}
	}
	
	/**
	 * Fills layoutClosestNotShowing exactly as the showing section does, but its rows ask to
	 * return to RETURN_TO_MOVIELIST and the heading says NOT SHOWING.
	 */
	protected void initCloseNotShowing(Cursor cursorClosest){
		// initialize listClosest
		LinearLayout listClosest = (LinearLayout) contentView.findViewById(R.id.layoutClosestNotShowing);
		
		// The rows of the last resume go, and the section shows again unless it is empty now.
		listClosest.removeViews(1, listClosest.getChildCount() - 1);
		listClosest.setVisibility(View.VISIBLE);
		if(cursorClosest.getCount() < 1){
			listClosest.setVisibility(View.GONE);
		}
		else{
	
			// initialize cursor column indexes
			int colId = cursorClosest.getColumnIndex("cinema_id");
			int colName = cursorClosest.getColumnIndex("name");
			int colTypeName = cursorClosest.getColumnIndex("type_name");
			int colType = cursorClosest.getColumnIndex("type");
			int colDistance = cursorClosest.getColumnIndex("distance");
			
	        cursorClosest.moveToFirst();
	        while (cursorClosest.isAfterLast() == false) {
	        	View closestRow = mLayoutInflater.inflate(R.layout.closest_cinema_row, null);
	        	
	        	TextView textClosestCinemaName = (TextView) closestRow.findViewById(R.id.textClosestCinemaName);
	            TextView textClosestCinemaType = (TextView) closestRow.findViewById(R.id.textClosestCinemaType);
	            TextView textClosestCinemaDistance = (TextView) closestRow.findViewById(R.id.textClosestCinemaDistance);
	        	
	        	final String closestCinemaId = cursorClosest.getString(colId);
	            final String closestCinemaName = cursorClosest.getString(colName);
	            final String closestCinemaTypeName = typeLabel(cursorClosest.getString(colTypeName));
	            final String closestCinemaType = cursorClosest.getString(colType);
	            String closestCinemaDistance = cursorClosest.getString(colDistance);
	            
	            textClosestCinemaName.setText(closestCinemaName);
	            textClosestCinemaType.setText(closestCinemaTypeName.toUpperCase());
	            textClosestCinemaDistance.setText(Math.round(Double.parseDouble(closestCinemaDistance)) + " km");
	            if(SkApplication.isCommercial && SkApplication.type!= 3)  {
	            	// leave default colors
	            }
	            else{
		            // set color
		            closestRow.setBackgroundResource(R.drawable.n_list_item_hover);
					textClosestCinemaName.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaDistance.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaType.setTextAppearance(getActivity(), R.style.NSmallHoverTextAlt);
				}
	            
		        closestRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			    		Intent intent = new Intent();
			    		intent.putExtra("com.evrara.tab.cinemaId",Integer.parseInt(closestCinemaId));
			    		intent.putExtra("com.evrara.tab.cinemaName", closestCinemaName);
			    		intent.putExtra("com.evrara.tab.type", Integer.parseInt(closestCinemaType));
			    		intent.putExtra("com.evrara.tab.typeName",closestCinemaTypeName);
			    		intent.putExtra("com.evrara.tab.regionName",SkApplication.regionName);
			    		intent.putExtra("com.evrara.tab.regionId",SkApplication.regionId);
			    		// Unlike the showing section, the target cinema does not show the movie,
			    		// so the return goes to the movie list rather than to performances.
			    		intent.putExtra("com.evrara.tab.returnToList", SkApplication.RETURN_TO_MOVIELIST);

			    		Tracker trackEvent = new Tracker( "CinemaFilter - Movie" );
			    		trackEvent.add( "cinemaName", closestCinemaName );
			    		trackEvent.add( "selectionType", "CloseNotShowingMovie" );
			    		trackEvent.commit();
			    		
			    		if(SkApplication.isComingSoon) {SkApplication.isComingSoon = false;}
			    		
			    		try{
			    			Method sMethod = getActivity().getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
			    			int code = SkApplication.CINEMAS_FOR_MOVIE_ACTIVITY_REQUEST_CODE;
			    			int resultCode = Activity.RESULT_OK;
			    			sMethod.invoke(getActivity(), code, resultCode, intent);
			    		}
			    		catch(Exception e){}
						
					}
		        });
	            listClosest.addView(closestRow);
	            cursorClosest.moveToNext();
	        }
		
			TextView textHeading = (TextView) contentView.findViewById(R.id.textClosestNotShowingHeading);
			String textHighlightColor;
			if(SkApplication.isCommercial && SkApplication.type != 3)  {textHighlightColor = SkApplication.textBlue;} else {textHighlightColor = SkApplication.textGreen;};
			textHeading.setText(Html.fromHtml(String.format("<font color=\"#%1$s\">CINEMAS NEAR </font>%2$s<font color=\"#%1$s\"> NOT SHOWING </font>%3$s", textHighlightColor, SkApplication.cinemaName.toUpperCase(), SkApplication.movieName.toUpperCase())));
	        
		}
	}
	
	
	/**
	 * Fills layoutClosestRegionCinemas from the cinemas table, ordered by name; rows show no
	 * distance, and a tap reports OthersInRegion and returns to the movie list.
	 */
	protected void initOthersInRegion(Cursor cursorClosest){
		// initialize listClosest
		LinearLayout listClosest = (LinearLayout) contentView.findViewById(R.id.layoutClosestRegionCinemas);
				
		// The rows of the last resume go, and the section shows again unless it is empty now.
		listClosest.removeViews(1, listClosest.getChildCount() - 1);
		listClosest.setVisibility(View.VISIBLE);
		if(cursorClosest.getCount() < 1){
			listClosest.setVisibility(View.GONE);
		}
		else{
				
			// initialize cursor column indexes
			int colId = cursorClosest.getColumnIndex("_id");
			int colName = cursorClosest.getColumnIndex("name");
			int colTypeName = cursorClosest.getColumnIndex("type_name");
			int colType = cursorClosest.getColumnIndex("type");
				    
			cursorClosest.moveToFirst();
			while (cursorClosest.isAfterLast() == false) {
				View closestRow = mLayoutInflater.inflate(R.layout.closest_cinema_row, null);
				
				TextView textClosestCinemaName = (TextView) closestRow.findViewById(R.id.textClosestCinemaName);
				TextView textClosestCinemaType = (TextView) closestRow.findViewById(R.id.textClosestCinemaType);
				TextView textClosestCinemaDistance = (TextView) closestRow.findViewById(R.id.textClosestCinemaDistance);
								    	
				final String closestCinemaId = cursorClosest.getString(colId);
				final String closestCinemaName = cursorClosest.getString(colName);
				final String closestCinemaTypeName = typeLabel(cursorClosest.getString(colTypeName));
				final String closestCinemaType = cursorClosest.getString(colType);

							
				textClosestCinemaName.setText(closestCinemaName);
				textClosestCinemaType.setText(closestCinemaTypeName.toUpperCase());
				// The row layout has a distance field, but regional cinemas have no distance, so
				// it is hidden.
				textClosestCinemaDistance.setVisibility(View.GONE);
				
				if(SkApplication.isCommercial && SkApplication.type!= 3)  {
		            	// leave default colors
		        }
		        else{
		        	// set color
		        	closestRow.setBackgroundResource(R.drawable.n_list_item_hover);
					textClosestCinemaName.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaDistance.setTextAppearance(getActivity(), R.style.NMediumHoverText);
					textClosestCinemaType.setTextAppearance(getActivity(), R.style.NSmallHoverTextAlt); 
				}
				
				closestRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("com.evrara.tab.cinemaId",Integer.parseInt(closestCinemaId));
						intent.putExtra("com.evrara.tab.cinemaName", closestCinemaName);
						intent.putExtra("com.evrara.tab.type", Integer.parseInt(closestCinemaType));
						intent.putExtra("com.evrara.tab.typeName",closestCinemaTypeName);
						intent.putExtra("com.evrara.tab.regionName",SkApplication.regionName);
						intent.putExtra("com.evrara.tab.regionId",SkApplication.regionId);
						intent.putExtra("com.evrara.tab.returnToList", SkApplication.RETURN_TO_MOVIELIST);
			    		
			    		Tracker trackEvent = new Tracker( "CinemaFilter - Movie" );
			    		trackEvent.add( "cinemaName", closestCinemaName );
			    		trackEvent.add( "selectionType", "OthersInRegion" );
			    		trackEvent.commit();
						// Unlike the two nearby sections, a tap here leaves
						// SkApplication.isComingSoon as it was before calling the host.
						try{
							Method sMethod = getActivity().getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
							int code = SkApplication.CINEMAS_FOR_MOVIE_ACTIVITY_REQUEST_CODE;
							int resultCode = Activity.RESULT_OK;
							sMethod.invoke(getActivity(), code, resultCode, intent);
						} catch (Exception e) {}
						}
				});
				listClosest.addView(closestRow);
				cursorClosest.moveToNext();
			}
		      
			TextView textHeading = (TextView) contentView.findViewById(R.id.textClosestRegionHeading);
			String textHighlightColor;
			if(SkApplication.isCommercial && SkApplication.type != 3)  {textHighlightColor = SkApplication.textBlue;} else {textHighlightColor = SkApplication.textGreen;};
			// Single-colour heading: only the fixed phrase is wrapped in the font tag, followed by
			// the region name in upper case.
			textHeading.setText(Html.fromHtml(String.format("<font color=\"#%s\">OTHER CINEMAS IN </font> %s", textHighlightColor, SkApplication.regionName.toUpperCase())));
			
		}
	}
	
	protected void initButtons(){
		Button btnClosestCinemaChange = (Button) contentView.findViewById(R.id.btnClosestCinemaChange);
		// In coming-soon mode there is no cinema to change, so the button is hidden and gets no
		// listener.
		if(SkApplication.isComingSoon){
			btnClosestCinemaChange.setVisibility(View.GONE);
		}
		else{
			if(SkApplication.isTablet){
				View layoutClosestCinemaOverlay = contentView.findViewById(R.id.layoutClosestCinemaOverlay);
				final float scale = getResources().getDisplayMetrics().density;
				// 30 dp converted to pixels with rounding: at density 2.0 that is 30 * 2.0 + 0.5 =
				// 60.5, cast to 60 px.
				int gradientPadding = (int) (30 * scale + 0.5f);
				// Only the right padding takes the new value; top and bottom keep their current
				// padding.
				layoutClosestCinemaOverlay.setPadding(layoutClosestCinemaOverlay.getPaddingRight(), layoutClosestCinemaOverlay.getPaddingTop(), gradientPadding, layoutClosestCinemaOverlay.getPaddingBottom());
			}
			SkApplication.styleButton(btnClosestCinemaChange);
			btnClosestCinemaChange.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					try{ // try the two-argument version first, fall back to the no-argument one
						// The host is first asked for a public showAreaFilter(int, int), called
						// with 0 and 1; if that lookup or call throws, the no-argument form is
						// tried, and a second failure is ignored.
						Method sMethod = getActivity().getClass().getMethod("showAreaFilter", int.class, int.class);
						sMethod.invoke(getActivity(),0,1);
					}
					catch(Exception e){
						try{
							Method sMethod = getActivity().getClass().getMethod("showAreaFilter");
							sMethod.invoke(getActivity());
						}
						catch(Exception f){}
					}
					
					
				}
			});
		}
	}

	/**
	 * Pads the bottom of the scroll area by the overlay height plus SkApplication.overlayPadding
	 * dp, so the last rows can scroll out from under the overlay.
	 */
	protected void addPaddingForOverlay(){
		LinearLayout layoutOverlay = (LinearLayout) getView().findViewById(R.id.layoutClosestCinemaOverlay);
		
		if(SkApplication.isComingSoon){
			layoutOverlay.setVisibility(View.GONE);
		}
		else{
			// getHeight gives the size from the latest layout pass and is 0 if the overlay has not
			// been laid out yet.
			int overlayHeight = layoutOverlay.getHeight();
			// For example a height of 120 px, overlayPadding 10 and density 1.5 give 120 +
			// (int)(15 + 0.5) = 135 px of bottom padding.
			overlayHeight += (int) (SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);
			LinearLayout layoutScrollArea = (LinearLayout) getView().findViewById(R.id.layoutCinemaForMovieScrollArea);
			// Left and right padding are set to 0; top padding is kept.
			layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
		}
	}
	
	/**
	 * Keeps the type name only when it equals "nouveau" ignoring case, so "Nouveau" stays as is
	 * and is upper-cased to NOUVEAU by the callers, while any other name becomes an empty label; a
	 * null name throws NullPointerException.
	 */
	public String typeLabel(String typeName){
		if(!typeName.equalsIgnoreCase("nouveau")) {
			typeName = "";
		}
		return typeName;
	}
}
