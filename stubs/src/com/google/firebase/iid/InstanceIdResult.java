package com.google.firebase.iid;

/** Stand-in for Firebase Instance ID's result, which no registry serves: it carries the token. */
public interface InstanceIdResult
{
    String getToken();
}
