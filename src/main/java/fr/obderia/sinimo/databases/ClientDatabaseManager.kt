/*
 * Keeps one writable connection to the client database, opened by start through a lazily built
 * DatabaseClientHelper and closed by stop, so start must run before any other call. Table and
 * index statements come from DataObject. Writes go through insertOrUpdate, which inserts a row and
 * falls back to an update by id. select turns query rows into JSON text. Inserts and selects lock
 * on the same connection object, so those calls run one at a time.
 */
package fr.obderia.sinimo.databases

import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteConstraintException
import android.text.TextUtils

import com.vicpin.krealmextensions.queryAll

import fr.obderia.sinimo.databases.objects.DataObject
import fr.obderia.sinimo.databases.objects.FormObject
import fr.obderia.sinimo.managers.data.ClientData
import fr.obderia.sinimo.managers.data.DataSelect
import fr.obderia.sinimo.managers.data.TableDefinition

import io.requery.android.database.sqlite.SQLiteDatabase

import org.json.JSONObject

import timber.log.Timber

/**
 * Database manager for client side database
 *
 */

object ClientDatabaseManager {
    private const val TAG = "ClientDatabaseManager"
    private val dbHelper: DatabaseClientHelper by lazy { DatabaseClientHelper() }
    /**
     * Set only by start; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var clientDB: SQLiteDatabase

    fun start() {
        clientDB = dbHelper.writableDatabase
    }

    fun stop() {
        // Closes through the helper; start must run again before the connection is used.
        dbHelper.close()
    }

    fun clear() {
        // Each TableDefinition record held in Realm names a client table; an empty where clause
        // deletes all its rows but keeps the table.
        TableDefinition().queryAll().forEach {
            clientDB.delete(it.table, "", arrayOf())
        }
    }

    fun createOrUpdateTable(tableName: String) {
        clientDB.execSQL(DataObject.SQLCreateTable(tableName))
    }

    fun createIndexes(tableName: String, indexes: List<String>) {
        indexes.map { DataObject.SQLCreateIndex(tableName, it) }.forEach { clientDB.execSQL(it) }
    }

    fun dropIndexes(tableName: String, indexes: List<String>) {
        indexes.map { DataObject.SQLDropIndex(tableName, it) }.forEach { clientDB.execSQL(it) }
    }

    /**
     * The whole batch is written in one transaction. Returns an empty string when every row
     * succeeds; otherwise it rolls back and returns the first row error or the SQLException
     * message.
     */
    fun insertOrUpdate(table: String, data: List<ClientData>): String = synchronized(clientDB) {
        // Held over the whole transaction, else a select holding it would wait for this connection (deadlock)
        try {
            clientDB.execSQL(FormObject.SQLBegin())
            // A row that fails rolls the whole batch back and its error is returned.
            for (row in data) {
                // Re-enters the monitor this thread already holds, which JVM locks allow, so the
                // nested synchronized block does not wait.
                val error = insertOrUpdate(table, row)
                if (error.isNotEmpty()) {
                    clientDB.execSQL(FormObject.SQLRollback())
                    return@synchronized error
                }
            }
            clientDB.execSQL(FormObject.SQLCommit())
            ""
        } catch (e: SQLException) {
            e.printStackTrace()
            if (clientDB.inTransaction()) clientDB.execSQL(FormObject.SQLRollback())
            "Internal error : " + e.message
        }
    }

    /**
     * Insert or update data into form table
     *
     * @param table   table name
     * @param data    data to insert or update
     * @return an error message, or an empty string on success
     */
    fun insertOrUpdate(table: String, data: ClientData): String {
        synchronized(clientDB) {
            try {
                // A row whose id already exists fails here with a constraint error and is then
                // updated in place by id; for example, saving id 7 twice inserts it first and then
                // updates it.
                clientDB.insertOrThrow(table, null, DataObject.dataToContentValues(data))
            } catch (e: SQLiteConstraintException) {
                clientDB.update(table, DataObject.dataToContentValues(data), "id=?", arrayOf(data.id))
            } catch (e: SQLException) {
                return "Internal error : " + e.message
            }

            return ""
        }
    }

    /**
     * Select data from form table
     *
     * @param dataSelect data to select (contain filter arguments, search criteria)
     * @return data in JSON format
     */
    fun select(dataSelect: DataSelect): String {
        synchronized(clientDB) {
            val requete = DataObject.SQLSelectJson(dataSelect)
            val cursor = clientDB.rawQuery(requete, null) ?: return ""
            // A non-empty id asks for a single object instead of an array.
            return cursorToJSON(!TextUtils.isEmpty(dataSelect.id), cursor)
        }
    }

    private fun cursorToJSON(oneObject: Boolean, cursor: Cursor): String {

        val array = ArrayList<String>()
        // On an empty result the cursor is already after the last row, so neither loop adds
        // anything.
        cursor.moveToFirst()
        // A first column named json holds ready-made JSON text for each row, which is copied as
        // is; other results are rebuilt column by column.
        if (cursor.getColumnName(0).equals("json")) {
            while (!cursor.isAfterLast) {
                array.add(cursor.getString(0))
                cursor.moveToNext()
            }
        } else {
            val columnCount = cursor.columnCount
            while (!cursor.isAfterLast) {
                val rowObject = JSONObject()
                (0 until columnCount).filter { cursor.getColumnName(it) != null }.forEach {
                    try {
                        if (cursor.getString(it) != null) {
                            val value = getValue(cursor.getType(it), cursor, it)
                            rowObject.put(cursor.getColumnName(it), value)
                        } else {
                            // org.json removes a key that is put with null, so SQL NULL columns
                            // are absent from the row object.
                            rowObject.put(cursor.getColumnName(it), null)
                        }
                    } catch (e: Exception) {
                        // A column that fails to read is logged and left out, and the rest of the
                        // row is kept.
                        Timber.e("$TAG " + e.message)
                    }
                }
                array.add(rowObject.toString())
                cursor.moveToNext()
            }
        }

        // Single mode yields the first row, or an empty string when there are none. List mode
        // joins rows as [a, b], so two rows give [{"id":1}, {"id":2}] and no rows give [].
        val json = if (array.isEmpty() && oneObject)
            ""
        else if (oneObject)
            array[0]
        else
            array.toString()

        cursor.close()
        return json
    }

    /**
     * Integers are read as 32-bit Int and reals as Float; blobs and nulls map to null.
     */
    fun getValue(type: Int, cursor: Cursor, column: Int): Any? {
        return when (type) {
            Cursor.FIELD_TYPE_INTEGER -> cursor.getInt(column)
            Cursor.FIELD_TYPE_FLOAT -> cursor.getFloat(column)
            Cursor.FIELD_TYPE_BLOB -> null
            Cursor.FIELD_TYPE_NULL -> null
            Cursor.FIELD_TYPE_STRING -> cursor.getString(column)
            else -> null
        }
    }
}
