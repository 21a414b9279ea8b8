/*
 * Holds a slider's bounds, step and the colours for its filled and unfilled parts, all nullable,
 * on top of the shared form-layer state. Values come from JSON or from a Parcel. writeToParcel
 * writes each field as a presence byte followed by its value, in the order the Parcel constructor
 * reads them. copy builds a fresh instance through the no-arg constructor, and merge overlays
 * another SliderLayer's non-null fields on that copy. No equals or hashCode is declared here, so
 * those come from the superclass chain.
 */
package de.syreren.layers.subLayer.form;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;

/**
 * Layer for slider where you can move between different values.
 */
public class SliderLayer extends FormLayer {

    /**
     * A null bound or step means "not set"; merge overrides only with non-null values.
     */
    private Double maxValue;
    private Double minValue;
    private Double step;
    private String filledColor;
    private String unfilledColor;

    public SliderLayer(AFJSONObject jsonObject) {
        super(jsonObject);
        maxValue = jsonObject.getDoubleO("maxValue");
        minValue = jsonObject.getDoubleO("minValue");
        step = jsonObject.getDoubleO("step");
        filledColor = jsonObject.getString("filledColor");
        unfilledColor = jsonObject.getString("unfilledColor");
    }

    public SliderLayer(Parcel in) {
        super(in);
        // The presence flag is 1 when a double follows and 0 when the field stays null.
        boolean maxValueNotNull = in.readByte() > 0;
        // The read order (maxValue, minValue, step, filledColor, unfilledColor) must match
        // writeToParcel exactly, or every later field is misread.
        if (maxValueNotNull) {
            maxValue = in.readDouble();
        }
        boolean minValueNotNull = in.readByte() > 0;
        if (minValueNotNull) {
            minValue = in.readDouble();
        }
        boolean stepNotNull = in.readByte() > 0;
        if (stepNotNull) {
            step = in.readDouble();
        }
        boolean filledColorNotNull = in.readByte() > 0;
        if (filledColorNotNull) {
            filledColor = in.readString();
        }
        boolean unfilledColorNotNull = in.readByte() > 0;
        if (unfilledColorNotNull) {
            unfilledColor = in.readString();
        }
    }

    /**
     * Used by copy, which assigns every field afterwards.
     */
    public SliderLayer() {
        super();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // Each field is written as a 1 or 0 flag, and the value follows only when the flag is 1.
        parcel.writeByte((byte) (maxValue != null ? 1 : 0));
        if (maxValue != null) {
            parcel.writeDouble(maxValue);
        }
        parcel.writeByte((byte) (minValue != null ? 1 : 0));
        if (minValue != null) {
            parcel.writeDouble(minValue);
        }
        parcel.writeByte((byte) (step != null ? 1 : 0));
        if (step != null) {
            parcel.writeDouble(step);
        }
        parcel.writeByte((byte) (filledColor != null ? 1 : 0));
        if (filledColor != null) {
            parcel.writeString(filledColor);
        }
        parcel.writeByte((byte) (unfilledColor != null ? 1 : 0));
        if (unfilledColor != null) {
            parcel.writeString(unfilledColor);
        }
    }

    /**
     * Android finds this static field by name when recreating a SliderLayer from a Parcel.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public SliderLayer createFromParcel(Parcel in) {
            return new SliderLayer(in);
        }

        public SliderLayer[] newArray(int size) {
            return new SliderLayer[size];
        }
    };

    public Double getMaxValue() {
        return maxValue;
    }

    public Double getMinValue() {
        return minValue;
    }

    public Double getStep() {
        return step;
    }

    public String getFilledColor() {
        return filledColor;
    }

    public String getUnfilledColor() {
        return unfilledColor;
    }

    @Override
    public SliderLayer copy() {
        // Starts from a fresh instance so that the copy shares no identity with this; the fields
        // below are immutable Double and String references.
        SliderLayer sliderLayer = new SliderLayer();
        super.copy(sliderLayer);
        sliderLayer.maxValue = this.maxValue;
        sliderLayer.minValue = this.minValue;
        sliderLayer.step = this.step;
        sliderLayer.filledColor = this.filledColor;
        sliderLayer.unfilledColor = this.unfilledColor;
        return sliderLayer;
    }

    @Override
    public SliderLayer merge(Layer layer) {
        // Clones, then applies super.merge, then the per-field overrides; this and layer are left
        // unchanged. Example: if this has minValue 0 and maxValue 10 and layer has only maxValue
        // 100, the result has minValue 0 and maxValue 100.
        SliderLayer sliderLayer = this.copy();
        super.merge(sliderLayer, layer);
        // Any other layer type passes only through super.merge.
        if (layer instanceof SliderLayer) {
            SliderLayer sLayer = (SliderLayer) layer;
            if (sLayer.maxValue != null) sliderLayer.maxValue = sLayer.maxValue;
            if (sLayer.minValue != null) sliderLayer.minValue = sLayer.minValue;
            if (sLayer.step != null) sliderLayer.step = sLayer.step;
            if (sLayer.filledColor != null) sliderLayer.filledColor = sLayer.filledColor;
            if (sLayer.unfilledColor != null) sliderLayer.unfilledColor = sLayer.unfilledColor;
        }
        return sliderLayer;
    }

}
