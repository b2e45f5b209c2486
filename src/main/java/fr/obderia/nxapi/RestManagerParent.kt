package fr.obderia.nxapi

import android.util.Log
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Every call reads Retrofit and the headers from retrofitCreator when it runs, so changeHost
 * affects later calls.
 */
abstract class RestManagerParent ( var retrofitCreator: RetrofitCreator) {

    val nxHeaders: Map<String,String> get() = retrofitCreator.defaultHeaders

    fun changeHost(newDebugHost: String? = null, newProdHost: String? = null) {
        retrofitCreator.changeHost(newDebugHost, newProdHost)
    }

    /**
     * Create the retrofit service for serviceClass
     *
     * @return the service
     */
    fun <U> callApi(serviceClass: Class<U>): U {
        // A new Retrofit proxy is built on every call and is not cached here.
        return this.retrofitCreator.retrofit.create(serviceClass)
    }

    /**
     * Call an api and return its result as NxResult<T>
     * Provide a method :
     * - service with the same class as serviceClass.
     * - headers in map
     *
     * @return NxResult<T>
     */
    suspend fun <T, U> callApi(serviceClass: Class<U>, method:  (headers:  Map<String, String>, service : U) -> Response<T>) : NxResult<T> {
        val header: Map<String, String> = this.retrofitCreator.defaultHeaders
        val service = this.retrofitCreator.retrofit.create(serviceClass)
        // retrofit.create runs before this try, so its exceptions reach the caller unchanged.
        return try {
            if (service != null) {
                // The blocking call runs on Dispatchers.Default, not on the caller's dispatcher.
                val response = withContext(Dispatchers.Default) {
                    method(header, service)
                }

                // read the response error body, if any
                val errorBody = response.errorBody()?.string()

                // Non-2xx responses also arrive here, so callers must check isSuccessful. Headers
                // are kept so the Nx-* values stay readable.
                NxResult(response.body(), response.code(), response.message(), response.headers().toMultimap(), errorBody)
            }
            else{
                Log.e("NxApi RestManagerParent", "service null")
                NxResult(null, 500, "Service null")
            }
        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
            // A timeout maps to 522 and the other listed failures to 500. Any exception not listed
            // reaches the caller.
            NxResult(null, 522, "SocketTimeoutException")
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            NxResult(null, 500, "UnknownHostException")
        } catch (e: SocketException) {
            e.printStackTrace()
            NxResult(null, 500, "SocketException")
        } catch (e: SSLException) {
            e.printStackTrace()
            NxResult(null, 500, "SSLException")
        } catch (e: JsonParseException) {
            e.printStackTrace()
            NxResult(null, 500, "JsonParseException")
        } catch (e: MalformedJsonException) {
            e.printStackTrace()
            NxResult(null, 500, "MalformedJsonException")
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            // Every IllegalArgumentException gets this label, not only a bad URL.
            NxResult(null, 500, "IllegalURL")
        }
    }

    /**
     * Call an api synchronously and return its result as NxResult<T>
     * Provide a method :
     * - service with the same class as serviceClass.
     * - headers in map
     *
     * @return NxResult<T>
     */
    fun <T, U> callSynchApi(serviceClass: Class<U>, method:  (headers:  Map<String, String>, service : U) -> Response<T>) : NxResult<T> {
        val header: Map<String, String> = this.retrofitCreator.defaultHeaders
        val service = this.retrofitCreator.retrofit.create(serviceClass)
        return try {
            if (service != null) {
                // Runs on the calling thread, which on Android must not be the main thread for
                // network I/O.
                val response = method(header, service)

                // read the response error body, if any
                val errorBody = response.errorBody()?.string()

                NxResult(response.body(), response.code(), response.message(), response.headers().toMultimap(), errorBody)
            }
            else{
                Log.e("NxApi RestManagerParent", "service null")
                NxResult(null, 500, "Service null")
            }
        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
            NxResult(null, 522, "SocketTimeoutException")
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            NxResult(null, 500, "UnknownHostException")
        } catch (e: SocketException) {
            e.printStackTrace()
            NxResult(null, 500, "SocketException")
        } catch (e: SSLException) {
            e.printStackTrace()
            NxResult(null, 500, "SSLException")
        } catch (e: JsonParseException) {
            e.printStackTrace()
            NxResult(null, 500, "JsonParseException")
        } catch (e: MalformedJsonException) {
            e.printStackTrace()
            NxResult(null, 500, "MalformedJsonException")
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            NxResult(null, 500, "IllegalURL")
        }
    }
}
