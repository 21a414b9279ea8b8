/*
 * Describes an insert layer naming a source, an optional start and end index and optional source
 * parameters, where null means not set. It is created from JSON or from an Android Parcel.
 * writeToParcel writes the base Layer data, then a presence byte for each of the four fields
 * followed by the value when set, in the order the Parcel constructor reads them back. merge
 * copies this layer and lets each non-null field of another InsertLayer win.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.Layer;
import de.syreren.layers.SourceParams;
import de.syreren.net.AFJSONObject;

@SuppressWarnings("unused")
public class InsertLayer extends Layer {
    /**
     * Android looks up this field by name to rebuild an InsertLayer from a Parcel through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public InsertLayer createFromParcel(Parcel in) {
            return new InsertLayer(in);
        }

        public InsertLayer[] newArray(int size) {
            return new InsertLayer[size];
        }
    };

    private String source;
    /**
     * Boxed so an absent index stays null instead of 0, letting merge and the Parcel format tell
     * unset apart from zero.
     */
    private Integer startIndex;
    private Integer endIndex;
    private SourceParams sourceParams;

    /**
     * Each value is read only when its presence byte is positive, mirroring writeToParcel field
     * for field.
     */
    public InsertLayer(final Parcel in) {
        super(in);

        byte sourceRead = in.readByte();
        if (sourceRead > 0) {
            source = in.readString();
        }
        byte startIndexRead = in.readByte();
        if (startIndexRead > 0) {
            startIndex = in.readInt();
        }
        byte endIndexRead = in.readByte();
        if (endIndexRead > 0) {
            endIndex = in.readInt();
        }
        byte sourceParamsRead = in.readByte();
        if (sourceParamsRead > 0) {
            // Restored with the SourceParams class loader, matching the writeParcelable call that
            // stored it.
            sourceParams = in.readParcelable(SourceParams.class.getClassLoader());
        }
    }

    public InsertLayer(AFJSONObject jsonObject) {
        super(jsonObject);

        // Each field takes the JSON key of the same name; the base constructor has already read
        // the common layer fields.
        source = jsonObject.getString("source");
        startIndex = jsonObject.getIntO("startIndex");
        endIndex = jsonObject.getIntO("endIndex");
        sourceParams = jsonObject.getSourceParams("sourceParams");
    }

    public String getSource() {
        return source;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public SourceParams getSourceParams() {
        return sourceParams;
    }

    public InsertLayer() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeByte((byte) (source != null ? 1 : 0));
        if(source != null) {
            parcel.writeString(source);
        }
        parcel.writeByte((byte) (startIndex != null ? 1 : 0));
        if(startIndex != null) {
            parcel.writeInt(startIndex);
        }
        parcel.writeByte((byte) (endIndex != null ? 1 : 0));
        if(endIndex != null) {
            parcel.writeInt(endIndex);
        }
        parcel.writeByte((byte) (sourceParams != null ? 1 : 0));
        if(sourceParams != null) {
            // The flags argument is passed through unchanged to the nested parcelable.
            parcel.writeParcelable(sourceParams, i);
        }
    }

    @Override
    public InsertLayer copy() {
        // A shallow copy: sourceParams is the same object in both layers, not a duplicate.
        InsertLayer insertLayer = new InsertLayer();

        super.copy(insertLayer);
        insertLayer.source = this.source;
        insertLayer.startIndex = this.startIndex;
        insertLayer.endIndex = this.endIndex;
        insertLayer.sourceParams = this.sourceParams;

        return insertLayer;
    }

    @Override
    public InsertLayer merge(Layer layer) {
        InsertLayer insertLayer = copy();

        super.merge(insertLayer, layer);
        // A source that is not an InsertLayer contributes only base fields. Otherwise, e.g.
        // this.startIndex 3 with source 7 gives 7, while source null keeps 3.
        if(layer instanceof InsertLayer) {
            InsertLayer src = (InsertLayer) layer;
            if (src.source != null)
                insertLayer.source = src.source;
            if (src.startIndex != null)
                insertLayer.startIndex = src.startIndex;
            if (src.endIndex != null)
                insertLayer.endIndex = src.endIndex;
            if (src.sourceParams != null)
                insertLayer.sourceParams = src.sourceParams;
        }

        return insertLayer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InsertLayer that = (InsertLayer) o;

        if (source != null ? !source.equals(that.source) : that.source != null) return false;
        if (startIndex != null ? !startIndex.equals(that.startIndex) : that.startIndex != null)
            return false;
        if (endIndex != null ? !endIndex.equals(that.endIndex) : that.endIndex != null)
            return false;
        return !(sourceParams != null ? !sourceParams.equals(that.sourceParams) : that.sourceParams != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (startIndex != null ? startIndex.hashCode() : 0);
        result = 31 * result + (endIndex != null ? endIndex.hashCode() : 0);
        result = 31 * result + (sourceParams != null ? sourceParams.hashCode() : 0);
        return result;
    }
}
