/*
 * Wraps FirebaseDatabase in a lazily created singleton with offline persistence, signing in first
 * when the string resources ask for anonymous or email authentication. Callers register a
 * ValueListener with a TableSource. registerForValue builds a Query from the source's path,
 * ordering, equality, limit and range settings. It attaches a ChildEventListener that turns each
 * child snapshot into a JSONObject through the source's key mapping. The child listener and its
 * query are both kept under the ValueListener, so unregisterListener can later detach exactly what
 * was attached.
 */
package de.syreren.firebase;

import android.content.Context;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.orhanobut.logger.Logger;

import de.syreren.database.TableSource;
import de.syreren.utils.SystemHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Database {
    /**
     * Created by the first getInstance call, using the context passed then; contexts from later
     * calls are ignored.
     */
    private static Database instance;
    private FirebaseDatabase database;

    /**
     * One DatabaseReference per query path, reused by later registrations on the same path.
     */
    private Map<String, DatabaseReference> cachedReferences;
    /**
     * The child listener attached for each registered ValueListener; a ValueListener already
     * present here is not registered a second time.
     */
    private Map<ValueListener, ChildEventListener> listeners;
    /**
     * The query each child listener was attached to, needed to remove it again.
     */
    private Map<ValueListener, Query> queryOfListener;

    private Database(Context activity) {
        database = FirebaseDatabase.getInstance();
        // Firebase accepts this setting only before the database instance is otherwise used, so it
        // comes right after getInstance.
        database.setPersistenceEnabled(true);

        cachedReferences = new HashMap<>();
        listeners = new HashMap<>();
        queryOfListener = new HashMap<>();

        // The mode comes from string resources, and unknown values fall back to none. In both
        // sign-in modes, initDatabase runs only after sign-in succeeds.
        switch (Authentication.getAuthenticationMode(activity)) {
            case Authentication.AUTHENTICATION_EMAIL:
                this.initWithAnonymousWithEmail(activity);
                break;
            case Authentication.AUTHENTICATION_ANONYMOUS:
                this.initWithAnonymousAuthentication();
                break;
            case Authentication.AUTHENTICATION_NONE:
                this.initDatabase();
                break;
        }
    }

    /**
     * Registers a authentication-listener on the authentication-singleton. If logged in, "initDatabase()" is called.
     *
     * @param authentication Instance of Authentication
     */
    private void prepareAuthentication(final Authentication authentication) {
        // Each callback unregisters this listener after handling its outcome.
        Authentication.AuthenticationListener authenticationListener = new Authentication.AuthenticationListener() {
            @Override
            public void authenticationSuccessful() {
                Database.this.initDatabase();
                authentication.unregisterAuthenticationListener(this);
            }

            @Override
            public void authenticationFailed() {
                Logger.w("Authentication failed. Database not working.");
                authentication.unregisterAuthenticationListener(this);
            }

            @Override
            public void loggedOff() {
                Logger.w("User logged off. Database not working.");
                authentication.unregisterAuthenticationListener(this);
            }
        };
        authentication.registerAuthenticationListener(authenticationListener);
    }


    private void initWithAnonymousAuthentication() {
        Authentication authentication = Authentication.getInstance();
        // The listener is registered before sign-in starts, so the completion callback, which runs
        // on the authentication executor thread, finds it.
        this.prepareAuthentication(authentication);

        authentication.authenticateAnonymously();
    }

    private void initWithAnonymousWithEmail(Context activity) {
        Authentication authentication = Authentication.getInstance();
        this.prepareAuthentication(authentication);

        authentication.authenticateWithEmail(activity);
    }

    private void initDatabase() {

    }

    /**
     * Registers a listener for the values of the given source.
     *
     * @param source   The table source describing the query.
     * @param listener not null
     */
    public synchronized void registerForValue(final TableSource source, final ValueListener listener) {
        String path = source.getDataQuery();
        final Map<String, String> mapping = source.getMapping();
        String orderByChild = source.getOrderByChild();
        Boolean orderByKey = SystemHelper.getNullable(source.getOderByKey(), false);
        Boolean orderByValue = SystemHelper.getNullable(source.getOderByValue(), false);
        Boolean orderByPriority = SystemHelper.getNullable(source.getOderByPriority(), false);
        String equalTo = source.getEqualTo();
        Integer limitToFirst = source.getLimitToFirst();
        Integer limitToLast = source.getLimitToLast();
        String startAt = source.getStartAt();
        String endAt = source.getEndAt();

        // A listener that is already registered is ignored even if the source differs, so it must
        // be unregistered before its query can change.
        if (!this.listeners.containsKey(listener)) {
            if (!this.cachedReferences.containsKey(path)) {
                cachedReferences.put(path, this.database.getReference(path));
            }
            Query query = this.cachedReferences.get(path);
            // Only one ordering is applied, in this priority: child, key, value, priority.
            if (orderByChild != null) {
                query = query.orderByChild(orderByChild);
            } else if (orderByKey) {
                query = query.orderByKey();
            } else if (orderByValue) {
                query = query.orderByValue();
            } else if (orderByPriority) {
                query = query.orderByPriority();
            }
            // The equality value is typed by content. "TRUE" becomes Boolean true, and "42" fails
            // as a boolean and becomes Double 42.0. "abc" fails both conversions and stays a
            // string.
            if (equalTo != null) {
                Boolean value = Database.valueToBoolean(equalTo);
                if (value != null) {
                    query = query.equalTo(value);
                } else {
                    Double dValue = Database.valueToDouble(equalTo);
                    if (dValue != null) {
                        query = query.equalTo(dValue);
                    } else {
                        query = query.equalTo(equalTo);
                    }
                }
            }
            if (limitToFirst != null) {
                query = query.limitToFirst(limitToFirst);
            }
            if (limitToLast != null) {
                query = query.limitToLast(limitToLast);
            }
            // Unlike equalTo, the range bounds are always passed as strings.
            if (startAt != null) {
                query = query.startAt(startAt);
            }
            if (endAt != null) {
                query = query.endAt(endAt);
            }

            if(query != null) {
                ChildEventListener childEventListener = new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                         // Without a mapping, add, change and remove events are dropped, and the
                         // listener only ever receives valueCanceled.
                         if(mapping != null) {
                            JSONObject object = new JSONObject();
                            for(String key : mapping.keySet()) {
                                String value = mapping.get(key);
                                try {
                                    // The mapping sends output keys to child field names, with
                                    // "_id" standing for the snapshot key. For child "k1" with
                                    // name "A", {"title":"name","id":"_id"} gives
                                    // {"title":"A","id":"k1"}. A missing child field yields null,
                                    // which leaves the key out.
                                    if("_id".equals(value)) {
                                        object.put(key,dataSnapshot.getKey());
                                    } else {
                                        object.put(key, dataSnapshot.child(mapping.get(key)).getValue());
                                    }
                                } catch (JSONException e) {
                                    //Ignore
                                }
                            }
                            listener.valueAdded(object);
                         }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        if(mapping != null) {
                            JSONObject object = new JSONObject();
                            for(String key : mapping.keySet()) {
                                String value = mapping.get(key);
                                try {
                                    if("_id".equals(value)) {
                                        object.put(key,dataSnapshot.getKey());
                                    } else {
                                        object.put(key, dataSnapshot.child(mapping.get(key)).getValue());
                                    }
                                } catch (JSONException e) {
                                    //Ignore
                                }
                            }
                            listener.valueChanged(object);
                        }
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        if(mapping != null) {
                            JSONObject object = new JSONObject();
                            for(String key : mapping.keySet()) {
                                String value = mapping.get(key);
                                try {
                                    if("_id".equals(value)) {
                                        object.put(key,dataSnapshot.getKey());
                                    } else {
                                        object.put(key, dataSnapshot.child(mapping.get(key)).getValue());
                                    }
                                } catch (JSONException e) {
                                    //Ignore
                                }
                            }
                            listener.valueRemoved(object);
                        }
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                        // Moves are reported as changes, so the listener receives valueChanged
                        // carrying the child's current values.
                        this.onChildChanged(dataSnapshot,s);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.valueCanceled();
                    }
                };
                // Both maps are keyed by the same ValueListener, so unregisterListener can find
                // the query and child listener together.
                this.listeners.put(listener, childEventListener);
                this.queryOfListener.put(listener, query);
                query.addChildEventListener(childEventListener);
            }
        }
    }

    /**
     * Accepts "true" or "false" in any letter case and returns null for anything else; a null
     * input throws inside the try block and also yields null.
     */
    private static Boolean valueToBoolean(String string){
        Boolean result = null;
        try{
            String lower = string.toLowerCase();
            if(lower.equals("true") || lower.equals("false"))
                result = Boolean.parseBoolean(string);
        }catch(Exception ex){
            //Ignore
        }
        return result;
    }

    /**
     * Returns null when the text is not a number; for example, "1e3" gives 1000.0.
     */
    private static Double valueToDouble(String string){
        Double result = null;
        try{
            result = Double.parseDouble(string);
        }catch(Exception ex){
            //Ignore
        }
        return result;
    }

    /**
     * Unregisters a listener.
     *
     * @param listener The listener which should be unregistered.
     */
    public synchronized void unregisterListener(ValueListener listener) {
        // A listener that was never registered, or was already removed, is a no-op.
        if (this.queryOfListener.containsKey(listener) && this.listeners.containsKey(listener)) {
            Query query = this.queryOfListener.get(listener);
            ChildEventListener childEventListener = this.listeners.get(listener);
            query.removeEventListener(childEventListener);
            this.queryOfListener.remove(listener);
            this.listeners.remove(listener);
        }
    }

    /**
     * Synchronized, so concurrent first calls still create one instance.
     */
    public static synchronized Database getInstance(Context activity) {
        if (instance == null) {
            instance = new Database(activity);
        }

        return instance;
    }

    /**
     * Receives one mapped JSONObject per child event, and valueCanceled when Firebase cancels the
     * query listener.
     */
    public interface ValueListener {
        void valueChanged(JSONObject value);
        void valueAdded(JSONObject value);
        void valueRemoved(JSONObject value);
        void valueCanceled();
    }
}
