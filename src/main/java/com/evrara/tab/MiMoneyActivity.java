package com.evrara.tab;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evrara.tab.tasks.MiMoneyTask;

/**
 * Pays for the confirmed booking with MiMoney, as CreditCardActivity pays by card: the amount due
 * from the basket MiMoneyTask loaded, with the wallet's cellphone number and PIN.
 */
public class MiMoneyActivity extends CreditCardActivity {

	/**
	 * Runs after CreditCardActivity's field initialisers, so these values are in place before
	 * onCreate reads the basket.
	 */
	public MiMoneyActivity() {
		bapiBasket = MiMoneyTask.bapiBasket;
		paymentType = "MiMoney";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((EditText) findViewById(R.id.editPaymentNumber)).setHint("Cellphone number");
		((EditText) findViewById(R.id.editPaymentCode)).setHint("PIN");
		// Expiry is hidden and left out of details(), so it is never required.
		findViewById(R.id.editPaymentExpiry).setVisibility(View.GONE);
	}

	@Override
	String[] details() {
		return new String[] { "paymentType", paymentType, "amount", Long.toString(bapiBasket.getTotal()),
				"cellphone", text(R.id.editPaymentNumber), "pin", text(R.id.editPaymentCode) };
	}
}
