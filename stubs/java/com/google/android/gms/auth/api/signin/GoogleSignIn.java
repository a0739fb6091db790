// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignIn. No Google account
// service here: the result Intent handed back to the sign-in request carries the chosen account as the
// extras "email" and "name"; its ID token is then "stub-google:<email>". A result without an e-mail is a
// cancelled sign-in (ApiException with status 12501, SIGN_IN_CANCELLED).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        lastSignedInAccount = new GoogleSignInAccount(email, data.getStringExtra("name"));
        return Tasks.forResult(lastSignedInAccount);
    }
}
