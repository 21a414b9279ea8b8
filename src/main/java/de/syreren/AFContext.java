/*
 * Holds the app's platform settings, such as tracking ids, push URL, cache sizes, beacon config,
 * splash behaviour, and base and update URLs. It reads them from a JSON settings object and passes
 * them between Android components as a Parcel. The JSON constructor unwraps an optional "settings"
 * object and reads each optional number or boolean in its own try, so a bad value leaves only that
 * field unset. writeToParcel writes most fields behind a presence byte, and merge reads them back
 * in the same order, so the two methods must change together. equals and hashCode cover every
 * field.
 */
package de.syreren;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.net.AFJSONObject;
import de.syreren.utils.SystemHelper;

import org.json.JSONException;

/**
 * AFContext object describes the platform settings of the app
 */
public class AFContext implements Parcelable {
    /**
     * Nullable; null means not set and is written to the parcel with a presence byte of 0.
     */
    String FacebookAppId;
    String GoogleTrackerId;
    String GooglePlayServicesApiId;
    /**
     * Boxed so that null can mean the settings did not specify push.
     */
    Boolean EnablePush;
    String PushUrl;
    String AdMobId;
    String CachedUrls;
    String ProfileUrl;
    /**
     * Still read from JSON, parcelled, compared and hashed like the other cache sizes.
     */
    @Deprecated
    Integer DiskCacheSize;
    /**
     * Like the web and image sizes below, null when the key is absent or its value is not read as
     * an integer.
     */
    Integer jsonCacheSize;
    Integer webCacheSize;
    Integer imageCacheSize;
    /**
     * Starts as an empty config and is replaced only by a parsed or parcelled one.
     */
    AFBeaconConfig beacon = new AFBeaconConfig();
    String lockScreenNodeUrl;
    Integer splashMinSeconds;
    /**
     * This and the next two are primitives, so they default to false and are parcelled without a
     * presence byte.
     */
    boolean splashOnResume;
    boolean trackUser;
    boolean settingAnonymizeTrackingIP = false;
    String baseUrl;
    String updateUrl;
    /**
     * Read with getInt, unlike the other numbers, which use getInteger.
     */
    Integer updateInterval;

    /**
     * Default constructor
     */
    public AFContext() {}

    /**
     * Deserialization constructor
     */
    public AFContext(Parcel parcel) {
        // Merging into a fresh instance leaves fields that the parcel marks absent at their
        // defaults: null, false or the empty beacon config.
        merge(parcel);
    }

    /**
     * Constructor
     *
     * @param json JSON object containing settings for a AFContext instance
     */
    public AFContext(AFJSONObject json) {
        // A null json gives the same all-default object as the default constructor.
        if (json != null) {
            // Settings may be nested in a "settings" object
            if (json.has("settings")) {
                // All later keys are read from the nested object, so top-level keys beside
                // "settings" are ignored.
                json = json.getJSONObject("settings");
            }

            // String fields here and below are read with no has check and no catch, unlike the
            // optional numbers and booleans.
            FacebookAppId = json.getString("facebookAppId");
            GoogleTrackerId = json.getString("googleTrackerId");
            GooglePlayServicesApiId = json.getString("googlePlayServicesApiId");
            try {
                // The has check skips absent keys, and the catch leaves EnablePush null when the
                // value cannot be read as a boolean.
                if (json.has("enablePush")) {
                    EnablePush = json.getBoolean("enablePush");
                }
            } catch (JSONException e) {
                // explicit optional member
            }
            PushUrl = json.getString("pushUrl");
            AdMobId = json.getString("adMobId");
            CachedUrls = json.getString("cachedUrls");
            ProfileUrl = json.getString("profileUrl");
            try {
                if (json.has("diskCacheSize")) {
                    DiskCacheSize = json.getInteger("diskCacheSize");
                }
            } catch (JSONException e) {
                // explicit optional member
            }
            try {
                if (json.has("jsonCacheSize")) {
                    jsonCacheSize = json.getInteger("jsonCacheSize");
                }
            } catch (JSONException e) {
                // explicit optional member
            }
            try {
                if (json.has("webCacheSize")) {
                    webCacheSize = json.getInteger("webCacheSize");
                }
            } catch (JSONException e) {
                // explicit optional member
            }
            try {
                if (json.has("imageCacheSize")) {
                    imageCacheSize = json.getInteger("imageCacheSize");
                }
            } catch (JSONException e) {
                // explicit optional member
            }
            // When no beacon object is returned, the default empty config stays in place.
            AFJSONObject beaconJSON = json.getJSONObject("beacon");
            if (beaconJSON != null) {
                this.beacon = new AFBeaconConfig(beaconJSON);
            }
            lockScreenNodeUrl = json.getString("lockScreenNodeUrl");
            try {
                if (json.has("splashMinSeconds")) {
                    splashMinSeconds = json.getInteger("splashMinSeconds");
                }
            } catch (JSONException e) {
                // explicit optional member
            }
            try {
                if (json.has("splashOnResume")) {
                    // A primitive boolean, so it stays false when the key is absent or its value
                    // is bad; trackUser and settingAnonymizeTrackingIP behave the same.
                    splashOnResume = json.getBoolean("splashOnResume");
                }
            } catch (JSONException e) {
                // explicit optional member
            }
            try {
                if (json.has("trackUser")) {
                    trackUser = json.getBoolean("trackUser");
                }
            } catch (JSONException e) {
                // explicit optional member
            }
            try {
                if (json.has("anonymizeTrackingIP")) {
                    settingAnonymizeTrackingIP = json.getBoolean("anonymizeTrackingIP");
                }
            } catch (JSONException e) {
                // explicit optional member
            }
            baseUrl = json.getString("baseUrl");
            updateUrl = json.getString("updateUrl");
            try {
                if (json.has("updateInterval")) {
                    // Parse failures leave updateInterval null, the same value it has when the key
                    // is absent.
                    updateInterval = json.getInt("updateInterval");
                }
            } catch (JSONException e) {
                // explicit optional member
            }
        }
    }

    /**
     * Google tracker id from the settings
     *
     * @return The current Google tracker id.
     */
    public String getGoogleTrackerId() {
        return GoogleTrackerId;
    }

    /**
     * Is network push enabled in the settings
     *
     * @return Returns true if network push is enabled for this app.
     */
    public Boolean getEnablePush() {
        // May be null; unboxing it straight into a boolean throws NullPointerException.
        return EnablePush;
    }

    /**
     * Url for registering device for push notifications
     *
     * @return Url for registering device for push notifications or null if not available/defined
     */
    public String getPushUrl() {
        return PushUrl;
    }

    /**
     * CachedUrls from the settings
     *
     * @return The current CachedUrls
     */
    public String getCachedUrls() {
        return CachedUrls;
    }

    /**
     * JSON document cache size
     *
     * @return The current JSON cache size
     */
    public Integer getJsonCacheSize() {
        return jsonCacheSize;
    }

    /**
     * Web cache size
     *
     * @return The current web cache size
     */
    public Integer getWebCacheSize() {
        return webCacheSize;
    }

    /**
     * Image cache size
     *
     * @return The current image cache size
     */
    public Integer getImageCacheSize() {
        return imageCacheSize;
    }

    /**
     * Beacon configuration from the settings
     *
     * @return The current beacon configuration
     */
    public AFBeaconConfig getBeacon() {
        return beacon;
    }

    /**
     * Url to lock screen content
     *
     * @return The current lock screen configuration
     */
    public String getLockScreenNodeUrl() {
        return lockScreenNodeUrl;
    }

    /**
     * Minimum delay for showing splash screen
     *
     * @return The current minimum splash delay in seconds or null if not specified
     */
    public Integer getSplashMinSeconds() {
        // Null unless the settings or a parcel supplied a value.
        return splashMinSeconds;
    }

    /**
     * Display splash screen on app resume.
     *
     * @return Returns true if the splash screen should be displayed on app resume
     */
    public boolean getSplashOnResume() {
        return splashOnResume;
    }

    /**
     * Tracking of the user
     *
     * @return The current information if tracking of the user is allowed.
     */
    public boolean getTrackUser() {
        return trackUser;
    }

    /**
     * Returns true if tracking calls must use an anonymized IP.
     */
    public boolean getSettingAnonymizeTrackingIP() {
        return settingAnonymizeTrackingIP;
    }

    /**
     * Base URL string
     *
     * @return The URL string
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * URL string for app update request
     *
     * @return The URL string
     */
    public String getUpdateUrl() {
        return updateUrl;
    }

    /**
     * Interval for the update task
     *
     * @return Interval
     */
    public Integer getUpdateInterval() {
        // Null when no interval was configured.
        return updateInterval;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. For most fields it reads a
     * presence byte and then the value slot, and it always reads the slot so later reads stay
     * aligned. It assigns the value only when the byte is positive. For example, a sender with
     * PushUrl null writes byte 0 and then a placeholder string; merge consumes the placeholder and
     * keeps its own PushUrl.
     */
    public void merge(Parcel parcel) {
        byte tmp = parcel.readByte();
        String FacebookAppIdTemp = parcel.readString();
        if (tmp > 0) {
            FacebookAppId = FacebookAppIdTemp;
        }
        tmp = parcel.readByte();
        String GoogleTrackerIdTemp = parcel.readString();
        if (tmp > 0) {
            GoogleTrackerId = GoogleTrackerIdTemp;
        }
        tmp = parcel.readByte();
        String GooglePlayServicesApiIdTemp = parcel.readString();
        if (tmp > 0) {
            GooglePlayServicesApiId = GooglePlayServicesApiIdTemp;
        }
        tmp = parcel.readByte();
        // The value slot is an int; 1 gives true and any other value gives false.
        Boolean EnablePushTemp = parcel.readInt() == 1;
        if (tmp > 0) {
            EnablePush = EnablePushTemp;
        }
        tmp = parcel.readByte();
        String PushUrlTemp = parcel.readString();
        if (tmp > 0) {
            PushUrl = PushUrlTemp;
        }
        tmp = parcel.readByte();
        String AdMobIdTemp = parcel.readString();
        if (tmp > 0) {
            AdMobId = AdMobIdTemp;
        }
        tmp = parcel.readByte();
        String CachedUrlsTemp = parcel.readString();
        if (tmp > 0) {
            CachedUrls = CachedUrlsTemp;
        }
        tmp = parcel.readByte();
        String ProfileUrlTemp = parcel.readString();
        if (tmp > 0) {
            ProfileUrl = ProfileUrlTemp;
        }
        tmp = parcel.readByte();
        // Primitive ints are boxed here; the slot is consumed even when the byte is 0.
        Integer DiskCacheSizeTemp = parcel.readInt();
        if (tmp > 0) {
            DiskCacheSize = DiskCacheSizeTemp;
        }
        tmp = parcel.readByte();
        Integer jsonCacheSizeTemp = parcel.readInt();
        if (tmp > 0) {
            jsonCacheSize = jsonCacheSizeTemp;
        }
        tmp = parcel.readByte();
        Integer webCacheSizeTemp = parcel.readInt();
        if (tmp > 0) {
            webCacheSize = webCacheSizeTemp;
        }
        tmp = parcel.readByte();
        Integer imageCacheSizeTemp = parcel.readInt();
        if (tmp > 0) {
            imageCacheSize = imageCacheSizeTemp;
        }
        tmp = parcel.readByte();
        // Restored through AFBeaconConfig's CREATOR, which reads the flag and region list that its
        // writeToParcel wrote.
        AFBeaconConfig beaconTemp = parcel.readParcelable(AFBeaconConfig.class.getClassLoader());
        if (tmp > 0) {
            beacon = beaconTemp;
        }
        tmp = parcel.readByte();
        String lockScreenNodeUrlTemp = parcel.readString();
        if (tmp > 0) {
            lockScreenNodeUrl = lockScreenNodeUrlTemp;
        }
        tmp = parcel.readByte();
        Integer splashMinSecondsTemp = parcel.readInt();
        if (tmp > 0) {
            splashMinSeconds = splashMinSecondsTemp;
        }
        // The three booleans have no presence byte, so each is always overwritten: a byte of 1
        // gives true, anything else gives false.
        splashOnResume = parcel.readByte() == (byte) 1;
        trackUser = parcel.readByte() == (byte) 1;
        settingAnonymizeTrackingIP = parcel.readByte() == (byte) 1;
        tmp = parcel.readByte();
        // baseUrl's string is always written, even when null, so it is read unconditionally like
        // the slots above.
        String baseUrlTmp = parcel.readString();
        if (tmp > 0) {
            baseUrl = baseUrlTmp;
        }
        // updateUrl and updateInterval differ from the rest: their value is written only when
        // present, so it must be read only when the byte is positive, or the reads would fall out
        // of step with the data.
        if (parcel.readByte() > 0) {
            updateUrl = parcel.readString();
        }
        if (parcel.readByte() > 0) {
            updateInterval = parcel.readInt();
        }
    }

    /**
     * Parcel tooling for object serialization
     * @hide
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        // Builds a new instance through the Parcel constructor, which merges into default fields.
        @Override
        public AFContext createFromParcel( Parcel p ) {
            return new AFContext( p );
        }
        public AFContext[] newArray( int sz ) {
            return new AFContext[sz];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel tooling for object serialization
     * @hide
     */
    @Override
    public void writeToParcel( Parcel parcel, int flags ) {
        // For most fields, writes a presence byte (0 for null, 1 otherwise) and then a value slot
        // through SystemHelper.getValue. The slot is written even when the field is null, matching
        // merge, which always reads it.
        parcel.writeByte((byte) (FacebookAppId == null ? 0 : 1));
        parcel.writeString(SystemHelper.getValue(FacebookAppId));
        parcel.writeByte((byte) (GoogleTrackerId == null ? 0 : 1));
        parcel.writeString(SystemHelper.getValue(GoogleTrackerId));
        parcel.writeByte((byte) (GooglePlayServicesApiId == null ? 0 : 1));
        parcel.writeString(SystemHelper.getValue(GooglePlayServicesApiId));
        parcel.writeByte((byte) (EnablePush == null ? 0 : 1));
        // The Boolean goes through getValue to an int, which merge compares with 1.
        parcel.writeInt(SystemHelper.getValue(EnablePush));
        parcel.writeByte((byte) (PushUrl == null ? 0 : 1));
        parcel.writeString(SystemHelper.getValue(PushUrl));
        parcel.writeByte((byte) (AdMobId == null ? 0 : 1));
        parcel.writeString(SystemHelper.getValue(AdMobId));
        parcel.writeByte((byte) (CachedUrls == null ? 0 : 1));
        parcel.writeString(SystemHelper.getValue(CachedUrls));
        parcel.writeByte((byte) (ProfileUrl == null ? 0 : 1));
        parcel.writeString(SystemHelper.getValue(ProfileUrl));
        parcel.writeByte((byte) (DiskCacheSize == null ? 0 : 1));
        parcel.writeInt(SystemHelper.getValue(DiskCacheSize));
        parcel.writeByte((byte) (jsonCacheSize == null ? 0 : 1));
        parcel.writeInt(SystemHelper.getValue(jsonCacheSize));
        parcel.writeByte((byte) (webCacheSize == null ? 0 : 1));
        parcel.writeInt(SystemHelper.getValue(webCacheSize));
        parcel.writeByte((byte) (imageCacheSize == null ? 0 : 1));
        parcel.writeInt(SystemHelper.getValue(imageCacheSize));
        // A null beacon writes byte 0 followed by writeParcelable's null marker, and merge then
        // keeps its default config.
        parcel.writeByte((byte) (beacon == null ? 0 : 1));
        parcel.writeParcelable(beacon, flags);
        parcel.writeByte((byte) (lockScreenNodeUrl == null ? 0 : 1));
        // Written directly; writeString accepts null, and merge reads this slot regardless of the
        // byte.
        parcel.writeString(lockScreenNodeUrl);
        parcel.writeByte((byte) (splashMinSeconds == null ? 0 : 1));
        parcel.writeInt(SystemHelper.getValue(splashMinSeconds));
        // Booleans are written as a single byte each, with no presence byte, matching merge.
        parcel.writeByte((byte) (splashOnResume ? 1 : 0));
        parcel.writeByte((byte) (trackUser ? 1 : 0));
        parcel.writeByte((byte) (settingAnonymizeTrackingIP ? 1 : 0));
        parcel.writeByte((byte) (baseUrl == null ? 0 : 1));
        parcel.writeString(baseUrl);
        // Written only when present, matching the conditional reads at the end of merge.
        parcel.writeByte((byte) (updateUrl == null ? 0 : 1));
        if (updateUrl != null) {
            parcel.writeString(updateUrl);
        }
        parcel.writeByte((byte) (updateInterval == null ? 0 : 1));
        if (updateInterval != null) {
            parcel.writeInt(updateInterval);
        }
    }

    /**
     * Compares all fields, nullable ones null-safely; beacon is compared through
     * AFBeaconConfig.equals, which checks its flag and region list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AFContext afContext = (AFContext) o;

        if (splashOnResume != afContext.splashOnResume) return false;
        if (trackUser != afContext.trackUser) return false;
        if (settingAnonymizeTrackingIP != afContext.settingAnonymizeTrackingIP) return false;
        if (FacebookAppId != null ? !FacebookAppId.equals(afContext.FacebookAppId) : afContext.FacebookAppId != null)
            return false;
        if (GoogleTrackerId != null ? !GoogleTrackerId.equals(afContext.GoogleTrackerId) : afContext.GoogleTrackerId != null)
            return false;
        if (GooglePlayServicesApiId != null ? !GooglePlayServicesApiId.equals(afContext.GooglePlayServicesApiId) : afContext.GooglePlayServicesApiId != null)
            return false;
        if (EnablePush != null ? !EnablePush.equals(afContext.EnablePush) : afContext.EnablePush != null)
            return false;
        if (PushUrl != null ? !PushUrl.equals(afContext.PushUrl) : afContext.PushUrl != null)
            return false;
        if (AdMobId != null ? !AdMobId.equals(afContext.AdMobId) : afContext.AdMobId != null)
            return false;
        if (CachedUrls != null ? !CachedUrls.equals(afContext.CachedUrls) : afContext.CachedUrls != null)
            return false;
        if (ProfileUrl != null ? !ProfileUrl.equals(afContext.ProfileUrl) : afContext.ProfileUrl != null)
            return false;
        if (DiskCacheSize != null ? !DiskCacheSize.equals(afContext.DiskCacheSize) : afContext.DiskCacheSize != null)
            return false;
        if (jsonCacheSize != null ? !jsonCacheSize.equals(afContext.jsonCacheSize) : afContext.jsonCacheSize != null)
            return false;
        if (webCacheSize != null ? !webCacheSize.equals(afContext.webCacheSize) : afContext.webCacheSize != null)
            return false;
        if (imageCacheSize != null ? !imageCacheSize.equals(afContext.imageCacheSize) : afContext.imageCacheSize != null)
            return false;
        if (beacon != null ? !beacon.equals(afContext.beacon) : afContext.beacon != null)
            return false;
        if (lockScreenNodeUrl != null ? !lockScreenNodeUrl.equals(afContext.lockScreenNodeUrl) : afContext.lockScreenNodeUrl != null)
            return false;
        if (splashMinSeconds != null ? !splashMinSeconds.equals(afContext.splashMinSeconds) : afContext.splashMinSeconds != null)
            return false;

        if (baseUrl != null ? !baseUrl.equals(afContext.baseUrl) : afContext.baseUrl != null)
            return false;

        if (updateUrl != null ? !updateUrl.equals(afContext.updateUrl) : afContext.updateUrl != null)
            return false;

        if (updateInterval != null ? !updateInterval.equals(afContext.updateInterval) : afContext.updateInterval != null)
            return false;

        return true;
    }

    /**
     * Combines the same fields as equals with the usual multiply-by-31 step, so equal contexts
     * hash alike; null fields add 0, and booleans add 1 or 0.
     */
    @Override
    public int hashCode() {
        int result = FacebookAppId != null ? FacebookAppId.hashCode() : 0;
        result = 31 * result + (GoogleTrackerId != null ? GoogleTrackerId.hashCode() : 0);
        result = 31 * result + (GooglePlayServicesApiId != null ? GooglePlayServicesApiId.hashCode() : 0);
        result = 31 * result + (EnablePush != null ? EnablePush.hashCode() : 0);
        result = 31 * result + (PushUrl != null ? PushUrl.hashCode() : 0);
        result = 31 * result + (AdMobId != null ? AdMobId.hashCode() : 0);
        result = 31 * result + (CachedUrls != null ? CachedUrls.hashCode() : 0);
        result = 31 * result + (ProfileUrl != null ? ProfileUrl.hashCode() : 0);
        result = 31 * result + (DiskCacheSize != null ? DiskCacheSize.hashCode() : 0);
        result = 31 * result + (jsonCacheSize != null ? jsonCacheSize.hashCode() : 0);
        result = 31 * result + (webCacheSize != null ? webCacheSize.hashCode() : 0);
        result = 31 * result + (imageCacheSize != null ? imageCacheSize.hashCode() : 0);
        result = 31 * result + (beacon != null ? beacon.hashCode() : 0);
        result = 31 * result + (lockScreenNodeUrl != null ? lockScreenNodeUrl.hashCode() : 0);
        result = 31 * result + (splashMinSeconds != null ? splashMinSeconds.hashCode() : 0);
        result = 31 * result + (splashOnResume ? 1 : 0);
        result = 31 * result + (trackUser ? 1 : 0);
        result = 31 * result + (settingAnonymizeTrackingIP ? 1 : 0);
        result = 31 * result + (baseUrl != null ? baseUrl.hashCode() : 0);
        result = 31 * result + (updateUrl != null ? updateUrl.hashCode() : 0);
        result = 31 * result + (updateInterval != null ? updateInterval.hashCode() : 0);
        return result;
    }
}
