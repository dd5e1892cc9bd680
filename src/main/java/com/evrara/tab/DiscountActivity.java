/*
 * Booking step where the user enters a discount card number for each booked seat before checkout.
 * The basket comes from the static DiscountTask.bapiBasket, and an optional "cards" JSON extra
 * prefills the slots in seat order. Proceed runs SubmitTask, which sends each non-empty slot to
 * bapi.addDiscount off the UI thread and marks each slot through runOnUiThread. When every attempt
 * succeeds, doLoyalty offers to save the newly used card numbers and then shows checkout;
 * otherwise an error dialog appears. Slots are found by the tag "seat"+seat key, which changes to
 * "discounted"+key once a discount is added.
 */
package com.evrara.tab;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.feeds.BapiBasket;
import com.evrara.tab.tasks.DiscountTask;
import com.evrara.tab.tasks.LoyaltyTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DiscountActivity extends BookingBaseActivity {
	private static final boolean DEBUG = false;

	public final String TAG = this.getClass().getSimpleName();
	
	Bapi bapi = null;
	BapiBasket bapiBasket = null;
	ProgressDialog progressDialog;

	/**
	 * initDisplay appends a slot for each seat, so it must run only on the first resume, or the
	 * slots would be duplicated.
	 */
	protected boolean firstRun = true;
	
	/**
	 * Element i prefills the i-th slot in the iteration order of the basket's seat map.
	 */
	JSONArray cards;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.discount);
		
		bapi = new Bapi(this);

		// bapiBasket is left unset on this path; onResume checks the connection again and expires
		// the session instead of building the display.
		if (!hasConnection()) {
			
			showDialogOK("Unable to process your booking at this time.");
			showMovieList();
			
		} else {
			
			String cardString = getIntent().getStringExtra("cards");
			if (cardString != null){
				try {
					cards = new JSONArray(cardString);
				} catch (JSONException e) {
					showErrorMessage("Error loading discount cards : "+e.getMessage());
					e.printStackTrace();
				}
			}
			// init and style the display elements
			bapiBasket = DiscountTask.bapiBasket;
			
		}

	}
	
	protected void onStart() {
		super.onStart();
		
		Tracker event = new Tracker("Discount");
		event.addDefaults();
		event.addBookingExtras();
		event.commit();
	};


	@Override
	public void onResume() {
		super.onResume();

		if (!hasConnection()) {

			expireBookingSession("Unable to process your booking at this time.");

		} else {

			if (firstRun){
				initDisplay();
			}
			
			
			// init add padding on the scroll view so it is not hidden under the
			// overlay graphics
			addPaddingForOverlay(); // this is for the booking arrows and menu

			// Runs on every resume, after the display exists.
			initBookingTimer();

			firstRun = false;
		}

	}
	
	public void onPause() {
		super.onPause();

		// Dismissed on pause so the dialog does not stay attached to a paused window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The basket is shared through a static on DiscountTask. It is cleared only when the screen
		// finishes, so an activity recreated by a configuration change still finds it.
		if (isFinishing()) {
			DiscountTask.bapiBasket = null;
		}
	}
	
	@Override
	public void initStyle() {
		super.initStyle();
		
		// The same condition chooses green instead of blue text for discounted slots in
		// SubmitTask.
		if (!SkApplication.isCommercial || SkApplication.type == 3){
			
			TextView textDiscountInstructions = (TextView) findViewById(R.id.textDiscountInstructions);
			textDiscountInstructions.setTextAppearance(this, R.style.NormalGreenHeading);
			
	        Button btnDiscountProceed = (Button) findViewById(R.id.btnDiscountProceed);
	        SkApplication.styleButton(btnDiscountProceed);
	        
			ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
			imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
			ImageView imageSeatingDivider2 = (ImageView) findViewById(R.id.imageSeatingDivider2);
			imageSeatingDivider2.setImageResource(R.drawable.n_divider_dark);
		}
	}

	public void onBackPressed() {

		// With the overlay open, back uses the default behaviour; otherwise it shows the same
		// confirmation dialog (id 7) as the back-to-seating button.
		if (isOverlayDisplaying()) {

			super.onBackPressed();

		} else {

			// default back button behaviour go back a stage in the booking
			showDialog(7);// go back confirmation dialog
			
		}

	}

	@Override
	public void initButtons() {
		super.initButtons();
		
		Button btnDiscountToSeating = (Button) findViewById(R.id.btnDiscountToSeating);
		btnDiscountToSeating.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// open confirm dialog
				showDialog(7);// go back confirmation dialog

			}
		});

		Button btnDiscountProceed = (Button) findViewById(R.id.btnDiscountProceed);
		btnDiscountProceed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeKeyboard();
				
				// A new task is created on each click, since an AsyncTask instance can execute
				// only once.
				submitTask = new SubmitTask();
				submitTask.execute();
			}
		});
	}
	
	SubmitTask submitTask;
	private class SubmitTask extends AsyncTask<Void, Void, Void> {

		boolean proceedToNextScreen = true;
		protected String errorMessage = "";

		protected void onPreExecute() {

			super.onPreExecute();
			
			proceedToNextScreen = true;
			errorMessage = "";

			progressDialog = SkApplication.showLoadingDialogMessage(
					DiscountActivity.this, "Adding discount...");

			progressDialog.setCancelable(false);

		}

		@Override
		protected Void doInBackground(Void... params) {

			HashMap<String, String> seatsBooked = bapiBasket.getSeatsBooked();

			for (final Map.Entry<String, String> entry : seatsBooked.entrySet()) {

				LinearLayout layoutCardSlots = (LinearLayout) findViewById(R.id.layoutCardSlots);
				EditText editCard = (EditText) layoutCardSlots
						.findViewWithTag("seat" + entry.getKey());

				// Null once a slot's tag has become "discounted"+key, so seats discounted on an
				// earlier submit are skipped when the user submits again.
				if (editCard != null) {

					// ask BAPI to add the discount for this seat
					String cardNumber = editCard.getText().toString();

					// Empty slots are skipped without an error, so submitting with no numbers
					// still proceeds to doLoyalty.
					if (!cardNumber.equals("")) {
						boolean discountAdded = false;

						try {
							// Any exception counts as a failed discount.
							discountAdded = bapi.addDiscount(
									Integer.toString(SkApplication.performanceId),
									cardNumber);
						} catch (Exception e) {
						}

						if (discountAdded) {

							// present the user with a visual confirmation
							runOnUiThread(new Runnable() {
								public void run() {

									LinearLayout layoutCardSlots = (LinearLayout) findViewById(R.id.layoutCardSlots);
									EditText editCard = (EditText) layoutCardSlots
											.findViewWithTag("seat"
													+ entry.getKey());

									editCard.setEnabled(false);

									if (!SkApplication.isCommercial
											|| SkApplication.type == 3) {
										editCard.setTextColor(SkApplication
												.getColor("green"));

									} else {
										editCard.setTextColor(SkApplication
												.getColor("blue"));

									}

									editCard.setBackgroundDrawable(null);

									// Retagging removes the slot from later "seat" lookups so it
									// is never resubmitted.
									editCard.setTag("discounted"
											+ entry.getKey());
								}
							});

						} else {

							proceedToNextScreen = false;

							// The error text from bapi is preferred and is overwritten by each
							// later failure; the generic text is used only when bapi reports none.
							if (!bapi.errors.equals("")) {
								errorMessage = "" + bapi.errors;
							} else {

								if (errorMessage.trim().equals("")) {
									errorMessage = "Sorry, your discount could not be added at this time.";
								}
							}

							// present the user with a visual indication
							runOnUiThread(new Runnable() {
								public void run() {

									LinearLayout layoutCardSlots = (LinearLayout) findViewById(R.id.layoutCardSlots);
									EditText editCard = (EditText) layoutCardSlots
											.findViewWithTag("seat"
													+ entry.getKey());

									Animation blink = AnimationUtils
											.loadAnimation(DiscountActivity.this,
													android.R.anim.fade_out);
									// The fade-out runs twice more to flag the slot that failed.
									blink.setRepeatCount(2);
									editCard.setAnimation(blink);
								}
							});

						}

					}

				}

			}

			return null;
		}

		protected void onPostExecute(Void result) {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (isCancelled()) {

				onCancelled();

			} else {
				
				if (proceedToNextScreen) {
					
					Tracker event = new Tracker("AddDiscount");
					event.addDefaults();
					event.addBookingExtras();
					// Counts every entry in bapi.discountedCards, including repeats, which
					// doLoyalty removes before offering to save.
					event.add("numberOfCards", bapi.discountedCards.size());
					event.commit();
					
					// proceed to next screen
					doLoyalty();
					
				} else {
					showDialogOK("" + errorMessage);
				}
			}

		}

		@Override
		protected void onCancelled() {

			runOnUiThread(new Runnable() {
				public void run() {
					// Cancellation ends the booking session rather than returning to this screen.
					expireBookingSession("There was a problem with your booking, please restart the process");
				}
			});
		}

	}

	/**
	 * initDisplay() will <br>
	 * 1. Update the movie name, cinema and showtime <br>
	 * 2. Initialise display elements based on BAPI basket data <br>
	 */
	protected void initDisplay() {

		initButtons();

		HashMap<String, String> seatsBooked = bapiBasket.getSeatsBooked();
		// For 2 seats this gives "2 x Tickets for …" and "2 SEATS SELECTED"; for 1 seat, "1 x
		// Ticket" and "1 SEAT SELECTED".
		int numTickets = seatsBooked.size();

		// movie ticket summary text view
		TextView textSummary = (TextView) findViewById(R.id.textDiscountTicketSummary);
		textSummary.setText(String.format(
				"%s x Ticket%s for %s @ %s on %s @ %s", numTickets,
				(numTickets > 1) ? "s" : "", SkApplication.movieName,
				SkApplication.cinemaName, SkApplication.timeName,
				SkApplication.performanceShowTime));

		TextView textNumberOfSeats = (TextView) findViewById(R.id.textDiscountNumberOfSeats);
		textNumberOfSeats.setText(String.format("%s SEAT%s SELECTED",
				numTickets, (numTickets > 1) ? "S" : ""));

		// loop through the selected seats and create a place to insert
		// the discount codes

		LinearLayout layoutCardSlots = (LinearLayout) findViewById(R.id.layoutCardSlots);

		LayoutInflater mLayoutInflater = getLayoutInflater();

		int counter = 0;
		boolean hasDiscounts = false;
		if (cards != null){
			hasDiscounts = true;
		}
		
		for (Map.Entry<String, String> entry : seatsBooked.entrySet()) {
			// add a seat@location
			// by inflating the xml
			// and getting the new view object
			// out and adding to the view tree
			View cardSlot = mLayoutInflater.inflate(R.layout.discount_card,
					null);

			EditText editCard = (EditText) cardSlot.findViewById(R.id.editCard);
			
			if (hasDiscounts){
				// isNull is also true for an index beyond the array, so when there are fewer cards
				// than seats the remaining slots stay empty.
				if (!cards.isNull(counter)){
					try {
						editCard.setText(cards.getJSONObject(counter).getString("number"));
					} catch (JSONException e) {
						showErrorMessage("Could not add a discount card "+e.getMessage());
						e.printStackTrace();
					}
				}
			}
			
			editCard.setTag("seat" + entry.getKey());

			TextView textEditCard = (TextView) cardSlot
					.findViewById(R.id.textEditCard);
			
			String seatName = entry.getKey();
			// Any seat key starting with "Card" is labelled simply "Card".
			if (seatName.matches("Card.*")){
				seatName = "Card";
			}
			
			textEditCard.setText(seatName);

			layoutCardSlots.addView(cardSlot);
			counter++;

		}

	}
	


	protected void addPaddingForOverlay() {

		final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutBookingOverlay);
		ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();

		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			// The listener removes itself on its first pre-draw, since onResume adds a new one
			// each time; the flag limits the padding to that first pre-draw.
			boolean firstRun = true;

			public boolean onPreDraw() {

				if (!firstRun) {
					return true;
				}

				firstRun = false;
				layoutOverlay.getViewTreeObserver().removeOnPreDrawListener(this);

				int overlayHeight = layoutOverlay.getHeight();

				// Converts the dp padding to pixels with rounding; 10 dp at density 2.0 gives
				// 20.5, truncated to 20 px, which is added to the overlay height.
				overlayHeight += (int) (SkApplication.overlayPadding
						* getResources().getDisplayMetrics().density + 0.5f);

				LinearLayout layoutScrollArea = (LinearLayout) findViewById(R.id.layoutDiscount);

				layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(),
						0, overlayHeight);

				return true;
			}
		});

	}
	 public void doLoyalty(){
	     
			// Removes repeated numbers and keeps first-seen order, so [A, B, A] becomes [A, B].
			List<String> dCards = bapi.discountedCards;
			List<String> cards = new ArrayList<String>();

			
			for (int a = 0; a < dCards.size(); a++){
				if (cards.contains(dCards.get(a))){
					
				} else {
					cards.add(dCards.get(a));
				}
				
			}
			
	
		  int length = cards.size();
		   
		  
		  if (length == 0){
			  showCheckout();
		  } else {
			  
			  
			  
				String newCardString = "";
				
				boolean first = true;
			    for (int a = 0; a < length; a++){
			    	// Uses the same rule as the dashboard: include when the count is 0, or when it
			    	// is 1 and loyaltyIsCardEdgards holds. The two branches cannot both match, so
			    	// each card is appended at most once; counts of A=0, B=2, C=1 (with
			    	// loyaltyIsCardEdgards true) give "A,C".
			    	int amount = loyaltyHasCardNumber(cards.get(a));
			    	
					 if (amount == 0){
						 if (first){
							 first = false;
						 } else {
							 newCardString += ",";
						 }
						 newCardString += cards.get(a);
					 }
					 if (amount == 1 && loyaltyIsCardEdgards(cards.get(a))){
						 if (first){
							 first = false;
						 } else {
							 newCardString += ",";
						 }
						 newCardString += cards.get(a);
					 }
					 
				}
				
				final String newCardStringFinal = newCardString;

				if (!newCardString.equals("")){
				
				
					String message = loyaltyGetSaveMessage(newCardString);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
				 	 builder.setMessage(message)
							   .setCancelable(false)
							   .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
								   public void onClick(DialogInterface dialog, int id) {
									   
									    // The save runs in the background while checkout opens
									    // straight away, without waiting for it to finish.
									    LoyaltyTask lt = new LoyaltyTask(DiscountActivity.this);
							        	lt.cardNumbers = newCardStringFinal;
							        	lt.execute();
							        
					        	   showCheckout();
					                 
								}
							   })		
							   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									showCheckout();
					            	}
							   }); 
						alertDialog = builder.create();
						alertDialog.show();
						
				} else {
					
					showCheckout();
					
				}
		  }
	}
	 
	 /**
	  * OK only closes the dialog and leaves the user on this screen.
	  */
	 public void showErrorMessage(String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}	

}
