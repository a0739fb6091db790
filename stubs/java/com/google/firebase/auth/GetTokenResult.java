// Stand-in for Firebase Authentication's com.google.firebase.auth.GetTokenResult: the ID token of a user.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
