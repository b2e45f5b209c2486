/*
 * Stand-in for Realm's configuration and migration types (io.realm): Realm's AAR is Android-native
 * only. See Realm.kt; the stored schema version is kept in <realm folder>/schema.version.
 */
package io.realm

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File

class RealmConfiguration private constructor(
    /** Name of the Realm's folder under the app's files folder. */
    val realmFileName: String,
    val schemaVersion: Long,
    val migration: RealmMigration?,
    val shouldDeleteRealmIfMigrationNeeded: Boolean,
    val isAllowWritesOnUiThread: Boolean,
    val isAllowQueriesOnUiThread: Boolean
) {
    class Builder {
        private var name = "default.realm"
        private var version = 0L
        private var migration: RealmMigration? = null
        private var deleteIfMigrationNeeded = false
        private var writesOnUiThread = false
        private var queriesOnUiThread = true

        fun name(name: String) = apply { this.name = name }
        fun schemaVersion(version: Long) = apply { this.version = version }
        fun migration(migration: RealmMigration) = apply { this.migration = migration }
        fun deleteRealmIfMigrationNeeded() = apply { deleteIfMigrationNeeded = true }
        fun allowWritesOnUiThread(allow: Boolean) = apply { writesOnUiThread = allow }
        fun allowQueriesOnUiThread(allow: Boolean) = apply { queriesOnUiThread = allow }

        fun build() = RealmConfiguration(name, version, migration, deleteIfMigrationNeeded, writesOnUiThread, queriesOnUiThread)
    }
}

/** Brings the stored objects from [oldVersion] to [newVersion] of the schema. */
fun interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

/** The Realm as a migration sees it: classes by name, objects as JSON. */
class DynamicRealm internal constructor(dir: File) {
    val schema = RealmSchema(dir)
}

class RealmSchema internal constructor(private val dir: File) {
    /** The stored class [className], or null when no object of it was ever stored. */
    fun get(className: String): RealmObjectSchema? =
        File(dir, "$className.json").takeIf { it.exists() }?.let { RealmObjectSchema(it) }
}

class RealmObjectSchema internal constructor(private val file: File) {
    /** Gives every stored object the field [name], null or, for a primitive [type], false / 0. */
    fun addField(name: String, type: Class<*>): RealmObjectSchema = apply {
        val value: JsonElement = when {
            type == java.lang.Boolean.TYPE -> JsonPrimitive(false)
            type.isPrimitive -> JsonPrimitive(0)
            else -> JsonNull.INSTANCE
        }
        val rows: JsonArray = JsonParser.parseString(file.readText()).asJsonArray
        rows.map { it as JsonObject }.filter { !it.has(name) }.forEach { it.add(name, value) }
        file.writeText(Realm.gson.toJson(rows))
    }
}
