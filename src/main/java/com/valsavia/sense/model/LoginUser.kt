/*
 * Bundles a signed-in Firebase user with its uid, access token and new-user flag.
 */
package com.valsavia.sense.model

import com.google.firebase.auth.FirebaseUser

data class LoginUser(val firebaseUser: FirebaseUser, val uid: String, val accessToken: String, val isNewUser: Boolean)
