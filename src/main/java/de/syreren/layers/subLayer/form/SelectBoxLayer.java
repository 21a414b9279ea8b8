/*
 * Holds a select box's scale type, font, font colour, font size and list of Value entries on top
 * of the shared form-layer state. It follows the same pattern as the other form layers here. JSON
 * and Parcel constructors build it, and writeToParcel's field order must match the Parcel
 * constructor. copy fills a fresh instance, and merge overlays another SelectBoxLayer's set fields
 * onto that copy.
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
 * Form layer offering a list of values to select from.
 */
public class SelectBoxLayer extends FormLayer {

    private AFScaleType scaleType;
    private String fontColor;
    private String font;
    private Double fontSize;
    /**
     * The initializer gives the Parcel constructor a list for readList to fill; the JSON
     * constructor replaces it.
     */
    private List<Value> values = new ArrayList<Value>();

    /**
     * Used by copy; every field starts null and values starts empty.
     */
    public SelectBoxLayer() {
    }

    public SelectBoxLayer(Parcel in) {
        super(in);
        // Each nullable field is a presence byte followed by its value, in the order writeToParcel
        // writes them.
        boolean scaleTypeNotNull = in.readByte() > 0;
        if (scaleTypeNotNull) scaleType = (AFScaleType) in.readSerializable();
        if (in.readByte() > 0) this.fontColor = in.readString();
        if (in.readByte() > 0) this.font = in.readString();
        if (in.readByte() > 0) this.fontSize = in.readDouble();
        // No presence byte precedes the list; readList appends into the empty list from the field
        // initializer.
        in.readList(values, Value.class.getClassLoader());
    }

    public SelectBoxLayer(AFJSONObject jsonObject) {
        super(jsonObject);
        scaleType = jsonObject.getAFScaleType("scaleType");
        fontColor = jsonObject.getString("fontColor");
        font = jsonObject.getString("font");
        fontSize = jsonObject.getDoubleO("fontSize");
        values = jsonObject.getListValue("values");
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
        parcel.writeByte((byte) (fontSize != null ? 1 : 0));
        if (fontSize != null) {
            parcel.writeDouble(fontSize);
        }
        // The last field written, so it must stay the last one the Parcel constructor reads.
        parcel.writeList(values);
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public SelectBoxLayer createFromParcel(Parcel in) {
            return new SelectBoxLayer(in);
        }

        public SelectBoxLayer[] newArray(int size) {
            return new SelectBoxLayer[size];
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
     * Returns the live list, not a copy.
     */
    public List<Value> getValues() {
        return values;
    }

    @Override
    public SelectBoxLayer copy() {
        SelectBoxLayer selectBoxLayer = new SelectBoxLayer();
        super.copy(selectBoxLayer);
        selectBoxLayer.scaleType = this.scaleType;
        selectBoxLayer.font = this.font;
        selectBoxLayer.fontColor = this.fontColor;
        selectBoxLayer.fontSize = this.fontSize;
        // The copy and the original share the same list object.
        selectBoxLayer.values = this.values;
        return selectBoxLayer;
    }

    @Override
    public SelectBoxLayer merge(Layer layer) {
        // The clone receives super.merge first, then the field overrides below; neither this nor
        // layer changes.
        SelectBoxLayer selectBoxLayer = this.copy();
        super.merge(selectBoxLayer, layer);
        if (layer instanceof SelectBoxLayer) {
            SelectBoxLayer rLayer = (SelectBoxLayer) layer;
            if (rLayer.scaleType != null) selectBoxLayer.scaleType = rLayer.scaleType;
            if (rLayer.font != null) selectBoxLayer.font = rLayer.font;
            if (rLayer.fontColor != null) selectBoxLayer.fontColor = rLayer.fontColor;
            if (rLayer.fontSize != null) selectBoxLayer.fontSize = rLayer.fontSize;
            // A null or empty list in layer keeps the current values. A non-empty one replaces
            // them whole, so [a] over [b, c] gives [a].
            if (rLayer.values != null && rLayer.values.size() > 0) selectBoxLayer.values = rLayer.values;
        }
        return selectBoxLayer;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so subclasses never compare equal.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SelectBoxLayer that = (SelectBoxLayer) o;

        if (scaleType != that.scaleType) return false;
        if (font != null ? !font.equals(that.font) : that.font != null) return false;
        if (fontColor != null ? !fontColor.equals(that.fontColor) : that.fontColor != null)
            return false;
        if (fontSize != null ? !fontSize.equals(that.fontSize) : that.fontSize != null)
            return false;
        // List.equals requires equal Value entries in the same order.
        return values != null ? values.equals(that.values) : that.values == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, with 0 for null, so equal layers share
        // a hash.
        int result = super.hashCode();
        result = 31 * result + (scaleType != null ? scaleType.hashCode() : 0);
        result = 31 * result + (font != null ? font.hashCode() : 0);
        result = 31 * result + (fontColor != null ? fontColor.hashCode() : 0);
        result = 31 * result + (fontSize != null ? fontSize.hashCode() : 0);
        result = 31 * result + (values != null ? values.hashCode() : 0);
        return result;
    }
}
