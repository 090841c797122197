/*
 * Keeps one shared SQLite helper for the app and counts how many callers hold its connection. init
 * creates the helper and sharedDbHelper returns it. openDatabase and closeDatabase move a counter,
 * so the first open gets the connection and the last close shuts it. onCreate builds every table
 * from CREATE_TABLES, and onUpgrade drops those named in TABLES and builds them again.
 */
package com.talleren.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database, shared by the whole app. Callers pair each openDatabase with one
 * closeDatabase; the connection stays open while any caller still holds it.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "taxipulse_db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on a device whose database has the
     * lower one.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Null until init has run, so sharedDbHelper returns null before then.
     */
    private static DbHelper instance;

    private final Context appContext;
    /**
     * The number of opens not yet matched by a close.
     */
    private int openCount;
    private SQLiteDatabase database;

    /**
     * The tables TalleRenDAO works on. TOUR_TABLE and JOB_BOOKING_HISTORY_TABLE are read by
     * column position, so their column order matters.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE location_updates (id INTEGER PRIMARY KEY AUTOINCREMENT, location_time INTEGER,"
                    + " lat REAL, lng REAL, accuracy REAL, speed REAL, is_valid INTEGER)",
            "CREATE TABLE TOUR_TABLE (tour_id TEXT PRIMARY KEY, stime INTEGER, slat REAL, slng REAL,"
                    + " dtime REAL, dlat REAL, dlng REAL, status TEXT, is_start_api_called TEXT, phone TEXT,"
                    + " date_time TEXT, first_name TEXT, last_name TEXT, d_address TEXT, s_address TEXT,"
                    + " user_tour_id TEXT, charges TEXT, rating REAL)",
            "CREATE TABLE TOUR_GPS_TABLE (tour_id TEXT, time INTEGER, lat REAL, lng REAL, accuracy REAL,"
                    + " speed REAL, is_valid INTEGER)",
            "CREATE TABLE FARE_DETAIL_TABLE (tour_id TEXT, base_fare REAL, per_km_fare REAL, per_min_fare REAL,"
                    + " min_fare REAL, additional_charges REAL, discount REAL, distance REAL, tip REAL,"
                    + " apporximate_fare REAL, approximate_distance REAL, minimum_fare REAL,"
                    + " cancelation_charge REAL)",
            "CREATE TABLE NOTIFICATION_TABLE (notification_message_id TEXT, message TEXT, created_at INTEGER)",
            "CREATE TABLE JOB_BOOKING_HISTORY_TABLE (tour_id TEXT PRIMARY KEY, first_name TEXT, last_name TEXT,"
                    + " s_lat REAL, s_lng REAL, s_address TEXT, d_lat REAL, d_lng REAL, d_address TEXT, phone TEXT,"
                    + " email TEXT, date_time INTEGER, status TEXT, driver_id TEXT, passenger_id TEXT,"
                    + " user_trip_id TEXT, invoice_data TEXT, is_invoice TEXT, charges TEXT)",
            "CREATE TABLE STATE_TABLE (state_id INTEGER PRIMARY KEY, country_id INTEGER, state_name TEXT)",
            "CREATE TABLE CITY_TABLE (city_id INTEGER PRIMARY KEY, state_id INTEGER, country_id INTEGER,"
                    + " city_name TEXT, latitude REAL, longitude REAL)",
            "CREATE TABLE TOUR_END_TABLE (tour_id TEXT PRIMARY KEY, post_json TEXT)"};

    /**
     * Must name every table in CREATE_TABLES; otherwise onUpgrade would leave an old table in
     * place, and onCreate's plain CREATE TABLE would then fail on it.
     */
    private static final String[] TABLES = {"location_updates", "TOUR_TABLE", "TOUR_GPS_TABLE",
            "FARE_DETAIL_TABLE", "NOTIFICATION_TABLE", "JOB_BOOKING_HISTORY_TABLE", "STATE_TABLE", "CITY_TABLE",
            "TOUR_END_TABLE"};

    private DbHelper(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    /**
     * Creates the shared helper; later calls from the same application keep it.
     */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        // A helper made for another application context is replaced; for the same context, the
        // call does nothing.
        if (instance == null || instance.appContext != appContext) {
            instance = new DbHelper(appContext);
        }
    }

    /** The helper made by init. */
    public static synchronized DbHelper sharedDbHelper() {
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // A new connection is fetched when no one holds one or the held one is closed; otherwise
        // holders share it. For example, two opens give counts 1 and 2 on one connection; the
        // first close leaves it open at 1, and the second closes it at 0.
        if (openCount == 0 || database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        openCount++;
        return database;
    }

    /** Closes the connection when the last holder closes it. */
    public synchronized void closeDatabase() {
        // Extra closes never push the count below zero.
        if (openCount > 0) {
            openCount--;
        }
        if (openCount == 0 && database != null) {
            database.close();
            // Cleared so that the next open fetches a fresh connection.
            database = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database file is first made.
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
    }

    /** There is one schema version so far; a later one starts the tables afresh. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every listed table is dropped, so stored tours, fares, notifications and the rest are
        // lost before onCreate makes the tables again, empty.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
