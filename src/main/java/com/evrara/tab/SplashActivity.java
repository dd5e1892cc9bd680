package com.evrara.tab;

import android.os.AsyncTask;

// To be written under the issue "The start: SplashActivity imports the listings from the stand-in server, and the movie list opens".
public class SplashActivity extends BaseActivity {

	public class ImportDataTask extends AsyncTask<Void, String, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return null;
		}

		public void publishProgressPublic(String progress) {
			publishProgress(progress);
		}
	}
}
