/*
 * Holds a single mutable string value in an object of its own.
 */
package fr.obderia.sinimo.server

class RealmString {
    var value: String = ""
}
