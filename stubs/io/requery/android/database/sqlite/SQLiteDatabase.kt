/*
 * Stand-in for requery's sqlite-android (io.requery.android.database.sqlite), which is not served.
 * It only brought a newer SQLite; the platform's SQLite has json_extract too, so both names hand on
 * to android.database.sqlite.
 */
package io.requery.android.database.sqlite

typealias SQLiteDatabase = android.database.sqlite.SQLiteDatabase

typealias SQLiteOpenHelper = android.database.sqlite.SQLiteOpenHelper
