package com.evrara.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.evrara.tab.feeds.MovieParser;

/**
 * Launcher. Imports the listings in the background, restores what the screens saved for the next
 * launch, then opens the movie list, or the booking history offline when the feeds can't be reached
 * and nothing is stored.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		// This opens the database first: creating it clears the cached feed hashes, so it must
		// come before the import checks them.
		restoreSettings();

		new ImportDataTask().execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with endSession in onStop.
		Tracker.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tracker.endSession(this);
	}

	/**
	 * Restores the last cinema, the saved profile and its club-card flag, and asks for a login when
	 * no profile is saved.
	 */
	private void restoreSettings() {
		SharedPreferences sharedPrefs = getSharedPreferences(SkApplication.PREFS_NAME, Context.MODE_PRIVATE);

		// With no row for the saved id, the cinema fields in SkApplication keep their values.
		Cursor cinema = SkApplication.db.getCinema(sharedPrefs.getInt("lastCinemaId", 0));
		if (cinema.moveToFirst()) {
			SkApplication.cinemaId = cinema.getInt(cinema.getColumnIndex("_id"));
			SkApplication.cinemaName = cinema.getString(cinema.getColumnIndex("name"));
			SkApplication.regionId = cinema.getInt(cinema.getColumnIndex("region_id"));
			SkApplication.regionName = cinema.getString(cinema.getColumnIndex("region_name"));
			SkApplication.type = cinema.getInt(cinema.getColumnIndex("type"));
			SkApplication.typeName = cinema.getString(cinema.getColumnIndex("type_name"));
		}
		cinema.close();

		SkApplication.savedProfileId = sharedPrefs.getInt("profileId", 0);
		SkApplication.hasMcNumber = sharedPrefs.getBoolean("hasMcNumber", false);
		// Profile id 0 means none was saved.
		SkApplication.promptForLogin = SkApplication.savedProfileId == 0;
	}

	/**
	 * Imports the feeds whose hashes changed, at most once per UPDATE_INTERVAL minutes; gives
	 * FAILED_IMPORT when the hash check can't be had.
	 */
	public class ImportDataTask extends AsyncTask<Void, String, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			SharedPreferences sharedPrefs = getSharedPreferences(SkApplication.PREFS_NAME, Context.MODE_PRIVATE);
			long now = System.currentTimeMillis();

			// e.g. an interval of 30 gives 1,800,000 ms; the long literal keeps the product in
			// long. Returning 0, not FAILED_IMPORT, sends the launch straight to the movie list.
			if (now - sharedPrefs.getLong("lastUpdate", 0) < SkApplication.UPDATE_INTERVAL * 60000L) {
				return 0;
			}

			// Times the whole import; endTimer runs whether or not the check failed.
			Tracker importDuration = new Tracker(Tracker.IMPORT_DATA_DURATION);
			importDuration.commitWithTimer();

			MovieParser movieParser = new MovieParser(SplashActivity.this);
			publishProgress(getString(R.string.splashChecking));
			// On FAILED_IMPORT no feed is imported and lastUpdate stays as it was.
			int updates = movieParser.importRequired(this);

			if (updates != MovieParser.FAILED_IMPORT) {
				publishProgress(getString(R.string.splashMovies));
				int movies = movieParser.importMovies(this);
				publishProgress(getString(R.string.splashGenres));
				int genres = movieParser.importGenres(this);
				publishProgress(getString(R.string.splashCinemas));
				int cinemas = movieParser.importCinemas(this);
				publishProgress(getString(R.string.splashTimes));
				int times = movieParser.importTimes(this);

				Tracker event = new Tracker(Tracker.IMPORT_DATA_FEEDS);
				event.add("updates", updates);
				event.add("movies", movies);
				event.add("genres", genres);
				event.add("cinemas", cinemas);
				event.add("times", times);
				event.commit();

				// A feed that failed is fetched again on the next start, so the interval only
				// starts once every feed is in.
				if (Math.min(Math.min(movies, genres), Math.min(cinemas, times)) != MovieParser.FAILED_IMPORT) {
					// The minimum test catches a failed feed only while FAILED_IMPORT is below
					// every real count.
					sharedPrefs.edit().putLong("lastUpdate", now).commit();
				}
			}

			importDuration.endTimer();
			return updates;
		}

		/**
		 * MovieParser, given this task, posts its progress through here because publishProgress is
		 * protected.
		 */
		public void publishProgressPublic(String progress) {
			publishProgress(progress);
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			TextView textProgress = (TextView) findViewById(R.id.textSplashProgress);
			textProgress.setText(progress[0]);
		}

		@Override
		protected void onPostExecute(Integer updates) {
			// Runs on the UI thread; the query only tells whether any listings are stored.
			Cursor movies = SkApplication.db.query("movies", new String[] {"_id"}, null, null, null);

			// Offline history only when the check failed and nothing is stored; stored listings
			// still open the movie list.
			if (updates == MovieParser.FAILED_IMPORT && movies.getCount() == 0) {
				Intent intent = new Intent(SplashActivity.this, BookingHistoryListActivity.class);
				intent.putExtra("isOffline", true);
				startActivity(intent);
			} else {
				startActivity(new Intent(SplashActivity.this, MovieListActivity.class));
			}
			movies.close();

			// Finishing keeps the splash out of the back stack.
			finish();
		}
	}
}
