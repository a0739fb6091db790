// Stand-in for Firebase Instance ID's com.google.firebase.iid.FirebaseInstanceId: no Firebase project
// here; it hands out a fixed push token, "stub-push-token".
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseInstanceId {
    static final String TOKEN = "stub-push-token";
    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public String getId() {
        // Fixed here; the real ID is generated per app install.
        return "stub-instance-id";
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return FirebaseInstanceId.this.getId();
            }

            @Override
            public String getToken() {
                return TOKEN;
            }
        });
    }
}
