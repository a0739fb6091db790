/*
 * Lets the user spend coins to promote the post passed as the "post" extra. It draws a preview of
 * that post, asks the server for a suggested amount, predicts a place each time the amount
 * changes, and submits the promotion. loadSuggestion writes the suggested amount into coinsInput.
 * That fires the TextWatcher, so predictPlace runs without any typing. minimumCoins,
 * suggestedPlace and predictedCoins are shared by the three request callbacks. promotePost checks
 * the minimum and the balance locally, and on success stores the returned account and closes with
 * RESULT_OK.
 */
package com.solvonex.animesik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;

import com.solvonex.animesik.R;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.response.AccountPromoteResponse;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.api.response.Predict;
import com.solvonex.animesik.api.response.PredictResponse;
import com.solvonex.animesik.api.response.SuggestResponse;
import com.solvonex.animesik.api.response.WrappedPost;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PromoteActivity extends BaseMediaActivity {
  ImageView postImage, playIcon, profileImage;
  TextView postText, nicknameText, dateText, balanceText, promoteButton, placeText, currentPlaceText;
  TextView monopolyErrorText, errorText;
  View vipBadge, previewView;
  Post post;
  /**
   * Last place reported by the suggestion or prediction reply; promotePost saves it only when it
   * is between 1 and 15.
   */
  int suggestedPlace;
  AppPreferences userPrefs;
  EditText coinsInput;
  View errorDivider;
  /**
   * Stays 0 until the suggestion reply arrives, so until then only the balance limits promotePost.
   */
  int minimumCoins = 0;
  /** The amount of the latest prediction request; replies for earlier amounts are ignored. */
  int predictedCoins;
  ProgressBar progressBar;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_promote);
    AnalyticsLogger.logSimpleEvent(PromoteActivity.this, "promote_view");
    WrappedPost wrappedPost = (WrappedPost) getIntent().getSerializableExtra("post");
    userPrefs = new AppPreferences(this);
    balanceText = findViewById(R.id.promote_balance);
    previewView = findViewById(R.id.preview);
    coinsInput = findViewById(R.id.et_coins);
    placeText = findViewById(R.id.tv_promote_place);
    currentPlaceText = findViewById(R.id.tv_current_place);
    errorText = findViewById(R.id.tv_error);
    promoteButton = findViewById(R.id.promote);
    errorDivider = findViewById(R.id.divider_error);
    postImage = findViewById(R.id.post_image);
    playIcon = findViewById(R.id.post_play);
    postText = findViewById(R.id.post_text);
    profileImage = findViewById(R.id.post_profile_image);
    nicknameText = findViewById(R.id.post_profile_nickname);
    dateText = findViewById(R.id.post_date);
    vipBadge = findViewById(R.id.post_vip);
    progressBar = findViewById(R.id.progress_small);
    monopolyErrorText = findViewById(R.id.antimonopoly_error_text);

    balanceText.setText(userPrefs.getCashText());
    // Without a post, post stays null: loadSuggestion and predictPlace send nothing, and
    // promotePost takes its not-enough-coins branch.
    if (wrappedPost != null) {
      post = wrappedPost.getPost();
      previewView.setVisibility(View.VISIBLE);
      String youtubeId = "";
      String mContentUrl = post.getImageLink();
      String postTextContent = post.getDescription();
      List<String> attachedYoutubeLinks = new ArrayList<>();
      if (post.getDescription() != null && !post.getDescription().isEmpty()) {

        postText.setVisibility(View.VISIBLE);
        postText.setText(postTextContent);
        List<String> postLinks = PostFormatter.extractLinks(postTextContent);
        // Every link is checked, so youtubeId ends as the id from the last YouTube link the
        // pattern matches.
        for (String link : postLinks) {
          if (link.contains("youtube.com") || link.contains("youtu.be")) {
            // Extracts the video id from a YouTube link
            String regExp =
                "(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*";
            Pattern compiledPattern = Pattern.compile(regExp);
            Matcher matcher = compiledPattern.matcher(link);
            if (matcher.find()) {
              youtubeId = matcher.group();
            }
          }
        }
      } else {
        postText.setVisibility(View.GONE);
      }
      // The YouTube thumbnail is used only when the post has no image link of its own. The play
      // icon below still shows whenever an id was found.
      if (!youtubeId.isEmpty() && mContentUrl.isEmpty()) {
        ImageLoader.withContext(PromoteActivity.this)
            .load("https://img.youtube.com/vi/" + youtubeId + "/0.jpg")
            .applyStubOptions()
            .into(postImage);
      } else {
        ImageLoader.withContext(PromoteActivity.this)
            .load(mContentUrl)
            .applyStubOptions()
            .into(postImage);
      }
      if (!youtubeId.isEmpty()) {
        playIcon.setVisibility(View.VISIBLE);
      } else {
        playIcon.setVisibility(View.GONE);
      }

      if (post.getAccount() != null && post.getAccount().getPremiumSubscription().isActive()) {
        vipBadge.setVisibility(View.VISIBLE);
      } else {
        vipBadge.setVisibility(View.GONE);
      }

      // A banned account, or one without a profile image, shows the default picture.
      if (post.getAccount() != null
          && post.getAccount().getProfileImage() != null
          && !post.getAccount().isBanUntilNow()) {
        ImageLoader.withContext(PromoteActivity.this)
            .load(post.getAccount().getProfileImage())
            .applyProfileOptions()
            .into(profileImage);
      } else {
        profileImage.setImageDrawable(getResources().getDrawable(R.drawable.profile_default));
      }

      if (post.getAccount() != null && post.getAccount().getNickname() != null) {
        nicknameText.setText(post.getAccount().getNickname());
      } else {
        nicknameText.setText(getResources().getString(R.string.No_Name));
      }

      // createdAt is parsed as an ISO date and shown relative to now.
      dateText.setText(PostFormatter.formatRelativeTime(this,
          PostFormatter.parseIsoDate(post.getCreatedAt())));

      findViewById(R.id.promote_back).setOnClickListener(v -> onBackClick(v));
    }

    balanceText.setOnClickListener(v -> onBalanceClick(v));

    coinsInput.addTextChangedListener(new TextWatcher() {
          @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

          }

          @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Empty text sends nothing. Every other change sends a prediction request, including
            // the change made by loadSuggestion.
            if (charSequence != null && !charSequence.toString().isEmpty()) {
              predictPlace(post, Integer.valueOf(charSequence.toString()));
            }
          }

          @Override public void afterTextChanged(Editable editable) {

          }
        }

    );

    promoteButton.setOnClickListener(v -> onPromoteClick(v));

    // Called after the TextWatcher is attached, so writing the suggested amount also starts the
    // first prediction.
    loadSuggestion(post);
  }

  private void onBackClick(View v) {
    onBackPressed();
  }

  private void onBalanceClick(View v) {
    openShop();
  }

  private void onPromoteClick(View v) {
    AnalyticsLogger.logSimpleEvent(PromoteActivity.this, "promote_click");
    promotePost(coinsInput.getText().toString());
  }

  private void loadSuggestion(Post post) {
    if (post != null) {
      showProgress();

      getRequestManager().suggestPromote(userPrefs.getAccount().getToken(), new Predict(post.getId()),
          new LogListener<SuggestResponse>(SuggestResponse.class) {
            @Override public void response(SuggestResponse response) {
              hideProgress();
              // minimumCoins is set before the suggested amount is written, so the prediction that
              // write starts is checked against the new minimum.
              minimumCoins = response.getMINIMUM_COINS();
              coinsInput.setText(String.valueOf(response.getSUGGESTED_COINS()));
              // This compares the balance with the minimum, not the typed amount. With cash 5 and
              // a minimum of 10, the red error appears at once.
              if (userPrefs.getCash() < minimumCoins) {
                errorDivider.setBackgroundColor(ContextCompat.getColor(PromoteActivity.this, R.color.red));
                errorText.setText(getString(R.string.Minimum_coin_amount,
                    String.valueOf(minimumCoins)));
                errorText.setVisibility(View.VISIBLE);
              } else {
                errorDivider.setBackgroundColor(ContextCompat.getColor(PromoteActivity.this, R.color.full_gray));
                errorText.setVisibility(View.GONE);
              }
              // The reply gives both the suggested place and the user's current place; the
              // suggested one seeds suggestedPlace.
              suggestedPlace = response.getSuggested_place();
              placeText.setText(response.getSuggested_place() + " " + getString(R.string.place));
              currentPlaceText.setText(getString(R.string.You_are_on_place,
                  String.valueOf(response.getCurrent_place())));
            }

            @Override public void error(VolleyError error, String message) {
              progressBar.setVisibility(View.GONE);
              hideProgress();
              if (error != null) {
                // Only "monopoly_error" gets its own message. Any other code, no code or no error
                // object shows the no-internet state.
                String errorCode = getErrorCode(error);

                if (errorCode != null) {
                  switch (errorCode) {
                    case "monopoly_error":
                      monopolyErrorText.setVisibility(View.VISIBLE);
                      AnalyticsLogger.logSimpleEvent(PromoteActivity.this, "promote_monopoly_error");
                      break;
                    default:
                      noInternet();
                      break;
                  }
                } else {
                  noInternet();
                }
              } else {
                noInternet();
              }
            }
          });
    }
  }

  private void predictPlace(Post post, int coins) {

    if (post != null) {

      progressBar.setVisibility(View.VISIBLE);
      // Records the newest amount before sending, so the reply check below can tell stale answers
      // apart.
      predictedCoins = coins;

      getRequestManager().predictPromote(userPrefs.getAccount().getToken(), new Predict(post.getId(), coins),
          new LogListener<PredictResponse>(PredictResponse.class) {
            @Override public void response(PredictResponse response) {
              // Typing 1 and then 10 sends two requests. If the reply for 1 arrives after
              // predictedCoins became 10, it is dropped and the spinner stays until the reply for
              // 10.
              if (coins != predictedCoins) return;
              progressBar.setVisibility(View.GONE);
              // An amount below the minimum shows the error, but the predicted place is still
              // displayed.
              if (coins < minimumCoins) {
                errorDivider.setBackgroundColor(ContextCompat.getColor(PromoteActivity.this, R.color.red));
                errorText.setText(getString(R.string.Minimum_coin_amount,
                    String.valueOf(minimumCoins)));
                errorText.setVisibility(View.VISIBLE);
              } else {
                errorDivider.setBackgroundColor(ContextCompat.getColor(PromoteActivity.this, R.color.full_gray));
                errorText.setVisibility(View.GONE);
              }
              suggestedPlace = response.getPredicted_place();
              placeText.setText(response.getPredicted_place() + " " + getString(R.string.place));
            }

            @Override public void error(VolleyError error, String message) {
              progressBar.setVisibility(View.GONE);
              if (error != null) {
                String errorCode = getErrorCode(error);
                if (errorCode != null) {
                  switch (errorCode) {
                    case "monopoly_error":
                      monopolyErrorText.setVisibility(View.VISIBLE);
                      AnalyticsLogger.logSimpleEvent(PromoteActivity.this, "promote_monopoly_error");
                      break;
                    default:
                      noInternet();
                      break;
                  }
                } else {
                  noInternet();
                }
              } else {
                noInternet();
              }
            }
          });
    }
  }

  private void promotePost(String coins) {
    // Empty input is treated as not enough coins, with no shop opened.
    if (coins == null || coins.isEmpty()) {
      showNotEnoughCoins();
      return;
    }
    int coinsInt = Integer.valueOf(coins);
    // With minimum 10 and cash 50, an input of 30 is sent. An input of 60 or 5 instead shows the
    // toast and opens the shop.
    if (minimumCoins <= coinsInt
        && Integer.valueOf(coinsInput.getText().toString()) <= userPrefs.getCash()
        && post != null) {
      showProgress();
      getRequestManager().promote(userPrefs.getAccount().getToken(), new Predict(post.getId(), coinsInt),
          new LogListener<AccountPromoteResponse>(AccountPromoteResponse.class) {
            @Override public void response(AccountPromoteResponse response) {
              AnalyticsLogger.logSimpleEvent(PromoteActivity.this, "promote_success");
              // The server reply carries the updated account, so the stored balance follows the
              // spend.
              userPrefs.setAccount(response.getAccount());
              // A place of 0 or above 15 is not saved.
              if (suggestedPlace != 0 && suggestedPlace <= 15) {
                userPrefs.setPromotePlace(suggestedPlace);
              }
              hideProgress();
              userPrefs.setNewPromote(true);
              userPrefs.setPostLocale(new Locale(post.getLanguage()));
              Toast.makeText(PromoteActivity.this, R.string.Your_post_in_promotion_now,
                  Toast.LENGTH_LONG).show();
              // The result is set before closing so the caller receives RESULT_OK.
              setResult(RESULT_OK);
              onBackPressed();
            }

            @Override public void error(VolleyError error, String message) {
              hideProgress();
              // Unlike the other two listeners, a null error or a missing code only hides the
              // progress.
              if (error != null) {
                String errorCode = getErrorCode(error);
                if (errorCode != null) {
                  switch (errorCode) {
                    case "wrong_coins_amount":
                      Toast.makeText(PromoteActivity.this, R.string.Wrong_coins_amount,
                          Toast.LENGTH_LONG).show();
                      break;
                    case "not_enough_coins":
                      Toast.makeText(PromoteActivity.this, R.string.not_enough_memecoins,
                          Toast.LENGTH_LONG).show();
                      break;
                    case "monopoly_error":
                      monopolyErrorText.setVisibility(View.VISIBLE);
                      AnalyticsLogger.logSimpleEvent(PromoteActivity.this, "promote_monopoly_error");
                      break;
                    default:
                      noInternet();
                      break;
                  }
                }
              }
            }
          });
    } else {
      showNotEnoughCoins();
      openShop();
    }
  }

  private void openShop() {
    AnalyticsLogger.logSimpleEvent(PromoteActivity.this, "promote_open_shop");
    // The shop is a SingleFragmentActivity selected by the "shop" extra.
    startActivity(new Intent(PromoteActivity.this, SingleFragmentActivity.class).putExtra("fragment"
        , "shop"));
  }

  private void showNotEnoughCoins() {
    toast(getString(R.string.not_enough_memecoins));
  }

  @Override protected void onResume() {
    super.onResume();
    // Refreshes the balance so coins bought in the shop show when the user returns.
    balanceText.setText(userPrefs.getCashText());
  }
}
