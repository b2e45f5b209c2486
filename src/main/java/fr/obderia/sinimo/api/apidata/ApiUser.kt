/*
 * One user account record read from JSON; SerializedName maps snake_case keys such as first_name
 * onto properties.
 */
package fr.obderia.sinimo.api.apidata

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so missing keys keep these values; id and deleted are the only
 * non-nullable fields, and changeDt alone defaults to null rather than an empty or numeric value.
 */
data class ApiUser(
    val id: Int = -1,

    @SerializedName("client_id")
    val clientId: Int? = -1,

    val login: String? = "",

    @SerializedName("first_name")
    val firstName: String? = "",

    @SerializedName("last_name")
    val lastName: String? = "",

    @SerializedName("access_level")
    val accesslevel: Int? = 0,

    val owner: Boolean? = false,

    @SerializedName("change_dt")
    val changeDt: String? = null,

    val deleted: Boolean = false,

    @SerializedName("phone_number")
    val phoneNumber: String? = "",

    val civility: String? = "",

    @SerializedName("rsac_number")
    val rsacNumber: String? = "",

    @SerializedName("can_connect")
    val canConnect: Boolean? = false,

    val title: String? = "",

    val credits: Int? = 0
)
