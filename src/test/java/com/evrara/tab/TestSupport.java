package com.evrara.tab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.evrara.tab.feeds.MovieParser;
import com.evrara.tab.stub.StandInServer;
import com.evrara.tab.tasks.CheckoutTask;
import com.evrara.tab.tasks.DiscountTask;
import com.evrara.tab.tasks.ProfileEditTask;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests share: starting screens as the app does and waiting for background tasks. */
class TestSupport {
  /**
   * What a new launch finds, for every test class's @Before: the stand-in running, SkApplication's db
   * on this test's application (the static field outlives the application Robolectric makes for each
   * test), and no choice, profile or basket left in static fields by an earlier test.
   */
  static void reset() throws IOException {
    StandInServer.start();
    SkApplication.db = new MovieDbAdapter(RuntimeEnvironment.getApplication());
    SkApplication.movieId = SkApplication.cinemaId = SkApplication.regionId = SkApplication.type = 0;
    SkApplication.timeId = SkApplication.genreId = 0;
    SkApplication.cinemaName = SkApplication.regionName = SkApplication.typeName = SkApplication.timeName = "";
    SkApplication.isCommercial = true;
    SkApplication.isComingSoon = false;
    SkApplication.profileId = SkApplication.savedProfileId = 0;
    SkApplication.profileSessionId = "";
    SkApplication.userProfiles = null;
    SkApplication.selectedProfile = null;
    SkApplication.hasMcNumber = SkApplication.hasMessages = SkApplication.hasCheckedMessages = false;
    SkApplication.promptForLogin = false;
    ProfileEditTask.profile = null;
    DiscountTask.bapiBasket = CheckoutTask.bapiBasket = null;
  }

  /** How many ticket rows the newest stored booking has. */
  static int tickets() {
    try (Cursor tickets = SkApplication.db.rawQuery("SELECT * FROM tickets WHERE booking_id = ?",
        new String[] {Long.toString(MovieDbAdapter.LAST_INSERT_ID)})) {
      return tickets.getCount();
    }
  }

  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences(SkApplication.PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * setup() takes the activity through create, start and resume, so its views are already laid out
   * when the test reaches them.
   */
  static <T extends Activity> T start(Class<T> cls, Intent intent) {
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  /** The intent of the next activity the given one starts, once its background task is done. */
  static Intent next(Activity activity) throws Exception {
    // The peek leaves the intent in place; getNextStartedActivity then removes it, so the
    // following next() waits for a later start. This gives null if nothing starts within await's
    // limit.
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    return shadowOf(activity).getNextStartedActivity();
  }

  /** Runs the main looper until done holds (background tasks post their results to it). */
  static void await(Callable<Boolean> done) throws Exception {
    // There are at most 250 rounds of 20 ms, about 5 s. When the limit runs out this returns
    // without failing, and the caller's own check reports the failure. If done already holds, the
    // looper is not run at all.
    for (int i = 0; i < 250 && !done.call(); i++) {
      // The sleep gives the worker thread time to finish. idle() then runs what it has posted.
      Thread.sleep(20);
      idle();
    }
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The message of the latest alert dialog, or "". */
  static String dialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // getMessage is a CharSequence, so a null message becomes "null" here, not "".
    return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
  }

  static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /** Taps More on the footer and picks the item. */
  static void choose(Activity activity, CharSequence item) {
    // The More dialog must be the newest alert dialog when the next line reads it.
    activity.findViewById(R.id.layoutBottomMore).performClick();
    ShadowAlertDialog more = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    // indexOf compares with item.equals, so a String only matches items that are Strings too.
    more.clickOnItem(Arrays.asList(more.getItems()).indexOf(item));
  }

  /** The page the activity's WebView loaded, fetched as the WebView would. */
  static String page(Activity activity) throws Exception {
    String url = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    // This reads the whole body as UTF-8 through java.net, so only an http URL the server answers
    // will load.
    return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  /** Hands the activity's WebViewClient the page's jshandler: links for the calls named, as a tap would. */
  static void follow(Activity activity, String page, String... calls) {
    WebView web = (WebView) activity.findViewById(R.id.webview);
    List<String> followed = new ArrayList<String>();
    Matcher link = Pattern.compile("http://[^'\"]*jshandler:([^'\"]*)").matcher(page);
    while (link.find()) {
      // Every matching link is tapped, so a call that appears twice is followed twice.
      if (Arrays.asList(calls).contains(link.group(1))) {
        followed.add(link.group(1));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group());
      }
    }
    // This fails, with the page as the message, when any named call has no link on the page.
    assertTrue(page, followed.containsAll(Arrays.asList(calls)));
  }

  /** The performances of the movie at the cinema, from Book on the movie's detail. */
  static PerformanceActivity times(int movie, int cinema) throws Exception {
    SkApplication.cinemaId = cinema;
    MovieDetailActivity detail = start(MovieDetailActivity.class,
        new Intent().putExtra("com.evrara.tab.movieId", movie));
    // The adapter appears only after the detail's load finishes. A click before that finds no
    // current page.
    await(() -> detail.getViewpager().getAdapter() != null);
    detail.getCurrentPage().getView().findViewById(R.id.btnMovieDetailBook).performClick();
    // The shadow only records the intent, so the performance screen is started here from it.
    return start(PerformanceActivity.class, next(detail));
  }

  /** Taps the show time on the day (0 is today). */
  static PerformanceActivity tap(PerformanceActivity times, int day, String time) {
    ExpandableListView list = (ExpandableListView) times.findViewById(R.id.listPerformances);
    // This builds a fresh row for child 0 of group day, not the one on screen. A time with no
    // button makes the click throw.
    button(list.getExpandableListAdapter().getChildView(day, 0, true, null, list), time).performClick();
    return times;
  }

  static Button button(View view, String text) {
    // The search is depth-first in child order and returns the first match, or null when there is
    // none.
    if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
      return (Button) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      Button button = button(((ViewGroup) view).getChildAt(i), text);
      if (button != null) {
        return button;
      }
    }
    return null;
  }

  /** Fills the database from the stand-in's feeds, as the start's import does. */
  static void importListings() {
    MovieParser parser = new MovieParser(RuntimeEnvironment.getApplication());
    parser.importRequired(null);
    parser.importGenres(null);
    parser.importCinemas(null);
    parser.importMovies(null);
    parser.importTimes(null);
  }

  /** Runs the launcher; gives the screen it opens. */
  static Intent launch() throws Exception {
    return next(start(SplashActivity.class, new Intent()));
  }

  /** The names of the movies the movie list shows, sorted. */
  static List<String> names(Activity list) {
    List<String> names = new ArrayList<String>();
    ViewGroup table = (ViewGroup) list.findViewById(R.id.tableMovies);
    for (int r = 0; r < table.getChildCount(); r++) {
      ViewGroup row = (ViewGroup) table.getChildAt(r);
      for (int c = 0; c < row.getChildCount(); c++) {
        // Only visible cells count, so hidden cells in a row add no name.
        if (row.getChildAt(c).getVisibility() == View.VISIBLE) {
          names.add(((TextView) row.getChildAt(c).findViewById(R.id.textMovieMainName)).getText().toString());
        }
      }
    }
    // Sorting lets tests compare lists without depending on the grid's order.
    Collections.sort(names);
    return names;
  }
}
