/*
 * Opens the admin database file through the requery SQLite helper, with the app instance as
 * context. Creating a new database only logs whether a connection was passed in and its path, and
 * an upgrade runs no statements.
 */
package fr.obderia.sinimo.databases

import android.os.Environment

import fr.obderia.sinimo.SinImmo

import io.requery.android.database.sqlite.SQLiteDatabase
import io.requery.android.database.sqlite.SQLiteOpenHelper

import timber.log.Timber

class DatabaseAdminHelper
    : SQLiteOpenHelper(SinImmo.getInstance(), DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase?) {
        Timber.d("db created : ${db!=null} path : ${db?.path}")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "database_admin.db"
        private val dBPath = Environment.getDataDirectory().name + "/data/" + SinImmo.getInstance().packageName + "/databases/"
    }

}
