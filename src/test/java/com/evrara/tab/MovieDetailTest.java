package com.evrara.tab;

import static com.evrara.tab.TestSupport.await;
import static com.evrara.tab.TestSupport.idle;
import static com.evrara.tab.TestSupport.launch;
import static com.evrara.tab.TestSupport.next;
import static com.evrara.tab.TestSupport.prefs;
import static com.evrara.tab.TestSupport.reset;
import static com.evrara.tab.TestSupport.start;
import static com.evrara.tab.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.VideoView;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(AppTestRunner.class)
public class MovieDetailTest {
  @Before
  public void setUp() throws Exception {
    reset();
  }

  /** J3: a poster tap opens the movie's page: title, synopsis, cast, running time, rating and its reason, genres, a Book button tall enough for its label; + sizes the text and is kept. */
  @Test
  public void posterOpensTheMoviesDetails() throws Exception {
    ActivityController<MovieDetailActivity> controller = detail("THE LONG WEEKEND");
    View page = controller.get().getCurrentPage().getView();
    assertEquals(View.GONE, controller.get().findViewById(R.id.layoutMovieHeading).getVisibility());
    assertEquals("THE LONG WEEKEND", text(page, R.id.textMovieDetailName));
    assertEquals("Four friends, one cabin and no signal.", text(page, R.id.textMovieDetailBody));
    assertEquals("Mia Stone", text(page, R.id.textMovieDetailActor));
    assertEquals("Running Time: 1hr 38min", text(page, R.id.textMovieDetailOverlayLineTwo));
    assertEquals("10", text(page, R.id.textMovieRestriction));
    assertEquals("MILD THEMES", text(page, R.id.textMovieRestrictionReason));
    // The rating is also kept on the application.
    assertEquals("10", SkApplication.movieRestriction);
    assertEquals("Comedy", text(page, R.id.textMovieDetailGenre));
    TextView book = (TextView) page.findViewById(R.id.btnMovieDetailBook);
    // The label's laid-out text must fit inside the button.
    assertTrue(book.getHeight() >= book.getLayout().getHeight());

    page.findViewById(R.id.btnMovieZoomIn).performClick();
    TextView body = (TextView) page.findViewById(R.id.textMovieDetailBody);
    // One step in gives 15 sp. Dividing by scaledDensity turns the pixel size back into sp.
    assertEquals(15f, body.getTextSize() / page.getResources().getDisplayMetrics().scaledDensity, 0.01);
    controller.pause().stop().destroy();
    // The size is stored only once the screen is gone.
    assertEquals(15, prefs().getInt("defaultFontSize", 0));
  }

  /** J3: swiping to the next page makes its movie the selected one, still shown when the screen comes back. */
  @Test
  public void swipeSelectsTheNextMovie() throws Exception {
    ActivityController<MovieDetailActivity> controller = detail("THE LONG WEEKEND");
    MovieDetailActivity detail = controller.get();
    assertEquals(102, SkApplication.movieId);
    // Page 1 after THE LONG WEEKEND (102) is NIGHT TRAIN (106).
    detail.getViewpager().setCurrentItem(1);
    idle();
    assertEquals(106, SkApplication.movieId);
    assertEquals("NIGHT TRAIN", text(detail.getCurrentPage().getView(), R.id.textMovieDetailName));
    // After a resume the swiped movie stays selected, not the one the intent named.
    controller.pause().resume();
    idle();
    assertEquals(106, SkApplication.movieId);
    assertEquals("NIGHT TRAIN", text(detail.getCurrentPage().getView(), R.id.textMovieDetailName));
  }

  /** J4: Play offers both qualities with their sizes and plays the chosen trailer from the CDN; the end returns OK. */
  @Test
  public void playShowsQualitiesAndPlaysTheTrailer() throws Exception {
    MovieDetailActivity detail = detail("STARFALL").get();
    detail.getCurrentPage().getView().findViewById(R.id.btnMovieDetailPlay).performClick();
    IntentForResult play = shadowOf(detail).getNextStartedActivityForResult();
    ActivityController<VideoSelectActivity> controller = Robolectric.buildActivity(VideoSelectActivity.class, play.intent).setup();
    VideoSelectActivity video = controller.get();
    assertEquals("15.0 MB", text(video, R.id.textVideoSelectHigh));
    assertEquals("5.0 MB", text(video, R.id.textVideoSelectLow));
    video.findViewById(R.id.btnVideoSelectHigh).performClick();
    ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.VideoPlaybackView));
    assertEquals("http://cdn1.cinema.example/assets_video/101/starfall_hi.mp4", player.getVideoURIString());
    // Finishing playback, even with no player passed in, sets RESULT_OK.
    player.getOnCompletionListener().onCompletion(null);
    assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
    controller.destroy();
    shadowOf(detail).receiveResult(play.intent, Activity.RESULT_OK, null);
    // The result brings the page's movie back as the selected one: 101 is Starfall.
    assertEquals(101, SkApplication.movieId);
  }

  /** J6: the share buttons open the browser on Facebook's and Twitter's share pages for the movie. */
  @Test
  public void shareOpensFacebookAndTwitter() throws Exception {
    MovieDetailActivity detail = detail("STARFALL").get();
    View page = detail.getCurrentPage().getView();
    page.findViewById(R.id.btnFacebook).performClick();
    Intent facebook = shadowOf(detail).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, facebook.getAction());
    assertEquals("http://www.facebook.com/sharer.php?u=http://www.cinemaco.example/sharer.php?mid=101&t=Starfall", facebook.getDataString());
    page.findViewById(R.id.btnTwitter).performClick();
    assertEquals("http://mobile.twitter.com/home?status=Checking+out+Starfall+on+my+amazing+Android+CinemaCo+App+@cinemaco",
        shadowOf(detail).getNextStartedActivity().getDataString());
  }

  /** J5 hand-off: Book with no cinema opens the area filter; the cinema chosen there goes on to the show times. */
  @Test
  public void bookWithoutCinemaPicksOneThenShowsTimes() throws Exception {
    MovieDetailActivity detail = detail("STARFALL").get();
    detail.getCurrentPage().getView().findViewById(R.id.btnMovieDetailBook).performClick();
    idle();
    AreaFilterFragment filter = (AreaFilterFragment) detail.getSupportFragmentManager().findFragmentByTag("overlay");
    // Starfall's filter lists only Northern Metro, so group 0, child 0 is Parkview Junction, id
    // 12.
    filter.onChildClick((ExpandableListView) filter.getView().findViewById(android.R.id.list), null, 0, 0, 0);
    assertEquals(12, SkApplication.cinemaId);
    assertEquals(PerformanceActivity.class.getName(), next(detail).getComponent().getClassName());
  }

  /** Back from show times at a cinema that doesn't show the movie: the filter resets the cinema, not the date it shows on. */
  @Test
  public void chosenDateIsKeptWhenTheMovieShowsThatDay() throws Exception {
    // Today as a yyyyMMdd number, the form timeId uses.
    int today = Integer.parseInt(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
    launch();
    SkApplication.timeId = today;
    // Cinema 21 is Harbour Classic, which does not show movie 101. Coming back from show times
    // clears the cinema but keeps the day.
    SkApplication.cinemaId = 21;
    detail(new Intent(RuntimeEnvironment.getApplication(), MovieDetailActivity.class)
        .putExtra("com.evrara.tab.movieId", 101).putExtra("callingActivity", "PerformanceActivity"));
    assertEquals(0, SkApplication.cinemaId);
    assertEquals(today, SkApplication.timeId);
  }

  /** Back to the detail with no movie named (id 0): the movie kept on the application is shown, not the list. */
  @Test
  public void noMovieNamedShowsTheStoredMovie() throws Exception {
    launch();
    SkApplication.movieId = 103;
    MovieDetailActivity detail = detail(new Intent(RuntimeEnvironment.getApplication(), MovieDetailActivity.class)
        .putExtra("com.evrara.tab.movieId", 0)).get();
    assertEquals(103, SkApplication.movieId);
    assertEquals("QUIET HARBOUR", text(detail.getCurrentPage().getView(), R.id.textMovieDetailName));
  }

  /** The pages come back without their cursor after the activity is re-created; resuming them does not crash. */
  @Test
  public void recreatedPagesResumeWithoutTheirView() throws Exception {
    // Passes if re-creating and resuming the pages throws nothing.
    detail("STARFALL").recreate();
  }

  /** Starts the app, taps the movie's poster on the movie list it opens and opens the detail screen. */
  private ActivityController<MovieDetailActivity> detail(String name) throws Exception {
    MovieListActivity list = start(MovieListActivity.class, launch());
    ViewGroup table = (ViewGroup) list.findViewById(R.id.tableMovies);
    for (int r = 0; r < table.getChildCount(); r++) {
      ViewGroup row = (ViewGroup) table.getChildAt(r);
      for (int c = 0; c < row.getChildCount(); c++) {
        // The loop does not stop at a match, so every poster with this name is clicked.
        if (name.equals(text(row.getChildAt(c), R.id.textMovieMainName))) {
          row.getChildAt(c).performClick();
        }
      }
    }
    return detail(next(list));
  }

  private ActivityController<MovieDetailActivity> detail(Intent intent) throws Exception {
    ActivityController<MovieDetailActivity> controller = Robolectric.buildActivity(MovieDetailActivity.class, intent).setup();
    // The pager's adapter is set after setup returns, so this waits for it.
    await(() -> controller.get().getViewpager().getAdapter() != null);
    return controller;
  }
}
