/*
 * Builds one page of a movie-detail pager and keeps its controls in step with selections stored in
 * static SkApplication fields such as cinema, region, type, time, font size and branding flags.
 * onCreateView positions a cursor given through newInstance at getShownIndex() and fills in the
 * poster, rating, genres, dates and credits. The init methods re-read those static fields to
 * redraw the filter bar and the play, book and zoom buttons. Filter taps add overlay fragments
 * tagged "overlay" into fragmentAreaDetail and rebind the same tap to close them. onActivityResult
 * copies returned choices into the static fields, then refreshes through onResume and the hosting
 * MovieDetailActivity.
 */
package com.evrara.tab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evrara.tab.ui.MovieHeadingTimer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DetailsFragment extends Fragment  {
	
	/**
	 * Derived at runtime from getClass(), so a subclass reports its own simple name.
	 */
	public final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * The shown row's "_id" kept as text; bookability and cinema queries use it as a string, while
	 * trailer clicks and the time filter parse it to an int, so it must be numeric there.
	 */
	String movieId;
	/**
	 * Held only in this field and never put into the arguments bundle, so a fragment the framework
	 * re-creates has null here and onCreateView backs out; getTrailerLink also reads whatever row
	 * this cursor is on at call time.
	 */
	Cursor mCursor;
	/**
	 * Set by initHeadingScroll; each call replaces it with a new started timer, and a touch on the
	 * heading cancels the current one.
	 */
	MovieHeadingTimer headingCarousel;
	
	/**
	 * Calls the superclass first so the framework writes its state, then marks this page as
	 * visible to the user each time state is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}
	
	 /**
	  * Handles three request codes; on success the picked cinema, region, type or time is written
	  * into SkApplication static fields, then the code either leaves for the movie list or
	  * performances, or refreshes in place by calling onResume() directly and asking
	  * MovieDetailActivity to restyle and reload its list.
	  */
	 @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // A null Intent falls back to 0 here, but the RESULT_OK branches still read from data directly.
		 int returnTo = data != null ? data.getIntExtra("com.evrara.tab.returnToList", 0) : 0;
		 // Overlays are removed before any redraw, so a refreshed filter bar is never left under
		 // an open filter panel.
		 SkApplication.killOverlays(getActivity());
		 // May be null on a page that had no cursor; initStyle and initFragmentButtons accept null
		 // and look the view up again themselves.
		 View view = getView();
         
         // check which request we're responding to
         if (requestCode == SkApplication.AREA_FILTER_ACTIVITY_REQUEST_CODE) {
             // make sure the request was successful
             if (resultCode == Activity.RESULT_OK) {
            	 // RETURN_TO_PERFORMANCES is what the Book button passes when no cinema was
            	 // chosen; once a cinema id above 0 comes back, the page is restyled for the
            	 // current branding and the activity moves on to performances, otherwise a dialog
            	 // asks for a cinema.
            	 if(returnTo == SkApplication.RETURN_TO_PERFORMANCES) {
            		 SkApplication.cinemaId = data.getIntExtra("com.evrara.tab.cinemaId", 0);
                	 SkApplication.cinemaName = data.getStringExtra("com.evrara.tab.cinemaName");
                	 SkApplication.regionId = data.getIntExtra("com.evrara.tab.regionId", 0);
                	 SkApplication.regionName = data.getStringExtra("com.evrara.tab.regionName");
                	 SkApplication.type = data.getIntExtra("com.evrara.tab.type", 0);
                	 SkApplication.typeName = data.getStringExtra("com.evrara.tab.typeName");
                	 
                	 if(SkApplication.type != 3 && !SkApplication.isCommercial) {
                 		SkApplication.isCommercial = false;
                 	}
                	 
                	 if(SkApplication.cinemaId > 0) {
                		 initStyle(view);
                		 initFragmentButtons(SkApplication.movieId + "", view); 
                		 ((BaseActivity)getActivity()).initFooterStyle();
                		 ((BaseActivity) getActivity()).showPerformance();
                	 }
                	 else {
                		 ((BaseActivity) getActivity()).showDialogOK("Please select a cinema in order to book tickets.");
                	 }
                	 
                 	// Called directly rather than by the framework, to re-run
                 	// setNeighbourFilterText and initZoomButtons with the new selection.
                 	onResume();
            	 }
            	 else {
            		 SkApplication.cinemaId = data.getIntExtra("com.evrara.tab.cinemaId", 0);
                	 SkApplication.cinemaName = data.getStringExtra("com.evrara.tab.cinemaName");
                	 SkApplication.regionId = data.getIntExtra("com.evrara.tab.regionId", 0);
                	 SkApplication.regionName = data.getStringExtra("com.evrara.tab.regionName");
                	 SkApplication.type = data.getIntExtra("com.evrara.tab.type", 0);
                	 SkApplication.typeName = data.getStringExtra("com.evrara.tab.typeName");
            		 // Defaults to 0 when the extra is absent; it is overridden to RETURN_TO_NONE
            		 // below when the chosen cinema shows this movie, so the page stays put.
            		 int returnToList = data.getIntExtra("com.evrara.tab.returnToList", 0);
            		 //Check if this movie is available at the selected cinema
    				 if(SkApplication.cinemaId != 0) {
    	        		//Check selected cinema shows this movie
    	        		//If it doesn't, return to movie list view
    	        		String strQuery = String.format("SELECT * FROM %s WHERE %s = %s AND %s LIKE '%%,%s,%%' LIMIT 1;", 
    	        				"times",
    	        				"movie_id",
    	        				movieId,
    	        				"cinema_ids",
    	        				SkApplication.cinemaId);
    	        		// Matches "times" rows for this movieId whose cinema_ids text holds the
    	        		// cinema id between commas; for cinemaId 12 the pattern is '%,12,%',
    	        		// matching ",5,12,30," but not ",112,". One row is enough, hence LIMIT 1.
    	        		Cursor cursorCinemaShowsMovie = SkApplication.db.rawQuery(strQuery, null);
    					if(cursorCinemaShowsMovie.getCount() > 0) {
    						returnToList = SkApplication.RETURN_TO_NONE;
    					}
    				}
                	 
                 	// Leaving for the movie list: with any type other than 3 the commercial
                 	// branding flag is switched on before the list is shown.
                 	if(returnToList == SkApplication.RETURN_TO_MOVIELIST) {
                 		if(SkApplication.type != 3 && !SkApplication.isCommercial) {
                     		SkApplication.isCommercial = true;
                     	}
                		((BaseActivity) getActivity()).showMovieList();
                 	}
                 	else {
                 		// Staying on the page: it is refreshed, and the activity restyles and
                 		// reloads its list for the new cinema.
                 		onResume();
                 		MovieDetailActivity movieDetailActivity = getMovieDetailActivity();
                		movieDetailActivity.initStyle();
                		movieDetailActivity.initList();
                 	}
            	 }
            }
         }
         else if (requestCode == SkApplication.CINEMAS_FOR_MOVIE_ACTIVITY_REQUEST_CODE) {
        	 if (resultCode == Activity.RESULT_OK) {
        		 SkApplication.cinemaId = data.getIntExtra("com.evrara.tab.cinemaId", 0);
            	 SkApplication.cinemaName = data.getStringExtra("com.evrara.tab.cinemaName");
            	 SkApplication.regionId = data.getIntExtra("com.evrara.tab.regionId", 0);
            	 SkApplication.regionName = data.getStringExtra("com.evrara.tab.regionName");
                 SkApplication.type = data.getIntExtra("com.evrara.tab.type", 0);
                 SkApplication.typeName = data.getStringExtra("com.evrara.tab.typeName");
                 int returnToList = data.getIntExtra("com.evrara.tab.returnToList", 0);
                 // Goes straight to the movie list and returns, skipping the refresh at the bottom
                 // of this branch.
                 if(returnToList == SkApplication.RETURN_TO_MOVIELIST) {
                	 if(SkApplication.type != 3 && !SkApplication.isCommercial) {
                  		SkApplication.isCommercial = true;
                  	}
                	 
                	 ((BaseActivity) getActivity()).showMovieList();
                	 return;
                 }
                 else {
                	 // The filter bar texts are updated in place from the values just stored.
                	 TextView textFilterCinema = (TextView) view.findViewById(R.id.textFilterCinema);
                     TextView textFilterCinemaType = (TextView) view.findViewById(R.id.textFilterCinemaType);
                     textFilterCinema.setText(SkApplication.cinemaName);
                     textFilterCinemaType.setText(SkApplication.typeName);
                 }
       	 }
        	 // Runs for every result code, including a cancel, so the page and the activity list
        	 // are refreshed even when nothing changed.
        	 onResume();
             MovieDetailActivity movieDetailActivity = getMovieDetailActivity();
             movieDetailActivity.initStyle();
        	 movieDetailActivity.initList();
         }
         else if (requestCode == SkApplication.TIME_FILTER_ACTIVITY_REQUEST_CODE) {
        	 if (resultCode == Activity.RESULT_OK) {
            	 // The time choice is stored globally; when timeName is empty, initStyle shows the
            	 // R.string.filterAnytime text instead.
            	 SkApplication.timeId = data.getIntExtra("com.evrara.tab.timeId", 0);
            	 SkApplication.timeName = data.getStringExtra("com.evrara.tab.timeName");
            	 TextView textFilterTime = (TextView) view.findViewById(R.id.textFilterTime);
            	 textFilterTime.setText(SkApplication.timeName);
        	 }
        	 // As in the cinema branch, the refresh runs whatever the result code was.
        	 onResume();
             MovieDetailActivity movieDetailActivity = getMovieDetailActivity();
             movieDetailActivity.initStyle();
        	 movieDetailActivity.initList();
         }
	 }
	 
	/**
	 * Factory: the index goes into the arguments bundle and so survives re-creation, but the
	 * cursor is kept only in a field and is lost with the instance.
	 */
	public static DetailsFragment newInstance(int index, Cursor cursor) {
		
		DetailsFragment f = new DetailsFragment();
		f.mCursor = cursor;
		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);

		return f;
	}

	/**
	 * Reads the pager index from the arguments, 0 if the key is absent; getArguments() is null
	 * unless the fragment came from newInstance, so other construction paths fail here.
	 */
	public int getShownIndex() {
		return getArguments().getInt("index", 0);
	}

	/**
	 * Positions the cursor, reads one movie's columns, then fills the layout in this order:
	 * genres, poster, name and body, rating, trailer button, banner and format badges, prestige
	 * mark, release date, running time and credits. Next comes setup only for the current pager
	 * page, then tablet hiding, the time filter text, and finally initStyle.
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
			// We have different layouts, and in one of them this
			// fragment's containing frame doesn't exist. The fragment
			// may still be created from its saved state, but there is
			// no reason to try to create its view hierarchy because it
			// won't be displayed.
			return null;
		}

		MovieDetailActivity activity = getMovieDetailActivity();		
		int shownIndex = getShownIndex();
		
		// With no cursor, as after re-creation, the page asks the activity to go back and shows
		// nothing.
		if(mCursor == null) {
			activity.onBackPressed();
			return null;
		}
		else {
			// Every getString below and later getTrailerLink calls read the row chosen here.
			mCursor.moveToPosition(shownIndex);
		}
		if(mCursor == null) return null;
		
		movieId = mCursor.getString(mCursor.getColumnIndex("_id"));
		String movieName = mCursor.getString(mCursor.getColumnIndex("name"));
		String movieBody = mCursor.getString(mCursor.getColumnIndex("body"));
		String imageUrl = mCursor.getString(mCursor.getColumnIndex("large_image"));
		String movieRestrictionReason = mCursor.getString(mCursor.getColumnIndex("restriction_reason"));
		String movieRestriction = mCursor.getString(mCursor.getColumnIndex("restriction"));
		String movieActors = mCursor.getString(mCursor.getColumnIndex("actors"));
		String movieReleaseDate = mCursor.getString(mCursor.getColumnIndex("release_date"));
		String movieRunningTime = mCursor.getString(mCursor.getColumnIndex("running_time"));
		String movieDirectors = mCursor.getString(mCursor.getColumnIndex("directors"));
		String movieProducers = mCursor.getString(mCursor.getColumnIndex("producers"));
		// Comma-separated ids of cinemas that show a prestige mark for this movie; compared with
		// the current cinemaId further down.
		String cinemaPrestigeIds = mCursor.getString(mCursor.getColumnIndex("cinema_prestige_ids"));
		
		//Start genres code
		String movieGenres = "";
		// movieGenreFull lists every genre name; movieGenres holds one name for overlay line one.
		String movieGenreFull = "";
		String movieGenresIdsCsv = mCursor.getString(mCursor.getColumnIndex("genre_ids"));
		// The CSV ids become an IN list, e.g. ids 4 and 7 give "_id IN (4,7)"; matching genre
		// names come back sorted by name.
		String[] genreIdArray = MovieDbAdapter.getStringArrayFromCsv(movieGenresIdsCsv);

		String genreSelection = String.format("%s IN (%s)", 
				"_id", 
				TextUtils.join(",", genreIdArray));
		Cursor cursorGenre =  SkApplication.db.query("genres", new String [] {
					"_id",
					"name"
				},
				genreSelection,
				null, 
				"name" + " ASC");
		// With no matching row both strings stay empty. The first name starts both strings; each
		// later name is appended to the full list and replaces the short name only while it still
		// equals "3D". Names "3D", "Action", "Drama" give "3D, Action, Drama" and "Action". An
		// exception during the walk blanks only the short name.
		if(cursorGenre.moveToFirst()) {
			try {
				movieGenres = cursorGenre.getString(cursorGenre.getColumnIndex("name"));
				movieGenreFull = movieGenres;
				while(cursorGenre.moveToNext()) {
					movieGenreFull += ", " + cursorGenre.getString(cursorGenre.getColumnIndex("name"));
					
					if(movieGenres.equals("3D")) {
						movieGenres = cursorGenre.getString(cursorGenre.getColumnIndex("name"));
					}
				}
			}
			catch(Exception ex) {
				//ignore
				movieGenres = "";
			}
		}
		//End genres code
		
		View view = inflater.inflate(R.layout.movie_detail_row, container, false);
		// The main poster, plus a view behind it that gets the same drawable once loading
		// completes.
		ImageView imageMovieDetail = (ImageView) view.findViewById(R.id.imageMovieDetail);
		ImageView imageMovieDetailBackground = (ImageView) view.findViewById(R.id.imageMovieDetailBackground);
		
		// With no URL the loader is given a null URI for the poster, and the sizing and spinner
		// handling below are skipped.
		if(imageUrl == null || imageUrl.equals("")) {
			SkApplication.imageLoader.displayImage(null, imageMovieDetail);
		}
        else {
        	// Both views are sized for the device before loading, so the layout keeps its final
        	// size while the bitmap arrives.
        	setDetailImageDimensions(imageMovieDetail);
        	setDetailImageDimensions(imageMovieDetailBackground);
        // Declared final so the anonymous listener below can show and hide it.
        final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.progressMovieDetail);
        	try {
        		// Shows a placeholder while loading or for an empty URI, caches in memory and on
        		// disk, and decodes with power-of-two downsampling to keep bitmap memory down.
        		DisplayImageOptions options = new DisplayImageOptions.Builder()
        			.showStubImage(R.drawable.movie_placeholder_list)
					.showImageForEmptyUri(R.drawable.movie_placeholder_list)
					.cacheInMemory()
		    		.cacheOnDisc()
		    		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		    		.build();
        		
        		SkApplication.imageLoader.displayImage(imageUrl, imageMovieDetail, options, 
            			new ImageLoadingListener() {
        					
        					@Override
        					public void onLoadingStarted(String imageUri, View view) {
        						spinner.setVisibility(View.VISIBLE);
        					}
        					
        					@Override
        					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        						spinner.setVisibility(View.GONE);
        						// On failure the fixed height from setDetailImageDimensions is
        						// replaced by WRAP_CONTENT, so the poster takes only the height of
        						// what it shows, and the background copy is cleared.
        						RelativeLayout.LayoutParams lpImageMovieDetail = (RelativeLayout.LayoutParams)imageMovieDetail.getLayoutParams();
        				        lpImageMovieDetail.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        				        imageMovieDetail.setLayoutParams(lpImageMovieDetail);
        				        imageMovieDetailBackground.setImageDrawable(null);
        					}
        					
        					@Override
        					public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {
        						spinner.setVisibility(View.GONE);
        						// Reuses the poster's drawable rather than decoding the bitmap a
        						// second time for the background.
        						imageMovieDetailBackground.setImageDrawable(imageMovieDetail.getDrawable());
        					}
        					
        					@Override
        					public void onLoadingCancelled(String imageUri, View view) {
        						spinner.setVisibility(View.GONE);
        						imageMovieDetailBackground.setImageDrawable(null);
        					}
        				}
        			);
        	}
        	catch(Exception ex ) {
        	}
		}
	
		TextView textMovieDetailName = (TextView) view.findViewById(R.id.textMovieDetailName);
		// Sharing controls for this page's name and id are set up by the activity.
		getMovieDetailActivity().initSharing(view, movieName, movieId);
		
		TextView textMovieDetailBody = (TextView) view.findViewById(R.id.textMovieDetailBody);
		TextView textMovieDetailOverlayLineOne = (TextView) view.findViewById(R.id.textMovieDetailOverlayLineOne);
		TextView textMovieDetailOverlayLineTwo = (TextView) view.findViewById(R.id.textMovieDetailOverlayLineTwo);
		TextView textMovieDetailReleaseDate = (TextView) view.findViewById(R.id.textMovieDetailReleaseDate);
		TextView textMovieDetailActor = (TextView) view.findViewById(R.id.textMovieDetailActor);
		TextView textMovieDetailGenre = (TextView) view.findViewById(R.id.textMovieDetailGenre);
		TextView textMovieDetailDirectedBy = (TextView) view.findViewById(R.id.textMovieDetailDirectors);
		TextView textMovieDetailProducers = (TextView) view.findViewById(R.id.textMovieDetailProducers);
		
		// The name is upper-cased; selecting the TextView is what lets marquee ellipsizing scroll,
		// if the layout uses it.
		textMovieDetailName.setText(movieName.toUpperCase());
		textMovieDetailName.setSelected(true);
		// The body column is stored as HTML and rendered through Html.fromHtml.
		textMovieDetailBody.setText(Html.fromHtml(movieBody));
		
		//Genre display
		textMovieDetailGenre.setText(movieGenreFull);
		
		TextView textMovieRestriction = (TextView) view.findViewById(R.id.textMovieRestriction);
		TextView textMovieRestrictionReason = (TextView) view.findViewById(R.id.textMovieRestrictionReason);

		//Restriction Logic
		//To display the restriction
		//We'll need to check the restriction/restriction reason if there is no value
		if(movieRestriction != null) movieRestriction = movieRestriction.toUpperCase();
		if(movieRestrictionReason != null) movieRestrictionReason = movieRestrictionReason.toUpperCase();
		
		// With no rating but a reason mentioning PG, the rating becomes "PG" and each "PG" is
		// removed from the reason; reason "pg violence" becomes rating "PG" and reason "
		// VIOLENCE".
		if(movieRestrictionReason != null && movieRestrictionReason.matches("(?i).*PG.*") && movieRestriction == null) {
			movieRestriction = "PG";
			movieRestrictionReason = movieRestrictionReason.replace("PG", "");
		}
		
		// A reason holding "M" as a word of its own appends "M" to the rating (e.g. "10" becomes
		// "10M") and that word is removed from the reason; words such as "MILD" are left alone.
		if(movieRestrictionReason != null && movieRestrictionReason.matches("(?i).*\\bM\\b.*")) {
			movieRestriction = (movieRestriction == null ? "" : movieRestriction) + "M";
			movieRestrictionReason = movieRestrictionReason.replaceAll("\\bM\\b", "");
		}
		
		// Anything still without a rating after both rules, including an empty string, shows
		// "TBA".
		if(movieRestriction == null || movieRestriction.equals("")) {
			movieRestriction = "TBA";
		}
		textMovieRestriction.setText(movieRestriction);
		textMovieRestrictionReason.setText(movieRestrictionReason);
				
		
		// An empty link means none of the four trailer columns had a value; the play button is
		// then dimmed to alpha 64 of 255 and made inert, and initFragmentButtons repeats this
		// check on later rebuilds.
		String trailerLink = getTrailerLink();
		if(trailerLink.equals("")) {
			ImageButton btnMovieDetailPlay = (ImageButton) view.findViewById(R.id.btnMovieDetailPlay);
			btnMovieDetailPlay.setAlpha(64);
	    	btnMovieDetailPlay.setClickable(false);
	    	btnMovieDetailPlay.setOnClickListener(null);
		}
		
		// Overlay line one starts as the genre; for coming-soon movies it is overwritten with the
		// release date further down.
		textMovieDetailOverlayLineOne.setText("Genre: " + movieGenres);
		
		String releaseDate = mCursor.getString(mCursor.getColumnIndex("release_date"));
		String genreIds = mCursor.getString(mCursor.getColumnIndex("genre_ids"));
		String comingSoon = mCursor.getString(mCursor.getColumnIndex("coming_soon"));
		// getBannerResource returns -1 when there is no banner; the banner view is null-checked
		// because a layout may lack it.
		int bannerResource = SkApplication.getBannerResource(releaseDate, comingSoon, true);
		if(bannerResource != -1) {
			ImageView imageMovieListBanner = (ImageView) view.findViewById(R.id.imageMovieDetailBanner);
			if(imageMovieListBanner != null) {
				imageMovieListBanner.setImageResource(bannerResource);
				imageMovieListBanner.setVisibility(View.VISIBLE);
			}
		}
		//TODO: Cant just depend on name
		if(movieName.toLowerCase().contains("imax 3d -")) {
			// Name checks come first in an else-if chain, so at most one of the IMAX 3D, IMAX or
			// 3D badges shows; an IMAX title never also gets the 3D badge.
			ImageView imageMovieDetailImax3d = (ImageView)view.findViewById(R.id.imageMovieDetailImax3d);
			imageMovieDetailImax3d.setVisibility(View.VISIBLE);
		}
		else if(movieName.toLowerCase().contains("imax -")) {
			ImageView imageMovieDetailImax = (ImageView)view.findViewById(R.id.imageMovieDetailImax);
			imageMovieDetailImax.setVisibility(View.VISIBLE);
		}
		else if(genreIds.indexOf("," + SkApplication.DATA_GENRE_ID_3D + ",") != -1) {
			ImageView imageMovieDetail3d = (ImageView)view.findViewById(R.id.imageMovieDetail3d);
			imageMovieDetail3d.setVisibility(View.VISIBLE);
		}

        //Display prestige indicator for applicable movies
        if((SkApplication.cinemaId != 0 && cinemaPrestigeIds != null)) {
					//Check current cinemaId exists in cinemaPrestigeIds
					cinemaPrestigeIds = "," + cinemaPrestigeIds + ",";
					// Wrapping the list in commas lets its first and last ids match as well:
					// "3,12" becomes ",3,12,", which contains ",12," for cinema 12 but not ",2,"
					// for cinema 2.
					if(cinemaPrestigeIds.contains(","+ SkApplication.cinemaId + ",")){
						ImageView imageMoviePrestige = (ImageView)view.findViewById(R.id.imageMoviePrestige);
						imageMoviePrestige.setImageResource(R.drawable.prestige);
						imageMoviePrestige.setVisibility(View.VISIBLE);
					}
				}

        //Date display adjustments
        try {
        	// Stored dates are year-month-day; the display shows weekday, two-digit day,
        	// stand-alone month name and year, and any failure, including a null date, shows
        	// "tba".
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date d = sdf.parse(movieReleaseDate);
			SimpleDateFormat sdf1 = new SimpleDateFormat("EEE dd LLL yyyy");
			movieReleaseDate = sdf1.format(d);
        } catch(Exception ex) {
        	movieReleaseDate = "tba";
        }
        textMovieDetailReleaseDate.setText(movieReleaseDate);
        
        //Time display adjustments
        try {
        	// The running time in minutes is split with integer division, so Math.floor changes
        	// nothing: 125 gives "2hrs 5min", 60 gives "1hr", 45 gives "0hr 45min". A null or
        	// non-numeric value makes parseInt throw, showing "tba" and hiding overlay line two.
        	int runtimeHours = (int)Math.floor((Integer.parseInt(movieRunningTime)/60));
        	int runtimeMinutes = (int)Math.floor(Integer.parseInt(movieRunningTime) - (runtimeHours * 60));
        	if(runtimeMinutes != 0) {
        		// The plural "s" appears only above one hour.
        		movieRunningTime = String.format("%shr%s %smin", runtimeHours, runtimeHours > 1 ? "s":"" , runtimeMinutes);
        	}
        	else {
        		movieRunningTime = String.format("%shr%s", runtimeHours, runtimeHours > 1 ? "s":"");
        	}
        }
        catch(NumberFormatException ex) {
        	movieRunningTime = "tba";
        	textMovieDetailOverlayLineTwo.setVisibility(View.GONE);
        }
        
        textMovieDetailOverlayLineTwo.setText("Running Time: " + movieRunningTime);
        // Tests the global isComingSoon flag, not this row's coming_soon column. A formatted date
        // loses its four-digit year, while "tba" is kept whole because it is not longer than four
        // characters.
        if(SkApplication.isComingSoon) {
        	//Drop the year from the formatted date
        	textMovieDetailOverlayLineOne.setText("Releasing: " + (movieReleaseDate.length() > 4
        			? movieReleaseDate.substring(0, movieReleaseDate.length() - 4) : movieReleaseDate));
        	// The release heading reads "Releasing" for coming-soon movies.
        	TextView textMovieDetailReleaseDateHeading = (TextView) view.findViewById(R.id.textMovieDetailReleaseDateHeading);
        	textMovieDetailReleaseDateHeading.setText("Releasing");
        }
        
        //Directors display
        if(movieDirectors != null && !movieDirectors.equals("")) {
        	textMovieDetailDirectedBy.setText(movieDirectors);
        }
        else {
        	textMovieDetailDirectedBy.setVisibility(View.GONE);
        	TextView textMovieDetailDirectorsHeading= (TextView) view.findViewById(R.id.textMovieDetailDirectorsHeading);
        	textMovieDetailDirectorsHeading.setVisibility(View.GONE);
        }
        
        //Producers display
        if(movieProducers != null && !movieProducers.equals("")) {
        	textMovieDetailProducers.setText(movieProducers);
        }
        else {
        	textMovieDetailProducers.setVisibility(View.GONE);
        	TextView textMovieDetailProducersHeading= (TextView) view.findViewById(R.id.textMovieDetailProducersHeading);
        	textMovieDetailProducersHeading.setVisibility(View.GONE);
        }        
        
        //Actors display
        if(movieActors != null && !movieActors.equals("")) {
        	textMovieDetailActor.setText(movieActors);
        }
        else {
        	textMovieDetailActor.setVisibility(View.GONE);
        	TextView textMovieActorHeading = (TextView) view.findViewById(R.id.textMovieDetailActorHeading);
        	textMovieActorHeading.setVisibility(View.GONE);
        }

        
        //Tracking
		if(activity.currentCursorPosition == getShownIndex()) {
			// A "MovieDetail" event with default fields plus the global genre name, sent by
			// commit().
			Tracker event = new Tracker("MovieDetail");
	    	event.addDefaults();
	    	event.add("genreName", SkApplication.genreName);
	    	event.commit();
	    	
			initFragmentButtons(Integer.toString(SkApplication.movieId), view);
			
			LinearLayout layoutOverlay = (LinearLayout) view.findViewById(R.id.layoutMovieDetailOverlay);
			if(layoutOverlay.getVisibility() != View.VISIBLE) {
				layoutOverlay.setVisibility(View.VISIBLE);
			}
		}
		
		//Hide the filter bar contents on tablet
		if(SkApplication.isTablet) {
			
			// On tablets every child of the filter bar is hidden while the bar itself stays.
			ViewGroup layoutMovieFilter = (ViewGroup)view.findViewById(R.id.layoutMovieFilter);
			for(int i=0; i < layoutMovieFilter.getChildCount(); i++) {
				layoutMovieFilter.getChildAt(i).setVisibility(View.GONE);
			}
		}
		
		// Shows a stored time choice here; initStyle below supplies the default text when there is
		// none.
		TextView textFilterTime = (TextView) view.findViewById(R.id.textFilterTime);
		if(SkApplication.timeName != null && !SkApplication.timeName.equals("")) {
			textFilterTime.setText(SkApplication.timeName);
		}
		
		//hide the search box for tablet layout
        if(SkApplication.isTablet) {
        	// Null-checked because not every layout has a search button.
        	ImageButton btnSearch = (ImageButton)view.findViewById(R.id.btnSearch);
        	if(btnSearch != null) btnSearch.setVisibility(View.GONE);
        }
		// Runs last so the drawables and text styles picked by branding replace whatever was set
		// above.
		initStyle(view);
		return view;
	}
	
	/**
	 * Looks up the heading scroller in the activity, not in this page; when present it starts a
	 * MovieHeadingTimer and cancels it on a touch. The listener returns false so the scroll view
	 * still handles the touch itself.
	 */
	public void initHeadingScroll(String name) {
		MovieDetailActivity activity = getMovieDetailActivity();
		
		HorizontalScrollView scrollMovieHeading = (HorizontalScrollView) activity.findViewById(R.id.scrollMovieHeading);
		if(scrollMovieHeading != null) {
			headingCarousel = new MovieHeadingTimer(10000000, 40, activity);
			headingCarousel.start();
			
			//Cancel carousel on touch
			scrollMovieHeading.setOnTouchListener(new OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			    	headingCarousel.cancel();
			        return false;
			    }
			});
		}

	}
	
	/**
	 * Assumes the host is a MovieDetailActivity; any other host makes this cast throw
	 * ClassCastException.
	 */
	private MovieDetailActivity getMovieDetailActivity() {
		return (MovieDetailActivity) getActivity();
	}
	
	//Adds bottom padding to the scroll screen, otherwise you wont be able to scroll to the end of the page
	public void addPaddingForOverlay(View view) {
		// A null argument falls back to getView(); with no view there is nothing to pad.
		if(view == null) {
			view = getView();
			if(view == null) return;
		}
		
		LinearLayout layoutMovieDetailOverlay = (LinearLayout)view.findViewById(R.id.layoutMovieDetailOverlay);
		// The height is tried in order: measured height, laid-out height, then the layout-params
		// height. The footer height in dp converted to pixels is used only if that chain throws.
		// The overlay padding in dp is then added; at density 2 an overlayPadding of 10 adds
		// (int)20.5 = 20 px.
		int overlayHeight = layoutMovieDetailOverlay.getMeasuredHeight();
		try {
			if(overlayHeight == 0) overlayHeight = layoutMovieDetailOverlay.getHeight();
			if(overlayHeight == 0) overlayHeight = layoutMovieDetailOverlay.getLayoutParams().height;
		} catch(Exception ex) {
			if(overlayHeight == 0) overlayHeight = (int)(SkApplication.heightFooter * getResources().getDisplayMetrics().density  + 0.5f);
		}
		overlayHeight += (int)(SkApplication.overlayPadding * getResources().getDisplayMetrics().density  + 0.5f);
		
		LinearLayout layoutMovieDetails = (LinearLayout)view.findViewById(R.id.layoutMovieDetails);
		// Only the bottom padding changes; the top is kept, and left and right are forced to 0.
		layoutMovieDetails.setPadding(0, layoutMovieDetails.getPaddingTop(), 0, overlayHeight);
	}
	
    /**
     * Rewires the controls from current static values: cinema and time filters, zoom, play and
     * book buttons, and the name tap. It runs on first build of the current page, after results,
     * and when an overlay is opened or closed, and ends by setting the global allowTouch flag.
     */
    public void initFragmentButtons(String otherMovieId, View view) {
       	if(view == null) {
			view = getView();
			if(view == null) return;
		}
    	
      	initCinemaButtons(view);
    	initTimeButtons(view);
		initZoomButtons(view);

    	ImageButton btnMovieDetailPlay = (ImageButton) view.findViewById(R.id.btnMovieDetailPlay);
    	// "isCommercial && type != 3" picks the default drawable set, otherwise the "n_" set; the
    	// same test recurs through the class.
    	if(SkApplication.isCommercial && SkApplication.type != 3) {
    		btnMovieDetailPlay.setImageResource(R.drawable.btn_play);
    	}
    	else {
    		btnMovieDetailPlay.setImageResource(R.drawable.n_btn_play);
    	}
    	
    	String trailerLink = getTrailerLink();
    	
    	if(!trailerLink.equals("")) {
			// Opens VideoSelectActivity with this page's movie id as an int; onActivityResult has
			// no branch for TRAILER_SELECT_ACTIVITY_REQUEST_CODE, so the returned result changes
			// nothing here.
			btnMovieDetailPlay.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), VideoSelectActivity.class);
					intent.putExtra("com.evrara.tab.movieId", Integer.parseInt(movieId));
					startActivityForResult(intent, SkApplication.TRAILER_SELECT_ACTIVITY_REQUEST_CODE);
				}
			});
		}
		else {
			btnMovieDetailPlay.setClickable(false);
		}
		
    	Button btnMovieDetailBook = (Button) view.findViewById(R.id.btnMovieDetailBook);
    	// The play button height is copied only when greater than 0, i.e. after it has been laid
    	// out.
    	SkApplication.styleButton(btnMovieDetailBook);
    	// The play button's height is 0 until layout has run, so on first build the Book button
    	// keeps its own height.
    	if(btnMovieDetailPlay.getHeight() > 0) btnMovieDetailBook.setHeight(btnMovieDetailPlay.getHeight());
    	
    	// Bookability comes from the database for this page's movieId; when bookable, a tap with
    	// no cinema (id below 1) opens the area filter with RETURN_TO_PERFORMANCES, otherwise it
    	// goes straight to performances.
    	boolean isBookable = SkApplication.db.isMovieBookable(movieId);
    	if(isBookable) {
    		// For these four cinema ids the label becomes "TIMES"; otherwise it keeps the text
    		// left by styleButton or the layout.
    		if(SkApplication.cinemaId == 1 || SkApplication.cinemaId == 59 || SkApplication.cinemaId == 69 || SkApplication.cinemaId == 8) {
    			btnMovieDetailBook.setText("TIMES");
    		}
        	btnMovieDetailBook.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			if(SkApplication.cinemaId < 1) {
        				showAreaFilter(true, SkApplication.RETURN_TO_PERFORMANCES);
        			}
        			else {
        				((BaseActivity) getActivity()).showPerformance();
        			}
        		}
        	});
    	}
    	else {
    		// Not bookable: the background is dimmed to alpha 64 and the button made unclickable.
    		btnMovieDetailBook.getBackground().setAlpha(64);
        	
        	btnMovieDetailBook.setClickable(false);
    	}
    	
    	//Will allow setting of single tap when tapping on main screen
    	//to show movie list instead of through the back arrow
    	TextView textMovieDetailName = (TextView) view.findViewById(R.id.textMovieDetailName);
    	// Tapping the movie name goes back to the movie list.
    	textMovieDetailName.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
			        ((BaseActivity) getActivity()).showMovieList();
            }
		});
    	
    	SkApplication.allowTouch = true;
    }
	
	/**
	 * Skips when there is no view; otherwise the activity refreshes the filter text of
	 * neighbouring pages and the font sizes and zoom states are applied again. onActivityResult
	 * also calls this directly.
	 */
	@Override
    public void onResume() {
                   super.onResume();
                   View view = getView();
                   // A page re-created without its cursor has no view and is backing out.
                   if(view == null) return;
               	   ((MovieDetailActivity)getActivity()).setNeighbourFilterText();
                   initZoomButtons(view);
    }
	
	/**
	 * Before the superclass teardown, recycles the bitmap of any BitmapDrawable set as the
	 * background of either poster view, then detaches the drawable callback and clears the
	 * background.
	 */
	@Override
	public void onDestroy() {
            if (getView() != null) {
                    ImageView imageMovieDetail = (ImageView) getView().findViewById(R.id.imageMovieDetail);
                    if(imageMovieDetail != null) {
                    	Drawable drawable = imageMovieDetail.getBackground();
                    	if(drawable instanceof BitmapDrawable) {
                    		  BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    		  bitmapDrawable.getBitmap().recycle();

                    	}
                    	drawable.setCallback(null);
                    	imageMovieDetail.setBackgroundDrawable(null);
                    	
                    }
                    
                    ImageView imageMovieDetailBackground = (ImageView) getView().findViewById(R.id.imageMovieDetailBackground);
                    if(imageMovieDetailBackground != null) {
                    	Drawable drawable = imageMovieDetailBackground.getBackground();
                    	if(drawable instanceof BitmapDrawable) {
                    		  BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    		  bitmapDrawable.getBitmap().recycle();

                    	}
                    	drawable.setCallback(null);
                    	imageMovieDetailBackground.setBackgroundDrawable(null);
                    	
                    }
            }
            super.onDestroy();
	}

	/**
	 * Applies the global font size in sp to twelve text views, six headings and their six values,
	 * then rebinds the zoom buttons. Each click steps the size by one and calls this method again
	 * with the same view, so sizes and limits are reapplied; going from 19 to 20 disables zoom-in.
	 */
	public void initZoomButtons(View view) {
		Button btnMovieZoomIn = (Button) view.findViewById(R.id.btnMovieZoomIn);
		Button btnMovieZoomOut = (Button) view.findViewById(R.id.btnMovieZoomOut);
		
		//Sets the size if this is the static value
		if(SkApplication.defaultFontSize < 14) SkApplication.defaultFontSize = 14;
		else if(SkApplication.defaultFontSize > 20) SkApplication.defaultFontSize = 20;
		
		int [] viewsToChange = {
		     R.id.textMovieDetailReleaseDateHeading,
		     R.id.textMovieDetailReleaseDate,
		     R.id.textMovieDetailActorHeading,
		     R.id.textMovieDetailActor,
		     R.id.textMovieDetailGenreHeading,
		     R.id.textMovieDetailGenre,
		     R.id.textMovieDetailBodyHeading,
		     R.id.textMovieDetailBody,
		     R.id.textMovieDetailDirectorsHeading,
		     R.id.textMovieDetailDirectors,
		     R.id.textMovieDetailProducersHeading,
		     R.id.textMovieDetailProducers
		};
		
		for (int view_id : viewsToChange) {
		    // Every listed id must exist in the given view, since the result is used without a
		    // null check.
		    TextView viewToChange = (TextView) view.findViewById(view_id);
		    viewToChange.setTextSize(TypedValue.COMPLEX_UNIT_SP, SkApplication.defaultFontSize);// size
		}
		
		OnClickListener oclZoomIn = new OnClickListener() {
            public void onClick(View v) {
            	SkApplication.defaultFontSize++;
            
            	initZoomButtons(view);
            }
		};
		
		OnClickListener oclZoomOut = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
            	SkApplication.defaultFontSize--;
            
            initZoomButtons(view);
            }
		};
		
		// Zoom button artwork follows the same branding test as the other controls.
		if(SkApplication.isCommercial && SkApplication.type != 3) {
			btnMovieZoomOut.setBackgroundResource(R.drawable.btn_minus);}
		else {
			btnMovieZoomOut.setBackgroundResource(R.drawable.n_btn_minus);
		}
		
		if(SkApplication.isCommercial && SkApplication.type != 3) {
			btnMovieZoomIn.setBackgroundResource(R.drawable.btn_plus);
		}
		else {
			btnMovieZoomIn.setBackgroundResource(R.drawable.n_btn_plus);
		}
		
		// At 20 zoom-in is dimmed and unbound; otherwise alpha 255 restores full opacity, because
		// an earlier call may have dimmed the same background.
		if(SkApplication.defaultFontSize >= 20) {
			btnMovieZoomIn.getBackground().setAlpha(64);
        	
			btnMovieZoomIn.setClickable(false);
			btnMovieZoomIn.setOnClickListener(null);
		}
		else {
			btnMovieZoomIn.getBackground().setAlpha(255);
			btnMovieZoomIn.setClickable(true);
			btnMovieZoomIn.setOnClickListener(oclZoomIn);
		}
		
		if(SkApplication.defaultFontSize <= 14) {
			btnMovieZoomOut.getBackground().setAlpha(64);
        	
			btnMovieZoomOut.setClickable(false);
			btnMovieZoomOut.setOnClickListener(null);
		}
		else {
			btnMovieZoomOut.getBackground().setAlpha(255);
			btnMovieZoomOut.setClickable(true);
			btnMovieZoomOut.setOnClickListener(oclZoomOut);
		}
		
	}
	
	/**
	 * Returns early in layouts without the area filter. Otherwise it clears the old listener, sets
	 * the arrow for the branding and writes the cinema text. The filter stays tappable unless the
	 * movie is coming soon and not bookable, in which case it shows "Coming Soon" and hides the
	 * arrow with INVISIBLE so its space is kept.
	 */
	public void initCinemaButtons(View v) {
        LinearLayout btnAreaFilter = (LinearLayout) v.findViewById(R.id.layoutFilterArea);
        
        if(btnAreaFilter == null) return;
        btnAreaFilter.setOnClickListener(null);
        btnAreaFilter.setClickable(true);
        
        //for indicator arrows
        ImageView imageFilterCinema = (ImageView) v.findViewById(R.id.imageFilterCinema);
        Drawable d;
        if(SkApplication.isCommercial && SkApplication.type != 3) {
			d = getResources().getDrawable(R.drawable.filter_arrow);
		}
		else {
			d = getResources().getDrawable(R.drawable.n_filter_arrow);
		}
		imageFilterCinema.setImageDrawable(d);
        
        TextView textFilterCinema = (TextView) v.findViewById(R.id.textFilterCinema);
        TextView textFilterCinemaType = (TextView) v.findViewById(R.id.textFilterCinemaType);
        
        // cinemaName must not be null here; a stored name is drawn by BaseActivity.setCinemaText,
        // otherwise "Select Cinema" shows.
        if(!SkApplication.cinemaName.equals("")) {
        	((BaseActivity)getActivity()).setCinemaText(v);
        }
        else {
        	textFilterCinema.setText("Select Cinema");
        	textFilterCinemaType.setText("");
        }
        
        if(!SkApplication.isComingSoon || SkApplication.db.isMovieBookable(movieId)) {
        	btnAreaFilter.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			// A tap with no movie id, no cinema, or a coming-soon movie opens the area
        			// filter scoped to the movie; with both ids set it opens the list of cinemas
        			// showing this movie.
        			if(SkApplication.movieId == 0 || SkApplication.cinemaId == 0 || SkApplication.isComingSoon) {
        				showAreaFilter(true);
        			}
        			else {
        				showCinemasForMovie();
        			}
        		}
        	});
        	imageFilterCinema.setVisibility(View.VISIBLE);
        }
        else {
        	btnAreaFilter.setClickable(false);
        	textFilterCinema.setText("Coming Soon");
        	imageFilterCinema.setVisibility(View.INVISIBLE);
        }
        
        // Last override: a coming-soon, bookable movie with no cinema shows "Select Cinema" even
        // if a cinema name was left over.
        if(SkApplication.isComingSoon && SkApplication.db.isMovieBookable(movieId) && SkApplication.cinemaId == 0) {
        	textFilterCinema.setText("Select Cinema");
        }
	}
	
	/**
	 * Does nothing in layouts without the time filter. The listener is cleared first so a
	 * coming-soon page has no tap; the filter is then hidden with INVISIBLE to keep the bar's
	 * spacing, or shown and bound to showTimeFilter, and the arrow is set for the branding.
	 */
	public void initTimeButtons(View v) {
		LinearLayout btnTimeLayout = (LinearLayout) v.findViewById(R.id.layoutFilterTime);
		
		if(btnTimeLayout != null) {
			TextView textFilterTime = (TextView) v.findViewById(R.id.textFilterTime);
			ImageView imageFilterTime = (ImageView) v.findViewById(R.id.imageFilterTime);
	        
	        btnTimeLayout.setOnClickListener(null);
	        
	        if(SkApplication.isComingSoon) {
	        	btnTimeLayout.setVisibility(View.INVISIBLE);
	        	
	        	if(textFilterTime != null) textFilterTime.setVisibility(View.INVISIBLE);
	        	if(imageFilterTime != null) imageFilterTime.setVisibility(View.INVISIBLE);
	        }
	        else {
	        	btnTimeLayout.setVisibility(View.VISIBLE);
	        	
	        	if(textFilterTime != null) textFilterTime.setVisibility(View.VISIBLE);
	        	if(imageFilterTime != null) imageFilterTime.setVisibility(View.VISIBLE);
	        	btnTimeLayout.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			showTimeFilter();
	        		}
	        	});
	        }
	        
	        //for indicator arrows
	        ImageView arrow = (ImageView) v.findViewById(R.id.imageFilterTime);
	        Drawable d;
	        if(SkApplication.isCommercial && SkApplication.type != 3) {
				d = getResources().getDrawable(R.drawable.filter_arrow);
			}
			else {
				d = getResources().getDrawable(R.drawable.n_filter_arrow);
			}
	        arrow.setImageDrawable(d);
		}
	}
	
	/**
	 * Opens the area filter with RETURN_TO_NONE, so the result leaves the page in place unless
	 * other rules apply.
	 */
	public void showAreaFilter(boolean filterByMovie) {
		showAreaFilter(filterByMovie, SkApplication.RETURN_TO_NONE);
	}
	
	/**
	 * Finds any existing "overlay", shows the container, clears overlays, then adds a new
	 * AreaFilterFragment under the same tag with slide animations. filterByMovie passes the global
	 * movieId to scope the list, otherwise 0. The area filter tap is then turned into a close
	 * action.
	 */
	public void showAreaFilter(boolean filterByMovie, int returnToList) {
		// Must be non-null; the method is reached from taps on this page's own view.
		final View fragmentView = getView();
		// Getting the fragment manager
		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("overlay");
        
        FrameLayout fragmentAreaDetail = (FrameLayout) fragmentView.findViewById(R.id.fragmentAreaDetail);
        fragmentAreaDetail.setVisibility(View.VISIBLE);
        
        // The flag tells killOverlaysWithReplace whether an "overlay" fragment was already
        // present.
        if(fragment != null) {
			SkApplication.killOverlaysWithReplace(getActivity(), true);
        }
        else {
        	SkApplication.killOverlaysWithReplace(getActivity(), false);
		}
        
        // Capturing the beginning of the fragment transaction
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_down_in, R.anim.slide_up_out);
        
        // Instantiating the fragment
        if(filterByMovie) {
        	fragment = AreaFilterFragment.newInstance(SkApplication.movieId, returnToList);
        }
        else {
        	fragment = AreaFilterFragment.newInstance(0, returnToList);
        }

        // Adding the fragment to the fragment container layout
        ft.add(R.id.fragmentAreaDetail, fragment, "overlay");				
        
        // Making sure that the transaction takes place
        ft.commit();   
        
        // Rebuilt before the rebinding below, because initCinemaButtons inside it installs the
        // opening listener, which would otherwise replace the closing one.
        initFragmentButtons(movieId, fragmentView);
        ((MovieDetailActivity)getActivity()).initButtons();
        
        LinearLayout btnAreaFilter = (LinearLayout) fragmentView.findViewById(R.id.layoutFilterArea);
        
        // A second tap now closes the overlays and rebuilds the buttons, which restores the
        // opening listener and the normal arrow.
        btnAreaFilter.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			
    			SkApplication.killOverlays(getActivity());
    			initFragmentButtons(Integer.toString(SkApplication.movieId), fragmentView);
                ((MovieDetailActivity)getActivity()).initButtons();
                ImageView arrow = (ImageView) fragmentView.findViewById(R.id.layoutFilterArea).findViewById(R.id.imageFilterCinema);
                Drawable d;
                if(SkApplication.isCommercial && SkApplication.type != 3) {
        			d = getActivity().getResources().getDrawable(R.drawable.filter_arrow);
        		}
        		else {
        			d = getActivity().getResources().getDrawable(R.drawable.n_filter_arrow);
        		}
                arrow.setImageDrawable(d);
    		}
    	});
        
        //for indicator arrows
        ImageView arrow = (ImageView) btnAreaFilter.findViewById(R.id.imageFilterCinema);
        Drawable d;
        if(SkApplication.isCommercial && SkApplication.type != 3) {
			d = getActivity().getResources().getDrawable(R.drawable.filter_arrow_selected);
		}
		else {
			d = getActivity().getResources().getDrawable(R.drawable.n_filter_arrow_selected);
		}
        arrow.setImageDrawable(d);
	}
	
	/**
	 * Uses the same overlay steps as showAreaFilter but adds a CinemasForMovieFragment and does
	 * not rebuild the buttons first. The closing tap calls initFragmentButtons, which reinstalls
	 * the opening listener, but unlike showAreaFilter it does not call the activity's initButtons.
	 */
	public void showCinemasForMovie() {
		// Getting the fragment manager
		final View fragmentView = getView();
		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("overlay");
        
        FrameLayout fragmentAreaDetail = (FrameLayout) fragmentView.findViewById(R.id.fragmentAreaDetail);
        fragmentAreaDetail.setVisibility(View.VISIBLE);
        
        if(fragment != null) {
			SkApplication.killOverlaysWithReplace(getActivity(), true);
        }
        else {
        	SkApplication.killOverlaysWithReplace(getActivity(), false);
		}
        
        // Capturing the beginning of the fragment transaction
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_down_in, R.anim.slide_up_out);
        
        // Instantiating the fragment
        fragment = CinemasForMovieFragment.newInstance();

        // Adding the fragment to the fragment container layout
        ft.add(R.id.fragmentAreaDetail, fragment, "overlay");				
        
        // Making sure that the transaction takes place
        ft.commit();   
        
        LinearLayout btnAreaFilter = (LinearLayout) fragmentView.findViewById(R.id.layoutFilterArea);
        
        btnAreaFilter.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			
    			SkApplication.killOverlays(getActivity());
    			initFragmentButtons(Integer.toString(SkApplication.movieId), fragmentView);
                ImageView arrow = (ImageView) fragmentView.findViewById(R.id.layoutFilterArea).findViewById(R.id.imageFilterCinema);
                Drawable d;
                if(SkApplication.isCommercial && SkApplication.type != 3) {
        			d = getActivity().getResources().getDrawable(R.drawable.filter_arrow);
        		}
        		else {
        			d = getActivity().getResources().getDrawable(R.drawable.n_filter_arrow);
        		}
                arrow.setImageDrawable(d);
    		}
    	});
        
        //for indicator arrows
        ImageView arrow = (ImageView) btnAreaFilter.findViewById(R.id.imageFilterCinema);
        Drawable d;
        if(SkApplication.isCommercial && SkApplication.type != 3) {
			d = getActivity().getResources().getDrawable(R.drawable.filter_arrow_selected);
		}
		else {
			d = getActivity().getResources().getDrawable(R.drawable.n_filter_arrow_selected);
		}
        arrow.setImageDrawable(d);
	}
	
	/**
	 * Uses the same overlay steps for a TimeFilterFragment of this movie, whose movieId is parsed
	 * as an int and so must be numeric; overlays are cleared before the container is made visible.
	 */
	public void showTimeFilter() {
		final View fragmentView = getView();
		// Getting the fragment manager
		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("overlay");
        
        if(fragment != null) {
			SkApplication.killOverlaysWithReplace(getActivity(), true);
        }
        else {
        	SkApplication.killOverlaysWithReplace(getActivity(), false);
		}
        FrameLayout fragmentAreaDetail = (FrameLayout) fragmentView.findViewById(R.id.fragmentAreaDetail);
        fragmentAreaDetail.setVisibility(View.VISIBLE);
        // Capturing the beginning of the fragment transaction
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_down_in, R.anim.slide_up_out);
        
        // Instantiating the fragment
        fragment = TimeFilterFragment.newInstance(Integer.parseInt(movieId));

        // Adding the fragment to the fragment container layout
        ft.add(R.id.fragmentAreaDetail, fragment, "overlay");				
        
        // Making sure that the transaction takes place
        ft.commit();   
        
        LinearLayout btnTimeFilter = (LinearLayout) fragmentView.findViewById(R.id.layoutFilterTime);
        
        // A tap on the time filter now closes the overlays and calls initTimeButtons, which
        // rebinds the opener.
        btnTimeFilter.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			
    			SkApplication.killOverlays(getActivity());
    			// v is the time layout itself; View.findViewById also matches a view's own id, so
    			// initTimeButtons still finds layoutFilterTime and, through it, its children.
    			initTimeButtons(v);
    		}
    	});
        
        //for indicator arrows
        ImageView arrow = (ImageView) btnTimeFilter.findViewById(R.id.imageFilterTime);
        Drawable d;
        if(SkApplication.isCommercial && SkApplication.type != 3) {
			d = getActivity().getResources().getDrawable(R.drawable.filter_arrow_selected);
		}
		else {
			d = getActivity().getResources().getDrawable(R.drawable.n_filter_arrow_selected);
		}
        arrow.setImageDrawable(d);
	}
	
	/**
	 * Applies branding from the static fields: play icon, book style, headings, genre filter
	 * visibility from a boolean resource, backgrounds, arrows and filter texts. Views that are
	 * null-checked may be missing from a layout; the play and book buttons and the heading views
	 * must exist.
	 */
	public void initStyle(View view) {
		if(view == null) {
			view = getView();
			if(view == null) return;
		}
    	
    	ImageButton btnMovieDetailPlay = (ImageButton) view.findViewById(R.id.btnMovieDetailPlay);
    	if(SkApplication.isCommercial && SkApplication.type != 3) {
    		btnMovieDetailPlay.setImageResource(R.drawable.btn_play);
    	}
    	else {
    		btnMovieDetailPlay.setImageResource(R.drawable.n_btn_play);
    	}
    	
    	Button btnMovieDetailBook = (Button) view.findViewById(R.id.btnMovieDetailBook);
    	SkApplication.styleButton(btnMovieDetailBook);
        
        // Heading text appearance changes only for the "n_" branding, i.e. non-commercial or type
        // 3.
        if(!SkApplication.isCommercial || SkApplication.type == 3) {
        	TextView textMovieActorHeading = (TextView)view.findViewById(R.id.textMovieDetailActorHeading);
        	textMovieActorHeading.setTextAppearance(view.getContext(), R.style.NormalGreenHeading);
        	
        	TextView textMovieDetailReleaseDateHeading = (TextView)view.findViewById(R.id.textMovieDetailReleaseDateHeading);
        	textMovieDetailReleaseDateHeading.setTextAppearance(view.getContext(), R.style.NormalGreenHeading);
        	
        	TextView textMovieDetailBodyHeading = (TextView)view.findViewById(R.id.textMovieDetailBodyHeading);
        	textMovieDetailBodyHeading.setTextAppearance(view.getContext(), R.style.NormalGreenHeading);
        	
        	TextView textMovieDetailDirectorsHeading = (TextView)view.findViewById(R.id.textMovieDetailDirectorsHeading);
        	textMovieDetailDirectorsHeading.setTextAppearance(view.getContext(), R.style.NormalGreenHeading);
        	
        	TextView textMovieDetailProducersHeading = (TextView)view.findViewById(R.id.textMovieDetailProducersHeading);
        	textMovieDetailProducersHeading.setTextAppearance(view.getContext(), R.style.NormalGreenHeading);
        	
        	TextView textMovieGenre = (TextView) view.findViewById(R.id.textMovieDetailGenreHeading);
	    	textMovieGenre.setTextAppearance(view.getContext(), R.style.NormalGreenHeading);
        }
        
        boolean genreVisible = getResources().getBoolean(R.bool.filter_genre_visibile);
        if(!genreVisible) {
        	TextView textFilterGenre = (TextView) view.findViewById(R.id.textFilterGenre);
        	if(textFilterGenre != null) textFilterGenre.setVisibility(View.GONE);
        }
        
        LinearLayout layoutMovieFilter = (LinearLayout) view.findViewById(R.id.layoutMovieFilter);
        if(layoutMovieFilter != null) {
        	if(SkApplication.isCommercial && SkApplication.type != 3) {
        		layoutMovieFilter.setBackgroundResource(R.drawable.bkg_topbar2);
        	}
        	else {
        		layoutMovieFilter.setBackgroundResource(R.drawable.n_bkg_topbar2);
        	}
        }
        ImageView imageFilterArrow = (ImageView) view.findViewById(R.id.imageFilterArrow);
        if(imageFilterArrow != null) {
        	if(SkApplication.isCommercial && SkApplication.type != 3) {
        		imageFilterArrow.setImageResource(R.drawable.bkg_topbar2_arrow);
        	}
        	else {
        		imageFilterArrow.setImageResource(R.drawable.n_bkg_topbar2_arrow);
        	}
        }
        TextView textFilterCinema = (TextView) view.findViewById(R.id.textFilterCinema);
        if(textFilterCinema != null) {
        	if(SkApplication.isCommercial && SkApplication.type != 3) {
        		textFilterCinema.setTextAppearance(view.getContext(), R.style.MediumHoverText);
        	}
        	else {
        		textFilterCinema.setTextAppearance(view.getContext(), R.style.NMediumHoverText);
        	}
        }
        
        TextView textFilterGenre = (TextView) view.findViewById(R.id.textFilterGenre);
        // genreName must not be null because of trim(); with a cinema selected the text gets "
        // AT", e.g. "ACTION AT", before the cinema name in the bar.
        if(textFilterGenre != null && !SkApplication.genreName.trim().equals("")) {
        	if(SkApplication.cinemaId != 0) {
    			textFilterGenre.setText(SkApplication.genreName.toUpperCase() + " AT");
    		}
    		else {
    			textFilterGenre.setText(SkApplication.genreName.toUpperCase());
    		}
        }
        
        TextView textFilterTime = (TextView) view.findViewById(R.id.textFilterTime);
        if(textFilterTime != null) {
        		if(SkApplication.timeName != null && !SkApplication.timeName.equals("")) {
					textFilterTime.setText(SkApplication.timeName);
				}
				else {
					// With no stored time the default string resource is shown.
					textFilterTime.setText(R.string.filterAnytime);
				}
        	if(SkApplication.isCommercial && SkApplication.type != 3) {
        		textFilterTime.setTextAppearance(view.getContext(), R.style.MediumHoverText);
        	}
        	else {
        		textFilterTime.setTextAppearance(view.getContext(), R.style.NMediumHoverText);
        	}
        }
        
        ImageView imageFilterCinema = (ImageView) view.findViewById(R.id.imageFilterCinema);
        if(imageFilterCinema != null) {
        	if(SkApplication.isCommercial && SkApplication.type != 3) {
        		imageFilterCinema.setImageResource(R.drawable.filter_arrow);
        	}
        	else {
        		imageFilterCinema.setImageResource(R.drawable.n_filter_arrow);
        	}
        }
        
        ImageView imageFilterTime = (ImageView) view.findViewById(R.id.imageFilterTime);
        if(imageFilterTime != null) {
        	if(SkApplication.isCommercial && SkApplication.type != 3) {
        		imageFilterTime.setImageResource(R.drawable.filter_arrow);
        	}
        	else {
        		imageFilterTime.setImageResource(R.drawable.n_filter_arrow);
        	}
        }
        
        LinearLayout layoutMovieHeading = (LinearLayout) view.findViewById(R.id.layoutMovieHeading);
        if(layoutMovieHeading != null) {
        	if(SkApplication.isCommercial && SkApplication.type != 3) {
        		layoutMovieHeading.setBackgroundResource(R.drawable.bkg_topbar1);
        	}
        	else {
        		layoutMovieHeading.setBackgroundResource(R.drawable.n_bkg_topbar1);
        	}
        }

	}
	
	/**
	 * Returns the first non-null of hi_480, lo_480, hi_320, lo_320 from the cursor's current row,
	 * or "" when all four are null; an empty but non-null value stops the search and also yields
	 * "".
	 */
	public String getTrailerLink() {
		String trailerLink = "";
		int COL_HI_480 = mCursor.getColumnIndex("hi_480");
		int COL_LO_480 = mCursor.getColumnIndex("lo_480");
		int COL_HI_320 = mCursor.getColumnIndex("hi_320");
		int COL_LO_320 = mCursor.getColumnIndex("lo_320");
		
		if(mCursor.getString(COL_HI_480) != null) {
			trailerLink = mCursor.getString(COL_HI_480);
		}
		else if(mCursor.getString(COL_LO_480) != null) {
			trailerLink = mCursor.getString(COL_LO_480);
		}
		else if(mCursor.getString(COL_HI_320) != null) {
			trailerLink = mCursor.getString(COL_HI_320);
		}
		else if(mCursor.getString(COL_LO_320) != null) {
			trailerLink = mCursor.getString(COL_LO_320);
		}
		
		return trailerLink;
	}
	
	/**
	 * Sizes a poster view to a 540 by 802 aspect ratio. On phones the width is phoneWidth, so 1080
	 * gives height ceil(1080×802/540) = 1604. In tablet landscape (width greater than height) the
	 * width is two thirds of the pager's measured width; 1200 gives 800 wide and ceil(800×802/540)
	 * = 1189 high. Minimum, maximum and layout-param sizes are all set to the same values.
	 */
	public void setDetailImageDimensions(ImageView imageView) {
		//Setting the image explicitly based on the width of that specific device
		//TODO: altering the density etc would still require a change in logic
		int posterWidth = 540;
		int posterHeight = 802;
		int imageWidth = SkApplication.phoneWidth;
		int imageHeight = (int)Math.ceil(imageWidth * ((double) posterHeight / posterWidth)); //TODO: streamline this into a function
		if(SkApplication.isTablet && SkApplication.phoneWidth > SkApplication.phoneHeight) { //this is landscape so we dont want the image to big
			int displayAreaWidth = 0;
			try {
				// The finally block applies the phoneWidth fallback even when this lookup throws,
				// but the exception still propagates since nothing catches it.
				displayAreaWidth = ((MovieDetailActivity)getActivity()).getViewpager().getMeasuredWidth();
			}
			finally {
				if(displayAreaWidth <= 0) displayAreaWidth = SkApplication.phoneWidth;
			}
			if(displayAreaWidth <= 0) displayAreaWidth = SkApplication.phoneWidth; //this is a fail safe
			// The float product is truncated by the int cast, e.g. 1200 gives 800.
			imageWidth = (int) (displayAreaWidth * 0.66666667f);
			imageHeight = (int)Math.ceil(imageWidth * ((double) posterHeight / posterWidth)); //TODO: streamline this into a function
		}
		
		RelativeLayout.LayoutParams lpImageMovieDetail = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
		imageView.setMaxWidth(imageWidth);
		imageView.setMinimumWidth(imageWidth);
		imageView.setMaxHeight(imageHeight);
		imageView.setMinimumHeight(imageHeight);
		lpImageMovieDetail.width = imageWidth;
        lpImageMovieDetail.height = imageHeight;
        imageView.setLayoutParams(lpImageMovieDetail);
	}
}
