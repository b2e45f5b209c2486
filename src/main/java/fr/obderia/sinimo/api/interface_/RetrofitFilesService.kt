/*
 * Retrofit declarations for the file endpoints, with paths relative to the service's base URL.
 * Every call takes a caller-built header map and returns an unexecuted Call that the caller must
 * execute or enqueue.
 */
package fr.obderia.sinimo.api.interface_

import fr.obderia.sinimo.api.apidata.ApiCache
import fr.obderia.sinimo.api.apidata.ApiSuccess

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface RetrofitFilesService {
    /**
     * The "." path posts to the base URL itself, with the file as a single multipart part.
     */
    @Multipart
    @POST(".")
    fun uploadFile(@HeaderMap headers: Map<String, String?>,
                   @Part file: MultipartBody.Part): Call<ApiSuccess>

    @Streaming
    @GET("{fileId}")
    fun downloadFile(@HeaderMap headers: Map<String, String?>,
                     @Path("fileId") fileId: String): Call<ResponseBody>

    @GET("cache")
    fun getCache(@HeaderMap headers: Map<String, String?>,
                 @Query("space") space: Long): Call<ApiCache>

    /**
     * HEAD returns only status and headers, so the Void body carries nothing and existence is
     * judged from the response code.
     */
    @HEAD("{fileId}")
    fun checkIfFileExists(@HeaderMap headers: Map<String, String?>,
               @Path("fileId") fileId: String): Call<Void>

    /**
     * Sends the same HEAD request as checkIfFileExists; callers read the response headers.
     */
    @HEAD("{fileId}")
    fun getHeadFile(@HeaderMap headers: Map<String, String?>,
                    @Path("fileId") fileId: String): Call<Void>
}
