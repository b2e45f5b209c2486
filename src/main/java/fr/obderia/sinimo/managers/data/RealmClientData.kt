package fr.obderia.sinimo.managers.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Internal data structure used by Realm.
 **/
open class RealmClientData(id: String = "",
                           json: String = "",
                           deleted: Boolean = false,
                           change_dt: String? = ""
): RealmObject() {
    /**
     * Every constructor parameter has a default, giving Realm its required no-argument
     * constructor; id is unique.
     */
    @PrimaryKey
    var id: String = id
    var json: String = json
    var deleted: Boolean = deleted
    // Date of last change (in database).
    var change_dt: String? = change_dt
}
