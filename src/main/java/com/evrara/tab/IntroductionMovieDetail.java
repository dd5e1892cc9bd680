/*
 * Fragment overlay that lays tutorial hints over the movie detail screen. Pixel offsets passed in
 * its arguments (sharingTop, scrollTopY, trailerX/Y, bookX/Y) move four hint groups onto the
 * controls they describe. Any missing offset defaults to 0. One tap anywhere first notifies the
 * optional TutorialComplete listener, then removes the fragment. If removal throws, it falls back
 * to SkApplication.killOverlays.
 */
package com.evrara.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrara.tab.interfaces.TutorialComplete;

/**
 * Tutorial overlay for the movie detail screen; tapping it dismisses it.
 */
public class IntroductionMovieDetail extends Fragment {
	private static final boolean DEBUG = false;
	private final String TAG = this.getClass().getSimpleName();
	BaseActivity activity;
	ViewGroup contentView = null;
	TutorialComplete tutorialComplete = null;
	
	public static IntroductionMovieDetail newInstance() {
		return new IntroductionMovieDetail();
	}

	/**
	 * Optional; the listener must be set before the tap to be notified, and without one a tap only
	 * dismisses.
	 */
	public void setTutorialCompleteListener(TutorialComplete onComplete){
		tutorialComplete = onComplete;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The activity is cached here so the fallback in the click handler has a reference even
		// when getActivity() is no longer usable.
		activity = (BaseActivity) this.getActivity();
		contentView = (ViewGroup) inflater.inflate(R.layout.introduction_movie_detail, container, false);
		contentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener runs before the removal, so it still runs if the removal fails.
				if (tutorialComplete != null)
					tutorialComplete.onComplete();
		            
				try{
					getActivity()
							.getSupportFragmentManager()
							.beginTransaction()
							.remove(IntroductionMovieDetail.this)
							.commit();
				}catch (Exception e){
					// Errors from the fallback are swallowed, so a tap never propagates an
					// exception.
					try{
						SkApplication.killOverlays(activity);
					}catch (Exception e2){
						
					}
				}
			}
		});
		
		// Arguments must be supplied with setArguments before display; newInstance sets none.
		Bundle arguments = getArguments();
		
		// Get the coordinate of...
		// Sharing icons
		int sharingTop = arguments.getInt("sharingTop", 0);
		LinearLayout layoutInstDetailShare = (LinearLayout) contentView.findViewById(R.id.layoutInstDetailShare);
		// The cast requires the hint groups to sit directly in a RelativeLayout, so margins are
		// pixel offsets from its top-left.
		RelativeLayout.LayoutParams lpShare = (RelativeLayout.LayoutParams) layoutInstDetailShare.getLayoutParams();
		lpShare.topMargin = sharingTop;
		layoutInstDetailShare.setLayoutParams(lpShare);
		
		// Swipe reel / poster
		int scrollTopY = arguments.getInt("scrollTopY", 0);
		LinearLayout layoutInstDetailSwipe = (LinearLayout) contentView.findViewById(R.id.layoutInstDetailSwipe);
		RelativeLayout.LayoutParams lpSwipe = (RelativeLayout.LayoutParams) layoutInstDetailSwipe.getLayoutParams();
		lpSwipe.topMargin = scrollTopY;
		layoutInstDetailSwipe.setLayoutParams(lpSwipe);
		
		// Watch the trailer button
		int trailerX = arguments.getInt("trailerX", 0);
		int trailerY = arguments.getInt("trailerY", 0);
		RelativeLayout layoutInstDetailTrailer = (RelativeLayout) contentView.findViewById(R.id.layoutInstDetailTrailer);
		RelativeLayout.LayoutParams lpTrailer = (RelativeLayout.LayoutParams) layoutInstDetailTrailer.getLayoutParams();
		// Both trailer margins move the hint: x is the left margin and y the top margin.
		lpTrailer.leftMargin = trailerX;
		lpTrailer.topMargin = trailerY;
		layoutInstDetailTrailer.setLayoutParams(lpTrailer);
		
		// Book Now button
		int bookX = arguments.getInt("bookX", 0);
		int bookY = arguments.getInt("bookY", 0);
		LinearLayout layoutInstDetailBook = (LinearLayout) contentView.findViewById(R.id.layoutInstDetailBook);
		RelativeLayout.LayoutParams lpBook = (RelativeLayout.LayoutParams) layoutInstDetailBook.getLayoutParams();
		lpBook.leftMargin = bookX;
		lpBook.topMargin = bookY;
		layoutInstDetailBook.setLayoutParams(lpBook);
		
		return contentView;
	}
}
