/*
 * Stand-in for Realm's model types (io.realm): Realm's AAR is Android-native only. See Realm.kt.
 */
package io.realm

/** Base of the stored model classes. It holds no state, so Gson sees only the model's fields. */
abstract class RealmObject {

    /** Removes from the default Realm the stored object this one was read from. */
    fun deleteFromRealm() = Realm.getDefaultInstance().use { it.deleteObject(this) }
}

/** A list field of a model; a plain ArrayList, so Gson stores and rebuilds it. */
class RealmList<E> : ArrayList<E> {
    constructor() : super()
    constructor(vararg items: E) : super(items.asList())
}

enum class Sort { ASCENDING, DESCENDING }
