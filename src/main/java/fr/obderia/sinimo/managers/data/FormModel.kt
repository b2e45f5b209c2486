/*
 * Mutable form record made Serializable so it can be passed through Java serialization; numeric
 * ids default to -1.
 */
package fr.obderia.sinimo.managers.data

import java.io.Serializable

/**
 * A plain class rather than a data class, so equality is by reference.
 */
class FormModel(var id: Int = -1,
                var name: String = "",
                var type: String = "",
                var network_id: Int = -1,
                var object_name: String = "",
                var html: String = "",
                var js: String = "",
                var change_dt: String? = null,
                var deleted: Boolean = false): Serializable{

}
