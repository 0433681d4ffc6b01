/*
 * Stand-in for Firebase Authentication's AuthResult (firebase-auth is not to be had here).
 * What it really is here: the result value of the stand-in FirebaseAuth.signInAnonymously(). The app
 * reads nothing from it (it asks FirebaseAuth for the current user), so it carries no data.
 */
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
