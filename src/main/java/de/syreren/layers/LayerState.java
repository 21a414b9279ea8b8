/*
 * Holds an optional opacity and an optional hidden flag read from JSON, and carries them through
 * an Android Parcel by writing a presence byte before each value. equals and hashCode treat a
 * missing value as a distinct state.
 */
package de.syreren.layers;

import android.os.Parcel;
import android.os.Parcelable;

import com.orhanobut.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerState implements Parcelable {
    private Double opacity;
    private Boolean hidden;

    /**
     * Reads only the keys that are present; a value that cannot be read is logged and leaves that
     * field null, so an object with bad entries still comes out.
     */
    public LayerState(JSONObject json) throws JSONException {
        if (json.has("opacity")) {
            try {
                opacity = json.getDouble("opacity");
            } catch (JSONException e) {
                Logger.e(e, "Error in JSON");
            }
        }
        if (json.has("hidden")) {
            try {
                hidden = json.getBoolean("hidden");
            } catch (JSONException e) {
                Logger.e(e, "Error in JSON");
            }
        }
    }

    private LayerState(Parcel in) {
        byte notNull = in.readByte();
        // A presence byte of 1 means a value follows; with 0 nothing follows and the field stays
        // null, so reads must mirror writeToParcel exactly.
        if (notNull > 0) {
            opacity = in.readDouble();
        }
        notNull = in.readByte();
        if (notNull > 0) {
            hidden = (in.readByte() == (byte) 0x01);
        }
    }


    public Double getOpacity() {
        return opacity;
    }

    public Boolean getHidden() {
        return hidden;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // For each field it writes a presence byte, then the value only when the field is set;
        // hidden=true is stored as bytes 1 then 1, and a missing flag as a single 0.
        byte notNull = (byte) ((opacity != null) ? 1 : 0);
        parcel.writeByte(notNull);
        if (notNull > 0) {
            parcel.writeDouble(opacity);
        }
        notNull = (byte) ((hidden != null) ? 1 : 0);
        parcel.writeByte(notNull);
        if (notNull > 0) {
            parcel.writeByte((byte) ((hidden) ? 1 : 0x00));
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public LayerState createFromParcel(Parcel in) {
            return new LayerState(in);
        }

        public LayerState[] newArray(int size) {
            return new LayerState[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LayerState that = (LayerState) o;

        if (opacity != null ? !opacity.equals(that.opacity) : that.opacity != null) return false;
        return hidden != null ? hidden.equals(that.hidden) : that.hidden == null;
    }

    @Override
    public int hashCode() {
        int result = opacity != null ? opacity.hashCode() : 0;
        result = 31 * result + (hidden != null ? hidden.hashCode() : 0);
        return result;
    }
}
