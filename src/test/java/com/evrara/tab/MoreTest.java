package com.evrara.tab;

import static com.evrara.tab.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.webkit.WebView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class MoreTest {
  @Before
  public void setUp() throws Exception {
    reset();
  }

  /** The More menu of a new user, then of a logged-in member with messages and a saved club card. */
  @Test
  public void moreListsItemsForTheUsersState() throws Exception {
    assertEquals("[My Profile, Booking History, Cinema Details, SK Club, Show Tutorials, About, "
        + "Terms and Conditions, Turn on push messages]", Arrays.toString(more()));
    // The profile, club number, message flags and a saved card bring in Dashboard, Messages and
    // Club Card Management.
    member();
    assertEquals("[My Profile, Dashboard, Messages, Booking History, Cinema Details, SK Club, Show Tutorials, "
        + "Club Card Management, About, Terms and Conditions, Turn on push messages]",
        Arrays.toString(more()));
  }

  /** More: each of a member's items starts its one screen (Show Tutorials stays on the list). */
  @Test
  public void eachMoreItemOpensItsScreen() throws Exception {
    member();
    List<String> opened = new ArrayList<>();
    for (CharSequence item : more()) {
      Intent intent = pick(item);
      // "-" marks an item that starts no screen.
      opened.add(intent == null ? "-" : intent.getComponent().getShortClassName());
    }
    // Show Tutorials starts nothing, and Turn on push messages starts the movie list again.
    assertEquals("[.ProfileLoginActivity, .DashboardActivity, .MessageActivity, .BookingHistoryListActivity, "
        + ".CinemaDetailsActivity, .MovieClubActivity, -, .ClubCardActivity, .AboutActivity, .TermsActivity, "
        + ".MovieListActivity]", opened.toString());
  }

  /** J18: the saved cards are listed, renamed (aliases of 3 or more) and deleted. */
  @Test
  public void clubCardsAreRenamedAndDeleted() throws Exception {
    start(MovieListActivity.class, null).loyaltySaveCardsWithoutNames("6001234,6005678");
    ClubCardActivity cards = start(ClubCardActivity.class, pick("Club Card Management"));
    ViewGroup rows = (ViewGroup) cards.findViewById(R.id.cardsContainer);
    cards.onResume();
    assertEquals(2, rows.getChildCount());
    choose(cards, "Club Card Management");
    // Choosing the screen's own item from its menu starts nothing.
    assertNull(shadowOf(cards).getNextStartedActivity());

    rows.getChildAt(1).findViewById(R.id.cardDelete).performClick();
    // A card is deleted only after the dialog's positive button.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(1, rows.getChildCount());
    EditText alias = (EditText) rows.getChildAt(0).findViewById(R.id.cardNumberEdit);
    alias.setText("M!");
    cards.findViewById(R.id.btnCardSave).performClick();
    // "M!" has two characters, one under the minimum of 3.
    assertEquals("All aliases have to be at least 3 characters long.", dialog());
    alias.setText("Mom's card");
    cards.findViewById(R.id.btnCardSave).performClick();
    // A valid save returns to the movie list.
    assertEquals(".MovieListActivity", shadowOf(cards).getNextStartedActivity().getComponent().getShortClassName());
    assertEquals(1, cards.loyaltyGetCardsAmount());
    // The apostrophe is dropped from the alias when it is saved.
    assertEquals("Moms card", cards.loyaltyGetCard("6001234").getString("name"));
  }

  /** J21: SK Club, About and Terms and Conditions load their pages, which the site serves. */
  @Test
  public void infoScreensShowTheirPages() throws Exception {
    String[] items = {"SK Club", "About", "Terms and Conditions"};
    Class<?>[] screens = {MovieClubActivity.class, AboutActivity.class, TermsActivity.class};
    int[] urls = {R.string.movieClubUrl, R.string.aboutUrl, R.string.termsUrl};
    for (int i = 0; i < 3; i++) {
      // The cast works for all three screens, so MovieClubActivity and TermsActivity are
      // AboutActivity types.
      AboutActivity screen = (AboutActivity) start((Class<AboutActivity>) screens[i], pick(items[i]));
      String url = shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
      assertEquals(screen.getString(urls[i]), url);
      // page() reads what the site serves, and each page must carry its item's name as heading.
      assertTrue(page(screen).contains("<h1>" + items[i] + "</h1>"));
    }
  }

  /** J20: first visits show the tutorials; finishing one asks to log in; Show Tutorials shows them again. */
  @Test
  public void tutorialsShowOnFirstVisitsAndAgainAfterReset() throws Exception {
    importListings();
    // This makes finishing a tutorial ask whether to log in.
    SkApplication.promptForLogin = true;
    MovieListActivity list = start(MovieListActivity.class, null);
    idle();
    ((ViewGroup) intro(list).getView()).getChildAt(0).performClick();
    idle();
    assertNull(list.getSupportFragmentManager().findFragmentByTag("introduction"));
    assertEquals("Do you wish to login using your profile details?", dialog());

    // The second start shows no introduction, because it is shown only once.
    list = start(MovieListActivity.class, null);
    idle();
    assertNull(list.getSupportFragmentManager().findFragmentByTag("introduction"));
    ((ViewGroup) ((ViewGroup) list.findViewById(R.id.tableMovies)).getChildAt(0)).getChildAt(0).performClick();
    MovieDetailActivity detail = start(MovieDetailActivity.class, next(list));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    detail.getWindow().getDecorView().requestLayout(); // a frame, as the page's images bring on a device
    idle();
    intro(detail);

    // Show Tutorials resets what was seen and reopens the movie list, which shows the introduction
    // again.
    choose(detail, "Show Tutorials");
    list = start(MovieListActivity.class, shadowOf(detail).getNextStartedActivity());
    idle();
    intro(list);
  }

  private static android.support.v4.app.Fragment intro(BaseActivity activity) {
    android.support.v4.app.Fragment intro = activity.getSupportFragmentManager().findFragmentByTag("introduction");
    assertNotNull(intro);
    return intro;
  }

  private static void member() {
    SkApplication.savedProfileId = 101;
    SkApplication.hasMcNumber = true;
    SkApplication.hasMessages = true;
    SkApplication.hasCheckedMessages = true;
    start(MovieListActivity.class, null).loyaltySaveCardsWithoutNames("6001234");
  }

  /** The items of More on a fresh movie list, opened with the menu key. */
  private static CharSequence[] more() {
    // The menu key opens More as a dialog whose items are read back.
    start(MovieListActivity.class, null).onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
  }

  /** Picks the item from More on a fresh movie list; gives the one screen it starts, or null. */
  private static Intent pick(CharSequence item) {
    MovieListActivity list = start(MovieListActivity.class, null);
    choose(list, item);
    Intent intent = shadowOf(list).getNextStartedActivity();
    // A second started screen would fail here, so each item starts at most one.
    assertNull(shadowOf(list).getNextStartedActivity());
    return intent;
  }
}
