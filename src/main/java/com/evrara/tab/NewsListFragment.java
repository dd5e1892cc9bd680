package com.evrara.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evrara.tab.tasks.AsyncTaskCompleteListener;
import com.evrara.tab.tasks.NewsTask;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Tablet news list: the news feed's articles by name; a tap opens the article as an overlay.
 * NewsListActivity shows the same list on phones through showList.
 */
public class NewsListFragment extends Fragment implements
		AsyncTaskCompleteListener<String> {

	/**
	 * Also shown by NewsListActivity when its fetch is cancelled.
	 */
	static final String FAILED = "Sorry, the news failed to load. Please check your connection or try again later.";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.news_list, container, false);
	}

	public void refreshList() {
		// Null id and type fetch the whole list rather than one article.
		new NewsTask(getActivity(), null, null, this).execute();
	}

	@Override
	public void onTaskComplete(String news) {
		// The result is drawn into this fragment's own list, so its view must exist.
		showList((BaseActivity) getActivity(), (ListView) getView().findViewById(R.id.listNews), news);
	}

	@Override
	public void onTaskCancelled(String result) {
		((BaseActivity) getActivity()).showDialogOK(FAILED);
	}

	/**
	 * Lists the items of the news XML by name. A tap opens the item by id and type: as an overlay on
	 * tablets, in NewsDetailActivity on phones.
	 */
	static void showList(final BaseActivity activity, ListView list, String news) {
		final List<Element> items;
		try {
			// Malformed XML shows FAILED and leaves the list as it was.
			items = DocumentHelper.parseText(news).getRootElement().elements("item");
		} catch (DocumentException e) {
			activity.showDialogOK(FAILED);
			return;
		}

		// Names are added in item order, so a tapped position indexes items directly.
		List<String> names = new ArrayList<String>();
		for (Element item : items) {
			names.add(item.elementText("name"));
		}
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Element item = items.get(position);
				if (SkApplication.isTablet) {
					activity.showNewsDetailOverlay(item.elementText("id"), item.elementText("type"));
				} else {
					activity.showNewsDetail(item.elementText("id"), item.elementText("type"));
				}
			}
		});
	}
}
