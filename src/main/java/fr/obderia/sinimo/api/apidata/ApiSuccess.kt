/*
 * Carries a single success flag, which stays false unless the response sets it.
 */
package fr.obderia.sinimo.api.apidata

data class ApiSuccess(
    val success: Boolean = false
)
