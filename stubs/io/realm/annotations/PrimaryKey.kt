package io.realm.annotations

/**
 * Stand-in for Realm's @PrimaryKey (io.realm): Realm's AAR is Android-native only.
 * Marks the field whose value identifies a stored object: saving another object with the same
 * value replaces it.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
