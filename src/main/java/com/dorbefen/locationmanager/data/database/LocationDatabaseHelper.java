/*
 * Provides a single shared SQLiteOpenHelper for the app, opened at schema version 4.
 * SQLiteOpenHelper calls onCreate, onUpgrade or onDowngrade depending on the version stored in the
 * database file. Callers reach it only through getInstance, which always passes the application
 * context. onUpgrade applies steps cumulatively from the stored version. onDowngrade runs its
 * statements and then reruns onCreate.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade run with the stored version as oldVersion; a stored version of
     * 4 matches no case, so raising this without adding a case runs no statements.
     */
    private static final int DATABASE_VERSION = 4;

    public static final String CREATE_LOCATION_TABLE = StringCipher.decode(StringDecoder.decode(""));
    public static final String CREATE_GEOFENCE_TABLE = StringCipher.decode(StringDecoder.decode(""));
    private static final String CREATE_INDEX_LOCATION = StringCipher.decode(StringDecoder.decode(""));
    private static final String CREATE_INDEX_GEOFENCE = StringCipher.decode(StringDecoder.decode(""));
    private static final String CREATE_INDEX_TIMESTAMP = StringCipher.decode(StringDecoder.decode(""));
    private static final String DROP_LOCATION_TABLE = StringCipher.decode(StringDecoder.decode(""));
    private static final String DROP_GEOFENCE_TABLE = StringCipher.decode(StringDecoder.decode(""));
    private static final String ADD_COLUMN_ACCURACY = StringCipher.decode(StringDecoder.decode(""));
    private static final String ADD_COLUMN_EXTRAS = StringCipher.decode(StringDecoder.decode(""));
    private static final String ADD_COLUMN_ACTIVITY = StringCipher.decode(StringDecoder.decode(""));
    private static final String ADD_COLUMN_BATTERY = StringCipher.decode(StringDecoder.decode(""));

    /**
     * Created on the first getInstance call and kept in this static field from then on.
     */
    private static LocationDatabaseHelper instance = null;

    private LocationDatabaseHelper(Context context) {
        super(context, StringCipher.decode(StringDecoder.decode("")), null, DATABASE_VERSION);
    }

    public static LocationDatabaseHelper getInstance(Context context) {
        // This unsynchronized check is a fast path, and getInstanceSync checks again under the
        // class lock, so two threads racing here both receive the same object.
        if (instance == null) {
            instance = LocationDatabaseHelper.getInstanceSync(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized LocationDatabaseHelper getInstanceSync(Context context) {
        if (instance == null) {
            // The application context keeps the helper from holding on to a short-lived Context
            // such as an Activity.
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file has no stored version, and again from onDowngrade.
        db.execSQL(StringCipher.decode(StringDecoder.decode("")));
        db.execSQL(StringCipher.decode(StringDecoder.decode("")));
        TSLog.logger.debug(StringCipher.decode(StringDecoder.decode("")));
        TSLog.logger.debug(StringCipher.decode(StringDecoder.decode("")));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through on purpose before the schema is created again.
        switch(newVersion) {
            default:
            case 1:
                // default falls into case 1 and then case 2, so any target other than 2 runs both
                // statements, while a target of 2 runs only the second; for example, 4 to 3 runs
                // both.
                db.execSQL(StringCipher.decode(StringDecoder.decode("")));
            case 2:
                db.execSQL(StringCipher.decode(StringDecoder.decode("")));
        }
        this.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StringCipher.decode(StringDecoder.decode("")), StringCipher.decode(StringDecoder.decode("")) + oldVersion  + StringCipher.decode(StringDecoder.decode(""))+ newVersion);
        // Cases fall through so every step above the old version is applied.
        switch(oldVersion) {
            case 1:
                db.execSQL(StringCipher.decode(StringDecoder.decode("")));
            case 2:
                // An SQLiteException here is logged and swallowed so the later steps still run,
                // whereas a failure of an unguarded statement propagates and makes the open fail.
                try {
                    db.execSQL(StringCipher.decode(StringDecoder.decode("")));
                } catch (SQLiteException e) {
                    Log.i(StringCipher.decode(StringDecoder.decode("")), StringCipher.decode(StringDecoder.decode("")) + e.getMessage());
                }
            case 3:
                db.execSQL(StringCipher.decode(StringDecoder.decode("")));
                try {
                    db.execSQL(StringCipher.decode(StringDecoder.decode("")));
                } catch (SQLiteException e) {
                    Log.i(StringCipher.decode(StringDecoder.decode("")), StringCipher.decode(StringDecoder.decode("")) + e.getMessage());
                }
        }
    }
}
