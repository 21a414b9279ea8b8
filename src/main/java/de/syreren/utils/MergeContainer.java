/*
 * Carries a style and a JSON data object together through parcels. The style is written as a
 * nested Parcelable and the data as its JSON text, and the Parcel constructor reads them back in
 * that order.
 */
package de.syreren.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.orhanobut.logger.Logger;

import de.syreren.AFStyle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The style and data a parent hands on to the node it shows.
 */
public class MergeContainer implements Parcelable {
    public AFStyle style;
    public JSONObject data;

    /**
     * Defaults to an empty style and empty data, so neither field starts out null.
     */
    public MergeContainer() {
        this(new AFStyle(), new JSONObject());
    }

    public MergeContainer(AFStyle style, JSONObject data) {
        this.style = style;
        this.data = data;
    }

    protected MergeContainer(Parcel in) {
        style = in.readParcelable(AFStyle.class.getClassLoader());
        try {
            // Malformed JSON text is logged and replaced by an empty object, so data is not left
            // null here.
            data = new JSONObject(in.readString());
        } catch (JSONException e) {
            Logger.e(e, "MergeContainer");
            data = new JSONObject();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(style, flags);
        // Null data is written as "{}", so it comes back as an empty object after the round trip.
        dest.writeString(data != null ? data.toString() : "{}");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MergeContainer> CREATOR = new Creator<MergeContainer>() {
        @Override
        public MergeContainer createFromParcel(Parcel in) {
            return new MergeContainer(in);
        }

        @Override
        public MergeContainer[] newArray(int size) {
            return new MergeContainer[size];
        }
    };
}
