package com.evrara.tab;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * One DetailsFragment page per movie of the cursor; the pages the pager holds can be reached by
 * position.
 */
public class MovieDetailAdapter extends FragmentStatePagerAdapter {

	private Cursor mCursor;
	private SparseArray<DetailsFragment> mPages = new SparseArray<DetailsFragment>();

	public MovieDetailAdapter(FragmentManager fm, Cursor cursor) {
		super(fm);
		mCursor = cursor;
	}

	@Override
	public Fragment getItem(int position) {
		return DetailsFragment.newInstance(position, mCursor);
	}

	@Override
	public int getCount() {
		// The page count follows the cursor; this adapter never closes it.
		return mCursor.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The pager may hand back a restored fragment without calling getItem, so pages are
		// recorded here.
		Object fragment = super.instantiateItem(container, position);
		mPages.put(position, (DetailsFragment) fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Dropped first, so getFragment gives null for a page the pager no longer holds.
		mPages.remove(position);
		super.destroyItem(container, position, object);
	}

	/**
	 * The live page at that position, or null when the pager does not hold it.
	 */
	public DetailsFragment getFragment(int position) {
		return mPages.get(position);
	}
}
