/*
 * Holds one event definition: a type string, a scope, a raw condition string, a parsed JSON
 * conditions object, and two action lists, one for actions and one for else actions. Instances
 * come from one of three sources: a server JSON object, a Parcel written by writeToParcel, or a
 * type, scope and action list given directly. getActionsByType filters both action lists by the
 * action type's enum name. The static getByType picks out a node's events whose type matches a
 * string. Parcel reading and writing must keep the same field order, and equals and hashCode cover
 * the same six fields.
 */
package de.syreren;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.enums.AFEventScope;
import de.syreren.net.AFJSONObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AFEvent implements Parcelable {

    /* Events */
    private String mType;
    private AFEventScope mScope;
    private String mCondition;
    /**
     * The parsed form of the conditions. It stays null when the parcel held null or a string that
     * cannot be parsed, and the three-argument constructor never sets it.
     */
    private JSONObject conditions;
    /**
     * Both lists start empty, so a missing or unparsable actions key still gives an empty list
     * rather than null. The three-argument constructor replaces mActions with whatever list it is
     * given, including null.
     */
    private List<Action> mActions = new ArrayList<Action>();
    /**
     * Only the parcel and JSON constructors fill this list; otherwise it stays empty.
     */
    private List<Action> elseActions = new ArrayList<Action>();

    /**
     * Constructor for parcelling Android app.
     * @param parcel
     */
    public AFEvent(Parcel parcel) {

        // Events
        String conds = parcel.readString();

        // writeToParcel stores null when conditions is null, so this check keeps conditions null
        // instead of trying to parse.
        if (conds != null) {

            // A string that fails to parse is dropped silently, and conditions stays null.
            try {
                this.conditions = new JSONObject(conds);
            } catch (JSONException e) { }
        }

        // Reads must follow writeToParcel's order exactly: conditions, condition, type, scope,
        // actions, else actions. Any change on one side has to be mirrored on the other.
        this.mCondition = parcel.readString();
        this.mType = parcel.readString();
        this.mScope = (AFEventScope) parcel.readSerializable();

        // readList appends into the lists created at field initialisation, so they start empty
        // before being filled.
        parcel.readList(this.mActions, Action.class.getClassLoader());
        parcel.readList(this.elseActions, Action.class.getClassLoader());
    }

    /**
     * Constructor, converts the data from json into the event object.
     * @param json
     */
    public AFEvent(AFJSONObject json) throws IllegalArgumentException {

        // Events
        this.conditions = json.getJSONObject("conditions");
        this.mCondition = json.getString("condition");
        // eventType is read first, and a type key, when present, overrides it. An object with both
        // keys therefore ends up with the type value.
        this.mType = json.getString("eventType");

        if (json.has("type"))
            this.mType = json.getString("type");

        this.mScope = json.getAFEventScope("scope");

        // A JSONException while reading either action list is swallowed, and the empty default
        // list is kept. The two blocks are separate so that a failure in one does not skip the
        // other.
        try {

            if (json.has("actions"))
                this.mActions = json.getActions("actions");
        }
        catch (JSONException e) { }

        try {

            if (json.has("elseActions"))
                this.elseActions = json.getActions("elseActions");
        }
        catch (JSONException e) { }
    }

    /**
     * Leaves conditions and mCondition null and elseActions as an empty list.
     */
    public AFEvent(String type, AFEventScope scope, List<Action> actions) {

        this.mType = type;
        this.mScope = scope;
        this.mActions = actions;
    }

    // Getters

    public List<Action> getMActions() {
        return mActions;
    }

    public List<Action> getElseActions() {
        return elseActions;
    }

    public String getEventType() {
        return this.mType;
    }

    public AFEventScope getScope() {
        return this.mScope;
    }

    public String getCondition() {
        return this.mCondition;
    }

    public List<Action> getActions() {
        return this.mActions;
    }

    /**
     * Collects actions whose type enum name equals the given string, first from mActions and then
     * from elseActions, keeping list order. Actions with a null type are skipped. Example:
     * mActions [A typed X, B untyped] and elseActions [C typed X] with type "X" give [A, C].
     */
    List<Action> getActionsByType(String type) {

        List<Action> actions = new ArrayList<Action>();

        // Normal actions.
        for (Action action : mActions) {

            if (action.getType() != null && action.getType().name().equals(type)) {

                actions.add(action);
            }
        }

        // Else actions.
        for (Action action : this.elseActions) {

            if (action.getType() != null && action.getType().name().equals(type)) {

                actions.add(action);
            }
        }

        return actions;
    }

    // Parcelable methods.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        // Events.

        if (this.conditions != null) {

            // The JSON object is written in its string form so the parcel constructor can parse it
            // again.
            parcel.writeString(this.conditions.toString());
        }
        else {

            parcel.writeString(null);
        }

        parcel.writeString(this.mCondition);
        parcel.writeString(this.mType);
        parcel.writeSerializable(this.mScope);
        parcel.writeList(this.mActions);
        parcel.writeList(this.elseActions);
    }

    /**
     * Rebuilds events from parcels by delegating to the parcel constructor.
     */
    public static final Creator CREATOR
            = new Creator() {

        public AFEvent createFromParcel(Parcel in) {
            return new AFEvent(in);
        }

        public AFEvent[] newArray(int size) {
            return new AFEvent[size];
        }
    };

    /**
     * Returns the node's events whose event type equals type, in node order. type must not be null
     * because equals is called on it; events with a null type are simply skipped.
     */
    public static List<AFEvent> getByType(AFNode node, String type) {

        List<AFEvent> events = new ArrayList<AFEvent>();

        for (AFEvent e : node.getEvents()) {

            if (type.equals(e.getEventType())) {

                events.add(e);
            }
        }

        return events;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AFEvent)) {
            return false;
        }
        AFEvent other = (AFEvent) o;
        // canEqual lets a subclass refuse equality with a plain AFEvent, which keeps equals
        // symmetric.
        if (!other.canEqual((Object) this)) {
            return false;
        }
        String this$mType = this.getMType();
        String other$mType = other.getMType();
        if (this$mType == null ? other$mType != null : !this$mType.equals(other$mType)) {
            return false;
        }
        de.syreren.enums.AFEventScope this$mScope = this.getMScope();
        de.syreren.enums.AFEventScope other$mScope = other.getMScope();
        if (this$mScope == null ? other$mScope != null : !this$mScope.equals((Object) other$mScope)) {
            return false;
        }
        String this$mCondition = this.getMCondition();
        String other$mCondition = other.getMCondition();
        if (this$mCondition == null ? other$mCondition != null : !this$mCondition.equals(other$mCondition)) {
            return false;
        }
        JSONObject this$conditions = this.getConditions();
        JSONObject other$conditions = other.getConditions();
        if (this$conditions == null ? other$conditions != null : !this$conditions.equals((Object) other$conditions)) {
            return false;
        }
        List<Action> this$mActions = this.getMActions();
        List<Action> other$mActions = other.getMActions();
        if (this$mActions == null ? other$mActions != null : !((Object) this$mActions).equals((Object) other$mActions)) {
            return false;
        }
        List<Action> this$elseActions = this.getElseActions();
        List<Action> other$elseActions = other.getElseActions();
        if (this$elseActions == null ? other$elseActions != null : !((Object) this$elseActions).equals((Object) other$elseActions)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof AFEvent;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result times 59 plus its hash, with 43 used for null. For
        // example, a null mType alone gives 1*59+43 = 102 after the first step. The six fields are
        // the same ones equals compares, so equal events hash alike.
        int result = 1;
        String $mType = this.getMType();
        result = result * 59 + ($mType == null ? 43 : $mType.hashCode());
        de.syreren.enums.AFEventScope $mScope = this.getMScope();
        result = result * 59 + ($mScope == null ? 43 : $mScope.hashCode());
        String $mCondition = this.getMCondition();
        result = result * 59 + ($mCondition == null ? 43 : $mCondition.hashCode());
        JSONObject $conditions = this.getConditions();
        result = result * 59 + ($conditions == null ? 43 : $conditions.hashCode());
        List<Action> $mActions = this.getMActions();
        result = result * 59 + ($mActions == null ? 43 : ((Object) $mActions).hashCode());
        List<Action> $elseActions = this.getElseActions();
        result = result * 59 + ($elseActions == null ? 43 : ((Object) $elseActions).hashCode());
        return result;
    }

    public JSONObject getConditions() {
        return this.conditions;
    }

    /**
     * Returns the same value as getEventType. equals and hashCode read the fields through these
     * getters.
     */
    public String getMType() {
        return this.mType;
    }

    public AFEventScope getMScope() {
        return this.mScope;
    }

    public String getMCondition() {
        return this.mCondition;
    }
}
