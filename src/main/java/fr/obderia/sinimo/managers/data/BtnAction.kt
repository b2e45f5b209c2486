/*
 * Mutable pair of action and channel strings, both empty by default.
 */
package fr.obderia.sinimo.managers.data

class BtnAction{
    var action: String = ""
    var channel: String = ""
}
