/*
 * Stand-in for Realm's queries (io.realm): Realm's AAR is Android-native only. See Realm.kt.
 * Conditions are joined with AND; not() negates the next condition or group.
 */
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val clazz: Class<E>) {

    private class Group {
        var test: (Any) -> Boolean = { true }
        var negate = false
    }

    private val groups = ArrayDeque(listOf(Group()))
    private var sortField: String? = null
    private var sortOrder = Sort.ASCENDING

    internal val store get() = realm.store

    private fun field(name: String) =
        Realm.field(clazz, name) ?: throw IllegalArgumentException("No field $name in ${clazz.simpleName}")

    private fun add(condition: (Any) -> Boolean): RealmQuery<E> = apply {
        val group = groups.last()
        val before = group.test
        val negate = group.negate
        group.negate = false
        group.test = { before(it) && condition(it) != negate }
    }

    fun equalTo(fieldName: String, value: Any?): RealmQuery<E> =
        field(fieldName).let { f -> add { Realm.compare(f.get(it), value) == 0 } }

    /** Values from [from] to [to], both included. */
    fun between(fieldName: String, from: Number, to: Number): RealmQuery<E> = field(fieldName).let { f ->
        add { f.get(it)?.let { v -> Realm.compare(v, from) >= 0 && Realm.compare(v, to) <= 0 } ?: false }
    }

    fun not(): RealmQuery<E> = apply { groups.last().negate = true }

    fun beginGroup(): RealmQuery<E> = apply { groups.addLast(Group()) }

    fun endGroup(): RealmQuery<E> {
        check(groups.size > 1) { "endGroup without beginGroup" }
        return add(groups.removeLast().test)
    }

    fun sort(fieldName: String, order: Sort): RealmQuery<E> = apply {
        field(fieldName)
        sortField = fieldName
        sortOrder = order
    }

    /** The stored objects that match, sorted, as they are in the store (not copies). */
    internal fun eval(): List<E> = synchronized(store) {
        check(groups.size == 1) { "beginGroup without endGroup" }
        val test = groups.first().test
        val rows = store.rows(clazz).filter(test)
        val sortBy = sortField?.let { field(it) } ?: return rows
        val sign = if (sortOrder == Sort.ASCENDING) 1 else -1
        rows.sortedWith { a, b -> sign * Realm.compare(sortBy.get(a), sortBy.get(b)) }
    }

    fun findAll() = RealmResults(this)

    fun findFirst(): E? = synchronized(store) { eval().firstOrNull()?.let { Realm.copy(it) } }

    fun count(): Long = eval().size.toLong()

    internal fun deleteAll() = store.remove(clazz, groups.first().test)
}

/**
 * Live results: they follow the store's changes, so after first().deleteFromRealm() the next
 * object comes first. Each element read is a copy.
 */
class RealmResults<E : RealmObject> internal constructor(private val query: RealmQuery<E>) : AbstractList<E>() {
    private var seen = -1
    private var rows: List<E> = emptyList()

    private fun rows(): List<E> = synchronized(query.store) {
        if (seen != query.store.version) {
            rows = query.eval()
            seen = query.store.version
        }
        rows
    }

    override val size get() = rows().size

    override fun get(index: Int): E = synchronized(query.store) { Realm.copy(rows()[index]) }

    /** A copy of every object, read at once. */
    internal fun snapshot(): List<E> = synchronized(query.store) { rows().map { Realm.copy(it) } }

    fun deleteAllFromRealm(): Boolean {
        val any = size > 0
        query.deleteAll()
        return any
    }
}
