/*
 * A stand-in for com.google.firebase.auth.FirebaseUser, written for this project, doing only what
 * the app calls: uid, isAnonymous, and email / displayName, which are always null here (custom
 * token and anonymous users carry no profile). See FirebaseAuth.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final boolean anonymous;

    FirebaseUser(String uid, boolean anonymous) {
        this.uid = uid;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public String getEmail() {
        return null;
    }

    public String getDisplayName() {
        return null;
    }
}
