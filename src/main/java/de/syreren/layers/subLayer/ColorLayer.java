/*
 * Extends Layer with one optional Shape value that it reads from JSON or a Parcel, writes back to
 * a Parcel, copies and merges. The shape is parcelled as a presence byte followed, when set, by
 * the Serializable value. merge keeps this layer's shape unless the other layer is a ColorLayer
 * with a non-null shape.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.enums.Shape;
import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;

public class ColorLayer extends Layer {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<ColorLayer>() {
        public ColorLayer createFromParcel(Parcel source) {
            return new ColorLayer(source);
        }

        public ColorLayer[] newArray(int size) {
            return new ColorLayer[size];
        }
    };
    private Shape shape;

    /**
     * super(in) consumes the Layer fields first, so this must mirror writeToParcel's order: base
     * fields, presence byte, then the shape.
     */
    public ColorLayer(Parcel in) {
        super(in);
        byte isShapeSet = in.readByte();
        if (isShapeSet > 0) {
            this.shape = (Shape) in.readSerializable();
        }
    }

    public ColorLayer(AFJSONObject json) {
        super(json);
        this.shape = json.getShape("shape");
    }

    public ColorLayer() {
    }


    public Shape getShape() {
        return shape;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        int shapeSet = this.shape != null ? 1 : 0;
        dest.writeByte((byte) shapeSet);
        if (shapeSet > 0) {
            dest.writeSerializable(this.shape);
        }
    }

    @Override
    public ColorLayer copy() {
        // Layer.copy fills the base fields into the new layer, and the shape reference is then
        // shared with it.
        ColorLayer color = new ColorLayer();
        super.copy(color);
        color.shape = this.shape;
        return color;
    }

    @Override
    public ColorLayer merge(Layer layer) {
        ColorLayer mergedLayer = this.copy();
        super.merge(mergedLayer, layer);
        if (layer instanceof ColorLayer) {
            ColorLayer colorLayer = (ColorLayer) layer;
            if (colorLayer.shape != null) {
                mergedLayer.shape = colorLayer.shape;
            }
        }
        return mergedLayer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        ColorLayer that = (ColorLayer) o;

        // Shapes are compared with ==, so equality here is by identity of the Shape value.
        return shape == that.shape;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (shape != null ? shape.hashCode() : 0);
        return result;
    }
}
