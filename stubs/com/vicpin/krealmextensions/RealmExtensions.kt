/*
 * Stand-in for krealmextensions (com.vicpin.krealmextensions), which is not served: the model
 * extensions over the default Realm (the Realm stand-in in io.realm). Reads return copies.
 */
package com.vicpin.krealmextensions

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.Sort

/** Marks a model whose numeric primary key initPk fills in. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class AutoIncrementPK

/** Per-model Realm configurations. The app registers none, so every model is in the default Realm. */
object RealmConfigStore {
    fun fetchConfiguration(modelClass: Class<*>): RealmConfiguration? = null
}

private inline fun <R> withRealm(block: (Realm) -> R): R = Realm.getDefaultInstance().use(block)

/** Stores this object, replacing the one with the same primary key if the model has one. */
fun <T : RealmObject> T.save() = withRealm { realm ->
    realm.executeTransaction { if (hasPrimaryKey(it)) it.copyToRealmOrUpdate(this) else it.copyToRealm(this) }
}

fun <T : RealmObject> T.queryFirst(): T? = withRealm { it.where(javaClass).findFirst() }

fun <T : RealmObject> T.queryFirst(query: RealmQuery<T>.() -> Unit): T? =
    withRealm { it.where(javaClass).apply(query).findFirst() }

fun <T : RealmObject> T.queryAll(): List<T> = withRealm { it.where(javaClass).findAll().snapshot() }

fun <T : RealmObject> T.query(query: RealmQuery<T>.() -> Unit): List<T> =
    withRealm { it.where(javaClass).apply(query).findAll().snapshot() }

fun <T : RealmObject> T.querySorted(fieldName: String, order: Sort): List<T> =
    withRealm { it.where(javaClass).sort(fieldName, order).findAll().snapshot() }

fun <T : RealmObject> T.delete(query: RealmQuery<T>.() -> Unit) {
    withRealm { realm -> realm.executeTransaction { it.where(javaClass).apply(query).findAll().deleteAllFromRealm() } }
}

fun <T : RealmObject> T.deleteAll() {
    withRealm { realm -> realm.executeTransaction { it.delete(javaClass) } }
}

fun <T : RealmObject> T.count(): Long = withRealm { it.where(javaClass).count() }

fun RealmConfiguration.realm(): Realm = Realm.getInstance(this)

/** Runs [action] in a transaction, then closes the Realm. */
fun Realm.transaction(action: (Realm) -> Unit) = use { executeTransaction(action) }

fun <T : RealmObject> T.hasPrimaryKey(realm: Realm): Boolean = Realm.primaryKey(javaClass) != null

fun <T : RealmObject> T.isAutoIncrementPK(): Boolean = javaClass.isAnnotationPresent(AutoIncrementPK::class.java)

/** Numbers the objects' primary keys on from the highest one stored in [realm]. */
fun <T : RealmObject> Collection<T>.initPk(realm: Realm) {
    val cls = firstOrNull()?.javaClass ?: return
    val key = Realm.primaryKey(cls) ?: return
    val highest = realm.where(cls).sort(key.name, Sort.DESCENDING).findFirst()
    var next = (highest?.let { key.get(it) as Number })?.toLong() ?: 0L
    forEach { key.set(it, if (key.type == Long::class.javaPrimitiveType || key.type == Long::class.javaObjectType) ++next else (++next).toInt()) }
}
