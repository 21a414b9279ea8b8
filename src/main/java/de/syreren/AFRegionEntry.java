/*
 * Holds one region entry: a uuid with major and minor numbers, a background flag, three repeat
 * intervals and three lists of string-keyed actions. The JSON constructor fills it from a
 * configuration object, where intervals arrive in seconds and are stored in milliseconds.
 * writeToParcel and the private Parcel constructor carry the same fields between Android
 * components in one fixed order. Equality and hashing look only at uuid, major and minor, so
 * entries with different intervals or actions still count as the same region in sets and maps.
 */
package de.syreren;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AFRegionEntry implements Parcelable {

	private String uuid = "";
	private int major = 0;
	private int minor = 0;
	private boolean showWhileInBackground = true;
	// intervals are kept in milliseconds
	private long showOnceInSeconds = 10000000;
    /**
     * The 10000000 ms default stays when the JSON omits the key; the enter and exit intervals come
     * only from their own keys and never take the value of showOnceInSeconds.
     */
    private long showOnceInSecondsEnter = 10000000;
    private long showOnceInSecondsExit = 10000000;
	/**
	 * Each action is a flat map from its JSON keys to string values; the lists start empty and
	 * both constructors fill them in place.
	 */
	private List<Map<String, String>> actions = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> enterRegionActions = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> exitRegionActions = new ArrayList<Map<String, String>>();

	
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so the two must change
	 * together; the boolean arrives as an int where 1 means true, and readList appends into the
	 * still-empty lists.
	 */
	private AFRegionEntry(Parcel in) {
		uuid = in.readString();
		major = in.readInt();
		minor = in.readInt();
		showWhileInBackground = in.readInt() == 1;
		showOnceInSeconds = in.readLong();
        showOnceInSecondsEnter = in.readLong();
        showOnceInSecondsExit = in.readLong();
		in.readList(actions, AFRegionEntry.class.getClassLoader());
        in.readList(enterRegionActions, AFRegionEntry.class.getClassLoader());
        in.readList(exitRegionActions, AFRegionEntry.class.getClassLoader());
	}
	
	/**
	 * Every key is optional: a missing key keeps the field default, and a value of the wrong type
	 * prints its stack trace and also keeps the default, so one bad field does not stop the rest
	 * from being read.
	 */
	AFRegionEntry(JSONObject jo) {
		if (jo.has("uuid")) {
			try {
				uuid = jo.getString("uuid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (jo.has("major")) {
			try {
				major = jo.getInt("major");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (jo.has("minor")) {
			try {
				minor = jo.getInt("minor");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (jo.has("showWhileInBackground")) {
			try {
				showWhileInBackground = jo.getBoolean("showWhileInBackground");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (jo.has("showOnceInSeconds")) {
			try {
				// Seconds become milliseconds, e.g. 30 gives 30000.
				showOnceInSeconds = jo.getLong("showOnceInSeconds") * 1000;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

        if (jo.has("showOnceInSecondsEnter")) {
            try {
                showOnceInSecondsEnter = jo.getLong("showOnceInSecondsEnter") * 1000;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jo.has("showOnceInSecondsExit")) {
            try {
                showOnceInSecondsExit = jo.getLong("showOnceInSecondsExit") * 1000;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

		// One try covers the whole array, so if the third element is not an object, the first two
		// maps stay in the list and the rest are skipped.
		if (jo.has("actions")) {
			try {
				JSONArray a = jo.getJSONArray("actions");
				for (int i = 0; i < a.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					JSONObject action = a.getJSONObject(i);
					Iterator<String> keys = action.keys();
					while (keys.hasNext()) {
						String k = keys.next();
						// getString turns non-string values such as numbers into their text form,
						// so every value stored is a String.
						String v = action.getString(k);
						map.put(k, v);
					}
					actions.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

        // Parsed the same way as actions; the exit list below follows the same steps.
        if (jo.has("enterRegionActions")) {
            try {
                JSONArray a = jo.getJSONArray("enterRegionActions");
                for (int i = 0; i < a.length(); i++) {
                    Map<String, String> map = new HashMap<String, String>();
                    JSONObject action = a.getJSONObject(i);
                    Iterator<String> keys = action.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        String v = action.getString(k);
                        map.put(k, v);
                    }
                    enterRegionActions.add(map);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jo.has("exitRegionActions")) {
            try {
                JSONArray a = jo.getJSONArray("exitRegionActions");
                for (int i = 0; i < a.length(); i++) {
                    Map<String, String> map = new HashMap<String, String>();
                    JSONObject action = a.getJSONObject(i);
                    Iterator<String> keys = action.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        String v = action.getString(k);
                        map.put(k, v);
                    }
                    exitRegionActions.add(map);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
	}
	
	
	String getUuid() {
		return uuid;
	}

	int getMajor() {
		return major;
	}

	int getMinor() {
		return minor;
	}

	long getShowOnceInSeconds() {
		return showOnceInSeconds;
	}

    long getShowOnceInSecondsEnter() {
        return showOnceInSecondsEnter;
    }

    long getShowOnceInSecondsExit() {
        return showOnceInSecondsExit;
    }

	public List<Map<String, String>> getActions() {
		return actions;
	}

    List<Map<String, String>> getEnterRegionActions() {
        return enterRegionActions;
    }

    List<Map<String, String>> getExitRegionActions() {
        return exitRegionActions;
    }

        
	/**
	 * Android uses this creator to rebuild entries through the private Parcel constructor and to
	 * allocate typed arrays.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
	    public AFRegionEntry createFromParcel(Parcel in) {
	        return new AFRegionEntry(in);
	    }
	
	    public AFRegionEntry[] newArray(int size) {
	        return new AFRegionEntry[size];
	    }
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uuid);
		dest.writeInt(major);
		dest.writeInt(minor);
		dest.writeInt(showWhileInBackground ? 1 : 0);
		dest.writeLong(showOnceInSeconds);
        dest.writeLong(showOnceInSecondsEnter);
        dest.writeLong(showOnceInSecondsExit);
		dest.writeList(actions);
        dest.writeList(enterRegionActions);
        dest.writeList(exitRegionActions);
	}

	@Override
	public boolean equals(Object o) {
		// Only uuid, major and minor decide equality; an entry whose uuid is null equals no entry,
		// not even itself.
		if (o instanceof AFRegionEntry) {
			AFRegionEntry entry = (AFRegionEntry) o;
			return uuid != null && uuid.equals(entry.uuid) && major == entry.major && minor == entry.minor;  
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Summing gives equal entries equal hashes, though different pairs can collide, e.g. major
		// 1 minor 2 and major 2 minor 1.
		return (uuid == null ? 0 : uuid.hashCode()) + major + minor;
	}
	

}
