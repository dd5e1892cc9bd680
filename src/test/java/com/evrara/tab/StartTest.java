package com.evrara.tab;

import static com.evrara.tab.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import com.evrara.tab.stub.Feeds;
import com.evrara.tab.stub.StandInServer;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest {
  @Before
  public void setUp() throws Exception {
    reset();
    // Feeds.requests records each feed requested, keyed by name.
    Feeds.requests.clear();
  }

  /** As if the last import were more than UPDATE_INTERVAL ago. */
  static void expire() {
    // Without lastUpdate the next start treats the stored data as stale.
    prefs().edit().remove("lastUpdate").commit();
  }

  static int count(String table) {
    // The table name is concatenated into the SQL; only the fixed names in these tests are passed.
    try (Cursor rows = SkApplication.db.rawQuery("SELECT * FROM " + table, null)) {
      return rows.getCount();
    }
  }

  /** J1: the import fills the tables from the stand-in's data, then the movie list opens. */
  @Test
  public void startImportsTheListings() throws Exception {
    assertEquals(MovieListActivity.class.getName(), launch().getComponent().getClassName());
    assertEquals(6, count("movies"));
    assertEquals(5, count("genres"));
    assertEquals(2, count("regions"));
    assertEquals(6, count("cinemas"));
    assertEquals(8, count("closest_cinemas"));
    assertEquals(28, count("times"));
  }

  @Test
  public void unchangedHashesDownloadNoFeed() throws Exception {
    launch();
    expire();
    Feeds.requests.clear();
    // After expiry only the hash check is requested; unchanged hashes download no feed.
    launch();
    assertEquals(Set.of("hashcheck_app_android_v2"), Feeds.requests.keySet());
    Feeds.requests.clear();
    // Within the update interval a start requests nothing at all.
    launch();
    assertEquals(Set.of(), Feeds.requests.keySet());
  }

  @Test
  public void aFailedFeedIsFetchedAgainOnTheNextStart() throws Exception {
    Feeds.failing.add("genres");
    try {
      launch();
    } finally {
      Feeds.failing.remove("genres");
    }
    Feeds.requests.clear();
    // No expire before this start: a feed that failed is fetched again on the next start anyway.
    launch();
    assertEquals(Set.of("hashcheck_app_android_v2", "genres"), Feeds.requests.keySet());
    assertEquals(5, count("genres"));
  }

  /** J2: the poster grid shows the movies now showing, and the type filter switches it to coming soon. */
  @Test
  public void movieListShowsNowShowingThenComingSoon() throws Exception {
    MovieListActivity list = start(MovieListActivity.class, launch());
    assertEquals(List.of("NIGHT TRAIN", "QUIET HARBOUR", "STARFALL", "THE LONG WEEKEND"), names(list));
    // Request code 3 with the coming-soon flags restarts the list with that filter.
    list.onActivityResult(3, Activity.RESULT_OK,
        new Intent().putExtra("com.evrara.tab.isCommercial", true).putExtra("com.evrara.tab.isComingSoon", true));
    assertEquals(List.of("PAPER LANTERNS", "ROBOT SUMMER"), names(start(MovieListActivity.class, next(list))));
  }

  /** A cinema picked to book with no movie (id 0) stays on the list: no show times load. */
  @Test
  public void bookingWithNoMovieStaysOnTheList() throws Exception {
    MovieListActivity list = start(MovieListActivity.class, launch());
    // Request code 0 with returnToList 2 and no movie id must not start loading performances.
    list.onActivityResult(0, Activity.RESULT_OK,
        new Intent().putExtra("com.evrara.tab.returnToList", 2).putExtra("com.evrara.tab.cinemaId", 12)
            .putExtra("com.evrara.tab.cinemaName", "Parkview Junction").putExtra("com.evrara.tab.regionName", "Northern Metro").putExtra("com.evrara.tab.typeName", ""));
    assertNotEquals("Loading performances...", dialog());
  }

  /** At a cinema, a movie with a prestige screen there sorts first, though the feed sends its ids unwrapped. */
  @Test
  public void prestigeMovieComesFirstAtItsCinema() throws Exception {
    launch();
    // With cinema 21 chosen, the movie with a prestige screen there sorts first; finally resets
    // this static for other tests.
    SkApplication.cinemaId = 21;
    try (Cursor movies = SkApplication.db.getMovies()) {
      movies.moveToFirst();
      assertEquals("The Long Weekend", movies.getString(movies.getColumnIndex("name")));
    } finally {
      SkApplication.cinemaId = 0;
    }
  }

  /** No server: with nothing stored the start ends in the booking history offline, else on the stored listings. */
  @Test
  public void startWithNoServerReachable() throws Exception {
    StandInServer.stop();
    try {
      // With no server and nothing stored, the start goes offline to the booking history.
      Intent next = launch();
      assertEquals(BookingHistoryListActivity.class.getName(), next.getComponent().getClassName());
      assertTrue(next.getBooleanExtra("isOffline", false));
      StandInServer.start();
      // One start with the server stores the listings; after expiry the next start without a
      // server uses them.
      launch();
      StandInServer.stop();
      expire();
      assertEquals(MovieListActivity.class.getName(), launch().getComponent().getClassName());
    } finally {
      StandInServer.start();
    }
  }
}
