/*
 * Shows movie posters in a horizontally scrolling table, filtered by shared SkApplication fields
 * (genre, time, cinema, coming soon), above a row of genre tabs. onResume rebuilds the list
 * through initList, which queries SkApplication.db.getMovies, drops filters one at a time while
 * the result is empty, and hands the cursor to MovieTableCursorAdapter and MovieTableLayout. The
 * genre tabs are built from the genres of all movies that match the other filters. Tapping a tab
 * writes genreId and genreName into SkApplication and calls initList again, and highlightGenre
 * marks the chosen tab. Results from the filter activities update the same shared fields and then
 * call onResume, and a first visit overlays an introduction fragment placed using measured view
 * positions.
 */
package com.evrara.tab;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evrara.tab.interfaces.TutorialComplete;
import com.evrara.tab.ui.LinearLayoutMain;
import com.evrara.tab.ui.MovieTableLayout;

public class MovieListActivity extends BaseActivity  {

	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;

	@SuppressWarnings("unused")
	private final String TAG = this.getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.movie_list);

		// In coming-soon mode no cinema or type applies, so both are cleared before the list is
		// built.
		if (SkApplication.isComingSoon) {
			SkApplication.cinemaId = 0;
			SkApplication.cinemaName = "";

			SkApplication.type = 0;
			SkApplication.typeName = "";
		}

		// Clears the selected movie so no earlier selection remains while the list is shown.
		SkApplication.movieId = 0;
		SkApplication.movieName = "";
		SkApplication.movieRestriction = "";
		SkApplication.movieRestrictionReason = "";
	}

	@Override
	public void onResume() {
		super.onResume();

		// The current genre name is logged each time the screen resumes, including when
		// onActivityResult calls onResume directly.
		Tracker event = new Tracker("MovieList");
        event.addDefaults();
        event.add("genreName", SkApplication.genreName);
		event.commit();

		// Any exception from initList is swallowed, so a failed query, a bad row count or a
		// missing view leaves the table as it was and the introduction check still runs.
		try {
			initList();
		} catch (Exception e) {
		}

		// The introduction is shown only when hasSeenActivityBefore returns false.
		if (!hasSeenActivityBefore()) {
			showIntroduction();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Removes the cells and detaches the adapter when the activity is destroyed.
		MovieTableLayout tableMovies = (MovieTableLayout) findViewById(R.id.tableMovies);
		tableMovies.removeAllCells();
		tableMovies.setMyAdapter(null);
	}

	@Override
	public void initButtons() {
		super.initButtons();

		ImageButton btnSearch = (ImageButton) findViewById(R.id.btnSearch);
		if (btnSearch != null) {
			btnSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSearch();
				}
			});
		}
	}

	@Override
	public void initStyle() {
		super.initStyle();

		int backgroundColor;

		ViewGroup layoutBackground = (ViewGroup) findViewById(R.id.fragmentArea);

		// Type 3 takes the green colour, the same as non-commercial mode; the same test picks the
		// drawables in the genre header and highlight.
		if (SkApplication.isCommercial && SkApplication.type != 3) {
			backgroundColor = SkApplication.getColor("backgroundBlueAlt");
		} else {
			backgroundColor = SkApplication.getColor("backgroundGreenAlt");
		}

		if (layoutBackground != null) {
			layoutBackground.setBackgroundColor(backgroundColor);
		}
	}

	private void initList() {
		// Coming-soon mode clears cinema, type and region and labels the cinema filter "Coming
		// Soon".
		if (SkApplication.isComingSoon) {
			SkApplication.cinemaId = 0;
			SkApplication.cinemaName = "Coming Soon";

			SkApplication.type = 0;
			SkApplication.typeName = "";

			SkApplication.regionId = 0;
			SkApplication.regionName = "";

			TextView textFilterCinema = (TextView) findViewById(R.id.textFilterCinema);
			textFilterCinema.setText("Coming Soon");
		}

		// Re-querying after each reset depends on getMovies reading these SkApplication fields.
		// Filters are dropped in a fixed order (genre, then time, then coming soon), each only
		// while the result is still empty. Example: genre 5 and time 2 match nothing, so genreId
		// becomes 0 and the query reruns; if that is still empty, timeId is cleared too. The
		// cleared values stay in SkApplication.
		Cursor cursorList = SkApplication.db.getMovies();
		if (cursorList.getCount() == 0 && SkApplication.genreId > 0) {
			// no movies found, remove genre filter

			SkApplication.genreId = 0;
			cursorList = SkApplication.db.getMovies();
		}

		if (cursorList.getCount() == 0 && SkApplication.timeId > 0) {
			// no movies found, remove time filter

			SkApplication.timeId = 0;
			SkApplication.timeName = "";
			cursorList = SkApplication.db.getMovies();
		}

		if (cursorList.getCount() == 0 && SkApplication.isComingSoon) {
			// no movies found, remove coming soon filter

			SkApplication.isComingSoon = false;
			cursorList = SkApplication.db.getMovies();
		}

		MovieTableLayout tableMovies = (MovieTableLayout) findViewById(R.id.tableMovies);

		MovieTableCursorAdapter moviePosterCursorAdapter = new MovieTableCursorAdapter(this, R.layout.movie_list_cell, cursorList, MovieTableCursorAdapter.from, MovieTableCursorAdapter.to);

		// The row count comes from a resource read as a string and parsed; a NumberFormatException
		// reaches the catch in onResume.
		int numRows = Integer.parseInt(getString(R.integer.movielist_rows));

		tableMovies.setMyAdapter(moviePosterCursorAdapter, numRows);

		HorizontalScrollView scrollMovieList = (HorizontalScrollView) findViewById(R.id.scrollMovieList);
		// Scrolls back to the left edge so a rebuilt list starts at its first poster.
		scrollMovieList.fullScroll(View.FOCUS_LEFT);

		// Images load only after the adapter has created the cells.
		tableMovies.loadImages();
	}


	@Override
	public void initMovieHeader() {
		// The movie header on this screen is the genre tab row.
		initGenreSearchHeader();
	}

	public void initGenreSearchHeader() {
		TableRow rowGenreFilter = (TableRow) findViewById(R.id.rowGenreFilter);
		if (rowGenreFilter != null) {
			// Clearing the row first keeps repeated calls from duplicating tabs.
			rowGenreFilter.removeAllViews();

			HorizontalScrollView scrollGenreBackground = (HorizontalScrollView) findViewById(R.id.scrollGenreBackground);
			if (SkApplication.isCommercial && SkApplication.type != 3) {
				scrollGenreBackground.setBackgroundResource(R.drawable.bkg_topbar1);
			} else {
				scrollGenreBackground.setBackgroundResource(R.drawable.n_bkg_topbar1);
			}

			// The first tab selects all genres, and its separator is hidden because nothing
			// precedes it.
			final View genreFilterOptionAll = getLayoutInflater().inflate(R.layout.genre_filter, rowGenreFilter, false);
			genreFilterOptionAll.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));

			TextView textGenreFilterAll = (TextView) genreFilterOptionAll.findViewById(R.id.textGenreFilterName);
			textGenreFilterAll.setText(getString(R.string.filterAllGenres));

			View genreFilterSeperator = genreFilterOptionAll.findViewById(R.id.genreFilterSeperator);
			genreFilterSeperator.setVisibility(View.GONE);

			// Tags of the form "genreId" plus the id let highlightGenre(int) find a tab; the all
			// tab uses 0, the value genreId holds when no genre is chosen.
			genreFilterOptionAll.setTag("genreId0");
			genreFilterOptionAll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					final int currentGenreId = SkApplication.genreId;

					SkApplication.genreId = 0;
					SkApplication.genreName = "ALL MOVIES";

					// The list is rebuilt only if the genre actually changed, so tapping the all
					// tab again has no effect.
					if (currentGenreId != SkApplication.genreId) {
						TextView textFilterGenre = (TextView) findViewById(R.id.textFilterGenre);
						textFilterGenre.setText("ALL MOVIES");

						if (SkApplication.cinemaId != 0) {
							textFilterGenre.setText("ALL MOVIES AT");
						}

						highlightGenre(view, false);
						SkApplication.killOverlays(MovieListActivity.this);
						initList();
					}

				}

			});

			rowGenreFilter.addView(genreFilterOptionAll);

			// Clears genreId for this one query so movies of every genre are returned, then
			// restores it so the user's filter is unchanged.
			final int savedGenreId = SkApplication.genreId;

			SkApplication.genreId = 0;
			Cursor movieGenreIds = SkApplication.db.getMovies();
			SkApplication.genreId = savedGenreId;

			String csvGenreIds = "";
			movieGenreIds.moveToFirst();
			while (!movieGenreIds.isAfterLast()) {
				csvGenreIds += movieGenreIds.getString(movieGenreIds.getColumnIndex("genre_ids"));
				movieGenreIds.moveToNext();
			}
			movieGenreIds.close();

			String selection = "";
			// With no movies or no genre ids, only the all tab exists, and neither the highlight
			// nor the header text below is set.
			if (csvGenreIds != null && !csvGenreIds.equals("")) {
				// normalise the concatenated genre ids into a clean csv list

				String[] genreIdsArray = MovieDbAdapter.getStringArrayFromCsv(csvGenreIds);
				csvGenreIds = TextUtils.join(",", genreIdsArray);

				// Example: csvGenreIds "3,7" gives the selection "1=1  AND _id IN (3,7) ", and the
				// leading 1=1 gives the AND clause something to attach to.
				selection += String.format(" AND %s IN (%s) ", "_id", csvGenreIds);

				selection = "1=1 " + selection;
				Cursor genreCursor = SkApplication.db.query("genres", new String[] {"_id", "name"}, selection, null, "name ASC");

				for (genreCursor.moveToFirst(); !genreCursor.isAfterLast(); genreCursor.moveToNext()) {
					final String genreId = genreCursor.getString(genreCursor.getColumnIndex("_id"));
					final String genreName = genreCursor.getString(genreCursor.getColumnIndex("name"));

					final View genreFilterOption = getLayoutInflater().inflate(R.layout.genre_filter, rowGenreFilter, false);
					genreFilterOption.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));

					TextView textGenreFilter = (TextView) genreFilterOption.findViewById(R.id.textGenreFilterName);
					textGenreFilter.setText(genreName.toUpperCase());

					genreFilterOption.setTag("genreId"+genreId);
					genreFilterOption.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							final int currentGenreId = SkApplication.genreId;

							// Unlike the all tab, this updates the header text even when the same
							// genre is tapped again; only the rebuild waits on a change.
							SkApplication.genreId = Integer.parseInt(genreId);
							SkApplication.genreName = genreName;

							TextView textFilterGenre = (TextView) findViewById(R.id.textFilterGenre);
							// A blank genre name leaves the header text unchanged.
							if (textFilterGenre != null && !SkApplication.genreName.trim().equals("")) {
								if (SkApplication.cinemaId != 0) {
									textFilterGenre.setText(SkApplication.genreName.toUpperCase() + " AT");
								} else {
									textFilterGenre.setText(SkApplication.genreName.toUpperCase());
								}
							}

							if (currentGenreId != SkApplication.genreId) {
								highlightGenre(view, false);
								SkApplication.killOverlays(MovieListActivity.this);
								initList();
							}

						}

					});

					rowGenreFilter.addView(genreFilterOption);
				}
				genreCursor.close();

				// Tabs may not be measured yet, so this highlight can be zero-sized; the pre-draw
				// listener below highlights again once sizes are known.
				if (SkApplication.genreId == 0) {
					highlightGenre(genreFilterOptionAll, false);

					TextView textFilterGenre = (TextView) findViewById(R.id.textFilterGenre);
					if (textFilterGenre != null) {
						textFilterGenre.setText("ALL MOVIES");

						if (SkApplication.cinemaId != 0) {
							textFilterGenre.setText("ALL MOVIES AT");
						}
					}
				}

				// highlight this one
				ViewTreeObserver vto = rowGenreFilter.getViewTreeObserver();
				// The listener stays registered, but firstRun limits it to the first draw, when
				// tab sizes and offsets are real. Returning true lets drawing go ahead.
				vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					boolean firstRun = true;

					@Override
					public boolean onPreDraw() {
						if (firstRun) {
							highlightGenre(SkApplication.genreId);
							firstRun = false;
						}

						return true;
					}
				});
			}
		}
	}

	public void highlightGenre(int genreId) {
		TableRow rowGenreFilter = (TableRow) findViewById(R.id.rowGenreFilter);
		// Ids with no matching tab are ignored.
		View genreFilterOption = rowGenreFilter.findViewWithTag("genreId"+genreId);
		if (genreFilterOption != null) {
			highlightGenre(genreFilterOption, true);
		}
	}

	public void highlightGenre(View view, boolean scrollToGenre) {
		if (SkApplication.genreId == 0) {
			HorizontalScrollView viewGenreHeader = (HorizontalScrollView) findViewById(R.id.scrollGenreBackground);
		}

		// Does nothing for a tab not attached to a row. Otherwise it first greys every tab in the
		// row and clears its background, so only one tab ends up highlighted.
		TableRow viewParent = (TableRow) view.getParent();
		if (viewParent != null) {
			int i, childrenCount = viewParent.getChildCount();
			View child = null;

			for (i=0; i < childrenCount; i++) {
				child = viewParent.getChildAt(i);

				TextView textGenreFilterName = (TextView) child.findViewById(R.id.textGenreFilterName);
				textGenreFilterName.setTextColor(SkApplication.getColor("grey"));

				ImageView imageBackground = (ImageView) child.findViewById(R.id.imageGenreFilterName);
				imageBackground.setBackgroundDrawable(null);
			}

			TextView textGenreFilterName = (TextView) view.findViewById(R.id.textGenreFilterName);
			if (SkApplication.isCommercial && SkApplication.type != 3) {
				textGenreFilterName.setTextColor(SkApplication.getColor("blue"));
			} else {
				textGenreFilterName.setTextColor(SkApplication.getColor("green"));
			}

			// Measured sizes are 0 before the first layout pass, which would give the highlight
			// image no size.
			int height = view.getMeasuredHeight();
			int width = view.getMeasuredWidth();

			ImageView imageBackground = (ImageView) view.findViewById(R.id.imageGenreFilterName);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
			imageBackground.setLayoutParams(layoutParams);

			if (SkApplication.isCommercial && SkApplication.type != 3) {
				imageBackground.setBackgroundResource(R.drawable.highlight_topbar1);
			} else {
				imageBackground.setBackgroundResource(R.drawable.n_highlight_topbar1);
			}

			if (scrollToGenre) {
				HorizontalScrollView hsvGenre = (HorizontalScrollView) findViewById(R.id.scrollGenreBackground);
				// Scrolls so the selected tab's left edge lines up with the start of the scroll
				// view.
				int genreScrollX = view.getLeft();
				int genreScrollY = view.getTop();

				hsvGenre.scrollTo(genreScrollX, genreScrollY);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Overlays are closed for every result, before the request code is checked.
		SkApplication.killOverlays(this);

		// Results other than RESULT_OK go straight to the base class.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, i);
		} else if (requestCode == SkApplication.AREA_FILTER_ACTIVITY_REQUEST_CODE) {
			int returnTo = i.getIntExtra("com.evrara.tab.returnToList", 0);

			setCinemaFromIntent(i);

			// Booking needs both a movie and a cinema. With both set, the performance screen opens
			// and the list is not rebuilt; a movieId of 0 or a missing cinema shows a dialog
			// instead.
			if (returnTo == SkApplication.RETURN_TO_PERFORMANCES) {
				SkApplication.movieId = i.getIntExtra("com.evrara.tab.movieId", 0);
				if (SkApplication.movieId == 0) {
					showDialogOK("Unable to book for this movie at this time.");
				} else if (SkApplication.cinemaId > 0) {
					showPerformance();
					return;
				} else {
					showDialogOK("Please select a cinema in order to book tickets.");
				}
			}

			// Calling onResume directly rebuilds the list with the new cinema filter.
			onResume();
		} else if (requestCode == SkApplication.CLOSEST_CINEMA_ACTIVITY_REQUEST_CODE) {
			setCinemaFromIntent(i);

			onResume();
		} else if (requestCode == SkApplication.TIME_FILTER_ACTIVITY_REQUEST_CODE) {
			SkApplication.timeId = i.getIntExtra("com.evrara.tab.timeId", 0);
			// A missing time name becomes an empty string so later code never sees null.
			SkApplication.timeName = i.getStringExtra("com.evrara.tab.timeName");

			if (SkApplication.timeName == null) {
				SkApplication.timeName = "";
			}

			onResume();
		} else {
			super.onActivityResult(requestCode, resultCode, i);
		}
	}

	/**
	 * The work waits for the first pre-draw so the filter labels and first movie cell have
	 * positions and widths to pass to the fragment.
	 */
	private void showIntroduction() {
		LinearLayoutMain layoutMain = (LinearLayoutMain) findViewById(R.id.layoutMain);

		ViewTreeObserver vto = layoutMain.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			boolean firstRun = true;

			@Override
			public boolean onPreDraw() {
				if (firstRun) {
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					Fragment fragment = IntroductionMovieList.newInstance();

					ft.add(R.id.layoutFullScreenOverlay, fragment, "introduction");

					Intent intent = new Intent();

					TextView textFilterCinema = (TextView) findViewById(R.id.textFilterCinema);
					// The x offsets of the cinema and time filters go to the fragment as
					// arguments.
					int filterCinemaX = getRelativeLeft(textFilterCinema);
					intent.putExtra("filterCinemaX", filterCinemaX);

					TextView textFilterTime = (TextView) findViewById(R.id.textFilterTime);
					int filterTimeX = getRelativeLeft(textFilterTime);
					intent.putExtra("filterTimeX", filterTimeX);

					// movieCellX stays 0 if the table has no first row or cell, or if a cast
					// fails.
					int movieCellX = 0;
					try {
						MovieTableLayout tableMovies = (MovieTableLayout) findViewById(R.id.tableMovies);
						TableRow movieListRow = (TableRow) tableMovies.getChildAt(0);
						RelativeLayout movieListCell = (RelativeLayout) movieListRow.getChildAt(0);

						movieCellX = movieListCell.getWidth();
					} catch (Exception e) {

					}

					intent.putExtra("movieCellX", movieCellX);

					((IntroductionMovieList) fragment).setTutorialCompleteListener(new TutorialComplete() {
						@Override
						public void onComplete() {
							// When the tutorial completes, the login prompt is shown.
							promptLogin();
						}
					});
					// The arguments must be set before the transaction is committed.
					fragment.setArguments(intent.getExtras());

					// Allows the commit even after the activity state has been saved, at the cost
					// of the fragment not being restored.
					ft.commitAllowingStateLoss();

					firstRun = false;
				}

				return true;
			}
		});

	}

}
