/*
 * Serializable record of an id, raw JSON text, deleted flag and change_dt.
 */
package fr.obderia.sinimo.api.apidata

import java.io.Serializable

data class ApiClientData(
    var id: String = "",
    var json: String = "",
    var deleted: Boolean = false,
    var change_dt: String? = ""
) : Serializable
