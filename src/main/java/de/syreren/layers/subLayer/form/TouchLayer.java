/*
 * Holds the settings of a touch form layer: two key strings, an image, a radius, a color and a
 * count, read from an AFJSONObject or a Parcel. Lombok generates the other getters and an equals
 * and hashCode that include the superclass. getCount and getRadius are written by hand and return
 * primitives. writeToParcel and the Parcel constructor share one order of a flag byte followed by
 * a value for each field. merge overlays the non-null fields of another TouchLayer onto a copy.
 */
package de.syreren.layers.subLayer.form;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;
import de.syreren.utils.SystemHelper;
import lombok.EqualsAndHashCode;
import lombok.Getter;

public @Getter @EqualsAndHashCode(callSuper=true) class TouchLayer extends FormLayer {
    public static final Parcelable.Creator<TouchLayer> CREATOR = new Parcelable.Creator<TouchLayer>() {
        @Override
        public TouchLayer createFromParcel(Parcel in) {
            return new TouchLayer(in);
        }

        @Override
        public TouchLayer[] newArray(int size) {
            return new TouchLayer[size];
        }
    };

    private String keyX;
    private String keyY;
    private String image;
    private Double radius;
    private String color;
    private Integer count;

    public TouchLayer(AFJSONObject jsonObject) {
        super(jsonObject);

        keyX = jsonObject.getString("keyX");
        keyY = jsonObject.getString("keyY");
        image = jsonObject.getString("image");
        radius = jsonObject.getDoubleO("radius");
        color = jsonObject.getString("color");
        count = jsonObject.getIntO("count");
    }

    /**
     * Reads the fields in the order writeToParcel writes them, after the superclass part; a zero
     * flag leaves the field null.
     */
    private TouchLayer(Parcel in) {
        super(in);

        if (in.readByte() > 0) {
            keyX = in.readString();
        }
        if (in.readByte() > 0) {
            keyY = in.readString();
        }
        if (in.readByte() > 0) {
            image = in.readString();
        }
        if (in.readByte() > 0) {
            radius = in.readDouble();
        }
        if (in.readByte() > 0) {
            color = in.readString();
        }
        if (in.readByte() > 0) {
            count = in.readInt();
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Superclass data comes first, matching the super(in) call in the Parcel constructor.
        super.writeToParcel(parcel, i);

        parcel.writeByte((byte) (keyX != null ? 1 : 0));
        if (keyX != null) {
            parcel.writeString(keyX);
        }
        parcel.writeByte((byte) (keyY != null ? 1 : 0));
        if (keyY != null) {
            parcel.writeString(keyY);
        }
        parcel.writeByte((byte) (image != null ? 1 : 0));
        if (image != null) {
            parcel.writeString(image);
        }
        parcel.writeByte((byte) (radius != null ? 1 : 0));
        if (radius != null) {
            parcel.writeDouble(radius);
        }
        parcel.writeByte((byte) (color != null ? 1 : 0));
        if (color != null) {
            parcel.writeString(color);
        }
        parcel.writeByte((byte) (count != null ? 1 : 0));
        if (count != null) {
            parcel.writeInt(count);
        }
    }

    /**
     * Passes the stored count with a fallback of 1 to SystemHelper.getNullable and returns a
     * primitive int, while the raw field keeps null for merge and parceling.
     */
    public int getCount() {
        return SystemHelper.getNullable(this.count, 1);
    }

    /**
     * Uses the same pattern with a fallback radius of 20.
     */
    public double getRadius() {
        return SystemHelper.getNullable(this.radius, 20d);
    }

    private TouchLayer() {
    }

    /**
     * Copies field references after super.copy has filled the inherited state.
     */
    public TouchLayer copy() {
        TouchLayer layer = new TouchLayer();
        super.copy(layer);

        layer.keyX = keyX;
        layer.keyY = keyY;
        layer.image = image;
        layer.radius = radius;
        layer.color = color;
        layer.count = count;

        return layer;
    }

    public TouchLayer merge(Layer layer) {
        TouchLayer result = copy();
        merge(result, layer);

        // Checks the fields directly rather than getCount and getRadius, because those getters
        // return primitives that are never null, so the check would always overwrite the copy.
        if (layer instanceof TouchLayer) {
            TouchLayer l = (TouchLayer) layer;
            if (l.keyX != null) {
                result.keyX = l.keyX;
            }
            if (l.keyY != null) {
                result.keyY = l.keyY;
            }
            if (l.image != null) {
                result.image = l.image;
            }
            if (l.radius != null) {
                result.radius = l.radius;
            }
            if (l.color != null) {
                result.color = l.color;
            }
            if (l.count != null) {
                result.count = l.count;
            }
        }

        return result;
    }
}
