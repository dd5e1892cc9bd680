/*
 * Lets the user type a movie title and pick from suggestions served by SearchCursorAdapter, which
 * also acts as its own FilterQueryProvider. Picking a row whose id is not "0" hides the keyboard,
 * stores the movie in SkApplication, logs a tracker event, runs setCinemaSettings and opens the
 * movie detail screen. setCinemaSettings clears the chosen cinema when the movie has no times
 * there and flags coming-soon movies. The adapter, listeners and keyboard pop-up are set up again
 * on every resume.
 */
package com.evrara.tab;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class SearchActivity extends BaseActivity
{
  public final String TAG = getClass().getSimpleName();

  private static final boolean DEBUG = false;
  
  /**
   * Maps the cursor's name and _id columns onto the two TextViews of a suggestion row; the click
   * handler reads the id back from the second one.
   */
  static final String[] from = { "name", "_id" };
  static final int[] to = { R.id.textSearchSuggestionName, R.id.textSearchSuggestionId };

  private AutoCompleteTextView autoSearch;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.movie_search);
  }

  @Override
  public void onResume() {
    super.onResume();

    autoSearch = (AutoCompleteTextView)findViewById(R.id.autoSearch);
    // The adapter starts with no cursor; rows appear only once the filter returns its first query.
    SearchCursorAdapter adapter = new SearchCursorAdapter(this, R.layout.movie_search_item, null, from, to);
    autoSearch.setAdapter(adapter);
    autoSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> listView, View view,
    		  int position, long id) {

    	// The id is read from the row's TextView. The placeholder rows for "enter 2 or more
    	// characters" and "No results" carry _id 0, which the check below ignores.
    	TextView textId=(TextView)view.findViewById(R.id.textSearchSuggestionId);
        TextView textSearchSuggestionName=(TextView)view.findViewById(R.id.textSearchSuggestionName);

        String movieId = (String)textId.getText();
       
        if(!movieId.equals("0"))
        {
        	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(autoSearch.getWindowToken(), 0);

        	SkApplication.movieId = Integer.parseInt(movieId);
        	SkApplication.movieName = (String)textSearchSuggestionName.getText();
        	
        	Tracker event = new Tracker("SearchClick");
        	event.add("movieName", SkApplication.movieName);
        	event.commit();	
        	
        	setCinemaSettings();
        	showMovieDetail(Integer.parseInt(movieId));
        	
        }
      }
     }
    );

    // Returning an empty string means picking a suggestion puts no text into the search field.
    adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
      public String convertToString(Cursor cursor) {
        return "";
      }
    });

    // Each typed constraint is sent to the adapter's own runQuery.
    adapter.setFilterQueryProvider(adapter);

    initStyle();
    
    final Runnable r = new Runnable() 
    {
        public void run() 
        {
      	  InputMethodManager keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
      	  keyboard.showSoftInput(autoSearch, 0);
        }
    }; 

    autoSearch.postDelayed(r, 200);

    SkApplication.allowTouch = true;
  }

  public void setCinemaSettings()
  {
		MovieDbAdapter movieDb = new MovieDbAdapter(getBaseContext());
		
		// For movieId 42 this builds: SELECT movies.*, GROUP_CONCAT(cinema_ids) AS cinema_ids FROM
		// movies LEFT JOIN times ON times.movie_id = movies._id WHERE movies._id = 42 GROUP BY
		// movies._id. The LEFT JOIN still yields a row, with null cinema_ids, for a movie that has
		// no times.
		String sqlCinemaIds = String.format(
				"SELECT %1$s.*, GROUP_CONCAT(%2$s) AS %2$s FROM %1$s LEFT JOIN %3$s ON %3$s.%4$s = %1$s.%5$s WHERE %1$s.%5$s = %6$s GROUP BY %1$s.%5$s",
				"movies",
				"cinema_ids",
				"times",
				"movie_id",
				"_id",
				SkApplication.movieId
				);

		Cursor cursor = movieDb.rawQuery(sqlCinemaIds, null);

		int colIndexCinemaIds = cursor.getColumnIndex("cinema_ids");

		// When no movies row matches, the cinema settings are left as they are.
		if( cursor.moveToFirst() ) {
			String cinemaIds = cursor.getString(colIndexCinemaIds);
			
			// times stores each cinema_ids list wrapped in commas, so every id in the
			// GROUP_CONCAT has a comma on each side and the check matches whole ids.
			if (cinemaIds==null || 
					!cinemaIds.contains(","+SkApplication.cinemaId+","))
			{
				//reset cinema
		    	SkApplication.cinemaName = "Select Cinema";
		    	// With cinemaId 7 and cinema_ids ",3,7,,12," the check finds ",7," and keeps the
		    	// cinema. With cinemaId 1, ",1," does not match inside 12, so this reset runs.
		    	SkApplication.typeName = "";
		    	SkApplication.type = 0;
		    	SkApplication.cinemaId = 0;
			}
		}
		
		//COMING SOON OVERRIDE
		if (cursor.getString(cursor.getColumnIndex("coming_soon")).equals("1"))
	    {
			// This method sets isComingSoon to true but never back to false. The cinema name is
			// replaced only when it still holds the reset value.
			SkApplication.isComingSoon = true;
			if (SkApplication.cinemaName.equals("Select Cinema"))
				SkApplication.cinemaName = "Coming Soon";
	    }
  } 

  @Override
  public void initButtons()
  {
	  Button btnClear = (Button)findViewById(R.id.btnSearchClear);
	  ImageButton btnSearchClose = (ImageButton)findViewById(R.id.btnSearchClose);

	  btnClear.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
		  autoSearch.setText("");
	  }});

	  btnSearchClose.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
		  showMovieList();
	  }});

	  // The footer buttons are wired after the two search buttons.
	  initFooterButtons();
  }

  @Override
  public void initStyle()
  {
	  super.initStyle();
	  
      LinearLayout layoutMovieSearch = (LinearLayout)findViewById(R.id.layoutMovieSearch);
      if( layoutMovieSearch != null ) {
      	// A commercial app of any type but 3 gets the standard search-bar artwork; otherwise the
      	// "n_" variant is used. The close button below follows the same rule.
      	if( SkApplication.isCommercial && SkApplication.type != 3 )
      		layoutMovieSearch.setBackgroundResource(R.drawable.bkg_searchbar);
      	else
      		layoutMovieSearch.setBackgroundResource(R.drawable.n_bkg_searchbar);
      }
      
      Button btnSearchClear = (Button)findViewById(R.id.btnSearchClear);
	  SkApplication.styleButton(btnSearchClear);
	  
	  ImageButton btnSearchClose = (ImageButton)findViewById(R.id.btnSearchClose);
      if( btnSearchClose != null ) {
      	if( SkApplication.isCommercial && SkApplication.type != 3 )
      		btnSearchClose.setImageResource(R.drawable.btn_close);
      	else
      		btnSearchClose.setImageResource(R.drawable.n_btn_close);
      }	  
  }
}
