package fr.obderia.sinimo.managers.data

data class MenuButtonDescription(
    // Nom du bouton dans le menu
    val title: String,
    // Channel associé au bouton
    val channel: String?,
    // Action à faire lors d'un click sur le bouton
    val action: String?) {

    /**
     * Enumeration des actions possibles du menu par défaut
     */
    enum class MenuAction(val value: String) {
        SETTINGS("settings"),
        RELOAD("reload"),
        LOGOUT("logout");

        /**
         * Returns the lowercase value instead of the constant name, so string templates print
         * "settings", not "SETTINGS".
         */
        override fun toString(): String {
            return value
        }
    }
}
