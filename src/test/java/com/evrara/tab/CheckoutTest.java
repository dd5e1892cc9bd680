/*
 * Robolectric tests of the booking steps after seats are held: club card choice, discounts, the
 * checkout basket, payment, and the complete screen. Helpers chain these steps: seats holds
 * unreserved seats, discount fills card slots, checkout proceeds with no card, and pay fills a
 * payment screen and sends it. Each step starts the activity that the previous one fired. The
 * stub's static Booking.paymentAccepted decides whether payment succeeds; tests set it to true and
 * tearDown clears it. Saved cards and push settings sit in prefs, and completed bookings sit in
 * SkApplication.db.
 */
package com.evrara.tab;

import static com.evrara.tab.TestSupport.await;
import static com.evrara.tab.TestSupport.dialog;
import static com.evrara.tab.TestSupport.importListings;
import static com.evrara.tab.TestSupport.next;
import static com.evrara.tab.TestSupport.prefs;
import static com.evrara.tab.TestSupport.reset;
import static com.evrara.tab.TestSupport.start;
import static com.evrara.tab.TestSupport.tap;
import static com.evrara.tab.TestSupport.text;
import static com.evrara.tab.TestSupport.tickets;
import static com.evrara.tab.TestSupport.times;
import static com.evrara.tab.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.stub.Booking;
import com.evrara.tab.tasks.CheckoutTask;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class CheckoutTest {
  @Before
  public void setUp() throws Exception {
    reset();
    // Push is stored as off before any screen starts, so every test here runs with it disabled.
    prefs().edit().putBoolean("receivePush", false).commit();
    importListings();
  }

  @After
  public void tearDown() {
    // paymentAccepted is static, so it is cleared after each test and a declined payment stays the
    // default.
    Booking.paymentAccepted = false;
  }

  /** J7.3: with club cards saved, one is chosen per seat held and fills the seat's card slot. */
  @Test
  public void savedClubCardsAreChosenForTheSeats() throws Exception {
    // Saved cards are a JSON list of name and number objects; with cards saved, proceeding from
    // the seats opens card selection.
    prefs().edit().putString("loyaltyCards", "[{\"name\":\"Thandi Club\",\"number\":\"60012345678\"},"
        + "{\"name\":\"Pieter Club\",\"number\":\"60087654321\"}]").commit();
    ClubCardSelectionActivity selection = start(ClubCardSelectionActivity.class, next(seats(1)));
    LinearLayout cards = (LinearLayout) selection.findViewById(R.id.layoutClubCards);
    ((CheckBox) cards.getChildAt(1)).setChecked(true);
    ((CheckBox) cards.getChildAt(0)).setChecked(true);
    // With one seat held, checking a second card unchecks the first, so only the last card checked
    // stays.
    assertFalse(((CheckBox) cards.getChildAt(0)).isChecked());
    selection.findViewById(R.id.btnClubCardsProceed).performClick();
    // The chosen card's number appears in slot 0 of the discount screen.
    assertEquals("60087654321", slot(start(DiscountActivity.class, next(selection)), 0).getText().toString());
  }

  /** J7.4: a club card discounts a seat, and the card is remembered under its alias from the feed. */
  @Test
  public void aClubCardDiscountsASeatAndIsRemembered() throws Exception {
    DiscountActivity discount = discount(2, "60012345678");
    // The remember prompt comes from a background request; Yes stores the card.
    await(() -> dialog().startsWith("To make your future"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals(CheckoutActivity.class.getName(), next(discount).getComponent().getClassName());
    // Discount is in cents: 2000 is R20.00.
    assertEquals(2000, CheckoutTask.bapiBasket.getDiscount());
    await(() -> prefs().getString("loyaltyCards", "").contains("Thandi Club"));
    // Only the card that was used is stored, under the alias the feed gave it.
    assertEquals("[{\"name\":\"Thandi Club\",\"number\":\"60012345678\"}]", prefs().getString("loyaltyCards", ""));
  }

  @Test
  public void aRefusedClubCardSaysWhy() throws Exception {
    DiscountActivity discount = discount(1, "60099999999");
    await(() -> dialog().equals("Club card 60099999999 is not valid for a discount."));
    assertEquals("Club card 60099999999 is not valid for a discount.", dialog());
    // A refused card stops the flow, and no checkout is started.
    assertNull(shadowOf(discount).getNextStartedActivity());
  }

  /** J7.5: the seats, discount, booking fee and total in rand; the terms link shows the terms page. */
  @Test
  public void checkoutShowsTheBasketInRandAndTheTerms() throws Exception {
    DiscountActivity discount = discount(2, "60087654321");
    await(() -> dialog().startsWith("To make your future"));
    // No declines remembering the card, and checkout still follows.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    CheckoutActivity checkout = start(CheckoutActivity.class, next(discount));
    // Worked total: two seats at R65.00 make R130.00, minus the R20.00 discount, plus the R10.00
    // fee, which gives R120.00.
    assertEquals("Unreserved Seat @ R65.00\nUnreserved Seat @ R65.00", text(checkout, R.id.textCheckoutSeats));
    assertEquals("Club card 60087654321 discount R20.00", text(checkout, R.id.textCheckoutDiscountCards));
    assertEquals("Discount: R 20.00", text(checkout, R.id.textCheckoutDiscount));
    assertEquals("Booking Fee: R 10.00", text(checkout, R.id.textCheckoutBookingFee));
    assertEquals("Total: R120.00", text(checkout, R.id.textCheckoutTotal));

    checkout.findViewById(R.id.layoutCheckoutTermsAndConditions).performClick();
    // The terms open as a WebView inside an alert dialog, loaded from R.string.termsUrl.
    WebView terms = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    assertEquals(checkout.getString(R.string.termsUrl), shadowOf(terms).getLastLoadedUrl());
  }

  @Test
  public void aSessionGoneBeforeCheckoutEndsTheBooking() throws Exception {
    DiscountActivity discount = discount(1);
    // The booking is cancelled directly with the server, so the session is already gone when
    // Proceed asks for the basket.
    new Bapi(discount).cancelBooking();
    discount.findViewById(R.id.btnDiscountProceed).performClick();
    await(() -> dialog().equals("Sorry, there was a problem getting your basket."));
    assertEquals("Sorry, there was a problem getting your basket.", dialog());
    // The progress dialog must close on this failure too.
    assertFalse(((BaseActivity) discount).progressDialog.isShowing());
    assertNull(shadowOf(discount).getNextStartedActivity());
  }

  /** J7.6-7: Back answered No keeps the booking; paid by card, the booking is complete: stored, its tickets fetched, with calendar, share and tickets. */
  @Test
  public void aPaidBookingIsCompleteAndStored() throws Exception {
    Booking.paymentAccepted = true;
    CheckoutActivity checkout = checkout();
    // Back asks whether to cancel; No keeps the booking and checkout continues.
    checkout.onBackPressed();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    CreditCardActivity payment = pay(checkout, R.id.radioCheckoutCreditCard, CreditCardActivity.class);
    // One seat costs 7000 cents, shown as R70.00.
    assertEquals("Amount due: R70.00", text(payment, R.id.textPaymentAmount));
    BookingCompleteActivity complete = start(BookingCompleteActivity.class, next(payment));
    assertEquals("(1x) The Long Weekend ", text(complete, R.id.textBookingCompleteHeading));
    assertEquals("Credit Card", text(complete, R.id.radioBookingCompletePaymentType));
    // The stored booking is found by the session id as its reference, with the total in cents.
    try (Cursor booking = SkApplication.db.rawQuery("SELECT payment_type, total FROM bookings WHERE reference = ?",
        new String[] {SkApplication.bapiSessionId})) {
      assertTrue(booking.moveToFirst());
      assertEquals("Credit Card", booking.getString(0));
      assertEquals(7000, booking.getInt(1));
    }
    // The tickets are fetched in the background after the booking is stored.
    await(() -> tickets() == 1);
    assertEquals(1, tickets());

    assertEquals("Do you want to add this booking to your calendar?", dialog());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Yes on the calendar prompt fires an ACTION_EDIT intent.
    assertEquals(Intent.ACTION_EDIT, next(complete).getAction());
    complete.findViewById(R.id.btnTwitter).performClick();
    assertTrue(next(complete).getDataString().contains("The Long Weekend"));
    complete.findViewById(R.id.buttonAccessTickets).performClick();
    Intent tickets = next(complete);
    assertEquals(BookingHistoryDetailActivity.class.getName(), tickets.getComponent().getClassName());
    // Access tickets opens the history detail for the row just inserted.
    assertEquals((int) MovieDbAdapter.LAST_INSERT_ID, tickets.getIntExtra("bookingId", 0));
  }

  /** J7.6 as billing is left: the MiMoney payment is declined and nothing is stored. */
  @Test
  public void aPaymentLeftUnpaidIsRefused() throws Exception {
    // paymentAccepted is still false here, so the stub declines the payment.
    MiMoneyActivity payment = pay(checkout(), R.id.radioCheckoutMimoney, MiMoneyActivity.class);
    await(() -> dialog().equals("Your payment was declined."));
    assertEquals("Your payment was declined.", dialog());
    assertNull(shadowOf(payment).getNextStartedActivity());
    try (Cursor bookings = SkApplication.db.rawQuery("SELECT * FROM bookings WHERE reference = ?",
        new String[] {SkApplication.bapiSessionId})) {
      // A declined payment leaves no row under the session id.
      assertEquals(0, bookings.getCount());
    }
  }

  @Test
  public void aBookingAlreadyPaidIsNotPaidAgain() throws Exception {
    CheckoutActivity checkout = checkout();
    // The payment is made directly first, so the checkout that follows finds the booking already
    // processed.
    Booking.paymentAccepted = true;
    assertTrue(new Bapi(checkout).processPayment("amount", "7000"));
    ((RadioButton) checkout.findViewById(R.id.radioCheckoutCreditCard)).setChecked(true);
    checkout.findViewById(R.id.btnCheckoutProceed).performClick();
    await(() -> dialog().equals(checkout.getString(R.string.flashBookingProcessed)));
    assertEquals(checkout.getString(R.string.flashBookingProcessed), dialog());
    // The refusal must close the progress dialog.
    assertFalse(((BaseActivity) checkout).progressDialog.isShowing());
    ((RadioButton) checkout.findViewById(R.id.radioCheckoutMimoney)).setChecked(true);
    checkout.findViewById(R.id.btnCheckoutProceed).performClick();
    await(() -> !((BaseActivity) checkout).progressDialog.isShowing());
    assertFalse(((BaseActivity) checkout).progressDialog.isShowing());
    assertEquals(checkout.getString(R.string.flashBookingProcessed), dialog());
    assertNull(shadowOf(checkout).getNextStartedActivity());
  }

  /** Turning the device keeps the basket on the discount and checkout screens; the complete screen turned says the booking is done. */
  @Test
  public void aBookingSurvivesTurningTheDevice() throws Exception {
    Booking.paymentAccepted = true;
    // recreate destroys and rebuilds the activity as a device rotation does, so the seat count
    // must come back from saved state.
    DiscountActivity discount = Robolectric.buildActivity(DiscountActivity.class, next(seats(1))).setup().recreate().get();
    assertEquals("1 SEAT SELECTED", text(discount, R.id.textDiscountNumberOfSeats));
    discount.findViewById(R.id.btnDiscountProceed).performClick();
    CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, next(discount)).setup().recreate().get();
    assertEquals("Total: R70.00", text(checkout, R.id.textCheckoutTotal));
    CreditCardActivity payment = pay(checkout, R.id.radioCheckoutCreditCard, CreditCardActivity.class);
    // The rebuilt complete screen tells the user the booking is done.
    Robolectric.buildActivity(BookingCompleteActivity.class, next(payment)).setup().recreate();
    assertEquals("Booking completed.", dialog());
  }

  /** Seats held at tomorrow's 12:30 show of The Long Weekend at Harbour Classic (unreserved seating). */
  private static SeatingUnreservedActivity seats(int count) throws Exception {
    // Day index 1 is tomorrow at Harbour Classic (cinema 21), where seats are unreserved.
    SeatingUnreservedActivity seats = start(SeatingUnreservedActivity.class, next(tap(times(102, 21), 1, "12:30")));
    // The count starts at one seat, and each More adds one, so count minus one clicks are made.
    for (int i = 1; i < count; i++) {
      seats.findViewById(R.id.btnSeatingMore).performClick();
    }
    seats.findViewById(R.id.btnSeatingProceed).performClick();
    return seats;
  }

  private static EditText slot(DiscountActivity discount, int seat) {
    // Each held seat has a slot row in layoutCardSlots, holding an editCard field.
    return (EditText) ((LinearLayout) discount.findViewById(R.id.layoutCardSlots)).getChildAt(seat).findViewById(R.id.editCard);
  }

  /** The discount step of seats held; with club cards, they are typed into the slots and sent. */
  private static DiscountActivity discount(int count, String... cards) throws Exception {
    DiscountActivity discount = start(DiscountActivity.class, next(seats(count)));
    for (int i = 0; i < cards.length; i++) {
      slot(discount, i).setText(cards[i]);
    }
    // Proceed is pressed only when cards were typed; with none, the caller chooses when to
    // proceed.
    if (cards.length > 0) {
      discount.findViewById(R.id.btnDiscountProceed).performClick();
    }
    return discount;
  }

  /** Checkout of one seat held, with no club card. */
  private static CheckoutActivity checkout() throws Exception {
    DiscountActivity discount = discount(1);
    discount.findViewById(R.id.btnDiscountProceed).performClick();
    return start(CheckoutActivity.class, next(discount));
  }

  /** The payment screen chosen at checkout, its details filled in and sent. */
  private static <T extends CreditCardActivity> T pay(CheckoutActivity checkout, int radio, Class<T> cls) throws Exception {
    ((RadioButton) checkout.findViewById(radio)).setChecked(true);
    checkout.findViewById(R.id.btnCheckoutProceed).performClick();
    Intent intent = next(checkout);
    // The chosen radio button decides which payment screen starts; T extends CreditCardActivity,
    // so both screens share the same fields.
    assertEquals(cls.getName(), intent.getComponent().getClassName());
    T payment = start(cls, intent);
    type(payment, R.id.editPaymentNumber, "4111111111111111");
    type(payment, R.id.editPaymentExpiry, "12/30");
    type(payment, R.id.editPaymentCode, "123");
    // Pressing Pay sends the filled details; the caller then checks the result.
    payment.findViewById(R.id.btnPaymentPay).performClick();
    return payment;
  }
}
