/*
 * Tracks the API and build version of the installed default web files in the "sinimo_preferences"
 * shared preferences, and extracts the packaged defaults again when the constants here are newer.
 * checkDefault compares the stored values with defaultApiVersion and defaultBuildVersion; on an
 * upgrade it extracts the files, records both default versions and calls PathFile.updateVersion.
 * updateFiles enqueues a unique WebviewFilesJob with the user's stored credentials and token, and
 * saveBuildVersion records a build version and posts it on EventBus.
 */
package fr.obderia.sinimo.managers

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import fr.obderia.sinimo.api.jobs.WebviewFilesJob
import fr.obderia.sinimo.utils.PathFile
import fr.obderia.sinimo.utils.SinImoUtils

import org.greenrobot.eventbus.EventBus

object VersionManager {

    private const val PREFS_API_VERSION = "prefs_api_version"
    private const val PREFS_BUILD_VERSION = "prefs_build_version"

    const val defaultApiVersion = "14"
    const val defaultBuildVersion = "14.0.6"

    /**
     * Returns "0" when nothing is stored, so a fresh install always counts as older than the
     * defaults.
     */
    fun getCurrentApiVersion(context: Context) : String {
        return context.getSharedPreferences("sinimo_preferences", Context.MODE_PRIVATE).getString(PREFS_API_VERSION, "0") ?: "0"
    }

    /**
     * A stored "0" splits into one part, but its major differs from the default's, so checkDefault
     * never reads a minor or patch part for it.
     */
    fun getCurrentBuildVersion(context: Context) : String {
        return context.getSharedPreferences("sinimo_preferences", Context.MODE_PRIVATE).getString(PREFS_BUILD_VERSION, "0") ?: "0"
    }

    fun checkDefault(context: Context) {
        val apiVersion = getCurrentApiVersion(context)
        val buildVersion = getCurrentBuildVersion(context)

        // The comparison is numeric, not textual, so a stored "9" is older than "14"; a
        // non-numeric stored value throws NumberFormatException.
        val isApiSuperior = defaultApiVersion.toInt() > apiVersion.toInt()

        val versionSplit = defaultBuildVersion.split(".")
        val currentSplit = buildVersion.split(".")
        // Compare major, then minor, then patch
        val isBuildVersionUpdated = if (versionSplit.first().toInt() != currentSplit.first().toInt()) {
            versionSplit.first().toInt() > currentSplit.first().toInt()
        } else if (versionSplit[1].toInt() != currentSplit[1].toInt()) {
            versionSplit[1].toInt() > currentSplit[1].toInt()
        } else {
            versionSplit[2].toInt() > currentSplit[2].toInt()
        }

        // Either check alone triggers extraction, after which both stored versions are reset to
        // the defaults; the writes use apply, so they reach disk asynchronously.
        if (isApiSuperior || isBuildVersionUpdated) {
            SinImoUtils.extractDefaultDist(context, PathFile.getDefaultSinImoWebFolder(context))
            setCurrentApiVersion(context, defaultApiVersion)
            setCurrentBuildVersion(context, defaultBuildVersion)
            PathFile.updateVersion(context)
        }
    }

    private fun setCurrentApiVersion(context: Context, newApiVersion: String) {
        context.getSharedPreferences("sinimo_preferences", Context.MODE_PRIVATE).edit().apply {
            putString(PREFS_API_VERSION, newApiVersion)
            apply()
        }
    }

    private fun setCurrentBuildVersion(context: Context, newBuildVersion: String) {
        context.getSharedPreferences("sinimo_preferences", Context.MODE_PRIVATE).edit().apply {
            putString(PREFS_BUILD_VERSION, newBuildVersion)
            apply()
        }
    }

    /**
     * Unlike the private setter, this also posts the version string itself as the EventBus event.
     */
    fun saveBuildVersion(context: Context, newBuildVersion: String) {
        setCurrentBuildVersion(context, newBuildVersion)
        EventBus.getDefault().post(newBuildVersion)
    }

    /**
     * With KEEP, a call made while a WebviewFilesJob chain is pending or running is ignored; the
     * credentials and token are read when the call is made, so a later login does not change a
     * request already queued.
     */
    fun updateFiles(context: Context){
        WorkManager.getInstance(context).beginUniqueWork(
                        "WebviewFilesJob",
                        ExistingWorkPolicy.KEEP,
                        getUpdateRequest(
                                UserManager.getUsername(),
                                UserManager.getPassword(),
                                UserManager.getJWT()
                        )
                )
                .enqueue()
    }

    private fun getUpdateInputData(email: String, password: String, jwt: String): Data {
        return Data.Builder()
                .putString("input_data_email", email)
                .putString("input_data_password", password)
                .putString("input_data_jwt", jwt)
                .build()
    }

    /**
     * Waits for a network connection like the UserManager requests and is tagged get_version_job.
     */
    private fun getUpdateRequest(email: String, password: String, jwt: String): OneTimeWorkRequest {
        return OneTimeWorkRequest.Builder(WebviewFilesJob::class.java)
                .setConstraints(
                        Constraints
                                .Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                )
                .addTag("get_version_job")
                .setInputData(
                        getUpdateInputData(
                                email,
                                password,
                                jwt
                        )
                )
                .build()
    }
}
