/*
 * Holds a database query description read from JSON and carries it between components as a
 * Parcelable. args is never null for objects built here or from a parcel, while ranked stays null
 * when the key is absent. writeToParcel and the Parcel constructor must keep the same field order.
 * equals and hashCode cover all four fields, so two queries with the same content compare equal.
 */
package de.syreren.layers;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * A named query of a database table ({"table", "name", "args", "ranked"}), run through
 * Database.query. A null JSON gives a query without table and name and with no args.
 */
public class Query implements Parcelable {
    private String table;
    private String name;
    /**
     * Starts empty, so a missing args key keeps an empty list and the Parcel constructor has a
     * list to read into.
     */
    private List<String> args = new ArrayList<>();
    private Boolean ranked;

    public Query(JSON json) {
        if (json != null) {
            table = json.getString("table");
            name = json.getString("name");
            List<String> list = json.getListString("args");
            if (list != null) {
                args = list;
            }
            ranked = json.getBoolean("ranked");
        }
    }

    /**
     * Reads in the order writeToParcel writes; ranked has a presence byte.
     */
    private Query(Parcel in) {
        table = in.readString();
        name = in.readString();
        in.readStringList(args);
        // The first byte tells whether ranked was set, and only then does a second byte hold its
        // value, so null, false and true all survive the round trip.
        if (in.readByte() > 0) {
            ranked = in.readByte() > 0;
        }
    }

    public String getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }

    public Boolean getRanked() {
        return ranked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Query query = (Query) o;

        if (table != null ? !table.equals(query.table) : query.table != null) return false;
        if (name != null ? !name.equals(query.name) : query.name != null) return false;
        if (args != null ? !args.equals(query.args) : query.args != null) return false;
        return ranked != null ? ranked.equals(query.ranked) : query.ranked == null;
    }

    @Override
    public int hashCode() {
        int result = table != null ? table.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (args != null ? args.hashCode() : 0);
        result = 31 * result + (ranked != null ? ranked.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(table);
        parcel.writeString(name);
        parcel.writeStringList(args);
        // Presence byte: for example, ranked false writes 1 then 0, and null writes just 0.
        parcel.writeByte((byte) (ranked != null ? 1 : 0));
        if (ranked != null) {
            parcel.writeByte((byte) (ranked ? 1 : 0));
        }
    }

    public static final Parcelable.Creator<Query> CREATOR = new Parcelable.Creator<Query>() {
        @Override
        public Query createFromParcel(Parcel in) {
            return new Query(in);
        }

        @Override
        public Query[] newArray(int size) {
            return new Query[size];
        }
    };
}
