/*
 * Builds the SQL strings and ContentValues for the object_form table, where each form row holds
 * html and js text. A form is identified by name, type and object_name, which a unique index
 * covers. SQLSelectForm takes a file-like name such as "edit.js" and splits it into the form name
 * and the column to read. Transaction statements are returned as plain strings for the caller to
 * run.
 */
package fr.obderia.sinimo.databases.objects

import android.content.ContentValues
import android.database.DatabaseUtils
import android.provider.BaseColumns
import android.util.Log

import fr.obderia.sinimo.managers.data.FormModel

object FormObject {
    private val TAG = "FormObject"
    object FeedEntry : BaseColumns {
        const val TABLE_NAME = "object_form"
        const val FORM_INDEX = "form_id"
        const val COLUMN_ID = "id"
        const val COLUMN_NAME_NAME = "name"
        const val COLUMN_NAME_TYPE = "type"
        const val COLUMN_NAME_OBJECT_NAME = "object_name"
        const val COLUMN_NAME_HTML = "html"
        const val COLUMN_NAME_JS = "js"
        const val COLUMN_NAME_CHANGE_DT = "change_dt"
        const val COLUMN_NAME_DELETED = "deleted"
    }


    /**
     * Every column of the table is set, including id, so the row written mirrors the model.
     */
    fun formModelToContentValues(formModel: FormModel):ContentValues
    {
        val values = ContentValues()
        values.put(FeedEntry.COLUMN_ID, formModel.id)
        values.put(FeedEntry.COLUMN_NAME_NAME, formModel.name)
        values.put(FeedEntry.COLUMN_NAME_TYPE, formModel.type)
        values.put(FeedEntry.COLUMN_NAME_OBJECT_NAME, formModel.object_name)
        values.put(FeedEntry.COLUMN_NAME_HTML, formModel.html)
        values.put(FeedEntry.COLUMN_NAME_JS, formModel.js)
        values.put(FeedEntry.COLUMN_NAME_CHANGE_DT, formModel.change_dt)
        values.put(FeedEntry.COLUMN_NAME_DELETED, formModel.deleted)

        return values
    }

    fun SQLBegin():String
    {
        return "BEGIN"
    }

    fun SQLCommit():String
    {
        return "COMMIT"
    }

    fun SQLRollback():String
    {
        return "ROLLBACK"
    }

    fun SQLCreateFormIndex():String
    {
        // Because the index is unique, a second row with the same name, type and object_name is
        // rejected as a constraint conflict.
        return "CREATE UNIQUE INDEX IF NOT EXISTS ${FeedEntry.FORM_INDEX} ON ${FeedEntry.TABLE_NAME}(${FeedEntry.COLUMN_NAME_NAME},${FeedEntry.COLUMN_NAME_TYPE},${FeedEntry.COLUMN_NAME_OBJECT_NAME});"
    }

    fun SQLDropFormIndex():String
    {
        return "DROP INDEX IF EXISTS ${FeedEntry.FORM_INDEX};"
    }

    fun SQLCreateTable():String
    {
        return "CREATE TABLE IF NOT EXISTS ${FeedEntry.TABLE_NAME} (id INT, name varchar(255), type varchar(255), object_name varchar(255), html LONGTEXT, js LONGTEXT, change_dt TIMESTAMP DEFAULT CURRENT_TIMESTAMP, deleted tinyint(1) DEFAULT 0, PRIMARY KEY(${FeedEntry.COLUMN_ID}))"
    }

    fun SQLSelectForm(objectName:String, type:String, name:String):String
    {
        // For objectName "user", type "mobile" and name "edit.js" this selects js where
        // object_name = 'user', type = 'mobile' and name = 'edit'; all three values are escaped.
        val select = "SELECT ${getColumnFromName(name)} FROM ${FeedEntry.TABLE_NAME} WHERE ${FeedEntry.COLUMN_NAME_OBJECT_NAME} = ${DatabaseUtils.sqlEscapeString(objectName)} AND ${FeedEntry.COLUMN_NAME_TYPE} = ${DatabaseUtils.sqlEscapeString(type)} AND ${FeedEntry.COLUMN_NAME_NAME} = ${DatabaseUtils.sqlEscapeString(getFormName(name))}"
        Log.d(TAG, "select form : $select")
        return select
    }

    private fun getColumnFromName(name:String):String
    {
        // Only the text after the last dot picks the column, so "a.b.html" reads html.
        val column_name = name.split(".").last()
        if(column_name == "js")
            return FeedEntry.COLUMN_NAME_JS
        else if(column_name == "html")
            return FeedEntry.COLUMN_NAME_HTML
        return ""
    }

    // Joins every dot-separated part except the last one (the extension), with its dots
    private fun getFormName(name:String):String
    {
        // "a.b.html" gives "a.b", and a name with no dot gives an empty string.
        return name.split(".").dropLast(1).joinToString(".")
    }
}
