/*
 * Holds a gallery item's layout name, data source and data source type as three optional strings,
 * built directly, from an AFJSONObject or from a Parcel. It is not a Layer and has no copy or
 * merge. It only carries values, parcels them with a 1 or 0 presence byte before each string, and
 * defines value equality over all three.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.net.AFJSONObject;

public class GalleryItem implements Parcelable {

    public static final Parcelable.Creator<GalleryItem> CREATOR = new Parcelable.Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel source) {
            return new GalleryItem(source);
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };
    private String layoutName;
    private String dataSource;
    private String dataSourceType;

    /**
     * Stores the arguments as given; any of them may be null and is then parcelled as absent.
     */
    public GalleryItem(String layoutName, String dataSource, String dataSourceType) {
        this.layoutName = layoutName;
        this.dataSource = dataSource;
        this.dataSourceType = dataSourceType;
    }

    public GalleryItem(AFJSONObject json) {
        this.layoutName = json.getString("layoutName");
        this.dataSource = json.getString("dataSource");
        this.dataSourceType = json.getString("dataSourceType");
    }

    /**
     * Reads layoutName, dataSource and dataSourceType in that order, the order writeToParcel uses;
     * a 0 byte leaves the field null.
     */
    protected GalleryItem(Parcel in) {
        byte layoutNameSet = in.readByte();
        if (layoutNameSet > 0) {
            this.layoutName = in.readString();
        }
        byte dataSourceSet = in.readByte();
        if (dataSourceSet > 0) {
            this.dataSource = in.readString();
        }
        byte dataSourceTypeSet = in.readByte();
        if (dataSourceTypeSet > 0) {
            this.dataSourceType = in.readString();
        }
    }

    public String getLayoutName() {
        return layoutName;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The presence byte lets the reader tell a null string apart from a written one.
        byte layoutNameSet;
        if (this.layoutName != null) {
            layoutNameSet = 1;
        } else {
            layoutNameSet = 0;
        }
        dest.writeByte(layoutNameSet);
        if (layoutNameSet > 0) {
            dest.writeString(this.layoutName);
        }

        byte dataSourceSet;
        if (this.dataSource != null) {
            dataSourceSet = 1;
        } else {
            dataSourceSet = 0;
        }
        dest.writeByte(dataSourceSet);
        if (dataSourceSet > 0) {
            dest.writeString(this.dataSource);
        }

        byte dataSourceTypeSet;
        if (this.dataSourceType != null) {
            dataSourceTypeSet = 1;
        } else {
            dataSourceTypeSet = 0;
        }
        dest.writeByte(dataSourceTypeSet);
        if (dataSourceTypeSet > 0) {
            dest.writeString(this.dataSourceType);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means an instance of a GalleryItem subclass never equals a plain
        // GalleryItem.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GalleryItem that = (GalleryItem) o;

        if (layoutName != null ? !layoutName.equals(that.layoutName) : that.layoutName != null) {
            return false;
        }
        if (dataSource != null ? !dataSource.equals(that.dataSource) : that.dataSource != null) {
            return false;
        }
        return dataSourceType != null ? dataSourceType.equals(that.dataSourceType) : that.dataSourceType == null;

    }

    @Override
    public int hashCode() {
        // Hashes the three strings that equals compares, with null as 0 and a multiplier of 31
        // between steps.
        int result = layoutName != null ? layoutName.hashCode() : 0;
        result = 31 * result + (dataSource != null ? dataSource.hashCode() : 0);
        result = 31 * result + (dataSourceType != null ? dataSourceType.hashCode() : 0);
        return result;
    }
}
