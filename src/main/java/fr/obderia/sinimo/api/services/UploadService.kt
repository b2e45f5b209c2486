/*
 * Sends queued UploadData rows, stored through Realm, to the server while running as a foreground
 * service. onStartCommand shows the notification and, if no pass is running, checks the queue. It
 * then logs in with the stored credentials on a background thread, saves the returned JWT and
 * uploads the first queued row. A successful upload deletes the row and starts over with the queue
 * check and a new login. A 404 deletes the row and uploads the next one with the same token. Any
 * other failure, or an empty queue, ends the service.
 */
package fr.obderia.sinimo.api.services

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.pixplicity.easyprefs.library.Prefs
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save

import fr.obderia.sinimo.R
import fr.obderia.sinimo.api.RestFileManager
import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.apidata.ApiString
import fr.obderia.sinimo.api.apidata.ApiSuccess
import fr.obderia.sinimo.api.exceptions.SinImoExceptionInterface
import fr.obderia.sinimo.api.services.data.UploadData
import fr.obderia.sinimo.managers.SinimoNotificationManager
import fr.obderia.sinimo.managers.UserManager
import fr.obderia.sinimo.managers.data.NotificationData
import fr.obderia.sinimo.utils.SinImoUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.io.File
import java.net.HttpURLConnection

class UploadService : Service(),SinImoExceptionInterface {
    private val notificationId = 101
    private val tag = "UploadService"
    /**
     * Blocks overlapping passes in onStartCommand; it becomes true in login and false in
     * stopService, so it stays false when the queue is empty or the user is not logged in.
     */
    private var isUploading = false

    /**
     * Returns START_STICKY in both branches, so the system may recreate the service after killing
     * it; a start that arrives while a pass runs only returns.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (!isUploading) {
            startForeground()
            upload()
        }
        return START_STICKY
    }

    private fun login() {
        if (UserManager.isLogged()) {
            isUploading = true
            Thread { // Run network on another thread than main UI
                val loginResult = RestManager.postMe(UserManager.getUsername(), UserManager.getPassword())
                val loginResponse = loginResult.item
                // An empty token counts as a failed login, just like an unsuccessful call or a
                // null item.
                if (loginResult.isSuccessful && loginResponse != null && loginResponse.value.isNotEmpty())
                    parseLoginResponse(loginResponse)
                else {
                    Log.e(tag, "PostMe : ${loginResult.nxErrorCode} ${loginResult.nxErrorMessage}")
                    stopService()
                }
            }.start()
        } else stopService()
    }

    /**
     * Reads the token written by saveJwt, with an empty string as the default when none is stored.
     */
    private fun getJWT() = Prefs.getString(SinImoUtils.PREFS_JWT, "")

    private fun startUpload(uploadData: UploadData) {
        // Runs on a GlobalScope coroutine, so the deletes and the later calls to setUpload or
        // stopService run there and not on the caller's thread.
        GlobalScope.launch {
            val f: File
            val file = File(uploadData.path)
            // A directory path gets the file name appended; otherwise the path is the file itself,
            // e.g. directory /a/b with fileName c.jpg uploads /a/b/c.jpg.
            f = if (file.isDirectory) File(uploadData.path, uploadData.fileName)
            else file
            val result = RestFileManager.postUploadFile(
                getJWT(),
                f,
                uploadData.id
            )
            val networkResponse = result.item
            if (result.isSuccessful && networkResponse != null)
                parseNetworkResponse(uploadData, networkResponse)
            else {
                Log.e(tag, "Upload : ${result.httpResponseCode} ${result.httpResponseError} ${result.nxErrorCode} ${result.nxErrorMessage}")
                // A 404 drops the row so it leaves the queue. Other failures keep it for a later
                // pass and stop this one.
                if (result.httpResponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    UploadData().delete {
                        equalTo("id", uploadData.id)
                    }
                    // Moves on to the next row without logging in again, reusing the stored token.
                    setUpload()
                } else stopService()
            }
        }
    }

    private fun setUpload() {
        // Unlike upload, this skips login and sends the next row straight away.
        val uploadData = getNextUploadData()
        if (uploadData != null) startUpload(uploadData)
        else stopService()
    }

    private fun upload() {
        val uploadData = getNextUploadData()
        if (uploadData != null) login()
        else stopService()
    }

    /**
     * Returns the first stored UploadData row, or null when the queue is empty.
     */
    private fun getNextUploadData() = UploadData().queryFirst()

    private fun parseLoginResponse(loginResponse: ApiString) {
        // The token must be stored before setUpload, because startUpload reads it back from Prefs.
        saveJwt(loginResponse.value)
        setUpload()
    }

    private fun parseNetworkResponse(uploadData: UploadData, networkResponse: ApiSuccess) {
        // The row is deleted only when the server reports success. The next item then goes through
        // login again; a refused row is kept for a later pass and stops this one.
        if (networkResponse.success) {
            UploadData().delete {
                equalTo("id", uploadData.id)
            }
            upload()
        } else stopService()
    }

    private fun saveJwt(value: String) {
        Prefs.putString(SinImoUtils.PREFS_JWT, value)
        // Also persists, through Realm save, the object that SinImoUtils.getObjectFromJwt builds
        // from the token.
        SinImoUtils.getObjectFromJwt(value).save()
    }

    private fun stopService() {
        // Clearing the flag lets the next onStartCommand begin a new pass.
        isUploading = false
        // Passing true also removes the notification.
        stopForeground(true)
        stopSelf()
    }

    private fun startForeground() {
        // If building or posting the notification throws, the trace is printed and onStartCommand
        // still calls upload.
        try {
            val pair = getServiceAndNotificationData()
            val notification = SinimoNotificationManager.createNotification(this, pair.first, pair.second)
            startForeground(notificationId, notification)
        } catch (e: Exception) { e.printStackTrace() }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // The service is only started, not bound, so binding returns null.
        return null
    }

    companion object {
        private const val channelId: String = "upload_service_channel"

        /**
         * Builds the system NotificationManager and the upload notification's text and channel
         * fields from string resources. Both the foreground notification and channel setup use it.
         * The title reuses the channel description string, and the content shows the app name.
         */
        fun Context.getServiceAndNotificationData(): Pair<NotificationManager, NotificationData> {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val ticker = getString(R.string.app_name)
            val contentTitle = getString(R.string.notification_upload_channel_description)
            val channelName = getString(R.string.notification_upload_channel_name)
            val channelDescription = getString(R.string.notification_upload_channel_description)
            val notificationData = NotificationData(
                    title=contentTitle,
                    content=ticker,
                    channelId= channelId,
                    channelName=channelName,
                    channelDescription = channelDescription
            )
            return Pair(notificationManager, notificationData)
        }

        /**
         * Notification channels exist only on Android O and later, so on older versions this does
         * nothing.
         */
        fun Context.setupChannel() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val pair = getServiceAndNotificationData()
                SinimoNotificationManager.setNotificationChannel(pair.first, pair.second)
            }
        }
    }

}
