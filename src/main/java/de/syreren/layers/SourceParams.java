/*
 * Reads the settings of an insert layer's source from JSON once, exposes them through getters only
 * and passes them between components as a Parcelable. The six strings are written as plain parcel
 * strings and the two numbers behind a presence byte. The Parcel constructor reads them back in
 * exactly that order. equals and hashCode use all eight fields.
 */
package de.syreren.layers;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.JSON;

/**
 * Parameters of an insert layer's source: path (data), name (picker), table, query and template
 * (query), plus the layout, column span and aspect ratio of each inserted container. Absent keys
 * stay null.
 */
public class SourceParams implements Parcelable {
    private String path;
    private String name;
    private String table;
    private String query;
    private String template;
    private String layout;
    private Integer columnSpan;
    private Double aspectRatio;

    /**
     * json is dereferenced for every key without a check, so passing null throws
     * NullPointerException.
     */
    public SourceParams(JSON json) {
        path = json.getString("path");
        name = json.getString("name");
        table = json.getString("table");
        query = json.getString("query");
        template = json.getString("template");
        layout = json.getString("layout");
        columnSpan = json.getInteger("columnSpan");
        aspectRatio = json.getDouble("aspectRatio");
    }

    /**
     * Reads in the order writeToParcel writes; the numbers have a presence byte.
     */
    private SourceParams(Parcel in) {
        // The strings come first, in the order writeToParcel writes them; writeString and
        // readString carry null themselves, so they need no presence byte.
        path = in.readString();
        name = in.readString();
        table = in.readString();
        query = in.readString();
        template = in.readString();
        layout = in.readString();
        // A zero byte means columnSpan was null and no int follows; reading an int anyway would
        // shift the bytes that belong to aspectRatio.
        if (in.readByte() > 0) {
            columnSpan = in.readInt();
        }
        if (in.readByte() > 0) {
            aspectRatio = in.readDouble();
        }
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getQuery() {
        return query;
    }

    public String getTemplate() {
        return template;
    }

    public String getLayout() {
        return layout;
    }

    public Integer getColumnSpan() {
        return columnSpan;
    }

    public Double getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SourceParams that = (SourceParams) o;

        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (table != null ? !table.equals(that.table) : that.table != null) return false;
        if (query != null ? !query.equals(that.query) : that.query != null) return false;
        if (template != null ? !template.equals(that.template) : that.template != null) return false;
        if (layout != null ? !layout.equals(that.layout) : that.layout != null) return false;
        // Integer and Double are compared with equals, so two objects match only when both numbers
        // are set to the same value or both are null.
        if (columnSpan != null ? !columnSpan.equals(that.columnSpan) : that.columnSpan != null) return false;
        return aspectRatio != null ? aspectRatio.equals(that.aspectRatio) : that.aspectRatio == null;
    }

    @Override
    public int hashCode() {
        // Combines the same eight fields as equals with factor 31, with null counting as 0, so
        // equal objects give equal hashes.
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (table != null ? table.hashCode() : 0);
        result = 31 * result + (query != null ? query.hashCode() : 0);
        result = 31 * result + (template != null ? template.hashCode() : 0);
        result = 31 * result + (layout != null ? layout.hashCode() : 0);
        result = 31 * result + (columnSpan != null ? columnSpan.hashCode() : 0);
        result = 31 * result + (aspectRatio != null ? aspectRatio.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(path);
        parcel.writeString(name);
        parcel.writeString(table);
        parcel.writeString(query);
        parcel.writeString(template);
        parcel.writeString(layout);
        // Example: columnSpan 2 and no aspectRatio write byte 1, int 2, byte 0; the reader takes
        // the int after the 1 and reads no double after the 0.
        parcel.writeByte((byte) (columnSpan != null ? 1 : 0));
        if (columnSpan != null) {
            parcel.writeInt(columnSpan);
        }
        parcel.writeByte((byte) (aspectRatio != null ? 1 : 0));
        if (aspectRatio != null) {
            parcel.writeDouble(aspectRatio);
        }
    }

    /**
     * Android rebuilds instances from a parcel through this creator, which uses the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SourceParams> CREATOR = new Parcelable.Creator<SourceParams>() {
        @Override
        public SourceParams createFromParcel(Parcel in) {
            return new SourceParams(in);
        }

        @Override
        public SourceParams[] newArray(int size) {
            return new SourceParams[size];
        }
    };
}
