/*
 * A stand-in for com.google.firebase.auth.GetTokenResult, written for this project, doing only
 * what the app calls: the ID token string. See FirebaseAuth for its form.
 */
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
