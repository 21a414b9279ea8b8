/*
 * Keeps an on-device SQLite cache with two kinds of storage: server-defined tables, wrapped as
 * Table objects, and five fixed name-to-blob list tables. A "meta" table maps each source url to
 * the hash of its last loaded content, plus the table definition JSON and source JSON needed to
 * rebuild that table. The constructor drops everything when the app version changes, then creates
 * the fixed tables and rebuilds the Table objects from meta. insertData creates or updates a table
 * from a JSON payload, fills it, registers its source with the TableSourceManager and records the
 * hash that isUpToDate later checks. Query listeners registered before their table exists are
 * queued and attached when createTable builds that table.
 */
package de.syreren.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.orhanobut.logger.Logger;

import de.syreren.JSON;
import de.syreren.net.AFJSONObject;
import de.syreren.net.NetworkManager;
import de.syreren.utils.SystemHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Database {
    /**
     * The meta table is keyed by url, and a row holds the last loaded hash, the table JSON and the
     * source JSON; writeListEntries also stores hash-only rows here under a list table's name.
     */
    private static final String META_TABLE_NAME = "meta";
    private static final String META_URL = "url";
    private static final String META_HASH = "hash";
    private static final String META_JSON = "json";
    private static final String META_SOURCE = "source";
    private static final String META_CREATE = "CREATE TABLE IF NOT EXISTS " + META_TABLE_NAME + " (" + META_URL + " TEXT PRIMARY KEY, " + META_HASH + " TEXT, " + META_JSON + " TEXT, " + META_SOURCE + " TEXT);";
    private static final String META_DROP = "DROP TABLE IF EXISTS " + META_TABLE_NAME + ";";
    /**
     * LIST_TABLE_NAME is a column name, not a table name: all five list tables share the same
     * schema of a name TEXT primary key and a data BLOB.
     */
    private static final String LIST_TABLE_NAME = "name";
    private static final String LIST_TABLE_DATA = "data";
    private static final String LAYOUT_TABLE_NAME = "_layouts";
    private static final String LAYOUT_CREATE = "CREATE TABLE IF NOT EXISTS " + LAYOUT_TABLE_NAME + " (" + LIST_TABLE_NAME + " TEXT PRIMARY KEY, " + LIST_TABLE_DATA + " BLOB);";
    private static final String LAYOUT_DROP = "DROP TABLE IF EXISTS " + LAYOUT_TABLE_NAME + ";";
    private static final String TEMPLATE_TABLE_NAME = "_templates";
    private static final String TEMPLATE_CREATE = "CREATE TABLE IF NOT EXISTS " + TEMPLATE_TABLE_NAME + " (" + LIST_TABLE_NAME + " TEXT PRIMARY KEY, " + LIST_TABLE_DATA + " BLOB);";
    private static final String TEMPLATE_DROP = "DROP TABLE IF EXISTS " + TEMPLATE_TABLE_NAME + ";";
    private static final String BEACON_TABLE_NAME = "_beacons";
    private static final String BEACON_CREATE = "CREATE TABLE IF NOT EXISTS " + BEACON_TABLE_NAME + " (" + LIST_TABLE_NAME + " TEXT PRIMARY KEY, " + LIST_TABLE_DATA + " BLOB);";
    private static final String BEACON_DROP = "DROP TABLE IF EXISTS " + BEACON_TABLE_NAME + ";";
    private static final String LAYER_STYLE_TABLE_NAME = "_layer_style";
    private static final String LAYER_STYLE_CREATE = "CREATE TABLE IF NOT EXISTS " + LAYER_STYLE_TABLE_NAME + " (" + LIST_TABLE_NAME + " TEXT PRIMARY KEY, " + LIST_TABLE_DATA + " BLOB);";
    private static final String LAYER_STYLE_DROP = "DROP TABLE IF EXISTS " + LAYER_STYLE_TABLE_NAME + ";";
    private static final String LAYER_STYLE_CONDITION_TABLE_NAME = "_layer_style_conditions";
    private static final String LAYER_STYLE_CONDITION_CREATE = "CREATE TABLE IF NOT EXISTS " + LAYER_STYLE_CONDITION_TABLE_NAME + " (" + LIST_TABLE_NAME + " TEXT PRIMARY KEY, " + LIST_TABLE_DATA + " BLOB);";
    private static final String LAYER_STYLE_CONDITION_DROP = "DROP TABLE IF EXISTS " + LAYER_STYLE_CONDITION_TABLE_NAME + ";";
    /**
     * The listType codes accepted by the list methods; getTableName maps any other value to null,
     * and then those methods read or write nothing.
     */
    public static final int TYPE_LAYOUT = 0;
    static final int TYPE_TEMPLATE = 1;
    static final int TYPE_BEACON = 2;
    static final int TYPE_LAYER_STYLE = 3;
    static final int TYPE_LAYER_STYLE_CONDITION = 4;
    /**
     * Shared-preference key holding the app versionCode that was current when the tables were last
     * dropped.
     */
    private static final String VERSION_SETTING = "META_DATABASE_VERSION";
    /**
     * Static, so it is shared by every Database instance; createTable takes the write lock and
     * registerQueryListener the read lock, so a registration can't slip in between a table's
     * creation and the draining of its queue.
     */
    private static final Map<String, Table> tables = new HashMap<>();
    private static final ReadWriteLock tablesLock = new ReentrantReadWriteLock();
    /**
     * Listeners for tables that don't exist yet, grouped by table name, with each key's listener
     * kept in waitingQuerylisteners; both maps are changed only inside synchronized
     * (waitingQueries).
     */
    private static final Map<String, List<Table.QueryKey>> waitingQueries = new HashMap<>();
    private static final Map<Table.QueryKey, QueryListener> waitingQuerylisteners = new HashMap<>();

    private Context ctx;
    private SQLiteDatabase db;
    private final TableSourceManager tableSourceManager;

    public Database(Context ctx, NetworkManager networkManager) {
        tableSourceManager = new TableSourceManager(ctx, networkManager, this);
        this.ctx = ctx;
        // The connection has to be open before the version check, because dropping the tables
        // needs db.
        openConnection();

        try {
            // On first launch the stored setting defaults to 0, so with any nonzero versionCode
            // the drop runs then too, which is harmless on an empty database.
            final PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            int currAppVersion = packageInfo.versionCode;

            // a new app version drops all cached tables
            if (currAppVersion != SystemHelper.GetSharedPrefLong(ctx, VERSION_SETTING, 0)) {
                Logger.d("Database dropped");
                db.execSQL(META_DROP);
                db.execSQL(LAYOUT_DROP);
                db.execSQL(TEMPLATE_DROP);
                db.execSQL(BEACON_DROP);
                db.execSQL(LAYER_STYLE_DROP);
                db.execSQL(LAYER_STYLE_CONDITION_DROP);

                // The new version is written only after every drop succeeds, so an exception
                // thrown partway leaves the old value and the drop runs again on the next launch.
                SystemHelper.PutSharedPrefLong(ctx, VERSION_SETTING, currAppVersion);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // IF NOT EXISTS makes these statements no-ops on a normal start and recreate the tables
        // after a version drop.
        db.execSQL(META_CREATE);
        db.execSQL(LAYOUT_CREATE);
        db.execSQL(TEMPLATE_CREATE);
        db.execSQL(BEACON_CREATE);
        db.execSQL(LAYER_STYLE_CREATE);
        db.execSQL(LAYER_STYLE_CONDITION_CREATE);

        // The projection puts json in column 0 and source in column 1, which is the order
        // readTableInformation reads them in.
        Cursor query = db.query(
                META_TABLE_NAME,
                new String[]{META_JSON,
                        META_SOURCE},
                null,
                null,
                null,
                null,
                null
        );
        // moveToFirst followed by the moveToNext loop visits each row once; on an empty meta table
        // both calls return false and nothing is read.
        if (query.moveToFirst()) {
            readTableInformation(query);
        }
        while (query.moveToNext()) {
            readTableInformation(query);
        }
        query.close();
    }

    public TableSourceManager getTableSourceManager() {
        return tableSourceManager;
    }

    public void closeConnection() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    private void openConnection() {
        if ((db == null || !db.isOpen()) && ctx != null) {
            db = ctx.openOrCreateDatabase("database", 0, null);
        }
    }

    /**
     * Rebuilds one Table from a meta row and registers its source, if there is one. Hash-only rows
     * written by writeListEntries have a null json and are skipped, and a row whose JSON fails to
     * parse is dropped without affecting the others.
     */
    private void readTableInformation(Cursor c) {
        String json = c.getString(0);
        String source = c.getString(1);
        if (json != null) {
            try {
                AFJSONObject jo = new AFJSONObject(json);
                Table table = new Table(jo);
                tables.put(table.getName(), table);
                if (source != null) {
                    TableSource tableSource = new TableSource(new JSON(source));
                    tableSourceManager.registerTableSource(table.getName(), tableSource);
                }
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Returns null when no meta row exists for url; the caller must make sure db is open.
     */
    private String getHash(String url) {
        String hash = null;
        Cursor cursor = db.query(
                META_TABLE_NAME,
                new String[]{META_HASH},
                META_URL + " = ?",
                new String[]{url},
                null,
                null,
                null
        );
        if (cursor.moveToFirst()) {
            hash = cursor.getString(cursor.getColumnIndex(META_HASH));
        }
        cursor.close();
        return hash;
    }

    /**
     * A url that was never stored has a null hash and yields false, as does a null hash argument,
     * so the caller treats the content as stale.
     */
    boolean isUpToDate(String url, String hash) {
        openConnection();
        String innerHash = getHash(url);
        return innerHash != null && innerHash.equals(hash);
    }

    /**
     * A null hash writes nothing, so isUpToDate keeps reporting stale for that url. Insert or
     * update is chosen by whether a row already exists, and json and source are overwritten
     * together with the hash.
     */
    private void updateHash(String url, String hash, String json, String source) {
        if (hash != null) {
            ContentValues value = new ContentValues();
            value.put(META_URL, url);
            value.put(META_HASH, hash);
            value.put(META_JSON, json);
            value.put(META_SOURCE, source);
            String oldHash = getHash(url);
            if (oldHash == null) {
                db.insert(Database.META_TABLE_NAME, null, value);
            } else {
                db.update(Database.META_TABLE_NAME, value, META_URL + " = ?", new String[]{url});
            }
        }
    }

    /**
     * Builds a Table from the JSON and creates it in SQLite only when the name is new or the
     * definition differs by equals from the stored one. If an equal definition is already stored,
     * nothing is written and the freshly built Table, which is not put in the map, is returned.
     */
    public Table createTable(AFJSONObject jo) {
        openConnection();
        Table table = new Table(jo);
        String name = table.getName();
        boolean create = !tables.containsKey(name);
        if (!create) {
            Table oldTable = tables.get(name);
            create = !table.equals(oldTable);
        }
        if (create) {
            Lock lock = tablesLock.writeLock();
            try {
                lock.lock();
                // The table is put in the map before it is created in SQLite; if creation throws,
                // the name is removed again, so the map no longer holds any Table for it and null
                // is returned.
                tables.put(name, table);

                try {
                    table.createTable(db, true);
                    // Queued registrations for this name are attached to the new table, and each
                    // queued query is run once against it. The whole queue for the name is then
                    // discarded, all while the write lock is still held.
                    synchronized (waitingQueries) {
                        if (waitingQueries.containsKey(name)) {
                            for (Table.QueryKey key : waitingQueries.get(name)) {
                                table.registerQueryListener(key.queryName, key.args, waitingQuerylisteners.get(key));
                                waitingQuerylisteners.remove(key);
                                table.query(db, key.queryName, key.args);
                            }
                            waitingQueries.remove(name);
                        }
                    }
                } catch (Exception e) {
                    Logger.e("Error creating table", e);
                    tables.remove(name);
                    table = null;
                }
            } finally {
                lock.unlock();
            }
        }
        return table;
    }

    /**
     * Drops the SQLite table and removes it from the map; names that aren't in the map are
     * ignored.
     */
    public void removeTable(String name) {
        openConnection();
        if (tables.containsKey(name)) {
            Table table = tables.get(name);
            table.dropTable(db);
            tables.remove(name);
        }
    }

    /**
     * Expects {"table": {...}, "data": [...], "source": {...}, "hash": "..."}, where only "table"
     * is required. The steps run in order: create the table, insert the rows, register the source,
     * record the hash. A failed insert returns before the hash is stored, so isUpToDate still
     * reports this url as stale.
     */
    void insertData(String url, AFJSONObject jo) {
        openConnection();
        if (db != null && db.isOpen() && jo.has("table")) {
            AFJSONObject tableJo = jo.getJSONObject("table");
            Table table = createTable(tableJo);
            if (table != null) {
                if (jo.has("data")) {
                    try {
                        table.insertData(db, jo.getJSONArray("data"));
                    } catch (Exception e) {
                        Logger.e("Error inserting data", e);
                        return;
                    }
                }
                AFJSONObject source = null;
                if (jo.has("source")) {
                    source = jo.getJSONObject("source");
                    TableSource tableSource = new TableSource(new JSON(source));
                    tableSourceManager.registerTableSource(table.getName(), tableSource);
                }
                if (jo.has("hash")) {
                    String hash = jo.getString("hash");
                    // The table and source are stored as strings next to the hash, so the
                    // constructor can rebuild the Table and re-register its source after a
                    // restart.
                    updateHash(url, hash, tableJo.toString(), source != null ? source.toString() : null);
                }
            }
        }
    }

    /**
     * Null data, a closed db or a table name missing from the map makes this a no-op, and
     * exceptions from Table are logged and swallowed; the three methods below follow the same
     * pattern.
     */
    void insertIntoTable(String tableName, JSONArray data) {
        openConnection();
        if (data != null && db != null && db.isOpen() && tables.containsKey(tableName)) {
            Table table = tables.get(tableName);
            try {
                table.insertData(db, data);
            } catch (Exception e) {
                Logger.e("Error inserting data", e);
            }
        }
    }

    void insertIntoTable(String tableName, JSONObject data) {
        openConnection();
        if (data != null && db != null && db.isOpen() && tables.containsKey(tableName)) {
            Table table = tables.get(tableName);
            try {
                table.insertData(db, data);
            } catch (Exception e) {
                Logger.e("Error inserting data", e);
            }
        }
    }

    void updateInTable(String tableName, JSONObject data) {
        openConnection();
        if (data != null && db != null && db.isOpen() && tables.containsKey(tableName)) {
            Table table = tables.get(tableName);
            try {
                table.updateData(db, data);
            } catch (Exception e) {
                Logger.e("Error inserting data", e);
            }
        }
    }

    void deleteFromTable(String tableName, JSONObject data) {
        openConnection();
        if (data != null && db != null && db.isOpen() && tables.containsKey(tableName)) {
            Table table = tables.get(tableName);
            try {
                table.deleteData(db, data);
            } catch (Exception e) {
                Logger.e("Error inserting data", e);
            }
        }
    }

    /**
     * Runs a query that Table knows by name, with positional parameters; an unknown table or a
     * closed db gives an empty list.
     */
    public List<JSONObject> query(String tableName, String queryName, String[] parameters) {
        openConnection();
        return db != null && db.isOpen() && tables.containsKey(tableName) ? tables.get(tableName).query(db, queryName, parameters) : new ArrayList<JSONObject>();
    }

    /**
     * Attaches the listener straight to an existing table, or otherwise queues it under the table
     * name until createTable builds that table. Holding the read lock lets several registrations
     * run at once while keeping createTable out.
     */
    public static void registerQueryListener(String tableName, String queryName, String[] args, QueryListener listener) {
        Lock lock = tablesLock.readLock();
        try {
            lock.lock();
            if (tables.containsKey(tableName)) {
                tables.get(tableName).registerQueryListener(queryName, args, listener);
            } else {
                // A new key is built on each call, so registering the same listener twice for a
                // missing table queues two entries.
                Table.QueryKey queryKey = new Table.QueryKey();
                queryKey.queryName = queryName;
                queryKey.args = args;

                synchronized (waitingQueries) {
                    if (!waitingQueries.containsKey(tableName)) {
                        waitingQueries.put(tableName, new ArrayList<Table.QueryKey>());
                    }
                    waitingQueries.get(tableName).add(queryKey);
                    waitingQuerylisteners.put(queryKey, listener);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only tables already in the map are consulted; a registration still waiting in waitingQueries
     * remains queued.
     */
    public static void unregisterQueryListener(String tableName, String queryName, String[] args, QueryListener listener) {
        if (tables.containsKey(tableName)) {
            tables.get(tableName).unregisterQueryListener(queryName, args, listener);
        }
    }

    /**
     * Runs arbitrary SQL, binding parameters to the ? placeholders, and returns one JSONObject per
     * row.
     */
    public List<JSONObject> query(String queryStr, String[] parameters) {
        openConnection();
        List<JSONObject> result = new ArrayList<>();
        if (db != null && db.isOpen()) {
            // Column types are taken from the first row only and reused for every row. For
            // example, if column "x" is NULL in row 1, then "x" is left out of every row, even
            // rows where it has a value.
            Cursor cursor = db.rawQuery(queryStr, parameters);
            int colCount = cursor.getColumnCount();
            String columnNames[] = new String[colCount];
            int columnTypes[] = new int[colCount];
            // Column names are available before any row is read, so they are collected once, up
            // front.
            for (int i = 0; i < colCount; i++) {
                columnNames[i] = cursor.getColumnName(i);
            }
            if (cursor.moveToFirst()) {
                for (int i = 0; i < colCount; i++) {
                    columnTypes[i] = cursor.getType(i);
                }
                result.add(getTableRow(cursor, colCount, columnNames, columnTypes));
            }
            while (cursor.moveToNext()) {
                result.add(getTableRow(cursor, colCount, columnNames, columnTypes));
            }

            cursor.close();
        }
        return result;
    }

    /**
     * The row is built by column type. BLOB columns are left out, and INTEGER columns are read as
     * 64-bit long.
     */
    private static JSONObject getTableRow(Cursor cursor, int colCount, String[] columnNames, int[] columnTypes) {
        JSONObject rowResult = new JSONObject();
        for (int i = 0; i < colCount; i++) {
            try {
                switch (columnTypes[i]) {
                    case Cursor.FIELD_TYPE_NULL:
                        // In org.json, put with a null value removes the key, so a NULL column is
                        // absent from the row rather than set to JSONObject.NULL.
                        rowResult.put(columnNames[i], null);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        rowResult.put(columnNames[i], cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        rowResult.put(columnNames[i], cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        rowResult.put(columnNames[i], cursor.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        break;
                }
            } catch (JSONException e) {
            }
        }
        return rowResult;
    }

    /**
     * Returns the blob stored under exactly this name, or null when listType is unknown, db is
     * closed or there is no such row.
     */
    public byte[] getListEntry(int listType, String name) {
        openConnection();
        byte[] result = null;
        String tableName = getTableName(listType);
        if (tableName != null && db != null && db.isOpen()) {
            Cursor cursor = db.query(
                    tableName,
                    new String[]{LIST_TABLE_DATA},
                    LIST_TABLE_NAME + " = ?",
                    new String[]{name},
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {
                result = cursor.getBlob(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Matches names against a LIKE pattern supplied by the caller (LayerStyleStore passes
     * "base(%)"); SQLite LIKE ignores case for ASCII letters by default.
     */
    List<ListLikeResult> getListEntryLike(int listType, String name) {
        openConnection();
        List<ListLikeResult> result = new ArrayList<>();
        String tableName = getTableName(listType);
        if (tableName != null && db != null && db.isOpen()) {
            Cursor cursor = db.query(
                    tableName,
                    new String[]{LIST_TABLE_NAME, LIST_TABLE_DATA},
                    LIST_TABLE_NAME + " like ?",
                    new String[]{name},
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {
                String innerName = cursor.getString(0);
                byte[] inner = cursor.getBlob(1);
                result.add(new ListLikeResult(innerName, inner));
            }
            while (cursor.moveToNext()) {
                String innerName = cursor.getString(0);
                byte[] inner = cursor.getBlob(1);
                result.add(new ListLikeResult(innerName, inner));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * With a non-null hash the list is replaced: the table is cleared, and the hash is stored in
     * meta under the list table's name, with REPLACE also nulling that row's json and source. With
     * a null hash the entries are upserted by name, other entries are kept and the stored hash
     * stays as it was. Both paths run in a single transaction.
     */
    public void writeListEntries(int listType, Map<String, byte[]> data, String hash) {
        openConnection();
        String tableName = getTableName(listType);
        if (tableName != null && db != null && db.isOpen()) {
            db.beginTransaction();
            if (hash != null) {
                db.delete(tableName, null, null);
                ContentValues value = new ContentValues();
                value.put(META_URL, tableName);
                value.put(META_HASH, hash);
                db.insertWithOnConflict(META_TABLE_NAME, null, value, SQLiteDatabase.CONFLICT_REPLACE);
                db.delete(tableName, null, null);
            }
            // A name that already exists has its data overwritten through CONFLICT_REPLACE on the
            // primary key.
            for (String key : data.keySet()) {
                ContentValues values = new ContentValues(2);
                values.put(LIST_TABLE_NAME, key);
                values.put(LIST_TABLE_DATA, data.get(key));
                db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Collects every entry name of one list; an unknown type gives an empty set.
     */
    public Set<String> getListNames(int listType) {
        openConnection();
        Set<String> result = new HashSet<>();
        String tableName = getTableName(listType);
        if (tableName != null && db != null && db.isOpen()) {
            Cursor cursor = db.query(
                    tableName,
                    new String[]{LIST_TABLE_NAME},
                    null,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {
                result.add(cursor.getString(0));
            }
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Reads the hash that writeListEntries stored under this list's table name; it is null if that
     * list was never written with a hash.
     */
    String getListHash(int listType) {
        openConnection();
        String result = null;
        String tableName = getTableName(listType);
        if (db != null && tableName != null && db.isOpen()) {
            Cursor cursor = db.query(
                    META_TABLE_NAME,
                    new String[]{META_HASH},
                    META_URL + " = ?",
                    new String[]{tableName},
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns null for any code outside the five TYPE_ constants.
     */
    private static String getTableName(int listType) {
        String tableName = null;
        switch (listType) {
            case TYPE_LAYOUT:
                tableName = LAYOUT_TABLE_NAME;
                break;
            case TYPE_TEMPLATE:
                tableName = TEMPLATE_TABLE_NAME;
                break;
            case TYPE_BEACON:
                tableName = BEACON_TABLE_NAME;
                break;
            case TYPE_LAYER_STYLE:
                tableName = LAYER_STYLE_TABLE_NAME;
                break;
            case TYPE_LAYER_STYLE_CONDITION:
                tableName = LAYER_STYLE_CONDITION_TABLE_NAME;
                break;
        }
        return tableName;
    }

    /**
     * One LIKE match: the full stored name and its raw blob.
     */
    static class ListLikeResult {
        public String name;
        public byte[] data;

        ListLikeResult(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }
}
