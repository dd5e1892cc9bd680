package com.evrara.tab;

import android.support.v4.app.Fragment;

// To be written under the issue "News, messages, dashboard and push messages".
public class NewsListFragment extends Fragment {

	public void refreshList() {
	}
}
