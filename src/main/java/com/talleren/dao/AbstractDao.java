package com.talleren.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the DAOs: the open database they run their SQL on.
 */
public abstract class AbstractDao {

    protected SQLiteDatabase db;
}
