/*
 * Holds one display condition for a layer: a condition type, an optional parameter object and two
 * strings, built from JSON or from a Parcel. type starts as layerStatus and falls back to it
 * whenever a name does not match an enum constant. The Parcel constructor reads type name, params,
 * state and conditions in the same order writeToParcel writes them.
 */
package de.syreren.layers;

import android.os.Parcel;
import android.os.Parcelable;

import com.orhanobut.logger.Logger;

import de.syreren.layers.enums.LayerConditionType;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerCondition implements Parcelable {
    public static final String TAG = "LayerCondition";
    private LayerConditionType type = LayerConditionType.layerStatus;
    private LayerConditionParameter params;
    private String state;
    private String conditions;


    /**
     * Type travels as its enum name rather than its ordinal, so reordering LayerConditionType
     * constants does not change what is read back; an unknown name resets to layerStatus and is
     * logged.
     */
    private LayerCondition(Parcel in) {
        try {
            type = LayerConditionType.valueOf(in.readString());
        } catch (IllegalArgumentException e) {
            type = LayerConditionType.layerStatus;
            Logger.e(e, "Invalid type");
        }
        params = in.readParcelable(LayerConditionParameter.class.getClassLoader());
        state = in.readString();
        conditions = in.readString();
    }

    /**
     * One outer catch covers all reads. A JSONException, for example a "params" value that is not
     * an object, stops parsing and leaves the later fields null. The inner catch handles only bad
     * enum names.
     */
    public LayerCondition(JSONObject json) {
        try {
            if(json.has("type")) {
                try {
                    type = LayerConditionType.valueOf(json.getString("type"));
                } catch (IllegalArgumentException e) {
                    type = LayerConditionType.layerStatus;
                    Logger.e(e, "Invalid type");
                }
            }
            if(json.has("params")) {
                params = new LayerConditionParameter(json.getJSONObject("params"));
            }
            if(json.has("state")) {
                state = json.getString("state");
            }
            if(json.has("conditions")) {
                conditions = json.getString("conditions");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public LayerConditionType getType() {
        return type;
    }

    public LayerConditionParameter getParams() {
        return params;
    }

    public String getConditions() {
        return conditions;
    }

    public String getState() {
        return state;
    }

    /**
     * Part of the canEqual pattern: equals asks the other object whether it accepts this one, so a
     * subclass overriding canEqual can refuse equality with a plain LayerCondition and keep equals
     * symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof LayerCondition;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof LayerCondition)) return false;
        LayerCondition other = (LayerCondition) o;
        if (!other.canEqual(this)) return false;
        if (getType() != null ? !getType().equals(other.getType()) : other.getType() != null) return false;
        if (getParams() != null ? !getParams().equals(other.getParams()) : other.getParams() != null) return false;
        if (getConditions() != null ? !getConditions().equals(other.getConditions()) : other.getConditions() != null) return false;
        return !(getState() != null ? !getState().equals(other.getState()) : other.getState() != null);
    }

    /**
     * Starts at 1, multiplies by 59 per field and uses 43 for a null field, over the same four
     * fields that equals compares.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = result * 59 + (getType() == null ? 43 : getType().hashCode());
        result = result * 59 + (getParams() == null ? 43 : getParams().hashCode());
        result = result * 59 + (getConditions() == null ? 43 : getConditions().hashCode());
        result = result * 59 + (getState() == null ? 43 : getState().hashCode());
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * params is written as a nested Parcelable with the same flags, and is read back with its own
     * class loader.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeParcelable(params,flags);
        dest.writeString(state);
        dest.writeString(conditions);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public LayerCondition createFromParcel(Parcel parcel) {
            return new LayerCondition(parcel);
        }

        @Override
        public LayerCondition[] newArray(int size) {
            return new LayerCondition[size];
        }
    };

}
