// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInAccount: the chosen
// account; its ID token is "stub-google:<email>" (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getIdToken() {
        return "stub-google:" + email;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
