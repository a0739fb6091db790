// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseUser: a user signed in through
// the FirebaseAuth stand-in; its ID token is "stub-id:<email>".
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String email;
    private final boolean anonymous;

    FirebaseUser(String email, boolean anonymous) {
        this.email = email;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return anonymous ? "stub-uid-anonymous" : "stub-uid-" + email;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("stub-id:" + (anonymous ? getUid() : email)));
    }
}
