/*
 * Sets up a RetrofitCreator for the files endpoint. Every instance sets basic auth when built, and
 * nx-ws set to 1 is added to the inherited default headers.
 */
package fr.obderia.sinimo.api

import android.util.Log

import fr.obderia.nxapi.RetrofitCreator
import fr.obderia.nxapi.SingletonHolder

class AppFileRetrofitCreator(
    data: RetrofitCreator.RetrofitData
): RetrofitCreator(data) {
    companion object : SingletonHolder<AppFileRetrofitCreator, RetrofitCreator.RetrofitData>(::AppFileRetrofitCreator)

    init {
        Log.d("Request", "Basic username ${"AUTH_USERNAME"}")
        setBasicAuth("AUTH_USERNAME", "AUTH_PASSWORD")
    }

    /**
     * Adds to the parent's map, so its defaults are kept.
     */
    override fun getDefaultHeaders(): MutableMap<String, String> {
        return super.getDefaultHeaders().apply {
            put("nx-ws", "1")
        }
    }
}
