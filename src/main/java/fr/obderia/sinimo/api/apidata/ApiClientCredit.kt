/*
 * Gson maps two snake_case keys; clientId defaults to -1, other fields are nullable.
 */
package fr.obderia.sinimo.api.apidata

import com.google.gson.annotations.SerializedName

data class ApiClientCredit(
    @SerializedName("client_id") val clientId: Int = -1,
    val users: Int? = 0,
    val credits: Long? = 0,
    val until: String? = "",
    @SerializedName("change_dt") val changeDt: String? = ""
)
