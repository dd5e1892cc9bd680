/*
 * Drives the news, messages, member dashboard and push screens under Robolectric, from the home
 * screen's news list through the article on phone and tablet, the new-messages prompt and the
 * dashboard's web links, to push registration and the screen a notification's tap opens. Each test
 * starts activities itself and passes on the intent the previous screen launched. State is shared
 * through static SkApplication fields and preferences. Background loads are waited for with await
 * and idle.
 */
package com.evrara.tab;

import static com.evrara.tab.TestSupport.await;
import static com.evrara.tab.TestSupport.choose;
import static com.evrara.tab.TestSupport.dialog;
import static com.evrara.tab.TestSupport.follow;
import static com.evrara.tab.TestSupport.idle;
import static com.evrara.tab.TestSupport.importListings;
import static com.evrara.tab.TestSupport.next;
import static com.evrara.tab.TestSupport.page;
import static com.evrara.tab.TestSupport.prefs;
import static com.evrara.tab.TestSupport.reset;
import static com.evrara.tab.TestSupport.start;
import static com.evrara.tab.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import com.evrara.tab.feeds.ProfileParser;
import com.evrara.tab.stub.Feeds;
import com.evrara.tab.stub.MemberPages;
import com.google.android.gcm.GCMRegistrar;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class NewsMessagesTest {
  @Before
  public void setUp() throws Exception {
    reset();
    importListings();
    // The first-run list screen is marked as seen and push as declined, so the home screen opens
    // without the push prompt; the push test removes receivePush to get that prompt back.
    prefs().edit().putBoolean("seenMovieListActivity", true).putBoolean("receivePush", false).commit();
  }

  /** J14 (phone): News on the home screen lists the articles; a row opens the article; a reply with no body falls back to the list. */
  @Test
  public void newsListOpensAnArticle() throws Exception {
    MovieListActivity home = start(MovieListActivity.class, null);
    ArrayList<View> buttons = new ArrayList<View>();
    // FIND_VIEWS_WITH_TEXT matches any view whose text contains "News", ignoring case, and the
    // first match is clicked.
    home.getWindow().getDecorView().findViewsWithText(buttons, "News", View.FIND_VIEWS_WITH_TEXT);
    buttons.get(0).performClick();
    NewsListActivity list = start(NewsListActivity.class, next(home));
    ListView rows = (ListView) list.findViewById(R.id.listNews);
    // The adapter appears only once the news feed has loaded, so the test polls for it before
    // reading row 1.
    await(() -> rows.getAdapter() != null);
    assertEquals("Half price Tuesdays at the café", rows.getAdapter().getItem(1));
    // Position 1 is the second row, the same one whose title was just checked; the row view may be
    // null here.
    rows.performItemClick(null, 1, 1);

    NewsDetailActivity detail = start(NewsDetailActivity.class, next(list));
    // The detail screen may start other services first, so the loop drains started services until
    // it reaches NewsService; if none matches, the next call gives null and the loop fails with a
    // NullPointerException.
    Intent service = shadowOf(detail).getNextStartedService();
    while (!service.getComponent().getClassName().equals(NewsService.class.getName())) {
      service = shadowOf(detail).getNextStartedService();
    }
    // Robolectric does not run started services, so the captured intent is handed to a service
    // built here; startCommand passes flags 0 and start id 1.
    Robolectric.buildService(NewsService.class, service).create().startCommand(0, 1);
    await(() -> !text(detail, R.id.textNewsDetailName).isEmpty());
    assertEquals("Half price Tuesdays at the café", text(detail, R.id.textNewsDetailName));
    // The body is trimmed because the text view may hold whitespace around the feed's text.
    assertEquals("All 2D shows cost half price on Tuesdays.", text(detail, R.id.textNewsBody).trim());

    // A reply is posted straight to the detail's Messenger from the service intent's MESSENGER
    // extra; it holds a news item with a name but no body.
    Message noBody = Message.obtain();
    noBody.getData().putString("newsList", "<news><item><name>Gone</name></item></news>");
    ((Messenger) service.getParcelableExtra("MESSENGER")).send(noBody);
    // The main looper must handle the message before the detail's next started activity can be
    // read.
    idle();
    assertEquals(MovieListActivity.class.getName(), next(detail).getComponent().getClassName());
  }

  /** J14 (tablet): the side list opens the article as an overlay; one closed while loading says nothing; one that fails says so. */
  @Test
  public void tabletNewsOverlayAndAFailedArticle() throws Exception {
    // The static tablet flag is set before the home screen is created, so it is already true when
    // that screen starts.
    SkApplication.isTablet = true;
    MovieListActivity home = start(MovieListActivity.class, null);
    NewsListFragment news = new NewsListFragment();
    // The fragment is added by hand, and pending transactions run at once so that getView is
    // non-null for the list lookup.
    home.getSupportFragmentManager().beginTransaction().add(R.id.contentView, news).commit();
    home.getSupportFragmentManager().executePendingTransactions();
    news.refreshList();
    ListView rows = (ListView) news.getView().findViewById(R.id.listNews);
    await(() -> rows.getAdapter() != null);
    rows.performItemClick(null, 0, 0);
    // On the tablet the article opens inside the home screen's own views, so its title is read
    // from home and may not exist at first.
    await(() -> home.findViewById(R.id.textNewsDetailName) != null
        && !text(home, R.id.textNewsDetailName).isEmpty());
    assertEquals("Starfall breaks records", text(home, R.id.textNewsDetailName));

    // Row 1 is clicked and the overlay closed at once, while the article is still loading.
    rows.performItemClick(null, 1, 1);
    home.findViewById(R.id.btnNewsDetailFragmenClose).performClick();
    home.getSupportFragmentManager().executePendingTransactions();
    await(() -> !home.progressDialog.isShowing());
    // Once loading ends, the latest dialog must not be the failure text.
    assertNotEquals(NewsListFragment.FAILED, dialog());

    // The detail feed is made to fail; the finally block restores it even if an assertion fails.
    Feeds.failing.add("news_detail_android");
    try {
      rows.performItemClick(null, 2, 2);
      await(() -> dialog().equals(NewsListFragment.FAILED));
      assertEquals("Sorry, the news failed to load. Please check your connection or try again later.", dialog());
    } finally {
      Feeds.failing.remove("news_detail_android");
    }
  }

  /** J16: logged in, the app offers the new messages; a message's link opens its movie. */
  @Test
  public void newMessagesAreOfferedAndOneOpensItsMovie() throws Exception {
    // With saved profile 102, the home screen asks about that profile's unread messages; the count
    // 2 comes from the data for profile 102.
    SkApplication.savedProfileId = 102;
    MovieListActivity home = start(MovieListActivity.class, null);
    await(() -> dialog().startsWith("You have"));
    assertEquals("You have 2 new messages. View them now?", dialog());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    MessageActivity messages = start(MessageActivity.class, next(home));
    // The link "view_movie:101" carries the movie id after its colon, and it arrives as the
    // movieId extra.
    follow(messages, page(messages), "view_movie:101");
    Intent movie = next(messages);
    assertEquals(MovieDetailActivity.class.getName(), movie.getComponent().getClassName());
    assertEquals(101, movie.getIntExtra("com.evrara.tab.movieId", 0));
  }

  /** J17: after a club-card login the dashboard shows the member's page; its links do their calls. */
  @Test
  public void dashboardLinksOpenTheMovieAndTheProfile() throws Exception {
    // Both ids are 102, which the dashboard URL carries as profile_id=102.
    SkApplication.profileId = 102;
    SkApplication.savedProfileId = 102;
    DashboardActivity dashboard = start(DashboardActivity.class, null);
    assertEquals("http://www.profiles.example/dashboard/index.php/?profile_id=102&platform=android",
        shadowOf((WebView) dashboard.findViewById(R.id.webview)).getLastLoadedUrl());
    follow(dashboard, page(dashboard), "view_movie:101");
    assertEquals(101, next(dashboard).getIntExtra("com.evrara.tab.movieId", 0));
    follow(dashboard, page(dashboard), "view_profile");
    assertEquals(ProfileLoginActivity.class.getName(), next(dashboard).getComponent().getClassName());

    // A short handler link is swallowed; the loaded page sets no card flag for a profile without a card
    WebView web = (WebView) dashboard.findViewById(R.id.webview);
    // Returning true means the WebView does not load this link itself.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.profiles.example/jshandler"));
    ProfileParser.SkProfile profile = new ProfileParser.SkProfile();
    // A card number of "0" marks a profile with no card.
    profile.setMcNumber("0");
    SkApplication.selectedProfile = profile;
    // Robolectric's WebView loads no page, so onPageFinished is called directly; that is where the
    // card flag is written.
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    assertFalse(SkApplication.hasMcNumber);
    // The default is true, so the assertion passes only if false was actually stored.
    assertFalse(prefs().getBoolean("hasMcNumber", true));
  }

  /** J15: the start's prompt turns push on and the device registers; a push's tap opens its target. */
  @Test
  public void pushIsTurnedOnRegisteredAndOpensItsTargets() throws Exception {
    // Without receivePush stored, the home screen asks about push again.
    prefs().edit().remove("receivePush").commit();
    MovieListActivity home = start(MovieListActivity.class, null);
    assertEquals("Do you wish to receive push messages?", dialog());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Registration runs in the background; the test polls until it reports being registered on the
    // server, then checks that the server holds the device's registration id.
    await(() -> GCMRegistrar.isRegisteredOnServer(home));
    assertTrue(MemberPages.devices.containsKey(GCMRegistrar.getRegistrationId(home)));

    SkApplication.savedProfileId = 102;
    // The notification's tap intent for messageId 2 starts the message screen with saved profile
    // 102.
    MessageActivity message = start(MessageActivity.class, push("messageId", "2"));
    assertEquals("http://www.profiles.example/messages/index.php/102/2/?platform=android",
        shadowOf((WebView) message.findViewById(R.id.webview)).getLastLoadedUrl().split("&")[0]);
    Intent movie = push("movie_id", "106");
    assertEquals(MovieDetailActivity.class.getName(), movie.getComponent().getClassName());
    assertEquals(106, movie.getIntExtra("com.evrara.tab.movieId", 0));
    // A push with neither known extra opens the movie list.
    assertEquals(MovieListActivity.class.getName(), push("other", "").getComponent().getClassName());

    choose(home, "Turn off push messages");
    // The default is true, so this passes only if turning push off stored false.
    assertFalse(prefs().getBoolean("receivePush", true));
  }

  @Test
  public void pushTurnedOffShowsNothing() throws Exception {
    // receivePush is false from setUp, so this push must post no notification.
    Robolectric.buildIntentService(GCMIntentService.class, new Intent().putExtra("message", "Hi"))
        .create().handleIntent();
    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(0, shadowOf(manager).size());
  }

  /** Hands a push with the extra to GCMIntentService; gives the intent its notification's tap starts. */
  private static Intent push(String extra, String value) throws Exception {
    Intent intent = new Intent().putExtra("message", "Hi").putExtra(extra, value);
    Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // The tap intent is read from the first notification; cancelAll then clears the manager so
    // that the next push's notification is again at index 0.
    Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
    manager.cancelAll();
    return tap;
  }
}
