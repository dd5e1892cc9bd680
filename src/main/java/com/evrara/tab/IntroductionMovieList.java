/*
 * Fragment overlay that lays tutorial hints over the movie list screen. It shifts the filter hints
 * horizontally and sizes the tap-a-movie hint from pixel values in its arguments. The type hint
 * gets fixed margins. One tap notifies the optional TutorialComplete listener, then removes the
 * fragment, with SkApplication.killOverlays as a fallback if removal throws. Missing arguments
 * default to 0.
 */
package com.evrara.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrara.tab.interfaces.TutorialComplete;

/**
 * Tutorial overlay for the movie list screen; tapping it dismisses it.
 */
public class IntroductionMovieList extends Fragment {
	private static final boolean DEBUG = false;
	private final String TAG = this.getClass().getSimpleName();
	BaseActivity activity;
	ViewGroup contentView = null;
	TutorialComplete tutorialComplete = null;
	
	public static IntroductionMovieList newInstance() {
		return new IntroductionMovieList();
	}

	/**
	 * Optional; if no listener is set, a tap only dismisses the overlay.
	 */
	public void setTutorialCompleteListener(TutorialComplete onComplete){
		tutorialComplete = onComplete;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Cached so the click handler's fallback still has an activity reference.
		activity = (BaseActivity) this.getActivity();
		contentView = (ViewGroup) inflater.inflate(R.layout.introduction_movie_list, container, false);
		contentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tutorialComplete != null)
					tutorialComplete.onComplete();
		            
				try{
					getActivity()
							.getSupportFragmentManager()
							.beginTransaction()
							.remove(IntroductionMovieList.this)
							.commit();
				}catch (Exception e){
					// Failures of the fallback are swallowed, so the tap never throws.
					try{
						SkApplication.killOverlays(activity);
					}catch (Exception e2){
						
					}
				}
			}
		});
		
		// Arguments must be set before display; newInstance sets none.
		Bundle arguments = getArguments();
		
		// Get layout position of the cinema filter action icon
		int filterCinemaX = arguments.getInt("filterCinemaX", 0);
		ImageView imageIntroView3 = (ImageView) contentView.findViewById(R.id.imageIntroView3);
		// Only the left padding changes, which moves the image content right by filterCinemaX
		// pixels while the other paddings are kept.
		imageIntroView3.setPadding(filterCinemaX, imageIntroView3.getPaddingTop(), imageIntroView3.getPaddingRight(), imageIntroView3.getPaddingBottom());

		// Get layout position of the filter by time action icon
		int filterTimeX = arguments.getInt("filterTimeX", 0);
		ImageView imageIntroView4 = (ImageView) contentView.findViewById(R.id.imageIntroView4);
		imageIntroView4.setPadding(filterTimeX, imageIntroView4.getPaddingTop(), imageIntroView4.getPaddingRight(), imageIntroView4.getPaddingBottom());

		// Position the sort by type action icon relative to the time filter icon
		ImageView imageIntroView5 = (ImageView) contentView.findViewById(R.id.imageIntroView5);
		// The offset comes from the time filter position, e.g. filterTimeX 400 gives a left
		// padding of 287. The other three paddings are zeroed.
		imageIntroView5.setPadding(filterTimeX -113, 0, 0, 0);

		
		// Get size of the movie cell
		int movieCellX = arguments.getInt("movieCellX", 0);
		LinearLayout layoutInstTapOnAMovie = (LinearLayout) contentView.findViewById(R.id.layoutInstTapOnAMovie);
		RelativeLayout.LayoutParams lpTapOnAMovie = (RelativeLayout.LayoutParams) layoutInstTapOnAMovie.getLayoutParams();
		// The hint spans one movie cell; with the default 0 it gets zero width.
		lpTapOnAMovie.width =  movieCellX;
		layoutInstTapOnAMovie.setLayoutParams(lpTapOnAMovie);
		
		LinearLayout layoutInstType = (LinearLayout) contentView.findViewById(R.id.layoutInstType);
		RelativeLayout.LayoutParams lpInstType = (RelativeLayout.LayoutParams) layoutInstType.getLayoutParams();
		// The params object is changed in place without setLayoutParams and is read when the
		// returned view is first laid out.
		lpInstType.setMargins(200, 0, 0, 20);
		
		return contentView;
	}

}
