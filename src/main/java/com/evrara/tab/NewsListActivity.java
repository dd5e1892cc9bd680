/*
 * Fetches the news feed on every resume through NewsTask, with this activity as the listener. The
 * XML then goes to NewsListFragment.showList, which lists it as the tablet fragment does. A
 * cancelled fetch shows the fragment's failure message.
 */
package com.evrara.tab;

import android.os.Bundle;
import android.widget.ListView;

import com.evrara.tab.tasks.AsyncTaskCompleteListener;
import com.evrara.tab.tasks.NewsTask;

/**
 * Phone news list: the news feed's articles by name; a tap opens the article.
 */
public class NewsListActivity extends BaseActivity implements
		AsyncTaskCompleteListener<String> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);
	}

	@Override
	public void onResume() {
		super.onResume();
		new NewsTask(this, null, null, this).execute();
	}

	@Override
	public void onTaskComplete(String news) {
		NewsListFragment.showList(this, (ListView) findViewById(R.id.listNews), news);
	}

	@Override
	public void onTaskCancelled(String result) {
		showDialogOK(NewsListFragment.FAILED);
	}
}
