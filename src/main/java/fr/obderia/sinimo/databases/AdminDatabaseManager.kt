/*
 * Wraps the admin SQLite database that stores form definitions in the object_form table, where a
 * row is identified for updates by name, object_name and type. start() must run before any other
 * call, because it assigns the lateinit handle that the other methods use and lock on. Writes go
 * through insertOrUpdateForms, which upserts each model with insertBlock. Reads go through
 * selectForm, which turns the query cursor into a string with cursorToJSON and getValue. stop()
 * closes the helper.
 */
package fr.obderia.sinimo.databases

import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.util.Log

import fr.obderia.sinimo.databases.objects.FormObject
import fr.obderia.sinimo.managers.data.FormModel

import io.requery.android.database.sqlite.SQLiteDatabase

import org.json.JSONObject

import timber.log.Timber

/**
 * @suppress
 * Class AdminDatabaseManager used to modify data in database
 */
object AdminDatabaseManager {

    private val TAG = "AdminDatabaseManager"

    /**
     * Set only by start(); reading it earlier throws UninitializedPropertyAccessException. It is
     * also the lock object shared by the synchronized blocks.
     */
    private lateinit var adminDB: SQLiteDatabase

    /**
     * The helper is created on first access, normally from start(); calling stop() first would
     * create a helper only to close it.
     */
    private val dbHelper: DatabaseAdminHelper by lazy {
        DatabaseAdminHelper()
    }

    fun start() {
        adminDB = dbHelper.writableDatabase
    }

    fun stop() {
        dbHelper.close()
    }

    fun clear() {
        // An empty where clause deletes every row of object_form.
        adminDB.delete("object_form", "", emptyArray<String>())
    }

    fun createOrUpdateFormTable() {
        synchronized(adminDB) {
            adminDB.execSQL(FormObject.SQLCreateTable())
        }
    }

    fun createFormIndex() {
        synchronized(adminDB) {
            adminDB.execSQL(FormObject.SQLCreateFormIndex())
        }
    }

    fun dropFormIndex() {
        synchronized(adminDB) {
            adminDB.execSQL(FormObject.SQLDropFormIndex())
        }
    }

    //insert function
    fun insertOrUpdateForms(vararg data: FormModel): String {
        synchronized(adminDB) {

            // A call with no models does nothing and reports success as an empty string.
            if (data.isEmpty()) {
                return ""
            }

            try {
                // A transaction is opened only for a batch, so three models commit together or not
                // at all, while a single model is written without one.
                if (data.size > 1) adminDB.execSQL(FormObject.SQLBegin())

                data.forEach { insertBlock(it, adminDB) }

                if (data.size > 1) adminDB.execSQL(FormObject.SQLCommit())

            } catch (e: Exception) {
                // On any failure an open batch is rolled back and the error text is returned
                // instead of thrown; only the empty string means success.
                if (adminDB.inTransaction()) adminDB.execSQL(FormObject.SQLRollback())
                return "Internal error : ${e.message}"
            }

            return ""
        }
    }

    //use to insert one entry in db
    private val insertBlock: (FormModel, SQLiteDatabase) -> Unit = { data, db ->
        try {
            // Insert first. A constraint clash means the form already exists, so the same values
            // overwrite the row that matches name, object_name and type.
            db.insertOrThrow("object_form", null, FormObject.formModelToContentValues(data))
        } catch (e: SQLiteConstraintException) {
            db.update("object_form", FormObject.formModelToContentValues(data), "name=? AND object_name=? AND type=?", arrayOf(data.name, data.object_name, data.type))
        }
    }

    //select function
    fun selectForm(objectName: String, type: String, name: String): String {
        synchronized(adminDB) {
            val queryString = FormObject.SQLSelectForm(objectName, type, name)
            // A null cursor yields an empty string, the same result as finding no match.
            val cursor = adminDB.rawQuery(queryString, null) ?: return ""
            Log.d(TAG, "select form : cursor not null")

            return cursorToJSON(cursor)
        }
    }

    /**
     * Converts a cursor to a string. A single-column result returns the first row's text directly,
     * closing the cursor early. Otherwise each row becomes a JSON object that maps column name to
     * value.
     */
    private fun cursorToJSON(cursor: Cursor): String {
        var json: String
        cursor.moveToFirst()
        val nbColumns = cursor.columnCount

        json = ""
        while (!cursor.isAfterLast) {
            if (nbColumns == 1) {
                val result = cursor.getString(0)
                cursor.close()
                return result ?: ""
            }

            val item = JSONObject()
            var numCol = 0
            val numColToRetrieve = ArrayList<Int>()
            while (numCol < nbColumns) {
                if (cursor.getColumnName(numCol) != null) {

                    //we store ok columns in a table
                    numColToRetrieve.add(numCol)

                }
                numCol++
            }

            //we get values only for columns needed
            for (i in numColToRetrieve) {
                try {
                    // SQL NULL columns are stored with a null value. A column that fails to read
                    // is logged and left out of the object.
                    if (cursor.getString(i) != null) {

                        val type = cursor.getType(i)

                        val value = getValue(type, cursor, i)
                        item.put(cursor.getColumnName(i), value)

                    } else {
                        item.put(cursor.getColumnName(i), null)
                    }
                } catch (e: Exception) {
                    Timber.d(e.message ?: "error")
                }

            }

            // Each row overwrites json, so with several rows only the last row's object is
            // returned. With no rows the result is an empty string.
            json = item.toString()

            cursor.moveToNext()
        }

        cursor.close()

        Timber.d("cursor : $json")

        return json
    }

    fun getValue(type: Int, cursor: Cursor, column: Int): Any? {
        // Maps the SQLite column type to a Kotlin value: integers are read as 32-bit Int, reals as
        // Float and text as String, while blobs and nulls become null.
        return when (type) {
            Cursor.FIELD_TYPE_INTEGER -> {
                cursor.getInt(column)
            }
            Cursor.FIELD_TYPE_FLOAT -> {
                cursor.getFloat(column)
            }
            Cursor.FIELD_TYPE_STRING -> {
                cursor.getString(column)
            }
            else -> {
                null
            }
        }
    }

}
