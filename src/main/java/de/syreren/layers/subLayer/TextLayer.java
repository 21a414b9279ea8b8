/*
 * Describes how a text layer is drawn (scaling, alignment, font, color and size, line breaking,
 * line limit, background and its padding) on top of the shared Layer data. Instances come from
 * AFJSONObject, from an Android Parcel via CREATOR, or from copy. writeToParcel and the Parcel
 * constructor must walk the fields in one fixed order, with a presence byte before each value.
 * Every field may be null, meaning "not given". merge uses this: it starts from a copy and lets
 * only the non-null fields of another TextLayer win. equals and hashCode are written by hand and
 * treat null fields as equal only to null.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.enums.AFLineBreakMode;
import de.syreren.enums.AFScaleType;
import de.syreren.enums.AFTextAlign;
import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;

import lombok.Getter;

@Getter
public class TextLayer extends Layer {
    /**
     * Every field is a boxed or object type, so null can mark a value the JSON or the overlay did
     * not supply.
     */
    private AFScaleType scaleType;
    private AFTextAlign textAlign;
    private String font;
    private String fontColor;
    private Double fontSize;
    private AFLineBreakMode lineBreakMode;
    private Integer maxLines;
    private String background;
    private String backgroundPadding;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public TextLayer createFromParcel(Parcel in) {
            return new TextLayer(in);
        }

        public TextLayer[] newArray(int size) {
            return new TextLayer[size];
        }
    };

    /**
     * Fields absent from the JSON stay null here, so a layer built from partial JSON can serve as
     * a merge overlay that changes only what it names.
     */
    public TextLayer(AFJSONObject jsonObject) {
        super(jsonObject);
        scaleType = jsonObject.getAFScaleType("scaleType");
        textAlign = jsonObject.getTextAlign("textAlign");
        fontColor = jsonObject.getString("fontColor");
        font = jsonObject.getString("font");
        fontSize = jsonObject.getDoubleO("fontSize");
        lineBreakMode = jsonObject.getAFLineBreakMode("lineBreakMode");
        maxLines = jsonObject.getIntO("maxLines");
        background = jsonObject.getString("background");
        backgroundPadding = jsonObject.getString("backgroundPadding");
    }

    /**
     * Mirrors writeToParcel field by field: fontColor is read before font because it is written
     * before font, even though the declarations run the other way. The enum fields travel as
     * Serializable and are cast back to their types.
     */
    public TextLayer(Parcel in) {
        super(in);

        if (in.readByte() > 0) { scaleType = (AFScaleType) in.readSerializable(); }
        if (in.readByte() > 0) { textAlign = (AFTextAlign) in.readSerializable(); }
        if (in.readByte() > 0) { fontColor = in.readString(); }
        if (in.readByte() > 0) { font = in.readString(); }
        if (in.readByte() > 0) { fontSize = in.readDouble(); }
        if (in.readByte() > 0) { lineBreakMode = (AFLineBreakMode) in.readSerializable(); }
        if (in.readByte() > 0) { maxLines = in.readInt(); }
        if (in.readByte() > 0) { background = in.readString(); }
        if (in.readByte() > 0) { backgroundPadding = in.readString(); }
    }

    /**
     * Leaves every text field null. copy relies on this before filling the fields in.
     */
    public TextLayer() {
    }

    /**
     * Writes the superclass part first, then each field as a flag byte (1 present, 0 null)
     * followed by the value only when present. For example, a null maxLines costs one 0 byte and
     * nothing else.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeByte((byte) (scaleType != null ? 1 : 0));
        if (scaleType != null) { dest.writeSerializable(scaleType); }
        dest.writeByte((byte) (textAlign != null ? 1 : 0));
        if (textAlign != null) { dest.writeSerializable(textAlign); }
        dest.writeByte((byte) (fontColor != null ? 1 : 0));
        if (fontColor != null) { dest.writeString(fontColor); }
        dest.writeByte((byte) (font != null ? 1 : 0));
        if (font != null) { dest.writeString(font); }
        dest.writeByte((byte) (fontSize != null ? 1 : 0));
        if (fontSize != null) { dest.writeDouble(fontSize); }
        dest.writeByte((byte) (lineBreakMode != null ? 1 : 0));
        if (lineBreakMode != null) { dest.writeSerializable(lineBreakMode); }
        dest.writeByte((byte) (maxLines != null ? 1 : 0));
        if (maxLines != null) { dest.writeInt(maxLines); }
        dest.writeByte((byte) (background != null ? 1 : 0));
        if (background != null) { dest.writeString(background); }
        dest.writeByte((byte) (backgroundPadding != null ? 1 : 0));
        if (backgroundPadding != null) { dest.writeString(backgroundPadding); }
    }

    /**
     * Shallow copy: the fields are enums, Strings and boxed numbers, so sharing references between
     * the copy and this layer is enough.
     */
    @Override
    public TextLayer copy() {
        TextLayer layer = new TextLayer();
        super.copy(layer);
        layer.scaleType = this.scaleType;
        layer.textAlign = this.textAlign;
        layer.font = this.font;
        layer.fontColor = this.fontColor;
        layer.fontSize = this.fontSize;
        layer.lineBreakMode = this.lineBreakMode;
        layer.maxLines = this.maxLines;
        layer.background = this.background;
        layer.backgroundPadding = this.backgroundPadding;

        return layer;
    }

    /**
     * Builds the result on a copy, so this layer's text fields are not modified. The two-argument
     * merge is the one inherited from Layer and handles the shared fields. Example: this has
     * fontSize 12.0 and maxLines 2; the overlay has fontSize null and maxLines 3. The result keeps
     * 12.0 and takes 3.
     */
    @Override
    public TextLayer merge(Layer layerToMerge) {
        TextLayer mergedLayer = copy();
        merge(mergedLayer, layerToMerge);

        // An overlay of another Layer subclass contributes only through the Layer merge above.
        if (layerToMerge instanceof TextLayer) {
            TextLayer textLayer = (TextLayer) layerToMerge;

            if (textLayer.scaleType != null) { mergedLayer.scaleType = textLayer.scaleType; }
            if (textLayer.textAlign != null) { mergedLayer.textAlign = textLayer.textAlign; }
            if (textLayer.font != null) { mergedLayer.font = textLayer.font; }
            if (textLayer.fontColor != null) { mergedLayer.fontColor = textLayer.fontColor; }
            if (textLayer.fontSize != null) { mergedLayer.fontSize = textLayer.fontSize; }
            if (textLayer.lineBreakMode != null) { mergedLayer.lineBreakMode = textLayer.lineBreakMode; }
            if (textLayer.maxLines != null) { mergedLayer.maxLines = textLayer.maxLines; }
            if (textLayer.background != null) { mergedLayer.background = textLayer.background; }
            if (textLayer.backgroundPadding != null) { mergedLayer.backgroundPadding = textLayer.backgroundPadding; }
        }

        return mergedLayer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TextLayer textLayer = (TextLayer) o;

        return scaleType == textLayer.scaleType &&
            textAlign == textLayer.textAlign &&
            ((font != null) ? font.equals(textLayer.font) : textLayer.font == null) &&
            ((fontColor != null) ? fontColor.equals(textLayer.fontColor) : textLayer.fontColor == null) &&
            ((fontSize != null) ? fontSize.equals(textLayer.fontSize) : textLayer.fontSize == null) &&
            lineBreakMode == textLayer.lineBreakMode &&
            ((maxLines != null) ? maxLines.equals(textLayer.maxLines) : textLayer.maxLines == null) &&
            ((background != null) ? background.equals(textLayer.background) : textLayer.background == null) &&
            ((backgroundPadding != null) ? backgroundPadding.equals(textLayer.backgroundPadding) : textLayer.backgroundPadding == null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (scaleType != null ? scaleType.hashCode() : 0);
        result = 31 * result + (textAlign != null ? textAlign.hashCode() : 0);
        result = 31 * result + (font != null ? font.hashCode() : 0);
        result = 31 * result + (fontColor != null ? fontColor.hashCode() : 0);
        result = 31 * result + (fontSize != null ? fontSize.hashCode() : 0);
        result = 31 * result + (lineBreakMode != null ? lineBreakMode.hashCode() : 0);
        result = 31 * result + (maxLines != null ? maxLines.hashCode() : 0);
        result = 31 * result + (background != null ? background.hashCode() : 0);
        result = 31 * result + (backgroundPadding != null ? backgroundPadding.hashCode() : 0);
        return result;
    }
}
