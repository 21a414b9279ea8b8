// Stand-in for the Firebase Realtime Database child listener (firebase-database), which no registry
// here serves. The in-memory database calls it on the main thread for added, changed and removed
// children. A child whose change moves it in the query's order is told as changed only, and nothing
// is ever refused, so onChildMoved and onCancelled stay uncalled.
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
