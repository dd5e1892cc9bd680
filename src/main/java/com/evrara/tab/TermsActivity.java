package com.evrara.tab;

/**
 * Shows the terms and conditions page from the site (see AboutActivity).
 */
public class TermsActivity extends AboutActivity {

	/**
	 * Replaces AboutActivity's URL and page name before onCreate runs.
	 */
	public TermsActivity() {
		url = R.string.termsUrl;
		page = "terms and conditions";
	}
}
