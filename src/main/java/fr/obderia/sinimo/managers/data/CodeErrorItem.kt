/*
 * Immutable pairing of a numeric code with an error message.
 */
package fr.obderia.sinimo.managers.data

data class CodeErrorItem(
        val code: Long,
        val error: String
)
