/*
 * Pairs a table name with a mutable ClientData payload, freshly constructed by default.
 */
package fr.obderia.sinimo.managers.data

class DataContentObject(var table: String) {
    var postObject: ClientData = ClientData()
}
