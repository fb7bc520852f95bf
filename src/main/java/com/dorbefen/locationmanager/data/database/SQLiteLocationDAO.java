/*
 * Stores location records in an SQLite table and hands them back as LocationModel objects that
 * keep a reference to this DAO. Every public method that reads or changes the table first calls
 * openDatabase. If no database can be had, the method returns early with a default (an empty list,
 * null, false or -1) instead of touching the table. Inserts, deletes and unlocks run inside a
 * transaction, and all table access holds a lock on the database object. A flag column starts at 0
 * on insert, is set to 1 for the rows returned by allWithLocking and first, and is reset to 0 by
 * the unlock methods. After each successful insert, both persist methods trim the table through
 * deleteBefore.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteLocationDAO implements LocationDAO {
    private static final String TAG = StringCipher.decode(StringDecoder.decode(""));
    /**
     * Opened lazily by openDatabase. It may stay null when opening fails, and may hold a closed
     * instance after close().
     */
    private SQLiteDatabase database;
    private Context context;

    /**
     * Opens the database immediately, so a failure shows up in the log at construction. Later
     * calls still retry through openDatabase.
     */
    public SQLiteLocationDAO(Context context) {
        this.context = context;
        openDatabase(); // initial open of persistent store upon instantiation.
    }

    /**
     * Builds the row for a TSLocation. The JSON rendered with the current TSConfig, the UUID and
     * the timestamp each go into a column, and the flag column starts at 0. Rendering errors
     * propagate to persist(TSLocation), which catches them and returns false.
     */
    private ContentValues locationValues(TSLocation location) throws IOException, JSONException {
        ContentValues values = new ContentValues();
        values.put(StringCipher.decode(StringDecoder.decode("")), location.renderJson(TSConfig.getInstance(context)).toString());
        values.put(StringCipher.decode(StringDecoder.decode("")), location.getUUID());
        values.put(StringCipher.decode(StringDecoder.decode("")), location.getTimestamp());
        values.put(StringCipher.decode(StringDecoder.decode("")), 0);

        return values;
    }

    /**
     * Builds the row for a generic JSON object. The whole serialized object goes into one column
     * and a string read from the object goes into another. If that read throws, the error is
     * logged and the values hold only the serialized JSON, without the read value or the flag.
     */
    private ContentValues jsonValues(JSONObject json) {
        ContentValues values = new ContentValues();
        try {
            values.put(StringCipher.decode(StringDecoder.decode("")), json.toString());
            values.put(StringCipher.decode(StringDecoder.decode("")), json.getString(StringCipher.decode(StringDecoder.decode(""))));
            values.put(StringCipher.decode(StringDecoder.decode("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    /**
     * Reopens only when the field is null or closed, so repeated calls reuse one connection.
     * Opening goes through the helper's getInstance and getWritableDatabase. On
     * SQLiteCantOpenDatabaseException the failure is logged and whatever the field already holds
     * is returned, which callers treat as unavailable when it is null.
     */
    private SQLiteDatabase openDatabase() {
        if (this.database == null || !this.database.isOpen()) {
            try {
                LocationDatabaseHelper helper = LocationDatabaseHelper.getInstance(context);
                this.database = helper.getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringCipher.decode(StringDecoder.decode(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringCipher.decode(StringDecoder.decode(""))), e);
                e.printStackTrace();
            }
        }
        return database;
    }

    /**
     * Reads one int and three string columns from the current cursor row by column name and wraps
     * them with this DAO. The cursor must already be positioned on a row.
     */
    private LocationModel cursorToModel(Cursor c) {
        return new LocationModel(
                this,
                c.getInt(c.getColumnIndex(StringCipher.decode(StringDecoder.decode("")))),
                c.getString(c.getColumnIndex(StringCipher.decode(StringDecoder.decode("")))),
                c.getString(c.getColumnIndex(StringCipher.decode(StringDecoder.decode("")))),
                c.getString(c.getColumnIndex(StringCipher.decode(StringDecoder.decode(""))))
        );
    }

    /**
     * Deletes rows matched by a where clause built around max, inside its own transaction. persist
     * calls it after each successful insert with the configured maximum record count. The value is
     * concatenated into the SQL rather than bound as an argument.
     */
    public void deleteBefore(int max) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return;
        }

        // Locking on the database object makes operations through any holder of the same instance
        // run one at a time.
        synchronized(db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(StringCipher.decode(StringDecoder.decode("")) + max));
            String where = StringCipher.decode(StringDecoder.decode("")) + max + StringCipher.decode(StringDecoder.decode(""));

            db.delete(StringCipher.decode(StringDecoder.decode("")), where, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public List<LocationModel> all() {
        List<LocationModel> models = new ArrayList<>();

        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return models;
        }
        synchronized(db) {
            Cursor c = null;
            try {
                c = db.query(
                        false,  // DISTINCT
                        StringCipher.decode(StringDecoder.decode("")),   // table
                        null,          // columns
                        null,       // where
                        null,       // where args
                        null,          // groupby
                        null,          // having
                        StringCipher.decode(StringDecoder.decode("")) + TSConfig.getInstance(context).getLocationsOrderDirection(),
                        null           // limit
                );
                while (c.moveToNext()) {
                    models.add(cursorToModel(c));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return models;
    }

    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        Cursor c = null;
        List<LocationModel> models = new ArrayList<>();

        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return models;
        }
        // A positive limit becomes the SQL LIMIT text. Zero or a negative value passes null, which
        // lets the query return all matching rows.
        String sqlLimit = (limit > 0) ? limit.toString() : null;

        synchronized(db) {
            try {
                c = db.query(
                        false,  // DISTINCT
                        StringCipher.decode(StringDecoder.decode("")),   // table
                        null,          // columns
                        StringCipher.decode(StringDecoder.decode("")),           // where
                        null,
                        null,
                        null,
                        StringCipher.decode(StringDecoder.decode("")) + TSConfig.getInstance(context).getLocationsOrderDirection(),
                        sqlLimit
                );
                // This block will lock each location in DB.
                List<Integer> ids = new ArrayList<Integer>();
                while (c.moveToNext()) {
                    // Column 0 of the full-row query supplies the ids used to build the update
                    // clause below.
                    ids.add(c.getInt(0));
                    models.add(cursorToModel(c));
                }

                ContentValues updatedValues = new ContentValues();
                updatedValues.put(StringCipher.decode(StringDecoder.decode("")), 1);

                // The clause is a fixed prefix, the collected ids joined by a separator, and a
                // fixed suffix. For ids 4, 7 and 9 the middle part is those three numbers joined
                // in order. The logged count is the number of rows the update changed.
                int num = db.update(
                        StringCipher.decode(StringDecoder.decode("")),
                        updatedValues,
                        StringCipher.decode(StringDecoder.decode("")) + TextUtils.join(StringCipher.decode(StringDecoder.decode("")), ids) + StringCipher.decode(StringDecoder.decode("")),
                        null
                );
                TSLog.logger.debug(TSLog.ok(StringCipher.decode(StringDecoder.decode("")) + num + StringCipher.decode(StringDecoder.decode(""))));
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return models;
    }

    // Clears out entire location table.
    @Override
    public boolean clear() {
        // Deletes every row regardless of flag and returns true whenever the database was
        // available.
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }
        synchronized(db) {
            db.beginTransaction();
            db.delete(StringCipher.decode(StringDecoder.decode("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    // Closes the persistent store
    @Override
    public void close() {
        // Closes only an open connection. Any later call reopens it through openDatabase.
        if (this.database != null && this.database.isOpen()) {
            TSLog.logger.info(TSLog.ok(StringCipher.decode(StringDecoder.decode(""))));
            this.database.close();
        }
    }

    // Return the number of existing records.
    @Override
    public int count() {
        // Returns -1 when the database cannot be opened. Otherwise it returns the int in the first
        // column of the first row of a fixed raw query. The return inside the try still runs the
        // finally, so the cursor is closed.
        Cursor cursor = null;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }

        String sql = StringCipher.decode(StringDecoder.decode(""));
        synchronized(db) {
            try {
                cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }


    // Destroy one record by id.
    @Override
    public boolean destroy(LocationModel record) {
        // Deletes by binding the record's id as the where argument. It returns true only when
        // exactly one row was removed. The transaction is committed whatever the count, so a miss
        // only logs an error and returns false.
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }

        boolean result = false;
        synchronized(db) {
            db.beginTransaction();

            int num = db.delete(StringCipher.decode(StringDecoder.decode("")), StringCipher.decode(StringDecoder.decode("")), new String[]{record.id.toString()});
            if (num == 1) {
                TSLog.logger.debug(TSLog.ok(StringCipher.decode(StringDecoder.decode("")) + record.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(StringCipher.decode(StringDecoder.decode("")) + record.getUUID()));
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            result = (num == 1);
        }

        return result;
    }

    @Override
    public void destroyAll(List<LocationModel> records) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return;
        }
        // Ids are collected before taking the lock so the loop does no database work.
        List<Integer> ids = new ArrayList<Integer>();
        for (LocationModel record : records) {
            ids.add(record.id);
        }
        synchronized(db) {
            db.beginTransaction();
            int num = db.delete(
                    StringCipher.decode(StringDecoder.decode("")),
                    StringCipher.decode(StringDecoder.decode("")) + TextUtils.join(StringCipher.decode(StringDecoder.decode("")), ids) + StringCipher.decode(StringDecoder.decode("")),
                    null
            );

            // Only an exact match between rows deleted and records given marks every record
            // destroyed. For example, 3 records with only 2 rows deleted logs an error and leaves
            // all three unflagged, although the 2 deletions are still committed.
            boolean result = (num == records.size());
            if (result) {
                TSLog.logger.debug(TSLog.ok(StringCipher.decode(StringDecoder.decode("")) + num + StringCipher.decode(StringDecoder.decode(""))));
                for (LocationModel record : records) {
                    record.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(StringCipher.decode(StringDecoder.decode("")) + num + StringCipher.decode(StringDecoder.decode(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    @Nullable
    public LocationModel first() {
        Cursor c = null;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }

        synchronized(db) {
            try {
                c = db.query(
                        false,  // DISTINCT
                        StringCipher.decode(StringDecoder.decode("")),   // table
                        null,          // columns
                        StringCipher.decode(StringDecoder.decode("")),           // where
                        null,
                        null,
                        null,
                        StringCipher.decode(StringDecoder.decode("")) + TSConfig.getInstance(context).getLocationsOrderDirection(),
                        StringCipher.decode(StringDecoder.decode(""))
                );
                if (c.moveToFirst()) {
                    LocationModel model = cursorToModel(c);

                    ContentValues updatedValues = new ContentValues();
                    updatedValues.put(StringCipher.decode(StringDecoder.decode("")), 1);

                    int num = db.update(
                            StringCipher.decode(StringDecoder.decode("")),
                            updatedValues,
                            StringCipher.decode(StringDecoder.decode("")) + model.id,
                            null
                    );
                    TSLog.logger.debug(TSLog.ok(StringCipher.decode(StringDecoder.decode("")) + num + StringCipher.decode(StringDecoder.decode(""))));

                    return model;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return null;
    }

    // Persist a generic JSONObject to database.
    @Override
    public String persist(JSONObject json) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }

        String uuid = String.valueOf(UUID.randomUUID());
        // When the object has no UUID entry, a random one is written into the caller's JSON object
        // itself, so the stored row and the caller see the same value. An existing UUID is kept
        // and returned.
        if (!json.has(StringCipher.decode(StringDecoder.decode("")))) {
            try {
                json.put(StringCipher.decode(StringDecoder.decode("")), uuid);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringCipher.decode(StringDecoder.decode(""))));
                return null;
            }
        } else {
            try {
                uuid = json.getString(StringCipher.decode(StringDecoder.decode("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringCipher.decode(StringDecoder.decode(""))));
                return null;
            }
        }
        ContentValues values = jsonValues(json);
        long rowId = -1;

        synchronized(db) {
            db.beginTransaction();

            rowId = db.insert(
                    StringCipher.decode(StringDecoder.decode("")),
                    null,           // nullColumnHack
                    values
            );
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        // SQLiteDatabase.insert returns -1 on failure, so any non-negative row id counts as
        // stored. Trimming runs only then, and only when the configured maximum is zero or more,
        // so a negative maximum disables it.
        if (rowId > -1) {
            TSLog.logger.info(TSLog.ok(StringCipher.decode(StringDecoder.decode("")) + uuid));
            // Sync max number records configured for location persistence
            int maxRecords = TSConfig.getInstance(context).getMaxRecordsToPersist();
            if (maxRecords >= 0) {
                deleteBefore(maxRecords);
            }
        } else {
            TSLog.logger.error(TSLog.error(StringCipher.decode(StringDecoder.decode("")) + rowId));
            uuid = null;
        }
        return uuid;
    }

    // Persist a TSLocation record to database.
    @Override
    public boolean persist(TSLocation location) {
        // Any exception from building the values or inserting is caught, logged, and turned into
        // false. It returns true only after the insert succeeded and the optional trim ran.
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return result;
        }
        try {
            ContentValues values = locationValues(location);
            long rowId;
            synchronized(db) {
                db.beginTransaction();
                rowId = db.insert(
                    StringCipher.decode(StringDecoder.decode("")),
                    null,           // nullColumnHack
                    values
                );
                // This log line runs before the row id is checked, so it appears even when the
                // insert returned -1.
                TSLog.logger.info(TSLog.ok(StringCipher.decode(StringDecoder.decode("")) + location.getUUID()));
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            if (rowId <= -1) {
                // Failed to insert row into db
                TSLog.logger.error(TSLog.error(StringCipher.decode(StringDecoder.decode("")) + rowId));
                return result;
            }
            // Same trimming rule as the JSON persist: a configured maximum below zero skips
            // deleteBefore.
            int maxRecords = TSConfig.getInstance(context).getMaxRecordsToPersist();
            if (maxRecords >= 0) {
                deleteBefore(maxRecords);
            }

            result = true;
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(StringCipher.decode(StringDecoder.decode("")) + e.getMessage()));
            e.printStackTrace();
            return result;
        }
        return result;
    }

    // Removes the records selected by the given id bound.
    @Override
    public void prune(int minId) {
        // Deletes rows matched by a clause built around minId inside a transaction. minId is
        // concatenated into the SQL, and the method reports nothing back.
        SQLiteDatabase db = openDatabase();
        if (db ==  null) {
            return;
        }
        synchronized(db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(StringCipher.decode(StringDecoder.decode("")) + minId + StringCipher.decode(StringDecoder.decode(""))));
            db.delete(
                    StringCipher.decode(StringDecoder.decode("")),
                    StringCipher.decode(StringDecoder.decode("")) + minId + StringCipher.decode(StringDecoder.decode("")),
                    null
            );
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Resets the locked marker for all records.
     */
    @Override
    public boolean unlock() {
        // The update has no where clause, so every row's flag is set to 0. Since an update count
        // is never negative, the result is true whenever the update completes, including on an
        // empty table.
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return result;
        }
        synchronized(db) {
            db.beginTransaction();

            ContentValues updatedValues = new ContentValues();
            updatedValues.put(StringCipher.decode(StringDecoder.decode("")), 0);

            int num = db.update(
                StringCipher.decode(StringDecoder.decode("")),
                updatedValues,
                null,
                null
            );
            db.setTransactionSuccessful();
            db.endTransaction();
            result = (num >= 0);
        }
        return result;
    }

    @Override
    public boolean unlock(LocationModel record) {
        // Binds the record's id as the where argument. It returns true only when exactly one row's
        // flag was reset to 0.
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return result;
        }
        synchronized (db) {
            db.beginTransaction();

            ContentValues updatedValues = new ContentValues();
            updatedValues.put(StringCipher.decode(StringDecoder.decode("")), 0);

            // Unlock the locked row.
            int num = db.update(
                    StringCipher.decode(StringDecoder.decode("")),
                    updatedValues,
                    StringCipher.decode(StringDecoder.decode("")),
                    new String[]{record.id.toString()}
            );
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.logger.debug(TSLog.ok(StringCipher.decode(StringDecoder.decode("")) + record.getUUID()));
            result = (num == 1);
        }
        return result;
    }

    @Override
    public boolean unlock(List<LocationModel> records)
    {
        // Resets the flag for the listed records with one update whose clause is built from their
        // joined ids, like allWithLocking's. It returns true only when the number of changed rows
        // equals the list size, and the update is committed either way.
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return result;
        }
        List<Integer> ids = new ArrayList<Integer>();
        for (LocationModel record : records) {
            ids.add(record.id);
        }
        ContentValues values = new ContentValues();
        values.put(StringCipher.decode(StringDecoder.decode("")), 0);

        synchronized(db) {
            db.beginTransaction();
            int num = db.update(StringCipher.decode(StringDecoder.decode("")),
                values,
                StringCipher.decode(StringDecoder.decode("")) + TextUtils.join(StringCipher.decode(StringDecoder.decode("")), ids) + StringCipher.decode(StringDecoder.decode("")),
                null
            );
            result = (num == records.size());
            if (result) {
                TSLog.logger.debug(TSLog.ok(StringCipher.decode(StringDecoder.decode("")) + num + StringCipher.decode(StringDecoder.decode(""))));
            } else {
                TSLog.logger.error(TSLog.error(StringCipher.decode(StringDecoder.decode("")) + num + StringCipher.decode(StringDecoder.decode(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return result;
    }
}
