/*
 * Stand-in for Realm (io.realm): Realm's AAR is Android-native only. A small object store: each
 * model class is kept as a JSON array (Gson) in <filesDir>/<realm name>/<ClassName>.json, loaded on
 * first use and rewritten after each change, so objects last across app restarts. Queries return
 * copies; an object changes in the store only when it is saved again.
 */
package io.realm

import android.content.Context
import android.os.Looper
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.io.File
import java.lang.reflect.Field
import java.math.BigDecimal

class Realm private constructor(internal val store: RealmStore, val configuration: RealmConfiguration) : Closeable {

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(this, clazz).also { checkThread(false) }

    fun <E : RealmObject> copyToRealm(obj: E): E = obj.also { checkThread(true); store.put(it, false) }

    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = obj.also { checkThread(true); store.put(it, true) }

    fun delete(clazz: Class<out RealmObject>) {
        checkThread(true)
        store.remove(clazz) { true }
    }

    internal fun deleteObject(obj: RealmObject) {
        checkThread(true)
        store.removeOne(obj)
    }

    /** Runs [block] holding the store's lock, so other threads see all of its changes or none. */
    fun executeTransaction(block: (Realm) -> Unit) = synchronized(store) { block(this) }

    override fun close() {}

    private fun checkThread(write: Boolean) {
        val allowed = if (write) configuration.isAllowWritesOnUiThread else configuration.isAllowQueriesOnUiThread
        check(allowed || Looper.myLooper() != Looper.getMainLooper()) { "Realm access on the UI thread is not allowed" }
    }

    companion object {
        internal val gson = GsonBuilder().serializeNulls().create()
        private val stores = HashMap<File, RealmStore>()
        private var context: Context? = null
        private var defaultConfiguration: RealmConfiguration? = null

        /** A new init (a new app start) reads every store back from its files. */
        @JvmStatic
        fun init(context: Context) = synchronized(stores) {
            this.context = context.applicationContext ?: context
            stores.clear()
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm = getInstance(defaultConfiguration ?: RealmConfiguration.Builder().build())

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm = synchronized(stores) {
            val dir = File(checkNotNull(context) { "Call Realm.init(context) first" }.filesDir, configuration.realmFileName)
            Realm(stores.getOrPut(dir) { migrate(dir, configuration); RealmStore(dir) }, configuration)
        }

        /** Runs the configuration's migration when the stored schema version differs from its own. */
        private fun migrate(dir: File, c: RealmConfiguration) {
            val versionFile = File(dir, "schema.version")
            val old = versionFile.takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull()
            if (old != null && old != c.schemaVersion) {
                try {
                    val migration = c.migration
                    check(migration != null && old < c.schemaVersion) { "Migration needed from $old to ${c.schemaVersion}" }
                    migration.migrate(DynamicRealm(dir), old, c.schemaVersion)
                } catch (e: Exception) {
                    if (!c.shouldDeleteRealmIfMigrationNeeded) throw e
                    dir.deleteRecursively()
                }
            }
            dir.mkdirs()
            versionFile.writeText(c.schemaVersion.toString())
        }

        private val fields = HashMap<Pair<Class<*>, String?>, Field?>()

        /** The field [name] of [cls] or its superclasses; a null name gives the @PrimaryKey field. */
        internal fun field(cls: Class<*>, name: String?): Field? = synchronized(fields) {
            val key = cls to name
            if (key in fields) return fields[key]
            generateSequence<Class<*>>(cls) { it.superclass }.flatMap { it.declaredFields.asSequence() }
                .firstOrNull { if (name == null) it.isAnnotationPresent(PrimaryKey::class.java) else it.name == name }
                ?.apply { isAccessible = true }
                .also { fields[key] = it }
        }

        internal fun primaryKey(cls: Class<*>): Field? = field(cls, null)

        internal fun <E : Any> copy(obj: E): E = gson.fromJson(gson.toJson(obj), obj.javaClass)

        /** Orders values as Realm does: nulls first, numbers by value whatever their type. */
        @Suppress("UNCHECKED_CAST")
        internal fun compare(a: Any?, b: Any?): Int = when {
            a == null || b == null -> (if (a == null) 0 else 1) - (if (b == null) 0 else 1)
            a is Number && b is Number -> BigDecimal(a.toString()).compareTo(BigDecimal(b.toString()))
            else -> (a as Comparable<Any>).compareTo(b)
        }
    }
}

/** The objects of one Realm folder, by class. Every access holds the store's lock. */
internal class RealmStore(private val dir: File) {
    private val tables = HashMap<Class<*>, MutableList<RealmObject>>()

    /** Bumped on each change, so live results know when to look again. */
    var version = 0
        private set

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> rows(cls: Class<E>): MutableList<E> = tables.getOrPut(cls) {
        val file = File(dir, "${cls.simpleName}.json")
        if (!file.exists()) ArrayList()
        else JsonParser.parseString(file.readText()).asJsonArray.mapTo(ArrayList()) { Realm.gson.fromJson(it, cls) }
    } as MutableList<E>

    /** Stores a copy of [obj], replacing the object with the same primary key when [update]. */
    @Synchronized
    fun put(obj: RealmObject, update: Boolean) {
        val rows = rows(obj.javaClass)
        val key = Realm.primaryKey(obj.javaClass)
        val i = if (key == null) -1 else rows.indexOfFirst { Realm.compare(key.get(it), key.get(obj)) == 0 }
        require(i < 0 || update) { "Primary key value already exists: ${key?.get(obj)}" }
        if (i < 0) rows.add(Realm.copy(obj)) else rows[i] = Realm.copy(obj)
        write(obj.javaClass)
    }

    @Synchronized
    fun <E : RealmObject> remove(cls: Class<E>, test: (E) -> Boolean) {
        if (rows(cls).removeAll(test)) write(cls)
    }

    /** Removes the stored object [obj] was copied from: same primary key, or same content. */
    @Synchronized
    fun removeOne(obj: RealmObject) {
        val rows = rows(obj.javaClass)
        val key = Realm.primaryKey(obj.javaClass)
        val json = Realm.gson.toJson(obj)
        val i = rows.indexOfFirst { if (key != null) Realm.compare(key.get(it), key.get(obj)) == 0 else Realm.gson.toJson(it) == json }
        if (i >= 0) rows.removeAt(i).also { write(obj.javaClass) }
    }

    private fun write(cls: Class<*>) {
        version++
        dir.mkdirs()
        val tmp = File(dir, "${cls.simpleName}.tmp")
        tmp.writeText(Realm.gson.toJson(tables[cls]))
        check(tmp.renameTo(File(dir, "${cls.simpleName}.json"))) { "Cannot write $tmp" }
    }
}
