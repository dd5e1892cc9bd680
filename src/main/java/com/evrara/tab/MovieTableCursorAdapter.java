/*
 * Builds poster cells for MovieTableLayout from a cursor of movies. newView inflates a cell, fills
 * it from the cursor's current row, adds it to the given parent and returns null, so the parent
 * must be a row whose own parent is a TableLayout. The poster size is worked out once, from screen
 * height minus the header, filter and footer bars and the number of rows. That size is cached in
 * fields and reused by blankView for invisible filler cells. getBiggestListImageWidth repeats the
 * width calculation without an adapter, using the row count from resources.
 */
package com.evrara.tab;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MovieTableCursorAdapter extends SimpleCursorAdapter {

	@SuppressWarnings("unused")
	public final String TAG = this.getClass().getSimpleName();

	/**
	 * Column names given to SimpleCursorAdapter; because to is empty its own binding maps no
	 * columns, and cells are filled in newView.
	 */
	static final String[] from = { "_id", "name",
			"genre_ids",
			"restriction_reason",
			"restriction",
			"large_image",
			"hi_480",
			"lo_480",
			"hi_320",
			"lo_320",
			"release_date"
			};
	static final int[] to = new int[] { };

	private LayoutInflater mLayoutInflater;
	private Cursor mCursor;
	/**
	 * Cached cell sizes; 0 means they have not been computed yet.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	private int numberOfRows = 0;
	private int bannerHeight = 0;

	Calendar today = Calendar.getInstance();
	SimpleDateFormat simpleDateFormat;

	/**
	 * Column indexes are resolved once; getColumnIndex gives -1 for a column the cursor lacks.
	 */
	private int indId;
	private int indName;
	private int indMediumImage;
	private int indReleaseDate;
	private int indGenreIds;
	private int indCinemaPrestigeIds;

	private TableRow.LayoutParams cellLayoutParams = null;

	public MovieTableCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
		super(context, R.layout.movie_list_cell, cursor, from, to);

		mCursor = cursor;
		mLayoutInflater = LayoutInflater.from(context);

		indId = mCursor.getColumnIndex("_id");
		indName = mCursor.getColumnIndex("name");
		indMediumImage = mCursor.getColumnIndex("medium_image");
		indReleaseDate = mCursor.getColumnIndex("release_date");
		indGenreIds = mCursor.getColumnIndex("genre_ids");
		indCinemaPrestigeIds = mCursor.getColumnIndex("cinema_prestige_ids");

		// One LayoutParams instance is shared by every cell.
		cellLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);

		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mLayoutInflater.inflate(R.layout.movie_list_cell, null, false);

		TextView textMovieListName = (TextView) view.findViewById(R.id.textMovieMainName);
		ImageView imageMovieList = (ImageView) view.findViewById(R.id.imageMovieList);
		TextView textMovieListImageUrl = (TextView) view.findViewById(R.id.textMovieListImageUrl);

		// Reads from the stored cursor, not the cursor argument, so the caller must have
		// positioned that same cursor on the wanted row.
		String movieId = mCursor.getString(indId);
		String movieName = mCursor.getString(indName);
		String imageUrl = mCursor.getString(indMediumImage);
		String releaseDate = mCursor.getString(indReleaseDate);
		String genreIds = mCursor.getString(indGenreIds);
		String movieComing = mCursor.getString(mCursor.getColumnIndex("coming_soon"));
		int performanceCount = mCursor.getInt(mCursor.getColumnIndex("performance_count"));
		String cinemaPrestigeIds = mCursor.getString(indCinemaPrestigeIds);

		// A tap opens the movie's detail screen, using the parsed _id and the hosting
		// BaseActivity.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((BaseActivity) view.getContext()).showMovieDetail( Integer.parseInt(movieId) );
			}
		});

		// Sizes are computed on the first cell and again whenever any cached value is 0.
		if (MovieTableCursorAdapter.this.numberOfRows == 0 || MovieTableCursorAdapter.this.imageHeight == 0 || MovieTableCursorAdapter.this.imageWidth == 0 || MovieTableCursorAdapter.this.bannerHeight == 0) {
			final float scale = context.getResources().getDisplayMetrics().density;
			final int posterWidth = 540;
			final int posterHeight = 802;
			final double desiredRatio = (double) posterWidth / (double) posterHeight;

			// Converts dp to pixels, and adding 0.5 before truncating rounds to the nearest pixel.
			final int genreHeight = (int) (SkApplication.heightMovieHeader * scale + 0.5f);
			final int filterHeight = (int) (SkApplication.heightFilter * scale + 0.5f);
			final int footerHeight = (int) (SkApplication.heightFooter * scale + 0.5f);

			final int paddingHeight = (int) (6 * scale + 0.5f);
			final int screenHeight = SkApplication.getScreenHeight(context);

			// The row count is the number of children of the TableLayout that holds the parent
			// row.
			MovieTableCursorAdapter.this.numberOfRows = ((TableLayout) parent.getParent()).getChildCount();

			int orientation = context.getResources().getConfiguration().orientation;

			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Both orientations use the same formula. Example at scale 1: screen 1200, bars
				// totalling 300, 2 rows and padding 6 give (900 / 2) - 6 = 444. The width is then
				// ceil(444 × 540 / 802) = 299 and the banner is ceil(444 / 3) = 148.
				MovieTableCursorAdapter.this.imageHeight = ((screenHeight - (genreHeight + filterHeight + footerHeight)) / MovieTableCursorAdapter.this.numberOfRows) - paddingHeight;
			} else {
				MovieTableCursorAdapter.this.imageHeight = ((screenHeight - (genreHeight + filterHeight + footerHeight)) / MovieTableCursorAdapter.this.numberOfRows) - paddingHeight;
			}

			MovieTableCursorAdapter.this.imageWidth = (int) Math.ceil(MovieTableCursorAdapter.this.imageHeight * desiredRatio);
			MovieTableCursorAdapter.this.bannerHeight = (int) Math.ceil(MovieTableCursorAdapter.this.imageHeight / 3.0);
		}

		RelativeLayout.LayoutParams lpImage = (RelativeLayout.LayoutParams) imageMovieList.getLayoutParams();
		lpImage.width = MovieTableCursorAdapter.this.imageWidth;
		lpImage.height = MovieTableCursorAdapter.this.imageHeight;
		imageMovieList.setLayoutParams(lpImage);

		imageMovieList.getParent();

		textMovieListImageUrl.setText(imageUrl);
		textMovieListName.setText( movieName.toUpperCase() );

		int bannerResource;
		// A coming-soon movie that already has showings gets the book-now banner; otherwise
		// getBannerResource decides, and -1 means no banner.
		if (SkApplication.isComingSoon && performanceCount > 0) {
			bannerResource = R.drawable.book_now_large;
		} else {
			bannerResource = SkApplication.getBannerResource(releaseDate, movieComing, false);
		}

		if (bannerResource != -1) {
			ImageView imageMovieListBanner = (ImageView) view.findViewById(R.id.imageMovieListBanner);
			imageMovieListBanner.setImageResource(bannerResource);
			imageMovieListBanner.setVisibility(View.VISIBLE);
		}

		// Wrapping the list in commas makes the match exact. Cinema 12 matches ",3,12," but not
		// ",112,".
		if (SkApplication.cinemaId != 0 && cinemaPrestigeIds != null) {
			cinemaPrestigeIds = "," + cinemaPrestigeIds + ",";

			if (cinemaPrestigeIds.contains("," + SkApplication.cinemaId + ",")) {
				ImageView imageMovieListPrestige = (ImageView) view.findViewById(R.id.imageMoviePrestige);
				imageMovieListPrestige.setImageResource(R.drawable.prestige_small);
				imageMovieListPrestige.setVisibility(View.VISIBLE);
			}
		}

		// At most one badge is shown, and the IMAX name checks take priority over the 3D genre.
		if (movieName.toLowerCase().contains("imax 3d -")) {

			ImageView imageMovieListImax3d = (ImageView) view.findViewById(R.id.imageMovieListImax3d);
			imageMovieListImax3d.setVisibility(View.VISIBLE);

		} else if (movieName.toLowerCase().contains("imax -")) {

			ImageView imageMovieListImax = (ImageView) view.findViewById(R.id.imageMovieListImax);
			imageMovieListImax.setVisibility(View.VISIBLE);

		} else if (genreIds.indexOf("," + SkApplication.DATA_GENRE_ID_3D + ",") != -1) {

			ImageView imageMovieList3d = (ImageView) view.findViewById(R.id.imageMovieList3d);
			imageMovieList3d.setVisibility(View.VISIBLE);

		}

		view.setLayoutParams(cellLayoutParams);
		// The cell adds itself to the parent row, which is why the method returns null.
		parent.addView(view);

		return null;
	}

	/**
	 * Adds an invisible cell with the cached poster size so a short row keeps its layout. It
	 * relies on newView having computed the sizes first, or the image is 0 by 0.
	 */
	public void blankView(Context context, ViewGroup parent) {
		View view = mLayoutInflater.inflate(R.layout.movie_list_cell, parent, false);

		view.setOnClickListener(null);

		ImageView imageMovieList = (ImageView) view.findViewById(R.id.imageMovieList);
		RelativeLayout.LayoutParams lpImage = (RelativeLayout.LayoutParams) imageMovieList.getLayoutParams();
		lpImage.width = MovieTableCursorAdapter.this.imageWidth;
		lpImage.height = MovieTableCursorAdapter.this.imageHeight;
		imageMovieList.setLayoutParams(lpImage);

		view.setVisibility(View.INVISIBLE);

		parent.addView(view);

		return;
	}

	public static int getBiggestListImageWidth(Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		final int posterWidth = 540;
		final int posterHeight = 802;
		final double desiredRatio = (double) posterWidth / (double) posterHeight;
		// Falls back to 2 rows if the resource value does not parse as an integer.
		int numberOfRows = 2;

		try {
			numberOfRows = Integer.parseInt(context.getString(R.integer.movielist_rows));
		} catch (NumberFormatException ex) {

		}

		final int genreHeight = (int) (SkApplication.heightMovieHeader * scale + 0.5f);
		final int filterHeight = (int) (SkApplication.heightFilter * scale + 0.5f);
		final int footerHeight = (int) (SkApplication.heightFooter * scale + 0.5f);

		final int paddingHeight = (int) (6 * scale + 0.5f);
		final int screenHeight = SkApplication.getScreenHeight(context);

		// Same formula as newView, so the result matches the width newView sets when the table has
		// this many rows.
		int imageHeight = ((screenHeight - (genreHeight + filterHeight + footerHeight)) / numberOfRows) - paddingHeight;
		return (int) Math.ceil(imageHeight * desiredRatio);
	}
}
