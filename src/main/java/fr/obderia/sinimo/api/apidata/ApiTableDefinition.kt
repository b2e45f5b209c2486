/*
 * Describes one table by its table text and an optional indexes text.
 */
package fr.obderia.sinimo.api.apidata

data class ApiTableDefinition(
    val table: String = "",
    val indexes: String? = ""
)
