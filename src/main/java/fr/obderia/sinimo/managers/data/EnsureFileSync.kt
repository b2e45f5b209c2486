/*
 * Immutable triple of strings, compared and hashed by all three fields.
 */
package fr.obderia.sinimo.managers.data

data class EnsureFileSync(val type: String, val value: String, val channel: String)
