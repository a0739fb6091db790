/*
 * Email sign-in and registration screen backed by Firebase Authentication and the app's own
 * server. Both actions first make sure a server account token is stored, creating one through
 * createAccount when it is missing. They then run the Firebase step, either sign-in or user
 * creation, fetch a fresh Firebase ID token and send it with the server token to login or
 * register. A successful server reply replaces the stored account and calls done; a failed one
 * shows a message for a known code and signs the Firebase user out. The screen also builds the
 * clickable policy text and shows the registration reward from cached or freshly fetched configs.
 */
package com.solvonex.animesik.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import com.google.firebase.auth.FirebaseAuth;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.AccountResponseWrapper;
import com.solvonex.animesik.api.response.Configs;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.LocaleUtils;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignInActivity extends BaseMediaActivity {

    private FirebaseAuth auth;
    /**
     * Created at field initialisation with the activity as context, before onCreate runs.
     */
    private AppPreferences session = new AppPreferences(this);
    private EditText emailField, passwordField;
    private View signInButton, registerView, forgotPasswordView, backView;
    private TextView titleView, coinsView;

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Checks the email format, then a non-empty password. Each failure shows a toast and returns
     * before the progress overlay appears.
     */
    private void onSignInClick(View v) {
        if (!isValidEmail(emailField.getText().toString())) {
            Toast.makeText(SignInActivity.this, getResources().getString(R.string.please_enter_valid_email),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (passwordField.getText().toString().isEmpty()) {
            Toast.makeText(SignInActivity.this, getResources().getString(R.string.The_password_shouldnt_be),
                    Toast.LENGTH_LONG).show();
            return;
        }
        showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);
        // A stored token means the server account exists, so Firebase sign-in starts at once.
        // Otherwise a server account is created and stored first, so loginAccount has a token to
        // send.
        if (session.getAccount().getToken() != null)
            signInWithEmail();
        else getRequestManager().createAccount(new LogResponseListener() {
                    @Override
                    public void response(String body) {
                        AccountResponse response = new Gson().fromJson(body, AccountResponse.class);
                        session.setAccount(response);
                        signInWithEmail();
                    }
                }, LocaleUtils.getLanguage(), LocaleUtils.getCountry(), new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError error) {
                        // A createAccount failure stops the chain here; Firebase sign-in is never
                        // attempted.
                        NetworkErrorHandler.showNetworkError(SignInActivity.this, error);
                    }
                });
    }

    /**
     * Registration checks run in the opposite order to sign-in: password length first, where at
     * least 6 characters are needed so 5 is rejected, then the email format.
     */
    private void onRegisterClick(View v) {
        if (passwordField.getText().length() < 6) {
            Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.password_should_be_at_least_6_characters), Toast.LENGTH_LONG)
                .show();
            return;
        }
        if (!isValidEmail(emailField.getText().toString())) {
            Toast.makeText(SignInActivity.this, getResources().getString(R.string.please_enter_valid_email),
                Toast.LENGTH_LONG).show();
            return;
        }
        showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);
        // Same token-first sequence as sign-in, but it continues into Firebase user creation
        // instead of sign-in.
        if (session.getAccount().getToken() != null)
            onAccountReady();
        else getRequestManager().createAccount(new LogResponseListener() {
                    @Override
                    public void response(String body) {
                        AccountResponse account = new Gson().fromJson(body, AccountResponse.class);
                        session.setAccount(account);
                        onAccountReady();
                    }
                }, LocaleUtils.getLanguage(), LocaleUtils.getCountry(), new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError error) {
                        NetworkErrorHandler.showNetworkError(SignInActivity.this, error);
                    }
                });
    }

    /**
     * Opens the link in any app that handles ACTION_VIEW. When none is installed,
     * ActivityNotFoundException is caught and a toast says no browser was found.
     */
    private void openLink(String link) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
            Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.Unable_find_browser), Toast.LENGTH_LONG).show();
        }
    }

    private void onAccountReady() {
        auth.createUserWithEmailAndPassword(emailField.getText().toString(), passwordField.getText().toString())
                .addOnCompleteListener(this, task -> {
                    // As on the Google path, the server registration starts only once the Firebase
                    // user exists and its ID token is ready.
                    if (task.isSuccessful()) {
                        // getIdToken(true) forces a refresh instead of reusing a cached token. A
                        // failure here only hides the progress overlay, with no message.
                        auth.getCurrentUser().getIdToken(true)
                                .addOnSuccessListener(result -> registerAccount(result.getToken()))
                                .addOnFailureListener(e -> hideProgress());
                    } else {
                        // The Firebase exception text is shown to the user as is.
                        Toast.makeText(SignInActivity.this, "Registration failed: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                });
    }

    private void registerAccount(String idToken) {
        // The server token and the Firebase ID token are sent together; the third argument is
        // passed as null.
        getRequestManager().register(session.getAccount().getToken(), idToken, null, new LogListener<String>(String.class) {
            @Override
            public void error(VolleyError error, String message) {
                hideProgress();
                if ("account_already_registered".equals(message)) {
                    Toast.makeText(SignInActivity.this, R.string.account_already_exist, Toast.LENGTH_LONG).show();
                }
                // Sign-out runs on every server error, not only the recognised code, so a failed
                // registration does not leave a Firebase session behind.
                auth.signOut();
            }

            @Override
            public void response(String body) {
                hideProgress();
                // The register reply wraps the account, so it is unwrapped through
                // AccountResponseWrapper before storing. Login, by contrast, receives the account
                // directly.
                session.setAccount(new Gson().fromJson(body, AccountResponseWrapper.class).getAccount());
                done();
            }
        });
    }

    public static final boolean isValidEmail(String target) {
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = pattern.matcher(target);
        return !TextUtils.isEmpty(target) && matcher.matches();
    }

    private void signInWithEmail() {
        // Same flow as registration: Firebase sign-in, then a forced ID token refresh, then the
        // server login.
        auth.signInWithEmailAndPassword(emailField.getText().toString(), passwordField.getText().toString())
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        auth.getCurrentUser().getIdToken(true)
                                .addOnSuccessListener(result -> loginAccount(result.getToken()))
                                .addOnFailureListener(e -> hideProgress());
                    } else {
                        Toast.makeText(SignInActivity.this, "Login failed: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                });
    }

    private void loginAccount(String idToken) {
        getRequestManager().login(session.getAccount().getToken(), idToken, new LogListener<AccountResponse>(AccountResponse.class) {
            @Override
            public void error(VolleyError error, String message) {
                hideProgress();
                // Only account_not_registered gets its own message; every error still hides
                // progress and signs out of Firebase.
                if ("account_not_registered".equals(message)) {
                    Toast.makeText(SignInActivity.this, R.string.account_not_register, Toast.LENGTH_LONG).show();
                }
                auth.signOut();
            }

            @Override
            public void response(AccountResponse response) {
                // The login reply is the account itself and replaces the stored one before done is
                // called.
                hideProgress();
                session.setAccount(response);
                done();
            }
        });
    }

    private void onPasswordResetSent(Task<Void> task) {
        // The dialog appears only when the reset request succeeded; a failed request shows
        // nothing. The dialog's listener does nothing.
        if (task.isSuccessful()) {
            DialogUtils.showSimpleOkDialog(SignInActivity.this,
                getResources().getString(R.string.Restore_password_instructions), dialogInterface -> {

                }, false);
        }
    }

    private void onForgotPasswordClick(View v) {
        // FirebaseAuth.getInstance() returns the default instance, the same one held in auth. An
        // invalid address gets the same toast as sign-in.
        if (isValidEmail(emailField.getText().toString()))
            FirebaseAuth.getInstance().sendPasswordResetEmail(emailField.getText().toString())
                .addOnCompleteListener(task -> onPasswordResetSent(task));
        else Toast.makeText(SignInActivity.this, getResources().getString(R.string.please_enter_valid_email),
            Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        firebaseAnalytics.logEvent("sign_in_view", new Bundle());
        titleView = findViewById(R.id.sign_in_title);
        emailField = findViewById(R.id.sign_in_email);
        passwordField = findViewById(R.id.sign_in_password);
        forgotPasswordView = findViewById(R.id.sign_in_forgot_password);
        signInButton = findViewById(R.id.sign_in_button);
        registerView = findViewById(R.id.sign_in_register);
        TextView agreeView = findViewById(R.id.agree_to_terms);
        backView = findViewById(R.id.sign_in_back);
        coinsView = findViewById(R.id.activity_sign_in_coins_amount);
        auth = FirebaseAuth.getInstance();
        // Firebase uses the device language for the emails it sends, such as the password reset
        // message.
        auth.setLanguageCode(Locale.getDefault().getLanguage());
        if (getIntent() != null) {
            // register_type picks the mode. 1 shows sign-in and forgot-password, and 2 shows only
            // register. Any other value, including a missing extra that defaults to 0, shows all
            // three.
            int type = getIntent().getIntExtra("register_type", 0);
            if (type == 1) {
                titleView.setText(R.string.Sign_in);
                signInButton.setVisibility(View.VISIBLE);
                forgotPasswordView.setVisibility(View.VISIBLE);
            } else if (type == 2) {
                titleView.setText(R.string.Register);
                registerView.setVisibility(View.VISIBLE);
            } else {
                titleView.setText(R.string.Sign_in);
                signInButton.setVisibility(View.VISIBLE);
                forgotPasswordView.setVisibility(View.VISIBLE);
                registerView.setVisibility(View.VISIBLE);
            }
        }
        setupProgress(findViewById(R.id.sign_in_root_view));
        signInButton.setOnClickListener(view -> onSignInClick(view));
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(view -> onBackClick(view));
        registerView.setOnClickListener(view -> onRegisterClick(view));
        forgotPasswordView.setOnClickListener(view -> onForgotPasswordClick(view));
        // The text is assembled as intro, space, privacy, " ,", terms, space, and, space, content
        // policy, period. The span offsets below are computed from these piece lengths, so
        // changing a separator here means changing the offsets too.
        SpannableString agreeText = new SpannableString(getResources().getString(R.string.By_clicking_sign_in) + " "
            + getResources().getString(R.string.Privacy_Policy) + " ," + getResources().getString(R.string.Terms) + " "
            + getResources().getString(R.string.and) + " " + getResources().getString(R.string.Content_Policy) + ".");
        // The privacy span starts after the intro and one space. For example, a 20-character intro
        // and a 14-character privacy label give a span from 21 to 35.
        int spanStart = getResources().getString(R.string.By_clicking_sign_in).length() + 1;
        int spanEnd = spanStart + getResources().getString(R.string.Privacy_Policy).length();
        agreeText.setSpan(new UnderlineSpan(), spanStart, spanEnd, 0);
        agreeText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                openLink("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/privacy%20policy.htm?alt=media&token=YOUR_PRIVACY_POLICY_TOKEN");
            }
        }, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // skip the " ," separator
        spanStart = spanEnd + 2;
        // Continuing the example, terms starts at 37, and a 5-character terms label ends at 42.
        spanEnd = spanStart + getResources().getString(R.string.Terms).length();
        agreeText.setSpan(new UnderlineSpan(), spanStart, spanEnd, 0);
        agreeText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                openLink("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/terms.htm?alt=media&token=YOUR_TERMS_TOKEN");
            }
        }, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // skip " and " to reach the content policy text
        spanStart = spanEnd + 2 + getResources().getString(R.string.and).length();
        // The last span runs to the end of the text, so it also covers the closing period. With
        // terms ending at 42 and a 3-character "and", it starts at 47.
        agreeText.setSpan(new UnderlineSpan(), spanStart, agreeText.length(), 0);
        agreeText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                openLink("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/content_policy.htm?alt=media&token=YOUR_CONTENT_POLICY_TOKEN");
            }
        }, spanStart, agreeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreeView.setText(agreeText);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        agreeView.setMovementMethod(LinkMovementMethod.getInstance());
        // Cached configs are used when present; otherwise they are fetched, stored and then
        // applied. The reward is shown only when it is above 0, so coinsView otherwise keeps its
        // layout text. Fetch errors are ignored.
        if(session.getConfigs() != null){
            if(session.getConfigs().getRegistrationReward() > 0)
                coinsView.setText(session.getConfigs().getDisplayReward());
        }else getRequestManager().configs(new LogListener<Configs>(Configs.class) {
            @Override
            public void error(VolleyError error, String message) {

            }

            @Override
            public void response(Configs configs) {
                session.setConfigs(configs);
                if(session.getConfigs().getRegistrationReward() > 0)
                    coinsView.setText(session.getConfigs().getDisplayReward());
            }
        });
    }
}
