/*
 * A stand-in for com.google.firebase.auth.FirebaseAuth, written for this project, doing only what
 * the app calls. There is no auth server: the signed-in user lives in memory for the life of the
 * process (a new process starts signed out).
 *
 * - signInAnonymously() signs in a new anonymous user with a random uid.
 * - Custom tokens have the form "custom-token:<uid>". createCustomToken(uid) makes one; it is what
 *   the GraphQL stand-in calls to issue the firebaseToken values of its login responses.
 *   signInWithCustomToken(token) signs in the non-anonymous user <uid>, and fails for any other
 *   string.
 * - ID tokens (getAccessToken, the app's SenseApplication.firebaseToken, sent to GraphQL as
 *   anonymousUidToken) have the form "id-token:<uid>" of the current user.
 *
 * Task results arrive on the main thread (play-services-tasks delivers listeners there).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {

    private static final String CUSTOM_TOKEN_PREFIX = "custom-token:";
    private static final String ID_TOKEN_PREFIX = "id-token:";

    private static FirebaseAuth instance;

    private volatile FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** Issues a custom token that signInWithCustomToken accepts as the user uid. */
    public static String createCustomToken(String uid) {
        return CUSTOM_TOKEN_PREFIX + uid;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        // Always makes a new uid, even when an anonymous user is signed in; Firebase returns that
        // user instead.
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), true);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || !token.startsWith(CUSTOM_TOKEN_PREFIX) || token.length() == CUSTOM_TOKEN_PREFIX.length()) {
            return Tasks.forException(new IllegalArgumentException("The custom token format is incorrect."));
        }
        FirebaseUser user = new FirebaseUser(token.substring(CUSTOM_TOKEN_PREFIX.length()), false);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * forceRefresh is ignored, as the token never changes for a user.
     */
    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        FirebaseUser user = currentUser;
        if (user == null) {
            return Tasks.forException(new IllegalStateException("No user is signed in."));
        }
        return Tasks.forResult(new GetTokenResult(ID_TOKEN_PREFIX + user.getUid()));
    }
}
