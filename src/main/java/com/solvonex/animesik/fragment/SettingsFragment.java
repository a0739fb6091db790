/*
 * Builds the settings screen: theme switch, wall and app language, nickname change, legal pages,
 * logout and account removal. Answers from the language and nickname screens return through
 * onActivityResult, which saves or forwards the choice and then finishes the host activity with a
 * result code. Account removal runs as a chain of dialogs: option choice, confirmation, reason,
 * and then a delete or deactivate request. Cancelling the confirmation or the reason step reopens
 * the option list. Logout and a successful removal both clear the stored preferences, mark first
 * open done, and finish with result code 1122.
 */
package com.solvonex.animesik.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.android.volley.VolleyError;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.BaseMediaActivity;
import com.solvonex.animesik.activity.LanguageActivity;
import com.solvonex.animesik.activity.NicknameActivity;
import com.solvonex.animesik.activity.SettingsActivity;
import com.solvonex.animesik.activity.WebActivity;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsFragment extends ImageFragment {
    private SwitchMaterial themeSwitch;
    private AppPreferences prefs;
    private TextView appLanguageView, nicknameView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_settings, null);
        // The toolbar title is set only when the host is a SettingsActivity, so other hosts keep
        // their own title.
        if (getActivity() instanceof SettingsActivity) {
            ((SettingsActivity)getActivity()).setToolbarTitle(getString(R.string.Settings));
        }
        prefs = new AppPreferences(getActivity());
        View cl_wall_language = contentView.findViewById(R.id.cl_language_wall);
        TextView wallLanguageView = contentView.findViewById(R.id.tv_current_wall);
        View cl_app_language = contentView.findViewById(R.id.cl_language_app);
        appLanguageView = contentView.findViewById(R.id.tv_current_app);
        themeSwitch = contentView.findViewById(R.id.sw_theme);
        View cl_nickname = contentView.findViewById(R.id.cl_nickname);
        nicknameView = contentView.findViewById(R.id.tv_user_nickname);
        View tvPrivacy = contentView.findViewById(R.id.tv_privacy);
        View tvRules = contentView.findViewById(R.id.tv_rules);
        View tvTerms = contentView.findViewById(R.id.tv_terms);
        View tvLogout = contentView.findViewById(R.id.tv_logout);
        View tvDeleteAccount = contentView.findViewById(R.id.tv_delete_account);

        // The switch starts from the night flag of the configuration currently in effect, not from
        // the stored preference, so it matches the theme actually showing.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
            themeSwitch.setChecked(false);
        } else {
            themeSwitch.setChecked(true);
        }

        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE);

        // set theme to settings
        themeSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Each change is logged, then written to the "ConfigPrefs" file under "night_mode_int"
            // before setDefaultNightMode applies it to the whole app.
            if (!isChecked) {
                AnalyticsLogger.logEvent(getActivity(), "change_theme", "mode", "light");
                sharedPrefs.edit().putInt("night_mode_int", AppCompatDelegate.MODE_NIGHT_NO).apply();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AnalyticsLogger.logEvent(getActivity(), "change_theme", "mode", "dark");
                sharedPrefs.edit().putInt("night_mode_int", AppCompatDelegate.MODE_NIGHT_YES).apply();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        });

        // hide nickname change if not signed in
        if (prefs.getAccount() != null && prefs.getAccount().isSignedIn()) {
            // Nickname, logout and account deletion show only for a stored account that reports
            // being signed in; otherwise all three are hidden.
            cl_nickname.setVisibility(View.VISIBLE);
            tvLogout.setVisibility(View.VISIBLE);
            tvDeleteAccount.setVisibility(View.VISIBLE);
            nicknameView.setText("@" + prefs.getAccount().getNickname());
        } else {
            cl_nickname.setVisibility(View.GONE);
            tvLogout.setVisibility(View.GONE);
            tvDeleteAccount.setVisibility(View.GONE);
        }


        // The wall label shows the uppercased locale tag when the post locale has no display
        // variant, and the uppercased variant otherwise. The app label is the uppercased language
        // code, so a locale with language "en" shows "EN".
        wallLanguageView.setText(prefs.getPostLocale().getDisplayVariant().isEmpty() ? prefs.getPostLocaleTag().toUpperCase() : prefs.getPostLocale().getVariant().toUpperCase());
        appLanguageView.setText(prefs.getAppLocale().getLanguage().toUpperCase());
        cl_wall_language.setOnClickListener(this::onLanguageWallClick);
        cl_app_language.setOnClickListener(this::onLanguageAppClick);
        cl_nickname.setOnClickListener(this::onNicknameClick);
        tvPrivacy.setOnClickListener(this::onPrivacyClick);
        tvRules.setOnClickListener(this::onRulesClick);
        tvTerms.setOnClickListener(this::onTermsClick);
        tvLogout.setOnClickListener(this::onLogoutClick);
        tvDeleteAccount.setOnClickListener(this::onDeleteAccountClick);
        return contentView;
    }

    private void onLanguageWallClick(View view) {
        openWallLanguage();
    }

    private void onLanguageAppClick(View view) {
        openAppLanguage();
    }

    private void onNicknameClick(View view) {
        openNicknameChange();
    }

    private void onDeleteAccountClick(View view) {
        showAccountOptions();
    }

    private void onLogoutClick(View view) {
        confirmLogout();
    }

    private void onTermsClick(View view) {
        openUrl("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/terms.htm?alt=media&token=YOUR_DOWNLOAD_TOKEN");
    }

    private void onRulesClick(View view) {
        openRules();
    }

    private void onPrivacyClick(View view) {
        openUrl("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/privacy%20policy.htm?alt=media&token=YOUR_DOWNLOAD_TOKEN");
    }

    // open link in browser
    private void openUrl(String url) {
        // If no installed app can handle the view intent, a toast is shown instead of letting
        // ActivityNotFoundException propagate.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            Toast.makeText(getActivity(), getResources().getString(R.string.Unable_find_browser),Toast.LENGTH_LONG).show();
        }
    }

    // open activity to change language of wall
    private void openWallLanguage() {
        // Request code 34 routes the picker's answer to the wall-language branch of
        // onActivityResult. The app-language version differs only by the "language_type" extra of
        // 1 and request code 44.
        if (getActivity() != null) {
            firebaseAnalytics.logEvent("select_language_wall", new Bundle());
            Intent intent = new Intent(getActivity(), LanguageActivity.class);
            intent.putExtra("current_language", prefs.getPostLocale());
            startActivityForResult(intent, 34);
        }
    }

    // open activity to change app language
    private void openAppLanguage() {
        if (getActivity() != null) {
            firebaseAnalytics.logEvent("select_language_app", new Bundle());
            Intent intent = new Intent(getActivity(), LanguageActivity.class);
            intent.putExtra("language_type", 1);
            intent.putExtra("current_language", prefs.getAppLocale());
            startActivityForResult(intent, 44);
        }
    }

    // open activity to change nickname
    private void openNicknameChange() {
        if (getActivity() != null) {
            // The nickname screen opens only when checkSignedIn passes, a nickname exists, and
            // getOldNickname() is null. Once an old nickname is recorded, a cancelable dialog is
            // shown instead and nothing is changed.
            if (getBaseActivity().checkSignedIn(prefs, 333, false) && prefs.getAccount().getNickname() != null) {
                if (prefs.getAccount().getOldNickname() == null) {
                    startActivityForResult(new Intent(getActivity(), NicknameActivity.class), BaseMediaActivity.NICKNAME_REQUEST_CODE);
                } else {
                    DialogUtils.showSimpleOkDialog(getActivity(), getResources().getString(R.string.You_already_changed_nickname), result -> {

                    }, false)
                            .setCancelable(true);
                }
            }
        }
    }

    // open rules
    private void openRules() {
        if (getActivity() != null) {
            // The help page path uses the language of Locale.getDefault(), not the app locale
            // stored in prefs.
            AnalyticsLogger.logFragmentEvent(this,"rules_click");
            startActivity(new Intent(getActivity(), WebActivity.class)
                    .putExtra("header_text", getString(R.string.Rules))
                    .putExtra("url", "https://info.site.example/" + Locale.getDefault().getLanguage() + "/help/"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // wall language changed
        if (requestCode == 34 && resultCode == Activity.RESULT_OK) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().setResult(34, new Intent().putExtra("locale", (Locale) data.getSerializableExtra("locale")));
                getActivity().finish();
            }
        }
        // app language changed
        if (requestCode == 44 && resultCode == Activity.RESULT_OK) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                prefs.setAppLocale((Locale) data.getSerializableExtra("locale"));
                appLanguageView.setText(prefs.getAppLocale().getLanguage().toUpperCase());
                getActivity().setResult(44);
                getActivity().finish();
            }
        }
        // nickname changed
        if (requestCode == BaseMediaActivity.NICKNAME_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Only the label is refreshed here; the new nickname is read back from prefs before
            // the activity finishes with result code 5.
            if (getActivity() != null && !getActivity().isFinishing()) {
                nicknameView.setText("@" + prefs.getAccount().getNickname());
                getActivity().setResult(5);
                getActivity().finish();
            }
        }
    }

    // show options
    private void showAccountOptions() {
        // The first value of each pair is the key that onAccountOptionChosen compares; the second
        // is the label shown in the dialog.
        ArrayList<Pair<String, String>> options = new ArrayList<>();
        options.add(new Pair<>("deactivate", getString(R.string.deactivate_account)));
        options.add(new Pair<>("delete", getString(R.string.delete_account)));
        DialogUtils.showComboDialog(getActivity(), getString(R.string.choose_option), null, getString(R.string.next), getString(R.string.Cancel_str), pair -> {
            onAccountOptionChosen("deactivate", pair);
        }, result -> {

        },options);
    }

    /**
     * A chosen key equal to the passed string "deactivate" leads to a deactivation confirmation,
     * and any other key, here "delete", leads to a deletion confirmation. A null pair does
     * nothing.
     */
    private void onAccountOptionChosen(String deactivate, Pair pair) {
        if (pair != null) {
            if (((String)pair.first).equals(deactivate)) {
                confirmAccountAction(getString(R.string.sure_deactivate_account),getString(R.string.your_account_deactivate), false);
            } else {
                confirmAccountAction(getString(R.string.sure_delete_account),getString(R.string.your_account_delete), true);
            }
        }
    }

    // confirm deactivation or deletion
    private void confirmAccountAction(String title, String choose, boolean delete) {
        // YES moves on to the reason dialog, and Back returns to the option list. No option list
        // is passed, so this dialog only shows the title and message.
        DialogUtils.showComboDialog(getActivity(), title,
                choose, getString(R.string.YES_str), getString(R.string.back), pair -> {
                    askDeletionReason(delete, pair);
                }, result -> {
                    reopenOptionsOnCancel(result);
                },null);
    }

    private void reopenOptionsOnCancel(Boolean result) {
        showAccountOptions();
    }

    private void reopenOptions(Boolean result) {
        showAccountOptions();
    }

    /**
     * Only the title changes between deletion and deactivation; the delete flag is carried on to
     * removeAccount.
     */
    private void askDeletionReason(boolean delete, Pair pair) {
        if (delete) {
            showDeletionReasons(getString(R.string.why_delete), delete);
        } else {
            showDeletionReasons(getString(R.string.why_deactivate), delete);
        }

    }

    /**
     * The chosen pair becomes the reason logged after a successful request: its key as "reason"
     * and its label as "text". Back returns to the first option list.
     */
    private void showDeletionReasons(String title, boolean delete) {
        ArrayList<Pair<String, String>> options = new ArrayList<>();
        options.add(new Pair<>("hate", getString(R.string.too_much_hate)));
        options.add(new Pair<>("toxic", getString(R.string.toxic_society)));
        options.add(new Pair<>("second_account", getString(R.string.second_account)));
        options.add(new Pair<>("break", getString(R.string.just_need_break)));
        options.add(new Pair<>("many_ads", getString(R.string.too_many_ads)));
        options.add(new Pair<>("busy", getString(R.string.to_busy)));
        options.add(new Pair<>("other", getString(R.string.Report_Other)));
        DialogUtils.showComboDialog(getActivity(), title, null, getString(R.string.delete), getString(R.string.back), pair -> {
            removeAccount(delete, pair);
        }, result -> {
            reopenOptions(result);
        }, options);
    }

    /**
     * Progress is shown before either request. Deletion uses deleteAccount, and any error only
     * hides progress. Success logs the reason and shows a dialog, and pressing OK on that dialog
     * finishes the removal.
     */
    private void removeAccount(boolean delete, Pair reason) {
        showProgress();
        if (delete) {
            if (getRequestManager() != null) {
                getRequestManager().deleteAccount(prefs.getAccount().getToken(), new LogResponseListener() {
                    @Override
                    public void response(String data) {
                        hideProgress();
                        AnalyticsLogger.logEvent(getActivity(),"delete_account","reason",(String)reason.first, "text",(String)reason.second);
                        DialogUtils.showIconButtonDialog(getActivity(), getResources().getString(R.string.account_deleted), getString(R.string.OK), result -> {
                            onAccountRemoved(result);
                        }, null, DialogUtils.DialogIconPosition.TOP, R.drawable.ic_eye);
                    }

                    // The first-open mark is written after clearAll, so it is set again once the
                    // wipe has run; then the host finishes with result code 1122.
                    private void onAccountRemoved(Boolean result) {
                        if (getActivity() != null) {
                            prefs.clearAll();
                            prefs.markFirstOpenDone();
                            getActivity().setResult(1122);
                            getActivity().finish();
                        }
                    }
                }, new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError error) {
                        hideProgress();
                    }
                });
            }
        } else {
            if (getRequestManager() != null) {
                // Deactivation uses a LogListener that also receives a server error code.
                // "disabling_frequency_limit" shows a too-many-attempts toast, and other errors
                // only hide progress.
                getRequestManager().deactivateAccount(prefs.getAccount().getToken(), new LogListener<String>(String.class) {

                    @Override
                    public void error(VolleyError error, String errorCode) {
                        hideProgress();
                        if (errorCode != null && errorCode.equals("disabling_frequency_limit")) {
                            Toast.makeText(getActivity(), R.string.Too_much_attempts, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void response(String data) {
                        hideProgress();
                        AnalyticsLogger.logEvent(getActivity(),"deactivate_account","reason",(String)reason.first, "text",(String)reason.second);
                        DialogUtils.showIconButtonDialog(getActivity(), getResources().getString(R.string.account_deactivated), getString(R.string.OK), result -> {
                            onAccountRemoved(result);
                        }, null, DialogUtils.DialogIconPosition.TOP,R.drawable.ic_red_trash);
                    }

                    private void onAccountRemoved(Boolean result) {
                        if (getActivity() != null) {
                            prefs.clearAll();
                            prefs.markFirstOpenDone();
                            getActivity().setResult(1122);
                            getActivity().finish();
                        }
                    }

                });
            }
        }
    }

    /**
     * Only a Yes answer logs out; the No handler does nothing.
     */
    private void confirmLogout() {
        if (getActivity() != null) {
            DialogUtils.showYesNoDialog(getActivity(), getResources().getString(R.string.Are_you_sure_logout), result -> {
                logout(result);
            }, result -> {

            });
        }
    }

    /**
     * No server request is made. The same local cleanup as after account removal runs: log the
     * event, wipe prefs, mark first open done, and finish with 1122. This dereferences
     * getActivity() without checking it for null.
     */
    private void logout(Boolean result) {
        AnalyticsLogger.logEvent(getActivity(),"logout");
        prefs.clearAll();
        prefs.markFirstOpenDone();
        getActivity().setResult(1122);
        getActivity().finish();
    }
}
