/*
 * Holds the settings of an autocomplete form input: a Query, two templates, a layout name, a
 * minimum character count, an aspect ratio and a force-selection flag. Instances are built from a
 * JSON object, or rebuilt from an Android Parcel through CREATOR. writeToParcel and the Parcel
 * constructor must keep the same field order. Any field may be null. In the parcel each field is
 * preceded by a presence byte: 1 when a value follows, 0 when nothing does.
 */
package de.syreren.layers.subLayer.form;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.JSON;
import de.syreren.layers.Query;

public class AutoComplete implements Parcelable {
    private Query query;

    private String resultTemplate;

    private String displayTemplate;

    private String displayLayout;

    private Integer minCharacters;

    private Double displayAspectRatio;

    private Boolean forceSelection;

    /**
     * Returns true for any AutoComplete, subclasses included. A subclass can override it to refuse
     * equality with plain instances.
     */
    protected boolean canEqual(Object other) {
        return other instanceof AutoComplete;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AutoComplete)) return false;
        final AutoComplete other = (AutoComplete) o;
        // The check runs on the other object, so a subclass that narrows canEqual also refuses
        // equality when it is the argument. This keeps equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$query = this.getQuery();
        final Object other$query = other.getQuery();
        // The same null-safe test repeats for each field: two nulls match, a null and a value do
        // not, and otherwise the field's own equals decides.
        if (this$query == null ? other$query != null : !this$query.equals(other$query)) return false;
        final Object this$resultTemplate = this.getResultTemplate();
        final Object other$resultTemplate = other.getResultTemplate();
        if (this$resultTemplate == null ? other$resultTemplate != null : !this$resultTemplate.equals(other$resultTemplate))
            return false;
        final Object this$displayTemplate = this.getDisplayTemplate();
        final Object other$displayTemplate = other.getDisplayTemplate();
        if (this$displayTemplate == null ? other$displayTemplate != null : !this$displayTemplate.equals(other$displayTemplate))
            return false;
        final Object this$displayLayout = this.getDisplayLayout();
        final Object other$displayLayout = other.getDisplayLayout();
        if (this$displayLayout == null ? other$displayLayout != null : !this$displayLayout.equals(other$displayLayout))
            return false;
        final Object this$minCharacters = this.getMinCharacters();
        final Object other$minCharacters = other.getMinCharacters();
        if (this$minCharacters == null ? other$minCharacters != null : !this$minCharacters.equals(other$minCharacters))
            return false;
        final Object this$displayAspectRatio = this.getDisplayAspectRatio();
        final Object other$displayAspectRatio = other.getDisplayAspectRatio();
        if (this$displayAspectRatio == null ? other$displayAspectRatio != null : !this$displayAspectRatio.equals(other$displayAspectRatio))
            return false;
        final Object this$forceSelection = this.getForceSelection();
        final Object other$forceSelection = other.getForceSelection();
        if (this$forceSelection == null ? other$forceSelection != null : !this$forceSelection.equals(other$forceSelection))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the seven fields in the same order as equals, multiplying by 59 and adding 43 for
        // a null field. With every field null, the first step gives 1 * 59 + 43 = 102 and the
        // second 102 * 59 + 43 = 6061. Larger results wrap around as int overflow.
        final int PRIME = 59;
        int result = 1;
        final Object $query = this.getQuery();
        result = result * PRIME + ($query == null ? 43 : $query.hashCode());
        final Object $resultTemplate = this.getResultTemplate();
        result = result * PRIME + ($resultTemplate == null ? 43 : $resultTemplate.hashCode());
        final Object $displayTemplate = this.getDisplayTemplate();
        result = result * PRIME + ($displayTemplate == null ? 43 : $displayTemplate.hashCode());
        final Object $displayLayout = this.getDisplayLayout();
        result = result * PRIME + ($displayLayout == null ? 43 : $displayLayout.hashCode());
        final Object $minCharacters = this.getMinCharacters();
        result = result * PRIME + ($minCharacters == null ? 43 : $minCharacters.hashCode());
        final Object $displayAspectRatio = this.getDisplayAspectRatio();
        result = result * PRIME + ($displayAspectRatio == null ? 43 : $displayAspectRatio.hashCode());
        final Object $forceSelection = this.getForceSelection();
        result = result * PRIME + ($forceSelection == null ? 43 : $forceSelection.hashCode());
        return result;
    }

    public Query getQuery() {
        return this.query;
    }

    public String getResultTemplate() {
        return this.resultTemplate;
    }

    public String getDisplayTemplate() {
        return this.displayTemplate;
    }

    public String getDisplayLayout() {
        return this.displayLayout;
    }

    public Integer getMinCharacters() {
        return this.minCharacters;
    }

    public Double getDisplayAspectRatio() {
        return this.displayAspectRatio;
    }

    public Boolean getForceSelection() {
        return this.forceSelection;
    }

    /**
     * query is always set to a new Query here, whatever the JSON holds under that key. The other
     * six fields take the getter results as they are.
     */
    public AutoComplete(JSON json) {
        query = new Query(json.getJSON("query"));
        resultTemplate = json.getString("resultTemplate");
        displayTemplate = json.getString("displayTemplate");
        displayLayout = json.getString("displayLayout");
        minCharacters = json.getInteger("minCharacters");
        displayAspectRatio = json.getDouble("displayAspectRatio");
        forceSelection = json.getBoolean("forceSelection");
    }

    /**
     * Reads for each field a flag byte, then the value only if the flag is positive, so fields
     * flagged 0 stay null. The read order must match writeToParcel exactly, or every later field
     * is read from the wrong bytes.
     */
    private AutoComplete(Parcel in) {
        if (in.readByte() > 0) {
            query = in.readParcelable(Query.class.getClassLoader());
        }

        if (in.readByte() > 0) {
            resultTemplate = in.readString();
        }

        if (in.readByte() > 0) {
            displayTemplate = in.readString();
        }

        if (in.readByte() > 0) {
            displayLayout = in.readString();
        }

        if (in.readByte() > 0) {
            minCharacters = in.readInt();
        }

        if (in.readByte() > 0) {
            displayAspectRatio = in.readDouble();
        }

        if (in.readByte() > 0) {
            // forceSelection uses two bytes: the presence flag just read, then 1 for true or 0 for
            // false.
            forceSelection = in.readByte() > 0;
        }
    }

    @Override
    public int describeContents() {
        // 0 means no special objects such as file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A presence byte goes before each value so that nulls survive the round trip. The order
        // below is the order the Parcel constructor reads in.
        parcel.writeByte((byte) (query != null ? 1 : 0));

        if (query != null) {
            parcel.writeParcelable(query, i);
        }

        parcel.writeByte((byte) (resultTemplate != null ? 1 : 0));

        if (resultTemplate != null) {
            parcel.writeString(resultTemplate);
        }

        parcel.writeByte((byte) (displayTemplate != null ? 1 : 0));

        if (displayTemplate != null) {
            parcel.writeString(displayTemplate);
        }

        parcel.writeByte((byte) (displayLayout != null ? 1 : 0));

        if (displayLayout != null) {
            parcel.writeString(displayLayout);
        }

        parcel.writeByte((byte) (minCharacters != null ? 1 : 0));

        if (minCharacters != null) {
            parcel.writeInt(minCharacters);
        }

        parcel.writeByte((byte) (displayAspectRatio != null ? 1 : 0));

        if (displayAspectRatio != null) {
            parcel.writeDouble(displayAspectRatio);
        }

        parcel.writeByte((byte) (forceSelection != null ? 1 : 0));

        if (forceSelection != null) {
            parcel.writeByte((byte) (forceSelection ? 1 : 0));
        }
    }

    /**
     * Android looks up this static field by name to rebuild instances. It delegates to the private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<AutoComplete> CREATOR = new Parcelable.Creator<AutoComplete>() {
        @Override
        public AutoComplete createFromParcel(Parcel in) {
            return new AutoComplete(in);
        }

        @Override
        public AutoComplete[] newArray(int size) {
            return new AutoComplete[size];
        }
    };
}
