/*
 * Builds and migrates the SQLite database behind the app: gpspos rows hold named positions with
 * coordinates, time, a picture flag and altitude, and gpsbinary rows hold blob data linked by a
 * gpspos column. onCreate makes the current schema, and onUpgrade adds the newer columns to older
 * databases.
 */
package com.zalvodor.android.findmycar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

// Create the database



public class DatabaseHelper extends SQLiteOpenHelper {



    public final static String DB_NAME="findmycar2";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
     * next open.
     */
    private final static int DB_VERSION = 3;

    private Context context;

    

    public DatabaseHelper(Context context) {

        super(context, DB_NAME, null, DB_VERSION);

        this.context = context;

    }

    

    @Override

    public void onCreate(SQLiteDatabase db) {

        // A fresh install gets pfad and altitude here, so onUpgrade never runs for it.
        db.execSQL("CREATE  TABLE gpspos ('_id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , 'name' VARCHAR NOT NULL , 'latitude' INTEGER, 'longitude' INTEGER, 'zeit' INTEGER NOT NULL , 'haspic' INTEGER NOT NULL  DEFAULT 0,'altitude' INTEGER DEFAULT -1);");

        db.execSQL("CREATE  TABLE gpsbinary ('_id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , 'gpspos' INTEGER NOT NULL , 'data' BLOB NOT NULL , 'art' INTEGER NOT NULL  DEFAULT 0, 'zeit' INTEGER NOT NULL,pfad VARCHAR NULL);");

    }

    

    @Override

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.i("DB Update","DBU: Delete old version:"+DatabaseHelper.DB_NAME);



        // The steps add up: a version 1 database gets both columns, while a version 2 database
        // gets only altitude.
        if(oldVersion<2 && newVersion>=2)

        	db.execSQL("ALTER TABLE gpsbinary ADD pfad VARCHAR NULL");

        if(oldVersion<3 && newVersion>=3)

        	db.execSQL("ALTER TABLE gpspos ADD altitude INTEGER DEFAULT -1");

    }

}
