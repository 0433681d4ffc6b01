/*
 * Stand-in for Firebase Authentication's FirebaseUser (firebase-auth is not to be had here).
 * What it really is here: the anonymous user that the stand-in FirebaseAuth signs in. The app only
 * checks whether there is one, so it carries no data.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    FirebaseUser() {
    }
}
