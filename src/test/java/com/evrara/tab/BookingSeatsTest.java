/*
 * Robolectric tests of booking, from a movie's show times through held seats to an expired
 * session, using TestSupport helpers that start screens and follow the intents they fire. Each
 * test opens show times with times(movie, cinema) and taps a time by day index and label. Several
 * values are static and outlive a test: SkApplication.cinemaId and performanceId,
 * PerformanceTask.skPerformances, SeatingWebActivity.seatsToBook, DiscountTask.bapiBasket and
 * Booking.sessionMillis. For this reason setUp resets state and reimports the listings before
 * every test, and a test that changes Booking.sessionMillis restores it itself.
 */
package com.evrara.tab;

import static com.evrara.tab.TestSupport.await;
import static com.evrara.tab.TestSupport.button;
import static com.evrara.tab.TestSupport.dialog;
import static com.evrara.tab.TestSupport.follow;
import static com.evrara.tab.TestSupport.idle;
import static com.evrara.tab.TestSupport.importListings;
import static com.evrara.tab.TestSupport.next;
import static com.evrara.tab.TestSupport.page;
import static com.evrara.tab.TestSupport.reset;
import static com.evrara.tab.TestSupport.start;
import static com.evrara.tab.TestSupport.tap;
import static com.evrara.tab.TestSupport.text;
import static com.evrara.tab.TestSupport.times;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.stub.Booking;
import com.evrara.tab.tasks.DiscountTask;
import com.evrara.tab.tasks.PerformanceTask;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class BookingSeatsTest {
  @Before
  public void setUp() throws Exception {
    // reset must run before the import, so that the listings are the only state each test begins
    // with.
    reset();
    importListings();
  }

  /** J5: Book on a movie's detail lists the days, screens and times; cinema 8 can't be booked online. */
  @Test
  public void showTimesOfTheMovieAtTheCinema() throws Exception {
    PerformanceActivity times = times(101, 9);
    ExpandableListView list = (ExpandableListView) times.findViewById(R.id.listPerformances);
    // Each of the seven groups is a day; child 0 of group 0 is today, with one row per screen, and
    // a row is found through one of its time buttons.
    assertEquals(7, list.getExpandableListAdapter().getGroupCount());
    View today = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
    assertEquals("Cine 1", cine(today, "19:30"));
    assertEquals("Prestige Cine 5", cine(today, "20:00"));
    // A repeated performance is added and the lists are rebuilt, so the counts still being 7 shows
    // that a duplicate does not add a day.
    PerformanceTask.skPerformances.add(PerformanceTask.skPerformances.get(0));
    times.initPerformances();
    assertEquals(7, times.groupData.size());
    assertEquals(7, times.childData.size());

    tap(times(106, 8), 0, "21:00");
    assertEquals("Sorry, you cannot book online for this performance.", dialog());
  }

  /** Book where the performance feed has no show times (the cinema is changed under the detail): the loading closes on the reason. */
  @Test
  public void noShowTimesAtTheCinemaSaysSo() throws Exception {
    // The detail screen loads at cinema 9. The cinema is then switched to 21 before Book, so the
    // performance request asks for a cinema with no times for movie 101.
    SkApplication.cinemaId = 9;
    MovieDetailActivity detail = start(MovieDetailActivity.class, new Intent().putExtra("com.evrara.tab.movieId", 101));
    // The detail pages load in the background, so the Book button exists only after the pager has
    // an adapter.
    await(() -> detail.getViewpager().getAdapter() != null);
    SkApplication.cinemaId = 21;
    detail.getCurrentPage().getView().findViewById(R.id.btnMovieDetailBook).performClick();
    await(() -> dialog().startsWith("Unable to retreive performances"));
    // The failure path must also close the progress dialog, or the screen would stay behind it.
    assertFalse(detail.progressDialog.isShowing());
  }

  @Test
  public void offlineComplexIsRefused() throws Exception {
    PerformanceActivity times = tap(times(103, 14), 0, "18:30");
    await(() -> dialog().startsWith("Sorry the cinema appears to be offline"));
    // Refused, the show times screen opens no seating screen.
    assertNull(shadowOf(times).getNextStartedActivity());
  }

  /** J7 (reserved): seats taken on the page's own links are held; a seat held elsewhere is refused. */
  @Test
  public void reservedSeatsAreHeldAndASeatHeldElsewhereIsRefused() throws Exception {
    // The same seating intent is used twice below, so both screens show the same 14:00
    // performance.
    Intent seatsIntent = next(tap(times(101, 9), 0, "14:00"));
    SeatingWebActivity first = start(SeatingWebActivity.class, seatsIntent);
    String page = page(first);
    // The page's links are followed in the order given: first the load signals, then two seats.
    follow(first, page, "seatsHaveLoaded", "fade_in", "addSeat:A1", "addSeat:A2");
    assertEquals("2 SEATS SELECTED", text(first, R.id.textSeatingNumberOfSeats));
    first.findViewById(R.id.btnSeatingProceed).performClick();
    assertEquals(DiscountActivity.class.getName(), next(first).getComponent().getClassName());
    // After Proceed, the basket holds both held seats.
    assertEquals(2, DiscountTask.bapiBasket.getNumTickets());

    SeatingWebActivity second = start(SeatingWebActivity.class, seatsIntent);
    // Because the first screen holds A2, the second screen's page no longer offers it. The next
    // line follows the first page's link anyway, so the server has to refuse it.
    assertFalse(page(second).contains("addSeat:A2"));
    follow(second, page, "addSeat:A2");
    second.findViewById(R.id.btnSeatingProceed).performClick();
    await(() -> dialog().startsWith("Seat A2"));
    assertEquals("Seat A2 has just been taken. Please choose another seat.", dialog());
  }

  /** A seating page call that fails leaves the next call to its own handler; the load watchdog ends with the screen. */
  @Test
  public void aFailedPageCallAndALeftScreenDisturbNothing() throws Exception {
    ActivityController<SeatingWebActivity> seats = Robolectric.buildActivity(SeatingWebActivity.class,
        next(tap(times(101, 9), 0, "19:30"))).setup();
    WebView web = (WebView) seats.get().findViewById(R.id.webview);
    // The first call name is malformed and must fail alone; removeSeat must still reach its own
    // handler, so no seat ends up queued.
    for (String call : new String[] {"addSeatySeat:B1", "removeSeat:B1"}) {
      shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.feeds.example/jshandler:" + call);
    }
    assertTrue(SeatingWebActivity.seatsToBook.isEmpty());
    seats.pause().stop().destroy();
    // The main looper runs every message due within 16 seconds of simulated time after the screen
    // is destroyed; no load failure dialog may appear.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    assertNotEquals("Unable to load the seating plan", dialog());
  }

  /** J7 (unreserved): the seats left, two chosen and held; Back's dialog cancels and frees them. */
  @Test
  public void unreservedSeatsAreHeldAndCancelFreesThem() throws Exception {
    SeatingUnreservedActivity seats = start(SeatingUnreservedActivity.class, next(tap(times(102, 21), 0, "12:30")));
    String performance = Integer.toString(SkApplication.performanceId);
    assertEquals("40 SEATS LEFT", text(seats, R.id.textSeatingSeatsLeft));
    // The count starts at one seat, so one More makes two.
    seats.findViewById(R.id.btnSeatingMore).performClick();
    seats.findViewById(R.id.btnSeatingProceed).performClick();
    DiscountActivity discount = start(DiscountActivity.class, next(seats));
    // Amounts are in cents: 14000 is R140.00 for the two seats.
    assertEquals(14000, DiscountTask.bapiBasket.getTotal());
    assertEquals("2", new Bapi(discount).getUnreservedSeatingValues(performance).get("seatsBooked"));

    // A cancelled result arrives before Back is pressed, and the discount screen must still offer
    // the cancel dialog.
    discount.onActivityResult(5, Activity.RESULT_CANCELED, null);
    discount.onBackPressed();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The main looper runs until the cancellation has finished, and only then are the seats
    // counted again.
    idle();
    assertEquals("0", new Bapi(discount).getUnreservedSeatingValues(performance).get("seatsBooked"));
  }

  /** The booking timer runs out with the server's session: the booking ends and its seats are free. */
  @Test
  public void expiredSessionEndsTheBooking() throws Exception {
    // The static session length is saved here and restored in finally, so later tests keep the
    // normal length.
    long sessionMillis = Booking.sessionMillis;
    Booking.sessionMillis = 3000;
    try {
      SeatingUnreservedActivity seats = start(SeatingUnreservedActivity.class, next(tap(times(102, 21), 0, "20:15")));
      seats.findViewById(R.id.btnSeatingProceed).performClick();
      DiscountActivity discount = start(DiscountActivity.class, next(seats));
      // BookingCounter formats the time as minutes and two-digit seconds, so a 3000 ms session
      // shows 0:03 or less.
      assertTrue(text(discount, R.id.textMovieTimer).matches("0:0[0-3]"));
      // The server session ends in wall-clock time, so the test really sleeps. idleFor then
      // advances the counter so that its onFinish fires.
      Thread.sleep(3000);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      assertEquals("Your booking has expired.", dialog());
      // checkSession returns -1 once the session is gone.
      assertEquals(-1, new Bapi(discount).checkSession());
      assertEquals("0", new Bapi(discount).getUnreservedSeatingValues(Integer.toString(SkApplication.performanceId)).get("seatsBooked"));
    } finally {
      Booking.sessionMillis = sessionMillis;
    }
  }

  /** The screen label of the row holding the show time. */
  private static String cine(View row, String time) {
    // The time button's grandparent is the screen row that holds the cine label.
    return text((View) button(row, time).getParent().getParent(), R.id.textPerformancesCine);
  }
}
