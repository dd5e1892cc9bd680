/*
 * Lets the user choose how many unreserved seats to book, from 1 up to the seats left that
 * SeatingUnreservedTask loaded. It then opens a Bapi session and holds that many seats.
 * initButtons calls setNumberOfSeats once, and each counter button calls it again after a change.
 * Once the seats are held, the flow goes to club-card selection when saved cards exist, and
 * otherwise straight to the discount step.
 */
package com.evrara.tab;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.tasks.SeatingUnreservedTask;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Unreserved seating: the seats left at the performance and the number of tickets wanted, held
 * through Bapi as seats "Card1".."CardN".
 */
public class SeatingUnreservedActivity extends BookingBaseActivity {

	Bapi bapi;
	int seatsLeft;
	int numberOfSeats;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seating_unreserved);

		bapi = new Bapi(this);
		// Derived from the totals SeatingUnreservedTask left in its static fields, for example 120
		// total and 115 booked gives 5.
		seatsLeft = SeatingUnreservedTask.performanceSeatsTotal - SeatingUnreservedTask.performanceSeatsBooked;
		// Starts at 1, or at 0 when the performance is full (seatsLeft 0). The Proceed check then
		// refuses that 0.
		numberOfSeats = Math.min(1, seatsLeft);
	}

	private void setNumberOfSeats() {
		TextView textSeatingSeatsLeft = (TextView) findViewById(R.id.textSeatingSeatsLeft);
		textSeatingSeatsLeft.setText(String.format("%s SEATS LEFT", seatsLeft));

		TextView textSeatingNumberOfSeats = (TextView) findViewById(R.id.textSeatingNumberOfSeats);
		textSeatingNumberOfSeats.setText(String.format("%s SEAT%s SELECTED", numberOfSeats, (numberOfSeats > 1 ? "S" : "")));
	}

	@Override
	public void initButtons() {
		super.initButtons();

		setNumberOfSeats();

		Button btnSeatingLess = (Button) findViewById(R.id.btnSeatingLess);
		btnSeatingLess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Floor of 1: Less never takes the count to 0, so only a full house shows 0.
				if (numberOfSeats > 1) {
					numberOfSeats--;
					setNumberOfSeats();
				}
			}
		});

		Button btnSeatingMore = (Button) findViewById(R.id.btnSeatingMore);
		btnSeatingMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ceiling of seatsLeft: with 3 left, More goes 1, 2, 3 and then stops.
				if (numberOfSeats < seatsLeft) {
					numberOfSeats++;
					setNumberOfSeats();
				}
			}
		});

		// Return to Performance
		Button btnSeatingToPerformance = (Button) findViewById(R.id.btnSeatingToPerformance);
		btnSeatingToPerformance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(8);
			}
		});

		// Proceed
		Button btnSeatingProceed = (Button) findViewById(R.id.btnSeatingProceed);
		btnSeatingProceed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!hasConnection()) {
					// Without a connection the seats can't be held, so the booking session is
					// ended instead of retried.
					expireBookingSession("Internet connection required.");
				} else if (numberOfSeats < 1) {
					showDialogOK("Please select your seats.");
				} else {
					new SubmitTask().execute();
				}
			}
		});
	}

	private class SubmitTask extends AsyncTask<Void, Void, Void> {

		List<String> reservedSeats = null;

		@Override
		protected void onPreExecute() {
			progressDialog = SkApplication.showLoadingDialogMessage(SeatingUnreservedActivity.this, "Reserving seats...", true);
			progressDialog.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Set<String> seats = new HashSet<String>();
			// The seat ids are only Card1..CardN, for example Card1, Card2 and Card3 for 3 seats.
			// A HashSet keeps no order, so the joined list may come out in another order.
			for (int i = 1; i <= numberOfSeats; i++) {
				seats.add("Card" + i);
			}

			// A new session is opened on each submit. It must come first, because reserveSeats
			// sends the session id that newSession stores in SkApplication.
			if (!bapi.newSession()) {
				// Set here so onPostExecute has a message, since call only fills errors when the
				// reply holds an Error element.
				bapi.errors = "Sorry, a problem occurred creating your session.";
			} else {
				reservedSeats = bapi.reserveSeats(seats, Integer.toString(SkApplication.performanceId));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();

			// Null covers both a failed session and a refused reservation, so the reason is read
			// from bapi.errors and a generic message is used when that is empty.
			if (reservedSeats == null) {
				String message = bapi.errors.trim();
				if (message.equals(""))
					message = "Seats could not be reserved.";
				showDialogOK(message);
			} else if (loyaltyGetCardsAmount() > 0) {
				// The count held becomes the most club cards that can be chosen.
				showLoyaltyCardSelection(numberOfSeats);
			} else {
				showDiscount();
			}
		}
	}
}
