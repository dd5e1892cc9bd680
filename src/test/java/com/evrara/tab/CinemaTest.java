package com.evrara.tab;

import static android.os.Looper.getMainLooper;
import static com.evrara.tab.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class CinemaTest {
  @Before
  public void setUp() throws Exception {
    reset();
  }

  /** As if the app had run before, its listings stored, and the given cinema were chosen when it last stopped. */
  static void lastCinema(int cinemaId) {
    importListings();
    prefs().edit().putInt("lastCinemaId", cinemaId).commit();
  }

  /** The overlay the filter bar opened, once it is in. */
  static Fragment overlay(FragmentActivity activity) throws Exception {
    // The overlay may not be in the fragment manager right after the tap, so this waits until the
    // tag resolves; overlay() never returns null.
    await(() -> activity.getSupportFragmentManager().findFragmentByTag("overlay") != null);
    return activity.getSupportFragmentManager().findFragmentByTag("overlay");
  }

  /** The area filter's regions, each with its cinemas. */
  static List<String> areas(Fragment areaFilter) {
    ExpandableListView list = ((AreaFilterFragment) areaFilter).getExpandableListView();
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    List<String> areas = new ArrayList<String>();
    for (int g = 0; g < adapter.getGroupCount(); g++) {
      // Each group view is built fresh (no view to reuse), giving "Region: Cinema Cinema".
      String area = ((TextView) adapter.getGroupView(g, false, null, list)).getText() + ":";
      for (int c = 0; c < adapter.getChildrenCount(g); c++) {
        area += " " + text(adapter.getChildView(g, c, false, null, list), R.id.textFilterAreaCinema);
      }
      areas.add(area);
    }
    return areas;
  }

  /** Picks the area filter's cinema at the flat position (regions and the open region's cinemas). */
  static void pick(Fragment areaFilter, int group, int position) {
    ExpandableListView list = ((AreaFilterFragment) areaFilter).getExpandableListView();
    // Only an expanded region's cinemas take flat positions, so the group is opened before the
    // click.
    list.expandGroup(group);
    // The position is flat: region rows and the open region's cinema rows share one numbering.
    list.performItemClick(null, position, 0);
    idle();
  }

  /** A cinema list section's heading and rows ("name distance"), or null when it is hidden. */
  static List<String> section(Activity activity, int id) {
    ViewGroup section = (ViewGroup) activity.findViewById(id);
    // A hidden section gives null, so a test can assert that it is absent.
    if (section.getVisibility() != View.VISIBLE) {
      return null;
    }
    List<String> rows = new ArrayList<String>();
    // Child 0 is the heading and the rows start at child 1, which is the row tapFirst taps.
    rows.add(((TextView) section.getChildAt(0)).getText().toString());
    for (int i = 1; i < section.getChildCount(); i++) {
      View row = section.getChildAt(i);
      // trim drops the trailing space a row leaves when it has no distance, as in the region
      // section.
      rows.add((text(row, R.id.textClosestCinemaName) + " " + text(row, R.id.textClosestCinemaDistance)).trim());
    }
    return rows;
  }

  /** Taps the first row of a cinema list section. */
  static void tapFirst(Activity activity, int id) {
    ((ViewGroup) activity.findViewById(id)).getChildAt(1).performClick();
  }

  /** J11: with no cinema the filter bar lists the regions, then their cinemas; the pick refilters the list and is kept for the next start. */
  @Test
  public void areaFilterPicksTheCinemaKeptForTheNextStart() throws Exception {
    ActivityController<MovieListActivity> controller = Robolectric.buildActivity(MovieListActivity.class, launch()).setup();
    MovieListActivity list = controller.get();
    list.findViewById(R.id.layoutFilterArea).performClick();
    assertEquals(List.of("Coastal: Bay Cinema Harbour Classic Old Town Drive-In", "Northern Metro: Melville Nouveau Parkview Junction Rosebank Grand"),
        areas(overlay(list)));
    assertEquals(R.id.fragmentArea, overlay(list).getId());
    // With only region 1 open, positions 0 and 1 are the two region rows and 2 to 4 its cinemas,
    // so position 4 is its third cinema, Rosebank Grand.
    pick(overlay(list), 1, 4);
    // A full draw of the window, as a device makes after the pick, before the overlay and labels
    // are checked.
    list.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    assertNull(list.getSupportFragmentManager().findFragmentByTag("overlay"));
    assertEquals("Rosebank Grand", text(list, R.id.textFilterCinema));
    assertEquals(List.of("STARFALL", "THE LONG WEEKEND"), names(list));

    // Stopping the screen stores the pick. Clearing the in-memory id first means launch() can only
    // get 9 back from what was stored.
    controller.pause().stop();
    SkApplication.cinemaId = 0;
    launch();
    assertEquals(9, SkApplication.cinemaId);
  }

  /** J11: with a cinema chosen the filter bar lists the cinemas near it with their distances, then the rest of its region; a pick refilters the list. */
  @Test
  public void closestCinemasAreListedNearestFirst() throws Exception {
    lastCinema(9);
    MovieListActivity list = start(MovieListActivity.class, launch());
    list.findViewById(R.id.layoutFilterArea).performClick();
    assertTrue(overlay(list) instanceof ClosestCinemaFragment);
    // Cinema 9 is Rosebank Grand. Rows are ordered by distance, 4 km before 10 km.
    assertEquals(List.of("CINEMAS NEAR ROSEBANK GRAND", "Parkview Junction 4 km", "Melville Nouveau 10 km"), section(list, R.id.layoutClosestCinema));
    // The near list already holds every other Northern Metro cinema and near cinemas are not
    // listed twice, so the region section has no rows and is hidden.
    assertNull(section(list, R.id.layoutClosestRegionCinemas));
    tapFirst(list, R.id.layoutClosestCinema);
    assertEquals("Parkview Junction", text(list, R.id.textFilterCinema));
    assertEquals(List.of("STARFALL"), names(list));
  }

  /** A cinema with no near cinemas in the feed: only the rest of its region is listed; when the screen comes back on with another cinema chosen, that one's lists replace them. */
  @Test
  public void aCinemaWithNoNearCinemasListsItsRegion() throws Exception {
    lastCinema(30);
    ActivityController<MovieListActivity> controller = Robolectric.buildActivity(MovieListActivity.class, launch()).setup();
    MovieListActivity list = controller.get();
    list.findViewById(R.id.layoutFilterArea).performClick();
    assertTrue(overlay(list) instanceof ClosestCinemaFragment);
    assertNull(section(list, R.id.layoutClosestCinema));
    // Cinema 30 is Bay Cinema, the only Coastal cinema not in this section.
    assertEquals(List.of("OTHER CINEMAS IN COASTAL", "Harbour Classic", "Old Town Drive-In"), section(list, R.id.layoutClosestRegionCinemas));

    // The state is saved under the old cinema and the choice is then changed on the application.
    // On resume the lists must follow the new choice, not the saved one.
    controller.pause().saveInstanceState(new Bundle());
    SkApplication.cinemaId = 21;
    SkApplication.cinemaName = "Harbour Classic";
    controller.resume();
    assertEquals(List.of("CINEMAS NEAR HARBOUR CLASSIC", "Old Town Drive-In 13 km"), section(list, R.id.layoutClosestCinema));
    // Old Town Drive-In is now near, so it leaves the region section and only Bay Cinema remains
    // there.
    assertEquals(List.of("OTHER CINEMAS IN COASTAL", "Bay Cinema"), section(list, R.id.layoutClosestRegionCinemas));
  }

  /** J11 on a movie's page: the cinemas near the chosen one that show the movie, then those that don't, also after the screen turned off and on with them open; a pick stays on the page. */
  @Test
  public void cinemasNearShowingTheMovieComeFirst() throws Exception {
    lastCinema(9);
    launch();
    ActivityController<MovieDetailActivity> controller = Robolectric.buildActivity(MovieDetailActivity.class,
        new Intent().putExtra("com.evrara.tab.movieId", 101)).setup();
    MovieDetailActivity detail = controller.get();
    detail.getCurrentPage().getView().findViewById(R.id.layoutFilterArea).performClick();
    // The overlay was open when the screen went off. It is opened again after the restore, and the
    // checks below run on that second one.
    controller.pause().saveInstanceState(new Bundle()).resume();
    idle();
    detail.getCurrentPage().getView().findViewById(R.id.layoutFilterArea).performClick();
    assertTrue(overlay(detail) instanceof CinemasForMovieFragment);
    assertEquals(List.of("CINEMAS NEAR ROSEBANK GRAND SHOWING STARFALL", "Parkview Junction 4 km"), section(detail, R.id.layoutClosestShowing));
    assertEquals(List.of("CINEMAS NEAR ROSEBANK GRAND NOT SHOWING STARFALL", "Melville Nouveau 10 km"), section(detail, R.id.layoutClosestNotShowing));
    tapFirst(detail, R.id.layoutClosestShowing);
    // 12 is Parkview Junction's id.
    assertEquals(12, SkApplication.cinemaId);
    assertEquals("Parkview Junction", text(detail.getCurrentPage().getView(), R.id.textFilterCinema));
    // No activity is started, so the pick keeps the movie's page on screen.
    assertNull(shadowOf(detail).getNextStartedActivity());
  }

  /** With no cinema chosen, a movie's page lists only the regions with a cinema showing it. */
  @Test
  public void aRegionWithNoCinemaShowingTheMovieIsLeftOut() throws Exception {
    launch();
    MovieDetailActivity detail = start(MovieDetailActivity.class, new Intent().putExtra("com.evrara.tab.movieId", 101));
    detail.getCurrentPage().getView().findViewById(R.id.layoutFilterArea).performClick();
    // Movie 101 is Starfall. Coastal has no cinema showing it and is dropped, and Melville Nouveau
    // is left out of its region.
    assertEquals(List.of("Northern Metro: Parkview Junction Rosebank Grand"), areas(overlay(detail)));
  }

  /** J2: the date filter lists anytime and the days with shows, still drawn after a tap; a day refilters the list. */
  @Test
  public void dateFilterPicksADay() throws Exception {
    MovieListActivity list = start(MovieListActivity.class, launch());
    list.findViewById(R.id.layoutFilterTime).performClick();
    ListView days = ((TimeFilterFragment) overlay(list)).getListView();
    assertEquals(8, days.getAdapter().getCount());
    assertEquals("Tomorrow", text(days.getAdapter().getView(2, null, days), R.id.textFilterTimeRowName));
    days.performItemClick(null, 2, 0);
    // The row is read again after the click and must still render its label.
    assertEquals("Tomorrow", text(days.getAdapter().getView(2, null, days), R.id.textFilterTimeRowName));
    // timeId holds the day as a yyyyMMdd number.
    assertEquals(Integer.parseInt(LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)), SkApplication.timeId);
    assertEquals("Tomorrow", text(list, R.id.textFilterTime));
    assertEquals(List.of("NIGHT TRAIN", "QUIET HARBOUR", "STARFALL", "THE LONG WEEKEND"), names(list));
  }

  /** J2: the type filter switches the list to Nouveau. */
  @Test
  public void typeFilterPicksNouveau() throws Exception {
    MovieListActivity list = start(MovieListActivity.class, launch());
    list.findViewById(R.id.layoutFilterType).performClick();
    // itemTypeThree is the Nouveau choice, and picking it clears isCommercial.
    overlay(list).getView().findViewById(R.id.itemTypeThree).performClick();
    assertFalse(SkApplication.isCommercial);
    assertEquals(List.of("QUIET HARBOUR"), names(list));
  }

  /** J12: Cinema Details in the More menu asks for a cinema first, then shows its address, ticket line and map, which zooms. */
  @Test
  public void cinemaDetailsShowTheChosenCinemaAndItsMap() throws Exception {
    MovieListActivity list = start(MovieListActivity.class, launch());
    choose(list, "Cinema Details");
    CinemaDetailsActivity details = start(CinemaDetailsActivity.class, next(list));
    // With no cinema chosen, Cinema Details opens the area filter first, and the pick uses the
    // same flat positions as above.
    pick(overlay(details), 1, 4);
    assertEquals("Rosebank Grand", text(details, R.id.textFilterCinema));
    assertEquals("Address:\n12 Bath Avenue, Rosebank", text(details, R.id.textAddress));
    assertEquals("Ticketline: 000 555 0100*", text(details, R.id.textTicketline));
    WebView map = (WebView) details.findViewById(R.id.webview);
    details.findViewById(R.id.btnZoomIn).performClick();
    // Zoom in takes the map from 13 to 14, and zoom out brings it back to 13.
    assertEquals("http://maps.google.com/maps/api/staticmap?sensor=false&markers=-26.145200,28.043600&format=png&size=160x160&scale=2&zoom=14",
        shadowOf(map).getLastLoadedUrl());
    // This opens a real connection to the map service, so it needs the network. It checks that the
    // requested format is what comes back.
    assertEquals("image/png", new URL(shadowOf(map).getLastLoadedUrl()).openConnection().getContentType());
    details.findViewById(R.id.btnZoomOut).performClick();
    assertTrue(shadowOf(map).getLastLoadedUrl().endsWith("&zoom=13"));

    shadowOf(map).getWebViewClient().onPageStarted(map, shadowOf(map).getLastLoadedUrl(), null);
    // Thirty seconds pass between the page's start and finish, and after that the map is reported
    // as not loaded.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
    shadowOf(map).getWebViewClient().onPageFinished(map, shadowOf(map).getLastLoadedUrl());
    assertEquals("The map for this cinema could not be loaded at this time. Please check your internet connection.", dialog());
  }

  /** A stored coordinate shorter than the six characters shown is shown whole. */
  @Test
  public void aShortCoordinateIsShownWhole() throws Exception {
    importListings();
    SkApplication.db.rawQuery("UPDATE cinemas SET gps_lon = '28.1' WHERE _id = 9", null).close();
    SkApplication.cinemaId = 9;
    // Latitude -26.1452 is cut to its first six characters, "-26.14". "28.1" is shorter than that
    // and is shown as it is.
    assertEquals("GPS: -26.14,28.1", text(start(CinemaDetailsActivity.class, new Intent()), R.id.textGps));
  }

  /** With a cinema chosen, Change Region lists the regions over one footer taller than the overlay, also after the screen turns off and on. */
  @Test
  public void regionsScrollClearOfTheOverlay() throws Exception {
    lastCinema(9);
    ActivityController<MovieListActivity> controller = Robolectric.buildActivity(MovieListActivity.class, launch()).setup();
    MovieListActivity list = controller.get();
    list.findViewById(R.id.layoutFilterArea).performClick();
    overlay(list).getView().findViewById(R.id.btnClosestCinemaChange).performClick();
    // The Change button swaps the overlay, which happens later, so this waits for it.
    await(() -> overlay(list) instanceof AreaFilterFragment);
    controller.pause().saveInstanceState(new Bundle()).resume();
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    // The restore must not add a second footer. The blank footer is taller than the overlay so the
    // last regions can scroll out from under it.
    assertEquals(1, ((AreaFilterFragment) overlay(list)).getExpandableListView().getFooterViewsCount());
    assertTrue(list.findViewById(R.id.blankView).getHeight() > list.findViewById(R.id.layoutAreaFilterOverlay).getHeight());
  }
}
