/*
 * Holds a read-only list of string ids, empty by default.
 */
package fr.obderia.sinimo.managers.data

class IdentifiersObject {
    var ids: List<String> = listOf()
}
