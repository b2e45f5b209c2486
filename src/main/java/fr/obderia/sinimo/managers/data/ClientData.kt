/*
 * Serializable holder of an id, JSON text, a deleted flag and a nullable change_dt.
 */
package fr.obderia.sinimo.managers.data

import java.io.Serializable

class ClientData (
    var id: String = "",
    var json: String = "",
    var deleted: Boolean = false,
    var change_dt: String? = "") : Serializable{
}
