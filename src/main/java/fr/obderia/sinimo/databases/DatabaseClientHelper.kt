/*
 * Opens the client database that ClientDatabaseManager uses, through the requery SQLite helper
 * with the app instance as context. Creation only logs the path and upgrades run no statements;
 * ClientDatabaseManager creates the tables.
 */
package fr.obderia.sinimo.databases

import android.util.Log

import fr.obderia.sinimo.SinImmo

import io.requery.android.database.sqlite.SQLiteDatabase
import io.requery.android.database.sqlite.SQLiteOpenHelper

class DatabaseClientHelper
    : SQLiteOpenHelper(SinImmo.getInstance(), DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase?) {
        Log.d("DatabaseClientHelper", "db created : ${db != null}"
                + " path : ${db?.path}")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        val DATABASE_VERSION = 1
        val DATABASE_NAME = "database_client.db"
    }

}
