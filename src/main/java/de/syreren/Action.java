/*
 * Pairs an AFDefaultAction type with an optional parameter string, built from a type name, a JSON
 * object or a Parcel; the type stays noAction when the given name matches no constant.
 */
package de.syreren;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.enums.AFDefaultAction;

import org.json.JSONException;
import org.json.JSONObject;

public class Action implements Parcelable {

	private AFDefaultAction type = AFDefaultAction.noAction;
	private String params;
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
	    public Action createFromParcel(Parcel in) {
	        return new Action(in);
	    }
	
	    public Action[] newArray(int size) {
	        return new Action[size];
    	}
	};
	
	public Action(Parcel in) {
		type = (AFDefaultAction) in.readSerializable();
		params = in.readString();
	}

	/**
	 * An unknown name makes valueOf throw IllegalArgumentException, which is swallowed so noAction
	 * is kept.
	 */
	public Action(String type, String params) {
		try {
			this.type = AFDefaultAction.valueOf(type);
		} catch (IllegalArgumentException e) { }
		this.params = params;
	}
	
	/**
	 * Both spellings of each key are accepted; when both are present the later check wins, so type
	 * overrides action and params overrides param.
	 */
	public Action(JSONObject jo) {
		if (jo.has("action")) {
			try {
				type = AFDefaultAction.valueOf(jo.getString("action"));
			} catch (JSONException e) { } catch (IllegalArgumentException e) { }
		}
		if (jo.has("type")) {
			try {
				type = AFDefaultAction.valueOf(jo.getString("type"));
			} catch (JSONException e) { } catch (IllegalArgumentException e) { }
		}
		if (jo.has("param")) {
			try {	
				params = jo.getString("param");	
			} catch (JSONException e) { }
		}
		if (jo.has("params")) {
			try {	
				params = jo.getString("params");	
			} catch (JSONException e) { }
		}
	}

	public AFDefaultAction getType() {
		return type;
	}

	public String getParams() {
		return params;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The enum is written as a Serializable, so the Parcel constructor must read it with
		// readSerializable before the params string.
		dest.writeSerializable(type);
		dest.writeString(params);
	}
	
	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Action action = (Action) o;

        if (type != action.type) return false;
        // Params match when both are null or the strings are equal, e.g. two noAction entries with
        // null params are equal.
        return !(params != null ? !params.equals(action.params) : action.params != null);
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (params != null ? params.hashCode() : 0);
        return result;
    }
}
