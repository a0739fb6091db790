// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInOptions: what a
// sign-in asks for (kept only as given).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    private final String serverClientId;
    private final boolean email;

    private GoogleSignInOptions(String serverClientId, boolean email) {
        this.serverClientId = serverClientId;
        this.email = email;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            email = options.email;
        }

        /**
         * Stores any value; the real builder rejects an empty ID or one differing from an earlier
         * set ID.
         */
        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, email);
        }
    }
}
