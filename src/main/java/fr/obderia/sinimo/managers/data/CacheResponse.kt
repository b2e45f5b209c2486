/*
 * Holds a total size and a list of file strings, initially empty.
 */
package fr.obderia.sinimo.managers.data

class CacheResponse{
    var total_size: Long = 0
    var files: List<String> = mutableListOf()
}
