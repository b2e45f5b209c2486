/*
 * Turns Retrofit calls into NxResult values instead of exceptions for a fixed list of network and
 * JSON failures. RestManagerParent gets Retrofit and default headers from its RetrofitCreator on
 * every call, creates the service and hands both to a caller lambda; the Call extensions execute a
 * ready Call instead. The suspend forms move the blocking work to Dispatchers.IO, the others run
 * on the calling thread. A response fills body, code, message, multimap headers and error body; a
 * caught exception gives a null body, code 522 for timeouts or 500 otherwise, and the exception
 * name as message.
 */
package fr.obderia.nxapi

import android.util.Log
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Response

/**
 * retrofitCreator is a var and is read again on each call, so replacing it affects only later
 * calls.
 */
abstract class RestManagerParent ( var retrofitCreator: RetrofitCreator) {

    /**
     * Recomputed on every access from retrofitCreator; nothing is cached here.
     */
    val nxHeaders: Map<String,String> get() = retrofitCreator.getDefaultHeaders()

    /**
     * Both hosts default to null so a caller can pass only one; both go to retrofitCreator
     * unchanged.
     */
    fun changeHost(newDebugHost: String? = null, newProdHost: String? = null) {
        retrofitCreator.changeHost(newDebugHost, newProdHost)
    }

    /**
     * Create the retrofit service for serviceClass
     *
     * @return the service
     */
    fun <U> callApi(serviceClass: Class<U>): U {
        // Each call builds a service from whatever Retrofit retrofitCreator returns at that
        // moment.
        return this.retrofitCreator.getRetrofit().create(serviceClass)
    }

    /**
     * Call an api and return its result as NxResult<T>
     * Provide a method :
     * - service with the same class as serviceClass.
     * - headers in map
     *
     * @return NxResult<T>
     */
    suspend fun <T, U> callApi(serviceClass: Class<U>, method:  (headers:  MutableMap<String, String>, service : U) -> Response<T>) : NxResult<T> {
        // The default headers go to method as a mutable map; they reach the request only if method
        // passes them to the service.
        val header: MutableMap<String, String> = this.retrofitCreator.getDefaultHeaders()
        // Created before the try, so an exception from getRetrofit or create reaches the caller
        // instead of becoming an NxResult.
        val service = this.retrofitCreator.getRetrofit().create(serviceClass)
        return try {
            if (service != null) {
                // The blocking call runs on Dispatchers.IO, not on the caller's dispatcher.
                val response = withContext(Dispatchers.IO) {
                    method(header, service)
                }

                // read the response error body, if any
                val errorBody = response.errorBody()?.string()

                // httpResponseError holds response.message() even on success; a 200 with an
                // Nx-Error-Code header still gives isSuccessful false.
                NxResult(response.body(), response.code(), response.message(), response.headers().toMultimap(), errorBody)
            }
            else{
                Log.e("NxApi RestManagerParent", "service null")
                NxResult(null, 500, "Service null")
            }
        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
            // Only timeouts map to 522; every other caught failure maps to 500 with the exception
            // name as message.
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
            // Any IllegalArgumentException thrown inside the try, whatever its source, is reported
            // as IllegalURL.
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
    fun <T, U> callSynchApi(serviceClass: Class<U>, method:  (headers:  MutableMap<String, String>, service : U) -> Response<T>) : NxResult<T> {
        // Same steps as callApi, including the service being created outside the try, but method
        // runs on the calling thread.
        val header: MutableMap<String, String> = this.retrofitCreator.getDefaultHeaders()
        val service = this.retrofitCreator.getRetrofit().create(serviceClass)
        return try {
            if (service != null) {
                // No dispatcher switch here, so the caller must already be off the Android main
                // thread if method does network I/O.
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

/**
 * Runs the blocking execute() on Dispatchers.IO, off the caller's dispatcher. Listed network
 * and JSON failures become an NxResult with a null body; any other exception still propagates.
 */
suspend fun <T> Call<T>.build(): NxResult<T> {
    return try {
        withContext(Dispatchers.IO) {
            // A Call executes once; calling build twice on the same Call throws
            // IllegalStateException, which is not in the catch list and propagates.
            val resp = execute()
            // The error body is read inside the IO block too, because reading it is blocking as
            // well.
            NxResult(
                resp.body(),
                resp.code(),
                resp.message(),
                resp.headers().toMultimap(),
                resp.errorBody()?.string()
            )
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

/**
 * IOExceptions not in the catch list, such as one from reading the error body, still reach the
 * caller.
 */
@Throws(IOException::class)
fun <T> Call<T>.syncBuild(): NxResult<T> {
    return try {
        // Runs on the calling thread; unlike build there is no switch to Dispatchers.IO.
        val resp = execute()
        NxResult(
            resp.body(),
            resp.code(),
            resp.message(),
            resp.headers().toMultimap(),
            resp.errorBody()?.string()
        )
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
