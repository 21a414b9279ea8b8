package de.syreren.database;

import de.syreren.net.AFJSONObject;

import java.util.Locale;

/**
 * One column of a server-described table: {"name", "type"} with an SQLite type name (TEXT when
 * missing). The inner type follows SQLite's affinity rules and tells Table how to bind and read
 * the column: 1 integer, 2 real, 3 text, 4 numeric, 0 blob (neither bound nor read).
 */
public class Field {
    private final String name;
    private final String type;
    private final int innerType;

    public Field(AFJSONObject json) {
        name = json.getString("name");
        String type = json.getString("type");
        this.type = type != null ? type : "TEXT";

        String upper = this.type.toUpperCase(Locale.US);
        if (upper.contains("INT")) {
            innerType = 1;
        } else if (upper.contains("CHAR") || upper.contains("CLOB") || upper.contains("TEXT")) {
            innerType = 3;
        } else if (upper.contains("BLOB")) {
            innerType = 0;
        } else if (upper.contains("REAL") || upper.contains("FLOA") || upper.contains("DOUB")) {
            innerType = 2;
        } else {
            innerType = 4;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * The column definition for CREATE TABLE, e.g. "title TEXT".
     */
    public String getColumnDef() {
        return name + " " + type;
    }

    public int getInnerType() {
        return innerType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Field field = (Field) o;

        if (name != null ? !name.equals(field.name) : field.name != null) return false;
        return type.equals(field.type);
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + type.hashCode();
        return result;
    }
}
