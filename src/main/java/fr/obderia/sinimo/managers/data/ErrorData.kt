/*
 * Wraps one nullable error string, null by default, with data-class equality.
 */
package fr.obderia.sinimo.managers.data

data class ErrorData(var error: String? = null)
