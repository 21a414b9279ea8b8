/*
 * Holds an ordered list of layers, built from a JSON array or restored from an Android Parcel, and
 * compares by that list alone. Entries that fail to parse are logged and left out, so the list may
 * be shorter than the array.
 */
package de.syreren.layers;

import android.os.Parcel;
import android.os.Parcelable;

import com.orhanobut.logger.Logger;

import de.syreren.net.AFJSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Layout implements Parcelable {
    private List<Layer> layers = new LinkedList<>();

    public Layout(Parcel in) {
        in.readList(layers, Layer.class.getClassLoader());
    }

    /**
     * A null array leaves the empty list from the field initializer; otherwise an ArrayList
     * replaces it. equals still works across both, since List.equals compares elements in order.
     */
    public Layout(JSONArray jo) throws JSONException {
        if (jo != null) {
            layers = new ArrayList<>();
            for (int i = 0; i < jo.length(); i++) {
                try {
                    // An element that throws is skipped, so later layers move up; with three
                    // entries and a bad middle one, the list holds two.
                    this.layers.add(Layer.getLayer(new AFJSONObject(jo.getJSONObject(i))));
                } catch (JSONException | IllegalArgumentException e) {
                    Logger.e(e, "Error while parsing layer");
                }
            }
        }
    }

    public List<Layer> getLayers() {
        return layers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeList(layers);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Layout layout = (Layout) o;

        return layers != null ? layers.equals(layout.layers) : layout.layers == null;
    }

    @Override
    public int hashCode() {
        return layers != null ? layers.hashCode() : 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Layout createFromParcel(Parcel in) {
            return new Layout(in);
        }

        public Layout[] newArray(int size) {
            return new Layout[size];
        }
    };
}
