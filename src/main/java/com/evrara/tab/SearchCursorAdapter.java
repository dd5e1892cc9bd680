package com.evrara.tab;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Serves as both the list adapter and its own filter; each query's cursor is swapped in by the base
 * class on the UI thread.
 */
public class SearchCursorAdapter extends SimpleCursorAdapter implements FilterQueryProvider
{
  Context mContext = null;
  LayoutInflater mLayoutInflater;

  int columnIndexName = -1;
  int columnIndexId = -1;

  // The cursor the list shows, read again at each getView
  Cursor mCursor = null;

  MovieDbAdapter movieDb;

  public SearchCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
  {
    super(context, layout, c, from, to);

    mContext = context;
    mLayoutInflater = LayoutInflater.from(context);

    movieDb = new MovieDbAdapter(context);

    mCursor = c;
  }
	  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView; // Reuse
	  
    if (v==null)
    {
      v = mLayoutInflater.inflate(R.layout.movie_search_item, null);

      SearchViewHolder holder = new SearchViewHolder();
      holder.txtName = (TextView)v.findViewById(R.id.textSearchSuggestionName);
      holder.txtId = (TextView)v.findViewById(R.id.textSearchSuggestionId);

      v.setTag(holder);
    }

    // Reads the cursor the base class shows; a query still running on the filter thread does not
    // change it.
    mCursor = getCursor();
    if( mCursor.moveToPosition(position) ) {
      // Column indexes are looked up once and cached. Every query returns _id and name, so the
      // cached indexes stay valid.
      if( columnIndexName == -1 ) {
        columnIndexName = mCursor.getColumnIndex("name");
      }
      if( columnIndexId == -1 ) {
        columnIndexId = mCursor.getColumnIndex("_id");
      }

      SearchViewHolder holder = (SearchViewHolder)v.getTag();
      holder.txtName.setText(mCursor.getString(columnIndexName));
      holder.txtId.setText(mCursor.getString(columnIndexId));

      if( !SkApplication.isCommercial || SkApplication.type == 3 ) {
  		v.setBackgroundResource(R.drawable.n_list_item_hover);
  		holder.txtName.setTextAppearance(parent.getContext(), R.style.NMediumExpandableHeading);
      }
    }             
    else {
    	// Returning null from getView makes the list throw, so this relies on the position always
    	// being in range.
    	v = null;
    }

    return v;
  }

  public Cursor getMoviesByTitle(String constraint) throws SQLException
  {
	String queryString = null;
	String[] selectionArgs = null;
	Cursor cursor;
	
    if( constraint == null ) {
      constraint = "";
    }

    queryString = String.format(
    		"SELECT %s, %s, %s FROM %s",
    		"_id",
    		"name",
    		"coming_soon",
    		"movies"
    		);
    
    // Fewer than 2 characters gives one hint row with id 0 instead of searching.
    if( constraint.length() < 2 ) {
    	queryString = String.format("SELECT 0 AS _id, \"Please enter 2 or more characters to start searching.\" AS name;", "_id", "name", constraint);
    	cursor = movieDb.rawQuery(queryString, null);
        cursor.moveToFirst();    
    }
    else {
    	if( !constraint.equals("") ) {
		    queryString += " WHERE name LIKE ? ORDER BY name";
		
			// Surrounding spaces are trimmed only here; the length check above counts them.
			selectionArgs = new String[] { "%" + constraint.trim() + "%"};
    	}
		
		try {
			cursor = movieDb.rawQuery(queryString, selectionArgs);
			
			// If cursor for 'rawQuery' call is null or empty, then set query string to display no results found.
		    if( null == cursor || 0 == cursor.getCount() ) {
		    	// The search text is bound as a parameter so quotes in it can't break the query
		    	queryString = "SELECT 0 AS _id, ? AS name;";
		    	cursor = movieDb.rawQuery(queryString, new String[] { String.format("No results for '%s'", constraint) });
		        cursor.moveToFirst();
		    }
			else {
				// Otherwise set the cursor to its first position
				cursor.moveToFirst();
			}
		} catch (SQLException ex) {
			throw ex;
		}
    }

    return cursor;
  }
	   
  @Override
  public Cursor runQuery(CharSequence constraint)
  {
    // A null constraint, for example after clearing the field, is treated as empty and shows the
    // hint row.
    return getMoviesByTitle(constraint != null ? constraint.toString() : "");
  }
	  
  static class SearchViewHolder
  {
    TextView txtName;
    TextView txtId;
    TextView comingId;
  }
}
