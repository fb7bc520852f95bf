/*
 * Keeps geofences in one SQLite table behind a process-wide singleton, turning each TSGeofence
 * into a row in toContentValues and back in readGeofence. Each public method gets the database
 * through getDatabase, which reopens it when closed, and locks on that database object. Java
 * monitors are re-entrant, so addGeofences can call hasGeofence and removeGeofence while it
 * already holds the lock. Mutating calls first reset the shared errors list, then add failure
 * messages that getErrors exposes until the next reset. Every table name, column name, SQL
 * fragment and log text is built at run time by passing a literal through StringDecoder.decode and
 * then StringCipher.decode.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeofenceStore {

    /**
     * Mean Earth radius in kilometres; getNearbyGeofences divides a radius in metres by 1000 and
     * then by this to get an angle in radians.
     */
    private static long earthRadius = 6371; // km

    /**
     * Degrees to radians, e.g. 90 gives about 1.5708 and -45 about -0.7854; stored rows and query
     * points both go through it.
     */
    private static double toRadians(double deg) {
        return Math.PI * deg / 180.0;
    }

    /**
     * Singleton static instance
     */
    private static GeofenceStore instance = null;
    /**
     * The first null check runs without a lock, and only a null result enters the synchronized
     * createInstance, which checks again so that two racing threads still build one instance.
     */
    public static GeofenceStore getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }

    private static synchronized GeofenceStore createInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the one passed in, so the singleton does
            // not hold on to whichever component first asked for it.
            instance = new GeofenceStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Instance context */
    private Context context;

    /** SQLLite database  */
    private SQLiteDatabase database;

    /** Recent errors.  */
    private List<String> errors = new ArrayList<>();

    private GeofenceStore(Context context) {
        this.context = context;
        this.getDatabase();
    }

    /**
     * Builds a geofence from the row the cursor is on, so the caller must already have moved the
     * cursor to a row. Flags count as true only when stored as exactly 1. A TSGeofence.Exception
     * from build propagates, and each caller logs it. The column names come from decode calls made
     * inside this method; StringCipher seeds its keystream from a stack frame, so moving these
     * calls can change what they return.
     */
    private TSGeofence readGeofence(Cursor cursor) throws TSGeofence.Exception {
        boolean notifyOnEntry   = (cursor.getInt(cursor.getColumnIndex(StringCipher.decode(StringDecoder.decode(""))))) == 1;
        boolean notifyOnExit    = (cursor.getInt(cursor.getColumnIndex(StringCipher.decode(StringDecoder.decode(""))))) == 1;
        boolean notifyOnDwell   = (cursor.getInt(cursor.getColumnIndex(StringCipher.decode(StringDecoder.decode(""))))) == 1;

        return new TSGeofence.Builder()
                .setIdentifier(cursor.getString(cursor.getColumnIndex(StringCipher.decode(StringDecoder.decode("")))))
                .setRadius(cursor.getFloat(cursor.getColumnIndex(StringCipher.decode(StringDecoder.decode("")))))
                .setLatitude(cursor.getDouble(cursor.getColumnIndex(StringCipher.decode(StringDecoder.decode("")))))
                .setLongitude(cursor.getDouble(cursor.getColumnIndex(StringCipher.decode(StringDecoder.decode("")))))
                .setNotifyOnEntry(notifyOnEntry)
                .setNotifyOnExit(notifyOnExit)
                .setNotifyOnDwell(notifyOnDwell)
                .setLoiteringDelay(cursor.getInt(cursor.getColumnIndex(StringCipher.decode(StringDecoder.decode("")))))
                .setExtras(cursor.getString(cursor.getColumnIndex(StringCipher.decode(StringDecoder.decode("")))))
                .build();
    }

    /**
     * Besides raw latitude and longitude, stores the sine and cosine of each in radians. With
     * these, the cosine of the angle between two points is sinφ1·sinφ2 + cosφ1·cosφ2·(cosλ1·cosλ2
     * + sinλ1·sinλ2), a sum of products that needs no trigonometric function when queried. Android
     * binds the boolean flags as 1 or 0.
     */
    private ContentValues toContentValues(TSGeofence geofence) {
        ContentValues values  = new ContentValues();

        JSONObject extras = geofence.getExtras();

        values.put(StringCipher.decode(StringDecoder.decode("")), geofence.getIdentifier());
        values.put(StringCipher.decode(StringDecoder.decode("")), geofence.getRadius());
        values.put(StringCipher.decode(StringDecoder.decode("")), geofence.getLatitude());
        // Example: latitude 30 stores sine 0.5 and cosine about 0.8660.
        values.put(StringCipher.decode(StringDecoder.decode("")), Math.sin(toRadians(geofence.getLatitude())));
        values.put(StringCipher.decode(StringDecoder.decode("")), Math.cos(toRadians(geofence.getLatitude())));
        values.put(StringCipher.decode(StringDecoder.decode("")), geofence.getLongitude());
        values.put(StringCipher.decode(StringDecoder.decode("")), Math.sin(toRadians(geofence.getLongitude())));
        values.put(StringCipher.decode(StringDecoder.decode("")), Math.cos(toRadians(geofence.getLongitude())));
        values.put(StringCipher.decode(StringDecoder.decode("")), geofence.getNotifyOnEntry());
        values.put(StringCipher.decode(StringDecoder.decode("")), geofence.getNotifyOnExit());
        values.put(StringCipher.decode(StringDecoder.decode("")), geofence.getNotifyOnDwell());
        values.put(StringCipher.decode(StringDecoder.decode("")), geofence.getLoiteringDelay());
        // Null extras become SQL NULL rather than the text "null"; otherwise the JSON is stored in
        // its string form.
        values.put(StringCipher.decode(StringDecoder.decode("")), (extras != null) ? extras.toString() : null);

        return values;
    }

    /**
     * True when at least one row matches the identifier; only one column is selected and a row
     * limit is passed, because only existence matters.
     */
    private boolean hasGeofence(String identifier) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query(
                StringCipher.decode(StringDecoder.decode("")),
                new String[]{StringCipher.decode(StringDecoder.decode(""))},
                StringCipher.decode(StringDecoder.decode("")),
                new String[]{identifier},
                null,
                null,
                null,
                StringCipher.decode(StringDecoder.decode(""))
        );
        boolean hasGeofence = cursor.getCount() > 0;
        cursor.close();
        return hasGeofence;
    }
    private void clearErrors() {
        errors.clear();
    }

    /**
     * Returns the cached handle while it is open, otherwise asks the helper singleton for a
     * writable database. A SQLiteCantOpenDatabaseException is only logged, and the field is
     * returned as it was, which can be null or a closed handle.
     */
    private SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            try {
                LocationDatabaseHelper dbHelper = LocationDatabaseHelper.getInstance(context);
                database = dbHelper.getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringCipher.decode(StringDecoder.decode(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringCipher.decode(StringDecoder.decode(""))), e);
            }
        }
        return database;
    }
    /**
     * Inserts a batch in one transaction and returns how many inserts gave a positive row id. A
     * stored row with the same identifier is deleted first, so the batch acts as a replace. Each
     * SQLiteException is recorded and the loop goes on. Because the transaction is always marked
     * successful, every row that did insert is committed. Example: three geofences where the
     * second hits a constraint error returns 2 and leaves one message in getErrors.
     */
    public int addGeofences(List<TSGeofence> geofences) {
        clearErrors();
        int count = 0;
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            for (TSGeofence geofence : geofences) {
                try {
                    ContentValues values = toContentValues(geofence);
                    String identifier = geofence.getIdentifier();
                    if (hasGeofence(identifier)) {
                        // removeGeofence clears the errors list, so messages already gathered for
                        // earlier items are copied here and then put back ahead of anything the
                        // removal adds.
                        List<String> batchErrors = new ArrayList<>(errors);
                        removeGeofence(identifier);
                        errors.addAll(0, batchErrors);
                    }
                    long rs = db.insertOrThrow(StringCipher.decode(StringDecoder.decode("")), null, values);
                    if (rs > 0) {
                        TSLog.logger.info(TSLog.ok(identifier));
                        count++;
                    }
                }  catch (SQLiteException e) {
                    errors.add(e.getMessage());
                    TSLog.logger.error(TSLog.error(e.getMessage()), e);
                }
            }
            // Reached after every item, failed or not, because failures on single items are caught
            // inside the loop.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return count;
    }

    /**
     * Returns the live list, not a copy, so its contents change on the next call that clears or
     * records errors.
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * Replaces or inserts one geofence. rs stays 0 when an SQLiteException is caught, so a failure
     * returns false and leaves its message in getErrors.
     */
    public boolean addGeofence(TSGeofence geofence) {
        clearErrors();
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            long rs = 0;
            String identifier = null;
            try {
                ContentValues values = toContentValues(geofence);
                identifier = values.get(StringCipher.decode(StringDecoder.decode(""))).toString();
                if (hasGeofence(identifier)) {
                    // Reached only when a row exists, so the delete normally succeeds; its
                    // clearing of errors loses nothing, because the list was just cleared.
                    removeGeofence(identifier);
                }
                rs = db.insertOrThrow(StringCipher.decode(StringDecoder.decode("")), null, values);
                TSLog.logger.info(TSLog.ok(StringCipher.decode(StringDecoder.decode("")) + identifier));
            } catch (SQLiteException e) {
                errors.add(e.getMessage());
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }

            return (rs > 0);
        }
    }

    /**
     * Returns true only when exactly one row was deleted. No match logs a warning and records a
     * message. More than one match logs an error and records a message, but those rows are still
     * deleted. Example: two stored rows with the same identifier are both removed and the call
     * returns false.
     */
    public boolean removeGeofence(String identifier) {
        clearErrors();

        SQLiteDatabase db = getDatabase();
        int rs = 0;
        synchronized(db) {
            rs = db.delete(
                    StringCipher.decode(StringDecoder.decode("")),
                    StringCipher.decode(StringDecoder.decode("")),
                    new String[] { identifier }
            );
            if (rs == 1) {
                TSLog.logger.info(TSLog.ok(identifier));
            } else if (rs == 0) {
                errors.add(StringCipher.decode(StringDecoder.decode("")) + identifier + StringCipher.decode(StringDecoder.decode("")));
                TSLog.logger.warn(TSLog.warn(StringCipher.decode(StringDecoder.decode("")) + identifier));
            } else {
                errors.add(StringCipher.decode(StringDecoder.decode("")) + identifier + StringCipher.decode(StringDecoder.decode("")));
                TSLog.logger.error(TSLog.error(StringCipher.decode(StringDecoder.decode("")) + identifier));
            }
            return (rs == 1);
        }
    }

    /**
     * Reads the integer in the first column of the query's first row; finally closes the cursor
     * even when reading throws.
     */
    public int getGeofenceCount() {
        SQLiteDatabase db = getDatabase();
        String sql = StringCipher.decode(StringDecoder.decode(""));
        synchronized (db) {
            Cursor cursor = null;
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

    /**
     * Returns null when no row matches or when the row cannot be rebuilt; the limit argument keeps
     * the fetch to at most one row.
     */
    public TSGeofence getGeofence(String identifier) {
        SQLiteDatabase db = getDatabase();
        synchronized(db) {
            Cursor cursor = null;
            try {
                cursor = db.query(
                        StringCipher.decode(StringDecoder.decode("")),
                        null,           /* columns */
                        StringCipher.decode(StringDecoder.decode("")),              /* selection */
                        new String[]{identifier},    /* selection args */
                        null,           /* groupBy */
                        null,           /* having */
                        null,           /* orderBy */
                        StringCipher.decode(StringDecoder.decode(""))              /* limit */
                );
                if (cursor.moveToFirst()) {
                    try {
                        return readGeofence(cursor);
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
    }

    /**
     * A null where clause deletes every row. delete returns a row count, so whenever it returns
     * normally the result here is true.
     */
    public boolean removeAllGeofences() {
        clearErrors();
        SQLiteDatabase db = getDatabase();
        int rs = 0;
        synchronized (db) {
            rs = db.delete(StringCipher.decode(StringDecoder.decode("")), null, null);
            if (rs >= 0) {
                TSLog.logger.info(StringCipher.decode(StringDecoder.decode("")));
            } else {
                errors.add(StringCipher.decode(StringDecoder.decode("")));
                TSLog.logger.error(TSLog.error(StringCipher.decode(StringDecoder.decode(""))));
            }
        }
        return (rs >= 0);
    }

    /**
     * Rows whose rebuild fails are logged and left out, so the list can be shorter than
     * getGeofenceCount.
     */
    public List<TSGeofence> getAllGeofences() {
        clearErrors();
        List<TSGeofence> geofences = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            Cursor cursor = null;
            try {
                cursor = db.query(false, StringCipher.decode(StringDecoder.decode("")), //table
                        null,                       // columns
                        null,                       // where
                        null,                       // selection args
                        null,                       // group by
                        null,                       // having
                        null,                       // orderBy
                        null);                      // limit
                while (cursor.moveToNext()) {
                    try {
                        geofences.add(readGeofence(cursor));
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return geofences;
        }
    }

    /**
     * radius is in metres, latitude and longitude in degrees. The query point's sines and cosines
     * are computed outside the lock and added to the SQL as decimal text, together with mcos and
     * limit. Unlike the mutating calls, this one does not clear errors.
     */
    public List<TSGeofence> getNearbyGeofences(double radius, double latitude, double longitude, int limit) {
        List<TSGeofence> geofences = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = getDatabase();

        double sinLatitude = Math.sin(toRadians(latitude));
        double cosLatitude = Math.cos(toRadians(latitude));
        double sinLongitude = Math.sin(toRadians(longitude));
        double cosLongitude = Math.cos(toRadians(longitude));
        // Cosine of the radius as an angle on the sphere: 1000 m gives 1000 / 1000 / 6371 ≈
        // 0.000157 rad and mcos ≈ 0.9999999877. Cosine falls as the angle grows from 0 to π, so a
        // point inside the radius has a central-angle cosine of at least mcos.
        double mcos = Math.cos(radius / 1000.0 / earthRadius);

        String sql = StringCipher.decode(StringDecoder.decode(""))+sinLatitude+StringCipher.decode(StringDecoder.decode(""))+cosLatitude+StringCipher.decode(StringDecoder.decode(""))+cosLongitude+StringCipher.decode(StringDecoder.decode(""))+sinLongitude+StringCipher.decode(StringDecoder.decode(""))+StringCipher.decode(StringDecoder.decode(""))+StringCipher.decode(StringDecoder.decode(""))+mcos+StringCipher.decode(StringDecoder.decode(""))+limit;
        synchronized(db) {
            try {
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    try {
                        geofences.add(readGeofence(cursor));
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return geofences;
    }
}
