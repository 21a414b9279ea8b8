// Stand-in for a Firebase Realtime Database error (firebase-database), which no registry here
// serves. The in-memory database refuses nothing, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
