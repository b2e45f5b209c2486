package fr.obderia.sinimo.api

import android.app.Application
import android.content.Context

import fr.obderia.nxapi.RetrofitCreator

import java.util.UUID

/**
 * Class d'initialisation du retrofit, instaurant les variables de l'application SinImo
 */
object AppRetrofit {
    /**
     * Giud d'identification de l'application sur le serveur
     *
     */
    private var mAppUUID: String = ""

    /**
     * Data du retrofit : urls, version et package de l'application
     *
     */
    private val mRetrofitData by lazy {
        RetrofitCreator.RetrofitData(
            appInstall = mAppUUID,
            appVersion = "1.3.4",
            packageName = "fr.obderia.sinimo",
            debugPath = "https://api.app.example/",
            prodPath = "https://api.app.example/"
        )
    }

    /**
     * Instance du retrofit
     *
     * @return instance du retrofit
     */
    fun getInstance(): AppRetrofitCreator =
        AppRetrofitCreator.getInstance(mRetrofitData).apply {
            // Reassigned on every call, overriding any earlier values on the shared instance.
            isProd = false
            isRelease = true
        }

    /**
     * Initialisation du retrofit et restacke de l'uuid de l'application depuis les préférences si l'application
     * en possède déjà un
     *
     * @param application Instance de l'application SinImo
     */
    fun initialize(application: Application) {
        val preferences = application.getSharedPreferences("sinimo_preferences", Context.MODE_PRIVATE)
        // Reuses the stored UUID or generates one when the key is missing. It shares the key with
        // AppFilesRetrofit.
        mAppUUID = preferences.getString("sinimo_app_uuid", null) ?: UUID.randomUUID().toString()
        preferences.edit().putString("sinimo_app_uuid", mAppUUID).apply()
    }
}
