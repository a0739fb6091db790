/*
 * Shows saved posts in a ViewPager and lets the user open or delete the post selected on the first
 * page. The page listener tracks currentPage, and share and delete act only while it is 0. The
 * selected id is read from the SavedPostsFragment at position 0 on every call, and a negative id
 * means nothing is selected. Deleting removes the id from favourites in AppPreferences, shows
 * progress, then after 500 ms sends "SAVED_UPDATE" and hides progress. A RESULT_OK for request 342
 * is passed back to this activity's caller with its data.
 */
package com.solvonex.animesik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.SavedMemesPagerAdapter;
import com.solvonex.animesik.fragment.SavedPostsFragment;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.prefs.AppPreferences;

public class SavedMemeActivity extends BaseMediaActivity {
  private ViewPager viewPager;
  SavedMemesPagerAdapter pagerAdapter;
  private int currentPage, memeType;
  AppPreferences userPrefs;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_saved_meme);
    RelativeLayout root = findViewById(R.id.saved_memes_root);
    setupProgress(root);
    View backButton = findViewById(R.id.saved_back);
    View trashButton = findViewById(R.id.saved_trash);
    viewPager = findViewById(R.id.memes_view_pager);
    // A missing "type" extra gives 0; the value is only passed on to the adapter.
    memeType = getIntent().getIntExtra("type", 0);
    View shareButton = findViewById(R.id.saved_share);
    userPrefs = new AppPreferences(this);
    backButton.setOnClickListener(v -> onBackClick(v));
    pagerAdapter = new SavedMemesPagerAdapter(getSupportFragmentManager(), 1, memeType);
    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scroll events also set currentPage, so it follows the page position reported during a
        // swipe, not only after one settles.
        currentPage = position;
      }

      @Override public void onPageSelected(int position) {
        currentPage = position;
      }

      @Override public void onPageScrollStateChanged(int state) {

      }
    });
    shareButton.setOnClickListener(v -> onShareClick(v));
    trashButton.setOnClickListener(v -> onTrashClick(v));
  }

  private void onShareClick(View view) {
    if (currentPage == 0) {
      // Only a positive id opens details. An id of 0 does nothing here, while the trash button
      // accepts it.
      if (getSelectedMemeId() > 0) startActivity(new Intent(this,
          PostDetailsActivity.class).putExtra("post_id", getSelectedMemeId()));
    }
  }

  private void onTrashClick(View view) {
    if (getSelectedMemeId() < 0) {
      Toast.makeText(this, getResources().getString(R.string.Select_one_field), Toast.LENGTH_LONG)
          .show();
    } else {
      // Only the yes answer reaches deleteMeme; the no callback is empty.
      DialogUtils.showYesNoDialog(this, getResources().getString(R.string.are_you_sure_to_delete_mem
          ),this::deleteMeme, aBoolean -> {
      });
    }
  }

  private void onBackClick(View view) {
    onBackPressed();
  }

  private void deleteMeme(Boolean isYes) {
    // Page and selection are checked again because they can change while the dialog is open.
    if (currentPage == 0) {
      if (getSelectedMemeId() < 0) {
        Toast.makeText(this, getResources().getString(R.string.Select_one_field), Toast.LENGTH_LONG)
            .show();
      } else {
        boolean isDeleted = userPrefs.removeFavourite(getSelectedMemeId());
        if (isDeleted) {
          showProgress();
          // The delay keeps the progress visible for 500 ms before the update message goes out.
          new Handler().postDelayed(() -> notifyUpdate(), 500L);
        } else {
          Toast.makeText(this, getResources().getString(R.string.Error_str), Toast.LENGTH_LONG)
              .show();
        }
      }
    }
  }

  private void notifyUpdate() {
    sendMessage("SAVED_UPDATE", 1);
    hideProgress();
  }

  private int getSelectedMemeId() {
    if (viewPager != null) {
      PagerAdapter pagerAdapter = viewPager.getAdapter();
      // Always reads position 0, whatever page is showing, and casts the adapter's item to
      // SavedPostsFragment.
      SavedPostsFragment selectedPostsView = (SavedPostsFragment) pagerAdapter.instantiateItem(viewPager, 0);
      return selectedPostsView.getSelectedPostId();
    } else {
      return -1;
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other request codes, or a result other than RESULT_OK, leave this activity open.
    if (requestCode == 342) {
      if (resultCode == RESULT_OK) {
        setResult(RESULT_OK, data);
        finish();
      }
    }
  }
}
