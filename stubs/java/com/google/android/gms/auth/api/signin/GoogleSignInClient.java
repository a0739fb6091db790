// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInClient: its sign-in
// Intent is only started (nothing answers it here; see GoogleSignIn for the result it expects).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static final String ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION).setPackage(activity.getPackageName());
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedInAccount = null;
        return Tasks.forResult(null);
    }
}
