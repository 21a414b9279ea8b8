/*
 * Holds one picked file: its URI, an optional display URI, its duration in milliseconds, and
 * whether it can be played. Its JSON form wraps each field as an object with a "value" key, and
 * the name is taken from the last path segment of the shown URI.
 */
package de.syreren.views.layer.form.picker;

import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class FileInfo {
    Uri uri;
    Uri displayUri;
    Long duration;

    boolean playable;

    FileInfo(Uri uri, Uri displayUri) {
        this.uri = uri;
        this.displayUri = displayUri;
    }

    String getUid() {
        String uid = "NotSet";
        if (uri != null) {
            // The id is the decimal hash of the URI, so two infos with equal URIs get the same id,
            // and "NotSet" is used when there is no URI.
            uid = Integer.toString(uri.hashCode());
        }
        return uid;
    }

    /**
     * The display URI when there is one, else the URI.
     */
    Uri getShownUri() {
        return this.displayUri != null ? this.displayUri : this.uri;
    }

    JSONObject toJsonObject() {
        JSONObject object = new JSONObject();

        try {
            JSONObject objectValue = new JSONObject();
            // The display URI is serialised in preference to the content URI.
            objectValue.put("value", getShownUri().toString());
            object.put("uri", objectValue);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        try {
            String name = getName();
            // The name key is left out when no path segment exists.
            if (name != null) {
                JSONObject nameValue = new JSONObject();
                nameValue.put("value", name);
                object.put("name", nameValue);
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        if (this.duration != null) {
            try {
                // Milliseconds are converted to minutes and seconds, so 125000 becomes "2:05".
                long durationSeconds = this.duration / 1000;
                long durationMinutes = durationSeconds / 60;
                durationSeconds %= 60;
                JSONObject durationValue = new JSONObject();
                durationValue.put("value", String.format(Locale.GERMANY, "%d:%02d", durationMinutes, durationSeconds));
                object.put("duration", durationValue);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        return object;
    }

    /**
     * Uses the last path segment, so ".../Music/App/rec.mp3" gives "rec.mp3". Returns null when
     * both URIs are null or the path has no segments.
     */
    public String getName() {
        Uri usedUri = null;
        if (this.displayUri != null) {
            usedUri = this.displayUri;
        } else if (this.uri != null) {
            usedUri = this.uri;
        }

        if (usedUri != null) {
            List<String> segments = usedUri.getPathSegments();
            if (segments.size() > 0) {
                return segments.get(segments.size() - 1);
            }
        }

        return null;
    }

    public File getFile() {
        File file = null;

        if (this.uri != null) {
            // Takes only the path part of the content URI and ignores the display URI.
            file = new File(this.uri.getPath());
        }

        return file;
    }
}
