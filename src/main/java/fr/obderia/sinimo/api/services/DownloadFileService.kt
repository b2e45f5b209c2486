/*
 * Works through a queue of download records stored in Realm, one file at a time, with the Fetch
 * library, and stays a foreground service while it runs. A start command begins a chain in which
 * download(context, scope) takes the next record that is not in flight and checks the stored JWT.
 * If the token is near expiry it logs in again first. It then reads the file's Content-Type,
 * builds the save path, and enqueues a request keyed by its URL in currentDownloads. Fetch's
 * completion or error callback removes the record and restarts the chain. The service stops when
 * no record is left and nothing is in flight.
 */
package fr.obderia.sinimo.api.services

import fr.obderia.sinimo.api.AppFilesRetrofit
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Base64
import com.pixplicity.easyprefs.library.Prefs
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.save
import fr.obderia.sinimo.BuildConfig
import fr.obderia.sinimo.R
import fr.obderia.sinimo.api.RestFileManager
import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.exceptions.SinImoExceptionInterface
import fr.obderia.sinimo.api.services.data.DownloadData
import fr.obderia.sinimo.managers.CacheFileManager
import fr.obderia.sinimo.managers.SinimoNotificationManager
import fr.obderia.sinimo.managers.UserManager
import fr.obderia.sinimo.managers.data.NotificationData
import fr.obderia.sinimo.utils.PathFile
import fr.obderia.sinimo.utils.SinImoUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import timber.log.Timber

class DownloadFileService : Service(), SinImoExceptionInterface {

    /**
     * Set to true once a record is picked and back to false in stopService. Start commands that
     * arrive while a chain is running therefore neither call startForeground again nor start a
     * second chain.
     */
    private var isDownloading = false

    /**
     * The same id is posted in startForeground and removed through stopForegroundService.
     */
    private val notificationId: Int = 102

    private val tag: String = "DownloadFileService"

    // Fetch callbacks and IO coroutines both use it.
    private var currentDownloads = ConcurrentHashMap<String, DownloadInfo>()

    /**
     * Assigned in onCreate, which Android runs before any onStartCommand.
     */
    private lateinit var fetchInstance: Fetch

    /**
     * Cancelled in onDestroy, which ends any chain step still pending.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)

    private val fetchListener = object : FetchListener {

        override fun onAdded(download: Download) {

        }

        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {

        }

        override fun onWaitingNetwork(download: Download) {

        }

        // Only URLs this service put in currentDownloads are handled; other downloads seen by the
        // shared Fetch instance are ignored. The entry is removed before the next step so that
        // getNextDownloadData and the empty check in download(context, scope) see it as finished.
        override fun onCompleted(download: Download) {
            val url = download.request.url
            val downloadInfo = currentDownloads.get(url)
            if (downloadInfo != null) {
                Timber.d("Download success")
                currentDownloads.remove(url)
                DownloadData().delete { equalTo("id", downloadInfo.fileId) }
                ioScope.launch {
                    CacheFileManager.saveCachePath(downloadInfo.fileId, downloadInfo.filePath)
                    removeFromRealm(downloadInfo.fileId)
                    download(this@DownloadFileService, this)
                }
            }
        }

        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {

        }

        override fun onPaused(download: Download) {

        }

        override fun onResumed(download: Download) {

        }

        override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {

        }

        override fun onCancelled(download: Download) {

        }

        override fun onRemoved(download: Download) {

        }

        override fun onDeleted(download: Download) {

        }

        // A failed file is not retried: its record is deleted and the chain moves on to the next
        // one. runBlocking holds the listener thread until that next step has enqueued its request
        // or finished logging in.
        override fun onError(download: Download, error: Error, throwable: Throwable?) {
            val url = download.request.url
            val downloadInfo = currentDownloads.get(url)
            if (downloadInfo != null) {
                Timber.d("Download error ${error}")
                currentDownloads.remove(url)
                runBlocking(Dispatchers.IO) {
                    removeFromRealm(downloadInfo.fileId)
                    download(this@DownloadFileService, this)
                }
            }
        }

        override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {

        }
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed, possibly with a null
     * intent; the intent is never read here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!isDownloading) {
            Timber.d("DownloadService start service")
            startForeground()
        }

        ioScope.launch {
            if (!isDownloading) {
                download(this@DownloadFileService, this)
            }
        }

        return START_STICKY
    }

    /**
     * Posts the stored credentials. On a non-empty token it saves that token and resumes the
     * queue. Any other outcome, including a user who is not logged in, stops the service and
     * leaves the remaining records in Realm.
     */
    private suspend fun login(scope: CoroutineScope) {
        if (UserManager.isLogged()) {
            val username = UserManager.getUsername()
            val password = UserManager.getPassword()
            val response = RestManager.postMe(username, password)
            if (response.isSuccessful && response.item != null && response.item!!.value.isNotEmpty()) {
                parseLoginResponse(this, scope, response.item!!.value)
            } else {
                stopService()
            }
        } else {
            stopService()
        }
    }

    /**
     * Retrofit requires the base URL to end with "/", so the file id becomes the last path
     * segment. The resulting string is also the key used in currentDownloads.
     */
    private fun getUrl(fileId: String): String {
        return "${AppFilesRetrofit.getInstance().getRetrofit().baseUrl()}${fileId}"
    }

    /**
     * The header value is chosen by whether the build flavor starts with "dev". NO_WRAP keeps the
     * Base64 text free of line breaks, which a header value cannot contain.
     */
    private fun getBasicAuth(): String {
        var auth = ""
        if (BuildConfig.FLAVOR.startsWith("dev")) {
            val credentials = "AA:BB"
            auth = "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
        } else {
            val credentials = "USERNAME:PASSWORD"
            auth = "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
        }
        return auth
    }

    /**
     * Returns the first Content-Type value of the HEAD response, or an empty string when the
     * response has no headers.
     */
    private suspend fun getHeadFile(fileId: String): String {
        val response = RestFileManager.getFileHead(UserManager.getJWT(), fileId)
        val headers = response.headers
        return headers?.get("Content-Type")?.first() ?: ""
    }

    /**
     * Runs the download in the context of the chain's scope, so the caller waits until the request
     * is enqueued.
     */
    private suspend fun startDownload(context: Context, scope: CoroutineScope, data: DownloadData) {
        withContext(scope.coroutineContext) {
            download(data, context)
        }
    }

    /**
     * The HEAD call comes first because the save path's extension depends on the MIME type. The
     * entry is recorded in currentDownloads before enqueueing so that a Fetch callback can always
     * find it. The enqueue callbacks only log.
     */
    private suspend fun download(downloadData: DownloadData, context: Context) {
        val mimeType = getHeadFile(downloadData.id)
        val saveFilePath = getSaveFile(context, downloadData.id, mimeType)

        val url = getUrl(downloadData.id)
        currentDownloads.put(url, DownloadInfo(downloadData.id, saveFilePath))

        val request = Request(url, saveFilePath)
        request.networkType = NetworkType.ALL
        request.addHeader("authorization", getBasicAuth())
        request.addHeader("jwt", UserManager.getJWT())

        fetchInstance.enqueue(request, Func {
            Timber.d("success enqueue")
        }, Func {
            Timber.e("Error enqueue ${it}")
        })
    }

    /**
     * Appends the extension only when the id lacks it. For example, if the MIME type maps to
     * "pdf", id "abc" is saved as "abc.pdf", while id "abc.pdf" keeps its name.
     */
    private fun getSaveFile(context: Context, fileId: String, contentType: String): String {
        var saveFilePath = PathFile.getSinImoFilesFolder(context) + File.separator + fileId

        val extension = CacheFileManager.getExtensionFromMimeType(contentType)
        if (!fileId.endsWith("." + extension)) {
            saveFilePath += "." + extension
        }
        return saveFilePath
    }

    private suspend fun parseLoginResponse(context: Context, scope: CoroutineScope, jwt: String) {
        saveJwt(jwt)
        download(context, scope)
    }

    /**
     * Stops the service only when the queue is empty and currentDownloads is empty too, so a
     * request still in flight keeps it alive until its callback runs.
     */
    private suspend fun download(context: Context, scope: CoroutineScope) {
        val data = getNextDownloadData()
        Timber.d("DownloadService download ${data != null}")
        if (data == null) {
            if (currentDownloads.isEmpty()) {
                stopService()
            }
            return
        }

        isDownloading = true
        if (checkJwt(scope)) {
            startDownload(context, scope, data)
        }
    }

    private fun getJWT(): String {
        return Prefs.getString(SinImoUtils.PREFS_JWT, "")
    }

    // A token that expires within ten minutes triggers a new login instead of a download
    private suspend fun checkJwt(scope: CoroutineScope): Boolean {
        val jwt = getJWT()
        // The exp claim is in epoch seconds, hence the division by 1000. For example, 3600 s left
        // passes, while 500 s left triggers a login. An empty stored token triggers a login too.
        val exp = if (jwt.isNotEmpty()) {
            SinImoUtils.getObjectFromJwt(jwt).exp - (System.currentTimeMillis() / 1000)
        } else {
            0L
        }
        if (exp > 600) {
            return true
        }

        // Returning false does not drop the record: a successful login calls download(context,
        // scope) again, which picks the same record with the fresh token.
        login(scope)
        return false
    }

    /**
     * Returns the first stored record whose id is not in flight. For example, with records A and B
     * and A in flight, it returns B. If every record is in flight, or none exist, it returns null.
     */
    private fun getNextDownloadData(): DownloadData? {
        val downloadsDatas = DownloadData().queryAll()
        downloadsDatas.forEach {
            val downloadIds = currentDownloads.values.map { it.fileId }
            if (!downloadIds.contains(it.id)) {
                return it
            }
        }
        return null
    }

    private fun stopService() {
        Timber.d("DownloadService stop service")
        isDownloading = false
        stopForegroundService()
        stopSelf()
    }

    /**
     * The raw token is stored before parsing. A parse failure therefore only logs, and checkJwt
     * still reads the stored string.
     */
    private fun saveJwt(jwt: String) {
        Prefs.putString(SinImoUtils.PREFS_JWT, jwt)
        try {
            SinImoUtils.getObjectFromJwt(jwt).save()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Deletes every stored record with this id.
     */
    internal fun removeFromRealm(id: String) {
        DownloadData().delete { equalTo("id", id) }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Below API 24, only the boolean overload exists; true removes the notification, matching
     * STOP_FOREGROUND_REMOVE.
     */
    private fun stopForegroundService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            @Suppress("DEPRECATION")
            stopForeground(true)
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    /**
     * Exceptions from building or posting the notification are printed and not rethrown, so the
     * chain starts even without a foreground notification.
     */
    private fun startForeground() {
        val (service, notificationData) = getServiceAndNotificationData()
        try {
            val notification: Notification = SinimoNotificationManager.createNotification(this, service, notificationData)
            startForeground(notificationId, notification)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Fetch is limited to one concurrent download, which matches the one-file-at-a-time chain. The
     * listener is attached here and detached in onDestroy before the instance is closed.
     */
    override fun onCreate() {
        super.onCreate()
        //Create fetch
        val fetchConfiguration = FetchConfiguration.Builder(this)
                .enableLogging(true)
                .setDownloadConcurrentLimit(1)
                .build()
        fetchInstance = Fetch.Impl.getInstance(fetchConfiguration)
        fetchInstance.addListener(fetchListener)
    }

    override fun onDestroy() {
        fetchInstance.removeListener(fetchListener)
        fetchInstance.close()
        ioScope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val channelId = "download_service_channel"

        /**
         * Written as a Context extension so that both the service and setupChannel can build the
         * same manager and channel data.
         */
        fun Context.getServiceAndNotificationData() : Pair<NotificationManager, NotificationData> {
            val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationData = NotificationData(
                    getString(R.string.notification_download_title),
                    getString(R.string.notification_download_message),
                    channelId = channelId,
                    channelName = getString(R.string.notification_download_channel_name),
                    channelDescription = getString(R.string.notification_download_channel_description)
            )
            return Pair(service, notificationData)
        }

        /**
         * Notification channels exist only from API 26, so earlier versions do nothing here.
         */
        fun Context.setupChannel() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val (service, notificationData ) = getServiceAndNotificationData()
                SinimoNotificationManager.setNotificationChannel(service, notificationData)
            }
        }
    }
}
