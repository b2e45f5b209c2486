/*
 * Builds paths under the app's internal files directory, laid out as web/<api>/<build> with an
 * optional dist subfolder, plus files and temp folders. updateVersion caches the current versions
 * from VersionManager, and getSinImoAssetsFolder(context) reads that cache, so it must be called
 * first. Most getters create their folder when it is missing. getDefaultSinImoWebFolder and both
 * getSinImoAssetsFolder overloads only build the path and do not create the final folder.
 */
package fr.obderia.sinimo.utils

import android.content.Context
import fr.obderia.sinimo.managers.VersionManager
import java.io.File

class PathFile {
    companion object {
        private val TAG = "PathFile"
        /**
         * Both values stay unset until updateVersion runs.
         */
        private var usedApi = ""
        private var usedBuild = ""
        fun updateVersion(context: Context) {
            val api = VersionManager.getCurrentApiVersion(context)
            val build = VersionManager.getCurrentBuildVersion(context)
            // A version of "0" falls back to the default. Example: api "0" with build "12" caches
            // defaultApiVersion and "12".
            usedApi = if(api == "0") VersionManager.defaultApiVersion else api
            usedBuild = if(build == "0") VersionManager.defaultBuildVersion else build
        }
        fun getSinImoFolder(context:Context): String {
            val folder = File(context.filesDir.absolutePath)
            if(!folder.exists()) {
                folder.mkdirs()
            }
            return folder.absolutePath
        }
        fun getDefaultSinImoAssetsFolder(context: Context):String {
            return getSinImoAssetsFolder(context, VersionManager.defaultApiVersion, VersionManager.defaultBuildVersion)
        }
        fun getSinImoDistFolder(context: Context, apiVersion:String, buildVersion:String): String {
            // apply returns the joined string itself and creates the folder as a side effect.
            // Example: api "2" with build "5" gives <filesDir>/web/2/5/dist.
            return listOf(getSinImoFolder(context),"web", apiVersion, buildVersion, "dist").joinToString(separator = File.separator).apply {
                val folder = File(this)
                if(!folder.exists()) {
                    folder.mkdirs()
                }
            }
        }
        fun getCurrentSinImoDistFolder(context: Context): String {
            // Reads the versions straight from VersionManager, not from the cache, and applies no
            // "0" fallback.
            return listOf(
                getSinImoFolder(context),
                "web",
                VersionManager.getCurrentApiVersion(context),
                VersionManager.getCurrentBuildVersion(context),
                "dist").joinToString(separator = File.separator)
                .apply {
                    val folder = File(this)
                    if(!folder.exists()) {
                        folder.mkdirs()
                    }
                }
        }
        fun getDefaultSinImoDistFolder(context: Context): String {
            return getSinImoDistFolder(context, VersionManager.defaultApiVersion, VersionManager.defaultBuildVersion)
        }
        fun getDefaultSinImoWebFolder(context: Context): String {
            return listOf(getSinImoFolder(context),"web", VersionManager.defaultApiVersion, VersionManager.defaultBuildVersion).joinToString(separator = File.separator)
        }
        /**
         * Builds the same path as the dist folder without the trailing "dist" and creates no
         * folder.
         */
        fun getSinImoAssetsFolder(context: Context, apiVersion:String, buildVersion:String): String {
            return listOf(getSinImoFolder(context),"web", apiVersion, buildVersion).joinToString(separator = File.separator)
        }
        fun getSinImoAssetsFolder(context: Context): String {
            return getSinImoAssetsFolder(context, usedApi, usedBuild)
        }
        fun getSinImoFilesFolder(context: Context): String {
            // Uses a literal "/" instead of File.separator, which is the same character on
            // Android.
            return "${getSinImoFolder(context)}/files".apply {
                val folder = File(this)
                if(!folder.exists()) {
                    folder.mkdirs()
                }
            }
        }
        fun getSinImoTempFolder(context: Context): String {
            return "${getSinImoFolder(context)}/temp".apply {
                val folder = File(this)
                if(!folder.exists()) {
                    folder.mkdirs()
                }
            }
        }
    }
}
