/*
 * Lets the user choose a nickname and saves it to their account. Each edit of the input is checked
 * locally for length, allowed characters and first character, and only a name that passes every
 * check is sent to the server for an availability check. Every edit resets nicknameAvailable, the
 * message and the button background, and only a server reply of "available" for the current text
 * sets them back. Saving sends the name in an account update, stores the returned account, records
 * analytics user properties and finishes with RESULT_OK.
 */
package com.solvonex.animesik.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import com.solvonex.animesik.R;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.StatusResponse;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.KeyboardUtils;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.SimpleTextWatcher;
import com.solvonex.animesik.util.SystemInfo;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.regex.Pattern;

public class NicknameActivity extends BaseMediaActivity {

    EditText nicknameInput;
    TextView messageView;
    TextView doneButton;
    ImageView infoIcon;

    AppPreferences session;
    /**
     * Set true only by an "available" reply for the text still in the field. Any edit or error
     * sets it back to false, and onSaveClicked does nothing while it is false.
     */
    boolean nicknameAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);
        firebaseAnalytics.logEvent("nickname_view", new Bundle());
        // The stored account supplies the token that both the availability check and the account
        // update send.
        session = new AppPreferences(getApplicationContext());

        nicknameInput = findViewById(R.id.nickname_input);
        messageView = findViewById(R.id.nickname_message);
        doneButton = findViewById(R.id.nickname_done);
        infoIcon = findViewById(R.id.iv_info);

        findViewById(R.id.nickname_back).setOnClickListener(this::onBackClicked);

        nicknameInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text with leading or trailing spaces is replaced by its trimmed form and the
                // cursor is moved to the end. For example, " abcd " becomes "abcd". That setText
                // fires this watcher again, and the second pass runs the checks on the trimmed
                // text. Inner spaces stay, because the pattern below allows them.
                if (!s.toString().trim().equals(s.toString())) {
                    String nickname = s.toString().trim();
                    nicknameInput.setText(nickname);
                    nicknameInput.setSelection(nickname.length());
                }else {
                    // Reset before any check so an "available" state left from an earlier text
                    // cannot carry over to this edit.
                    nicknameAvailable = false;
                    messageView.setText("");
                    doneButton.setBackgroundResource(R.drawable.btn_rounded_full_gray_40);

                    // Checks run in this order and only the first failure is shown. Lengths 4 to
                    // 15 inclusive pass. For example, "abc" fails here, while "1abc" passes the
                    // length and pattern checks but fails the digit check.
                    if (s.length()<4){
                        messageView.setText(getResources().getString(R.string.Must_be_at_least));
                        messageView.setTextColor(getResources().getColor(R.color.red));

                    } else if (s.length()>15){
                        messageView.setText(getResources().getString(R.string.Must_be_less_than_15));
                        messageView.setTextColor(getResources().getColor(R.color.red));

                    } else if (!Pattern.compile("^[a-z\\d ]+$").matcher(s.toString()).matches()){
                        messageView.setText(getResources().getString(R.string.Must_contain_only_letters));
                        messageView.setTextColor(getResources().getColor(R.color.red));

                    }  else if (Character.isDigit(s.charAt(0))){
                        messageView.setText(getResources().getString(R.string.Shouldnt_start_from_a_number));
                        messageView.setTextColor(getResources().getColor(R.color.red));

                    }  else {
                        // Only names that pass every local check reach the server, one request per
                        // such edit. getAccount() is dereferenced without a null check, so an
                        // account must already be stored. A reply for a name that has since been
                        // edited is ignored.
                        String nickname = s.toString();
                        getRequestManager().validateNickname(session.getAccount().getToken(), nickname,
                                new LogListener<StatusResponse>(StatusResponse.class) {
                                    @Override
                                    public void error(VolleyError errorCode, String body) {
                                        if (!nickname.equals(nicknameInput.getText().toString())) return;
                                        nicknameAvailable = false;
                                        doneButton.setBackgroundResource(R.drawable.btn_rounded_full_gray_40);
                                        NetworkErrorHandler.showNetworkError(NicknameActivity.this, errorCode);

                                    }

                                    @Override
                                    public void response(StatusResponse response) {
                                        if (!nickname.equals(nicknameInput.getText().toString())) return;
                                        // Any status other than "available" is treated as taken.
                                        if (response.getStatus().equals("available")){
                                            nicknameAvailable = true;
                                            doneButton.setBackgroundResource(R.drawable.btn_rounded_gradient_40);
                                            messageView.setText(getResources().getString(R.string.Nickname_is_available));
                                            messageView.setTextColor(getResources().getColor(R.color.green));
                                        }else {
                                            nicknameAvailable = false;
                                            doneButton.setBackgroundResource(R.drawable.btn_rounded_full_gray_40);
                                            messageView.setText(getResources().getString(R.string.Nickname_is_not_available));
                                            messageView.setTextColor(getResources().getColor(R.color.red));
                                        }


                                    }

                                });
                    }
                }
            }
        });

        doneButton.setOnClickListener(this::onSaveClicked);
        infoIcon.setOnClickListener(this::onInfoClicked);
    }

    private void checkNickname(String nickname) {
        if (!nickname.equals(getString(R.string.Nickname_must_be))){

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen loses focus.
        KeyboardUtils.hideKeyboard(this);
    }

    private void onBackClicked(View view){
        onBackPressed();
    }

    private void onSaveClicked(View view){

        // A click while the name is unchecked, invalid or taken is ignored without a message. Only
        // the gray button background signals that state.
        if (nicknameAvailable){
            AccountResponse request = new AccountResponse();
            // Any edit resets nicknameAvailable, so the text sent here is the one the server last
            // reported as available.
            request.setNickname(nicknameInput.getText().toString());

            getRequestManager().updateAccount(session.getAccount().getToken(),
                    request, new LogListener<AccountResponse>(AccountResponse.class) {
                        @Override
                        public void error(VolleyError errorCode, String body) {
                            // A body of "nickname_change_limit" gets its own toast. Every other
                            // failure goes to the generic network error display, and the screen
                            // stays open.
                            if ("nickname_change_limit".equals(body)){
                                Toast.makeText(NicknameActivity.this, getResources().getString(R.string.already_changed_nickname), Toast.LENGTH_LONG).show();
                            }else {
                                NetworkErrorHandler.showNetworkError(NicknameActivity.this, errorCode);
                            }

                        }

                        @Override
                        public void response(AccountResponse response) {
                            firebaseAnalytics.logEvent("nickname_success", new Bundle());
                            KeyboardUtils.hideKeyboard(NicknameActivity.this);

                            // The returned account replaces the stored one before any analytics
                            // are logged.
                            session.setAccount(response);
                            // User properties are logged, and the flag saved with
                            // setSetUserProperties is set, only when the reply carries a nickname.
                            if (response.getNickname() != null){
                                AnalyticsLogger.logUserProperties(NicknameActivity.this, "nickname", response.getNickname(),
                                        "account_id", String.valueOf(response.getId()),
                                        "createdAt", String.valueOf(response.getCreatedAt()),
                                        "premium", String.valueOf(session.hasActiveSubscription()),
                                        "editor_mode", String.valueOf(session.isEasyMode()),
                                        "theme", SystemInfo.getUiTheme(NicknameActivity.this));
                                session.setSetUserProperties(true);
                            }
                            // RESULT_OK tells the caller the nickname was saved. Error paths
                            // neither set a result nor finish.
                            setResult(RESULT_OK);
                            finish();

                        }

                    });
        }

    }

    private void onInfoClicked(View view){
        // The popup shows the Nickname_must_be text, and its callback passes the chosen value to
        // checkNickname.
        DialogUtils.showPopupMenu(this, infoIcon,
                nickname -> {
            checkNickname(nickname);
        }, getString(R.string.Nickname_must_be));
    }
}
