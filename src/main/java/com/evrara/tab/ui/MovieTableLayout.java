package com.evrara.tab.ui;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evrara.tab.MovieTableCursorAdapter;
import com.evrara.tab.R;
import com.evrara.tab.SkApplication;

/**
 * The movie poster grid: numRows rows filled column by column, left to right, from the adapter's
 * cursor; the last column is padded with blank cells.
 */
public class MovieTableLayout extends TableLayout {

	private MovieTableCursorAdapter mAdapter;

	public MovieTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMyAdapter(MovieTableCursorAdapter adapter) {
		mAdapter = adapter;
	}

	public void setMyAdapter(MovieTableCursorAdapter adapter, int numRows) {
		setMyAdapter(adapter);
		// Old rows go first, so that a second call replaces the grid instead of appending to it.
		removeAllCells();
		for (int i = 0; i < numRows; i++) {
			addView(new TableRow(getContext()));
		}

		// The adapter's newView reads its own cursor, so that cursor is moved to each movie.
		Cursor cursor = adapter.getCursor();
		// numRows must be at least 1, or the rounding below divides by zero.
		int count = cursor.getCount();
		// Rounds count up to a full column: 7 movies in 3 rows gives 9 cells, the last two blank.
		int cells = (count + numRows - 1) / numRows * numRows;
		for (int i = 0; i < cells; i++) {
			// Cell i goes to row i % numRows, so each column fills top to bottom before the next
			// one starts.
			ViewGroup row = (ViewGroup) getChildAt(i % numRows);
			if (i < count) {
				cursor.moveToPosition(i);
				adapter.newView(getContext(), cursor, row);
			} else {
				adapter.blankView(getContext(), row);
			}
		}
	}

	public void removeAllCells() {
		removeAllViews();
	}

	/**
	 * Loads each poster from the URL its cell holds; blank cells are skipped.
	 */
	public void loadImages() {
		for (int r = 0; r < getChildCount(); r++) {
			ViewGroup row = (ViewGroup) getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				View cell = row.getChildAt(c);
				// Only visible cells are loaded, and each must hold both the URL text view and the
				// image view.
				if (cell.getVisibility() == View.VISIBLE) {
					TextView textMovieListImageUrl = (TextView) cell.findViewById(R.id.textMovieListImageUrl);
					ImageView imageMovieList = (ImageView) cell.findViewById(R.id.imageMovieList);
					SkApplication.imageLoader.displayImage(textMovieListImageUrl.getText().toString(), imageMovieList);
				}
			}
		}
	}
}
