/*
 * Shows one news article as an overlay fragment. newInstance stores the id and type in the
 * arguments, and onCreateView reads them back, inflates the layout and wires the font zoom
 * buttons. Whenever onResume runs with a view, it shows the activity's loading dialog, scrolls to
 * the top and starts a NewsTask; the task reports back through onTaskComplete or onTaskCancelled.
 * onTaskComplete flattens the XML reply into a tag-to-text map, sizes and loads an optional image
 * and renders the HTML body. The font size lives in SkApplication.defaultFontSize and is kept
 * between 14 and 20.
 */
package com.evrara.tab;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evrara.tab.tasks.AsyncTaskCompleteListener;
import com.evrara.tab.tasks.NewsTask;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NewsDetailFragment extends Fragment implements
		AsyncTaskCompleteListener<String> {

	private final String TAG = this.getClass().getSimpleName();
	private static final boolean DEBUG = false;

	public boolean hasLoaded = false;
	/**
	 * Set in onCreateView; onResume, onPause and the task callbacks all dereference it, so they
	 * rely on onCreateView having run first.
	 */
	BaseActivity activity = null;

	public String newsId;

	public String type;

	Intent intent;

	/**
	 * The keys written here must match the ones onCreateView reads; keeping them in the arguments
	 * bundle lets the fragment get them back when Android recreates it.
	 */
	public static NewsDetailFragment newInstance(String newsId, String type) {

		NewsDetailFragment newFragment = new NewsDetailFragment();

		Bundle bundle = new Bundle();
		bundle.putString("com.evrara.tab.newsId", newsId);
		bundle.putString("com.evrara.tab.type", type);

		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			newsId = bundle.getString("com.evrara.tab.newsId");
			type = bundle.getString("com.evrara.tab.type");
		}

		View v = inflater.inflate(R.layout.news_detail_fragment, container,
				false);

		// Get the root activity
		activity = (BaseActivity) getActivity();

		initZoomButtons(v);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The activity holds a single progressDialog reference, so any dialog still open from an
		// earlier load is dismissed before the new one replaces it.
		if (activity.progressDialog != null
				&& activity.progressDialog.isShowing()) {
			try {
				activity.progressDialog.dismiss();
			} catch (Exception e) {
			}
		}

		// With no view there is nothing to fill, so no dialog is shown and no task is started.
		if (getView() != null) {

			activity.progressDialog = SkApplication
					.showLoadingDialogMessage(activity, "Loading article...");
			activity.progressDialog.setCancelable(false);

			final ScrollView scrollView = (ScrollView) getView().findViewById(
					R.id.scrollNewsDetailFragment);
			// Scrolling to the top makes a reused fragment start at the article heading and not
			// where the last article was left.
			scrollView.fullScroll(ScrollView.FOCUS_UP);

			if (newsId != null && !"".equals(newsId)) {
				// The fragment is passed as the listener, so NewsTask calls back onTaskComplete
				// with the XML or onTaskCancelled on failure.
				new NewsTask(activity, newsId, type, this).execute();
			} else {
				SkApplication.killOverlays(activity);
			}

			ImageButton btnNewsDetailFragmenClose = (ImageButton) getView()
					.findViewById(R.id.btnNewsDetailFragmenClose);
			if (btnNewsDetailFragmenClose != null) {
				btnNewsDetailFragmenClose
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SkApplication.killOverlays(activity);

								// disable touches for 1.5 seconds
								SkApplication.allowTouch = false;
								// This handler is created on the main thread inside the click
								// callback, so the flag is restored there after 1500 ms.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										SkApplication.allowTouch = true;
									}
								}, 1500);
							}
						});

				// Commercial builds other than type 3 use the standard close icon; all other
				// builds use the alternate one.
				if (SkApplication.isCommercial && SkApplication.type != 3)
					btnNewsDetailFragmenClose.setImageResource(R.drawable.btn_close);
				else
					btnNewsDetailFragmenClose
							.setImageResource(R.drawable.n_btn_close);
			}

			LinearLayout textNewsDetailNameLayout = (LinearLayout) activity
					.findViewById(R.id.textNewsDetailNameLayout);
			if (SkApplication.isCommercial && SkApplication.type != 3)
				textNewsDetailNameLayout.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.bkg_topbar1));
			else
				textNewsDetailNameLayout.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.n_bkg_topbar1));

			LinearLayout layoutNewsDetailBackground = (LinearLayout) activity
					.findViewById(R.id.layoutNewsDetailBackground);
			layoutNewsDetailBackground
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SkApplication.killOverlays(activity);
						}
					});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing hides the dimmed background and brings back the side bar gradient.
		LinearLayout layoutNewsDetailBackground = (LinearLayout) activity
				.findViewById(R.id.layoutNewsDetailBackground);
		layoutNewsDetailBackground.setVisibility(View.INVISIBLE);

		showSideGradient();
	}

	/**
	 * This runs when NewsTask finishes. It dismisses the loading dialog, parses the reply and then
	 * fills the same views that onResume prepared.
	 */
	@SuppressWarnings("unused")
	@Override
	public void onTaskComplete(String news) {

		if (activity.progressDialog != null
				&& activity.progressDialog.isShowing()) {
			try {
				activity.progressDialog.dismiss();
			} catch (Exception e) {
			}
		}

		Document newsXml;

		try {
			// If the XML is invalid, the method returns with the dialog already dismissed and the
			// views left unfilled.
			newsXml = DocumentHelper.parseText(news);
		} catch (DocumentException e1) {
			// we don't have a valid xml response back so give up
			return;
		}

		// Establish the element iterators
		Element el;
		Iterator<?> s;
		// Children of every item element go into one map, so a repeated tag name keeps only the
		// last value.
		HashMap<String, String> item = new HashMap<String, String>();

		Element root = newsXml.getRootElement();
		s = root.elementIterator("item");
		while (s.hasNext()) {
			el = (Element) s.next();
			Iterator<?> c = el.elementIterator();
			while (c.hasNext()) {
				Element child = (Element) c.next();
				item.put(child.getName(), child.getText());
			}

		}

		// The view is gone when the overlay was closed or the screen left before the task finished.
		if (getView() == null)
			return;

		TextView textNewsName = (TextView) getView().findViewById(
				R.id.textNewsDetailName);
		textNewsName.setText(item.get("name"));
		textNewsName.setSelected(true);
		textNewsName.setOnClickListener(null);

		if (!SkApplication.isCommercial || SkApplication.type == 3) {
			LinearLayout layoutMovieHeading = (LinearLayout) getView()
					.findViewById(R.id.layoutMovieHeading);
			if (layoutMovieHeading != null)
				layoutMovieHeading.setBackgroundResource(R.drawable.n_bkg_topbar1);
		}

		// An image is only loaded for a non-empty image value; otherwise the image view is hidden.
		if (item.containsKey("image") && item.get("image") != null
				&& !"".equals(item.get("image"))) {

			String imageUrl = item.get("image");
			final ImageView imageView = (ImageView) getView().findViewById(
					R.id.newsImage);

        	// Thumbnails are assumed to be 200 by 178, and only this ratio is used to work out the
        	// display height.
        	double originalWidth = 200;
        	double originalHeight = 178;
        	
        	//see if we can get the large image instead of the thumbnail
        	if (imageUrl.contains("imglib/5/")) {
        		originalWidth = 600f;
        		originalHeight = 400f;
        		imageUrl = imageUrl.replace("imglib/5/", "imglib/6/");
        	}
            
            
            
            // The width is three quarters of the phone width, halved, less 12 dp of padding. For
            // example, phoneWidth 1080 gives 405; at density 2.0 the padding is (int)(24.5) = 24,
            // giving 381; with a thumbnail the height is ceil(381 × 0.89) = ceil(339.09) = 340.
            int imageWidth = (int)( (SkApplication.phoneWidth * 0.75) / 2.0f);
	    	
	    	float scale = getResources().getDisplayMetrics().density;
	    	int padding = (int) (12 * scale + 0.5f);
	    	
	    	imageWidth -= padding;
            
            int imageHeight = (int) Math.ceil(imageWidth * (originalHeight/originalWidth));

			imageView.setMaxWidth(imageWidth);
			imageView.setMaxHeight(imageHeight);
			
    		// The cast requires the image view to sit directly inside a LinearLayout in the
    		// layout.
    		LinearLayout.LayoutParams lpImage = (LinearLayout.LayoutParams)imageView.getLayoutParams();
    		lpImage.width = imageWidth;
    		lpImage.height = imageHeight;
    		
    		imageView.setLayoutParams(lpImage);

			// cache the image in memory and on disc, with the movie placeholder as stub
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory()
					.cacheOnDisc()
					.showStubImage(R.drawable.movie_placeholder_list)
					.showImageForEmptyUri(R.drawable.movie_placeholder_list)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

			// The listener hides the view while loading and on failure or cancellation, so it only
			// shows once a bitmap has arrived.
			SkApplication.imageLoader.displayImage(imageUrl, imageView,
					options, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							imageView.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							imageView.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {
							imageView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							imageView.setVisibility(View.GONE);
						}

					});

		} else {
			// hide the imageView
			ImageView imageView = (ImageView) getView().findViewById(
					R.id.newsImage);
			imageView.setVisibility(View.GONE);
		}

		TextView textNewsbody = (TextView) getView().findViewById(
				R.id.textNewsBody);
		// Literal CDATA markers left in the text are removed before Html.fromHtml renders the
		// body.
		String textBody = item.get("body").replace("<![CDATA[", "");
		textBody = textBody.replace("]]>", "");

		textNewsbody.setText(Html.fromHtml(textBody));
	}

	@Override
	public void onTaskCancelled(String result) {
		if (activity.progressDialog != null
				&& activity.progressDialog.isShowing()) {
			try {
				activity.progressDialog.dismiss();
			} catch (Exception e) {
			}
		}

		SkApplication.killOverlays(activity);

		activity.showDialogOK("Sorry, the news failed to load. Please check your connection or try again later.");
	}

	/**
	 * Hides the activity's side bar gradient image; showSideGradient below restores it, and
	 * onPause calls that one.
	 */
	public void hideSideGradient() {
		activity.findViewById(R.id.imageSideBarGradient).setVisibility(
				View.GONE);

		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(
				"overlay");
		if (f != null && f.getClass() == NewsDetailFragment.class) {
		}
	}

	public void showSideGradient() {
		activity.findViewById(R.id.imageSideBarGradient).setVisibility(
				View.VISIBLE);

		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(
				"overlay");
		if (f != null && f.getClass() == NewsDetailFragment.class) {
		}
	}

	/**
	 * Clamps the shared font size to 14 through 20 sp, applies it to the body text and then
	 * enables or disables each button at the limits. The click handlers change the size by one and
	 * call this method again on the same view, which reapplies size and button state. For example,
	 * at 19 a zoom-in click gives 20, which dims zoom-in to alpha 64 and removes its listener.
	 */
	public void initZoomButtons(View view) {

		Button btnMovieZoomIn = (Button) view.findViewById(R.id.btnMovieZoomIn);
		Button btnMovieZoomOut = (Button) view
				.findViewById(R.id.btnMovieZoomOut);

		// The size is shared application-wide and may arrive out of range, so it is clamped before
		// being applied.
		if (SkApplication.defaultFontSize < 14)
			SkApplication.defaultFontSize = 14;
		else if (SkApplication.defaultFontSize > 20)
			SkApplication.defaultFontSize = 20;

		int[] viewsToChange = { R.id.textNewsBody };

		for (int viewId : viewsToChange) {
			TextView viewToChange = (TextView) view.findViewById(viewId);
			viewToChange.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					SkApplication.defaultFontSize);
		}

		View.OnClickListener oclZoomIn = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SkApplication.defaultFontSize++;
				initZoomButtons(view);
			}
		};

		View.OnClickListener oclZoomOut = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SkApplication.defaultFontSize--;
				initZoomButtons(view);
			}
		};

		if (SkApplication.isCommercial && SkApplication.type != 3)
			btnMovieZoomOut.setBackgroundResource(R.drawable.btn_minus);
		else
			btnMovieZoomOut.setBackgroundResource(R.drawable.n_btn_minus);

		if (SkApplication.isCommercial && SkApplication.type != 3)
			btnMovieZoomIn.setBackgroundResource(R.drawable.btn_plus);
		else
			btnMovieZoomIn.setBackgroundResource(R.drawable.n_btn_plus);

		// At the upper limit the zoom-in button is dimmed and loses its listener, so the size
		// cannot grow past 20.
		if (SkApplication.defaultFontSize >= 20) {
			// disabled
			btnMovieZoomIn.getBackground().setAlpha(64);
			btnMovieZoomIn.setClickable(false);
			btnMovieZoomIn.setOnClickListener(null);
		} else {
			// enabled
			btnMovieZoomIn.getBackground().setAlpha(255);
			btnMovieZoomIn.setClickable(true);
			btnMovieZoomIn.setOnClickListener(oclZoomIn);
		}

		// At the lower limit zoom-out is disabled the same way, so the size never drops below 14.
		if (SkApplication.defaultFontSize <= 14) {
			// disabled
			btnMovieZoomOut.getBackground().setAlpha(64);
			btnMovieZoomOut.setClickable(false);
			btnMovieZoomOut.setOnClickListener(null);
		} else {
			// enabled
			btnMovieZoomOut.getBackground().setAlpha(255);
			btnMovieZoomOut.setClickable(true);
			btnMovieZoomOut.setOnClickListener(oclZoomOut);
		}
	}
}
