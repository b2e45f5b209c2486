/*
 * Holds a read-only record of a cached file: its channel, identifier, optional title and size.
 */
package fr.obderia.sinimo.managers.data

data class WebCacheFile(val channel: String,
                        val identifier: String,
                        val title: String?,
                        val size: Long) {
    /**
     * Quotes channel and identifier, but not title.
     */
    override fun toString(): String {
        return "WebCacheFile(channel='$channel', identifier='$identifier', title=$title, size=$size)"
    }
}
