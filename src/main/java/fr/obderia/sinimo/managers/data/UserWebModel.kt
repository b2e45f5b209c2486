/*
 * Holds one user's record as a mutable data class. Every property has a default, so an instance
 * can be built with no arguments and filled in field by field afterwards.
 */
package fr.obderia.sinimo.managers.data

/**
 * Only id, deleted and jwt are non-nullable; the other thirteen properties accept null even though
 * most default to a non-null value.
 */
data class UserWebModel(
    var id: Int = -1,
    var client_id: Int? = -1,
    var login: String? = "",
    var first_name: String? = "",
    var last_name: String? = "",
    var access_level: Int? = 0,
    var owner: Boolean? = false,
    var change_dt: String? = null,
    var deleted: Boolean = false,
    var phone_number: String? = "",
    var civility: String? = "",
    var rsac_number: String? = "",
    var can_connect: Boolean? = false,
    var title: String? = "",
    var credits: Int? = 0,
    var jwt: String = ""
) {
    /**
     * Prints all sixteen properties, jwt included, in declaration order.
     */
    override fun toString(): String {
        return "UserWebModel(id=$id, client_id=$client_id, login=$login, first_name=$first_name, last_name=$last_name, access_level=$access_level, owner=$owner, change_dt=$change_dt, deleted=$deleted, phone_number=$phone_number, civility=$civility, rsac_number=$rsac_number, can_connect=$can_connect, title=$title, credits=$credits, jwt=$jwt)"
    }
}
