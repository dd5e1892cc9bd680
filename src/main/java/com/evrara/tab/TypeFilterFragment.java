/*
 * Shows four tappable choices, commercial or nouveau each split into now showing and coming soon,
 * and reports the pick to the host activity. Each choice sends an Intent with isCommercial and
 * isComingSoon booleans to the activity's onActivityResult, called by reflection with
 * TYPE_FILTER_ACTIVITY_REQUEST_CODE and RESULT_OK; tapping the spacer sends RESULT_CANCELED with
 * no extras. Which layout slot holds which choice depends on SkApplication.isCommercialBuild,
 * while the hover styling depends on the current isCommercial and type values.
 */
package com.evrara.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

public class TypeFilterFragment extends Fragment {

	private final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = false;

	public static TypeFilterFragment newInstance() {

		return new TypeFilterFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View fragmentContent = inflater.inflate(R.layout.type_filter,	container, false);
		
		// Default layout/build is commercial.
		int idItemTypeCommercialNowShowing = R.id.itemTypeOne;
		int idItemTypeCommercialComingSoon = R.id.itemTypeTwo;		
		int idItemTypeNouveauNowShowing = R.id.itemTypeThree;
		int idItemTypeNouveauComingSoon = R.id.itemTypeFour;

		// For a non-commercial build the nouveau pair moves to the first two slots and the
		// commercial pair to the last two, with the slot images swapped to match, so the listeners
		// below attach by role rather than by slot.
		if (SkApplication.isCommercialBuild == false){
			
			// Reorder for non-commercial
			idItemTypeCommercialNowShowing = R.id.itemTypeThree;
			idItemTypeCommercialComingSoon = R.id.itemTypeFour;		
			idItemTypeNouveauNowShowing = R.id.itemTypeOne;
			idItemTypeNouveauComingSoon = R.id.itemTypeTwo;

			// Swap Commercial/Nouveau images
			ImageView imageTypeOne = (ImageView) fragmentContent.findViewById(R.id.imageTypeOne);
			ImageView imageTypeTwo = (ImageView) fragmentContent.findViewById(R.id.imageTypeTwo);

			imageTypeOne.setImageResource(R.drawable.sk_nouveau_small);
			imageTypeTwo.setImageResource(R.drawable.sk_nouveau_small);
		
			ImageView imageTypeThree = (ImageView) fragmentContent.findViewById(R.id.imageTypeThree);
			ImageView imageTypeFour = (ImageView) fragmentContent.findViewById(R.id.imageTypeFour);
			imageTypeThree.setImageResource(R.drawable.sk_small);
			imageTypeFour.setImageResource(R.drawable.sk_small);
	
			
		} 

		// Lookups use the role ids chosen above, so itemTypeCommercialNowShowing is slot three in
		// a non-commercial build and slot one otherwise.
		LinearLayout itemTypeCommercialComingSoon = (LinearLayout) fragmentContent.findViewById(idItemTypeCommercialComingSoon);
		LinearLayout itemTypeCommercialNowShowing = (LinearLayout) fragmentContent.findViewById(idItemTypeCommercialNowShowing);
		LinearLayout itemTypeNouveauComingSoon = (LinearLayout) fragmentContent.findViewById(idItemTypeNouveauComingSoon);
		LinearLayout itemTypeNouveauNowShowing = (LinearLayout) fragmentContent.findViewById(idItemTypeNouveauNowShowing);
		
		// Nouveau -> Coming Soon
		itemTypeNouveauComingSoon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Sends isCommercial false and isComingSoon true; any exception from the
				// reflective call is caught and ignored, so the activity then gets no result at
				// all.
				try {

					Intent result = new Intent();
					result.putExtra("com.evrara.tab.isCommercial", false);
					result.putExtra("com.evrara.tab.isComingSoon", true);

					Method sMethod = getActivity().getClass().getMethod(
							"onActivityResult", int.class, int.class,
							Intent.class);
					sMethod.invoke(getActivity(), SkApplication.TYPE_FILTER_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, result);
					
				} catch (Exception ex) {

				}
			}
		});

		// Nouveau -> Now Showing
		itemTypeNouveauNowShowing.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// Same as the nouveau coming soon handler except that isComingSoon is false.
				try {

					Intent result = new Intent();
					result.putExtra("com.evrara.tab.isCommercial", false);
					result.putExtra("com.evrara.tab.isComingSoon", false);

					Method sMethod = getActivity().getClass().getMethod(
							"onActivityResult", int.class, int.class,
							Intent.class);
					sMethod.invoke(getActivity(), SkApplication.TYPE_FILTER_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, result);
					
				} catch (Exception ex) {

				}
			}
		});		
		
		// Commercial -> Coming Soon
		itemTypeCommercialComingSoon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Commercial coming soon sets both flags to true.
				try {

					Intent result = new Intent();
					result.putExtra("com.evrara.tab.isCommercial", true);
					result.putExtra("com.evrara.tab.isComingSoon", true);

					Method sMethod = getActivity().getClass().getMethod(
							"onActivityResult", int.class, int.class,
							Intent.class);
					sMethod.invoke(getActivity(), SkApplication.TYPE_FILTER_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, result);
							
				} catch (Exception ex) {					
					
				}
			}
		});

		// Commercial -> Now Showing
		itemTypeCommercialNowShowing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Commercial now showing sets isCommercial true and isComingSoon false.
				try {

					Intent result = new Intent();
					result.putExtra("com.evrara.tab.isCommercial", true);
					result.putExtra("com.evrara.tab.isComingSoon", false);

					Method sMethod = getActivity().getClass().getMethod(
							"onActivityResult", int.class, int.class,
							Intent.class);
					sMethod.invoke(getActivity(), SkApplication.TYPE_FILTER_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, result);
					
				} catch (Exception ex) {

				}
			}
		});
		
		
		View viewTypeFilterSpacer = fragmentContent
				.findViewById(R.id.viewTypeFilterSpacer);
		
		// Tapping outside the items cancels the filter
		viewTypeFilterSpacer
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {

						try {

							// No filter extras are set, and RESULT_CANCELED marks this as a
							// dismissal rather than a choice.
							Intent result = new Intent();

							Method sMethod = getActivity().getClass()
									.getMethod("onActivityResult", int.class,
											int.class, Intent.class);
							sMethod.invoke(getActivity(), SkApplication.TYPE_FILTER_ACTIVITY_REQUEST_CODE, Activity.RESULT_CANCELED,
									result);

						} catch (Exception ex) {

						}
					}
				});
		
		
		// For nouveau or gold, set bg/divider
		if (!SkApplication.isCommercial || SkApplication.type == 3) {
			// All four slots get the hover background whichever role they hold, and the divider
			// image switches to its dark variant.
			itemTypeNouveauComingSoon.setBackgroundResource(R.drawable.n_type_filter_hover);
			itemTypeNouveauNowShowing.setBackgroundResource(R.drawable.n_type_filter_hover);
			itemTypeCommercialComingSoon.setBackgroundResource(R.drawable.n_type_filter_hover);
			itemTypeCommercialNowShowing.setBackgroundResource(R.drawable.n_type_filter_hover);

			ImageView imageDivider = (ImageView) fragmentContent.findViewById(R.id.imageSeatingDivider1);
			imageDivider.setImageResource(R.drawable.n_divider_dark);

		}
		
		
	    // The transparent root background lets whatever lies behind the fragment show through
	    // around the items.
	    fragmentContent.setBackgroundColor(Color.TRANSPARENT);
		
	    
		return fragmentContent;
		
	}
	
	/**
	 * Logs a TypeFilter event with both flags written as the strings true or false.
	 */
	protected void submitTracking(boolean isCommercial, boolean isComingSoon){
		// Event tracking
		Tracker tr = new Tracker(Tracker.TYPE_FILTER);
		tr.add("isCommercial", isCommercial ?"true":"false");
		tr.add("isComingSoon", isComingSoon ?"true":"false");		
		tr.commit();
	}
	
}
