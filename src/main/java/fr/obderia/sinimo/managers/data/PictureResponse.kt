/*
 * Holds a picture's identifier, title and size; width, height and path may be null.
 */
package fr.obderia.sinimo.managers.data

data class PictureResponse (val identifier: String,
                            val title: String,
                            val size: Long,
                            val width: Int?,
                            val height: Int?,
                            val path: String?)
