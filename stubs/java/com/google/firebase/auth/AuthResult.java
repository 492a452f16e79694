/*
 * A stand-in for com.google.firebase.auth.AuthResult, written for this project, doing only what
 * the app calls: the signed-in user. See FirebaseAuth.
 */
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
