/*
 * Retrofit declarations for the main REST endpoints, covering login, client records, credit, app
 * client, user lookup, table data and forms. Each method takes the caller's header map, fills
 * path, query, form or body values from its arguments, and returns an unexecuted Call that is
 * typed to the API data class its response is converted into.
 */
package fr.obderia.sinimo.api.interface_

import fr.obderia.sinimo.api.apidata.ApiAppClient
import fr.obderia.sinimo.api.apidata.ApiClient
import fr.obderia.sinimo.api.apidata.ApiClientCredit
import fr.obderia.sinimo.api.apidata.ApiClientData
import fr.obderia.sinimo.api.apidata.ApiForms
import fr.obderia.sinimo.api.apidata.ApiString
import fr.obderia.sinimo.api.apidata.ApiSuccess
import fr.obderia.sinimo.api.apidata.ApiTableDefinition
import fr.obderia.sinimo.api.apidata.ApiUser
import fr.obderia.sinimo.api.apidata.FinalizeLetRecoBody

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface RetrofitServices {
    /**
     * Sends login and password as form fields, and the response is converted to ApiString.
     */
    @FormUrlEncoded
    @POST("me")
    fun postMe(@HeaderMap headers: Map<String, String?>,
               @Field("login") username: String,
               @Field("password") password: String): Call<ApiString>

    @GET("Client/{clientId}")
    fun getClient(@HeaderMap headers: Map<String, String?>,
                  @Path("clientId") clientId: Int): Call<ApiClient>

    /**
     * The FinalizeLetRecoBody goes as the request body, and the raw ResponseBody is returned with
     * no conversion.
     */
    @PATCH("Client/{clientId}/finalizeLetReco")
    fun checkOTPCode(@HeaderMap headers: Map<String, String?>,
                     @Body code: FinalizeLetRecoBody,
                     @Path("clientId") clientId: Int): Call<ResponseBody>

    /**
     * Each list element becomes its own repeated filter[] query parameter, so listOf("a", "b")
     * yields two filter[] entries and an empty list adds none.
     */
    @GET("User")
    fun getUser(@HeaderMap headers: Map<String, String?>,
                @Query("filter[]") filters: List<String>): Call<List<ApiUser>>

    /**
     * Reads every row of the named table, and the same data/{table} path is written by
     * postClientData.
     */
    @GET("data/{table}")
    fun getClientData(@HeaderMap headers: Map<String, String?>,
                      @Path("table") table: String): Call<List<ApiClientData>>

    @GET("ClientCredit/{clientId}")
    fun getClientCredit(@HeaderMap headers: Map<String, String?>,
                        @Path("clientId") clientId: Int): Call<ApiClientCredit>

    @GET("AppClient/{clientId}")
    fun getAppClient(@HeaderMap headers: Map<String, String?>,
                     @Path("clientId") clientId: Int): Call<ApiAppClient>


    @GET("TableDefinition")
    fun getTableDefinitions(@HeaderMap headers: Map<String, String?>): Call<List<ApiTableDefinition>>

    /**
     * limit is passed as a string as it stands. Kotlin callers that omit calcrows send
     * calc_rows=true by way of the default argument.
     */
    @GET("ObjectForm")
    fun getForms(@HeaderMap headers: Map<String, String?>,
                 @Query("limit") limit: String,
                 @Query("calc_rows") calcrows: Boolean = true): Call<ApiForms>

    /**
     * Posts one ApiClientData to the table path read by getClientData and returns the server's
     * ApiSuccess.
     */
    @POST("data/{table}")
    fun postClientData(@HeaderMap headers: Map<String, String?>,
                       @Path("table") table: String,
                       @Body apiClientData: ApiClientData): Call<ApiSuccess>
}
