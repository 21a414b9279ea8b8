/*
 * Holds the display and input settings of a text box form layer, each a nullable value filled from
 * an AFJSONObject by key or restored from a Parcel. writeToParcel and the Parcel constructor
 * handle the fields in one shared order after the superclass part, each preceded by a presence
 * byte so that null survives the round trip. copy makes a field-by-field duplicate, which merge
 * then overlays with the non-null settings of another TextBoxLayer. equals and hashCode cover
 * every field on top of the superclass result.
 */
package de.syreren.layers.subLayer.form;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.enums.AFKeyboardLayout;
import de.syreren.enums.AFLineBreakMode;
import de.syreren.enums.AFReturnKeyType;
import de.syreren.enums.AFScaleType;
import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;

public class TextBoxLayer extends FormLayer {
    /**
     * Android rebuilds instances through this creator, and createFromParcel goes through the
     * private Parcel constructor, so the read order there defines the wire format.
     */
    public static final Parcelable.Creator<TextBoxLayer> CREATOR = new Parcelable.Creator<TextBoxLayer>() {
        @Override
        public TextBoxLayer createFromParcel(Parcel in) {
            return new TextBoxLayer(in);
        }

        @Override
        public TextBoxLayer[] newArray(int size) {
            return new TextBoxLayer[size];
        }
    };

    /**
     * Every setting is a nullable wrapper or reference, so null means the value was not given, and
     * merge keeps the existing value in that case.
     */
    private AFScaleType scaleType;
    private String fontColor;
    private String font;
    private Double fontSize;
    private AFLineBreakMode lineBreakMode;
    private Integer maxLines;
    private AutoComplete autoComplete;
    private Boolean readOnly;
    private Boolean isPassword;
    private AFKeyboardLayout keyboardLayout = null;
    private AFReturnKeyType returnKeyType = null;
    private String hint = null;
    private String hintFontColor = null;
    private Boolean useBackground;
    private Boolean scaleToFit;
    private Boolean hasClearButton;

    /**
     * The superclass reads its own fields from the same object first; each key here matches the
     * name of the field it fills.
     */
    public TextBoxLayer(AFJSONObject jsonObject)
    {
        super(jsonObject);

        scaleType = jsonObject.getAFScaleType("scaleType");
        fontColor = jsonObject.getString("fontColor");
        font = jsonObject.getString("font");
        fontSize = jsonObject.getDoubleO("fontSize");
        lineBreakMode = jsonObject.getAFLineBreakMode("lineBreakMode");
        maxLines = jsonObject.getIntO("maxLines");
        autoComplete = jsonObject.getAutoComplete("autoComplete");
        readOnly = jsonObject.getBooleanO("readOnly");
        isPassword = jsonObject.getBooleanO("isPassword");
        keyboardLayout = jsonObject.getAFKeyboardLayout("keyboardLayout");
        returnKeyType = jsonObject.getAFReturnKeyType("returnKeyType");
        hint = jsonObject.getString("hint");
        hintFontColor = jsonObject.getString("hintFontColor");
        useBackground = jsonObject.getBooleanO("useBackground");
        scaleToFit = jsonObject.getBooleanO("scaleToFit");
        hasClearButton = jsonObject.getBooleanO("hasClearButton");
    }

    /**
     * Mirrors writeToParcel: a flag byte comes before each field, and the field is read only when
     * its flag is positive; otherwise it stays null. Adding or reordering a field must be done
     * both here and in writeToParcel, or every later read is shifted onto the wrong bytes.
     */
    private TextBoxLayer(Parcel in) {
        super(in);

        if (in.readByte() > 0) {
            // scaleType and lineBreakMode travel as Serializable, while keyboardLayout and
            // returnKeyType travel as constant names.
            scaleType = (AFScaleType) in.readSerializable();
        }
        if (in.readByte() > 0) {
            fontColor = in.readString();
        }
        if (in.readByte() > 0) {
            font = in.readString();
        }
        if (in.readByte() > 0) {
            fontSize = in.readDouble();
        }
        if (in.readByte() > 0) {
            lineBreakMode = (AFLineBreakMode) in.readSerializable();
        }
        if (in.readByte() > 0) {
            maxLines = in.readInt();
        }
        if (in.readByte() > 0) {
            autoComplete = in.readParcelable(AutoComplete.class.getClassLoader());
        }
        if (in.readByte() > 0) {
            // The flag byte only says that a value exists; this second byte holds the value
            // itself, with 1 for true and 0 for false.
            readOnly = in.readByte() > 0;
        }
        if (in.readByte() > 0) {
            isPassword = in.readByte() > 0;
        }

        // Restored by name with valueOf, which throws IllegalArgumentException if the written name
        // does not match any constant.
        if (in.readByte() > 0) {
            keyboardLayout = AFKeyboardLayout.valueOf(in.readString());
        }
        if (in.readByte() > 0) {
            returnKeyType = AFReturnKeyType.valueOf(in.readString());
        }
        if (in.readByte() > 0) {
            hint = in.readString();
        }
        if (in.readByte() > 0) {
            hintFontColor = in.readString();
        }
        if (in.readByte() > 0) {
            useBackground = in.readByte() > 0;
        }
        if (in.readByte() > 0) {
            scaleToFit = in.readByte() > 0;
        }
        if (in.readByte() > 0) {
            hasClearButton = in.readByte() > 0;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Superclass data goes first because the Parcel constructor calls super(in) before it
        // reads these fields.
        super.writeToParcel(parcel, flags);

        // Example: with hint null and hintFontColor set, the stream holds 0 for hint, then 1
        // followed by the string for hintFontColor.
        parcel.writeByte((byte) (scaleType != null ? 1 : 0));
        if (scaleType != null) {
            parcel.writeSerializable(scaleType);
        }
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
        parcel.writeByte((byte) (lineBreakMode != null ? 1 : 0));
        if (lineBreakMode != null) {
            parcel.writeSerializable(lineBreakMode);
        }
        parcel.writeByte((byte) (maxLines != null ? 1 : 0));
        if (maxLines != null) {
            parcel.writeInt(maxLines);
        }
        parcel.writeByte((byte) (autoComplete != null ? 1 : 0));
        if (autoComplete != null) {
            // The nested AutoComplete writes itself; on reading, AutoComplete's class loader is
            // used to find its creator.
            parcel.writeParcelable(autoComplete, flags);
        }
        parcel.writeByte((byte) (readOnly != null ? 1 : 0));
        if (readOnly != null) {
            parcel.writeByte((byte) (readOnly ? 1 : 0));
        }
        parcel.writeByte((byte) (isPassword != null ? 1 : 0));
        if (isPassword != null) {
            parcel.writeByte((byte) (isPassword ? 1 : 0));
        }

        parcel.writeByte((byte) (keyboardLayout != null ? 1 : 0));
        if (keyboardLayout != null) {
            // Written as the constant name, which matches the valueOf call in the Parcel
            // constructor.
            parcel.writeString(keyboardLayout.name());
        }
        parcel.writeByte((byte) (returnKeyType != null ? 1 : 0));
        if (returnKeyType != null) {
            parcel.writeString(returnKeyType.name());
        }
        parcel.writeByte((byte) (hint != null ? 1 : 0));
        if (hint != null) {
            parcel.writeString(hint);
        }
        parcel.writeByte((byte) (hintFontColor != null ? 1 : 0));
        if (hintFontColor != null) {
            parcel.writeString(hintFontColor);
        }
        parcel.writeByte((byte) (useBackground != null ? 1 : 0));
        if (useBackground != null) {
            parcel.writeByte((byte) (useBackground ? 1 : 0));
        }
        parcel.writeByte((byte) (scaleToFit != null ? 1 : 0));
        if (scaleToFit != null) {
            parcel.writeByte((byte) (scaleToFit ? 1 : 0));
        }
        parcel.writeByte((byte) (hasClearButton != null ? 1 : 0));
        if (hasClearButton != null) {
            parcel.writeByte((byte) (hasClearButton ? 1 : 0));
        }
    }

    /**
     * Leaves every field unset; copy fills them all right after creating the instance.
     */
    private TextBoxLayer() {
    }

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

    public AFLineBreakMode getLineBreakMode() {
        return lineBreakMode;
    }

    public Integer getMaxLines() {
        return maxLines;
    }

    public AutoComplete getAutoComplete() {
        return autoComplete;
    }

    public Boolean isReadOnly() {
        return readOnly;
    }

    public Boolean isPassword() {
        return isPassword;
    }

    public AFKeyboardLayout getKeyboardLayout() {
        return keyboardLayout;
    }

    public AFReturnKeyType getReturnKeyType() {
        return returnKeyType;
    }

    public String getHint() {
        return hint;
    }

    public String getHintFontColor() {
        return hintFontColor;
    }

    public Boolean isUseBackground() {
        return useBackground;
    }

    public Boolean getScaleToFit() {
        return scaleToFit;
    }

    public Boolean getHasClearButton() {
        return hasClearButton;
    }

    /**
     * Assigns references, so the copy shares the same AutoComplete object as the original.
     */
    public TextBoxLayer copy() {
        TextBoxLayer layer = new TextBoxLayer();
        // super.copy fills the inherited fields of the new instance before the text box fields are
        // set.
        super.copy(layer);

        layer.scaleType = this.scaleType;
        layer.font = this.font;
        layer.fontColor = this.fontColor;
        layer.fontSize = this.fontSize;
        layer.lineBreakMode = this.lineBreakMode;
        layer.maxLines = this.maxLines;
        layer.autoComplete = this.autoComplete;
        layer.readOnly = this.readOnly;
        layer.isPassword = this.isPassword;
        layer.keyboardLayout = this.keyboardLayout;
        layer.returnKeyType = this.returnKeyType;
        layer.hint = this.hint;
        layer.hintFontColor = this.hintFontColor;
        layer.useBackground = this.useBackground;
        layer.scaleToFit = this.scaleToFit;
        layer.hasClearButton = this.hasClearButton;

        return layer;
    }

    /**
     * Works on a copy, so neither this layer nor the argument is changed. The fields of a
     * TextBoxLayer argument win only when they are non-null. For example, this layer with font A
     * and size 12, merged with a layer that has no font and size 14, gives font A and size 14. Any
     * other Layer type only goes through the inherited two-argument merge.
     */
    public TextBoxLayer merge(Layer layer) {
        TextBoxLayer result = copy();
        merge(result, layer);

        if (layer instanceof TextBoxLayer) {
            TextBoxLayer l = (TextBoxLayer) layer;
            if (l.getScaleType() != null) {
                result.scaleType = l.scaleType;
            }
            if (l.getFont() != null) {
                result.font = l.font;
            }
            if (l.getFontColor() != null) {
                result.fontColor = l.fontColor;
            }
            if (l.getFontSize() != null) {
                result.fontSize = l.fontSize;
            }
            if (l.getLineBreakMode() != null) {
                result.lineBreakMode = l.lineBreakMode;
            }
            if (l.getMaxLines() != null) {
                result.maxLines = l.maxLines;
            }
            if (l.getAutoComplete() != null) {
                result.autoComplete = l.autoComplete;
            }
            if (l.isReadOnly() != null) {
                result.readOnly = l.readOnly;
            }
            if (l.isPassword() != null) {
                result.isPassword = l.isPassword;
            }
            if (l.getKeyboardLayout() != null) {
                result.keyboardLayout = l.keyboardLayout;
            }
            if (l.getReturnKeyType() != null) {
                result.returnKeyType = l.returnKeyType;
            }
            if (l.getHint() != null) {
                result.hint = l.hint;
            }
            if (l.getHintFontColor() != null) {
                result.hintFontColor = l.hintFontColor;
            }
            if (l.isUseBackground() != null) {
                result.useBackground = l.useBackground;
            }
            if (l.getScaleToFit() != null) {
                result.scaleToFit = l.scaleToFit;
            }
            if (l.getHasClearButton() != null) {
                result.hasClearButton = l.hasClearButton;
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof keeps the relation symmetric across
        // subclasses, and the superclass comparison must agree as well.
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }

        TextBoxLayer that = (TextBoxLayer) o;
        // The enum-typed fields are compared with ==; the others use equals, where two nulls count
        // as equal.
        return scaleType == that.scaleType
                && (font != null ? font.equals(that.font) : that.font == null)
                && (fontColor != null ? fontColor.equals(that.fontColor) : that.fontColor == null)
                && (fontSize != null ? fontSize.equals(that.fontSize) : that.fontSize == null)
                && lineBreakMode == that.lineBreakMode
                && (maxLines != null ? maxLines.equals(that.maxLines) : that.maxLines == null)
                && (autoComplete != null ? autoComplete.equals(that.autoComplete) : that.autoComplete == null)
                && (readOnly != null ? readOnly.equals(that.readOnly) : that.readOnly == null)
                && (isPassword != null ? isPassword.equals(that.isPassword) : that.isPassword == null)
                && keyboardLayout == that.keyboardLayout
                && returnKeyType == that.returnKeyType
                && (hint != null ? hint.equals(that.hint) : that.hint == null)
                && (hintFontColor != null ? hintFontColor.equals(that.hintFontColor) : that.hintFontColor == null)
                && (useBackground != null ? useBackground.equals(that.useBackground) : that.useBackground == null)
                && (scaleToFit != null ? scaleToFit.equals(that.scaleToFit) : that.scaleToFit == null)
                && (hasClearButton != null ? hasClearButton.equals(that.hasClearButton) : that.hasClearButton == null);
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash and folds in each field with the multiplier 31, where
        // null adds 0, so objects that are equal under equals also hash alike.
        int result = super.hashCode();
        result = 31 * result + (scaleType != null ? scaleType.hashCode() : 0);
        result = 31 * result + (font != null ? font.hashCode() : 0);
        result = 31 * result + (fontColor != null ? fontColor.hashCode() : 0);
        result = 31 * result + (fontSize != null ? fontSize.hashCode() : 0);
        result = 31 * result + (lineBreakMode != null ? lineBreakMode.hashCode() : 0);
        result = 31 * result + (maxLines != null ? maxLines.hashCode() : 0);
        result = 31 * result + (autoComplete != null ? autoComplete.hashCode() : 0);
        result = 31 * result + (readOnly != null ? readOnly.hashCode() : 0);
        result = 31 * result + (isPassword != null ? isPassword.hashCode() : 0);
        result = 31 * result + (keyboardLayout != null ? keyboardLayout.hashCode() : 0);
        result = 31 * result + (returnKeyType != null ? returnKeyType.hashCode() : 0);
        result = 31 * result + (hint != null ? hint.hashCode() : 0);
        result = 31 * result + (hintFontColor != null ? hintFontColor.hashCode() : 0);
        result = 31 * result + (useBackground != null ? useBackground.hashCode() : 0);
        result = 31 * result + (scaleToFit != null ? scaleToFit.hashCode() : 0);
        result = 31 * result + (hasClearButton != null ? hasClearButton.hashCode() : 0);
        return result;
    }
}
