// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuthException: why a sign-in
// or account change was refused, with Firebase's error code.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
