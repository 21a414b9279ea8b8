/*
 * Holds an image layer whose only field beyond the base Layer is an optional scale type. It is
 * built from JSON or a Parcel; in the Parcel the scale type follows the base data as a presence
 * byte plus a serialized value. merge lets a set scale type from another ImageLayer replace this
 * one.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.enums.AFScaleType;
import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;

@SuppressWarnings("unused")
public class ImageLayer extends Layer {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ImageLayer createFromParcel(Parcel in) {
            return new ImageLayer(in);
        }

        public ImageLayer[] newArray(int size) {
            return new ImageLayer[size];
        }
    };

    private AFScaleType scaleType;

    public AFScaleType getScaleType() {
        return scaleType;
    }

    public ImageLayer(AFJSONObject jsonObject) {
        super(jsonObject);

        scaleType = jsonObject.getAFScaleType("scaleType");
    }

    public ImageLayer(final Parcel in) {
        super(in);

        // A positive byte means writeToParcel wrote a scale type after it; zero leaves scaleType
        // null.
        byte scaleTypeRead = in.readByte();
        if (scaleTypeRead > 0) {
            scaleType = (AFScaleType) in.readSerializable();
        }
    }

    public ImageLayer() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeByte((byte) (scaleType != null ? 1 : 0));
        if (scaleType != null) {
            parcel.writeSerializable(scaleType);
        }
    }

    @Override
    public ImageLayer copy() {
        // The no-arg constructor gives an empty layer that super.copy fills with the base fields
        // before scaleType is set.
        ImageLayer imageLayer = new ImageLayer();

        super.copy(imageLayer);
        imageLayer.scaleType = this.scaleType;

        return imageLayer;
    }

    @Override
    public ImageLayer merge(Layer layer) {
        ImageLayer imageLayer = copy();

        super.merge(imageLayer, layer);
        // A source that is not an ImageLayer merges only base fields; a null source scaleType
        // keeps the current one.
        if (layer instanceof ImageLayer) {
            ImageLayer src = (ImageLayer) layer;
            if (src.scaleType != null)
                imageLayer.scaleType = src.scaleType;
        }

        return imageLayer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ImageLayer that = (ImageLayer) o;

        return scaleType == that.scaleType;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (scaleType != null ? scaleType.hashCode() : 0);
        return result;
    }
}
