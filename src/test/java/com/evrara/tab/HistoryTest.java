package com.evrara.tab;

import static com.evrara.tab.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.feeds.BapiBasket;
import com.evrara.tab.feeds.MovieParser;
import com.evrara.tab.feeds.dom4j.SkPerformance;
import com.evrara.tab.feeds.dom4j.SkPerformanceTime;
import com.evrara.tab.stub.StandInServer;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class HistoryTest {
  /** Each booking takes another day's show, so no seat is held twice. */
  private static int day;

  @Before
  public void setUp() throws Exception {
    StandInServer.start();
    MovieParser parser = new MovieParser(RuntimeEnvironment.getApplication());
    parser.importRequired(null);
    parser.importCinemas(null);
  }

  /** J8: More, Booking History lists the bookings newest first; a row shows its fee, total, reference and payment. */
  @Test
  public void historyListsBookingsAndShowsTheirDetail() throws Exception {
    store(book());
    store(book());
    String ref = SkApplication.bapiSessionId;
    BookingHistoryListActivity list = history();
    ListView rows = (ListView) list.findViewById(R.id.listBookingHistory);
    View row = rows.getAdapter().getView(0, null, rows);
    assertEquals("2 x The Long Weekend @ Rosebank Grand", line(row, R.id.textBookingHistoryListTitle));
    assertEquals("Ref: " + ref, line(row, R.id.textBookingHistoryListReference));
    rows.performItemClick(row, 0, 0);
    BookingHistoryDetailActivity detail = start(BookingHistoryDetailActivity.class, next(list));
    assertEquals("Booking Fee: R 10.00", text(detail, R.id.textBookingHistoryBookingFee));
    assertEquals(View.GONE, detail.findViewById(R.id.textBookingHistoryDiscount).getVisibility());
    assertEquals("Total: R140.00", text(detail, R.id.textBookingHistoryTotal));
    assertEquals("Reference: " + ref, text(detail, R.id.textBookingHistoryReference));
    assertEquals("Credit Card", text(detail, R.id.radioBookingHistoryPaymentType));
  }

  /** J8: the barcodes are downloaded again when they are gone, and the tickets swiped one a page. */
  @Test
  public void ticketsAreDownloadedAndSwiped() throws Exception {
    store(book());
    for (File barcode : tickets().listFiles()) {
      barcode.delete();
    }
    BookingHistoryDetailActivity detail = detail(false);
    assertEquals(View.GONE, detail.findViewById(R.id.buttonViewTickets).getVisibility());
    detail.findViewById(R.id.buttonDownloadTickets).performClick();
    await(() -> detail.findViewById(R.id.buttonViewTickets).getVisibility() == View.VISIBLE);
    assertEquals("View Tickets", text(detail, R.id.buttonViewTickets));
    assertEquals(2, tickets().listFiles().length);
    swipe(detail);
  }

  /** J8 offline: no server, no connection: the start opens the history, which shows the stored tickets. */
  @Test
  public void historyAndTicketsShowOffline() throws Exception {
    store(book());
    StandInServer.stop();
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    try {
      BookingHistoryListActivity list = start(BookingHistoryListActivity.class, next(start(SplashActivity.class, new Intent())));
      assertEquals(View.GONE, list.findViewById(R.id.inc_footer).getVisibility());
      ListView rows = (ListView) list.findViewById(R.id.listBookingHistory);
      rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
      BookingHistoryDetailActivity detail = start(BookingHistoryDetailActivity.class, next(list));
      assertEquals(View.GONE, detail.findViewById(R.id.inc_footer).getVisibility());
      swipe(detail);
      detail.findViewById(R.id.buttonDownloadTickets).performClick();
      assertEquals("You need to have an active connection to download tickets.", dialog());
      list.onBackPressed();
      assertTrue(list.isFinishing());
    } finally {
      StandInServer.start();
    }
  }

  /** A ticket whose barcode can't be saved is not stored. */
  @Test
  public void aTicketWhoseBarcodeFailsIsNotStored() throws Exception {
    BapiBasket basket = book();
    new File(tickets(), SkApplication.bapiSessionId + "-1.png").mkdirs();
    store(basket);
    try (Cursor dbg = SkApplication.db.rawQuery("SELECT booking_id, barcode_reference, offline_path FROM tickets", null)) {
      while (dbg.moveToNext()) System.out.println("DBG " + dbg.getString(0) + " " + dbg.getString(1) + " " + dbg.getString(2) + " last=" + MovieDbAdapter.LAST_INSERT_ID);
    }
    try (Cursor stored = SkApplication.db.rawQuery("SELECT barcode_reference FROM tickets", null)) {
      assertEquals(1, stored.getCount());
      stored.moveToFirst();
      assertEquals(SkApplication.bapiSessionId + "-2", stored.getString(0));
    }
    assertEquals("View Ticket", text(detail(false), R.id.buttonViewTickets));
  }

  /** Two seats of the next day's show of The Long Weekend at Rosebank Grand, held and confirmed as the booking flow does. */
  private static BapiBasket book() {
    SkPerformance show = new MovieParser(RuntimeEnvironment.getApplication()).getPerformances(102, 9).get(day++);
    SkPerformanceTime time = show.getTimes().get(0);
    SkApplication.cinemaId = 9;
    SkApplication.cinemaName = "Rosebank Grand";
    SkApplication.movieId = 102;
    SkApplication.movieName = "The Long Weekend";
    SkApplication.timeId = Integer.parseInt(show.getAltdate());
    SkApplication.performanceShowTime = time.getShowTime();
    SkApplication.paymentType = "Credit Card";
    Bapi bapi = new Bapi(RuntimeEnvironment.getApplication());
    assertTrue(bapi.newSession());
    assertNotNull(bapi.reserveSeats(new LinkedHashSet<String>(Arrays.asList("C4", "C5")), time.getUid()));
    bapi.finalizeBasket();
    assertTrue(bapi.confirmBooking());
    return bapi.getBasketItems();
  }

  /** Stores the booking as BookingCompleteActivity does, and waits for the tickets it fetches. */
  private static void store(BapiBasket basket) throws Exception {
    SkApplication.db.insertBooking(basket);
    await(() -> {
      try (Cursor stored = SkApplication.db.rawQuery("SELECT * FROM tickets WHERE booking_id = " + MovieDbAdapter.LAST_INSERT_ID, null)) {
        return stored.getCount() > 0;
      }
    });
  }

  private static File tickets() {
    return new File(Environment.getExternalStorageDirectory() + "/sk/tickets/");
  }

  /** Booking History from More on the movie list. */
  private static BookingHistoryListActivity history() throws Exception {
    MovieListActivity movies = start(MovieListActivity.class, null);
    movies.findViewById(R.id.layoutBottomMore).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    return start(BookingHistoryListActivity.class, next(movies));
  }

  /** The newest booking's detail, from its row. */
  private static BookingHistoryDetailActivity detail(boolean offline) throws Exception {
    BookingHistoryListActivity list = history();
    ListView rows = (ListView) list.findViewById(R.id.listBookingHistory);
    rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
    return start(BookingHistoryDetailActivity.class, next(list));
  }

  /** View Tickets opens the pager: one ticket a page, its barcode 2 cm square as Screen computes. */
  private static void swipe(BookingHistoryDetailActivity detail) {
    detail.findViewById(R.id.buttonViewTickets).performClick();
    ViewPager pager = (ViewPager) detail.findViewById(R.id.viewFlipperTickets);
    assertEquals(View.VISIBLE, pager.getVisibility());
    assertEquals(2, pager.getAdapter().getCount());
    pager.setCurrentItem(1);
    View page = pager.getChildAt(pager.getChildCount() - 1);
    assertEquals("Seat(s): C5", line(page, R.id.text_seat_numbers));
    Screen screen = Screen.getInstance();
    assertEquals(screen.formatInt(screen.getPxForCm(Screen.Type.WIDTH, 2.0)), page.findViewById(R.id.imageBarcode).getLayoutParams().width);
  }

  private static String line(View view, int id) {
    return ((android.widget.TextView) view.findViewById(id)).getText().toString();
  }
}
