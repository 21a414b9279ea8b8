package de.syreren.firebase;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.orhanobut.logger.Logger;

import de.syreren.R;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton around FirebaseAuth. It reports sign-in results and log-offs to
 * registered listeners.
 */
class Authentication {
    private static Authentication instance;
    private FirebaseAuth auth = FirebaseAuth.getInstance();
    private final Executor listenerExecutor = Executors.newSingleThreadExecutor();
    /**
     * Every access locks this set, because sign-in results arrive on a background executor thread.
     */
    private final Set<AuthenticationListener> authenticationListeners = new HashSet<>();

    /**
     * Values returned by getAuthenticationMode and switched on by Database.
     */
    static final int AUTHENTICATION_NONE = 0;
    static final int AUTHENTICATION_ANONYMOUS = 1;
    static final int AUTHENTICATION_EMAIL = 2;

    /**
     * Private constructor
     */
    private Authentication() {
    }

    /**
     * Singleton getInstance().
     *
     * @return The instance of Authentication.
     */
    public static synchronized Authentication getInstance() {
        // The method is synchronized so concurrent first calls still create one instance.
        if (instance == null) {
            instance = new Authentication();
        }

        return instance;
    }

    /**
     * Initiates anonymous sign in at firebase.
     * If sign in is successful, all registered listeners will be called to "authenticationSuccessful()".
     * If sign in fails, all registered listeners will be called to "authenticationFailed()".
     */
    void authenticateAnonymously() {
        // Calls share one single-thread executor, so listeners run off the main thread and
        // must not touch views directly.
        this.auth.signInAnonymously().addOnCompleteListener(this.listenerExecutor, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // All listeners registered at completion time are notified, not only the one
                    // that asked for sign-in.
                    synchronized (Authentication.this.authenticationListeners) {
                        for (AuthenticationListener listener : Authentication.this.authenticationListeners) {
                            listener.authenticationSuccessful();
                        }
                    }
                } else {
                    synchronized (Authentication.this.authenticationListeners) {
                        for (AuthenticationListener listener : Authentication.this.authenticationListeners) {
                            listener.authenticationFailed();
                        }
                    }
                }
            }
        });
    }

    /**
     * Initiates normal email and password sign in at firebase.
     * If sign in is successful, all registered listeners will be called to "authenticationSuccessful()".
     * If sign in fails, all registered listeners will be called to "authenticationFailed()".
     *
     * @param context The context of the running activity.
     */
    void authenticateWithEmail(Context context) {
        // Email mode relies on credentials stored as string resources.
        String email = context.getString(R.string.fireBaseAuthenticationEmail);
        String password = context.getString(R.string.fireBaseAuthenticationPassword);

        this.auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this.listenerExecutor, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    synchronized (Authentication.this.authenticationListeners) {
                        for (AuthenticationListener listener : Authentication.this.authenticationListeners) {
                            listener.authenticationSuccessful();
                        }
                    }
                } else {
                    synchronized (Authentication.this.authenticationListeners) {
                        for (AuthenticationListener listener : Authentication.this.authenticationListeners) {
                            listener.authenticationFailed();
                        }
                    }
                }
            }
        });
    }

    /**
     * Registers a listener, which gets called if authentication happened.
     *
     * @param listener The instance of a AuthenticationListener.
     */
    void registerAuthenticationListener(AuthenticationListener listener) {
        synchronized (this.authenticationListeners) {
            this.authenticationListeners.add(listener);
        }
    }

    /**
     * Unregisters a listener, which gets called if authentication happened.
     *
     * @param listener The instance of a AuthenticationListener.
     */
    void unregisterAuthenticationListener(AuthenticationListener listener) {
        synchronized (this.authenticationListeners) {
            this.authenticationListeners.remove(listener);
        }
    }

    /**
     * Method that has to be called to ensure the correct functionality of the listener.
     * Gets called in "onResume" method of an activity which uses firebase.
     */
    public void onResume() {
        // The log-off listener is active only between onResume and onPause. A log-off while paused
        // is not reported.
        auth.addAuthStateListener(authListener);
    }

    /**
     * Method that has to be called to ensure the correct functionality of the listener.
     * Gets called in "onPause" method of an activity which uses firebase.
     */
    public void onPause() {
        auth.removeAuthStateListener(authListener);
    }

    private final FirebaseAuth.AuthStateListener authListener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            // Only a missing user is reported. Successful sign-ins reach listeners through the
            // authenticate callbacks, not here.
            if (user == null) {
                //User log off or other authentication-error
                synchronized (Authentication.this.authenticationListeners) {
                    for (AuthenticationListener listener : Authentication.this.authenticationListeners) {
                        listener.loggedOff();
                    }
                }
            }
        }
    };

    /**
     * Read from strings.xml and return setting
     *
     * @param context Application context
     * @return Authentication
     */
    static int getAuthenticationMode(Context context) {
        // Matching is case-sensitive, e.g. "Email" is unknown. Unknown values are logged and
        // treated as none.
        String setting = context.getString(R.string.fireBaseAuthentication);
        int returnValue = AUTHENTICATION_NONE;

        switch (setting) {
            case "none":
                break;
            case "anonymous":
                returnValue = AUTHENTICATION_ANONYMOUS;
                break;
            case "email":
                returnValue = AUTHENTICATION_EMAIL;
                break;
            default:
                Logger.w("Unknown authentication type: " + setting);
                break;
        }
        return returnValue;
    }


    /**
     * Interface responsible for the callbacks of the authentication listener of firebase.
     */
    interface AuthenticationListener {
        void authenticationSuccessful();

        void authenticationFailed();

        void loggedOff();
    }
}
