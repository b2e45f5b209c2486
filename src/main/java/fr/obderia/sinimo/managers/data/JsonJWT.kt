/*
 * Realm-persisted user record keyed by id; the class is open so Realm can subclass it, and every
 * field has a default to provide the no-argument constructor.
 */
package fr.obderia.sinimo.managers.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class JsonJWT(

        var exp: Long = 0,
        var change_dt: String = "",
        @PrimaryKey
        var id: Int = 0,
        var client_id: Int = 0,
        var login: String = "",
        var first_name: String = "",
        var last_name: String = "",
        var deleted: Boolean = false,
        var access_level: Int = 10,
        var access_granted: Boolean = false,
        var owner: Boolean = false

) : RealmObject()
