/*
 * Holds query parameters for one table as mutable strings plus a list of filters, all empty by
 * default.
 */
package fr.obderia.sinimo.managers.data

class DataSelect(var tableName: String) {
    var id: String = ""
    var fields: String = ""
    var filters: ArrayList<IndexSignValue> = arrayListOf()
    var order: String = ""
    var limit: String = ""

    override fun toString(): String {
        return "DataSelect(tableName='$tableName', id='$id', fields='$fields', filters=$filters, order='$order', limit='$limit')"
    }
}
