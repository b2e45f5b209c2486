/*
 * Realm record for one cached file, holding its id, path, date, size and a temporary flag.
 */
package fr.obderia.sinimo.managers.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Declared open with a default for every parameter so Realm can subclass it and create it without
 * arguments.
 */
open class CacheFileObject (
    id: String = "",
    path: String = "",
    date: Long = 0,
    size: Long = 0,
    isTemp: Boolean = false) : RealmObject() {

    /**
     * Primary key, so each id must be unique.
     */
    @PrimaryKey
    var id: String = id
        get() = field
        set(value) { field = value
        }
    var path: String = path
        get() = field
        set(value) { field = value
        }
    var date: Long = date
        get() = field
        set(value) { field = value
        }
    var size: Long = size
        get() = field
        set(value) { field = value
        }
    var isTemp: Boolean = isTemp
        get() = field
        set(value) { field = value
        }

}
