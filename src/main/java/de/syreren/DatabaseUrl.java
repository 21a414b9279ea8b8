/*
 * Holds a URL and a hash read from a JSON object, and passes them between components as a
 * Parcelable using a presence byte before each string.
 */
package de.syreren;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseUrl implements Parcelable {
    private String url;
    private String hash;

    /**
     * A key that is absent, or whose getString call throws JSONException, leaves its field null,
     * because the exception is swallowed.
     */
    public DatabaseUrl(JSONObject jsonObject) {
        if (jsonObject.has("url")) {
            try {
                url = jsonObject.getString("url");
            } catch (JSONException e) {
            }
        }
        if (jsonObject.has("hash")) {
            try {
                hash = jsonObject.getString("hash");
            } catch (JSONException e) {
            }
        }
    }

    /**
     * The order (url, then hash) and the presence bytes must match writeToParcel.
     */
    public DatabaseUrl(Parcel in) {
        byte notNull = in.readByte();
        if (notNull > 0) {
            url = in.readString();
        }
        notNull = in.readByte();
        if (notNull > 0) {
            hash = in.readString();
        }
    }

    public String getUrl() {
        return url;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (url != null ? 1 : 0));
        if (url != null) {
            parcel.writeString(url);
        }
        parcel.writeByte((byte) (hash != null ? 1 : 0));
        if (hash != null) {
            parcel.writeString(hash);
        }
    }

    public static final Parcelable.Creator<DatabaseUrl> CREATOR = new Parcelable.Creator<DatabaseUrl>() {
        @Override
        public DatabaseUrl createFromParcel(Parcel in) {
            return new DatabaseUrl(in);
        }

        @Override
        public DatabaseUrl[] newArray(int size) {
            return new DatabaseUrl[size];
        }
    };
}
