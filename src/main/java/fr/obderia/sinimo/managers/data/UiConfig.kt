/*
 * Holds a title, a back-visibility flag and a nullable menu list.
 */
package fr.obderia.sinimo.managers.data

data class UiConfig (
    var title: String? = "",
    var backVisibility: Boolean = false,
    val menu: List<MenuButtonDescription>?
) {
    /**
     * Newlines split each field onto its own line, and a null menu prints as null.
     */
    override fun toString() = "UiConfig(title='$title',\nbackVisibility=$backVisibility,\nmenu=$menu)"
}
