package com.evrara.tab;

/**
 * Shows the SK Club page from the site (see AboutActivity).
 */
public class MovieClubActivity extends AboutActivity {

	/**
	 * Set before onCreate, so AboutActivity loads this URL instead.
	 */
	public MovieClubActivity() {
		url = R.string.movieClubUrl;
		page = "SK Club";
	}
}
