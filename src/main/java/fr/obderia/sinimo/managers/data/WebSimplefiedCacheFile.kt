/*
 * Holds the WebCacheFile fields without channel, all read-only.
 */
package fr.obderia.sinimo.managers.data

data class WebSimplefiedCacheFile(val identifier: String,
                        val title: String?,
                        val size: Long){
    /**
     * Unlike WebCacheFile, quotes no values.
     */
    override fun toString(): String {
        return "WebSimplefiedCacheFile(identifier=$identifier, title=$title, size=$size)"
    }
}
