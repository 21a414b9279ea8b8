// Stand-in for a location in the Firebase Realtime Database (firebase-database), which no registry
// here serves. It reads as the unfiltered query of its path and is where values are written.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /**
     * Puts value (a Map of children, a String, Boolean or number; null deletes) at this path and
     * tells the listeners whose children change. The app itself never writes: this is how data
     * gets into the in-memory database.
     */
    public Task<Void> setValue(Object value) {
        database.setValue(path, value);
        return Tasks.forResult(null);
    }
}
