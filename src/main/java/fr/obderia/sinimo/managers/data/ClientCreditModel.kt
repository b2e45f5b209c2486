/*
 * Realm record of a client's user count, credits, and until and change_dt strings, keyed by
 * client_id.
 */
package fr.obderia.sinimo.managers.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * client_id defaults to -1, while the other fields accept null but start at 0 or an empty string.
 */
open class ClientCreditModel (
    client_id: Int = -1,
    users: Int? = 0,
    credits: Long? = 0,
    until: String? = "",
    change_dt: String? = "") : RealmObject() {

    @PrimaryKey
    var client_id: Int = client_id
        get() = field
        set(value) { field = value
        }
    var users: Int? = users
        get() = field
        set(value) { field = value
        }
    var credits: Long? = credits
        get() = field
        set(value) { field = value
        }
    var until: String? = until
        get() = field
        set(value) { field = value
        }
    var change_dt: String? = change_dt
        get() = field
        set(value) { field = value
        }

}
