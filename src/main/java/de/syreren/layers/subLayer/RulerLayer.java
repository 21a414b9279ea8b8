/*
 * Holds the optional styling of a ruler layer (rotation, inch flag, color, font, font size) on top
 * of the shared Layer data, and moves it between JSON read through AFJSONObject, an Android Parcel
 * and in-memory copies. Every field is boxed so that null means "not given". writeToParcel and the
 * Parcel constructor encode that with a presence byte before each value, and merge relies on it so
 * that only values present in the overlay replace those of the copy. equals and hashCode come from
 * Lombok and include the superclass state.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.Layer;
import de.syreren.layers.enums.RulerRotation;
import de.syreren.net.AFJSONObject;
import de.syreren.utils.SystemHelper;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class RulerLayer extends Layer {
    /**
     * Nullable so that merge can tell an unset rotation from an explicit 0.
     */
    private Integer rotation;
    private Boolean inch;
    private String color;
    private String font;
    private Double fontSize;

    /**
     * Takes the place of the Integer getter Lombok would otherwise generate and passes
     * SystemHelper.getNullable a default of 0, so callers get a primitive int.
     */
    public int getRotation() {
        return SystemHelper.getNullable(rotation, 0);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public RulerLayer createFromParcel(Parcel in) {
            return new RulerLayer(in);
        }

        public RulerLayer[] newArray(int size) {
            return new RulerLayer[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after the superclass part.
     * A flag byte above 0 means a value follows; otherwise the field stays null. The inch value is
     * itself a byte, so a present true arrives as flag 1 followed by 1.
     */
    private RulerLayer(Parcel in) {
        super(in);

        if (in.readByte() > 0) { rotation = in.readInt(); }
        if (in.readByte() > 0) { inch = in.readByte() > 0; }
        if (in.readByte() > 0) { color = in.readString(); }
        if (in.readByte() > 0) { font = in.readString(); }
        if (in.readByte() > 0) { fontSize = in.readDouble(); }
    }

    public RulerLayer(AFJSONObject jsonObject) {
        super(jsonObject);

        rotation = RulerRotation.parseValue(jsonObject.getString("rotation"));
        // -1 marks an unknown rotation value
        if (rotation == -1) {
            rotation = null;
        }
        inch = jsonObject.getBooleanO("inch");
        color = jsonObject.getString("color");
        font = jsonObject.getString("font");
        fontSize = jsonObject.getDoubleO("fontSize");
    }

    /**
     * Used only by copy, which then sets every field itself.
     */
    private RulerLayer() {
    }

    /**
     * Each field goes out as a presence byte (1 or 0), followed by the value only when present.
     * Any change in order or any added field needs the same change in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeByte((byte) (rotation != null ? 1 : 0));
        if (rotation != null) { dest.writeInt(rotation); }
        dest.writeByte((byte) (inch != null ? 1 : 0));
        if (inch != null) { dest.writeByte((byte) (inch ? 1 : 0)); }
        dest.writeByte((byte) (color != null ? 1 : 0));
        if (color != null) { dest.writeString(color); }
        dest.writeByte((byte) (font != null ? 1 : 0));
        if (font != null) { dest.writeString(font); }
        dest.writeByte((byte) (fontSize != null ? 1 : 0));
        if (fontSize != null) { dest.writeDouble(fontSize); }
    }

    @Override
    public RulerLayer copy() {
        RulerLayer layer = new RulerLayer();
        super.copy(layer);
        layer.rotation = this.rotation;
        layer.inch = this.inch;
        layer.color = this.color;
        layer.font = this.font;
        layer.fontSize = this.fontSize;

        return layer;
    }

    /**
     * Returns a new layer and leaves this one's ruler fields untouched. It copies this layer,
     * applies Layer's merge, then lets every non-null ruler field of layerToMerge override the
     * copy. If layerToMerge is not a RulerLayer, only the shared Layer part is merged.
     */
    @Override
    public RulerLayer merge(Layer layerToMerge) {
        RulerLayer mergedRulerLayer = copy();
        super.merge(mergedRulerLayer, layerToMerge);

        if (layerToMerge instanceof RulerLayer) {
            RulerLayer rulerLayer = (RulerLayer) layerToMerge;

            if (rulerLayer.rotation != null) {
                mergedRulerLayer.rotation = rulerLayer.rotation;
            }
            if (rulerLayer.inch != null) {
                mergedRulerLayer.inch = rulerLayer.inch;
            }
            if (rulerLayer.color != null) {
                mergedRulerLayer.color = rulerLayer.color;
            }
            if (rulerLayer.font != null) {
                mergedRulerLayer.font = rulerLayer.font;
            }
            if (rulerLayer.fontSize != null) {
                mergedRulerLayer.fontSize = rulerLayer.fontSize;
            }
        }

        return mergedRulerLayer;
    }
}
