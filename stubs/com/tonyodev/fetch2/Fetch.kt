// Stand-in for Fetch (com.tonyodev.fetch2): the library is not served. It downloads each
// enqueued request with OkHttp on its own threads (at most the configured number at once),
// writes the file, and calls the listeners on the main thread, as Fetch does.
package com.tonyodev.fetch2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func
import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import okhttp3.OkHttpClient

enum class NetworkType { ALL }

enum class Error { UNKNOWN, UNKNOWN_HOST, CONNECTION_TIMED_OUT, HTTP_NOT_FOUND, EMPTY_RESPONSE_FROM_SERVER }

/** A file to fetch from [url] into [file], with the headers sent along. */
class Request(val url: String, val file: String) {
    /** Kept for the callers; the stand-in does not watch the network and starts at once. */
    var networkType: NetworkType = NetworkType.ALL
    val headers: MutableMap<String, String> = linkedMapOf()

    fun addHeader(key: String, value: String) {
        headers[key] = value
    }
}

class Download(val request: Request)

interface FetchListener {
    fun onAdded(download: Download)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onWaitingNetwork(download: Download)
    fun onCompleted(download: Download)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onPaused(download: Download)
    fun onResumed(download: Download)
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
    fun onCancelled(download: Download)
    fun onRemoved(download: Download)
    fun onDeleted(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)
}

class FetchConfiguration(val context: Context, val logging: Boolean, val concurrentLimit: Int) {
    class Builder(context: Context) {
        private val appContext = context.applicationContext ?: context
        private var logging = false
        private var limit = 1

        fun enableLogging(enabled: Boolean) = apply { logging = enabled }
        fun setDownloadConcurrentLimit(limit: Int) = apply { this.limit = maxOf(1, limit) }
        fun build() = FetchConfiguration(appContext, logging, limit)
    }
}

class Fetch private constructor(private val config: FetchConfiguration) {
    private val listeners = CopyOnWriteArraySet<FetchListener>()
    private val main = Handler(Looper.getMainLooper())
    private val workers = Executors.newFixedThreadPool(config.concurrentLimit) { r ->
        Thread(r, "fetch").apply { isDaemon = true }
    }

    fun addListener(listener: FetchListener) = apply { listeners.add(listener) }

    fun removeListener(listener: FetchListener) = apply { listeners.remove(listener) }

    /** Stops the downloads and frees the threads; the instance is not used after. */
    fun close() {
        listeners.clear()
        workers.shutdownNow()
    }

    /** [func] gets the accepted request; [func2] would get a refusal, but every request is accepted. */
    fun enqueue(request: Request, func: Func<Request>? = null, func2: Func<Error>? = null): Fetch {
        val download = Download(request)
        main.post {
            func?.call(request)
            listeners.forEach { it.onAdded(download); it.onQueued(download, false) }
        }
        workers.execute { run(download) }
        return this
    }

    private fun run(download: Download) {
        val request = download.request
        // No progress is reported: listeners get onStarted, then onCompleted or onError, but never
        // onProgress, unlike Fetch, which reports progress while bytes arrive.
        main.post { listeners.forEach { it.onStarted(download, emptyList(), 1) } }
        val target = File(request.file)
        try {
            val call = okhttp3.Request.Builder().url(request.url)
            request.headers.forEach { (k, v) -> call.header(k, v) }
            client.newCall(call.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    val error = if (response.code == 404) Error.HTTP_NOT_FOUND else Error.UNKNOWN
                    return fail(download, error, IllegalStateException("HTTP ${response.code} for ${request.url}"))
                }
                val body = response.body ?: return fail(download, Error.EMPTY_RESPONSE_FROM_SERVER, null)
                target.parentFile?.mkdirs()
                body.byteStream().use { input -> target.outputStream().use { input.copyTo(it) } }
            }
            log("completed ${request.url} -> ${request.file}")
            main.post { listeners.forEach { it.onCompleted(download) } }
        } catch (e: Exception) {
            target.delete()
            fail(download, when (e) {
                is UnknownHostException -> Error.UNKNOWN_HOST
                is SocketTimeoutException -> Error.CONNECTION_TIMED_OUT
                else -> Error.UNKNOWN
            }, e)
        }
    }

    private fun fail(download: Download, error: Error, throwable: Throwable?) {
        log("error $error on ${download.request.url}: $throwable")
        main.post { listeners.forEach { it.onError(download, error, throwable) } }
    }

    private fun log(message: String) {
        if (config.logging) Log.d("Fetch", message)
    }

    companion object Impl {
        private val client by lazy { OkHttpClient() }

        fun getInstance(fetchConfiguration: FetchConfiguration) = Fetch(fetchConfiguration)
    }
}
