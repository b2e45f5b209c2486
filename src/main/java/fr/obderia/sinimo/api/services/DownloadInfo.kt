/*
 * Holds a file's identifier together with its local path as one value.
 */
package fr.obderia.sinimo.api.services

data class DownloadInfo(
    val fileId: String,
    val filePath: String
)
