/*
 * Realm record that tracks a request by id, with its status, url and a reference id.
 */
package fr.obderia.sinimo.managers.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * status and refId default to -1 and url to an empty string, and these defaults give Realm its
 * no-arg constructor.
 */
open class CachedRequest (
    id: String = "",
    status: Int = -1,
    url: String = "",
    refId: Long = -1) : RealmObject() {

    @PrimaryKey
    var id: String = id
        get() = field
        set(value) { field = value
        }
    var status: Int = status
        get() = field
        set(value) { field = value
        }
    var url: String = url
        get() = field
        set(value) { field = value
        }

    var refId: Long = refId
        get() = field
        set(value) { field = value
        }

}
