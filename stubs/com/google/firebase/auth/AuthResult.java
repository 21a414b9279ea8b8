// Stand-in for the result of a Firebase Authentication sign-in (firebase-auth), which no registry
// here serves. The app reads nothing from it.
package com.google.firebase.auth;

public interface AuthResult {
}
