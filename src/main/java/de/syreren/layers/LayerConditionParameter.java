/*
 * Holds the parameters of one layer condition: nine strings, an optional landscape flag and a
 * component string. They are filled from a JSON object or restored from an Android Parcel. The
 * JSON constructor reads only keys that are present, so absent ones stay null. The Parcel
 * constructor and writeToParcel must list the fields in the same order, and the flag travels as a
 * single byte. equals and hashCode cover all eleven fields with null-safe checks, so two
 * parameters read from identical JSON compare equal and hash alike.
 */
package de.syreren.layers;

import android.os.Parcel;
import android.os.Parcelable;

import com.orhanobut.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerConditionParameter implements Parcelable {
    private String layer;
    private String field;
    private String value;
    private String formDataKey;
    private String validationExpression;
    private String maxHeight;
    private String minHeight;
    private String maxWidth;
    private String minWidth;
    /**
     * Has three states: null when the JSON had no orientation key, true for landscape, and false
     * for any other orientation text.
     */
    private Boolean isLandscape;
    private String component;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or moving a field on
     * only one side shifts every later read.
     */
    private LayerConditionParameter(Parcel in) {
        layer = in.readString();
        field = in.readString();
        value = in.readString();
        formDataKey = in.readString();
        validationExpression = in.readString();
        maxHeight = in.readString();
        minHeight = in.readString();
        maxWidth = in.readString();
        minWidth = in.readString();
        byte isLandscapeByte = in.readByte();
        // A negative byte is the -1 written for null, so the flag stays null; 0 gives false and 1
        // gives true.
        if (isLandscapeByte >= 0) {
            isLandscape = isLandscapeByte > 0;
        }
        component = in.readString();
    }

    /**
     * Each key is read only when present. A failed read is logged, leaves that one field null, and
     * the remaining keys are still read. Android's JSONObject.getString coerces non-string values,
     * so a maxWidth given as the number 320 is stored as the text "320".
     */
    LayerConditionParameter(JSONObject jo) {
        if (jo.has("layer")) {
            try {
                layer = jo.getString("layer");
            } catch (JSONException e) {
                Logger.e(e, "Error reading json");
            }
        }
        if (jo.has("field")) {
            try {
                field = jo.getString("field");
            } catch (JSONException e) {
                Logger.e(e, "Error reading json");
            }
        }
        if (jo.has("value")) {
            try {
                value = jo.getString("value");
            } catch (JSONException e) {
                Logger.e(e, "Error reading json");
            }
        }
        if (jo.has("formDataKey")) {
            try {
                formDataKey = jo.getString("formDataKey");
            } catch (JSONException e) {
                Logger.e(e, "Error reading json");
            }
        }
        if (jo.has("validationExpression")) {
            try {
                validationExpression = jo.getString("validationExpression");
            } catch (JSONException e) {
                Logger.e(e, "Error reading json");
            }
        }
        if (jo.has("maxHeight")) {
            try {
                maxHeight = jo.getString("maxHeight");
            } catch (JSONException e) {
                Logger.e(e, "Error reading json");
            }
        }
        if (jo.has("minHeight")) {
            try {
                minHeight = jo.getString("minHeight");
            } catch (JSONException e) {
                Logger.e(e, "Error reading json");
            }
        }
        if (jo.has("maxWidth")) {
            try {
                maxWidth = jo.getString("maxWidth");
            } catch (JSONException e) {
                Logger.e(e, "Error reading json");
            }
        }
        if (jo.has("minWidth")) {
            try {
                minWidth = jo.getString("minWidth");
            } catch (JSONException e) {
                Logger.e(e, "Error reading json");
            }
        }
        if (jo.has("orientation")) {
            try {
                String orientationString = jo.getString("orientation");
                if (orientationString != null) {
                    // The comparison ignores case, so "Landscape" or "LANDSCAPE" gives true, while
                    // "portrait" or any other text gives false rather than null.
                    isLandscape = "landscape".equals(orientationString.toLowerCase());
                }
            } catch (JSONException e) {
                Logger.e(e, "Error reading json");
            }
        }
        if (jo.has("component")) {
            try {
                component = jo.getString("component");
            } catch (JSONException e) {
                Logger.e(e, "Error reading json");
            }
        }
    }

    public String getLayer() {
        return layer;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    public String getFormDataKey() {
        return formDataKey;
    }

    public String getValidationExpression() {
        return validationExpression;
    }

    public String getMaxHeight() {
        return maxHeight;
    }

    public String getMinHeight() {
        return minHeight;
    }

    public String getMaxWidth() {
        return maxWidth;
    }

    public String getMinWidth() {
        return minWidth;
    }

    public Boolean getIsLandscape() {
        return isLandscape;
    }

    public String getComponent() {
        return component;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(layer);
        dest.writeString(field);
        dest.writeString(value);
        dest.writeString(formDataKey);
        dest.writeString(validationExpression);
        dest.writeString(maxHeight);
        dest.writeString(minHeight);
        dest.writeString(maxWidth);
        dest.writeString(minWidth);
        // Encodes the nullable flag as -1 for null, 1 for true and 0 for false, which is what the
        // Parcel constructor expects.
        dest.writeByte((byte) (isLandscape != null ? (isLandscape ? 1 : 0) : -1));
        dest.writeString(component);
    }

    @SuppressWarnings({"RedundantIfStatement", "SimplifiableIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LayerConditionParameter that = (LayerConditionParameter) o;

        if (layer != null ? !layer.equals(that.layer) : that.layer != null) return false;
        if (field != null ? !field.equals(that.field) : that.field != null) return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;
        if (formDataKey != null ? !formDataKey.equals(that.formDataKey) : that.formDataKey != null)
            return false;
        if (validationExpression != null ? !validationExpression.equals(that.validationExpression) : that.validationExpression != null)
            return false;
        if (maxHeight != null ? !maxHeight.equals(that.maxHeight) : that.maxHeight != null)
            return false;
        if (minHeight != null ? !minHeight.equals(that.minHeight) : that.minHeight != null)
            return false;
        if (maxWidth != null ? !maxWidth.equals(that.maxWidth) : that.maxWidth != null)
            return false;
        if (minWidth != null ? !minWidth.equals(that.minWidth) : that.minWidth != null)
            return false;
        if (isLandscape != null ? !isLandscape.equals(that.isLandscape) : that.isLandscape != null)
            return false;
        return component != null ? component.equals(that.component) : that.component == null;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order that equals checks them, multiplying by 31 at each
        // step and using 0 for null, so equal objects always get equal hashes.
        int result = layer != null ? layer.hashCode() : 0;
        result = 31 * result + (field != null ? field.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (formDataKey != null ? formDataKey.hashCode() : 0);
        result = 31 * result + (validationExpression != null ? validationExpression.hashCode() : 0);
        result = 31 * result + (maxHeight != null ? maxHeight.hashCode() : 0);
        result = 31 * result + (minHeight != null ? minHeight.hashCode() : 0);
        result = 31 * result + (maxWidth != null ? maxWidth.hashCode() : 0);
        result = 31 * result + (minWidth != null ? minWidth.hashCode() : 0);
        result = 31 * result + (isLandscape != null ? isLandscape.hashCode() : 0);
        result = 31 * result + (component != null ? component.hashCode() : 0);
        return result;
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the private constructor;
     * newArray only allocates an empty array of the given size.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public LayerConditionParameter createFromParcel(Parcel in) {
            return new LayerConditionParameter(in);
        }

        public LayerConditionParameter[] newArray(int size) {
            return new LayerConditionParameter[size];
        }
    };
}
