/*
 * Gives a support-library Fragment the helpers of a list fragment, but for an ExpandableListView.
 * onViewCreated looks the list up by android.R.id.list in the view the subclass built, and
 * getExpandableListView, setListAdapter and setSelection then all work on that stored list.
 */
package com.evrara.tab.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * A Fragment showing an ExpandableListView, the one with id @android:id/list in the view the
 * subclass creates.
 */
public class ExpandableListFragment extends Fragment implements ExpandableListView.OnChildClickListener {

	protected ExpandableListView mList;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// mList stays null until this runs, so setListAdapter and setSelection throw if called
		// before onViewCreated.
		mList = (ExpandableListView) view.findViewById(android.R.id.list);
	}

	public ExpandableListView getExpandableListView() {
		return mList;
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		mList.setAdapter(adapter);
	}

	public void setSelection(int position) {
		mList.setSelection(position);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Returning false reports the child click as not handled; subclasses override this to act
		// on it.
		return false;
	}
}
