/*
 * Shows movies as swipeable pages, one page per row of a movies cursor, and keeps shared
 * SkApplication state in step with the page on screen. onResume works out which movie to open,
 * then initList builds the cursor with getMoviesForId or the database's getMovies, hands it to a
 * MovieDetailAdapter, picks the starting page and runs the page-change listener by hand. Each page
 * selection runs initActivePage, which copies the row's id, name and rating into SkApplication and
 * sets up that page and its two neighbours. onPageScrollStateChanged shows or hides overlays and,
 * on tablets, a click-catching cover on up to two pages either side. cursorList and
 * currentCursorPosition are shared by all of these, so the cursor must exist before any page
 * callback runs.
 */
package com.evrara.tab;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrara.tab.interfaces.TutorialComplete;
import com.evrara.tab.ui.LinearLayoutMain;
import com.evrara.tab.ui.SkViewPager;

public class MovieDetailActivity extends  BaseActivity {
	private final String TAG = this.getClass().getSimpleName();
	private static final boolean D = false;

	MovieDbAdapter movieDb;
	/**
	 * True until the first onResume has registered the one-shot pre-draw listener; every later
	 * resume calls initList directly.
	 */
	boolean firstRun = true;
	public SkApplication skApp = null;


	String mMovieId = null;

	/**
	 * Backs the pager, one page per row. initList replaces it and onDestroy closes it.
	 */
	public Cursor cursorList = null;
	/**
	 * Index of the page on screen, which is also its cursor row. It is set by onPageSelected and
	 * by initList.
	 */
	public int currentCursorPosition = 0;
	
	/**
	 * Movie requested by the intent. It is -1 when the extra is missing, and onResume treats 0 as
	 * "use the movie last shown".
	 */
	public int movieId = -1;

	public SkViewPager.OnPageChangeListener mOnPageChangeListener = new SkViewPager.OnPageChangeListener(){

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		
		View.OnClickListener nonClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		};
		@Override
		public void onPageSelected(int position) {
			
			// Stored first because initActivePage reads currentCursorPosition and takes no
			// argument.
			currentCursorPosition = position;
			initActivePage();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Uses the last selected page rather than the pager's current item, so the manual
			// calls in initList act on the page it found.
			int position = currentCursorPosition;
			
			MovieDetailAdapter adapter = (MovieDetailAdapter) getViewpager().getAdapter();
			// show the overlay on the current page, hide it on the neighbours
			for (int i = position-2; i <= position+2; i++) {
				final DetailsFragment pageFragment = adapter.getFragment(i);
				if (pageFragment == null || pageFragment.getView() == null) {
					continue;
				}
				
				if (i == position) {
					final LinearLayout layoutOverlay = (LinearLayout) pageFragment.getView().findViewById(
						R.id.layoutMovieDetailOverlay);
					
					// The current page's overlay appears only once scrolling has stopped. Both
					// updates are posted to the overlay's queue and run in the order posted, so
					// padding is added after the overlay becomes visible.
					if(state == ViewPager.SCROLL_STATE_IDLE){
						layoutOverlay.post(new Runnable() {
							
							@Override
							public void run() {
								layoutOverlay.setVisibility(View.VISIBLE);
							}
						});
						layoutOverlay.post(new Runnable() {
							
							@Override
							public void run() {
							pageFragment.addPaddingForOverlay(null);
							}
						});
					}
				}
				else{
					final LinearLayout layoutOverlay = (LinearLayout) pageFragment.getView().findViewById(
							R.id.layoutMovieDetailOverlay);
						
						// Neighbours lose their overlay in every scroll state, including mid-drag.
						layoutOverlay.post(new Runnable() {
							
							@Override
							public void run() {
								layoutOverlay.setVisibility(View.INVISIBLE);
							}
						});
					// When idle, neighbours scroll back to the top so they open at their start
					// when swiped to, and on tablets they get the cover. While the pager moves,
					// tablets take the cover off so the pages can be dragged freely.
					if(state == ViewPager.SCROLL_STATE_IDLE){
							ScrollView scrollMovieDetail = (ScrollView) pageFragment.getView().findViewById(
									R.id.scrollMovieDetail);
							scrollMovieDetail.scrollTo(0, 0);
							
						if(SkApplication.isTablet){
							disableFragment(pageFragment,i);
						}
					}
					else{
						
						if(SkApplication.isTablet){
							enableFragment(pageFragment, i);
						}
					}
								
				}	
					
			}
		}
		// Shows the cover over a partly visible neighbour, so a tap on it pages there with
		// animation instead of reaching the page's own controls.
		protected void disableFragment(final DetailsFragment fragment,final int position){
			final ViewGroup layoutFragmentDisabler = (ViewGroup) fragment.getView().findViewById(
				R.id.layoutFragmentDisabler);
			layoutFragmentDisabler.setVisibility(View.VISIBLE);
			layoutFragmentDisabler.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getViewpager().setCurrentItem(position,true);
				}
			});
			
		}
		// Hides the cover and replaces its page-switching listener with the no-op one.
		protected void enableFragment(final DetailsFragment fragment,final int position){
			final ViewGroup layoutFragmentDisabler = (ViewGroup) fragment.getView().findViewById(
				R.id.layoutFragmentDisabler);
			
			if(position > currentCursorPosition && position+1 <  cursorList.getCount()){
			}
			if(position < currentCursorPosition && position > -1){
			}
			
			
			
			layoutFragmentDisabler.setVisibility(View.GONE);
			layoutFragmentDisabler.setOnClickListener(nonClickListener);
		
		}
	};
    
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		
		setContentView(R.layout.movie_detail);
		// each page has its own heading and filter bar
		findViewById(R.id.layoutMovieHeading).setVisibility(View.GONE);
		findViewById(R.id.layoutMovieFilter).setVisibility(View.GONE);
		// The extra defaults to -1 when absent.
		movieId = getIntent().getIntExtra("com.evrara.tab.movieId",-1);
		
	}
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// The new id is kept in the field because getIntent still returns the first intent, as
		// setIntent is not called. onResume reads the field before the intent.
		movieId = intent.getIntExtra("com.evrara.tab.movieId",-1);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Example traces: an extra of 42 stores 42 globally. An extra of -1 leaves
		// SkApplication.movieId as it was. An id of 0 falls back to SkApplication.movieId, or
		// opens the list when that is also 0.
		if(movieId <= 0){
			movieId = getIntent().getIntExtra("com.evrara.tab.movieId",-1);
		}
		if(movieId > 0){
			SkApplication.movieId = movieId;
		}
		if(movieId == 0){
			if(SkApplication.movieId == 0)  
			{
				showMovieList();
				return;
			}
			else{
				movieId = SkApplication.movieId;
			}
		}
		//reset intent data so it wont find it if the user uses the back button
		getIntent().putExtra("com.evrara.tab.movieId",-1);
		
		// On the first resume the layout is not yet measured, so initList waits for the first
		// pre-draw. The measured size is saved there, and the tablet branch of initList compares
		// it and reads the pager's width. The listener keeps its own flag and returns true, so
		// drawing always continues.
		if(firstRun){			
			final LinearLayoutMain layoutMain = (LinearLayoutMain) findViewById(R.id.layoutMain);
			ViewTreeObserver vto = layoutMain.getViewTreeObserver();
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				boolean firstRun = true;
				@Override
				public boolean onPreDraw() {
					if (firstRun) {
						int w = layoutMain.getMeasuredWidth();
						int h = layoutMain.getMeasuredHeight();
						if (w > 0 && h > 0) {
							SkApplication.phoneWidth = w;
							SkApplication.phoneHeight = h;
						}						
						initList();					
						firstRun = false;
					}
					return true;
				}
			});
			firstRun = false;
		}
		else{
			initList();
		}
		
		
		// Runs on every resume: after 100 ms touches are allowed again, and the introduction is
		// shown if hasSeenActivityBefore returns false.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {		
				SkApplication.allowTouch=true;
				if(!hasSeenActivityBefore()){
					showIntroduction();
				}
			}
		}, 100);
		
	}
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Saves the font size and closes the cursor. Any exception is dropped so destruction is
		// not interrupted.
		try
			{
				SharedPreferences sharedPrefs = getSharedPreferences(SkApplication.PREFS_NAME, MODE_PRIVATE);
			    SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putInt("defaultFontSize", SkApplication.defaultFontSize);
				editor.commit();
				if(cursorList!=null){
					cursorList.close();
				}
			}
			catch (Exception e) {
				
			}
	}
	public SkViewPager getViewpager() {
		try{
		return (SkViewPager) findViewById(R.id.pager);
		}
		catch(Throwable e){
			throw e;
		}
	}		

	

	@Override
	public void initButtons() {
		initFooterButtons();
	}
	
	
	/**
	 * Copies the cinema text and time label onto the pages either side of the current one. An
	 * empty time name is shown as "Anytime". Each page has its own try block, so a failure on one
	 * still lets the other update.
	 */
	public void setNeighbourFilterText() {

		int position = currentCursorPosition;

		MovieDetailAdapter adapter = (MovieDetailAdapter) getViewpager().getAdapter();

		DetailsFragment fragment = adapter.getFragment(position - 1);
		TextView txtTime = null;
		View view = null;
		String timeName = SkApplication.timeName;
		if(timeName.equals("")){
			timeName = "Anytime";
		}

		if (fragment != null && fragment.getView() != null) {
			view = fragment.getView();
			try {
				
				setCinemaText(view);
				txtTime = (TextView) view.findViewById(R.id.textFilterTime);
				txtTime.setText(timeName);

			} catch (Exception e) {
			}
		}
		// get next page
		fragment = adapter.getFragment(position + 1);
		txtTime = null;


		if (fragment != null && fragment.getView() != null) {
			view = fragment.getView();
			try {
				
				setCinemaText(view);
				txtTime = (TextView) view.findViewById(R.id.textFilterTime);
				txtTime.setText(timeName);

			} catch (Exception e) {
			}
		}
	}

	/**
	 * With no movie chosen (SkApplication.movieId 0), the full list is used and its first row
	 * becomes the chosen movie. Otherwise getMoviesForId may loosen filters until the movie is in
	 * the list. An empty cursor opens the movie list instead.
	 */
	public void initList() {

		currentCursorPosition = 0;
		if(SkApplication.movieId == 0){
			cursorList = SkApplication.db.getMovies();
			if(!cursorList.moveToFirst()){
				 showMovieList();
				 return;
			}
			else{
				SkApplication.movieId = cursorList.getInt(cursorList.getColumnIndex("_id"));
			}
		}
		else{
			cursorList = getMoviesForId(SkApplication.movieId);
			if(!cursorList.moveToFirst()){
				 showMovieList();
				 return;
			}
		}
	
		MovieDetailAdapter adapter = new MovieDetailAdapter(getSupportFragmentManager(), cursorList);
		SkViewPager pager = getViewpager();

		if(pager == null){
			showMovieList();
			return;
		}
		
	
		

		float density = getResources().getDisplayMetrics().density;
		
	
		// In tablet landscape, judged by the saved width being greater than the saved height, each
		// page is forced to two thirds of the pager's width. A 1200 px pager gives 800 px pages.
		if(SkApplication.isTablet){
			
			if(SkApplication.phoneWidth > SkApplication.phoneHeight){
				final float percent = 0.6666667f;

				int imageWidth = (int) (pager.getMeasuredWidth() * percent);

				pager.setChildWidthForced(imageWidth);

			}
		}
		
		


		

		pager.setOnPageChangeListener(mOnPageChangeListener);

		// Scans for the first row whose _id matches and keeps that position. The scan still runs
		// to the end, leaving the cursor after the last row; initActivePage later moves it by
		// position. If no row matches, page 0 is used.
		if (SkApplication.movieId > 0) {
		
			int columnMovieId = cursorList.getColumnIndex("_id");
			// need to search for movie
			int moveToPosition = -1;
			cursorList.moveToFirst();
			while (!cursorList.isAfterLast()) {
				if (moveToPosition == -1) {
					int rowMovieId = cursorList.getInt(columnMovieId);
					if (SkApplication.movieId == rowMovieId) {
						moveToPosition = cursorList.getPosition();
					}
				}
				cursorList.moveToNext();
			}
			
			if (moveToPosition != -1) {
				pager.setCurrentItem(moveToPosition, false);
				currentCursorPosition = moveToPosition;
			} else {
				currentCursorPosition = 0;
				pager.setCurrentItem(0, false);
			}
		}

		try {
			pager.setAdapter(adapter);
			// The pager drops a current item set before this adapter, so the page found above is
			// set again now.
			pager.setCurrentItem(currentCursorPosition, false);
		} catch (Exception e) {
			// The movie list is shown on failure, but the finally block still runs.
			showMovieList();
		} finally {
			
			initStyle();
			initButtons();
			
			// The page-change callbacks are called by hand because the pager does not raise them
			// for the page shown first, the page found above.
			mOnPageChangeListener.onPageSelected(currentCursorPosition);
			// SETTLING first hides neighbour overlays and, on tablets, lifts their covers. IDLE
			// then shows the current overlay, scrolls the neighbours to the top and covers them
			// again.
			mOnPageChangeListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_SETTLING);
			mOnPageChangeListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		}

	}

	/**
	 * Depends on currentCursorPosition being in step with the pager.
	 */
	public DetailsFragment getCurrentPage() {
		MovieDetailAdapter adapter = (MovieDetailAdapter) getViewpager().getAdapter();
		return adapter.getFragment(currentCursorPosition);
	}

	@Override
	public void showAreaFilter() {
		getCurrentPage().showAreaFilter(false);
	}

	public void showAreaFilter(boolean forceToMovieId) {
		getCurrentPage().showAreaFilter(forceToMovieId);
	}
	/**
	 * The id only sets the flag: any positive id filters by movie, while 0 or -1 gives false. The
	 * parameter hides the field of the same name.
	 */
	@Override
	public void showAreaFilter(int movieId, int returnToList) {
		boolean filterByMovie = false;
		if(movieId > 0)filterByMovie = true;
		getCurrentPage().showAreaFilter(filterByMovie,returnToList);
	}

	/**
	 * This moves the shared cursor to the selected row and copies its id, name and restriction
	 * into SkApplication, so the fragments and the tracking event read the current movie, and
	 * keeps the id for onResume, so the pages come back on the movie last shown.
	 */
	protected void initActivePage() {
		int position = currentCursorPosition;

		MovieDetailAdapter adapter = (MovieDetailAdapter) getViewpager().getAdapter();


			cursorList.moveToPosition(position);
			SkApplication.movieId = cursorList.getInt(cursorList.getColumnIndex("_id"));
			movieId = SkApplication.movieId;
			SkApplication.movieName = cursorList.getString(cursorList.getColumnIndex("name"));
			// A tracking event is sent on every page selection, including the manual call from
			// initList.
			Tracker event = new Tracker("MovieDetail");
			event.addDefaults();	
			event.add("genreName", SkApplication.genreName);
			event.commit();
			
			String movieRestrictionReason = cursorList.getString(cursorList.getColumnIndex("restriction_reason"));
			String movieRestriction = cursorList.getString(cursorList.getColumnIndex("restriction"));

			if(movieRestriction != null){
				movieRestriction = movieRestriction.toUpperCase();
			}
			if(movieRestrictionReason != null){
				movieRestrictionReason = movieRestrictionReason.toUpperCase();
			}
			// A reason that contains PG turns the restriction into "PG" and removes PG from the
			// reason; a reason that holds "M" as a word of its own then appends "M" and drops that word.
			if(movieRestrictionReason != null && movieRestrictionReason.matches("(?i).*PG.*")){ //clean up restriction text
				// Example: a reason of "PG VIOLENCE" gives restriction "PG" and reason "
				// VIOLENCE". A reason of "PG M" gives "PG" and " M", and then "PGM" and " " in the
				// step below.
				movieRestriction = "PG";
				movieRestrictionReason = movieRestrictionReason.replace("PG", "");
			}
			if(movieRestrictionReason != null && movieRestrictionReason.matches("(?i).*\\bM\\b.*")){ //clean up restriction text
				// A null restriction counts as empty, so the rating becomes just "M".
				movieRestriction = (movieRestriction == null ? "" : movieRestriction) + "M";
				movieRestrictionReason = movieRestrictionReason.replaceAll("\\bM\\b", "");
			}
			
			// Example: a null restriction with reason "VIOLENCE" matches neither pattern and ends
			// as "TBA".
			if(movieRestriction== null || movieRestriction.equals("")){
				movieRestriction = "TBA";
			}
			SkApplication.movieRestriction = movieRestriction;
			SkApplication.movieRestrictionReason = movieRestrictionReason;
			
			DetailsFragment fragment = adapter.getFragment(position);

	
			// Sets up the selected page: it adds padding, tags the view with its position, binds
			// the buttons to the movie id, and adds a transparent, invisible FrameLayout with id
			// fragmentAreaDetail to the page's detail area.
			if (fragment != null && fragment.getView() != null) {
				final View view = fragment.getView();
				fragment.addPaddingForOverlay(view);
				view.setTag("fragmentView"+position);
				
				fragment.initFragmentButtons(Integer.toString(SkApplication.movieId),view);
				
				FrameLayout fragmentArea = new FrameLayout(this);
				
				fragmentArea.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				fragmentArea.setId(R.id.fragmentAreaDetail);
				fragmentArea.setBackgroundColor(Color.TRANSPARENT);
				fragmentArea.setVisibility(View.INVISIBLE);
			
				
				RelativeLayout layoutMovieDetailArea = (RelativeLayout) view.findViewById(R.id.layoutMovieDetailArea);
				
				layoutMovieDetailArea.addView(fragmentArea);
				
		        SkApplication.killOverlays(this);
				// On tablets the selected page is uncovered, all its filter controls are shown and
				// its search button is hidden.
				if (SkApplication.isTablet) {
					
					ViewGroup layoutFragmentDisabler = (ViewGroup) fragment.getView().findViewById(
						R.id.layoutFragmentDisabler);
					layoutFragmentDisabler.setVisibility(View.GONE);
					
					
					ViewGroup layoutMovieFilter = (ViewGroup) fragment.getView().findViewById(
							R.id.layoutMovieFilter);
					
					for(int i=0;i<layoutMovieFilter.getChildCount();i++){
						layoutMovieFilter.getChildAt(i).setVisibility(View.VISIBLE);					
					}
					
					ImageButton btnSearch = (ImageButton) view.findViewById(R.id.btnSearch);
					if(btnSearch != null){
						btnSearch.setVisibility(View.GONE);
					}
					
				}
			}
			
			// The previous page is covered on tablets and its filter controls hidden. Its
			// fragmentAreaDetail is removed so only the selected page holds that area.
			fragment = adapter.getFragment(position - 1);

			if (fragment != null && fragment.getView() != null) {
				
				SkApplication.killOverlays(this);
				
				if (SkApplication.isTablet) {
					ViewGroup layoutFragmentDisabler = (ViewGroup) fragment.getView().findViewById(
						R.id.layoutFragmentDisabler);
					layoutFragmentDisabler.setVisibility(View.VISIBLE);
					
					ViewGroup layoutMovieFilter = (ViewGroup) fragment.getView().findViewById(
							R.id.layoutMovieFilter);
					
					for(int i=0;i<layoutMovieFilter.getChildCount();i++){
						layoutMovieFilter.getChildAt(i).setVisibility(View.GONE);					
					}
					
				}
					
				FrameLayout fragmentArea = (FrameLayout)  fragment.getView().findViewById(
						R.id.fragmentAreaDetail);
				if(fragmentArea != null){
					ViewGroup fragmentAreaParent = (ViewGroup) fragmentArea.getParent();
					fragmentAreaParent.removeView(fragmentArea);
				}

			}
			// The next page gets the same treatment as the previous one.
			fragment = adapter.getFragment(position + 1);

			if (fragment != null && fragment.getView() != null) {
				
				SkApplication.killOverlays(this);
				
				if (SkApplication.isTablet) {
					ViewGroup layoutFragmentDisabler = (ViewGroup) fragment.getView().findViewById(
						R.id.layoutFragmentDisabler);
					layoutFragmentDisabler.setVisibility(View.VISIBLE);
					
					ViewGroup layoutMovieFilter = (ViewGroup) fragment.getView().findViewById(
							R.id.layoutMovieFilter);
					
					for(int i=0;i<layoutMovieFilter.getChildCount();i++){
						layoutMovieFilter.getChildAt(i).setVisibility(View.GONE);					
					}
					
				}
					
				
				FrameLayout fragmentArea = (FrameLayout)  fragment.getView().findViewById(
						R.id.fragmentAreaDetail);
				if(fragmentArea != null){
					ViewGroup fragmentAreaParent = (ViewGroup) fragmentArea.getParent();
					fragmentAreaParent.removeView(fragmentArea);
				}

			}
			
	}
	/**
	 * Returns false for a null or empty cursor, or one with no _id column. The cursor is left on
	 * the matching row, or after the last row when none matches.
	 */
	public boolean isMovieInList(int movieId,Cursor cursor)
	{
		if(cursor == null || cursor.getCount() < 1){
			return false;
		}
		int fieldId = cursor.getColumnIndex("_id");
			
		if(fieldId == -1){		
			return false;
		}
		 cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			
			int rowMovieId = cursor.getInt(fieldId);
			if(movieId == rowMovieId)
			{
				return true;
			}
			else{				
				cursor.moveToNext();			
			}			
		}
		return false;
	}
	/**
	 * Starts from the filtered list. For id 42 the query reads "SELECT movies.*,
	 * GROUP_CONCAT(cinema_ids) AS cinema_ids, GROUP_CONCAT(date) AS date FROM movies LEFT JOIN
	 * times ON movies._id = times.movie_id WHERE movies._id = 42 GROUP BY movies._id". It returns
	 * one row holding the movie's cinemas and dates.
	 */
	public Cursor getMoviesForId(int movieId)
	{
		Cursor cursorList = SkApplication.db.getMovies();
		
		String movieQuery = String.format("SELECT %1$s.*, GROUP_CONCAT(%2$s) AS %2$s, GROUP_CONCAT(%7$s) AS %7$s FROM %1$s LEFT JOIN %3$s ON %1$s.%4$s = %3$s.%5$s WHERE %1$s.%4$s = %6$s GROUP BY %1$s.%4$s", 
		"movies","cinema_ids","times","_id","movie_id",movieId,"date");
		
		
		// Ids of 0 or less skip the lookup, and the filtered list is returned as it is.
		if(movieId > 0){
			Cursor cursorMovie = SkApplication.db.rawQuery(movieQuery, null);
			//no point in looking any further as the cursor will be empty
			if(cursorMovie.moveToFirst()){
				
				// The movie exists but the current filters hide it, so the filters are loosened
				// one at a time.
				boolean foundInList = isMovieInList(movieId,cursorList);
				if(!foundInList){
					
					//check date to see if it is the problem
					if(SkApplication.timeId > 0){
						String displayTimes = cursorMovie.getString(cursorMovie.getColumnIndex("date"));

						if(displayTimes.indexOf("" + SkApplication.timeId) == -1){
							//movie isn't on this day any more so remove it and show all times
							SkApplication.timeId = 0;
							initTimeHeader();
							cursorList = SkApplication.db.getMovies();
							if(isMovieInList(movieId,cursorList)){
								return cursorList;
							}
						}
					}
					
					
					// A nouveau value of 1 means not commercial. Both shared flags are set to
					// match this movie's row.
					boolean isCommercial = cursorMovie.getInt(cursorMovie.getColumnIndex("nouveau")) == 1?false:true;		
					
					if(isCommercial != SkApplication.isCommercial){
						SkApplication.isCommercial = isCommercial;
					}
					
					boolean isComingSoon = cursorMovie.getInt(cursorMovie.getColumnIndex("coming_soon")) == 1?true:false;		
					
					if(isComingSoon != SkApplication.isComingSoon){
						SkApplication.isComingSoon = isComingSoon;
					}
					
					// Ids are looked up wrapped in commas: genreId 7 searches for ",7,", so a
					// genre of 17 does not match. If the genre is absent, the genre filter is
					// cleared.
					if(SkApplication.genreId != 0){
						String genreIds = cursorMovie.getString(cursorMovie.getColumnIndex("genre_ids"));
						
						String searchFor = String.format(",%s,", SkApplication.genreId);
						
						if(genreIds.indexOf(searchFor) == -1){
							SkApplication.genreId = 0;
							SkApplication.genreName = "";
						}
					}
					// A missing cinema clears the cinema filter and also the region and type
					// filters.
					if(SkApplication.cinemaId != 0){
						String cinemaIds = cursorMovie.getString(cursorMovie.getColumnIndex("cinema_ids"));
						
						String searchFor = String.format(",%s,", SkApplication.cinemaId);
						
						if(cinemaIds.indexOf(searchFor) == -1){
							SkApplication.cinemaId = 0;
							SkApplication.cinemaName = "";
							SkApplication.regionId = 0;
							SkApplication.regionName = "";
							SkApplication.type = 0;
							SkApplication.typeName = "";
							
							
							
						}
					}
					
					//reset list to check again
					cursorList = SkApplication.db.getMovies();
				}			
			}
		}
		
		return cursorList;
	}

	/**
	 * A result that is not OK goes to the base class for the type filter request. Any other
	 * request closes overlays and reruns onResume, which reloads the pages.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			if( requestCode == SkApplication.TYPE_FILTER_ACTIVITY_REQUEST_CODE){
				super.onActivityResult(requestCode, resultCode, data);
			}
			else{
				SkApplication.killOverlays(this);
				onResume();
			}
			return;
		}
		// The support library puts a fragment index in the upper 16 bits of codes for requests a
		// fragment starts, so only the lower 16 bits are compared.
		int fixedRequestCode = requestCode & 0xFFFF;
		if(fixedRequestCode == SkApplication.TYPE_FILTER_ACTIVITY_REQUEST_CODE){			
			super.onActivityResult(fixedRequestCode, resultCode, data);
		}
		else{
			// Other results go to the page on screen with the unmasked code. Any failure is
			// dropped.
			try{		
				SkViewPager pager = getViewpager();
				MovieDetailAdapter adapter = (MovieDetailAdapter) pager.getAdapter();
				DetailsFragment fragment = adapter.getFragment(pager.getCurrentItem());
				fragment.onActivityResult(requestCode, resultCode, data);
			}
			catch(Exception ex){
				
			}
			
		
		}
		
		
		
	}

	/**
	 * On the next pre-draw, and only once, scrolls the current page so the sharing button sits a
	 * third of the screen down. It then adds the introduction fragment to the full-screen overlay,
	 * passing the on-screen positions it should point at.
	 */
	private void showIntroduction(){
		final LinearLayoutMain layoutMain = (LinearLayoutMain) findViewById(R.id.layoutMain);
		ViewTreeObserver vto = layoutMain.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			boolean firstRun = true;
			@Override
			public boolean onPreDraw() {
				if (firstRun) {
					
					firstRun = false;
					final DetailsFragment fragDetails = getCurrentPage();
					if (fragDetails != null 
					    && fragDetails.getView() != null){
						final ScrollView scrollMovieDetail = (ScrollView) fragDetails.getView().findViewById(R.id.scrollMovieDetail);
						
						// sum the offsets of the sharing button up to the scroll view
						ImageView btnFacebook = (ImageView) fragDetails.getView().findViewById(R.id.btnFacebook);
						View viewScrollTo = btnFacebook;
						int scrollY = 0;	
						// Adds up each view's top until reaching the scroll view's direct child,
						// or a view whose parent is the root. For example, a button at 40 inside a
						// row at 900 gives 940, and on a 1800 px screen the scroll target becomes
						// 940 - 600 = 340.
						while(viewScrollTo.getParent() != scrollMovieDetail && viewScrollTo.getParent() != viewScrollTo.getRootView()){
							scrollY += viewScrollTo.getTop();
							viewScrollTo = (View) viewScrollTo.getParent();
						}
						int screenHeight = SkApplication.getScreenHeight(MovieDetailActivity.this);
						scrollY = scrollY - (screenHeight/3);
						final int scrollYfinal = scrollY;
						scrollMovieDetail.post(new Runnable() {
							@Override
							public void run() {
								scrollMovieDetail.scrollTo(scrollMovieDetail.getLeft(), scrollYfinal);
							}
						});
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						Fragment fragment = IntroductionMovieDetail.newInstance();
						ft.add(R.id.layoutFullScreenOverlay, fragment,	"introduction");
						
						Intent intent = new Intent();
						int scrollTopY = getRelativeTop(scrollMovieDetail);
						intent.putExtra("scrollTopY",scrollTopY);
						// The sharing position is the scroll view's top, raised by the button's
						// height and lowered by a third of the screen.
						intent.putExtra("sharingTop",scrollTopY - (btnFacebook.getHeight())+ (screenHeight/3));
						
						final ImageButton btnMovieDetailPlay = (ImageButton) fragDetails.getView().findViewById(R.id.btnMovieDetailPlay);
						int trailerX = getRelativeLeft(btnMovieDetailPlay);
						int trailerY =  getRelativeTop(btnMovieDetailPlay);
										
						intent.putExtra("trailerX",trailerX);
						intent.putExtra("trailerY",trailerY);
						
						final Button btnMovieDetailBook = (Button) fragDetails.getView().findViewById(R.id.btnMovieDetailBook);
						int bookX = getRelativeLeft(btnMovieDetailBook);
						int bookY =  getRelativeTop(btnMovieDetailBook);
						
						// The book target is raised by one button height.
						bookY = bookY - (btnMovieDetailBook.getHeight());
						
						intent.putExtra("bookY",bookY);
						intent.putExtra("bookX",bookX);
						
						((IntroductionMovieDetail) fragment).setTutorialCompleteListener(new TutorialComplete() {
							
							@Override
							public void onComplete() {
								promptLogin();
							}
						});
						// The extras bundle becomes the fragment's arguments before the commit.
						// The commit is still allowed after the state has been saved.
						fragment.setArguments(intent.getExtras());
						ft.commitAllowingStateLoss();
					}
				}
				return true;
			}
		});
	}
	
}
