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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class HistoryTest {
  /** Each booking takes the next day's show, so no seat is held twice. */
  private static int day;

  @Before
  public void setUp() throws Exception {
    reset();
    MovieParser parser = new MovieParser(RuntimeEnvironment.getApplication());
    parser.importRequired(null);
    parser.importCinemas(null);
  }

  /** J8: More, Booking History lists the bookings newest first; a row shows its fee, total, reference and payment. */
  @Test
  public void historyListsBookingsAndShowsTheirDetail() throws Exception {
    // Two bookings land on two different days' shows, and each waits for its tickets.
    store(book("C4", "C5"));
    store(book("C4", "C5"));
    MovieListActivity movies = start(MovieListActivity.class, null);
    choose(movies, "Booking History");
    BookingHistoryListActivity list = start(BookingHistoryListActivity.class, next(movies));
    ListView rows = (ListView) list.findViewById(R.id.listBookingHistory);
    View row = rows.getAdapter().getView(0, null, rows);
    // Row 0 is the newest booking, which holds the last session's reference.
    assertEquals("Ref: " + SkApplication.bapiSessionId, text(row, R.id.textBookingHistoryListReference));
    assertEquals("2 x The Long Weekend @ Rosebank Grand", text(row, R.id.textBookingHistoryListTitle));
    assertEquals(2, rows.getAdapter().getCount());
    BookingHistoryDetailActivity detail = detail(list, false);
    assertEquals("Booking Fee: R 10.00", text(detail, R.id.textBookingHistoryBookingFee));
    assertEquals(View.GONE, detail.findViewById(R.id.textBookingHistoryDiscount).getVisibility());
    assertEquals("Total: R140.00", text(detail, R.id.textBookingHistoryTotal));
    assertEquals("Reference: " + SkApplication.bapiSessionId, text(detail, R.id.textBookingHistoryReference));
    assertEquals("Credit Card", text(detail, R.id.radioBookingHistoryPaymentType));
  }

  /** J8: Download fetches the tickets whose barcodes are gone; View Tickets swipes them. */
  @Test
  public void ticketsAreDownloadedAndSwiped() throws Exception {
    BookingHistoryDetailActivity detail = download(false);
    assertEquals("View Tickets", text(detail, R.id.buttonViewTickets));
    swipe(detail);
  }

  /** J8 offline: with no server nor connection the start opens the history, which shows the stored tickets. */
  @Test
  public void historyAndTicketsShowOffline() throws Exception {
    store(book("C4", "C5"));
    StandInServer.stop();
    // With the server stopped and no active network, the app must work from stored data alone.
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    try {
      BookingHistoryListActivity list = start(BookingHistoryListActivity.class, launch());
      assertEquals(View.GONE, list.findViewById(R.id.inc_footer).getVisibility());
      BookingHistoryDetailActivity detail = detail(list, true);
      assertEquals(View.GONE, detail.findViewById(R.id.inc_footer).getVisibility());
      swipe(detail);
      detail.findViewById(R.id.buttonDownloadTickets).performClick();
      assertEquals("You need to have an active connection to download tickets.", dialog());
      list.onBackPressed();
      // History opened at launch is the first screen, so Back closes it.
      assertTrue(list.isFinishing());
    } finally {
      // The server is restarted even on failure, because later tests book through it.
      StandInServer.start();
    }
  }

  /** Each return to the history reads the bookings afresh and lets go of the last read; leaving lets go of the list's. */
  @Test
  public void historyLetsGoOfItsBookingsWhenDone() {
    ActivityController<BookingHistoryListActivity> list = Robolectric.buildActivity(BookingHistoryListActivity.class, null).setup();
    Cursor first = list.get().cursorHistory;
    list.pause().resume();
    // Resuming reads the bookings again, and the previous cursor must be closed by then.
    assertTrue(first.isClosed());
    list.pause().stop().destroy();
    assertTrue(list.get().cursorHistory.isClosed());
  }

  /** A booking whose seat lines can't be written (their table gone) is rolled back and reported unstored, with no id to open. */
  @Test
  public void aBookingWhoseSeatsFailIsNotStored() throws Exception {
    BapiBasket basket = book("C4", "C5");
    // The same database file is opened separately and the seat-line table dropped there, so
    // insertBooking fails partway.
    RuntimeEnvironment.getApplication().openOrCreateDatabase(MovieDbAdapter.DB_NAME, 0, null).execSQL("DROP TABLE booking_items");
    assertFalse(SkApplication.db.insertBooking(basket));
    // After the rollback, LAST_INSERT_ID is -1 instead of a booking id.
    assertEquals(-1, MovieDbAdapter.LAST_INSERT_ID);
  }

  /** Unreserved seats come as one ticket with one barcode, which admits them all. */
  @Test
  public void unreservedSeatsShareOneTicket() throws Exception {
    store(book("Card1", "Card2", "Card3"));
    // Three unreserved seats give one ticket, not three.
    assertEquals(1, tickets());
  }

  /** Tickets whose barcodes can't be saved (no room for the tickets folder) are not stored. */
  @Test
  public void aTicketWhoseBarcodeFailsIsNotStored() throws Exception {
    BookingHistoryDetailActivity detail = download(true);
    assertEquals(View.VISIBLE, detail.findViewById(R.id.buttonDownloadTickets).getVisibility());
    assertEquals(0, tickets());
  }

  /** The seats of the next day's show of The Long Weekend at Rosebank Grand, held and confirmed as the booking flow does. */
  private static BapiBasket book(String... seats) {
    // These are the shows of movie 102 at cinema 9, indexed by day.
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
    bapi.newSession();
    // LinkedHashSet keeps the seats in the given order, so C5 is the second ticket (page 1 in
    // swipe).
    bapi.reserveSeats(new LinkedHashSet<String>(Arrays.asList(seats)), time.getUid());
    bapi.finalizeBasket();
    bapi.confirmBooking();
    return bapi.getBasketItems();
  }

  /** Stores the booking as BookingCompleteActivity does, and waits for the tickets it fetches. */
  private static void store(BapiBasket basket) throws Exception {
    SkApplication.db.insertBooking(basket);
    // Tickets are fetched after the insert returns, so this waits until at least one is stored.
    await(() -> tickets() > 0);
  }

  /** The newest booking's detail, from its row. */
  private static BookingHistoryDetailActivity detail(BookingHistoryListActivity list, boolean offline) throws Exception {
    ListView rows = (ListView) list.findViewById(R.id.listBookingHistory);
    rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
    Intent intent = next(list);
    // The default is the opposite of what is expected, so a missing extra fails either way.
    assertEquals(offline, intent.getBooleanExtra("isOffline", !offline));
    return start(BookingHistoryDetailActivity.class, intent);
  }

  /** A new booking's detail after Download, its saved barcodes gone first (and the folder blocked by a file). */
  private static BookingHistoryDetailActivity download(boolean blocked) throws Exception {
    store(book("C4", "C5"));
    File tickets = new File(Environment.getExternalStorageDirectory() + "/sk/tickets/");
    // Removing the saved barcodes makes Download fetch them again, and View Tickets stays hidden
    // until it has.
    for (File barcode : tickets.listFiles()) {
      barcode.delete();
    }
    if (blocked) {
      // A plain file takes the tickets folder's name, so the barcodes cannot be saved under it.
      tickets.delete();
      tickets.createNewFile();
    }
    BookingHistoryDetailActivity detail = detail(start(BookingHistoryListActivity.class, null), false);
    assertEquals(View.GONE, detail.findViewById(R.id.buttonViewTickets).getVisibility());
    detail.findViewById(R.id.buttonDownloadTickets).performClick();
    // The download is finished once its progress dialog has closed.
    await(() -> !ShadowDialog.getLatestDialog().isShowing());
    return detail;
  }

  /** View Tickets opens the pager: one ticket a page, its barcode 2 cm square as Screen computes. */
  private static void swipe(BookingHistoryDetailActivity detail) {
    detail.findViewById(R.id.buttonViewTickets).performClick();
    ViewPager pager = (ViewPager) detail.findViewById(R.id.viewFlipperTickets);
    assertEquals(View.VISIBLE, pager.getVisibility());
    // Two seats give two pages.
    assertEquals(2, pager.getAdapter().getCount());
    pager.setCurrentItem(1);
    // The page for item 1 is taken to be the last child the pager holds.
    View page = pager.getChildAt(pager.getChildCount() - 1);
    assertEquals("Seat(s): C5", text(page, R.id.text_seat_numbers));
    assertTrue(text(page, R.id.text_movie_date).matches("\\d\\d \\S+ \\d\\d:\\d\\d"));
    Screen screen = Screen.getInstance();
    // Two centimetres are turned into pixels by Screen, so the expected width follows the display
    // density.
    assertEquals(screen.formatInt(screen.getPxForCm(Screen.Type.WIDTH, 2.0)), page.findViewById(R.id.imageBarcode).getLayoutParams().width);
  }
}
