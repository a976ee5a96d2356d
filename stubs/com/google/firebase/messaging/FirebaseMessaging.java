/*
 * Stand-in for Firebase Cloud Messaging, whose push service (Google's servers and Play services)
 * can't be had here. Not the real library: it keeps no registration, so dropping it does nothing.
 */
package com.google.firebase.messaging;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Drops this device's push registration: there is none here. */
    public void deleteToken() {
    }
}
