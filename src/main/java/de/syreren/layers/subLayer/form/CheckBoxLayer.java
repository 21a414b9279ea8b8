/*
 * Form layer for a checkbox that adds a scale type, a list of image strings and a list of Value
 * objects to FormLayer's state. Data comes in from JSON or a Parcel and goes out through
 * writeToParcel. Between layers it moves through copy and merge, where another CheckBoxLayer's set
 * values overlay a copy of this one.
 */
package de.syreren.layers.subLayer.form;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.enums.AFScaleType;
import de.syreren.layers.Layer;
import de.syreren.layers.Value;
import de.syreren.net.AFJSONObject;

import java.util.ArrayList;
import java.util.List;

public class CheckBoxLayer extends FormLayer {

    private AFScaleType scaleType;

    private List<String> images = new ArrayList<>();

    private List<Value> values = new ArrayList<>();

    public CheckBoxLayer() {
    }

    public CheckBoxLayer(Parcel in) {
        super(in);

        // scaleType is optional: a flag byte, then a serialized value only when the flag is 1. The
        // two lists are always written, so they carry no flag.
        if (in.readByte() > 0) {
            scaleType = (AFScaleType) in.readSerializable();
        }

        // Items are appended into the initializer-created lists. Both lists must be read after
        // scaleType, matching the write order.
        in.readList(images, String.class.getClassLoader());
        in.readList(values, Value.class.getClassLoader());
    }

    public CheckBoxLayer(AFJSONObject jsonObject) {
        super(jsonObject);

        this.scaleType = jsonObject.getAFScaleType("scaleType");
        this.images = jsonObject.getListString("images");
        this.values = jsonObject.getListValue("values");
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeByte((byte) (scaleType != null ? 1 : 0));

        if (scaleType != null) {
            parcel.writeSerializable(scaleType);
        }
        parcel.writeList(images);
        parcel.writeList(values);
    }

    public AFScaleType getScaleType() {
        return scaleType;
    }

    public List<String> getImages() {
        return images;
    }

    public List<Value> getValues() {
        return values;
    }

    @Override
    public CheckBoxLayer copy() {
        CheckBoxLayer copy = new CheckBoxLayer();

        super.copy(copy);

        copy.scaleType = this.scaleType;
        // The lists are shared with the copy, not duplicated.
        copy.images = this.images;
        copy.values = this.values;

        return copy;
    }

    @Override
    public CheckBoxLayer merge(Layer layer) {
        CheckBoxLayer result = copy();
        merge(result, layer);

        if (layer instanceof CheckBoxLayer) {
            CheckBoxLayer likeLayer = (CheckBoxLayer) layer;

            // scaleType overrides when non-null, and the lists override only when non-empty.
            // Example: merging a layer with images [a] and an empty values list gives images [a]
            // and keeps this layer's values.
            if (likeLayer.scaleType != null) result.scaleType = likeLayer.scaleType;
            if (likeLayer.images != null && likeLayer.images.size() > 0) result.images = likeLayer.images;
            if (likeLayer.values != null && likeLayer.values.size() > 0) result.values = likeLayer.values;
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CheckBoxLayer that = (CheckBoxLayer) o;

        // scaleType is compared by reference, not with equals.
        if (scaleType != that.scaleType) return false;
        if (images != null ? !images.equals(that.images) : that.images != null) return false;
        return !(values != null ? !values.equals(that.values) : that.values != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (scaleType != null ? scaleType.hashCode() : 0);
        result = 31 * result + (images != null ? images.hashCode() : 0);
        result = 31 * result + (values != null ? values.hashCode() : 0);
        return result;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public CheckBoxLayer createFromParcel(Parcel in) {
            return new CheckBoxLayer(in);
        }

        @Override
        public CheckBoxLayer[] newArray(int size) {
            return new CheckBoxLayer[size];
        }
    };
}
