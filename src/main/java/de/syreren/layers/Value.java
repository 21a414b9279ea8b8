package de.syreren.layers;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One choice of a form layer: the value stored in the form data and the text shown for it. From
 * JSON either a plain string (shown as it is) or {"value", "display"}; a missing display shows the
 * value, a missing value is "".
 */
public class Value implements Parcelable {
    private String value;
    private String display;

    public Value(JSONObject json) {
        value = json.optString("value");
        display = json.optString("display", value);
    }

    public Value(String value) {
        this.value = value;
        this.display = value;
    }

    private Value(Parcel in) {
        value = in.readString();
        display = in.readString();
    }

    public String getValue() {
        return value;
    }

    public String getDisplay() {
        return display;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Value other = (Value) o;

        if (value != null ? !value.equals(other.value) : other.value != null) return false;
        return display != null ? display.equals(other.display) : other.display == null;
    }

    @Override
    public int hashCode() {
        int result = value != null ? value.hashCode() : 0;
        result = 31 * result + (display != null ? display.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(value);
        parcel.writeString(display);
    }

    public static final Parcelable.Creator<Value> CREATOR = new Parcelable.Creator<Value>() {
        @Override
        public Value createFromParcel(Parcel in) {
            return new Value(in);
        }

        @Override
        public Value[] newArray(int size) {
            return new Value[size];
        }
    };
}
