/*
 * Form layer for date entry that adds a picker mode and four optional strings to FormLayer's
 * state: display format, format, title and a form display key. Each value can be loaded from JSON,
 * or round-tripped through a Parcel with a presence byte per field. It can also be copied onto a
 * fresh instance, or overlaid from another DatePickerLayer by merge. copy uses the no-argument
 * constructor and then fills every field itself.
 */
package de.syreren.layers.subLayer.form;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.enums.DatePickerMode;
import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;

public class DatePickerLayer extends FormLayer {

    private DatePickerMode dateMode;
    private String displayFormat;
    private String format;
    private String title;
    private String formDisplayKey;

    public DatePickerLayer(AFJSONObject json) {
        super(json);

        // super(json) loads the superclass fields first. These five take whatever the JSON getters
        // return for each key.
        dateMode = json.getDatePickerMode("dateMode");
        displayFormat = json.getString("displayFormat");
        format = json.getString("format");
        title= json.getString("title");
        formDisplayKey = json.getString("formDisplayKey");
    }

    /**
     * Reads in the same order writeToParcel writes: superclass data, then dateMode, displayFormat,
     * format, title and formDisplayKey, each behind a flag byte. A field whose flag is 0 stays
     * null.
     */
    public DatePickerLayer(Parcel in) {
        super(in);

        if (in.readByte() > 0) {
            // The mode travels through Java serialization and is cast back, so the value written
            // must be a DatePickerMode.
            dateMode = (DatePickerMode) in.readSerializable();
        }

        if (in.readByte() > 0) {
            displayFormat = in.readString();
        }

        if (in.readByte() > 0) {
            format = in.readString();
        }

        if (in.readByte() > 0) {
            title = in.readString();
        }

        if (in.readByte() > 0) {
            formDisplayKey = in.readString();
        }
    }

    public DatePickerLayer() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        // A 0 flag with no value lets a null field come back as null. Any change to the order here
        // must be mirrored in the Parcel constructor.
        parcel.writeByte((byte) (dateMode != null ? 1 : 0));

        if (dateMode != null) {
            parcel.writeSerializable(dateMode);
        }

        parcel.writeByte((byte) (displayFormat != null ? 1 : 0));

        if (displayFormat != null) {
            parcel.writeString(displayFormat);
        }

        parcel.writeByte((byte) (format != null ? 1 : 0));

        if (format != null) {
            parcel.writeString(format);
        }

        parcel.writeByte((byte) (title != null ? 1 : 0));

        if (title != null) {
            parcel.writeString(title);
        }

        parcel.writeByte((byte) (formDisplayKey != null ? 1 : 0));

        if (formDisplayKey != null) {
            parcel.writeString(formDisplayKey);
        }
    }

    @Override
    public DatePickerLayer copy() {
        DatePickerLayer copy = new DatePickerLayer();

        // super.copy fills the FormLayer and Layer fields on the new instance. The mode and the
        // strings below are shared references.
        super.copy(copy);

        copy.dateMode = dateMode;
        copy.displayFormat = displayFormat;
        copy.format = format;
        copy.title = title;
        copy.formDisplayKey = formDisplayKey;

        return copy;
    }

    @Override
    public DatePickerLayer merge(Layer layer) {
        DatePickerLayer result = copy();
        merge(result, layer);

        if (layer instanceof DatePickerLayer) {
            DatePickerLayer likeLayer = (DatePickerLayer) layer;

            // A field of the other layer wins only when it is non-null, so merge cannot clear a
            // value. Example: this layer has title "A" and format "B". Merging a layer with title
            // "C" and a null format yields title "C" and format "B".
            if (likeLayer.dateMode != null) result.dateMode = likeLayer.dateMode;
            if (likeLayer.displayFormat != null) result.displayFormat = likeLayer.displayFormat;
            if (likeLayer.format != null) result.format = likeLayer.format;
            if (likeLayer.title != null) result.title = likeLayer.title;
            if (likeLayer.formDisplayKey != null) result.formDisplayKey = likeLayer.formDisplayKey;
        }

        return result;
    }

    public DatePickerMode getDateMode() {
        return dateMode;
    }

    public String getDisplayFormat() {
        return displayFormat;
    }

    public String getFormat() {
        return format;
    }

    public String getTitle() {
        return title;
    }

    public String getFormDisplayKey() {
        return formDisplayKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DatePickerLayer that = (DatePickerLayer) o;

        // dateMode is compared by reference, and the strings use null-safe equals.
        if (dateMode != that.dateMode) return false;
        if (displayFormat != null ? !displayFormat.equals(that.displayFormat) : that.displayFormat != null)
            return false;
        if (format != null ? !format.equals(that.format) : that.format != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null)
            return false;
        return !(formDisplayKey != null ? !formDisplayKey.equals(that.formDisplayKey) : that.formDisplayKey != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Hashes the fields in the same order as equals, starting from the superclass hash.
        result = 31 * result + (dateMode != null ? dateMode.hashCode() : 0);
        result = 31 * result + (displayFormat != null ? displayFormat.hashCode() : 0);
        result = 31 * result + (format != null ? format.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (formDisplayKey != null ? formDisplayKey.hashCode() : 0);
        return result;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public DatePickerLayer createFromParcel(Parcel in) {
            return new DatePickerLayer(in);
        }

        @Override
        public DatePickerLayer[] newArray(int size) {
            return new DatePickerLayer[size];
        }
    };
}
