/*
 * Holds one beacon's settings (identity, position, radius, how often to show each trigger,
 * background flag) plus the events tied to it, and moves them between Android components as a
 * Parcelable. Instances come from a Parcel, from a region entry, or from a JSON wrapper.
 * writeToParcel and the Parcel constructor must keep the same field order and the same
 * presence-byte scheme, or every later field is read at the wrong offset.
 */
package de.syreren;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.enums.AFEventScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import rx.Observable;
import rx.functions.Func1;

/**
 * Lombok generates a getter for every field, and equals/hashCode over all of them, including the
 * events list.
 */
@Getter
@EqualsAndHashCode
public class BeaconConfig implements Parcelable {

    private String uuid;
    private Integer major;
    private Integer minor;
    private Double latitude;
    private Double longitude;
    private Integer radius;
    private Integer showOnceInSeconds;
    private Integer showOnceInSecondsEnter;
    private Integer showOnceInSecondsExit;
    private Boolean showWhileInBackground;

    /**
     * The region constructor appends to this list, while the JSON constructor replaces it with the
     * list returned by getEvents.
     */
    private List<AFEvent> events = new ArrayList<AFEvent>();

    /**
     * Reads fields in exactly the order writeToParcel writes them. Example: major == null was
     * written as a single 0 byte, so readInt is skipped and the next byte read is minor's presence
     * flag.
     */
    public BeaconConfig(Parcel in) {
        // Each nullable field is preceded by a presence byte
        byte notNull = in.readByte();
        if (notNull > 0) {
            uuid = in.readString();
        }
        notNull = in.readByte();
        if (notNull > 0) {
            major = in.readInt();
        }
        notNull = in.readByte();
        if (notNull > 0) {
            minor = in.readInt();
        }
        notNull = in.readByte();
        if (notNull > 0) {
            latitude = in.readDouble();
        }
        notNull = in.readByte();
        if (notNull > 0) {
            longitude = in.readDouble();
        }
        notNull = in.readByte();
        if (notNull > 0) {
            radius = in.readInt();
        }
        notNull = in.readByte();
        if (notNull > 0) {
            showOnceInSeconds = in.readInt();
        }
        notNull = in.readByte();
        if (notNull > 0) {
            showOnceInSecondsEnter = in.readInt();
        }
        notNull = in.readByte();
        if (notNull > 0) {
            showOnceInSecondsExit = in.readInt();
        }
        notNull = in.readByte();
        if (notNull > 0) {
            // The Boolean was written as a second byte, 1 or 0, after its presence byte.
            showWhileInBackground = (in.readByte() > 0);
        }
        in.readList(events, AFEvent.class.getClassLoader());
    }

    /**
     * Latitude, longitude, radius and showWhileInBackground are left null here. Three events are
     * always added, in the order nearBeacon, enterBeacon, exitBeacon, even when their action lists
     * are empty.
     */
    public BeaconConfig(AFRegionEntry region) {
        uuid = region.getUuid();
        major = region.getMajor();
        minor = region.getMinor();
        // The region holds milliseconds.
        showOnceInSeconds = (int) (region.getShowOnceInSeconds() / 1000);
        showOnceInSecondsEnter = (int) (region.getShowOnceInSecondsEnter() / 1000);
        showOnceInSecondsExit = (int) (region.getShowOnceInSecondsExit() / 1000);

        // Turns each map entry into an Action built from its key and value, and emits those
        // Actions one by one so flatMap can merge several maps.
        Func1<Map<String, String>, Observable<Action>> getActionsFromMap = new Func1<Map<String, String>, Observable<Action>>() {
            @Override
            public Observable<Action> call(Map<String, String> map) {
                ArrayList<Action> actions = new ArrayList<Action>();
                for (String key : map.keySet()) {
                    actions.add(new Action(key, map.get(key)));
                }

                return Observable.from(actions);
            }
        };

        // Collects the Actions of every map in the region's list into one list;
        // toBlocking().single() waits on the calling thread for that list.
        List<Action> inActions = Observable.from(region.getActions())
                .flatMap(getActionsFromMap)
                .toList()
                .toBlocking()
                .single();
        events.add(new AFEvent("nearBeacon", AFEventScope.preview, inActions));

        List<Action> enterActions = Observable.from(region.getEnterRegionActions())
                .flatMap(getActionsFromMap)
                .toList()
                .toBlocking()
                .single();
        events.add(new AFEvent("enterBeacon", AFEventScope.preview, enterActions));

        List<Action> exitActions = Observable.from(region.getExitRegionActions())
                .flatMap(getActionsFromMap)
                .toList()
                .toBlocking()
                .single();
        events.add(new AFEvent("exitBeacon", AFEventScope.preview, exitActions));
    }

    /**
     * Each field takes whatever the JSON wrapper returns for its key.
     */
    public BeaconConfig(JSON json) {
        this.uuid = json.getString("uuid");
        this.major = json.getInteger("major");
        this.minor = json.getInteger("minor");
        this.latitude = json.getDouble("latitude");
        this.longitude = json.getDouble("longitude");
        this.radius = json.getInteger("radius");
        this.showOnceInSeconds = json.getInteger("showOnceInSeconds");
        this.showOnceInSecondsEnter = json.getInteger("showOnceInSecondsEnter");
        this.showOnceInSecondsExit = json.getInteger("showOnceInSecondsExit");
        this.showWhileInBackground = json.getBoolean("showWhileInBackground");
        this.events = json.getEvents("events");
    }


    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes a 1 or 0 presence byte before each nullable field, and the value only when it is
        // non-null.
        parcel.writeByte((byte) (uuid != null ? 1 : 0));
        if (uuid != null) {
            parcel.writeString(uuid);
        }
        parcel.writeByte((byte) (major != null ? 1 : 0));
        if (major != null) {
            parcel.writeInt(major);
        }
        parcel.writeByte((byte) (minor != null ? 1 : 0));
        if (minor != null) {
            parcel.writeInt(minor);
        }
        parcel.writeByte((byte) (latitude != null ? 1 : 0));
        if (latitude != null) {
            parcel.writeDouble(latitude);
        }
        parcel.writeByte((byte) (longitude != null ? 1 : 0));
        if (longitude != null) {
            parcel.writeDouble(longitude);
        }
        parcel.writeByte((byte) (radius != null ? 1 : 0));
        if (radius != null) {
            parcel.writeInt(radius);
        }
        parcel.writeByte((byte) (showOnceInSeconds != null ? 1 : 0));
        if (showOnceInSeconds != null) {
            parcel.writeInt(showOnceInSeconds);
        }
        parcel.writeByte((byte) (showOnceInSecondsEnter != null ? 1 : 0));
        if (showOnceInSecondsEnter != null) {
            parcel.writeInt(showOnceInSecondsEnter);
        }
        parcel.writeByte((byte) (showOnceInSecondsExit != null ? 1 : 0));
        if (showOnceInSecondsExit != null) {
            parcel.writeInt(showOnceInSecondsExit);
        }
        parcel.writeByte((byte) (showWhileInBackground != null ? 1 : 0));
        if (showWhileInBackground != null) {
            parcel.writeByte((byte) (showWhileInBackground ? 1 : 0));
        }
        parcel.writeList(events);
    }

    /**
     * Android uses this static CREATOR to rebuild instances and typed arrays from a Parcel.
     */
    public static final Parcelable.Creator<BeaconConfig> CREATOR = new Parcelable.Creator<BeaconConfig>() {
        @Override
        public BeaconConfig createFromParcel(Parcel in) {
            return new BeaconConfig(in);
        }

        @Override
        public BeaconConfig[] newArray(int size) {
            return new BeaconConfig[size];
        }
    };
}
