/*
 * Holds a beacon setup, made of a list of region entries and a background-mode flag, built from
 * JSON or restored from an Android Parcel. The JSON constructor reads the optional
 * "backGroundModeOn" boolean and the "regions" array, and turns each array element into a region
 * entry. writeToParcel writes the flag as an int and then the list, and merge must read them back
 * in that same order. equals and hashCode both use the flag and the list.
 */
package de.syreren;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AFBeaconConfig implements Parcelable {
    /**
     * Initialized at declaration so the list exists before the Parcel constructor's merge call
     * reads into it.
     */
    private List<AFRegionEntry> regions = new ArrayList<AFRegionEntry>();
    private boolean backgroundModeOn = false;

    AFBeaconConfig() {
        this.regions = new ArrayList<AFRegionEntry>();
    }

    private AFBeaconConfig(Parcel parcel) {
        merge(parcel);
    }

    AFBeaconConfig(JSONObject json) {
        // The key is spelled "backGroundModeOn", with a capital G.
        if (json.has("backGroundModeOn")) {
            try {
                backgroundModeOn = json.getBoolean("backGroundModeOn");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.regions = new ArrayList<AFRegionEntry>();
        if (json.has("regions")) {
            // A malformed element throws and ends the loop, but entries added before it stay in
            // the list.
            try {
                JSONArray beaconArray = json.getJSONArray("regions");
                for (int i = 0; i < beaconArray.length(); i++) {
                    regions.add(new AFRegionEntry(beaconArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void merge(Parcel parcel) {
        // Read first, matching writeToParcel; any int other than 1 gives false.
        this.backgroundModeOn = parcel.readInt() == 1;
        // readList appends to the existing list, so merging into a config that already has regions
        // adds the parcel's entries after them.
        parcel.readList(this.regions, AFRegionEntry.class.getClassLoader());
    }

    public List<AFRegionEntry> getBeacons() {
        return regions;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public AFBeaconConfig createFromParcel(Parcel parcel) {
            return new AFBeaconConfig(parcel);
        }

        @Override
        public AFBeaconConfig[] newArray(int size) {
            return new AFBeaconConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here must match merge: the flag first, then the list.
        parcel.writeInt(this.backgroundModeOn ? 1 : 0);
        parcel.writeList(this.regions);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AFBeaconConfig that = (AFBeaconConfig) o;

        if (backgroundModeOn != that.backgroundModeOn) return false;
        if (regions != null ? !regions.equals(that.regions) : that.regions != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (backgroundModeOn ? 1 : 0);
        result = 31 * result + (regions != null ? regions.hashCode() : 0);
        return result;
    }
}
