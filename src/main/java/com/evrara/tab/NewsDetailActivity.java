/*
 * Shows one news article in its own screen. onCreate reads the article id and type from the
 * launching intent. Each onResume then builds a timeout timer and asks NewsService for the
 * article, passing a Messenger that wraps myHandler. When the reply arrives, the handler dismisses
 * the loading dialog, cancels the timer and passes the XML to populate, which fills in the title,
 * an optional image and the HTML body. If 30 seconds pass first, the timer stops the service and
 * shows an "unavailable" alert that leads back to the news list; setupTimer must run before
 * startNewsService, which schedules the task it builds.
 */
package com.evrara.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NewsDetailActivity extends BaseActivity {

	private static final boolean DEBUG = false;
	
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Read from the launching intent's extras; when it is null or empty, onResume shows the movie
	 * list instead of loading anything.
	 */
	String newsId;
	String newsType;

	/**
	 * Holds the service intent built by startNewsService, which the timeout task later stops; the
	 * local variable in onCreate shadows it and does not set it.
	 */
	Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail);

		Intent intent = getIntent();
		newsId = intent.getStringExtra("com.evrara.tab.newsId");
		newsType = intent.getStringExtra("com.evrara.tab.newsType");
	}

	@Override
	public void onResume() {
		super.onResume();

		// This runs on every resume, so returning to the activity requests the article again and
		// restarts the timeout.
		if (newsId != null && !"".equals(newsId)) {
			setupTimer();
			startNewsService(newsId, newsType);
		} else {
			showMovieList();
		}
	}

	/**
	 * Copies every child of every item element into one map keyed by tag name, so a later item
	 * overwrites an earlier one's tag of the same name; with two items that both hold a name, the
	 * second name is shown.
	 */
	public void populate(String news) throws DocumentException {

		// Parse failures, and a reply with no body, propagate to the caller; in this class only the
		// service handler catches them and falls back to the movie list.
		Document newsXml = DocumentHelper.parseText(news);

		// Establish the element iterators
		Element el;
		Iterator<?> s;
		HashMap<String, String> item = new HashMap<String, String>();

		s = newsXml.getRootElement().elementIterator("item");
		while (s.hasNext()) {
			el = (Element) s.next();
			Iterator<?> c = el.elementIterator();
			while (c.hasNext()) {
				Element child = (Element) c.next();
				item.put(child.getName(), child.getText());
			}

		}

		TextView textNewsName = (TextView) findViewById(R.id.textNewsDetailName);
		textNewsName.setText(item.get("name"));
		textNewsName.setTextAppearance(this, R.style.MediumBlue);
		textNewsName.setSelected(true);
		textNewsName.setOnClickListener(null);

		// Non-commercial builds, and type 3, get the green title style and the alternate top bar.
		if (!SkApplication.isCommercial || SkApplication.type == 3) {
			textNewsName.setTextAppearance(this, R.style.MediumGreen);
			LinearLayout layoutMovieHeading = (LinearLayout) findViewById(R.id.layoutMovieHeading);
			layoutMovieHeading.setBackgroundResource(R.drawable.n_bkg_topbar1);
		}

		// The image view is only made visible and loaded when the reply has an image child.
		if (item.containsKey("image")) {
			ImageView imageView = (ImageView) findViewById(R.id.newsImage);
			imageView.setVisibility(View.VISIBLE);

			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.news_placeholder)
					.cacheInMemory().cacheOnDisc()
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
			SkApplication.imageLoader.displayImage(item.get("image"),
					imageView, options);
		}

		TextView textNewsbody = (TextView) findViewById(R.id.textNewsBody);

		// A reply with no "body" child fails like an unparseable one. Literal CDATA markers left
		// in the text are stripped before HTML rendering.
		if (item.get("body") == null)
			throw new DocumentException("The reply has no body");
		String textBody = item.get("body").replace("<![CDATA[", "");
		textBody = textBody.replace("]]>", "");

		textNewsbody.setText(Html.fromHtml(textBody));
	}

	Timer timer;
	TimerTask timerTask;

	/**
	 * Builds a fresh Timer for each resume, because a cancelled Timer cannot be scheduled again.
	 * The last resume's timer is cancelled, as this resume asks for the article again.
	 */
	public void setupTimer() {
		// timeout task: stops the service and reports the news as unavailable
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's own background thread, which has no Looper;
				// preparing one lets the AlertDialog and its click handler be built there, and
				// loop() keeps that thread serving them.
				Looper.prepare();
				stopService(intent);

				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						NewsDetailActivity.this);
				builder.setMessage("The news is currently unavailable")
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										alertDialog.cancel();
										showNewsList();
									}
								});
				alertDialog = builder.create();
				try {
					alertDialog.show();
				} catch (Exception e) {
					// the dialog could not be shown, so drop it
					alertDialog = null;
				}

				Looper.loop();
			}
		};
	}

	public void startNewsService(String id, String type) {
		// The timeout fires 30000 ms, which is 30 seconds, after the request unless myHandler
		// cancels the timer first.
		timer.schedule(timerTask, 30000);
		progressDialog = SkApplication.showLoadingDialogMessage(this,
				"Loading article...");
		progressDialog.setCancelable(false);

		intent = new Intent(this, NewsService.class);
		intent.putExtra("single", true);
		intent.putExtra("id", id);
		intent.putExtra("type", type);

		// The service replies through this Messenger into myHandler, with the article XML stored
		// under the bundle key "newsList".
		Messenger messenger = new Messenger(myHandler);
		intent.putExtra("MESSENGER", messenger);

		startService(intent);
	}

	/**
	 * This Handler is built during construction with no Looper argument, so it binds to the thread
	 * creating the activity and service replies arrive there.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {

			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}

			// Cancelling here stops the pending timeout, so the unavailable alert does not appear
			// after a reply has already come in.
			timer.cancel();
			Bundle data = message.getData();
			String news = data.getString("newsList");

			try {
				populate(news);
			} catch (DocumentException e) {
				showMovieList();
			}
		}
	};
}
