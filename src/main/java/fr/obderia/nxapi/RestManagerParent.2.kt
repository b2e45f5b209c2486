package fr.obderia.nxapi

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

/**
 * Runs the blocking execute() on Dispatchers.Default, off the caller's dispatcher. Listed network
 * and JSON failures become an NxResult with a null body; any other exception still propagates.
 */
suspend fun <T> Call<T>.build(): NxResult<T> {
    return try {
        withContext(Dispatchers.Default) {
            val resp = execute()
            // errorBody() is null on 2xx responses, and string() consumes it, so it can be read
            // only once.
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
        // Only timeouts get 522; every other caught failure reports 500 with the exception name as
        // message.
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
        // Any IllegalArgumentException is labelled "IllegalURL", whatever raised it.
        NxResult(null, 500, "IllegalURL")
    }
}

/**
 * Same mapping as build(), but runs on the calling thread; uncaught IOExceptions reach the caller.
 */
@Throws(IOException::class)
fun <T> Call<T>.syncBuild(): NxResult<T> {
    return try {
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
