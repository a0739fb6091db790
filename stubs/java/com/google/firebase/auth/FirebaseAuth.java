// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuth. No Firebase project here:
// accounts live in memory. A Google credential whose ID token is "stub-google:<email>" (what the
// GoogleSignIn stand-in issues) signs in <email>; e-mail/password accounts are created and checked in
// memory. The signed-in user's ID token is "stub-id:<email>", which the stub server accepts.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    /** e-mail -> password of the accounts known here (null password for Google-only accounts). */
    private final Map<String, String> accounts = new HashMap<>();
    private FirebaseUser currentUser;
    private String languageCode;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String idToken = credential.idToken;
        if (idToken == null || !idToken.startsWith("stub-google:") || idToken.length() == "stub-google:".length()) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired."));
        }
        String email = idToken.substring("stub-google:".length());
        if (!accounts.containsKey(email)) accounts.put(email, null);
        return signedIn(new FirebaseUser(email, false));
    }

    /**
     * Null or empty e-mail or password reach the map lookup here, while Firebase throws
     * IllegalArgumentException before any task. Failures below are plain FirebaseAuthException,
     * not Firebase's subclasses such as FirebaseAuthInvalidUserException or
     * FirebaseAuthWeakPasswordException, so instanceof checks never match.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!accounts.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (password == null || !password.equals(accounts.get(email))) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return signedIn(new FirebaseUser(email, false));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        accounts.put(email, password);
        return signedIn(new FirebaseUser(email, false));
    }

    public Task<AuthResult> signInAnonymously() {
        if (currentUser == null || !currentUser.isAnonymous()) currentUser = new FirebaseUser(null, true);
        FirebaseUser user = currentUser;
        return Tasks.forResult(() -> user);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(() -> user);
    }
}
