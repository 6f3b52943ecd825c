package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID, which no registry serves: it hands out one random token for
 * this installation of the app (while it runs) through an already completed Task.
 */
public class FirebaseInstanceId
{
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance()
    {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId()
    {
        return Tasks.forResult(() -> token);
    }
}
