/*
 * Holds the column names and table definition for the local user table, keyed by a text id with
 * change_dt and deleted bookkeeping columns like the other tables. It also declares builders for
 * inserting and selecting users.
 */
package fr.obderia.sinimo.databases.objects

import android.provider.BaseColumns

import fr.obderia.sinimo.managers.data.UserModel

object UserObject {
    object FeedEntry : BaseColumns {
        const val TABLE_NAME = "user"
        const val COLUMN_NAME_ID = "id"
        const val COLUMN_NAME_CHANGE_DT = "change_dt"
        const val COLUMN_NAME_DELETED = "deleted"
        const val COLUMN_NAME_OWNER = "owner"
        const val COLUMN_NAME_LOGIN = "login"
        const val COLUMN_NAME_FIRST_NAME = "first_name"
        const val COLUMN_NAME_LAST_NAME = "last_name"
        const val COLUMN_NAME_ACCESS_LEVEl = "access_level"
        const val COLUMN_NAME_CLIENT_ID= "client_id"
    }

    fun SQLCreateTable():String
    {
        // Rows inserted without change_dt get the current timestamp, and deleted defaults to 0.
        return "CREATE TABLE IF NOT EXISTS ${FeedEntry.TABLE_NAME} (id TEXT, client_id int(10), login varchar(512), first_name " +
                "varchar(255), last_name varchar(255), access_level int(10), change_dt TIMESTAMP DEFAULT CURRENT_TIMESTAMP, deleted INTEGER DEFAULT 0, PRIMARY KEY(${FeedEntry.COLUMN_NAME_ID}))"
    }

    fun SQLInsertOrUpdate(user:UserModel):String
    {
        return ""
    }

    fun SQLSelectUser(name: String):String
    {
        return ""
    }
}
