// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here
// serves. Sign-in happens on the device: an anonymous sign-in always succeeds, an e-mail sign-in
// succeeds when address and password are not empty. Auth state listeners hear of each sign-in and,
// as with Firebase, once right when they are added. No network.
package com.google.firebase.auth;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;
    private final List<AuthStateListener> authStateListeners = new ArrayList<>();

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn();
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email.isEmpty() || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("E-mail address and password must not be empty"));
        }
        return signIn();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        synchronized (this) {
            authStateListeners.add(listener);
        }
        listener.onAuthStateChanged(this);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        authStateListeners.remove(listener);
    }

    private Task<AuthResult> signIn() {
        List<AuthStateListener> listeners;
        synchronized (this) {
            currentUser = new FirebaseUser();
            listeners = new ArrayList<>(authStateListeners);
        }
        for (AuthStateListener listener : listeners) {
            listener.onAuthStateChanged(this);
        }
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }
}
