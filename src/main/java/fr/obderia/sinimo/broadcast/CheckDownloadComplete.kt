/*
 * Listens for the system download-complete broadcast and looks up that download in the
 * DownloadManager. It then passes the download id, status code and title to
 * CacheFileManager.updateCachedRequest, so the cached request entry can be updated.
 */
package fr.obderia.sinimo.broadcast

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import fr.obderia.sinimo.managers.CacheFileManager

/**
 * @suppress
 * Broadcast receiver to check when a download is finished
 */
class CheckDownloadComplete : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent : Intent?) {

        // Both checks are needed: other broadcast actions are ignored, and the system service
        // lookup requires a non-null context.
        if(intent?.action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && context != null) {
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            //flags available : STATUS_SUCCESSFUL, STATUS_FAILED, STATUS_PAUSED, STATUS_PENDING, and STATUS_RUNNING.
            val query = DownloadManager.Query()
            // Combining every status flag means the query filters nothing out by status, so a
            // failed, paused or pending download is reported as well as a successful one.
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL or DownloadManager.STATUS_FAILED or DownloadManager.STATUS_PAUSED or DownloadManager.STATUS_PENDING or DownloadManager.STATUS_RUNNING)
            // A missing id extra falls back to 0, and that value is used as the filter id.
            query.setFilterById(intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) ?: 0)
            downloadManager.query(query).use { cursor ->
                if(cursor.moveToFirst()) {
                    if(cursor.count>0) {
                        val title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE))
                        val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        val downloadId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0)?:0

                        // The status is the raw DownloadManager constant, for example
                        // STATUS_SUCCESSFUL or STATUS_FAILED, and the cache manager interprets it.
                        CacheFileManager.updateCachedRequest(context,downloadId,status,title)
                    }
                }
            }
        }
    }



}
