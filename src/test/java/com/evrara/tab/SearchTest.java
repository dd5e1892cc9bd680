package com.evrara.tab;

import static com.evrara.tab.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SearchTest {
  @Before
  public void setUp() throws Exception {
    reset();
  }

  /** Types into the search field; gives the suggestion rows once they are in. */
  static List<View> suggestions(SearchActivity search, String typed) throws Exception {
    AutoCompleteTextView field = (AutoCompleteTextView) search.findViewById(R.id.autoSearch);
    field.setText(typed);
    ListAdapter adapter = field.getAdapter();
    // Suggestions are filtered off the main thread, so wait until rows arrive.
    await(() -> adapter.getCount() > 0);
    List<View> rows = new ArrayList<View>();
    for (int i = 0; i < adapter.getCount(); i++) {
      // A parent is passed so each row is inflated with layout params.
      rows.add(adapter.getView(i, null, new FrameLayout(search)));
    }
    return rows;
  }

  /** Types into the search field; a title that no stored movie has gives the "no results" row. */
  @Test
  public void searchThatMatchesNothingSaysSo() throws Exception {
    List<View> rows = suggestions(start(SearchActivity.class, null), "zzqq");
    assertEquals(1, rows.size());
    assertEquals("No results for 'zzqq'", text(rows.get(0), R.id.textSearchSuggestionName));
  }

  /** Typing on while suggestions show: while the filter thread runs the next search, the list still draws the rows it shows. */
  @Test
  public void rowsShownStayDrawableWhileTheNextSearchRuns() throws Exception {
    // The listings import first, so the search has stored movies to match.
    launch();
    SearchActivity search = start(SearchActivity.class, null);
    suggestions(search, "ar");
    SearchCursorAdapter adapter = (SearchCursorAdapter) ((AutoCompleteTextView) search.findViewById(R.id.autoSearch)).getAdapter();
    // runQuery runs the next search as the filter thread would, without swapping the shown cursor;
    // row 1 must still draw from the rows already shown.
    adapter.runQuery("starf");
    assertEquals("Starfall", text(adapter.getView(1, null, new FrameLayout(search)), R.id.textSearchSuggestionName));
  }

  /** J13: the movie list's search suggests the stored movies with the typed text in their title; a pick opens that movie. */
  @Test
  public void searchSuggestsStoredMoviesAndAPickOpensIt() throws Exception {
    MovieListActivity list = start(MovieListActivity.class, launch());
    list.findViewById(R.id.btnSearch).performClick();
    SearchActivity search = start(SearchActivity.class, next(list));
    List<View> rows = suggestions(search, "ar");
    // "ar" matches two titles, listed in name order.
    assertEquals(2, rows.size());
    assertEquals("Quiet Harbour", text(rows.get(0), R.id.textSearchSuggestionName));
    assertEquals("Starfall", text(rows.get(1), R.id.textSearchSuggestionName));
    ((AutoCompleteTextView) search.findViewById(R.id.autoSearch)).getOnItemClickListener().onItemClick(null, rows.get(1), 1, 101);
    Intent detail = next(search);
    assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
    assertEquals(101, detail.getIntExtra("com.evrara.tab.movieId", 0));
  }
}
