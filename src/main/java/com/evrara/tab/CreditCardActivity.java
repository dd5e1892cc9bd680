package com.evrara.tab;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.feeds.BapiBasket;
import com.evrara.tab.tasks.CreditCardTask;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * Pays for the confirmed booking by credit card: the amount due from the basket CreditCardTask
 * loaded, and the card's number, expiry and security code sent through Bapi. Once paid the booking
 * is complete. MiMoneyActivity pays the same way with a cellphone number and PIN.
 */
public class CreditCardActivity extends BookingBaseActivity {

	Bapi bapi = null;
	/**
	 * Read when the activity is constructed; MiMoneyActivity's constructor replaces it before
	 * onCreate.
	 */
	BapiBasket bapiBasket = CreditCardTask.bapiBasket;
	String paymentType = "Credit Card";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment);

		bapi = new Bapi(this);

		TextView textPaymentAmount = (TextView) findViewById(R.id.textPaymentAmount);
		// getTotal() is in cents: 12350 shows as "R123.50".
		textPaymentAmount.setText(String.format("Amount due: R%s", new DecimalFormat("#0.00").format(bapiBasket.getTotal() / 100.00)));

		findViewById(R.id.btnPaymentPay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] details = details();

				// Every name and value is checked, so only the fields listed in details() have to
				// be filled.
				if (Arrays.asList(details).contains("")) {
					showDialogOK("Please fill in your payment details.");
				} else {
					closeKeyboard();
					new PayTask().execute(details);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		initBookingTimer();
	}

	/**
	 * The payment's names and values: its type, the amount in cents and the details typed.
	 */
	String[] details() {
		// Names and values alternate; Bapi.call pairs element i with i + 1, so the length must
		// stay even.
		return new String[] { "paymentType", paymentType, "amount", Long.toString(bapiBasket.getTotal()),
				"number", text(R.id.editPaymentNumber), "expiry", text(R.id.editPaymentExpiry), "code", text(R.id.editPaymentCode) };
	}

	String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private class PayTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = SkApplication.showLoadingDialogMessage(CreditCardActivity.this, "Processing payment...");
			progressDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(String... details) {
			return bapi.processPayment(details);
		}

		@Override
		protected void onPostExecute(Boolean paid) {
			progressDialog.dismiss();

			if (paid) {
				// A paid booking no longer expires
				SkApplication.bookingCounter.cancel();
				SkApplication.paymentType = paymentType;
				showBookingComplete();
			} else {
				// An empty errors means no message came back, so a generic one is shown.
				showDialogOK(bapi.errors.equals("") ? "Sorry, your payment could not be processed." : bapi.errors);
			}
		}
	}
}
