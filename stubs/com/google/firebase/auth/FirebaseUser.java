// Stand-in for the signed-in user of Firebase Authentication (firebase-auth), which no registry
// here serves. The app only tests whether there is one, so it carries nothing.
package com.google.firebase.auth;

public class FirebaseUser {

    FirebaseUser() {
    }
}
