// Stand-in for Firebase's FirebaseInstanceId: no token server; the instance-id token is the system property
// firebase.token (default "local-instance-id-token"). getInstanceId's task completes at once and delivers on the
// main looper.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return System.getProperty("firebase.token", "local-instance-id-token");
    }

    public Task<InstanceIdResult> getInstanceId() {
        Task<InstanceIdResult> task = new Task<>();
        task.setResult(new InstanceIdResult(getToken()));
        return task;
    }
}
