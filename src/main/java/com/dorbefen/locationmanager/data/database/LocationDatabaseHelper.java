package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 4;

    public static final String CREATE_LOCATION_TABLE = Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode(""));
    public static final String CREATE_GEOFENCE_TABLE = Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode(""));
    private static final String CREATE_INDEX_LOCATION = Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode(""));
    private static final String CREATE_INDEX_GEOFENCE = Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode(""));
    private static final String CREATE_INDEX_TIMESTAMP = Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode(""));
    private static final String DROP_LOCATION_TABLE = Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode(""));
    private static final String DROP_GEOFENCE_TABLE = Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode(""));
    private static final String ADD_COLUMN_ACCURACY = Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode(""));
    private static final String ADD_COLUMN_EXTRAS = Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode(""));
    private static final String ADD_COLUMN_ACTIVITY = Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode(""));
    private static final String ADD_COLUMN_BATTERY = Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode(""));

    private static LocationDatabaseHelper instance = null;

    private LocationDatabaseHelper(Context context) {
        super(context, Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")), null, DATABASE_VERSION);
    }

    public static LocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = LocationDatabaseHelper.getInstanceSync(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized LocationDatabaseHelper getInstanceSync(Context context) {
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")));
        db.execSQL(Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")));
        TSLog.logger.debug(Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")));
        TSLog.logger.debug(Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through on purpose before the schema is created again.
        switch(newVersion) {
            case 1:
                db.execSQL(Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")));
            case 2:
                db.execSQL(Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")));
        }
        this.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")), Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")) + oldVersion  + Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode(""))+ newVersion);
        // Cases fall through so every step above the old version is applied.
        switch(oldVersion) {
            case 1:
                db.execSQL(Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")));
            case 2:
                try {
                    db.execSQL(Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")));
                } catch (SQLiteException e) {
                    Log.i(Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")), Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")) + e.getMessage());
                }
            case 3:
                db.execSQL(Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")));
                try {
                    db.execSQL(Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")));
                } catch (SQLiteException e) {
                    Log.i(Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")), Strings.StringCipher.decode(Strings.Encoding.StringDecoder.decode("")) + e.getMessage());
                }
        }
    }
}
