package com.evrara.tab;

// To be written under the issue "Club cards and discounts, checkout, payment, and the booking complete".
public class ClubCardSelectionActivity extends BaseActivity {
}
