/*
 * Shows the summary of a pending ticket booking and hands off to one of two payment flows.
 * onCreate takes the basket shared through CheckoutTask. Each onResume then either expires the
 * booking session when there is no connection, or pads the scroll area below the overlay, fills
 * the summary from the basket and from SkApplication's selected cinema, movie and time, and starts
 * the booking timer. initButtons wires navigation, the terms dialog, a pair of mutually exclusive
 * payment radio buttons and the proceed button, which calls showCreditCard or showMiMoney for the
 * checked option. onDestroy drops the shared basket once the screen is finishing.
 */
package com.evrara.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.feeds.BapiBasket;
import com.evrara.tab.tasks.CheckoutTask;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CheckoutActivity extends BookingBaseActivity {

	private final static boolean DEBUG = false;
	private final String TAG = this.getClass().getSimpleName();

	ProgressDialog progressDialog;

	Bapi bapi = null;
	BapiBasket bapiBasket = null;

        @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkout);
		bapi = new Bapi(CheckoutActivity.this);
		// The basket is taken from a static field on CheckoutTask and not copied, so it must be
		// set before this activity starts; onDestroy clears that field when the screen finishes.
		bapiBasket = CheckoutTask.bapiBasket;
	}

        @Override
	protected void onStart() {
		super.onStart();
            
		Tracker event = new Tracker("Checkout");
		event.addDefaults();
		event.addBookingExtras();
		event.commit();
	}

        @Override
	public void onResume() {
		super.onResume();
            
		// Without a connection the session is expired at once, and none of the padding, summary or
		// timer setup runs.
		if (!hasConnection()) {
			expireBookingSession("Unable to process your booking at this time.");
		}
                else
                {
                    addPaddingForOverlay();

                    try {
                            initSummary();

                    } catch (Exception e) {
                            expireBookingSession("Sorry, there was a problem getting your basket.");
                    }

                    initBookingTimer();
                }
	}

	public void onPause() {

		super.onPause();

		// A progress dialog that is still showing is dismissed when the screen leaves the
		// foreground, so it is not left attached to a paused activity.
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
	}

	protected void onDestroy() {

		super.onDestroy();
		// Clears the shared basket so that a later checkout cannot show this booking's contents.
		// A screen recreated by a configuration change is not finishing and keeps it.
		if (isFinishing()) {
			CheckoutTask.bapiBasket = null;
		}
	}

        @Override
	public void initStyle() {
            
            super.initStyle();

		// Only the case where isCommercial is false or type is 3 changes anything: it restyles the
		// instruction heading and the proceed button and swaps all three divider images.
		if ((SkApplication.isCommercial) && (SkApplication.type != 3 )) {
		}
		else {
			// Overrides for Nouveau
			TextView textCheckoutInstruction = (TextView) findViewById( R.id.textCheckoutInstruction );
			textCheckoutInstruction.setTextAppearance( this, R.style.NormalGreenHeading );

			Button btnCheckoutProceed = (Button) findViewById(R.id.btnCheckoutProceed );
			SkApplication.styleButton( btnCheckoutProceed );

			ImageView imageSeatingDivider1 = (ImageView) findViewById( R.id.imageSeatingDivider1 );
			imageSeatingDivider1.setImageResource( R.drawable.n_divider_dark );
			ImageView imageSeatingDivider2 = (ImageView) findViewById( R.id.imageSeatingDivider2 );
			imageSeatingDivider2.setImageResource( R.drawable.n_divider_dark );
			ImageView imageSeatingDivider3 = (ImageView) findViewById( R.id.imageSeatingDivider3 );
			imageSeatingDivider3.setImageResource( R.drawable.n_divider_dark );
		}
	}

	/**
	 * Fills every summary view from bapiBasket and the selection held in SkApplication; anything
	 * it throws is caught by onResume.
	 */
	protected void initSummary() {

		TextView textCheckoutHeading = (TextView) findViewById(R.id.textCheckoutHeading);
		TextView textCheckoutSummary = (TextView) findViewById(R.id.textCheckoutSummary);
		TextView textCheckoutSeats = (TextView) findViewById(R.id.textCheckoutSeats);
		TextView textCheckoutBookingFee = (TextView) findViewById(R.id.textCheckoutBookingFee);
		TextView textCheckoutDiscount = (TextView) findViewById(R.id.textCheckoutDiscount);
		TextView textCheckoutDiscountCards = (TextView) findViewById(R.id.textCheckoutDiscountCards);
		TextView textCheckoutTotal = (TextView) findViewById(R.id.textCheckoutTotal);

		String movieName = SkApplication.movieName;
		if (movieName.equals("")) {
			movieName = "Movie Performance";
		}

		// With 2 tickets and a movie named "Up", the heading reads "(2x) Up " with a trailing
		// space.
		String heading = String.format("(%sx) %s ", bapiBasket.getNumTickets(), movieName);
		textCheckoutHeading.setText(heading);

		// Basket amounts are divided by 100 and shown with exactly two decimals, so 1250 becomes
		// "12.50" and 5 becomes "0.05".
		DecimalFormat moneyFormat = new DecimalFormat("#0.00");

		String summary = String.format("%s on %s @ %s", SkApplication.cinemaName, SkApplication.timeName,
			SkApplication.performanceShowTime);
		textCheckoutSummary.setText(summary);

		String seats = "";

		// HashMap iteration order is unspecified, so the seat lines come in no guaranteed order;
		// every entry after the first starts on a new line.
		HashMap<String, String> seatsBooked = bapiBasket.getSeatsBooked();
		Iterator<Map.Entry<String, String>> iterator = seatsBooked.entrySet().iterator();

		while (iterator.hasNext()) {

			Map.Entry<String, String> seat = iterator.next();

			if (!seats.equals("")) {
				seats = seats + "\n";
			}

			String seatName = seat.getKey();
			// Keys beginning with "Card" are shown as unreserved seats, so "Card1" with value
			// "60.00" gives "Unreserved Seat @ 60.00", while "F7" gives "Seat F7 @ 60.00"; the
			// value is shown as stored.
			if (seatName.matches("Card.*")) {
				seatName = "Unreserved Seat";
				seats = seats + String.format("%s @ %s", seatName, seat.getValue());
			}
			else {
				seats = seats + String.format("Seat %s @ %s", seatName, seat.getValue());
			}
		}

		textCheckoutSeats.setText(seats);

		// The fee and discount lines are shown only when their amount is above zero; a zero or
		// negative amount removes the view from the layout.
		if (bapiBasket.getBookingfee() > 0) {
			String bookingFee = moneyFormat.format((double) bapiBasket.getBookingfee() / 100);
			textCheckoutBookingFee.setText(String.format("Booking Fee: R %s", bookingFee));
		} else {
			textCheckoutBookingFee.setVisibility(View.GONE);
		}

		if (bapiBasket.getDiscount() > 0) {
			String discount = moneyFormat.format((double) bapiBasket.getDiscount() / 100);
			textCheckoutDiscount.setText(String.format("Discount: R %s", discount));
		} else {
			textCheckoutDiscount.setVisibility(View.GONE);
		}

		String discountCardsString = "";
		HashMap<String, String> discountCards = bapiBasket.getDiscountCards();
		iterator = discountCards.entrySet().iterator();

		while (iterator.hasNext()) {

			Map.Entry<String, String> card = iterator.next();

			if (!discountCardsString.equals("")) {
				discountCardsString = discountCardsString + "\n";
			}

			String cardNumber = card.getKey();
			// Only the second space-separated word of the key is shown when there is one, so "Gold
			// 123456" shows as "123456", while a key without a space is shown whole.
			String[] cardDisplayNumber = cardNumber.split(" ");
			if (cardDisplayNumber.length > 1 && cardDisplayNumber[1] != null)
				cardNumber = cardDisplayNumber[1];

			try {
				discountCardsString = discountCardsString
					+ String.format("Club card %s discount %s", cardNumber, card.getValue());
			} catch (NumberFormatException e) {

			}
		}

		textCheckoutDiscountCards.setText(discountCardsString);

		// The total is shown even when it is zero, as "Total: R0.00", with no space after the R.
		String total = moneyFormat.format((double) bapiBasket.getTotal() / 100);
		textCheckoutTotal.setText(String.format("Total: R%s", total));

		// The 3D notice depends on the displayed movie name, so the fallback name never shows it.
		if (movieName.contains("3D")) {
			LinearLayout layout3DInfo = (LinearLayout) findViewById(R.id.layout3DInfo);
			layout3DInfo.setVisibility(View.VISIBLE);
		}
	}

        @Override
	public void initButtons() {
		super.initButtons();

		// The navigation button and the terms row open managed dialogs with ids 1 and 2 through
		// the activity's dialog callbacks.
		Button btnCheckoutToPerformances = (Button) findViewById(R.id.btnCheckoutToPerformances);
		btnCheckoutToPerformances.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckoutActivity.this.showDialog(1);
			}
		});

		// Buttons for Terms

		LinearLayout layoutTerms = (LinearLayout) findViewById(R.id.layoutCheckoutTermsAndConditions);
	        layoutTerms.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                ((Activity) v.getContext()).showDialog(2);
	            }
	        });

		Button btnCheckoutProceed = (Button) findViewById(R.id.btnCheckoutProceed);
		btnCheckoutProceed.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The radio buttons are looked up on each click. When neither is checked, an alert
				// asks for a payment type, and its Ok button scrolls the main view to its bottom
				// before closing.
				RadioButton radioCheckoutCreditCard = (RadioButton) findViewById(R.id.radioCheckoutCreditCard);
				RadioButton radioCheckoutMimoney = (RadioButton) findViewById(R.id.radioCheckoutMimoney);

				if (radioCheckoutCreditCard.isChecked()) {
					showCreditCard();
				} else if (radioCheckoutMimoney.isChecked()) {
					showMiMoney();
				} else {
					// Credit Card or MiMoney not selected

	    				AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutActivity.this);
                        			builder.setMessage("Please select a payment type")
						.setCancelable(false)
	                       			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
							ScrollView scrollMain = (ScrollView) findViewById(R.id.scrollMain);
				                	scrollMain.fullScroll(ScrollView.FOCUS_DOWN);
							dialog.cancel();
				                }
				        });

	    				alertDialog = builder.create();
	    				alertDialog.show();

				}

    			}});

		final RadioButton radioCheckoutMimoney = (RadioButton) findViewById(R.id.radioCheckoutMimoney);
		final RadioButton radioCheckoutCreditCard = (RadioButton) findViewById(R.id.radioCheckoutCreditCard);

		// Monitor which radio button is checked
                radioCheckoutMimoney.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            radioCheckoutCreditCard.setChecked(false);
                        }
                    }
                });
                radioCheckoutCreditCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            radioCheckoutMimoney.setChecked(false);
                        }
                    }
                });

		// Change radio buttons per installation
		if ((SkApplication.isCommercial) && (SkApplication.type != 3)) {
                    radioCheckoutMimoney.setButtonDrawable( R.drawable.radio_button_image );
                    radioCheckoutCreditCard.setButtonDrawable( R.drawable.radio_button_image );                    
		}
		else {
                    radioCheckoutMimoney.setButtonDrawable( R.drawable.n_radio_button_image );
                    radioCheckoutCreditCard.setButtonDrawable( R.drawable.n_radio_button_image );
		}
	}

	/**
	 * Runs on every resume and registers a fresh pre-draw listener, because the overlay's height
	 * is only known after layout has measured it.
	 */
	protected void addPaddingForOverlay()
	{
		final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutBookingOverlay);
		final ViewTreeObserver vto = layoutOverlay.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			// The padding is set only once per listener. onResume adds a new listener each time,
			// so each one removes itself on its first pre-draw.
			boolean firstRun = true;

		    @Override
		    public boolean onPreDraw() {

				if( firstRun )
				{
					firstRun = false;
					layoutOverlay.getViewTreeObserver().removeOnPreDrawListener(this);
					// Bottom padding is the overlay height plus overlayPadding converted from dp
					// to pixels with rounding. For example, overlayPadding 9 at density 1.5 gives
					// (int)(13.5 + 0.5) = 14, so a 120-pixel overlay yields 134. Left and right
					// padding are set to zero and top is kept.
					int overlayHeight = layoutOverlay.getHeight();

					overlayHeight += (int) (SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);

					LinearLayout layoutScrollArea = (LinearLayout) findViewById( R.id.layoutCheckoutScrollArea );
					layoutScrollArea.setPadding( 0, layoutScrollArea.getPaddingTop(), 0, overlayHeight );
				}

		        // Returning true lets the pending draw go ahead instead of cancelling it.
		        return true;
		    }
		});
	}
}
