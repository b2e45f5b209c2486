package fr.obderia.sinimo.api

import android.app.Application
import android.content.Context

import fr.obderia.nxapi.RetrofitCreator

import java.util.UUID

/**
 * Class d'initialisation du retrofit, instaurant les variables de l'application SinImo
 */
object AppFilesRetrofit {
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
            debugPath = "https://files.app.example/",
            prodPath = "https://files.app.example/"
        )
    }

    /**
     * Instance du retrofit
     *
     * @return instance du retrofit
     */
    fun getInstance(): AppFileRetrofitCreator =
        AppFileRetrofitCreator.getInstance(mRetrofitData).apply {
            // These flags are reassigned on every call. This overrides whatever was set on the
            // shared instance.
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
        // The stored UUID is reused, and a random one is generated only when the key is missing.
        // The key is shared with AppRetrofit, so both report the same id.
        mAppUUID = preferences.getString("sinimo_app_uuid", null) ?: UUID.randomUUID().toString()
        // Writing back is needed only for a new UUID. Rewriting an existing value leaves it
        // unchanged.
        preferences.edit().putString("sinimo_app_uuid", mAppUUID).apply()
    }
}
