/*
 * Describes where a layer is placed: a constraint type, anchor names, position, size, ratio, grid
 * spans and a list of conditions, all kept as strings except the type and the list. It is built
 * from values, from a JSON object, or from an Android Parcel. writeToParcel and the Parcel
 * constructor share one field order. equals and hashCode cover all twelve fields, and subclasses
 * can opt out of equality through canEqual. copy builds a new constraint through the value
 * constructor and then adds the ratio, which that constructor does not take.
 */
package de.syreren.layers;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.enums.LayerConstraintType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayerConstraint implements Parcelable {
    public static final String TAG = "LayerConstraint";
    private LayerConstraintType type;
    private String anchor;
    private String relativeTo;
    private String relativeAnchor;
    private String x;
    private String y;
    private String width;
    private String height;
    /**
     * Set only by the JSON constructor, the Parcel constructor and copy; the value constructor
     * leaves it null.
     */
    private String ratio;
    private String colSpan;
    private String rowSpan;
    /**
     * Starts as an empty list, so the JSON and Parcel constructors can append to it directly; the
     * value constructor replaces it with the list it is given.
     */
    private List<LayerCondition> conditions = new ArrayList<>();

    /**
     * Lets a subclass that adds state return false, so equals stays symmetric between this class
     * and its subclasses.
     */
    protected boolean canEqual(Object other) {
        return other instanceof LayerConstraint;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof LayerConstraint)) return false;
        LayerConstraint other = (LayerConstraint) o;
        // Asked of the other object, so a subclass that overrides canEqual can refuse to equal a
        // plain LayerConstraint.
        if (!other.canEqual((Object) this)) return false;
        LayerConstraintType this$type = this.getType();
        LayerConstraintType other$type = other.getType();
        if (this$type == null ? other$type != null : !((Object) this$type).equals(other$type))
            return false;
        String this$anchor = this.getAnchor();
        String other$anchor = other.getAnchor();
        if (this$anchor == null ? other$anchor != null : !((Object) this$anchor).equals(other$anchor))
            return false;
        String this$relativeTo = this.getRelativeTo();
        String other$relativeTo = other.getRelativeTo();
        if (this$relativeTo == null ? other$relativeTo != null : !((Object) this$relativeTo).equals(other$relativeTo))
            return false;
        String this$relativeAnchor = this.getRelativeAnchor();
        String other$relativeAnchor = other.getRelativeAnchor();
        if (this$relativeAnchor == null ? other$relativeAnchor != null : !((Object) this$relativeAnchor).equals(other$relativeAnchor))
            return false;
        String this$x = this.getX();
        String other$x = other.getX();
        if (this$x == null ? other$x != null : !((Object) this$x).equals(other$x)) return false;
        String this$y = this.getY();
        String other$y = other.getY();
        if (this$y == null ? other$y != null : !((Object) this$y).equals(other$y)) return false;
        String this$width = this.getWidth();
        String other$width = other.getWidth();
        if (this$width == null ? other$width != null : !((Object) this$width).equals(other$width))
            return false;
        String this$height = this.getHeight();
        String other$height = other.getHeight();
        if (this$height == null ? other$height != null : !((Object) this$height).equals(other$height))
            return false;
        String this$ratio = this.getRatio();
        String other$ratio = other.getRatio();
        if (this$ratio == null ? other$ratio != null : !((Object) this$ratio).equals(other$ratio))
            return false;
        String this$colSpan = this.getColSpan();
        String other$colSpan = other.getColSpan();
        if (this$colSpan == null ? other$colSpan != null : !((Object) this$colSpan).equals(other$colSpan))
            return false;
        String this$rowSpan = this.getRowSpan();
        String other$rowSpan = other.getRowSpan();
        if (this$rowSpan == null ? other$rowSpan != null : !((Object) this$rowSpan).equals(other$rowSpan))
            return false;
        List this$conditions = this.getConditions();
        List other$conditions = other.getConditions();
        // The last step decides the result: two null lists are equal, otherwise List.equals
        // compares the conditions in order, so element equality depends on LayerCondition's own
        // equals.
        if (this$conditions == null) {
            if (other$conditions == null) return true;
        } else if (((Object) this$conditions).equals(other$conditions)) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in the order equals uses, multiplies by 59 and adds the
        // field's hash, or 43 when the field is null, so equal constraints always hash alike.
        int result = 1;
        LayerConstraintType $type = this.getType();
        result = result * 59 + ($type == null ? 43 : $type.hashCode());
        String $anchor = this.getAnchor();
        result = result * 59 + ($anchor == null ? 43 : $anchor.hashCode());
        String $relativeTo = this.getRelativeTo();
        result = result * 59 + ($relativeTo == null ? 43 : $relativeTo.hashCode());
        String $relativeAnchor = this.getRelativeAnchor();
        result = result * 59 + ($relativeAnchor == null ? 43 : $relativeAnchor.hashCode());
        String $x = this.getX();
        result = result * 59 + ($x == null ? 43 : $x.hashCode());
        String $y = this.getY();
        result = result * 59 + ($y == null ? 43 : $y.hashCode());
        String $width = this.getWidth();
        result = result * 59 + ($width == null ? 43 : $width.hashCode());
        String $height = this.getHeight();
        result = result * 59 + ($height == null ? 43 : $height.hashCode());
        String $ratio = this.getRatio();
        result = result * 59 + ($ratio == null ? 43 : $ratio.hashCode());
        String $colSpan = this.getColSpan();
        result = result * 59 + ($colSpan == null ? 43 : $colSpan.hashCode());
        String $rowSpan = this.getRowSpan();
        result = result * 59 + ($rowSpan == null ? 43 : $rowSpan.hashCode());
        List $conditions = this.getConditions();
        result = result * 59 + ($conditions == null ? 43 : $conditions.hashCode());
        return result;
    }

    public LayerConstraintType getType() {
        return this.type;
    }

    public String getAnchor() {
        return this.anchor;
    }

    public String getRelativeTo() {
        return this.relativeTo;
    }

    public String getRelativeAnchor() {
        return this.relativeAnchor;
    }

    public String getX() {
        return this.x;
    }

    public String getY() {
        return this.y;
    }

    public String getWidth() {
        return this.width;
    }

    public String getHeight() {
        return this.height;
    }

    public String getRatio() {
        return this.ratio;
    }

    public String getColSpan() {
        return this.colSpan;
    }

    public String getRowSpan() {
        return this.rowSpan;
    }

    private LayerConstraint(Parcel in) {
        // type is written as null when it is not set
        String typeString = in.readString();
        // valueOf turns the stored text back into a constant and throws if the text names no
        // constant, so the text written by writeToParcel must be a constant name.
        this.type = typeString != null ? LayerConstraintType.valueOf(typeString) : null;
        anchor = in.readString();
        relativeTo = in.readString();
        relativeAnchor = in.readString();
        x = in.readString();
        y = in.readString();
        width = in.readString();
        height = in.readString();
        ratio = in.readString();
        colSpan = in.readString();
        rowSpan = in.readString();
        // Appends into the list created by the field initializer, so the restored order matches
        // the written order.
        in.readList(this.conditions, LayerCondition.class.getClassLoader());
    }

    /**
     * Takes every field except the ratio and keeps the caller's conditions list itself, so later
     * changes made through either reference show in both.
     */
    public LayerConstraint(LayerConstraintType type, String anchor, String relativeTo, String relativeAnchor, String x, String y, String width,
                           String height, String colSpan, String rowSpan, List<LayerCondition> conditions) {
        this.type = type;
        this.anchor = anchor;
        this.relativeTo = relativeTo;
        this.relativeAnchor = relativeAnchor;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.colSpan = colSpan;
        this.rowSpan = rowSpan;
        this.conditions = conditions;
    }


    /**
     * Reads each key only when present. One try block wraps every read except the type and the
     * conditions, so if any of those reads throws, the fields after it stay unset.
     */
    public LayerConstraint(JSONObject json) {
        try {
            if (json.has("type"))
                try {
                    // A type text that names no constant is ignored and leaves the type null
                    // instead of failing the whole constraint.
                    type = LayerConstraintType.valueOf(json.getString("type"));
                } catch (IllegalArgumentException ignored) {
                    //Value not included in Layerconstaint types
                }
            if (json.has("anchor")) {
                anchor = json.getString("anchor");
            }
            if (json.has("relativeTo")) {
                relativeTo = json.getString("relativeTo");
            }
            if (json.has("relativeAnchor")) {
                relativeAnchor = json.getString("relativeAnchor");
            }
            if (json.has("x")) {
                x = json.getString("x");
            }
            if (json.has("y")) {
                y = json.getString("y");
            }
            if (json.has("width")) {
                width = json.getString("width");
            }
            if (json.has("height")) {
                height = json.getString("height");
            }
            // "ratio" wins when both keys exist; "aspectRatio" is read only when "ratio" is
            // missing.
            if (json.has("ratio")) {
                ratio = json.getString("ratio");
            } else if(json.has("aspectRatio"))
            {
                ratio = json.getString("aspectRatio");
            }
            if (json.has("colSpan")) {
                colSpan = json.getString("colSpan");
            }
            if (json.has("rowSpan")) {
                rowSpan = json.getString("rowSpan");
            }
            // Has its own try block, so a bad conditions value is printed and skipped while the
            // fields before it stay set.
            if(json.has("conditions")) {
                try {
                    JSONArray conditionsArray = json.getJSONArray("conditions");
                    for(int i = 0; i < conditionsArray.length(); i++) {
                        // Conditions are appended in array order; if element 2 is not a JSON
                        // object, elements 0 and 1 are kept and the rest are dropped.
                        conditions.add(new LayerCondition(conditionsArray.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<LayerCondition> getConditions() {
        return conditions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes null for a missing type, which the Parcel constructor checks before calling
        // valueOf.
        parcel.writeString((type != null) ? type.toString() : null);
        parcel.writeString(anchor);
        parcel.writeString(relativeTo);
        parcel.writeString(relativeAnchor);
        parcel.writeString(x);
        parcel.writeString(y);
        parcel.writeString(width);
        parcel.writeString(height);
        parcel.writeString(ratio);
        parcel.writeString(colSpan);
        parcel.writeString(rowSpan);
        // Written last to match the read order, and the list elements are restored with
        // LayerCondition's class loader.
        parcel.writeList(conditions);
    }

    /**
     * Builds a new constraint with the same field values but shares the conditions list with this
     * one.
     */
    public LayerConstraint copy() {
        LayerConstraint copy = new LayerConstraint(this.type, this.anchor, this.relativeTo, this.relativeAnchor, this.x, this.y, this.width, this.height, this.colSpan, this.rowSpan, this.conditions);
        // Needed because the value constructor has no ratio parameter; without this line the copy
        // would have a null ratio and not equal the original.
        copy.ratio = this.ratio;
        return copy;
    }

    /**
     * Android uses this to rebuild constraints from a Parcel; newArray only allocates an empty
     * array.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public LayerConstraint createFromParcel(Parcel in) {
            return new LayerConstraint(in);
        }

        public LayerConstraint[] newArray(int size) {
            return new LayerConstraint[size];
        }
    };
}
