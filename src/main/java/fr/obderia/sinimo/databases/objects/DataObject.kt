/*
 * Builds the SQLite statement strings and ContentValues for tables that store one JSON document
 * per row, keyed by a text id and carrying change_dt and deleted columns. The table name is passed
 * in, so one schema serves many tables. Indexes are expression indexes on json_extract paths.
 * SQLSelectJson turns a DataSelect into a query by chaining fieldsToString, filtersToString,
 * getOrder and getLimit in that clause order. Callers run the returned strings themselves, with
 * SQLBegin and SQLCommit wrapping a batch.
 */
package fr.obderia.sinimo.databases.objects

import android.content.ContentValues
import android.database.DatabaseUtils
import android.provider.BaseColumns
import android.text.TextUtils

import fr.obderia.sinimo.managers.data.ClientData
import fr.obderia.sinimo.managers.data.DataSelect
import fr.obderia.sinimo.managers.data.IndexSignValue

object DataObject {

    /**
     * These names match the columns hard-coded in SQLCreateTable, so dataToContentValues fills
     * exactly that schema.
     */
    object FeedEntry : BaseColumns {
        const val COLUMN_NAME_ID = "id"
        const val COLUMN_NAME_JSON = "json"
        const val COLUMN_NAME_CHANGE_DT = "change_dt"
        const val COLUMN_NAME_DELETED = "deleted"
    }

    fun SQLCreateTable(tableName: String):String
    {
        // A row inserted without change_dt gets the current timestamp, and deleted defaults to 0.
        return "CREATE TABLE IF NOT EXISTS '"+tableName+"' (id TEXT, json TEXT, change_dt INTEGER DEFAULT CURRENT_TIMESTAMP, deleted INTEGER DEFAULT 0, PRIMARY KEY(id))"
    }

    fun SQLDropIndex(tableName: String, index: String):String
    {
        // The index name is built the same way as in SQLCreateIndex, so this drops exactly what
        // that creates, e.g. table "orders" and index "status" give `orders_status`.
        return "DROP INDEX IF EXISTS `"+tableName+"_"+index+"`"
    }

    fun SQLCreateIndex(tableName: String, index: String):String
    {
        // The indexed expression is the same text filterToString writes when extract is set, so
        // SQLite can use this index for those filters.
        return "CREATE INDEX IF NOT EXISTS `"+tableName+"_"+index+"` ON "+tableName+"( json_extract(json, '\$."+index+"'))"
    }

    fun dataToContentValues(data: ClientData):ContentValues
    {
        val values = ContentValues()
            values.put(FeedEntry.COLUMN_NAME_ID, data.id)
            values.put(FeedEntry.COLUMN_NAME_JSON, data.json)
            values.put(FeedEntry.COLUMN_NAME_CHANGE_DT, data.change_dt)
            values.put(FeedEntry.COLUMN_NAME_DELETED, data.deleted)

        return values
    }

    fun SQLBegin(): String
    {
        return "BEGIN"
    }

    fun SQLCommit(): String
    {
        return "COMMIT"
    }

    fun SQLSelectJson(dataSelect: DataSelect): String
    {
        // Clauses always come in SELECT, FROM, WHERE, ORDER BY, LIMIT order; empty filters or
        // order leave only extra spaces behind.
        return "SELECT "+fieldsToString(dataSelect.fields)+" " +
                "FROM `"+dataSelect.tableName+"` " +
                filtersToString(dataSelect.filters)+" "+getOrder(dataSelect.order)+" "+getLimit(dataSelect.limit)+";"
    }

    private fun fieldsToString(fields:String): String
    {
        // Empty fields select the whole json column; otherwise "name,age" becomes
        // json_extract(json, '$.name') AS name, json_extract(json, '$.age') AS age.
        if(!TextUtils.isEmpty(fields)) {
            var fieldsSb = StringBuilder()
            val split_fields = fields.split(",")
            for (field in split_fields) {
                if (fieldsSb.isNotEmpty())
                    fieldsSb.append(", ")

                fieldsSb.append("json_extract(json, '\$." + field + "') AS " + field)
            }
            return fieldsSb.toString()
        }
        else
            return "json"
    }

    private fun filtersToString(filters:ArrayList<IndexSignValue>): String
    {
        var filterSb = java.lang.StringBuilder()
        if(!filters.isEmpty()) {
            for (filter in filters) {
                // The first filter opens the WHERE clause and every later one is joined with AND.
                if (filterSb.isEmpty())
                    filterSb.append("WHERE ")
                else
                    filterSb.append(" AND ")

                filterSb.append(filterToString(filter))
            }
            return filterSb.toString()
        }
        else
            return ""
    }

    private fun filterToString(filter: IndexSignValue):String
    {
        var filterSb = StringBuilder()

        // With extract the index is a path inside the JSON; without it the index is used as a
        // plain column name such as deleted.
        if(filter.extract)
            filterSb.append("json_extract(json, '\$."+filter.index+"')")
        else
            filterSb.append(filter.index)

        filterSb.append(getSign(filter.sign))

        // Only the first two values are used as the bounds, each escaped.
        if(filter.sign == "btw" && filter.values.size>1)
        {
            val from = DatabaseUtils.sqlEscapeString(filter.values[0])
            val to = DatabaseUtils.sqlEscapeString(filter.values[1])
            filterSb.append(from)
            filterSb.append(" AND ")
            filterSb.append(to)
        }
        else if(filter.sign == "in" && filter.values.size>0)
        {
            filterSb.append("(")
            val sizeIn = filter.values.size
            // inc tracks position so a comma follows every value but the last, e.g. ["a","b"]
            // gives ('a', 'b').
            var inc = 0
            for(value in filter.values)
            {
                val realValue = DatabaseUtils.sqlEscapeString(value)
                filterSb.append(realValue)
                if(inc < sizeIn - 1)
                    filterSb.append(", ")
                inc++
            }
            filterSb.append(")")
        }
        else
        {
            // Numeric-looking values go in unquoted so they compare as numbers, e.g. "42" gives =
            // 42 but "abc" gives = 'abc'; with no values, as for null and nnull, nothing follows
            // the sign.
            if(filter.values.size>0) {
                val isNum = isNumeric(filter.values[0])
                if(isNum)
                    filterSb.append(filter.values[0])
                else
                    filterSb.append(DatabaseUtils.sqlEscapeString(filter.values[0]))
            }
        }

        return filterSb.toString()
    }

    private fun getSign(sign:String):String
    {
        // Each operator string carries its own surrounding spaces, so filterToString concatenates
        // index, sign and value directly.
        when(sign)
        {
            "eq"    -> return " = "
            "gt"    -> return " > "
            "ge"    -> return " >= "
            "lt"    -> return " < "
            "le"    -> return " <= "
            "neq"   -> return " <> "
            "in"    -> return " IN "
            "btw"   -> return " BETWEEN "
            "like"  -> return " like "
            "null"  -> return " IS NULL "
            "nnull" -> return " IS NOT NULL "
            else -> return ""
        }
    }

    private fun getOrder(order:String):String
    {
        if(!TextUtils.isEmpty(order))
            return " ORDER BY "+order
        else
            return order
    }

    private fun getLimit(limit:String):String
    {
        if(TextUtils.isEmpty(limit))
            // With no limit at most the first 1000 rows come back; a given limit is used as
            // written, e.g. "20" or "40,20".
            return "LIMIT 0,1000"
        else
            return "LIMIT "+limit

    }

    fun isNumeric(toCheck: String?): Boolean {
        // Matches an optional sign, optional digits, an optional dot and at least one digit:
        // "3.5", "-.5" and "+7" pass, "5." and "1e3" do not, and null is false.
        return toCheck?.matches("[-+]?\\d*\\.?\\d+".toRegex()) ?: false
    }
}
