/*
 * Search screen with two tabs, tags and people, each a SearchFragment page in a ViewPager driven
 * by TabView. The activity runs no query itself. After every edit to the search box it posts an
 * "update_search" MessageEvent on the default EventBus with the trimmed query and the current tab
 * index. setLoading lets other code toggle the small progress bar.
 */
package com.solvonex.animesik.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.BasePagerAdapter;
import com.solvonex.animesik.data.MessageEvent;
import com.solvonex.animesik.data.SearchEvent;
import com.solvonex.animesik.fragment.SearchFragment;
import com.solvonex.animesik.util.prefs.AppPreferences;
import com.solvonex.animesik.view.TabView;

import org.greenrobot.eventbus.EventBus;

public class SearchActivity extends BaseMediaActivity {
  private ProgressBar progressBar;
  private TabView tabView;
  private EditText searchInput;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);
    // Replaces the inherited prefs with one bound to this activity.
    prefs = new AppPreferences(this);
    View backButton = findViewById(R.id.search_back);
    ViewPager pager = findViewById(R.id.search_view_pager);
    tabView = findViewById(R.id.search_tabview);
    tabView.setTabs(getString(R.string.Tags_str), getResources().getString(R.string.People));
    tabView.selectTab(0);
    tabView.setupPager(pager);
    RelativeLayout root = findViewById(R.id.search_root);
    setupProgress(root);
    // One SearchFragment page per tab title, so the tab labels and pages always agree in number.
    pager.setAdapter(new BasePagerAdapter(getSupportFragmentManager(), tabView.getSize(), SearchFragment.class));
    pager.setCurrentItem(0);
    // The limit equals the page count, so no search page is destroyed while switching tabs.
    pager.setOffscreenPageLimit(tabView.getSize());
    searchInput = findViewById(R.id.search_text);
    progressBar = findViewById(R.id.search_progress);
    backButton.setOnClickListener(v -> onBackClick(v));
    searchInput.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override public void afterTextChanged(Editable editable) {
        // Trimming means typing "cat" and then a space posts "cat" twice. Clearing the box posts
        // an empty query too.
        String query = editable.toString().trim();
        final MessageEvent event = new MessageEvent("update_search");
        event.setData(new SearchEvent(query, pager.getCurrentItem()));
        EventBus.getDefault().post(event);
      }
    });
  }

  private void onBackClick(View v) {
    onBackPressed();
  }

  public void setLoading(boolean isLoading) {
    // Before onCreate assigns the bar, this call has no effect.
    if (progressBar != null) {
      progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }
  }
}
