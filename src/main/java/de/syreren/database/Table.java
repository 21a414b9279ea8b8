/*
 * Mirrors one SQLite table that is described by a JSON definition: its ordered fields, its primary
 * key and its named queries. createTable and dropTable manage the schema. insertData, updateData
 * and deleteData write JSON values inside a transaction, then rerun each query key that has
 * already been queried and still has listeners. query runs a named query, turns each row into a
 * JSONObject and folds the rows into a hash. It notifies the key's listeners only when that hash
 * differs from the one stored by the previous run. queryHashes and queryListeners are the shared
 * state, both keyed by query name plus argument array.
 */
package de.syreren.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.orhanobut.logger.Logger;

import de.syreren.JSON;
import de.syreren.net.AFJSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Table {

    private String name;

    /**
     * List order is the column order for CREATE TABLE and for the positional placeholders of
     * INSERT. fieldsByName serves the primary-key lookups in updateData and deleteData.
     */
    private List<Field> fields = new ArrayList<>();
    private Map<String, Field> fieldsByName = new HashMap<>();

    private Map<String, Query> queries = new HashMap<>();

    /**
     * Column names used for the PRIMARY KEY constraint and for the WHERE clauses of update and
     * delete. Each is looked up in fieldsByName to learn its bind type.
     */
    private List<String> primaryKey = new ArrayList<>();

    /**
     * Last row hash seen per query key. Its key set is also the list of queries that writes
     * re-run, so a key enters it only after query has run once.
     */
    private final Map<QueryKey, Integer> queryHashes = new HashMap<>();
    private final Map<QueryKey, Set<QueryListener>> queryListeners = new HashMap<>();

    /**
     * fieldsByName is rebuilt from the parsed list; if two fields share a name, the later one wins
     * the map entry.
     */
    Table(AFJSONObject afjsonObject) {
        name = afjsonObject.getString("name");
        fields = afjsonObject.getTableFields("fields");
        queries = afjsonObject.getMapTableQueries("queries");
        primaryKey = afjsonObject.getListString("primaryKey");
        for (Field f : fields) {
            fieldsByName.put(f.getName(), f);
        }
    }

    /**
     * Does nothing without a name or fields. For fields id and title with primaryKey [id], the
     * statement built is CREATE TABLE IF NOT EXISTS "t" (<def of id>,<def of title>, CONSTRAINT
     * primary_key PRIMARY KEY (id));
     */
    void createTable(SQLiteDatabase db, boolean override) {
        if (name == null || fields.size() <= 0) {
            return;
        }
        String stm;
        // Dropping first is what makes a changed definition take effect, and it discards the
        // stored rows; without override, IF NOT EXISTS leaves an existing table as it is.
        if (override) {
            stm = "DROP TABLE IF EXISTS \"" + name + "\"";
            db.execSQL(stm);
        }
        StringBuilder str = new StringBuilder("CREATE TABLE IF NOT EXISTS \"");
        str.append(name).append("\" (");
        boolean first = true;
        for (Field f : fields) {
            if (first) {
                first = false;
            } else {
                str.append(",");
            }
            str.append(f.getColumnDef());
        }
        if (primaryKey != null && primaryKey.size() > 0) {
            str.append(", CONSTRAINT primary_key PRIMARY KEY (");
            first = true;
            for (String key : primaryKey) {
                if (first) {
                    first = false;
                } else {
                    str.append(",");
                }
                str.append(key);
            }
            str.append(")");
        }
        str.append(");");
        db.execSQL(str.toString());
    }

    void dropTable(SQLiteDatabase db) {
        if (name == null) {
            return;
        }
        String stm = "DROP TABLE IF EXISTS \"" + name + "\"";
        db.execSQL(stm);
    }

    /**
     * Chooses the binder from the field's inner type code: 1 binds a long, 2 and 4 a double, 3 a
     * string. Any other code binds nothing, so the parameter keeps its cleared value. A missing or
     * unconvertible key throws JSONException, which every caller turns into a NULL or an abort.
     */
    private void addField(int i, Field f, SQLiteStatement ins, JSONObject json) throws JSONException {
        switch (f.getInnerType()) {
            case 1:
                ins.bindLong(i, json.getLong(f.getName()));
                break;
            case 2:
            case 4:
                ins.bindDouble(i, json.getDouble(f.getName()));
                break;
            case 3:
                ins.bindString(i, json.getString(f.getName()));
                break;
        }
    }

    /**
     * Values bind by position in fields order, so the table's column order must match it. With 3
     * fields the statement is INSERT OR REPLACE INTO "t" VALUES (?,?,?); and a row with an
     * existing primary key replaces the old row.
     */
    void insertData(SQLiteDatabase db, JSONArray values) {
        StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO \"");
        sql.append(name).append("\" VALUES (?");
        int fS = fields.size();
        for (int i = 1; i < fS; i++) {
            sql.append(",?");
        }
        sql.append(");");
        SQLiteStatement ins = db.compileStatement(sql.toString());
        // One transaction for all elements, so the whole array commits together.
        db.beginTransaction();
        try {
            int vS = values.length();
            for (int i = 0; i < vS; i++) {
                JSONObject v;
                try {
                    v = values.getJSONObject(i);
                    // Clearing prevents a previous element's values from staying in parameters
                    // that addField leaves unbound.
                    ins.clearBindings();
                    for (int j = 0; j < fS; j++) {
                        try {
                            Field f = fields.get(j);
                            addField(j + 1, f, ins, v);
                        } catch (JSONException e) {
                            // A key that is absent or not convertible stores NULL instead of
                            // skipping the row.
                            ins.bindNull(j+1);
                        }
                    }
                    ins.execute();
                } catch (JSONException e) {
                    // An element that is not a JSON object is skipped and the remaining elements
                    // are still written.
                    continue;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Re-running each query lets query() compare the new hash with the stored one and notify
        // listeners only if the result actually changed.
        for (QueryKey q : queryHashes.keySet()) {
            if (queryListeners.containsKey(q) && queryListeners.get(q).size() > 0) {
                String queryName = q.queryName;
                String[] args = q.args;
                query(db, queryName, args);
            }
        }
    }

    /**
     * Same statement and NULL rules as the array variant, but for a single row.
     */
    void insertData(SQLiteDatabase db, JSONObject values) {
        StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO \"");
        sql.append(name).append("\" VALUES (?");
        int fS = fields.size();
        for (int i = 1; i < fS; i++) {
            sql.append(",?");
        }
        sql.append(");");
        SQLiteStatement ins = db.compileStatement(sql.toString());
        db.beginTransaction();

        Field f;
        ins.clearBindings();
        for (int i = 0; i < fS; i++) {
            try {
                f = fields.get(i);
                addField(i+1, f, ins, values);
            } catch (JSONException e) {
                ins.bindNull(i+1);
            }
        }
        try {
            ins.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        for (QueryKey q : queryHashes.keySet()) {
            if (queryListeners.containsKey(q) && queryListeners.get(q).size() > 0) {
                String queryName = q.queryName;
                String[] args = q.args;
                query(db, queryName, args);
            }
        }
    }

    /**
     * Sets every field, then matches on the primary key. For fields id and title with key [id]:
     * UPDATE "t" SET id = ?, title = ? WHERE id = ?; parameters 1..fS carry the new values and
     * fS+1 onward carry the key values. Returns at once without fields or key.
     */
    void updateData(SQLiteDatabase db, JSONObject values) {
        int fS = fields.size();
        int pS = primaryKey.size();
        if (fS < 1 || pS < 1) {
            return;
        }
        StringBuilder sql = new StringBuilder("UPDATE \"");
        sql.append(name).append("\" SET ");
        for (int i = 0; i < fS - 1; i++) {
            sql.append(fields.get(i).getName()).append(" = ?, ");
        }
        sql.append(fields.get(fS - 1).getName()).append(" = ? WHERE ");
        for (int i = 0; i < pS - 1; i++) {
            sql.append(primaryKey.get(i)).append(" = ? AND ");
        }
        sql.append(primaryKey.get(pS - 1)).append(" = ?;");
        SQLiteStatement ins = db.compileStatement(sql.toString());
        db.beginTransaction();

        // A non-key value missing from the JSON sets that column to NULL; it is not left
        // unchanged.
        Field f;
        ins.clearBindings();
        for (int i = 0; i < fS; i++) {
            try {
                f = fields.get(i);
                addField(i + 1, f, ins, values);
            } catch (JSONException e) {
                ins.bindNull(i + 1);
            }
        }
        for (int i = 0; i < pS; i++) {
            // Key parameters are bound after all SET parameters, starting at position fS + 1.
            f = fieldsByName.get(primaryKey.get(i));
            try {
                addField(fS + 1 + i, f, ins, values);
            } catch (JSONException e) {
                // A missing key value ends the transaction without marking it successful, and
                // returns before execution and before any listener refresh.
                Logger.e("No update possible", e);
                db.endTransaction();
                return;
            }
        }
        try {
            ins.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        for (QueryKey q : queryHashes.keySet()) {
            if (queryListeners.containsKey(q) && queryListeners.get(q).size() > 0) {
                String queryName = q.queryName;
                String[] args = q.args;
                query(db, queryName, args);
            }
        }
    }

    /**
     * For key [a, b] the statement is DELETE FROM "t" WHERE a = ? AND b = ?; with values taken
     * from the JSON by key name.
     */
    void deleteData(SQLiteDatabase db, JSONObject values) {
        int pS = primaryKey.size();
        if (pS < 1) {
            return;
        }
        StringBuilder sql = new StringBuilder("DELETE FROM \"");
        sql.append(name).append("\" WHERE ");
        for (int i = 0; i < pS - 1; i++) {
            sql.append(primaryKey.get(i)).append(" = ? AND ");
        }
        sql.append(primaryKey.get(pS - 1)).append(" = ?;");
        SQLiteStatement ins = db.compileStatement(sql.toString());
        db.beginTransaction();

        Field f;
        ins.clearBindings();
        for (int i = 0; i < pS; i++) {
            f = fieldsByName.get(primaryKey.get(i));
            try {
                addField(i + 1, f, ins, values);
            } catch (JSONException e) {
                Logger.e("No deletion possible", e);
                db.endTransaction();
                return;
            }
        }
        try {
            ins.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        for (QueryKey q : queryHashes.keySet()) {
            if (queryListeners.containsKey(q) && queryListeners.get(q).size() > 0) {
                String queryName = q.queryName;
                String[] args = q.args;
                query(db, queryName, args);
            }
        }
    }

    /**
     * An unknown query name gives an empty list and hash 0. A custom query runs as raw SQL with
     * args; otherwise every column of this table is selected using the query's where, order and
     * limit. Each row's hash is folded as hash * 31 + rowHash, so row order matters. Example: row
     * hashes 5 then 7 give (0*31+5)*31+7 = 162.
     */
    public List<JSONObject> query(SQLiteDatabase db, String name, String[] args) {
        List<JSONObject> data = new ArrayList<>();
        Cursor c;
        Integer hash = 0;
        if (queries.containsKey(name)) {
            Query q = queries.get(name);
            if (q.custom != null) {
                c = db.rawQuery(q.custom, args);
            } else {
                // The parameter name shadows the field, hence this.name for the table.
                c = db.query("\"" + this.name + "\"", null, q.where, args, null, null, q.order, q.limit);
            }
            // moveToFirst reads the first row and the loop continues from the second, so each row
            // is read once.
            if (c.moveToFirst()) {
                hash = hash * 31 + getHashFromRow(c);
                data.add(getJSONObjectFromRow(c));
            }
            while (c.moveToNext()) {
                hash = hash * 31 + getHashFromRow(c);
                data.add(getJSONObjectFromRow(c));
            }
            c.close();
        }
        QueryKey q = getQueryKey(name, args);
        // The first run for a key only stores a baseline. Later runs notify only when the hash
        // changed and the key has listeners, and either way the new hash is stored.
        if (queryHashes.containsKey(q) && queryHashes.get(q).intValue() != hash.intValue() && queryListeners.containsKey(q)) {
            queryHashes.put(q, hash);
            Set<QueryListener> ls = queryListeners.get(q);
            if (ls != null) {
                for (QueryListener l : ls) {
                    l.queryChanged(data);
                }
            }
        } else {
            queryHashes.put(q, hash);
        }
        return data;
    }

    /**
     * Keys compare by name and array content, so a fresh array holding the same strings finds the
     * same map entries.
     */
    private QueryKey getQueryKey(String queryName, String[] args) {
        QueryKey q = new QueryKey();
        q.queryName = queryName;
        q.args = args;
        return q;
    }

    /**
     * Only declared fields with type codes 1 to 4 are copied. A column missing from the cursor, as
     * a custom query might produce, makes getColumnIndexOrThrow throw, and that field is left out.
     */
    private JSONObject getJSONObjectFromRow(Cursor c) {
        JSONObject jObj = new JSONObject();
        for (Field f : fields) {
            switch (f.getInnerType()) {
                case 1:
                    try {
                        jObj.put(f.getName(), c.getLong(c.getColumnIndexOrThrow(f.getName())));
                    } catch (Exception e) {
                        // ignored
                    }
                    break;
                case 2:
                case 4:
                    try {
                        jObj.put(f.getName(), c.getDouble(c.getColumnIndexOrThrow(f.getName())));
                    } catch (Exception e) {
                        // ignored
                    }
                    break;
                case 3:
                    try {
                        jObj.put(f.getName(), c.getString(c.getColumnIndexOrThrow(f.getName())));
                    } catch (Exception e) {
                        // ignored
                    }
                    break;
            }
        }
        return jObj;
    }

    /**
     * Per field: integers add getInt, so longs are cut to int. Doubles add 1000 times the value,
     * truncated, so changes below 0.001 can leave the hash unchanged. Strings add hashCode. An int
     * 2 then the string "a" (hashCode 97) gives (0*31+2)*31+97 = 159.
     */
    private Integer getHashFromRow(Cursor c) {
        Integer hash = 0;
        for (Field f : fields) {
            switch (f.getInnerType()) {
                case 1:
                    try {
                        hash = hash * 31 + c.getInt(c.getColumnIndexOrThrow(f.getName()));
                    } catch (Exception e) {
                        // ignored
                    }
                    break;
                case 2:
                case 4:
                    try {
                        hash = hash * 31 + (int) (1000 * c.getDouble(c.getColumnIndexOrThrow(f.getName())));
                    } catch (Exception e) {
                        // ignored
                    }
                    break;
                case 3:
                    try {
                        hash = hash * 31 + c.getString(c.getColumnIndexOrThrow(f.getName())).hashCode();
                    } catch (Exception e) {
                        // ignored
                    }
                    break;
            }
        }
        return hash;
    }

    public String getName() {
        return name;
    }

    /**
     * The set ignores a second registration of the same listener. The listener is refreshed by
     * writes only after query has run once for this key.
     */
    void registerQueryListener(String query, String[] args, QueryListener ql) {
        QueryKey key = getQueryKey(query, args);
        if (!queryListeners.containsKey(key)) {
            queryListeners.put(key, new HashSet<>());
        }
        queryListeners.get(key).add(ql);
    }

    /**
     * An emptied set stays in the map; writes skip keys whose set is empty.
     */
    void unregisterQueryListener(String query, String[] args, QueryListener ql) {
        QueryKey key = getQueryKey(query, args);
        if (queryListeners.containsKey(key)) {
            queryListeners.get(key).remove(ql);
        }
    }

    /**
     * Value-based equals and hashCode let a key built per call match the map entries created by
     * earlier calls.
     */
    static class QueryKey {

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            QueryKey queryKey = (QueryKey) o;

            if (queryName != null ? !queryName.equals(queryKey.queryName) : queryKey.queryName != null)
                return false;
            return Arrays.equals(args, queryKey.args);
        }

        @Override
        public int hashCode() {
            int result = queryName != null ? queryName.hashCode() : 0;
            result = 31 * result + Arrays.hashCode(args);
            return result;
        }

        String queryName;
        String[] args;
    }

    /**
     * where, order and limit feed SQLiteDatabase.query; a non-null custom replaces them with raw
     * SQL.
     */
    public static class Query {
        String where;
        String order;
        String limit;
        String custom;

        public Query(JSON json) {
            where = json.getString("where");
            order = json.getString("order");
            // When both are given, the "orderBy" value replaces "order".
            String orderBy = json.getString("orderBy");
            if (orderBy != null) {
                order = orderBy;
            }
            limit = json.getString("limit");
            custom = json.getString("custom");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Query query = (Query) o;

            if (custom != null ? !custom.equals(query.custom) : query.custom != null) return false;
            if (where != null ? !where.equals(query.where) : query.where != null) return false;
            if (order != null ? !order.equals(query.order) : query.order != null) return false;
            return limit != null ? limit.equals(query.limit) : query.limit == null;

        }

        @Override
        public int hashCode() {
            int result = custom != null ? custom.hashCode() : 0;
            result = 31 * result + (where != null ? where.hashCode() : 0);
            result = 31 * result + (order != null ? order.hashCode() : 0);
            result = 31 * result + (limit != null ? limit.hashCode() : 0);
            return result;
        }
    }

    /**
     * Compares name, fields and queries; primaryKey and the listener and hash state do not take
     * part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Table table = (Table) o;

        if (name != null ? !name.equals(table.name) : table.name != null) return false;
        if (fields != null ? !fields.equals(table.fields) : table.fields != null) return false;
        return queries != null ? queries.equals(table.queries) : table.queries == null;

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (fields != null ? fields.hashCode() : 0);
        result = 31 * result + (queries != null ? queries.hashCode() : 0);
        return result;
    }
}
