/*
 * Describes an agenda as a Layer with optional template and layout strings plus lists of Column
 * and TimeSpan entries, built either from an AFJSONObject or from a Parcel. Every nullable string
 * is parcelled as a presence byte (1 or 0), followed by the value only when the byte is 1. Each
 * Parcel constructor reads its fields in exactly the order the matching writeToParcel writes them.
 * merge starts from copy() and overlays the other layer's set values, and equals and hashCode
 * cover the same fields so they stay consistent.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;

import java.util.ArrayList;
import java.util.List;

public class AgendaLayer extends Layer {

    /**
     * Lets Android rebuild an AgendaLayer from a Parcel by delegating to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public AgendaLayer createFromParcel(Parcel source) {
            return new AgendaLayer(source);
        }

        @Override
        public AgendaLayer[] newArray(int size) {
            return new AgendaLayer[size];
        }
    };
    private String template;
    private String layout;
    /**
     * Starts as an empty list so the Parcel constructor can fill it with readList; the JSON
     * constructor replaces it with whatever getAgendaColumns returns.
     */
    private List<Column> columns = new ArrayList<>();
    private List<TimeSpan> timeSpans = new ArrayList<>();

    /**
     * Used only by copy(), which sets every agenda field itself after Layer.copy has run.
     */
    private AgendaLayer() {
    }

    /**
     * Must read in the same order writeToParcel writes: the Layer fields via super, then template,
     * layout, columns and timeSpans. A presence byte of 0 leaves the string null; for example a
     * layer written with template null and layout "grid" produces the bytes 0, 1, "grid" and reads
     * back with template still null.
     */
    private AgendaLayer(Parcel in) {
        super(in);
        byte isTemplate = in.readByte();
        if (isTemplate > 0) {
            this.template = in.readString();
        }
        byte layoutSet = in.readByte();
        if (layoutSet > 0) {
            this.layout = in.readString();
        }
        // readList appends into the lists created at declaration, using each nested class's loader
        // to find its CREATOR.
        in.readList(columns, Column.class.getClassLoader());
        in.readList(timeSpans, TimeSpan.class.getClassLoader());
    }

    /**
     * Reads the four agenda fields from the JSON object after Layer has read its own, keeping each
     * value as the AFJSONObject getter returns it.
     */
    public AgendaLayer(AFJSONObject json) {
        super(json);
        this.template = json.getString("template");
        this.layout = json.getString("layout");
        this.columns = json.getAgendaColumns("columns");
        this.timeSpans = json.getAgendaTimeSpans("timeSpans");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first so that the Parcel constructor's super(in) call consumes them
        // before any agenda field is read.
        super.writeToParcel(dest, flags);
        // A 1 byte marks a non-null template, and the string is written only then, which keeps the
        // stream aligned with the reader.
        byte templateSet;
        if (this.template != null) {
            templateSet = 1;
        } else {
            templateSet = 0;
        }
        dest.writeByte(templateSet);
        if (templateSet > 0) {
            dest.writeString(this.template);
        }

        byte layoutSet;
        if (this.layout != null) {
            layoutSet = 1;
        } else {
            layoutSet = 0;
        }
        dest.writeByte(layoutSet);
        if (layoutSet > 0) {
            dest.writeString(this.layout);
        }

        // writeList stores each Column and TimeSpan together with its class, so readList can
        // recreate the same types.
        dest.writeList(this.columns);
        dest.writeList(this.timeSpans);
    }

    @Override
    public AgendaLayer copy() {
        // The copy takes the same column and time-span list objects rather than new lists, so
        // changing a list through either layer shows in both.
        AgendaLayer layer = new AgendaLayer();
        super.copy(layer);
        layer.template = this.template;
        layer.layout = this.layout;
        layer.columns = this.columns;
        layer.timeSpans = this.timeSpans;
        return layer;
    }

    public String getTemplate() {
        return template;
    }

    public String getLayout() {
        return layout;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<TimeSpan> getTimeSpans() {
        return timeSpans;
    }

    @Override
    public AgendaLayer merge(Layer layer) {
        AgendaLayer mergedLayer = this.copy();
        super.merge(mergedLayer, layer);

        // When the argument is another kind of Layer, only the base merge applies and the agenda
        // fields stay as copied.
        if (layer instanceof AgendaLayer) {
            AgendaLayer agendaLayer = (AgendaLayer) layer;
            if (agendaLayer.template != null) {
                mergedLayer.template = agendaLayer.template;
            }

            if (agendaLayer.layout != null) {
                mergedLayer.layout = agendaLayer.layout;
            }

            if (agendaLayer.columns != null && agendaLayer.columns.size() > 0) {
                mergedLayer.columns = agendaLayer.columns;
            }

            if (agendaLayer.timeSpans != null && agendaLayer.timeSpans.size() > 0) {
                mergedLayer.timeSpans = agendaLayer.timeSpans;
            }
        }
        return mergedLayer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass equality rather than instanceof, so an instance of any subclass never
        // equals a plain AgendaLayer.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        AgendaLayer that = (AgendaLayer) o;

        // Null-safe comparisons: two null fields count as equal, while one null and one set field
        // do not.
        if (template != null ? !template.equals(that.template) : that.template != null) {
            return false;
        }
        if (layout != null ? !layout.equals(that.layout) : that.layout != null) {
            return false;
        }
        if (columns != null ? !columns.equals(that.columns) : that.columns != null) {
            return false;
        }
        return timeSpans != null ? timeSpans.equals(that.timeSpans) : that.timeSpans == null;

    }

    @Override
    public int hashCode() {
        // Combines the base hash with the same four fields that equals compares, multiplying by 31
        // between steps; a null field contributes 0.
        int result = super.hashCode();
        result = 31 * result + (template != null ? template.hashCode() : 0);
        result = 31 * result + (layout != null ? layout.hashCode() : 0);
        result = 31 * result + (columns != null ? columns.hashCode() : 0);
        result = 31 * result + (timeSpans != null ? timeSpans.hashCode() : 0);
        return result;
    }

    /**
     * One agenda column with optional name, table and query strings plus a list of query parameter
     * strings, parcelled with the same presence-byte scheme as the outer layer.
     */
    public static class Column implements Parcelable {

        public static final Creator<Column> CREATOR = new Creator<Column>() {
            @Override
            public Column createFromParcel(Parcel source) {
                return new Column(source);
            }

            @Override
            public Column[] newArray(int size) {
                return new Column[size];
            }
        };
        private String name;
        private String table;
        private String query;
        private List<String> queryParams = new ArrayList<>();

        /**
         * Reads name, table and query in the order writeToParcel writes them, each guarded by its
         * presence byte, then appends the parameters into the initially empty list.
         */
        Column(Parcel in) {
            byte nameSet = in.readByte();
            if (nameSet > 0) {
                this.name = in.readString();
            }

            byte tableSet = in.readByte();
            if (tableSet > 0) {
                this.table = in.readString();
            }

            byte querySet = in.readByte();
            if (querySet > 0) {
                this.query = in.readString();
            }

            in.readList(this.queryParams, String.class.getClassLoader());
        }

        public Column(AFJSONObject json) {
            this.name = json.getString("name");
            this.table = json.getString("table");
            this.query = json.getString("query");
            // Replaces the initial empty list with the list the JSON getter returns.
            this.queryParams = json.getListString("queryParams");
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            byte nameSet;
            if (this.name != null) {
                nameSet = 1;
            } else {
                nameSet = 0;
            }
            dest.writeByte(nameSet);
            if (nameSet > 0) {
                dest.writeString(this.name);
            }

            byte tableSet;
            if (this.table != null) {
                tableSet = 1;
            } else {
                tableSet = 0;
            }
            dest.writeByte(tableSet);
            if (tableSet > 0) {
                dest.writeString(this.table);
            }


            byte querySet;
            if (this.query != null) {
                querySet = 1;
            } else {
                querySet = 0;
            }
            dest.writeByte(querySet);
            if (querySet > 0) {
                dest.writeString(this.query);
            }

            // Written last, matching the final readList in the Parcel constructor.
            dest.writeList(this.queryParams);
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

        public List<String> getQueryParams() {
            return queryParams;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Column that = (Column) o;

            if (name != null ? !name.equals(that.name) : that.name != null) {
                return false;
            }
            if (table != null ? !table.equals(that.table) : that.table != null) {
                return false;
            }
            if (query != null ? !query.equals(that.query) : that.query != null) {
                return false;
            }
            return queryParams != null ? queryParams.equals(that.queryParams) : that.queryParams == null;
        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (table != null ? table.hashCode() : 0);
            result = 31 * result + (query != null ? query.hashCode() : 0);
            result = 31 * result + (queryParams != null ? queryParams.hashCode() : 0);
            return result;
        }
    }

    /**
     * An agenda time span with optional title, start and end strings kept as plain text; no
     * parsing or ordering of start and end happens here.
     */
    public static class TimeSpan implements Parcelable {

        public static final Creator<TimeSpan> CREATOR = new Creator<TimeSpan>() {
            @Override
            public TimeSpan createFromParcel(Parcel source) {
                return new TimeSpan(source);
            }

            @Override
            public TimeSpan[] newArray(int size) {
                return new TimeSpan[size];
            }
        };
        private String title;
        private String start;
        private String end;

        public TimeSpan(AFJSONObject json) {
            this.title = json.getString("title");
            this.start = json.getString("start");
            this.end = json.getString("end");
        }

        /**
         * Reads title, start and end in the same order writeToParcel emits them; a 0 presence byte
         * leaves that field null.
         */
        TimeSpan(Parcel in) {
            byte titleSet = in.readByte();
            if (titleSet > 0) {
                this.title = in.readString();
            }

            byte startSet = in.readByte();
            if (startSet > 0) {
                this.start = in.readString();
            }

            byte endSet = in.readByte();
            if (endSet > 0) {
                this.end = in.readString();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each string is preceded by a 1 or 0 byte, so null values round-trip as null.
            byte titleSet;
            if (this.title != null) {
                titleSet = 1;
            } else {
                titleSet = 0;
            }
            dest.writeByte(titleSet);
            if (titleSet > 0) {
                dest.writeString(this.title);
            }

            byte startSet;
            if (this.start != null) {
                startSet = 1;
            } else {
                startSet = 0;
            }
            dest.writeByte(startSet);
            if (startSet > 0) {
                dest.writeString(this.start);
            }

            byte endSet;
            if (this.end != null) {
                endSet = 1;
            } else {
                endSet = 0;
            }
            dest.writeByte(endSet);
            if (endSet > 0) {
                dest.writeString(this.end);
            }
        }

        public String getTitle() {
            return title;
        }

        public String getStart() {
            return start;
        }

        public String getEnd() {
            return end;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            TimeSpan that = (TimeSpan) o;

            if (title != null ? !title.equals(that.title) : that.title != null) {
                return false;
            }
            if (start != null ? !start.equals(that.start) : that.start != null) {
                return false;
            }
            return end != null ? end.equals(that.end) : that.end == null;
        }

        @Override
        public int hashCode() {
            // Uses the same 31-based mix as the outer class, over title, start and end.
            int result = title != null ? title.hashCode() : 0;
            result = 31 * result + (start != null ? start.hashCode() : 0);
            result = 31 * result + (end != null ? end.hashCode() : 0);
            return result;
        }
    }
}
