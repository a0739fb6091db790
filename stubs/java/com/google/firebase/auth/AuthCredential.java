// Stand-in for Firebase Authentication's com.google.firebase.auth.AuthCredential: a credential to sign in
// with (here only Google ID tokens, see GoogleAuthProvider).
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }

    public String getProvider() {
        return provider;
    }

    public String getSignInMethod() {
        return provider;
    }
}
