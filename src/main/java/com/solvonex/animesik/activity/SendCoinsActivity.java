/*
 * Screen for sending coins to another user by nickname. onCreate wires the views and attaches a
 * text watcher that keeps a live commission and total summary and a minimum-amount warning as the
 * amount changes. The send button runs sendCoins, which validates the inputs in a fixed order,
 * shows a blocking progress overlay and calls the request manager with the stored account token.
 * On success the returned account replaces the stored one, the balance label is refreshed, the
 * form is cleared and RESULT_OK is set. On failure, known server messages become inline errors.
 */
package com.solvonex.animesik.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import com.solvonex.animesik.R;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.SimpleTextWatcher;
import com.solvonex.animesik.util.prefs.AppPreferences;

public class SendCoinsActivity extends BaseMediaActivity {

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Validation stops at the first failing check and writes its message to the error label. The
     * amount is tested for emptiness before parsing because Integer.parseInt throws on an empty
     * string. Amounts below 20 are rejected, so 19 shows the minimum-amount message and 20 passes.
     * When restrictDoubleTap returns true the tap is ignored before any check runs.
     */
    private void sendCoins(final EditText amount, final TextView error, final TextView nick, final TextView purpose,
                           final AppPreferences session, final TextView balance, View v) {
        if (restrictDoubleTap())
            return;
        if (amount.getText().toString().isEmpty()) {
            error.setText(getString(R.string.Minimum_coins_amount));
            return;
        } else if (Integer.parseInt(amount.getText().toString()) < 20) {
            error.setText(getString(R.string.Minimum_coins_amount));
            return;
        } else if (nick.getText().toString().isEmpty()) {
            error.setText(getString(R.string.Nickname_is_empty));
            return;
        } else if (purpose.getText().toString().isEmpty()) {
            error.setText(getString(R.string.Purpose_shouldnt_be_empty));
            return;
        }
        showProgress(PROGRESS_TYPE_BLOCK_BLACK_TRANSPARENT);
        // The amount is parsed a second time here; the checks above guarantee it is non-empty and
        // at least 20.
        getRequestManager().sendMemecoins(session.getAccount().getToken(), nick.getText().toString(),
                Integer.parseInt(amount.getText().toString()),purpose.getText().toString(), new LogListener<AccountResponse>(AccountResponse.class) {
                    @Override
                    public void response(AccountResponse response) {
                        // The event reads the sender nickname from the session before setAccount
                        // replaces it, and reads the form fields before they are cleared below.
                        AnalyticsLogger.logActivityEvent(SendCoinsActivity.this, "send_coins",
                                "amount", amount.getText().toString(),
                                "sender_nickname", session.getAccount().getNickname(),
                                "recipient_nickname", nick.getText().toString(),
                                "purpose", purpose.getText().toString());
                        // The reply is a full account object and is stored as the session account,
                        // so getCashText on the next line reads from the server's new state.
                        session.setAccount(response);
                        balance.setText(session.getCashText());
                        hideProgress();
                        // The toast text is built from the fields before they are emptied a few
                        // lines later.
                        Toast.makeText(getApplicationContext(), amount.getText().toString() + " "
                                + getString(R.string.Memecoins_sent_to) + " "
                                + nick.getText().toString(), Toast.LENGTH_LONG).show();
                        nick.setText("");
                        amount.setText("");
                        purpose.setText("");
                        error.setText("");
                        // The screen stays open after a transfer; RESULT_OK only tells the caller
                        // that at least one send succeeded.
                        setResult(RESULT_OK);
                    }

                    @Override
                    public void error(VolleyError requestError, String message) {
                        hideProgress();
                        // The message is a server error code. Three codes map to inline messages,
                        // and any other value calls noInternet.
                        switch (message){
                            case "low_level":
                                error.setText(getString(R.string.You_should_be_at_least_level));
                                break;
                            case "not_enough_coins":
                                error.setText(getString(R.string.not_enough_memecoins));
                                break;
                            case "nickname_not_found":
                                error.setText(getString(R.string.nickname_not_found));
                                break;
                            default:
                                noInternet();
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_coins);
        final AppPreferences session = new AppPreferences(this);
        final TextView nick = findViewById(R.id.send_coins_nickname);
        final EditText amount = findViewById(R.id.send_coins_amount);
        final TextView commission = findViewById(R.id.send_coins_commission);
        final TextView total = findViewById(R.id.send_coins_total);
        final TextView error = findViewById(R.id.send_coins_error);
        final View send = findViewById(R.id.send_coins_send);
        final TextView balance = findViewById(R.id.send_coins_balance);
        final TextView purpose = findViewById(R.id.send_coins_purpose);
        findViewById(R.id.send_coins_back).setOnClickListener(this::onBackClick);
        balance.setText(session.getCashText());
        setupProgress();
        amount.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field counts as 0 so the watcher does not throw while the user deletes
                // digits; 0 then shows the minimum-amount warning like any value under 20.
                int coins = !amount.getText().toString().isEmpty() ?
                        Integer.parseInt(amount.getText().toString()) : 0;
                updateSummary(coins);
                if (coins < 20)
                    error.setText(getString(R.string.Minimum_coins_amount));
                else
                    error.setText("");
            }

            private void updateSummary(int coins) {
                // The commission is 5% of the amount and the total is the amount times 1.05, both
                // printed as doubles: 100 coins shows 5.0 and 105.0.
                commission.setText(getString(R.string.Commission_str) + " "
                        + (0.05 * coins));
                total.setText(getString(R.string.Total_str) + " "
                        + (coins * 1.05));
            }
        });
        // The views and session are captured locally in onCreate and passed in, since the activity
        // keeps no fields for them.
        send.setOnClickListener(v -> sendCoins(amount, error, nick, purpose, session, balance, v));
    }
}
