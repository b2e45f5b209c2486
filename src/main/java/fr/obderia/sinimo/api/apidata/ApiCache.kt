/*
 * Mutable record of a total size and file names, defaulting empty.
 */
package fr.obderia.sinimo.api.apidata

data class ApiCache(var total_size: Long = 0, var files: List<String> = listOf())
