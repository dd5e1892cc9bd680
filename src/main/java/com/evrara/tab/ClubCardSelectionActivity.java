package com.evrara.tab;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * Offers the saved club cards for the seats held: at most availableAmount of them are chosen, and
 * the discount step starts with the chosen cards in the seats' card slots.
 */
public class ClubCardSelectionActivity extends BookingBaseActivity {

	JSONArray cards;
	int availableAmount;
	LinearLayout layoutClubCards;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.club_card_selection);

		// Checkboxes are added in card order, and chosen() maps child i back to cards[i], so the
		// layout's children must line up with cards by index.
		cards = loyaltyGetCards();
		availableAmount = getIntent().getIntExtra("availableAmount", 0);

		TextView textClubCardSelection = (TextView) findViewById(R.id.textClubCardSelection);
		// e.g. 1 gives "1 club card", 3 gives "3 club cards".
		textClubCardSelection.setText(String.format("Choose up to %s club card%s for your seats", availableAmount, (availableAmount > 1) ? "s" : ""));

		layoutClubCards = (LinearLayout) findViewById(R.id.layoutClubCards);

		for (int i = 0; i < cards.length(); i++) {
			CheckBox checkCard = new CheckBox(this);
			checkCard.setText(cards.optJSONObject(i).optString("name") + " " + cards.optJSONObject(i).optString("number"));
			checkCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkCard, boolean isChecked) {
					// A card past the number of seats is not taken
					if (chosen().length() > availableAmount) {
						checkCard.setChecked(false);
					}
				}
			});
			layoutClubCards.addView(checkCard);
		}

		findViewById(R.id.btnClubCardsProceed).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes an empty array when nothing is ticked.
				showDiscount(chosen());
			}
		});
	}

	/**
	 * The saved cards ticked, in the order shown.
	 */
	JSONArray chosen() {
		JSONArray chosen = new JSONArray();

		for (int i = 0; i < cards.length(); i++) {
			if (((CheckBox) layoutClubCards.getChildAt(i)).isChecked()) {
				chosen.put(cards.optJSONObject(i));
			}
		}
		return chosen;
	}
}
