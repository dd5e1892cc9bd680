package com.evrara.tab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class SearchTest {
  /** Types into the search field; a title that no stored movie has gives the "no results" row. */
  @Test
  public void searchThatMatchesNothingSaysSo() throws Exception {
    SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
    AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(R.id.autoSearch);
    field.setText("zzqq");
    ListAdapter adapter = field.getAdapter();
    for (int i = 0; i < 100 && adapter.getCount() == 0; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(1, adapter.getCount());
    TextView name = (TextView) adapter.getView(0, null, new android.widget.FrameLayout(activity)).findViewById(R.id.textSearchSuggestionName);
    assertEquals("No results for 'zzqq'", name.getText().toString());
  }
}
