/*
 * Holds display settings for a segmented form control on top of the shared form-layer state: scale
 * type, font, font colour, font size, the list of Value entries, and images and colours for the
 * selected and unselected states. An instance is built from JSON, from a Parcel, or empty for
 * copy. writeToParcel and the Parcel constructor must walk the ten fields in the same order with
 * the same presence bytes. copy clones into a fresh instance, and merge overlays another
 * SegmentedLayer's set fields onto that clone. equals and hashCode cover all ten fields plus the
 * superclass state.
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

/**
 * Form layer showing its values as selectable segments.
 */
public class SegmentedLayer extends FormLayer {

    /**
     * Every field except values may be null to mean "not set"; merge skips null fields and the
     * parcel code writes a 0 byte for them.
     */
    private AFScaleType scaleType;
    private String fontColor;
    private String font;
    private Double fontSize;
    /**
     * Starts as an empty list so the Parcel constructor has a list to read into. The JSON
     * constructor replaces it with whatever getListValue returns.
     */
    private List<Value> values = new ArrayList<Value>();
    private String imageSelected;
    private String imageUnselected;
    private String colorSelected;
    private String colorUnselected;
    private String fontColorSelected;

    /**
     * Used by copy; it leaves every field null and values as an empty list.
     */
    public SegmentedLayer() {
    }

    public SegmentedLayer(Parcel in) {
        super(in);
        // Each nullable field is preceded by a byte that is 1 when a value follows. The order here
        // mirrors writeToParcel, so any change must be made in both.
        boolean scaleTypeNotNull = in.readByte() > 0;
        if (scaleTypeNotNull) scaleType = (AFScaleType) in.readSerializable();
        if (in.readByte() > 0) this.fontColor = in.readString();
        if (in.readByte() > 0) this.font = in.readString();
        if (in.readByte() > 0) this.fontSize = in.readDouble();
        // values has no presence byte. readList appends the entries into the list created by the
        // field initializer, which runs after super(in) but before this line.
        in.readList(values, Value.class.getClassLoader());
        if (in.readByte() > 0) this.imageSelected = in.readString();
        if (in.readByte() > 0) this.imageUnselected = in.readString();
        if (in.readByte() > 0) this.colorSelected = in.readString();
        if (in.readByte() > 0) this.colorUnselected = in.readString();
        if (in.readByte() > 0) this.fontColorSelected = in.readString();

    }

    public SegmentedLayer(AFJSONObject jsonObject) {
        super(jsonObject);
        scaleType = jsonObject.getAFScaleType("scaleType");
        fontColor = jsonObject.getString("fontColor");
        font = jsonObject.getString("font");
        fontSize = jsonObject.getDoubleO("fontSize");
        // Unlike the Parcel path, this assigns the returned list directly instead of filling the
        // initial one.
        values = jsonObject.getListValue("values");
        imageSelected = jsonObject.getString("imageSelected");
        imageUnselected = jsonObject.getString("imageUnselected");
        colorSelected = jsonObject.getString("colorSelected");
        colorUnselected = jsonObject.getString("colorUnselected");
        fontColorSelected = jsonObject.getString("fontColorSelected");
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeByte((byte) (scaleType != null ? 1 : 0));
        if (scaleType != null)
            parcel.writeSerializable(scaleType);
        parcel.writeByte((byte) (fontColor != null ? 1 : 0));
        if (fontColor != null) {
            parcel.writeString(fontColor);
        }
        parcel.writeByte((byte) (font != null ? 1 : 0));
        if (font != null) {
            parcel.writeString(font);
        }
        // fontSize follows its flag as a raw double, and the Parcel constructor reads it back with
        // readDouble at the same position.
        parcel.writeByte((byte) (fontSize != null ? 1 : 0));
        if (fontSize != null) {
            parcel.writeDouble(fontSize);
        }
        // Written between fontSize and imageSelected, which matches where the Parcel constructor
        // reads it.
        parcel.writeList(values);
        parcel.writeByte((byte) (imageSelected != null ? 1 : 0));
        if (imageSelected != null) {
            parcel.writeString(imageSelected);
        }
        parcel.writeByte((byte) (imageUnselected != null ? 1 : 0));
        if (imageUnselected != null) {
            parcel.writeString(imageUnselected);
        }
        parcel.writeByte((byte) (colorSelected != null ? 1 : 0));
        if (colorSelected != null) {
            parcel.writeString(colorSelected);
        }
        parcel.writeByte((byte) (colorUnselected != null ? 1 : 0));
        if (colorUnselected != null) {
            parcel.writeString(colorUnselected);
        }
        parcel.writeByte((byte) (fontColorSelected != null ? 1 : 0));
        if (fontColorSelected != null) {
            parcel.writeString(fontColorSelected);
        }
    }

    /**
     * Android finds this static field by name when recreating a SegmentedLayer from a Parcel.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public SegmentedLayer createFromParcel(Parcel in) {
            return new SegmentedLayer(in);
        }

        public SegmentedLayer[] newArray(int size) {
            return new SegmentedLayer[size];
        }
    };

    public AFScaleType getScaleType() {
        return scaleType;
    }

    public String getFontColor() {
        return fontColor;
    }

    public String getFont() {
        return font;
    }

    public Double getFontSize() {
        return fontSize;
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect this layer.
     */
    public List<Value> getValues() {
        return values;
    }

    public String getImageSelected() {
        return imageSelected;
    }

    public String getImageUnselected() {
        return imageUnselected;
    }

    public String getColorSelected() {
        return colorSelected;
    }

    public String getColorUnselected() {
        return colorUnselected;
    }

    public String getFontColorSelected() {
        return fontColorSelected;
    }

    @Override
    public SegmentedLayer copy() {
        SegmentedLayer segmentedLayer = new SegmentedLayer();
        super.copy(segmentedLayer);
        segmentedLayer.scaleType = this.scaleType;
        segmentedLayer.font = this.font;
        segmentedLayer.fontColor = this.fontColor;
        segmentedLayer.fontSize = this.fontSize;
        // The list reference is shared, so the copy and the original see the same list and the
        // same Value objects.
        segmentedLayer.values = this.values;
        segmentedLayer.imageSelected = this.imageSelected;
        segmentedLayer.imageUnselected = this.imageUnselected;
        segmentedLayer.colorSelected = this.colorSelected;
        segmentedLayer.colorUnselected = this.colorUnselected;
        segmentedLayer.fontColorSelected = this.fontColorSelected;
        return segmentedLayer;
    }

    @Override
    public SegmentedLayer merge(Layer layer) {
        // Clones first, then the superclass merges its state onto the clone, then the fields below
        // are applied. Neither this nor layer is changed.
        SegmentedLayer segmentedLayer = this.copy();
        super.merge(segmentedLayer, layer);
        // A layer of any other type contributes only through super.merge.
        if (layer instanceof SegmentedLayer) {
            SegmentedLayer sLayer = (SegmentedLayer) layer;
            if (sLayer.scaleType != null) segmentedLayer.scaleType = sLayer.scaleType;
            if (sLayer.font != null) segmentedLayer.font = sLayer.font;
            if (sLayer.fontColor != null) segmentedLayer.fontColor = sLayer.fontColor;
            if (sLayer.fontSize != null) segmentedLayer.fontSize = sLayer.fontSize;
            // An empty list counts as unset. If this has values [a, b] and layer has an empty
            // list, the result keeps [a, b]. A non-empty list replaces the whole list rather than
            // adding to it.
            if (sLayer.values != null && sLayer.values.size() > 0) segmentedLayer.values = sLayer.values;
            if (sLayer.imageSelected != null)
                segmentedLayer.imageSelected = sLayer.imageSelected;
            if (sLayer.imageUnselected != null)
                segmentedLayer.imageUnselected = sLayer.imageUnselected;
            if (sLayer.colorSelected != null)
                segmentedLayer.colorSelected = sLayer.colorSelected;
            if (sLayer.colorUnselected != null)
                segmentedLayer.colorUnselected = sLayer.colorUnselected;
            if (sLayer.fontColorSelected != null)
                segmentedLayer.fontColorSelected = sLayer.fontColorSelected;
        }
        return segmentedLayer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so a subclass instance never equals a SegmentedLayer.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SegmentedLayer that = (SegmentedLayer) o;

        if (scaleType != that.scaleType) return false;
        if (font != null ? !font.equals(that.font) : that.font != null) return false;
        if (fontColor != null ? !fontColor.equals(that.fontColor) : that.fontColor != null)
            return false;
        if (fontSize != null ? !fontSize.equals(that.fontSize) : that.fontSize != null)
            return false;
        // Delegates to List.equals, so both lists must hold equal Value entries in the same order.
        if (values != null ? !values.equals(that.values) : that.values != null) return false;
        if (imageSelected != null ? !imageSelected.equals(that.imageSelected) : that.imageSelected != null)
            return false;
        if (imageUnselected != null ? !imageUnselected.equals(that.imageUnselected) : that.imageUnselected != null)
            return false;
        if (colorSelected != null ? !colorSelected.equals(that.colorSelected) : that.colorSelected != null)
            return false;
        if (colorUnselected != null ? !colorUnselected.equals(that.colorUnselected) : that.colorUnselected != null)
            return false;
        return fontColorSelected != null ? fontColorSelected.equals(that.fontColorSelected) : that.fontColorSelected == null;
    }

    @Override
    public int hashCode() {
        // Folds in the same ten fields that equals checks, each as 31 * result plus the field's
        // hash, with 0 for null. Equal layers therefore hash alike, and the field order affects
        // the value.
        int result = super.hashCode();
        result = 31 * result + (scaleType != null ? scaleType.hashCode() : 0);
        result = 31 * result + (font != null ? font.hashCode() : 0);
        result = 31 * result + (fontColor != null ? fontColor.hashCode() : 0);
        result = 31 * result + (fontSize != null ? fontSize.hashCode() : 0);
        result = 31 * result + (values != null ? values.hashCode() : 0);
        result = 31 * result + (imageSelected != null ? imageSelected.hashCode() : 0);
        result = 31 * result + (imageUnselected != null ? imageUnselected.hashCode() : 0);
        result = 31 * result + (colorSelected != null ? colorSelected.hashCode() : 0);
        result = 31 * result + (colorUnselected != null ? colorUnselected.hashCode() : 0);
        result = 31 * result + (fontColorSelected != null ? fontColorSelected.hashCode() : 0);
        return result;
    }
}
