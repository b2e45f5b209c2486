/*
 * One form record read from JSON; SerializedName maps its snake_case keys onto these properties.
 */
package fr.obderia.sinimo.api.apidata

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys missing from the JSON keep these values.
 */
data class ApiForm (
    @SerializedName("change_dt")
    val changeDt: String? = "",

    val id: Int? = -1,

    val name: String? = "",

    val type: String? = "",

    @SerializedName("object_name")
    val objectName: String? = "",

    @SerializedName("network_id")
    val networkId: Int? = -1,

    val html: String? = "",

    val js: String? = "",

    val deleted: Boolean? = false
)
